/*
 * Defines the four flowsec reports and builds their queries in two steps on one thread: getQuery
 * picks the report, adds the ip and device filters and leaves the time bounds in a thread-local,
 * and getResults then runs the query with those bounds.
 */
package ros;

import java.math.BigInteger;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * The flowsec reports: by source, destination, destination port and conversation.
 */
public class CFLOWSecReporter {

	/**
	 * Insertion order is kept, so reports list in the order the static block adds them.
	 */
	public static final LinkedHashMap<String, CFlowSecQuery> reports = new LinkedHashMap<>();

	/** The start and end that getQuery leaves to be bound by getResults, which the caller runs next on the same thread. */
	private static final ThreadLocal<Object[]> times = new ThreadLocal<>();

	static {
		for (CFlowSecQuery q : new CFlowSecQuery[] { new CFlowSecQuery("Flowsec Sources", "srcadd"), new CFlowSecQuery("Flowsec Destinations", "dstadd"),
				new CFlowSecQuery("Flowsec Destination Ports", "dstport"), new CFlowSecQuery("Flowsec Conversations", "srcadd,dstadd,dstport") }) {
			reports.put(q.name, q);
		}
	}

	/**
	 * The table query of request's reportName (default the conversations) over filter's starttime..endtime, limited
	 * to filter's ip (either side) and device when given; the report used is noted in data.
	 */
	static String getQuery(JSONObject request, JSONObject filter, JSONObject data, ROS ros) {
		// An unknown or missing reportName falls back to the conversations report.
		CFlowSecQuery q = reports.getOrDefault(request.optString("reportName"), reports.get("Flowsec Conversations"));
		StringBuilder where = new StringBuilder();
		// A filter value that fails isIP is ignored rather than rejected.
		if (filter.has("ip") && CROSUtils.isIP(filter.getString("ip"))) {
			BigInteger ip = CROSUtils.inet_atob(filter.getString("ip"));
			where.append(" and (srcadd=").append(ip).append(" or dstadd=").append(ip).append(')');
		}
		if (filter.has("device") && CROSUtils.isIP(filter.getString("device"))) {
			where.append(" and device=").append(CROSUtils.inet_atob(filter.getString("device")));
		}
		data.put("reportName", q.name);
		// starttime and endtime must both be present; getLong throws a JSONException otherwise.
		times.set(new Object[] { filter.getLong("starttime"), filter.getLong("endtime") });
		return q.tableQuery(where.toString());
	}

	static void getResults(String query, ROS ros, StringBuilder toPrint, CUser thisUser) {
		// times.get() is null unless getQuery ran first on this thread.
		toPrint.append(ros.databaseManager.getJsonArrayResults(thisUser.customerData, query, times.get(), -1, -1));
	}
}
