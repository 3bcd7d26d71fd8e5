package ros;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs network audits: each audit added from the UI is handed, as a "Network Audit" trigger, to the event scripts that
 * wait for that trigger.
 */
public class CAuditManager implements Runnable {
	private static final Logger log = Logger.getLogger("CAuditManager");
	final ROS ros;
	final LinkedBlockingQueue<JSONObject> audits = new LinkedBlockingQueue<JSONObject>();

	public CAuditManager(ROS ros) {
		this.ros = ros;
	}

	/**
	 * Queues an audit with the request's parameters (one value as a string, several as an array) and who asked for it.
	 */
	public void addAuditScript(Hashtable params, CUser thisUser) {
		JSONObject p = new JSONObject();
		for (Object o : params.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (e.getValue() instanceof String[]) {
				String[] values = (String[]) e.getValue();
				p.put((String) e.getKey(), values.length == 1 ? values[0] : new JSONArray(values));
			} else {
				p.put((String) e.getKey(), String.valueOf(e.getValue()));
			}
		}
		audits.add(new JSONObject().put("params", p).put("user", thisUser.email).put("requested", System.currentTimeMillis()));
	}

	@Override
	public void run() {
		int trigger = ROS.triggertypesByName.get("Network Audit");
		while (ROS.keepRunning) {
			try {
				JSONObject audit = audits.poll(1, TimeUnit.SECONDS);
				if (audit != null && ROS.customerData != null) {
					log.debug("Running network audit:" + audit);
					ROS.customerData.getEventRunnerManager().addTrigger(System.currentTimeMillis(), trigger, audit);
				}
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				log.warn(e, e.fillInStackTrace());
			}
		}
	}
}
