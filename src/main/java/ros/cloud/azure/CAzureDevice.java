/*
 * Turns flow-log events for one cloud VM into flow records and keeps the per-rule counters for
 * that VM. Each event goes first through addCE, which updates a stored open connection, or through
 * addB, which creates one. Open connections are kept in connectionsIn and connectionsOut, keyed by
 * the address/port/protocol/direction tuple. Finished or long-running intervals are handed to the
 * owning device's process method. Old entries are swept from time to time. setInfo copies the VM's
 * JSON description into device attributes and interfaces, and addField31 sets the JSON that is
 * attached to records created after it.
 */
package ros.cloud.azure;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;
import ros.servers.CFlowRecord;

public class CAzureDevice {
    private static final Logger log = Logger.getLogger("CAzureDevice");
	
    public CDevice device;
    public long mac;

    public ConcurrentHashMap<String, CAzureRuleStat> getRules() {
		return rules;
	}

	/**
	 * Keyed by rule name. Each entry collects allowed/denied and per-direction flow counts that
	 * getStats adds up.
	 */
	ConcurrentHashMap<String, CAzureRuleStat> rules = new ConcurrentHashMap<>();
    

    /**
     * Owning account; setInfo reads its subscriptionid setting.
     */
    CAzureAccount cAzureAccount;

    public CDevice getDevice() {
        return device;
    }

    public long getMac() {
        return mac;
    }

    CAzureDevice(Long mac,CDevice device, CAzureAccount cAzureAccount) {
        this.device = device;
        this.mac = mac;
        this.cAzureAccount = cAzureAccount;
    }

	/**
	 * The first flow seen for a rule creates a stat seeded from that flow, and later flows update
	 * it in place. The contains-then-put is two separate map calls.
	 */
	public void addFlow(boolean incoming,boolean allowed,String rule)
	{
		if ( !rules.containsKey(rule))
		{
			rules.put(rule, new CAzureRuleStat(rule, incoming,allowed));
		}
		else
		{
			rules.get(rule).update(incoming,allowed);
		}
	}
	
	/**
	 * Returns {allowed, denied, flowCountDS, flowCountSD}, each summed over all rules. With no
	 * rules it returns four zeros.
	 */
	public long[] getStats()
	{
		long[] s = {0,0,0,0};
		for (CAzureRuleStat stat: rules.values())
		{
			s[0] += stat.allowed;
			s[1] += stat.denied;
			s[2] += stat.flowCountDS;
			s[3] += stat.flowCountSD;
		}
		return s;
	}

	public HashMap<String, CFlowRecord> getConnectionsIn() {
		return connectionsIn;
	}

	public String getSrcAdd(CFlowRecord fr)
	{
		// Addresses are held as BigInteger and turned into text here.
		return CROSUtils.inet_btoa(fr.srcadd);
	}
	
	public static String getDstAdd(CFlowRecord fr)
	{
		return CROSUtils.inet_btoa(fr.dstadd);
	}

	public static int getSrcPort(CFlowRecord fr)
	{
		return fr.srcport;
	}

	public static int getDstPort(CFlowRecord fr)
	{
		return fr.dstport;
	}

	public static int getProto(CFlowRecord fr)
	{
		return fr.proto;
	}

	public static long getBytes(CFlowRecord fr)
	{
		return fr.bytes;
	}

	public static long getPackets(CFlowRecord fr)
	{
		return fr.packets;
	}

	public static long getStartTime(CFlowRecord fr)
	{
		return fr.starttime;
	}

	public static long getDuration(CFlowRecord fr)
	{
		return fr.duration;
	}
	
	public static String getFWEvent(CFlowRecord fr)
	{
		// Looks up the event code that addB registered through addFWEvent; a code that isn't known
		// gives an empty string.
		return fr.device.customerData.fwEventCodes.getOrDefault(fr.fwevent, "");
	}
	
	public static String getFWExt(CFlowRecord fr)
	{
		return fr.device.customerData.fwExitCodes.getOrDefault(fr.fwextcode, "");
	}
	
	/**
	 * Open incoming flows, keyed by the same tuple string that addB and addCE build. It is a plain
	 * HashMap with no locking.
	 */
	public HashMap<String,CFlowRecord> connectionsIn = new HashMap<String,CFlowRecord>();

	/**
	 * Event names registered for allowed and denied flows, which getFWEvent later resolves back
	 * from the stored code.
	 */
	static final String  allowedString="ACCEPT";
	static final String  deniedString="REJECT";
	public HashMap<String, CFlowRecord> getConnectionsOut() {
		return connectionsOut;
	}
	public HashMap<String,CFlowRecord> connectionsOut = new HashMap<String,CFlowRecord>();

	/**
	 * Time of the last sweep. Because it starts at construction, the first sweep comes at least 15
	 * minutes after creation.
	 */
	long cleanUptime = System.currentTimeMillis();
	long thistime;

	/**
	 * Shared empty object used in place of null, so a record's meta always has a value once
	 * addField31 has been called.
	 */
	static  JSONObject emptyJSON = new JSONObject();

	/**
	 * Constants written into forensics slots 6 and 5 of every new record.
	 */
	private final Byte dashTrafficPath=0;
	private final Byte dataType = Integer.valueOf(2).byteValue();

	private JSONObject fieldJson;

	/**
	 * The JSON set here is attached as meta to each record that addB creates afterwards. Records
	 * already created keep their old reference.
	 */
	public void addField31(JSONObject json) {
		if ( json == null )
			json = emptyJSON; // so we don't get nulls
		this.fieldJson = json;
	}
	
	/**
	 * Returns null for events older than ROS.startTime on a first run. A key that already exists
	 * only has its starttime moved forward. A new key builds a full record: allowed flows are
	 * stored for later addCE updates, denied flows are processed at once and not stored.
	 */
	public CFlowRecord addB(long timestamp,BigInteger srcadd, BigInteger dstadd,int srcport,int dstprt,int proto, boolean incoming, boolean allowed,long macaddress,String rule,String accountid,String region,String networkName,boolean firstrun,String subnet, String resourceGroup, String nsg) 
	{
		if ( firstrun )
			if ( timestamp < ROS.startTime )
				return null;
		CFlowRecord flowRecordForward;
		// Addresses print as decimal BigInteger text, so an incoming TCP flow gives a key like
		// 12345_67890_443_50000_6_1, and the outgoing one ends in _0.
		String key=srcadd+"_"+dstadd+"_"+srcport+"_"+dstprt+"_"+proto+"_"+(incoming?1:0);
		// The rule counter goes up on every call, including repeats of a connection that is
		// already stored.
		addFlow(incoming,allowed,rule);
		HashMap<String,CFlowRecord> h;
		if ( incoming)
			h= connectionsIn;
		else
			h= connectionsOut;
		if ( h.containsKey(key))
		{
			log.debug("Already have connection:"+key+" "+device.getIP()+" 0:"+CROSUtils.showFlow(h.get(key)));
			flowRecordForward = h.get(key);
			// Only the start time moves, so the next addCE measures its duration from this event.
			// The counters are left as they were.
			flowRecordForward.starttime = timestamp;
		}
		else
		{
			flowRecordForward = new CFlowRecord();
			flowRecordForward.flowSource = 3;

			flowRecordForward.newForensicsObject[5].value = dataType;
			flowRecordForward.srcadd= srcadd;
			flowRecordForward.dstadd = dstadd;
			flowRecordForward.proto = proto;
			flowRecordForward.fwevent = device.customerData.addFWEvent(allowed?allowedString:deniedString);
			flowRecordForward.fwextcode = device.customerData.addFWExit(rule);
			
			flowRecordForward.newForensicsObject[2].value = region;
			// fieldJson must have been set through addField31 before this point, because the log
			// line below calls toString on it.
			flowRecordForward.meta = fieldJson;

			log.debug("Adding new connection field31=:"+flowRecordForward.meta.toString());

			flowRecordForward.now = System.currentTimeMillis();

			flowRecordForward.newForensicsObject[10].value = subnet;

			if ( incoming )
			{
				flowRecordForward.macdst = macaddress;
				// The interface is looked up by the MAC's string form and its hashCode, the same
				// form setInfo uses when it registers interfaces. Incoming flows fill the
				// destination MAC and input interface and set the output interface to 0. Outgoing
				// flows do the reverse.
				flowRecordForward.inif = this.device.getInterfaceFromSyslog(CROSUtils.longToMac(macaddress).hashCode(), CROSUtils.longToMac(macaddress)).ifindex;
				flowRecordForward.outif = 0;

				flowRecordForward.newForensicsObject[9].value = networkName;
				flowRecordForward.newForensicsObject[4].value = accountid;
			}
			else
			{
				flowRecordForward.macsrc = macaddress;


				flowRecordForward.newForensicsObject[8].value = networkName;
				flowRecordForward.newForensicsObject[3].value = accountid;

				flowRecordForward.outif = this.device.getInterfaceFromSyslog(CROSUtils.longToMac(macaddress).hashCode(), CROSUtils.longToMac(macaddress)).ifindex;
				flowRecordForward.inif = 0;

			}

			flowRecordForward.starttime= timestamp;
			flowRecordForward.device = this.device;
			flowRecordForward.srcport = srcport;
			flowRecordForward.dstport = dstprt;

			// Slot 6 gets dashTrafficPath (0) only when both endpoints are in private subnets;
			// otherwise it gets 99.
			if ( CROSUtils.hasPrivateSubnet(flowRecordForward.srcadd) && CROSUtils.hasPrivateSubnet(flowRecordForward.dstadd))
				flowRecordForward.newForensicsObject[6].value = dashTrafficPath;
			else
				flowRecordForward.newForensicsObject[6].value = (byte) 99;

			// Only allowed flows are stored, with reverse counters zeroed for addCE to fill in. A
			// denied flow is processed immediately, so a later event with the same key comes back
			// through addB.
			if ( allowed )
			{
				flowRecordForward.bytes_reverse = 0;
				flowRecordForward.packets_reverse = 0;
				h.put(key,flowRecordForward);
			}
			else
				device.process(flowRecordForward);
		}
		thistime = System.currentTimeMillis();
		// Sweeps happen at most once every 15 minutes, and only from addB, which is also reached
		// when addCE finds no stored key.
		if (cleanUptime <  (thistime-(60000*15)))  // 15 minutes
		{
			cleanUPRecords(thistime);
		}
		return flowRecordForward;
		
	}

	/**
	 * Drops entries in both maps whose starttime is more than 15 minutes before thistime. Removal
	 * goes through the iterator so the maps aren't changed under a for-each loop. Any exception is
	 * logged and the sweep stops.
	 */
	private void cleanUPRecords(long thistime) {
		
		this.cleanUptime = thistime;
		this.oldestallowed = thistime - (60000 * 15); //15 minutes
		try
		{
			Iterator<Map.Entry<String, CFlowRecord>> it = connectionsIn.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, CFlowRecord> entry = it.next();
				if (entry.getValue().starttime < oldestallowed) {
					it.remove();
				}
			}
			//cleanup OUT
			it = connectionsOut.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, CFlowRecord> entry = it.next();
				if (entry.getValue().starttime < oldestallowed) {
					it.remove();
				}
			}
		} catch (Exception e) {
			log.warn(e,e.fillInStackTrace());
		}
	}

	long oldestallowed;

	/**
	 * Scratch values used by addCE's one-minute splitting. They are instance fields and are
	 * overwritten on every split.
	 */
	float buckets;
	long bytesper,packetsper;
	long bytestotal,packetstotal;
	long bytesorig,packetsorig,timetotal,timeorig;
	long durationorig;
	long bytesperR,packetsperR;
	long bytestotalR,packetstotalR;
	long bytesorigR,packetsorigR;
	
	/**
	 * For a stored key, the reported totals replace the record's counters, and the duration runs
	 * from the stored starttime to timestamp. The record is processed, split into one-minute
	 * pieces if it is longer than a minute, and its starttime is then reset to timestamp. isend
	 * drops the entry. An unknown key is handed to addB. Either path can then trim the map if it
	 * is over CAzureAccount.maxConnections.
	 */
	public CFlowRecord addCE(long timestamp,BigInteger srcadd, BigInteger dstadd,int srcport,int dstprt,int proto, boolean incoming, boolean allowed, boolean isend, int packets, int bytes, int pktsrev,int bytesrev,long macaddress, String rule, String accountid, String region, String networkName, boolean firstrun,String  subnet, String resourceGroup, String nsg) 
	{
		if ( firstrun )
		{
			if ( timestamp < ROS.startTime )
				return null;
		}
		
		CFlowRecord f ;
		String key=srcadd+"_"+dstadd+"_"+srcport+"_"+dstprt+"_"+proto+"_"+(incoming?1:0);
		
		HashMap<String,CFlowRecord> h;
		if ( incoming)
			h= connectionsIn;
		else
			h= connectionsOut;
		// we need to see if we are adding a new connection or updating an existing one

		
		f = h.get(key);
		if ( f != null )
		{
			f.now = System.currentTimeMillis();
			// Assigned, not added: each report's values count as the traffic since the stored
			// starttime.
			f.bytes = bytes;
			f.packets = packets;
			f.duration = (timestamp-f.starttime);

			timetotal=0;
			bytestotal=0;
			packetstotal=0;		
			bytestotalR=0;
			packetstotalR=0;				
			
			if ( incoming )
			{
				f.inif = this.device.getInterfaceFromSyslog(CROSUtils.longToMac(macaddress).hashCode(), CROSUtils.longToMac(macaddress)).ifindex;
				
				f.outif = 0;
				
			}
			else
			{
				f.outif = this.device.getInterfaceFromSyslog(CROSUtils.longToMac(macaddress).hashCode(), CROSUtils.longToMac(macaddress)).ifindex;
				f.inif = 0;
			}

			
			f.bytes_reverse = bytesrev;
			f.packets_reverse = pktsrev;
			
			// flows longer than a minute are split into one-minute records
			if ( f.duration > 60000)
			{
				timeorig = (timestamp-f.starttime);
				// buckets can be fractional. For a duration of 150000 and 1000 bytes: buckets=2.5
				// and bytesper=400, and the loop runs for i=0 and i=1 while i<1.5. That gives two
				// records of 400 bytes and 60000 ms, then a residual record of 200 bytes and 30000
				// ms.
				buckets = f.duration / 60000f;
				bytesorig = f.bytes;
				packetsorig = f.packets;
				durationorig = f.duration;
				packetsper = (long)(packetsorig/buckets);
				bytesper= (long)(bytesorig/buckets);
				bytesorigR = f.bytes_reverse;
				packetsorigR = f.packets_reverse;
				packetsperR = (long)(packetsorigR/buckets);
				bytesperR= (long)(bytesorigR/buckets);
				
				for ( int i=0;i<buckets-1;i++)
				{
					f.bytes=bytesper;
					f.packets=packetsper;
					f.bytes_reverse=bytesperR;
					f.packets_reverse=packetsperR;
					f.duration=60000;
					device.process(f);
					bytestotal+=bytesper;
					packetstotal+=packetsper;
					bytestotalR+=bytesperR;
					packetstotalR+=packetsperR;
					timetotal+=60000;
					// Each piece starts one minute after the previous one, so the pieces lie back
					// to back.
					f.starttime+=60000;
				}
				//final residual
				f.bytes=bytesorig-bytestotal;
				f.packets=packetsorig-packetstotal;
				f.bytes_reverse=bytesorigR-bytestotalR;
				f.packets_reverse=packetsorigR-packetstotalR;
				f.duration=timeorig-timetotal;
				device.process(f);
				// Resetting to timestamp means the next report is measured from this event, not
				// from the last piece.
				f.starttime=timestamp;
			}
			else
			{
				if ( f.duration < 0 )
				{
				}
				device.process(f);
				f.starttime=timestamp;
			}
			if ( isend)
			{
				// Removed only after processing, so the final interval is still reported.
				h.remove(key);
			}
		}
		else
		{
			// addB takes no packet or byte arguments, so a new record starts without this report's
			// counts, and the rule counter is updated there.
			f = addB(timestamp,srcadd,  dstadd, srcport, dstprt, proto,  incoming, allowed, macaddress,rule,accountid,region,networkName,firstrun,subnet,resourceGroup,nsg);
		}
		// Above the account limit, only entries whose starttime is more than 7 minutes old are
		// dropped. If every entry is newer, the map stays above the limit.
		if ( h.size() > CAzureAccount.maxConnections)
		{
			Iterator<Map.Entry<String, CFlowRecord>> iter =h.entrySet().iterator();
			while (iter.hasNext()) 
			 {
				Map.Entry<String, CFlowRecord> entry = iter.next();
				if ( entry.getValue().starttime < System.currentTimeMillis()-(60000*7))
				{
					iter.remove();
				}
			 }
		}
		return f;
	}
	
	/**
	 * Keys copied unchanged into device attributes whenever they are present in the VM JSON.
	 */
	static String[] attribs = {"vmId","name","computerName","osType","primaryNetworkInterfaceMAC","region"};
    
    /**
     * Returns false only for a null JSON or device. The computerName and subscriptionid reads sit
     * outside any try, so a missing key throws. Attributes, tags and interfaces each have their
     * own try, so a failure in one is logged and the others still run, and the method then returns
     * true.
     */
    public boolean setInfo(JSONObject jso)
    {
    	if ( jso == null || device == null )
    		return false;
        device.setName(jso.getString("computerName"));
    	device.customerData.addDeviceAttribute(device.getIP(),"accountid",this.cAzureAccount.settings.getString("subscriptionid"));
        try
        {
        	for (String s:attribs)
        	{
        		if ( jso.has(s))
        			device.customerData.addDeviceAttribute(device.getIP(), s, jso.get(s).toString());
        	}
        } catch (Exception e) {log.warn(e,e.fillInStackTrace());}
        try
        {
        	JSONArray tags = jso.getJSONArray("tags");
        	for (int i=0;i<tags.length();i++) {
        		JSONObject jt = tags.getJSONObject(i);
        		// Each tag becomes an attribute named "Azure Tag:<key>". "VM Type" is set only if
        		// the whole tags array was read without error.
        		device.customerData.addDeviceAttribute(device.getIP(), "Azure Tag:"+jt.getString("key"),jt.getString("value"));
        	}
        	device.customerData.addDeviceAttribute(device.getIP(), "VM Type","Azure");
        } catch (Exception e) {log.warn(e,e.fillInStackTrace());}

       	try
       	{
        	JSONObject jint = jso.getJSONObject("interfaces");
        	for (Iterator<String> it = jint.keys(); it.hasNext(); ) {
        		String mac = it.next();
				 JSONObject ifaceJson = jint.getJSONObject(mac);
        		// The interface JSON is keyed by MAC text. Going through macToLong and back
        		// normalizes it, so the hashCode matches the lookup that addB and addCE make with
        		// longToMac.
        		device.addInterfaceFromSNMP(CROSUtils.longToMac(CROSUtils.macToLong(mac)).hashCode(), ifaceJson.getString("name"), ifaceJson.getString("id"), ifaceJson.getString("name"), 1, 1, 1, 1000000000L, 1000000000L, CROSUtils.macToLong(mac), System.currentTimeMillis(),true);	
        	}
       	}
       	catch(Exception e) {log.warn(e,e.fillInStackTrace());}
        return true;
    }
    

    
}
