package ros;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.Level;
import org.json.JSONObject;
import ros.cloud.CCloudInterface;
import ros.gigacontext.CGigaContextManager;
import ros.kinetica.CKineticaTarget;
import ros.kinetica.MyVectorKinetica;
import ros.servers.CGigastor;
import ros.servers.CNetflowV9_2;
import ros.servers.CServerBase;
import ros.viavi.CKafkaTarget;

/**
 * Holds process-wide settings, mostly as mutable static fields, along with the private subnet
 * list, Gigastor registry and server map on the one instance.
 */
public class ROS {

    public final Hashtable<String,String> runningargs= new Hashtable<>();
    public CDatabaseManager databaseManager;
    ConcurrentHashMap<String,CServerBase> servers = new ConcurrentHashMap<>();
    /**
     * Created during class initialisation, before the static fields declared below it are
     * assigned. Constructor code that reads a later static field would see null or zero.
     */
    private static final ROS INSTANCE = new ROS();
    public static final int spaceSavingCacheSize=20;
    public static final int spaceSavingToReturn=10;
    public static final byte publicSubnetTrafficPath=99;
    public static final int EXPORT_CONFIG_FILES_COUNT=3;
    /**
     * Setting keys held in these two lists are kept apart from the exported configuration.
     */
    private static final List<String> GENERAL_KEYS_NOEXPORT =Arrays.asList("serverName","zeromq_brokers","zeromq_enabled_by_apexid","zeromq_enabled_by_apexassetname","permitTgUpdatesId","permitTgUpdatesName");
    private static final List<String> STORAGE_KEYS_NOEXPORT =Arrays.asList("serverid","monitorDiskDrive","clustersettings","uniqueids","oldestrealtime","license","installtime");
    private static final int BUFFER_SIZE = 4096;
    public static int snmpRetries=1;
    public static final String SYSLOG_TCP_TLS_KEYSTORE_LOC="syslogtcptlsKeyStore";

    public boolean isHasApexSites()
    {
        return hasApexSites;
    }

    public static final ArrayList<CDataFieldType> newForensicsFields=new ArrayList<>();
    public ArrayList<CDataFieldType> getNewForensicsFields()
    {
        return newForensicsFields;
    }
    public boolean hasApexSites=false;
    public static String DEFAULT_POSTGRES_PORT="26906";
    private static final Logger log = Logger.getLogger("ROS");
    public static long dbdrops=0;
    public static long kafkadrops=0;
    // If set to false then any external web calls will be disabled.
    public static boolean allowExternalWebCalls=true;
    public static int compressionLevel=1;



    /**
     * Milliseconds: 1*60*1000 = 60000, which is one minute.
     */
    public static long snmpinterfaceperiod=1*60*1000;
    public static org.apache.logging.log4j.Level loggingLevel = Level.WARN;
    public static boolean isPostgres=false;
    public static boolean isVertica=false;
    public static String nciims="";
    public static boolean populateAppIDFromFWEvent=true;
    public static String apexIdUpdateTgPermit="";
    public static boolean expectingMassTgSync=true;


    // Default Content-Security-Policy sources per directive
    public static String ContentSecurityPolicystaticbase="'self'";
    public static String ContentSecurityPolicystaticdefault="'self'";
    public static String ContentSecurityPolicystaticscript="'self' 'unsafe-inline' 'wasm-unsafe-eval' api.mapbox.com";
    public static String ContentSecurityPolicystaticframe="'self'";
    public static String ContentSecurityPolicystaticfont="'self' fonts.googleapis.com fonts.gstatic.com";
    public static String ContentSecurityPolicystaticform="'self'";
    public static String ContentSecurityPolicystaticstyle="'self' 'unsafe-inline' fonts.googleapis.com fonts.gstatic.com api.mapbox.com";
    public static String ContentSecurityPolicystaticconnect="'self' api.mapbox.com events.mapbox.com https://extensions.duckdb.org";
    public static String ContentSecurityPolicystaticworker="'self' api.mapbox.com blob:";
    public static String ContentSecurityPolicystaticimage="'self' data: blob:";

    public static String getContentSecurityPolicystaticimage() {
        return ContentSecurityPolicystaticimage;
    }

    /**
     * Appended only to connect-src, after the configured connect sources.
     */
    public static String ContentSecurityPolicystaticcluster ="";
    public static String ContentSecurityPolicystatic="";

    public static String getContentSecurityPolicystaticbase() {
        return ContentSecurityPolicystaticbase;
    }

    public static String getContentSecurityPolicystaticdefault() {
        return ContentSecurityPolicystaticdefault;
    }

    public static String getContentSecurityPolicystaticscript() {
        return ContentSecurityPolicystaticscript;
    }

    public static String getContentSecurityPolicystaticframe() {
        return ContentSecurityPolicystaticframe;
    }

    public static String getContentSecurityPolicystaticfont() {
        return ContentSecurityPolicystaticfont;
    }

    public static String getContentSecurityPolicystaticform() {
        return ContentSecurityPolicystaticform;
    }

    public static String getContentSecurityPolicystaticstyle() {
        return ContentSecurityPolicystaticstyle;
    }

    public static String getContentSecurityPolicystaticconnect() {
        return ContentSecurityPolicystaticconnect;
    }

    public static String getContentSecurityPolicystaticworker() {
        return ContentSecurityPolicystaticworker;
    }

    public static String getContentSecurityPolicystaticcluster() {
        return ContentSecurityPolicystaticcluster;
    }

    public static String getContentSecurityPolicystatic() {
        return ContentSecurityPolicystatic;
    }
    public static String[] getCsptypes() {
        return csptypes;
    }
    /**
     * Names the same ten directives that getCSP and setCSP accept. The trailing comma adds no
     * element.
     */
    public static String[] csptypes=new String[]{"base-uri"
            ,"default-src"
            ,"script-src"
            ,"frame-ancestors"
            ,"font-src"
            ,"form-action"
            ,"style-src"
            ,"img-src"
            ,"connect-src"
            , "worker-src"
            ,};
    /**
     * Only the last extension is replaced. For example, "server.crt" becomes "server.p12",
     * "a.b.pem" becomes "a.b.p12" and "cert" becomes "cert.p12". An empty name returns "", and a
     * null name throws.
     */
    public static String getKeystoreNameFromCertname(String certname)
    {
        if(certname.isEmpty())
        {
            return "";
        }

        String keystorename=certname.contains(".")?certname.substring(0,certname.lastIndexOf('.')):certname;
        keystorename=keystorename+".p12";
        return keystorename;

    }
    public String getCertLocation() {
        // The trailing separator is included so a file name can be appended directly.
        String certloc=runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator;

        return certloc;
    }
    public ConcurrentHashMap<String, CCloudInterface> getDiscoveredInterfaces() {
        return discoveredInterfaces;
    }
    public static final CopyOnWriteArrayList<CSubnet> privateSubnets=new CopyOnWriteArrayList<>();
public CopyOnWriteArrayList<CSubnet> getPrivateSubnets(){return privateSubnets;}

    public void addPrivateSubnet(String ip, int masklen, String name, int source,boolean loading) {
        addPrivateSubnet(CROSUtils.inet_atob(ip), CROSUtils.inet_atob(CROSUtils.inet_makeMaskFromBitLength(masklen)),name,source,loading);
    }
    public CSubnet addPrivateSubnet(String ip, String mask, String name, int source,boolean loading) {
        return addPrivateSubnet(CROSUtils.inet_atob(ip), CROSUtils.inet_atob(mask),name,source,loading);
    }

    /**
     * Only the first subnet whose source, network IP and mask all match is removed. The IP and
     * mask are compared as strings, so they must use the same format that getNetworkIP and
     * getNetworkMask produce. Returns null when nothing matches.
     */
    public CSubnet removePrivateSubnet(String networkipaddress, String networkmask, int source) {
        Iterator<CSubnet> it= privateSubnets.iterator();
        while (it.hasNext()) {
            CSubnet found = it.next();

            if (found.source==source && found.getNetworkIP().equals(networkipaddress) && found.getNetworkMask().equals(networkmask)) {
                privateSubnets.remove(found);

                databaseManager.executePrepared("delete from customersettings where key =?", new Object[]{"privateSubnet_"+found.key});
                return found;
            }
        }

        return null;

    }

    // Returns the existing subnet that already covers the new one, or null when the new subnet was added
    public CSubnet addPrivateSubnet(BigInteger ip, BigInteger mask, String name, int source, boolean loading) {
        CSubnet newsubnet=new CSubnet(ip, mask,name,source);

        log.debug("addPrivateSubnet " + newsubnet);
        Iterator<CSubnet> iterator= privateSubnets.iterator();
            while (iterator.hasNext()) {
                CSubnet n=iterator.next();
                if(n.contains(ip, mask))
                {
                    log.debug("Already have subnet " + n);
                    return n;
                }
            }
        // Subnets being loaded are not written back. Otherwise each one read from customersettings
        // would be inserted a second time under the same key.
        if(!loading) {
            JSONObject js = new JSONObject().put("name", newsubnet.name).put("ip", newsubnet.getNetworkIP()).put("mask", newsubnet.getNetworkMask()).put("source", newsubnet.source);
            databaseManager.executePrepared("insert into customersettings (key,settings,customerid) values (?,?,?)", new Object[]{"privateSubnet_" + newsubnet.key, js.toString(), 0});
        }
        // The subnet must be in the list before cleaning, because cleaning skips it by equality
        // and removes only the entries it covers.
        privateSubnets.add(newsubnet);
        cleanPrivateSubnets(newsubnet);

        return null;
    }

    // Removes subnets that are covered by the newly added subnet
    private void cleanPrivateSubnets(CSubnet newsubnet) {
        Iterator<CSubnet> iterator= privateSubnets.iterator();
        while (iterator.hasNext()) {
            CSubnet n=iterator.next();
            if(!newsubnet.equals(n)) {
                if (newsubnet.contains(n.networkIP, n.networkMask)) {
                    log.debug("CleanPrivateSubnets Removing subnet " + n + " fro:" + newsubnet);
                    privateSubnets.remove(n);
                    // This delete also runs during loading, so narrower subnets covered by a wider
                    // one are dropped from customersettings too.
                    databaseManager.executePrepared("delete from customersettings where key =?", new Object[]{"privateSubnet_" + n.key});
                }
            }
        }
    }

    public static ConcurrentHashMap<String,CCloudInterface> discoveredInterfaces=new ConcurrentHashMap<>();
        public HashMap<Integer, CDataFieldType> getDataFieldsTypes() {
        return dataFieldsTypes;
    }

    public static final HashMap<Integer, CDataFieldType> dataFieldsTypes = new HashMap<>();
    public static final HashMap<String, CDataFieldType> newForensicsFieldsHeadingsToObject=new HashMap<>();
    public final HashMap<String, CDataFieldType> getnewForensicsFieldsHeadingsToObject()
    {
        return newForensicsFieldsHeadingsToObject;
    }



    /**
     * Each directive starts with its built-in sources, and the configured extra sources are
     * appended after them. The cluster sources go only into connect-src.
     * ContentSecurityPolicystatic stays empty until this method runs.
     */
    public static void updateCSP() {
        ContentSecurityPolicystatic="base-uri 'self' "+ContentSecurityPolicystaticbase+";"
                + "default-src 'self' data: blob: "+ContentSecurityPolicystaticdefault+";"

                + "script-src 'self' 'unsafe-inline' api.mapbox.com "+ContentSecurityPolicystaticscript+";"
                + "frame-ancestors 'self' "+ContentSecurityPolicystaticframe+";"
                + "font-src 'self' fonts.googleapis.com fonts.gstatic.com "+ContentSecurityPolicystaticfont+";"
                + "form-action 'self' "+ContentSecurityPolicystaticform+";"
                + "style-src 'self' 'unsafe-inline' fonts.googleapis.com fonts.gstatic.com api.mapbox.com "+ContentSecurityPolicystaticstyle+";"
                + "img-src 'self' data: blob: "+ContentSecurityPolicystaticimage+";"
                + "connect-src 'self' api.mapbox.com events.mapbox.com "+ContentSecurityPolicystaticconnect+" "+ContentSecurityPolicystaticcluster+";"
                + "worker-src 'self' api.mapbox.com blob: "+ContentSecurityPolicystaticworker+";"
                ;
    }


    /**
     * Returns only the configured extra sources for a directive, without the built-in ones that
     * updateCSP adds. Any name outside csptypes gives "Unknown".
     */
    public static String getCSP(String type) {
        switch (type)
        {
            case "base-uri":return ContentSecurityPolicystaticbase;
            case "default-src":return ContentSecurityPolicystaticdefault;
            case "script-src":return ContentSecurityPolicystaticscript;
            case "frame-ancestors":return ContentSecurityPolicystaticframe;
            case "font-src":return ContentSecurityPolicystaticfont;
            case "form-action":return ContentSecurityPolicystaticform;
            case "style-src":return ContentSecurityPolicystaticstyle;
            case "connect-src":return ContentSecurityPolicystaticconnect;

            case "worker-src":return ContentSecurityPolicystaticworker;
            case "img-src":return ContentSecurityPolicystaticimage;

            default: return "Unknown";
        }
    }

    /**
     * Unknown directive names are ignored and value is not read, but the header is still rebuilt.
     * For a known name the value is trimmed, so it must not be null.
     */
    public static void setCSP(String type, String value) {
        switch (type)
        {
            case "base-uri": ContentSecurityPolicystaticbase=value.trim();break;
            case "default-src":ContentSecurityPolicystaticdefault=value.trim();break;
            case "script-src":  ContentSecurityPolicystaticscript=value.trim();break;
            case "frame-ancestors":   ContentSecurityPolicystaticframe=value.trim();break;
            case "font-src":    ContentSecurityPolicystaticfont=value.trim();break;
            case "form-action":  ContentSecurityPolicystaticform=value.trim(); break;
            case "style-src":     ContentSecurityPolicystaticstyle=value.trim(); break;
            case "connect-src":    ContentSecurityPolicystaticconnect=value.trim(); break;
            case "worker-src": ContentSecurityPolicystaticworker=value.trim(); break;
            case "img-src": ContentSecurityPolicystaticimage=value.trim(); break;


            default:  break;
        }
        updateCSP();
    }

    public long getStartupDeviceCount() {
        return startupDeviceCount;
    }
    public long startupDeviceCount=0;

    /**
     * A slash is added unless the value is empty or already ends in one, so "x" becomes "x/". A
     * null value throws.
     */
    private static void setnciims(String nciims) {
        ROS.nciims= nciims;
        if(!ROS.nciims.isEmpty() && !ROS.nciims.endsWith("/"))
        {
            ROS.nciims+="/";
        }
    }
    /**
     * Every server adds to the same map. An exception from one server is logged and does not stop
     * the others from being checked.
     */
    public HashMap<Integer,HashSet<Integer>> checkDuplicateDeviceProcessing()
    {
        HashMap<Integer,HashSet<Integer>> h=new HashMap<>();
        if (servers != null) {
            servers.values().forEach((server) ->
            {
                try {
                    if (server != null) {
                        server.checkDuplicateDeviceProcessing(h);
                    }
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                }
            });
        }
        return h;
    }

    public String getNciims() {
        return nciims;
    }

/**
 * Allowed when the setting is "always", or when it is "noapex" and no apex id is set. Any other
 * value denies extraction.
 */
public boolean gigastorTraceExtractionAllowed()
{
    return getAPEX_GIGASTOR_TRACE_ALLOWED().equals("always") || (getAPEX_GIGASTOR_TRACE_ALLOWED().equals("noapex") && getAPEX_ID().length()==0);
}
    public ConcurrentHashMap<Integer, CInterfaceAlarmSetting> interfaceAlarmSettings=new ConcurrentHashMap<>();
    public CNciims nciimsmanager;
    public static long zmqdrops;
    public static CPENManager penmanager;
    public static CSyslogTargetForensics syslogForensicsServer;
    public static boolean serverDiscoveryConfigured;
    public static int serverDiscoveryServers;
    public static int snmpTimeout;
    public static long PTCSendCacheSize;
    public static int allowPostFlowValues;
    public static int syslogParserBufferEntries;
    public static int syslogParserBufferPoolSize;

    public ConcurrentHashMap<Integer, CInterfaceAlarmSetting> getInterfaceAlarmSettings() {
        return interfaceAlarmSettings;
    }

    public static long getSnmpinterfaceperiod() {
        return snmpinterfaceperiod;
    }

    public static int getCompressionLevel() {
        return compressionLevel;
    }

    public boolean isAllowExternalWebCalls() {
        return allowExternalWebCalls;
    }

    public MyVectorKinetica getKineticaStorage()
    {
        return CKineticaTarget.vectorToSaver;
    }

    public long getKafkadrops() {
        return kafkadrops;
    }

    public boolean isPopulateAppIDFromFWEvent() {
        return populateAppIDFromFWEvent;
    }

    public int isAllowPostFlowValues() {
        return allowPostFlowValues;
    }

    public long getPTCSendCacheSize() {
        return PTCSendCacheSize;
    }

    public int getSyslogParserBufferEntries() {
        return syslogParserBufferEntries;
    }

    public int getSyslogParserBufferPoolSize() {
        return syslogParserBufferPoolSize;
    }

    public HashMap<String, JSONObject> reportThreads = new HashMap<String, JSONObject>();
    public static int getSnmpTimeout() {
        return snmpTimeout;
    }

    public static int getServerDiscoveryServers() {
        return serverDiscoveryServers;
    }

    /**
     * These four getters return the arrays held by CNetflowV9_2 without copying them, so writes
     * through them change the shared arrays.
     */
    public static String[] getEventTypes() {
        return CNetflowV9_2.eventTypes;
    }

    public static int[][] getEventTypesFields() {
        return CNetflowV9_2.eventTypesFields;
    }

    public static boolean[] getEventTypesStore() {
        return CNetflowV9_2.eventTypesStore;
    }

    public static boolean[] getEventTypesScript() {
        return CNetflowV9_2.eventTypesScript;
    }

    /**
     * Gigastors are keyed by the URL exactly as given, not by the expanded API URL. Adding the
     * same URL again updates the existing entry instead of creating a second one.
     */
    public CGigastor addGigastor(String url, String display, String username, String password, boolean loading) {
        log.warn("Adding Gigastor :" + url);
        String obsUrl = url;
        if (obsUrl.contains("obs") == false) {
            obsUrl = "https://" + obsUrl + "/obs/api/v1";
        }
        CGigastor t;
        if (!gigastors.containsKey(url)) {
            t = new CGigastor(this, obsUrl, url, username, password, display);
            gigastors.put(url, t);
            // A new entry is stored only when not loading. Settings are encrypted with the
            // serverid argument, and an encryption failure is only logged, so the map can hold an
            // entry with no stored row.
            if (!loading) {
                try {
                    CCustomerData.ros_2.databaseManager.executePrepared("insert into gigastors (url,settings) values (?,?)", new Object[]{url, CROSUtils.encrypt(t.toJSON().toString(), runningargs.get("serverid"))});
                } catch (GeneralSecurityException ex) {
                    log.warn(ex, ex.fillInStackTrace());
                } catch (UnsupportedEncodingException ex) {
                    log.warn(ex, ex.fillInStackTrace());
                }
            }

        } else {
            // Updates to an existing entry are written back even when loading is true.
            t = gigastors.get(url);
            t.password = password;
            t.username = username;
            t.display = display;
            try {
                CCustomerData.ros_2.databaseManager.executePrepared("update gigastors set settings=? where url=?", new Object[]{CROSUtils.encrypt(t.toJSON().toString(), runningargs.get("serverid")), url});
            } catch (GeneralSecurityException ex) {
                log.warn(ex, ex.fillInStackTrace());
            } catch (UnsupportedEncodingException ex) {
                log.warn(ex, ex.fillInStackTrace());
            }
        }

        return t;
    }

    public long syslogCacheSize = 5000;
    /**
     * Milliseconds: 1000*60*5 = 300000, which is five minutes.
     */
    public long syslogExpireDuration = 1000 * 60 * 5;
    public long PTCCacheSize = 10000;
    /**
     * Milliseconds: 1000*60*1 = 60000, which is one minute.
     */
    public long PTCExpireDuration = 1000 * 60 * 1;
    public long ZEROMQCacheSize = 1000;









    /**
     * The batch size is meant to stay between this minimum and the maximum below. Its default of 5
     * lies in that range.
     */
    public static final int SESSION_EVENTS_BATCH_SIZE_MIN = 1;
    public static final int SESSION_EVENTS_BATCH_SIZE_MAX = 10;
    /**
     * Volatile so that a change made on one thread is seen by others without locking.
     */
    public volatile int SESSION_EVENTS_BATCH_SIZE = 5;
    public static long flowGracePeriod;
    public static long ZEROMQExpireDuration;
    public static long ZEROMQWindowAllowedDuration;
    public long ZEROMQExpireMessageFlows = 100000;
    public static long ZEROMQExpireMessageDuration;
    public String ZEROMQExpireMessageLocation = "";
    public static long ZEROMQExpireMessagePeriod;

    public long getZEROMQExpireMessageDuration() {
        return ZEROMQExpireMessageDuration;
    }

    public long getZEROMQExpireMessageFlows() {
        return ZEROMQExpireMessageFlows;
    }

    public String getZEROMQExpireMessageLocation() {
        return ZEROMQExpireMessageLocation;
    }

    public long getZEROMQExpireMessagePeriod() {
        return ZEROMQExpireMessagePeriod;
    }

    public long getZEROMQCacheSize() {
        return ZEROMQCacheSize;
    }

    public int getSESSION_EVENTS_BATCH_SIZE() {
        return SESSION_EVENTS_BATCH_SIZE;
    }

    public long getZEROMQExpireDuration() {
        return ZEROMQExpireDuration;
    }

    public long getZEROMQWindowAllowedDuration() {
        return ZEROMQWindowAllowedDuration;
    }

    public long getFlowGracePeriod() {
        return flowGracePeriod;
    }

    public ConcurrentHashMap<String, CGigastor> gigastors = new ConcurrentHashMap<>();


    public static long doTableRollup;
    static String doTableRollupTableSpace;
    static long tableMinWindowDuration;

    public static int testIPStart;
    public static int testIPEnd;
    public static int testIPSteps;
    public static int testFlowsStart;
    public static int testFlowsEnd;
    public static int testFlowsSteps;
    public static int testIPPosition;
    public static int testFlowsPosition;
    public static int duplicateCacheSize; // Number of thumbprints to cache for duplicate flow detection
    public static final boolean duplicateStoreForensics = true; // If the flow record is forensics record then save the summary and the forensics record
    public static final boolean duplicateIgnoreSummaries = false; // always drop summaries regardless if it is a summary+forensics or just a summary record
    public static ConcurrentHashMap<Integer, CKafkaTarget> kafkaEndpoints;

    public static String KAFKA_TOPIC_NAME;
    public static String KAFKA_BROKERS;
    public static String KAFKA_TRUSTSTORE;
    public static String KAFKA_TRUSTSTOREPASS;
    public static Integer KAFKA_MESSAGE_COUNT;
    public static boolean KAFKA_CONFIGURED;
    public static boolean KAFKA_RAWFLOW;


    public static boolean KINETICA_CONFIGURED;
    public static String KINETICA_URL;
    public static String KINETICA_TABLENAME;

    public ConcurrentHashMap<String, CGigastor> getGigastors() {
        return gigastors;
    }

    public long getPTCCacheSize() {
        return PTCCacheSize;
    }

    public long getPTCExpireDuration() {
        return PTCExpireDuration;
    }

    public long getSyslogCacheSize() {
        return syslogCacheSize;
    }

    public long getSyslogExpireDuration() {
        return syslogExpireDuration;
    }

    public CPENManager getPenmanager() {
        return penmanager;
    }

    public static String getKAFKA_TRUSTSTORE() {
        return KAFKA_TRUSTSTORE;
    }

    public static String getKAFKA_TRUSTSTOREPASS() {
        return KAFKA_TRUSTSTOREPASS;
    }

    public CZeromqEndpoint zeromqEndpoint = null;
    public CGigaContextManager gigaContextManager = null;
    public static boolean GIGACONTEXT_CONFIGURED;

    public static String LDAPUserDN;
    public static String LDAPUserDNField;
    public static String LDAPUserGroupMemberField;
    public static String LDAPUserSearchFilter;
    public static String LDAPGroupDN;
    public static String LDAPGroupField;
    public static String LDAPNestedGroupField;
    public static String LDAPGroupSearch;
    public static String LDAPGroupSearchFilter;
    public static String LDAPTLS;
    public static int cursorSize;
    public static String archiveLocation;
    public static boolean archiveEnabledNetflow;
    public static int summaryHistoryListSize;
    public static String theme;


    public static String ZEROMQ_TOPIC_NAME;
    public static String ZEROMQ_BROKERS;
    public static String APEX_ID;
    public static String APEX_ASSET_NAME;
    public static String APEX_GIGASTOR_TRACE_ALLOWED;
    public static String ZEROMQ_TRUSTSTORE;
    public static String ZEROMQ_TRUSTSTOREPASS;
    public static Integer ZEROMQ_MESSAGE_COUNT;
    public boolean ZEROMQ_CONFIGURED = false;
    public static String EXPORT_CONFIG_SETTINGS;
    public static String KAFKA_GROUP_ID_CONFIG;
    public static Integer KAFKA_MAX_NO_MESSAGE_FOUND_COUNT;
    public static String KAFKA_OFFSET_RESET_LATEST;
    public static String KAFKA_OFFSET_RESET_EARLIER;
    public static Integer KAFKA_MAX_POLL_RECORDS;
    public static ConcurrentHashMap<String, CLoadedArchive> loadedArchives;

    public static long testEachDuration;
    static boolean testRunTest;
public CClusterManager clusterManager;



}
