/*
 * Tracks one report query while it runs. key and hasQueryID identify it among the running queries,
 * setError keeps the failing SQL and logs it, and save writes the finished result to
 * savedreportdata with its start time and duration.
 */
package ros;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.reports.CReports;

// A report query while it runs: the SQL it sends (so sqlcancel can stop it), its error, and its saved result.
public class CRunningQuery {
	private static final Logger log = Logger.getLogger("CRunningQuery");
	String type;
	long started;
	String reportName;
	String userid;
	JSONObject request;
	CReports reports;
	public String sqlquery = "";
	public boolean error = false;

	public CRunningQuery(String sourceType, String type, long started, String reportName, String userid, JSONObject request, CReports reports) {
		this.type = type;
		this.started = started;
		this.reportName = reportName;
		this.userid = userid;
		this.request = request;
		this.reports = reports;
	}

	public String key() {
		// Without a myid the key falls back to report name and type. For example, userid u1,
		// started 1000, report r and type table give u1_1000_r_table.
		return userid + "_" + started + "_" + request.optString("myid", reportName + "_" + type);
	}

	public String getUserid() {
		return userid;
	}

	public boolean hasQueryID(String queryId) {
		// A null id never matches, and neither does a request without a myid, because the default
		// here is null.
		return queryId != null && queryId.equals(request.optString("myid", null));
	}

	public void setError(String message, String query) {
		error = true;
		sqlquery = query;
		log.warn(userid + " " + reportName + " failed:" + message + " query:" + query);
	}

	/**
	 * Stores the finished report's JSON in savedreportdata, read back by queriescomplete and storedqueryid.
	 */
	public void save(StringBuilder result) {
		long now = System.currentTimeMillis();
		// The duration is the milliseconds since started. An empty result is stored as {}.
		reports.ros.databaseManager.executePrepared("insert into savedreportdata (userid,runtime,duration,request,data) values (?,?,?,?,?)",
				new Object[]{userid, started, now - started, request.toString(), result.length() == 0 ? "{}" : result.toString()});
	}
}
