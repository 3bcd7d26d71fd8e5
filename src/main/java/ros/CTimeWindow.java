/*
 * Turns a request's optional starttime and endtime into a query window and picks a bucket width
 * for graphing it. The constructor sets the three public fields once. The getters then derive the
 * bucket-aligned search start, the readable bounds and the firstseen SQL filter from those fields,
 * so changing starttime later without recomputing modder leaves them out of step.
 */
package ros;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * The time span of a report or REST query (request starttime/endtime in ms, default the last hour) and its
 * moderation: the bucket width (modder) that keeps a graph of the span within maxPoints points.
 */
public class CTimeWindow {
	private static final Logger log = Logger.getLogger("CTimeWindow");
	static final long defaultDuration = 60 * 60 * 1000L;
	static final int maxPoints = 200;
	static final long[] modderSteps = {60000L, 300000L, 900000L, 3600000L, 4 * 3600000L, 86400000L, 7 * 86400000L};

	public long starttime;
	public long endtime;
	public long modder;

	public CTimeWindow(CUser thisUser, ROS ros, JSONObject request) {
		long now = System.currentTimeMillis();
		// endtime defaults to now and starttime to an hour before endtime; a window shorter than
		// ROS.forensicsMinDuration is widened by moving starttime back, never endtime forward.
		endtime = request != null && request.has("endtime") ? request.getLong("endtime") : now;
		starttime = request != null && request.has("starttime") ? request.getLong("starttime") : endtime - defaultDuration;
		if (endtime - starttime < ROS.forensicsMinDuration) {
			starttime = endtime - ROS.forensicsMinDuration;
		}
		modder = moderate(endtime - starttime);
		log.debug("CTimeWindow " + thisUser + " " + starttime + " " + endtime + " modder:" + modder);
	}

	/**
	 * The smallest step that gives no more than maxPoints buckets over the duration (the largest step if none does).
	 */
	static long moderate(long duration) {
		for (long step : modderSteps) {
			// Integer division: one hour gives 3,600,000/60,000 = 60 buckets, so one minute; one
			// day gives 1440 and 288, both over 200, then 96 at 900,000, so fifteen minutes.
			if (duration / step <= maxPoints) {
				return step;
			}
		}
		return modderSteps[modderSteps.length - 1];
	}

	public long getStarttime() {
		return starttime;
	}

	public long getEndtime() {
		return endtime;
	}

	public long getModder() {
		return modder;
	}

	public long getModeratedTimeWindow() {
		return modder;
	}

	public long getDuration() {
		return endtime - starttime;
	}

	/**
	 * The start rounded down to its bucket, so that rows stamped at the start of a bucket that began before starttime are found.
	 */
	public long getSearchStartime() {
		// modder is never zero because every step is positive; e.g. starttime 1,000,000 with
		// modder 60,000 gives 1,000,000 - 40,000 = 960,000.
		return starttime - (starttime % modder);
	}

	public String getSearchStartimeH() {
		return CROSUtils.getDateLong(getSearchStartime());
	}

	public String getEndtimeH() {
		return CROSUtils.getDateLong(endtime);
	}

	/**
	 * Summary tables (report type 1) are searched from the bucket start, the others from the exact start.
	 */
	public String getTimeFilterSQL(int reportType) {
		// The upper bound is exclusive, so a row at exactly endtime falls outside this window.
		return " firstseen>=" + (reportType == 1 ? getSearchStartime() : starttime) + " and firstseen<" + endtime + " ";
	}

	@Override
	public String toString() {
		return starttime + "-" + endtime + "/" + modder;
	}
}
