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
import ros.controllers.CControllerDefault;
import ros.gigacontext.CGigaContextManager;
import ros.kinetica.CKineticaTarget;
import ros.kinetica.MyVectorKinetica;
import ros.servers.CGigastor;
import ros.servers.CNetflowV9_2;
import ros.servers.CServerBase;
import ros.viavi.CKafkaTarget;
import java.util.Enumeration;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.B64Code;
import org.json.JSONArray;
import org.json.JSONString;
import ros.cloud.aws.bean.AwsBucketStatistic;
import ros.cloud.aws.bean.GfAwsRegion;
import ros.cloud.aws.service.AwsBucketConfigService;
import ros.cloud.aws.service.AwsUtils;
import ros.stats.CHistogram;
import com.maxmind.geoip2.DatabaseReader;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Properties;
import ros.cloud.CCloudConnectionManager;
import ros.cloud.azure.CAzureManager;
import ros.reports.CReports;
import ros.servers.CCollectionManager;
import ros.stats.CStatDatapoints;
import ros.websocket.CWebSocketClient;
import java.io.FileInputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import ros.common.service.InitializableServicesRegistry;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import ros.reports.CReportDefinition;
import java.math.BigDecimal;
import java.util.Collections;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Cache;
import org.xbill.DNS.SimpleResolver;
import ros.servers.CServiceSyslogTLSTCP;
import ros.servers.CServiceJSON;
import ros.servers.CServiceNetflow;
import ros.servers.CServiceNetflowTCP;
import ros.servers.CServiceSyslog;
import ros.servers.CServiceSyslogTCP;
import ros.snmpprobes.PingProbe;
import ros.snmpprobes.TraceProbe;
import ros.servers.CFlowRecord;
import java.net.URLDecoder;
import java.security.KeyStore;
import ros.viavi.CApex;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.Date;
import javax.servlet.http.HttpServletResponse;
import org.postgresql.jdbc.PgArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds process-wide settings, mostly as mutable static fields, along with the private subnet
 * list, Gigastor registry and server map on the one instance.
 */
@SuppressWarnings({ "deprecation", "unused", "unchecked" })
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
	public static CPENManager penmanager=new CPENManager();
    public static CSyslogTargetForensics syslogForensicsServer;
    public static boolean serverDiscoveryConfigured;
	public static int serverDiscoveryServers=100;
	public static int snmpTimeout=2000;

	public static long PTCSendCacheSize=1000000l;
    public static int allowPostFlowValues;

	public static int syslogParserBufferEntries=100000;

	public static int syslogParserBufferPoolSize=5;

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

	public static long flowGracePeriod=120000l;
	public static long ZEROMQExpireDuration=60000l;
	public static long ZEROMQWindowAllowedDuration=240000l;
    public long ZEROMQExpireMessageFlows = 100000;
	public static long ZEROMQExpireMessageDuration=5000l;
    public String ZEROMQExpireMessageLocation = "";
	public static long ZEROMQExpireMessagePeriod=60000l;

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
	/**
	 * 345600000 ms is four days.
	 */
	public static long doTableRollup=345600000l;
	static String doTableRollupTableSpace="";
    static long tableMinWindowDuration;

    public static int testIPStart;
    public static int testIPEnd;
    public static int testIPSteps;
    public static int testFlowsStart;
    public static int testFlowsEnd;
    public static int testFlowsSteps;
    public static int testIPPosition;
    public static int testFlowsPosition;
	public static int duplicateCacheSize=90; // Number of thumbprints to cache for duplicate flow detection
    public static final boolean duplicateStoreForensics = true; // If the flow record is forensics record then save the summary and the forensics record
    public static final boolean duplicateIgnoreSummaries = false;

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
    public static boolean KAFKA_CONFIGURED;
    public static boolean KAFKA_RAWFLOW;


    public static boolean KINETICA_CONFIGURED;
	public static String KINETICA_URL="";
	public static String KINETICA_TABLENAME="netflow";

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
    public static boolean archiveEnabledNetflow;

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
    public boolean ZEROMQ_CONFIGURED = false;
	public static String EXPORT_CONFIG_SETTINGS="configsettings";
	public static String KAFKA_GROUP_ID_CONFIG="consumerGroup1";
	public static Integer KAFKA_MAX_NO_MESSAGE_FOUND_COUNT=100;
	public static String KAFKA_OFFSET_RESET_LATEST="latest";
	public static String KAFKA_OFFSET_RESET_EARLIER="earliest";
	public static Integer KAFKA_MAX_POLL_RECORDS=1;
	
	public static ConcurrentHashMap<String,CLoadedArchive> loadedArchives=new ConcurrentHashMap<String,CLoadedArchive>();

    public static long testEachDuration;
    static boolean testRunTest;
public CClusterManager clusterManager;

	public CDeviceManager deviceManager;
	public AwsBucketConfigService awsBucketConfigService;

	public CLLDPManager lldpManager;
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
	public static boolean doRiot;

	public String getZEROMQ_TOPIC_NAME() {
		return ZEROMQ_TOPIC_NAME;
	}

	public String getZEROMQ_BROKERS() {
		return ZEROMQ_BROKERS;
	}

	public String getAPEX_ID() {
		return APEX_ID;
	}

	public String getAPEX_ASSET_NAME() {
		return APEX_ASSET_NAME;
	}

	public String getAPEX_GIGASTOR_TRACE_ALLOWED() {
		return APEX_GIGASTOR_TRACE_ALLOWED;
	}

	public String getZEROMQ_TRUSTSTORE() {
		return ZEROMQ_TRUSTSTORE;
	}

	public String getZEROMQ_TRUSTSTOREPASS() {
		return ZEROMQ_TRUSTSTOREPASS;
	}

	public Integer getZEROMQ_MESSAGE_COUNT() {
		return ZEROMQ_MESSAGE_COUNT;
	}

	public boolean isZEROMQ_CONFIGURED() {
		return ZEROMQ_CONFIGURED;
	}

	public CZeromqEndpoint getZeromqEndpoint() {
		return zeromqEndpoint;
	}

	public CGigaContextManager getGigaContextManager() {
		return gigaContextManager;
	}

	public static boolean isGIGACONTEXT_CONFIGURED() {
		return GIGACONTEXT_CONFIGURED;
	}

	public static String getSystemTheme() {
		return theme;
	}

	// Returns the user's theme if it is a known light/dark theme, otherwise the system theme
	public static String getTheme(CUser user) {
		if (user != null) {
			if (user.settings.has("theme")) {
				if (!user.settings.getString("theme").toLowerCase().startsWith("light-theme")
						&& !user.settings.getString("theme").toLowerCase().startsWith("dark-theme")) {
					return theme;
				}
				return user.settings.getString("theme");
			}
		} else {
			log.debug("User is null, returning default theme "+theme);
		}
		return theme;
	}

	public String getArchiveLocation() {
		return archiveLocation;
	}

	public boolean getArchiveEnabledNetflow() {
		return archiveEnabledNetflow;
	}

	public static boolean isKAFKA_CONFIGURED() {
		return KAFKA_CONFIGURED;
	}

	public static boolean isKINETICA_CONFIGURED() {
		return KINETICA_CONFIGURED;
	}

	public boolean kafkaConfigured() {
		return KAFKA_CONFIGURED;
	}

	public boolean syslogConfigured() {
		return syslogForensicsServer != null;
	}

	public boolean serverDiscoveryConfigured() {
		return serverDiscoveryConfigured;
	}

	public ConcurrentHashMap<String,CLoadedArchive> getLoadedArchives() {
		return loadedArchives;
	}

	public boolean getDuplicateStoreForensics() {
		return true;
	}

	public boolean getDuplicateIgnoreSummaries() {
		return false;
	}

	public int getDuplicateCacheSize() {
		return duplicateCacheSize;
	}

	public static int getTestIPPosition() {
		return testIPPosition;
	}

	public static int getTestFlowsPosition() {
		return testFlowsPosition;
	}

	public static int getTestIPStart() {
		return testIPStart;
	}

	public static int getTestIPEnd() {
		return testIPEnd;
	}

	public static int getTestIPSteps() {
		return testIPSteps;
	}

	public static int getTestFlowsStart() {
		return testFlowsStart;
	}

	public static int getTestFlowsEnd() {
		return testFlowsEnd;
	}

	public static int getTestFlowsSteps() {
		return testFlowsSteps;
	}

	public static long getTestEachDuration() {
		return testEachDuration;
	}

	public Hashtable<String,HashSet<String>> getNestedGroupMembers() {
		return nestedGroupMembers;
	}

	public String tcpTestPorts = "22, 23, 80, 443, 3389, 1143, 21";
	public long tcpTestPortTimeout = 200L;
	public int tcpTestDeviceThreads = 4;
	public int devicethreads = 20;
	public int snmpinterfacelimit = 100;
	public int tcpTestPortThreads = 4;
	public ConcurrentHashMap<Integer,CIntegration> integrations = new ConcurrentHashMap<Integer,CIntegration>();

	public static CSummaryManager summaryManager=new CSummaryManager();

	public static int netflowThreadModder=5;
	public static int syslogThreadModder=3;
	public static CSyslogParsers[] syslogParsers;

	public static long websessionTimeout=1000*60*30l;

	public static ConcurrentHashMap<Integer,CDataAccess> dataAccessGroups=new ConcurrentHashMap<Integer,CDataAccess>();

	public static ConcurrentHashMap<String,CReportLinks> reportlinks=new ConcurrentHashMap<String,CReportLinks>();

	public static long getWebsessionTimeout() {
		return websessionTimeout;
	}

	public boolean reportingOnlyServer = false;
	public long searchPeriodWindow = 86400000L;
	public JSONObject currentCallHomeData = new JSONObject();
	public JSONObject currentCallHomeResponse = new JSONObject();
	public String callhomeErrors = "";

	public static CTrafficGroups masterTrafficGroups=new CTrafficGroups();
	public JSONObject testResults = new JSONObject();

	/**
	 * These three patterns use different syntaxes and can't be copied between each other
	 * unchanged; in the yyyy-MM-dd pattern MM is month and mm is minutes.
	 */
	public static String dateTimePickerDateFormat="dd/mm/yy";
	public static String timeformat="%Y-%m-%d %H:%M:%S";
	public static String timeformatParser="yyyy-MM-dd HH:mm:ss";
	
	public static String timezone="";
	static CFlowSec flowSec;

	static long allowedDeleteTime=100;
	public static CCustomerData customerData;

	public static JSONObject deviceHistogramSettings=new JSONObject();

	public static ConcurrentHashMap<String,ConcurrentHashMap<String,CHistogram>> histograms=new ConcurrentHashMap<String,ConcurrentHashMap<String,CHistogram>>();

	CSyslogSender syslogSender;

	

	public ConcurrentHashMap<String,ConcurrentHashMap<String,CHistogram>> getHistograms(){
		return histograms;
	}

	public JSONObject getTestResults() {

		return testResults;
	}

	public CTrafficGroups getCTrafficGroups() {

		return masterTrafficGroups;
	}

	public static String getDateTimePickerDateFormat() {

		return dateTimePickerDateFormat;
	}

	public String getTimeformat() {

		return timeformat;
	}
	public String getTimezone() {

		return timezone;
	}

	public String getCallhomeErrors() {

		return callhomeErrors;
	}


	public JSONObject getCurrentCallHomeResponse() {
		return currentCallHomeResponse;
	}

	public JSONObject getCurrentCallHomeData() {
		return currentCallHomeData;
	}

	public boolean isReportingOnlyServer() {

		return reportingOnlyServer;
	}


	public CDeviceManager getDeviceManager() {

		return deviceManager;
	}
	
	
	public AwsBucketConfigService getAwsS3ConfigService() {
		return awsBucketConfigService;
	}
	
	 
	public static List<GfAwsRegion> getGfAwsRegions(){
		return AwsUtils.getGfAwsRegions();
	}

	public static List<AwsBucketStatistic> getAwsBucketStats(){
		return AwsUtils.getAwsBucketStatistics();
	}
	public static int getAwsBucketStatsSize() {
		return AwsUtils.statisticsSize();
	}

	public static List<CExportItem> getExportItems(){
		return CExportItems.getExportItems();
	}

	public static String getDirectFilter(String raw) {

		if (raw.matches(".*fwevent[!]=\"\".*")) {
			log.warn("processing direct filter");

		} else{
			log.warn("Not processing direct filter");
		}

		return raw;
	}


	// Returns the provisioned LDAP group matching one of the given memberships, directly or through nested groups
	private String isGroupMember(JSONArray membersof) {
		log.debug(membersof);
		for (int i=0;i<membersof.length();i++) {
			if (CCustomerData.ros.ldapGroups.containsKey(membersof.getString(i))) {
				return(membersof.getString(i));
			}
		}


		String [] ldapgroupids = CCustomerData.ros.ldapGroups.keySet().toArray(new String[CCustomerData.ros.ldapGroups.keySet().size()]);

		for (String key : nestedGroupMembers.keySet().toArray(new String[nestedGroupMembers.keySet().size()])) {
			HashSet<String>h = nestedGroupMembers.get(key);

			for (int i=0;i<membersof.length();i++) {
				try {
					if (h.contains(membersof.getString(i))) {
						for (String s:ldapgroupids) {
							if (h.contains(s)) {
								log.debug("\t\t\t\tNested LDAP Found ldapgroupids of:"+s+" members of:"+membersof.getString(i));
								return(s);
							}	
						}
					}

				} catch (Exception e) {
					log.warn(e,e.fillInStackTrace());
				}
			}
		}
		return null;
	}




	public CUser getLocalUser(String email, String password) {

		return getLocalUser(email,  password, 0);
	}

	public CUser getLocalUser(String email, String password, int count) {
		log.debug("getLocalUser "+email.toLowerCase()+" countL"+count);


		Vector<Object[]> v = CCustomerData.ros.databaseManager.getVectorFromDBprepared("select name,email,password,salt,settings,status,dagid from users where email=?",new Object[] {email});



		CUser thisUser=null;
		if (!v.isEmpty()) {
			log.warn( "Login !v.isEmpty()");		
			for (Object[] o:v) {
				// o[0] is name
				//o[1] is email
				//o[2] is password
				//o[3] is salt
				//o[4] is settings
				//o[5] is status
				//o[6] is dagid
				if (((Number)o[5]).intValue() == 1) {
					if (CPasswordHasher.checkSaltedPassword(password, (String)o[3], (String)o[2])) {
						log.debug("thisUser == null "+email.toLowerCase()+" password good");
						thisUser = CCustomerData.ros.addUser(
								(String)o[1]
										, (String)o[0]
												, (String)o[2]
														, (String)o[3]
																, new JSONObject((String)o[4])
																, ((Number)o[5]).intValue()
																, ((Number)o[6]).intValue());
					} else {
						log.debug("thisUser == null "+email.toLowerCase()+" password failed");
					}
				} else if (((Number)o[5]).intValue() == 2) {	
					log.warn("Authenticating with LDAP:"+(String)o[0]+" "+(String)o[1]);
					if (CCustomerData.ros.ldapServer != null) {			
						JSONObject jso = CCustomerData.ros.ldapServer.authenticateUser(email, password);
						if (jso.has("Exception")) {
							log.warn("Login Failure for "+email+" Exception "+jso);
						} else if (!jso.getJSONObject("data").has(LDAPUserGroupMemberField)) {
							log.warn("Login Failure for "+email+" members null "+jso);
						} else {
							thisUser = CCustomerData.ros.addUser(
									(String)o[1]
											, (String)o[0]
													, (String)o[2]
															, (String)o[3]
																	, new JSONObject((String)o[4])
																	, ((Number)o[5]).intValue()
																	, ((Number)o[6]).intValue());
						}
					}
				}	
			}

		} else {

			log.warn("Login v.isEmpty()");
			JSONObject jso = CCustomerData.ros.ldapServer.authenticateUser(email, password);
			if (jso.has("Exception")) {
				log.warn("Login Failure for "+email+" Exception "+jso);
			} else if (!jso.getJSONObject("data").has(LDAPUserGroupMemberField)) {
				log.warn("Login Failure for "+email+" members null "+jso);
			} else {				

				try {
					String group = null;

					if (jso.getJSONObject("data").get(LDAPUserGroupMemberField) instanceof JSONArray) {

						log.debug("Got JSONArray:"+jso.getJSONObject("data").getJSONArray(LDAPUserGroupMemberField));
						group=isGroupMember(jso.getJSONObject("data").getJSONArray(LDAPUserGroupMemberField));
					} else if (jso.getJSONObject("data").get(LDAPUserGroupMemberField) instanceof JSONString ||
							jso.getJSONObject("data").get(LDAPUserGroupMemberField) instanceof String) {
						log.debug("Got JSONString:"+jso.getJSONObject("data").getString(LDAPUserGroupMemberField));

						if (CCustomerData.ros.ldapGroups.containsKey(jso.getJSONObject("data").getString(LDAPUserGroupMemberField))) {
							group = jso.getJSONObject("data").getString(LDAPUserGroupMemberField);
						}

					} else {
						log.debug("Got unknown JSON:"+jso.getJSONObject("data").get(LDAPUserGroupMemberField).getClass().toString());
					}		

					if (group!=null) {
						log.debug("Got group:"+group+" from:"+jso);


						int dagid=1;
						if (CCustomerData.ros.ldapGroups.get(group).has("dagid")) {
							dagid = CCustomerData.ros.ldapGroups.get(group).getInt("dagid");
						}
						log.debug("addUser"+email);
						thisUser = CCustomerData.ros.addUser(email
								, email
										, CROSUtils.toHex(CROSUtils.pbkdf2(password.toCharArray(), email.getBytes(), 100, 24))
												, email
														, CCustomerData.ros.ldapGroups.get(group)
														, 3
														, dagid);
						getUserThemeLDAP(thisUser);
					} else {
						Enumeration<String> e = CCustomerData.ros.ldapGroups.keys();
						while (e.hasMoreElements()) {
							log.warn(e.nextElement());
						}
						log.warn("Auth ok but not a member of a provisioned group");

					}
				} catch (Exception e) {
					log.warn(e,e.fillInStackTrace());
					log.debug(jso.getJSONObject("data").get(LDAPUserGroupMemberField));
				}
			}
			if (thisUser == null && CCustomerData.ros.ldapServer != null && CCustomerData.ros.ldapServer.domain.length() > 0) {
				log.debug("Got ldap auto domain:"+CCustomerData.ros.ldapServer.domain+"\\"+email);
				try {
					jso = CCustomerData.ros.ldapServer.authenticateUser(CCustomerData.ros.ldapServer.domain+"\\"+email, password);
					String group = null;
					if (jso.has("data")) {
						if (jso.getJSONObject("data").get(LDAPUserGroupMemberField) instanceof JSONArray) {

							log.debug("Got JSONArray:"+jso.getJSONObject("data").getJSONArray(LDAPUserGroupMemberField));
							group=isGroupMember(jso.getJSONObject("data").getJSONArray(LDAPUserGroupMemberField));
						} else if (jso.getJSONObject("data").get(LDAPUserGroupMemberField) instanceof JSONString ||
								jso.getJSONObject("data").get(LDAPUserGroupMemberField) instanceof String) {
							log.debug("Got JSONString:"+jso.getJSONObject("data").getString(LDAPUserGroupMemberField));

							if (CCustomerData.ros.ldapGroups.containsKey(jso.getJSONObject("data").getString(LDAPUserGroupMemberField))) {
								group = jso.getJSONObject("data").getString(LDAPUserGroupMemberField);
							}

						} else {
							log.debug("Got unknown JSON:"+jso.getJSONObject("data").get(LDAPUserGroupMemberField).getClass().toString());
						}		
					} else {
						log.debug("Got no jso data:");
					}
					if (group!=null) {
						log.debug("Got group:"+group+" from:"+jso);

						int dagid=1;
						if (CCustomerData.ros.ldapGroups.get(group).has("dagid")) {
							dagid = CCustomerData.ros.ldapGroups.get(group).getInt("dagid");
						}
						thisUser = CCustomerData.ros.addUser(CCustomerData.ros.ldapServer.domain+"\\"+email
								, CCustomerData.ros.ldapServer.domain+"\\"+email
										, CCustomerData.ros.ldapServer.domain+"\\"+email
												, CCustomerData.ros.ldapServer.domain+"\\"+email
														, CCustomerData.ros.ldapGroups.get(group)
														, 3
														, dagid);
					} else {
						Enumeration<String> e = CCustomerData.ros.ldapGroups.keys();
						while (e.hasMoreElements()) {
							log.warn(e.nextElement());
						}
						log.warn("Auth ok but not a member of a provisioned group");

					}	
				} catch (Exception e) {
					log.warn(e,e.fillInStackTrace());
					log.debug(jso);
				}
			}
		}
		if (thisUser!=null) {
			thisUser.setup();
		} else {
			CCustomerData.ros.userHash.remove(email.toLowerCase());
			if (count==0) {
				thisUser = getLocalUser(email, password,1);
			}
		}	
		return thisUser;
	}




	public CUser getUserBasicAuth(HttpServletRequest request){
		String credentials = request.getHeader(HttpHeader.AUTHORIZATION.asString());
		if (credentials != null) {
			try {
				credentials = credentials.substring(credentials.indexOf(' ') + 1);
				credentials = B64Code.decode(credentials, "iso-8859-1");
				int i = credentials.indexOf(':');
				String username = credentials.substring(0, i);
				String password = credentials.substring(i + 1);
				CUser thisUser = null;

				//	Assume it's nciims

				if (!nciims.isEmpty()) {
					thisUser = CCustomerData.ros.nciimsmanager.login(username,password);
				}

				// Check if it's local

				if (thisUser == null) {
					thisUser = getLocalUser(username.toLowerCase(),password);
				}

				if (thisUser == null) {


					return null;
				} else {
					log.debug("Found "+username.toLowerCase());
				}

				return thisUser;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		}
		// not authenticated
		if (log.isDebugEnabled()) {
			log.debug("Credentials null");
		}
		return null;
	}


	public CUser getUser(String email, String password) {		
		log.debug("getUser "+email.toLowerCase());
		CUser thisUser = CCustomerData.ros.getUser(email);

		// Force a 1 hour expire/reauth

		if (thisUser!=null && System.currentTimeMillis() - thisUser.lastAuthenticated > 1000*60*60) {

			thisUser = null;
			log.debug("thisUser lastAuthenticated  > 1 hour");
			CCustomerData.ros.userHash.remove(email.toLowerCase());

		}


		if (thisUser!=null) {

			try {

				if (CPasswordHasher.checkSaltedPassword(password, thisUser.salt, thisUser.password)) {
					log.debug("thisUser == null "+email.toLowerCase()+" password good");
				} else {
					log.debug("thisUser == null "+email.toLowerCase()+" password failed");
					CCustomerData.ros.userHash.remove(email.toLowerCase());
					thisUser = getLocalUser(email.toLowerCase(),password);
					if (thisUser == null) {
						return null;
					}	
					log.debug("thisUser !== null second check");
				}

			} catch (Exception e) {

			}
		} 


		if (thisUser == null) {
			log.debug("thisUser == null "+email.toLowerCase());
			try {

				if (!nciims.isEmpty()) {
					thisUser = CCustomerData.ros.nciimsmanager.login(email,password);
				}

				// if still null, try local database

				if (thisUser == null) {
					thisUser = getLocalUser(email.toLowerCase(),password);
				}
			} catch (Exception e) {
				log.warn(e,e.fillInStackTrace());
			}

		} 

		if (thisUser!=null) {	
			thisUser.lastAuthenticated = System.currentTimeMillis();
		}
		return thisUser;
	}	


	public CUser getUser(String email) {	
		if (CCustomerData.ros.userHash==null) {
			return null;
		}		
		return CCustomerData.ros.userHash.get(email.toLowerCase());
	}	





	public CUser getUserOTP(String email, String otp,String ip) {		
		log.debug("getUserOTP "+email.toLowerCase());
		CUser thisUser = null;



			if (thisUser == null) {
				log.debug("thisUser == null "+email.toLowerCase());
				try {
					// try local database

					thisUser = getLocalUserOTP(email.toLowerCase(),ip,otp);		
				} catch (Exception e) {
					log.warn(e,e.fillInStackTrace());
				}

			} 


		
		return thisUser;
	}	


	public CUser getLocalUserOTP(String email, String ip, String otp) {
		
		log.debug("getLocalUserOTP "+email.toLowerCase());


		Vector<Object[]> v = CCustomerData.ros.databaseManager.getVectorFromDBprepared("select name,email,password,salt,settings,status,dagid from users where email=?",new Object[] {email});


		CUser thisUser=null;
		if (!v.isEmpty()) {
			log.warn( "Login !v.isEmpty()");		
			for (Object[] o:v) {
				if (CROSUtils.getShaTimed(otp, CCustomerData.ros.clusterManager.clusterInfo.getString("Shared Secret"), email, ip, 10*60*1000L, 60*1000L)) {
					thisUser = CCustomerData.ros.addUser(
							(String)o[1]
									, (String)o[0]
											, (String)o[2]
													, (String)o[3]
															, new JSONObject((String)o[4])
															, ((Number)o[5]).intValue()
															, ((Number)o[6]).intValue());
					
				} else {
					log.warn("Shared secret failed for "+email+" "+ip);
				}
			}
		} 

		if (thisUser!=null) {
			thisUser.setup();
		}
		return thisUser;
	}

	
	public ConcurrentHashMap<String,CReportLinks> getReportlinks(){
		return reportlinks;
	}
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

	public static final HashSet<String> isAllowedKeyword=new HashSet<String>();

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
	
	public static final ConcurrentHashMap<Integer,String> postureToString=new ConcurrentHashMap<Integer,String>();
    public CSynMonitor synMonitor;
	
	public static int ipAddressThreshold=10;
	public static int portCountThreshold=5;
	public static int allowedSynnersSrc=100;
	public static int allowedSynnersDst=100;

    public CLDAPserver ldapServer = null;

    public CLDAPserver getLDAPServer() {
        return ldapServer;
    }

    public CSynMonitor getSynMonitor() {
        return synMonitor;
    }
	/**
	 * The leading 1000l makes the whole product long: 14,400,000 ms, four hours.
	 */
	public static long eventsWindow=1000l*60*60*4;

    /**
     * @return the collectionEntryTypes
     */
    public static String[] getCollectionEntryTypes() {
        return collectionEntryTypes;
    }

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
    public final HashMap<String, String> defaultStorageArgs = new HashMap();

    public HashMap<String, String> getDefaultStorageArgs() {
        return defaultStorageArgs;
    }
    public Hashtable<String, CUser> userHash = new Hashtable();

    public Hashtable<Integer, CPortalUser> portalusers = new Hashtable();
    public CSyslogDataParser syslogDataParser;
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
        // A service manager's stop (SIGTERM) and System.exit both stop the receivers this way.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> INSTANCE.shutdown2(0), "ROS-Shutdown"));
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

    /**
     * Registers a stat under a unique name and returns the stored instance. Later calls with the
     * same name return the first instance. If the periods or capacity differ, the statnames row is
     * updated, but the in-memory object keeps its original settings.
     */
    public final CStatDatapoints addStat(String name, String type, long checkperiod, long storeperiod, long storeage, int capacity, boolean save) {
        this.log.warn("CStatDatapoints addStat:"+name+" "+type);
        if (!stats.containsKey(name)) {
            this.log.warn("CStatDatapoints addStat:"+name+" "+type);
            CStatDatapoints temp = new CStatDatapoints(this, name, type, capacity, checkperiod, storeperiod, storeage, save);

            try {
                // Failures while checking or inserting the lookup rows are only logged at debug
                // level, so the stat is still registered in memory.
                if (databaseManager.getLongFromDB("select count(*)::bigint from statnames where statname=?", new Object[]{name}, 0l) == 0l) {
                    // The row id is name.hashCode(), and the update below looks rows up by the
                    // same id.
                    databaseManager.executePrepared("insert into statnames (statname,id,checkperiod,storeage,capacity) values (?,?,?,?,?)", new Object[]{name, name.hashCode(), checkperiod, storeage, capacity}, true);
                }
            } catch (Exception e) {
                this.log.debug(e);
            }
            try {
                if (databaseManager.getLongFromDB("select count(*)::bigint from stattypes where stattype=?", new Object[]{type}, 0l) == 0l) {
                    // The id is type.hashCode(), and the title and axis codes start out empty.
                    databaseManager.executePrepared("insert into stattypes (stattype,id,titlecode ,  yaxislabelcode ,  yaxistranslatecode) values (?,?,?,?,?)", new Object[]{type, type.hashCode(), "", "", ""}, true);
                }
            } catch (Exception e) {
                this.log.debug(e);
            }
            stats.put(name, temp);
            return temp;
        } else {
            CStatDatapoints temp = stats.get(name);

            if (temp.checkperiod != checkperiod || temp.storeperiod != storeperiod || temp.capacity != capacity || temp.storeage != storeage) {
                databaseManager.executePrepared("update  statnames set checkperiod=?,storeperiod=?,capacity=?,storeage=? where id=?", new Object[]{checkperiod, storeperiod, capacity, storeage, name.hashCode()}, true);
            }
            return temp;
        }
    }

    public void addRunningParam(String key, String value) {
        // This overload uses loading=false, so a changed value is also persisted to serverparams.
        addRunningParam(key, value, false);
    }

    /**
     * Returns the first user whose matches() accepts the address and user value, or null if none
     * does. Hashtable iteration order is unspecified, so when several users match, the one
     * returned is not fixed.
     */
    CPortalUser getPortalUser(String ipAddress, String uservalue) {
        Enumeration<CPortalUser> en = portalusers.elements();
        while (en.hasMoreElements()) {
            CPortalUser pn = en.nextElement();
            if (pn.matches(ipAddress, uservalue)) {
                return pn;
            }
        }
        return null;
    }

    /**
     * Hashtable rejects null values, so a key that is present always yields a non-null string.
     */
    public String getRunningArg(String key, String adefault) {
        if (runningargs.containsKey(key)) {
            return runningargs.get(key);
        } else {
            return adefault;
        }
    }

    public String getServerID() {
        return getRunningArg("serverid", "");
    }

    public String getKeystoreLocation() {
        // The default path is built from resourceLocation. With the default "resources" and a '/'
        // separator, it becomes resources/prepos/roskeystore.jks. If resourceLocation is unset,
        // the path starts with "null".
        return getRunningArg("keyStoreLocation", runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks");
    }

    public String getKeystorePassword() {
        return getRunningArg("keyStorePassword", "<keystore-password>");
    }

    public String getOldestRealtime() {
        return CROSUtils.getDate(CDatabaseManager.oldestrealtime);
    }

    public String getSyslogTLSKeystoreLocation() {
        return runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "syslogtcptlsKeyStore";
    }

    public String getSysLogTLSKeystorePassword() {
        return "<syslog-keystore-password>";
    }

    /**
     * This only fills the defaults map with string values, in the same form as runningargs.
     * Nothing here is applied to the live fields. Durations are in milliseconds: 8640000000 is 100
     * days and 17280000000 is 200 days.
     */
    private void intDefaultStorageMap(){
        defaultStorageArgs.put("monitorDiskEnabled", String.valueOf(true));
        defaultStorageArgs.put("monitorDiskDrive", "");
        defaultStorageArgs.put("monitorDiskSpace", String.valueOf(20));
        defaultStorageArgs.put("deviceDiskSpace",String.valueOf(50));
        defaultStorageArgs.put("deviceDiskSpaceDuration", String.valueOf(2));
        defaultStorageArgs.put("deviceDiskSpaceDurationMax", String.valueOf(30));
        defaultStorageArgs.put("ipDiskSpaceDuration",String.valueOf(21));
        defaultStorageArgs.put("namedTablePartitions", String.valueOf(3));
        defaultStorageArgs.put("forensicsCacheSize", String.valueOf(10000));
        defaultStorageArgs.put("forensicsCacheAge", String.valueOf(10000));
        defaultStorageArgs.put("allowedSavedTableSize", String.valueOf(40000));
        defaultStorageArgs.put("forensicsIndexs", String.valueOf(""));
        defaultStorageArgs.put("doTableRollup", String.valueOf(4));
        defaultStorageArgs.put("doTableRollupSpace", String.valueOf(""));
        defaultStorageArgs.put("tableMinWindowDuration", String.valueOf(0));
        defaultStorageArgs.put("eventstorageduration", String.valueOf(8640000000l));
        defaultStorageArgs.put("arpstorageduration",  String.valueOf(8640000000l));
        defaultStorageArgs.put("camstorageduration", String.valueOf(8640000000l));
        defaultStorageArgs.put("summaryeventsstorageduration", String.valueOf(17280000000l));
        defaultStorageArgs.put("summaryinterfacesstorageduration", String.valueOf(17280000000l));
        defaultStorageArgs.put("dbcursorsize" , String.valueOf(5000));
        defaultStorageArgs.put("allowUnlogged",String.valueOf(true));
        defaultStorageArgs.put("autoTunePostgresEnabled" ,String.valueOf(true));
        defaultStorageArgs.put("archiveLocation",String.valueOf(""));
        defaultStorageArgs.put("archiveEnabledNetflow",String.valueOf(false));
        defaultStorageArgs.put("syslogParserBufferPoolSize",String.valueOf(5));
        defaultStorageArgs.put("syslogParserBufferEntries", String.valueOf(100000));

    }

    public JSONObject getFeatureFlags() {
        return FeatureFlags.featureFlags;
    }

    /**
     * Applies one setting. The key-specific side effects and the write to serverparams run only
     * when the key is new or its value differs from the stored one, so repeating a value costs
     * nothing. With loading=true the value is applied in memory but never written back to
     * serverparams.
     */
    public void addRunningParam(String key, String value, boolean loading) {
        // keep passwords out of the log output
        String logValue = key.toLowerCase().contains("pass") ? "****" : value;
        log.warn("addRunningParam " + key + " " + logValue + " " + loading);
        // Feature flags are forwarded on every call, even when the value is unchanged. The "ff_"
        // prefix is removed first, so "ff_x" registers flag "x".
        if (key.startsWith("ff_")) {
            FeatureFlags.add(key.substring(3), value);
        }
        if (!runningargs.containsKey(key) || !runningargs.get(key).equals(value)) {
            runningargs.put(key, value);

            if (key.equals("monitorDiskEnabled")) {
                monitorDiskEnabled = Boolean.parseBoolean(value);
            } else if (key.equals("monitorDiskDrive")) {
                log.debug("addRunningParam " + key + " " + logValue + " " + loading);
                monitorDiskDrive = value;
            } else if (key.startsWith("csp-")) {
                setCSP(key.substring(4), value);
                updateCSP();
            } else if (key.equals("nciims")) {
                setnciims(value);
            } else if (key.equals("autoTunePostgresEnabled")) {
                autoTunePostgresEnabled = Boolean.parseBoolean(value);
                databaseManager.updatePostgresSettings();
            }else if (key.equals("dscpSummariesEnabled")){
                dscpSummariesEnabled = Boolean.parseBoolean(value);
                dscpSummariesEnabled = true;
            }else if (key.equals("syslogParserBufferEntries")){
                syslogParserBufferEntries = Integer.parseInt(value);
            }else if (key.equals("syslogParserBufferPoolSize")){
                syslogParserBufferPoolSize = Integer.parseInt(value);
            } else if (key.equals("allowUnlogged")) {
                allowUnlogged = Boolean.parseBoolean(value);
            }  else if (key.equals("archiveLocation")){
                archiveLocation = value;
                setupArchivingLocation(value);
            }  else if (key.equals("archiveEnabledNetflow")){
                 archiveEnabledNetflow = Boolean.parseBoolean(value);
            }else if (key.equals("monitorDiskSpace")) {
                monitorDiskSpace = Integer.parseInt(value);
            } else if (key.equals("deviceDiskSpace")) {
                deviceDiskSpace = Integer.parseInt(value);
            } else if (key.equals("doTableRollup")){
                // The setting is given in days and stored in milliseconds. For example, the
                // default 4 becomes 4*1000*60*60*24 = 345,600,000. Long.parseLong makes the
                // product a long, so it does not overflow as an int would.
                doTableRollup = Long.parseLong(value)*1000*60*60*24;
            }  else if (key.equals("doTableRollupTableSpace")){
                // The trimmed path is inlined into the SQL string, so each single quote is doubled
                // to keep it inside the literal. The folder is created before the tablespace
                // statement runs, and an empty value does neither.
                doTableRollupTableSpace = value.trim();
                if (!doTableRollupTableSpace.isEmpty()){
                    CROSUtils.createFolders("netflowhistoric tablespace",doTableRollupTableSpace);
                    databaseManager.executePrepared("create tablespace netflowhistoric location '" + doTableRollupTableSpace.replace("'", "''")+"';" ,null);
                }
            } else
            if (key.equals("deviceDiskSpaceDuration")) {
                deviceDiskSpaceDuration = Integer.parseInt(value);
            } else if (key.equals("tableMinWindowDuration")){
                tableMinWindowDuration = Long.parseLong(value);
            } else if (key.equals("deviceDiskSpaceDurationMax")) {
                deviceDiskSpaceDurationMax = Integer.parseInt(value);
            } else if (key.equals("ipDiskSpaceDuration")) {
                ipDiskSpaceDuration = Integer.parseInt(value);
            } else if (key.equals("namedTablePartitions")) {
                CDatabaseManager.namedTablePartitions = Integer.parseInt(value);
                // Values above 12 are capped at 12. Smaller values are kept as parsed.
                if (CDatabaseManager.namedTablePartitions > 12) {
                    CDatabaseManager.namedTablePartitions = 12;
                }
            } else if (key.equals("eventstorageduration")) {
                // The duration is in milliseconds, and events older than now minus the duration
                // are deleted right away. For example, the default 8,640,000,000 ms is 100 days.
                CDatabaseManager.allowedOldestEvents = Long.parseLong(value);
                // The purges in these branches are skipped while databaseManager is still unset.
                // The new duration is still kept in the static field.
                if (databaseManager != null)
                    databaseManager.deleteOldEvents(System.currentTimeMillis() - CDatabaseManager.allowedOldestEvents);

            } else if (key.equals("arpstorageduration")) {
                CDatabaseManager.arpstorageduration = Long.parseLong(value);
                if (databaseManager != null)
                    databaseManager.deleteOldarpstorageduration();
            } else if (key.equals("camstorageduration")) {
                CDatabaseManager.camstorageduration = Long.parseLong(value);
                if (databaseManager != null)
                    databaseManager.deleteOldcamstorageduration();
            } else if (key.equals("summaryeventsstorageduration")) {
                CDatabaseManager.summaryeventsstorageduration = Long.parseLong(value);
                if (databaseManager != null)
                    databaseManager.deleteOldsummaryeventsstorageduration();
            } else if (key.equals("dbcursorsize")){
                cursorSize = Integer.parseInt(value);
            } else if (key.equals("summaryinterfacesstorageduration")) {
                // This one duration drives two purges: regular interface summaries and their DSCP
                // variant. The default 17,280,000,000 ms is 200 days.
                CDatabaseManager.summaryinterfacesstorageduration = Long.parseLong(value);
                if (databaseManager != null) {
                    databaseManager.deleteOldsummaryinterfacesstorageduration();
                    databaseManager.deleteOldsummaryinterfacesDSCPstorageduration();
                }
            } else if (key.equals("forensicsCacheSize")) {
                CDatabaseManager.allowedCacheSize = Integer.parseInt(value);
            } else if (key.equals("forensicsCacheAge")) {
                CDatabaseManager.allowedCacheAge = Integer.parseInt(value);
            } else if (key.equals("allowedSavedTableSize")) {
                CDatabaseManager.allowedSavedTableSize = Integer.parseInt(value);
            } else if (key.equals("license")) {
                license.update(value, loading);
            } else if (key.equals("deviceCleanupAge")) {
                CDatabaseManager.deviceCleanupAge = Integer.parseInt(value);
            } else if (key.equals("ldapServer")) {
                try {
                    // The value is decrypted using the serverid running arg and then parsed as
                    // JSON. A bad value is only logged and never thrown, and the raw string stays
                    // in runningargs.
                    this.addLDAPServer(new JSONObject(CROSUtils.decrypt(value, runningargs.get("serverid"))));
                } catch (Exception ex) {
                    log.warn(ex, ex.fillInStackTrace());
                }
            } else if (key.equals("flowsecduration")) {
                CDatabaseManager.flowsecduration = Long.parseLong(value);
            } else if (key.equals("forensicsIndexs")) {
                forensicsIndexs = value;
            }
            if (!loading) {
                log.debug("addRunningParam Setting " + key + " " + logValue + " " + loading);
                // The serverparams row is inserted if it is missing and updated otherwise, so each
                // key keeps a single row.
                if (databaseManager.getLongFromDB("select count(*)::bigint from serverparams where key=?", new Object[]{key}, 0l) == 0l) {
                    log.debug("addRunningParam Setting " + key + " " + logValue + " " + loading);
                    databaseManager.executePrepared("insert into serverparams (key,value) values(?,?)", new Object[]{key, value});
                } else {
                    log.debug("addRunningParam Setting " + key + " " + logValue + " " + loading);
                    databaseManager.executePrepared("update serverparams set value=? where key=?", new Object[]{value, key});
                }

            }
        }
        // This runs even when the value did not change, so setnciims is applied again on every
        // call for this key. When the value did change, it runs twice.
        if (key.equals("nciims")) {
            setnciims(value);
        }
        log.debug("addRunningParam done " + key + " " + logValue + " " + loading);
    }

    public JSONObject   getLocationJson(String address) {
        return geoipmanager.getLocationJSON(address);
    }

    public String getLocationString(BigInteger address) {
        return geoipmanager.getLocationString(address);
    }

    public CStressTester getStressTester() {
        return stressTester;
    }

    /**
     * The defaults map is filled first. Every default here is passed with loading=true, so nothing
     * is written to serverparams. Each call also replaces any differing value already present for
     * its key.
     */
    public final void init() {
        intDefaultStorageMap();
        addRunningParam("createindex", "false", true);
        addRunningParam("forensicsIndexs", "", true);
        addRunningParam("httpport", "7902", true);
        addRunningParam("httpsport", "8902", true);
        // The database name and port come from DEFAULT_POSTGRES_PORT, which is 26906 unless it is
        // reassigned before init runs.
        addRunningParam("connectionURL", "jdbc:postgresql://localhost:" + DEFAULT_POSTGRES_PORT + "/myipfix", true);
        addRunningParam("poolName", "pool1", true);
        addRunningParam("dbUser", "myipfix", true);
        addRunningParam("dbPass", "<db-password>", true);
        addRunningParam("dbDriver", "org.postgresql.Driver", true);
        addRunningParam("resourceLocation", "resources", true);
        addRunningParam("applicationName", "Observer ValleTia", true);
        addRunningParam("devicethreads", "10", true);
        addRunningParam("snmpinterfacelimit", "100", true);
        addRunningParam("dnsthreads", "10", true);
        addRunningParam("localtestthreads", "5", true);
        addRunningParam("loggingLevel", "WARN", true);
        addRunningParam("devicePollerThreads", "10", true);
        addRunningParam("dnsmaxcachesize", "500", true);
        addRunningParam("dnsmaxcacheage", "3600000", true);
        addRunningParam("doriot", "false", true);
        addRunningParam("homeworldserver", "http://licenser.example:80",true);
        addRunningParam("riotserver", "licenser.example:9092",true);
        addRunningParam("riotconsumer", "licenser.example:9092",true);
        addRunningParam("X-FRAME-OPTIONS", "SAMEORIGIN",true);
        addRunningParam("nciims", "",true);
        addRunningParam("Strict-Transport-Security","max-age=10368000",true);
        addRunningParam("deviceCleanupAge","0",true);
    }

    public CGeoIPManager getGeoipmanager() {
        return geoipmanager;
    }

    public CPermissionsManager getPermissionsManager() {
        return permissionsManager;
    }

    public long getInstalltime() {
        return installtime;
    }
    

    private void startup() {
        writeVersion();
        log.warn("startup startup");
        // insert(0, ...) puts the newest message first, so loadingMessages reads newest to oldest.
        loadingMessages.insert(0, CROSUtils.getDate() + ":Loading CSyslogSender<br>");
        syslogSender = new CSyslogSender(this);

        loadingMessages.insert(0, CROSUtils.getDate() + ":Loading Database Manager<br>");
        databaseManager = new CDatabaseManager(runningargs.get("connectionURL"), runningargs.get("poolName"), runningargs.get("dbUser"), runningargs.get("dbPass"), runningargs.get("dbDriver"), runningargs.get("resourceLocation"));
        databaseManager.ros = this;
        FeatureFlags.setup(this);

        log.warn("startup startup");
        loadingMessages.insert(0, CROSUtils.getDate() + ":Loading Prime Database<br>");
        // The pool is primed and initialised before its thread starts and before any serverparams
        // read below.
        databaseManager.prime();
        log.warn("startup databaseManager.init");
        databaseManager.init();

        log.warn("startup startup");
        log.warn(getServerInfo());
        log.warn("startup startup");

        clusterManager = new CClusterManager(this);

        loadingMessages.insert(0, CROSUtils.getDate() + ":Loading Interface Alerting Settings<br>");
        loadInterfaceAlertingSettings();

        log.warn("startup startup");

        // The L suffix keeps the last product in long: as int, 31 * 86,400,000 = 2,678,400,000
        // would overflow Integer.MAX_VALUE (2,147,483,647). As milliseconds these are one minute,
        // five minutes and 31 days.
        memoryStats = addStat("Memory", "memory", 60 * 1000, 300 * 1000, 31L * 24 * 60 * 60 * 1000, statsDataPoints, true);

        permissionsManager = new CPermissionsManager(this);
        lldpManager=new CLLDPManager(this);

        log.warn("startup startup");
        geoipmanager = new CGeoIPManager(this);

        log.warn("NCI I<S startup");
        nciimsmanager = new CNciims(this);
        

        log.warn("startup startup");
        // databaseManager is started as a thread only after prime and init have run.
        Thread t = new Thread(databaseManager);
        t.setName("databaseManager");
        t.start();
        try {
            // These defaults stay in place if the file is absent or unreadable, because the
            // IOException is swallowed. Keys present in the file replace them on load.
            defaultProps.put("BUILD", "1");
            defaultProps.put("DATE", CROSUtils.getDate(System.currentTimeMillis()));
            defaultProps.put("BUILD", "1");
            // If resourceLocation is not in runningargs, the path begins with "null" and the load
            // fails quietly.
            FileInputStream in = new FileInputStream(runningargs.get("resourceLocation") + File.separator + "webapps" + File.separator + "static" + File.separator + "version.properties");
            defaultProps.load(in);
            in.close();

            log.debug("defaultProps");
            log.debug(defaultProps);

        } catch (IOException ignored) {
        }

        log.warn("startup startup");
        autoTunePostgresEnabled = Boolean.parseBoolean(databaseManager.getStringFromDB("select value from serverparams where key='autoTunePostgresEnabled'", "true"));
        // A runningargs entry overrides the stored value, so it has to come after the database
        // read.
        if (runningargs.containsKey("autoTunePostgresEnabled"))
            autoTunePostgresEnabled = Boolean.parseBoolean(runningargs.get("autoTunePostgresEnabled"));

        dscpSummariesEnabled = Boolean.parseBoolean(databaseManager.getStringFromDB("select value from serverparams where key='dscpSummariesEnabled'", "false"));
        archiveEnabledNetflow = Boolean.parseBoolean(databaseManager.getStringFromDB("select value from serverparams where key='archiveEnabledNetflow'", "false"));
        archiveLocation = databaseManager.getStringFromDB("select value from serverparams where key='archiveLocation'", "");
        allowUnlogged = Boolean.parseBoolean(databaseManager.getStringFromDB("select value from serverparams where key='allowUnlogged'", "true"));

        // The field's current value, true, is passed as the string fallback.
        monitorDiskEnabled = Boolean.parseBoolean(databaseManager.getStringFromDB("select value from serverparams where key='monitorDiskEnabled'", "" + monitorDiskEnabled));
        monitorDiskDrive = databaseManager.getStringFromDB("select value from serverparams where key='monitorDiskDrive'", "");

        // Integer.parseInt throws NumberFormatException on a non-numeric stored value, and nothing
        // here catches it, so startup stops. The field initialisers above differ from these
        // fallbacks and apply only before this point.
        monitorDiskSpace = Integer.parseInt(databaseManager.getStringFromDB("select value from serverparams where key='monitorDiskSpace'", "20"));
        deviceDiskSpace = Integer.parseInt(databaseManager.getStringFromDB("select value from serverparams where key='deviceDiskSpace'", "50"));
        deviceDiskSpaceDuration = Integer.parseInt(databaseManager.getStringFromDB("select value from serverparams where key='deviceDiskSpaceDuration'", "2"));
        deviceDiskSpaceDurationMax = Integer.parseInt(databaseManager.getStringFromDB("select value from serverparams where key='deviceDiskSpaceDurationMax'", "30"));

        log.warn("startup startup");
        ipDiskSpaceDuration = Integer.parseInt(databaseManager.getStringFromDB("select value from serverparams where key='ipDiskSpaceDuration'", "21"));

        loadingMessages.insert(0, CROSUtils.getDate() + ":Update Postgres Settings<br>");
        databaseManager.updatePostgresSettings();

        log.warn("startup CReports");
        reports = new CReports(this);

        loadingMessages.insert(0, CROSUtils.getDate() + ":Loading Device Manager<br>");
        deviceManager = CDeviceManager.getInstance();
        deviceManager.init(this);

        log.warn("Version:" + defaultProps.getProperty("VERSION") + " Build:" + defaultProps.getProperty("BUILD") + " Created:" + defaultProps.getProperty("DATE"));
        loadingMessages.insert(0, CROSUtils.getDate() + ":Version:" + defaultProps.getProperty("VERSION") + " Build:" + defaultProps.getProperty("BUILD") + " Created:" + defaultProps.getProperty("DATE") + "<br>");


        log.warn("startup loadCustomers starting");
        loadingMessages.insert(0, CROSUtils.getDate() + ":Loading Customers<br>");
        databaseManager.loadCustomers();

        loadingMessages.insert(0, CROSUtils.getDate() + ":Loading Portal Users<br>");
        log.warn("startup loadPortalUsers");
        databaseManager.loadPortalUsers();
        databaseManager.loadLDAPGroups();
        if (ldapServer != null) {
            ldapServer.getNestedLDAPGroups();
        }
        databaseManager.loadLocalBlacklist();
        refreshAllBlacklists();
        databaseManager.loadGigastors();
        databaseManager.loadMultiServerBackends();

        log.warn("startup startup");
        loadingMessages.insert(0, CROSUtils.getDate() + ":Get Customerr<br>");
        // This must follow loadCustomers. The APEX settings and the serverName override below read
        // from this object.
        customerData = getCustomer(0);
        APEX_ID =customerData.getSettingSingle("zeromq_enabled_by_apexid", "");
        APEX_ASSET_NAME =customerData.getSettingSingle("zeromq_enabled_by_apexassetname", "");
        APEX_GIGASTOR_TRACE_ALLOWED = customerData.getSettingSingle("traceWithApexAllowed", "noapex");

        try {
            log.debug("Registering mbean");

            CValletiaStatus jmxExporterStats = new CValletiaStatus(this);

            MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
            // For CValletiaStatus in package ros this gives "ros:name=ros.CValletiaStatus".
            // Registering the same name twice throws, and the catch below only logs it, so startup
            // continues.
            ObjectName objectName = new ObjectName(String.format("%s:name=%s",
                    CValletiaStatus.class.getPackage().getName(),
                    CValletiaStatus.class.getName()));
            platformMBeanServer.registerMBean(jmxExporterStats, objectName);

            log.debug("Registering mbean done " + platformMBeanServer.getMBeanCount());
            log.debug("Registering mbean done " + platformMBeanServer.toString());
            log.debug("Registering mbean done " + platformMBeanServer.getDomains());

            for(String s : platformMBeanServer.getDomains())
                log.debug("Registering mbean done domain:" + s);

            // A null name and query match every registered MBean. The loop only writes debug
            // output.
            Set<ObjectInstance> instances = platformMBeanServer.queryMBeans(null, null);
            for (ObjectInstance instance : instances) {
                        objectName = instance.getObjectName();
                        log.debug("mbean " + objectName);
                        MBeanInfo info = platformMBeanServer.getMBeanInfo(objectName);
                        log.debug("mbean:" + info);
                        MBeanAttributeInfo[] attributes = info.getAttributes();

                        List<String> attrNames = new ArrayList<>();
                        List<Serializable> attrVals = new ArrayList<>();

                        for (MBeanAttributeInfo attr : attributes) {
                            log.debug("mbean MBeanAttributeInfo " + attr);
                        }
                    }

            log.debug("Registering mbean done " + platformMBeanServer.getMBeanCount());
                } catch (Exception ex) {
                    log.warn(ex,ex.fillInStackTrace());
                }


        // These overrides must stay after the serverparams reads above, so command-line arguments
        // win over stored values. serverName needs customerData, so it cannot move above the
        // getCustomer(0) call.
        if (runningargs.containsKey("monitorDiskEnabled")) monitorDiskEnabled = Boolean.parseBoolean(runningargs.get("monitorDiskEnabled"));
        if (runningargs.containsKey("monitorDiskDrive")) monitorDiskDrive = runningargs.get("monitorDiskDrive");
        if (runningargs.containsKey("serverName")) customerData.addSettingSingle("serverName", runningargs.get("serverName"), false);



        loadingMessages.insert(0, CROSUtils.getDate() + ":Loading Flowsec<br>");
        cleanupOldUI();
        flowSec = new CFlowSec(this);
        Thread fsThread = new Thread(flowSec);
        fsThread.setName("fsThread");
        fsThread.start();

        synMonitor=new CSynMonitor(this);
        log.warn("new CWebManager");
        webManager = new CWebManager(this);
        webManager.addController(new CControllerDefault(this));


        log.warn("startup new CDeviceManager");

        log.warn("startup deviceManager starting");
        loadingMessages.insert(0, CROSUtils.getDate() + ":Loading Devices<br>");
        Thread dm = new Thread(deviceManager);
        dm.setName("deviceManager");
        dm.start();

        log.warn("startup new CCollectionManager");

        loadingMessages.insert(0, CROSUtils.getDate() + ":Loading Collection Manager<br>");
        collectionManager = new CCollectionManager(this);
        collectionManager.init();

        Thread cm = new Thread(collectionManager);
        cm.setName("collectionManager");
        cm.start();

        log.warn("startup summaryManager starting");
        summaryManager.ros = this;
        dm = new Thread(summaryManager);
        dm.setName("summaryManager");
        dm.start();
        // the summaries go out over a websocket only to the server that the websocketserver arg names (ws://host:port/path)
        if (!runningargs.getOrDefault("websocketserver", "").isEmpty()) {
            websocketclient = new CWebSocketClient(this, runningargs.get("websocketserver"));
            Thread wc = new Thread(websocketclient);
            wc.setName("websocketclient");
            wc.start();
        }

        log.warn("startup CAuditManager starting");
        auditManager = new CAuditManager(this);
        Thread am = new Thread(auditManager);
        am.setName("auditManager");
        am.start();

        log.warn("startup deviceManager starting");


        log.warn("startup Call Home");
        loadingMessages.insert(0, CROSUtils.getDate() + ":Call Home<br>");
        databaseManager.callHome();

        // A reporting-only server skips ports and traffic groups. PENs, interface types and the
        // later steps still load.
        if (!reportingOnlyServer) {
            loadingMessages.insert(0, CROSUtils.getDate() + ":Loading Ports<br>");
            loadPorts();

            loadingMessages.insert(0, CROSUtils.getDate() + ":Loading loadTrafficGroups<br>");
            log.warn("startup loadTrafficGroups");
            loadTrafficGroups();
            log.warn("startup loadTrafficGroups Done");
        } else {
            loadingMessages.insert(0, CROSUtils.getDate() + ":Not Loading Ports On Reporting Server<br>");
        }

        loadingMessages.insert(0, CROSUtils.getDate() + ":Loading PENs<br>");
        log.warn("startup loadPens");
        loadPens();

        loadingMessages.insert(0, CROSUtils.getDate() + ":Loading Interface Types<br>");
        log.warn("startup loadInterfaceTypes");
        loadInterfaceTypes();

        loadingMessages.insert(0, CROSUtils.getDate() + ":Loading Syslogdata Parser<br>");
        log.warn("startup loadSyslogDataParser");
        loadSyslogDataParser();

        log.warn("startup loadIntegrations");
        loadingMessages.insert(0, CROSUtils.getDate() + ":Loading Integrations<br>");
        loadIntegrations();

        log.warn("startup CStressTester");
        // loading turns false before the stress tester, registry and cloud managers are built, so
        // those steps run with loading already cleared.
        loading = false;

        loadingMessages.insert(0, CROSUtils.getDate() + ":Loading Stress Tester<br>");
        stressTester = new CStressTester(this);

        log.warn("InitializableServicesRegistry::initialize");
        InitializableServicesRegistry.getInstance().initialize();

        log.warn("startup CAWSManager");
        awsmanager = new CCloudConnectionManager(this);
        awsmanager.setup();

        awsmanager.thread = new Thread(awsmanager);
        awsmanager.thread.setName("CCloudConnectionManager");
        awsmanager.thread.start();
        log.warn("startup CAWSManager done");

        log.warn("Starting up AWS S3 Config Service");
        awsBucketConfigService = AwsBucketConfigService.getInstance();
        log.warn("AWS S3 Config Service Started");

        log.warn("startup CAzureManager");
        azureManager = new CAzureManager(this);

        azureManager.thread = new Thread(azureManager);
        azureManager.thread.setName("CAzureManager");
        azureManager.thread.start();
        log.warn("startup CAzureManager done");

        log.warn("startup CGigaContextManager");
        gigaContextManager = new CGigaContextManager();
        // Stored compositor settings are applied only when init reports the feature as configured.
        // customerData must already be loaded.
        GIGACONTEXT_CONFIGURED = gigaContextManager.init(runningargs.get("resourceLocation"));
        if(GIGACONTEXT_CONFIGURED) {
            gigaContextManager.applyStoredCompositorSettings(customerData);
        }
        log.warn("startup CGigaContextManager done, configured=" + GIGACONTEXT_CONFIGURED);
    }

    /**
     * This runs before version.properties is loaded in startup, so it sees only what defaultProps
     * already holds. A missing VERSION throws here and is only logged.
     */
    private void writeVersion() {
        try {
            Files.write(Paths.get("version.txt"), defaultProps.getProperty("VERSION").getBytes(StandardCharsets.UTF_8));
        }catch (Exception e) {
            log.warn(e,e.fillInStackTrace());
        }
    }

    /**
     * With org.json, putting a null value removes the key, so "version" is left out when VERSION
     * is unset.
     */
    private void getMetadata(JSONObject response) {

        JSONObject jso= new JSONObject();
        jso.put("version",defaultProps.getProperty("VERSION"));
        log.debug(jso);
        response.put("Metadata",jso);

    }

    public CCloudConnectionManager getAwsmanager() {
        return awsmanager;
    }

    public CNciims getNciimsmanager() {
        return nciimsmanager;
    }

    public CReports getReports() {
        return reports;
    }

    public CSyslogSender getSyslogSender() {
        return syslogSender;
    }

    /**
     * The call argument is only logged. The process always exits with status 0, and its shutdown
     * hook (set in main) runs shutdown2(0).
     */
    public static void shutdown(int call) {
        log.warn("doing shutdown:"+call);
        System.exit(0);
    }

    /**
     * Every registered server is stopped before the GigaContext manager. The null check covers a
     * shutdown that arrives before startup has created that manager.
     */
    public void shutdown2(int code) {
        log.warn("doing shutdown2:"+code);
        for (Map.Entry<String, CServerBase> e : servers.entrySet()) {
            CServerBase value = e.getValue();
            value.stop();
        }
        if(gigaContextManager != null) {
            gigaContextManager.shutdown();
        }
    }

    private static String exportSettingsFile(String name) throws IOException {
        String fname = ROS.EXPORT_CONFIG_SETTINGS + File.separator + name;
        Path base = Paths.get(ROS.EXPORT_CONFIG_SETTINGS + File.separator).toAbsolutePath().normalize();
        Path target = Paths.get(fname).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return fname;
    }



    /**
     * @param p : A print writer to print the result to
     * @param request: The REST request that was processed that created this
     * @param thisUser : The user who made the request
     * @param tw: The timewindow for which the request was run
     * @param Params: A table containing the parameters for the request
     * @param srrequest : the original servlet request
     */

    void processJSONAPI(PrintWriter p,JSONObject request,CUser thisUser,CTimeWindow tw,Hashtable<String,Object> Params,HttpServletRequest srrequest){
        String requestSource = srrequest.getRemoteAddr(); // the client's IP address identifies the source of the request

        JSONArray paramsRequest = CROSUtils.getParamsRequest(Params);
        if (CROSUtils.allowedParam(paramsRequest.toString())) {
           log.debug("paramsRequest:" + paramsRequest.toString());
           log.debug("request:" + request.toString());
        }
        String type="";
        if (request.has("savetype"))
            type=request.getString("savetype");
        else
            if (request.has("type") && request.getString("type").equals("v2")){
                try {
                    CRestAPIV2.process(p, request, thisUser, tw);
                    return;
                } catch (Exception ex) {
                    java.util.logging.Logger.getLogger(CDNSCacheEntry.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                    throw new UnsupportedOperationException(ex.fillInStackTrace());
                }
            }
            else
            if (request.has("type"))
                type = request.getString("type");

        // A user event is recorded for every REST command except DNS lookups.
        if (!type.equals("dns")) {
            CCustomerData.ros_2.databaseManager.addUserEvent(thisUser, requestSource, "Report", type, paramsRequest.toString());
        }

        log.debug("type:" + type);

        if (type.equals("devices")) {
            deviceManager.processAPIGet(p, request, thisUser);
        } else if (type.equals("usersettings")) {
            getUserSettings(p, request, thisUser);
        } else if (type.equals("zeromq")) {
            if (CCustomerData.ros_2.zeromqEndpoint != null) {
                CCustomerData.ros_2.zeromqEndpoint.getJSON(p, request, thisUser);
            }
        } else if (type.equals("gigacontext")) {
            if (CCustomerData.ros_2.gigaContextManager != null) {
                p.print(CCustomerData.ros_2.gigaContextManager.getMetricsJSON().toString());
            } else {
                p.print(new JSONObject().put("initialized", false).toString());
            }
        } else if (type.equals("gigacontext_storage")) {
            // Return storage stats from BOTH GigaContext (Parquet) and legacy Postgres (netflowrt_)
            JSONObject storageResp = new JSONObject();
            long oneHourAgo = System.currentTimeMillis() - 3600000L;

            // --- GigaContext Parquet stats (last hour only) ---
            if (CCustomerData.ros_2.gigaContextManager != null && CCustomerData.ros_2.gigaContextManager.isInitialized()) {
                storageResp.put("parquet", CCustomerData.ros_2.gigaContextManager.getStorageStatsJSON(oneHourAgo));
            }

            // --- Legacy Postgres netflowrt_ table stats (last hour only) ---
            JSONObject pgStats = new JSONObject();
            try {
                String pgSql = "SELECT C.relname, " +
                    "pg_total_relation_size(C.oid) AS size_bytes, " +
                    "pg_relation_size(C.oid) AS data_bytes " +
                    "FROM pg_class C " +
                    "JOIN pg_namespace N ON N.oid = C.relnamespace " +
                    "WHERE C.relname LIKE 'netflowrt\\_%' " +
                    "  AND N.nspname = 'public' AND C.relkind = 'r' " +
                    "ORDER BY C.relname";
                Vector<Object[]> pgRows = databaseManager.getVectorFromDBprepared(pgSql, null);
                org.json.JSONArray pgTables = new org.json.JSONArray();
                long pgTotalBytes = 0;
                long pgDataBytes = 0;
                long pgTotalRows = 0;
                for (Object[] row : pgRows) {
                    String tname = (String) row[0];
                    long sizeBytes = row[1] instanceof Number ? ((Number) row[1]).longValue() : 0;
                    long dataBytes = row[2] instanceof Number ? ((Number) row[2]).longValue() : 0;
                    // Parse period from table name: netflowrt_PERIODMS_TIMEWINDOWMS
                    long periodMs = 0;
                    long timewindow = 3600000;
                    try {
                        String[] parts = tname.split("_");
                        periodMs = Long.parseLong(parts[parts.length - 2]);
                        timewindow = Long.parseLong(parts[parts.length - 1]);
                    } catch (NumberFormatException e) { /* ignore, use defaults */ }
                    long tableEnd = periodMs + timewindow;
                    // Only include tables with data from the last hour
                    if (tableEnd <= oneHourAgo) continue;
                    // Get row count for this table
                    long rowCount = 0;
                    rowCount = databaseManager.getLongFromDB("SELECT COUNT(*) FROM " + tname + " WHERE firstseen >= " + oneHourAgo, 0L);
                    pgTables.put(new JSONObject()
                        .put("name", tname)
                        .put("size_bytes", sizeBytes)
                        .put("data_bytes", dataBytes)
                        .put("rows", rowCount)
                        .put("period_ms", periodMs));
                    pgTotalBytes += sizeBytes;
                    pgDataBytes += dataBytes;
                    pgTotalRows += rowCount;
                }
                pgStats.put("available", true)
                        .put("tables", pgTables)
                        .put("total_bytes", pgTotalBytes)
                        .put("data_bytes", pgDataBytes)
                        .put("total_rows", pgTotalRows);
            } catch (Exception pgEx) {
                pgStats.put("available", false)
                        .put("error", pgEx.getMessage());
            }
            storageResp.put("postgres", pgStats);

            p.print(storageResp.toString());
        } else if (type.equals("processscript") && thisUser.hasRole("Settings, Event Scripts")) {
            customerData.eventRunnerManager.processRest(p, request);
        } else if (type.equals("monitoredServers")) {
        } else if (type.equals("getDevicesHistoricsummary")) {
            CCustomerData.ros_2.deviceManager.getDevicesHistoricsummary(p, request, thisUser, tw);
        } else if (type.equals("testip")) {
            testIP(p, request, thisUser);
        } else if (type.equals("licenseinfo")) {
            licenseInfo(p, request, thisUser);
        } else if (type.equals("apexfeed")) {
           apexFeed(p, request, thisUser, srrequest);
        } else if (type.equals("health")) {
            health(p, thisUser.ros_3, true);
        } else if (type.equals("healthShort")) {
            health(p, thisUser.ros_3, false);
        } else if (type.equals("timezone")) {
            p.println(new JSONObject()
                    .put("serverId", runningargs.get("serverid"))
                    .put("timezone", CROSUtils.getZone()));
        } else if (type.equals("apr")) {
        } else if (type.equals("fpr")) {
            if (thisUser.hasRole("Reports, First Packet Response")) {
                processFPRGet(p, request, thisUser);
            }
        } else if (type.equals("stresstest")) {
            if (thisUser.hasRole("Settings, Performance")) {
                stressTester.process(p, request, thisUser);
            }
        } else if (type.equals("fproverview")) {
            if (thisUser.hasRole("Reports, First Packet Response")) {
                processFPROverview(p, request, thisUser, tw);
            }
        } else if (type.equals("fprsummary")) {
            if (thisUser.hasRole("Reports, First Packet Response"))
                processFPRSummary(p, request, thisUser, tw);
        } else if (type.equals("trafficgroupconfiguration")) {
            processTrafficProfileConfiguration(p, request, thisUser);
        } else if (type.equals("lldp")) {
            processLLDPGet(p, request, thisUser);
        } else if (type.equals("subnets")) {
            processSubnetsGet(p, request, thisUser);
        } else if (type.equals("eventrunnerfiles")) {
            getEventRunnerFiles(p, request, thisUser);
        } else if (type.equals("queriesoutstanding")) {
            if (request.has("myid")) {
                p.print("{\"results\":[");
                if (reportThreads.containsKey(request.getString("myid"))) {
                    p.print(reportThreads.get(request.getString("myid")));
                }
                p.print("]}");
            } else {
                JSONArray jsa = new JSONArray();
                for (String s : reportThreads.keySet()) {
                    jsa.put(reportThreads.get(s));
                }
                p.print("{\"results\":" + jsa + "}");
            }

        } else if (type.equals("queriescomplete")) {
            p.print("{\"results\":[");
            if (request.has("myid")) {


                Vector<Object[]> v = CCustomerData.ros_2.databaseManager.getVectorFromDBprepared("select userid,runtime,duration,request,data from savedreportdata where request::jsonb->>'myid'=?", new Object[]{request.getString("myid")});
                for (int i = 0; i < v.size(); i++) {
                    Object[] o = v.get(i);
                    if (i > 0)
                        p.print(",");
                    p.print(new JSONObject().
                             put("userid", (String) o[0]).
                             put("runtime", (Object) o[1]).
                            put("duration", (Object) o[2]).
                            put("request", new JSONObject((String) o[3])).
                            put("returned", new JSONObject((String) o[4])));
                }
            } else {
                    Vector<Object[]> v = CCustomerData.ros_2.databaseManager.getVectorFromDBprepared("select userid,runtime,duration,request,data from savedreportdata ", null);
                    for (int i = 0; i < v.size(); i++) {
                        Object[] o = v.get(i);
                        if (i > 0)
                            p.print(",");
                        p.print(new JSONObject().
                                put("userid", (String) o[0]).
                                put("runtime", (Object) o[1]).
                                put("duration", (Object) o[2]).
                                put("request", new JSONObject((String) o[3])).
                                put("returned", new JSONObject((String) o[4])));

                    }
               }
            p.println("]}");
        } else if ((type.equals("Table") || type.equals("Graph")) && thisUser.hasRole("Forensics")) {
            if (!request.has("myid"))
                request.put("myid", "report_" + CROSUtils.now() + "_" + CROSUtils.getUUID());
            if (request.has("async") ? request.getBoolean("async") : false) {
                CReportThread t = new CReportThread(reports, request, thisUser, type, tw);
                reportThreads.put(request.getString("myid"), (new JSONObject()).put("request", new JSONObject(request.toString())).put("user", thisUser.email).put("runtime", System.currentTimeMillis()));
                t.thread = new Thread(t);
                t.thread.setName("report_" + request.getString("myid"));
                t.thread.start();
                p.print("{\"myid\":\"" + request.getString("myid") + "\"}");

            } else {

                reportThreads.put(request.getString("myid"), (new JSONObject()).put("request", new JSONObject(request.toString())).put("user", thisUser.email).put("runtime", System.currentTimeMillis()));
                reports.processAPIGet(p, request, thisUser, type, tw);
                reportThreads.remove(request.getString("myid"));
            }
        } else if (type.equals("dns") && request.has("ip")) {
            processAPIDNS(p, request, thisUser);
        } else if (type.equals("search") || type.equals("Search")) {
            if (request.has("searchValue"))
                processSearch(p, request, thisUser,false);
        } else if (type.equals("searchAttributes")) {
            if (request.has("searchValue"))
                processSearchAttributes(p, request, thisUser,false);
        } else if (type.equals("searchCluster")) {
            if (request.has("directfilter"))
                searchCluster(p, request, thisUser);
        } else if (type.equals("searchflowsec")) {
            if (request.has("searchValue"))
                processSearchFlowsec(p, request.getString("searchValue"), thisUser);
        } else if ((type.equals("flowsecEventCount") || type.equals("flowsecDataAvailable")) && thisUser.hasRole("Flowsec")) {
            processSearchFlowsecData(type, p, request, tw, thisUser);
        } else if (type.equals("eventlist") && thisUser.hasRole("Events")) {
            processEventList(p, request, thisUser, tw, 0);
        } else if (type.equals("topn")) {
            processTopNList(type, p, request, tw, thisUser);
        } else if (type.equals("histogram")) {
            processHistogram(type, p, request, tw, thisUser);
        } else if (type.equals("topinterfaces")) {
            processTopInterfacesList(type, p, request, tw, thisUser);
        } else if (type.equals("chartmovers")) {
            processLasthour(type, p, request, tw, thisUser);
        } else if (type.equals("topdevices")) {
            processTopDevicesList(type, p, request, tw, thisUser);
        } else if (type.equals("topndb")) {
            processTopNDB(type, p, request, tw, thisUser);
        } else if (type.equals("profilesummary") && thisUser.hasRole("Profiling")) {
            processProfileSummary(p, request, thisUser, tw, getResultType(request));
        } else if (type.equals("flowseceventlist") && thisUser.hasRole("Flowsec")) {
            processFlowsecEventList(p, request, thisUser, tw, 0);
        } else if (type.equals("addtrafficgroup") && thisUser.hasRole("Settings, Profiling")) {
            processAddTrafficGroup(p, request, thisUser, tw);
        } else if (type.equals("removetrafficgroup") && thisUser.hasRole("Settings, Profiling")) {
            processRemoveTrafficGroup(p, request, thisUser, tw);
        } else if (type.equals("flowseceventhistoric") && thisUser.hasRole("Flowsec")) {
            processFlowsecHistoric(p, request, thisUser, tw, 0);
        } else if (type.equals("flowsecseeniphistoric") && thisUser.hasRole("Flowsec")) {
            processSeenIPHistoric(p, request, thisUser, tw, 0);
        } else if (type.equals("flowsecdetails") && thisUser.hasRole("Flowsec")) {
            processFlowsecDetails(p, request, thisUser, tw, 0);
        } else if (type.equals("flowsecsummary") && thisUser.hasRole("Flowsec")) {
            processFlowsecSummary(p, request, thisUser, tw, 0);
        } else if (type.equals("flowsecReport") && thisUser.hasRole("Flowsec")) {
            processFlowsecReport(p, request, thisUser, tw, 0);
        } else if (type.equals("flowsecsevconvscatter") && thisUser.hasRole("Flowsec")) {
            processFlowSecSecConfScatter(p, request, thisUser, tw);
        } else if (type.equals("barchartdata")) {
            processBarchartdata(p, request, thisUser, tw);
        } else if (type.equals("eventsummarylist") && thisUser.hasRole("Events")) {
            processEventSummaryList(p, request, thisUser, tw, 0);
        } else if (type.equals("eventtypelist") && thisUser.hasRole("Events")) {
            processEventTypeList(p, request, thisUser, tw, 0);
        } else if (type.equals("eventdevicelist") && thisUser.hasRole("Events")) {
            processEventDeviceList(p, request, thisUser, tw, 0);
        } else if (type.equals("eventlistsupplied") && thisUser.hasRole("Events")) {
            processEventListSuppliedType(p, request, thisUser, tw, 0);
        } else if (type.equals("eventgraph") && thisUser.hasRole("Events")) {
            processEventList(p, request, thisUser, tw, 1);
        } else if (type.equals("eventcategorygraph") && thisUser.hasRole("Events")) {
            processEventCategoryGraph(p, request, thisUser, tw, 1);
        } else if (type.equals("eventseveritygraph") && thisUser.hasRole("Events")) {
            processEventSeverityGraph(p, request, thisUser, tw, 1);
        } else if (type.equals("eventtypegraph") && thisUser.hasRole("Events")) {
            processEventTypeGraph(p, request, thisUser, tw, 1);
        } else if (type.equals("eventtypegraphrealtime") && thisUser.hasRole("Events")) {
            processEventTypeGraphRealtime(p, request, thisUser, tw, 1);
        } else if (type.equals("eventgraphrealtime") && thisUser.hasRole("Events")) {
            processEventGraphRealtime(p, request, thisUser, tw, 1);
        } else if (type.equals("ipresponse")) {
            processIPResponse(p, request, thisUser);
        } else if (type.equals("interfaceDetails")) {
            processInterfaceDetailsResponse(p, request, thisUser);
        } else if (type.equals("deviceDetails")) {
            processDeviceResponse(p, request, thisUser);
        } else if (type.equals("iptrace")) {
            processIPTrace(p, request, thisUser);
        } else if (type.equals("exportsettings") && thisUser.hasRole("Full Admin")) {
            CCustomerData.ros_2.databaseManager.addUserEvent(thisUser, requestSource, "Settings, Global, Export", type, paramsRequest.toString());
            
            try {
                CROSUtils.createFolders("exportsettings", ROS.EXPORT_CONFIG_SETTINGS);

                manageConfigSettingsFiles();
                String fname = request.getString("filename");
                fname = exportSettingsFile(fname);
                log.debug("Creating file " + fname);
                PrintWriter p2 = new PrintWriter(fname);
                processExportSettings(p2, request, thisUser);
                p2.close();
                File jsonFile = new File(fname);
                InputStream inputstream =  new FileInputStream(jsonFile);
                int bytesRead;
                int BUFFER_LENGTH = 4096;
                byte[] buffer = new byte[BUFFER_LENGTH];
                while ((bytesRead = inputstream.read(buffer)) != -1) {
                    String b = new String(buffer, 0, bytesRead, StandardCharsets.UTF_8);
                    p.print(b);
                }
                inputstream.close();
            } catch (Exception e) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("errors", e.fillInStackTrace());
                p.println(jsonResponse.toString());
                log.warn("ExportSettings " + e.fillInStackTrace());
            }

        } else if (type.equals("importsettings") && thisUser.hasRole("Full Admin")) {
            CCustomerData.ros_2.databaseManager.addUserEvent(thisUser, requestSource, "Settings Global Import", type, paramsRequest.toString());

            try {
            // The file to import is looked up in the export settings folder
            String fname = "";
            if (request.has("filename")) {
                fname = request.getString("filename");
                fname = exportSettingsFile(fname);
            } else {
                return;
            }

            String file_type = "Undetermined";
            String extension = "";
            int i = fname.lastIndexOf('.');
            if (i > 0) {
                extension = fname.substring(i + 1);
            }
            if (!extension.isEmpty() && !extension.equals("json")) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("errors", "Please import a json file.");
                p.println(jsonResponse.toString());
                log.debug(jsonResponse.toString());
                return;
            }

            File f = new File(fname);
            file_type = Files.probeContentType(f.toPath());
            log.debug("Importsettings content type = " + file_type);
             
            if (!file_type.contains("jspn")) {
            String json ="";
            json = Files.readString(Paths.get(fname), StandardCharsets.UTF_8);
            JSONObject jo = new JSONObject(json);
            processImportSettings(p, jo, thisUser);
            log.debug("Importsettings Imported configuration");
            } else {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("errors", "Please import a json file.");
                p.println(jsonResponse.toString());
                log.debug(jsonResponse.toString());
                return;
            }
            } catch (Exception e) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("errors", e.fillInStackTrace());
                p.println(jsonResponse.toString());
                log.debug(jsonResponse.toString());
                return;
            }
            
        } else if (type.equals("configurationout") && thisUser.hasRole("Full Admin")) {
            processConfigurationOut(p, request, thisUser);
        } else if (type.equals("configurationin") && thisUser.hasRole("Full Admin")) {
            processConfigurationIn(p, request, thisUser);
        } else if (type.equals("arp")) {
            if (thisUser.hasRole("Forensics")) {
                processArp(p, request, tw, thisUser);
            }
        } else if (type.equals("cam")) {
            if (thisUser.hasRole("Forensics")) {
                processCAM(p, request, tw, thisUser);
            }
        } else if (type.equals("interfaces")) {
            if (thisUser.hasRole("Forensics")) {
                processInterfacesHistoric(p, request, tw, thisUser);
            }
        } else if (type.equals("interfacelist")) {
            if (thisUser.hasRole("Forensics")) {
                deviceManager.processInterfaceList(p, request, tw, thisUser);
            }
        } else if (type.equals("interfacelistShort")) {
            if (thisUser.hasRole("Forensics")) {
                deviceManager.processInterfaceListShort(p, request, tw, thisUser);
            }
        } else if (type.equals("interfaceTypes")) {
            processInterfaceTypes(p, request, tw, thisUser);
        } else if (type.equals("deviceConnections")) {
            if (thisUser.hasRole("Forensics")) {
                deviceManager.deviceConnections(p, request, tw, thisUser);
            }
        } else if (type.equals("snmpwalk")) {
            deviceManager.snmpwalk(p, request, tw, thisUser);
        } else if (type.equals("testreportuser")) {
            if (thisUser.hasRole("Forensics")) {
                testReportUser(p, request, thisUser);
            }
        } else if (type.equals("pitcherserverlist")) {
            if (thisUser.hasRole("Forensics")) {
                clusterManager.getServerList(requestSource,p, request, thisUser);
            }

        } else if (type.equals("sqlquery")) {
            if (thisUser.hasRole("Full Admin")) {
                log.debug("query:" + request.getString("query"));
                Vector[] results = getDatabaseManager().getVectorHeadingsFromDBKW2(request.getString("query"), null);
                log.debug("query results[1].size():" + results[1].size());
                if (results[1].size() > 0) {
                    for (int i = 0; i < results[0].size(); i++) {
                        p.print(results[0].get(i));

                        if (i < results[0].size() - 1) {
                            p.print(",");
                        }
                    }

                    p.print("\n");
                    Vector<Object[]> vdata = results[1];
                    for (int i = 0; i < vdata.size(); i++) {
                        Object[] e = vdata.get(i);
                        for (int j = 0; j < e.length; j++) {
                            p.print(e[j]);
                            if (j < e.length - 1) {
                                p.print(",");
                            }
                        }
                        p.print("\n");
                    }
                }
            }

        } else if (type.equals("sqlquery2")) {
            if (thisUser.hasRole("Full Admin")) {
                log.debug("query:" + request.getString("query"));
                CReportDefinition report = new CReportDefinition();
                log.debug("query:" + report.directPopulate(request.getString("query")));

                Vector[] results = getDatabaseManager().getVectorHeadingsFromDBKW2(report.directPopulate(request.getString("query")), null);
                log.debug("query results[1].size():" + results[1].size());
                if (results[1].size() > 0) {
                    for (int i = 0; i < results[0].size(); i++) {
                        p.print(results[0].get(i));

                        if (i < results[0].size() - 1) {
                            p.print(",");
                        }
                    }

                    p.print("\n");
                    Vector<Object[]> vdata = results[1];
                    for (int i = 0; i < vdata.size(); i++) {
                        Object[] e = vdata.get(i);
                        for (int j = 0; j < e.length; j++) {
                            p.print(e[j]);
                            if (j < e.length - 1) {
                                p.print(",");
                            }
                        }
                        p.print("\n");
                    }
                }

            }

        } else if (type.equals("testadminuser")) {
            testAdminUser(p, request, thisUser);
        } else if (type.equals("snmpget")) {
            deviceManager.snmpget(p, request, tw, thisUser);
        } else if (type.equals("saveSavedReport")) {
            if (thisUser.hasRole("Reports, Saved Reports")) {
                saveSavedReport(p, request, tw, thisUser);
            } else {
                log.warn("user has no rights" + thisUser);
            }
        } else if (type.equals("sqlcancel")) {         
            cancelRunningQuery(p, request, tw, thisUser);   
        } else if (type.equals("listarchives") && thisUser.hasRole("Settings, Global")) {
            listavailablearchives(p, request, tw, thisUser);
        } else if (type.equals("load archive") && thisUser.hasRole("Settings, Global")) {
            loadarchive(p, request, tw, thisUser);
        } else if (type.equals("unload archive") && thisUser.hasRole("Settings, Global")) {
            unloadarchive(p, request, tw, thisUser);
        } else if (type.equals("scriptoutput")) {
            getScriptOutput(p, request, tw, thisUser);
        } else if(type.equals("test")){
            getTestOutput(p,request,tw,thisUser);
        } else if(type.equals("jobs")){
            getJobsOutput(p, request, tw, thisUser);
        } else if(type.equals("cloudtest")){
            getCloudTestOutput(p, request, tw, thisUser);
        } else if(type.equals("awspretest")){
            getAwsPretestOutput(p, request, tw, thisUser);
        } else if(type.equals("cloudpretestazure")){
            azureManager.getCloudPreTestOutput(p, request, tw, thisUser);
        } else if(type.equals("prefill-aws-edit-form")){
            getPrefilAwsForm(p, request, tw, thisUser);
        } else if(type.equals("gagastortrace")){
            createTraceOutput(p, request, tw, thisUser);
        } else if(type.equals("jobdelete")){
            deleteTraceJob(p, request, tw, thisUser);
        } else if(type.equals("searchips")){
            searchIPs(p, request, tw, thisUser);
        } else if(type.equals("natdevices")){
            deviceManager.getNATDevicesJSON(p,  request, tw, thisUser);
        } else if(type.equals("setReportNameDetails")){
            setReportNameDetails(p,request,tw,thisUser);
        } else if(type.equals("snmpstatus")){
            deviceManager.processSnmpStatus(p,  request, thisUser);
        } else if (!type.equals("")) {
            throw new UnsupportedOperationException("Not supported yet. _727");
        }

    }

	/**
	* Prints the histograms for the requested field type and keys.
	* @param type                   - unused
	* @param p                      - PrintWriter
	* @param request                - A Json Request
	* @param tw                     - a CTimeWindow
	* @param thisUser               - The Logged in user
	*/
    private void processHistogram(String type, PrintWriter p, JSONObject request, CTimeWindow tw, CUser thisUser) {
        JSONArray results = new JSONArray();
        JSONObject ret = new JSONObject();
        if (request.has("fieldtype") && request.has("key")) {
            if (histograms.containsKey(request.getString("fieldtype"))) {
                ConcurrentHashMap<String, CHistogram> thisone = histograms.get(request.getString("fieldtype"));
                JSONArray ja = request.getJSONArray("key");
                for (int i = 0; i < ja.length(); i++) {
                    if (thisone.containsKey(ja.getString(i))) {
                        results.put(thisone.get(ja.getString(i)).toJson());
                    }
                }
            }
        }
        p.print(results.toString());
    }
 
    private void uploadConfigurationSettings(PrintWriter p, JSONObject request, HttpServletRequest srrequest, CUser thisUser, String nameToSave) {
        log.warn("uploadConfigurationSettings thisUser:" + thisUser);
        int maxmem = 200000;
        String tempDir = "configsettings";
        int maxRequestSize = 200000;
        try {
            // Process the uploaded file items
            DiskFileItemFactory factory = new DiskFileItemFactory();
            factory.setSizeThreshold(maxmem);
            factory.setRepository(new File(tempDir));
            ServletFileUpload upload = new ServletFileUpload(factory);
            upload.setSizeMax(maxRequestSize);
            FileItem item = (FileItem) request.get("file"); // only one file is handled
            try {
                if (!item.isFormField()) {
                    String fieldName = item.getFieldName();
                    String name = item.getName();
                    String contentType = item.getContentType();
                    boolean isInMemory = item.isInMemory();
                    long size = item.getSize();
                    String[] s = name.split("\\.");
                    if (s.length > 1) {
                        name = nameToSave + "." + s[s.length - 1];
                    }
                    File storeFile = new File(nameToSave);
                    log.warn("uploadConfigurationSettings: fieldName:" + nameToSave + " size:" + size + " contentType:" + contentType + " isInMemory:" + isInMemory);
                    // Write the file
                    item.write(storeFile);
                    srrequest.setAttribute("message", "File " + name + " has uploaded successfully!");
                    log.debug("File " + name + " has uploaded successfully");
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
                p.println(e);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    private void manageConfigSettingsFiles() {
        File folder = new File(ROS.EXPORT_CONFIG_SETTINGS);
        File[] listOfFiles = folder.listFiles();
        java.util.List<String> fileNames = new java.util.ArrayList<>();
        java.nio.file.Path pp = java.nio.file.Paths.get(EXPORT_CONFIG_SETTINGS + File.separator);
        try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(java.nio.file.Paths.get(EXPORT_CONFIG_SETTINGS + File.separator), 1)) {
            fileNames
                    = walk.filter(f
                            -> !java.nio.file.Files.isDirectory(f)).map(f
                            -> f.toString().toLowerCase()).map(f
                            -> f.substring(15)).filter(f
                            -> f.startsWith("observer_valletia")).filter(f
                            -> f.split("_").length == 8).collect(java.util.stream.Collectors.toList());
            log.debug("Delete filenames " + fileNames.toString());
            Collections.sort(fileNames, new ChronoComparator());
            // keep the three newest files
            if (fileNames.size() > 3) {
                java.util.List<String> fileNamesDel = fileNames.subList(0, fileNames.size() - 3);
                log.debug("manageConfigSettingsFiles " + fileNamesDel.size());
                for (String f : fileNamesDel) {
                    File fn = new File(EXPORT_CONFIG_SETTINGS + File.separator + f);
                    fn.delete();
                }
            }
        } catch (Exception e) {
            log.warn("manageConfigSettingsFiles exception: " + e.fillInStackTrace());
        }
    }

    private void getEventRunnerFiles(PrintWriter p, JSONObject request, CUser thisUser) {
        if (thisUser.hasRole("Settings, Event Scripts")) {
            p.print(thisUser.customerData.eventRunnerManager.getFileSystemScriptsJSON());
        } else {
            throw new UnsupportedOperationException("Not supported yet. _2410");
        }
    }

    private void processAPIDNS(PrintWriter p, JSONObject request, CUser thisUser) {
        if (request.has("ip") && request.getString("ip").length() > 0) {

            try {
                CDNSCacheEntry dnsentry = getCustomer(thisUser.getCustomerID()).dnsCache.resolve(request.getString("ip"));
                if (dnsentry != null) {
                    p.print(dnsentry.toJSON());
                } else {
                    log.warn("dnsentry is null for\n" + request.toString());
                }
            } catch (Exception e) {
                log.warn(e + "\n" + request.toString(), e.fillInStackTrace());
            }
        }
    }

	/**
	 * 
	 * @return CCustomerData which matches the customerid, or a new one
	 */
    public CCustomerData getCustomer(int customer) {
        if (customers.containsKey(customer) == false) {
            CCustomerData d = addCustomer(customer);
            d.init();
            return d;
        } else {
            return customers.get(customer);
        }
    }

	/**
	 * 
	 * @return A CCustomerdata object linked to the new customer ID
	 */
    public CCustomerData addCustomer(int customer) {
        CCustomerData c = new CCustomerData(customer, this);
        customers.put(customer, c);
        if (customer == 0) customerData = c;
        return c;
    }

	/**
	 * 
	 * @param customerid - The customer ID
	 * @param add        - IP Address being analysed
	 * @return           - The unique device ID
	 */
    int getUniqueDeviceID(int customerid, BigInteger add) {
        int i = databaseManager.getIntFromDB("select uniquedeviceid from devices where device=" + add + " and customerid=" + customerid, -1);
        if (i == -1) {
            databaseManager.executePrepared("insert into devices (device,customerid,ip) values (" + add + " ," + customerid + ",'" + CROSUtils.inet_btoa(add) + "' )", null);
        }
        i = databaseManager.getIntFromDB("select uniquedeviceid from devices where device=" + add + " and customerid=" + customerid, 1);
        return i;
    }

    public void saveServerSettings(java.util.Hashtable params) {
    }

    public void addSNMPCommunity(CUser thisUser, String paramValue) {
        getCustomer(thisUser.getCustomerID()).addSetting("snmpsettings", paramValue, false);
    }

    void doStats(long time) {
        memoryStats.increment(time, CROSUtils.memoryUsed(Runtime.getRuntime()));
        long thisone = 0;
        long totalFlowsPerSec = 0;
        int flowdevices = 0;
        for (CDevice device : ROS.customerData.devices.values()) {
            thisone = device.checkFlowsBeingReceived(time);
            if (device.storeForensics > -2 && device.flowsSeen) {
                totalFlowsPerSec += thisone;
                flowdevices++;
            }
        }
        this.flowDevices = flowdevices;
        this.flowsPSHourly = totalFlowsPerSec;
        checkLicense();
    }

    public long flowsPSHourly = 0;

    public long getFlowsPSHourly() {
        return flowsPSHourly;
    }

    public long flowDevices = 0;
    static String[] allowedSummaryTables;

    public long getFlowDevices() {
        return flowDevices;
    }
    
    private void searchFlowsec(String search,JSONArray jsa) {
        // If it's an IP
        if (CROSUtils.isIPV4(search)) {
        	addBlackListForensicsSearch(search, jsa);
        	addEventsForensicsSearch(search, jsa);
        } else { //If it's a DNS name
           dnsSearchFlowsec(search,jsa);
        } 
    }

    private void dnsSearchFlowsec(String search,JSONArray jsa) {
        //dns search
        log.debug("dnsSearch search");
        try{
            Lookup lookup = new Lookup(search);
            lookup.run();
            if (lookup.getAnswers() != null) {
                for(org.xbill.DNS.Record record : lookup.getAnswers()){
                   log.debug("Searching:"+record.rdataToString());
                   addBlackListForensicsSearch(record.rdataToString(),jsa);
                   addEventsForensicsSearch(record.rdataToString(),jsa);
                }
            }
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(
                CDNSCacheEntry.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
    }
    
    void addBlackListForensicsSearch(String search, JSONArray jsa) {
        JSONArray jas = new JSONArray();
        boolean found = false;
        java.util.Enumeration<CBlacklistSubscription> e = subscriptedBlacklists.elements();
        while (e.hasMoreElements()) {
            CBlacklistSubscription bl = e.nextElement();
            if (bl.entries.contains(CROSUtils.inet_atob(search))) {
                jas.put(bl.toJSON());
                found = true;
            }
        }
        if (found) {
            jsa.put(new JSONObject().put("type","blacklist").put("search",search).put("data", jas));
        }
    }

    void addEventsForensicsSearch(String search, JSONArray jsa) {
        Vector<Object[]> v = null;

        JSONArray jassrc = new JSONArray();
        JSONArray jasdst = new JSONArray();
        boolean foundsrc = false;
        boolean founddst = false;

        //lets just search for source
        v = databaseManager.getVectorFromDBprepared("select eventtype,category,count(*),min(firstseen) from events where firstseen>? and eventsrc = ? group by eventtype,category", new Object[]{System.currentTimeMillis() - 86400000, search});
        for (int i = 0; i < v.size(); i++) {
            foundsrc = true;
            Object[] o = (Object[]) v.get(i);
            jassrc.put(new JSONObject().put("eventtype", o[0]).put("eventtypename", ROS.postureToString.getOrDefault(o[0], "Unknown Event Type:" + o[0])).put("category", o[1]).put("count", o[2]).put("firstseen", o[3]));
           
        }
        if (foundsrc) {
            jsa.put(new JSONObject().put("type","Event Source").put("search",search).put("data", jassrc));
        }

        v = databaseManager.getVectorFromDBprepared("select eventtype,category,count(*),min(firstseen) from events where firstseen>? and target = ? group by eventtype,category", new Object[]{System.currentTimeMillis() - 86400000, search});
        for (int i = 0; i < v.size(); i++) {
            founddst = true;
            Object[] o = (Object[]) v.get(i);
            jasdst.put(new JSONObject().put("eventtype", o[0]).put("eventtypename", ROS.postureToString.getOrDefault(o[0], "Unknown Event Type:" + o[0])).put("category", o[1]).put("count", o[2]).put("firstseen", o[3]));
        }
        if (founddst) {
            jsa.put(new JSONObject().put("type","Event Target").put("search",search).put("data", jasdst));
        }
    }
    
    public String getNearestDevice2(String search,Vector<Object[]> entries) {
        BigInteger biggestid = null;
        long biggestcount=-1;
            
            for (Object[] o : entries){
                if (biggestcount<(long)o[4]) {
                    biggestcount=(long)o[4];
                    biggestid=(((BigDecimal)o[2]).toBigInteger());
                }
            }        
            if (biggestid!=null) return CROSUtils.inet_btoa(biggestid);
            else return "";     
    }
    
    public String getNearestDevice(String search) {
        if (CROSUtils.isIPV4(search) || CROSUtils.isIPV6(search)) {
            Vector<Object[]> entries = databaseManager.getVectorFromDBprepared("select ip,firstseen,device,ifindex,flows from searchips where firstseen>=? and ip=?",
                    new Object[]{System.currentTimeMillis() - searchPeriodWindow, CROSUtils.inet_atob(search)});
            BigInteger biggestid = null;
            long biggestcount=-1;
            
            for (Object[] o : entries){ //columns are ip,firstseen,device,ifindex,flows
                if (biggestcount<(long)o[4]) {
                    biggestcount=(long)o[4];
                    biggestid=(((BigDecimal)o[2]).toBigInteger());
                }
            }        
            if (biggestid!=null) return CROSUtils.inet_btoa(biggestid);
            else return "";
        } else {
            return "";
        }
    }

    void searchCluster(PrintWriter p, JSONObject request, CUser thisUser) {
        CTimeWindow tw = new CTimeWindow(thisUser, this, request);

        if (request.has("directfilter") && !request.getString("directfilter").isEmpty()) {
            JSONArray jsa = new JSONArray();
            String search = request.getString("directfilter");
            log.debug("searchCluster:" + search);
            GetDirectComponents(p, jsa, search, tw);
            p.print(jsa.toString());
            log.debug("Returning " + jsa.toString());
        } else {
            p.println(new JSONObject().put("returnCode", "error").put("errors", "noFilterSpecified"));
        }
    }

	void search(CUser thisUser,JSONObject request,JSONArray v,boolean searchForClusterOnly) {
       CRunTimer timer = new CRunTimer("ROS search :"+request.toString());
		CTimeWindow tw = new CTimeWindow(thisUser,CCustomerData.ros_2,request);
		String search = request.getString("searchValue");	
		String ToSearchFor = search.toLowerCase().trim();
		String searchType="All";
		
		timer.time("before searchcustomer");
		CCustomerData d=getCustomer(thisUser.getCustomerID());
                log.debug("search:"+search+" "+thisUser+" "+request+" "+searchType+" tw:"+tw.getSearchStartime()+" tw:"+tw.getSearchStartimeH()+" tw:"+tw.getEndtime()+" tw:"+tw.getEndtimeH());
		if (hasSearchType(searchType,"devices")){
			//search names, and IP/mac addresses on interfaces too
			for (CDevice dev : d.devices.values()) {
				if (dev.getIP().equals(search) || dev.getSNMPIP().equals(search)
					|| dev.getSysDescr().toLowerCase().contains(ToSearchFor)
					|| dev.getSysLocation().toLowerCase().contains(ToSearchFor)
					|| dev.getSysName().toLowerCase().contains(ToSearchFor)
					|| dev.getSysOID().toLowerCase().contains(ToSearchFor)
					|| dev.getName().toLowerCase().contains(ToSearchFor)){
						 v.put (
							new JSONObject()
								.put("type","device").put("search",search)
								.put("device",dev.toJSON())
								.put("starttime",tw.getSearchStartime()).put("endtime", tw.getEndtime())
							
							); 
				}else if ((CROSUtils.isIPV4(search) || CROSUtils.isIPV6(search)) && dev.hasIP(CROSUtils.inet_atob(search))){
					 v.put (
							new JSONObject()
								.put("type","device").put("search",search)
								.put("device",dev.toJSON())
								.put("starttime",tw.getSearchStartime()).put("endtime",tw.getEndtime())
						); 
				}				
				dev.searchInterface(search,v); 
			}
		}
		if (hasSearchType(searchType,"ips") && (CROSUtils.isIPV4(search) || CROSUtils.isIPV6(search))) {
			timer.time("before searchip");
			log.debug("isIP search:"+search);
			if (thisUser.customerData.allIPs.containsKey(CROSUtils.inet_atob(search))) {
				CIPAddress ip=(CIPAddress)thisUser.customerData.allIPs.get(CROSUtils.inet_atob(search));
				if (ip!=null) {
                    v.put(ip.toJSON(CCustomerData.categories.get(5)).put("geoip", getLocationJson(search)).put("starttime", tw.getSearchStartime()).put("endtime", tw.getEndtime()));
                }
			}else{
					v.put(
							new JSONObject().put("id",CROSUtils.inet_atob(search))
								.put("type","ip")
								.put("ip",search)
								.put("geoip", getLocationJson(search))
								.put("starttime",tw.getSearchStartime())
								.put("endtime",tw.getEndtime())
						);
			}
			if (hasSearchType(searchType,"tgs")){
				timer.time("before search tg");
				CTrafficGroup t=masterTrafficGroups.get(CROSUtils.inet_atob(search));
				if (t!=null) {
//trafficgroups
					v.put (
						new JSONObject().put("id",CROSUtils.inet_atob(search))
									.put("type","trafficgroup")
									.put("ip",search)
									.put("tg",t.toJSON(true,false))
					);
				}    
			}
			if (hasSearchType(searchType,"searchips")){
				timer.time("before searchips");
				Vector<Object[]> entries = databaseManager.getVectorFromDBprepared("select * from (SELECT *, row_number() over (partition by ip,device,ifindex order by firstseen desc) r FROM searchips a  where firstseen>=? and firstseen<? and ip=?) b WHERE r=1 ", 
					new Object[]{tw.getSearchStartime(),tw.getEndtime(), CROSUtils.inet_atob(search)});
                String nearestDevice=getNearestDevice2(search,entries);
                for (Object[] o : entries){
        			JSONObject jso=new JSONObject();
            		BigInteger ip =((BigDecimal)o[0]).toBigInteger();						
            		BigInteger device =((BigDecimal)o[2]).toBigInteger();						
            		jso.put("type","seenip").put("search",search).put("ip",CROSUtils.inet_btoa(ip)).put("time",((Long)o[1]).longValue()).put("flows",((Long)o[4]).longValue()).put("userid", (String)o[5])
            		.put("userdomain", (String)o[6]);
            		jso.put("starttime",tw.getSearchStartime())
            			.put("endtime", tw.getEndtime())
            			.put("interface", new JSONObject()
            				.put("ifindex", ((Number)o[3]).intValue())
            				.put("ifname", deviceManager.getInterfaceNameDisplay(device+"_"+((Number)o[3]).intValue(), thisUser.customerid,false))
            				);
            		if (nearestDevice!=null && nearestDevice.equals(CROSUtils.inet_btoa(device))) jso.put("nearest",true);
            		if (thisUser.customerData.devices.containsKey(device)){ 
            			CDevice dev=(CDevice)thisUser.customerData.devices.get(device);
            			jso.put("device", dev.toJSON());
            		}else{
            			jso.put("device", new JSONObject() .put("type","device").put("ip",CROSUtils.inet_btoa(device)));
            		}
    		        v.put(jso);
                }
            }
            if (hasSearchType(searchType,"arps")){
				timer.time("before searchARP");
             	//routing/switch/bridge
                d.searchARP(thisUser,search,v,tw);
            }
            if (hasSearchType(searchType,"users")) {
				timer.time("before searchuserSearchIP");
                customerData.userSearchIP(thisUser,CROSUtils.inet_atob(search),v);
            }
        } else if (hasSearchType(searchType,"macs") && CROSUtils.isMACAddress(search)) {
                log.debug("isMACAddress:" + search);
                long macAddress = CROSUtils.macToLong(search);
                if (d.allMACs.containsKey(macAddress)) {
                    CMACAddress mac = d.allMACs.get(macAddress);
                    log.debug("found MACAddress:" + mac);
                    v.put(mac.toJSON(CCustomerData.categories.get(4),d).put("starttime", tw.getSearchStartime()).put("endtime", tw.getEndtime()));
                } else {
                    JSONObject jso = new JSONObject();
                    jso.put("id", macAddress);
                    jso.put("type", "mac");
                    jso.put("vendor", CROSUtils.getMacVendor(macAddress));
                    jso.put("macAddress", CROSUtils.longToMac(macAddress)).put("starttime", tw.getSearchStartime()).put("endtime", tw.getEndtime());
                    v.put(jso);
                }
                //cam too & devices
				timer.time("before searchCAM");
                d.searchCAM(search,v,tw);
				timer.time("before searchArpForMAC");
                d.searchARPForMAC(search,v,tw);
            }else{
				timer.time("before search arp");
				if (hasSearchType(searchType,"userarps")){
					customerData.userSearchARP(thisUser,ToSearchFor,v,tw);
				}
				if (hasSearchType(searchType,"searchips")){
					timer.time("before searchips");
					Vector<Object[]> entries = databaseManager.getVectorFromDBprepared("select * from (SELECT *, row_number() over (partition by ip,device,ifindex order by firstseen desc) r FROM searchips a  where firstseen>=? and firstseen<? and LOWER(userid)=?) b WHERE r=1 ", 
							new Object[]{tw.getSearchStartime(),tw.getEndtime(), ToSearchFor});
	                  String nearestDevice=getNearestDevice2(search,entries);
	                    for (Object[] o : entries){
	                    	JSONObject jso=new JSONObject();
		            		BigInteger ip =((BigDecimal)o[0]).toBigInteger();						
		            		BigInteger device =((BigDecimal)o[2]).toBigInteger();						
		            		jso.put("type","seenip").put("search",search).put("ip",CROSUtils.inet_btoa(ip)).put("time",((Long)o[1]).longValue()).put("flows",((Long)o[4]).longValue()).put("userid", (String)o[5])
		            		.put("userdomain", (String)o[6]);
		            		jso.put("starttime",tw.getSearchStartime()).put("endtime",tw.getEndtime()).put("interface",new JSONObject().put("ifindex",((Number)o[3]).intValue()).put("ifname",deviceManager.getInterfaceNameDisplay(device+"_"+((Number)o[3]).intValue(),thisUser.customerid,false)));
		            	if (nearestDevice!=null && nearestDevice.equals(CROSUtils.inet_btoa(device))) jso.put("nearest",true);
		               if (thisUser.customerData.devices.containsKey(device)){
		            			CDevice dev=(CDevice)thisUser.customerData.devices.get(device);
		            			jso.put("device", dev.toJSON());
		            		}else{
		            			jso.put("device", new JSONObject() .put("type","device").put("ip",CROSUtils.inet_btoa(device)));
		            		}
		                 v.put(jso);
	                    }
				}
            }
            timer.time("before searchTags");
            d.searchTags(search,v,false);
			timer.time("before searchdnsSearch");
            dnsSearch(thisUser,search,v,d.devices); //devices
			timer.time("before searchuserSearch");
            customerData.userSearch(thisUser,ToSearchFor,v); 
			timer.time("before searchLLDP");
            customerData.searchLLDP(thisUser,ToSearchFor,v);
       		log.warn(timer.end("ROS search :"+request.toString()));
            
	}
	
    /*
   search top level. Search across clusters not in use. 
    */
    void searchAttributes(CUser thisUser,JSONObject request,JSONArray v, boolean searchForClusterOnly) {
        //for this user, search tags and users for the search value
        CTimeWindow tw= new CTimeWindow(thisUser,CCustomerData.ros_2,request);
        // getString throws if "searchValue" is absent, so the request must carry it.
        String search = request.getString("searchValue");
        // Only the user search gets the lowercased, trimmed value; the tag search at 34 gets the
        // raw text.
        String ToSearchFor = search.toLowerCase().trim();
        String searchType="All";
        if (request.has("searchType")) searchType=request.getString("searchType");

        // Tags come from the caller's own customer record, but the user search at 35 goes through
        // the static customerData.
        CCustomerData d = getCustomer(thisUser.getCustomerID());

        log.debug("search:"+search+" "+thisUser+" "+request+" "+searchType+" tw:"+tw.getSearchStartime()+" tw:"+tw.getSearchStartimeH()+" tw:"+tw.getEndtime()+" tw:"+tw.getEndtimeH());
        d.searchTags(search,v,false);
        customerData.userSearch(thisUser, ToSearchFor, v);
        log.debug("user search userSearchARP");

        log.debug("user search done");
     }
    /**
     * Append the DNS answers for the supplied search string to the result array.
     */
    private void dnsSearch(CUser thisUser, String search, JSONArray v, ConcurrentHashMap<BigInteger, CDevice> devices) {
       
        log.debug("dnsSearch search:"+search);
        try {
            SimpleResolver resolver = new SimpleResolver();
            // The Lookup constructor throws if the text is not a valid DNS name; the catch below
            // absorbs that, so nothing is appended.
            Lookup lookup = new Lookup(search);
            //set the timeout to 2 seconds. 
            resolver.setTimeout(2);
            lookup.setResolver(resolver);
            // A fresh cache means answers never come from an earlier lookup; each call queries the
            // resolver.
            lookup.setCache(new Cache()); //fresh in-memory cache for this lookup
            lookup.run();
            log.debug("dnsSearch search:"+search);
            // getAnswers is null when the lookup did not succeed, e.g. NXDOMAIN or a timeout.
            if (lookup.getAnswers() != null) {
                for (org.xbill.DNS.Record record : lookup.getAnswers()) {
                   log.debug("Searching:"+record.rdataToString());
                   // Both "search" and "ip" hold the record data. For an A record that is the
                   // address text.
                   v.put(new JSONObject().put("type","dns").put("search",record.rdataToString()).put("ip",record.rdataToString()));
                }
            } else {
                 log.debug("Searching for " + search + " failed");
            }
        } catch (Exception e) {
            // Failures are only logged; v keeps whatever was appended before the exception.
            java.util.logging.Logger.getLogger(CDNSCacheEntry.class.getName()).log(java.util.logging.Level.SEVERE, null, e);
        }
    }
    
     int getStandardAppID(CDevice device,BigInteger srcadd,BigInteger dstadd,int srcport,int dstport,int proto, int tos ){
 
        // The id keeps the lower port in the low 16 bits and the protocol above them. For example,
        // TCP (6) from 51000 to 443 gives 443 + 6*65536 = 393659. When the ports are equal,
        // srcport is used. Device, addresses and tos do not affect the result.
        if (srcport<=dstport) return srcport+proto*65536;
        return dstport+proto*65536;
    }
    private void processSearch(PrintWriter p, JSONObject string, CUser thisUser,boolean searchForClusterOnly) {
        thisUser.search(p,string,searchForClusterOnly);
    }
     private void processSearchAttributes(PrintWriter p, JSONObject string, CUser thisUser,boolean searchForClusterOnly) {
        thisUser.searchAttributes(p,string,searchForClusterOnly);
    }

     private void processSearchFlowsec(PrintWriter p, String string, CUser thisUser) {
         JSONArray jsa = new JSONArray();
         //execute the query without any time window
         if (!string.isEmpty()){
             searchFlowsec(string,jsa);
         }
        p.print(jsa.toString());
    }
     
    private void processTopNList(String type, PrintWriter p, JSONObject request,CTimeWindow tw,CUser thisUser) {
        JSONArray results = new JSONArray();
        JSONObject data = new JSONObject();
        data.put("requestName",type);
        data.put("starttime",tw.starttime);
        data.put("endtime",tw.endtime);
        // getInt throws if "limit" is not numeric; without it the limit is 10.
        if (request.has("limit")) data.put("limit",request.getInt("limit"));
        if (!data.has("limit")) data.put("limit",10);
        // Both "datatype" and "device" are needed, and the device must resolve; otherwise the
        // output is only the echo object.
        if (request.has("datatype") && request.has("device")){
            CDevice d=thisUser.customerData.getDevice(request.getString("device"));
            if (d!=null){
                // These codes match the type filters in getViewedQuery: 8 source address, 12
                // destination address, 95 application, 10000 traffic-group pairs. Any other code
                // adds no result.
                switch(request.getInt("datatype")){
                    case 8:
                        results.put(d.spaceSaverSourceIP.getTopNDB(data.getInt("limit"), tw.starttime, tw.endtime));
                        break;
                   case 12:
                        results.put(d.spaceSaverDstIP.getTopNDB(data.getInt("limit"), tw.starttime, tw.endtime));
                        break;
                   case 95:
                       results.put(d.spaceSaverAppID.getTopNDB(data.getInt("limit"), tw.starttime, tw.endtime));
                        break;
                   case 10000: 
                       results.put(d.spaceSaverTGPairs.getTopNDB(data.getInt("limit"), tw.starttime, tw.endtime));
                        break;
                   default:
                        break;
                }
            }
        }
        // The echo object always goes last, so the output is [topN, data] or just [data].
        results.put(data);
        p.print(results.toString());
    }
    private void processTopInterfacesList(String type, PrintWriter p, JSONObject request,CTimeWindow tw,CUser thisUser) {
    JSONObject data = new JSONObject();
    data.put("requestName",type);
    data.put("starttime",tw.starttime);
    data.put("endtime",tw.endtime);
    if (request.has("limit")) data.put("limit",request.getInt("limit"));

    if (!data.has("limit")) data.put("limit",10);
    // 604800000 ms is 7 days and 3600000 ms is 1 hour. Both windows end at the same bound, so the
    // week and hour averages cover overlapping time.
    long now=CROSUtils.now();
    //compare the last week's average per interface with the last hour's average
    String sqlQuery="select b.akey as dif,a.bits_avgsec as weekavg, b.bits_avgsec as houravg,a.row_number as weekrank,b.row_number as hourrank from (select device||'_'||ifindex as akey,\n" +
    "cast(avg((bytesin+bytesout)*8) as bigint) as bits_avgsec,\n" +
    "count(*),\n" +
    " ROW_NUMBER () OVER (ORDER BY cast(avg((bytesin+bytesout)*8) as bigint) desc)\n" +
    "from summaryinterfaces   \n" +
    "where firstseen>="+CROSUtils.getModTime(now - 604800000L,3600000L)+" "+
    "and firstseen<"+CROSUtils.getModTime(now,3600000L)+" group by device,ifindex order by bits_avgsec desc limit "+data.getInt("limit")+"*4)  a\n" +
    "right outer join \n" +
    "(\n" +
    "select device||'_'||ifindex as akey,\n" +
    "cast(avg((bytesin+bytesout)*8) as bigint) as bits_avgsec,\n" +
    "count(*),\n" +
    " ROW_NUMBER () OVER (ORDER BY cast(avg((bytesin+bytesout)*8) as bigint) desc)\n" +
    "from summaryinterfaces   \n" +
    "where firstseen>="+CROSUtils.getModTime(now - 3600000L,3600000L)+" "+
    "and firstseen<"+CROSUtils.getModTime(now,3600000L)+" group by device,ifindex order by bits_avgsec desc limit "+data.getInt("limit")+"\n" +
    ")  b\n" +
    "on a.akey=b.akey order by hourrank asc";
    
    log.debug(sqlQuery);
    // Values are already concatenated into the SQL, so no parameters are bound.
    Vector<Object[]> v= databaseManager.getVectorFromDBprepared(sqlQuery, null);            

    JSONArray jsa = new JSONArray();

    log.debug("getTopNDB type:"+type+" limit:"+data.getInt("limit")+" windows:"+tw.starttime+" "+tw.endtime+" results:"+v.size());
    for(int i=0;i<v.size();i++){
        Object[] o=v.elementAt(i);
        // The key is "<device>_<ifindex>", with the device as a decimal number. inet_btoa turns
        // that number into an address for display.
        String[] d=((String)o[0]).split("_");
        String newValue=CROSUtils.inet_btoa(new BigInteger(d[0]))+"_"+d[1];
        JSONObject adevice= new JSONObject("{\"fieldtype\":\"device\",\"raw\":\""+CROSUtils.inet_btoa(new BigInteger(d[0]))+"\",\"display\":\""+thisUser.getDeviceNameDisplay(new BigInteger(d[0]))+"\"}");
        JSONObject aninterface=  new JSONObject("{\"fieldtype\":\"dif\",\"raw\":\""+newValue+"\",\"display\":\""+thisUser.getInterfaceNameDisplay(newValue,false)+"\"}");
        // The casts require Long values from the query. A null week value makes org.json drop
        // "weekavg" or "weekrank" from that entry.
        jsa.put(new JSONObject().put("interface", aninterface).put("device", adevice).
                               put("weekavg",(Long)o[1]).put("houravg",(Long)o[2]).put("weekrank",(Long)o[3]).put("hourrank", (Long)o[4]));
    }
    data.put("results",jsa);
    p.print(data.toString());
    }

    private String getTableName(boolean recent,boolean lessThanHour ,String tablename, int deviceid ){
        
        // Raw netflow is read only when the window is both recent and under an hour; any other
        // window uses the given summary table.
        if (recent && lessThanHour ) {
            // isPostgres selects the netflow table partitioned by deviceid.
             if (!isPostgres||deviceid==0) return "netflow";
             else return "netflowd_0_5_"+deviceid;

        }
        else return tablename;
    }
    private String getType(boolean recent,boolean lessThanHour,String type){
        // The result is appended straight after the caller's where clause, so when not empty it
        // begins with " and ".
        if (recent && lessThanHour ) return ""; //assumes we're using netflow
        else return " and "+type;
    }
    private String getKey(boolean recent,boolean lessThanHour,String keyname){
        // Netflow has a column per field, while summary tables store the grouped value in "key".
        if (recent && lessThanHour ) return keyname; //assumes we're using netflow
        else return "key";

        
    }
    /**
     * Interface-in queries group by inif and interface-out queries by outif; summary tables hold
     * only ifindex.
     */
    private String getInterfaceKey(boolean recent,boolean lessThanHour, boolean in){
        if (recent && lessThanHour ) {
            if (in) return "inif";
            else return "outif";//assumes we're using netflow
        } else return "ifindex";

    }
    
    /**
     * The result is a derived table aliased "a", meant for a FROM clause. A name with no matching
     * case comes back unchanged, so it can be used as a plain table name. whereclause must be a
     * complete condition, because the type filter is appended after it.
     */
    private String getViewedQuery(int deviceid,boolean recent,boolean lessThanHour,String name, String whereclause, int tgid){
        String q =name;

        switch (name){
            case "summarytraffic_apps_bytes":
                q="(select device,"+getKey(recent, lessThanHour, "appid")+" as appid,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytraffic",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=95")+" group by device,"+getKey(recent, lessThanHour, "appid")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summarytraffic_dstadd_bytes":
                q="(select device,"+getKey(recent, lessThanHour, "dstadd")+" as dstadd,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytraffic",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=12")+" group by device,"+getKey(recent, lessThanHour, "dstadd")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summarytraffic_srcadd_bytes":
                q="(select device,"+getKey(recent, lessThanHour, "srcadd")+" as srcadd,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytraffic",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=8")+" group by device,"+getKey(recent, lessThanHour, "srcadd")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            case "summarytraffic_tgpairs_bytes":
                // The pair packs two ids into one bigint. For example, customerid 3 and engineid 7
                // give 3*4294967296 + 7 = 12884901895.
                q="(select device,"+getKey(recent, lessThanHour, "customerid::bigint<<32|engineid::bigint")+" as tgpairs,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytraffic",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=10000")+" group by device,"+getKey(recent, lessThanHour, "customerid::bigint<<32|engineid::bigint")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;

            case "summarytraffic_apps_bytesin":
                q="(select device,"+getInterfaceKey(recent,lessThanHour,true)+" as ifindex,"+getKey(recent, lessThanHour, "appid")+" as appid,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytrafficinterfacein",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=95")+" group by device,"+getInterfaceKey(recent,lessThanHour,true)+","+getKey(recent, lessThanHour, "appid")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;  
            case "summarytraffic_srcadd_bytesin":
                q="(select device,"+getInterfaceKey(recent,lessThanHour,true)+" as ifindex,"+getKey(recent, lessThanHour, "srcadd")+" as srcadd,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytrafficinterfacein",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=8")+" group by device,"+getInterfaceKey(recent,lessThanHour,true)+","+getKey(recent, lessThanHour, "srcadd")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summarytraffic_dstadd_bytesin":
                q="(select device,"+getInterfaceKey(recent,lessThanHour,true)+" as ifindex,"+getKey(recent, lessThanHour, "dstadd")+" as dstadd,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytrafficinterfacein",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=12")+" group by device,"+getInterfaceKey(recent,lessThanHour,true)+","+getKey(recent, lessThanHour, "dstadd")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summarytraffic_tgpairs_bytesin":
                q="(select device,"+getInterfaceKey(recent,lessThanHour,true)+" as ifindex,"+getKey(recent, lessThanHour, "customerid::bigint<<32|engineid::bigint")+" as tgpairs,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytrafficinterfacein",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=10000")+" group by device,"+getInterfaceKey(recent,lessThanHour,true)+","+getKey(recent, lessThanHour, "customerid::bigint<<32|engineid::bigint")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
                
            case "summarytraffic_apps_bytesout":
                q="(select device,"+getInterfaceKey(recent,lessThanHour,false)+" as ifindex,"+getKey(recent, lessThanHour, "appid")+" as appid,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytrafficinterfaceout",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=95")+" group by device,"+getInterfaceKey(recent,lessThanHour,false)+","+getKey(recent, lessThanHour, "appid")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summarytraffic_srcadd_bytesout":
                q="(select device,"+getInterfaceKey(recent,lessThanHour,false)+" as ifindex,"+getKey(recent, lessThanHour, "srcadd")+" as srcadd,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytrafficinterfaceout",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=8")+" group by device,"+getInterfaceKey(recent,lessThanHour,false)+","+getKey(recent, lessThanHour, "srcadd")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            case "summarytraffic_dstadd_bytesout":
                q="(select device,"+getInterfaceKey(recent,lessThanHour,false)+" as ifindex,"+getKey(recent, lessThanHour, "dstadd")+" as dstadd,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytrafficinterfaceout",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=12")+" group by device,"+getInterfaceKey(recent,lessThanHour,false)+","+getKey(recent, lessThanHour, "dstadd")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summarytraffic_tgpairs_bytesout":
                q="(select device,"+getInterfaceKey(recent,lessThanHour,false)+" as ifindex,"+getKey(recent, lessThanHour, "customerid::bigint<<32|engineid::bigint")+" as tgpairs,sum(bytes) as bytes from "+getTableName(recent,lessThanHour,"summarytrafficinterfaceout",deviceid)+" where WHERECLAUSE "+getType(recent,lessThanHour,"type=10000")+" group by device,"+getInterfaceKey(recent,lessThanHour,false)+","+getKey(recent, lessThanHour, "customerid::bigint<<32|engineid::bigint")+" ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
                
            case "summaryinterfaces":
                q="( select device,ifindex,device||'_'||ifindex as key, ((sum(bytesin+bytesout) ))::bigint as recent_sum_bits from summaryinterfaces where WHERECLAUSE  group by device,ifindex,device||'_'||ifindex order by recent_sum_bits desc ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "interfacestats":
                // Bits are rebuilt from rates: (bpsin+bpsout)*duration for each row.
                q="( select device,ifindex,device||'_'||ifindex as key, ((sum((bpsin+bpsout)*duration) ))::bigint as recent_sum_bits from interfacestats where WHERECLAUSE  group by device,ifindex,device||'_'||ifindex order by recent_sum_bits desc ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summaryinterfacesin":
                q="( select device,ifindex,device||'_'||ifindex as key, ((sum(bytesin) ))::bigint as recent_sum_bits from summaryinterfaces where WHERECLAUSE  group by device,ifindex,device||'_'||ifindex order by recent_sum_bits desc ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summaryinterfacesout":
                q="( select device,ifindex,device||'_'||ifindex as key, ((sum(bytesout) ))::bigint as recent_sum_bits from summaryinterfaces where WHERECLAUSE  group by device,ifindex,device||'_'||ifindex order by recent_sum_bits desc ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;    
            case "summarydevices":
                q="( select device, ((sum(bytesin+bytesout) ))::bigint as recent_sum_bits from summaryinterfaces where WHERECLAUSE  group by device order by recent_sum_bits desc ) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            case "summarytrafficgroupssrc":
                q="(select tgid , ((sum(srcbytes) ))::bigint as recent_sum_bits from summarytrafficgroups  where WHERECLAUSE  group by tgid order by recent_sum_bits desc) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            case "summarytrafficgroupsdst":
                q="(select tgid , ((sum(dstbytes) ))::bigint as recent_sum_bits from summarytrafficgroups  where WHERECLAUSE  group by tgid order by recent_sum_bits desc) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            case "summarygroupapp":
                // tgid is placed in the SQL only for the summarygroup cases; the other cases
                // ignore it.
                q="(select key ,tgid,type, ((sum(bytes) ))::bigint as recent_sum_bits from summarygroup  where tgid="+tgid+" and type=95 and WHERECLAUSE  group by key,tgid,type order by recent_sum_bits desc) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            case "summarygroupsrc":
                q="(select key,tgid,type , ((sum(bytes) ))::bigint as recent_sum_bits from summarygroup  where tgid="+tgid+" and type=8 and WHERECLAUSE  group by key,tgid,type order by recent_sum_bits desc) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            case "summarygroupdst":
                q="(select key,tgid,type , ((sum(bytes) ))::bigint as recent_sum_bits from summarygroup  where tgid="+tgid+" and type=12 and WHERECLAUSE  group by key,tgid,type order by recent_sum_bits desc) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            case "summarytrafficgroupstopn":
                q="(select tgid , ((sum(srcbytes+dstbytes) ))::bigint as recent_sum_bits from summarytrafficgroups  where WHERECLAUSE  group by tgid order by recent_sum_bits desc) as a";
                q=q.replace("WHERECLAUSE", whereclause);
                break;
            default:
                break;
        }
        log.debug("getViewedQuery:"+name+" "+whereclause+" "+q);
        return q;
    }
	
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
		if (resultType == 0 || resultType == 2) {
			sb.append("select " + (resultType == 2 ? "distinct on (a.profiler) " : "") + "a.firstseen,a.profiler,a.hits,a.exceptions,a.clients from profilingstats a ");
		}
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
				sb.append(" order by a.profiler desc, a.firstseen desc");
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
				sb.append(" and profiler in (" + CROSUtils.getJSONArrayAsIntList(request.getJSONArray(s)) + ")");
			}else {
				sb.append(" and profiler =" + request.getInt(s));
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


    public void addPortSettings(String port, String type, String settings, int customerid,String certname,String passphrase,String certdetails, CUser user, boolean loading){
        log.debug("addPortSettings:"+port +" "+type+" "+settings+" "+user);


        // "Netflow TCP" is tested before the broader startsWith("Netflow") below, so TCP
        // collectors are not caught by the UDP branch.
        if(type.startsWith("Netflow TCP")){
            CServerBase thisServer = new CServiceNetflowTCP(this,port,type,settings,customerid);
            servers.put(port+" "+type, thisServer);
            thisServer.start();
        } else if(type.equals("Syslog TCP Encrypted")){
            CServerBase thisServer = new CServiceSyslogTLSTCP(this,port,type,settings,customerid,certname,passphrase,certdetails);
            // Servers are keyed by "port type", for example "514 Syslog", so the same port can
            // host one server per collector type.
            servers.put(port+" "+type, thisServer);
            thisServer.start();
        }else if(type.startsWith("Syslog TCP")){
             CServerBase thisServer = new CServiceSyslogTCP(this,port,type,settings,customerid);
             servers.put(port+" "+type, thisServer);
             thisServer.start();
        }else if(type.startsWith("Netflow")){
             CServerBase thisServer = new CServiceNetflow(this,port,type,settings,customerid);
             servers.put(port+" "+type, thisServer);
             thisServer.start();
        }else if(type.equals("Syslog")){
            CServerBase thisServer = new CServiceSyslog(this,port,type,settings,customerid);
            servers.put(port+" "+type, thisServer);
            thisServer.start();
        }else if(type.equals("JSON")){
            CServerBase thisServer = new CServiceJSON(this,port,type,settings,customerid);
            servers.put(port+" "+type, thisServer);
            thisServer.start();
        } else{
            // An unknown type starts no server, but execution still reaches the portparams write
            // below.
            log.warn("addPortSettings Unknown port type:"+port+" "+type+" "+settings);
        }

        // A row is inserted only when no row exists for this port and collector type. Otherwise
        // the settings are updated, matched on port, type and all three certificate columns.
        if(CCustomerData.ros.databaseManager.getLongFromDB("select count(*)::bigint from portparams where port =? and collectortype =?", new Object[]{port,type}, 0L)==0L)
            databaseManager.executePrepared("insert into portparams (port,collectortype,settings,customerid,certname,passphrase, certdetails) values (?,?,?,?,?,?,?);",
                     new Object[]{port, type, settings,customerid,certname,passphrase,certdetails});
        else
            CCustomerData.ros.databaseManager.executePrepared("update portparams set settings=? where port =? and collectortype =? and certname =? and passphrase =? and certdetails =?",
                    new Object[]{settings,port,type,certname,passphrase,certdetails});


    }


    private void loadPorts(){
        // Column order here must match the positional reads below. customerid is read through
        // Number so any numeric type the driver returns converts to int.
        Vector v = databaseManager.getVectorFromDBKW2("select port,collectortype,settings,customerid,certname,passphrase,certdetails from portparams;");
        for(int i=0;i<v.size();i++){
            Object[] o = (Object[]) v.elementAt(i);
            // A null user and loading=true mark this as a startup replay of rows already stored.
            addPortSettings((String)o[0],(String)o[1],(String)o[2],((Number)o[3]).intValue(),(String) o[4],(String) o[5],(String) o[6],null,true);
        }
    }

    public void addInterfaceAlarmProfile(String name){
        // New profiles get the same latch defaults as the startup "Default" profile: alarm
        // threshold 5 at value 80, clear threshold 3 at value 50. The created object is not kept
        // here.
        new CInterfaceAlarmSetting(this, CCustomerData.ros.databaseManager.getNewUniqueID(),new JSONObject().put("name",name).put("type","latch").put("latchAlarmThreshold",5).put("latchClearThreshold",3).put("latchAlarmValue",80).put("latchClearValue",50),false);
    }

    public void addInterfaceAlertingProfileToDif(int ias, String devip, int ifindex){
        // Devices are looked up only under customer 0.
        CDevice d = getCustomer(0).getDevice(devip);
        if(d==null){
            log.warn("No such device "+devip);
        }else{
            CInterface anif =  d.getExistingInterface(ifindex);
            if(anif!=null){
                anif.setInterfaceAlarmProfile(ias);
                anif.save(99999);
            }else{
                log.warn("No such interface device "+devip+"/"+ifindex);
            }
        }
    }



    public void removeInterfaceAlertingProfileToDif(int ias, String devip, int ifindex){

        CDevice d = getCustomer(0).getDevice(devip);
        if(d==null){
            log.warn("No such device "+devip);
        }else{

            CInterface anif =  d.getExistingInterface(ifindex);
            if(anif!=null){
                // Unlike the add path, nothing is saved here after the profile is removed.
                anif.removeInterfaceAlertProfile();

            }else{
                log.warn("No such interface device "+devip+"/"+ifindex);
            }
        }
    }


    private void loadInterfaceAlertingSettings(){
        Vector v = databaseManager.getVectorFromDBKW2("select id,settings from interfacealertsettings;");
        log.warn("loadInterfaceAlertingSettings "+v.size());
        for(int i=0;i<v.size();i++){
            Object[] o = (Object[]) v.elementAt(i);
            addInterfaceAlertingSettings(((Number)o[0]).intValue(),(String)o[1],true);
        }
        // A "Default" latch profile is created only when the table yielded no profiles, so a fresh
        // database always ends up with at least one.
        if(interfaceAlarmSettings.isEmpty())
            new CInterfaceAlarmSetting(this, databaseManager.getNewUniqueID(),
                                       new JSONObject().put("name","Default").put("type","latch").put("latchAlarmThreshold",5)
                                               .put("latchClearThreshold",3).put("latchAlarmValue",80).put("latchClearValue",50),false);
    }

    private void addInterfaceAlertingSettings(Integer id,String settings,boolean loading){
       // An id already in the map is updated in place rather than replaced, so holders of the
       // existing object see the new settings.
       if(interfaceAlarmSettings.containsKey(id)){
           CInterfaceAlarmSetting inter = interfaceAlarmSettings.get(id);
           inter.update(new JSONObject(settings),loading);
       } else{
           new CInterfaceAlarmSetting(this,id,new JSONObject(settings),loading);
        }
    }

    public void loadPens(){
         penmanager.load(this);
    }

    HashMap<Integer,String> interfaceTypes = new HashMap<Integer,String>();

    public HashMap<Integer, String> getInterfaceTypes() {
        return interfaceTypes;
    }

    private void processInterfaceTypes(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser) {
        // JSONObject turns the integer type keys into strings, for example 6 becomes "6".
        p.print(new JSONObject(interfaceTypes).toString());
    }

    private void loadInterfaceTypes(){
        Vector v = databaseManager.getVectorFromDBKW2("select type,value from interfacetypes;");
        for(int i=0;i<v.size();i++){
            Object[] o = (Object[]) v.elementAt(i);
            interfaceTypes.put(((Number)o[0]).intValue(),(String)o[1]);
        }
    }

    private void processFPROverview(PrintWriter p,JSONObject request,CUser thisUser,CTimeWindow tw){
        JSONObject d =  thisUser.customerData.getFPROverview(request,tw);
        p.print("{\"data\":"+d.toString()+"}");
    }

    private void processFPRSummary(PrintWriter p,JSONObject request,CUser thisUser,CTimeWindow tw){
        JSONObject routers = new JSONObject();
        JSONObject d =   thisUser.customerData.getFPRSummary(request,tw);
        JSONArray jsab = d.getJSONArray("dataArray");
        // dataArray is an array of arrays. Element 0 of each inner row is an IP string.
        for(int b=0;b<jsab.length();b++){
            JSONArray jsa = jsab.getJSONArray(b);
            for(int i=0;i<jsa.length();i++){
                // Only addresses that are devices of this user's customer are added. A repeated
                // address overwrites its earlier entry, so each router appears once with its geo
                // location.
                if(thisUser.customerData.devices.containsKey(CROSUtils.inet_atob(jsa.getJSONArray(i).getString(0))))
                    routers.put(jsa.getJSONArray(i).getString(0),thisUser.customerData.devices.get(CROSUtils.inet_atob((jsa.getJSONArray(i).getString(0)))).toJSONShort().put("location",geoipmanager.getLocationJSON(jsa.getJSONArray(i).getString(0))));
            }
        }
        // The "server" entry is added only when the request names one. Its first element is used
        // as the IP.
        if(request.has("server")) {
            JSONObject serverO = new JSONObject();
            serverO.put("ip", request.getJSONArray("server").getString(0));
            serverO.put("location", CCustomerData.ros.getLocationJson(request.getJSONArray("server").getString(0)));
            p.print("{\"data\":" + d.toString()+",\"routers\":"+routers.toString()+",\"server\":"+serverO.toString() + "}");
        } else
            p.print("{\"data\":"+d.toString()+",\"routers\":"+routers.toString()+"}");
    }


    private void processFPRGet(PrintWriter p,JSONObject request,CUser thisUser){
        p.print("{");
        p.print("\"fpr\":[");
        if(request.has("ids")){
            JSONArray jsa = request.getJSONArray("ids");
            // "first" suppresses the comma before the first element, so the hand-built JSON array
            // stays valid. Ids whose device is unknown are skipped without output.
            boolean first = true;
            for(int i=0;i<jsa.length();i++){

                JSONObject jso = jsa.getJSONObject(i);
                CDevice d = thisUser.customerData.getDevice(jso.getString("device"));
                if(d!=null){

                    CMonitoredServer server = d.getMonitoredServer(jso.getString("server"));
                    CMonitoredApplication app = server.ports.get(jso.getInt("port"));

                    if(!first){
                        p.print(",");
                    } else
                        first=false;

                    p.print(app.fprStatFull.toJSON());
                }
            }
        } else {
             boolean first = true;

            // Without ids, every device in customerData that has at least one monitored server is
            // listed, each with all its servers and ports.
            Enumeration<CDevice> e = customerData.devices.elements();

            while (e.hasMoreElements()) {
                CDevice d = e.nextElement();
                if (d.monitoredServers.size() > 0) {
                    JSONObject jso = new JSONObject();
                    jso.put("device",d.toJSONShort());
                    JSONArray jsoservers = new JSONArray();

                    Iterator<Map.Entry<BigInteger, CMonitoredServer>> it = d.monitoredServers.entrySet().iterator();


                    while (it.hasNext()) {
                        Map.Entry<BigInteger, CMonitoredServer> server = it.next();
                        JSONObject jsoserver = new JSONObject();
                        jsoserver.put("server",CROSUtils.inet_btoa(server.getKey()));
                        JSONArray serverPorts = new JSONArray();

                        Iterator<Map.Entry<Integer,CMonitoredApplication>> itp = server.getValue().ports.entrySet().iterator();

                        while(itp.hasNext()){
                            serverPorts.put(new JSONObject().put("port",itp.next().getValue().toJSON()));
                        }
                        jsoserver.put("ports",serverPorts);
                        jsoservers.put(jsoserver);
                    }
                    jso.put("servers",jsoservers);
                    if(!first){
                        p.print(",");
                    } else
                        first=false;
                        p.print(jso.toString());
                    }

            }

        }
        p.print("]");
        p.print("}");
    }

    ConcurrentHashMap<Long, PingProbe> pingprobes = new ConcurrentHashMap<Long, PingProbe>();
    ConcurrentHashMap<Long, TraceProbe> traceprobes = new ConcurrentHashMap<Long, TraceProbe>();

    private void processIPResponse(PrintWriter p,JSONObject request,CUser thisUser){
        if(request.has("ip")&&request.has("time")){

            // Probes are keyed by the request's time value. Repeating a request with the same time
            // returns the running probe's current state instead of starting another.
            if(pingprobes.containsKey(request.getLong("time")))
                p.print(pingprobes.get(request.getLong("time")).toJSON());
            else{

                PingProbe pb = new PingProbe(request.getString("ip"),request.getLong("time"));
                // The probe runs on its own thread, so the response carries its state at start and
                // later polls pick up progress.
                Thread t = new Thread(pb);
                t.setName("ping probe "+request.getString("ip"));
                t.start();
                pingprobes.put(pb.id,pb);
                p.print(pb.toJSON());
            }

            // drop probes older than five minutes, except the one just requested
            Enumeration<Long> e = pingprobes.keys();
            while(e.hasMoreElements()){
                long l = e.nextElement();
                // Keys are compared with System.currentTimeMillis(), so they must be epoch
                // milliseconds. 1000*60*5 = 300000 ms. Removing while enumerating is allowed on a
                // ConcurrentHashMap.
                if(l!=request.getLong("time")&&l<System.currentTimeMillis()-1000*60*5)
                    pingprobes.remove(l);
            }

            log.debug("pingprobes:"+pingprobes.size());

        }

    }

    private void processIPTrace(PrintWriter p,JSONObject request,CUser thisUser){

        log.debug("traceprobes:"+traceprobes.size());
        if(request.has("ip")&&request.has("time")){

            // Same keying and reuse rule as ping probes: an existing time returns the running
            // trace.
            if(traceprobes.containsKey(request.getLong("time")))
                p.print(traceprobes.get(request.getLong("time")).toJSON());
            else{

                TraceProbe pb = new TraceProbe(request.getString("ip"),request.getLong("time"));
                Thread t = new Thread(pb);
                t.setName("trace probe "+request.getString("ip"));
                t.start();
                traceprobes.put(pb.id,pb);
                p.print(pb.toJSON());
            }

            // drop probes older than five minutes, except the one just requested
            Enumeration<Long> e = traceprobes.keys();
            while(e.hasMoreElements()){
                long l = e.nextElement();
                // 1000*60*5 = 300000 ms. The key of the current request is kept even when older
                // than that.
                if(l!=request.getLong("time")&&l<System.currentTimeMillis()-1000*60*5)
                    traceprobes.remove(l);
            }

            log.debug("traceprobes:"+traceprobes.size());

        }

    }

    private void processCAM(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser){
        log.debug("processCAM:"+request);

        StringBuilder sb = new StringBuilder();

        // On Postgres the table is per customer, for example customer 7 reads "cams_7". COUNT(*)
        // OVER () repeats the total match count on every row.
        sb.append("select device,mac,device||'_'||vlan as dvlan,device||'_'||ifindex as dif,firstseen,lastseen,COUNT(*) OVER () AS total_entries_count from cams" +(ROS.isPostgres?"_"+thisUser.customerData.customerid:"")+" where customerid="+thisUser.customerData.customerid);
        log.debug("processEvents:"+request);
        sb.append(getARPWhereClause(request, tw));
        log.debug("processEvents:"+sb.toString());
        // The order clause must follow the where conditions, which all start with " and ".
        sb.append(" order by lastseen desc ");

        StringBuilder toPrint = new StringBuilder();
        reports.getTableGeneric(toPrint,sb.toString(),thisUser,tw);
        p.print(toPrint.toString());
        log.debug("Running event query:"+sb.toString());
    }

    private void processArp(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser){
        log.debug("processArp:"+request);
        log.debug("processArp tw:"+tw);
        StringBuilder sb = new StringBuilder();

        // On Postgres ARP rows always come from "arps_0", filtered by customerid.
        sb.append("select device,ip as add,mac,userid,domain,ip||'_'||ifindex as dif,firstseen,lastseen,COUNT(*) OVER () AS total_entries_count from arps"+(ROS.isPostgres?"_0":"")+" where customerid="+thisUser.customerData.customerid);
        log.debug("processEvents:"+request);
        sb.append(getARPWhereClause(request,tw));
        log.debug("processEvents:"+sb.toString());

        sb.append(" order by lastseen desc ");

        StringBuilder toPrint = new StringBuilder();
        reports.getTableGeneric(toPrint,sb.toString(),thisUser,tw);
        p.print(toPrint.toString());
        log.debug("Running event query:"+sb.toString());
    }

    private String getARPWhereClause(JSONObject request, CTimeWindow tw){
log.debug("getARPWhereClause:"+request);
        StringBuilder sb = new StringBuilder();
       // firstseen lower bound is rounded down to a 48 hour boundary
       sb.append(" and firstseen>="+(tw.starttime-tw.starttime%(1000*60*60*48)));
       sb.append(" and firstseen<="+tw.endtime);
        sb.append(" and lastseen>="+tw.starttime);

        log.debug("getARPWhereClause:"+request+" "+sb);
        // A MAC address takes precedence: ipAddress is used only when macAddress is absent.
        if(request.has("macAddress")) {

            sb.append(" and (mac ="+ CROSUtils.macToLong(request.getString("macAddress"))+")");
            log.debug("getARPWhereClause:"+request+" "+sb);
        } else if(request.has("ipAddress")){
            sb.append(" and (ip="+CROSUtils.inet_atob(request.getString("ipAddress"))+")");
            log.debug("getARPWhereClause:"+request+" "+sb);
        }



             log.debug("Where:"+sb.toString());
        log.debug("Where:"+request);
        return sb.toString();
    }


    private void processInterfaces(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser){
        log.debug("processInterfaces:"+request);

        // Averages and maxima are cast to bigint so the driver returns them as Long for the casts
        // below.
        StringBuilder sb = new StringBuilder("select device,ifindex,cast (avg(bytesin) as bigint) as avg_bytesin,cast (max(bytesin)as bigint) as max_bytesin,cast (avg(bytesout)as bigint) as avg_bytesout,cast (max(bytesout)as bigint) as max_bytesout from summaryinterfaces where customerid="+thisUser.customerid);
        sb.append(" and firstseen>="+tw.starttime);
        sb.append(" and firstseen<="+tw.endtime);

        log.debug("processInterfaces:"+request+" "+sb);
        // Device IPs are converted to their numeric form and joined with commas into an IN list.
        if(request.has("device")) {
            sb.append(" and device in(");
            JSONArray jsa = request.getJSONArray("device");
            for(int i=0;i<jsa.length();i++){
                sb.append(CROSUtils.inet_atob(jsa.getString(i)));
                if(i<jsa.length()-1)
                    sb.append(",");
            }
            sb.append(")");
            log.debug("processInterfaces:"+request+" "+sb);
        }

        sb.append(" group by device,ifindex");
        log.debug("processInterfaces Where:"+sb.toString());

        log.debug("processInterfaces Where:"+request);


        Vector v = databaseManager.getVectorFromDBKW2(sb.toString());


        p.print("{\"data\":[");
        //loop through items

        int count = 0;
        for(int i=0;i<v.size();i++){
            Object[] o = (Object[]) v.elementAt(i);
            //get device
            CDevice d = thisUser.customerData.getDevice(((BigDecimal)o[0]).toBigInteger());
            if(d!=null) {
                // "count" rather than i decides the comma, so rows for unknown devices leave no
                // stray separators.
                if(count>0&&i<v.size()) p.print(",");
                    count++;
                    p.print("{\"device\":" + d.toJSONShort());
                     p.print(",\"interface\":"+thisUser.customerData.getInterfaceJSON(((BigDecimal)o[0]).toBigInteger(),((Number)o[1]).intValue()));
                    p.print(",\"avgin\":"+(Long)o[2]);
                    p.print(",\"maxin\":"+(Long)o[3]);
                    p.print(",\"avgout\":"+(Long)o[4]);
                    p.print(",\"maxout\":"+(Long)o[5]);
                    p.print("}");
            }else
                log.warn("No such device "+((BigDecimal)o[0]).toBigInteger());

        }
        p.print("]");
        p.print("}");
    }

    private void processInterfacesHistoric(PrintWriter p, JSONObject request, CTimeWindow tw, CUser thisuser) {
        JSONObject h = new JSONObject();
        JSONObject devices = new JSONObject();
        h.put("interfaces", devices);
        long start = tw.starttime;
        long end = tw.endtime;
        long tdiff = end - start;
        h.put("starttime", start);
        h.put("endtime", end);
        h.put("difftime", tdiff);
        // first pass uses the requested window, second pass the last seven days
        for (int loop = 0;loop < 2;loop++) {
            if (loop == 1) {
                end = System.currentTimeMillis();
                // Seven days is 604,800,000 ms, which fits in an int, so the int product is exact
                // before it widens to long.
                start = end - (7 * 24 * 60 * 60 * 1000);
                tdiff = end - start;
            }

            // Rates are per second: each sum is divided by the window in whole seconds, and bytes
            // are multiplied by 8 to give bits. For a 3,600,000 ms window the divisor is 3600, so
            // 450,000,000 bytes becomes 3,600,000,000 bits / 3600 = 1,000,000 bps. The window must
            // be at least 1000 ms to give a nonzero divisor.
            String query = "select device,ifindex,((sum((bytesin)*8)::bigint)/" + (tdiff / 1000) + ")::bigint,((sum((bytesout)*8)::bigint)/" + (tdiff / 1000) + ")::bigint,(sum(flowsin)::bigint/" + (tdiff / 1000) + ")::bigint,(sum(flowsout)::bigint/" + (tdiff / 1000) + ")::bigint from summaryinterfaces where firstseen>=" + start + " and firstseen<=" + end + " ";
            if (request.has("device")) {
                query = query + " and device in(";
                JSONArray jsa = request.getJSONArray("device");
                for (int i = 0; i < jsa.length(); i++) {
                    query = query + CROSUtils.inet_atob(jsa.getString(i));
                    if (i < jsa.length() - 1) {
                        query = query + ",";
                    }

                }

                query = query + ")";
            }

            if (request.has("dif")) {
                query = query + " and (";
                JSONArray jsa2 = request.getJSONArray("dif");
                for (int i = 0; i < jsa2.length(); i++) {
                    // Each "dif" entry is "<ip>_<ifindex>". Non-digits are stripped from the
                    // ifindex part, and an entry without "_" throws
                    // ArrayIndexOutOfBoundsException.
                    String[] diffs = jsa2.getString(i).split("_");
                    query = query + "(device=" + CROSUtils.inet_atob(diffs[0]) + " and ifindex=" + diffs[1].replaceAll("[^0-9]", "") + ")";
                    if (i < jsa2.length() - 1) {
                        query = query + " or ";
                    }
                }

                query = query + ")";
            }


            query = query + " group by device,ifindex";

            log.debug("processInterfaces:" + query);
            Vector<Object[]> v = CCustomerData.ros_2.databaseManager.getVectorFromDB(query);
            log.debug("Getting " + query);
            for (int i = 0; i < v.size(); i++) {
                Object[] o = (Object[]) v.get(i);
                // Rows for devices unknown to customerData are dropped, so they never appear in
                // the output.
                if (customerData.devices.containsKey(((BigDecimal) o[0]).toBigInteger())) {

                    JSONObject d;

                    // Both queries of both passes share one entry per "ip_ifindex" key, created
                    // with every counter at 0. Fields that no query fills still appear as 0, and
                    // an interface seen only in the seven-day pass keeps zeroed "now" values.
                    if (!devices.has(CROSUtils.inet_btoa((BigDecimal) o[0]) + "_" + ((Number) o[1]).intValue())) {
                        d = new JSONObject().put("ip", CROSUtils.inet_btoa((BigDecimal) o[0])).put("ifindex", ((Number) o[1]).intValue()).put("interface", thisuser.customerData.getInterfaceJSON(((BigDecimal) o[0]).toBigInteger(), ((Number) o[1]).intValue())).put("bitspsnowin", 0l).put("flowsnowin", 0l).put("snmpnowin", 0l).put("bitspsthenin", 0l).put("flowsthenin", 0l).put("snmpthenin", 0l).put("bitspsnowout", 0l).put("flowsnowout", 0l).put("snmpnowout", 0l).put("bitspsthen", 0l).put("flowsthenout", 0l).put("snmpthenout", 0l).put("flowsps", 0l);
                        devices.put(CROSUtils.inet_btoa((BigDecimal) o[0]) + "_" + ((Number) o[1]).intValue(), d);
                    } else {
                        d = devices.getJSONObject(CROSUtils.inet_btoa((BigDecimal) o[0]) + "_" + ((Number) o[1]).intValue());
                    }

                    if (loop == 0) {
                        // The ::bigint casts in the query make these columns arrive as Long.
                        // Without them these casts throw ClassCastException.
                        d.put("bitspsnowin", ((Long) o[2]).longValue());
                        d.put("bitspsnowout", ((Long) o[3]).longValue());
                        d.put("flowsnowin", ((Long) o[4]).longValue());
                        d.put("flowsnowout", ((Long) o[5]).longValue());
                    } else {
                        d.put("bitspsthenin", ((Long) o[2]).longValue());
                        d.put("bitspsthenout", ((Long) o[3]).longValue());
                        d.put("flowsthenint", ((Long) o[4]).longValue());
                        d.put("flowsthenout", ((Long) o[5]).longValue());
                    }
                }
            }
            // Each bps value is weighted by its duration and then divided by the window seconds,
            // giving an average over the whole window. Rows with zero traffic in both directions
            // are left out.
            query = "select device,ifindex,(sum(((bpsin)*duration))::bigint)/" + (tdiff / 1000) + ",(sum(((bpsout)*duration))::bigint)/" + (tdiff / 1000) + " from interfacestats where firstseen>=" + start + " and firstseen<=" + end + " and (bpsin!=0 or bpsout!=0) ";
            if (request.has("device")) {
                query = query + " and device in(";
                JSONArray jsa = request.getJSONArray("device");
                for (int i = 0; i < jsa.length(); i++) {
                    query = query + CROSUtils.inet_atob(jsa.getString(i));
                    if (i < jsa.length() - 1) {
                        query = query + ",";
                    }

                }

                query = query + ")";
            }

            if (request.has("dif")) {
                query = query + " and (";
                JSONArray jsa2 = request.getJSONArray("dif");
                for (int i = 0; i < jsa2.length(); i++) {
                    String[] diffs = jsa2.getString(i).split("_");
                    query = query + "(device=" + CROSUtils.inet_atob(diffs[0]) + " and ifindex=" + diffs[1].replaceAll("[^0-9]", "") + ")";
                    if (i < jsa2.length() - 1) {
                        query = query + " or ";
                    }
                }

                query = query + ")";
            }


            query = query + " group by device,ifindex";
            log.debug("Getting " + query);
            v = CCustomerData.ros_2.databaseManager.getVectorFromDB(query);
            for (int i = 0;i < v.size();i++) {
                Object[] o = (Object[]) v.get(i);
                if (customerData.devices.containsKey(((BigDecimal) o[0]).toBigInteger())) {

                    JSONObject d;

                    if (!devices.has(CROSUtils.inet_btoa((BigDecimal) o[0]) + "_" + ((Number) o[1]).intValue())) {
                        d = new JSONObject().put("ip", CROSUtils.inet_btoa((BigDecimal) o[0])).put("ifindex", ((Number) o[1]).intValue()).put("interface", thisuser.customerData.getInterfaceJSON(((BigDecimal) o[0]).toBigInteger(), ((Number) o[1]).intValue())).put("bitspsnowin", 0l).put("flowsnowin", 0l).put("snmpnowin", 0l).put("bitspsthenin", 0l).put("flowsthenin", 0l).put("snmpthenin", 0l).put("bitspsnowout", 0l).put("flowsnowout", 0l).put("snmpnowout", 0l).put("bitspsthen", 0l).put("flowsthenout", 0l).put("snmpthenout", 0l).put("flowsps", 0l);
                        devices.put(CROSUtils.inet_btoa((BigDecimal) o[0]) + "_" + ((Number) o[1]).intValue(), d);
                    } else {
                        d = devices.getJSONObject(CROSUtils.inet_btoa((BigDecimal) o[0]) + "_" + ((Number) o[1]).intValue());
                    }

                    if (loop == 0) {
                        d.put("snmpnowin", ((Long) o[2]).longValue());
                        d.put("snmpnowout", ((Long) o[3]).longValue());
                    } else {
                        d.put("snmpthenin", ((Long) o[2]).longValue());
                        d.put("snmpthenout", ((Long) o[3]).longValue());
                    }
                }
            }

            // This runs in both passes, so device-level fields are written again with the same
            // device data on the second pass.
            Iterator it = devices.keys();

            while (it.hasNext()) {
                String devip = (String) it.next();
                if (customerData.devices.containsKey(CROSUtils.inet_atob(devip))) {
                    JSONObject d = devices.getJSONObject(devip);
                    CDevice dev = (CDevice) customerData.devices.get(CROSUtils.inet_atob(devip));
                    d.put("flowsps", dev.getFlowsPSHourly());
                    d.put("name", dev.getName());
                    d.put("sysDescr", dev.getSysDescr());
                    d.put("doSNMP", dev.doSNMP());
                    if (dev.doSNMP()) {
                        d.put("doSNMPInterfaces", dev.hasCollection("snmp", "SNMP Interface Octets"));
                        d.put("snmpOK", dev.isSnmpOK());
                    } else {
                        d.put("doSNMPInterfaces", false);
                        d.put("snmpOK", false);
                    }
                }
            }
            log.debug("Getting done " + query);
        }
        // Output is written once, after both passes, as a single object.
        p.print(h.toString());
    }

    public void subscribeLocalBlacklistEntries(PrintWriter p, Hashtable params, CUser thisUser) {
        // Local lists are keyed as "Local List <id>". A missing listid becomes "-1", which only
        // matches a list stored under that key.
        if ((params.containsKey("listid")) && (localBlacklists.containsKey("Local List " + CROSUtils.getParamValue(params, "listid", "-1")))) {
            HashSet<BigInteger> h = new HashSet<>();
            CBlacklistSubscription bl = this.localBlacklists.get("Local List " + CROSUtils.getParamValue(params, "listid", "-1"));
            if (bl != null) {

                String s = CROSUtils.getParamValue(params, "listentries", "");
                s = s.replaceAll(" ", "");
                s = s.replaceAll("\t", ",");
                // "\r\n" is replaced before "\n" and "\r", so a Windows line break becomes one
                // separator instead of two.
                s = s.replaceAll("\r\n", ",");
                s = s.replaceAll("\n", ",");
                s = s.replaceAll("\r", ",");
                String[] d = s.split(",");
                for (String a : d) {
                    if (a.length() > 0) {
                        try {
                            // Text that is no address is logged and skipped, and the remaining
                            // addresses are still stored.
                            if (!CROSUtils.isIP(a)) throw new IllegalArgumentException("no address: " + a);
                            h.add(CROSUtils.inet_atob(a));

                        } catch (Exception e) {
                            log.warn(e, e.fillInStackTrace());
                        }
                    }
                }

                // The new set is fully built before it is assigned, so the list's entries are
                // replaced in one step rather than merged. The previous entries are discarded.
                HashSet<BigInteger> old = bl.entries;
                bl.entries = h;
                old = null;
                bl.saveLocal();
            }
        } else {
            thisUser.addScreenMessage(new CScreenMessage("No Valid List Selected", 0));
        }
    }

    public void subscribeBlacklist(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("listurl")) {
            thisUser.addScreenMessage(new CScreenMessage("Subscribed", 0));
            // The "Subscribed" message is shown even for an existing URL that is not customer
            // provided, and such a subscription is left unchanged.
            if (!subscriptedBlacklists.containsKey(CROSUtils.getParamValue(params, "listurl", ""))) {
                log.debug("New URL " + CROSUtils.getParamValue(params, "listurl", ""));
                // The default update period is 86,400,000 ms, which is 24 hours.
                addBlacklistSubscription(CROSUtils.getParamValue(params, "listurl", ""), CROSUtils.getParamValue(params, "display", ""), CROSUtils.getParamValueLong(params, "updateperiod", 24 * 60 * 60 * 1000), CROSUtils.getParamValueInt(params, "customerprovided", 0) == 1, CROSUtils.getParamValueInt(params, "severity", 0), CROSUtils.getParamValueInt(params, "confidence", 0));
            } else if (CROSUtils.getParamValueInt(params, "customerprovided", 0) == 1) {
                log.debug("Existing " + CROSUtils.getParamValue(params, "listurl", ""));
                CBlacklistSubscription bl = (CBlacklistSubscription) subscriptedBlacklists.get(CROSUtils.getParamValue(params, "listurl", ""));
                bl.display = CROSUtils.getParamValue(params, "display", "");
                bl.confidence = CROSUtils.getParamValueInt(params, "confidence", 0);
                bl.severity = CROSUtils.getParamValueInt(params, "severity", 0);
                bl.updatePeriod = CROSUtils.getParamValueLong(params, "updateperiod", 24 * 60 * 60 * 1000);
                bl.save();
            }
        } else if (params.containsKey("savelocallist")) {
            databaseManager.executePrepared("insert into blacklistslocal (display,severity,confidence) values (?,?,?)", new Object[]{CROSUtils.getParamValue(params, "display", ""), Integer.valueOf(CROSUtils.getParamValueInt(params, "severity", 0)), Integer.valueOf(CROSUtils.getParamValueInt(params, "confidence", 0))});
            // The local lists are reloaded so the newly inserted row, with its generated id,
            // appears in localBlacklists.
            databaseManager.loadLocalBlacklist();
        } else {
            thisUser.addScreenMessage(new CScreenMessage("No valid url provided", 0));
        }
    }

    public void unSubscribeBlacklist(PrintWriter p, Hashtable params, CUser thisUser) {
        log.debug("unSubscribeBlacklist " + CROSUtils.getParamValue(params, "listurl", ""));
        // A listurl parameter takes precedence, and listid is only considered when it is absent.
        if (params.containsKey("listurl")) {
            log.debug("unSubscribeBlacklist ");
            thisUser.addScreenMessage(new CScreenMessage("Un Subscribed", 0));
            if (subscriptedBlacklists.containsKey(CROSUtils.getParamValue(params, "listurl", ""))) {
                removeBlacklistSubscription(CROSUtils.getParamValue(params, "listurl", ""));
            }
        } else if (params.containsKey("listid")) {
            log.debug("unSubscribeBlacklist " + CROSUtils.getParamValue(params, "listid", "-1") + " " + this.localBlacklists.size());
            CBlacklistSubscription bl = this.localBlacklists.get("Local List " + CROSUtils.getParamValue(params, "listid", "-1"));
            if (bl != null) {
                // Both the list row and its entries rows are deleted before the in-memory list is
                // dropped.
                databaseManager.executePrepared("delete from blacklistslocal where id=?", new Object[]{Integer.valueOf(bl.id)});
                databaseManager.executePrepared("delete from blacklistslocalentries where list=?", new Object[]{Integer.valueOf(bl.id)});
                localBlacklists.remove("Local List " + CROSUtils.getParamValue(params, "listid", "-1"));
            } else {
                log.debug("unSubscribeBlacklist null " + CROSUtils.getParamValue(params, "listid", "-1"));
            }
        } else {
            log.debug("unSubscribeBlacklist No valid url provided");
            thisUser.addScreenMessage(new CScreenMessage("No valid url provided", 0));
        }
    }

    private void addBlacklistSubscription(String url, String display, long updateperiod, boolean customerprovided, int severity, int confidence) {
        CBlacklistSubscription bl = new CBlacklistSubscription(url, display, updateperiod, customerprovided, this, severity, confidence, false);

        // The subscription goes into the map before it is saved, so it is visible in memory even
        // if saving fails.
        subscriptedBlacklists.put(url, bl);
        bl.save();
    }

    public ConcurrentHashMap<String, CBlacklistSubscription> getLocalBlacklists() {
        return this.localBlacklists;
    }

    private void removeBlacklistSubscription(String url) {
        databaseManager.executePrepared("delete from blacklistsources where url=?", new Object[]{url});
        subscriptedBlacklists.remove(url);
    }

    JSONArray getSubscribedblacklists() {
        JSONArray jsa = new JSONArray();
        Enumeration<CBlacklistSubscription> e = this.subscriptedBlacklists.elements();
        while (e.hasMoreElements()) {
            CBlacklistSubscription bl = (CBlacklistSubscription) e.nextElement();
            // Each list's lastseen value is reported under the key "version".
            jsa.put(new JSONObject().put("listurl", bl.url).put("version", bl.lastseen));
        }
        return jsa;
    }

    void updateBlackListDataFromLicense() {
        try {
            JSONArray jsa = license.fromHomeworld.getJSONArray("blacklists");

            // This early return skips the rebuild at the end. An exception thrown inside the try
            // is only logged, and refreshAllBlacklists still runs after it.
            if (customerData == null) {
                log.debug("customerData==null");
                return;
            }
            if (customerData.getSettingSingle("autosubscribeblacklist", "false").equals("true")) {
                subscribeAllBlackLists(jsa);
            }
            boolean found = false;
            Enumeration<CBlacklistSubscription> e = this.subscriptedBlacklists.elements();
            while (e.hasMoreElements()) {
                CBlacklistSubscription bl = (CBlacklistSubscription) e.nextElement();
                // Lists not provided by the customer are refreshed from the license entry whose
                // listurl equals their url. "Locally Defined" lists are only logged, and other
                // customer lists update themselves.
                if (!bl.customerprovided) {
                    // The flag is reset for each list, so one list's match never hides another
                    // list's absence.
                    found = false;
                    for (int i = 0; i < jsa.length(); i++) {
                        JSONObject jso = jsa.getJSONObject(i);
                        if (jso.getString("listurl").equals(bl.url)) {
                            bl.updateFromLicense(jso);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        log.warn(bl + " blacklist data wasnt found in licenes:" + jsa);
                    }
                } else if (bl.display.equals("Locally Defined")) {
                    log.warn("Locally Defined " + bl.entries.size());
                } else {
                    bl.updateCustomerlist();
                }
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        refreshAllBlacklists();
    }

    public HashMap<BigInteger, Integer> allBlacklists = new HashMap();
    public HashMap<BigInteger, CWhiteList> whitelist = new HashMap();
    static final HashMap<String, CBarReport> barReports;

    public HashMap<BigInteger, Integer> getAllBlacklists() {
        return allBlacklists;
    }

    public HashMap<BigInteger, CWhiteList> getWhitelist() {
        return whitelist;
    }

    /**
     * The union is built in a fresh map and assigned only at the end. Readers of allBlacklists
     * keep the previous map until the rebuild finishes, and they keep it for good if the rebuild
     * throws.
     */
    private void refreshAllBlacklists() {
        try {
            log.debug("refreshAllBlacklists all:" + allBlacklists.size());
            HashMap<BigInteger, Integer> allBlackliststemp = new HashMap();
            Enumeration<CBlacklistSubscription> e = this.subscriptedBlacklists.elements();
            log.debug("refreshAllBlacklists all:" + allBlacklists.size());
            while (e.hasMoreElements()) {
                CBlacklistSubscription bl = (CBlacklistSubscription) e.nextElement();
                bl.updateAll(allBlackliststemp);
            }
            e = this.localBlacklists.elements();
            log.debug("refreshAllBlacklists all:" + allBlacklists.size());
            while (e.hasMoreElements()) {
                CBlacklistSubscription bl = (CBlacklistSubscription) e.nextElement();
                bl.updateAll(allBlackliststemp);
            }
            allBlacklists = allBlackliststemp;
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    /**
     * Subscribed lists are searched before local ones, and the first list containing the address
     * is returned. Map iteration order is unspecified, so when several lists hold the address, any
     * of them may come back. Returns null when no list has it.
     */
    CBlacklistSubscription getBlacklistName(BigInteger add) {
        Enumeration<CBlacklistSubscription> e = this.subscriptedBlacklists.elements();
        while (e.hasMoreElements()) {
            CBlacklistSubscription bl = (CBlacklistSubscription) e.nextElement();
            if (bl.entries.contains(add)) {
                return bl;
            }
        }
        e = this.localBlacklists.elements();
        while (e.hasMoreElements()) {
            CBlacklistSubscription bl = (CBlacklistSubscription) e.nextElement();
            if (bl.entries.contains(add)) {
                return bl;
            }
        }

        return null;
    }

    private void processFlowSecSecConfScatter(PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw) {
        log.debug("processEvents:" + request);

        StringBuilder sb = new StringBuilder();

        JSONObject data = new JSONObject();
        data.put("starttime", tw.starttime);
        data.put("endtime", tw.endtime);
        JSONArray results = new JSONArray();
        // This counts events per category, confidence and severity, largest counts first. The
        // single result object is wrapped in an array.
        sb.append("select category,confidence,severity,count(*) as acount from events where ");
        log.debug("processEvents:" + request);
        sb.append(getEventWhereClause(request, tw));
        log.debug("processEvents:" + sb.toString());
        sb.append(" group by category,confidence,severity order by acount desc;");
        data.put("dbresults", databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, -1, -1));

        results.put(data);

        log.debug("Running event query:" + sb.toString());
        p.print(results.toString());
    }

    private JSONArray getEventListTypes(JSONObject results) {
        JSONArray jsa = new JSONArray();
        return jsa;
    }

    private void processBarchartdata(PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw) {

        JSONArray results = new JSONArray();
        if (request.has("reportName")) {
            String report = request.getString("reportName");
            if (barReports.containsKey(report)) {
                CBarReport b = barReports.get(report);
                log.debug("processEvents:" + request);

                StringBuilder sb = new StringBuilder();

                JSONObject data = new JSONObject();
                data.put("starttime", tw.starttime);
                data.put("endtime", tw.endtime);

                // The stored prefix must end inside a where clause, because the generated
                // conditions are joined to it with "and".
                sb.append(b.pre);
                sb.append(" and ");
                log.debug("processEvents:" + request);
                sb.append(getEventWhereClause(request, tw));
                log.debug("processEvents:" + sb.toString());
                sb.append(" ");
                sb.append(b.post);
                if (request.has("limit")) {
                    // getInt throws JSONException on a non-integer limit.
                    sb.append(" limit " + request.getInt("limit"));
                }
                data.put("dbresults", databaseManager.getJsonArrayResults(thisUser.customerData, sb.toString(), null, -1, -1));
                data.put("request", request);

                results.put(data);

                log.debug("Running event query:" + sb.toString());
            } else {
                log.warn("no such report:" + report);
            }
        }
        p.print(results.toString());
    }

    void updateSyn(CFlowRecord flowRecord) {
    }

    public void addWhiteList(PrintWriter p, Hashtable params, CUser thisUser) {
        // All three parameters must be present. Otherwise nothing is changed and no message is
        // shown.
        if ((params.containsKey("address")) && (params.containsKey("reason")) && (params.containsKey("mask"))) {
            BigInteger mask = CROSUtils.inet_atob(CROSUtils.getParamValue(params, "mask", "255.255.255.255"));
            BigInteger address;
            if (!mask.equals(BigInteger.ZERO)) {
                address = CROSUtils.inet_atob((String) CROSUtils.getParamValue(params, "address", "")).and(mask);
            } else {
                address = CROSUtils.inet_atob(CROSUtils.getParamValue(params, "address", ""));
            }
            log.debug("addWhiteList:" + CROSUtils.inet_btoa(address) + " " + CROSUtils.inet_btoa(mask) + " " + CROSUtils.inet_btoa(address.and(mask)));

            CWhiteList wl = null;

            // Re-adding the same network address overwrites mask, reason, user and time instead of
            // creating a second entry. Both branches persist through save.
            if (this.whitelist.containsKey(address)) {
                wl = (CWhiteList) this.whitelist.get(address);
                wl.mask = mask;
                wl.reason = CROSUtils.getParamValue(params, "reason", "");
                wl.username = thisUser.email;
                wl.entered = System.currentTimeMillis();
            } else {
                wl = new CWhiteList(address, mask, thisUser.email, CROSUtils.getParamValue(params, "reason", ""), System.currentTimeMillis());
                this.whitelist.put(wl.address, wl);
            }
            wl.save(this);
        }
    }

    public void removeWhiteList(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("address")) {
            // Removal matches the stored key exactly, so the address given must be the masked
            // network address that addWhiteList stored.
            this.whitelist.remove(CROSUtils.inet_atob(new StringBuilder().append(CROSUtils.getParamValue(params, "address", "")).toString()));
            this.databaseManager.executePrepared("delete from whitelist where address=?", new Object[]{CROSUtils.inet_atob(new StringBuilder().append(CROSUtils.getParamValue(params, "address", "")).toString())});
        }
    }

    public void flushWhiteList(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("address")) {
            long window = System.currentTimeMillis();
            // This rounds down to a multiple of 86,400,000 ms, which is the start of the current
            // UTC day. For example, 1,700,000,000,000 becomes 1,699,920,000,000. Only events
            // strictly after that point whose source or target equals the given string are
            // deleted.
            window -= window % 86400000L;
            this.databaseManager.executePrepared("delete from events where firstseen > ? and (eventsrc=? or target=?)", new Object[]{window, CROSUtils.getParamValue(params, "address", ""), CROSUtils.getParamValue(params, "address", "")});
        }
    }

    private void subscribeAllBlackLists(JSONArray jsa) {
        for (int i = 0; i < jsa.length(); i++) {
            JSONObject jso = jsa.getJSONObject(i);
            if (!subscriptedBlacklists.containsKey(jso.getString("listurl"))) {
                addBlacklistSubscription(jso.getString("listurl"), jso.getString("name"), jso.getLong("refreshPeriod"), false, jso.getInt("severity"), jso.getInt("confidence"));
                log.warn("Auto Subscribing To Blacklist:" + jso);
            }
        }
    }

    private void processFlowsecReport(PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw, int resultType) {
        log.debug("processFlowsecSummary:" + request);
        StringBuilder sb = new StringBuilder();
        JSONObject data = new JSONObject();
        JSONObject filter = request.getJSONObject("filter");

        data.put("resultType", resultType);
        StringBuilder toPrint = new StringBuilder();
        String query = CFLOWSecReporter.getQuery(request, filter, data, this);
        toPrint.append("{");
        toPrint.append("\"results\":");
        CFLOWSecReporter.getResults(query, this, toPrint, thisUser);
        toPrint.append(",\"messages\":" + data);
        toPrint.append(",\"request\":" + request);
        toPrint.append("}");
        p.print(toPrint.toString());
        log.debug("processFlowsecSummary " + CROSUtils.getDateLong(filter.getLong("starttime")) + " " + CROSUtils.getDateLong(filter.getLong("endtime")) + " " + data);
        log.debug("Running processFlowsecSummary event query:" + sb.toString());
    }

    private void processFlowsecSummary(PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw, int resultType) {
        log.debug("processFlowsecSummary:" + request);
        StringBuilder sb = new StringBuilder();
        JSONObject data = new JSONObject();
        JSONObject filter = request.getJSONObject("filter");
        data.put("resultType", resultType);
        JSONArray results = new JSONArray();
        if (resultType == 0) {
            Vector<Object[]> v = databaseManager.getVectorFromDB("select cast(count(*) as bigint), cast(count (distinct (dstadd))as bigint), cast(sum(pkts)as bigint),cast(sum(bytes)as bigint), cast(count (distinct (srcport))as bigint), cast(count (distinct (dstport))as bigint) " + "from netflow  where device=" + CROSUtils.inet_atob(filter.getString("device")) + " and "
                    + "firstseen>= " + filter.getLong("starttime") + " and firstseen<" + filter.getLong("endtime") + " and srcadd = " + CROSUtils.inet_atob(filter.getString("add")) + " ");
            for (Object[] o : v) {
                JSONObject srcobj = new JSONObject();
                srcobj.put("srcflowcount", (Long) o[0]);
                srcobj.put("dstcount", (Long) o[1]);
                srcobj.put("srcpkts", (Long) o[2]);
                srcobj.put("srcbytes", (Long) o[3]);
                srcobj.put("srcports", (Long) o[4]);
                srcobj.put("dstports", (Long) o[5]);
                data.put("srcobj", srcobj);
            }
            v = databaseManager.getVectorFromDB("select cast(count(*) as bigint), cast(count (distinct (srcadd))as bigint), cast(sum(pkts)as bigint),cast(sum(bytes)as bigint), cast(count (distinct (srcport))as bigint), cast(count (distinct (dstport))as bigint) " + "from netflow  where device=" + CROSUtils.inet_atob(filter.getString("device")) + " and "
                    + " firstseen>= " + filter.getLong("starttime") + " and firstseen<" + filter.getLong("endtime") + " and dstadd = " + CROSUtils.inet_atob(filter.getString("add")) + " ");
            for (Object[] o : v) {
                JSONObject srcobj = new JSONObject();
                srcobj.put("dstflowcount", (Long) o[0]);
                srcobj.put("srccount", (Long) o[1]);
                srcobj.put("dstpkts", (Long) o[2]);
                srcobj.put("dstbytes", (Long) o[3]);
                srcobj.put("srcports", (Long) o[4]);
                srcobj.put("dstports", (Long) o[5]);
                data.put("dstobj", srcobj);
            }
        }
        data.put("filter", filter);
        log.debug("processFlowsecSummary " + CROSUtils.getDateLong(filter.getLong("starttime")) + " " + CROSUtils.getDateLong(filter.getLong("endtime")) + " " + data);
        results.put(data);
        log.debug("Running processFlowsecSummary event query:" + sb.toString());
        p.print(results.toString());
    }

    private void processFlowsecDetails(PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw, int resultType) {
        log.debug("processEvents:" + request);
        StringBuilder sb = new StringBuilder();
        JSONObject data = new JSONObject();
        data.put("resultType", resultType);
        data.put("starttime", request.getLong("starttime"));
        data.put("endtime", request.getLong("endtime"));
        String direct = "";
        if (request.has("directfilter")) {
            direct = request.getString("directfilter").trim();
            if (!direct.isEmpty()) {
                direct = " and " + getDirectFilter(direct);
            }
        }

        JSONArray results = new JSONArray();
        if (resultType == 0) {
            Vector<Object[]> v = databaseManager.getVectorFromDB("select cast(count(*) as bigint), cast(count (distinct (dstadd))as bigint), cast(sum(pkts)as bigint),cast(sum(bytes)as bigint), cast(count (distinct (srcport))as bigint), cast(count (distinct (dstport))as bigint) " + "from flowsec  where "
                    + "firstseen>= " + request.getLong("starttime") + " and firstseen<" + request.getLong("endtime") + " and srcadd = " + CROSUtils.inet_atob(request.getString("searchValue")) + direct + " ");
            for (Object[] o : v) {
                JSONObject srcobj = new JSONObject();
                srcobj.put("srcflowcount", (Long) o[0]);
                srcobj.put("dstcount", (Long) o[1]);
                srcobj.put("srcpkts", (Long) o[2]);
                srcobj.put("srcbytes", (Long) o[3]);
                srcobj.put("srcports", (Long) o[4]);
                srcobj.put("dstports", (Long) o[5]);
                data.put("srcobj", srcobj);
            }
            v = databaseManager.getVectorFromDB("select cast(count(*) as bigint), cast(count (distinct (srcadd))as bigint), cast(sum(pkts)as bigint),cast(sum(bytes)as bigint), cast(count (distinct (srcport))as bigint), cast(count (distinct (dstport))as bigint) " + "from flowsec  where "
                    + " firstseen>= " + request.getLong("starttime") + " and firstseen<" + request.getLong("endtime") + " and dstadd = " + CROSUtils.inet_atob(request.getString("searchValue")) + direct + " ");
            for (Object[] o : v) {
                JSONObject srcobj = new JSONObject();
                srcobj.put("dstflowcount", (Long) o[0]);
                srcobj.put("srccount", (Long) o[1]);
                srcobj.put("dstpkts", (Long) o[2]);
                srcobj.put("dstbytes", (Long) o[3]);
                srcobj.put("srcports", (Long) o[4]);
                srcobj.put("dstports", (Long) o[5]);
                data.put("dstobj", srcobj);
            }
            data.put("ip", CROSUtils.inet_atob(request.getString("searchValue")));
            data.put("searchValue", request.getString("searchValue"));
        }
        log.debug("processFlowsecDetails " + CROSUtils.getDateLong(request.getLong("starttime")) + " " + CROSUtils.getDateLong(request.getLong("endtime")) + " " + data);
        results.put(data);
        log.debug("Running event query:" + sb.toString());
        p.print(results.toString());
    }
    
    public void getKeystore(){}

    public void saveKeystore(KeyStore ks){}
    private void restartHttps() {
        webManager.restartHTTPS();
    }

    private void addLDAPServer(JSONObject jso) {
        // keep the password out of the log
        JSONObject logged = new JSONObject(jso.toString());
        logged.remove("pass");
        log.debug("LDAP:" + logged.toString());
        if (jso.has("baseDN")) {
            LDAPGroupDN = LDAPUserDN = jso.getString("baseDN");
            log.debug("LDAP baseDN:" + ldapServer);
        }
        if (jso.has("LDAPUserGroupMemberField")) {
            LDAPUserGroupMemberField = jso.getString("LDAPUserGroupMemberField");
        }
        if (jso.has("LDAPUserSearchFilter")) {
            LDAPUserSearchFilter = jso.getString("LDAPUserSearchFilter");
        }
        if (jso.has("LDAPGroupField")) {
            LDAPGroupField = jso.getString("LDAPGroupField");
        }
        if (jso.has("LDAPGroupSearch")) {
            LDAPGroupSearch = jso.getString("LDAPGroupSearch");
        }
        if (jso.has("LDAPGroupSearchFilter")) {
            LDAPGroupSearchFilter = jso.getString("LDAPGroupSearchFilter");
        }
        if (jso.has("LDAPTLS")) {
            LDAPTLS = jso.getString("LDAPTLS");
        }
        if (jso.has("LDAPUserDN")) {
            LDAPUserDN = jso.getString("LDAPUserDN");
        }
        if (jso.has("LDAPUserDNField")) {
            LDAPUserDNField = jso.getString("LDAPUserDNField");
        }
        if (jso.has("LDAPGroupDN")) {
            LDAPGroupDN = jso.getString("LDAPGroupDN");
        }

        if (ldapServer == null) {
            ldapServer = new CLDAPserver(this, jso.getString("server"), jso.getString("userid"), jso.getString("domain"), jso.getString("pass"));
            log.debug("New ldap:" + ldapServer);
        } else {
            ldapServer.update(jso.getString("server"), jso.getString("userid"), jso.getString("domain"), jso.getString("pass"));
            log.debug("Existing ldap" + ldapServer);
        }
    }

    public void addLDAP(String server, String userid, String domain, String pass, String LDAPUserGroupMemberField, String LDAPUserSearchFilter, String LDAPGroupField, String LDAPGroupSearch, String LDAPGroupSearchFilter, String LDAPUserDN, String LDAPUserDNField, String LDAPGroupDN, String LDAPTLS) {
        try {

            addRunningParam("ldapServer", CROSUtils.encrypt(new JSONObject().put("server", server).put("userid", userid).put("domain", domain).
                    put("LDAPUserGroupMemberField", LDAPUserGroupMemberField).put("LDAPUserSearchFilter", LDAPUserSearchFilter).
                    put("LDAPGroupField", LDAPGroupField).put("LDAPGroupSearch", LDAPGroupSearch).put("LDAPGroupSearchFilter", LDAPGroupSearchFilter).
                    put("LDAPUserDN", LDAPUserDN).put("LDAPUserDNField", LDAPUserDNField).put("LDAPGroupDN", LDAPGroupDN). put("pass", pass).put("LDAPTLS", LDAPTLS).toString(), runningargs.get("serverid")), false);
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
    }

    String prettyValue(String type, String v) {
        if (newForensicsFieldsHeadingsToObject.containsKey(type)) {
            CDataFieldType t = newForensicsFieldsHeadingsToObject.get(type);
            // types 5 and 6 hold addresses stored as numbers
            if (t.type == 5 || t.type == 6) {
                return CROSUtils.inet_btoa(BigInteger.valueOf(Long.valueOf(v)));
            } else if (t.columnname.equals("ctrafficpath")) {
                return t.getTrafficPath(Integer.parseInt(v));
            } else if (t.columnname.equals("csourcetype")) {
                return t.getSourceType(Integer.parseInt(v));
            } else {
                return v;
            }
        } else if (type.equals("appid")) {
            return customerData.getApplicationName(Integer.valueOf(Integer.parseInt(v)));
        } else if (type.equals("proto")) {
            return CROSUtils.getProtocolName(Integer.parseInt(v));
        } else if (type.equals("difin") || type.equals("difout") || type.equals("dif")) {
            if (v.length() > 0) {
                return deviceManager.getInterfaceNameDisplay(v, 0, true);
            }
            return "";
        } else if (type.equals("dvlan")) {
            if (v.length() > 0) {
                return deviceManager.getVLANNameDisplay(v, 0, true);
            } else {
                return "" + v;
            }
        } else if (type.equals("device")) {
            return deviceManager.getDeviceNameDisplay(CROSUtils.inet_atob(v), 0);
        } else if (type.equals("flags")) {
            return CROSUtils.getTCPFlags(Integer.parseInt(v));
        } else if (type.equals("userid")) {
            try {
                return URLDecoder.decode(v, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return v;
            }
        } else if (type.equals("tos")) {
            return customerData.getCOS(Integer.parseInt(v), 0);
        } else if (type.equals("dscp")) {
            return customerData.getCOS(Integer.parseInt(v), 1);
        } else if (type.equals("precedence")) {
            return customerData.getCOS(Integer.parseInt(v), 2);
        } else if (type.equals("eventsrctype")) {
            if (EventerTypesJSON.has(v)) {
                return EventerTypesJSON.getString(v);
            } else {
                return "eventsrctype:" + v;
            }
        } else if (type.equals("eventtype") || type.equals("flowseceventtype")||type.equals("secflowfieldeventtype")) {
            if (postureToString.containsKey(Integer.parseInt(v))) {
                return postureToString.get(Integer.parseInt(v));
            } else {
                return "eventtype:" + v;
            }
        } else if (type.equals("postureid")) {
            if (postureToString.containsKey(Integer.parseInt(v))) {
                return postureToString.get(Integer.parseInt(v));
            } else {
                return v;
            }
        } else {
            return v;
        }
    }

    private void licenseInfo(PrintWriter p, JSONObject request, CUser thisUser) {
        JSONObject json = new JSONObject();
        if (ROS.license != null) {
            json.put("license", ROS.license.toJSON());
        }
        json.put("serverId", runningargs.get("serverid"));
        json.put("timezone", CROSUtils.getZone());
        json.put("servername", CCustomerData.ros_2.serverName);
        p.println(json.toString());
    }

    public JSONObject receiverStats() {
        return receiverStats(true);
    }

    public JSONObject receiverStats(boolean full) {
        JSONObject ret = new JSONObject();
        long drops = 0;
        long ignored = 0;
        JSONObject types = new JSONObject();
        for (Map.Entry<String, CServerBase> e : servers.entrySet()) {
            CServerBase b = e.getValue();
            JSONObject v = b.toJSON(full);
            types.put(e.getKey(), v);
            drops += v.getLong("drops");
            ignored += v.getLong("ignored");
        }
        ret.put("receivers", types);
        ret.put("drops", drops);
        ret.put("ignored", ignored);
        return ret;
    }

    public long receiverDrops() {
        long drops = 0;
        for (Map.Entry<String, CServerBase> e : servers.entrySet()) {
            CServerBase b = e.getValue();
            JSONObject v = b.toJSON(false);
            drops += v.getLong("drops");
        }
        return drops;
    }

    public long receiverSyslogQueued() {
        long queued = 0;
        if (syslogParsers != null) {
            for (CSyslogParsers parser : syslogParsers) {
                if (parser != null) {
                    queued += parser.queue.size();
                }
            }
        }
        return queued;
    }

    public long receiverIgnored() {
        long ignored = 0;
        for (Map.Entry<String, CServerBase> e : servers.entrySet()) {
            CServerBase b = e.getValue();
            JSONObject v = b.toJSON(false);
            ignored += v.getLong("ignored");
        }
        return ignored;
    }

    public JSONObject healthJSON(ROS ros, boolean full) {

        JSONObject res = new JSONObject();
        res.put("timezone", CROSUtils.getZone());
        JSONObject serverstats = new JSONObject();

        if (ros.zeromqEndpoint != null) {
            JSONObject apexstats = new JSONObject();
            apexstats.put("apexFlowPS", CZeromqEndpoint.fps);
            apexstats.put("apexFlowPeriod", ZEROMQExpireDuration);
            apexstats.put("apexDrops", CZeromqEndpoint.drops);
            res.put("apexStats", apexstats);
        }
        if (kafkaConfigured()) {
            JSONObject kafkastats = new JSONObject();
            Iterator<CKafkaTarget> it = kafkaEndpoints.values().iterator();
            long fps = 0;
            long drops = 0;
            while (it.hasNext()) {
                CKafkaTarget t = it.next();
                fps += t.fps;
                drops += t.getDropped();
            }
            kafkastats.put("kafkaFlowPS", fps);
            kafkastats.put("kafkaFlowDrops", drops);
            kafkastats.put("kafkaFlowPeriod", ros.PTCExpireDuration);
            res.put("kafkaStats", kafkastats);
        }
        serverstats.put("dbDrops", dbdrops);
        serverstats.put("totalPhysicalMemorySize", CROSUtils.os.getTotalPhysicalMemorySize());
        serverstats.put("memoryUsed", CROSUtils.memoryUsed(Runtime.getRuntime()));
        serverstats.put("committedVirtualMemorySize", CROSUtils.os.getCommittedVirtualMemorySize());
        serverstats.put("freePhysicalMemorySize", CROSUtils.os.getFreePhysicalMemorySize());
        serverstats.put("freeSwapSpaceSize", CROSUtils.os.getFreeSwapSpaceSize());
        serverstats.put("processCpuLoad", CROSUtils.os.getProcessCpuLoad());
        serverstats.put("processCpuTime", CROSUtils.os.getProcessCpuTime());
        serverstats.put("systemCpuLoad", CROSUtils.os.getSystemCpuLoad());
        serverstats.put("totalSwapSpaceSize", CROSUtils.os.getTotalSwapSpaceSize());
        JSONObject tableStata = ros.databaseManager.getNamedTableStatsNetflow(full);
        res.put("tableStats", tableStata);
        res.put("receiverStats", receiverStats(full));
        res.put("serverStats", serverstats);
        res.put("time", System.currentTimeMillis());
        res.put("devices", ROS.customerData.devices.size());
        res.put("devicesWithFlows", getFlowDevices());
        res.put("flowsPSHourly", getFlowsPSHourly());
        res.put("flowsPSLatestMinute", ROS.customerData.flowsPerSecondAll());
        if (ros.zeromqEndpoint != null) {
            res.put("zmqBufferDrops", CZeromqEndpoint.drops);
            res.put("zmqSent", ros.zeromqEndpoint.sent);
            res.put("zmqDrops", CZeromqEndpoint.drops);
        }
        res.put("uptime", getUptime());
        res.put("startTime", CROSUtils.getDate(getStartTime()));

        return res;
    }

    private void health(PrintWriter p, ROS ros, boolean full) {
        p.println(healthJSON(ros, full).toString());

    }

    public ConcurrentHashMap<String, CApex> ApexList = new ConcurrentHashMap<String, CApex>();
    public ConcurrentHashMap<String, CApex> getApexList() {
        return ApexList;
    }



	private void apexFeed(PrintWriter p, JSONObject request, CUser thisUser, HttpServletRequest srrequest) {

		/* Collect and send ROS/Apex data */
		JSONObject json = new JSONObject();
		json.put("timezone", CROSUtils.getZone());

		// check license
		if (license != null) {
			json.put("license", license.toJSON());
		}

		json.put("serverid", this.runningargs.get("serverid"));
		log.debug(json);
		json.put("servername", CCustomerData.ros_2.serverName);
		json.put("permitTgUpdatesId", ROS.apexIdUpdateTgPermit);
		json.put("expectingMassTgSync", ROS.expectingMassTgSync);
		json.put("entitled", hasAdvancedEntitlement());
		log.debug(json);

		/* start ZeroMQ on first connection from Apex */
		if (ROS.ZEROMQ_BROKERS.isEmpty()) {
			ROS.ZEROMQ_BROKERS = "*:54322";
			ROS.APEX_ID = (request.has("apexid")) ? request.getString("apexid") : "No identifier";
			ROS.APEX_ASSET_NAME = (request.has("apexassetname")) ? request.getString("apexassetname") : "No identifier";

			getCustomer(thisUser.getCustomerID()).addSettingSingle("zeromq_brokers", ROS.ZEROMQ_BROKERS, false);
			getCustomer(thisUser.getCustomerID()).addSettingSingle("zeromq_enabled_by_apexid", ROS.APEX_ID, false);
			getCustomer(thisUser.getCustomerID()).addSettingSingle("zeromq_enabled_by_apexassetname", ROS.APEX_ASSET_NAME, false);
			customerData.startZeroMQ();
		}

		if (CCustomerData.ros_2.zeromqEndpoint != null) {
			json.put("zeromqlistener", ROS.ZEROMQ_BROKERS);
			json.put("zeromqexpireduration", ZEROMQExpireDuration);
			json.put("zeromqcachesize", ZEROMQCacheSize);
			json.put("zeromqexpiremessageflows", ZEROMQExpireMessageFlows);
			json.put("zeromqexpiremessageperiod", ZEROMQExpireMessagePeriod);
			json.put("zeromqstorelocation", ZEROMQExpireMessageLocation);
			json.put("zeromqmaxstoresize", ZEROMQExpireMessageDuration);
			json.put("publickey", CCustomerData.ros_2.zeromqEndpoint.rep_key.publicKey);
		}

		log.debug("srrequest.getHeader:" + srrequest.getHeader("user-agent"));
		log.debug(request);

		/* Add or update Apex in ApexList (based on: request from an Apex and request has apexid and apexassetname) */
		if (srrequest.getHeader("user-agent").toLowerCase().contains("apex") && request.has("apexid") && request.has("apexassetname")) {
			String apexId = request.getString("apexid");
			String apexName = request.getString("apexassetname");
			if (!apexId.isEmpty() && !apexName.isEmpty()) {
				if (this.ApexList.containsKey(apexId)) {
					CApex apex = this.ApexList.get(apexId);
					apex.host = srrequest.getRemoteAddr();
					apex.name = apexName;
					apex.updateLastSeen("apexFeed");
				} else {
					this.ApexList.put(apexId, new CApex(apexId, srrequest.getRemoteAddr(), apexName));
					this.ApexList.get(apexId).updateLastSeen("apexFeed");
				}
				/* check if Apex ID has permit to update Threat Group */
				if (ROS.apexIdUpdateTgPermit.isEmpty()) {
					ROS.apexIdUpdateTgPermit = apexId;
					getCustomer(thisUser.getCustomerID()).addSettingSingle("permitTgUpdatesId", apexId, false);
					getCustomer(thisUser.getCustomerID()).addSettingSingle("permitTgUpdatesName", apexName, false);
				} else if (ROS.apexIdUpdateTgPermit.equals(apexId)) { // keep updating asset name if permit granted
					getCustomer(thisUser.getCustomerID()).addSettingSingle("permitTgUpdatesName", apexName, false);
				}
			}
		}

		if ((license != null && license.expired()) || !hasAdvancedEntitlement()) {
			log.warn("apexFeed response to Apex: entitled=" + json.get("entitled")
					+ " serverId=" + json.opt("serverid")
					+ " apexId=" + ROS.APEX_ID);
		} else {
			log.info("apexFeed response to Apex: entitled=" + json.get("entitled")
					+ " serverId=" + json.opt("serverid")
					+ " apexId=" + ROS.APEX_ID);
		}

		p.println(json.toString());
	}/********** apexFeed ***********/



	private void testIP(PrintWriter p, JSONObject request, CUser thisUser) {

		p.print("{");
		p.print("\"request\":" + request);
		p.print(",");
		p.print("\"results\":");

		BigInteger startip = CROSUtils.inet_atob(request.getString("start"));
		BigInteger endip = CROSUtils.inet_atob(request.getString("end"));
		if (startip.compareTo(endip) == 1) {
			startip = CROSUtils.inet_atob(request.getString("end"));
			endip = CROSUtils.inet_atob(request.getString("start"));
		}

		JSONArray jsa = new JSONArray();

		// run tests on each device in a separate thread
		ExecutorService executor = Executors.newFixedThreadPool(tcpTestDeviceThreads);
		do {
			executor.submit(new CActiveTestIPCallable(jsa, CROSUtils.inet_btoa(startip), request.getString("ports"), request.getInt("timeout"), tcpTestPortThreads));
			startip = startip.add(BigInteger.ONE);
		} while (startip.compareTo(endip) < 1);
		executor.shutdown();

		try {
			executor.awaitTermination(5, TimeUnit.MINUTES);
		} catch (InterruptedException e) {

		}
		p.print(jsa);
		p.print("}");
	}/******** testIP *************/



	@SuppressWarnings("unchecked")
	private void saveSavedReport(PrintWriter p, JSONObject request, CTimeWindow tw, CUser thisUser) {
		log.debug("saveSavedReport:" + request.toString());

		try {
			String name = request.getString("savedReportName");
			String desc = request.getString("savedReportDescription");
			String savereporttype = "forensics";
			log.debug("saveSavedReport:" + request.toString());
			if (request.has("sourcetype")) {
				if (request.get("sourcetype").getClass().equals(JSONArray.class)) {
					savereporttype = request.getJSONArray("sourcetype").getString(0);
				} else {
					savereporttype = request.getString("sourcetype");
				}
			}
			log.debug("saveSavedReport:" + request.toString());

			request.remove("savedReportName");
			request.remove("savedReportDescription");
			request.remove("savetype");
			request.remove("savereporttype");

			log.debug("saveSavedReport:" + request.toString());
			databaseManager.executePrepared("insert into savedreports (created,userid,name,description,filter,appliedfilter,public,source) values (?,?,?,?,?,?,?,?)", new Object[] { System.currentTimeMillis(), thisUser.name, name, desc, request.toString(), "{}", 1, savereporttype });
			log.debug("saveSavedReport:" + request.toString());
			p.print(new JSONObject().toString());

		} catch (Exception e) {
			log.warn(e, e.fillInStackTrace());
		}
	}/******** saveSavedReport ****/

	private void loadSyslogDataParser() {
		syslogDataParser = new CSyslogDataParser(this);
		Thread t = new Thread(syslogDataParser);
		t.setName("syslogDataParser");
		t.start();

	}

	private void addLLDPEntry(CDevice d, JSONArray jsade, JSONObject request, CUser thisUser, boolean first) {
		d.getLLDPJson(jsade, request);
	}

	//Caters for a get LLDP request from the report tab
	private void processLLDPGet(PrintWriter p, JSONObject request, CUser thisUser){
		boolean first = true;
		p.print("{");
		p.print("\"lldp\":[");
		if (request.has("device")) {
			JSONArray jsa = request.getJSONArray("device");

			for (int i = 0; i < jsa.length(); i++) {//only device requested
				CDevice d = customerData.getDevice(jsa.getString(i));
				if (d != null) {
					if (!first) {
						p.print(",");
					}

					JSONObject deoj = d.toJSONShort();//get a skinny device
					JSONArray jsade = new JSONArray();

					addLLDPEntry(d, jsade, request, thisUser, first);//add its LLDP information
					deoj.put("lldp", jsade); //add the neighbor

					p.print(deoj); 

					first = false;
				}
			}
		} else {//all devices requested
			for (@SuppressWarnings("unchecked")
			Enumeration<CDevice> e = customerData.devices.elements(); e.hasMoreElements();) {
				CDevice d = e.nextElement();
				if (d != null) {
					if (!first) {
						p.print(",");
					}
					JSONObject deoj = d.toJSONShort();//get skinny device
					JSONArray jsade = new JSONArray();
					addLLDPEntry(d, jsade, request, thisUser, first);//add its LLDP information
					deoj.put("lldp", jsade);
					p.print(deoj);
					first = false;
				}
			}
		}
		p.print("]");
		p.print("}");


	}

	//Caters for subnets in ROS shown in report tab
	private void processSubnetsGet(PrintWriter p, JSONObject request, CUser thisUser) {
		boolean first = true;
		p.print("{");
		p.print("\"devices\":[");
		if (request.has("device")) {
			JSONArray jsa = request.getJSONArray("device");
			for (int i = 0; i < jsa.length(); i++) {
				CDevice d = customerData.getDevice(jsa.getString(i));
				if (d != null) {
					if (!first) {
						p.print(",");
					} else {
						first = false;
					}

					JSONObject a = d.toJSONShort();

					JSONArray interfaceips = d.getInterfaceIPsJSON();

					a.put("interfaces", interfaceips);

					p.print(a);

				}
			}
		} else {
			for (@SuppressWarnings("unchecked")
			Enumeration<CDevice> e = customerData.devices.elements(); e.hasMoreElements();) {
				CDevice d = e.nextElement();

				if (d != null && d.hasInterfaceIPS()) {

					if (!first) {
						p.print(",");
					} else {
						first = false;
					}

					JSONObject a = d.toJSONShort();

					JSONArray interfaceips = d.getInterfaceIPsJSON();

					a.put("interfaces", interfaceips);

					p.print(a);
				}
			}
		}

		p.print("]");
		p.print("}");


	}

	public ArrayList<CPCAPRunner> pcapRunners = new ArrayList<>();
	static public JSONArray serverInterfaces;

	public void removePcapRunner(String id) {
		for (Iterator<CPCAPRunner> it = pcapRunners.iterator(); it.hasNext();) {
			CPCAPRunner r = it.next();
			if (r.id.equals(id)) {
				it.remove();
				return;
			}
		}
	}

	public ArrayList<CPCAPRunner> getPcapRunners() {
		return pcapRunners;
	}

	public JSONArray getServerInterfaces() {
		return serverInterfaces;
	}

	private void startLocalPcap(String string) {
		CPCAPRunner p = new CPCAPRunner(string, this, string);
		pcapRunners.add(p);
		Thread t = new Thread(p);
		t.setName("CPCAPRunner:" + string);
		t.start();
		log.debug("startLocalPcap:" + p.id);

	}

	private void cancelRunningQuery(PrintWriter p, JSONObject request, CTimeWindow tw, CUser thisUser) {
		if (request.has("queryid")) {
			if (request.getString("queryid").length() > 10) {
				reports.cancelRunningQuery(request.getString("queryid"), thisUser);
			} else {
				log.warn("Request to cancelRunningQuery but incorrect id supplied" + request.getString("queryid"));
			}
		} else {
			log.warn("Request to cancelRunningQuery but no id supplied");
		}

	}

	private void listavailablearchives(PrintWriter p, JSONObject request, CTimeWindow tw, CUser thisUser) {
		JSONObject ret = new JSONObject();
		if (!archiveLocation.isEmpty()) {
			ret.put("available", CROSUtils.getFileListing(archiveLocation).get(0));
			ret.put("used", getUsedArchives());
		} else {
			ret.put("used", getUsedArchives());
			ret.put("available", new JSONArray());
		}

		p.print(ret.toString());

	}

	public void removeIntegration(CUser thisUser, Hashtable params) {
		if (params.containsKey("integrationId")) {
			databaseManager.executePrepared("delete from  integrations where id=?", new Object[] { CROSUtils.getParamValueInt(params, "integrationId", -1) });
			integrations.remove(CROSUtils.getParamValueInt(params, "integrationId", -1));
		}
	}

	public void addIntegration(CUser thisUser, Hashtable params) {

		if ((params.containsKey("integrationName")) && (params.containsKey("integrationType")) && (params.containsKey("integrationAction")) && (params.containsKey("integrationInputfields"))) {
			String inputFields = CROSUtils.getParamValue(params, "integrationInputfields", "");
			if (inputFields.isEmpty()) {
				inputFields = "{}";
			}
			if (CROSUtils.getParamValue(params, "integrationAction", "").equals("Event Script")) {
				if (customerData.eventRunnerManager.scripts.containsKey(CROSUtils.getParamValueInt(params, "scriptid", 1))) {
					if (params.containsKey("integrationId")) {

						if (databaseManager.getLongFromDB("select count(*)::bigint from integrations where id=?", new Object[] { CROSUtils.getParamValueInt(params, "integrationId", -1) }, 0) == 0) {
							databaseManager.executePrepared("insert into integrations (id,name,type,target,torun,inputfields) values (?,?,?,?,?,?)", new Object[] { CROSUtils.getParamValueInt(params, "integrationId", -1), CROSUtils.getParamValue(params, "integrationName", ""), CROSUtils.getParamValue(params, "integrationType", ""), CROSUtils.getParamValue(params, "integrationAction", ""), CROSUtils.getParamValue(params, "scriptid", ""), inputFields });
						} else {
							databaseManager.executePrepared("UPDATE integrations SET name=?,type=?,target=?,torun=?,inputfields=? where id=?", new Object[] { CROSUtils.getParamValue(params, "integrationName", ""), CROSUtils.getParamValue(params, "integrationType", ""), CROSUtils.getParamValue(params, "integrationAction", ""), CROSUtils.getParamValue(params, "scriptid", ""), inputFields, CROSUtils.getParamValueInt(params, "integrationId", -1) });

						}

					} else {
						databaseManager.executePrepared("insert into integrations (name,type,target,torun,inputfields) values (?,?,?,?,?)", new Object[] { CROSUtils.getParamValue(params, "integrationName", ""), CROSUtils.getParamValue(params, "integrationType", ""), CROSUtils.getParamValue(params, "integrationAction", ""), CROSUtils.getParamValue(params, "scriptid", ""), inputFields });
					}

					loadIntegrations();

				}
			} else if (CROSUtils.getParamValue(params, "integrationAction", "").equals("Web Page")) {
				if (params.containsKey("integrationURL")) {

					if (params.containsKey("integrationId")) {

						if (databaseManager.getLongFromDB("select count(*)::bigint from integrations where id=?", new Object[] { CROSUtils.getParamValueInt(params, "integrationId", -1) }, 0) == 0) {
							databaseManager.executePrepared("insert into integrations (id,name,type,target,torun,inputfields) values (?,?,?,?,?,?)", new Object[] { CROSUtils.getParamValueInt(params, "integrationId", -1), CROSUtils.getParamValue(params, "integrationName", ""), CROSUtils.getParamValue(params, "integrationType", ""), CROSUtils.getParamValue(params, "integrationAction", ""), CROSUtils.getParamValue(params, "integrationURL", ""), inputFields });
						} else {
							databaseManager.executePrepared("UPDATE integrations SET name=?,type=?,target=?,torun=?,inputfields=? where id=?", new Object[] { CROSUtils.getParamValue(params, "integrationName", ""), CROSUtils.getParamValue(params, "integrationType", ""), CROSUtils.getParamValue(params, "integrationAction", ""), CROSUtils.getParamValue(params, "integrationURL", ""), inputFields, CROSUtils.getParamValueInt(params, "integrationId", -1) });

						}

					} else {
						databaseManager.executePrepared("insert into integrations (name,type,target,torun,inputfields) values (?,?,?,?,?)", new Object[] { CROSUtils.getParamValue(params, "integrationName", ""), CROSUtils.getParamValue(params, "integrationType", ""), CROSUtils.getParamValue(params, "integrationAction", ""), CROSUtils.getParamValue(params, "integrationURL", ""), inputFields });
					}

					loadIntegrations();
				} else {
					log.warn("Insufficient fields");
				}
			} else {
				log.warn("Insufficient fields");
			}
		} else {
			log.warn("Insufficient fields");
		}

	}

	public ConcurrentHashMap<Integer, CIntegration> getIntegrations() {
		return integrations;
	}

	public void loadIntegrations() {
		Vector<Object[]> v = databaseManager.getVectorFromDBKW2("select id ,name ,type ,target ,torun ,inputfields from integrations ;");
		for (Object[] o : v) {
			addIntegration(((Number) o[0]).intValue(), (String) o[1], (String) o[2], (String) o[3], (String) o[4], (String) o[5], true);
		}

	}

	public String processEventRunner(CUser user, Hashtable params) {
		log.debug("processEventRunner" + user + " " + params);
		return customerData.eventRunnerManager.processEventRunnerFromUI(user, params);
	}

	private void addIntegration(int id, String name, String type, String target, String torun, String inputfields, boolean loading) {
		if (!integrations.containsKey(id)) {
			CIntegration integration = new CIntegration(id, name, type, target, torun, inputfields);
			integrations.put(id, integration);
		} else {
			CIntegration integration = integrations.get(id);
			integration.update(name, type, target, torun, inputfields);
		}

	}

	public void updateIntegration(CUser thisUser, Hashtable params) {

		if (params.containsKey("integrationId")) {
			if (integrations.containsKey(CROSUtils.getParamValueInt(params, "integrationId", -1))) {
				CIntegration integration = integrations.get(CROSUtils.getParamValueInt(params, "integrationId", -1));
				for (String s : new String[] { "integrationURL", "integrationName", "integrationInputfields" }) {
					if (params.containsKey(s)) {
						if (s.equals("integrationURL")) {
							integration.torun = CROSUtils.getParamValue(params, s, "");
						}
						if (s.equals("integrationName")) {
							integration.name = CROSUtils.getParamValue(params, s, "");
						}
						if (s.equals("integrationInputfields")) {
							integration.inputs = CROSUtils.getParamValue(params, s, "");
							if (integration.inputs.length() == 0) {
								integration.inputs = "{}";
							}
						}
					}
				}
				integration.save(CCustomerData.ros_2.databaseManager);
			}
		}

	}

	private void processInterfaceDetailsResponse(PrintWriter p, JSONObject request, CUser thisUser) {
		JSONObject response = new JSONObject();

		if (thisUser.hasRole("Forensics")) {// user has rights

			if (request.has("device") && customerData.devices.containsKey(CROSUtils.inet_atob(request.getString("device")))) {

				CDevice device = customerData.devices.get(CROSUtils.inet_atob(request.getString("device")));
				response.put("device", device.toJSON());


			}
		}
		log.debug(request);
		p.print(response.toString());
	}

	private void processDeviceResponse(PrintWriter p, JSONObject request, CUser thisUser) {

		JSONObject response = new JSONObject();

		if (thisUser.hasRole("Forensics")) {// user has rights

			if (request.has("device") && customerData.devices.containsKey(CROSUtils.inet_atob(request.getString("device")))) {

				CDevice device = customerData.devices.get(CROSUtils.inet_atob(request.getString("device")));
				if (request.has("ifindex")) {
					if (device.interfaces.containsKey(request.getInt("ifindex"))) {
						response = device.interfaces.get(request.getInt("ifindex")).toJSON(true);
					}
				} else {
					response = device.toJSON();
				}

			}
		}
		log.debug(request);
		p.print(response.toString());
	}

	private void exportStorageSettings(JSONObject response) {
		JSONArray jsa = new JSONArray();
		Vector<Object[]> v = CCustomerData.ros_2.databaseManager.getVectorFromDBKW2("select key,value from serverparams");
		for (Object[] o : v) {
			String key = (String) o[0];
			String value = (String) o[1];
			if (!STORAGE_KEYS_NOEXPORT.contains(key)) {
				// export only settings that differ from their defaults
				if (defaultStorageArgs.containsKey(key) && (value.trim().compareTo(defaultStorageArgs.get(key)) != 0)) {
					jsa.put(new JSONObject().put("key", key).put("value", value));
				}

			}
		}

		response.put("Storage", jsa);
	}


    /**
     * Replaces serverparams rows key by key from the imported array. An empty array deletes every
     * row whose key is not protected. A non-empty array touches only the keys it contains and
     * leaves all other rows as they are.
     */
    private void importStorageSettings (JSONArray data, JSONObject response) {
        // An empty "Storage" array means clear all settings that are not protected. It is not a
        // no-op.
        if (data.length() == 0) {
            Vector<Object[]> v = CCustomerData.ros_2.databaseManager.getVectorFromDBKW2("select key,value from serverparams");
            for (Object[] o : v) {
                String key = (String) o[0];
                String value = (String) o[1];
                if (!(STORAGE_KEYS_NOEXPORT.contains(key))) {
                        log.debug("importStorageSettings delete from serverparams key:" + key + " value: " + value);
                        CCustomerData.ros_2.databaseManager.executePrepared("delete from serverparams where key=?", new Object[]{key});
                }
            }
        }
        for (int i=0; i<data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            String key = jso.getString("key");
            String value = jso.getString("value");
            // Protected keys in the file are skipped, so the local value stays.
            if (!(STORAGE_KEYS_NOEXPORT.contains(key))) {
                log.debug("importStorageSettings delete from serverparams key:" + key + " value: " + value);
                // The delete comes before the insert so that each key ends up with exactly one
                // row. If the array holds the same key twice, the last entry wins.
                CCustomerData.ros_2.databaseManager.executePrepared("delete from serverparams where key=?", new Object[]{key});
                log.debug("importStorageSettings insert into serverparams key:" + key + " value: " + value);
                CCustomerData.ros_2.databaseManager.executePrepared("insert into serverparams  (key,value) values (?,?)", new Object[]{key, value});
            }
        }
    }

    
    /**
     * Writes under "General Settings", the same key that processImportSettings reads back. Ids are
     * exported, but importGeneralSettings does not reuse them.
     */
    private void exportGeneralSettings (JSONObject response)
    {
        JSONArray jsa = new JSONArray();
        Vector<Object[]> v = CCustomerData.ros_2.databaseManager.getVectorFromDBKW2("select id,customerid,key,settings from customersettings");
        for (Object[] o: v) {
            int id = ((Number) o[0]).intValue();
            int cid = ((Number) o[1]).intValue();
            String key = (String)o[2];
            String settings = (String)o[3];
                if (!(GENERAL_KEYS_NOEXPORT.contains(key))){
                    jsa.put(new JSONObject().put("id", id)
                            .put("customerid", cid)
                            .put("key", key)
                            .put("settings", settings));
                }
        }
        response.put("General Settings", jsa);
    }


    /**
     * Replaces customersettings rows by key. The delete matches on key only, so an imported row
     * removes the rows for that key under every customerid. An empty array clears every key that
     * is not protected.
     */
    private void importGeneralSettings (JSONArray data, JSONObject response) {
        if (data.length() == 0) {
            Vector<Object[]> v = CCustomerData.ros_2.databaseManager.getVectorFromDBKW2("select id,customerid,key,settings from customersettings");
            for (Object[] o : v) {
                String key = (String) o[2];
                if (!(GENERAL_KEYS_NOEXPORT.contains(key))) {
                    log.debug("importGeneralSettings delete from customersettings key: " + key);
                    CCustomerData.ros_2.databaseManager.executePrepared("delete from customersettings where key=?", new Object[]{key});
                }
            }
        }
        for (int i=0; i<data.length(); i++)
         {
            JSONObject jso = data.getJSONObject(i);
            // The value is discarded, but getInt still throws when "id" is missing or not numeric.
            // Such an entry aborts the import.
            jso.getInt("id");
            // Each imported row gets a fresh id, so ids from another server cannot collide with
            // local ones.
            int newid = databaseManager.getNewUniqueID();
            int cid = jso.getInt("customerid");
            String key = jso.getString("key");
            String settings = jso.getString("settings");
             if (!(GENERAL_KEYS_NOEXPORT.contains(key))) {
                log.debug("importGeneralSettings delete from customersettings key: " + key);
                // If two entries in the array share a key, the second delete removes the first
                // insert. Only the last entry survives, even when the customerids differ.
                CCustomerData.ros_2.databaseManager.executePrepared("delete from customersettings where key=?", new Object[]{key});
                 log.debug("importGeneralSettings insert into customersettings id:" + newid + " customerid:" + cid + " key:" + key + "settings: " + settings);
                CCustomerData.ros_2.databaseManager.executePrepared("insert into customersettings  (id,customerid,key,settings) values (?,?,?,?)",
                        new Object[]{newid, cid, key, settings});
            }
        }
    }

    /**
     * Writes only the sections named in "items". Matching is by substring, so "Profiles,Storage"
     * exports both sections. When "items" is absent or empty, the output holds only the metadata.
     */
    private void processExportSettings(PrintWriter p, JSONObject request, CUser thisUser) {

        JSONObject response = new JSONObject();
        Date d = new Date(System.currentTimeMillis());
        String expItems = "";
        log.debug("processExportSettings Request = " + request.toString());
        if (request.has("items")) {
            expItems = request.getString("items");
        }
        if (expItems.contains("Named Ports")) {
            customerData.exportConfigurationForNamedPorts(response);
        }
        if (expItems.contains("Flow Objects")) {
            customerData.exportConfigurationForFlowObjects(response);
        }
        if (expItems.contains("Defined Applications")) {
            customerData.exportConfigurationForDefinedApplications(response);
        }
        if (expItems.contains("Profiles")) {
            customerData.exportConfigurationForProfiles(response);
        }
        if (expItems.contains("Defined Services")) {
            customerData.exportConfigurationForDefinedServices(response);
        }

        if (expItems.contains("Storage")) {
            exportStorageSettings(response);
        }
        if (expItems.contains("Syslog Parsers")) {
            customerData.exportSyslogParsers(response);
        }
        if (expItems.contains("General Settings")) {
            exportGeneralSettings(response);
        }

        // Metadata is added after the selected sections, so it is present even when no section was
        // chosen.
        getMetadata(response);
        log.debug(response);
        p.print(response.toString());
    }

    /**
     * Every failure prints a JSON object with an "errors" field and returns false. A true result
     * means processImportSettings has already printed its own response.
     */
    public boolean importConfigSettings(JSONObject jo,PrintWriter p, CUser thisUser) {
        try {
            String fname = jo.getString("filename");
            log.debug("importConfigSettings: Got file name");
            fname = EXPORT_CONFIG_SETTINGS + File.separator +fname;
            // Both paths are made absolute and normalized before the comparison. A name like
            // "../x" resolves outside the export directory and is rejected before any file is
            // opened.
            Path exportDir = Paths.get(EXPORT_CONFIG_SETTINGS + File.separator).toAbsolutePath().normalize();
            Path importPath = Paths.get(fname).toAbsolutePath().normalize();
            if (!importPath.startsWith(exportDir)) {
                JSONObject  jsonResponse = new JSONObject();
                jsonResponse.put("errors","Invalid file name.");
                p.println(jsonResponse.toString());
                log.debug(jsonResponse.toString());
                return false;
            }
            String fileType = "Undetermined";
            String extension = "";
            // The extension is taken after the last dot. "cfg.json" and a name with no dot pass,
            // while "cfg.txt" is rejected below.
            int i = fname.lastIndexOf('.');
            if (i > 0) {
                extension = fname.substring(i+1);
            }
            if (extension.isEmpty() || extension.equals("json")) {
                try
                {
                    File f = new File(fname);
                    FileInputStream input = new FileInputStream(f);
                    // Only the first byte is checked. The file must begin with "{" directly, with
                    // no whitespace or byte-order mark before it.
                    byte buffer = (byte) input.read();
                    // With an empty file, the check falls through here and the JSON parse below
                    // throws. The outer catch then reports that error.
                    if (buffer == -1)
                    {
                        //End of file, nothing was read, we'll just let it be fileType="Undetermined"
                        input.close();
                    }
                    else
                    {
                        String b = new String(new byte[]{buffer}, StandardCharsets.UTF_8);
                        System.out.print(b);
                        if (b.equals("{")) {
                        }
                        else {
                            JSONObject  jsonResponse = new JSONObject();
                            jsonResponse.put("errors","JSON File should begin with a {");
                            p.println(jsonResponse.toString());
                            log.debug(jsonResponse.toString());
                            input.close();
                            return false;
                        }
                        input.close();

                    }
                }
                catch (Exception e)
                {
                    JSONObject  jsonResponse = new JSONObject();
                    jsonResponse.put("errors",e.fillInStackTrace());
                    p.println(jsonResponse.toString());
                    log.debug(jsonResponse.toString());
                    return false;
                }

            } else {
                JSONObject  jsonResponse = new JSONObject();
                jsonResponse.put("errors","Please import a json file.");
                p.println(jsonResponse.toString());
                log.debug(jsonResponse.toString());
                return false;
            }
            // The whole file is read again for parsing, because the stream above has already been
            // closed.
            String json = Files.readString(Paths.get(fname), StandardCharsets.UTF_8);
            log.debug("importConfigSettings: read file " + fname);
            JSONObject joo = new JSONObject(json);
            log.debug("importConfigSettings Read file");
            processImportSettings(p, joo, thisUser);
        } catch (Exception e) {
            JSONObject  jsonResponse = new JSONObject();
           jsonResponse.put("errors",e.fillInStackTrace());
            p.println(jsonResponse.toString());
            log.debug(jsonResponse.toString());
            return false;
        }
        return true;
    }

    /**
     * Sections are applied in this fixed order, whatever their order in the file. An exception in
     * a later section does not undo the sections already imported, and the error reaches the catch
     * in importConfigSettings.
     */
    private void processImportSettings(PrintWriter p, JSONObject request, CUser thisUser) {
        JSONObject response = new JSONObject();
        boolean hasImportSettings = false;


        if (request.has("Named Ports")) {
            log.debug("Request has key Named Ports");
            customerData.importConfigurationForNamedPorts(request.getJSONArray("Named Ports"), response);
            hasImportSettings = true;
        }
        if (request.has("Flow Objects")) {
            log.debug("Request has key Flow Objects");
            customerData.importConfigurationForFlowObjects(request.getJSONArray("Flow Objects"), response);
            hasImportSettings = true;
        }
        if (request.has("Defined Applications")) {
            log.debug("Request has key Defined Applications");
            customerData.importConfigurationForDefinedApplications(request.getJSONArray("Defined Applications"), response);
            hasImportSettings = true;
        }
        if (request.has("Profiles")) {
            log.debug("Request has key Profiles");
            customerData.importConfigurationForProfiles(request.getJSONArray("Profiles"), response);
            hasImportSettings = true;
        }
        if (request.has("Syslog Parsers")) {
            log.debug("Request has key Syslog Parsers");
            customerData.importConfigurationForSyslogParsers(request.getJSONArray("Syslog Parsers"), response);
            // A file with "Syslog Parsers" must also contain "Syslog Parsers Default". Otherwise
            // getJSONArray throws after the parsers themselves have been imported.
            customerData.importConfigurationForSyslogParsersDefault(request.getJSONArray("Syslog Parsers Default"), response);
            hasImportSettings = true;
        }
        if (request.has("Storage")) {
            log.debug("Request has key Storage");
            importStorageSettings(request.getJSONArray("Storage"), response);
            hasImportSettings = true;
        }
        if (request.has("General Settings")) {
            log.debug("Request has key General Settings");
            importGeneralSettings(request.getJSONArray("General Settings"), response);
            hasImportSettings = true;
        }
        if (request.has("Defined Services")) {
            log.debug("Request has key Defined Services");
            customerData.importConfigurationForDefinedServices(request.getJSONArray("Defined Services"), response);
            hasImportSettings = true;
        }
        // A file that holds none of the known section keys, for example only metadata, is reported
        // as an error.
        if (!hasImportSettings){
            response.put("errors", "No Settings found to Import");
        }
        // The success flag is set only when no importer wrote anything into the response. Any
        // entry from an importer suppresses it.
        if (response.isEmpty()) {
            response.put("sucess", true);
        }
        log.debug(response);
        p.print(response.toString());
    }

    /**
     * Always returns the full configuration, including the database part, with no section
     * selection.
     */
    @SuppressWarnings("Duplicates")
    private void processConfigurationOut(PrintWriter p, JSONObject request, CUser thisUser) {
        JSONObject response = new JSONObject();
        customerData.getConfigurationForNamedPorts(response);
        customerData.getConfigurationForFlowObjects(response);
        customerData.getConfigurationForDefinedApplications(response);
        customerData.getConfigurationForProfiles(response);
        databaseManager.getConfiguration(response);

        getMetadata(response);
        log.debug(response);
        p.print(response.toString());
    }

    private void processConfigurationIn(PrintWriter p, JSONObject request, CUser thisUser) {
        JSONObject response = new JSONObject();
        log.debug("processConfigurationIn***********");
        // The database configuration is applied before the customer sections.
        if (request.has("Database")) {
            log.debug("Request has key Database");
            databaseManager.setConfiguration(request.getJSONObject("Database"), response);
        }

        if (request.has("Named Ports")) {
            log.debug("Request has key Named Ports");
            customerData.setConfigurationForNamedPorts(request.getJSONArray("Named Ports"), response);
        }
        if (request.has("Flow Objects")) {
            log.debug("Request has key Flow Objects");
            customerData.setConfigurationForFlowObjects(request.getJSONArray("Flow Objects"), response);
        }
        if (request.has("Defined Applications")) {
            log.debug("Request has key Defined Applications");
            customerData.setConfigurationForDefinedApplications(request.getJSONArray("Defined Applications"), response);
        }
        if (request.has("Profiles")) {
            log.debug("Request has key Profiles");
            customerData.setConfigurationForProfiles(request.getJSONArray("Profiles"), response);
        }
        // The success flag is written only when no setter added anything to the response.
        if (response.isEmpty()) {
            response.put("sucess", true);
        }
        log.debug(response);
        p.print(response.toString());
    }

    /**
     * The server id is stored before the license is updated. The license value is trimmed of
     * surrounding whitespace first.
     */
    public void addLicense(CUser thisUser,String serverid,String paramValue) {
        log.warn("addLicense: "+ serverid);
        databaseManager.setServerID(serverid);

        license.update(paramValue.trim(),false);

    }
    
    public void addLicense(CUser thisUser,String paramValue) {
        
          license.update(paramValue.trim(),false);

    }

    private void getTestOutput(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        if (request.has("target"))
        {
            if (request.getString("target").equals("Gigastor"))
            {
                if (request.has("id") && gigastors.containsKey(request.getString("id")))
                {
                    log.debug(request.getString("id"));
                    CGigastor t = gigastors.get(request.getString("id"));
                    if (t.test(""+Math.random()))
                        p.print("{\"success\":true,\"type\":\"gagastortest\"}");
                    else
                        p.print("{\"success\":false,\"message\":\""+t.error+"\",\"type\":\"gagastortest\"}");
                }
                else
                {
                    log.warn("No such gigastor test:"+request.toString());
                    p.print("{\"success\":false,\"message\":\"No such gigastor\",\"type\":\"gagastortest\"}");
                } 
            }
        }
    }

    private void createTraceOutput(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        // "tstarttime" and "tendtime" are not part of this check. If either is missing, getString
        // throws inside the trace call.
        if (request.has("filter") && request.has("instanceId") && request.has("fileid") && request.has("target"))
        {
            if (request.getString("target").equals("Gigastor"))
            {
                if (request.has("id") && gigastors.containsKey(request.getString("id")))
                {
                    log.debug(request.toString());
                    CGigastor t = gigastors.get(request.getString("id"));
                    // The start and end times are sent as one JSON string with the fields
                    // timeStart and timeEnd.
                    if (t.createTrace(""+Math.random(),request.getString("filter"),
                            new JSONObject().put("timeStart", request.getString("tstarttime")).put("timeEnd", request.getString("tendtime")).toString(),
                                request.getString("fileid"),request.getString("instanceId"),thisUser)) {
                        // The original request is echoed back in both the success and failure
                        // replies.
                        p.print("{\"success\":true,\"type\":\"gagastortrace\",\"request\":" + request + "}");
                    } else {
                        p.print("{\"success\":false,\"message\":\"" + t.error + "\",\"type\":\"gagastortrace\",\"request\":" + request + "}");
                    }
                }
                else
                {
                    log.warn("No such gigastor test:"+request.toString());
                    p.print("{\"success\":false,\"message\":\"No such gigastor\",\"type\":\"gagastortrace\",\"request\":" + request + "}");
                } 
            }
            else
            {
                log.warn("Problem with trace request " + request.toString());
            }    

        }

        else {
            log.warn("Problem with trace request " + request.toString());

        }
    }
    private void getCloudTestOutput(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        if (request.has("apikey") && request.has("region"))
        {
            // The apikey must already be a key of awsmanager.connections. Unknown keys get a
            // failure reply without any test being run.
            if (awsmanager.connections.containsKey(request.getString("apikey")))
                p.print(awsmanager.getTestResults(request.getString("apikey"),request.getString("region")));
            else
            {
                log.warn("No such apikey :"+request.toString());
                p.print("{\"success\":false,\"message\":\"No such apikey\"}");
            } 
        }
    }
    
    private void getAwsPretestOutput(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        String roleArn = "";  // Keep it empty, if choose the credential keys path.
        if (request.has("roleArn")) {
            roleArn = request.getString("roleArn");
        }

        // "roleArn" is optional and stays empty when absent, but the apikey, region and secret are
        // always required.
        if (request.has("apikey") && request.has("region") && request.has("awssecret")) {
            // Extract the value of "isrolebased" parameter from the request
            boolean isRoleBased = false;   // Default value, if isrolebased is set to 0
            // Any other value, for example "0" or "yes", leaves isRoleBased false.
            if (request.has("isrolebased")) {
                String isRoleBasedStr = request.getString("isrolebased");
                // Parse the isrolebased parameter (handle both "true" and 1 cases)
                isRoleBased = "1".equals(isRoleBasedStr) || "true".equalsIgnoreCase(isRoleBasedStr);
            }

            JSONObject result = awsmanager.testAwsConnectionValidity(
                    request.getString("apikey"),
                    request.getString("awssecret"),
                    request.getString("region"),
                    isRoleBased,
                    roleArn
            );
            p.print(result.toString());
        } else {
            log.warn("Missing required parameters for AWS pretest");
            p.print("{\"retMsg\":\"Missing required parameters\"}");
        }
    }

    
    private void deleteTraceJob(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        if (request.has("target"))
        {
            if (request.getString("target").equals("Gigastor"))
            {
                // A missing "jobid" gets the same "No such gigastor" reply as an unknown id.
                if (request.has("id") && gigastors.containsKey(request.getString("id")) && request.has("jobid"))
                {   
                    log.debug("deleteTraceJob:"+request.getString("id") +" "+request.getString("jobid"));
                    CGigastor t = gigastors.get(request.getString("id"));
                    JSONObject jobs = t.deleteJob(""+Math.random(),request.getString("jobid"));
                    p.print(jobs.toString());
                }
                else
                {
                    log.warn("No such gigastor test:"+request.toString());
                    p.print("{\"success\":false,\"message\":\"No such gigastor\"}");
                }
            }
        }
    }
    
    /**
     * Prints nothing when "connectionName" is absent. Exceptions are only logged, so the reply is
     * empty as well in that case.
     */
    private void getPrefilAwsForm(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        try {
            if(request.has("connectionName"))
            {
                JSONObject jsonResponse =CCustomerData.ros_2.getAwsS3ConfigService().getAwsConnectionData(request.getString("connectionName"));
                p.print(jsonResponse.toString());
            }

        }
        catch (Exception e)
        {
            log.error(e,e.fillInStackTrace());
        }
    }
    
    private void getJobsOutput(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        if (request.has("target"))
        {
            if (request.getString("target").equals("Gigastor"))
            {
                if (request.has("id") && gigastors.containsKey(request.getString("id")))
                {
                    log.debug(request.getString("id"));
                    CGigastor t = gigastors.get(request.getString("id"));
                    JSONObject jobs = t.getJobs(""+Math.random(),thisUser);
                    p.print(jobs.toString());
                }
                else
                {
                    log.warn("No such gigastor test:"+request.toString());
                    p.print("{\"success\":false,\"message\":\"No such gigastor\"}");
                } 
            }
        }
    }

    @SuppressWarnings("Duplicates")
    public void getTraceFileOutput(HttpServletResponse response, JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        if (request.has("target"))
        {
            if (request.getString("target").equals("Gigastor"))
            {
                // On success the trace is written by getTrace directly to the servlet response. No
                // PrintWriter is opened here on that path.
                if (request.has("fileid") && request.has("id") &&  gigastors.containsKey(request.getString("id")))
                {
                    log.debug(request.getString("id"));
                    CGigastor t = gigastors.get(request.getString("id"));
                    t.getTrace(response,request.getString("fileid"));
                }
                else
                {
                    PrintWriter p = null;

                    try 
                    {
                        p = response.getWriter();
                        log.warn("No such gigastor test:"+request.toString());
                        p.print("{\"success\":false,\"message\":\"No such gigastor\"}");
                    } catch (IOException ex) 
                    {
                        java.util.logging.Logger.getLogger(ROS.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                    }
                    finally
                    {    
                        p.close();
                    }
                } 
            }
        }

    }

 
    /**
     * Prints nothing when the script id is unknown or either field is missing.
     */
    private void getScriptOutput(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        if (request.has("UUID") && request.has("scriptid"))
        {
            log.debug(request.getString("UUID") + " " + request.getInt("scriptid"));
            if (customerData.eventRunnerManager.scripts.containsKey(request.getInt("scriptid")))
            {
                p.print(customerData.eventRunnerManager.scripts.get(request.getInt("scriptid")).getOutput(request.getString("UUID")));
            }
        }
    }
    

    /**
     * Maps "resultType" without regard to case: "table" gives 0, "graph" 1, "latest" 2 and "none"
     * -1. A missing or unrecognized value falls back to 0, the same as "table".
     */
    private int getResultType(JSONObject request)
    {
        if (request.has("resultType")) {
            if (request.getString("resultType").toLowerCase().equals("table"))
                return 0;
            else if (request.getString("resultType").toLowerCase().equals("graph"))
                return 1;
            else if (request.getString("resultType").toLowerCase().equals("latest"))
                return 2;
            else if (request.getString("resultType").toLowerCase().equals("none"))
                return -1;
        }
        
        return 0;
    }

	/**
	 * Returns every group deployed on the device whose interface set covers ifindex.
	 */
	public ArrayList<CTrafficGroup> trafficGroupsUsingInterfaces(BigInteger device, int ifindex) {
		ArrayList<CTrafficGroup> ret = new ArrayList<>();

		for(CTrafficGroup group:masterTrafficGroups.allTrafficGroups) {
			if (group.devices.containsKey (device)) {
				HashSet<Integer> h = group.devices.get (device);
				// an empty interface set or -1 means every interface of the device
				if ( h.isEmpty() || h.contains(ifindex) || h.contains(-1)) {
					ret.add(group);
				}
			}
		}
		return ret;
    }

	public void removeTrafficGroup(int id) {
		masterTrafficGroups.remove(id, databaseManager);
	}

	public CTrafficGroups getMasterTrafficGroups() {
		return masterTrafficGroups;
	}

	public static String getTrafficGroupName(Integer findid) {
		return masterTrafficGroups.getTrafficGroupName(findid);
    }

	public static int getTrafficGroupID(String value) {
		return  masterTrafficGroups.getTrafficGroupID(value);
  	}

	public static CTrafficGroup getTrafficGroupByID(int parseInt) {
		return masterTrafficGroups.getTrafficGroupByID(parseInt);
    }

	public static boolean trafficGroupExists(String name) {
		return getTrafficGroupByName(name)!=null;
  	}

	public static CTrafficGroup getTrafficGroupByName(String name) {
		return  masterTrafficGroups.getTrafficGroup(name);
	}


	public void addDevicetoTrafficGroup(CUser thisUser, int tgid, String device, int ifindex) {
		// An id of 0 is always treated as unknown, without a lookup.
		if (tgid==0) {
			log.warn("Unknown traffic group:"+tgid);
		} else {
			CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);

			if (tg!=null) {
				tg.addDevice (device, ifindex, this);
			}else{
				log.warn("Unknown traffic group:"+tgid);
			}
		}
  	}

	public void addTrafficGroupBulk(CUser thisUser, String paramValue) {
		String[] lines = paramValue.split("\n");
		for (String line : lines) {
			if (!line.startsWith("//")) {
				String[] fields = line.split(",");
				BigInteger start = BigInteger.ZERO;
				BigInteger end = BigInteger.ZERO;
				String name = fields[0].trim();
				String desc = fields[1].trim();
				int pos = 3;
				if (fields[2].contains("/")) {
					String[] parts = fields[2].trim().split("/");
					if (parts.length == 2) {
						// short suffix is a bit length, long suffix is a dotted mask
						if (parts[1].trim().length() < 3) {
							start = CROSUtils.getStartIPRange(parts[0].trim(), CROSUtils.inet_makeMaskFromBitLength(Integer.parseInt(parts[1].trim())));
							end = CROSUtils.getEndIPRange(parts[0].trim(), CROSUtils.inet_makeMaskFromBitLength(Integer.parseInt(parts[1].trim())));
						} else if (parts[1].trim().length() > 6) {
							start = CROSUtils.getStartIPRange(parts[0].trim(), parts[1].trim());
							end = CROSUtils.getEndIPRange(parts[0].trim(), parts[1].trim());
						} else {
							log.warn("not enough fields:" + parts.length + " " + parts[1].trim().length() + " " + parts[0] + " " + parts[1] + " " + line);
						}
					}
				} else {
					// start and end address given as separate fields
					pos = 4;
					start = CROSUtils.inet_atob(fields[2].trim());
					end = CROSUtils.inet_atob(fields[3].trim());
				}
				if (fields.length > pos) {
					addTrafficGroup(System.currentTimeMillis(), thisUser.email, name, desc, new BigInteger[][]{{start, end}}, false, CROSUtils.inet_atob(fields[pos + 1]), CROSUtils.getTruth(fields[pos]), -1);
				} else {
					addTrafficGroup(System.currentTimeMillis(), thisUser.email, name, desc, new BigInteger[][]{{start, end}}, false, false);
				}
				if (fields.length < 5) {
					addTrafficGroup(System.currentTimeMillis(), thisUser.email, name, desc, new BigInteger[][]{{start, end}}, false, false);
				} else {
					log.warn("not enough fields:" + fields.length + " " + line);
				}
			}
		}
	}

	/**
	 * With null devices the group is created without deployment. Otherwise there is one call per
	 * device, and calls after the first only add their device.
	 */
	public void addTrafficGroupFromUI(long created, String userid, String name, String description, BigInteger startip, BigInteger endip, boolean loading, String[] devices, boolean natted) {
		if (devices == null) {
			addTrafficGroup(created, userid, name, description, new BigInteger[][]{{startip, endip}}, loading, null, natted, -1);
		} else {
			for (String device : devices) {
				addTrafficGroup(created, userid, name, description, new BigInteger[][]{{startip, endip}}, loading, CROSUtils.inet_atob(device), natted, -1);
			}
		}
	}

	/**
	 * Each entry needs name and description plus either startip and endip, or subnet with natted.
	 * One group is added per listed device, and the first call creates the group. Messages are
	 * printed with commas between entries.
	 */
	private void processAddTrafficGroup(PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw) {
		if (request.has("groups")) {
			JSONArray jsa = request.getJSONArray("groups");
			for(int i = 0; i < jsa.length(); i++){
				JSONObject group = jsa.getJSONObject(i);
				boolean natted = false;
				if (group.has("natted"))
					natted = group.getBoolean("natted");
				if (group.has("name") && group.has("description") && group.has("startip") && group.has("endip")) {
					if (group.has("devices")) {
						JSONArray devs = group.getJSONArray("devices");
						for(int d = 0; d < devs.length(); d++){
							addTrafficGroup(System.currentTimeMillis(), thisUser.email, group.getString("name"),
									group.getString("description"), new BigInteger[][] {{CROSUtils.inet_atob(group.getString("startip")),
																						 CROSUtils.inet_atob(group.getString("endip"))}}, false,
									CROSUtils.inet_atob(devs.getString(d)), natted, -1);
						}
					}else{
						addTrafficGroup(System.currentTimeMillis(), thisUser.email, group.getString("name"),
								group.getString("description"), new BigInteger[][] {{CROSUtils.inet_atob(group.getString("startip")),
																					 CROSUtils.inet_atob(group.getString("endip"))}}, false,
								null, natted, -1);
					}
					p.println("{'error':false,'message':'added "+i+"'}");
				} else if (group.has("name") && group.has("description") && group.has("subnet") && group.has("natted")) {
					if ( group.getString("subnet").contains("/")) {
						BigInteger[] range = CROSUtils.getIPRange(group.getString("subnet").split("/"));
						if (group.has("devices")) {
							JSONArray devs = group.getJSONArray("devices");
							for (int d = 0; d < devs.length(); d++) {
								addTrafficGroup(System.currentTimeMillis(), thisUser.email, group.getString("name"),
										group.getString("description"), new BigInteger[][]{{range[0], range[1]}}, false,
										CROSUtils.inet_atob(devs.getString(d)), natted, -1);
							}
						} else {
							addTrafficGroup(System.currentTimeMillis(), thisUser.email, group.getString("name"),
									group.getString("description"), new BigInteger[][]{{range[0], range[1]}}, false,
									null, natted, -1);
						}
						p.println("{'error':false,'message':'added " + i + "'}");
					}
				} else {
					p.println("{'error':true,'message':'incorrect fields name,description,startip,endip,devices(options)'}");
				}
				if (i<jsa.length()-1)
					p.println(",");
			}
		}
	}

	public void addTrafficGroup(long created, String userid, String name, String description, BigInteger[][] startipEndip, boolean loading, boolean natted) {
		addTrafficGroup( created,  userid,  name,  description,  startipEndip, loading, null, natted, -1);
	}

	/**
	 * Creates the group on first use of its name, otherwise merges the given ranges and device
	 * into the existing group. The database key is always name.hashCode(), so rows for a group are
	 * found by name rather than by a stored counter. With loading true, memory is updated but
	 * nothing is written back.
	 */
	public CTrafficGroup addTrafficGroup(long created, String userid, String name, String description, BigInteger[][] subnetStartEnd, boolean loading, BigInteger adevice, boolean natted, int ifindex) {
		// Any group owned by a user id starting with "Apex-" marks this instance as having Apex
		// sites.
		if (userid !=null && userid.startsWith("Apex-"))
			hasApexSites = true;

		CTrafficGroup tg;

		if (!trafficGroupExists(name)) {
			tg = new CTrafficGroup(name, description, created, userid, adevice, customerData, natted, ifindex);

			for (int i = 0; i < subnetStartEnd.length; i++) {
				CTrafficGroupEntry temp = new CTrafficGroupEntry(tg, subnetStartEnd[i][0], subnetStartEnd[i][1]);
				tg.addSubnetEntry(temp);
			}

			masterTrafficGroups.addTrafficGroup(tg);

			if (!loading) {
				for (int i = 0; i < subnetStartEnd.length; i++) {
					// trafficgroups holds one row per group, so with several ranges each pass
					// overwrites it and the last range's start and end remain there. All ranges
					// are also kept in trafficgroupsubnets.
					if (customerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from trafficgroups where id=?", new Object[]{name.hashCode()}, 0L) == 0) {
						databaseManager.executePrepared("insert into trafficgroups values (?,?,?,?,?,?,?,?)", new Object[]{name.hashCode(), created, userid, name, description, subnetStartEnd[i][0], subnetStartEnd[i][1],natted});
					} else {
						customerData.ros_2.databaseManager.executePrepared("UPDATE trafficgroups SET created=?,userid=?,name=?,description=?,startip=?,endip=?,natted=? where id=?", new Object[]{created, userid, name, description, subnetStartEnd[i][0], subnetStartEnd[i][1],natted, name.hashCode()});
					}
					// Each range is inserted only if missing, so repeating a request leaves no
					// duplicate subnet rows.
					if (customerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from trafficgroupsubnets where id=? and startip=? and endip=? ", new Object[]{name.hashCode(), subnetStartEnd[i][0], subnetStartEnd[i][1]}, 0L) == 0)
						databaseManager.executePrepared("insert into trafficgroupsubnets values (?,?,?)", new Object[]{name.hashCode(), subnetStartEnd[i][0], subnetStartEnd[i][1]});
				}
				// The device is recorded only when one is given. An ifindex of -1 is stored as is
				// and means every interface.
				if (adevice!=null && customerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from trafficgroupsdeployed where id=? and device=? and ifindex=?", new Object[]{name.hashCode(), adevice, ifindex},0L)==0) {
					customerData.ros_2.databaseManager.executePrepared("insert into trafficgroupsdeployed (id,device,created,ifindex) values (?,?,?,?)", new Object[]{name.hashCode(), adevice, System.currentTimeMillis(),ifindex});
				}
			}
		}else{
			// For an existing name, description, natted and created are left unchanged; only
			// ranges and the device are added.
			tg = masterTrafficGroups.getTrafficGroup(name);

			for (int i = 0; i < subnetStartEnd.length; i++) {
				CTrafficGroupEntry temp = new CTrafficGroupEntry(tg, subnetStartEnd[i][0], subnetStartEnd[i][1]);
				tg.addSubnetEntry(temp);
			}

			// Runs again after new entries are added so the master collection picks up the extra
			// ranges.
			masterTrafficGroups.addTrafficGroup(tg);

			if (!loading) {
				for (int i = 0; i < subnetStartEnd.length; i++) {

					if (customerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from trafficgroupsubnets where id=? and startip=? and endip=? ", new Object[]{name.hashCode(), subnetStartEnd[i][0], subnetStartEnd[i][1]}, 0L) == 0)
						databaseManager.executePrepared("insert into trafficgroupsubnets values (?,?,?)", new Object[]{name.hashCode(), subnetStartEnd[i][0], subnetStartEnd[i][1]});
				}
			}

			if (adevice!=null) {
				// The device is converted back to text because addDevice takes the address string.
				tg.addDevice(CROSUtils.inet_btoa(adevice), ifindex, this);
				if (!loading && customerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from trafficgroupsdeployed where id=? and device=? and ifindex=?", new Object[]{name.hashCode(), adevice, ifindex},0L)==0) {
					customerData.ros_2.databaseManager.executePrepared("insert into trafficgroupsdeployed (id,device,created,ifindex) values (?,?,?,?)", new Object[]{name.hashCode(), adevice, System.currentTimeMillis(),ifindex});
				}
			}
		}
		return tg;
	}

	public void updateTrafficGroup(long created, String userid, int tgid, String description, boolean loading, String[] devices, boolean natted) {
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg!=null) {
			tg.update(created, this, description, loading, devices, natted);
		}else
			log.warn("Traffic group id doesnt exist:"+tgid);
  	}

	public void removeTrafficGroupInterface(long created, String userid, int tgid, String device) {
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg!=null) {
			tg.removeInterface(device);
		}else
			log.warn("Traffic group id doesnt exist:"+tgid);
  	}

	public void addIPRangetoSite(long currentTimeMillis, String email, int tgid, String startip, String endip) {
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg!=null) {
			CTrafficGroupEntry temp = new CTrafficGroupEntry(tg, CROSUtils.inet_atob(startip), CROSUtils.inet_atob(endip));
			tg.addSubnetEntry(temp);
			// The master collection is refreshed so lookups by address see the new range. The
			// database row is written only if that range is not already stored.
			masterTrafficGroups.addTrafficGroupEntries(tg);
			if (customerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from trafficgroupsubnets where id=? and startip=? and endip=? ", new Object[]{tg.id, CROSUtils.inet_atob(startip), CROSUtils.inet_atob(endip)}, 0L) == 0)
				customerData.ros_2.databaseManager.executePrepared("insert into trafficgroupsubnets (id,startip,endip) values (?,?,?)", new Object[]{tg.id, CROSUtils.inet_atob(startip), CROSUtils.inet_atob(endip)});
		}else
			log.warn("Traffic group id doesnt exist:"+tgid);
	}

	public void removeTrafficGroupEntryFromUI(long currentTimeMillis, String email, int tgid, BigInteger startip, BigInteger endip) {
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg!=null)
			tg.removeIPRange(startip, endip, customerData.ros_2);
		else
			log.warn("Traffic group id doesnt exist:"+tgid);
	}

	public void updateTrafficGroupDescription(long created, String userid, int tgid, String description) {
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg!=null) {
			// The value in memory is changed first and then saved; the database key is the group
			// id.
			tg.desc= description;
			customerData.ros_2.databaseManager.executePrepared("update trafficgroups set description=? where id=?", new Object[]{description, tg.id});
		}else
			log.warn("Traffic group id doesnt exist:"+tgid);
	}

	public void updateTrafficGroupNatted(long created, String userid, int tgid, boolean natted) {
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg!=null) {
			tg.natted= natted;
			customerData.ros_2.databaseManager.executePrepared("update trafficgroups set natted=? where id=?", new Object[]{natted, tg.id});
		}else
			log.warn("Traffic group id doesnt exist:"+tgid);
	}


	private void processRemoveTrafficGroup(PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw) {
		if (request.has("groups")) {
			JSONArray jsa = request.getJSONArray("groups");
			for(int i = 0; i < jsa.length(); i++){
				// Group ids are name hashes, so a list of names is enough to remove groups.
				removeTrafficGroup(jsa.getString(i).hashCode());
			}
		}
	}

	private void loadTrafficGroups() {
		log.warn("startup loadTrafficGroups Add ");
		// The left joins yield one row per deployed device, and a group with no deployment yields
		// a single row with a null device. The first row for a group creates it and later rows
		// only add their device. A group with no subnets has null in column 4, which throws here,
		// so that group is logged and skipped.
		Vector v =  databaseManager.getVectorFromDBKW2("select trafficgroups.created,userid,name,description,a.subnets,device,trafficgroups.id,natted,ifindex from trafficgroups left outer join  trafficgroupsdeployed on trafficgroups.id=trafficgroupsdeployed.id left outer join  ( select id,array_agg(array[startip,endip]) as subnets from trafficgroupsubnets group by id ) as a on trafficgroups.id=a.id order by device;");

		log.warn("startup loadTrafficGroups Adding "+v.size());

		int howmany = 100;

		if (v.size() == 0)
			hasApexSites = false;

		loadingMessages.insert(0,CROSUtils.getDate()+":Loading loadTrafficGroups size:"+v.size()+"<br>");

		int pct=-1;

		for (int i=0;i<v.size();i++) {
			// Each row is caught on its own so one bad row does not stop the whole load.
			try{
				Object[] o = (Object[])v.elementAt(i);
				BigDecimal[][] subnets = (BigDecimal[][]) ((PgArray) o[4]).getArray();
				BigInteger[][] newsubnets = new BigInteger[subnets.length][2];
				for (int j=0; j< subnets.length; j++) {
					newsubnets[j] = new BigInteger[]{subnets[j][0].toBigInteger(), subnets[j][1].toBigInteger()};
				}
				if (newsubnets.length>100)
					log.warn("startup loadTrafficGroups Adding "+v.size()+" newsubnets:"+newsubnets.length+" to "+ (String) o[1]+":"+ (String) o[2]+":"+ (String) o[3]);
				// No deployment gives a group with no device. A null ifindex is loaded as -1,
				// which matches every interface.
				if (o[5]==null) {
					addTrafficGroup((Long) o[0], (String) o[1], (String) o[2], (String) o[3], newsubnets, true, ((Boolean) o[7]).booleanValue());
				}
				else {
					if (o[8]==null)
						addTrafficGroup((Long) o[0], (String) o[1], (String) o[2], (String) o[3], newsubnets, true,  ((BigDecimal)o[5]).toBigInteger(), ((Boolean) o[7]).booleanValue(), -1);
					else {
						addTrafficGroup((Long) o[0], (String) o[1], (String) o[2], (String) o[3], newsubnets, true,  ((BigDecimal)o[5]).toBigInteger(), ((Boolean) o[7]).booleanValue(), ((Number)o[8]).intValue());
					}
				}
			}catch(Exception e){
				log.warn(i+" "+e,e.fillInStackTrace());
			}
			// The progress message is written at most every 10 rows and only when the whole
			// percent changes. For example, with 2000 rows, i=0 writes 0% (pct starts at -1), and
			// the next message is 1% at i=20.
			if (i%10 == 0) {
				if (pct != ((int)(100f*((float)i / (float)v.size())))) {
					pct = ((int)(100f*((float)i / (float)v.size())));
					loadingMessages.insert(0,CROSUtils.getDate()+":Loading loadTrafficGroups at " + i + " of :" + v.size() + " " + pct + "%<br>");
				}
			}

		}
		loadingMessages.insert(0,CROSUtils.getDate()+":startup loadTrafficGroups Added "+masterTrafficGroups.subnetsList.size()+" traffic groups<br>");

		log.warn("startup loadTrafficGroups Added "+masterTrafficGroups.subnetsList.size()+" traffic groups");
		log.warn("startup loadTrafficGroups Added "+masterTrafficGroups.subnetsList.size()+" traffic groups, subnets:"+masterTrafficGroups.getSubnetCount());

		loadTrafficGroupHistoric();
		loadDataAccessGroups();
		showTrafficProfileConfiguration();
	}

	private void loadTrafficGroupHistoric() {

		log.warn("startup loadTrafficGroupHistoric maxtime ");

		// latest summary within the last 48 hours
		long maxtime = databaseManager.getLongFromDB("select max(firstseen) from summarytrafficgroups where firstseen >" + CROSUtils.getModTime(System.currentTimeMillis() - (3600000L * 48), 3600 * 1000L),System.currentTimeMillis() - (3600000L * 48));

		// maxtime falls back to 48 hours ago (3600000 * 48 = 172800000 ms) when no summary is that
		// recent.
		log.warn("startup loadTrafficGroupHistoric Add "+maxtime);

		Vector v =  databaseManager.getVectorFromDBKW2("select tgid,srcsyn,dstsyn,srcflows,dstflows,srcpkts,dstpkts,srcbytes,dstbytes,firstseen from summarytrafficgroups where firstseen = "+maxtime);

		log.warn("startup loadTrafficGroupHistoric Adding "+v.size());

		for(int i =0; i<v.size(); i++){
			Object[] o = (Object[])v.elementAt(i);
			// Rows for ids with no loaded group are ignored. The casts expect bigint counters.
			CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(((Number)o[0]).intValue());
			if (tg != null){
				tg.last_srcSynCount = (Long)o[1];
				tg.last_dstSynCount = (Long)o[2];
				tg.last_srcFlowCount = (Long)o[3];
				tg.last_dstFlowCount = (Long)o[4];
				tg.last_srcPktCount = (Long)o[5];
				tg.last_dstPktCount = (Long)o[6];
				tg.last_srcByteCount = (Long)o[7];
				tg.last_dstByteCount = (Long)o[8];
				// Hits are the flow counts in both directions added together.
				tg.last_hits = tg.last_dstFlowCount + tg.last_srcFlowCount;
			}
		}

		log.warn("startup loadTrafficGroupHistoric Added "+v.size());
	}
	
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

	private void startTestMode(String config) {

		String[] d = config.split("\\|");
		testRunTest = true;
		if (d.length == 7) {

			testIPStart = Integer.parseInt(d[0]);
			testIPEnd = Integer.parseInt(d[1]);
			testIPSteps = Integer.parseInt(d[2]);
			testFlowsStart = Integer.parseInt(d[3]);
			testFlowsEnd = Integer.parseInt(d[4]);
			testFlowsSteps = Integer.parseInt(d[5]);
			testEachDuration = Long.parseLong(d[6]);
		} else
			log.warn("TEST_ not enough fields testIPStart|testIPEnd|testIPSteps|testFlowsStart|testFlowsEnd|testFlowsSteps|testEachDuration found:" + d.length + " " + config);
	}

	private void setupArchivingLocation(String value) {
		CROSUtils.createFolders("Archiving", value);
	}

	private JSONObject getUsedArchives() {

		JSONObject jsa = new JSONObject();

		for(Map.Entry<String, CLoadedArchive> e:loadedArchives.entrySet()) {
			CLoadedArchive entry = e.getValue();
			jsa.put(entry.filename, entry.toJSON());
		}

		return jsa;

	}
	
	private void  unloadarchive(PrintWriter writer, JSONObject request, CTimeWindow tw, CUser thisUser) {

		if(request.has("filename")) {
			
			log.debug("Dropping archive:" + request.getString("filename"));
			
			CLoadedArchive la = getLoadedArcive(request.getString("filename"));	
			
			if (la!=null) {
				
				log.debug("Dropped archive:" + request.getString("filename")+ " memoryname:" + la.memoryname);
				la.remove(databaseManager);
				
				writer.print(new JSONObject().put("returnCode","success").put("type","unload").put("filename", request.getString("filename")).put("memoryname", la.memoryname));
				
			}
			else {
				
				log.warn("Not dropping archive:" + request.getString("filename")+ " file not loaded");
				
				writer.print(new JSONObject().put("returnCode","error").put("type","unload").put("reason", "file not loaded").put("filename", request.getString("filename")));
				
			}
			
		}
		else {
			
			log.debug("Dropping archive:" + request.optString("filename"));
			
			writer.print(new JSONObject().put("returnCode","error").put("type","unload").put("reason", "no filename supplied"));
			
		}
		
	}
	
	
	private void  loadarchive(PrintWriter writer, JSONObject request, CTimeWindow tw, CUser thisUser) {

		if(request.has("folder")) {
			if(request.has("filename")) {

				File tempFile = new File(archiveLocation + "/" + request.getString("folder") + "/" + request.getString("filename"));

				if (!isInArchiveLocation(tempFile)) {
					writer.print(new JSONObject().put("returnCode","error").put("type","load").put("reason", "invalid filename"));
					return;
				}

				if(tempFile.exists()) {

					// filename fields separated by '_' carry the table name parts, device and time range
					String[] d = request.getString("filename").split("_");

					for(int i = 0; i < d.length; i ++) {
						log.debug(i + ":" + d[i]);
					}

					CDevice dev = customerData.getDevice(d[1]);
					String tablename = d[3] + "_" + d[4] + "_" + d[5] + "_" + dev.uniquedeviceid + "_" + d[7] + "_" + d[8];

					// table name parts go into SQL unquoted, so only identifier characters are accepted
					if (!d[3].matches("\\w+") || !d[4].matches("\\w+") || !d[5].matches("\\w+")) {
						writer.print(new JSONObject().put("returnCode","error").put("type","load").put("reason", "invalid filename"));
						return;
					}

					log.debug("tablename:" + tablename);

					databaseManager.executePrepared("CREATE " + getUnlogged() + " TABLE " + tablename + "(  CONSTRAINT " + d[3]  + "_" + d[4] + "_" + dev.uniquedeviceid + "_" + d[5] + "_device_check CHECK (device = " + dev.ip + ") ,CONSTRAINT " + d[3]  + "_" + d[4] + "_" + dev.uniquedeviceid + "_" + d[5] + "_" + d[7] + "_" +  d[8] + "_time_check CHECK (firstseen >= " + d[7] + "::bigint AND firstseen < " + (Long.parseLong(d[7]) + Long.parseLong(d[8])) + "::bigint))INHERITS (" + d[3] + "_" + d[4] + "_" + d[5] + ")WITH (  OIDS=FALSE,autovacuum_enabled = false, toast.autovacuum_enabled = false);",null);

					databaseManager.executePrepared("COPY " + tablename + " from '" + (archiveLocation + "/" + request.getString("folder") + "/" + request.getString("filename")).replace("'", "''") + "'  with (format binary);",null);

					CLoadedArchive newla = new CLoadedArchive(d[0], thisUser.email, request.getString("filename"), System.currentTimeMillis(), 0, tablename);

					loadedArchives.put(tablename, newla);

					newla.save(databaseManager);

					log.debug("Loaded archive:" + newla.toJSON());

					writer.print(new JSONObject().put("returnCode","success").put("type","load").put("tablename", tablename).put("filename", request.getString("filename")));

				}
				else {

					writer.print(new JSONObject().put("returnCode","error").put("type","load").put("reason", "no such file"));

					log.warn("request for non existent archive " + archiveLocation + "/" + request.getString("folder") + "/" + request.getString("filename"));

				}

			}
			else {

				writer.print(new JSONObject().put("returnCode","error").put("type","load").put("reason", "no filename supplied"));

			}

		}
		else {

			writer.print(new JSONObject().put("returnCode","error").put("type","load").put("reason", "no folder supplied"));

		}

	}
	
	
	private static boolean isInArchiveLocation(File file) {
		try {
			Path base = new File(archiveLocation + "/").getCanonicalFile().toPath();
			return file.getCanonicalFile().toPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private CLoadedArchive getLoadedArcive(String filename) {
		
		for(Map.Entry<String, CLoadedArchive> e:loadedArchives.entrySet()) {
			CLoadedArchive entry = e.getValue();
			if (entry.filename.equals(filename))
				return entry;
		}
		
		return null;
		
	}



	private void getUserThemeLDAP(CUser thisUser) {

		log.debug("thisUser " + thisUser.email + " " + thisUser.settings.toString());

		JSONObject jso = new JSONObject(databaseManager.getStringFromDB("select settings from userldapsettings where email=?", new Object[] { thisUser.email }, "{}"));

		log.debug("thisUser " + jso.toString());

		if(jso.has("theme"))
			thisUser.settings.put("theme",jso.getString("theme"));
		if(jso.has("dashboard"))
			thisUser.settings.put("dashboard",jso.getString("dashboard"));

		log.debug("thisUser " + thisUser.settings.toString());

	}
	public boolean licenseExceeded = true;
	
	volatile boolean dataShutdownDone = false;

	public boolean isLicenseExceeded() {
		return licenseExceeded;
	}
	
	public boolean licenseExpiring() {
		return licenseExceeded;
	}
	
	public static boolean licenseExpired() {
		return license!=null && license.expired();
	}

	private void checkLicense() {
		if (license.expired()) {
			if (!dataShutdownDone) {
				dataShutdownDone = true;
				disconnectApexForExpiredLicense();
				new Thread(() -> shutdown2(0), "LicenseExpiry-Shutdown").start();
			}
			return;
		}
		log.debug("checkLicense:" + licenseExceeded + " " + license.flowdevices + " " + (flowDevices > license.flowdevices));
		if (license.flows>0 && license.flows < flowsPSHourly) {

			log.debug("checkLicense:" + licenseExceeded + " " + license.flows + " " + (license.flows < flowsPSHourly));
			licenseMessage = "Flow Count:" + flowsPSHourly + " > License Allowed:" + license.flows;

			// at most one license mail every four hours
			if (!licenseExceeded && CROSUtils.now() - lastLicenseIssueMail > 1000 * 60 * 60 * 4) {
				customerData.addmail("License Issue On ValleTia", licenseMessage);

				lastLicenseIssueMail = CROSUtils.now();
			}
			log.debug("License exceeded " + licenseMessage);
			licenseExceeded = true;
		} else {
			licenseMessage = "";
			licenseExceeded = false;
			log.debug("checkLicense:"+ licenseExceeded);
		}
		log.debug("checkLicense:"+ licenseExceeded);
	}
	
	void disconnectApexForExpiredLicense() {
		if (zeromqEndpoint != null) {
			log.warn("License expired — disconnecting Apex ZMQ endpoint");
			zeromqEndpoint.stop();
			zeromqEndpoint = null;
		}
	}

	long lastLicenseIssueMail = 0;

	public String licenseMessage = "";
	static {
		// Static initializers and field initializers run top to bottom, so updateCSP runs before
		// every field declared below receives its initial value. Anything it writes to those later
		// fields is overwritten afterwards. snmpinterfaceperiod above already holds 60000 when it
		// runs.
		updateCSP();
	}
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
	static {
		isAllowedKeyword.add("flow deleted");
	}
	
	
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

	public String getLicenseMessage() {
		return licenseMessage;
	}

	// Disables forensics on the device with the highest last flow count
	private void disableDevice(String reason) {
		CDevice largestDevice = null;
		for (CDevice device : customerData.devices.values()) {
			// The first device visited always becomes the candidate. A later device replaces it
			// only if its storeForensics is above -2 and its lastFlowCount is strictly higher, so
			// on a tie the earlier device is kept. With no devices nothing is disabled and the
			// counters stay unchanged.
			if ((largestDevice == null) || ((device.storeForensics > -2) && (device.lastFlowCount > largestDevice.lastFlowCount)))
				largestDevice = device;
		}
		if (largestDevice != null) {
			log.debug("Disabling forensics on " + largestDevice + " " + reason + " flowDevices:" + flowDevices + " flowsPSHourly:" + flowsPSHourly + " largestDevice.flowsPSHourly:" + largestDevice.flowsPSHourly);
			largestDevice.disableForensics(reason);
			// The totals drop by exactly the chosen device's share. For example, 5 devices at 900
			// flows/s where the device carries 300 leaves 4 devices at 600.
			flowDevices--;
			flowsPSHourly -= largestDevice.flowsPSHourly;
			log.debug("Disabling forensics done " + largestDevice + " " + reason + " flowDevices:" + flowDevices + " flowsPSHourly:" + flowsPSHourly + " largestDevice.flowsPSHourly:" + largestDevice.flowsPSHourly);
		}
	}

	private boolean hasSearchType(String searchType, String atype) {
		// Types are matched as pipe-delimited tokens. "|dns|" matches inside "|flows|dns|", but
		// "flows" does not match "|flowsx|". Any "All" makes every type match.
		return (searchType.contains("All") || searchType.contains("|" + atype + "|"));
	}

	private void setReportNameDetails(PrintWriter p, JSONObject request, CTimeWindow tw, CUser thisUser) {
		// If any of the three keys is missing, nothing at all is written to p, not even a failure
		// reply.
		if (request.has("reportName") && request.has("field") && request.has("value")) {
			if (CCustomerData.ros.reports.reports.containsKey(request.getString("reportName"))) {
				CReportDefinition r = CCustomerData.ros.reports.reports.get(request.getString("reportName"));

				switch (request.getString("field")) {
				case "alias":
					r.alias = request.getString("value");
					// When no override row exists yet, the insert copies every current field of r.
					// The field has already been changed in memory, so the new row holds the full
					// state. When a row exists, only that one column is updated.
					if (CCustomerData.ros.databaseManager.getLongFromDB("select count(*)::bigint from reportnameoverrides where reportname=?", new Object[] { r.name }, 0) == 0) {
						CCustomerData.ros.databaseManager.executePrepared("insert into reportnameoverrides (reportname,alias,groupname,displayorder,description) values (?,?,?,?,?)", new Object[] { r.name, r.alias, r.group, r.order, r.description });

					} else {
						CCustomerData.ros.databaseManager.executePrepared("update reportnameoverrides set alias=? where reportname=?", new Object[] { request.getString("value"), r.name });

					}
					break;
				case "description":
					r.description = request.getString("value");
					if (CCustomerData.ros.databaseManager.getLongFromDB("select count(*)::bigint from reportnameoverrides where reportname=?", new Object[] { r.name }, 0) == 0) {
						CCustomerData.ros.databaseManager.executePrepared("insert into reportnameoverrides (reportname,alias,groupname,displayorder,description) values (?,?,?,?,?)", new Object[] { r.name, r.alias, r.group, r.order, r.description });

					} else {
						CCustomerData.ros.databaseManager.executePrepared("update reportnameoverrides set description=? where reportname=?", new Object[] { request.getString("value"), r.name });

					}
					break;
				case "group":
					r.group = request.getString("value");
					if (CCustomerData.ros.databaseManager.getLongFromDB("select count(*)::bigint from reportnameoverrides where reportname=?", new Object[] { r.name }, 0) == 0) {
						CCustomerData.ros.databaseManager.executePrepared("insert into reportnameoverrides (reportname,alias,groupname,displayorder,description) values (?,?,?,?,?)", new Object[] { r.name, r.alias, r.group, r.order, r.description });

					} else {
						CCustomerData.ros.databaseManager.executePrepared("update reportnameoverrides set groupname=? where reportname=?", new Object[] { request.getString("value"), r.name });

					}
					break;
				// An unknown field leaves r untouched and returns before the success reply is
				// printed.
				default:
					p.print("{\"success\":false,\"message\":\"No such field\",\"value\":" + JSONObject.quote(request.getString("field")) + "}");
					log.warn("No such field to update " + request.getString("field"));
					return;
				}
				p.print("{\"success\":true,\"message\":\"Saved\"}");
			} else {
				p.print("{\"success\":false,\"message\":\"No such report\",\"value\":" + JSONObject.quote(request.getString("reportName")) + "}");
				log.warn("No such report to update " + request.getString("reportName"));
			}

		}
	}

	// Returns the unique id of the first known device named in the "device" or "dif" parameters, or 0
	private int getDeviceIDFromParams(JSONObject request) {
		String[] types = { "device", "dif" };
		// "device" is searched before "dif", and the first entry that resolves to a known device
		// wins.
		for (String type : types) {
			if (request.has(type)) {
				JSONArray jsa = request.getJSONArray(type);
				if (jsa.length() > 0) {
					for (int i = 0; i < jsa.length(); i++) {
						// Only the text before the first "_" identifies the device.
						String[] d = jsa.getString(i).split("_");
						if (!CROSUtils.isIP(d[0])) { // numeric form, convert to address text
							// Text that is neither an address nor a number makes BigInteger throw
							// NumberFormatException here.
							d[0] = CROSUtils.inet_btoa(new BigInteger(d[0]));
						}
						if (customerData.devices.containsKey(CROSUtils.inet_atob(d[0])))
							return customerData.devices.get(CROSUtils.inet_atob(d[0])).uniquedeviceid;
					}
				}
			}
		}
		return 0;
	}

	private void processArgs(String key, String value) {
		// Every key is recorded first, including unrecognized ones and values that then fail to
		// parse.
		runningargs.put(key, value);
		log.warn("Setting argument " + key + " to " + value);
		if (key.equals("forensicsIndexs")) {
			forensicsIndexs = value;
		} else if (key.equals("dedup")) {
			// Only the exact lowercase "true" enables this. Any other value, including "TRUE",
			// disables it.
			if (value.equals("true")) {
				dedup = true;
				log.warn("Setting argument " + key + " to " + value);
			} else {
				dedup = false;
			}
		} else if (key.equals("netflowThreadModder")) {
			// parseInt and parseLong throw NumberFormatException on non-numeric text, and the
			// later branches do the same.
			netflowThreadModder = Integer.parseInt(value);
		} else if (key.equals("embeddedui")) {
			// only recorded in runningargs
		} else if (key.equals("namedTablePartitions")) {
			CDatabaseManager.namedTablePartitions = Integer.parseInt(value);
			// The value is capped at 12 with no lower bound. The log line below prints the raw
			// value, so "20" is logged even though 12 is stored.
			if (CDatabaseManager.namedTablePartitions > 12)
				CDatabaseManager.namedTablePartitions = 12;
			log.warn("Setting argument " + key + " to " + value);
		} else if (key.equals("doriot")) {
			if (value.equals("true")) {
				doRiot = true;
				log.warn("Setting argument " + key + " to " + value);
			} else {
				doRiot = false;
			}
		} else if (key.equals("periodPolledSNMPDetails")) {
			periodPolledSNMPDetails = Long.parseLong(value);
		} else if (key.equals("localpcap")) {
			// These start immediately when the argument is processed, not when it is later read
			// back.
			startLocalPcap(value);
		} else if (key.equals("testmode")) {
			startTestMode(value);
		} else if (key.equals("periodPolledSNMPInterfaces")) {
			periodPolledSNMPInterfaces = Long.parseLong(value);
		} else if (key.equals("periodPolledSNMPARP")) {
			periodPolledSNMPARP = Long.parseLong(value);
		} else if (key.equals("periodPolledSNMPCAM")) {
			periodPolledSNMPCAM = Long.parseLong(value);
		} else if (key.equals("ARPStoragePeriod")) {
			ARPStoragePeriod = Long.parseLong(value);
		} else if (key.equals("CAMStoragePeriod")) {
			CAMStoragePeriod = Long.parseLong(value);
		} else if (key.equals("logappender")) {
		}
	}

	public static final ROS getInstance() {
		return INSTANCE;
	}

	public void updatePrivateSubnetFromUI(CUser thisUser, Hashtable params) {
		if (params.containsKey("networkipaddress") && params.containsKey("privatesubnetname") && params.containsKey("networkmask")) {
			String networkipaddress = CROSUtils.getParamValue(params, "networkipaddress", "");
			String privatesubnetname = CROSUtils.getParamValue(params, "privatesubnetname", "");
			String networkmask = CROSUtils.getParamValue(params, "networkmask", "");
			// Both the keys and non-empty values are required. A key whose value is empty is
			// rejected the same as a missing key.
			if ((networkipaddress.length() > 0) && (privatesubnetname.length() > 0) && (networkmask.length() > 0)) {
				// a non-null result is the existing subnet that already covers this one
				CSubnet n = addPrivateSubnet(networkipaddress, networkmask, privatesubnetname, 0, false);
				if (n == null)
					thisUser.addScreenMessage(new CScreenMessage("Update Private Subnet From UI Success", 0));
				else
					thisUser.addScreenMessage(new CScreenMessage("Update Private Subnet From UI Failed:Subnet already covered by " + n.toString(), 2));
			} else {
				log.warn("updatePrivateSubnetFromUI Not enough data in paramaters");
				thisUser.addScreenMessage(new CScreenMessage("Update Private Subnet From UI Failed:Not enough data in  paramaters", 2));
			}
		} else {
			log.warn("updatePrivateSubnetFromUI Not enough paramaters");
			thisUser.addScreenMessage(new CScreenMessage("Update Private Subnet From UI Failed:Not enough paramaters", 2));
		}
	}

	public void removePrivateSubnetFromUI(CUser thisUser, Hashtable params) {
		if (params.containsKey("networkipaddress") && params.containsKey("networkmask")) {
			String networkipaddress = CROSUtils.getParamValue(params, "networkipaddress", "");
			String networkmask = CROSUtils.getParamValue(params, "networkmask", "");
			if ((networkipaddress.length() > 0) && (networkmask.length() > 0)) {
				CSubnet n = removePrivateSubnet(networkipaddress, networkmask, 0);
				// A non-null result is the subnet that was removed. Null means no matching subnet
				// was found.
				if (n != null)
					thisUser.addScreenMessage(new CScreenMessage("Remove Private Subnet From UI Success", 0));
				else
					thisUser.addScreenMessage(new CScreenMessage("Remove Private Subnet From UI Failed:Not Found", 2));
			} else {
				log.warn("updatePrivateSubnetFromUI Not enough data in paramaters");
				thisUser.addScreenMessage(new CScreenMessage("Remove Private Subnet From UI Failed:Not enough data in  paramaters", 2));
			}
		} else {
			log.warn("updatePrivateSubnetFromUI Not enough paramaters");
			thisUser.addScreenMessage(new CScreenMessage("Update Private Subnet From UI Failed:Not enough paramaters", 2));
		}
	} // removePrivateSubnetFromUI

	public void clearDeviceNatMarking(CUser thisUser, Hashtable params) {
		// Only the presence of the key is checked, so an empty device value is still passed on. On
		// success no screen message is posted.
		if (params.containsKey("device")) {
			String device = CROSUtils.getParamValue(params, "device", "");
			deviceManager.clearDeviceNatMarking(device);
		} else {
			log.warn("clearDeviceNatMarking Not enough paramaters");
			thisUser.addScreenMessage(new CScreenMessage("Update Device Nat Marking Failed:Not enough paramaters", 2));
		}
	}

	public void deviceClearNoNAT(CUser thisUser, Hashtable params) {
		if (params.containsKey("device")) {
			String device = CROSUtils.getParamValue(params, "device", "");
			deviceManager.clearNoNAT(device);
		} else {
			log.warn("deviceClearNoNAT Not enough paramaters");
			thisUser.addScreenMessage(new CScreenMessage("Update Device Clear Device Nat Marking Failed:Not enough paramaters", 2));
		}
	}

	public void deviceClearDuplicateFlows(CUser thisUser, Hashtable params) {
		if (params.containsKey("device")) {
			String device = CROSUtils.getParamValue(params, "device", "");
			deviceManager.clearDeviceDuplicateFlows(device);
		} else {
			log.warn("deviceClearDuplicateFlows Not enough paramaters");
			thisUser.addScreenMessage(new CScreenMessage("Update Device  Clear Duplicate Flows Failed:Not enough paramaters", 2));
		}
	}
}
