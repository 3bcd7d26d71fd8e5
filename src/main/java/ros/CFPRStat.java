/*
 * Collects the response-time samples of one monitored application for the current second and
 * exposes them as min, max, count and average in JSON. update resets the counters whenever the
 * second changes, so the object only ever reflects the latest second it saw.
 */
package ros;

import org.json.JSONObject;

/**
 * Response-time statistics of one monitored port over one second.
 */
public class CFPRStat {

	final CMonitoredApplication application;
	public long time;
	public int count;
	public long total;
	public long min;
	public long max;
	public int clients;
	public int flows;

	CFPRStat(long time, CMonitoredApplication application) {
		this.time = time;
		this.application = application;
	}

	/**
	 * A new second restarts the counts; the first sample sets min and max.
	 */
	void update(long now, int res) {
		if (now != time) {
			time = now;
			count = 0;
			total = 0;
		}
		if (count == 0) {
			min = max = res;
		} else {
			min = Math.min(min, res);
			max = Math.max(max, res);
		}
		count++;
		total += res;
	}

	public long avg() {
		// Uses integer division; with no samples the average is 0 rather than a division by zero.
		return count == 0 ? 0 : total / count;
	}

	public JSONObject toJSON() {
		return new JSONObject().put("port", application.port).put("time", time).put("min", min).put("max", max).put("avg", avg())
				.put("count", count).put("clients", clients).put("flows", flows);
	}
}
