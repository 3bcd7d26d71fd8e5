package ros;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.cloud.CCloudConnectionManager;
import ros.cloud.aws.service.AwsBucketConfigService;
import ros.cloud.azure.CAzureManager;
import ros.common.service.InitializableServicesRegistry;
import ros.gigacontext.CGigaContextManager;
import ros.reports.CReports;
import ros.servers.CCollectionManager;
import ros.servers.CServerBase;
import ros.stats.CStatDatapoints;

public class ROS {

    private static final ROS INSTANCE;
    static {
         // This runs before the static log field below is assigned, so nothing reached from
         // construction may use log yet.
         INSTANCE = new ROS();
    }

    private static final Logger log = Logger.getLogger(ROS.class.getSimpleName());

    public CNciims nciimsmanager;
    public CGigaContextManager gigaContextManager = null;
    public static boolean GIGACONTEXT_CONFIGURED;
    public static String archiveLocation;
    public static boolean archiveEnabledNetflow;
    public static String APEX_ID;
    public static String APEX_ASSET_NAME;
    public static String APEX_GIGASTOR_TRACE_ALLOWED;
    public CClusterManager clusterManager;
    public  CLLDPManager lldpManager;
    public  static CSummaryManager summaryManager;

    public boolean reportingOnlyServer =false;
    static CFlowSec flowSec;
    public static CCustomerData customerData;
    CSyslogSender syslogSender;
    public CSynMonitor synMonitor;
    public static int statsDataPoints;

    public CAuditManager auditManager;

    public final Hashtable<String, String> runningargs = new Hashtable<>();
    public CDatabaseManager databaseManager;
    public CDeviceManager deviceManager;
    public AwsBucketConfigService awsBucketConfigService = null;
    public static CCollectionManager collectionManager;
    public CReports reports;

    boolean monitorDiskEnabled = true;
    boolean autoTunePostgresEnabled = true;
    boolean dscpSummariesEnabled = false;

    static boolean allowUnlogged = false;
    public static String monitorDiskDrive;

    // Disk Usage
    int monitorDiskSpace = 50;
    int deviceDiskSpace  = 53;

    int deviceDiskSpaceDuration    = 2;
    int deviceDiskSpaceDurationMax = 30;
    int ipDiskSpaceDuration        = 22;

    public StringBuffer loadingMessages = new StringBuffer();
    /**
     * The concurrent map lets shutdown2 iterate while other threads may add or remove servers.
     */
    ConcurrentHashMap<String, CServerBase> servers = new ConcurrentHashMap<>();
    boolean loading = true;

    CStatDatapoints memoryStats;

    public CStressTester stressTester;
    public CGeoIPManager geoipmanager;
    public CPermissionsManager permissionsManager;
    public CCloudConnectionManager awsmanager;
    public CAzureManager azureManager;

    private void startup() {
        writeVersion();
        log.warn("startup startup");
        // insert(0, ...) puts the newest message first, so loadingMessages reads newest to oldest.
        loadingMessages.insert(0, CROSUtils.getDate() + ":Loading CSyslogSender<br>");
        syslogSender = new CSyslogSender(this);

        loadingMessages.insert(0, CROSUtils.getDate() + ":Loading Database Manager<br>");
        databaseManager = new CDatabaseManager(runningargs.get("connectionURL"), runningargs.get("poolName"), runningargs.get("dbUser"), runningargs.get("dbPass"), runningargs.get("dbDriver"), runningargs.get("resourceLocation"));
        databaseManager.ros = this;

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
     * The call argument is only logged. shutdown2 always gets 0 and the process always exits with
     * status 0.
     */
    public static void shutdown(int call) {
        log.warn("doing shutdown:"+call);
        INSTANCE.shutdown2(0);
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

    public static final Properties defaultProps;
}
