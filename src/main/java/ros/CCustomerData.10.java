package ros;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import ros.eventRunners.CEventRunnerManager;

/**
 * Customer data for one customer. Includes
 * <p/>
 * Automatic Event Scripts Device List IP lists MAC lists User List etc.
 * <p/>
 * Performs loading and saving of attributes, categories and settings in the DB
 */
public class CCustomerData {

    /**
     * Devices in the customers network
     */
    public ConcurrentHashMap<BigInteger, CDevice> devices;

    public int customerid;

    /**
     * The key is the MAC address as produced by CROSUtils.macToLong.
     */
    public ConcurrentHashMap<Long, CMACAddress> allMACs;
    /**
     * The key is the numeric form of the IP address, as produced by CROSUtils.inet_atob or the
     * database numeric column.
     */
    public ConcurrentHashMap<BigInteger, CIPAddress> allIPs;
    /**
     * Outer key is the attribute type index, inner key is the category id. This map is shared by
     * all customers.
     */
    public static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CAttribCategory>> categories =
            new ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CAttribCategory>>();
    /**
     * Same outer key as categories, but the inner key is the category name. A later row with the
     * same name replaces the earlier one.
     */
    public static ConcurrentHashMap<Integer, ConcurrentHashMap<String, CAttribCategory>> categoriesByName =
            new ConcurrentHashMap<Integer, ConcurrentHashMap<String, CAttribCategory>>();
    /**
     * Hook to the main ROS functions
     */
    public static ROS ros;

    private static final Logger log = Logger.getLogger("CCustomerData");
    public CEventRunnerManager eventRunnerManager;
    public Vector<CProfiler> profilers;

    /**
     * Named free-form stores, created on demand by getDataStore.
     */
    public HashMap<String, HashMap> DataStores;


    public void removeProfiler(Hashtable params) {
        Iterator<CProfiler> it = profilers.iterator();
        // profilerid defaults to 1 when missing or unparseable.
        int findid = CROSUtils.getParamValueInt(params, "profilerid", 1);
        if (findid < 1) {
            while (it.hasNext()) {
                CProfiler pb = it.next();
                if (pb.id == findid) {
                    it.remove();
                    pb.remove();
                    break;
                }
            }
        }

    }

    void init() {
        log.warn("startup loadServerSubnets");
        // Server subnets are loaded for this customer before the space savers are updated.
        ros.databaseManager.loadServerSubnets(customerid);
        log.warn("startup updateSpaceSavers");
        ros.databaseManager.updateSpaceSavers();
    }

    public void addEventRunnerScript(Hashtable params, CUser thisUser) {
        String script = CROSUtils.getParamValue(params, "runnerscript", "");
        if (params.containsKey("editrunnerscript")) {
            script = CROSUtils.getParamValue(params, "editrunnerscript", "");
        }
        String name = CROSUtils.getParamValue(params, "runnername", "");
        String descr = CROSUtils.getParamValue(params, "runnerdescr", "");
        int triggerType = CROSUtils.getParamValueInt(params, "runnertrigger", -1);
        int scriptid;
        if (params.containsKey("scriptid")) {
            scriptid = CROSUtils.getParamValueInt(params, "scriptid", -1);
        } else {
            // Without a scriptid a new database-wide unique id is allocated. With one, that id is
            // used, or -1 if it does not parse.
            scriptid = ros.databaseManager.getNewUniqueID();
        }
        eventRunnerManager.addScript(scriptid, name, descr, script, false, thisUser.email, System.currentTimeMillis(), triggerType);
    }

    public CEventRunnerManager getEventRunnerManager() {
        return eventRunnerManager;
    }

    public void removeEventRunnerScript(Hashtable params, CUser thisUser) {
        if (params.containsKey("scriptid")) {
            // A scriptid that does not parse becomes 0 before it is passed to the manager.
            eventRunnerManager.removeEventRunnerScript(CROSUtils.getParamValueInt(params, "scriptid", 0), thisUser.email);
        }

    }

    public void clearEventRunnerScript(Hashtable params, CUser thisUser) {
        if (params.containsKey("scriptid")) {
            eventRunnerManager.clearEventRunnerScript(CROSUtils.getParamValueInt(params, "scriptid", 0), thisUser.email);
        }

    }

    public HashMap getDataStore(String name) {
        if (!DataStores.containsKey(name)) {
            // A store is created empty on first request, so this never returns null for a new
            // name.
            DataStores.put(name, new HashMap());
        }
        return DataStores.get(name);
    }

    public float[] flowsPerSecondAllByType()
    {
        // During the first minute after startup this returns four zeros rather than a rate built
        // from less than a minute of counts.
        if (System.currentTimeMillis() - ros.startTime < 60 * 1000)
        {
            return new float[4];
        }
        float[] lastFlowCountBySource = new float[4];
        for (Iterator<CDevice> elements = devices.values().iterator(); elements.hasNext(); ) {
            CDevice d = elements.next();
            try {
                for (int i = 0; i < 4; i++) {
                    lastFlowCountBySource[i] += d.lastFlowCountBySource[i];
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
        for (int i = 0; i < 4; i++) {
            // Each device count is divided by 60, which treats it as covering one minute. For
            // example, a summed count of 1200 in slot 0 gives 20 flows per second.
            lastFlowCountBySource[i] /= 60f;
        }
        return lastFlowCountBySource;
    }
    public long flowsPerSecondAll()
    {
        // This shares the one-minute startup guard with flowsPerSecondAllByType, so all three
        // rates read zero right after startup.
        if (System.currentTimeMillis() - ros.startTime < 60 * 1000)
        {
            return 0;
        }
        long total = 0;
        for (Iterator<CDevice> elements = devices.values().iterator(); elements.hasNext(); ) {
            total += elements.next().flowsPerSecond();
        }
        return total;
    }
    public long flowsPerSecondAllHour()
    {
        if (System.currentTimeMillis() - ros.startTime < 60 * 1000)
        {
            return 0;
        }
        long total = 0;
        for (Iterator<CDevice> elements = devices.values().iterator(); elements.hasNext(); ) {
            total += elements.next().flowsHourlyAverage();
        }
        return total;
    }
    public void emptyFlowTotals()
    {
        for (Iterator<CDevice> elements= devices.values().iterator(); elements.hasNext(); ) {
            elements.next().emptyFlowTotals();
        }
    }
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CAttribCategory>> getCategories() {
        return categories;
    }

    private void loadCategories() {
        long l = ros.databaseManager.getLongFromDB("select count(*) from attributecategories where customerid=" + customerid, 0);
        // A customer with no categories gets a default unique 'Function' category of type 5 before
        // loading. After this, type 5 always has at least one row for the customer.
        if (l == 0) {
            ros.databaseManager.executePrepared("insert into attributecategories(customerid,attribtype,categoryname,isunique,lifetime,choices,url) values(" + customerid + ",5,'Function',true,0,'','')", null);
        }
        // Both maps are static and keyed only by attribute type, so this rebuild replaces the
        // category tables seen by every instance, not just this customer's. Only types below
        // attributetypes.length get a map. Any other type index in later lookups yields null.
        for (int i = 0; i < CDatabaseManager.attributetypes.length; i++) {
            categories.put(i, new ConcurrentHashMap<Integer, CAttribCategory>());
            categoriesByName.put(i, new ConcurrentHashMap<String, CAttribCategory>());
        }
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select id,customerid,attribtype,categoryname,isunique,lifetime,choices,url from attributecategories where customerid=" + customerid);
        log.warn("Loading loadCategories :" + v.size());
        for (Object[] o : v) {
            try {
                CAttribCategory cat = new CAttribCategory(((Number) o[0]).intValue(), ((Number) o[1]).intValue(), ((Number) o[2]).intValue(), (String) o[3], (Boolean) o[4], (Long) o[5], (String) o[6], (String) o[7]);
                // A row whose attribtype has no map throws a NullPointerException here. The catch
                // logs it and skips only that row.
                categories.get(((Number) o[2]).intValue()).put(((Number) o[0]).intValue(), cat);
                categoriesByName.get(((Number) o[2]).intValue()).put((String) o[3], cat);
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
        log.warn("Loading loadCategories done");

    }

    private void loadSeenIPS() {
        log.warn("Loading loadSeenIPS ");
        // This loads at most 100000 rows, newest first, starting from the time getModTime returns
        // for one hour ago with a one-hour step.
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select ip,firstseen,device,ifindex,flows from searchips where firstseen>=" + CROSUtils.getModTime(System.currentTimeMillis() - 3600000l, 3600000l) + " order by firstseen desc limit 100000");
        log.warn("Loading loadSeenIPS ip:" + v.size());
        for (Object[] o : v) {
            try {
                BigInteger ip = ((BigDecimal) o[0]).toBigInteger();
                CIPAddress thisIP = null;
                // An address that is already known is reused, so its seen records accumulate on a
                // single CIPAddress object.
                if (allIPs.containsKey(ip)) {
                    thisIP = allIPs.get(ip);
                } else {
                    thisIP = new CIPAddress(ip);
                    allIPs.put(ip, thisIP);
                }
                thisIP.addLoadedSeen((Long) o[1], ((BigDecimal) o[2]).toBigInteger(), ((Number) o[3]).intValue(), (Long) o[4]);
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
    }

    private void loadAttributes() {
        // The table suffix matches the category type used for the lookup: 5 for IPs, 4 for MACs, 1
        // for devices, 2 for interfaces and 6 for users.
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select key1,attribcategory,attribvalue from attributevalues_5 where customerid=" + customerid);
        log.warn("Loading loadAttributes ip:" + v.size());
        CIPAddress thisIP;
        for (Object[] o : v) {
            try {
                BigInteger ip = ((BigDecimal) o[0]).toBigInteger();
                if (allIPs.containsKey(ip)) {
                    thisIP = allIPs.get(ip);
                } else {
                    thisIP = new CIPAddress(ip);
                    allIPs.put(ip, thisIP);
                }
                thisIP.addAttrib(categories.get(5).get(((Number) o[1]).intValue()), (String) o[2], null, null, null);
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
        log.warn("Loading loadAttributes ips:" + v.size() + " done");
        v = ros.databaseManager.getVectorFromDBKW2("select key1,attribcategory,attribvalue from attributevalues_4 where customerid=" + customerid);
        log.warn("Loading loadAttributes macs:" + v.size());
        CMACAddress thisMAC;
        // This loop has no try block. A bad MAC row throws out of loadAttributes and leaves the
        // device, interface and user attributes unloaded.
        for (Object[] o : v) {
            if (allMACs.containsKey((Long) o[0])) {
                thisMAC = allMACs.get((Long) o[0]);
            } else {
                thisMAC = new CMACAddress((Long) o[0]);
                allMACs.put((Long) o[0], thisMAC);
            }
            thisMAC.addAttrib(categories.get(4).get(((Number) o[1]).intValue()), (String) o[2], null, null, null);
        }
        log.warn("Loading loadAttributes macs:" + v.size() + " done");
        v = ros.databaseManager.getVectorFromDBKW2("select key1,attribcategory,attribvalue from attributevalues_1 where customerid=" + customerid);
        log.warn("Loading loadAttributes device:" + v.size());
        CDevice thisIP;
        for (Object[] o : v) {
            BigInteger ip = ((BigDecimal) o[0]).toBigInteger();
            // Device attributes attach only to devices already in devices. Unknown keys are logged
            // and skipped, so devices must be loaded before this runs.
            if (devices.containsKey(ip)) {
                thisIP = devices.get(ip);
            } else {
                log.warn("Trying to add attrib to unknown device+" + ip);
                continue;
            }
            thisIP.addAttrib(categories.get(1).get(((Number) o[1]).intValue()), (String) o[2], null, null, null);
        }
        log.warn("Loading loadAttributes device:" + v.size() + " done");

        v = ros.databaseManager.getVectorFromDBKW2("select key1,key2,attribcategory,attribvalue from attributevalues_2 where customerid=" + customerid);
        log.warn("Loading loadAttributes interface:" + v.size());
        CInterface ifindex;
        CDevice dev;
        for (Object[] o : v) {
            try {
                // Interface rows with a null device or ifindex are skipped. So are rows whose
                // device getDevice cannot find.
                if (o[0] == null || o[1] == null) {
                    continue;
                }
                dev = getDevice(((BigDecimal) o[0]).toBigInteger());
                if (dev != null) {
                    ifindex = dev.getInterface(((Number) o[1]).intValue());
                    ifindex.addAttrib(categories.get(2).get(((Number) o[2]).intValue()), (String) o[3], null, null, null);
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }

        v = ros.databaseManager.getVectorFromDBKW2("select key1,key2,attribcategory,attribvalue from attributevalues_6 where customerid=" + customerid);
        log.warn("Loading loadAttributes user:" + v.size());
        CUserSeen seen;
        for (Object[] o : v) {
            try {
                if (o[0] == null || o[1] == null) {
                    continue;
                }
                // user entries are keyed by both keys joined with "___"
                seen = getUserSeen(((String) o[0]) + "___" + ((String) o[1]), System.currentTimeMillis(), -1, "");
                seen.addAttrib(categories.get(6).get(((Number) o[2]).intValue()), (String) o[3], null, null, null);
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
    }

    private void createTables() {
        if (ROS.isPostgres) {
            // On Postgres each customer gets its own alliplocations_ child table, which inherits
            // the shared parent's columns.
            ros.databaseManager.executePrepared("create table alliplocations_" + customerid + " () inherits (alliplocations) ", null);
        }
        ros.databaseManager.executePrepared("create table allmaclocations_0 (customerid integer,device numeric(39),mac bigint,ip numeric(39), vlan integer,ifindex int,lastseen bigint,devicel2 numeric(39),ifindexl2 integer,lastseenl2 bigint,firstseen bigint)", null);

        if (ROS.isPostgres) {
            ros.databaseManager.executePrepared("CREATE index keys_allmaclocations_ on allmaclocations_" + customerid + " using btree(mac);", null, true);
        }

        if (ROS.isPostgres) {
            ros.databaseManager.executePrepared("" +
                            "drop RULE if exists \"replace_alliplocations_" + customerid + "\" on  alliplocations_" + customerid
                    , null);

        }

        // Timed tables are created for now and for 86400000 ms (24 hours) ahead, so the next day's
        // table already exists when the date rolls over.
        ros.databaseManager.createTimedCamArps(System.currentTimeMillis(), customerid);
        ros.databaseManager.createTimedCamArps(System.currentTimeMillis() + (86400000), customerid);
    }

    public void addCategory(String categoryName, int attribtype) {
        ros.databaseManager.executePrepared("insert into attributecategories(customerid,attribtype,categoryname,isunique,lifetime,choices,url) values(?,?,?,true,0,'','')",
                new Object[]{customerid, attribtype, categoryName});
        // The categories are reloaded so that the in-memory maps pick up the id the database
        // assigned to the new row.
        loadCategories();
    }
    public void addCategory(Hashtable params, CUser thisUser) {
        if (params.containsKey("categoryid")) {
            // When categoryid is present only the name is renamed and attribtype is ignored.
            // Otherwise a new category is inserted, with attribtype -1 when the parameter is
            // missing.
            ros.databaseManager.executePrepared("update attributecategories set categoryname=? where customerid=? and id=?", new Object[]{CROSUtils.getParamValue(params,"category",""),customerid,CROSUtils.getParamValueInt(params, "categoryid", -1)});
        } else {
            ros.databaseManager.executePrepared("insert into attributecategories(customerid,attribtype,categoryname,isunique,lifetime,choices,url) values(?,?,?,true,0,'','')",
                    new Object[]{customerid, CROSUtils.getParamValueInt(params, "attribtype", -1), CROSUtils.getParamValue(params, "category", "")});
        }
        loadCategories();

    }

    public void addIPAttribute(String key, int category, String attrib) {
        if ((category != -1 && (categories.get(5).containsKey(category)))) {
            CAttribCategory thiscat = categories.get(5).get(category);
            // The key may be a dotted IP string or a decimal number string. Any other text makes
            // new BigDecimal throw NumberFormatException.
            if (CROSUtils.isIP(key)) {
                addIPAttrib(CROSUtils.inet_atob(key), thiscat, attrib);
            } else {
                addIPAttrib(new BigDecimal(key).toBigInteger(), thiscat, attrib);
            }
            addIPAttrib(CROSUtils.inet_atob(key), thiscat, attrib);
        } else {
            log.warn("No valid category:" + category + " " + attrib);
        }
    }
    public void addIPAttribute(String key, String category, String attrib) {
        addIPAttribute(key,category,attrib,false);
    }
        public void addIPAttribute(String key, String category, String attrib, boolean replace) {
            int categoryid = getAddCategory(5, category);

            // A null category from this lookup is logged and the attribute is dropped.
            CAttribCategory thiscat = categories.get(5).get(categoryid);
            if (thiscat != null) {
                if (CROSUtils.isIP(key)) {
                    addIPAttrib(CROSUtils.inet_atob(key), thiscat, attrib, replace);
                } else {
                    addIPAttrib(new BigDecimal(key).toBigInteger(), thiscat, attrib, replace);
                }
            } else {
                log.warn("No valid category:" + category + " " + attrib);
            }
        }
    public void removeIPAttribute(String key, int category, String attribute) {
        log.warn("Removing attribute " + attribute + " from " + category + " for:" + key);
        if (categories.get(5).containsKey(category)) {
            removeIPAttrib(CROSUtils.inet_atob(key), categories.get(5).get(category), attribute);
        } else {
            log.warn("No valid category:" + category + " " + attribute);
        }
    }

    public void removeDeviceAttribute(String key, int category, String attribute) {
        log.warn("Removing attribute " + attribute + " from " + category + " for:" + key);
        if (categories.get(1).containsKey(category)) {
            removeDeviceAttrib(CROSUtils.inet_atob(key), categories.get(1).get(category), attribute);
        } else {
            log.warn("No valid category:" + category + " " + attribute);
        }
    }

    public void removeInterfaceAttribute(String key, String index, int category, String attribute) {
        log.warn("Removing attribute " + attribute + " from " + category + " for:" + key + "_" + index);
        if (categories.get(2).containsKey(category)) {

            if (CROSUtils.isIP(key)) {
                removeInterfaceAttrib(CROSUtils.inet_atob(key), Integer.parseInt(index), categories.get(2).get(category), attribute);
            } else {
                removeInterfaceAttrib(new BigDecimal(key).toBigInteger(), Integer.parseInt(index), categories.get(2).get(category), attribute);
            }
        } else {
            log.warn("No valid category:" + category + " " + attribute);
        }
    }

    public void removeUserAttribute(String key, String key2, int category, String attribute) {
        log.warn("Removing attribute " + attribute + " from " + category + " for:" + key + "_" + key2);
        if (categories.get(6).containsKey(category)) {

            removeUserAttrib(key, key2, categories.get(6).get(category), attribute);

        } else {
            log.warn("No valid category:" + category + " " + attribute);
        }
    }

    public void addMACAttribute(String key, String category, String attrib) {
        int categoryid = getAddCategory(4, category);
        // A categoryid of -1 means no category was found or created, so nothing is added.
        if (categoryid != -1) {
            addAttrib(CROSUtils.macToLong(key), categories.get(4).get(categoryid), attrib);
        } else {
            log.warn("No valid category:" + category + " " + attrib);
        }
    }

    public void addMACAttribute(String key, int category, String attrib) {
        if (categories.get(4).containsKey(category)) {
            addAttrib(CROSUtils.macToLong(key), categories.get(4).get(category), attrib);
        } else {
            log.warn("No valid category:" + category + " " + attrib);
        }
    }

    public void addDeviceAttribute(String key, int category, String attrib) {
        if (categories.get(1).containsKey(category)) {
            addDeviceAttribute(key, categories.get(1).get(category), attrib);
        } else {
            log.warn("No valid category:" + category + " " + attrib);
        }
    }

    public void addDeviceAttribute(String key, String category, String attrib) {
        int categoryid = getAddCategory(1, category);
        // Here the looked-up category is passed on without a null check.
        addDeviceAttribute(key, categories.get(1).get(categoryid), attrib);
    }

    public void addDeviceAttribute(String key, CAttribCategory category, String attrib) {
        addDeviceAttrib(CROSUtils.inet_atob(key), category, attrib);
        if (CROSUtils.isIP(key)) {
            addDeviceAttrib(CROSUtils.inet_atob(key), category, attrib);
        } else {
            addDeviceAttrib(new BigDecimal(key).toBigInteger(), category, attrib);
        }
    }

    public void addInterfaceAttribute(String key1, String key2, int category, String attrib) {
        ConcurrentHashMap cat = categories.get(2);
        if (cat.containsKey(category)) {
            if (CROSUtils.isIP(key1)) {
                addInterfaceAttrib(CROSUtils.inet_atob(key1), Integer.parseInt(key2), categories.get(2).get(category), attrib);
            } else {
                addInterfaceAttrib(new BigDecimal(key1).toBigInteger(), Integer.parseInt(key2), categories.get(2).get(category), attrib);
            }
        } else {
            log.warn("No valid category:" + category + " " + attrib);
        }
    }

    public void addUserAttribute(String key1, String key2, int category, String attrib) {
        if (categories.get(6).containsKey(category)) {
            addUserAttrib(key1, key2, categories.get(6).get(category), attrib);
        } else {
            log.warn("No valid category:" + category + " " + attrib);
        }
    }

    public void removeMACAttribute(String key, int category, String attribute) {
        log.warn("Removing attribute " + attribute + " from " + category + " for:" + key);
        if (categories.get(4).containsKey(category)) {
            removeAttrib(CROSUtils.macToLong(key), categories.get(4).get(category), attribute);
        } else {
            log.warn("No valid category:" + category + " " + attribute);
        }
    }


    public void saveProxySettings(Hashtable params, CUser thisUser) {
        // All four proxy fields are always written, and a missing parameter stores an empty
        // string. The Kafka, Kinetica and ZeroMQ savers only write keys that are present.
        for (String s : new String[]{"proxyServer", "proxyUser", "proxyPassword", "proxyPort"}) {
            addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
        }
    }

    public void saveZEROSettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"zeromq_topic_name", "zeromq_brokers", "zeromq_truststore", "zeromq_truststorepass"}) {
            if (params.containsKey(s)) {
                String newValue = CROSUtils.getParamValue(params, s, "");
                // brokers must be empty or a port, optionally prefixed with "*:"
                if (!s.equals("zeromq_brokers") || s.equals("zeromq_brokers") && (newValue.trim().equals("") || newValue.matches("(\\*:)?[0-9]+"))) {
                    addSettingSingle(s, newValue, false);
                }
            }
        }
        // Any zeromq_brokers parameter clears the APEX fields and their stored settings, even when
        // the pattern above rejected the new value.
        if (params.get("zeromq_brokers") != null) {
            ROS.APEX_ID = "";
            ROS.APEX_ASSET_NAME = "";
            addSettingSingle("zeromq_enabled_by_apexassetname", "", false);
            addSettingSingle("zeromq_enabled_by_apexid", "", false);
        }
    }

    public void saveKafkaSettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"kafka_topic_name", "kafka_group_id_config", "kafka_brokers", "kafka_truststore", "kafka_truststorepass"}) {
            if (params.containsKey(s)) {
                addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
            }
        }
    }

    public void saveKineticaSettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"kinetica_url", "kinetica_tablename"}) {
            if (params.containsKey(s)) {
                addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
            }
        }
    }

    public void saveSyslogSettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"syslog_forensics_server"}) {
            addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
        }
    }

}
