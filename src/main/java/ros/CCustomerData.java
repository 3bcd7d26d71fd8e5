package ros;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.servers.CFlowRecord;
import ros.stats.CHistogram;

public class CCustomerData {

    private static final Logger log = Logger.getLogger("CCustomerData");


    /**
     * Shared by every instance. Most getters here dereference it, so it must be set before they
     * are called.
     */
    public static ROS ros;

    public long getCloudFileDups() {
        return cloudFileDups;
    }

    public long cloudFileDups = 0;
    public ConcurrentHashMap<String, Long> getCloudFiles() {
        return cloudFiles;
    }

    public ConcurrentHashMap<String, Long> cloudFiles = new ConcurrentHashMap<>();

    public static final int flowTypes = 4;

    int allowedFPRClients = 400;

    public long sentMails;

    public long getSentMails() {
        return sentMails;
    }

    public ROS getRos() {
        return ros;
    }

    /**
     * The userRates ring and its counters are static, so all instances share one rate history.
     */
    public static boolean userRatesWrapped = false;
    public static int[] userRates = new int[60];
    public static int userRate = 0;
    public static int userRatesPos = 0;

    /**
     * Averages the 60-slot userRates ring and rounds up. Before the ring wraps, only slots 0 to
     * userRatesPos-1 count. For example, 5, 6 and 8 in three slots give 19 / 3 = 6.33, returned as
     * 7. With no slots filled it returns 0, which avoids dividing by zero.
     */
    public long userHourlyAverage()
    {
        long total = 0;
        if (userRatesWrapped)
        {
            for (int i = 0; i < 60; i++)
                total += userRates[i];
            return (long) Math.ceil((double) total / 60);
        }
        else if (userRatesPos == 0)
            return 0;
        else
        {
            for (int i = 0; i < userRatesPos; i++)
                total += userRates[i];
            return (long) Math.ceil((double) total / userRatesPos);
        }
    }

    public static final int SEEN_USER_AS_SOURCE = 1;
    public static final int SEEN_USER_AS_DEST = 2;

    /**
     * Matches only an exact IP key. There is no partial match.
     */
    void userSearchIP(CUser thisUser, BigInteger search, JSONArray v) {
        if (usersToIP.containsKey(search)) {
            v.put(new JSONObject().put("type", "userToIP").put("search", search).put("user", usersToIP.get(search).toJSON()));
        }
    }

    public ConcurrentHashMap<Integer, CInterfaceList> interfaceLists = new ConcurrentHashMap<>();

    private Map<Integer, Integer> flowIDMap;
    private Map<Integer, Integer> idMap;

    public CDatabaseManager getDatabaseManager() {
        return ros.databaseManager;
    }

    public CDeviceManager getDeviceManager() {
        return ros.deviceManager;
    }


    /**
     * The search text is compared with lowercased names but is not lowercased here, so it must
     * already be lowercase to match. Users without a stringArray are skipped. The second loop
     * matches mappings on name only.
     */
    public void userSearch(CUser thisUser, String search, JSONArray v) {
        for (Map.Entry<String, CUserSeen> i2 : allUsers.entrySet()) {
            CUserSeen u = i2.getValue();
            if (u.stringArray != null)
                if (u.stringArray[0].toLowerCase().contains(search) || u.search(search, false)) {

                    v.put(new JSONObject().put("type", "user").put("search", search).put("user", u.toJSON(this)));

                }
        }
        for (Map.Entry<BigInteger, CUserToIP> i3 : usersToIP.entrySet()) {
            CUserToIP u = i3.getValue();
            if (u.seenuser != null && u.seenuser.stringArray[0].toLowerCase().contains(search)) {
                v.put(new JSONObject().put("type", "userToIP").put("search", search).put("user", u.toJSON()));

            }
        }

    }

    /**
     * The time bounds are concatenated into the SQL as numbers. The search text is bound as a
     * parameter, lowercased, and wrapped in % for a substring match against lowercased userid and
     * domain.
     */
    public void userSearchARP(CUser thisUser, String search, JSONArray v, CTimeWindow tw) {
        StringBuilder wb = new StringBuilder("where");
        wb = wb.append(" firstseen>=" + tw.getSearchStartime());
        wb = wb.append(" and lastseen<=" + tw.endtime);
        // Result columns by index: 0 device, 1 ip, 2 mac, 3 userid, 4 domain, 5 ifindex, 6
        // earliest firstseen, 7 latest lastseen.
        Vector ress = ros.databaseManager.getVectorFromDBprepared("select device,ip,mac,userid,domain,ifindex,min(firstseen),max(lastseen) from arps " + wb + " and (LOWER(userid) like ? or LOWER(domain) like ?) group by device,ip,mac,userid,domain,ifindex",
                new Object[]{"%" + search.toLowerCase() + "%", "%" + search.toLowerCase() + "%"});

        for (int i2 = 0; i2 < ress.size(); i2++) {
            Object[] o = (Object[]) ress.elementAt(i2);
            BigInteger ip = ((BigDecimal) o[1]).toBigInteger();
            BigInteger deviceip = ((BigDecimal) o[0]).toBigInteger();
            JSONObject jso = new JSONObject();
            jso.put("ip", CROSUtils.inet_btoa(ip));

            jso.put("firstseen", ((Long) o[6]).longValue());
            jso.put("lastseen", ((Long) o[7]).longValue());
            jso.put("name", (String) o[3]);
            jso.put("domain", (String) o[4]);
            jso.put("type", "userToIP");

            // A row with a non-zero IP replaces the userToIP object built above with an "arp"
            // object. That object has no firstseen or lastseen. Only rows whose IP is zero keep
            // the userToIP form.
            if (!ip.equals(BigInteger.ZERO)) {
                jso = new JSONObject().put("type", "arp").put("search", search);
                jso.put("ip", CROSUtils.inet_btoa(ip));
                jso.put("l3mac", CROSUtils.longToMac(((Long) o[2]).longValue()));

                // User and domain are added only when userid is non-empty, so domain alone is
                // never shown.
                if ((String) o[3] != null && ((String) o[3]).length() > 0) {
                    jso.put("user", (String) o[3]);
                    jso.put("domain", (String) o[4]);
                }
                jso.put("l3macvendor", CROSUtils.getMacVendor(((Long) o[2]).longValue()));
                // A zero device address adds no l3 fields. A device that is not in devices still
                // gets its IP and the raw ifindex.
                if (!deviceip.equals(BigInteger.ZERO)) {


                    if (devices.containsKey(deviceip)) {
                        CDevice dev = devices.get(deviceip);
                        jso.put("l3device", dev.toJSONShort());

                        if (dev.interfaces.containsKey(((Number) o[5]).intValue())) {
                            jso.put("l3ifindex", dev.interfaces.get(((Number) o[5]).intValue()).toJSON(false));
                        } else {
                            jso.put("l3ifindex", new JSONObject().put("ifindex", ((Number) o[5]).intValue()));
                        }

                    } else {
                        jso.put("l3ifindex", new JSONObject().put("ifindex", ((Number) o[5]).intValue()));
                        jso.put("l3device", new JSONObject().put("ip", CROSUtils.inet_btoa(deviceip)));
                    }
                }

            }
            v.put(jso);
        }
    }



    public int getAllowedFPRClients() {
        return allowedFPRClients;
    }
    public ConcurrentHashMap<Integer, String> fwExitCodes;
    public ConcurrentHashMap<Integer, String> fwEventCodes;

    public ConcurrentHashMap<Integer, String> getFwExitCodes() {
        return fwExitCodes;
    }

    public String getServerID() {
        return ros.runningargs.get("serverid");
    }

    public CClusterManager getServerClusterManager() {
        return ros.clusterManager;
    }


    public ConcurrentHashMap<Integer, String> getFwEventCodes() {
        return fwEventCodes;
    }


    public ConcurrentHashMap getDedupes() {
        return ros.flowSec.dupes;
    }


    /**
     * Parallel to fields_user_display, 5 entries each.
     */
    public static String[] fields_user = {"syslog_ip", "syslog_user", "syslog_userdomain", "syslog_device", "syslog_ipnat"};

    public static String[] fields_user_display = {"IP", "User", "Domain", "Device", "IP NAT"};

    /**
     * This array and fields_session_display are parallel, 37 entries each. The same index names
     * the same field, so an insertion must be made in both.
     */
    public static String[] fields_session = {"syslog_srcip", "syslog_dstip", "syslog_srcport", "syslog_dstport", "syslog_user", "syslog_duration", "syslog_bytes", "syslog_srcbytes", "syslog_dstbytes", "syslog_pkts", "syslog_srcpkts", "syslog_dstpkts", "syslog_srcint", "syslog_dstint", "syslog_protonum", "syslog_protoname", "syslog_url", "syslog_eventtype", "syslog_exittype", "syslog_userdomain", "syslog_device", "syslog_nexthop", "syslog_srcas", "syslog_dstas", "syslog_fpr", "syslog_appname", "syslog_srcip_nat", "syslog_srcipandnatsrcip", "syslog_dstip_nat", "syslog_dstipandnatdstip", "syslog_srcport_nat", "syslog_srcportandsrcnatport", "syslog_dstport_nat", "syslog_dstportanddstnatport", "syslog_session_id", "syslog_srcvlan", "syslog_dstvlan"};

    public static String[] fields_session_display = {"Src IP", "Dst IP", "Src Port", "Dst Port", "User", "Duration", "Bytes", "Src Bytes", "Dst Bytes", "Packets", "Src Packets", "Dst Packets", "Src Interface", "Dst Interface", "Protocol Number", "Protocol Name", "URL", "Event Type", "Ext Type", "Domain", "Device", "Next Hop", "Src AS", "Dst AS", "FPR", "Application Name", "Src IP NAT", "Src IP & Src NAT IP", "Dst IP NAT", "Dst IP & Dst NAT IP", "Src Port NAT", "Src Port & Src Port NAT", "Dst Port NAT", "Dst Port & Dst Port NAT", "Session ID", "Src VLAN", "Dst VLAN"};


    public ConcurrentHashMap<BigInteger, CUserToIP> getUsersToIP() {
        return usersToIP;
    }

    public ConcurrentHashMap<String, CUserSeen> getAllUsers() {
        return allUsers;
    }

    /**
     * The stream counts each entry it removes, so count is the number of expired mappings.
     * Removing keys from a ConcurrentHashMap while it is being iterated is allowed. With no
     * license object present, the syslog mappings are kept.
     */
    void cleanOldData(long start) {
        //clear old users

        int count = 0;
        count = usersToIP.entrySet().stream().filter((i) -> {
            return i.getValue().tooOld(start);
        }).map((i) -> {
            usersToIP.remove(i.getKey());
            return i;
        }).map((_item) -> 1).reduce(count, Integer::sum);

        log.debug("cleanOldData usersToIP:" + count);

        if (ROS.license != null && !ROS.license.hasAdvancedEntitlement())
            clearSyslogUserMappings();

    }

    /**
     * These String.hashCode values let field names be compared as ints. String.hashCode is fixed
     * by the Java specification, so the values are the same on every run.
     */
    public static int syslog_ip = "syslog_ip".hashCode();
    public static int syslog_ipnat = "syslog_ipnat".hashCode();
    public static int syslog_user = "syslog_user".hashCode();
    public static int syslog_userdomain = "syslog_userdomain".hashCode();
    public static int syslog_srcip = "syslog_srcip".hashCode();
    public static int syslog_dstip = "syslog_dstip".hashCode();

    public static int syslog_srcport = "syslog_srcport".hashCode();
    public static int syslog_dstport = "syslog_dstport".hashCode();
    public static int syslog_duration = "syslog_duration".hashCode();
    public static int syslog_bytes = "syslog_bytes".hashCode();
    public static int syslog_srcbytes = "syslog_srcbytes".hashCode();
    public static int syslog_dstbytes = "syslog_dstbytes".hashCode();
    public static int syslog_pkts = "syslog_pkts".hashCode();
    public static int syslog_srcpkts = "syslog_srcpkts".hashCode();
    public static int syslog_dstpkts = "syslog_dstpkts".hashCode();
    public static int syslog_srcint = "syslog_srcint".hashCode();
    public static int syslog_dstint = "syslog_dstint".hashCode();
    public static int syslog_protonum = "syslog_protonum".hashCode();
    public static int syslog_srcip_nat = "syslog_srcip_nat".hashCode();
    public static int syslog_srcipandnatsrcip = "syslog_srcipandnatsrcip".hashCode();
    public static int syslog_dstipandnatdstip = "syslog_dstipandnatdstip".hashCode();
    public static int syslog_dstip_nat = "syslog_dstip_nat".hashCode();
    /**
     * This hashes the string "syslog_srcportandsrcnatport", exactly as it appears in
     * fields_session, not the field's own name.
     */
    public static int syslog_srcportandnatsrcport = "syslog_srcportandsrcnatport".hashCode();
    public static int syslog_dstportandnatdstport = "syslog_dstportanddstnatport".hashCode();
    public static int syslog_srcport_nat = "syslog_srcport_nat".hashCode();
    public static int syslog_dstport_nat = "syslog_dstport_nat".hashCode();
    public static int syslog_session_id = "syslog_session_id".hashCode();

    public static int syslog_appname = "syslog_appname".hashCode();
    public static int syslog_protoname = "syslog_protoname".hashCode();
    public static int syslog_url = "syslog_url".hashCode();
    public static int syslog_eventtype = "syslog_eventtype".hashCode();
    public static int syslog_exittype = "syslog_exittype".hashCode();
    public static int syslog_device = "syslog_device".hashCode();
    public static int syslog_nexthop = "syslog_nexthop".hashCode();
    public static int syslog_srcas = "syslog_srcas".hashCode();
    public static int syslog_dstas = "syslog_dstas".hashCode();
    public static int syslog_fpr = "syslog_fpr".hashCode();
    public static int syslog_srcvlan = "syslog_srcvlan".hashCode();
    public static int syslog_dstvlan = "syslog_dstvlan".hashCode();


    public static CSyslogParserRules allParserRules = new CSyslogParserRules();

    CSyslogParserDefaultRules defaultParserRules;

    CSyslogDeviceParsers deviceParsers = new CSyslogDeviceParsers();

    /**
     * 1000 * 60 * 60 * 4 = 14,400,000 ms, four hours. A known device can override it through
     * getForensicsWindow(address).
     */
    public long aforensicsWindow = 1000 * 60 * 60 * 4;

    public int maxAllowedSeenIPs = 300000;


    public int syslog_forensics_storage = 10000;
    public boolean syslog_forensics_JSON = false;


    public ConcurrentHashMap<BigInteger, CUserToIP> usersToIP = new ConcurrentHashMap<BigInteger, CUserToIP>();
    public ConcurrentHashMap<String, CUserSeen> allUsers = new ConcurrentHashMap<>();

    /**
     * An existing entry is returned unchanged. Time, source and source text are used only when the
     * entry is created, with first and last seen both set to time.
     */
    public CUserSeen getUserSeen(String user, long time, int source, String sourceTest) {
        if (!allUsers.containsKey(user)) {
            CUserSeen s = new CUserSeen(user, time, time, source, sourceTest);
            allUsers.put(user, s);
            return s;
        } else {
            return allUsers.get(user);
        }
    }

    /**
     * The source address is checked first, so a flow whose source and destination both have
     * mappings is tagged by its source. The SOURCE or DEST result is returned even when the
     * mapping is too old. In that case user and domain are left unset. It returns 0 when neither
     * address is mapped.
     */
    int getSeenUser(CFlowRecord flowRecord) {
        if (usersToIP.containsKey(flowRecord.srcadd)) {
            CUserSeen s = usersToIP.get(flowRecord.srcadd).seenuser;
            if (!s.tooOld(flowRecord.now)) {
                // Both stringArray slots are lowercased here. A mapped user needs a non-null name
                // in slot 0 and a non-null domain in slot 1.
                flowRecord.user = s.stringArray[0].toLowerCase();
                flowRecord.domain = s.stringArray[1].toLowerCase();
            }
            return SEEN_USER_AS_SOURCE;
        } else if (usersToIP.containsKey(flowRecord.dstadd)) {
            CUserSeen s = usersToIP.get(flowRecord.dstadd).seenuser;
            if (!s.tooOld(flowRecord.now)) {
                flowRecord.user = s.stringArray[0].toLowerCase();
                flowRecord.domain = s.stringArray[1].toLowerCase();
            }
            return SEEN_USER_AS_DEST;
        }
        return 0;
    }


    public String getServerName() {
        return ros.serverName;
    }

    public String getTimeFormat() {
        return ROS.timeformat;
    }

    public String getTimezone() {
        return ROS.timezone;
    }

    public boolean getIpOnLogin() {
        return ros.ipOnLogin;
    }

    public String getSyslogServer() {
        return ros.syslogSender.syslogServer;
    }

    public CSyslogSender getsyslogSender() {
        return ros.syslogSender;
    }

    public boolean getMonitorDiskEnabled() {
        return ros.monitorDiskEnabled;
    }

    public boolean getAutoTunePostgresEnabled() {
        return ros.autoTunePostgresEnabled;
    }

    public boolean getDscpSummariesEnabled() {
        return ros.dscpSummariesEnabled;
    }

    public boolean getAllowUnlogged() {
        return ROS.allowUnlogged;
    }

    public String getMonitorDiskDrive() {
        return ROS.monitorDiskDrive;
    }

    public int getMonitorDiskSpace() {
        return ros.monitorDiskSpace;
    }

    public int getDeviceDiskSpace() {
        return ros.deviceDiskSpace;
    }

    /**
     * The key is the server address from getIpAddressH, an underscore and the port. The value
     * holds the total client count and the number of monitored-server entries that share the key.
     * For example, two devices watching the same server on port 443 with 3 and 5 clients give [8,
     * 2].
     */
    public HashMap<String,Integer[]> getFPRServers() {
        HashMap<String,Integer[]> h = new HashMap<String,Integer[]>();
        devices.values().forEach((dev)-> {

            dev.getMonitoredServers().values().forEach((s)-> {
                s.getPorts().values().forEach((p)->{
                    String key = s.getIpAddressH() + "_" + p.port;
                    if (!h.containsKey(key))
                        h.put(key, new Integer[]{p.clients.size(), 1});
                    else
                    {
                        Integer[] i = h.get(key);
                        i[0] += p.clients.size();
                        i[1]++;
                    }
                });

            });
        });
        return h;
    }

    public int getDeviceDiskSpaceDuration() {
        return ros.deviceDiskSpaceDuration;
    }

    public int getDeviceDiskSpaceDurationMax() {
        return ros.deviceDiskSpaceDurationMax;
    }

    public int getIpDiskSpaceDuration() {
        return ros.ipDiskSpaceDuration;
    }

    public boolean addUserToIP(CDevice device, BigInteger ip, String user, String domain, long time, int source, String sourceText) {
        return addUserToIP(device, ip, user, domain, time, true, source, sourceText);
    }
    public void printUsersToIP(){
        usersToIP.forEach((ip, userToIP) -> {
            System.out.println("IP: " + CROSUtils.inet_btoa(ip) + " User: " + userToIP.seenuser.user + " Time: " + userToIP.seentime + " Source: " + userToIP.source + " SourceText: " + userToIP.sourceText);
        });
    }
    /**
     * Each call with a non-negative source counts toward userRate, even when the user is then
     * rejected. A null user or domain, or an empty user, stores nothing and returns false. The map
     * key is user + "___" + domain. The method returns true for a new IP, for an IP whose user
     * changed, or when the stored savetime is over two hours old. Otherwise it returns false.
     */
    public boolean addUserToIP(CDevice device, BigInteger ip, String user, String domain, long time, boolean updateSeentime, int source, String sourceText) {
        if (source > -1)
            ros.customerData.userRate++;
        if (user != null && domain != null && !user.isEmpty()) {
            String key = user + "___" + domain;
            CUserSeen seenuser = getUserSeen(key, time,source,sourceText);
            seenuser.update(time, ip);
            if (!usersToIP.containsKey(ip)) {
                CUserToIP cutoip= usersToIP.put(ip, new CUserToIP(seenuser, time, source, sourceText));
                return true;
            }
            else if (!usersToIP.get(ip).seenuser.user.equals(key)) {
                // This runs before the entry is replaced, while the map still holds the previous
                // user for this IP. The device must be non-null on this path, because its ip is
                // read here.
                saveUserARP(device.ip, ip, user, domain, key, time);
                usersToIP.put(ip, new CUserToIP(seenuser, time, source, sourceText));
                return true;
            } else {

                // With updateSeentime false, a repeated mapping leaves seentime unchanged, but the
                // two-hour savetime check still applies.
                if (updateSeentime)
                    usersToIP.get(ip).seentime = time;

                // 1000 * 60 * 60 * 2 = 7,200,000 ms, two hours. savetime moves forward only here,
                // so an unchanged mapping returns true at most once per two hours of record time.
                if (usersToIP.get(ip).savetime < time - 1000 * 60 * 60 * 2) {
                    usersToIP.get(ip).savetime = time;
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * An IP with no mapping is left as is.
     */
    public void removeFromUserToIP(BigInteger ip)
    {
        if (usersToIP.containsKey(ip))
            usersToIP.remove(ip);
    }

    /**
     * Removes only mappings whose source equals SEEN_USER_AS_SOURCE or SEEN_USER_AS_DEST. Mappings
     * with any other source value are kept. The warning is logged only when at least one mapping
     * was removed.
     */
    public void clearSyslogUserMappings() {
        AtomicInteger removedCount = new AtomicInteger();
        usersToIP.entrySet().removeIf(e -> {
            int src = e.getValue().source;
            if (src == SEEN_USER_AS_SOURCE || src == SEEN_USER_AS_DEST) {
                removedCount.incrementAndGet();
                return true;
            }
            return false;
        });
        if (removedCount.get() > 0) {
            log.warn("Advanced RTU license is disabled or expired: cleared " + removedCount.get() + " syslog-sourced user-to-IP mapping(s) from memory. These mappings will no longer be used to enrich flow records sent to Apex. Flow-sourced mappings are unaffected.");
        }
    }

    public String getProxyUser() {
        return ros.proxyUser;
    }

    public int getProxyPort() {
        return ros.proxyPort;
    }

    public String getProxyServer() {
        return ros.proxyServer;
    }

    public String getProxyPassword() {
        return ros.proxyPassword;
    }

    public long getForensicsWindow() {
        return aforensicsWindow;
    }

    public int getMaxAllowedSeenIPs() {
        return maxAllowedSeenIPs;
    }


    public static final Vector<CMail> mailQueue = new Vector(10);


    /**
     * The device's own window applies only when the address is a known device. Any other address
     * gets aforensicsWindow.
     */
    public long getForensicsWindow(BigInteger address) {
        if (devices.containsKey(address))
            return devices.get(address).getDeviceForensicsWindow();
        else
            return aforensicsWindow;
    }


    public ConcurrentHashMap<Long, CServerSubnets> serverSubnets = new ConcurrentHashMap<>();

    public ConcurrentHashMap<Long, CServerSubnets> getServerSubnets() {
        return serverSubnets;
    }


    public ConcurrentHashMap<BigInteger, CIPAddress> getAllIPs() {
        return allIPs;
    }

    /**
     * For each device IP, counts how many known IP addresses list that device among their seen
     * devices.
     */
    public HashMap getDevicesIPs() {
        HashMap<BigInteger, Long> h = new HashMap<>();
        for (CIPAddress thisip : allIPs.values()) {
            for (CIPAddress.CIPSeenEntry thisentry : thisip.seenDevices.values()) {
                if (h.containsKey(thisentry.deviceip))
                    h.put(thisentry.deviceip, h.get(thisentry.deviceip) + 1);
                else
                    h.put(thisentry.deviceip, 1L);
            }
        }

        return h;
    }


    public ConcurrentHashMap<Integer, String> cosNames = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, String> dscpNames = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, String> precedenceNames = new ConcurrentHashMap<>();

    public ConcurrentHashMap<Integer, String> getCosNames() {
        return cosNames;
    }

    public ConcurrentHashMap<Integer, String> getDscpNames() {
        return dscpNames;
    }

    /**
     * Type 2 selects precedence names, type 1 DSCP names, and any other type CoS names. An unknown
     * value falls back to the number and its 8-bit pattern. Only the precedence and DSCP fallbacks
     * carry the "Unknown:" prefix.
     */
    public String getCOS(int value, int type)
    {
        if (type == 2)
            return precedenceNames.getOrDefault(value, "Unknown:" + value + " " + getIntBits(value));
        else if (type == 1)
            return dscpNames.getOrDefault(value, "Unknown:" + value + " " + getIntBits(value));
        else
            return cosNames.getOrDefault(value, value + " " + getIntBits(value));

    }

    /**
     * Renders the low 8 bits, most significant first. For example, 46 gives "00101110". Higher
     * bits are dropped, so 256 gives "00000000".
     */
    public static String getIntBits(int value)
    {
        StringBuilder ret = new StringBuilder();
        for (int i = 7; i >= 0; i--)
            if ((value & (1 << i)) != 0)
                ret.append("1");
            else
                ret.append("0");
        return ret.toString();
    }

    public HashMap tempStorage;
    public ConcurrentHashMap<String, CHistogram> histograms;
    public ConcurrentHashMap<BigInteger, CDevice> devices;
    public int customerid;
    public ConcurrentHashMap<Long, CMACAddress> allMACs;
    public ConcurrentHashMap<BigInteger, CIPAddress> allIPs;
    public ConcurrentHashMap<BigInteger, CCAM> allcams;


    long windowOldestSeen;

    public int getAllowedSeenIPs() {
        return maxAllowedSeenIPs;
    }
}
