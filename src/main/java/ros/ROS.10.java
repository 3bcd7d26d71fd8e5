package ros;
import java.io.File;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.servers.CServerBase;
import ros.servers.CServiceSyslogTLSTCP;

@SuppressWarnings({ "unused", "unchecked" })
public class ROS {
	private final static Logger log = Logger.getLogger("ROS");
	public static CCustomerData customerData;
	public static final ConcurrentHashMap<Integer, String> postureToString;
	public Hashtable<String, CUser> userHash = new Hashtable<String, CUser>();
	public CDatabaseManager databaseManager;
	ConcurrentHashMap<String, CServerBase> servers = new ConcurrentHashMap<String, CServerBase>();
	private void processEventTypeGraphRealtime(PrintWriter p, JSONObject request, CUser thisUser,CTimeWindow tw,int resultType) {
		log.debug("processEvents:" + request);
		if (!thisUser.hasRole("Events")) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		JSONObject data = new JSONObject();
		data.put("resultType", resultType);
		data.put("starttime", tw.starttime);
		data.put("timezone",CROSUtils.getZone());
		data.put("endtime", tw.endtime);
		JSONArray results = new JSONArray();
		if (resultType == 1) {
			long mw = tw.modder;
			data.put("mw", mw);
			sb.append("select firstseen-(firstseen%" + mw + ") as modfirstseen,eventtype,cast(count(*) as bigint) as eventcount from events where ");
		}
		log.debug("processEvents:" + request);
		sb.append(getEventWhereClause(request, tw));
		log.debug("processEvents:" + sb.toString());
		if (resultType == 1) {
			sb.append(" group by eventtype,modfirstseen order by eventtype,modfirstseen asc");
			data.put("dbresults",databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, 1, 2));
		}
		results.put(data);
		log.debug("Running event query:" + sb.toString());
		p.print(results.toString());
	}
	private void processProfileSummary(PrintWriter p, JSONObject request, CUser thisUser,CTimeWindow tw,int resultType) {
		log.debug("processProfileSummary:" + request);
		StringBuilder sb = new StringBuilder();
		JSONObject data = new JSONObject();
		data.put("profilers", customerData.getProfilersJSON());
		data.put("this1minute", customerData.eventRunnerManager.this1min);
		data.put("now", System.currentTimeMillis());
		data.put("resultType", resultType); // graph, none.
		data.put("starttime", tw.starttime);
		data.put("endtime", tw.endtime);
		String querypostfix = "";
		if (request.has("reportName")) {
			data.put("reportName", request.getString("reportName"));
			if (resultType == 1) {
				if (request.getString("reportName").equals("profilehitsovertime")) {
					long mw = tw.getModeratedTimeWindow();
					data.put("mw", mw);
					sb.append("select firstseen-(firstseen%" + mw + ") as modfirstseen,profiler,sum(hits) as sumhits from profilingstats  ");
					querypostfix = " group by modfirstseen,profiler";
				}else if (request.getString("reportName").equals("profileexceptionssovertime")) {
					long mw = tw.getModeratedTimeWindow();
					data.put("mw", mw);
					sb.append(
							"select firstseen-(firstseen%" + mw + ") as modfirstseen,profiler,sum(exceptions) as sumexceptions from profilingstats  ");
					querypostfix = " group by modfirstseen,profiler";
				}else if (request.getString("reportName").equals("profileclientsovertime")) {
					long mw = tw.getModeratedTimeWindow();
					data.put("mw", mw);
					sb.append(
							"select firstseen-(firstseen%" + mw + ") as modfirstseen,profiler,max(clients) as maxclients from profilingstats  ");
					querypostfix = " group by modfirstseen,profiler";
				}
			}
		}
		JSONArray results = new JSONArray();
		if (resultType > -1) {
			log.debug("processProfileSummary:" + request);
			sb.append(getProfilingWhereClause(request, tw));
			log.debug("processProfileSummary:" + sb.toString());
			sb.append(querypostfix);
			if (resultType == 1) {
				data.put("dbresults",databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, 1, 2));
			}else if (resultType == 0) {
				if( request.has("length")) {
					if (request.getInt("length")<10000) {
						sb.append("  limit " + request.getInt("length"));
					}else {
						sb.append("  limit 10000");
					}
				}else {
					sb.append(" limit 100");
				}
				data.put("dbresults", databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, -1, -1));
			}else if (resultType == 2) {
				sb.append(" order by a.profiler desc");
				data.put("dbresults", databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, -1, -1));
			}
		}
		results.put(data);
		log.debug("Running event query:" + sb.toString());
		p.print(results.toString());
	}
	private void processSeenIPHistoric(PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw,int resultType) {
		log.debug("processEvents:" + request);
		StringBuilder sb = new StringBuilder();
		JSONObject data = new JSONObject();
		data.put("resultType", resultType); // graph, none.
		JSONArray results = new JSONArray();
			sb.append("SELECT firstseen,device,ifindex,flows  FROM searchips ");
			log.debug("processEvents:" + request);
			sb.append(" where ip = " + CROSUtils.inet_atob(request.getString("searchValue")) + " and");
			sb.append(getEventWhereClause(request, tw));
			sb.append(" order by device,firstseen asc");
			log.debug("processEvents:" + sb.toString());
			data.put("dbresults",databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, -1, -2));
		results.put(data);
		log.debug("Running event query:" + sb.toString());
		p.print(results.toString());
	}
	private void processFlowsecHistoric(PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw,int resultType) {
		log.debug("processEvents:" + request);
		StringBuilder sb = new StringBuilder();
		JSONObject data = new JSONObject();
		data.put("resultType", resultType); // graph, none.
		JSONArray results = new JSONArray();
			sb.append("SELECT exists(select 1  FROM netflow ");
			log.debug("processEvents:" + request);
			sb.append(" where (srcadd = " + CROSUtils.inet_atob(request.getString("searchValue")) + " or  dstadd = " + CROSUtils.inet_atob(request.getString("searchValue")) + ") and");
			sb.append(getEventWhereClause(request, tw));
			sb.append(") as exists");
			sb.append(" limit 1");
			log.debug("processEvents:" + sb.toString());
			if (resultType == 1) {
			data.put("dbresults",databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, 1, 2));
			data.put("keyField", 1);
			data.put("countField", 2);
			data.put("displayField", 3);
			}else if (resultType == 0) {
				data.put("dbresults", databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, -1, -1));
			}
		log.debug("processFlowsecHistoric "+CROSUtils.getDateLong(request.getLong("starttime"))+" "+CROSUtils.getDateLong(request.getLong("endtime"))+" "+data);
			results.put(data);
		log.debug("Running event query:" + sb.toString());
		p.print(results.toString());
	}
	private void processFlowsecEventList(PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw,int resultType) {
		log.debug("processEvents:" + request);
		StringBuilder sb = new StringBuilder();
		JSONObject data = new JSONObject();
		data.put("resultType", resultType); // graph, none.
		data.put("starttime", tw.starttime);
		data.put("endtime", tw.endtime);
		data.put("timezone",CROSUtils.getZone());
		JSONArray results = new JSONArray();
		if (resultType == 1) {
			long mw = tw.getModeratedTimeWindow();
			data.put("mw", mw);
			sb.append("select firstseen-(firstseen%" + mw + ") as modfirstseen,eventtype,count(*) from events where ");
		}else if (resultType == 0) {
			// events / datablocks
			sb.append("select id,firstseen,category as secflowfieldcategory,severity as secflowfieldseverity,eventsrc,device,message,datatype,data as secflowfieldeventsrc,target as secflowfieldtarget from events where ");
		}
			log.debug("processEvents:" + request);
			sb.append(getEventWhereClause(request, tw));
			log.debug("processEvents:" + sb.toString());
			if (resultType == 1) {
				sb.append(" group by secflowfieldcategory,secflowfieldseverity,eventsrc,device,message,datatype,data order by modfirstseen asc");
				data.put("dbresults",databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, 1, 2));
				data.put("keyField", 1);
				data.put("countField", 2);
				data.put("displayField", 3);
			}else if (resultType == 0) {
				if( request.has("limit")) {
					sb.append("  order by firstseen desc limit "+request.getInt("limit"));
				}else {
					sb.append(" order by firstseen desc limit 100");
				}
				data.put("dbresults", databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, -1, -1));
			}
		results.put(data);
		log.debug("Running event query:" + sb.toString());
		p.print(results.toString());
	}
	private void processEventSummaryList(PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw,int resultType) {
		log.debug("processEvents:" + request);
		StringBuilder sb = new StringBuilder();
		JSONObject data = new JSONObject();
		data.put("resultType", resultType); // graph, none.
		data.put("starttime", tw.starttime);
		data.put("endtime", tw.endtime);
		JSONArray results = new JSONArray();
		if (resultType == 1) {
			long mw = tw.getModeratedTimeWindow();
			data.put("mw", mw);
			sb.append("select firstseen-(firstseen%" + mw + ") as modfirstseen,eventtype,count(*) from events where ");
		}else if (resultType == 0) {
			// events / datablocks
			sb.append("select device,eventtype,eventsrctype,eventsrc,count(*)as acount from events where ");
		}
			log.debug("processEvents:" + request);
			sb.append(getEventWhereClause(request, tw));
			log.debug("processEvents:" + sb.toString());
			if (resultType == 1) {
				sb.append(" group by eventtype,modfirstseen order by eventtype,modfirstseen asc");
				data.put("dbresults",databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, 1, 2));
				data.put("keyField", 1);
				data.put("countField", 2);
			}else if (resultType == 0) {
				sb.append(" group by device,eventtype,eventsrctype,eventsrc  order by acount desc;");
				data.put("dbresults", databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, -1, -1));
			}
		results.put(data);
		log.debug("Running event query:" + sb.toString());
		p.print(results.toString());
	}
	private void processEventTypeList(PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw,int resultType) {
		log.debug("processEvents:" + request);
		StringBuilder sb = new StringBuilder();
		JSONObject data = new JSONObject();
		data.put("resultType", resultType); // graph, none.
		data.put("starttime", tw.starttime);
		data.put("endtime", tw.endtime);
		data.put("timezone",CROSUtils.getZone());
		JSONArray results = new JSONArray();
		if (resultType == 1) {
			long mw = tw.getModeratedTimeWindow();
			data.put("mw", mw);
			sb.append("select firstseen-(firstseen%" + mw + ") as modfirstseen,eventtype,count(*) from events where ");
		}else if (resultType == 0) {
			// events / datablocks
			sb.append("select eventtype,count(*)as acount from events where ");
		}
			log.debug("processEvents:" + request);
			sb.append(getEventWhereClause(request, tw));
			log.debug("processEvents:" + sb.toString());
			if (resultType == 1) {
				sb.append(" group by eventtype,modfirstseen order by eventtype,modfirstseen asc");
				data.put("dbresults",databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, 1, 2));
				data.put("keyField", 1);
				data.put("countField", 2);
			}else if (resultType == 0) {
				sb.append(" group by eventtype  order by acount desc;");
				data.put("dbresults", databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, -1, -1));
			}
		results.put(data);
		log.debug("Running event query:" + sb.toString());
		p.print(results.toString());
	}
	private void processEventDeviceList(PrintWriter p, JSONObject request, CUser thisUser,CTimeWindow tw, int resultType) {
		log.debug("processEvents:" + request);
		StringBuilder sb = new StringBuilder();
		JSONObject data = new JSONObject();
		data.put("resultType", resultType); // graph, none.
		data.put("starttime", tw.starttime);
		data.put("endtime", tw.endtime);
		JSONArray results = new JSONArray();
		if (resultType == 1) {
			long mw = tw.getModeratedTimeWindow();
			data.put("mw", mw);
			sb.append("select firstseen-(firstseen%" + mw + ") as modfirstseen,device,count(*) from events where  ");
		}else if (resultType == 0) {
			// events / datablocks
			sb.append("select device,count(*)as acount from events where   ");
		}
			log.debug("processEvents:" + request);
			sb.append(getEventWhereClause(request, tw));
			log.debug("processEvents:" + sb.toString());
			if (resultType == 1) {
				sb.append(" group by device,modfirstseen order by eventtype,modfirstseen asc");
				data.put("dbresults",databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, 1, 2));
				data.put("keyField", 1);
				data.put("countField", 2);
			}else if (resultType == 0) {
				sb.append(" group by device  order by acount desc;");
				data.put("dbresults", databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, -1, -1));
			}
		results.put(data);
		log.debug("Running event query:" + sb.toString());
		p.print(results.toString());
	}
	String getProfilingWhereClause(JSONObject request, CTimeWindow tw) {
		log.debug("getEventWhereClause:" + request);
		StringBuilder sb = new StringBuilder();
		sb.append(" where  firstseen>=" + tw.starttime);
		sb.append(" and firstseen<" + tw.endtime);
		if (request.has("profilerid")) {
			String s = "profilerid";
			if( request.get(s).getClass().equals(JSONArray.class)) {
				sb.append(" and " + s + " in (" + CROSUtils.getJSONArrayAsIntList(request.getJSONArray(s)) + ")");
			}else {
				sb.append(" and " + s + " =" + request.getInt(s));
			}
		}
		if( request.has("directfilter")) {
			String direct = request.getString("directfilter").trim();
			if(!direct.isEmpty()) {
				sb.append(" and " + getDirectFilter(request.getString("directfilter")) + " ");
			}
		}
		return sb.toString();
	}
	String getEventWhereClause(JSONObject request, CTimeWindow tw) {
		log.debug("getEventWhereClause:" + request);
		StringBuilder sb = new StringBuilder();
		sb.append("  firstseen>=" + tw.starttime);
		sb.append(" and firstseen<" + tw.endtime);
		if (request.has("directfilter")) {
			String direct = request.getString("directfilter").trim();
			if (!direct.isEmpty()) {
				sb.append(" and " + getDirectFilter(request.getString("directfilter")) + " ");
			}
		}
		if (request.has("srcappid")) {
			sb.append(" and (");
			sb.append("(appid = " + request.getInt("srcappid") + ")");
			sb.append(")");
		}
		if (request.has("dstappid")) {
			sb.append(" and (");
			sb.append("(appid = " + request.getInt("dstappid") + ")");
			sb.append(")");
		}
		log.debug("getEventWhereClause:" + request + " " + sb);
		// alternative device id
		if (request.has("testid")) {
			log.debug("getEventWhereClause:" + request + " " + sb);
			String[] d = request.getString("testid").split("_");
			sb.append(" and (device =" + CROSUtils.inet_atob(d[0]) + " and vendor=" + Long.parseLong(d[1].trim()) + " and testid=" + Long.parseLong(d[2].trim()) + ")");
			log.debug("getEventWhereClause:" + request + " " + sb);
		}else if (request.has("device")) {
			log.debug("getEventWhereClause:" + request + " " + sb);
			String[] d = request.getString("device").split("_");
			log.debug("getEventWhereClause:" + request + " " + d.length);
			log.debug("getEventWhereClause:" + request + " " + d[0]);
			sb.append(" and device=" + CROSUtils.inet_atob(d[0]));
			log.debug("getEventWhereClause:" + request + " " + sb);
		}
		for (String s : new String[] { "vendor","eventtype", "eventsrctype", "severity" }) {
			if (request.has(s)) {
				if( request.get(s).getClass().equals(JSONArray.class)) {
					sb.append(" and " + s + " in (" + CROSUtils.getJSONArrayAsIntList(request.getJSONArray(s)) + ")");
				}else {
					sb.append(" and " + s + " =" + request.getInt(s));
				}
			}
		}
		for (String s : new String[] { "country_src", "country_dst" }) {
			if (request.has(s)) {
				if( request.get(s).getClass().equals(JSONArray.class)) {
					sb.append(" and " + s + " in (" + CROSUtils.getJSONArrayAsStringList(request.getJSONArray(s)) + ")");
				}else {
					sb.append(" and " + s + " in ('" + request.getString(s).replace("'", "''") + "')");
				}
			}
		}
		if (request.has("eventdevice")) {
			if( request.get("eventdevice").getClass().equals(JSONArray.class)) {
				JSONArray jas = request.getJSONArray("eventdevice");
				for(int i=0;i<jas.length();i++) {
					sb.append(" and device in (" + CROSUtils.inet_atob(jas.getString(i)) + ")");
				}
			}else {
				sb.append(" and device in (" + CROSUtils.inet_atob(request.getString("eventdevice")) + ")");
			}
		}
		// quoted values have their single quotes doubled so they stay SQL literals
		for (String s : new String[] { "eventsrc", "target", "category" }) {
			if (request.has(s)) {
				if (request.get(s).getClass().equals(JSONArray.class)) {
					JSONArray jas = request.getJSONArray(s);
					for(int i=0;i<jas.length();i++) {
						if( s.equals("category") && jas.getString(i).equals("All")) {
							// nothing
						}else {
							sb.append(" and " + s + " in ('" + jas.getString(i).replace("'", "''") + "')");
						}
					}
				}else {
					if (s.equals("category") && request.getString(s).equals("All")) {
						// nothing
					}else {
						sb.append(" and " + s + " in ('" + request.getString(s).replace("'", "''") + "')");
					}
				}
			}
		}
		for (Iterator<String> it = request.keys(); it.hasNext();) {
			String key = it.next();
			if( key.startsWith("secflowfield")) {
				if( key.equals("secflowfieldeventsrcortarget")) {
					sb.append(" and (eventsrc in (");
					JSONArray jsa = request.getJSONArray(key);
					for (int i = 0; i < jsa.length(); i++) {
						if (i != 0) {
							sb.append(",");
						}
						sb.append("'" + jsa.getString(i).replace("'", "''") + "'");
					}
					sb.append(") or target in (");
					jsa = request.getJSONArray(key);
					for (int i = 0; i < jsa.length(); i++) {
						if (i != 0) {
							sb.append(",");
						}
						sb.append("'" + jsa.getString(i).replace("'", "''") + "'");
					}
					sb.append("))");
				}else {
					String column = key.replace("secflowfield", "");
					if (request.has(key) && column.matches("\\w+")) {
						sb.append(" and " + column + " in (");
						JSONArray jsa = request.getJSONArray(key);
						for (int i = 0; i < jsa.length(); i++) {
							if (i != 0) {
								sb.append(",");
							}
							sb.append("'" + jsa.getString(i).replace("'", "''") + "'");
						}
						sb.append(")");
					}
				}
			}
		}
		log.debug("Where:" + sb.toString());
		log.debug("Where:" + request);
		return sb.toString();
	}
	public String getRowValueFromheadingName(String headingName, Object value) {
		if (headingName.equals("device")) {
			return CROSUtils.inet_btoa(((BigDecimal) value).toBigInteger());
		} else if (headingName.equals("eventtype")) {
			if (postureToString.containsKey(((Number)value).intValue())) {
				return (postureToString.get(((Number)value).intValue()));
			} else {
				return "" + value;
			}
		} else {
			return headingName + " " + value;
		}
	}
	public CUser addUser(String email, String name, String password, String salt, JSONObject settings,int type, int dagid) {
		log.debug("addUser:" + email + " " + name + " " + salt + " " + settings + " " + type + " " + dagid);
		if (name == null || name.isEmpty()) {
			name = email;
		}
		if (email.length() == 0 || password.length() == 0) {
			if (log.isDebugEnabled()) {
				log.debug("Not adding user, name or password has 0 length");
			}
			return null;
		}
		CUser user = new CUser(this, email, name, password, salt, settings, type, dagid);
		userHash.put(email, user);
		return user;
	}
	public CUser getLocalUser(String email) {
		log.debug("getLocalUser " + email.toLowerCase());
		Vector<Object[]> v = databaseManager.getVectorFromDBprepared(
				"select name,email,password,salt,settings,status,dagid from users where email=?",
				new Object[] { email });
		CUser thisUser = null;
		for (Object[] o : v) {
			thisUser = addUser((String)o[1],(String) o[0], (String) o[2], (String) o[3], new JSONObject((String) o[4]),
					((Number) o[5]).intValue(), ((Number) o[6]).intValue());
		}
		if (thisUser != null) {
			thisUser.setup();
		}
		return thisUser;
	}
	public void startPort(String port, String type, CUser thisUser, boolean save) {
		if (servers.containsKey(port + " " + type)) {
			CServerBase thisServer = servers.get(port + " " + type);
			thisServer.start();
		} else {
			log.warn("no such port");
		}
	}
	public void stopPort(String port, String type, CUser thisUser, boolean save) {
		if (servers.containsKey(port + " " + type)) {
			CServerBase thisServer = servers.get(port + " " + type);
			thisServer.stop();
		} else {
			log.warn("no such port");
		}
	}
	public void removePortSettings(String port, String type, CUser thisUser, boolean save) {
		if (servers.containsKey(port + " " + type)) {
			CServerBase thisServer = servers.get(port + " " + type);
			log.warn("Stopping Server on " + port + " of type " + type);
			thisServer.stop();
			if (type.equals("Syslog TCP Encrypted")) {
				String certname = ((CServiceSyslogTLSTCP) thisServer).getCertname();
				File certFile = new File(
						"resources" + File.separator + "prepos" + File.separator + getKeystoreNameFromCertname(certname));
				if (certFile.exists()) {
					certFile.delete();
				}
			}
			servers.remove(port + " " + type);
		} else {
			log.warn("no such port " + port);
		}
		databaseManager.executePrepared("delete from portparams where port=? and collectortype=? and customerid=?;",
				new Object[] { port,type,thisUser.customerid });
	}
}
