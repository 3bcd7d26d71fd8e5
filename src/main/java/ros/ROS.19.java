package ros;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.stats.CHistogram;
import ros.viavi.CKafkaTarget;

public class ROS {

	public static long snmpinterfaceperiod=60000l;
	static {
		// Static initializers and field initializers run top to bottom, so updateCSP runs before
		// every field declared below receives its initial value. Anything it writes to those later
		// fields is overwritten afterwards. snmpinterfaceperiod above already holds 60000 when it
		// runs.
		updateCSP();
	}
	public static long zmqdrops=0;
	public static CPENManager penmanager=new CPENManager();
	public static boolean serverDiscoveryConfigured=false;
	public static int serverDiscoveryServers=100;
	public static int snmpTimeout=2000;

	public static long PTCSendCacheSize=1000000l;

	public static int allowPostFlowValues=0;

	public static int syslogParserBufferEntries=100000;

	public static int syslogParserBufferPoolSize=5;

	public static long flowGracePeriod=120000l;
	public static long ZEROMQExpireDuration=60000l;
	public static long ZEROMQWindowAllowedDuration=240000l;
	public static long ZEROMQExpireMessageDuration=5000l;
	public static long ZEROMQExpireMessagePeriod=60000l;
	/**
	 * 345600000 ms is four days.
	 */
	public static long doTableRollup=345600000l;
	static String doTableRollupTableSpace="";
	static long tableMinWindowDuration=0;
	public static int duplicateCacheSize=90;

	/**
	 * ConcurrentHashMap rejects null keys and values, so a null is thrown out as an exception
	 * instead of being stored.
	 */
	public static ConcurrentHashMap<Integer,CKafkaTarget> kafkaEndpoints=new ConcurrentHashMap<Integer,CKafkaTarget>();
	public static String KAFKA_TOPIC_NAME="gigaflowraw";
	public static String KAFKA_BROKERS="";
	/**
	 * The relative path is resolved against the process working directory when it is opened.
	 */
	public static String KAFKA_TRUSTSTORE="resources"+File.separator+"prepos"+File.separator+"kafka.client.truststore.jks";
	public static String KAFKA_TRUSTSTOREPASS="CHANGE_ME";
	public static Integer KAFKA_MESSAGE_COUNT=1000;
	public static boolean KAFKA_CONFIGURED=false;
	public static boolean KAFKA_RAWFLOW=false;
	
	/* Kinetica */
	public static boolean KINETICA_CONFIGURED=false;
	public static String KINETICA_URL="";
	public static String KINETICA_TABLENAME="netflow";
	
	
	/* Gigacontext */
	public static boolean GIGACONTEXT_CONFIGURED=false;

	public static String LDAPUserDN="DC=test,DC=net";
	public static String LDAPUserDNField="sAMAccountName";
	public static String LDAPUserGroupMemberField="memberOf";
	/**
	 * $USERID here and $FILTER below are literal text in these strings; nothing in this class
	 * replaces them.
	 */
	public static String LDAPUserSearchFilter="(&(objectClass=user)(sAMAccountName=$USERID))";
	public static String LDAPGroupDN="DC=test,DC=net";
	public static String LDAPGroupField="distinguishedName";
	public static String LDAPNestedGroupField="member";
	public static String LDAPGroupSearch="(&(objectClass=group))";
	public static String LDAPGroupSearchFilter="(&(objectClass=group)(cn=$FILTER))";
	public static String LDAPTLS="false";

	public static int cursorSize=5000;
	public static String archiveLocation="";
	public static boolean archiveEnabledNetflow=false;

	public static int summaryHistoryListSize=20;

	public static String theme="light-theme";

	public static String ZEROMQ_TOPIC_NAME="gigaflowraw";
	public static String ZEROMQ_BROKERS="";
	public static String APEX_ID="";
	public static String APEX_ASSET_NAME="";
	public static String APEX_GIGASTOR_TRACE_ALLOWED="noapex";
	public static String ZEROMQ_TRUSTSTORE="";
	public static String ZEROMQ_TRUSTSTOREPASS="";
	public static Integer ZEROMQ_MESSAGE_COUNT=1000;
	public static String EXPORT_CONFIG_SETTINGS="configsettings";
	public static String KAFKA_GROUP_ID_CONFIG="consumerGroup1";
	public static Integer KAFKA_MAX_NO_MESSAGE_FOUND_COUNT=100;
	public static String KAFKA_OFFSET_RESET_LATEST="latest";
	public static String KAFKA_OFFSET_RESET_EARLIER="earliest";
	public static Integer KAFKA_MAX_POLL_RECORDS=1;
	
	public static ConcurrentHashMap<String,CLoadedArchive> loadedArchives=new ConcurrentHashMap<String,CLoadedArchive>();
	static boolean testRunTest=false;
	/**
	 * Only the last factor is long, so 1000*60 is multiplied as int before widening: 1000*60*30l
	 * is 1,800,000 ms. Adding factors ahead of the l can overflow int.
	 */
	public static long periodPolledSNMPDetails=1000*60*30l;//every 30 minutes
	public static long periodPolledSNMPInterfaces=1000*60*30l;//every 30 minutes
	public static long periodPolledSNMPARP=1000*60*30l;//every 30 minutes
	public static long periodPolledSNMPCAM=1000*60*30l;//every 30 minutes
	
	/**
	 * 86,400,000 ms, one day; the int part 1000*60*60 stays well inside int range.
	 */
	public static long ARPStoragePeriod=1000*60*60*24l;
	public static long CAMStoragePeriod=1000*60*60*24l;
	
	/**
	 * Hashtable also throws on a null key or value.
	 */
	public static Hashtable<String,HashSet<String>> nestedGroupMembers=new Hashtable<String,HashSet<String>>();

	public static boolean doRiot=false;

	public static CSummaryManager summaryManager=new CSummaryManager();

	public static int netflowThreadModder=5;
	public static int syslogThreadModder=3;

	public static long websessionTimeout=1000*60*30l;

	public static ConcurrentHashMap<Integer,CDataAccess> dataAccessGroups=new ConcurrentHashMap<Integer,CDataAccess>();

	public static ConcurrentHashMap<String,CReportLinks> reportlinks=new ConcurrentHashMap<String,CReportLinks>();

	public static CTrafficGroups masterTrafficGroups=new CTrafficGroups();

	/**
	 * These three patterns use different syntaxes and can't be copied between each other
	 * unchanged; in the yyyy-MM-dd pattern MM is month and mm is minutes.
	 */
	public static String dateTimePickerDateFormat="dd/mm/yy";
	public static String timeformat="%Y-%m-%d %H:%M:%S";
	public static String timeformatParser="yyyy-MM-dd HH:mm:ss";
	
	public static String timezone="";

	static CFlowSec flowSec=null;

	static long allowedDeleteTime=100;

	public static JSONObject deviceHistogramSettings=new JSONObject();
	static {
		//histogram bands in ms: each minute up to 30 minutes, every 5 minutes up to an hour, then hourly up to 6 hours
		JSONArray jsa=new JSONArray();
		long t=60000l;
		// Adds 30 one-minute bands, 60000 to 1800000 ms.
		for (long i=60000l; i<=1800000l; i+=60000l) {
			jsa.put(i);
		}
		// Starting above 1800000 keeps the 30-minute band from being added twice, as long as
		// CROSUtils.minute5MS is positive; steps of 300000 run up to 3600000, one hour.
		for (long i=1800000l+CROSUtils.minute5MS; i<=3600000l; i+=300000l) {
			jsa.put(i);
		}
		// Adds five hourly bands, 7200000 to 21600000 ms (2 to 6 hours), so the whole list stays
		// ascending.
		for (long i=7200000l; i<=21600000l; i+=3600000l) {
			jsa.put(i);
		}
		deviceHistogramSettings.put("bands",jsa);
	}

	public static ConcurrentHashMap<String,ConcurrentHashMap<String,CHistogram>> histograms=new ConcurrentHashMap<String,ConcurrentHashMap<String,CHistogram>>();

	public static final HashSet<String> isAllowedKeyword=new HashSet<String>();
	static {
		isAllowedKeyword.add("flow deleted");
	}
	
	public static final ConcurrentHashMap<Integer,String> postureToString=new ConcurrentHashMap<Integer,String>();
	
	public static int ipAddressThreshold=10;
	public static int portCountThreshold=5;
	public static int allowedSynnersSrc=100;
	public static int allowedSynnersDst=100;
	/**
	 * The leading 1000l makes the whole product long: 14,400,000 ms, four hours.
	 */
	public static long eventsWindow=1000l*60*60*4;

	/**
	 * These plain HashMaps are written only during class initialization, which completes before
	 * any other thread can use the class.
	 */
	public static final HashMap<Integer,String> triggertypesByID=new HashMap<Integer,String>();
	public static final HashMap<String,Integer> triggertypesByName=new HashMap<String,Integer>();
	
	/**
	 * The array index is the trigger type ID, so new names may only be appended; inserting or
	 * reordering shifts every later ID. The trailing numbers mark indexes, e.g. "New Neighbour" is
	 * 20 and "Device State Change" is 40, giving 41 entries.
	 */
	public static final String[] triggertypes= {
			  "One Off"
			, "Daily"
			, "Hourly"
			, "15 Minute"
			, "5 Minute"
			, "1 Minute"
			, "New Device"
			, "New Interface"
			, "New IP"
			, "New MAC"
			, "Black List Src"
			, "Black List Dst"
			, "Profile Exception"
			, "Syslog"
			, "Syn Src Network Sweep"//14
			, "Syn Src Port Sweep"
			, "Syn Src Network And Port Sweep"
			, "Syn Dst Unreachable Server"
			, "Syn Dst Port Sweep"
			, "Syn Dst Network And Port Sweep"//19
			, "New Neighbour"//20
			, "Lost Neighbour"
			, "New ARP"
			, "All ARP"
			, "Device Restarts Sending Flows"
			, "Device Stops Sending Flows"
			, "Network Audit"
			, "Netflow Unknown"
			, "Netflow TCA"
			, "Netflow Route Change"
			, "Netflow Immitigable"
			, "Netflow Bandwidth"//31
			, "Netflow Egress Measurement" 
			, "Netflow Ingress Measurement"
			, "Scriptable"
			, "Interface Usage Alarm"//35
			, "Interface Usage Clear"
			, "10 Seconds"
			, "File System"
			, "Interface State Change"
			, "Device State Change"//40
	};
	
	
	static {
		// This block must stay below the triggertypes declaration so the array is already assigned
		// when it runs. A duplicate name would leave triggertypesByName holding only its last
		// index.
		for (int i = 0; i < ROS.triggertypes.length; i++) {
			ROS.triggertypesByID.put(i,ROS.triggertypes[i]);
			ROS.triggertypesByName.put(ROS.triggertypes[i],i);
		}
	}
	

	static {//event posture codes and their display names
		postureToString.put(0, "Default");
		postureToString.put(-20, "Profiler Exception");
		
		postureToString.put(-11, "Black List Src");
		postureToString.put(-12, "Black List Dst");
		
		postureToString.put(-101, "Syn Src Port Sweep");
		postureToString.put(-102, "Syn Src Network Sweep");
		postureToString.put(-103, "Syn Src Network And Port Sweep");
		postureToString.put(-121, "Syn Dst Port Sweep");
		postureToString.put(-122, "Syn Dst Unreachable Server");
		postureToString.put(-100, "Syn Source");
		postureToString.put(-120, "Syn Destination");
		postureToString.put(-123, "Syn Dst Network And Port Sweep");
		
		postureToString.put(-130, "New Neighbour");
		postureToString.put(-131, "Lost Neighbour");
		
		postureToString.put(-150, "Device Restarts Sending Flows");
		postureToString.put(-151, "Device Stops Sending Flows");
		
		postureToString.put(-201, "New Device");
		postureToString.put(-203, "Device Event");
		postureToString.put(-401, "Interface Usage Alert Triggered");
		postureToString.put(-402, "Interface Usage Alert Cleared");
		
		postureToString.put(-202, "New Device Interface");
		
		postureToString.put(-500, "ifAdminStatus UP, ifOperStatus UP");
		postureToString.put(-501, "ifAdminStatus DOWN, ifOperStatus DOWN");
		postureToString.put(-503, "ifAdminStatus UP, ifOperStatus DOWN");
		postureToString.put(-502, "ifAdminStatus DOWN, ifOperStatus UP");
		postureToString.put(-504, "ifAdminStatus UP");
		postureToString.put(-505, "ifAdminStatus DOWN");
		postureToString.put(-506, "ifOperStatus UP");
		postureToString.put(-507, "ifOperStatus DOWN");
		
		postureToString.put(-600, "Device UP");
		postureToString.put(-601, "Device DOWN");
	}
	
	public static final JSONObject EventerTypesJSON=new JSONObject()
	.put("0","Device IP")
	.put("8","Src IP")
	.put("12", "Dst IP");

	/**
	 * 1000*60*60 is 3,600,000 as int, then *24l*2 is done in long, giving 172,800,000 ms.
	 */
	public static long summaryReportPeriod=1000*60*60*24l*2;//Two days

	public static int summaryRowCount=20;
	public static int statsDataPoints=60;

	public static long forensicsMinDuration=60*1000;

	public static final ConcurrentHashMap<String, JSONObject> collectionProfiles = new ConcurrentHashMap<String, JSONObject>();
	public static final ConcurrentHashMap<String, CCollectionEntry> collectionEntries = new ConcurrentHashMap<String, CCollectionEntry>();
	/**
	 * Both are final and are assigned exactly once in the static block below; assigning either
	 * anywhere else will not compile.
	 */
	public static final JSONObject defaultCollector,defaultCollectorNoCAM;

	static {
		defaultCollector=addCollection("Default Infrastructure Device","Default for collecting information from routers and switches");
		defaultCollectorNoCAM=addCollection("Router Infrastructure Device","For collecting information from routers, without switch CAM tables");
		collectionEntryTypes=new String[] {
				  "SNMP System Details"
				, "SNMP Interface Details"
				, "SNMP Interface IPs"
				, "SNMP IP Net To Media"
				, "SNMP ARP Tables"
				, "SNMP CAM Tables"
				, "SNMP VLAN Tables"
				, "SNMP LLDP Tables"
				, "SNMP Interface Octets"
				, "SNMP Interface Packets"
				, "SNMP Interface Errors"
				, "SNMP Interface State"
		};
		ROS.noIfStats=addCollection("No Interface Stats","Disables Interface Statistics");
		addCollection("No Collections","Disables All Collections");
		final JSONObject noIfStats=addCollection("No Interface Stats","Disables Interface Statistics");
		final JSONObject basic=addCollection("Basic SNMP Information","Host And Interface Information");

		// Each entry object is created once and the same instance is added to several collections
		// below. 1000*60*30l is a 1,800,000 ms poll period, 30 minutes.
		final CCollectionEntry cSystemDetails=addCollectionEntry("SNMP System Details",new JSONObject()
				.put("name","SNMP System Details")
				.put("description","Collects sysDescr, sysName, sysObjectID, sysUpTime, sysLocation via SNMP")
				.put("type","snmp")
				.put("calling","getSystemDetails")
				.put("pollPeriod",1000*60*30l)
				.put("setting",new JSONObject()));
		final CCollectionEntry cInterfaceDetails=addCollectionEntry("SNMP Interface Details",new JSONObject()
				.put("name","SNMP Interface Details")
				.put("description","Collects Interface Information such as speed and duplex via SNMP")
				.put("type","snmp")
				.put("calling","getInterfaceDetails")
				.put("pollPeriod",1000*60*30l)
				.put("setting",new JSONObject()));
		final CCollectionEntry cInterfaceIPs=addCollectionEntry("SNMP Interface IPs",new JSONObject()
				.put("name","SNMP Interface IPs")
				.put("description","Collects IP Address Information From Interfaces")
				.put("type","snmp")
				.put("calling","getInterfaceIPs")
				.put("pollPeriod",1000*60*30l)
				.put("setting",new JSONObject()));
		final CCollectionEntry cIPNetToMedia=addCollectionEntry("SNMP IP Net To Media",new JSONObject()
				.put("name","SNMP IP Net To Media")
				.put("description","Collects information Interface mapping IP to MAC addresses")
				.put("type","snmp")
				.put("calling","getIPNetToMedia")
				.put("pollPeriod",1000*60*30l)
				.put("setting",new JSONObject()));

		
		// ARP and CAM tables poll hourly: 1000*3600*1l is 3,600,000 ms.
		final CCollectionEntry cARP=addCollectionEntry("SNMP ARP Tables",new JSONObject()
				.put("name","SNMP ARP Tables")
				.put("description","Collects ARP tables mapping IP to MAC addresses")
				.put("type","snmp")
				.put("calling","getARP")
				.put("pollPeriod",1000*3600*1l)
				.put("setting",new JSONObject()));
		final CCollectionEntry cCompleteCAM=addCollectionEntry("SNMP CAM Tables",new JSONObject()
				.put("name","SNMP CAM Tables")
				.put("description","Collects CAM tables mapping MAC address to interfaces")
				.put("type","snmp")
				.put("calling","getCompleteCAM")
				.put("pollPeriod",1000*3600*1l)
				.put("setting",new JSONObject()));
		final CCollectionEntry cVLANS=addCollectionEntry("SNMP VLAN Tables",new JSONObject()
				.put("name","SNMP VLAN Tables")
				.put("description","Collects VLAN Tables")
				.put("type","snmp")
				.put("calling","getVLANs")
				.put("pollPeriod",1000*60*30l)
				.put("setting",new JSONObject()));
		final CCollectionEntry cLLDP=addCollectionEntry("SNMP LLDP Tables",new JSONObject()
				.put("name","SNMP LLDP Tables")
				.put("description","Collects information about neighbouring devices using LLDP or CDP")
				.put("type","snmp")
				.put("calling","getLLDP")
				.put("pollPeriod",1000*60*30l)
				.put("setting",new JSONObject()));
		// The interface entries copy snmpinterfaceperiod as it stands when this block runs; later
		// assignments to the field do not change the stored pollPeriod.
		final CCollectionEntry iFOctets=addCollectionEntry("SNMP Interface Octets",new JSONObject()
				.put("name","SNMP Interface Octets")
				.put("description","Collects interface octet count")
				.put("type","snmp")
				.put("calling","getIfOctets")
				.put("pollPeriod",snmpinterfaceperiod)
				.put("setting",new JSONObject()));
		final CCollectionEntry iFPackets=addCollectionEntry("SNMP Interface Packets",new JSONObject()
				.put("name","SNMP Interface Packets")
				.put("description","Collects interface packet count")
				.put("type","snmp")
				.put("calling","getIfPackets")
				.put("pollPeriod",snmpinterfaceperiod)
				.put("setting",new JSONObject()));
		final CCollectionEntry iFErrors=addCollectionEntry("SNMP Interface Errors",new JSONObject()
				.put("name","SNMP Interface Errors")
				.put("description","Collects interface error count")
				.put("type","snmp")
				.put("calling","getIfErrors")
				.put("pollPeriod",snmpinterfaceperiod)
				.put("setting",new JSONObject()));
		final CCollectionEntry iFState=addCollectionEntry("SNMP Interface State",new JSONObject()
				.put("name","SNMP Interface State")
				.put("description","Collects interface State")
				.put("type","snmp")
				.put("calling","getIfState")
				.put("pollPeriod",snmpinterfaceperiod)
				.put("setting",new JSONObject()));
		
		addCollectionEntryToCollection(defaultCollector,cSystemDetails);
		addCollectionEntryToCollection(defaultCollector,cInterfaceDetails);
		addCollectionEntryToCollection(defaultCollector,cLLDP);
		addCollectionEntryToCollection(defaultCollector,cInterfaceIPs);
		addCollectionEntryToCollection(defaultCollector,cARP);
		addCollectionEntryToCollection(defaultCollector,cIPNetToMedia);
		addCollectionEntryToCollection(defaultCollector,cVLANS);
		addCollectionEntryToCollection(defaultCollector,cCompleteCAM);
		addCollectionEntryToCollection(defaultCollector,iFOctets);
		addCollectionEntryToCollection(defaultCollector,iFPackets);
		addCollectionEntryToCollection(defaultCollector,iFErrors);
		addCollectionEntryToCollection(defaultCollector,iFState);
		
		// Same entries as defaultCollector except cCompleteCAM.
		addCollectionEntryToCollection(defaultCollectorNoCAM,cSystemDetails);
		addCollectionEntryToCollection(defaultCollectorNoCAM,cInterfaceDetails);
		addCollectionEntryToCollection(defaultCollectorNoCAM,cLLDP);
		addCollectionEntryToCollection(defaultCollectorNoCAM,cInterfaceIPs);
		addCollectionEntryToCollection(defaultCollectorNoCAM,cARP);
		addCollectionEntryToCollection(defaultCollectorNoCAM,cIPNetToMedia);
		addCollectionEntryToCollection(defaultCollectorNoCAM,cVLANS);
		addCollectionEntryToCollection(defaultCollectorNoCAM,iFOctets);
		addCollectionEntryToCollection(defaultCollectorNoCAM,iFPackets);
		addCollectionEntryToCollection(defaultCollectorNoCAM,iFErrors);
		addCollectionEntryToCollection(defaultCollectorNoCAM,iFState);


		// Everything from defaultCollector except the four interface octet, packet, error and
		// state entries.
		addCollectionEntryToCollection(noIfStats,cSystemDetails);
		addCollectionEntryToCollection(noIfStats,cInterfaceDetails);
		addCollectionEntryToCollection(noIfStats,cLLDP);
		addCollectionEntryToCollection(noIfStats,cInterfaceIPs);
		addCollectionEntryToCollection(noIfStats,cARP);
		addCollectionEntryToCollection(noIfStats,cIPNetToMedia);
		addCollectionEntryToCollection(noIfStats,cVLANS);
		addCollectionEntryToCollection(noIfStats,cCompleteCAM);

		// Only system details, interface details and interface IPs.
		addCollectionEntryToCollection(basic,cSystemDetails);
		addCollectionEntryToCollection(basic,cInterfaceDetails);
		addCollectionEntryToCollection(basic,cInterfaceIPs);
	}
	
	static {
		allowUnlogged=true;

		monitorDiskDrive="";

		keepRunning=true;

		// Taken when the class is initialized, on first use of ROS, not at process start.
		startTime=System.currentTimeMillis();

		allowedSummaryTables=new String[] {
				"summarytrafficgroupstopn"
				,"summarygroupsrc"
				,"summarygroupdst"
				,"summarygroupapp"
				,"interfacestats"
				,"summarytraffic_apps_bytesin"
				,"summarytraffic_dstadd_bytesin"
				,"summarytraffic_srcadd_bytesin"
				,"summarytraffic_tgpairs_bytesin"
				,"summarytraffic_apps_bytesout"
				,"summarytraffic_dstadd_bytesout"
				,"summarytraffic_srcadd_bytesout"
				,"summarytraffic_tgpairs_bytesout"
				,"summaryinterfacesin"
				,"summaryinterfacesout"
				,"summarytraffic_dstadd_bytes"
				,"summarytraffic_srcadd_bytes"
				,"summarytraffic_tgpairs_bytes"
				,"summarytraffic_dstadd_hour_bytes"
				,"summarytraffic_dstadd_week_bytes"
				,"summarytraffic_srcadd_hour_bytes"
				,"summarytraffic_srcadd_week_bytes"
				,"summarytraffic_apps_hour_bytes"
				,"summarytraffic_apps_bytes"
				,"summarytraffic_apps_week_bytes"
				,"summarytraffic"
				,"summarytrafficgroups"
				,"summarytrafficgroupssrc"
				,"summarytrafficgroupsdst"
				,"summaryinterfaces"
				,"summarydevices"
				,"summaryfpr"     
				,"summaryevents"
				,"summarydscp"
				,"arps"
				,"cams"
				,"netflow"
				,"netflowrt"
		};

		defaultProps=new Properties();
		defaultProps.put("VERSION","18.30.5.0");

		barReports=new HashMap<String,CBarReport>();
		// eventtype>-130 is strict, so -130 and every lower code drop out of all these reports; of
		// the posture codes above, 0 down to -123 remain.
		barReports.put("flowseceventsrc", new CBarReport("flowseceventsrc","select eventsrc,count(*) as acount from events where eventtype>-130 and customerid=0"," group by eventsrc order by acount desc"));
		barReports.put("flowseceventtype", new CBarReport("flowseceventtype","select ''||eventtype,count(*) as acount from events,eventtypes  where eventtype>-130 and customerid=0 "," group by eventtype order by acount desc"));
		barReports.put("flowsectarget", new CBarReport("flowsectarget","select target,count(*) as acount from events where eventtype>-130 and customerid=0"," group by target order by acount desc"));
		barReports.put("flowsecseverity", new CBarReport("flowsecseverity","select severity,count(*) as acount from events where eventtype>-130 and customerid=0"," group by severity order by acount desc"));
		barReports.put("flowseccategory", new CBarReport("flowseccategory","select category,count(*) as acount from events where eventtype>-130 and customerid=0"," group by category order by acount desc"));
		barReports.put("flowsecdatasource", new CBarReport("flowsecdatasource","select datasource,count(*) as acount from events where eventtype>-130 and customerid=0"," group by datasource order by acount desc"));

		// Evaluated once, as the last step of class initialization.
		serverInterfaces=CROSUtils.findInterfaces();
	}

}
