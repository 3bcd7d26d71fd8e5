package ros;
import java.io.File;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import ros.stats.CStatDatapoints;

public class ROS {

    public static String DEFAULT_POSTGRES_PORT = "26906";
    private static final Logger log = Logger.getLogger("ROS");
    public static int syslogParserBufferEntries;
    public static int syslogParserBufferPoolSize;
    public static long doTableRollup;
    static String doTableRollupTableSpace;
    static long tableMinWindowDuration;
    public static int cursorSize;
    public static String archiveLocation;
    public static boolean archiveEnabledNetflow;

    public final Hashtable<String, String> runningargs = new Hashtable<>();
    public final HashMap<String, String> defaultStorageArgs = new HashMap<>();
    public Hashtable<Integer, CPortalUser> portalusers = new Hashtable<>();
    public CDatabaseManager databaseManager;

    boolean monitorDiskEnabled = true;
    boolean autoTunePostgresEnabled = true;
    boolean dscpSummariesEnabled = false;
    static boolean allowUnlogged = false;
    public static String monitorDiskDrive;

    int monitorDiskSpace = 50;
    int deviceDiskSpace = 53;
    int deviceDiskSpaceDuration = 2;
    int deviceDiskSpaceDurationMax = 30;
 
    int ipDiskSpaceDuration = 22;
    String forensicsIndexs = "";
    public Hashtable<String, CStatDatapoints> stats = new Hashtable<>();
    public static CLicense license;
    public CStressTester stressTester;
    public CGeoIPManager geoipmanager ;
    public CPermissionsManager permissionsManager;
    public long installtime;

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
                if (CCustomerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from statnames where statname=?", new Object[]{name}, 0l) == 0l) {
                    // The row id is name.hashCode(), and the update below looks rows up by the
                    // same id.
                    databaseManager.executePrepared("insert into statnames (statname,id,checkperiod,storeage,capacity) values (?,?,?,?,?)", new Object[]{name, name.hashCode(), checkperiod, storeage, capacity}, true);
                }
            } catch (Exception e) {
                this.log.debug(e);
            }
            try {
                if (CCustomerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from stattypes where stattype=?", new Object[]{type}, 0l) == 0l) {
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
}
