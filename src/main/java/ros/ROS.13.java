package ros;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.servers.CServerBase;
import ros.viavi.CApex;
import ros.viavi.CKafkaTarget;

public class ROS {
    private static final Logger log = Logger.getLogger("ROS");
    public static long dbdrops = 0;
    public static final HashMap<String, CDataFieldType> newForensicsFieldsHeadingsToObject = new HashMap<String, CDataFieldType>();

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




    public CZeromqEndpoint zeromqEndpoint = null;
    public static long ZEROMQExpireDuration = 0;
    public static ConcurrentHashMap<Integer, CKafkaTarget> kafkaEndpoints;

    public CLDAPserver ldapServer = null;
    public static String LDAPUserDN;
    public static String LDAPUserDNField;
    public static String LDAPUserGroupMemberField;
    public static String LDAPUserSearchFilter;
    public static String LDAPGroupDN;
    public static String LDAPGroupField;
    public static String LDAPGroupSearch;
    public static String LDAPGroupSearchFilter;
    public static String LDAPTLS;

    public static CSyslogParsers[] syslogParsers;
    public static CCustomerData customerData;
    public static final ConcurrentHashMap<Integer, String> postureToString;
    public long PTCExpireDuration = 60000L;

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
    public static final JSONObject EventerTypesJSON;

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
 
    public CDatabaseManager databaseManager;
    public CDeviceManager deviceManager;
    public CWebManager webManager;
    public final Hashtable<String, String> runningargs = new Hashtable<String, String>();

    public static CLicense license;
    public ConcurrentHashMap<String, CBlacklistSubscription> subscriptedBlacklists = new ConcurrentHashMap<String, CBlacklistSubscription>();
    ConcurrentHashMap<String, CServerBase> servers = new ConcurrentHashMap<String, CServerBase>();

    public ConcurrentHashMap<String, CApex> ApexList = new ConcurrentHashMap<String, CApex>();
    public ConcurrentHashMap<String, CApex> getApexList() {
        return ApexList;
    }

}
