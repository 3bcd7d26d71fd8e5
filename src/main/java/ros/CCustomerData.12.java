package ros;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.Applications.CStandardApplications;
import ros.eventRunners.CEventRunnerManager;
import ros.profiler.CProfileBase;

/**
 * Per-customer state: devices, IPs, user-to-IP mappings, flow objects, defined servers and default
 * syslog parser order, plus the handlers that edit and export them. categories is static and
 * shared by every instance.
 */
public class CCustomerData
{
	public int customerid;
	private Map<Integer, Integer> flowIDMap;
	public ConcurrentHashMap<BigInteger, CIPAddress> allIPs;
	public ConcurrentHashMap<BigInteger, CDevice> devices;

	public ConcurrentHashMap<BigInteger, CUserToIP> usersToIP = new ConcurrentHashMap<BigInteger, CUserToIP>();
	public CStandardApplications standardApplications;

	public Hashtable<Integer, CProfileBase> flowObjects;

	static public ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CAttribCategory>> categories = 
			new ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CAttribCategory>>();
	public Vector<CDefinedServers> definedServers;

	CSyslogParserDefaultRules defaultParserRules;
	public CEventRunnerManager eventRunnerManager;
	public static ROS ros_2;
	
	private static final Logger log = Logger.getLogger("CCustomerData");
	public ConcurrentHashMap<Integer, String> fwExitCodes;
	public ConcurrentHashMap<Integer, String> fwEventCodes;
	
	public int addFWEvent(String tempForFlowRecord)
	{
		// The code is the String hash, so it is the same on every run. A different text with an
		// equal hash returns the existing code and is not stored.
		int h = tempForFlowRecord.hashCode();
		if (!fwEventCodes.containsKey(h))
		{
			fwEventCodes.put(h, tempForFlowRecord);
			// Queued only the first time this map sees the text, so each code is inserted once per
			// instance.
			ros_2.databaseManager.preparedRunner.addPrepared("insert into fwevent  values "
					+ "("
					+ "?,?,?)", new Object[]{customerid,h,tempForFlowRecord});
		}
		return(h);
	}

	public int addFWExit(String tempForFlowRecord)
	{
		int h = tempForFlowRecord.hashCode();
		if (!fwExitCodes.containsKey(h))
		{
			fwExitCodes.put(h, tempForFlowRecord);
			ros_2.databaseManager.preparedRunner.addPrepared("insert into fwextcode  values "
					+ "("
					+ "?,?,?)", new Object[]{customerid,h,tempForFlowRecord});
		}
		return(h);
	}

	private void saveSyslogDefaultParserRank()
	{
		log.debug("saveSyslogDefaultParserRank");
		for (int i=0;i<defaultParserRules.matchers.size();i++)
		{
			CSyslogMatcherUser m = defaultParserRules.matchers.elementAt(i);
			// Updates only rows whose stored rank differs from the list position, so unchanged
			// rows are not rewritten.
			if (ros_2.databaseManager.getLongFromDB("select count(*)::bigint from syslogprocessorsdefault where id=? and customerid=? and rank=?", new Object[]{m.id,customerid,i}, 0) == 0)
				ros_2.databaseManager.executePrepared("update syslogprocessorsdefault set rank=? where id=? and customerid=?", new Object[]{i,m.id,customerid});
		}
	}


	public void promoteDefinedServer(PrintWriter p, Hashtable params, CUser thisUser)
	{
		int parserid =  CROSUtils.getParamValueInt(params, "definedServerID", 0);
		if (parserid!= 0)
		{
			// Index 0 is skipped because the top entry cannot move up; only the first matching id
			// is moved.
			for (int i=0;i<definedServers.size();i++)
				if (i > 0)
					if (definedServers.elementAt(i).id == parserid)
					{
						Collections.swap(definedServers,i-1,i);
						saveDefinedServers();
						return;
					}
		}
	}


	public void demoteDefinedServer(PrintWriter p, Hashtable params, CUser thisUser)
	{
		int parserid =  CROSUtils.getParamValueInt(params, "definedServerID", 0);
		if (parserid!= 0)
		{
			// The last entry is skipped because it cannot move down.
			for (int i=0;i<definedServers.size();i++)
				if (i < definedServers.size()-1)
					if (definedServers.elementAt(i).id == parserid)
					{
						Collections.swap(definedServers,i+1,i);
						saveDefinedServers();
						return;
					}
		}
	}


	public void demoteBottomDefinedServer(PrintWriter p, Hashtable params, CUser thisUser)
	{
		int parserid =  CROSUtils.getParamValueInt(params, "definedServerID", 0);
		if (parserid!= 0)
		{
			for (int i=0;i<definedServers.size();i++)
				if (i < definedServers.size()-1 )
					if (definedServers.elementAt(i).id == parserid)
					{
						// The element is appended first, so index i still holds the original and
						// remove(i) drops it. For example, moving A in [A,B,C] gives [A,B,C,A],
						// then [B,C,A].
						definedServers.add(definedServers.elementAt(i));
						if (definedServers.size()>1)
							definedServers.remove(i);
						saveDefinedServers();
						return;
					}
		}
	}


	public void promoteTopDefinedServer(PrintWriter p, Hashtable params, CUser thisUser)
	{
		int parserid =  CROSUtils.getParamValueInt(params, "definedServerID", 0);
		if (parserid!= 0)
		{
			for (int i=0;i<definedServers.size();i++)
				if (i > 0)
					if (definedServers.elementAt(i).id == parserid)
					{
						// Inserting at 0 shifts the original one place right, so it is removed at
						// i+1. For example, moving C in [A,B,C] gives [C,A,B,C], then [C,A,B].
						definedServers.add(0,definedServers.elementAt(i));
						if (definedServers.size()>1)
							definedServers.remove(i+1);
						saveDefinedServers();
						return;
					}
		}
	}

	private void saveDefinedServers()
	{
		// Every rank is rewritten from the list position and each server is saved, so the stored
		// ranks always match the in-memory order after a move.
		for (int i=0;i<definedServers.size();i++)
		{
			definedServers.elementAt(i).rank = i;
			definedServers.elementAt(i).save(ros_2.databaseManager);
		}

	}

	public void promoteDefaultSyslogParser(PrintWriter p, Hashtable params, CUser thisUser)
	{
		int parserid =  CROSUtils.getParamValueInt(params, "parserid", 0);
		if (parserid!= 0)
		{
			for (int i=0;i<defaultParserRules.matchers.size();i++)
				if (i > 0)
					if (defaultParserRules.matchers.elementAt(i).id == parserid)
					{
						Collections.swap(defaultParserRules.matchers,i-1,i);
						saveSyslogDefaultParserRank();
						return;
					}
		}
	}


	public void demoteBottomDefaultSyslogParser(PrintWriter p, Hashtable params, CUser thisUser)
	{
		int parserid =  CROSUtils.getParamValueInt(params, "parserid", 0);
		if (parserid!= 0)
		{
			for (int i=0;i<defaultParserRules.matchers.size();i++)
				if (i < defaultParserRules.matchers.size()-1)
					if (defaultParserRules.matchers.elementAt(i).id == parserid)
					{
						CSyslogMatcherUser item = defaultParserRules.matchers.remove(i);
						defaultParserRules.matchers.add(item);
						saveSyslogDefaultParserRank();
						return;
					}
		}
	}

	public void promoteTopDefaultSyslogParser(PrintWriter p, Hashtable params, CUser thisUser)
	{
		int parserid =  CROSUtils.getParamValueInt(params, "parserid", 0);
		if (parserid!= 0)
		{
			for (int i=0;i<defaultParserRules.matchers.size();i++)
				if (i > 0)
					if (defaultParserRules.matchers.elementAt(i).id == parserid)
					{
						CSyslogMatcherUser item = defaultParserRules.matchers.remove(i);
						defaultParserRules.matchers.insertElementAt(item, 0);
						saveSyslogDefaultParserRank();
						return;
					}
		}
	}


	public void demoteDefaultSyslogParser(PrintWriter p, Hashtable params, CUser thisUser)
	{
		int parserid =  CROSUtils.getParamValueInt(params, "parserid", 0);
		if (parserid!= 0)
		{
			for (int i=0;i<defaultParserRules.matchers.size();i++)
				if (i < defaultParserRules.matchers.size()-1)
					if (defaultParserRules.matchers.elementAt(i).id == parserid)
					{
						Collections.swap(defaultParserRules.matchers,i+1,i);
						saveSyslogDefaultParserRank();
						return;
					}
		}
	}

	public void clearSyslogParserErrors(PrintWriter p, Hashtable params, CUser thisUser)
	{	   
		if (params.containsKey("syslogeditid"))
		{
			CSyslogMatcher m = syslogGetPattern(CROSUtils.getParamValueInt(params, "syslogeditid",0));
			if (m != null)
			{
				m.clearRuntimeErrors();
				thisUser.addScreenMessage(new CScreenMessage("Runtime errors cleared for parser: "+m.name,1));
			}
		}
	}

	public long getInterfaceCount()
	{
		long total = 0;
		for (Iterator<CDevice> elements = devices.values().iterator();elements.hasNext();)
		{
			CDevice d = elements.next();
			total += d.interfaces.size();
		}
		return(total);
	}

	public void saveStorageSettings(Hashtable params, CUser thisUser)
	{
		for (String s : new String[]{"archiveLocation","namedTablePartitions","tableMinWindowDuration","archiveEnabledNetflow","allowUnlogged","dscpSummariesEnabled","autoTunePostgresEnabled","deviceDiskSpaceDurationMax","deviceDiskSpaceDuration","ipDiskSpaceDuration","deviceDiskSpace","monitorDiskSpace","monitorDiskDrive","monitorDiskEnabled",
				"forensicsCacheSize","forensicsCacheAge","allowedSavedTableSize","eventstorageduration","createindex",
				"forensicsIndexs","doTableRollup","doTableRollupTableSpace","arpstorageduration","camstorageduration","summaryeventsstorageduration","dbcursorsize","summaryinterfacesstorageduration",
				"syslogParserBufferEntries","syslogParserBufferPoolSize"})
		{
			// Only keys present in the request are written, so absent settings keep their current
			// value.
			if (params.containsKey(s))
				ros_2.addRunningParam(s,CROSUtils.getParamValue(params,s, ""),false);
		}
		ros_2.databaseManager.clearNamedTablesDrops();
	}

	public void doHourly(long thisHour,long now)
	{
		// An hour value of 0 skips the hourly work for all devices.
		if (thisHour != 0)
		{
			for (Iterator<CDevice> elements = devices.values().iterator();elements.hasNext();)
			{
				CDevice d = elements.next();
				d.doHourly(thisHour,now);
			}
		}
	}

	public String[] getUserForIP(BigInteger ip)
	{
		if (usersToIP.containsKey(ip))
		{
			CUserToIP u = (CUserToIP) usersToIP.get(ip);
			return(u.seenuser.stringArray);
		}
		// An unknown IP yields two empty strings, never null.
		return(new String[]{"",""});
	}

	public void runEventRunnerScript(Hashtable params, CUser thisUser)
	{
		// A missing scriptid becomes Integer.MAX_VALUE, and the manager is passed that value.
		eventRunnerManager.runOneOff(CROSUtils.getParamValueInt(params, "scriptid", Integer.MAX_VALUE));
	}

	public void unPauseEventRunnerScript(Hashtable params, CUser thisUser)
	{
		eventRunnerManager.UnPause(CROSUtils.getParamValueInt(params, "scriptid", Integer.MAX_VALUE));
	}

	public void pauseEventRunnerScript(Hashtable params, CUser thisUser)
	{
		eventRunnerManager.pause(CROSUtils.getParamValueInt(params, "scriptid", Integer.MAX_VALUE));
	}

	public void stopEventRunnerScript(Hashtable params, CUser thisUser)
	{
		eventRunnerManager.stopScript(CROSUtils.getParamValueInt(params, "scriptid", Integer.MAX_VALUE));
	}

	private int getAddCategory(int attribtype, String category)
	{
		// attribtype must already have an entry in categories, or the iteration below throws
		// NullPointerException.
		ConcurrentHashMap cat =  categories.get(attribtype);

		for (Iterator<Map.Entry<Integer, CAttribCategory>> it  = cat.entrySet().iterator();it.hasNext();)
		{
			Map.Entry<Integer, CAttribCategory> e = it.next();
			if (e.getValue().categoryname.equals(category))
				return(e.getKey());
		}
		// After adding, the id is read back from the database; -1 means no matching row was found.
		addCategory(category,attribtype);
		loadCategories();
		return ros_2.databaseManager.getIntFromDB("select id from attributecategories where attribtype=? and categoryname=?",new Object[]{attribtype,category},-1);
	}

	public void saveUserARP(BigInteger device, BigInteger ip, String user, String domain, String key, long time)
	{
		long mac = getMACForIP(ip,time);
		// The row is tab-separated and ends with a newline. On Postgres the table name carries
		// "_0_" and the period bucket of time. addLimited returning false means the row was
		// dropped, which raises a system alert.
		if (mac != 0) if (!ros_2.databaseManager.getSavedTable("arps"+(ROS.isPostgres?"_0_"+CROSUtils.getModTime(time, ROS.ARPStoragePeriod):""),  null,false,86400000L).myvector.addLimited(("0"+"\t"+device+"\t"+ip+"\t"+mac+"\t"+user+"\t"+domain+"\t0"+"\t"+time+"\t"+time+"\n").getBytes()))
			ROS.customerData.systemAlert("Dropping rows on table arps"+(ROS.isPostgres?"_0_"+CROSUtils.getModTime(time, ROS.ARPStoragePeriod):""));
	}

	private long getMACForIP(BigInteger ip, long now)
	{
		if (allIPs.containsKey(ip))
		{
			CIPAddress aip = allIPs.get(ip);
			// A MAC is used only if it was seen at layer 3 within the last 1800000 ms (30 minutes)
			// before time; otherwise 0 is returned and no ARP row is written.
			if (aip.lastSeenL3time >= now - 1800000)
				return(aip.lastSeenL3MAC);
		}
		return(0);
	}
	
	CInterface getInterface(String string)
	{
		// Expects "<device ip as integer>_<interface index>", such as "167772161_3". Non-numeric
		// parts throw NumberFormatException; a wrong part count or an unknown device or interface
		// gives null.
		String[] s = string.split("_");
		if (s.length == 2)
		{
			BigInteger deviceip = new BigInteger(s[0]);
			if (this.devices.containsKey(deviceip))
			{
				CDevice device = this.devices.get(deviceip);
				if (device.interfaces.containsKey(Integer.parseInt(s[1])))
					return(device.interfaces.get(Integer.parseInt(s[1])));
			}
		}
		return(null);
	}

	void searchLLDP(CUser thisUser, String search, JSONArray v)
	{

		// IP-shaped searches and other text use separate per-device searches; null devices are
		// skipped.
		if (CROSUtils.isIP(search))
		{
			Enumeration<CDevice> e = devices.elements();
			while(e.hasMoreElements())
			{
				CDevice d = e.nextElement();
				if (d != null) d.searchLLDPForIP(search,v);
			}
		}
		else
		{
			Enumeration<CDevice> e = devices.elements();
			while(e.hasMoreElements())
			{
				CDevice d = e.nextElement();
				if (d != null) d.searchLLDPForNonIP(search, v);
			}
		}
	}

	void getConfigurationForDefinedApplication(JSONObject request)
	{
		
	}
	void getConfigurationForNamedProtocols(JSONObject response)
	{
		Iterator<Map.Entry<Integer, String>> i = CROSUtils.protocolNames.entrySet().iterator();
		JSONArray jsa = new JSONArray();
		while(i.hasNext())
		{
			Map.Entry<Integer, String> entry = i.next();
			jsa.put(new JSONObject().put("id",entry.getKey()).put("value", (String) entry.getValue()));
		}
		response.put("NamedProtocols", jsa);
	}
	void setConfigurationForNamedProtocols(JSONArray data,JSONObject response)
	{
		for(int i=0;i<data.length();i++)
		{
			JSONObject jso = data.getJSONObject(i);
			int id = jso.getInt("id");
			if(CROSUtils.protocolNames.containsKey(id) && !CROSUtils.protocolNames.get(id).equals(jso.getString("value")))
			{
				
			}
		}
	}

	void exportConfigurationForNamedPorts(JSONObject response)
	{
		Vector<Object[]> v = standardApplications.getAllApplicaitons();
		JSONArray jsa = new JSONArray();
		log.debug("exportConfigurationForNamedPorts "+v.size());
		for(Object[] o : v)
		{
			int cid = ((Number)o[0]).intValue();
			int portprotocol = ((Number)o[1]).intValue();
			String name = (String)o[2];
			jsa.put(new JSONObject().put("customerid", cid).put("portprotocol",portprotocol).put("name", name));
		}
		response.put("Named Ports",jsa);
	}
	
	void importConfigurationForNamedPorts(JSONArray data,JSONObject response)
	{
		log.debug("importConfigurationForNamedPorts delete from standardapplications");
		// Deletes rows for all customers before inserting, and each inserted row gets this
		// customerid rather than the exported one.
		ros_2.databaseManager.executePrepared("delete from standardapplications", null);
		for(int i=0;i<data.length();i++)
		{
			JSONObject jso = data.getJSONObject(i);
			int portProtocol = jso.getInt("portprotocol");
			String name = jso.getString("name");
			log.debug("importConfigurationForNamedPorts insert into standardapplications customerid: "+customerid+" portProtocol:"+portProtocol+" name:"+name);
			ros_2.databaseManager.executePrepared("insert into standardapplications (customerid,portprotocol,name) values (?,?,?)", new Object[] {customerid,portProtocol,name});
		}
	}
	
	void getConfigurationForNamedPorts(JSONObject response)
	{
		Iterator<Map.Entry<Integer, String>> i = standardApplications.applicationNames.entrySet().iterator();
		JSONArray jsa = new JSONArray();
		while(i.hasNext())
		{
			Map.Entry<Integer, String> entry = i.next();
			jsa.put(new JSONObject().put("id",entry.getKey()).put("value", (String) entry.getValue()));
		}
		response.put("Named Ports", jsa);
	}
	void setConfigurationForNamedPorts(JSONArray data,JSONObject response)
	{
		for(int i=0;i<data.length();i++)
		{
			JSONObject jso = data.getJSONObject(i);
			int id = jso.getInt("id");
			log.debug("ID"+id);
			log.debug("value"+jso.getString("value"));
			// add is called only for new ids or changed names, so unchanged entries are not
			// rewritten.
			if(standardApplications.applicationNames.containsKey(id))
			{
				log.debug(standardApplications.applicationNames.get(id));
				if(!standardApplications.applicationNames.get(id).equals(jso.getString("value")))
				{
					log.debug(standardApplications.applicationNames.get(id)); 
						standardApplications.add(id, jso.getString("value"), false);
					log.debug("Update");
				}
				else
				{
					log.debug("Same");
				}
			}
			else
			{								
					log.debug("New");
					standardApplications.add(id, jso.getString("value"), false);
			}
		}
	}

	void exportConfigurationForFlowObjects(JSONObject response)
	{
		JSONArray jsa = new JSONArray();
		Vector<Object[]> v = ros_2.databaseManager.getVectorFromDBKW2("select customerid,id,name,descr,type,value,negate from flowobjects");
		log.debug("exportConfigurationForFlowObjects "+v.size());
		for(Object[] o : v)
		{
			int cid = ((Number)o[0]).intValue();
			int id = ((Number)o[1]).intValue();
			String name = (String) o[2];
			String descr = (String) o[3];
			int type = ((Number)o[4]).intValue();
			String value = (String) o[5];
			// The columns in the select give the o[0]..o[6] order read here; changing one means
			// changing the other.
			boolean  negate = (boolean) o[6];
			log.debug("loadFlowObjects id:"+id+" key:"+name+" value"+value);
			jsa.put(new JSONObject().put("customerid", cid).put("id", id).put("name",name).put("descr", descr).put("type", type).put("value", value).put("negate", negate));
		}
		response.put("Flow Objects", jsa);
	}
	
	void importConfigurationForFlowObjects(JSONArray data,JSONObject response)
	{
		log.debug("importConfigurationForFlowObjects truncate flowobjects");
		// Every row is truncated and every object gets a new id from getNewUniqueID, so flowIDMap
		// (old id to new id) is rebuilt from empty for this import only.
		ros_2.databaseManager.executePrepared("truncate flowobjects ", null);
		flowIDMap.clear();
		for(int i=0;i<data.length();i++)
		{
			JSONObject jso = data.getJSONObject(i);			
			int id = jso.getInt("id");
			int newid = ros_2.databaseManager.getNewUniqueID();
			log.debug("Flowidmap inserting "+ id+" -> "+newid);
			flowIDMap.put(id, newid);
			String name = jso.getString("name");
			// Import reads "descr" as exportConfigurationForFlowObjects writes it, while the
			// get/set pair uses "description"; the two formats are not interchangeable.
			String descr = jso.getString("descr");
			int type = jso.getInt("type");
			String value = jso.getString("value");
			String newValue = "";
			// these types hold a list of other flow object ids, which are remapped to the newly assigned ids
			if(type==900||type==898||type==899)
			{					
				String[] flowids = value.split(",");
				for(int j=0;j<flowids.length;j++)
				{	
					log.debug("Flowids looking for entry "+flowids[j].trim());
					// A group may only refer to flow objects that come earlier in the imported
					// array; an id not yet in flowIDMap gives null, and unboxing it throws
					// NullPointerException. For example, "12, 15" with 12->501 and 15->502 becomes
					// "501,502".
					int flow = flowIDMap.get(Integer.parseInt(flowids[j].trim()));
					newValue+=flow;
					if(j<flowids.length-1)
						newValue+=",";
				}
				value = newValue;
			}
			boolean negate = jso.getBoolean("negate");
			log.debug("importConfigurationForFlowObjects insert into flowobjects customerid:"+customerid+" id:"+newid+" name:"+name+" descr:"+descr+" type:"+type+" value:"+ value+" negate:"+negate);
			// Rows are stored under this customerid; the customerid in the imported data is not
			// read.
			ros_2.databaseManager.executePrepared("insert into flowobjects (customerid,id,name,descr,type,value,negate) values (?,?,?,?,?,?,?)", new Object[] {customerid,newid,name,descr,type,value,negate});
		}
	}
	
	void getConfigurationForFlowObjects(JSONObject response)
	{
		ArrayList<Map.Entry<Integer, CProfileBase>> l = new ArrayList<Map.Entry<Integer,CProfileBase>>(flowObjects.entrySet());
		// flowObjects is a Hashtable with no order, so entries are sorted by id to give stable
		// output.
		Collections.sort(l, new Comparator<Map.Entry<Integer, CProfileBase>>(){
		   @Override		  public int compare(Map.Entry<Integer, CProfileBase> o1, Map.Entry<Integer, CProfileBase> o2)
		    {
		      return o1.getKey().compareTo(o2.getKey());
		    }
		});
		Iterator<Map.Entry<Integer, CProfileBase>> i = l.iterator();
		JSONArray jsa = new JSONArray();
		while(i.hasNext())
		{
			Map.Entry<Integer, CProfileBase> entry = i.next();
			jsa.put(new JSONObject().put("id",entry.getKey()).put("name",entry.getValue().name).put("description", entry.getValue().description).put("type", entry.getValue().type).put("value", entry.getValue().value).put("negate", entry.getValue().negate));
		}
		log.debug(jsa);
		response.put("Flow Objects", jsa);
	}

	void setConfigurationForFlowObjects(JSONArray data,JSONObject response)
	{
		// The new set is built into a fresh table and then handed to compileRules; flowObjects is
		// not modified here.
		ros_2.databaseManager.executePrepared("truncate flowobjects ", null);
		Hashtable<Integer, CProfileBase> flowObjectsNew = new Hashtable<Integer, CProfileBase>();
		for(int i=0;i<data.length();i++)
		{
			JSONObject jso = data.getJSONObject(i);
			int id = jso.getInt("id");
			log.debug("ID"+id);
			String name = jso.getString("name");
			String descr = jso.getString("description");
			int type = jso.getInt("type");
			String value = jso.getString("value");
			boolean negate = jso.getBoolean("negate");
			log.debug("setConfigurationForFlowObjects id:"+id+" key:"+name+" value:"+value+" type:"+type);
			this.addSpecificFlowObject(flowObjectsNew, type, id, name, descr, value, negate,false);
		}
		this.compileRules(flowObjectsNew);
	}

}
