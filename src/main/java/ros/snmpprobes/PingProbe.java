/*
 * run fills replies from a worker thread while toJSON may be called from another thread to poll
 * progress. Both lock replies, and done and error are volatile so the poller sees them.
 */
package ros.snmpprobes;

import java.net.InetAddress;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * REST ipresponse: checks whether an address answers (InetAddress.isReachable: ICMP echo where
 * allowed, else a TCP echo connect) five times a second apart, and reports the replies as JSON.
 */
public class PingProbe implements Runnable {
	private static final Logger log = Logger.getLogger("PingProbe");
	static final int COUNT = 5;
	static final int TIMEOUT = 1000;

	public long id;
	public String ip;
	final JSONArray replies = new JSONArray();
	volatile boolean done = false;
	volatile String error = "";

	public PingProbe(String ip, long id) {
		this.ip = ip;
		this.id = id;
	}

	@Override
	public void run() {
		try {
			InetAddress a = InetAddress.getByName(ip);
			for (int i = 0; i < COUNT; i++) {
				long start = System.nanoTime();
				boolean ok = a.isReachable(TIMEOUT);
				// Round-trip time in microseconds; a failed probe is recorded with -1.
				long rtt = (System.nanoTime() - start) / 1000;
				synchronized (replies) {
					replies.put(new JSONObject().put("seq", i + 1).put("ok", ok).put("rttus", ok ? rtt : -1));
				}
				// Sleeps for the rest of the second: a 300 ms probe (300000 us) leaves 700 ms, and
				// a full 1000 ms timeout leaves none.
				if (i < COUNT - 1) Thread.sleep(Math.max(0, 1000 - rtt / 1000));
			}
		} catch (Exception e) {
			log.debug("ping " + ip + " " + e);
			error = e.toString();
		}
		// done is set after a failure too, so pollers stop waiting; error then holds the
		// exception.
		done = true;
	}

	public JSONObject toJSON() {
		synchronized (replies) {
			int received = 0;
			for (int i = 0; i < replies.length(); i++) if (replies.getJSONObject(i).getBoolean("ok")) received++;
			// replies is copied through its text, so the caller's JSON cannot change under later
			// puts.
			return new JSONObject().put("id", id).put("ip", ip).put("done", done).put("error", error)
					.put("sent", replies.length()).put("received", received).put("replies", new JSONArray(replies.toString()));
		}
	}
}
