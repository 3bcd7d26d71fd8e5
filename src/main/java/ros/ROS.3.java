package ros;

import com.maxmind.geoip2.DatabaseReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.cloud.CCloudConnectionManager;
import ros.cloud.aws.service.AwsBucketConfigService;
import ros.cloud.azure.CAzureManager;
import ros.reports.CReports;
import ros.servers.CCollectionManager;
import ros.servers.CServerBase;
import ros.stats.CHistogram;
import ros.stats.CStatDatapoints;
import ros.viavi.CKafkaTarget;
import ros.websocket.CWebSocketClient;

/**
 * Main ROS starter class
 */
public class ROS {

    /**
     * Static fields are initialised in textual order, so this instance is built before log and
     * every static declared below it is assigned. Instance field initialisers must therefore not
     * touch those statics.
     */
    private static final ROS INSTANCE = new ROS();

    private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("ROS");
    public static boolean isPostgres = false;
    public static CSyslogTargetForensics syslogForensicsServer;
    public HashMap<String,JSONObject> reportThreads = new HashMap();
    public static ConcurrentHashMap<Integer,CKafkaTarget> kafkaEndpoints;
    public static String KAFKA_TOPIC_NAME;
    public static String KAFKA_BROKERS;
    public static Integer KAFKA_MESSAGE_COUNT;
    public static String KINETICA_URL;
    public static String KINETICA_TABLENAME;
    public static String archiveLocation;
    public static boolean archiveEnabledNetflow;

    public static String KAFKA_GROUP_ID_CONFIG;
    public static Integer KAFKA_MAX_NO_MESSAGE_FOUND_COUNT;
    public static String KAFKA_OFFSET_RESET_LATEST;
    public static String KAFKA_OFFSET_RESET_EARLIER;
    public static Integer KAFKA_MAX_POLL_RECORDS;
    public static ConcurrentHashMap<String, ConcurrentHashMap<String, CHistogram>> histograms;
    /**
     * Returns the single histogram for a (type, key) pair and creates the per-type map and the
     * histogram on first use. flowdelaySettings is applied only when the histogram is first
     * created; later calls for the same pair ignore it. histograms must already be assigned.
     */
    public static CHistogram addHistogram(String type, String key, JSONObject flowdelaySettings) {
        ConcurrentHashMap<String,CHistogram> thisone;
        if (histograms.containsKey(type)) {
            thisone = histograms.get(type);
        } else {
            thisone = new ConcurrentHashMap();
            histograms.put(type,thisone);
        }
        if (!thisone.containsKey(key)) {
            CHistogram h = new CHistogram(key, flowdelaySettings);
            thisone.put(key, h);
            return h;
        } else {
            return thisone.get(key);
        }
    }

    public static final Properties defaultProps;

    public boolean ipOnLogin = true;
    ConcurrentHashMap<String,JSONObject> ldapGroups = new ConcurrentHashMap();
    public long lastFlowsecLeft = 0;
    public long lastNetflowLeft = 0;
    public CDevice lastNetflowDevice;

    public static String getEventTypesJSON() {
        JSONObject ret = new JSONObject();
        JSONObject jsoidtoname = new JSONObject();
        JSONObject jsonametoid = new JSONObject();

        // Builds both directions of the posture map. If postureToString is empty, the result is
        // "{}" without the nametoid or idtoname keys. If two ids share one name, nametoid keeps
        // whichever id is iterated last.
        for (Map.Entry<Integer, String> e : postureToString.entrySet()) {
            jsoidtoname.put("" + e.getKey(), e.getValue());
            jsonametoid.put(e.getValue(), "" + e.getKey()); // want string parsed not int
            ret.put("nametoid", jsonametoid);
            ret.put("idtoname", jsoidtoname);
        }

        return ret.toString();
    }

    public static HashSet<String> getIsAllowedKeyword() {
        return isAllowedKeyword;
    }

    public long getLastEventSummary() {
        return lastEventSummary;
    }

    public String getLastEventSummaryH() {
        return CROSUtils.getDateLong(lastEventSummary);
    }

    public long getLastFlowsecLeft() {
        return lastFlowsecLeft;
    }

    public String getLastFlowsecLeftH() {
        return CROSUtils.getDateLong(lastFlowsecLeft);
    }

    public long getLastNetflowLeft() {
        return lastNetflowLeft;
    }

    public String getLastNetflowLeftH() {
        return CROSUtils.getDateLong(lastNetflowLeft);
    }

    public CDevice getLastNetflowDevice() {
        return lastNetflowDevice;
    }

    public CLDAPserver getLdapServer() {
        return ldapServer;
    }

    public ConcurrentHashMap<String, JSONObject> getLdapGroups() {
        return ldapGroups;
    }

    public ConcurrentHashMap<String, CBlacklistSubscription> getSubscriptedBlacklists() {
        return subscriptedBlacklists;
    }

    public boolean isIpOnLogin() {
        return ipOnLogin;
    }

    public String proxyUser = "";
    public int proxyPort = 80;
    public String proxyServer = "";
    public String proxyPassword = "";

    long lastEventSummary;
    long lastProflingStatsSummary;

    public static final HashSet<String> isAllowedKeyword;

    /**
     * Built-in event ids are negative and grouped in blocks of a hundred by area, for example -500
     * to -507 for interface states. 0 is the default posture. Reusing a value would make two
     * events indistinguishable in postureToString.
     */
    public static final int postureBlackListSrc = -11;
    public static final int postureBlackListDst = -12;
    public static final int profilerException = -20;

    public static final int synSrc = -100;
    public static final int synSrcPortException = -101;
    public static final int synSrcIPException = -102;
    public static final int synSrcIPAndPortException = -103;

    public static final int synDst = -120;
    public static final int synDstPortException = -121;
    public static final int synDstIPException = -122;
    public static final int synDstIPAndPortException = -123;

    public static final int lldpNewNeighbour = -130;
    public static final int lldpLostNeighbour = -131;

    public static final int deviceRestartsSendingFlows = -150;
    public static final int deviceStopsSendingFlows = -151;

    public static final int deviceNew = -201;
    public static final int deviceNewInterface = -202;
    public static final int deviceEvent = -203;

    public static final int netflowUnknown = -300;
    public static final int netflowTCA = -301;
    public static final int netflowRouteChange = -302;
    public static final int netflowImmitigable = -303;
    public static final int netflowBandwidth = -304;
    public static final int netflowEgressMeasurement = -305;
    public static final int netflowIngressMeasurement = -306;

    public static final int interfaceAlertTrigger = -401;
    public static final int interfaceAlertClear = -402;

    public static final int interfaceUp = -500;
    public static final int interfaceDown = -501;
    public static final int interfaceAdminDownOperUp = -502;
    public static final int interfaceAdminUpOperDown = -503;
    public static final int interfaceAdminUp = -504;
    public static final int interfaceAdminDown = -505;
    public static final int interfaceOperUp = -506;
    public static final int interfaceOperDown = -507;

    public static final int deviceUp = -600;
    public static final int deviceDown = -601;

    public static final int postureDefault = 0;

    public static final ConcurrentHashMap<Integer, String> postureToString;
    public CSynMonitor synMonitor;

    public static int ipAddressThreshold;
    public static int portCountThreshold;
    public static int allowedSynnersSrc;
    public static int allowedSynnersDst;

    public CLDAPserver ldapServer = null;

    public CLDAPserver getLDAPServer() {
        return ldapServer;
    }

    public CSynMonitor getSynMonitor() {
        return synMonitor;
    }

    public static long eventsWindow;

    /**
     * @return the collectionEntryTypes
     */
    public static String[] getCollectionEntryTypes() {
        return collectionEntryTypes;
    }
    public static final HashMap<Integer, String> triggertypesByID;
    public static final HashMap<String, Integer> triggertypesByName;
    public static final String[] triggertypes;
    public static final JSONObject EventerTypesJSON;

    public static long summaryReportPeriod;
    public static int summaryRowCount;
    public static int statsDataPoints;
    public static long forensicsMinDuration;

    public static final ConcurrentHashMap<String, JSONObject> collectionProfiles;
    public static final ConcurrentHashMap<String, CCollectionEntry> collectionEntries;
    public static final JSONObject  defaultCollector;
    public static final JSONObject  defaultCollectorNoCAM;

    public static String[] collectionEntryTypes;

    public static JSONObject noIfStats;

    /**
     * Every element of the profile's "collections" array must be a CCollectionEntry, or the cast
     * throws. Entries are matched by name. A match is updated in place and returned, and the
     * passed entry is then dropped. So the caller must use the returned object, not its argument.
     */
    private static CCollectionEntry addCollectionEntryToCollection(JSONObject d, CCollectionEntry c) {
        JSONArray a = d.getJSONArray("collections");
        for (int i = 0; i < a.length(); i++) {
            CCollectionEntry thisc = (CCollectionEntry) a.get(i);
            if (thisc.name.equals(c.name)) {
                log.debug("Found existing collection entry "+c.name + " "+ c.config + "  "+ thisc.config);
                thisc.update(c.config);
                return thisc;
            }
        }
        log.debug("Adding new collection entry " + c);
        log.debug("Adding new collection entry " + c.name + " "+ c.config);
        a.put(c);

        return c;
    }
    
    
    /**
     * The first call for a name constructs the entry. Later calls update that same instance with
     * the new settings and return it, so existing holders see the change.
     */
    public static CCollectionEntry addCollectionEntry(String collectionEntryName, JSONObject jsonSettings) {
        CCollectionEntry c;
        if (!collectionEntries.containsKey(collectionEntryName)) {
            collectionEntries.put(collectionEntryName, new CCollectionEntry(collectionEntryName, jsonSettings));
            return collectionEntries.get(collectionEntryName);
        } else {
            c = collectionEntries.get(collectionEntryName);
            c.update(jsonSettings);
        }
        return c;
    }
    
    public JSONObject getCollector(CDevice device,String name) {
        // An unknown profile name falls back to defaultCollector rather than returning null.
        if (!collectionProfiles.containsKey(name))
            return defaultCollector;
        
        return collectionProfiles.get(name);
    }
    

    /**
     * Creates a profile with an empty "collections" array only when the name is new. For an
     * existing name, the stored profile is returned unchanged and the description argument is
     * ignored.
     */
    private static JSONObject addCollection(String name, String description) {
        if (!collectionProfiles.containsKey(name)) {
            JSONObject d = new JSONObject().put("name", name).put("description", description);
            d.put("collections", new JSONArray());
            
            collectionProfiles.put(name, d);
        
            return d;
        }
        
        return collectionProfiles.get(name);
    }

    /**
     * @return the collectionProfiles
     */
    public static ConcurrentHashMap<String, JSONObject> getCollectionProfiles() {
        return collectionProfiles;
    }

    public static ConcurrentHashMap<String, CCollectionEntry> getCollectionEntries() {
        return collectionEntries;
    }

    /**
     * Writes to the static map shared by all callers and replaces any name already held for this
     * id. The change shows up in the next getEventTypesJSON result.
     */
    public void setPostureToString(int value,String name) {
        postureToString.put(value,name);
    }

    ConcurrentHashMap<Integer,CCustomerData> customers = new ConcurrentHashMap();
    public CAuditManager auditManager;

    /**
     * @return the auditManager
     */
    public CAuditManager getAuditManager() {
        return auditManager;
    }
    public final Hashtable<String, String> runningargs = new Hashtable();
    public final HashMap<String, String> defaultStorageArgs = new HashMap();
    public Hashtable<String, CUser> userHash = new Hashtable();

    public Hashtable<Integer, CPortalUser> portalusers = new Hashtable();

    public CDatabaseManager databaseManager;
    public CSyslogDataParser syslogDataParser;
    public CDeviceManager deviceManager;
    public AwsBucketConfigService awsBucketConfigService;
    public static CCollectionManager collectionManager;

    /**
     * @return the azureManager
     */
    public CAzureManager getAzureManager() {
        return azureManager;
    }

    /**
     * @return the databaseManager
     */
    public CDatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
    @Override
    public String toString() {
        return "CDeviceManager";
    }
  
    /**
     * @return the collectionManager
     */
    public CCollectionManager getCollectionManager() {
        return collectionManager;
    }
    public int versionMajor = 1;
    public int versionMinor = 60;
    public CWebManager webManager;
    public CReports reports;
    public long lastSavedCallHome = 0;

    String serverName = "";
    String serverRole = "Full Server";

    public String getServerName() {
        return serverName;
    }

    public String getServerRole() {
        return serverRole;
    }
    
    boolean monitorDiskEnabled = true;
    boolean autoTunePostgresEnabled = true;
    boolean dscpSummariesEnabled = false;
    static boolean allowUnlogged;
    public static String monitorDiskDrive;

    /**
     * Both Postgres and allowUnlogged must be set. The fragment carries a space on each side so it
     * can be spliced between SQL keywords, e.g. "CREATE" + getUnlogged() + "TABLE" gives "CREATE
     * UNLOGGED TABLE" or "CREATETABLE"-free "CREATE TABLE" spacing only if the caller adds its own
     * spaces. When the flags are off, it returns the empty string.
     */
    public static String getUnlogged() {
        if (isPostgres && allowUnlogged) {
            return  " UNLOGGED ";
        }
        
        return "";
    } 
    
    public static boolean getAllowUnlogged() {        
        return allowUnlogged;
    } 
    
    int monitorDiskSpace = 50;

    int deviceDiskSpace = 53;
    int deviceDiskSpaceDuration = 2;
    int deviceDiskSpaceDurationMax = 30;

    public int getDeviceDiskSpaceDuration() {
        return deviceDiskSpaceDuration;
    }

    public int getDeviceDiskSpaceDurationMax() {
        return deviceDiskSpaceDurationMax;
    }
    int ipDiskSpaceDuration = 22;
    String forensicsIndexs = "";

    public ConcurrentHashMap<String, CBlacklistSubscription> subscriptedBlacklists = new ConcurrentHashMap();
    public ConcurrentHashMap<String, CBlacklistSubscription> localBlacklists = new ConcurrentHashMap();

  
    /**
     * runningargs must hold a numeric "installtime" and databaseManager must be set.
     * Long.parseLong throws on a missing or non-numeric value, and the whole snapshot then fails.
     */
    public JSONObject getServerInfo() {
        JSONObject jso = new JSONObject();
        Runtime r = Runtime.getRuntime();
        jso.put("currenttime",System.currentTimeMillis());
        jso.put("memTotal", r.totalMemory());
        jso.put("memMax", r.maxMemory());
        jso.put("memFree", r.freeMemory());
        jso.put("memUsed", CROSUtils.memoryUsed(r));
        jso.put("memPct", CROSUtils.memoryUsedPCT(r));
        jso.put("versionMajor", versionMajor);
        jso.put("versionMinor", versionMinor);
        jso.put("customerName","Not Set");
        if (!serverName.isEmpty()) {
            jso.put("serverName",serverName);
        } else
            jso.put("serverName","Not Set");
        jso.put("buildNumber",defaultProps.getProperty("BUILD"));
        jso.put("buildDate",defaultProps.getProperty("DATE"));
        jso.put("VERSION",defaultProps.getProperty("VERSION"));
        jso.put("product", "anuview flow");
        jso.put("installTime", Long.parseLong(runningargs.get("installtime")));
        jso.put("upTime", System.currentTimeMillis() - startTime);
        jso.put("os",CROSUtils.getOsName());
        jso.put("serverid",runningargs.get("serverid"));

        long namedTablesCount = 0;

        // Sums the pending named tables across all partitions. namedTablesToSave must have at
        // least namedTablePartitions slots.
        for (int i=0;i< CDatabaseManager.namedTablePartitions; i++) {
            namedTablesCount += CDatabaseManager.namedTablesToSave[i].size();
        }
        jso.put("namedTablesCount",namedTablesCount);
        jso.put("namedTablesDrops",databaseManager.namedTablesDrops());

        jso.put("autoTunePostgresEnabled", autoTunePostgresEnabled);
        jso.put("allowUnlogged", allowUnlogged);
        jso.put("dscpSummariesEnabled", dscpSummariesEnabled);
        jso.put("archiveLocation", archiveLocation);
        jso.put("archiveEnabledNetflow", archiveEnabledNetflow);

        jso.put("monitorDiskEnabled", monitorDiskEnabled);
        // The three disk keys appear only when monitoring is on and a drive is configured.
        // Consumers must treat them as optional.
        if (monitorDiskEnabled  && monitorDiskDrive!=null && monitorDiskDrive.length()>0) {
            jso.put("monitorDiskDrive", monitorDiskDrive);
            jso.put("monitorDiskSpace", monitorDiskSpace);
            jso.put("monitorDiskSpaceFree", CROSUtils.getDiskSpaceGB(monitorDiskDrive));
        }
        
        jso.put("preparedTablesCount", databaseManager.preparedRunner.preparedUpdatesAndInsertsSize());
         // Each address lookup has its own try, so a failed lookup omits only that key and the
         // rest of the snapshot is still returned.
         try {
            if (!InetAddress.getLocalHost().getHostName().isEmpty())
                jso.put("hostname", InetAddress.getLocalHost().getHostName());
            else
                jso.put("hostname","Not Set");
        } catch (UnknownHostException ex) {
            log.debug(ex);
        }
        try {
            jso.put("hostnameCanonical", InetAddress.getLocalHost().getCanonicalHostName());        
        } catch (UnknownHostException ex) {
            log.debug(ex);
        }
        try {
            jso.put("ip", InetAddress.getLocalHost().getHostAddress());
        } catch (UnknownHostException ex) {
            log.debug(  ex);
        }

        return jso;
    }

    public HashMap<String,JSONObject>getReportThreads() {
        return reportThreads;
    }

    public long getUptime() {
        return System.currentTimeMillis()-CCustomerData.ros_2.startTime;
    }

    public JSONArray getNetworking() {
        JSONArray jsa = new JSONArray();
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface o = e.nextElement();
                jsa.put(o.toString());
            }
        } catch (SocketException ex) {
            java.util.logging.Logger.getLogger(CDatabaseManager.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        return jsa;
    }

    public StringBuffer getLoadingMessages() {
        return loadingMessages;
    }

    public StringBuffer loadingMessages = new StringBuffer();
    ConcurrentHashMap<String, CServerBase> servers = new ConcurrentHashMap();
    boolean dedup = false;
    public Hashtable<String, CStatDatapoints> stats = new Hashtable();
    public static boolean keepRunning;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // The version property is set before init so anything reading it during initialisation
        // already sees it. init must complete before startup.
        System.setProperty("valletia.version", INSTANCE.versionMajor + "." + INSTANCE.versionMinor);
        INSTANCE.init(args);
        INSTANCE.startup();
    }

    boolean loading = true;
    CStatDatapoints memoryStats;
    public static long startTime;
    public static CLicense license;
    public CStressTester stressTester;
    CWebSocketClient websocketclient;
    public CGeoIPManager geoipmanager;
    public CPermissionsManager permissionsManager;
    public long installtime;
    public CCloudConnectionManager awsmanager;
    public CAzureManager azureManager;  
 
    public long getStartTime() {
        return startTime;
    }

    public CLicense getLicense() {
        return license;
    }
    
    /**
     * With no license loaded, this reports no entitlement instead of throwing.
     */
    public boolean hasAdvancedEntitlement() {
        return license != null && license.hasAdvancedEntitlement();
    }

    public long getBlackListLastUpdate() {
        return databaseManager.blackListLastUpdate;
    }

    public CSyslogTargetForensics getSyslogForensicsServer() {
        return syslogForensicsServer;
    }

    public ConcurrentHashMap<Integer,CKafkaTarget> getKafkaEndpoints() {
        return kafkaEndpoints;
    }

    public String getKAFKA_TOPIC_NAME() {
        return KAFKA_TOPIC_NAME;
    }

    public String getKINETICAURL() {
        return KINETICA_URL;
    }

    public String getKINETICATABLENAME() {
        return KINETICA_TABLENAME;
    }

    public String getKAFKA_BROKERS() {
        return KAFKA_BROKERS;
    }

    public Integer getKAFKA_MESSAGE_COUNT() {
        return KAFKA_MESSAGE_COUNT;
    }

    public String getKAFKA_GROUP_ID_CONFIG() {
        return KAFKA_GROUP_ID_CONFIG;
    }

    public Integer getKAFKA_MAX_NO_MESSAGE_FOUND_COUNT() {
        return KAFKA_MAX_NO_MESSAGE_FOUND_COUNT;
    }

    public String getKAFKA_OFFSET_RESET_LATEST() {
        return KAFKA_OFFSET_RESET_LATEST;
    }

    public String getKAFKA_OFFSET_RESET_EARLIER() {
        return KAFKA_OFFSET_RESET_EARLIER;
    }

    public Integer getKAFKA_MAX_POLL_RECORDS() {
        return KAFKA_MAX_POLL_RECORDS;
    }

    public DatabaseReader getGeoipdb() {
        return geoipmanager.geoipdb;
    }

    private void init(String[] args) {

        // /log4j2.properties must be on the classpath. getResource returns null otherwise, and the
        // next line throws before anything else starts.
        URL log4j = ROS.class.getResource("/log4j2.properties");
        log.warn("LOG4J using "+log4j.toExternalForm());

        // The license is created before init() and before the arguments are processed.
        license = new CLicense(this);

        init();

        // cleanFiles runs before processArguments, so nothing processArguments applies is in
        // effect yet when it reads resourceLocation. The web servers start last, after all
        // arguments are processed.
        cleanFiles();
        processArguments(args);
        CStartupWebServers.startHTTPS(this);
        CStartupWebServers.startHTTP(this);
      
    }

    /**
     * Deletes the libraries named in docs/cleanup/librariesToRemove.txt. Each name is resolved
     * against dist/lib relative to the working directory. A missing list file is logged and
     * startup continues. A null resourceLocation is concatenated as the text "null", so that open
     * fails in the same way.
     */
    private void cleanFiles() {
        BufferedReader br=null;
        String line;
        String libLocation = "dist" + File.separator + "lib" + File.separator;
        
        try {
            br = new BufferedReader(new FileReader(runningargs.get("resourceLocation") + File.separator + "docs" + File.separator + "cleanup" + File.separator + "librariesToRemove.txt"));
            line = br.readLine();
            while (line != null) {
                log.warn("Removing stale library line:" + line);
                // Blank lines and lines starting with "#" or "//" are skipped, although the line
                // is logged above for every line.
                if (!line.startsWith("#") && !line.startsWith("//") && line.length() > 0) {
                    try {
                        File afile = new File(libLocation + line);
                        if (afile != null) {
                            log.warn("Removing stale library:" + libLocation + line);
                            // A file that cannot be deleted now, for example one still open, is
                            // queued for deletion when the JVM exits.
                            if (!afile.delete()) {
                                log.warn("Couldnt Remove stale library, try on exit:" + libLocation + line);
                                afile.deleteOnExit();
                            }
                        } else {
                            log.warn("Not Removing unavailable stale library:" + libLocation + line);
                        }
                    } catch (Exception e) {
                        log.warn(e, e.fillInStackTrace());
                        log.warn("Removing stale library " + libLocation + line);
                    }
                }
                line = br.readLine();
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        } finally {
            // you should close out the BufferedReader
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    log.warn(e, e.fillInStackTrace());
                }
            }
        }
    }

    /**
     * Environment variables are passed to processArgs first and command-line pairs after them.
     */
    private void processArguments(String[] args) {
        Map<String,String> env = System.getenv();
         
        for (String envName : env.keySet()) {
            // only the name is logged, values may hold secrets
            log.warn("Env"+envName);
            processArgs(envName,env.get(envName));
        }

        for (int i = 0; i < args.length; i++) {
            // Only arguments that split into exactly two parts are used. "a=b" is accepted.
            // "a=b=c" and "flag" are skipped. "a=" is also skipped because split drops trailing
            // empty strings and leaves one part. "=b" passes with an empty name.
            String[] data = args[i].split("=");
            if (data.length == 2) {
                processArgs(data[0], data[1]);
            }
        }
    }

}
