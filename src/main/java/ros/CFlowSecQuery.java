/*
 * Builds SQL over flowsec from the key column list given at construction and appends the JSON
 * result, tagged with the report name, to the caller's buffer. When a running query is given, it
 * records the SQL text.
 */
package ros;

/**
 * A report over the flowsec table grouped by some key columns: the table sums each key, the graph each key per
 * moderated time slot.
 */
public class CFlowSecQuery {

	public String name;
	public boolean hasGraph = true;
	public boolean hasTable = true;
	final String keys;

	CFlowSecQuery(String name, String keys) {
		this.name = name;
		this.keys = keys;
	}

	/**
	 * where is added to the time condition, whose start and end are bound as parameters; it may hold only typed numbers.
	 */
	String tableQuery(String where) {
		// The row limit is five times ROS.summaryRowCount, and the keys with the most bytes come
		// first.
		return "select " + keys + ",count(*)::bigint as flows,sum(pkts)::bigint as pkts,sum(bytes)::bigint as bytes from flowsec where firstseen>=?"
				+ " and firstseen<?" + where + " group by " + keys + " order by bytes desc limit " + ROS.summaryRowCount * 5;
	}

	public void getTable(StringBuilder sb, org.json.JSONObject request, CUser thisUser, CTimeWindow tw, CRunningQuery rq) {
		run(sb, tableQuery(""), new Object[] { tw.starttime, tw.endtime }, thisUser, rq, -1, -1);
	}

	public void getGraph(StringBuilder sb, org.json.JSONObject request, CUser thisUser, CTimeWindow tw, CRunningQuery rq) {
		long mw = tw.getModeratedTimeWindow();
		// Each firstseen is rounded down to a multiple of the moderated window. For example, with
		// mw 300000 a row at 1234567 falls in slot 1200000. Ordering by the keys and then by the
		// slot keeps each key's series together.
		run(sb, "select " + keys + ",firstseen-(firstseen%" + mw + ") as afirstseen,sum(bytes)::bigint as bytes from flowsec where firstseen>=?"
				+ " and firstseen<? group by " + keys + ",afirstseen order by " + keys + ",afirstseen", new Object[] { tw.starttime, tw.endtime }, thisUser, rq, 0, ROS.summaryRowCount);
	}

	private void run(StringBuilder sb, String query, Object[] values, CUser thisUser, CRunningQuery rq, int keyIdx, int countIdx) {
		if (rq != null) {
			rq.sqlquery = query;
		}
		sb.append(CCustomerData.ros_2.databaseManager.getJsonArrayResults(thisUser.customerData, query, values, keyIdx, countIdx).put("name", name));
	}
}
