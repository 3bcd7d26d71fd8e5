package ros;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * REST testip: tries a TCP connect to each of the ports ("22,80,8000-8010") of one address, on
 * portThreads threads, and adds {ip, open:[...], closed:[...]} to the shared results.
 */
public class CActiveTestIPCallable implements Callable<JSONObject> {
	private static final Logger log = Logger.getLogger("CActiveTestIPCallable");
	static final int MAXPORTS = 65536;

	final JSONArray results;
	final String ip;
	final String ports;
	final int timeout;
	final int portThreads;

	public CActiveTestIPCallable(JSONArray results, String ip, String ports, int timeout, int portThreads) {
		this.results = results;
		this.ip = ip;
		this.ports = ports;
		this.timeout = timeout;
		this.portThreads = portThreads;
	}

	// "22, 80,8000-8002" -> [22, 80, 8000, 8001, 8002]; out-of-range or malformed entries are skipped.
	static List<Integer> parsePorts(String ports) {
		List<Integer> ret = new ArrayList<>();
		for (String s : ports.replaceAll(" ", "").split(",")) {
			try {
				String[] r = s.split("-");
				int from = Integer.parseInt(r[0]);
				int to = r.length > 1 ? Integer.parseInt(r[1]) : from;
				for (int p = Math.max(1, from); p <= Math.min(65535, to) && ret.size() < MAXPORTS; p++) ret.add(p);
			} catch (NumberFormatException e) {
				log.debug("bad port " + s);
			}
		}
		return ret;
	}

	@Override
	public JSONObject call() throws Exception {
		ExecutorService ex = Executors.newFixedThreadPool(Math.max(1, portThreads));
		List<Integer> list = parsePorts(ports);
		List<Future<Boolean>> f = new ArrayList<>();
		for (int port : list) f.add(ex.submit(() -> open(port)));
		JSONArray open = new JSONArray(), closed = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			(f.get(i).get() ? open : closed).put(list.get(i));
		}
		ex.shutdown();
		JSONObject jso = new JSONObject().put("ip", ip).put("open", open).put("closed", closed);
		synchronized (results) {
			results.put(jso);
		}
		return jso;
	}

	private boolean open(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(ip, port), timeout);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
