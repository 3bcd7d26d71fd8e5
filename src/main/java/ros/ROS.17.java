package ros;
import java.io.File;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ROS{

	private static final Logger log = Logger.getLogger("ROS");
	
	/**
	 * running arguments, e.g. the resource location 
	 */
	public final Hashtable<String, String> runningargs = new Hashtable<>();
	
	/**
	 * Data access groups by id 
	 */
	public static ConcurrentHashMap<Integer, CDataAccess> dataAccessGroups;	

	/**
	 * {@link CCustomerData} destination used to store all of the data see (@link CCustomerData} javadoc for more. 
	 */
	public static CCustomerData customerData;

	/**
	 * {@link CDeviceManager} used mostly for interface handling 
	 */
	public CDeviceManager deviceManager;
	
	private void processTrafficProfileConfiguration(PrintWriter writer,JSONObject request,CUser thisUser){

		// Both parts default to true when the request leaves them out.
		boolean stats=true;
		boolean config=true;
		if(request.has("stats"))
			stats=request.getBoolean("stats");
		if(request.has("config"))
			config=request.getBoolean("config");		
		
		// A set, so a group listed twice in a data access group is written once.
		HashSet<Integer> availableGroups=new HashSet<Integer>();
		// dagid 1 sees every traffic group. A negative dagid sees only the type 1 entries of its
		// data access group. Any other dagid gets an empty list.
		if(thisUser.dagid==1){
			for(CTrafficGroup group : masterTrafficGroups.allTrafficGroups){
				availableGroups.add(group.id);
			}
		}
		if(thisUser.dagid<0){
			CDataAccess d=dataAccessGroups.get(thisUser.dagid);
			for(CDataAccessEntryBase e:d.children){
				if(e.type==1)
					availableGroups.add(e.id);
			}
		}
		writer.print("{");//the whole data object
		
			writer.print("\"trafficgroups\":[");//results array
			Iterator<Integer> i=availableGroups.iterator();
			while(i.hasNext()){
				Integer t=i.next();
				writer.print(masterTrafficGroups.getTrafficGroupByID(t).toJSON(config, stats));
				// A comma is written only between elements, which keeps the hand-built JSON array
				// valid.
				if(i.hasNext())
					writer.print(",");
			}
			writer.print("]");	//results array
			writer.print(",\"subnets\":"+masterTrafficGroups.getSubnetCount());	

		writer.print("}");	
		
	}
	
	private void showTrafficProfileConfiguration(){
	}	
	
	private void processEventGraphRealtime(PrintWriter writer,JSONObject request,CUser thisUser,CTimeWindow tw,int resultType){
		log.debug("processEvents:"+request );
		
		
		// Without the Events role nothing is written to the client.
		if(!thisUser.hasRole("Events"))
			return;
		
		StringBuilder sb=new StringBuilder();
		JSONObject data=new JSONObject();
		JSONArray results=new JSONArray();
		
		data.put("resultType", resultType);			
		data.put("starttime",tw.starttime);
		data.put("endtime",tw.endtime);
		data.put("timezone",CROSUtils.getZone());
		
		if(resultType==1){


			long mw=tw.modder;
			
			data.put("mw",mw);
			if(!request.has("field"))
				request.put("field", "eventtype");		
			
			// firstseen is rounded down to the start of its mw-wide bucket. For example, with
			// mw=60000, firstseen 125000 falls in bucket 120000.
			sb.append("select firstseen-(firstseen%"+mw+") as modfirstseen," + request.getString("field")
					+",cast(count(*) as bigint) as eventcount from events where ");
		
		}
		
		// the field is a column name written into the query, so only plain identifiers are accepted
		if(request.has("field") && !request.getString("field").matches("[A-Za-z_][A-Za-z0-9_.]*"))
			return;
		
		log.debug("processEvents:"+request );

		sb.append(getEventWhereClause(request, tw));
		
		// This keeps only the "limit" field values with the highest event counts under the same
		// where clause.
		if(request.has("limit")){
			sb.append(" and " + request.getString("field")+" in (select "+ request.getString("field")+" from (select " + request.getString("field")+" ,count(*) as aa from events where "+getEventWhereClause(request, tw)+" group by " + request.getString("field") +" order by aa desc limit "+request.getInt("limit")+")as a) ");
		}
		log.debug("processEvents:"+sb.toString());
		// Only resultType 1 runs a query. Other types return the window data without dbresults.
		if(resultType==1){
			
			sb.append(" group by "+ request.getString("field")+",modfirstseen order by "+ request.getString("field")+",modfirstseen asc");

			data.put("dbresults", databaseManager.getJsonArrayResults(thisUser.customerData,sb.toString(), null,1,2));
			
		}
		data.put("keyField", 1);
		results.put(data);
		
		log.debug("Running event query:"+ sb.toString());
		
		writer.print(results.toString());
		
	}
	
	private void processEventListSuppliedType(PrintWriter writer,JSONObject request,CUser thisUser,CTimeWindow tw,int resultType){
		log.debug("processEvents:"+request );
		
		if(!request.has("field"))
			return;
		
		// the field is a column name written into the query, so only plain identifiers are accepted
		if(!request.getString("field").matches("[A-Za-z_][A-Za-z0-9_.]*"))
			return;
		
		StringBuilder sb=new StringBuilder();
		JSONObject data=new JSONObject();
		JSONArray results=new JSONArray();
		
		data.put("resultType", resultType);			
		data.put("starttime",tw.starttime);
		data.put("endtime",tw.endtime);
		data.put("timezone",CROSUtils.getZone());
		

		// Counts events per value of the requested field, highest first.
		sb.append("select "+ request.getString("field")+ ",count(*)as acount from events where  ");

		
		
		log.debug("processEvents:"+request );

		sb.append(getEventWhereClause(request, tw));
		
		log.debug("processEvents:"+sb.toString());

		sb.append(" group by "+ request.getString("field")+"  order by acount desc;");

		data.put("dbresults", databaseManager.getJsonArrayResults(thisUser.customerData,sb.toString(), null,-1,-1));
			
		
		results.put(data);
		
		log.debug("Running event query:"+ sb.toString());
		
		writer.print(results.toString());
		
	}
	

	
	private void searchIPs(PrintWriter writer, JSONObject request, CTimeWindow tw, CUser thisUser) {
		
		log.debug("searchIPs:"+request );
		
		StringBuilder sb=new StringBuilder();
		JSONObject data=new JSONObject();
		JSONArray results=new JSONArray();
		
		data.put("resultType", "searchIPs");			
		data.put("starttime",tw.starttime);
		data.put("endtime",tw.endtime);
		data.put("timezone",CROSUtils.getZone());

		// max(flows) keeps the largest flow count per device, interface, IP and user.
		sb.append("select ip,device,ifindex,userid,userdomain,max(flows) as maxflows from searchips where ");
		
		sb.append("  firstseen>="+ tw.starttime );
		sb.append(" and firstseen<"+ tw.endtime );

		// Devices and IPs are turned into numbers before being compared. An empty or absent list
		// adds no filter.
		if(request.has("device")&&request.getJSONArray("device").length()>0){
			JSONArray adevices=request.getJSONArray("device");
			
			sb.append(" and device in (");
			for (int i=0;i<adevices.length();i++){
				
				sb.append(  CROSUtils.inet_atob(adevices.getString(i)));
				if (i<adevices.length()-1)
					sb.append(",");
				
			}
			sb.append(") ");			
		}
		if(request.has("ip")&&request.getJSONArray("ip").length()>0){
			JSONArray aip=request.getJSONArray("ip");
			
			sb.append(" and ip in (");
			for (int i=0;i<aip.length();i++){
				sb.append(  CROSUtils.inet_atob(aip.getString(i)));
				if (i<aip.length()-1)
					sb.append(",");
				
			}
			sb.append(") ");			
		}
		sb.append(" group by device,ifindex,ip,userid,userdomain" );

		log.debug("searchIPs:"+sb.toString());

		

		data.put("dbresults", databaseManager.getJsonArrayResults(thisUser.customerData,sb.toString(), null,-1,-1));
			
		
		results.put(data);
		
		log.debug("Running event query:"+ sb.toString());
		
		writer.print(results.toString());

	}
	
	private void getUserSettings(PrintWriter writer,JSONObject request,CUser thisUser){
		
		writer.print(thisUser.toJSON().toString());		
	}
	
	private void cleanupOldUI(){
		File f=new File(runningargs.get("resourceLocation")+File.separator+"templates"+File.separator
				+"settings"+File.separator+"keystore_old.html");
		
		// keystore_old.html is used as a marker for leftover files. The method only warns and
		// removes nothing.
		if (f.exists()){
			log.warn("Old files and folders exists on this server, remove all folders other than the \"userdefined\" one from "+runningargs.get("resourceLocation")+File.separator+"templates folder in the application root and resinstall the application" );
		}
		
	}
	
	public void queryDistributer(CUser thisUser,String name,String serverurl,String additionalparams){
		JSONObject json=new JSONObject()
		.put("serverurl", serverurl)
		.put("additionalparams",additionalparams);
		
		// The server URL and extra parameters are stored together as one JSON string in the params
		// column.
		databaseManager.executePrepared("insert into queryfielderservers (added , addedby , params) values (?,?,?)"
				, new Object[]{System.currentTimeMillis(),thisUser.name,json.toString()});
	}	
	

	private void testReportUser(PrintWriter writer,JSONObject request,CUser thisUser){
		writer.println( (new JSONObject()).put("returnCode", "success").toString());
	}	
	
	private void testAdminUser(PrintWriter writer,JSONObject request,CUser thisUser){
		
		writer.println(clusterServerStatus());
	}	
		
	private String clusterServerStatus(){
	JSONObject jso=new JSONObject();
	jso.put("returnCode", "success");
	jso.put("device", customerData.devices.size());
	jso.put("flowPerSecond", customerData.flowsPerSecondAll());
	
	return jso.toString();
	}
	
	/**
	 * GetDirectComponents breaks a search down into subnets, IP addresses or MAC addresses and finds those components within the database
	 * @param writer The output receive by the client 
	 * @param jsa Array receiving the devices found
	 * @param search search text sent from the client 
	 * @param tw TimeWindow  set parameters for time windows
	 */
	private void  GetDirectComponents(PrintWriter writer, JSONArray jsa, String search,CTimeWindow tw){
		 
	
		/*
		 * IP matchers used to find the respective search terms
		 */
		Pattern patt = Pattern.compile("((0|1\\d*\\d*|2[0-4]*\\d*|25[0-5]*|[3-9]\\d*)\\.){3}(0|1\\d*\\d*|2[0-4]*\\d*|25[0-5]*|[3-9]\\d*)/\\d*");
		String t=CROSUtils.cleanDirectFilter(search);
		Matcher matcher = patt.matcher(t);
		log.debug("GetDirectComponents Subnet using search :" + search );
	
		// Keyed by IP or device number, so one device found by several terms is reported once. The
		// output order follows HashMap iteration and is unspecified.
		HashMap<BigInteger,JSONObject> foundDevices=new HashMap<BigInteger,JSONObject>() ;

		boolean found=false;

		while (matcher.find()){	
			
			found=true;
			log.debug("GetDirectComponents Subnet Found subnet "+matcher.group()+" "+ matcher.group(0)+ " "+ matcher.group(1) );
		
			String word=matcher.group();
			String mask =CROSUtils.inet_makeMaskFromBitLength(Integer.parseInt(word.split("/")[1]));
			BigInteger[] ret = CROSUtils.getIPRange(word.split("/"));
		
			
			for(CDevice dev:customerData.devices.values()){
				
				if (dev.ip.and(CROSUtils.inet_atob(mask)).equals(ret[0])){
					foundDevices.put(dev.ip,dev.toJSONShort() );
					log.debug("GetDirectComponents Subnet Found device:"+dev.getIP()+" now have "+foundDevices.size()+" results.");
				}
			}
			
			// "between symmetric" matches whichever way round ret[0] and ret[1] are.
			findIPRangeInSearchIps(foundDevices,tw,"ip between symmetric "+ret[0]+" and "+ret[1]);
			
			log.debug("GetDirectComponents Subnet replacing:" + word+" with:"+"between symmetric "+ret[0]+" and "+ret[1]);
			t=t.replaceAll(word,"");
			log.debug("GetDirectComponents left with :" + t);
			
			
			
		
		}
		
		if (!found){
			patt = Pattern.compile("((0|1\\d*\\d*|2[0-4]*\\d*|25[0-5]*|[3-9]\\d*)\\.){3}(0|1\\d*\\d*|2[0-4]*\\d*|25[0-5]*|[3-9]\\d*)");
			t=CROSUtils.cleanDirectFilter(search);
			matcher= patt.matcher(t);
			log.debug("GetDirectComponents Subnet using search :" + search );
			
			
			while (matcher.find()){	
				
				found=true;
				log.debug("GetDirectComponents IP Found IP "+matcher.group()+" "+matcher.group(0)+" "+matcher.group(1) );
			
				String word=matcher.group();
				
				
				
				
				for(CDevice dev:customerData.devices.values()){
					
					if (dev.ip.equals(CROSUtils.inet_atob(word) )){
						foundDevices.put(dev.ip,dev.toJSONShort() );
						log.debug("GetDirectComponents Subnet Found device:"+dev.getIP()+" now have "+foundDevices.size()+" results.");
					}
				}
				
				findIPRangeInSearchIps(foundDevices,tw, "ip="+CROSUtils.inet_atob(word) );
				
				t=t.replaceAll(word,"");
				log.debug("GetDirectComponents left with :" + t);
			}
			
			
		}
		
		if (!found){
			patt = Pattern.compile("(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}");
			t=CROSUtils.cleanDirectFilter(search);
			matcher = patt.matcher(t);
			log.debug("GetDirectComponents v6 using search :" + search );
			
	
			while (matcher.find()){	
				
				found=true;
				log.debug("GetDirectComponents IP Found v6 "+matcher.group()+" "+matcher.group(0)+" "+matcher.group(1) );
			
				String word=matcher.group();
				
				
				for(CDevice dev:customerData.devices.values()){
					
					if (dev.ip.equals(CROSUtils.inet_atob(word))){
						foundDevices.put(dev.ip,dev.toJSONShort() );
						log.debug("GetDirectComponents v6 Found device:"+dev.getIP()+" now have "+foundDevices.size()+" results.");
					}
				}
				
				findIPRangeInSearchIps(foundDevices,tw, "ip="+CROSUtils.inet_atob(word) );			
				t=t.replaceAll(word,"");
				log.debug("GetDirectComponents left with :" + t);
			}
		}
		if (!found){
			patt = Pattern.compile("((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)");
			t=CROSUtils.cleanDirectFilter(search);
			matcher = patt.matcher(t);
			log.debug("GetDirectComponents v6 using search :" + search );
			
	
			while (matcher.find()){	
				
				found=true;
				log.debug("GetDirectComponents IP Found v6 "+matcher.group()+" "+matcher.group(0)+" "+matcher.group(1) );
			
				String word=matcher.group();
				
				
				for(CDevice dev:customerData.devices.values()){
					
					if (dev.ip.equals(CROSUtils.inet_atob(word))){
						foundDevices.put(dev.ip,dev.toJSONShort() );
						log.debug("GetDirectComponents v6 Found device:"+dev.getIP()+" now have "+foundDevices.size()+" results.");
					}
				}
				
				findIPRangeInSearchIps(foundDevices,tw, "ip="+CROSUtils.inet_atob(word) );			
				t=t.replaceAll(word,"");
				log.debug("GetDirectComponents left with :" + t);
			}
		}
		if (!found){
			patt = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})");
			t=CROSUtils.cleanDirectFilter(search);
			matcher = patt.matcher(t);
			log.debug("GetDirectComponents mac using search :" + search );
			
	
			while (matcher.find()){	
				
				found=true;
				log.debug("GetDirectComponents IP Found mac "+matcher.group()+" "+matcher.group(0)+" "+matcher.group(1) );
			
				String word=matcher.group();
				
				
				//the arps table associates IP addresses with MAC addresses over time, so the IPs seen with this MAC are looked up there
				
				
				if(CROSUtils.macToLong(word)!=0){
					findMACInSearchARPs(foundDevices,tw, "mac="+CROSUtils.macToLong(word) );
					
				}
				t=t.replaceAll(word,"");
				log.debug("GetDirectComponents left with :" + t);
			}
		}		
		
		// Every collected entry is appended to jsa. An empty map leaves jsa unchanged.
		Iterator<Map.Entry<BigInteger, JSONObject>> it = foundDevices.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<BigInteger,JSONObject> e = it.next();
			jsa.put(e.getValue());
	    }
	}
	
	public void findIPRangeInSearchIps(HashMap<BigInteger,JSONObject> foundDevices,CTimeWindow tw,String where ) {

		// This mutates the caller's window, so later lookups in the same search reuse the widened
		// range. A start in the future becomes [start - 75 min, now], since 4500000 ms is 75
		// minutes.
		if(tw.starttime>=System.currentTimeMillis()){
			tw.starttime=tw.starttime-4500000L;
			tw.endtime=System.currentTimeMillis();
			log.debug("findIPRangeInSearchIps in the future"+tw.starttime+" "+tw.endtime+" "+(tw.endtime-tw.starttime));
			
		}
		
		// A window shorter than 75 minutes gets its start moved back 75 minutes. For example, a 10
		// minute window becomes 85 minutes. Once widened, later calls leave it alone.
		if(tw.endtime-tw.starttime<4500000L){
			tw.starttime=tw.starttime-4500000L;
			log.debug("findIPRangeInSearchIps too narrow "+tw.starttime+" "+tw.endtime+" "+(tw.endtime-tw.starttime));
		}
		
		
		// row_number with r=1 keeps only the newest row per ip, device and ifindex. The o[]
		// indexes below depend on the column order of searchips returned by "select *".
		Vector<Object[]> entries = databaseManager.getVectorFromDBprepared("select * from (SELECT *, row_number() over (partition by ip,device,ifindex order by firstseen desc) r FROM searchips a  where firstseen>=? and firstseen<? and "+where+") b WHERE r=1 ",
				new Object[]{tw.getSearchStartime(),tw.getEndtime()});
		
		for(Object[] o: entries){
			JSONObject jso=new JSONObject();
			BigInteger ip=((BigDecimal)o[0]).toBigInteger();
			
			BigInteger device=((BigDecimal)o[2]).toBigInteger();

			jso.put("type","seenip").put("ip",CROSUtils.inet_btoa(ip)).put("time",((Long)o[1]).longValue()).put("flows",((Long)o[4]).longValue());
			
			jso.put("starttime",tw.getSearchStartime());
			jso.put("endtime",tw.getEndtime());				
			
			
			jso.put("interface", new JSONObject()
			.put("ifindex", ((Number)o[3]).intValue() )
			.put("ifname",deviceManager.getInterfaceNameDisplay(device+"_"+((Number)o[3]).intValue() , 0, false)));

			
			if( customerData.devices.containsKey(device) )
				jso.put("device",customerData.devices.get(device).toJSON());
			else
				jso.put("device",new JSONObject().put("type", "device").put("ip", CROSUtils.inet_btoa(device)));
			
			// Results are keyed by device, so a later row for the same device replaces an earlier
			// one, including a short entry added by a device match.
			foundDevices.put(device,jso );
			log.debug("GetDirectComponents Subnet Found findIPRangeInSearchIps where:"+where+" now have "+foundDevices.size()+" results.");
		}
	}
	
	/**
	 * Each IP seen with the MAC is resolved through findIPRangeInSearchIps. That call can widen
	 * tw, which then applies to the remaining IPs.
	 */
	public void findMACInSearchARPs(HashMap<BigInteger,JSONObject> foundDevices,CTimeWindow tw,String where ) {
		
		// The arps lookup extends the window by 3600000 ms (one hour) on each side. For example,
		// 10:00-11:00 searches arps from 09:00 to 12:00.
		Vector<Object[]> entries = databaseManager.getVectorFromDBprepared("select distinct ip from arps where firstseen>=? and firstseen<? and "+where,
				new Object[]{tw.getSearchStartime()-3600000L,tw.getEndtime()+3600000L});

		
		for(Object[] o: entries){
			
			findIPRangeInSearchIps(foundDevices, tw,  "ip="+o[0]);
			
			log.debug("GetDirectComponents find findMACInSearchARPs where:ip="+o[0]+" now have "+foundDevices.size()+" results.");
		
		}		
		
		log.debug("GetDirectComponents Subnet Found findMACInSearchARPs where:"+where+" now have "+foundDevices.size()+" results.");
	}	
	
	public ConcurrentHashMap getDataAccessGroups(){
		return dataAccessGroups;
	}
		
	public static CTrafficGroups masterTrafficGroups;
	public CDatabaseManager databaseManager;
	
	public void addDataAccessGroup(String name,String desc){
		// The group is saved before it is put in the map.
		CDataAccess dag=new CDataAccess(this, databaseManager.getNewUniqueID(),name,desc);
		dag.save();
		dataAccessGroups.put(dag.id, dag);
		
	}
	
	public void removeDataAccessGroup(int dagid){
		
		dataAccessGroups.remove(dagid);
		// Members are deleted before the group row, so no member rows are left pointing at a
		// missing group.
		databaseManager.executePrepared("delete from dataaccessgroupmembers where dataccessroupid=?", new Object[]{dagid});
		databaseManager.executePrepared("delete from dataaccessgroups where dataccessroupid=?", new Object[]{dagid});
		
	}
	
	private void loadDataAccessGroups(){
		// Groups load before members so members can attach to them. Groups already in the map are
		// kept, not replaced.
		Vector<Object[]> v=CCustomerData.ros_2.databaseManager.getVectorFromDBprepared("select dataccessroupid , name ,description from dataaccessgroups", null);
		
		if(!v.isEmpty()){
			for (Object[] o:v){
				if (!dataAccessGroups.containsKey(((Number)o[0]).intValue())){
					CDataAccess dag=new CDataAccess(this,((Number)o[0]).intValue(),(String)o[1],(String)o[2]);
					dataAccessGroups.put(dag.id,dag);
				}
			}
		}
		
		v=CCustomerData.ros_2.databaseManager.getVectorFromDBprepared("select dataccessroupid , type ,entryid from dataaccessgroupmembers ", null);
		log.warn("Loading data access group members:"+v.size());
		
		if(!v.isEmpty()){
			for (Object[] o:v){
				CDataAccess dag;
				// A member whose group row is missing gets a placeholder group that uses its id as
				// both name and description.
				if (!dataAccessGroups.containsKey(((Number)o[0]).intValue())){
					log.warn("Unknown data access group for data access group:"+((Number)o[0]).intValue() );
				
					dag=new CDataAccess(this,((Number)o[0]).intValue(),""+((Number)o[0]).intValue(),""+((Number)o[0]).intValue());
					dataAccessGroups.put(dag.id,dag);
				}else
					dag= dataAccessGroups.get(((Number)o[0]).intValue());
					
				// Only type 1 (traffic group) entries are supported. Other types and unknown
				// traffic groups are logged and skipped.
				if(((Number)o[1]).intValue()==1){
					CTrafficGroup t=masterTrafficGroups.getTrafficGroupByID(((Number)o[2]).intValue());
					if (t!=null){
						dag.children.add(new CDataAccessEntryTG(dag.id,t));
					}else{
						
						log.warn("Unknown traffic group for data access group:"+dag.id+" "+ ((Number)o[2]).intValue() );
					}
						
				}else{
					log.warn("Unknown traffic group type for data access group:"+dag.id+ " id"+((Number)o[2]).intValue() +" type"+ ((Number)o[1]).intValue() );
				}
				
			}
		}
	}	

	public void saveDataAccessGroupMembers(int dagid,String paramValue0,String paramValue1, String[] members){
		
		// Stored members are always deleted first. The group itself is updated and its members
		// rewritten only when dagid is in the map.
		databaseManager.executePrepared("delete from dataaccessgroupmembers where dataccessroupid=?",new Object[]{dagid});
		if(dataAccessGroups.containsKey(dagid)){
			CDataAccess dag = dataAccessGroups.get(dagid);
			dag.name=paramValue0;
			dag.description=paramValue1;
			databaseManager.executePrepared("update dataaccessgroups set name=?,description=? where dataccessroupid=?",new Object[]{paramValue0,paramValue1,dagid});
			dag.children.clear();
			if(members!=null){
				log.warn("Adding Data Accesss Group Members:"+members.length);
				for (String s:members){
					try{
						// A non-numeric member is logged and skipped. An unknown traffic group id
						// is skipped without a log entry.
						int i=Integer.parseInt(s);
						CTrafficGroup t=masterTrafficGroups.getTrafficGroupByID(i);
						if(t!=null){
							log.warn("Adding Data Accesss Group Member dagid:"+dagid+" "+ i);
							dag.children.add(new CDataAccessEntryTG(dagid,t));
							databaseManager.executePrepared("insert into dataaccessgroupmembers (dataccessroupid , type ,entryid ) values (?,?,?);", new Object[]{dagid,1,t.id});
						}
					}catch(Exception e){
						log.warn(e, e.fillInStackTrace());
					}
				}								
			
			}else {
				log.warn("No data access group memners:"+dagid);
			}
		}
	}
	
	void removeDataAccessGroupEntry(int type,int removeid){
		// removes the entry from every data access group
		Enumeration<CDataAccess> e=dataAccessGroups.elements();
		while(e.hasMoreElements()){
			CDataAccess d=e.nextElement();
			d.removeEntry(type,removeid);
		}
	}
	
}
