/*
 * run starts the system trace on a worker thread and feeds each output line to parseHop,
 * collecting the hops it recognises. toJSON can be called at any time; it locks the same list and
 * copies it, so a poller sees hops as they arrive. done and error are volatile for that poller,
 * and done is set whatever the outcome.
 */
package ros.snmpprobes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * REST iptrace: runs the system traceroute (tracert on Windows) to an address and reports each hop
 * as it arrives.
 */
public class TraceProbe implements Runnable {
	private static final Logger log = Logger.getLogger("TraceProbe");
	static final Pattern HOP = Pattern.compile("^\\s*(\\d+)\\s+(.*)$");
	static final Pattern ADDRESS = Pattern.compile("(\\d{1,3}(?:\\.\\d{1,3}){3}|[0-9a-fA-F]*:[0-9a-fA-F:]+)");
	static final Pattern RTT = Pattern.compile("([\\d.]+)\\s*ms");

	public long id;
	public String ip;
	final JSONArray hops = new JSONArray();
	volatile boolean done = false;
	volatile String error = "";

	public TraceProbe(String ip, long id) {
		this.ip = ip;
		this.id = id;
	}

	@Override
	public void run() {
		// Only hex digits, dots and colons pass, so the argument handed to the command cannot
		// start with a dash or carry other text.
		if (!ip.matches("[0-9a-fA-F.:]+")) {
			error = "not an address";
			done = true;
			return;
		}
		boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("win");
		// Both commands print numeric addresses without name lookup. The Unix one sends one probe
		// per hop with a 2 s wait, and tracert waits 2000 ms.
		ProcessBuilder pb = windows ? new ProcessBuilder("tracert", "-d", "-w", "2000", ip) : new ProcessBuilder("traceroute", "-n", "-q", "1", "-w", "2", ip);
		// Error output is merged so the reader drains a single stream; those lines rarely begin
		// with a hop number, so they yield null.
		pb.redirectErrorStream(true);
		try {
			Process p = pb.start();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line;
				while ((line = r.readLine()) != null) {
					JSONObject hop = parseHop(line);
					if (hop != null) synchronized (hops) {
						hops.put(hop);
					}
				}
			}
			p.waitFor();
		} catch (Exception e) {
			log.debug("trace " + ip + " " + e);
			error = e.toString();
		}
		done = true;
	}

	// "3  10.1.2.3  4.567 ms" -> {hop:3, ip:"10.1.2.3", rttms:4.567}; a silent hop ("*") has no ip. Other lines give null.
	static JSONObject parseHop(String line) {
		Matcher m = HOP.matcher(line);
		if (!m.matches()) return null;
		JSONObject hop = new JSONObject().put("hop", Integer.parseInt(m.group(1)));
		Matcher rtt = RTT.matcher(m.group(2));
		String rest = rtt.replaceAll(" ");
		Matcher a = ADDRESS.matcher(rest);
		if (a.find()) hop.put("ip", a.group(1));
		// reset rescans from the start, so the first time on the line is kept; tracert's '<1 ms'
		// reads as 1.
		if (rtt.reset().find()) hop.put("rttms", Double.parseDouble(rtt.group(1)));
		return hop;
	}

	public JSONObject toJSON() {
		synchronized (hops) {
			return new JSONObject().put("id", id).put("ip", ip).put("done", done).put("error", error).put("hops", new JSONArray(hops.toString()));
		}
	}
}
