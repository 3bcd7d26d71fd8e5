/*
 * Builds, runs and stores one forensics report definition: a graph query and a table query whose
 * placeholder tokens (WHERECLAUSE, ORDERBY, LIMITROW, MODER, REPORTPERIOD, FIRSTSEEN) are filled
 * in from a JSON request, the calling user and a time window. getTable and getGraph both call
 * getWhereClause, which chains the filter builders (addWhereClauseArray,
 * addSummaryWhereClauseArray, addFromSummaryWhere and the directPopulate rewrite of free-text
 * filters) into one " where ..." string. setOrderBy, setLimits and setFirstSeen then replace the
 * other tokens, and WHERECLAUSE is always replaced last. getTable streams rows into a JSON string
 * itself, while getGraph hands the finished SQL to the database manager and prints what comes
 * back; save and delete keep the definition in forensicsreports, keyed by name and customer id.
 */
package ros.reports;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CDataFieldType;
import ros.CDatabaseManager;
import ros.CDevice;
import ros.CInterface;
import ros.CROSUtils;
import ros.CReportDefinitionBase;
import ros.CRunTimer;
import ros.CRunningQuery;
import ros.CTimeWindow;
import ros.CUser;
import ros.ROS;

/**
 * The query strings, the key, value and time field names, hasGraph, hasTable, changeorder and the
 * sort defaults are all inherited from CReportDefinitionBase; this class only assigns and reads
 * them.
 */
public class CReportDefinition extends CReportDefinitionBase {
	/**
	 * Only read through isUserReport; it starts false and nothing here sets it to true.
	 */
	public boolean userReport = false;
	public CReports reports;
	int availableFor[];
	long minReportResolution;

	/**
	 * Leaves reports null, so every path that reaches reports.ros (getTable, getGraph, save,
	 * delete, heading display, firewall code lookups) needs reports assigned before it runs.
	 */
	public CReportDefinition() {
    }
	
	public boolean isUserReport(){
		return userReport;
	}
	
	public String[] getGraphKeyfield(){
		return graphKeyfield;
	}
	
	/**
	 * Produces the same tab-joined form that save writes into the graphkeyfield column.
	 */
	public String getGraphKeyfieldAsTab(){
		return CROSUtils.toTabString(graphKeyfield);
	}
	
	public String getGraphValueField(){
		return graphValueField;
	}
	
	public String getGraphTimeField(){
		return graphTimeField;
	}

	private final static Logger log = Logger.getLogger(CReportDefinition.class.getSimpleName());
	/**
	 * Picks which filters getWhereClause adds, which time and data-access filters the user and
	 * time window produce, and which limit setLimits applies; the code tests the values 1 through
	 * 7.
	 */
	public int reportType;
	/**
	 * availableFor and minReportResolution are stored as given; the query parts stay unset until
	 * setGraph or setTable is called.
	 */
	public CReportDefinition(CReports reports, String name, int availableFor[],long minReportResolution,int reportType) {
		this.reportType=reportType;
		this.minReportResolution=minReportResolution;
		this.availableFor=availableFor;
		this.name=name;
		this.reports=reports;
    }
	
	/**
	 * One value per line; it reads graphKeyfield.length, so it throws NullPointerException when no
	 * graph has been set.
	 */
	public String toString(){
		return name+"\n"+
				graphQuery+"\n"+
				tableQuery+"\n"+
				graphTimeField+"\n"+
				graphValueField+"\n"+
				graphKeyfield.length+"\n"+
				tableInitialOrderByField;  
	}
	
	/**
	 * Key fields are joined with "__" here, while save uses tab separation; String.join throws
	 * when graphKeyfield is null.
	 */
	public JSONObject toJSON(){
		return new JSONObject()
					.put("name", name)
					.put("graphQuery", graphQuery)
					.put("graphKeyfield", String.join("__", graphKeyfield))
					.put("graphValueField", graphValueField)
					.put("graphTimeField", graphTimeField)
					.put("tableInitialSortDesc", tableInitialSortDesc)
					.put("tableInitialOrderByField", tableInitialOrderByField)
					.put("tableQuery", tableQuery);
	}
	
	/**
	 * Same as the five-argument form with changeorder set to true.
	 */
	public void setGraph(String graphQuery, String[] graphKeyfield,String graphValueField,String graphTimeField){
		setGraph(graphQuery,graphKeyfield,graphValueField,graphTimeField,true);
	}

	/**
	 * The key field array is kept by reference, so later changes to the caller's array show up in
	 * this definition.
	 */
	public void setGraph(String graphQuery, String[] graphKeyfield,String graphValueField,String graphTimeFieldd, boolean changeorder){
		this.hasGraph=true;
		this.changeorder=changeorder;
		this.graphQuery=graphQuery;
		this.graphKeyfield=graphKeyfield;
		this.graphValueField=graphValueField;
		this.graphTimeField=graphTimeFieldd;
	}

	/**
	 * Marks the definition as having a table; tableInitialSortDesc is the default direction that a
	 * "!" prefix on sortby inverts in setOrderBy.
	 */
	public void setTable(String tableQuery,String tableInitialOrderByField, boolean tableInitialSortDesc){
		this.hasTable=true;
		this.tableInitialSortDesc=tableInitialSortDesc;
		this.tableInitialOrderByField=tableInitialOrderByField;
		this.tableQuery=tableQuery;
	}

	/**
	 * Appends one JSON object to sb holding headings, report metadata, an optional paging and sort
	 * echo, the rows under "data", "totalcount" and "timezone". Database errors are logged and
	 * passed to runningQuery, and the timezone and closing brace are still written, so the caller
	 * always gets a closed object, possibly without data.
	 */
	void getTable(StringBuilder sb,JSONObject request, CUser thisUser,CTimeWindow tw,CRunningQuery runningQuery) {
		long start=System.currentTimeMillis();

		CRunTimer timer=null;
		int count=0;
		// Stays -1 when the query returns no rows, because it is read only from the first row.
		int totalCount = -1;

		String whereClause="";
		try {
			String query=this.tableQuery;
			// Adds a window count column just before the FROM so every row also carries the
			// unpaged total. Example: "select a,b from netflow WHERECLAUSE" becomes "select
			// a,b,COUNT(*) OVER () AS total_entries_count from netflow WHERECLAUSE". Because the
			// new column is last, the row loop below can leave it out of the headings.
			if(query.contains("from netflow")) {
				String[] d=this.tableQuery.split("from netflow");
				// d[1] is the text after "from netflow". On Postgres, when the window starts after
				// CDatabaseManager.oldestrealtime and the query does not already name netflowrt, "
				// WHERECLAUSE" becomes "rt WHERECLAUSE" and the query reads netflowrt.
				if(ROS.isPostgres&&!d[1].startsWith("rt")&&tw.getStarttime()>CDatabaseManager.oldestrealtime) {
					log.debug("Using realtime from :" +CROSUtils.getDate(tw.getStarttime())+" oldestrealtime:"+CDatabaseManager.oldestrealtime);
					d[1]="rt"+d[1];
				}
				query=d[0]+",COUNT(*) OVER () AS total_entries_count from netflow"+d[1];
			}else {
				// Non-netflow queries get the same count column, inserted before the first "from"
				// in the text.
				String[] d=this.tableQuery.split("from");
				query=d[0]+",COUNT(*) OVER () AS total_entries_count from"+d[1];
			}

			// The where clause is built before any token is replaced, but it is put into the query
			// only after ORDERBY and LIMITROW have been replaced.
			whereClause=this.getWhereClause(query,request,thisUser,tw);

			query=this.setFirstSeen(tw,query,request);
			
			query=setOrderBy(query,request);
			// A request with "length" must also carry "start"; JSONObject.getInt throws when the
			// key is missing, and the outer catch then only logs it.
			if(request.has("length"))
				query=setLimits(query,thisUser,false,request.getInt("start"),request.getInt("length"));
			else
				query=setLimits(query,thisUser,false,-1,-1);
			
			// WHERECLAUSE is replaced last, so text produced by the filters is never scanned for
			// the other tokens.
			query=query.replaceAll("WHERECLAUSE",whereClause);
			
			// Records the final SQL so the running-query record shows exactly what was sent.
			if(runningQuery!=null) {
				runningQuery.sqlquery=query;
			}
			log.debug(query);
			timer=new CRunTimer("CReport Definition getTable query:"+query);
			// The opening brace is written before the connection is opened; the error paths rely
			// on the timezone and the closing brace below to finish the object.
			sb.append("{");

			Connection conn=null;
			PreparedStatement ps=null;
			ResultSet rs = null;
			
			Vector <String> heading=new Vector<String>();
			try{
				timer.time("before getDBConnection");
				conn=reports.ros.databaseManager.getDBConnection("getTable");
				timer.time("after getDBConnection");
				
				ps= conn.prepareStatement(query);
				timer.time("after prepareStatement");
				// A fetch size lets the driver stream large results in batches of ROS.cursorSize
				// instead of loading them all at once.
				ps.setFetchSize(ROS.cursorSize);

				timer.time("before executeQuery");
				rs = ps.executeQuery();
				timer.time("after executeQuery");
				if(rs!=null) {
					ResultSetMetaData metaData = rs.getMetaData();
					// colCount includes total_entries_count, so heading ends up with colCount-1
					// names and every heading index i-1 matches result column i.
					int colCount = metaData.getColumnCount();
					// the last column is total_entries_count and is not shown
					for(int i=1;i<colCount;i++){
							heading.add(metaData.getColumnName(i));
					}
					printTableHeadings(heading,sb);
					sb.append(",\"reportName\":\""+this.name+"\"");
					sb.append(",\"type\":\""+this.reportType+"\"");
					sb.append(",\"starttime\":"+tw.getStarttime());
					sb.append(",\"endtime\":"+tw.getEndtime());
					// The paging and sort echo is written only for paged requests. A "!" at the
					// start of sortby flips the definition's default direction, matching
					// setOrderBy; the raw sortby text, "!" included, is echoed back.
					if(request.has("length")){
						sb.append(",\"length\":"+request.getInt("length"));
						sb.append(",\"start\":"+request.getInt("start"));
						if(request.has("sortby")){
							if(request.getString("sortby").startsWith("!")){
								sb.append(",\"sortorderdesc\":"+!tableInitialSortDesc);
							}else {
								sb.append(",\"sortorderdesc\":"+tableInitialSortDesc);
							}
							sb.append(",\"sortby\":\""+request.getString("sortby")+"\"");
						}else{
							sb.append(",\"sortby\":\""+tableInitialOrderByField+"\"");
							sb.append(",\"sortorderdesc\":"+tableInitialSortDesc);					
						}
					}
					sb.append(",");
					sb.append("\"data\":[");
					
					timer.time("before executeQuery while");
					boolean first=true;
					// Each row becomes a JSON array of cell objects, with commas placed by the
					// index checks below rather than trimmed afterwards.
					while(rs.next()){
						count++;
						sb.append("[");
						// COUNT(*) OVER () has the same value on every row, so reading it once
						// from the first row is enough.
						if(first) { totalCount=rs.getInt(colCount); }
						for(int i=1;i<colCount;i++){
							// Columns whose name starts with pct_avg_ hold a rate that is turned
							// into a percentage of interface speed. Column 1 must be a string
							// "device_ifindex"; the device is looked up in customer 0's devices
							// and the interface by its integer index. Integer division truncates:
							// a rate of 50,000,000 on a speed of 1,000,000,000 gives
							// 50,000,000/10,000,000 = 5, shown as "5%".
							if(heading.get(i-1).startsWith("pct_avg_")){
								// A null rate is shown as the "Others.." bucket.
								if(rs.getObject(i)==null){
									sb.append("{\"raw\":\"Others..\"}");
								}else{
									String[] s=((String)rs.getObject(1)).split("_");
									// A key that does not split into exactly two
									// underscore-separated parts is shown as "Unknown Data".
									if(s.length==2){
										BigInteger deviceip=new BigInteger(s[0]);
										long speed = 0;
										if(reports.ros.getCustomer(0).devices.containsKey(deviceip)){
											CDevice device=reports.ros.getCustomer(0).devices.get(deviceip);
											if(device.interfaces.containsKey(Integer.parseInt(s[1]))){
												CInterface iface=device.interfaces.get(Integer.parseInt(s[1]));
												// Only the heading pct_avg_in uses speedIn; any
												// other pct_avg_ heading uses speedOut.
												if(heading.get(i-1).equals("pct_avg_in")){
													speed = iface.speedIn;
												}else{
													speed = iface.speedOut;
												}
												// A speed of zero or less shows the raw rate with
												// the "Unknown Speed" label instead of a percentage.
												if(speed>0){
													sb.append("{\"raw\":"+(((Long)rs.getObject(i)).longValue()/(speed/100))+",\"display\":\""+(((Long)rs.getObject(i)).longValue()/(speed/100))+"%\"}");
												}else{
													sb.append("{\"raw\":\"Unknown Speed\",\"display\":\"Unknown Speed "+CROSUtils.toGMKBits(((Long)rs.getObject(i)).longValue())+"/s\"}");
												}
											}else{
												sb.append("{\"raw\":\"Unknown Interface\",\"display\":\"Unknown Interface\"}");
											}
										}else{
											sb.append("{\"raw\":\"Unknown Device\",\"display\":\"Unknown Device\"}");
										}
									}else{
										sb.append("{\"raw\":\"Unknown Data\",\"display\":\"Unknown Data\"}");
									}
								}
							}else{
								// Every other column is formatted by reports.getTableDataDisplay,
								// which writes the cell object into sb itself.
								this.reports.getTableDataDisplay(sb,heading.get(i-1),rs.getObject(i),thisUser,true);
							}
							// Comma after every cell except the last shown column, since
							// total_entries_count is left out.
							if(i<colCount-1) sb.append(",");
						}
						sb.append("]");
						// Rows are separated by checking isLast, so no trailing comma comes before
						// the closing bracket.
						if(!rs.isLast())
							sb.append(",");					
						first=false;
					}
					timer.time("after executeQuery while");

					sb.append("]");
					sb.append(",\"totalcount\":"+totalCount);
				}
			}catch (SQLException e){
				if(runningQuery!=null)runningQuery.setError(e.getMessage(),query);
				log.error(e+"-"+query,e.fillInStackTrace());
			}catch (Exception e){
				if(runningQuery!=null)runningQuery.setError(e.getMessage(),query);
				log.error(e+"-"+query,e.fillInStackTrace());
			}finally{
				// Resources are closed in reverse order of opening, and a failure here is only
				// logged so the response can still be finished.
				try{
					if(rs!=null)rs.close();
					if(ps!=null){
						ps.clearParameters();
						ps.close();
					}
					if(conn!=null)conn.close();
				}catch (Exception e1){
					log.error(e1+"-"+query,e1.fillInStackTrace());
		
				}
			}
			
			// Written on both the success and the failure path so the object opened above is
			// always closed.
			sb.append(",\"timezone\":"+CROSUtils.getZone().toString());
			sb.append("}");
			log.debug("query:"+query);
		} catch (Exception e) {
			log.debug(e,e.fillInStackTrace());
		}
		long tdiff=System.currentTimeMillis()-start;
		// Clamping to 1 ms keeps the rows-per-millisecond division from dividing by zero; the
		// result is integer, so 500 rows in 2000 ms logs 0.
		if(tdiff==0) tdiff=1;
		log.debug("whereClause:"+whereClause);
		log.debug(timer.end("rows "+count+"\trowsPerMS:"+count/tdiff));
	}
	/**
	 * Always starts with " where " and the time filter for reportType, followed by the user's
	 * data-access filter; every builder after that appends its own " and ..." predicate, so the
	 * whole clause is one conjunction. The query argument is not read. Which request keys are
	 * looked at depends on reportType; a key that is absent or holds an empty array adds nothing.
	 */
	private String getWhereClause(String query,JSONObject request,CUser thisUser, CTimeWindow tw){
		StringBuilder sb=new StringBuilder();
		log.debug(request+" Summary:"+(reportType==1));
		sb.append(" where "+tw.getTimeFilterSQL(reportType));

		sb.append(thisUser.getDataAccessGroupFilter(false,reportType));
		
		// interfaceList is a string holding an integer; a non-numeric value throws
		// NumberFormatException out of this method and into the caller's catch.
		if(request.has("interfaceList")){
			sb.append(thisUser.addInterfaceListWhereClause(Integer.parseInt(request.getString("interfaceList"))));
		}
		// Type 5 is the only type that skips the device filter here.
		if(reportType!=5)
			addWhereClauseArray(sb,request,"device");

		// A free-text filter is cleaned by CROSUtils.cleanDirectFilter, rewritten by
		// directPopulate into numeric column values, checked by allowedDirect and then wrapped by
		// ROS.getDirectFilter inside its own parentheses.
		if(request.has("directfilter")){
			String direct=CROSUtils.cleanDirectFilter(request.getString("directfilter"));

			log.debug("directfilter before:'"+direct+"'");
			
			direct=directPopulate(direct);
			direct=direct.trim();
			
			log.debug("directfilter after:'"+direct+"'");
			
			// An empty filter after rewriting is accepted but adds nothing.
			if(allowedDirect(direct)){
				log.debug("directfilter allowedDirect:'"+direct+"'");
				if(!direct.isEmpty()){
					sb.append(" and ("+ROS.getDirectFilter(direct)+")");
				}
			}else{
				// A rejected filter is only logged and left out; the rest of the clause is still
				// returned.
				log.warn("Query contains invalid request:"+direct);
			}
		}

		if(reportType==3){
			addWhereClauseArray(sb,request,"mac");
			addWhereClauseArray(sb,request,"ip");
			addWhereClauseArray(sb,request,"userid");
			addWhereClauseArray(sb,request,"domain");
			addSummaryWhereClauseArray(sb,request,"dif",thisUser);
		}
		if(reportType==4){
			addWhereClauseArray(sb,request,"mac");
			addWhereClauseArray(sb,request,"vlan");
			addSummaryWhereClauseArray(sb,request,"dif",thisUser);
			addSummaryWhereClauseArray(sb,request,"dvlan",thisUser);
		}
		if(reportType==7){
			addWhereClauseArray(sb,request,"ip");
			addWhereClauseArray(sb,request,"device");
			addWhereClauseArray(sb,request,"dif");
			addWhereClauseArray(sb,request,"userid");
			addWhereClauseArray(sb,request,"userdomain");
		}
		if(reportType==6){
			addWhereClauseArray(sb,request,"fieldtype");
			addWhereClauseArray(sb,request,"key");
		}
		if(reportType==5){
			// Traffic group names become ids through ROS.masterTrafficGroups, and "other" in any
			// case becomes 0. Example: ["other","X"] gives " and tgid in(0,<id of X>)".
			if(request.has("tg")) {
			JSONArray jsa=request.getJSONArray("tg");
			if(jsa.length()>0)
				{
					sb.append(" and tgid in(");
					for(int i=0;i<jsa.length();i++)
					{
						if(jsa.getString(i).equalsIgnoreCase("other"))
							sb.append("0");
						else
						sb.append(ROS.masterTrafficGroups.getTrafficGroupID(jsa.getString(i)));
						// The separator test puts a comma after every element except the last; the
						// same pattern is used throughout this file.
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")");
				}
			}
		}
		// Types 1 and 2 share the flow-field filters; type 1 differs only in how interface filters
		// are written at the end.
		if(reportType==2||reportType==1){
			
			// Every field named in ROS.newForensicsFieldsHeadingsToObject that the request also
			// carries becomes "key in(...)"; the predicates follow the map's iteration order.
			for(Map.Entry<String, CDataFieldType> entry : ROS.newForensicsFieldsHeadingsToObject.entrySet()) {
			    String key = entry.getKey();
			    if(request.has(key)){
					JSONArray jsa=request.getJSONArray(key);
					if(jsa.length()>0){
				    CDataFieldType value = entry.getValue();
				    sb.append(" and ").append(key).append(" in(");
						
						for(int i=0;i<jsa.length();i++)
						{
							// type 4 fields are quoted as strings
							if(value.type==4)
							{
								sb.append(sqlLiteral(jsa.getString(i)));
							}else{
								// sqlNumber throws NumberFormatException for non-numeric text, so
								// a bad value in a numeric field fails the whole request rather
								// than being dropped.
								sb.append(sqlNumber(jsa.getString(i)));
							}
							if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
						}
						sb.append(")");
					}
			    }
			}
			
			addWhereClauseArray(sb,request,"systemhealthtype");
			
			addWhereClauseArray(sb,request,"tg");
			
			addWhereClauseArray(sb,request,"tgpairs");
			
			addWhereClauseArray(sb,request,"tgsrc");
			addWhereClauseArray(sb,request,"tgdst");
			addWhereClauseArray(sb,request,"srcadd");
			
			
			addWhereClauseArray(sb,request,"secflowfieldcategory");
			addWhereClauseArray(sb,request,"secflowfieldseverity");
			addWhereClauseArray(sb,request,"secflowfieldeventsrc");
			addWhereClauseArray(sb,request,"secflowfieldeventsrcortarget");
			addWhereClauseArray(sb,request,"secflowfieldeventtype");
			addWhereClauseArray(sb,request,"secflowfieldtarget");
			addWhereClauseArray(sb,request,"secflowfielddatasource");
			
			
			addWhereClauseArray(sb,request,"dstadd");
			addWhereClauseArray(sb,request,"sessionid");
			addWhereClauseArray(sb,request,"add");
			addWhereClauseArray(sb,request,"srcsubnet");
			addWhereClauseArray(sb,request,"dstsubnet");
			addWhereClauseArray(sb,request,"subnet");
			addWhereClauseArray(sb,request,"nexthop");
			addWhereClauseArray(sb,request,"srcport");
			addWhereClauseArray(sb,request,"dstport");
			addWhereClauseArray(sb,request,"port");
			addWhereClauseArray(sb,request,"as");
			addWhereClauseArray(sb,request,"srcsubneta");
			addWhereClauseArray(sb,request,"dstsubneta");
			addWhereClauseArray(sb,request,"srcsubnetb");
			addWhereClauseArray(sb,request,"dstsubnetb");
			addWhereClauseArray(sb,request,"srcsubnetc");
			addWhereClauseArray(sb,request,"dstsubnetc");
			addWhereClauseArray(sb,request,"srcas");
			addWhereClauseArray(sb,request,"dstas");
			addWhereClauseArray(sb,request,"proto");
			addWhereClauseArray(sb,request,"appid");
			addWhereClauseArray(sb,request,"flags");
			
			addWhereClauseArray(sb,request,"fwevent");
			addWhereClauseArray(sb,request,"fwextcode");
			addWhereClauseArray(sb,request,"flags");
			addWhereClauseArray(sb,request,"inif");
			addWhereClauseArray(sb,request,"outif");
			addWhereClauseArray(sb,request,"nattype");
			addWhereClauseArray(sb,request,"tos");
			addWhereClauseArray(sb,request,"precedence");
			addWhereClauseArray(sb,request,"dscp");
			addWhereClauseArray(sb,request,"direction");
			addWhereClauseArray(sb,request,"difin");
			addWhereClauseArray(sb,request,"byteslt");
			addWhereClauseArray(sb,request,"byteseq");
			addWhereClauseArray(sb,request,"bytesgt");
			addWhereClauseArray(sb,request,"pktslt");
			addWhereClauseArray(sb,request,"pktseq");
			addWhereClauseArray(sb,request,"pktsgt");
			
			// Type 1 matches interfaces on device and ifindex and also honours interfaceList,
			// while type 2 matches inif or outif through addWhereClauseArray.
			if(reportType==1){
				
				addSummaryWhereClauseArray(sb,request,"dif",thisUser);
				addSummaryWhereClauseArray(sb,request,"interfaceList",thisUser);
			}else{
				addWhereClauseArray(sb,request,"dif");
			}
			addWhereClauseArray(sb,request,"difout");
			addWhereClauseArray(sb,request,"url");
			addWhereClauseArray(sb,request,"postureid");
			addWhereClauseArray(sb,request,"spare");
			addWhereClauseArray(sb,request,"mac");
			addWhereClauseArray(sb,request,"srcmac");
			addWhereClauseArray(sb,request,"dstmac");
			addWhereClauseArray(sb,request,"userid");
			addWhereClauseArray(sb,request,"useridfiltered");
			addWhereClauseArray(sb,request,"userdomain");
		}
		log.debug("Report type:"+reportType);
		// Type 6 can also take a dif filter, written in the ifindex form.
		if(reportType==6){
			addFromSummaryWhere(sb,request,"dif");
		}
		return sb.toString();
	}
	
	/**
	 * Uses the plain ifindex column with no direction column.
	 */
	public static void addSummaryWhereClauseArray(StringBuilder sb,JSONObject request,String type, CUser thisUser) {
		addSummaryWhereClauseArray(sb,request,type,false,"",thisUser);
	}
	/**
	 * Each array entry is "device_index" (or a bare id for fieldtype and tgid), and the entries
	 * are joined with OR inside one parenthesised group. A device part that is not an IP is
	 * treated as a decimal integer, passed through inet_btoa, then back through inet_atob for the
	 * SQL. Example: dif ["<device>_3"] gives " and  ((device=<inet_atob value> and ifindex=3))".
	 * Entries without an underscore throw ArrayIndexOutOfBoundsException for dif and dvlan.
	 */
	public static void addSummaryWhereClauseArray(StringBuilder sb,JSONObject request,String type, boolean useIfDirection,String direction, CUser thisUser) {
		log.debug("addSummaryWhereClauseArray:"+type+" "+request.has(type));
		if(request.has(type)){
			// interfaceList is not an array; its integer value is passed to the user object, which
			// builds the whole predicate.
			if(type.equals("interfaceList")){
				sb.append(thisUser.addInterfaceListWhereClause(Integer.parseInt(request.getString("interfaceList"))));
			}else{
			JSONArray jsa=request.getJSONArray(type);
			if(jsa.length()>0){
				sb.append(" and ").append(" (");
				for(int i=0;i<jsa.length();i++){
					String[] d=jsa.getString(i).split("_");
					if(("fieldtype".equals(type)|| ("tgid".equals(type)))||CROSUtils.isIP(d[0])) {
						log.debug("addSummaryWhereClauseArray "+jsa.getString(i)+" "+d[0]);
					}else {
						d[0]=CROSUtils.inet_btoa(new BigInteger(d[0]));
						log.debug("addSummaryWhereClauseArray "+jsa.getString(i)+" "+d[0]);
					}
					if(type.equals("dif")){
						d[1]=sqlNumber(d[1]);
						// With useIfDirection the interface is compared against the column named
						// by direction, for example inif, instead of ifindex.
						if(useIfDirection) {
							if(d[0].contains(".")||d[0].contains(":"))
								sb.append("(device="+CROSUtils.inet_atob(d[0])+" and "+direction+"="+d[1]+")");
							else
								sb.append("(device="+d[0]+" and "+direction+"="+d[1]+")");
						}else{
							if(d[0].contains(".")||d[0].contains(":"))
								sb.append("(device="+CROSUtils.inet_atob(d[0])+" and ifindex="+d[1]+")");
							else
								sb.append("(device="+d[0]+" and ifindex="+d[1]+")");
						}
					}else if(type.equals("dvlan")){
						// dvlan entries are "device_vlan", with the vlan normalised by sqlNumber.
						d[1]=sqlNumber(d[1]);
						if(d[0].contains(".")||d[0].contains(":"))
							sb.append("(device="+CROSUtils.inet_atob(d[0])+" and vlan="+d[1]+")");
						else
							sb.append("(device="+d[0]+" and vlan="+d[1]+")");
					}else if(type.equals("device")){
						// device entries use only the part before any underscore.
						sb.append("(device="+CROSUtils.inet_atob(d[0])+")");
					}else if(type.equals("fieldtype")){
						sb.append("(type="+d[0]+")");
					}else if(type.equals("tgid")){
						sb.append("(tgid="+d[0]+")");
					}
					// "or " is glued straight to the previous ")", which still gives valid SQL
					// such as ")or (".
					if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append("or ");
				}
			sb.append(")");
			}
			}
		}
	}
	
	/**
	 * Handles only dif, where an interface matches when it is either the input or the output
	 * interface; every other type adds nothing.
	 */
	public void addTimedWhereClause(StringBuilder sb, JSONObject request,String type ){
		if(request.has(type)){
			JSONArray jsa=request.getJSONArray(type);
			if(jsa.length()>0){
				if(type.equals("dif")){
					sb.append(" and ").append(" (");
					for(int i=0;i<jsa.length();i++){
						String[] d=jsa.getString(i).split("_");
						if(!CROSUtils.isIP(d[0])) d[0]=CROSUtils.inet_btoa(new BigInteger(d[0]));
						d[1]=sqlNumber(d[1]);
						if(type.equals("dif")){
							if(d[0].contains(".")||d[0].contains(":"))
								sb.append("(device="+CROSUtils.inet_atob(d[0])+" and (outif="+d[1]+" or inif="+d[1]+"))");
							else 
								sb.append("(device="+d[0]+" and (outif="+d[1]+" or inif="+d[1]+"))");
						}
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append("or ");
					}
				sb.append(")");
				}
			}
		}
	}
	
	/**
	 * getWhereClause calls this only for report type 6 with dif, which compares ifindex. Entries
	 * must be "device_index", and the index must be numeric for sqlNumber.
	 */
	public void addFromSummaryWhere(StringBuilder sb, JSONObject request,String type ){
		if(request.has(type)){
			JSONArray jsa=request.getJSONArray(type);
			if(jsa.length()>0){
				if(type.equals("difin")||type.equals("difout")||type.equals("dif")){
					sb.append(" and ").append(" (");
					for(int i=0;i<jsa.length();i++){
						String[] d=jsa.getString(i).split("_");
						if(!CROSUtils.isIP(d[0])) d[0]=CROSUtils.inet_btoa(new BigInteger(d[0]));
						d[1]=sqlNumber(d[1]);
						if(type.equals("difin")){
							if(d[0].contains(".")||d[0].contains(":"))
								sb.append("(device="+CROSUtils.inet_atob(d[0])+" and ifindex="+d[1]+")");
							else 
								sb.append("(device="+d[0]+" and ifindex="+d[1]+")");
						}else if(type.equals("difout")){
							if(d[0].contains(".")||d[0].contains(":"))
								sb.append("(device="+CROSUtils.inet_atob(d[0])+" and ifindex="+d[1]+")");
							else 
								sb.append("(device="+d[0]+" and outif="+d[1]+")");
						}else if(type.equals("dif")){
							if(d[0].contains(".")||d[0].contains(":"))
								sb.append("(device="+CROSUtils.inet_atob(d[0])+" and ifindex="+d[1]+")");
							else
								sb.append("(device="+d[0]+" and ifindex="+d[1]+")");
						}
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append("or ");
					}
				sb.append(")");
				}
			}
		}
	}
	
	/**
	 * Turns one request array into one " and ..." predicate, choosing columns and value encoding
	 * from the key name. Keys with no branch of their own fall through to the generic "type
	 * in(...)" form at the end. An absent key or an empty array adds nothing. Value encodings:
	 * addresses through inet_atob, MACs through macToLong, text through sqlLiteral, counts through
	 * sqlNumber, and some keys verbatim.
	 */
	public void addWhereClauseArray(StringBuilder sb, JSONObject request,String type ){
		if(request.has(type)){
			JSONArray jsa=request.getJSONArray(type);
			if(jsa.length()>0){
				// difin matches inif, difout matches outif, dif matches either, always together
				// with the device; entries are "device_index".
				if(type.equals("difin")||type.equals("difout")||type.equals("dif")){
					sb.append(" and ").append(" (");
					for(int i=0;i<jsa.length();i++){
						String[] d=jsa.getString(i).split("_");
						if(!CROSUtils.isIP(d[0])) d[0]=CROSUtils.inet_btoa(new BigInteger(d[0]));
						d[1]=sqlNumber(d[1]);
						if(type.equals("difin")){
							if(d[0].contains(".")||d[0].contains(":"))
								sb.append("(device="+CROSUtils.inet_atob(d[0])+" and inif="+d[1]+")");
							else 
								sb.append("(device="+d[0]+" and inif="+d[1]+")");
						}else if(type.equals("difout")){
							if(d[0].contains(".")||d[0].contains(":"))
								sb.append("(device="+CROSUtils.inet_atob(d[0])+" and outif="+d[1]+")");
							else 
								sb.append("(device="+d[0]+" and outif="+d[1]+")");
						}else if(type.equals("dif")){
							if(d[0].contains(".")||d[0].contains(":"))
								sb.append("(device="+CROSUtils.inet_atob(d[0])+" and (outif="+d[1]+" or inif="+d[1]+"))");
							else
								sb.append("(device="+d[0]+" and (outif="+d[1]+" or inif="+d[1]+"))");
						}
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append("or ");
					}
				sb.append(")");
				}else if(type.equals("dvlan")){
					sb.append(" and (");
					for(int i=0;i<jsa.length();i++){
						String[] d=jsa.getString(i).split("_");
						if(d[0].contains(".")||d[0].contains(":"))
							sb.append("(device="+CROSUtils.inet_atob(d[0])+" and vlan="+d[1]+")");
						else 
							sb.append("(device="+d[0]+" and vlan="+d[1]+")");
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(" or ");
					}
				sb.append(")");
				}else if(type.equals("vlan")){
					sb.append(" and vlan in (");
					for(int i=0;i<jsa.length();i++){
						sb.append(jsa.getString(i));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")");
				}else if(type.equals("fieldtype")){
					sb.append(" and type in (");
					for(int i=0;i<jsa.length();i++){
						sb.append(jsa.getString(i));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")");
				}else if(type.equals("key")){
					sb.append(" and key in (");
					for(int i=0;i<jsa.length();i++){
						sb.append(jsa.getString(i));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")");
				}else if(type.equals("dstsubneta")){
					sb.append(" and (");
					for(int i=0;i<jsa.length();i++){
						String[] subnet=jsa.getString(i).split(" ");
						sb.append("(dstadd-(modulus(dstadd,16777216)) = "+CROSUtils.inet_atob(jsa.getString(i))+")");
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(" or ");
					}
					sb.append(")");
				}else if(type.equals("dstsubnetb")){
					sb.append(" and (");
					for(int i=0;i<jsa.length();i++){
						String[] subnet=jsa.getString(i).split(" ");
						sb.append("(dstadd-(modulus(dstadd,65536)) = "+CROSUtils.inet_atob(jsa.getString(i))+")");
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(" or ");
					}
					sb.append(")");
				}else if(type.equals("dstsubnetc")){
					sb.append(" and (");
					for(int i=0;i<jsa.length();i++){
						String[] subnet=jsa.getString(i).split(" ");
						sb.append("(dstadd-(modulus(dstadd,256)) = "+CROSUtils.inet_atob(jsa.getString(i))+")");
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(" or ");
					}
					sb.append(")");
				}else if(type.equals("srcsubneta")){
					sb.append(" and (");
					for(int i=0;i<jsa.length();i++){
						String[] subnet=jsa.getString(i).split(" ");
						sb.append("(srcadd-(modulus(srcadd,16777216)) = "+CROSUtils.inet_atob(jsa.getString(i))+")");
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(" or ");
					}
					sb.append(")");
				}else if(type.equals("srcsubnetb")){
					sb.append(" and (");
					for(int i=0;i<jsa.length();i++){
						String[] subnet=jsa.getString(i).split(" ");
						sb.append("(srcadd-(modulus(srcadd,65536)) = "+CROSUtils.inet_atob(jsa.getString(i))+")");
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(" or ");
					}
					sb.append(")");
				}else if(type.equals("srcsubnetc")){
					sb.append(" and (");
					for(int i=0;i<jsa.length();i++){
						String[] subnet=jsa.getString(i).split(" ");
						sb.append("(srcadd-(modulus(srcadd,256)) = "+CROSUtils.inet_atob(jsa.getString(i))+")");
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(" or ");
					}
					sb.append(")");
				}else if(type.equals("srcsubnet")){
					sb.append(" and (");
					for(int i=0;i<jsa.length();i++){
						String[] subnet=jsa.getString(i).split(" ");
						if(subnet.length==2){
							BigInteger ipstart=CROSUtils.inet_atob(subnet[0]);
							BigInteger ipend=CROSUtils.inet_atob(subnet[1]);
							if(ipstart.compareTo(ipend)==-1){
								sb.append("(srcadd between "+ipstart+" and  "+ipend+")");
								
							}else{
								sb.append("(srcadd between "+ipend+" and  "+ipstart+")");
							}
							if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(" or ");
						}else if(subnet[0].contains("/")){
							subnet=subnet[0].split("/");
							if(subnet.length==2){
								BigInteger[] ips=CROSUtils.getIPRange(subnet);
								if(ips[0].compareTo(ips[1])==-1){
									sb.append("(srcadd between "+ips[0]+" and  "+ips[1]+")");
								}else{
									sb.append("(srcadd between "+ips[1]+" and  "+ips[0]+")");
								}
								if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(" or ");
							}
						}
					}
					sb.append(")");
				}else if(type.equals("dstsubnet")){
					sb.append(" and (");
					for(int i=0;i<jsa.length();i++){
						String[] subnet=jsa.getString(i).split(" ");
						if(subnet.length==2){
							BigInteger ipstart=CROSUtils.inet_atob(subnet[0]);
							BigInteger ipend=CROSUtils.inet_atob(subnet[1]);
							if(ipstart.compareTo(ipend)==-1){
								sb.append("(dstadd between "+ipstart+" and  "+ipend+")");
							}else{
								sb.append("(dstadd between "+ipend+" and  "+ipstart+")");
							}
							if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(" or ");
						}else if(subnet[0].contains("/")){
							subnet=subnet[0].split("/");
							if(subnet.length==2){
								BigInteger[] ips=CROSUtils.getIPRange(subnet);
								if(ips[0].compareTo(ips[1])==-1){
									sb.append("(dstadd between "+ips[0]+" and  "+ips[1]+")");
								}else{
									sb.append("(dstadd between "+ips[1]+" and  "+ips[0]+")");
								}
								if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(" or ");
							}
						}
					}
					sb.append(")");
				}else if(type.equals("subnet")){
					sb.append(" and (");
					for(int i=0;i<jsa.length();i++){
						String[] subnet=jsa.getString(i).split(" ");
						if(subnet.length==2){
							BigInteger ipstart=CROSUtils.inet_atob(subnet[0]);
							BigInteger ipend=CROSUtils.inet_atob(subnet[1]);
							if(ipstart.compareTo(ipend)==-1){
								sb.append("(dstadd between "+ipstart+" and  "+ipend+" or srcadd between "+ipstart+" and  "+ipend+")");
								
							}else{
								sb.append("(dstadd between "+ipend+" and  "+ipstart+" or srcadd between "+ipend+" and  "+ipstart+")");
							}
							if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(" or ");
						}else if(subnet[0].contains("/")){
							subnet=subnet[0].split("/");
							if(subnet.length==2){
								BigInteger[] ips=CROSUtils.getIPRange(subnet);
								if(ips[0].compareTo(ips[1])==-1){
									sb.append("(dstadd between "+ips[0]+" and  "+ips[1]+" or srcadd between "+ips[0]+" and  "+ips[1]+")");
								}else{
									sb.append("(dstadd between "+ips[1]+" and  "+ips[0]+" or srcadd between "+ips[1]+" and  "+ips[0]+")");
								}
								if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(" or ");
							}
						}
					}
					sb.append(")");
				}else if(type.equals("tg")){
					sb.append(" and (");

					sb.append("customerid in(");
					for(int i=0;i<jsa.length();i++){
						if(jsa.getString(i).equalsIgnoreCase("other"))
							sb.append("0");
						else
							sb.append(ROS.masterTrafficGroups.getTrafficGroupID(jsa.getString(i)));		
						
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
						
					sb.append(")");
					
					sb.append(" or engineid in(");
					for(int i=0;i<jsa.length();i++){
						if(jsa.getString(i).equalsIgnoreCase("other"))
							sb.append("0");
						else
							sb.append(ROS.masterTrafficGroups.getTrafficGroupID(jsa.getString(i)));		
						
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
						
					sb.append("))");					
				}else if(type.equals("tgsrc") ){
					sb.append(" and customerid in(");
					for(int i=0;i<jsa.length();i++)
					{
						if(jsa.getString(i).equalsIgnoreCase("other"))
							sb.append("0");
						else
							sb.append(ROS.masterTrafficGroups.getTrafficGroupID(jsa.getString(i)));
						
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")");
				}else if(type.equals("tgid") ){
					sb.append(" and tgid in(");
					for(int i=0;i<jsa.length();i++)
					{
						if(jsa.getString(i).equalsIgnoreCase("other"))
							sb.append("0");
						else
							sb.append(ROS.masterTrafficGroups.getTrafficGroupID(jsa.getString(i)));
						
						
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")");

				}else if(type.equals("tgdst") ){
					sb.append(" and engineid in(");
					for(int i=0;i<jsa.length();i++)
					{
						if(jsa.getString(i).equalsIgnoreCase("other"))
							sb.append("0");
						else
							sb.append(ROS.masterTrafficGroups.getTrafficGroupID(jsa.getString(i)));
								
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")");
				}else if(type.equals("fwevent")||type.equals("fwextcode")){
					sb.append(" and "+type+" in(");
					for(int i=0;i<jsa.length();i++)
					{
						if(type.equals("fwevent"))
							sb.append(reports.ros.getCustomer(0).getFwEventCodes(CROSUtils.decodeFWEventString(jsa.getString(i))));
						else
							sb.append(reports.ros.getCustomer(0).getFwExitCodes(jsa.getString(i)));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")");
				}else if(type.equals("byteslt")){
					sb.append(" and bytes < ");
					sb.append(sqlNumber(jsa.getString(0)));
				}else if(type.equals("byteseq")){
					sb.append(" and bytes = ");
					sb.append(sqlNumber(jsa.getString(0)));
				}else if(type.equals("bytesgt")){
					sb.append(" and bytes > ");
					sb.append(sqlNumber(jsa.getString(0)));
				}else if(type.equals("pktslt")){
					sb.append(" and pkts < ");
					sb.append(sqlNumber(jsa.getString(0)));
				}else if(type.equals("pktseq")){
					sb.append(" and pkts = ");
					sb.append(sqlNumber(jsa.getString(0)));
				}else if(type.equals("pktsgt")){
					sb.append(" and pkts > ");
					sb.append(sqlNumber(jsa.getString(0)));
				}else if(type.equals("tos")){
					sb.append(" and tos&255 in(");
					for(int i=0;i<jsa.length();i++)
					{
						sb.append(jsa.getString(i));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")");
				}else if(type.equals("precedence")){
					sb.append(" and tos&255>>5 in(");
					for(int i=0;i<jsa.length();i++)
					{
						sb.append(jsa.getString(i));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")");
				}else if(type.equals("dscp")){
					sb.append(" and tos&255>>2 in(");
					for(int i=0;i<jsa.length();i++)
					{
						sb.append(jsa.getString(i));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")");
				}else if(type.equals("direction")){
					sb.append(" and tos&256 in(");
					for(int i=0;i<jsa.length();i++)
					{
						sb.append(jsa.getString(i));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")");
				}else if(type.equals("nattype")||type.equals("inif")||type.equals("outif")){
					sb.append(" and "+type+" in(");
					for(int i=0;i<jsa.length();i++)
					{
						sb.append(jsa.getString(i));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")");
				}else if(type.equals("userid")||type.equals("userdomain")||type.equals("domain")||type.equals("url")){
					sb.append(" and "+type+" in(");
					for(int i=0;i<jsa.length();i++)
					{
						sb.append(sqlLiteral(jsa.getString(i)));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")");
				}else if(type.equals("useridfiltered")){
					if(jsa.length()==1){
						sb.append(" and userid like "+sqlLiteral("%"+jsa.getString(0)+"%"));
					}else{
						sb.append(" and (");
						for(int i=0;i<jsa.length();i++)
						{						
							sb.append("userid like "+sqlLiteral("%"+jsa.getString(i)+"%"));
							if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(" or ");
						}
						sb.append(")");
					}
				}else if(type.equals("secflowfieldeventsrcortarget")){
					sb.append(" and ").append(" (eventsrc in(");
					for(int i=0;i<jsa.length();i++)	{
						sb.append(sqlLiteral(jsa.getString(i)));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")").append(" or target in(");
					for(int i=0;i<jsa.length();i++)	{
						sb.append(sqlLiteral(jsa.getString(i)));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append("))");
				}else if(type.startsWith("secflowfield")){
					// a category list containing "All" adds no filter
					if(type.equals("secflowfieldcategory")&&has("All", jsa)) {
						
					}else {
						sb.append(" and ").append(type.replace("secflowfield", "")).append(" in(");
						for(int i=0;i<jsa.length();i++)	{
							sb.append(sqlLiteral(jsa.getString(i)));
							if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
						}
						sb.append(")");
					}
				}else if(type.startsWith("systemhealthtype")){
							sb.append(" and type in(");
							for(int i=0;i<jsa.length();i++)	{
								sb.append(sqlLiteral(jsa.getString(i)));
								if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
							}
							sb.append(")");
				}else if(type.startsWith("ip")){
					sb.append(" and ").append(type).append(" in(");
					for(int i=0;i<jsa.length();i++)	{
						sb.append(CROSUtils.inet_atob(jsa.getString(i)));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")");
				}else if(type.equals("mac") ){
					sb.append(" and ");
					if(reportType==3 || reportType==4){
						sb.append(type+"  in(");
						for(int i=0;i<jsa.length();i++)	{
							String usevalue=jsa.getString(i);
							if(usevalue.contains(" (")) usevalue=usevalue.substring(0, usevalue.indexOf(" ("));
							sb.append(CROSUtils.macToLong(usevalue));
							if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
						}
						sb.append(")");
					}else{
						sb.append("(src"+type+"  in(");
						for(int i=0;i<jsa.length();i++)	{
							String usevalue=jsa.getString(i);
							if(usevalue.contains(" (")) usevalue=usevalue.substring(0, usevalue.indexOf(" ("));
							sb.append(CROSUtils.macToLong(usevalue));
							if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
						}
						sb.append(") or ");
						sb.append("dst"+type+" in(");
						for(int i=0;i<jsa.length();i++)	{
							String usevalue=jsa.getString(i);
							if(usevalue.contains(" (")) usevalue=usevalue.substring(0, usevalue.indexOf(" ("));
							sb.append(CROSUtils.macToLong(usevalue));
							if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
						}
						sb.append("))");
					}				
				}else if(type.equals("port") || type.equals("as")){
					sb.append(" and (");					
					sb.append("src"+type+"  in(");
					for(int i=0;i<jsa.length();i++)	{
					sb.append(jsa.getString(i));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(") or ");
					sb.append("dst"+type+" in(");
					for(int i=0;i<jsa.length();i++)	{
						sb.append(jsa.getString(i));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append("))");
				}else if(type.equals("sessionid")){
					sb.append(" and ").append(type).append(" in(");
					for(int i=0;i<jsa.length();i++)	{
						sb.append(sqlLiteral(jsa.getString(i)));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")");
				}else if(type.equals("add") ){
					sb.append(" and (");
					sb.append("src"+type+"  in(");
					for(int i=0;i<jsa.length();i++)	{
						sb.append(CROSUtils.inet_atob(jsa.getString(i)));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(") or ");
					sb.append("dst"+type+" in(");
					for(int i=0;i<jsa.length();i++)	{
						sb.append(CROSUtils.inet_atob(jsa.getString(i)));
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append("))");
				}else {
					sb.append(" and ").append(type).append(" in(");
					
					for(int i=0;i<jsa.length();i++)
					{

						if(type.equals("device")||type.equals("srcadd")||type.equals("dstadd")||type.equals("nexthop")){
							sb.append(CROSUtils.inet_atob(jsa.getString(i)));
						}else if(type.equals("srcmac")||type.equals("dstmac") ){
							String usevalue=jsa.getString(i);
							if(usevalue.contains(" (")) usevalue=usevalue.substring(0, usevalue.indexOf(" ("));
							sb.append(CROSUtils.macToLong(usevalue));
						}else {
							sb.append(sqlLiteral(jsa.getString(i)));
						}	
						if((jsa.length()>1)&&(i<jsa.length()-1)) sb.append(",");
					}
					sb.append(")");
				}
			}
		}
	}
	/**
	 * Replaces ORDERBY with " order by <field> <dir>". A leading "!" on sortby flips the
	 * definition's default direction, and a field with any character outside letters, digits,
	 * underscore and dot falls back to tableInitialOrderByField. Example: default descending with
	 * sortby "!bytes" gives " order by bytes asc"; with no sortby the default field and direction
	 * are used.
	 */
	private String setOrderBy(String query, JSONObject request) {
		String sortField=this.tableInitialOrderByField;
		String sortOrder="desc";
		boolean invert=false;
		if(request.has("sortby")) {
			sortField=request.getString("sortby");
			if(sortField.startsWith("!")) {
				invert=true;
				sortField=sortField.substring(1);
			}
			if(!sortField.matches("[A-Za-z0-9_.]+")) {
				sortField=this.tableInitialOrderByField;
			}
		}
		if(!this.tableInitialSortDesc) {					
			if(invert) {
				sortOrder="desc";
			}else {
				sortOrder="asc";
			}
		}else {
			if(invert) {
				sortOrder="asc";
			}else {
				sortOrder="desc";
			}
		}
		return query.replaceAll("ORDERBY"," order by "+sortField+" "+sortOrder);
	}

	/**
	 * Report type 1 always gets " limit ROS.summaryRowCount", paged or not. Graph queries get the
	 * forensicsgraphrows setting (default "10") with no LIMIT keyword added, so the graph query
	 * text must supply the keyword itself. Table queries get LIMIT forensicsmaxtablerows (default
	 * 10000) unless both start and length are set, for example start 50 and length 25 give "LIMIT
	 * 25 OFFSET 50".
	 */
	private String setLimits(String query, CUser thisUser,boolean graph, int start, int length) {
		if(this.reportType==1){
			return query.replaceAll("LIMITROW", " limit "+ROS.summaryRowCount);
		}else if(graph){
			return query.replaceAll("LIMITROW", thisUser.getCustomerSetting("forensicsgraphrows","10"));
		}else{
			if(start==-1 || length==-1){
				return query.replaceAll("LIMITROW", "LIMIT "+thisUser.getCustomerSetting("forensicsmaxtablerows","10000"));
			}else{
				return query.replaceAll("LIMITROW", "LIMIT "+length+" OFFSET "+start);
			}
		}
	}

	/**
	 * Writes only the "headings" member; the caller supplies the surrounding braces and commas.
	 * Each heading carries its raw column name and the text from reports.getHeadingDisplay.
	 */
	private void printTableHeadings(Vector<String> headings, StringBuilder sb) {
		sb.append("\"headings\":[");
		for(int i=0; i<headings.size(); i++){
			String s=headings.get(i);
			sb.append("{\"raw\":\""+s+"\",\"display\":\""+this.reports.getHeadingDisplay(headings.get(i))+"\"}");
			if(i<headings.size()-1) sb.append(",");
		}
		sb.append("]");
	}

	
	/**
	 * Builds the graph SQL and passes it to databaseManager.getGraphFromDBKW2, which returns an
	 * array of vectors; v[0] holds the column headings, and printGraphData writes the rest. Unlike
	 * getTable, the table name is chosen after the where clause is built and the limit is the
	 * graph form. On any exception runningQuery gets the error and sb keeps whatever was appended,
	 * possibly an unclosed "{".
	 */
	void getGraph(StringBuilder sb,JSONObject request, CUser thisUser,CTimeWindow tw,CRunningQuery runningQuery) {
		String whereClause="";
		CRunTimer timer=null;
		String query=graphQuery;
		try{
			timer=new CRunTimer("CReport Definition getTable query:"+query);
			whereClause=getWhereClause(query,request,thisUser,tw);
			log.debug(thisUser+" tw:"+tw+" whereClause:"+whereClause+" query:"+query+" request"+request);
			
			// summary reports shorter than an hour are read from the raw flow table
			if(request.has("reportName") && request.getString("reportName").startsWith("Summary ") && tw.getDuration()<3600000L){
				// Only the exact text "from summarytraffic " with its trailing space is switched
				// to the raw netflow table. The matching "and type=N " filter is then removed, and
				// every occurrence of the text key is replaced with the netflow column that the
				// summary key held, cast to numeric(39,0).
				if(query.contains("from summarytraffic ")){
					query=query.replace("from summarytraffic ", "from netflow ");
				}
				if(query.contains("and type=95 ")){
					query=query.replace("and type=95 ", " ");
					query=query.replaceAll("key", "appid::numeric(39,0)");
				}else if(query.contains("and type=8 ")){
					query=query.replace("and type=8 ", " ");
					query=query.replaceAll("key", "srcadd::numeric(39,0)");
				}else if(query.contains("and type=12 ")){
					query=query.replace("and type=12 ", " ");
					query=query.replaceAll("key", "dstadd::numeric(39,0)");
				}else if(query.contains("and type=10000 ")){
					// Here the summary key packed two ids into one bigint: the high 32 bits, taken
					// by ">>32", become customerid, and the low 32 bits, taken by "<<32" then
					// ">>32", become engineid.
					query=query.replace("and type=10000 ", " ");
					query=query.replaceAll("\\(\\(cast\\(key as bigint\\)>>32\\)\\)::int", "customerid");
					query=query.replaceAll("\\(\\(key::bigint<<32\\)>>32\\)::int", "engineid");
				}
			}
			
			// Picks the table on Postgres. With rollup off, netflowrt becomes netflow. When
			// exactly one known device is selected, the query reads that device's
			// netflowd_0_5_<uniquedeviceid> table. Otherwise, with rollup on and a window starting
			// after oldestrealtime, netflow becomes netflowrt. Other databases always read
			// netflow.
			if(query.contains("from netflow")) {
				String tableDeviceName=getDeviceOnlyTableName(thisUser,request);
				if(ROS.isPostgres){
					if(ROS.doTableRollup==0) query=query.replace("from netflowrt ", "from netflow ");
					
					if(!tableDeviceName.isEmpty()){
						if(query.contains("from netflowrt")){
							query=query.replace("from netflowrt ", "from netflowd_0_5_"+tableDeviceName+" ");
						}else{
							query=query.replace("from netflow ", "from netflowd_0_5_"+tableDeviceName+" ");
						}
						log.debug("Using realtime device  from :" +CROSUtils.getDate(tw.getStarttime())+" oldestrealtime:"+CROSUtils.getDate(CDatabaseManager.oldestrealtime)+" "+query);
					}else if(tw.getStarttime()>CDatabaseManager.oldestrealtime){
						if(ROS.doTableRollup==0) {
							query=query.replace("from netflowrt ", "from netflow ");
						}else {
							String[] d=query.split("from netflow");
							if(ROS.isPostgres&&!d[1].startsWith("rt")) {
								d[1]="rt"+d[1];
								query=d[0]+"from netflow"+d[1];
								log.debug("Using realtime from :" +CROSUtils.getDate(tw.getStarttime())+" oldestrealtime:"+CROSUtils.getDate(CDatabaseManager.oldestrealtime));
							}
						}
					}
				}else{
					query=query.replace("from netflowrt ", "from netflow ");
				}
			}
			query=setOrderBy(query,request);
			query=setLimits(query,thisUser,true,-1,-1);
			query=setFirstSeen(tw,query,request);
			log.debug(thisUser+" tw:"+tw+" whereClause:"+whereClause+" query:"+query+" request"+request);
			query=query.replaceAll("WHERECLAUSE",whereClause);
			log.debug(thisUser+" tw:"+tw+" whereClause:"+whereClause+" query:"+query+" request"+request);
			sb.append("{");
			Vector[] v = reports.ros.databaseManager.getGraphFromDBKW2(this,query,tw,thisUser,runningQuery,request);

			log.debug(thisUser+" tw:"+tw+" whereClause:"+whereClause+" query:"+query+" request"+request);
			// With no result, or no headings, the object holds only the timezone.
			if (v != null && v[0]!=null){
				printTableHeadings(v[0],sb);
				log.debug(thisUser+" tw:"+tw+" whereClause:"+whereClause+" query:"+query+" request"+request);
				sb.append(",");
				printGraphData(v,sb,thisUser,tw);
				sb.append(",\"timezone\":"+CROSUtils.getZone().toString());
			}else{
				sb.append("\"timezone\":"+CROSUtils.getZone().toString());
			}
			log.debug(thisUser+" tw:"+tw+" whereClause:"+whereClause+" query:"+query+" request"+request);
			sb.append("}");
		}catch (Exception e){
			if(runningQuery!=null)runningQuery.setError(e.getMessage(),query);
            log.debug(e,e.fillInStackTrace());
		}
		log.debug("whereClause:"+whereClause);
		log.debug(timer.end(""));
	}


	/**
	 * MODER and REPORTPERIOD become the window's modder and duration in milliseconds, and
	 * FIRSTSEEN becomes firstseen rounded down to a multiple of the modder. Example: modder 300000
	 * and firstseen 1000123456 give 1000123456-223456 = 999900000.
	 */
	private String setFirstSeen(CTimeWindow tw, String query,JSONObject request) {
		query=query.replaceAll("MODER",""+tw.getModder());
		query=query.replaceAll("REPORTPERIOD",""+tw.getDuration());
		query=query.replaceAll("FIRSTSEEN"," firstseen-(firstseen%"+tw.getModder()+")");
		return query;
	}

	/**
	 * Inserts when no row has this name for the customer, otherwise updates the query, sort field
	 * and graph columns; the key fields are stored tab-joined, and tableInitialSortDesc is not
	 * written.
	 */
	public void save(int customerid) {
		long count=reports.ros.databaseManager.getLongFromDB("select count(*)::bigint from forensicsreports where name=? and customerid=?",new Object[]{name,customerid},0);
		if(count==0)
			reports.ros.databaseManager.executePrepared("insert into forensicsreports (customerid,name,tablequery,reporttablesortfield,graphquery,graphkeyfield,graphvaluefield,graphtimefield) values (?,?,?,?,?,?,?,?)", new Object[]{customerid,name,tableQuery,this.tableInitialOrderByField,graphQuery,CROSUtils.toTabString(graphKeyfield),graphValueField,graphTimeField});
		else
			reports.ros.databaseManager.executePrepared("update forensicsreports set "
								+" tablequery=?"
								+" ,reporttablesortfield=?"
								+", graphquery=?" 
								+" , graphKeyfield=?" 
								+", graphValueField=?" 
								+", graphTimeField=?" 
								+" where name=? and customerid=?"
								, new Object[]{tableQuery,this.tableInitialOrderByField,graphQuery,CROSUtils.toTabString(graphKeyfield),graphValueField,graphTimeField,name,customerid});
	}
	public String getTableInitialOrderByField() {
		return this.tableInitialOrderByField;
	}

	/**
	 * Removes only the row matching both customer id and name.
	 */
	public void delete(int customerid) {
		reports.ros.databaseManager.executePrepared("delete from forensicsreports where customerid=? and name=?", new Object[]{customerid,name});
	}
	
	/**
	 * A case-insensitive substring test, so a value merely containing one of these words, such as
	 * "backdrop", also rejects the whole filter.
	 */
	private boolean allowedDirect(String direct){
		if(direct.toLowerCase().contains("drop")) return false;
		if(direct.toLowerCase().contains("delete")) return false;
		if(direct.toLowerCase().contains("truncate")) return false;
		return true;
	}

	/**
	 * Rewrites a free-text filter so the SQL compares numbers. In order: IPv4 CIDR text becomes
	 * "between symmetric low and high" using getIPRange, then plain IPv4, full IPv6 and compressed
	 * IPv6 become inet_atob integers, and MACs become macToLong values. CIDR must come first so
	 * its address part is not converted on its own. Each matcher scans the text as it was before
	 * its loop, while replaceFirst edits the current text, using the matched text as the pattern.
	 */
	public String directPopulate(String direct) {
		
		// IPv4 CIDR ranges
		Pattern p = Pattern.compile("((0|1\\d*\\d*|2[0-4]*\\d*|25[0-5]*|[3-9]\\d*)\\.){3}(0|1\\d*\\d*|2[0-4]*\\d*|25[0-5]*|[3-9]\\d*)/\\d*");
				
        Matcher matcher = p.matcher(direct);
        while(matcher.find()) {
        	String word=matcher.group();
        	BigInteger[] ret= CROSUtils.getIPRange(word.split("/"));
        	log.debug("replacing:"+word +" with:"+"between symmetric "+ret[0]+ " and "+ret[1]);
        	direct=direct.replaceFirst(word,"between symmetric "+ret[0]+ " and "+ret[1]);
        }
		
		// IPv4 addresses
		p = Pattern.compile("((0|1\\d*\\d*|2[0-4]*\\d*|25[0-5]*|[3-9]\\d*)\\.){3}(0|1\\d*\\d*|2[0-4]*\\d*|25[0-5]*|[3-9]\\d*)");
		matcher = p.matcher(direct);
        while(matcher.find()) {
        	String word=matcher.group();
        	log.debug("replacing:"+word +" with:"+CROSUtils.inet_atob(word));
        	direct=direct.replaceFirst(word,""+CROSUtils.inet_atob(word));
        }
        
        // full IPv6 addresses
        p=Pattern.compile("(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}");
        matcher = p.matcher(direct);
        
        while(matcher.find()) {
        	String word=matcher.group();
        	log.debug("replacing:"+word +" with:"+CROSUtils.inet_atob(word));
        	direct=direct.replaceFirst(word,""+CROSUtils.inet_atob(word));        	
        }
        
        // compressed IPv6 addresses
        p=Pattern.compile("((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)");
        matcher = p.matcher(direct);
        
        while(matcher.find()) {
        	String word=matcher.group();
        	log.debug("replacing:"+word +" with:"+CROSUtils.inet_atob(word));
        	direct=direct.replaceFirst(word,""+CROSUtils.inet_atob(word));        	
        }
        
        // MAC addresses
        p = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})");
        matcher = p.matcher(direct);  
        while(matcher.find()) {
        	String word=matcher.group();
        	log.debug("replacing:"+word +" with:"+ CROSUtils.macToLong(word)+" "+CROSUtils.longToMac(CROSUtils.macToLong(word)));
        	direct=direct.replaceFirst(word,""+ CROSUtils.macToLong(word));        	
        }

		// The replacements change every occurrence, even inside longer words; "protocol" becomes
		// "proto", and "bitand" and "bitor" become the & and | operators.
		direct=direct.replaceAll("protocol", "proto");
		
		direct=direct.replaceAll("bitand", "&");
		direct=direct.replaceAll("bitor", "|");		

		StringBuilder sb=new StringBuilder();
		sb.append(directPopulateSubstitute(direct));
		return sb.toString();
	}
	
	/**
	 * Splits on spaces that have an even number of single quotes after them, so quoted values
	 * containing spaces stay in one token. Tokens of the form field=value or field<>value have
	 * their value converted; = tokens also get a meta field rewrite on the left side. Example:
	 * "proto=tcp and x=1" gives "proto=<number for tcp> and x=1 ". Every token is followed by one
	 * space.
	 */
	String directPopulateSubstitute(String direct) {
		// split on spaces outside single-quoted strings
		String[] values=direct.split(" (?=(([^']*[']){2})*[^']*$)");
		StringBuilder sb=new StringBuilder();
		for(String s:values) {
			log.debug("s:"+s);
			// Splitting "srcport<=10" on "=" gives "srcport<" and "10", so <= and >= go through
			// this branch with the operator character left on the field side.
			if(s.contains("=")&&s.split("=").length==2) {
				String[] d=s.split("=");
				d[0]=getMetaField(d[0]);
				sb.append(d[0]+"="+directPopulateSubstituteField(d[0],d[1])+" ");
				log.debug("sb:"+sb);
			}else if(s.contains("<>")&&s.split("<>").length==2) {
				String[] d=s.split("<>");
				sb.append(d[0]+"<>"+directPopulateSubstituteField(d[0],d[1])+" ");
				log.debug("sb:"+sb);
			}else {
				sb.append(s+" ");
				log.debug("sb:"+sb);
			}
			log.debug("sb:"+sb);
		}
		return sb.toString();
	}
		
	/**
	 * "meta->color" becomes "(cast (meta as json)->>'color')", and any text before "meta->", such
	 * as an opening parenthesis, is kept.
	 */
	private String getMetaField(String s) {
		log.warn("getMetaField:"+s);
		if(s.contains("meta->")) {
			String[] pre=s.split("meta->");

			String[] d=s.split("->");
			return pre[0]+"(cast (meta as json)->>'"+d[1]+"')";
		}
		return s;
	}

	/**
	 * All single quotes are removed from the value first, and the field is then matched
	 * case-insensitively by substring, with the first match in this order winning. A protocol name
	 * that is not found, and any field with no branch, returns the unquoted value unchanged.
	 */
	String directPopulateSubstituteField(String field,String value) {
		value=value.replaceAll("'", "");
		log.debug("directPopulateSubstituteField:"+"'"+field+"' '"+value+"'");
		if(field.toLowerCase().contains("proto")){
			Iterator<Map.Entry<Integer, String>> it = CROSUtils.protocolNames.entrySet().iterator();
			while (it.hasNext()) {
		        Map.Entry<Integer, String> e = it.next();
		        if(e.getValue().toLowerCase().equals(value.toLowerCase())) {
		        	return ""+String.valueOf(e.getKey());
		        }
	        }
		}else if(field.toLowerCase().contains("fwextcode")){
				return ""+reports.ros.getCustomer(0).getFwExitCodes(value);
		}else if(field.toLowerCase().contains("fwevent")){
			return ""+reports.ros.getCustomer(0).getFwEventCodes(CROSUtils.decodeFWEventString(value));
		}else if(field.toLowerCase().contains("userid")){
			return "'"+value+"'";
		}else if(field.toLowerCase().contains("engineid") 
				||field.toLowerCase().contains("customerid")
				||field.toLowerCase().contains("tgsrc")
				||field.toLowerCase().contains("tgdst")
				){
			// A numeric value is used as an id directly; any other value is treated as a traffic
			// group name and looked up with ROS.getTrafficGroupID.
			if(CROSUtils.isANumber(value)) {
				log.debug("directPopulateSubstituteField:"+"'"+field+"' '"+value+"'");
				return value;
			}else {
				log.debug("directPopulateSubstituteField:"+"'"+field+"' '"+value+"'");
				return ""+ROS.getTrafficGroupID(value);
			}
		}else if(field.toLowerCase().contains("userdomain")){
			return "'"+value+"'";
		}else if(field.toLowerCase().contains("sessionid")){
			
			// A value ending in ")" keeps the parenthesis outside the quotes: "abc)" becomes
			// "'abc')". The cut is at the first ")", so "a)b)" becomes "'a')".
			if(value.endsWith(")")) {
				return "'"+value.substring(0,value.indexOf(")"))+ "')";
			}
			return "'"+value+"'";
		}else if(field.toLowerCase().contains("meta as json")){
			
			if(value.endsWith(")")) {
				return "'"+value.substring(0,value.indexOf(")"))+ "')";
			}else {
				return "'"+value+"'";
			}
		}
		return value;
		
	}


	
	private boolean allowedQueryKeyword(String direct, String compare){
		return true;
	}

	/**
	 * Checks device, difin, difout, dif and dvlan in that order, and returns the first non-empty
	 * unique device id; an empty string means the shared tables are used.
	 */
	private String getDeviceOnlyTableName(CUser thisUser, JSONObject request) {

		String[] types={"device","difin","difout","dif","dvlan"};
		for(String s:types) {
			log.debug("Searching for tabledevicename "+s+" "+request);
			if(request.has(s)) {
				log.debug("found for tabledevicename "+s+" "+request);

				String r=getDeviceOnlyTableName(thisUser,request,s);
				if(!r.isEmpty()) {
					log.debug("returning for tabledevicename "+s+" "+r);

					return r;
				}
			}
		}
		return "";
	}
	
	/**
	 * Gives an id only when the array has exactly one entry that names a device of the user's
	 * customer. Numeric device parts are converted to address text and back to find the key in
	 * customerData.devices. Any parse error is logged and yields "".
	 */
	private String getDeviceOnlyTableName(CUser thisUser, JSONObject request,String type ) {
		JSONArray jsa=request.getJSONArray(type);
		try {
		if(jsa.length()!=1) return "";
		
		if(type.equals("difin")||type.equals("difout")||type.equals("dif")||type.equals("dvlan")){
			String[] d=jsa.getString(0).split("_");
			if(!CROSUtils.isIP(d[0])) d[0]=CROSUtils.inet_btoa(new BigInteger(d[0]));
			log.debug("Searching for tabledevicename "+d[0]);

			if(thisUser.customerData.devices.containsKey(CROSUtils.inet_atob(d[0]))) {
				log.debug("Searching for tabledevicename "+d[0]+" "+thisUser.customerData.devices.get(CROSUtils.inet_atob(d[0])).getUniquedeviceid());
				return ""+thisUser.customerData.devices.get(CROSUtils.inet_atob(d[0])).getUniquedeviceid();
			}else {
				return "";
			}
		}else if(type.equals("device")){
			String d=jsa.getString(0);
			log.debug("Searching for tabledevicename "+d);
			if(!CROSUtils.isIP(d)) d=CROSUtils.inet_btoa(new BigInteger(d));
			log.debug("Searching for tabledevicename "+d);
			
			if(thisUser.customerData.devices.containsKey(CROSUtils.inet_atob(d))) {
				log.debug("Searching for tabledevicename "+d+" "+thisUser.customerData.devices.get(CROSUtils.inet_atob(d)).getUniquedeviceid());
				return ""+thisUser.customerData.devices.get(CROSUtils.inet_atob(d)).getUniquedeviceid();
			}else {
				return "";
			}
		}else{
			return "";
		}
		
		}catch(Exception e) {
			log.warn(e,e.fillInStackTrace());
			return "";
		}
	}
		
	/**
	 * Exact, case-sensitive comparison against every element.
	 */
	private boolean has(String value, JSONArray jsa) {
		for(int i=0; i<jsa.length(); i++) {
			if(jsa.getString(i).equals(value)) return true;
		}
		return false;
	}

	/**
	 * Doubles embedded single quotes and wraps the value in quotes; it's becomes 'it''s'.
	 */
	private static String sqlLiteral(String value) {
		return "'"+value.replace("'", "''")+"'";
	}

	/**
	 * Parses the trimmed text with BigDecimal and prints it without an exponent: " 42 " gives "42"
	 * and "1E+2" gives "100". Non-numeric text throws NumberFormatException.
	 */
	private static String sqlNumber(String value) {
		return new BigDecimal(value.trim()).toPlainString();
	}


}
