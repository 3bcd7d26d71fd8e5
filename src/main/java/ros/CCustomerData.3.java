package ros;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.Applications.CStandardApplications;
import ros.eventRunners.CEventRunnerManager;
import ros.profiler.CProfileBase;
import ros.stats.CHistogram;

/**
 * Central store of a single customer's state.
 */
public class CCustomerData {
    public ConcurrentHashMap<Integer, CInterfaceList> interfaceLists;
    private Map<Integer, Integer> flowIDMap;	// translates from customer flow id to unique flow id
    private Map<Integer, Integer> idMap;	// translates from customer id to unique id

    // max ips to store
    public int maxAllowedSeenIPs;
    public ConcurrentHashMap<Integer, String> dscpNames;
	public ConcurrentHashMap<Integer, String> precedenceNames;
    public HashMap tempStorage;

    public ConcurrentHashMap<String, CHistogram> histograms;
    public ConcurrentHashMap<BigInteger, CDevice> devices;	// list of all devices for this customer. Quick lookup by ip address
	public int customerid;
	public ConcurrentHashMap<Long, CMACAddress> allMACs;	// all macs seen, keyed by mac address
	public ConcurrentHashMap<BigInteger, CIPAddress>  allIPs;	// all ips seen, keyed by ip address
	public ConcurrentHashMap<BigInteger, CCAM> allcams;	// all cams, keyed by ip address

    long windowOldestSeen;

	public CStandardApplications standardApplications;

	public static ROS ros;

    private static final Logger log = Logger.getLogger("CCustomerData");

    public Hashtable<String, Hashtable<Integer, String>> customerSettings;
    public CDNSCache dnsCache;
    public CEventRunnerManager eventRunnerManager;

    public ConcurrentHashMap<Integer, String> fwExitCodes;			// ConcurrentHashMap fwExitCodes store
    public ConcurrentHashMap<Integer, String> fwEventCodes;			// ConcurrentHashMap fwEventCodes store

    public ConcurrentHashMap<String, Integer> fwEventCodesToAppIDs;
    public ConcurrentHashMap<Integer, String> fwEventCodesToAppIDsByID;

	AtomicInteger FWEventToAppid;

	boolean mailEnabled;
	String mailFrom;
	String mailTo;
	boolean mailTLS;
	String mailUser;
	String mailPass;
	String mailServer;
	int mailPort;

	public long lastClean;		// last time we deleted all unseen ips from the hashmaps
	public long allowedIPSWindow;		// how long new ips stay in the cams list when ROS is cleaning every minute.
	public long minAllowedIPSWindow;	// minimum window to maintain when ROS cleans.
	long checkCleanIPsDiff;	// diff to compare to last seen to test in the CleanIPs function

    public Vector<CProfiler> profilers;
	public Vector<CDefinedApplication> definedApplications;	// User defined CDefinedApplications
	public Vector<CDefinedServers> definedServers;	// User defined CDefinedServers
	public Hashtable<Integer,CProfileBase> flowObjects;

	public HashMap<String, HashMap> DataStores;

    public CSyslogExceptionManager syslogExceptionManager;
    int syslogpos;
	HashMap<String, Long> alertedTimes;

    CCustomerData (int customerid, ROS ros) {
		interfaceLists = new ConcurrentHashMap<Integer, CInterfaceList>();
		maxAllowedSeenIPs = 300000;
		dscpNames = new ConcurrentHashMap<Integer, String>();
		precedenceNames = new ConcurrentHashMap<Integer, String>();
		precedenceNames.put(0, "Routine 0");
		precedenceNames.put(1, "Priority 1");
		precedenceNames.put(2, "Immediate 2");
		precedenceNames.put(3, "Flash 3");
		precedenceNames.put(4, "Flash Override 4");
		precedenceNames.put(5, "Critical 5");
		precedenceNames.put(6, "Internetwork Control 6");
		precedenceNames.put(7, "Network Control 7");
		dscpNames.put(0, "BE 0");
		dscpNames.put(8, "CS1 8");
		dscpNames.put(10, "AF11 10");
		dscpNames.put(12, "AF12 12");
		dscpNames.put(14, "AF13 14");
		dscpNames.put(16, "CS2 16");
		dscpNames.put(18, "AF21 18");
		dscpNames.put(20, "AF22 20");
		dscpNames.put(22, "AF23 22");
		dscpNames.put(24, "CS3 24");
		dscpNames.put(26, "AF31 26");
		dscpNames.put(28, "AF32 28");
		dscpNames.put(30, "AF33 30");
		dscpNames.put(32, "CS4 32");
		dscpNames.put(34, "AF41 34");
		dscpNames.put(36, "AF42 36");
		dscpNames.put(38, "AF43 38");
		dscpNames.put(40, "CS5 40");
		dscpNames.put(46, "EF 46");
		dscpNames.put(48, "CS6 48");
		dscpNames.put(56, "CS7 56");
		tempStorage  = new HashMap();
		histograms = new ConcurrentHashMap<String, CHistogram>();
		devices = new ConcurrentHashMap<BigInteger, CDevice>();
		allMACs = new ConcurrentHashMap<Long, CMACAddress>();
		// Initial capacity comes from maxAllowedSeenIPs, so that field has to be assigned first.
		// Left at its default of 0, the map would start at minimal size and grow as IPs arrive.
		allIPs = new ConcurrentHashMap<BigInteger, CIPAddress>(maxAllowedSeenIPs);
		allcams = new ConcurrentHashMap<BigInteger, CCAM>(maxAllowedSeenIPs, 0.9f);
		// One week back: 1000*60*60*24*7 = 604,800,000 ms before construction.
		windowOldestSeen = System.currentTimeMillis()- (1000l*60*60*24*7);
		customerSettings = new Hashtable<String, Hashtable<Integer, String>>();
		fwExitCodes = new ConcurrentHashMap<Integer, String>();
		fwEventCodes = new ConcurrentHashMap<Integer, String>();
		fwEventCodesToAppIDs = new ConcurrentHashMap<String, Integer>();
		fwEventCodesToAppIDsByID = new ConcurrentHashMap<Integer, String>();
		FWEventToAppid  = new AtomicInteger();
		mailEnabled = false;
		mailFrom = "";
		mailTo = "";
		mailTLS = false;
		mailUser = "";
		mailPass = "";
		mailServer = "";
		mailPort = 25;
		lastClean = System.currentTimeMillis();
		// 60*1000*15 = 900,000 ms. The minimum window below is 60,000 ms.
		allowedIPSWindow = 60*1000*15;		// ips and cams no older than the last 15 mins are considered seen lately.
		minAllowedIPSWindow = 60*1000;		// minimum window
		checkCleanIPsDiff = 0;
		profilers = new Vector<CProfiler>();
		definedApplications = new Vector<CDefinedApplication>();
		definedServers = new Vector<CDefinedServers>();
		flowObjects = new Hashtable<Integer,CProfileBase>();
		DataStores =  new HashMap<String, HashMap>();
		syslogpos=0;
		alertedTimes = new HashMap<String, Long>();

        // The static ros is shared by every customer and is overwritten by each new instance. It
        // must be set before the load calls below, because those methods reach the database
        // through this static field, not through the constructor parameter.
        CCustomerData.ros=ros;


		//// fwexitcodes
		fwExitCodes.put(0, "None");
		fwExitCodes.put(1001, "Flow Denied In ACL");
		fwExitCodes.put(1002, "Flow Denied Out ACL");
		fwExitCodes.put(1003, "Flow Denied To Device");
		fwExitCodes.put(1004, "Flow Denied No Syn");
		fwExitCodes.put(2001, "tunnel-torn-down");
		fwExitCodes.put(2002, "no-ipv6-ipsec");
		fwExitCodes.put(2003, "tunnel-pending");
		fwExitCodes.put(2004, "need-ike");
		fwExitCodes.put(2005, "vpn-handle-error");
		fwExitCodes.put(2006, "vpn-handle-not-found");
		fwExitCodes.put(2007, "ipsec-spoof-detect");
		fwExitCodes.put(2008, "svc-spoof-detect");
		fwExitCodes.put(2009, "svc-failover");
		fwExitCodes.put(2010, "svc-replacement-conn");
		fwExitCodes.put(2011, "ipsec-selector-failure");
		fwExitCodes.put(2012, "vpn-context-expired");
		fwExitCodes.put(2013, "vpn-lock-error");
		fwExitCodes.put(2014, "vpn-reclassify_failed");
		fwExitCodes.put(2015, "out-of-memory");
		fwExitCodes.put(2016, "parent-closed");
		fwExitCodes.put(2017, "closed-by-inspection");
		fwExitCodes.put(2018, "fo-primary-closed");
		fwExitCodes.put(2019, "fo-standby");
		fwExitCodes.put(2020, "fo_rep_err");
		fwExitCodes.put(2021, "loopback");
		fwExitCodes.put(2022, "acl-drop");
		fwExitCodes.put(2023, "pinhole-timeout");
		fwExitCodes.put(2024, "host-removed");
		fwExitCodes.put(2025, "xlate-removed");
		fwExitCodes.put(2026, "connection-timeout");
		fwExitCodes.put(2027, "conn-limit-exceeded");
		fwExitCodes.put(2028, "tcp-fins");
		fwExitCodes.put(2029, "syn-timeout");
		fwExitCodes.put(2030, "fin-timeout");
		fwExitCodes.put(2031, "reset-in");
		fwExitCodes.put(2032, "reset-out");
		fwExitCodes.put(2033, "reset-appliance");
		fwExitCodes.put(2034, "recurse");
		fwExitCodes.put(2035, "tcp-intecept-no-response");
		fwExitCodes.put(2036, "tcp-intercept-unexpected");
		fwExitCodes.put(2037, "tcpnorm-rexmit-bad");
		fwExitCodes.put(2038, "tcpnorm-win-variation");
		fwExitCodes.put(2039, "tcpnorm-invalid-syn");
		fwExitCodes.put(2040, "mcast-intrf-removed");
		fwExitCodes.put(2041, "mcast-entry-removed");
		fwExitCodes.put(2042, "tcp-intercept-kill");
		fwExitCodes.put(2043, "audit-failure");
		fwExitCodes.put(2044, "cxsc-request");
		fwExitCodes.put(2045, "cxsc-fail-close");
		fwExitCodes.put(2046, "reset-by-cx");
		fwExitCodes.put(2047, "ips-request");
		fwExitCodes.put(2048, "ips-fail-close");
		fwExitCodes.put(2049, "ips-license-disabled-fail-close");
		fwExitCodes.put(2050, "reinject-punt");
		fwExitCodes.put(2051, "shunned");
		fwExitCodes.put(2052, "host-limit");
		fwExitCodes.put(2053, "nat-failed");
		fwExitCodes.put(2054, "nat-rpf-failed");
		fwExitCodes.put(2055, "inspect-fail");
		fwExitCodes.put(2056, "no-inspect");
		fwExitCodes.put(2057, "reset-by-ips");
		fwExitCodes.put(2058, "flow-reclaimed");
		fwExitCodes.put(2059, "non_tcp_syn");
		fwExitCodes.put(2060, "rm-xlate-limit");
		fwExitCodes.put(2061, "rm-host-limit");
		fwExitCodes.put(2062, "rm-inspect-rate-limit");
		fwExitCodes.put(2063, "tcpmod-connect-clash");
		fwExitCodes.put(2064, "ssm-app-request");
		fwExitCodes.put(2065, "ssm-app-fail");
		fwExitCodes.put(2066, "ssm-app-incompetent");
		fwExitCodes.put(2067, "ssl-bad-record-detect");
		fwExitCodes.put(2068, "ssl-handshake-failed");
		fwExitCodes.put(2069, "dtls-hello-close");
		fwExitCodes.put(2070, "ssl-malloc-error");
		fwExitCodes.put(2071, "ctm-crypto-request-error");
		fwExitCodes.put(2072, "ssl-record-decrypt-error");
		fwExitCodes.put(2073, "np-socket-conn-not-accepted");
		fwExitCodes.put(2074, "np-socket-failure");
		fwExitCodes.put(2075, "np-socket-relay-failure");
		fwExitCodes.put(2076, "np-socket-data-move-failure");
		fwExitCodes.put(2077, "np-socket-new-conn-failure");
		fwExitCodes.put(2078, "np-socket-transport-closed");
		fwExitCodes.put(2079, "np-socket-block-conv-failure");
		fwExitCodes.put(2080, "ssl-received-close-alert");
		fwExitCodes.put(2081, "children-limit");
		fwExitCodes.put(2082, "tracer-flow");
		fwExitCodes.put(2083, "sp-looping-address");
		fwExitCodes.put(2084, "no-adjacency");
		fwExitCodes.put(2085, "np-midpath-service-failure");
		fwExitCodes.put(2086, "np-midpath-cp-event-failure");
		fwExitCodes.put(2087, "np-context-removed");
		fwExitCodes.put(2088, "fover-idle-timeout");
		fwExitCodes.put(2089, "dynamic-filter");
		fwExitCodes.put(2090, "route-change");
		fwExitCodes.put(2091, "svc-selector-failure");
		fwExitCodes.put(2092, "svc-conn-timer-cb-fail");
		fwExitCodes.put(2093, "svc-udp-conn-timer-cb-fail");
		fwExitCodes.put(2094, "nat64/46-conversion-fail");
		fwExitCodes.put(2095, "cluster-cflow-clu-closed");
		fwExitCodes.put(2096, "cluster-cflow-clu-timeout");
		fwExitCodes.put(2097, "cluster-redirect");
		fwExitCodes.put(2098, "cluster-drop-on-slave");
		fwExitCodes.put(2099, "cluster-director-change");
		fwExitCodes.put(2100, "cluster-mcast-owner-change");
		fwExitCodes.put(2101, "cluster-convert-to-dirbak");
		fwExitCodes.put(2102, "inspect-scansafe-server-not-reachable");
		fwExitCodes.put(2103, "cluster-director-closed");
		fwExitCodes.put(2104, "cluster-pinhole-master-change");
		fwExitCodes.put(2105, "cluster-parent-owner-left");
		fwExitCodes.put(2106, "cluster-ctp-punt-channel-missing");

		fwEventCodes.put(0, "None");
		fwEventCodes.put(1, "Flow Created");
		fwEventCodes.put(2, "Flow Deleted");
		fwEventCodes.put(3, "Flow Denied");
		fwEventCodes.put(4, "Flow Alert");
		fwEventCodes.put(5, "Flow Updated");

		log.debug("New CCustomerData:" + customerid);

		// customerid must be assigned before loadFWHash, createTables and the loads, since
		// per-customer table names such as allmaclocations_<id> and the query parameters are built
		// from it.
		this.customerid = customerid;

		loadFWHash();	// inspection events
		dnsCache = new CDNSCache(ros);

		createTables();
        // Prepared vectors for these per-customer tables are registered after createTables and
        // before loadMACs queries allmaclocations_<id>.
        ros.databaseManager.preparedRunner.createPreparedVector("alliplocations__"+customerid);
        ros.databaseManager.preparedRunner.createPreparedVector("allmaclocations_"+customerid);


		loadCustomerSettings();
	    loadCategories();
		loadMACs();
		loadDevices();
		loadSeenUsers();
		loadSeenIPS();
		loadAttributes();

		loadFlowObjects();
        loadDefinedServers();
        loadDefinedApplication();

		standardApplications = new CStandardApplications(this);

		eventRunnerManager = new CEventRunnerManager(this);
		eventRunnerManager.init();

		// init() finishes before the runner starts on its own thread, which is named per customer.
		Thread er = new Thread(eventRunnerManager);
		er.setName("eventRunnerManager"+customerid);
		er.start();


		loadProfilers();

		syslogExceptionManager = new CSyslogExceptionManager(ros.runningargs.get("resourceLocation"));
		syslogExceptionManager.startPeriodicSave();
		loadAllParserRules();

		CInterfaceList allil = new CInterfaceList(this, 1, "All Interfaces", new JSONObject(), "script", System.currentTimeMillis());
		// This default group is in place before loadInterfaceFilters runs.
		interfaceLists.put(allil.id, allil);		// all interfaces is the default interface group.

		loadInterfaceFilters();

		// flowIDMap and idMap stay null until here, so nothing called earlier in the constructor
		// may touch them, including the event runner thread started above.
		flowIDMap=new HashMap(); // translates from customer flow id into flow id
		idMap=new HashMap();

	}

    public ConcurrentHashMap<Integer, CInterfaceList> getInterfaceLists() {
        return interfaceLists;
    }

    CDevice addDevice(int uniqueid, BigInteger add, boolean loading) {
		// An existing device is returned as is, and the uniqueid argument is ignored in that case.
		if (!devices.containsKey(add)) {
			log.debug("Adding new device uniqueid:" + uniqueid + " add:" + CROSUtils.inet_btoa(add)+ " loading:" + loading);
			CDevice dev = new CDevice(this, uniqueid, add);
			devices.put(add, dev);
			long now = CROSUtils.now();
			if (!loading) {
				// New Device events are suppressed for the first 600,000 ms (10 minutes) after
				// ROS.startTime, so devices found during startup do not each raise an event.
				if (now -ROS.startTime > 600000L) {
					JSONObject fd = new JSONObject();		// new event. New device was added.
					fd.put("Eventer", CROSUtils.inet_btoa(add));
					fd.put("eventname", "New Device");
					// On Postgres the events table is split by time window. The suffix is now
					// rounded down to a multiple of ROS.eventsWindow, e.g. now=7,250,000 with a
					// window of 3,600,000 gives events_7200000. The two tab-separated strings hold
					// the columns before and after the data column, in the listed order.
					ROS.customerData.addDNSToEventAndSubmit(
									now, ROS.triggertypesByName.get("New Device"), fd,
										"events"+(ROS.isPostgres ? "_"+(now - now%ROS.eventsWindow) : "")+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)"+
										"", null,
										false,ROS.eventsWindow,
										"0\t"+add+"\t"+now+"\t-201\t0\t"+CROSUtils.inet_btoa(add)+"\tNew Device "+CROSUtils.inet_btoa(add)+"\t1\t",
									"\t"+CROSUtils.inet_btoa(add)+"\t"+CROSUtils.inet_btoa(add)+"\t100\t100\t"+CROSUtils.inet_btoa(add)+"\n");
				}
				// Only devices created at runtime are saved. With loading=true the row already
				// came from the devices table.
				dev.save();
			}
			return dev;
		} else return devices.get(add);
	}

	/**
	 * Linear scan over all devices. Returns null when there are none.
	 */
	public CDevice getDevice(int uniqueid) {
		CDevice device = null;
		Iterator<CDevice> elements = devices.values().iterator();
		while (elements.hasNext()) {
			device = elements.next();
			if (device.uniquedeviceid == uniqueid) return device;
		}
		return device;
	}

	// returns a device - creates it if necessary - with no netflow details
	public CDevice getDevice(BigInteger add, int version) {
		if (! devices.containsKey(add)) {
			// Creation goes through addDevice with loading=false, so the new device is saved
			// there.
			CDevice dev = addDevice(CCustomerData.ros.getUniqueDeviceID(customerid, add), add, false);
			long now = CROSUtils.now();
			// A failure while building or submitting the event is logged, and the new device is
			// still returned.
			try {
				if (now -ROS.startTime > 600000L) {
					// new event. New device was added.
					JSONObject fd = new JSONObject();
					fd.put("Eventer", CROSUtils.inet_btoa(add));
					fd.put("eventname", "New Device");
					ROS.customerData.addDNSToEventAndSubmit(
									now, ROS.triggertypesByName.get("New Device"), fd,
									"events"+(ROS.isPostgres ? "_"+(now - now%ROS.eventsWindow) : "")+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)"+
									"", null,
									false,ROS.eventsWindow,
									"0\t"+add+"\t"+now+"\t-201\t0\t"+CROSUtils.inet_btoa(add)+"\tNew Device "+CROSUtils.inet_btoa(add)+"\t1\t",
									"\t"+CROSUtils.inet_btoa(add)+"\t"+CROSUtils.inet_btoa(add)+"\t100\t100\t"+CROSUtils.inet_btoa(add)+"\n");
				}
			} catch (Exception e) {
                log.warn(e,e.fillInStackTrace());
            }
			return dev;
		} else return devices.get(add);
	}

	CDevice getDevice(BigInteger add, int version, long now) {
		// Looks up or creates the device, then records the netflow version seen at now. The result
		// is whatever addNetflowVersion returns.
		return getDevice(add, version).addNetflowVersion(version, now);
	}



	private void loadMACs() {
		// Rows are ordered by mac, then newest lastseen first, so all rows for one MAC are
		// adjacent. Indexes into o follow the select column order. Numeric address columns arrive
		// as BigDecimal and are converted to BigInteger.
		Vector v = ros.databaseManager.getVectorFromDBprepared("select device,mac,ip,vlan,ifindex,lastseen,devicel2,ifindexl2,lastseenl2,firstseen from allmaclocations_"+customerid+" where customerid=? order by mac,lastseen desc",new Object[]{customerid});
		long now = System.currentTimeMillis();
		for (int i=0; i<v.size(); i++) {
			Object[] o = (Object[]) v.elementAt(i);
			CMACAddress mac = getMACAddress(((Long)o[1]) , true);
			mac.lastSeenip=((BigDecimal)o[2]).toBigInteger();
			mac.lastSeenL3Device=((BigDecimal)o[0]).toBigInteger();
			mac.lastSeenL3Time=(Long)o[5];
			mac.lastSeenL2Device=((BigDecimal)o[6]).toBigInteger();
			mac.lastSeenL2Time=(Long)o[8];
			mac.lastSeenL3Ifindex=((Number)o[4]).intValue();
			mac.lastSeenL2Ifindex=((Number)o[7]).intValue();
			mac.firstseen=(Long)o[9];
			mac.vlan=((Number)o[3]).intValue();
			mac.hasBeenSeenOnL3(customerid, mac.lastSeenL3Device, mac.lastSeenip,  mac.lastSeenL3Ifindex, mac.lastSeenL3Time, ros.databaseManager, true);
			allMACs.put(mac.macAddress, mac);
			// A zero lastSeenip means no L3 address was recorded for this MAC, so no IP entry is
			// created.
			if (mac.lastSeenip.compareTo(BigInteger.ZERO)!=0) {
				CIPAddress thisip=addIPAddress(mac.lastSeenL3Device, mac.lastSeenL3Ifindex, mac.lastSeenip, now);
				thisip.updateL3(mac.lastSeenL3Device, mac.lastSeenL3Ifindex,mac.macAddress, mac.lastSeenL3Time );
			}
		}
		log.warn("loaded "+v.size()+" macs for customer "+customerid );
	}
	
	

	// load stored device listing from database.
	public final void loadDevices() {
		log.warn("loadDevices");
		Vector v = ros.databaseManager.getVectorFromDBprepared("select uniquedeviceid,device,display,snmpcommunity,snmpversion,snmpretries,snmptimeout,sysdescr,sysobjectid,sysname from devices where customerid=?", new Object[]{customerid});
		for (int i = 0; i < v.size(); i++) {
			// Errors are caught per row, so one bad row is logged and the rest still load. A
			// device already added by addDevice stays in the map even if a later field fails.
			try {
				Object[] o = (Object[]) v.elementAt(i);
				CDevice d = addDevice(((Number)o[0]).intValue(), ((BigDecimal)o[1]).toBigInteger(), true);
				if (o[2] != null) d.name = CROSUtils.cleanText((String)o[2]);
				// Only strings longer than 2 characters are parsed as JSON, so a value like "{}"
				// is skipped and snmpCommunity is not set here.
				if (o[3] != null && o[3] != null && ((String)o[3]).length() > 2) d.snmpCommunity = new JSONObject((String)o[3]);
				if (o[7] != null) d.sysDescr = CROSUtils.cleanText((String)o[7]);
				if (o[8] != null) {
					d.sysOID = (String)o[8];
					// setSNMPProbe runs only after sysOID has been assigned.
					d.setSNMPProbe();
				}
				if (o[9] != null) d.sysName = CROSUtils.cleanText((String)o[9]);
				d.loadInterfaces(); // get set up interfaces
			} catch (Exception e) {
                log.warn(e,e.fillInStackTrace());
            }
		}
	}
	

}
