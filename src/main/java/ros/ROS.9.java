package ros;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Vector;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.reports.CReportDefinition;
import ros.reports.CReports;

public class ROS {

	private static final Logger log = Logger.getLogger("ROS");
	public CDatabaseManager databaseManager = null;
	
	static String allowedSummaryTables[];
	
	private void processLasthour(String type, PrintWriter p, JSONObject request,
			CTimeWindow tw, CUser thisUser) {

		JSONObject data = new JSONObject();
		if(request.has("limit")){
			data.put("limit", request.getInt("limit"));
		}
		if(!data.has("limit")){
			data.put("limit", 10);
		}
		if(!data.has("limitpast")){
			data.put("limitpast", data.getInt("limit")*4);
		}
		if(request.has("aggregator")) {
			switch(request.getString("aggregator").toLowerCase()) {
			case "min":
			case "max":
			case "sum":
			case "avg":
				data.put("aggregator", request.getString("aggregator").toLowerCase());
				break;
			}
		}	
		 if(!data.has("aggregator")) {
			 data.put("aggregator","avg");
		 }

		long now = CROSUtils.now();
		String sqlQuery = null;
	
		int deviceid = getDeviceIDFromParams(request);
	
		int tgid = 0;
		if(request.has("tgid")){
			JSONArray jsa = request.getJSONArray("tgid");
			if(jsa.length()>0){
				tgid = jsa.getInt(0);
			}
		}
		StringBuilder whereCaluseRecent = new StringBuilder();
		StringBuilder whereCaluse = new StringBuilder();
		long rstart = Long.parseLong(CROSUtils.cleanPostgresField(request.getString("recentStart")));
		long rend = Long.parseLong(CROSUtils.cleanPostgresField(request.getString("recentEnd")));
		
		// recent windows shorter than an hour are filtered differently
		boolean lessThanHour = (rend-rstart)<3600000;
		CReportDefinition.addSummaryWhereClauseArray(whereCaluseRecent,request, "device",  thisUser);
		if(request.getString("recentTable").endsWith("in")) {
			CReportDefinition.addSummaryWhereClauseArray(whereCaluseRecent,request, "dif", lessThanHour,"inif", thisUser);
		}else {
			CReportDefinition.addSummaryWhereClauseArray(whereCaluseRecent,request, "dif", lessThanHour,"outif", thisUser);
		}
		CReportDefinition.addSummaryWhereClauseArray(whereCaluseRecent,request, "interfaceList",  thisUser);

		CReportDefinition.addSummaryWhereClauseArray(whereCaluse,request, "device",  thisUser);
		CReportDefinition.addSummaryWhereClauseArray(whereCaluse,request, "dif",  thisUser);
		CReportDefinition.addSummaryWhereClauseArray(whereCaluse,request, "tgid",  thisUser);
		CReportDefinition.addSummaryWhereClauseArray(whereCaluse,request, "fieldtype",  thisUser);
		CReportDefinition.addSummaryWhereClauseArray(whereCaluse,request, "interfaceList",  thisUser);
		log.debug("whereCaluse:"+ whereCaluse.toString());	
		log.debug("request:"+ request.toString());
		if(request.has("recentTable") && request.has("pastTable") && CROSUtils.ArrayHas(allowedSummaryTables, request.getString("recentTable")) && CROSUtils.ArrayHas(allowedSummaryTables, request.getString("pastTable"))) {
		
			sqlQuery="with recent as (select "+CROSUtils.cleanPostgresField(request.getString("keyField"))+" as key, (("+data.getString("aggregator")+"("+CROSUtils.cleanPostgresField(request.getString("recentColumn"))+") "+"))::bigint as recent_"+data.getString("aggregator")+"_bits,\n"
					+ "	row_number()over (order by "+data.getString("aggregator")+"("+CROSUtils.cleanPostgresField(request.getString("recentColumn"))+") "+" desc) as recent_rank\n"
					+ "	from "+getViewedQuery(deviceid, true,lessThanHour,CROSUtils.cleanPostgresField(request.getString("recentTable")),"firstseen >= "+CROSUtils.cleanPostgresField(request.getString("recentStart"))+" and firstseen <  "+CROSUtils.cleanPostgresField(request.getString("recentEnd"))+" "+whereCaluseRecent,tgid)+" \n"
					+ "	where 1=1\n"+thisUser.getDataAccessGroupFilter(false, 5)+whereCaluse.toString()+"	group by "+CROSUtils.cleanPostgresField(request.getString("keyField"))+" order by recent_"+data.getString("aggregator")+"_bits desc limit "+data.getInt("limit")+")\n"
					+ " select "+CROSUtils.cleanPostgresField(request.getString("keyFieldType"))+" as keytype,key,recent_"+data.getString("aggregator")+"_bits,past_bits_"+data.getString("aggregator")+",recent_rank,past_rank from recent left outer join \n"
					+ "	(select pastkey , past_bits_"+data.getString("aggregator")+", row_number()over (order by past_bits_"+data.getString("aggregator")+" desc) as past_rank from(\n"
					+ "	 select "+CROSUtils.cleanPostgresField(request.getString("keyField"))+"  as pastkey, (("+data.getString("aggregator")+"("+CROSUtils.cleanPostgresField(request.getString("pastColumn"))+") "+"))::bigint as past_bits_"+data.getString("aggregator")+"\n"+
					"	from "+getViewedQuery(deviceid, false,false,CROSUtils.cleanPostgresField(request.getString("pastTable")),"firstseen >= "+CROSUtils.cleanPostgresField(request.getString("pastStart"))+" and firstseen <  "+CROSUtils.cleanPostgresField(request.getString("pastEnd"))+" "+whereCaluse,tgid)+" \n"+
					"	where "+CROSUtils.cleanPostgresField(request.getString("keyField"))+" in (select key from recent) \n"+thisUser.getDataAccessGroupFilter(false, 5) +whereCaluse.toString()+"	group by "+CROSUtils.cleanPostgresField(request.getString("keyField"))+" order by past_bits_"+data.getString("aggregator")+" desc limit "+data.getInt("limitpast")+") as a"+
					")past \n"
					+ "on recent.key=past.pastkey order by recent_rank asc";
		}
		

	if(sqlQuery != null) {
		Vector<Object[]> v = databaseManager.getVectorFromDBprepared(sqlQuery, null);
		log.debug("query took"+(System.currentTimeMillis()-now)+" "+sqlQuery);
		JSONArray jsa = new JSONArray();
		log.debug("getTopNDB type:"+type+" limit:"+data.getInt("limit")+" windows:"+tw.starttime+" "+tw.endtime+" results:"+v.size()+" "+data.toString()+" "+request.toString());

		for(int i=0;i<v.size();i++){
			Object o[] = v.elementAt(i);
			jsa.put(new JSONObject().put("keytype", (String)o[0]).put("key", o[1]).
					put("recentval",o[2]!=null?(long)o[2]:0l).put("pastval",o[3]!=null?(long)o[3]:0l).put("recentrank",o[4]!=null?(long)o[4]:0l).put("pastrank",o[5]!=null?(long)o[5]:0l).put("display",new JSONObject(CReports.getTableDataDisplay((String)o[0], o[1], thisUser,true))));
		}
		data.put("results", jsa);
	}else {
		log.warn("SQLQuery is null");
	}
		log.debug(data.toString());

		p.print(data.toString());

	}

	
	private void processTopNDB(String type, PrintWriter p, JSONObject request,
			CTimeWindow tw, CUser thisUser) {

		JSONObject data = new JSONObject();
		data.put("requestName", type);
		data.put("starttime", tw.starttime);
		data.put("endtime", tw.endtime);
		if(request.has("limit")){
			data.put("limit", request.getInt("limit"));
		}
		if(!data.has("limit")){
			data.put("limit", 10);
		}
		long now = CROSUtils.now();

		String selector =  "device||'_'||ifindex";
		if(request.has("selector")){
			selector = request.getString("selector");
		}
		String fields =  "device,ifindex";
		if(request.has("fields")){
			fields = request.getString("fields");
		}
		String fieldstocount =  "bytesin+bytesout";
		if(request.has("fieldstocount")){
			fieldstocount = request.getString("fieldstocount");
		}
		String tablename =  "summaryinterfaces";
		if(request.has("tablename")){
			tablename = request.getString("tablename");
		}
		
		String keyname =  "dif";
		if(request.has("keyname")){
			keyname = request.getString("keyname");
		}

		String andwhere =  "";
		if(request.has("andwhere")){
			andwhere = request.getString("andwhere");
		}
		// compares the last hour against the last week
		String sqlQuery = "select b.akey as "+keyname+",a.bits_avgsec as weekavg, b.bits_avgsec as houravg,a.row_number as weekrank,b.row_number as hourrank from (select "+selector+" as akey,\n"+
				"cast(sum(("+fieldstocount+")*8) as bigint) as bits_avgsec,\n"+
				"count(*),\n"+
				" ROW_NUMBER () OVER (ORDER BY cast(sum(("+fieldstocount+")*8) as bigint) desc)\n"+
				"from "+tablename+"   \n"+
				"where firstseen>="+CROSUtils.getModTime(now-(86400*7*1000), 3600*1000)+" "+andwhere+" and firstseen<"+CROSUtils.getModTime(now, 3600*1000)+" group by "+fields+" order by bits_avgsec desc limit "+data.getInt("limit")+"*4)  a\n"+
				"right outer join \n"+
				"(\n"+
				"select "+selector+" as akey,\n"+
				"cast(sum(("+fieldstocount+")*8) as bigint) as bits_avgsec,\n"+
				"count(*),\n"+
				" ROW_NUMBER () OVER (ORDER BY cast(sum(("+fieldstocount+")*8) as bigint) desc)\n"+
				"from "+tablename+"   \n"+
				"where firstseen>="+CROSUtils.getModTime(now-(86400*1000/24), 3600*1000)+" "+andwhere+" and firstseen<"+CROSUtils.getModTime(now, 3600*1000)+" group by "+fields+" order by bits_avgsec desc limit "+data.getInt("limit")+"\n"+
				")  b\n"+
				"on a.akey=b.akey order by hourrank asc";
		log.debug(sqlQuery);
		Vector<Object[]> v[] = databaseManager.getVectorHeadingsFromDBKW2(sqlQuery, null);
		JSONArray jsa = new JSONArray();
		log.debug("getTopNDB type:"+type+" limit:"+data.getInt("limit")+" windows:"+tw.starttime+" "+tw.endtime+" results:"+v[1].size());

		for(int i=0;i<v[1].size();i++){
			Object o[] = v[1].elementAt(i);
			JSONObject thisone = new JSONObject().put("weekavg", (Long)o[1]).put("houravg", (Long)o[2]).put("weekrank",(Long)o[3]).put("hourrank", (Long) o[4]);
			if(keyname.equals("dif")) {
				String d[] = ((String) o[0]).split("_");
				String newValue = CROSUtils.inet_btoa(new BigInteger(d[0])) + "_" + d[1];
				thisone.put("interface",new JSONObject("{\"fieldtype\":\"dif\",\"raw\":\""+newValue+"\",\"display\":\""+thisUser.getInterfaceNameDisplay(newValue,false)+"\"}"));
				thisone.put("device",new JSONObject("{\"fieldtype\":\"device\",\"raw\":\""+CROSUtils.inet_btoa(new BigInteger(d[0]))+"\",\"display\":\""+thisUser.getDeviceNameDisplay(new BigInteger(d[0]))+"\"}"));
			} else if(keyname.equals("device")) {
				thisone.put("device",new JSONObject("{\"fieldtype\":\"device\",\"raw\":\""+CROSUtils.inet_btoa(((BigDecimal)o[0]).toBigInteger())+"\",\"display\":\""+thisUser.getDeviceNameDisplay(((BigDecimal)o[0]).toBigInteger())+"\"}"));
			}
			else if(keyname.equals("tgpair")) {
				String d[] = ((String) o[0]).split("-->");
				thisone.put("tgpair",new JSONObject(CReports.getTableDataDisplay("tgpair", d[0]+"-->"+d[1], thisUser, false)));
			}else if(keyname.equals("appid")) {
				thisone.put("appid",new JSONObject(CReports.getTableDataDisplay("appid", ((Number)o[0]).intValue(), thisUser, true)));
			}
			jsa.put(thisone);
		}
		data.put("results", jsa);

		p.print(data.toString());

	}

	private void processTopDevicesList(String type, PrintWriter p,
			JSONObject request, CTimeWindow tw, CUser thisUser) {
		JSONObject data = new JSONObject();
		data.put("requestName", type);
		data.put("starttime", tw.starttime);
		data.put("endtime", tw.endtime);
		if(request.has("limit")){
			data.put("limit", request.getInt("limit"));
		}
		if(!data.has("limit")){
			data.put("limit", 10);
		}
		long now = CROSUtils.now();
	
		String sqlQuery = "select b.akey as device,a.bits_avgsec as weekavg, b.bits_avgsec as houravg,a.row_number as weekrank,b.row_number as hourrank from (select device as akey,\n"+
				"cast(avg((bytesin+bytesout)*8) as bigint) as bits_avgsec,\n"+
				"count(*),\n"+
				" ROW_NUMBER () OVER (ORDER BY cast(avg((bytesin+bytesout)*8) as bigint) desc)\n"+
				"from summaryinterfaces   \n"+
				"where firstseen>="+CROSUtils.getModTime(now-(86400*7*1000), 3600*1000)+" and firstseen<"+CROSUtils.getModTime(now, 3600*1000)+" group by device order by bits_avgsec desc limit "+data.getInt("limit")+"*4)  a\n"+
				"right outer join \n"+
				"(\n"+
				"select device as akey,\n"+
				"cast(avg((bytesin+bytesout)*8) as bigint) as bits_avgsec,\n"+
				"count(*),\n"+
				" ROW_NUMBER () OVER (ORDER BY cast(avg((bytesin+bytesout)*8) as bigint) desc)\n"+
				"from summaryinterfaces   \n"+
				"where firstseen>="+CROSUtils.getModTime(now-(86400*1000/24), 3600*1000)+" and firstseen<"+CROSUtils.getModTime(now, 3600*1000)+" group by device order by bits_avgsec desc limit "+data.getInt("limit")+"\n"+
				")  b\n"+
				"on a.akey=b.akey order by hourrank asc";
		
		log.debug(sqlQuery);
		Vector<Object[]> v = databaseManager.getVectorFromDBprepared(sqlQuery, null);
JSONArray jsa = new JSONArray();
		log.debug("getTopNDB type:"+type+" limit:"+data.getInt("limit")+" windows:"+tw.starttime+" "+tw.endtime+" results:"+v.size());

		for(int i=0;i<v.size();i++){
			Object o[] = v.elementAt(i);
			JSONObject device = new JSONObject("{\"fieldtype\":\"device\",\"raw\":\""+CROSUtils.inet_btoa(((BigDecimal)o[0]).toBigInteger())+"\",\"display\":\""+thisUser.getDeviceNameDisplay(((BigDecimal)o[0]).toBigInteger())+"\"}");
			jsa.put(new JSONObject().put("device", device).put("weekavg", (Long)o[1]).put("houravg", (Long)o[2]).put("weekrank", (Long)o[3]).put("hourrank",(Long)o[4]));
		}
		data.put("results", jsa);
		p.print(data.toString());

	}

	private void processSearchFlowsecData(String type, PrintWriter p,
			JSONObject request, CTimeWindow tw, CUser thisUser) {
		JSONArray ja = new JSONArray();
		JSONObject data = new JSONObject();
		data.put("requestName", type);
		data.put("starttime", tw.starttime);
		data.put("endtime", tw.endtime);
		JSONObject filter = request.getJSONObject("filter");
		data.put("filter", filter);
		if(type.equals("flowsecEventCount")){
			// quotes are doubled so the address stays a single SQL literal
			String ip = filter.getString("ip").replace("'", "''");
			String query = "select count(*) from events where (eventsrc='" + ip + "' or target='" + ip + "') and "+getEventWhereClause(request.getJSONObject("filter"),tw);
			data.put("dbresults",databaseManager.getLongFromDB(query,0l));
		}else if(type.equals("flowsecDataAvailable")){
			String query = "SELECT exists(select 1  FROM flowsec  where (srcadd="+CROSUtils.inet_atob(filter.getString("ip"))+" or dstadd="+CROSUtils.inet_atob(filter.getString("ip"))+") and "+getEventWhereClause(request.getJSONObject("filter"),tw)+")";
			if(databaseManager.getBooleanFromDB(query, false)){
				data.put("dbresults", 1);
			}
			else{

				data.put("dbresults", 0);

			}
		}
		ja.put(data);
		p.print(ja.toString());
	}

	private void processEventList(PrintWriter p,JSONObject request,CUser thisUser, CTimeWindow tw,int resultType) {
		log.debug("processEvents:"+request);
		
		StringBuilder sb = new StringBuilder();
		JSONObject data = new JSONObject();
		data.put("resultType", resultType);
		data.put("starttime", tw.starttime);
		data.put("endtime", tw.endtime);
		data.put("timezone", CROSUtils.getZone());
		JSONArray results = new JSONArray();
		if(resultType==1){
			
			long mw = tw.getModeratedTimeWindow();
			data.put("mw",mw);
			if((request.has("sumfield")) && request.getString("sumfield").equals("count")) {
				sb.append("select firstseen-(firstseen%"+mw+") as modfirstseen,eventtype,cast(count(*) as bigint) from summaryevents where eventtype>-130 and ");
			}else {
				sb.append("select firstseen-(firstseen%"+mw+") as modfirstseen,eventtype,cast(sum(eventcount) as bigint) from summaryevents where eventtype>-130 and ");
			}
			
		}else if(resultType==0){
			sb.append("select id,firstseen,device,eventtype,eventsrctype,eventsrc,message,datatype,data,country_src,division_src,cast(latit_src as float),cast(longd_src as float), country_dst,division_dst,cast(latit_dst as float),cast(longd_dst as float),category from events where ");
		}
		
		log.debug("processEvents:"+request);
		
		sb.append(getEventWhereClause(request, tw));
		
		log.debug("processEvents:" + sb.toString());
		
		if(resultType==1){
			sb.append(" group by eventtype,modfirstseen order by eventtype,modfirstseen asc");
			data.put("dbresults", databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, 1, 2));
			data.put("keyField", 1);
			data.put("countField", 2);
			data.put("displayField", 3);
		}
		else if(resultType==0){
			if(request.has("length")){
				if(request.getInt("length")<10000)
					sb.append(" order by firstseen desc limit "+request.getInt("length"));
				else{
					sb.append(" order by firstseen desc limit 10000");
				}
			}
			else{
				sb.append(" order by firstseen desc limit 100");
			}
			data.put("dbresults", databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, -1, -1));
		}
		
		results.put(data);
		log.debug("Running event query:"+sb.toString());
		p.print(results.toString());
		
	}
	
	
	

	private void processEventCategoryGraph(PrintWriter p,JSONObject request,CUser thisUser, CTimeWindow tw,int resultType) {
		log.debug("processEvents:"+request);
		
		StringBuilder sb = new StringBuilder();
		JSONObject data = new JSONObject();
		data.put("resultType", resultType);
		data.put("starttime", tw.starttime);
		data.put("endtime", tw.endtime);
		JSONArray results = new JSONArray();
		if(resultType==1){
			
			long mw = tw.modder;
			data.put("mw",mw);
			sb.append("select firstseen-(firstseen%"+mw+") as modfirstseen,category,cast(sum(eventcount) as bigint) from summaryevents where ");
		}
		
		log.debug("processEvents:"+request);
		
		sb.append(getEventWhereClause(request, tw));

		log.debug("processEvents:" + sb.toString());
		if(resultType==1){
			sb.append(" group by category,modfirstseen order by category,modfirstseen asc");
			data.put("dbresults", databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, 1, 2));
		}
		
		results.put(data);
		log.debug("Running event query:"+sb.toString());
		p.print(results.toString());
		
	}

	private void processEventSeverityGraph(PrintWriter p,JSONObject request,CUser thisUser, CTimeWindow tw,int resultType) {
		log.debug("processEvents:"+request);
		
		StringBuilder sb = new StringBuilder();
		JSONObject data = new JSONObject();
		data.put("resultType", resultType);
		data.put("starttime", tw.starttime);
		data.put("endtime", tw.endtime);
		JSONArray results = new JSONArray();
		if(resultType==1){
			
			long mw = tw.modder;
			data.put("mw", mw);
			sb.append("select firstseen-(firstseen%"+mw+") as modfirstseen,severity,cast(sum(eventcount) as bigint) from summaryevents where");
				}
		
		log.debug("processEvents:"+request);
		
		sb.append(getEventWhereClause(request, tw));
		log.debug("processEvents:" + sb.toString());
		if(resultType==1){
			sb.append(" group by severity,modfirstseen order by severity desc,modfirstseen asc");
			data.put("dbresults", databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, 1, 2));
		}
		
		results.put(data);
		log.debug("Running event query:"+sb.toString());
		p.print(results.toString());
		
	}
	
	private void processEventTypeGraph(PrintWriter p,JSONObject request,CUser thisUser, CTimeWindow tw,int resultType) {
		log.debug("processEvents:"+request);
		
		StringBuilder sb = new StringBuilder();
		JSONObject data = new JSONObject();
		data.put("resultType", resultType);
		data.put("starttime", tw.starttime);
		data.put("endtime", tw.endtime);
		data.put("timezone", CROSUtils.getZone());
		JSONArray results = new JSONArray();
		if(resultType==1){
			
			long mw = tw.modder;
			data.put("mw", mw);
			sb.append("select firstseen-(firstseen%"+mw+") as modfirstseen,eventtype,cast(sum(eventcount) as bigint)from summaryevents where ");
		}
		
		log.debug("processEvents:"+request);
		
		sb.append(getEventWhereClause(request, tw));
		
		log.debug("processEvents:" + sb.toString());
		if(resultType==1){
			sb.append(" group by eventtype,modfirstseen order by eventtype,modfirstseen asc");
			data.put("dbresults", databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, 1, 2));
		}
		
		results.put(data);
		log.debug("Running event query:"+sb.toString());
		p.print(results.toString());
		
	}

	
}
