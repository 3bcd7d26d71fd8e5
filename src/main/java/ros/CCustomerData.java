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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import ros.Applications.CStandardApplications;
import ros.eventRunners.CEventRunnerManager;
import ros.profiler.CProfileBase;
import java.util.logging.Level;
import ros.kinetica.CKineticaTarget;
import ros.reports.CReportDefinition;
import ros.viavi.CKafkaTarget;
import java.util.Arrays;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import ros.servers.CNetflowV9_2;
import ros.servers.CServiceNetflow;
import ros.servers.CServiceNetflowTCP;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import org.snmp4j.smi.OID;
import ros.profiler.CProfileMatcherAdd;
import ros.profiler.CProfileMatcherAddDst;
import ros.profiler.CProfileMatcherAddSrc;
import ros.profiler.CProfileMatcherAnd;
import ros.profiler.CProfileMatcherAppID;
import ros.profiler.CProfileMatcherDevice;
import ros.profiler.CProfileMatcherMAC;
import ros.profiler.CProfileMatcherMACDst;
import ros.profiler.CProfileMatcherMACSrc;
import ros.profiler.CProfileMatcherPort;
import ros.profiler.CProfileMatcherPortDst;
import ros.profiler.CProfileMatcherPortSrc;
import ros.profiler.CProfileMatcherProtocol;
import ros.profiler.CProfileMatcherSubObjectAND;
import ros.profiler.CProfileMatcherSubObjectOR;
import ros.profiler.CProfileMatcherTG;
import ros.profiler.CProfileMatcherTGDst;
import ros.profiler.CProfileMatcherTGSrc;
import ros.profiler.CProfileMatcherTOS;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Comparator;
import ros.servers.CNetflow;
import ros.servers.CNetflowIPFIX;
import ros.servers.CNetflowV1;
import ros.servers.CNetflowV2;
import ros.servers.CNetflowV5;
import ros.servers.CNetflowV7;
import ros.servers.CSFlowV5;

public class CCustomerData {


    private static final Logger log = Logger.getLogger("CCustomerData");


    /**
     * Static, so every instance shares the ROS handed to the most recently run constructor; ros_2
     * further down is set to the same object at the same moment.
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

    /**
     * Number of flow source types. flowsPerSecondAllByType sums the per-device
     * lastFlowCountBySource arrays over indexes 0 to 3 using a literal 4 that equals this value,
     * so the two must change together.
     */
    public static final int flowTypes = 4;

    /**
     * Maximum number of FPR clients, 400 by default; the fprClients setting replaces it in
     * setValues and getAllowedFPRClients exposes it.
     */
    int allowedFPRClients = 400;

    /**
     * Incremented for each mail passed to send by testMailSettings and sendMail, for each queue
     * entry processMail handles, and for each alert systemAlert queues. It therefore counts mails
     * handled, including those drained while mail is disabled, rather than confirmed deliveries.
     */
    public long sentMails;

    public long getSentMails() {
        return sentMails;
    }

    public ROS getRos() {
        return ros;
    }

    /**
     * Sixty-slot ring buffer of per-slot user counts, filled by updateUserFlowRates. userRate
     * counts addUserToIP calls with a source above -1 since the last slot was closed, userRatesPos
     * is the slot being filled, and userRatesWrapped turns true once all sixty slots have held
     * data. All four fields are static, so every customer instance shares the one buffer.
     */
    public static boolean userRatesWrapped = false;
    public static int[] userRates = new int[60];
    public static int userRate = 0;
    public static int userRatesPos = 0;

    /**
     * Averages the filled slots and rounds up. Once the buffer has wrapped, all sixty slots count.
     * Before that, only slots 0 to userRatesPos-1 count. With userRatesPos 3 and slots holding 10,
     * 20 and 31, the total of 61 gives 61/3 = 20.33, returned as 21. With no slot filled yet it
     * returns 0 rather than dividing by zero.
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

    /**
     * getSeenUser returns one of these values to say which end of a flow matched usersToIP.
     * clearSyslogUserMappings drops the mappings whose CUserToIP.source holds either value.
     */
    public static final int SEEN_USER_AS_SOURCE = 1;
    public static final int SEEN_USER_AS_DEST = 2;

    /**
     * Adds one userToIP result when the numeric address is a key of usersToIP; thisUser is not
     * consulted.
     */
    void userSearchIP(CUser thisUser, BigInteger search, JSONArray v) {
        if (usersToIP.containsKey(search)) {
            v.put(new JSONObject().put("type", "userToIP").put("search", search).put("user", usersToIP.get(search).toJSON()));
        }
    }

    /**
     * Interface groups by id. The constructor reassigns this map, puts group 1 "All Interfaces"
     * into it and then loads the stored groups from interfacefilters.
     */
    public ConcurrentHashMap<Integer, CInterfaceList> interfaceLists = new ConcurrentHashMap<>();

    /**
     * Maps flow object ids from an imported configuration to the ids assigned to them here.
     * importConfigurationForFlowObjects fills it, and the later defined-application and profile
     * imports translate their references through it, so those imports depend on the flow object
     * import having run first in this same instance.
     */
    private Map<Integer, Integer> flowIDMap;
    /**
     * Same role for syslog parser ids: importConfigurationForSyslogParsers fills it and
     * importConfigurationForSyslogParsersDefault translates the default-rule ids through it.
     */
    private Map<Integer, Integer> idMap;

    public CDatabaseManager getDatabaseManager() {
        return ros.databaseManager;
    }

    public CDeviceManager getDeviceManager() {
        return ros.deviceManager;
    }


    /**
     * Scans every seen user and every user-to-IP mapping and appends a JSON result for each one
     * whose first name field, lowercased, contains search. Seen users also match when their own
     * search method accepts the text. Users with a null stringArray are skipped. search is
     * compared as given against lowercased names, so a caller wanting case-insensitive matches
     * passes it in lower case.
     */
    public void userSearch(CUser thisUser, String search, JSONArray v) {
        for (Map.Entry<String, CUserSeen> i2 : allUsers.entrySet()) {
            CUserSeen u = i2.getValue();
            if (u.stringArray != null)
                if (u.stringArray[0].toLowerCase().contains(search) || u.search(search, false)) {

                    v.put(new JSONObject().put("type", "user").put("search", search).put("user", u.toJSON(this)));

                }
        }
        // Mappings are reported separately from the user list above, so one user can produce both
        // a user result and a userToIP result.
        for (Map.Entry<BigInteger, CUserToIP> i3 : usersToIP.entrySet()) {
            CUserToIP u = i3.getValue();
            if (u.seenuser != null && u.seenuser.stringArray[0].toLowerCase().contains(search)) {
                v.put(new JSONObject().put("type", "userToIP").put("search", search).put("user", u.toJSON()));

            }
        }

    }

    /**
     * Queries arps for rows inside the time window whose user id or domain contains search,
     * ignoring case. Rows are grouped per device, ip, mac, user, domain and ifindex, keeping the
     * earliest firstseen and the latest lastseen of each group.
     */
    public void userSearchARP(CUser thisUser, String search, JSONArray v, CTimeWindow tw) {
        // The window bounds are written into the SQL text as numbers. The search text is bound as
        // two LIKE parameters wrapped in % on both sides, so a search for Bob binds %bob% to both
        // the user id and the domain test.
        StringBuilder wb = new StringBuilder("where");
        wb = wb.append(" firstseen>=" + tw.getSearchStartime());
        wb = wb.append(" and lastseen<=" + tw.endtime);
        Vector ress = ros.databaseManager.getVectorFromDBprepared("select device,ip,mac,userid,domain,ifindex,min(firstseen),max(lastseen) from arps " + wb + " and (LOWER(userid) like ? or LOWER(domain) like ?) group by device,ip,mac,userid,domain,ifindex",
                new Object[]{"%" + search.toLowerCase() + "%", "%" + search.toLowerCase() + "%"});

        // Columns follow the select list: 0 device, 1 ip, 2 mac, 3 userid, 4 domain, 5 ifindex, 6
        // min(firstseen) and 7 max(lastseen).
        for (int i2 = 0; i2 < ress.size(); i2++) {
            Object[] o = (Object[]) ress.elementAt(i2);
            BigInteger ip = ((BigDecimal) o[1]).toBigInteger();
            BigInteger deviceip = ((BigDecimal) o[0]).toBigInteger();
            // This userToIP object is appended only when the row's ip is zero. A non-zero ip
            // replaces it with the fuller arp object built below.
            JSONObject jso = new JSONObject();
            jso.put("ip", CROSUtils.inet_btoa(ip));

            jso.put("firstseen", ((Long) o[6]).longValue());
            jso.put("lastseen", ((Long) o[7]).longValue());
            jso.put("name", (String) o[3]);
            jso.put("domain", (String) o[4]);
            jso.put("type", "userToIP");

            if (!ip.equals(BigInteger.ZERO)) {
                jso = new JSONObject().put("type", "arp").put("search", search);
                jso.put("ip", CROSUtils.inet_btoa(ip));
                jso.put("l3mac", CROSUtils.longToMac(((Long) o[2]).longValue()));

                // User and domain are added to the arp result only when the row carries a
                // non-empty user id.
                if ((String) o[3] != null && ((String) o[3]).length() > 0) {
                    jso.put("user", (String) o[3]);
                    jso.put("domain", (String) o[4]);
                }
                jso.put("l3macvendor", CROSUtils.getMacVendor(((Long) o[2]).longValue()));
                // Device details are added only for a non-zero device address. A known device
                // contributes its short JSON, plus its interface JSON when the ifindex is known or
                // a bare ifindex object otherwise. An unknown device is shown by its address text
                // and the bare ifindex.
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
    /**
     * Code-to-text tables for firewall exit and event codes. The constructor seeds fixed entries,
     * loadFWHash adds this customer's stored rows, and addFWExit and addFWEvent add new texts
     * keyed by their String hash.
     */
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
     * Field keys a user-type syslog pattern can fill. fields_user_display holds the label for each
     * key at the same position, so both arrays must stay the same length and order.
     */
    public static String[] fields_user = {"syslog_ip", "syslog_user", "syslog_userdomain", "syslog_device", "syslog_ipnat"};

    public static String[] fields_user_display = {"IP", "User", "Domain", "Device", "IP NAT"};

    /**
     * Field keys for session-type patterns, paired by position with fields_session_display.
     * syslogSavePattern picks between this list and fields_user by the matcher's type.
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
     * Drops every usersToIP entry whose tooOld(start) is true and logs how many went. When a
     * license object exists but lacks the advanced entitlement, the mappings with source 1 or 2
     * are also cleared through clearSyslogUserMappings.
     */
    void cleanOldData(long start) {
        //clear old users

        int count = 0;
        // The second map step removes each stale key while the stream walks the ConcurrentHashMap,
        // whose iterators allow concurrent removal. Each removed entry is then mapped to 1, and
        // reduce sums these onto the starting count of 0.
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
     * Precomputed String.hashCode values of the field keys, so parsers can compare an int rather
     * than a string. Each value depends only on the text being hashed, which must stay identical
     * to the matching key in fields_user or fields_session.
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
     * The field name and the hashed text differ here: the hash is taken of
     * syslog_srcportandsrcnatport, the spelling used in fields_session.
     */
    public static int syslog_srcportandnatsrcport = "syslog_srcportandsrcnatport".hashCode();
    /**
     * Likewise this field hashes syslog_dstportanddstnatport, the spelling in fields_session, not
     * its own name.
     */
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


    /**
     * Every syslog pattern loaded, held statically so all instances share it. defaultParserRules,
     * by contrast, belongs to one instance and holds only the chosen, ranked subset.
     */
    public static CSyslogParserRules allParserRules = new CSyslogParserRules();

    /**
     * Built by loadAllParserRules late in the constructor; null until then.
     */
    CSyslogParserDefaultRules defaultParserRules;

    CSyslogDeviceParsers deviceParsers = new CSyslogDeviceParsers();

    /**
     * Default forensics window in milliseconds: 1000*60*60*4 = 14,400,000, four hours. The
     * forensicsWindow setting replaces it, and getForensicsWindow(address) falls back to it for
     * addresses that are not known devices.
     */
    public long aforensicsWindow = 1000 * 60 * 60 * 4;

    /**
     * Soft cap on allIPs. checkCleanIPs trims the map when it grows past this value, and raises
     * the cap by 10% when trimming would need an age window shorter than minAllowedIPSWindow. The
     * maxAllowedSeenIPs setting overrides it.
     */
    public int maxAllowedSeenIPs = 300000;


    /**
     * Buffer size passed to a new syslog forensics target. An empty syslog_forensics_storage
     * setting becomes 1000.
     */
    public int syslog_forensics_storage = 10000;
    /**
     * Passed to the same target to choose JSON output; set from the syslog_forensics_JSON setting,
     * true only for the text true in any case.
     */
    public boolean syslog_forensics_JSON = false;


    /**
     * Current user for each address, keyed by the numeric address. Values point at the shared
     * CUserSeen objects held in allUsers.
     */
    public ConcurrentHashMap<BigInteger, CUserToIP> usersToIP = new ConcurrentHashMap<BigInteger, CUserToIP>();
    /**
     * Every user seen, keyed as user + "___" + domain, for example alice___corp. The user
     * attribute methods build their keys the same way.
     */
    public ConcurrentHashMap<String, CUserSeen> allUsers = new ConcurrentHashMap<>();

    /**
     * Returns the CUserSeen for key, creating and storing one whose first and last seen times are
     * both time when the key is absent. source and sourceTest are used only when a new entry is
     * made; an existing entry is returned unchanged.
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
     * Looks up the flow's source address first and its destination only when the source has no
     * mapping. When the mapped user is not tooOld at the flow's time, the lowercased user and
     * domain from stringArray[0] and [1] are written into the record. The return says which end
     * matched, 1 or 2, even when the user was too old to copy, and 0 when neither end is mapped.
     */
    int getSeenUser(CFlowRecord flowRecord) {
        if (usersToIP.containsKey(flowRecord.srcadd)) {
            CUserSeen s = usersToIP.get(flowRecord.srcadd).seenuser;
            if (!s.tooOld(flowRecord.now)) {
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

    /**
     * Convenience form that always refreshes the seen time of an unchanged mapping.
     */
    public boolean addUserToIP(CDevice device, BigInteger ip, String user, String domain, long time, int source, String sourceText) {
        return addUserToIP(device, ip, user, domain, time, true, source, sourceText);
    }
    /**
     * Writes each mapping to standard output rather than the log, one line per address.
     */
    public void printUsersToIP(){
        usersToIP.forEach((ip, userToIP) -> {
            System.out.println("IP: " + CROSUtils.inet_btoa(ip) + " User: " + userToIP.seenuser.user + " Time: " + userToIP.seentime + " Source: " + userToIP.source + " SourceText: " + userToIP.sourceText);
        });
    }
    /**
     * Records that user at domain holds ip, returning true when the caller should treat the
     * mapping as new or due to be saved again. Nothing happens, and false is returned, for a null
     * user or domain or an empty user name.
     */
    public boolean addUserToIP(CDevice device, BigInteger ip, String user, String domain, long time, boolean updateSeentime, int source, String sourceText) {
        // Only calls with a non-negative source count toward the user rate; mappings restored from
        // the database use -1 and are not counted.
        if (source > -1)
            ros.customerData.userRate++;
        if (user != null && domain != null && !user.isEmpty()) {
            // The key joins user and domain with three underscores, the same format allUsers and
            // the user attribute methods use.
            String key = user + "___" + domain;
            CUserSeen seenuser = getUserSeen(key, time,source,sourceText);
            // seenuser.update runs for every accepted call, whichever branch follows.
            seenuser.update(time, ip);
            // No mapping for this address yet: store one and report true.
            if (!usersToIP.containsKey(ip)) {
                CUserToIP cutoip= usersToIP.put(ip, new CUserToIP(seenuser, time, source, sourceText));
                return true;
            }
            else if (!usersToIP.get(ip).seenuser.user.equals(key)) {
                saveUserARP(device.ip, ip, user, domain, key, time);
                usersToIP.put(ip, new CUserToIP(seenuser, time, source, sourceText));
                return true;
            } else {

                // Same user again: optionally refresh seentime, and report true only when savetime
                // is more than 1000*60*60*2 = 7,200,000 ms older than time, moving savetime
                // forward. A repeat at savetime plus one hour returns false; one at savetime plus
                // three hours returns true and resets the clock.
                if (updateSeentime)
                    usersToIP.get(ip).seentime = time;

                if (usersToIP.get(ip).savetime < time - 1000 * 60 * 60 * 2) {
                    usersToIP.get(ip).savetime = time;
                    return true;
                }
            }

        }
        return false;
    }

    public void removeFromUserToIP(BigInteger ip)
    {
        if (usersToIP.containsKey(ip))
            usersToIP.remove(ip);
    }

    /**
     * Removes every mapping whose source is SEEN_USER_AS_SOURCE or SEEN_USER_AS_DEST; any other
     * source, including -1 for restored rows, stays. removeIf on the entry set removes from the
     * backing map directly, and the AtomicInteger lets the lambda update a count it could not
     * reassign.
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
        // Logs only when something was removed, so repeated calls under the same license state
        // stay quiet.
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


    /**
     * Static queue of mails waiting for processMail; addmail and systemAlert append at the tail
     * and processMail sends from the head.
     */
    public static final Vector<CMail> mailQueue = new Vector(10);


    /**
     * Uses the device's own window when address is a known device, otherwise the customer default
     * in aforensicsWindow.
     */
    public long getForensicsWindow(BigInteger address) {
        if (devices.containsKey(address))
            return devices.get(address).getDeviceForensicsWindow();
        else
            return aforensicsWindow;
    }


    /**
     * Server subnet definitions keyed by id; getServerSubnet returns the first one that matches an
     * address and port.
     */
    public ConcurrentHashMap<Long, CServerSubnets> serverSubnets = new ConcurrentHashMap<>();

    public ConcurrentHashMap<Long, CServerSubnets> getServerSubnets() {
        return serverSubnets;
    }


    public ConcurrentHashMap<BigInteger, CIPAddress> getAllIPs() {
        return allIPs;
    }

    /**
     * Counts, for each device address, how many known IP addresses list that device among their
     * seenDevices entries. An address seen through two devices adds one to each device's count.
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


    /**
     * Display names for class-of-service, DSCP and IP precedence values. The constructor fills
     * dscpNames and precedenceNames, and dscp_ settings can add or rename DSCP entries.
     */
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
     * Type 2 looks up precedence names, type 1 DSCP names and any other type CoS names. Unknown
     * precedence and DSCP values come back as Unknown:, the value and its eight-bit pattern, so
     * DSCP 46 gives EF 46 while DSCP 47 gives Unknown:47 00101111. An unknown CoS value gets the
     * same text without the Unknown: prefix.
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
     * Renders the low eight bits of value, most significant first, testing 128 down to 1. For 46
     * this yields 00101110. Bits above the eighth are never examined, so 300 yields 00101100, the
     * same as 44.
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
    /**
     * Per-customer stores created in the constructor: devices and allIPs are keyed by numeric
     * address, allMACs by the MAC held as a long. allIPs and allcams are presized to
     * maxAllowedSeenIPs, allcams with load factor 0.9.
     */
    public ConcurrentHashMap<BigInteger, CDevice> devices;
    public int customerid;
    public ConcurrentHashMap<Long, CMACAddress> allMACs;
    public ConcurrentHashMap<BigInteger, CIPAddress> allIPs;
    public ConcurrentHashMap<BigInteger, CCAM> allcams;


    /**
     * Set in the constructor to one week before start-up, 1000*60*60*24*7 = 604,800,000 ms
     * earlier.
     */
    long windowOldestSeen;

    public int getAllowedSeenIPs() {
        return maxAllowedSeenIPs;
    }

    /**
     * Lists every known MAC whose vendor name, as CROSUtils.getMacVendor resolves it, equals the
     * vendorName parameter exactly. Without that parameter the method logs a warning and returns
     * an empty list; a parameter present but empty compares against the empty string.
     */
    public List<CMACAddress>  getMACSForVendors(Hashtable params) {
        
        List<CMACAddress> list = new ArrayList<CMACAddress>();
        
        String matcher = null;
        if (params.containsKey("vendorName")) {
            matcher = CROSUtils.getParamValue(params, "vendorName", "");
        }
        if (matcher==null){
            log.warn("No vendorName supplied");
            return list;
        }
        
        for (Long m : allMACs.keySet()) {
            String thismac = CROSUtils.getMacVendor(m);
            
            
            if (matcher.equals(thismac)) {
                list.add(allMACs.get(m));
            }
        }
        
        return list;
        
  
    }
    
    /**
     * Counts known MACs per vendor name and returns the entries sorted largest count first, for
     * example X=120 before Y=7. When vendorName is supplied only that vendor is counted, so the
     * list holds at most one entry.
     */
    public List<Map.Entry<String, Integer>> getMACVendors(Hashtable params) {
        
        String matcher = null;
        if (params.containsKey("vendorName")) {
            matcher = CROSUtils.getParamValue(params, "vendorName", "");
        }
        
        HashMap<String, Integer> h = new HashMap<String, Integer>();
        for (Long m : allMACs.keySet()) {
            String thismac = CROSUtils.getMacVendor(m);
            
            if (matcher != null) {
                if (!matcher.equals(thismac)) {
                    continue;
                }
            }
            if (h.containsKey(thismac)) {
                h.put(thismac, h.get(thismac) + 1);
            } else {
                h.put(thismac, 1);
            }
        }
        List<Map.Entry<String, Integer>> list
                = new ArrayList<Map.Entry<String, Integer>>(h.entrySet());
        Collections.sort(list, (Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) -> (o2.getValue()).compareTo(o1.getValue()));
        return list;
    }

    /**
     * Attribute categories by attribute type and then by category id; categoriesByName holds the
     * same objects keyed by name. Both maps are static and rebuilt by loadCategories. The type
     * numbers match the attributevalues_ table suffixes used in this class: 1 devices, 2
     * interfaces, 4 MACs, 5 IPs and 6 users.
     */
    public static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CAttribCategory>> categories = new ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CAttribCategory>>();
    public static ConcurrentHashMap<Integer, ConcurrentHashMap<String, CAttribCategory>> categoriesByName = new ConcurrentHashMap<Integer, ConcurrentHashMap<String, CAttribCategory>>();
    public CStandardApplications standardApplications;

    /**
     * Only attribute type -1 or 5 searches anything, and then only the IP addresses whose own
     * search accepts searchFor. category is not used, and every other type returns an empty list.
     */
    public ArrayList searchAttribs(int attribtype, int category, String searchFor, boolean exact) {
        log.debug("searchAttribs  search:" + searchFor + " exact:" + exact);
        ArrayList res = new ArrayList();
        if (attribtype == -1 || attribtype == 5) {
            allIPs.forEach((key, value) -> {
                if (value.search(searchFor,exact)) {
                    res.add(value);
                }
            });
        }
        return res;
    }

    /**
     * Converts the text form with macToLong and delegates with loading false, so an unknown MAC is
     * created, announced and queued for saving.
     */
    public CMACAddress getMACAddress(String macAddress) {
        return getMACAddress(CROSUtils.macToLong(macAddress),false);
    }

    /**
     * Looks up only: an unknown address returns null and is never created here.
     */
    public CIPAddress getIPAddress(String address) {
        return allIPs.get(CROSUtils.inet_atob(address));
    }

    /**
     * Returns the stored MAC, creating it when absent. A creation outside loading raises a New MAC
     * trigger when trigger slot 9 is active and queues an allmaclocations_ row whose location
     * fields are 0 and whose last and first seen times are both now. During loading neither
     * happens, since the rows being loaded come from that same table.
     */
    public CMACAddress getMACAddress(long macAddress, boolean loading) {
        if (!allMACs.containsKey(macAddress)) {
            CMACAddress thismac = new CMACAddress(macAddress);
            allMACs.put(macAddress, thismac);
            long now = System.currentTimeMillis();
            if (!loading) {
                if (CEventRunnerManager.hasTrigger[9]) {
                    eventRunnerManager.addTrigger(now, ROS.triggertypesByName.get("New MAC"),
                            new JSONObject().put("time", now).
                                    put("timeH", CROSUtils.getDate(now)).
                                    put("mac", macAddress).put("macAddress", CROSUtils.longToMac(macAddress)));
                }
                
                ros.databaseManager.preparedRunner.addPrepared("insert into allmaclocations_" + customerid + " (customerid,device,devicel2,ifindexl2,lastseenl2,mac,ip,vlan,ifindex,lastseen,firstseen) values (?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{customerid, 0, 0, 0, 0, macAddress, 0, 0, 0, now, now}
                );
            }
            return thismac;
        }
        return allMACs.get(macAddress);
    }

    /**
     * Removes one exact value from an IP's category in memory and deletes the matching
     * attributevalues_5 row. Unknown addresses and values that are not present are ignored without
     * touching the table.
     */
    private void removeIPAttrib(BigInteger ip, CAttribCategory category, String value) {
        if (!allIPs.containsKey(ip)) {
            return;
        }
        CIPAddress thisip = allIPs.get(ip);
        if (thisip.searchExact(category, value)) {
            thisip.removeAttrib(category, value);
            log.debug(customerid + "\t" + category.id + "\t" + value + "\t0" + "\t" + ip);
            ros.databaseManager.executePrepared("delete from attributevalues_5 where customerid=? and key1=? and  attribcategory=? and  attribvalue=?",
                    new Object[]{customerid, ip, category.id, value}
            );

        }
    }

    /**
     * Same as removeIPAttrib for devices and attributevalues_1; unknown devices and absent values
     * are ignored.
     */
    private void removeDeviceAttrib(BigInteger ip, CAttribCategory category, String value) {
        if (!devices.containsKey(ip)) {
            return;
        }
        CDevice thisip = devices.get(ip);
        if (thisip.searchExact(category, value)) {
            thisip.removeAttrib(category, value);
            log.debug(customerid + "\t" + category + "\t" + value + "\t0" + "\t" + ip);
            log.debug("category :" + category.getClass().getName());
            log.debug("ip :" + ip.getClass().getName());
            log.debug("value :" + value.getClass().getName());

            ros.databaseManager.executePrepared("delete from attributevalues_1 where customerid=? and key1=? and  attribcategory=? and  attribvalue=?",
                    new Object[]{customerid, ip, category.id, value}
            );

        }
    }

    /**
     * Same for interfaces: the interface is fetched through getInterface on the known device, and
     * the attributevalues_2 row is keyed by device address and ifindex.
     */
    private void removeInterfaceAttrib(BigInteger ip, int index, CAttribCategory category, String value) {
        if (!devices.containsKey(ip)) {
            return;
        }
        CDevice thisip = devices.get(ip);
        CInterface ifindex = thisip.getInterface(index);
        if (ifindex.searchExact(category, value)) {
            ifindex.removeAttrib(category, value);
            log.debug(customerid + "\t" + category.id + "\t" + value + "\t0" + "\t" + ip + "\t" + index);
            ros.databaseManager.executePrepared("delete from attributevalues_2 where customerid=? and key1=? and key2=? and  attribcategory=? and  attribvalue=?",
                    new Object[]{customerid, ip, index, category.id, value}
            );

        }
    }

    /**
     * Users are found by key1___key2, while the delete matches the two parts as separate columns.
     */
    private void removeUserAttrib(String key1, String key2, CAttribCategory category, String value) {
        if (!allUsers.containsKey(key1 + "___" + key2)) {
            return;
        }
        CUserSeen seenuser = allUsers.get(key1 + "___" + key2);
        if (seenuser.searchExact(category, value)) {
            seenuser.removeAttrib(category, value);
            log.debug(customerid + "\t" + category.id + "\t" + value + "\t0" + "\t" + key1 + "\t" + key2);
            ros.databaseManager.executePrepared("delete from attributevalues_6 where customerid=? and key1=? and key2=? and  attribcategory=? and  attribvalue=?",
                    new Object[]{customerid, key1, key2, category.id, value}
            );

        }

    }

    /**
     * Unlike the other removals this goes through getMACAddress with loading false, so removing a
     * value from an unknown MAC first creates that MAC and may raise New MAC.
     */
    private void removeAttrib(long mac, CAttribCategory category, String value) {
        CMACAddress thismac = getMACAddress(mac,false);
        if (thismac.searchExact(category, value)) {
            thismac.removeAttrib(category, value);
            log.debug(customerid + "\t" + category.id + "\t" + value + "\t0" + "\t" + mac);
            ros.databaseManager.executePrepared("delete from attributevalues_4 where customerid=? and key1=? and  attribcategory=? and  attribvalue=?",
                    new Object[]{customerid, mac, category.id, value}
            );

        }

    }

    /**
     * Adds value to a MAC's category when not already present; MAC 0 is refused. Every stored row
     * for this category and MAC is deleted first, the value is added in memory with the same
     * delete statement handed along, and a tab-separated row (customer, category id, value, 0,
     * mac) is appended to the buffered attributevalues_4 table. When the buffer refuses the row, a
     * system alert is queued.
     */
    public void addAttrib(long mac, CAttribCategory category, String value) {
        if (mac == 0) {
            log.warn("Can't addAttrib on 0 entry");
            return;
        }
        CMACAddress thismac = getMACAddress(mac,false);
        if (!thismac.searchExact(category, value)) {
            ros.databaseManager.executePrepared("delete from attributevalues_4 where attribcategory=? and key1=?",
                    new Object[]{category.id, mac});

            thismac.addAttrib(category, value, "delete from attributevalues_4 where attribcategory=? and key1=?",
                    new Object[]{category.id, mac},
                    ros
            );
            log.debug(customerid + "\t" + category + "\t" + value + "\t0" + "\t" + mac);
            if (!ros.databaseManager.getSavedTable("attributevalues_4", null, true, 0).myvector.addLimited((customerid + "\t" + category.id + "\t" + value + "\t0" + "\t" + mac + "\n").getBytes())) {
                ROS.customerData.systemAlert("Dropping rows on table attributevalues_4");
            }

        }
    }

    /**
     * Adds without replace.
     */
    public void addIPAttrib(BigInteger ip, CAttribCategory category, String value) {
        addIPAttrib(ip, category, value, false);
    }

    /**
     * Same pattern for IP addresses and attributevalues_5. An unknown address is created here
     * directly, without the New IP trigger that addIPAddress raises, and no delete runs up front;
     * the statement is only handed to the address's addAttrib. Address zero is refused with a
     * warning.
     */
    public void addIPAttrib(BigInteger ip, CAttribCategory category, String value, boolean replace) {
        if (ip.equals(BigInteger.ZERO)) {
            log.warn("Can't addAttrib on 0 entry " + replace);
            return;
        }
        CIPAddress thisip;
        if (!allIPs.containsKey(ip)) {
            thisip = new CIPAddress(ip);
            allIPs.put(ip, thisip);

        } else {
            thisip = allIPs.get(ip);
        }

        if (!thisip.searchExact(category, value)) {
            thisip.addAttrib(category, value, "delete from attributevalues_5 where attribcategory=? and key1=?",
                    new Object[]{category.id, ip},
                    ros
            );
            if (!ros.databaseManager.getSavedTable("attributevalues_5", null, true, 0).myvector.addLimited((customerid + "\t" + category.id + "\t" + value + "\t0" + "\t" + ip + "\n").getBytes())) {
                ROS.customerData.systemAlert("Dropping rows on table attributevalues_5");
            }

        }
    }

    /**
     * Only known devices take attributes; an unknown address is ignored rather than creating a
     * device. Address zero is refused.
     */
    public void addDeviceAttrib(BigInteger ip, CAttribCategory category, String value) {
        if (ip.equals(BigInteger.ZERO)) {
            log.warn("Can't addAttrib on 0 entry");
            return;
        }

        if (devices.containsKey(ip)) {
            CDevice thisip = devices.get(ip);

            if (!thisip.searchExact(category, value)) {
                thisip.addAttrib(category, value, "delete from attributevalues_1 where attribcategory=? and key1=?",
                        new Object[]{category.id, ip},
                        ros
                );

                log.debug(customerid + "\t" + category.id + "\t" + value + "\t0" + "\t" + ip);
                if (!ros.databaseManager.getSavedTable("attributevalues_1", null, true, 0).myvector.addLimited((customerid + "\t" + category.id + "\t" + value + "\t0" + "\t" + ip + "\n").getBytes())) {
                    ROS.customerData.systemAlert("Dropping rows on table attributevalues_1");
                }

            }
        }
    }

    /**
     * Interface rows carry the ifindex as a second key, so the buffered line has one more
     * tab-separated column than the single-key attribute tables.
     */
    public void addInterfaceAttrib(BigInteger ip, int index, CAttribCategory category, String value) {
        if (ip.equals(BigInteger.ZERO)) {
            log.warn("Can't addAttrib on 0 entry");
            return;
        }
        if (devices.containsKey(ip)) {
            CDevice thisip = devices.get(ip);
            CInterface ifindex = thisip.getInterface(index);

            if (!ifindex.searchExact(category, value)) {
                ifindex.addAttrib(category, value, "delete from attributevalues_2 where attribcategory=? and key1=? and key2=?",
                        new Object[]{category.id, ip, index},
                        ros
                );
                log.debug(customerid + "\t" + category.id + "\t" + value + "\t0" + "\t" + ip + "\t" + index);
                if (!ros.databaseManager.getSavedTable("attributevalues_2", null, true, 0).myvector.addLimited((customerid + "\t" + category.id + "\t" + value + "\t0" + "\t" + ip + "\t" + index + "\n").getBytes())) {
                    ROS.customerData.systemAlert("Dropping rows on table attributevalues_2");
                }

            }

        }
    }

    /**
     * Only existing users, keyed key1___key2, take attributes; the buffered row stores the two key
     * parts as separate columns.
     */
    public void addUserAttrib(String key1, String key2, CAttribCategory category, String value) {
        if (allUsers.containsKey(key1 + "___" + key2)) {

            CUserSeen thisip = allUsers.get(key1 + "___" + key2);

            if (!thisip.searchExact(category, value)) {
                thisip.addAttrib(category, value, "delete from attributevalues_6 where attribcategory=? and key1=? and key2=?",
                        new Object[]{category.id, key1, key2},
                        ros
                );
                log.debug(customerid + "\t" + category.id + "\t" + value + "\t0" + "\t" + key1 + "\t" + key2);
                if (!ros.databaseManager.getSavedTable("attributevalues_6", null, true, 0).myvector.addLimited((customerid + "\t" + category.id + "\t" + value + "\t0" + "\t" + key1 + "\t" + key2 + "\n").getBytes())) {
                    ROS.customerData.systemAlert("Dropping rows on table attributevalues_6");
                }

            }
        }
    }

    /**
     * Returns the first subnet whose match accepts the address and port, or null.
     * ConcurrentHashMap iteration order is not defined, so with overlapping subnets which one is
     * returned is not fixed.
     */
    CServerSubnets getServerSubnet(BigInteger add, int port) {

        for (Map.Entry<Long, CServerSubnets> e : serverSubnets.entrySet()) {
            CServerSubnets subnet = e.getValue();
            if (subnet.match(add, port)) {
                return subnet;
            }
        }
        return null;
    }

    public ConcurrentHashMap<Long, CMACAddress> getAllMACs() {
        return allMACs;
    }

    /**
     * Counts known MACs per vendor name using the prefix tables in CROSUtils.macVendorsprefixed,
     * which are keyed by prefix length in hex digits.
     */
    public HashMap<String, Long> getAllMACsGrouped() {
        HashMap<String, Long> newh = new HashMap<String, Long>();
        Enumeration<Long> e = allMACs.keys();
        while (e.hasMoreElements()) {
            boolean found = false;
            long thisMac = e.nextElement();

            Iterator<Integer> it = CROSUtils.macVendorsprefixed.descendingKeySet().iterator();
            // Prefix lengths are tried longest first, and each length that matches adds one, so a
            // MAC listed under two lengths counts toward both names.
            while (it.hasNext()) {
                int iprefixLength = it.next();
                HashMap<Long, String> h = CROSUtils.macVendorsprefixed.get(iprefixLength);
                // value is 16^(12 - prefix length), and subtracting mac % value zeroes every hex
                // digit after the prefix. A 6-digit prefix gives 16^6 = 16,777,216, so
                // 00:1A:2B:3C:4D:5E is looked up as 00:1A:2B:00:00:00; a 9-digit prefix uses 16^3
                // = 4096 and keeps three more hex digits.
                long value = (long) Math.pow(16, (12 - iprefixLength));
                if (h.containsKey(thisMac - (thisMac % value))) {
                    found = true;
                    String name = h.get(thisMac - (thisMac % value));
                    if (newh.containsKey(name)) {
                        newh.put(name, newh.get(name) + 1);
                    } else {
                        newh.put(name, (long) 1);
                    }

                }
            }
            if (!found) {
                // unknown vendor: group by the first three bytes of the MAC
                String name = CROSUtils.longToMac(thisMac - (thisMac % (long) Math.pow(16, 6)));
                if (newh.containsKey(name)) {
                    newh.put(name, newh.get(name) + 1);
                } else {
                    newh.put(name, (long) 1);
                }
            }

        }
        return newh;
    }

    public ConcurrentHashMap<BigInteger, CDevice> getDevices() {
        return devices;
    }

    public CStandardApplications getStandardApplications() {
        return standardApplications;
    }

    public Hashtable<String, Hashtable<Integer, String>> getCustomerSettings() {
        return customerSettings;
    }

    public CDNSCache getDnsCache() {
        return dnsCache;
    }
    public Hashtable<String, Hashtable<Integer, String>> customerSettings;
    /**
     * DNS cache built in the constructor from ros; emptyDNSCache clears its entries.
     */
    public CDNSCache dnsCache;
    /**
     * Created and started on its own thread late in the constructor, so it is null while the
     * earlier load steps run.
     */
    public CEventRunnerManager eventRunnerManager;
    /**
     * Two-way map between firewall event texts and the application ids addFWEventToAppid assigns;
     * loadFWHash fills both from fwextcodestoappids.
     */
    public ConcurrentHashMap<String, Integer> fwEventCodesToAppIDs;
    public ConcurrentHashMap<Integer, String> fwEventCodesToAppIDsByID;
    /**
     * Last id handed out by addFWEventToAppid; loadFWHash sets it to the highest stored id so new
     * ids continue after it.
     */
    AtomicInteger FWEventToAppid;
    /**
     * Mail settings applied by setValues from the mail* keys; mailPort starts at 25.
     */
    boolean mailEnabled;
    String mailFrom;
    String mailTo;
    boolean mailTLS;
    String mailUser;
    String mailPass;
    String mailServer;
    int mailPort;
    /**
     * Bookkeeping for checkCleanIPs: lastClean is the cut-off it last used, checkCleanIPsDiff the
     * age window it last used, and allowedIPSWindow and minAllowedIPSWindow bound the window.
     */
    public long lastClean;
    public long allowedIPSWindow;
    public long minAllowedIPSWindow;
    long checkCleanIPsDiff;
    /**
     * Ordered list: its order is the rank saved to the profilers table and the order profile()
     * tries them in.
     */
    public Vector<CProfiler> profilers;
    public Vector<CDefinedApplication> definedApplications;
    public Vector<CDefinedServers> definedServers;
    /**
     * Flow objects by id, including composites that reference other objects; compileRules installs
     * a freshly built table as a whole.
     */
    public Hashtable<Integer, CProfileBase> flowObjects;
    /**
     * Named scratch maps handed out by getDataStore.
     */
    public HashMap<String, HashMap> DataStores;
    public CSyslogExceptionManager syslogExceptionManager;
    int syslogpos;

    public AtomicInteger getFWEventToAppid() {
        return FWEventToAppid;
    }

    public ConcurrentHashMap<String, Integer> getFwEventCodesToAppIDs() {
        return fwEventCodesToAppIDs;
    }

    public ConcurrentHashMap<Integer, String> getFwEventCodesToAppIDsByID() {
        return fwEventCodesToAppIDsByID;
    }

    /**
     * Returns the application id for name, assigning the next free one on first sight and queueing
     * an insert into fwextcodestoappids. A name seen before returns its stored id.
     */
    public int addFWEventToAppid(String name) {
        if (!fwEventCodesToAppIDs.containsKey(name)) {
            int a = FWEventToAppid.incrementAndGet();
            // the first id handed out jumps to the start of the customer range
            if (a == 1) {
                // 16,777,216 is 0xFFFFFF + 1, the first value that getApplicationName sends to
                // fwEventCodesToAppIDsByID instead of splitting into protocol and port. With no
                // stored rows the counter starts at 0, so the first call gets 1 and is moved to
                // 16,777,216; the next call gets 16,777,217.
                a = 16777216;
                FWEventToAppid.set(a);
            }
            fwEventCodesToAppIDs.put(name, a);
            fwEventCodesToAppIDsByID.put(a, name);
            ros.databaseManager.preparedRunner.addPrepared("insert into fwextcodestoappids  (id,display) values (?,?)",
                    new Object[]{a, name});
            return a;
        }
        return fwEventCodesToAppIDs.get(name);
    }

    /**
     * Loads this customer's stored event and exit texts, then the text-to-application-id table,
     * which is read without a customer filter.
     */
    private void loadFWHash() {
        log.warn("loadFWHash");
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,display from fwevent where customerid=?",
                new Object[]{customerid});
        for (int i = 0; i < v.size(); i++) {
            Object o[] = (Object[]) v.elementAt(i);
            fwEventCodes.put(((Number) o[0]).intValue(), (String) o[1]);
        }
        log.warn("loadFWHash done " + v.size() + " fwevent");
        v = ros.databaseManager.getVectorFromDBprepared("select id,display from fwextcode where customerid=?",
                new Object[]{customerid});
        for (int i = 0; i < v.size(); i++) {
            Object o[] = (Object[]) v.elementAt(i);
            fwExitCodes.put(((Number) o[0]).intValue(), (String) o[1]);
        }
        log.warn("loadFWHash done " + v.size() + " fwevent");

        // Rows with ids below 0 or above 33,554,431 are deleted before loading, so only ids from 0
        // to 33,554,431 are read back.
        ros.databaseManager.executePrepared("delete from fwextcodestoappids where id<0 or id > ?",
                new Object[]{33554431});

        // Reading in ascending id order leaves FWEventToAppid at the highest stored id, so
        // addFWEventToAppid carries on after it: with ids up to 16,777,300 stored, the next new
        // text gets 16,777,301.
        v = ros.databaseManager.getVectorFromDBprepared("select id,display from fwextcodestoappids order by id asc", null);
        for (int i = 0; i < v.size(); i++) {
            Object o[] = (Object[]) v.elementAt(i);

            fwEventCodesToAppIDs.put((String) o[1], ((Number) o[0]).intValue());
            fwEventCodesToAppIDsByID.put(((Number) o[0]).intValue(), (String) o[1]);
            FWEventToAppid.set(((Number) o[0]).intValue());
        }
        // None maps to 0 after loading, whatever the table held under that name.
        fwEventCodesToAppIDs.put("None", 0);
        log.warn("loadFWHash done " + v.size() + " fwextcodestoappids");

    }

    /**
     * Reverse lookup by linear scan; returns -1 when no code has that text.
     */
    public int getFwEventCodes(String string) {
        for (Map.Entry<Integer, String> e : fwEventCodes.entrySet()) {
            if (e.getValue().equals(string)) {
                return e.getKey();
            }
        }
        return -1;
    }

    public ConcurrentHashMap<String, String> getEventGlobals() {
        return CEventRunnerManager.eventGlobals;
    }

    /**
     * Returns the stored global, first storing adefault both in memory and in serverparams when
     * the key is absent.
     */
    public String getEventGlobal(String key, String adefault) {
        if (!CEventRunnerManager.eventGlobals.containsKey(key)) {
            setEventGlobal(key, adefault);
        }
        return CEventRunnerManager.eventGlobals.get(key);
    }

    /**
     * Chooses update or insert by whether the key is already in memory, and stores it in
     * serverparams under eventGlobal- plus the key. The in-memory map is written last, after the
     * table.
     */
    public void setEventGlobal(String key, String value) {
        if (CEventRunnerManager.eventGlobals.containsKey(key)) {
            ros.databaseManager.executePrepared("update serverparams set value=? where key=?",
                    new Object[]{value, "eventGlobal-" + key});
        } else {
            ros.databaseManager.executePrepared("insert into serverparams (key,value) values (?,?)",
                    new Object[]{"eventGlobal-" + key, value});

        }
        CEventRunnerManager.eventGlobals.put(key, value);
    }

    /**
     * Deletes the serverparams row and then drops the key from memory.
     */
    public void removeEventGlobal(String key) {

        ros.databaseManager.executePrepared("delete from serverparams where key=?",
                new Object[]{"eventGlobal-" + key});
        CEventRunnerManager.eventGlobals.remove(key);

    }

    /**
     * Reverse lookup by linear scan; returns -1 when no exit code has that text.
     */
    public int getFwExitCodes(String string) {
        for (Map.Entry<Integer, String> e : fwExitCodes.entrySet()) {
            if (e.getValue().equals(string)) {
                return e.getKey();
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return "CCustomerData:" + customerid;
    }
	/**
	 * Last time each system alert text was queued, used by systemAlert to throttle repeats.
	 */
	HashMap<String, Long> alertedTimes;

    /**
     * Builds the whole customer state in a fixed order; each later step reads what earlier steps
     * loaded, so moving a step can leave it reading empty maps.
     */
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
		// allIPs is presized to the cap, so growth up to the cap needs no rehashing.
		allIPs = new ConcurrentHashMap<BigInteger, CIPAddress>(maxAllowedSeenIPs);
		allcams = new ConcurrentHashMap<BigInteger, CCAM>(maxAllowedSeenIPs, 0.9f);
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

        // Both static references are set here, so constructing another customer repoints them for
        // every instance.
        CCustomerData.ros=ros;
        CCustomerData.ros_2=ros;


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

		this.customerid = customerid;

		// loadFWHash needs the code maps created above; stored rows with the same id as a fixed
		// code put above replace that text.
		loadFWHash();	// inspection events
		dnsCache = new CDNSCache(ros);

		// Per-customer tables must exist before anything reads or queues rows for them; the two
		// prepared vectors let later code queue alliplocations and allmaclocations rows by name.
		createTables();
        ros.databaseManager.preparedRunner.createPreparedVector("alliplocations__"+customerid);
        ros.databaseManager.preparedRunner.createPreparedVector("allmaclocations_"+customerid);


		// Settings come first, so values applied through setValues are in place for everything
		// loaded and started afterwards, including the output targets started at the end of
		// loadCustomerSettings.
		loadCustomerSettings();
	    // Categories precede attributes. MACs precede devices, so addIPAddress finds no device
	    // while eventRunnerManager is still null and raises no New IP trigger. Devices precede
	    // attributes, so device and interface rows find their owners.
	    loadCategories();
		loadMACs();
		loadDevices();
		loadSeenUsers();
		loadSeenIPS();
		loadAttributes();

		// Flow objects must be compiled before defined applications load, since each application
		// looks up its flow object by id.
		loadFlowObjects();
        loadDefinedServers();
        loadDefinedApplication();

		standardApplications = new CStandardApplications(this);

		// The event runner is created and started on its own thread before profilers and syslog
		// parsers are loaded.
		eventRunnerManager = new CEventRunnerManager(this);
		eventRunnerManager.init();

		Thread er = new Thread(eventRunnerManager);
		er.setName("eventRunnerManager"+customerid);
		er.start();


		loadProfilers();

		// The exception manager must exist before loadAllParserRules, which hands it to every
		// parser thread it starts.
		syslogExceptionManager = new CSyslogExceptionManager(ros.runningargs.get("resourceLocation"));
		syslogExceptionManager.startPeriodicSave();
		loadAllParserRules();

		// Group 1 is always present; loadInterfaceFilters then adds the stored groups, and a
		// stored row with id 1 would replace it.
		CInterfaceList allil = new CInterfaceList(this, 1, "All Interfaces", new JSONObject(), "script", System.currentTimeMillis());
		interfaceLists.put(allil.id, allil);		// all interfaces is the default interface group.

		loadInterfaceFilters();

		flowIDMap=new HashMap(); // translates from customer flow id into flow id
		idMap=new HashMap();

	}

    public ConcurrentHashMap<Integer, CInterfaceList> getInterfaceLists() {
        return interfaceLists;
    }

    /**
     * Returns the device for add, creating it when absent. synchronized so two threads cannot both
     * create the same address. A creation outside loading is saved, and a New Device event is
     * raised only when more than 600,000 ms, ten minutes, have passed since ROS.startTime.
     */
    synchronized CDevice addDevice(int uniqueid, BigInteger add, boolean loading) {
		if (!devices.containsKey(add)) {
			log.debug("Adding new device uniqueid:" + uniqueid + " add:" + CROSUtils.inet_btoa(add)+ " loading:" + loading);
			CDevice dev = new CDevice(this, uniqueid, add);
			devices.put(add, dev);
			long now = CROSUtils.now();
			if (!loading) {
				if (now -ROS.startTime > 600000L) {
					JSONObject fd = new JSONObject();		// new event. New device was added.
					fd.put("Eventer", CROSUtils.inet_btoa(add));
					fd.put("eventname", "New Device");
					// Under Postgres the event row goes to an events table named after the start
					// of the events window holding now: with a window of 3,600,000 and now at
					// 7,300,000 the suffix is _7200000. The two strings are written before and
					// after the event JSON.
					ROS.customerData.addDNSToEventAndSubmit(
									now, ROS.triggertypesByName.get("New Device"), fd,
										"events"+(ROS.isPostgres ? "_"+(now - now%ROS.eventsWindow) : "")+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)"+
										"", null,
										false,ROS.eventsWindow,
										"0\t"+add+"\t"+now+"\t-201\t0\t"+CROSUtils.inet_btoa(add)+"\tNew Device "+CROSUtils.inet_btoa(add)+"\t1\t",
									"\t"+CROSUtils.inet_btoa(add)+"\t"+CROSUtils.inet_btoa(add)+"\t100\t100\t"+CROSUtils.inet_btoa(add)+"\n");
				}
				dev.save();
			}
			return dev;
		} else return devices.get(add);
	}

	/**
	 * Linear scan by unique id; null when no device matches.
	 */
	public CDevice getDevice(int uniqueid) {
		CDevice device = null;
		Iterator<CDevice> elements = devices.values().iterator();
		while (elements.hasNext()) {
			device = elements.next();
			if (device.uniquedeviceid == uniqueid) return device;
		}
		return null;
	}

	// returns a device - creates it if necessary - with no netflow details
	public CDevice getDevice(BigInteger add, int version) {
		if (! devices.containsKey(add)) {
			// Creation goes through addDevice with loading=false, so the new device is saved
			// and its New Device event raised there.
			CDevice dev = addDevice(CCustomerData.ros.getUniqueDeviceID(customerid, add), add, false);
			return dev;
		} else return devices.get(add);
	}

	/**
	 * Fetches or creates the device, then records version as a netflow version seen at now and
	 * returns what addNetflowVersion returns.
	 */
	CDevice getDevice(BigInteger add, int version, long now) {
		return getDevice(add, version).addNetflowVersion(version, now);
	}



	/**
	 * Rebuilds allMACs from allmaclocations_<customerid>. Rows come in mac order, newest first
	 * within a MAC, and every row is applied in turn to the same CMACAddress.
	 */
	private void loadMACs() {
		Vector v = ros.databaseManager.getVectorFromDBprepared("select device,mac,ip,vlan,ifindex,lastseen,devicel2,ifindexl2,lastseenl2,firstseen from allmaclocations_"+customerid+" where customerid=? order by mac,lastseen desc",new Object[]{customerid});
		long now = System.currentTimeMillis();
		for (int i=0; i<v.size(); i++) {
			Object[] o = (Object[]) v.elementAt(i);
			// loading true avoids New MAC triggers and re-inserting rows that came from this very
			// table.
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
			// The final true marks this sighting as loaded; addArp passes false for live
			// sightings.
			mac.hasBeenSeenOnL3(customerid, mac.lastSeenL3Device, mac.lastSeenip,  mac.lastSeenL3Ifindex, mac.lastSeenL3Time, ros.databaseManager, true);
			allMACs.put(mac.macAddress, mac);
			// A MAC with a known IP also creates or refreshes that IP and links it back to the
			// MAC's last layer-3 sighting.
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
		// Each device row is applied inside its own try, so a malformed row is logged and skipped
		// without stopping the rest.
		Vector v = ros.databaseManager.getVectorFromDBprepared("select uniquedeviceid,device,display,snmpcommunity,snmpversion,snmpretries,snmptimeout,sysdescr,sysobjectid,sysname from devices where customerid=?", new Object[]{customerid});
		for (int i = 0; i < v.size(); i++) {
			try {
				Object[] o = (Object[]) v.elementAt(i);
				CDevice d = addDevice(((Number)o[0]).intValue(), ((BigDecimal)o[1]).toBigInteger(), true);
				if (o[2] != null) d.name = CROSUtils.cleanText((String)o[2]);
				// The SNMP community column holds a JSON object; values of two characters or fewer
				// are left unparsed.
				if (o[3] != null && o[3] != null && ((String)o[3]).length() > 2) d.snmpCommunity = new JSONObject((String)o[3]);
				if (o[7] != null) d.sysDescr = CROSUtils.cleanText((String)o[7]);
				if (o[8] != null) {
					d.sysOID = (String)o[8];
					// A stored sysOID also selects the SNMP probe for the device.
					d.setSNMPProbe();
				}
				if (o[9] != null) d.sysName = CROSUtils.cleanText((String)o[9]);
				// Interfaces load per device, after its SNMP details are set.
				d.loadInterfaces(); // get set up interfaces
			} catch (Exception e) {
                log.warn(e,e.fillInStackTrace());
            }
		}
	}

    /**
     * Restores user-to-IP mappings from arps rows first seen within the last two days,
     * 1000*60*60*24*2 = 172,800,000 ms, ordered so the newest row per user and domain comes first.
     */
    private void loadSeenUsers() {

        Vector v = null;
        log.warn("loadSeenUsers");

        if(ROS.isPostgres){
             // DISTINCT ON keeps the first row of each (userid, domain) group, and ordering by
             // lastseen descending makes that the newest.
             v = ros.databaseManager.getVectorFromDBprepared("select distinct on (userid,domain) userid,domain,lastseen ,ip from arps "
                                + " where firstseen >" + (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 2)) + " and " //2 days
                                + " customerid=? order by userid,domain,lastseen desc", new Object[]{customerid});
        }else{
             v = ros.databaseManager.getVectorFromDBprepared("select distinct (userid,domain) userid,domain,lastseen ,ip from arps "
                                + " where firstseen >" + (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 2)) + " and "+ //2 days
                                " customerid=? order by userid,domain,lastseen desc", new Object[]{customerid});

        }

        for (int i = 0; i < v.size(); i++) {
            Object o[] = (Object[]) v.elementAt(i);
            try {
                if (o[0] != null && o[1] != null) {
                    // Restored users and mappings use source -1 with empty text, so they do not
                    // count toward the user rate and clearSyslogUserMappings leaves them.
                    CUserSeen userseen = getUserSeen(((String) o[0]) + "___" + ((String) o[1]), ((Long) o[2]), -1, "");
                    
                    // A later row for the same address replaces an earlier one, so when two users
                    // share an address the one read last holds it.
                    usersToIP.put(((BigDecimal)o[3]).toBigInteger(), new CUserToIP(userseen, (Long) o[2],- 1,""));
                    userseen.currentIP = ((BigDecimal)o[3]).toBigInteger();
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
    }

    /**
     * Applies every stored setting row through setValues and caches it under its key and row id,
     * then loads user forensics reports, then starts or reconfigures the output targets.
     * addSetting and addSettingSingle call this again after an insert, so all of it reruns each
     * time a new setting is added.
     */
    private void loadCustomerSettings() {
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=?", new Object[]{customerid});
        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            int id = ((Number) o[0]).intValue();
            String key = (String) o[1];
            String node = (String) o[2];

            setValues(key, node);
            Hashtable<Integer, String> ht = getSettingsHash(key);
            ht.put(id, node);

        }
        v = ros.databaseManager.getVectorFromDBprepared("select customerid,name,tablequery,reporttablesortfield,graphquery,graphkeyfield,graphvaluefield,graphtimefield from forensicsreports where customerid=?",
                new Object[]{customerid});

        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            int id = ((Number) o[0]).intValue();
            String name = (String) o[1];
            String tablequery = (String) o[2];
            String reporttablesortfield = (String) o[3];
            String graphquery = (String) o[4];
            String graphkeyfield = (String) o[5];
            String graphvaluefield = (String) o[6];
            String graphtimefield = (String) o[7];

            // An empty key field yields no keys; otherwise keys split on double underscores, so
            // device__ifindex gives device and ifindex.
            String[] graphhk = new String[0];
            if (!graphkeyfield.isEmpty()) {
                graphhk = graphkeyfield.split("__");
            }

            //name, definitionsid, timeinterval, graphtypeid
            log.warn("Start");
            log.warn(ros);
            log.warn(ros.reports);
            log.warn(name);
            log.warn(4);
            log.warn(2);
            log.warn("end");
            // Each stored report is rebuilt as a user report and saved again before it is
            // registered.
            CReportDefinition r = new CReportDefinition(ros.reports, name, new int[]{4}, 1000L, 2);

            r.setGraph(graphquery, graphhk, graphvaluefield, graphtimefield);
            r.setTable(tablequery, reporttablesortfield, true);
            r.userReport = true;
            r.save(customerid);
            ros.reports.addReport(r);
        }

        // Each target reads its own rows from customersettings by key prefix, not the cache built
        // above.
        startKafka();
        startKinetica();
        startZeroMQ();
        startSyslog();

    }
    
    /**
     * Reads zeromq_ settings into the shared ROS fields, noting whether any value changed, then
     * restarts the endpoint when something changed or none is running.
     */
    public void startZeroMQ(){
        
    
         boolean configchange=false;
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=? and key like ('zeromq_%')", new Object[]{customerid});
        log.debug("Loading ZeroMQ:" + v.size());

        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            int id = ((Number) o[0]).intValue();
            String key = (String) o[1];
            String node = (String) o[2];

            if (key.equals("zeromq_topic_name")) {
                if(!ros.ZEROMQ_TOPIC_NAME.equals(node))
                    configchange =true;
                 ros.ZEROMQ_TOPIC_NAME = node;
            } else if (key.equals("zeromq_brokers")) {
               
                
                // Broker values are normalised: empty stays empty, a value with a colon is taken
                // as given, and a bare port is prefixed with *:, so 5556 becomes *:5556 and the
                // comparison uses that prefixed form.
                if(node.isEmpty() )
                    ros.ZEROMQ_BROKERS = node;
                else if(node.contains(":")){
                    if(!ros.ZEROMQ_BROKERS.equals(node))
                        configchange =true;
                    ros.ZEROMQ_BROKERS =node;
                }else{
                    if(!ros.ZEROMQ_BROKERS.equals("*:"+node))
                        configchange =true;
                    ros.ZEROMQ_BROKERS ="*:"+node;
                }
               
            }
            else if (key.equals("zeromq_truststore")) {
                if(!ros.ZEROMQ_TRUSTSTORE.equals(node))
                    configchange =true;
                 ros.ZEROMQ_TRUSTSTORE  =node;
            }
            else if (key.equals("zeromq_truststorepass")) {
                 if(!ros.ZEROMQ_TRUSTSTOREPASS.equals(node))
                        configchange =true;
                 ros.ZEROMQ_TRUSTSTOREPASS   = node;
            }
   
        }
        // An existing endpoint with unchanged settings is left running.
        if(ros.zeromqEndpoint!=null && !configchange)
             log.debug("No Change");
        else {
            if(ros.zeromqEndpoint!=null){
                log.debug("ros.zeromqEndpoint != null");
                // The old endpoint is asked to stop, then polled every 100 ms until running turns
                // false, logging on every tenth poll, about once a second, before the reference is
                // dropped.
                ros.zeromqEndpoint.stop();
                int i=0;
               
                while(ros.zeromqEndpoint.running){
                    if(i++%10 ==0)
                        log.debug("Waiting to stop ros.zeromqEndpoint.running:" + ros.zeromqEndpoint.running+" ros.zeromqEndpoint.running:" + ros.zeromqEndpoint.running+" ros.zeromqEndpoint.keeprunning:" + ros.zeromqEndpoint.keeprunning +" ros.zeromqEndpoint.socket:" + ros.zeromqEndpoint.socket);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        java.util.logging.Logger.getLogger(CCustomerData.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                ros.zeromqEndpoint =null;
            }else{
                 log.debug("ros.zeromqEndpoint == null");
            }
             
            // A new endpoint thread starts only when a broker value is set; an empty value leaves
            // no endpoint.
            if(!ros.ZEROMQ_BROKERS.isEmpty()){
                ros.zeromqEndpoint = new CZeromqEndpoint(ros);
             
               
                ros.zeromqEndpoint.self = new Thread(ros.zeromqEndpoint);
                ros.zeromqEndpoint.self.setName("zeromqEndpoint");
                ros.zeromqEndpoint.self.start();
            }
           
        }
        
        
    }

    /**
     * Copies kafka_ settings into the shared ROS fields and calls CKafkaTarget.configure when at
     * least one row exists and either a value changed or no configuration has been applied yet.
     */
    public void startKafka() {
         boolean configchange=false;
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=? and key like ('kafka_%')", new Object[]{customerid});
        log.debug("Loading kafka:" + v.size());

        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            int id = ((Number) o[0]).intValue();
            String key = (String) o[1];
            String node = (String) o[2];

            if (key.equals("kafka_group_id_config")) {
                if(!ros.KAFKA_GROUP_ID_CONFIG.equals(node))
                    configchange =true;
                 ros.KAFKA_GROUP_ID_CONFIG = node;
            } else if (key.equals("kafka_topic_name")) {
                if(!ros.KAFKA_TOPIC_NAME.equals(node))
                    configchange =true;
                 // Raw flow output is on exactly when the topic name is non-empty.
                 ros.KAFKA_RAWFLOW  =!node.isEmpty();
                 ros.KAFKA_TOPIC_NAME = node;
            } else if (key.equals("kafka_brokers")) {
                if(!ros.KAFKA_BROKERS.equals(node))
                    configchange =true;
                 ros.KAFKA_BROKERS =node;
            }
            else if (key.equals("kafka_truststore")) {
                if(!ros.KAFKA_TRUSTSTORE.equals(node))
                    configchange =true;
                 ros.KAFKA_TRUSTSTORE  =node;
            }
            else if (key.equals("kafka_truststorepass")) {
                if(!ros.KAFKA_TRUSTSTOREPASS.equals(node))
                    configchange =true;
                 ros.KAFKA_TRUSTSTOREPASS   = node;
            }
   
        }
        
        log.warn("CKafka Changed:" + configchange + " configured:" +ros.KAFKA_CONFIGURED );
        if((configchange || !ros.KAFKA_CONFIGURED) && v.size()>0)
            CKafkaTarget.configure();
        
        
    }

    /**
     * Copies the URL and table name settings into ROS and configures the target whenever any row
     * with this prefix exists, changed or not.
     */
    public void startKinetica() {
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=? and key like ('kinetica_%')", new Object[]{customerid});
        log.debug("Loading Kinetica:" + v.size());
        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            int id = ((Number) o[0]).intValue();
            String key = (String) o[1];
            String node = (String) o[2];

            if (key.equals("kinetica_url")) {
                  ros.KINETICA_URL =  node; 
            }
            if (key.equals("kinetica_tablename")) {
                  ros.KINETICA_TABLENAME =  node; 
            }
         
        }
        if(v.size()>0 )
            CKineticaTarget.configure();
    }

    /**
     * Starts, replaces or drops the syslog forensics target from the syslog_forensics_server
     * setting. An empty value drops the reference; an address when none runs starts a target on
     * its own thread; a different address stops the old target and starts a new one; the same
     * address keeps it.
     */
    public void startSyslog() {
        Vector v = ros.databaseManager.getVectorFromDBprepared("select id,key,settings from customersettings where customerid=? and key like ('syslog_forensics_%')", new Object[]{customerid});
        log.debug("Loading syslog_forensics:" + v.size());
        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            int id = ((Number) o[0]).intValue();
            String key = (String) o[1];
            String node = (String) o[2];
            log.debug("Loading syslog_forensics:" + id + " " + key + " " + node);

            if (key.equals("syslog_forensics_server")) {
                if (node.length() == 0) {
                    ros.syslogForensicsServer = null;
                } else {
                    if (ros.syslogForensicsServer == null) {
                        // The storage size and JSON flag come from fields that setValues filled
                        // earlier in loadCustomerSettings.
                        ros.syslogForensicsServer = new CSyslogTargetForensics(node, syslog_forensics_storage, syslog_forensics_JSON);
                        Thread t = new Thread(ros.syslogForensicsServer);
                        t.setName("CSyslogTargetForensics");
                        t.start();
                    } else {
                        if (!ros.syslogForensicsServer.addressString.equals(node)) {
                            ros.syslogForensicsServer.stop();
                            ros.syslogForensicsServer = new CSyslogTargetForensics(node, syslog_forensics_storage, syslog_forensics_JSON);
                            Thread t = new Thread(ros.syslogForensicsServer);
                            t.setName("CSyslogTargetForensics");
                            t.start();
                        }
                    }
                }
            }
            // Stats are cleared after every matching row while a target exists, including one left
            // unchanged.
            if (ros.syslogForensicsServer != null) {
                ros.syslogForensicsServer.clearStats();
            }
            log.debug(" ros.syslogForensicsServer:" + ros.syslogForensicsServer);
        }
        if (v.size() > 0) {
        }
    }

    /**
     * Each stored snmpsettings value is parsed as one JSON object and added in the cached table's
     * order.
     */
    public JSONArray getSNMPCommunities() {
        JSONArray jsa = new JSONArray();
        if (customerSettings.containsKey("snmpsettings")) {
            Hashtable<Integer, String> ht = getSettingsHash("snmpsettings");
            for (Iterator<String> it = ht.values().iterator(); it.hasNext();) {
                String s = it.next();
                jsa.put(new JSONObject(s));
            }
        } else {
            log.debug("no customer snmpsettings");
        }
        return jsa;
    }

    /**
     * Get-or-create: a missing key gets an empty table stored under it, so even a lookup adds the
     * key to customerSettings, which later containsKey checks then see.
     */
    public Hashtable<Integer, String> getSettingsHash(String key) {
        Hashtable<Integer, String> ht = null;
        if (!customerSettings.containsKey(key)) {
            ht = new Hashtable<Integer, String>();
            customerSettings.put(key, ht);
        } else {
            ht = customerSettings.get(key);

        }
        return ht;
    }

    /**
     * Returns the first value in the key's table, or ldefault when the key is absent or its table
     * empty. With several rows the choice follows Hashtable iteration order, so single settings
     * are expected to hold one row.
     */
    public String getSettingSingle(String key, String ldefault) {
        if (customerSettings.containsKey(key)) {
            Hashtable<Integer, String> ht = getSettingsHash(key);
            if (ht.size() > 0) {
                Map.Entry<Integer, String> e = ht.entrySet().iterator().next();
                return e.getValue();
            }
        }
        return ldefault;
    }

    /**
     * When not loading, inserts a new row and reloads every setting so the value is applied and
     * cached under its new id; with loading true nothing happens.
     */
    public void addSetting(String key, String node, boolean loading) {
        if (!loading) {
            ros.databaseManager.executePrepared("insert into customersettings (key,settings,customerid) values (?,?,?)", new Object[]{key, node, customerid});
            loadCustomerSettings();
        }
    }

    /**
     * Updates the one stored row for key when present, or inserts it. An unchanged value is a
     * no-op; a changed one is applied through setValues, cached and updated in the table. A
     * missing key is inserted and all settings reloaded, unless loading is true, in which case
     * nothing is written.
     */
    public void addSettingSingle(String key, String node, boolean loading) {
        boolean updated = false;
        if (customerSettings.containsKey(key)) {
            Hashtable<Integer, String> ht = getSettingsHash(key);
            if (ht.size() > 0) {
                Map.Entry<Integer, String> e = ht.entrySet().iterator().next();
                if (e.getValue().equals(node)) {

                } else {
                    setValues(key, node);
                    ht.put(e.getKey(), node);
                    ros.databaseManager.executePrepared("update customersettings set settings=? where key=? and customerid=?", new Object[]{node, key, customerid});
                }
                updated = true;

            }
        }

        if (!updated) {
            if (!loading) {
                ros.databaseManager.executePrepared("insert into customersettings (key,settings,customerid) values (?,?,?)", new Object[]{key, node, customerid});
                loadCustomerSettings();
            }
        }

    }
	/**
	 * Second static reference to the same ROS as ros; setValues and many later methods go through
	 * it.
	 */
	public static ROS ros_2;

	/**
	 * Applies one setting by key, writing to this customer, static ROS fields, the ros_2 instance
	 * or static fields of other classes. Unknown keys are ignored. A NumberFormatException
	 * anywhere leaves the previous value and is only logged; other exceptions reach the caller.
	 */
	public void setValues(String key, String value) {
		// The value is replaced by Hidden in the log when the key, lowercased, contains pass or
		// the value contains pass.
		log.debug("Setting:" + key + ":" + ((key != null && key.toLowerCase().contains("pass")) || value.indexOf("pass") > -1 ? "Hidden" : value));
		try {
			if(key.equals("forensicsWindow")) {
				aforensicsWindow = Long.parseLong(value);
				
			} else if (key.startsWith("netflowEventStoreType_")){
				// The event type is the text between the first and second underscore, so
				// netflowEventStoreType_flow gives flow, which is then looked up in
				// CNetflowV9_2.eventTypes. Only the text true, in any case, turns storing on.
				String t = key.split("_")[1]; 

				int index = Arrays.asList(CNetflowV9_2.eventTypes).indexOf(t);
				if (index > -1) {
					log.warn("Setting Netflow Event Type Store " + t + " " + value);
					CNetflowV9_2.eventTypesStore[index] = value.toLowerCase().equals("true");
				} else {
					log.warn("No such Netflow Event Type Store " + key + " " + t);
				}
					
			} else if (key.startsWith("netflowEventScriptType_")){
				// Same parsing for the per-type script flag in CNetflowV9_2.eventTypesScript.
				String t = key.split("_")[1]; 

				int index = Arrays.asList(CNetflowV9_2.eventTypes).indexOf(t);
				if (index > -1) {
					log.warn("Setting Netflow Event Type Script " + t + " " + value);
					CNetflowV9_2.eventTypesScript[index] = value.toLowerCase().equals("true");
				} else {
					log.warn("No such Netflow Event Type Script " + key + " " + t);
				}
			
			} else if (key.equals("maxAllowedSeenIPs")) {
				maxAllowedSeenIPs = Integer.parseInt(value);

			} else if (key.equals("traceWithApexAllowed")) {
				ROS.APEX_GIGASTOR_TRACE_ALLOWED = value;

			} else if (key.equals("syslog_forensics_storage")) {
				// Empty values fall back to 1000 here. Numeric keys below that have no fallback
				// throw on an empty string and keep their previous value.
				if (value.equals("")) {
					value = "1000";
				}
				syslog_forensics_storage = Integer.parseInt(value);
				
			} else if (key.equals("syslog_forensics_JSON")) {
				syslog_forensics_JSON = value.toLowerCase().equals("true");
			
				/**
				 * Update dscp Names
				 */		
			} else if (key.startsWith("dscp_")) {
				// dscp_46 sets the display name for DSCP 46; a key whose suffix is not a number is
				// logged and skipped.
				try {
					int k = Integer.parseInt(key.replace("dscp_", ""));
					dscpNames.put(k, value);
				} catch (NumberFormatException e) {
					log.warn(e,e.fillInStackTrace());//log the warning and continue
				}

			} else 	if (key.equals("duplicateCacheSize")) {
				ROS.duplicateCacheSize = Integer.parseInt(value);

			} else if (key.equals("duplicateStoreForensics")) {
				// known setting, nothing to apply

			} else if (key.equals("duplicateIgnoreSummaries")) {
				// known setting, nothing to apply
				
			} else if (key.equals("serverDiscoveryConfigured")) {
				ROS.serverDiscoveryConfigured = value.toLowerCase().equals("true");
					
			} else if (key.equals("interfaceEventSetting_latchAlarmThreshold") || key.equals("interfaceEventSetting_latchClearThreshold") ||
					key.equals("interfaceEventSetting_latchAlarmValue") || key.equals("interfaceEventSetting_latchClearValue")) {
				// known settings, nothing to apply
				
			} else if (key.equals("serverDiscoveryServers")) {
				ROS.serverDiscoveryServers = Integer.parseInt(value);

			} else if (key.equals("snmpTimeout")) {
				ROS.snmpTimeout = Integer.parseInt(value);

			} else if (key.equals("allowPostFlowValues")) {
				ROS.allowPostFlowValues = Integer.parseInt(value);
				
			} else if (key.equals("populateAppIDFromFWEvent")) {
				ROS.populateAppIDFromFWEvent = value.toLowerCase().equals("true");

				
			} else if (key.equals("fprClients")) {
				allowedFPRClients = Integer.parseInt(value);
				
			} else if (key.equals("tcptestportthreads")) {
				ros_2.tcpTestPortThreads = Integer.parseInt(value);

			} else if (key.equals("tcptestdevicethreads")) {
				ros_2.tcpTestDeviceThreads = Integer.parseInt(value);
	
			} else if (key.equals("tcptestports")) {
				ros_2.tcpTestPorts = value;

			} else if (key.equals("tcptestports")) {
				ros_2.tcpTestPorts = value;

			} else if (key.equals("capacitysthresholds")) {
				// Three thresholds, spaces removed, comma separated: 10, 20, 30 gives 10, 20 and
				// 30 in order. Any other count is logged and the old bands kept.
				String[] s = value.replaceAll(" ", "").split(",");
				if (s.length != 3) {
					log.warn("Wrong number of params for capacity " + value + " " + s.length);
				} else {
					CCapacityPlanning.thresholdBands[0] = Long.parseLong(s[0]);
					CCapacityPlanning.thresholdBands[1] = Long.parseLong(s[1]);
					CCapacityPlanning.thresholdBands[2] = Long.parseLong(s[2]);
				}
			} else if (key.equals("kinetica_tablename")) {
			    ROS.KINETICA_TABLENAME = value;	

			} else if (key.equals("kinetica_url")) {
			    ROS.KINETICA_URL = value;	

			} else if (key.equals("devicethreads")) {
				ros_2.devicethreads = Integer.parseInt(value);
					
			} else if (key.equals("snmpinterfacelimit")) {
				ros_2.snmpinterfacelimit = Integer.parseInt(value);

			} else if (key.equals("snmpinterfaceperiod")) {
				ROS.snmpinterfaceperiod = Long.parseLong(value);

			} else if (key.equals("syslogCacheSize")) {
				//Check if its empty, if it is set it to a default. otherwise we will get an error in the results.
				if (value.equals("")){
					value ="10000";
				}
				ros_2.syslogCacheSize = Long.parseLong(value);

			} else if (key.equals("syslogExpireDuration")) {
				if (value.equals("")){
					value ="300000";
				}
				ros_2.syslogExpireDuration = Long.parseLong(value);

			} else if (key.equals("PTCCacheSize")) {
				if (value.equals("")){
					value ="10000";
				}
				ros_2.PTCCacheSize = Long.parseLong(value);

			} else if (key.equals("PTCSendCacheSize")) {
				//Check if its empty, if it is set it to a default. otherwise we will get an error in the results.
				if (value.equals("")){
					value ="1000000";
				}
				ROS.PTCSendCacheSize = Long.parseLong(value);

				
			} else if (key.equals("PTCExpireDuration")) {
				if (value.equals("")){
					value ="300000";
				}
				ros_2.PTCExpireDuration = Long.parseLong(value);

			} else if (key.equals("ZEROMQExpireDuration")) {
				if (value.equals("")){
					value ="300000";
				}
				ROS.ZEROMQExpireDuration = Long.parseLong(value);

			} else if (key.equals("ZEROMQWindowAllowedDuration")) {
				if (value.equals("")){
					value ="180000";
				}
				ROS.ZEROMQWindowAllowedDuration = Long.parseLong(value);

			} else if (key.equals("flowGracePeriod")) {
				if (value.equals("")){
					value ="120000";
				}
				ROS.flowGracePeriod = Long.parseLong(value);
				
			}else if (key.equals("ZEROMQCacheSize")) {
				if (value.equals("")){
					value ="10000";
				}
				ros_2.ZEROMQCacheSize = Long.parseLong(value);
				// Values under 1000 are raised to 1000, so 500 is stored as 1000; an empty value
				// gives 10000.
				if (ros_2.ZEROMQCacheSize < 1000) {
					ros_2.ZEROMQCacheSize = 1000;
				}
			} else if (key.equals("session_events_batch_size")) {

				// Only 1 to 10 is accepted; other numbers and non-numbers are dropped silently and
				// the current size stays.
				try {
					int size = Integer.parseInt(value);

					if (size >= 1 && size <= 10) {
						ros_2.SESSION_EVENTS_BATCH_SIZE = size;
						log.warn("session_events batch size set to " + size + " (from DB)");
					}
				} catch (NumberFormatException ignored) {
				}

			} else if (key.equals("ZEROMQExpireMessageDuration")) {
				if (value.equals("")){
					value ="5000";
				}
				ROS.ZEROMQExpireMessageDuration = Long.parseLong(value);
				
			} else if (key.equals("ZEROMQExpireMessageFlows")) {
				if (value.equals("")){
					value ="75000";
				}
				ros_2.ZEROMQExpireMessageFlows = Long.parseLong(value);
				// Capped at 100000, so 250000 is stored as 100000; an empty value gives 75000.
				if (ros_2.ZEROMQExpireMessageFlows > 100000) {
					ros_2.ZEROMQExpireMessageFlows = 100000;
				}

			} else if (key.equals("ZEROMQExpireMessageLocation")) {
				ros_2.ZEROMQExpireMessageLocation = value;
				
			} else if (key.equals("ZEROMQExpireMessagePeriod")) {
				if (value.equals("")){
					value ="60000";
				}
				ROS.ZEROMQExpireMessagePeriod = Long.parseLong(value);
				
			} else if (key.equals("tcptestporttimeout")) {
				ros_2.tcpTestPortTimeout = Long.parseLong(value);

			} else if (key.equals("ipAddressThreshold")) {
				ROS.ipAddressThreshold = Integer.parseInt(value);

			} else if (key.equals("doTableRollup")) {
				ROS.doTableRollup= Long.parseLong(value);

			} else if (key.equals("doTableRollupTableSpace")) {
				ROS.doTableRollupTableSpace = value.trim();
				
				// A non-empty location first gets its folder created, then a tablespace created at
				// it.
				if (!ROS.doTableRollupTableSpace.isEmpty()) {
					CROSUtils.createFolders("netflowhistoric tablespace", ROS.doTableRollupTableSpace);
					// the location cannot be bound as a parameter, so quotes are escaped
					ros_2.databaseManager.executePrepared("create tablespace netflowhistoric location '" + ROS.doTableRollupTableSpace.replace("'", "''") + "';", null);
				}
				
			} else if (key.equals("websessionTimeout")) {
				ROS.websessionTimeout = Long.parseLong(value);

			} else if (key.equals("allowExternalWebCalls")) {
				ROS.allowExternalWebCalls= value.toLowerCase().equals("true");

			} else if(key.equals("compressionLevel")) {
				// A parse failure keeps level at 1 rather than the previous setting.
				int level = 1;

				try{
					level = Integer.parseInt(value);
				} catch (Exception e){
					log.warn(e,e.fillInStackTrace());//log the warning and continue
				}
				ROS.compressionLevel = level;

			} else if (key.equals("threadsPerReceiver")) {
				ROS.netflowThreadModder = Integer.parseInt(value);

				// Each running receiver resizes its processors at once. The TCP test must come
				// first, because Netflow TCP also starts with Netflow and would otherwise be cast
				// to the non-TCP class.
				ros_2.servers.values().forEach(server -> {
					if (server.type.startsWith("Netflow TCP")) {
						((CServiceNetflowTCP) server).resizeProcessors();

					} else if (server.type.startsWith("Netflow")) {
						((CServiceNetflow) server).resizeProcessors();
					}
				});
			} else if (key.equals("threadsSyslogPerReceiver")) {
				// Parser threads are rebuilt only when the count actually changes, since
				// createSyslogParserThreads stops every running parser.
				boolean recreate = (ROS.syslogThreadModder != Integer.parseInt(value));
				
				ROS.syslogThreadModder = Integer.parseInt(value);
				
				if (recreate) {
					createSyslogParserThreads();
				}
				
			} else if (key.equals("portCountThreshold")) {
				ROS.portCountThreshold = Integer.parseInt(value);

			} else if (key.equals("serverName")) {
				ros_2.serverName = value;

			} else if (key.equals("systemtheme")) {
				ROS.theme = value;

			} else if (key.equals("timeformat")) {
				// known setting, nothing to apply

			} else if (key.equals("timezone")) {
				ROS.timezone = value;

			} else if (key.equals("serverRole")) {
				ros_2.serverRole = value;
				// Only the exact text Reporting Server marks this as a reporting-only server.
				ros_2.reportingOnlyServer = value.equals("Reporting Server");

			} else if (key.equals("ipOnlogIn")) {
				ros_2.ipOnLogin = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogServer")) {
				// The syslog sender reconfigures itself from the new server value.
				ros_2.syslogSender.updateSyslog(value);
								
			} else if (key.equals("syslogEnabledBlackListSrc")) {
				ros_2.syslogSender.syslogEnabledBlackListSrc  = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledBlackListDst")) {
				ros_2.syslogSender.syslogEnabledBlackListDst = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledDeviceRestartsSendingFlows")) {
				ros_2.syslogSender.syslogEnabledDeviceRestartsSendingFlows = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledDeviceStopsSendingFlows")) {
				ros_2.syslogSender.syslogEnabledDeviceStopsSendingFlows = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledSynDstNetworkAndPortSweep")) {
				ros_2.syslogSender.syslogEnabledSynDstNetworkAndPortSweep = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledSynDstPortSweep")) {
				ros_2.syslogSender.syslogEnabledSynDstPortSweep = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledSynDstUnreachableServer")) {
				ros_2.syslogSender.syslogEnabledSynDstUnreachableServer = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledSynSrcNetworkAndPortSweep")) {
				ros_2.syslogSender.syslogEnabledSynSrcNetworkAndPortSweep = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledSynSrcPort")) {
				ros_2.syslogSender.syslogEnabledSynSrcPort = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledSynSrcNetworkSweep")) {
				ros_2.syslogSender.syslogEnabledSynSrcNetworkSweep = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledProfile")) {
				ros_2.syslogSender.syslogEnabledProfile = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledBlackListSrc")) {
				ros_2.syslogSender.mailEnabledBlackListSrc  = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledBlackListDst")) {
				ros_2.syslogSender.mailEnabledBlackListDst = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledInterfaceUsageCleared")) {
				ros_2.syslogSender.syslogEnabledInterfaceUsageCleared  = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledInterfaceUsageTriggered")) {
				ros_2.syslogSender.syslogEnabledInterfaceUsageTriggered = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledInterfaceUsageTriggered")) {
				ros_2.syslogSender.mailEnabledInterfaceUsageTriggered = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledInterfaceUsageCleared")) {
				ros_2.syslogSender.mailEnabledInterfaceUsageCleared = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledSynDstNetworkAndPortSweep")) {
				ros_2.syslogSender.mailEnabledSynDstNetworkAndPortSweep = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledSynDstPortSweep")) {
				ros_2.syslogSender.mailEnabledSynDstPortSweep = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledSynDstUnreachableServer")) {
				ros_2.syslogSender.mailEnabledSynDstUnreachableServer = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledSynSrcNetworkAndPortSweep")) {
				ros_2.syslogSender.mailEnabledSynSrcNetworkAndPortSweep = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledSynSrcPort")) {
				ros_2.syslogSender.mailEnabledSynSrcPort = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledSynSrcNetworkSweep")) {
				ros_2.syslogSender.mailEnabledSynSrcNetworkSweep = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledProfile")) {
				ros_2.syslogSender.mailEnabledProfile = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledDeviceRestartsSendingFlows")) {
				ros_2.syslogSender.mailEnabledDeviceRestartsSendingFlows = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledDeviceStopsSendingFlows")) {
				ros_2.syslogSender.mailEnabledDeviceStopsSendingFlows = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabled")) {
				mailEnabled = Boolean.parseBoolean(value);

			} else if (key.equals("mailFrom")) {
				mailFrom = value;
				
			} else if (key.equals("mailTo")) {
				mailTo = value;
				
			} else if (key.equals("mailTLS")) {
				mailTLS = Boolean.parseBoolean(value);
				
			} else if (key.equals("mailUser")) {
				mailUser = value;
				
			} else if (key.equals("mailPass")) {
				mailPass = value;
				
			} else if (key.equals("mailServer")) {
				mailServer = value;
				
			} else if (key.equals("mailPort")) {
				mailPort = Integer.parseInt(value);
				
			} else if (key.equals("logginglevel")) {
				System.out.println("Logging " + value);
				Logger.getRootLogger();
				LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
				Configuration config = ctx.getConfiguration();
				LoggerConfig loggerConfig = config.getLoggerConfig("");
				
				// Only debug, info, error, fatal and warn, in any case, change the root logger
				// configuration; any other value leaves the level as it was. updateLoggers pushes
				// the new level to loggers already created.
				if ("debug".equalsIgnoreCase(value)) {
					loggerConfig.setLevel(org.apache.logging.log4j.Level.DEBUG);
					ctx.updateLoggers();
					ROS.loggingLevel = org.apache.logging.log4j.Level.DEBUG;
					
				} else if ("info".equalsIgnoreCase(value)) {
					loggerConfig.setLevel(org.apache.logging.log4j.Level.INFO);
					ctx.updateLoggers();
					ROS.loggingLevel = org.apache.logging.log4j.Level.INFO;
					
				} else if ("error".equalsIgnoreCase(value)) {
					loggerConfig.setLevel(org.apache.logging.log4j.Level.ERROR);
					ctx.updateLoggers();
					ROS.loggingLevel = org.apache.logging.log4j.Level.ERROR;
					
				} else if ("fatal".equalsIgnoreCase(value)) {
					loggerConfig.setLevel(org.apache.logging.log4j.Level.FATAL);
					ctx.updateLoggers();
					ROS.loggingLevel = org.apache.logging.log4j.Level.FATAL;
					
				} else if ("warn".equalsIgnoreCase(value)) {
					loggerConfig.setLevel(org.apache.logging.log4j.Level.WARN);
					ctx.updateLoggers();
					ROS.loggingLevel = org.apache.logging.log4j.Level.WARN;
				}
				
			} else if (key.equals("proxyServer")) {
				ros_2.proxyServer = value;

			} else if (key.equals("proxyUser")) {
				ros_2.proxyUser = value;

			} else if (key.equals("proxyPassword")) {
				ros_2.proxyPassword = value;

			} else if (key.equals("proxyPort")) {
				ros_2.proxyPort = Integer.parseInt(value);

			} else if (key.equals("permitTgUpdatesId")) {
				ROS.apexIdUpdateTgPermit = value;
			
			} else if (key.startsWith("privateSubnet_")) {
				// The value is a JSON object with ip, mask, name and source; a missing key throws
				// JSONException, which this method does not catch.
				JSONObject jso = new JSONObject(value);
				ros_2.addPrivateSubnet(jso.getString("ip"), jso.getString("mask"), jso.getString("name"), jso.getInt("source"), true);
			}
		} catch (NumberFormatException e) {
			log.warn(e,e.fillInStackTrace());
		}
	}

	public static Vector<CMail> getMailQueue() {
		return mailQueue;
	}

	public long getMailQueueSize(){
		return mailQueue.size();
	}

	public boolean isMailEnabled() {
		return mailEnabled;
	}

    public String getMailFrom() {
        return mailFrom;
    }

    public String getMailTo() {
        return mailTo;
    }

    public boolean isMailTLS() {
        return mailTLS;
    }

    public String getMailUser() {
        return mailUser;
    }

    public String getMailPass() {
        return mailPass;
    }

    public String getMailServer() {
        return mailServer;
    }

    public int getMailPort() {
        return mailPort;
    }

    /**
     * Deletes one row by key and row id, both in the table and in the cached table; the value it
     * applied stays in effect until another setting changes it.
     */
    public void removeSetting(String key, int settingid, boolean loading) {
        CCustomerData.ros.databaseManager.executePrepared("delete from  customersettings where key=? and customerid=? and id=?",
                new Object[]{key, Integer.valueOf(customerid), Integer.valueOf(settingid)});
        getSettingsHash(key).remove(Integer.valueOf(settingid));
    }

    /**
     * Falls back to the address text when the device is unknown or its display name is empty.
     */
    String getDeviceNameDisplay(BigInteger ip) {
        if (devices.containsKey(ip) && !devices.get(ip).getDeviceNameDisplay().isEmpty()) {
            return devices.get(ip).getDeviceNameDisplay();

        } else {
            return CROSUtils.inet_btoa(ip);
        }
    }

    /**
     * Unknown devices give an empty object; for a known device, getInterface decides what an
     * unknown ifindex yields.
     */
    JSONObject getInterfaceJSON(BigInteger device, int ifindex) {
        if (devices.containsKey(device)) {
            return devices.get(device).getInterface(ifindex).toJSON();
        } else {
            return new JSONObject();
        }
    }

    public ConcurrentHashMap getInterfaces(CDevice device) {
        return device.interfaces;
    }

    public CInterface getInterface(CDevice device, int ifindex) {
        return device.interfaces.get(ifindex);
    }

    String getInterfaceNameDisplay(String interfaceid, boolean withDevice) {
        String[] d = interfaceid.split("_");
        if (!CROSUtils.isIP(d[0])) {
            d[0] = CROSUtils.inet_btoa(BigInteger.valueOf(Long.parseLong(d[0])));
        }
        if (d.length == 2) {
            if (devices.containsKey(CROSUtils.inet_atob(d[0]))) {
                return devices.get(CROSUtils.inet_atob(d[0])).getInterfaceNameDisplay(Integer.parseInt(d[1]), withDevice);
            } else {
                if (withDevice) {
                    return d[0] + "/" + d[1];
                } else {
                    return "" + d[1];
                }
            }
        } else {
            return "" + interfaceid;
        }
    }

    /**
     * Same parsing as getInterfaceNameDisplay, with the second part taken as a VLAN id.
     */
    String getVLANNameDisplay(String interfaceid, boolean withDevice) {
        String[] d = interfaceid.split("_");
        if (!CROSUtils.isIP(d[0])) {
            d[0] = CROSUtils.inet_btoa(BigInteger.valueOf(Long.parseLong(d[0])));
        }
        if (d.length == 2) {
            if (devices.containsKey(CROSUtils.inet_atob(d[0]))) {
                return devices.get(CROSUtils.inet_atob(d[0])).getVLANNameDisplay(Integer.parseInt(d[1]), withDevice);
            } else {
                if (withDevice) {
                    return d[0] + "/" + d[1];
                } else {
                    return "" + d[1];
                }
            }
        } else {
            return "" + interfaceid;
        }
    }

    /**
     * Accepts address text or a decimal number; the number is turned into text and back so both
     * forms reach the same map key. A value that is neither throws NumberFormatException.
     */
    public CDevice getDevice(String paramValue) {
        if (CROSUtils.isIP(paramValue)) {
            return devices.get(CROSUtils.inet_atob(paramValue));
        } else {
            return devices.get(CROSUtils.inet_atob(CROSUtils.inet_btoa(BigInteger.valueOf(Long.parseLong(paramValue)))));
        }
    }

    public CDevice getDevice(BigInteger paramValue) {
        return devices.get(paramValue);
    }

    public void emptyDNSCache() {
        dnsCache.cache.clear();
    }

    /**
     * A null device returns adefault without any SNMP request.
     */
    public Long querySNMPNumber(CDevice device, String oid, long adefault) {
        if (device != null) {
            return CSNMPUtils.getLong(device.getSNMPIP(), device.getSNMPPort(), device.getSnmpCommunity(), new OID(oid), adefault);
        } else {
            return adefault;
        }
    }

    public String querySNMPText(CDevice device, String oid, String adefault) {
        if (device != null) {
            return CSNMPUtils.getText(device.getSNMPIP(), device.getSNMPPort(), device.getSnmpCommunity(), new OID(oid), adefault);
        } else {
            return adefault;
        }
    }

    /**
     * A null device gives null, not an empty list.
     */
    public List querySNMPTable(CDevice device, String[] soids, String indexed) {
        if (device != null) {
            return CSNMPUtils.getTable(device, getOIDS(soids), indexed);
        } else {
            return null;
        }
    }

    public List querySNMPTable(CDevice device, String[] oid) {
        return querySNMPTable(device, oid, null);
    }

    public Long querySNMPNumber(String ip, int port, int version, int retries, int timeout, String community, String oid, long adefault) {
        return CSNMPUtils.getLong(ip, port, version, retries, timeout, community, new OID(oid), adefault);
    }

    public String querySNMPText(String ip, int port, int version, int retries, int timeout, String community, String oid, String adefault) {
        return CSNMPUtils.getText(ip, port, version, retries, timeout, community, new OID(oid), adefault);
    }

    public List querySNMPTable(String ip, int port, int version, int retries, int timeout, String community, String[] oids) {
        return querySNMPTable(ip, port, version, retries, timeout, community, oids, null);
    }

    public List querySNMPTable(String ip, int port, int version, int retries, int timeout, String community, String[] soids, String indexed) {
        return CSNMPUtils.getTable(ip, port, version, retries, timeout, community, getOIDS(soids), indexed);
    }

    public OID[] getOIDS(String[] soids) {
        OID[] oids = new OID[soids.length];
        for (int i = 0; i < soids.length; i++) {
            oids[i] = new OID(soids[i]);
        }
        return oids;
    }

    /**
     * Runs the search with no extra environment entries.
     */
    public ArrayList getLDAP(String attibs, String searchFilter) {
        return getLDAP(attibs, searchFilter, new Hashtable());
    }

    /**
     * Searches the subtree under ROS.LDAPUserDN, asking only for the comma-separated attributes in
     * attibs, and collects each result's Attributes. A NamingException is logged and whatever was
     * gathered so far is returned, so a failure and an empty result can both look like an empty
     * list.
     */
    public static ArrayList getLDAP(String attibs, String searchFilter, Hashtable ldapparams) {
        ArrayList v = new ArrayList();
        String returnedAtts[] = attibs.split(",");
        NamingEnumeration<SearchResult> answer = null;
        try {
            answer = getLDAPAnswer(returnedAtts, searchFilter, SearchControls.SUBTREE_SCOPE, ldapparams);
            if (answer != null) {
                while (answer.hasMoreElements()) {
                    SearchResult sr = answer.next();
                    Attributes attrs = sr.getAttributes();
                    v.add(attrs);
                    Attribute attr = attrs.get("distinguishedName");

                    // Attribute dumps are produced only with debug logging on, since
                    // dumpAttributes walks every value.
                    if (log.isDebugEnabled()) {
                        dumpAttributes(attrs);

                        log.warn("attr:" + attr);
                    }
                }
            }

        } catch (NamingException ex) {

            log.warn(ex);
        }
        return v;
    }

    /**
     * Logs single-valued attributes on one line and multi-valued ones one line per value; the cast
     * expects multi-valued attributes to hold strings.
     */
    private static void dumpAttributes(Attributes attrs) {
        // Get list of the attributes and print it out
        if (attrs != null) {
            try {
                NamingEnumeration namingenum = attrs.getAll();
                Attribute attr;
                while (namingenum.hasMore()) {

                    attr = (Attribute) namingenum.next();
                    if (attr.size() == 1) {
                        log.debug("LDAP Attribute:" + attr.getID() + " value:" + attr.get());
                    } else {
                        NamingEnumeration n = attr.getAll();
                        while (n.hasMoreElements()) {
                            String val = (String) n.nextElement();
                            log.debug("LDAP Attribute:" + attr.getID() + " value:" + val);
                        }
                    }
                }
                namingenum.close();
            } catch (NamingException ex) {
                log.warn(ex, ex.fillInStackTrace());
            }
        } else {
            log.debug("Attributes are null");
        }
    }

    /**
     * Binds as userid@domain from ros.ldapServer with pooled connections and returns the
     * enumeration from a search of ROS.LDAPUserDN with the given filter and scope.
     */
    public static NamingEnumeration getLDAPAnswer(String[] returnedAtts, String searchFilter, int scope, Hashtable ldapparams) throws NamingException {

        NamingEnumeration<SearchResult> answer = null;
        String passshow = "";
        // The password appears in the log only as a row of asterisks of the same length.
        for (int i = 0; i < ros.ldapServer.pass.length(); i++) {
            passshow += "*";
        }
        log.debug("LDAP " + ros.ldapServer.getServer() + " "
                + ROS.LDAPUserDN + " "
                + ROS.LDAPGroupDN + " "
                + ros.ldapServer.domain + " "
                + ros.ldapServer.userid + " "
                + passshow);

        SearchControls searchCtls = new SearchControls();

        searchCtls.setReturningAttributes(returnedAtts);

        searchCtls.setSearchScope(scope);

        Hashtable env = new Hashtable();

        env.put("com.sun.jndi.ldap.connect.pool", "true");

        env.put(Context.SECURITY_PRINCIPAL, ros.ldapServer.userid + "@" + ros.ldapServer.domain);
        env.put(Context.SECURITY_CREDENTIALS, ros.ldapServer.pass);
        // Extra environment entries are copied only when their value is an Integer, String,
        // Boolean or Long; values of other types are skipped.
        Enumeration e = ldapparams.keys();

        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            Object value = ldapparams.get(key);
            if (value.getClass() == Integer.class) {
                env.put(key, (Integer) ldapparams.get(key));
            } else if (value.getClass() == String.class) {
                env.put(key, (String) ldapparams.get(key));
            } else if (value.getClass() == Boolean.class) {
                env.put(key, (Boolean) ldapparams.get(key));
            } else if (value.getClass() == Long.class) {
                env.put(key, (Long) ldapparams.get(key));
            }

        }
        env.put("com.sun.jndi.ldap.connect.pool.authentication", "DIGEST-MD5");
        if (ros.ldapServer.getServer().toLowerCase().startsWith("ldap://")) {
            env.put(Context.PROVIDER_URL, ros.ldapServer.getServer());
        } else {
            env.put(Context.PROVIDER_URL, "ldap://" + ros.ldapServer.getServer());
        }
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

        LdapContext ctxGC = null;

        ctxGC = new InitialLdapContext(env, null);
        answer = ctxGC.search(ROS.LDAPUserDN, searchFilter, searchCtls);

        if (ctxGC != null) {
            ctxGC.close();
        }

        return answer;
    }

    /**
     * Builds a user report from request parameters, saves it for this customer and registers it.
     * Key fields split on double underscores, and an absent or empty reportkeyfield gives none.
     * The table sort field defaults to firstseen, and the initial sort is always descending.
     */
    public void addForensicsReports(Hashtable params) {
        String[] keyFields = null;
        if (!CROSUtils.getParamValue(params, "reportkeyfield", "").isEmpty()) {
            keyFields = CROSUtils.getParamValue(params, "reportkeyfield", "").trim().split("__");
        } else {
            keyFields = new String[0];
        }
        log.warn("keyFields len:" + keyFields.length);
        for (String s : keyFields) {
            log.warn("keyFields:" + s);
        }
        CReportDefinition report = new CReportDefinition(ros.reports,
                CROSUtils.getParamValue(params, "reportname", "noname").trim(),
                new int[]{4}, 1000L,
                2);
        report.setGraph(
                CROSUtils.getParamValue(params, "reportgraphquery", ""),
                keyFields,
                CROSUtils.getParamValue(params, "reportvaluefield", "").trim(),
                CROSUtils.getParamValue(params, "reporttimefield", "").trim());
        report.setTable(
                CROSUtils.getParamValue(params, "reporttablequery", ""),
                CROSUtils.getParamValue(params, "reporttablesortfield", "firstseen").trim(),
                true);
        report.userReport = true;
        report.save(customerid);
        ros.reports.addReport(report);

    }

    /**
     * graphKeyfield is always split, so an empty value yields one empty key rather than none.
     * Every field must be present, or getString throws.
     */
    public void addForensicsReports(JSONObject jso) {
        String[] keyFields = null;
        keyFields = jso.getString("graphKeyfield").split("__");

        log.warn("keyFields len:" + keyFields.length);
        for (String s : keyFields) {
            log.warn("keyFields:" + s);
        }
        CReportDefinition report = new CReportDefinition(ros.reports,
                jso.getString("name"),
                new int[]{4}, 1000L,
                2);
        report.setGraph(
                jso.getString("graphQuery"),
                keyFields,
                jso.getString("graphValueField"),
                jso.getString("graphTimeField"));
        report.setTable(
                jso.getString("tableQuery"),
                jso.getString("tableInitialOrderByField"),
                jso.getBoolean("tableInitialSortDesc"));
        report.userReport = true;
        report.save(customerid);
        ros.reports.addReport(report);

    }

    /**
     * Removes the named report from the registry and deletes it for this customer; an unknown name
     * does nothing.
     */
    public void removeForensicsReports(Hashtable params) {
        String reportname = CROSUtils.getParamValue(params, "reportname", "noname");
        if (ros.reports.reports.containsKey(reportname)) {
            CReportDefinition report = ros.reports.reports.get(reportname);
            ros.reports.reports.remove(reportname);
            report.delete(customerid);
            report = null;
        }

    }

    /**
     * Encodes protocol and server port as port + protocol * 65536. When the flow's server flag is
     * 1 the source port is the server side, otherwise the destination port; TCP (6) to port 443
     * gives 443 + 393,216 = 393,659.
     */
    public int getAppID(CDevice device, CFlowRecord flowRecord) {
        if (flowRecord.server == 1) {
            return (flowRecord.srcport + flowRecord.proto * 65536);
        } else {
            return (flowRecord.dstport + flowRecord.proto * 65536);
        }

    }

    public String getApplicationName(Integer integer) {
        return getApplicationName(integer, true);
    }

    /**
     * Reverses getAppID. Negative ids name defined applications, ids above 0xFFFFFF name firewall
     * event texts, and the rest split into protocol and port.
     */
    public String getApplicationName(Integer integer, boolean withport) {
        // A negative id with no matching defined application falls through to the protocol and
        // port split below.
        if (integer < 0) {
            for (CDefinedApplication p : definedApplications) {
                if (p.id == integer) {
                    return p.name;
                }
            }
        }
        if (integer > 0xFFFFFF) {

            return fwEventCodesToAppIDsByID.getOrDefault(integer, "Unknown:" + integer);

        }

        // For 393,659: protocol = 393,659 / 65,536 = 6, protocolMultiplied = 393,216 and port =
        // 443. A known standard name is returned alone, or with withport followed by the protocol
        // name and /443; an unknown id gives just the protocol name and port.
        int protocol = integer / 65536;
        int protocolMultiplied = integer - integer % 65536;
        int port = integer - protocolMultiplied;

        if (standardApplications.applicationNames.containsKey(integer)) {
            if (withport) {
                return standardApplications.applicationNames.get(integer) + " " + CROSUtils.getProtocolName(protocol) + "/" + port;
            } else {
                return standardApplications.applicationNames.get(integer);
            }
        } else {
            return CROSUtils.getProtocolName(protocol) + "/" + port;
        }

    }

    /**
     * Returns the IP entry, creating it at now or else refreshing lastSeen. A creation raises a
     * New IP trigger, carrying the device's short JSON plus address and interface details, only
     * when the device is known and trigger slot 8 is active.
     */
    CIPAddress addIPAddress(BigInteger device, int ifindex, BigInteger seenip, long now) {
        CIPAddress thisIP;
        if (!allIPs.containsKey(seenip)) {
            thisIP = new CIPAddress(seenip, now);

            allIPs.put(seenip, thisIP);

            CDevice dev = devices.get(device);
            if (dev != null && CEventRunnerManager.hasTrigger[8]) {
                JSONObject jso = dev.toJSONShort();
                eventRunnerManager.addTrigger(now, ROS.triggertypesByName.get("New IP"), jso.put("time", now).put("timeH", CROSUtils.getDate(now)).put("ip", seenip).put("ipAddress", CROSUtils.inet_btoa(seenip)).put("ifindex", ifindex).put("ifdisplay", dev.getInterfaceNameDisplay(ifindex, false)));
            }

        } else {
            thisIP = allIPs.get(seenip);
            thisIP.lastSeen = now;
        }
        return thisIP;
    }

    /**
     * Records an ARP sighting: create or refresh the IP, attach the MAC and interface to it, and
     * let the MAC record the layer-3 sighting, returning its entry.
     */
    CMACAddress.CMACSeenEntry addArp(BigInteger seenip, CDevice device, int vlan, int index, CMACAddress mac, long time) {
        CIPAddress ip = addIPAddress(device.ip, index, seenip, time);
        ip.updateL3(device.ip, index, mac.macAddress, time);
        return mac.hasBeenSeenOnL3(customerid, device.ip, seenip, index, time, ros.databaseManager, false);
    }

    public long getCheckCleanIPsDiff() {
        return checkCleanIPsDiff;
    }

    /**
     * Trims allIPs back under maxAllowedSeenIPs by removing entries whose toRemove reports them
     * older than a shrinking cut-off. The starting window is the time since the last clean, and
     * each pass shrinks it by 10% before removing.
     */
    public void checkCleanIPs(long now) {
        checkCleanIPsDiff = System.currentTimeMillis() - lastClean;
        int removing = 0;
        log.debug("checkCleanIPs allIPs.size():" + allIPs.size() + " maxAllowedSeenIPs:" + maxAllowedSeenIPs);
        try {
            while (allIPs.size() > maxAllowedSeenIPs) {

                // A start of 600,000 ms gives passes at 540,000, 486,000, 437,400 and so on, each
                // cutting newer entries than the pass before.
                checkCleanIPsDiff *= 0.9; // 10% less each time 
                Iterator<Map.Entry<BigInteger, CIPAddress>> it = allIPs.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<BigInteger, CIPAddress> e = it.next();
                    if (e.getValue().toRemove(now - checkCleanIPsDiff) == true) {
                        removing++;
                        it.remove();
                    }
                }
                // lastClean is set to the cut-off used, not to now.
                lastClean = now - checkCleanIPsDiff;
                // don't remove too much: stop shrinking the window and allow more IPs instead
                if (checkCleanIPsDiff <= minAllowedIPSWindow) {
                    // Once the window reaches minAllowedIPSWindow, 60,000 ms, the cap rises by 10%
                    // instead, from 300,000 to 330,000, and trimming stops; the compound
                    // assignment truncates the product to an int.
                    maxAllowedSeenIPs *= 1.1;
                    break;
                }

            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }

        log.debug("checkCleanIPs allIPs.size():" + allIPs.size() + " diff:" + checkCleanIPsDiff + " maxAllowedSeenIPs:" + maxAllowedSeenIPs + " allowedIPSWindow:" + allowedIPSWindow + " removed:" + removing + " in " + (System.currentTimeMillis() - now));
    }

    /**
     * Sets or renames the standard name for an encoded protocol and port id, as getAppID produces.
     */
    public void saveStdApplicationName(int paramValueInt, String paramValue) {
        standardApplications.add(paramValueInt, paramValue, false);
    }

    public void removeStdApplicationName(int paramValueInt) {
        standardApplications.removeStdApplicationName(paramValueInt);

    }

    public void addStdApplicationName(int protocol, int port, String name) {
        standardApplications.addStdApplicationName(protocol, port, name);
    }

    public JSONObject getMACAddressJSON(String macAddress) {
        return getMACAddressJSON(CROSUtils.macToLong(macAddress));
    }

    /**
     * Known MACs only, rendered with the MAC categories of type 4; null for an unknown MAC.
     */
    public JSONObject getMACAddressJSON(long macAddress) {
        if (allMACs.containsKey(macAddress)) {
            return allMACs.get(macAddress).toJSON(categories.get(4), this);
        }
        return null;
    }

    /**
     * Appends every IP address, MAC and device whose own search accepts search, in that order. IPs
     * and MACs are rendered with their category maps; devices are wrapped with type device.
     */
    void searchTags(String search, JSONArray v, boolean exact) {
        log.debug("searchTags  search:" + search + " exact:" + exact);

        Enumeration<CIPAddress> e = allIPs.elements();
        while (e.hasMoreElements()) {
            CIPAddress thisip = e.nextElement();
            if (thisip.search(search, exact)) {
                log.debug("Searching " + thisip + " search:" + search + " exact:" + exact);
                v.put(thisip.toJSON(categories.get(5)));
            }
        }

        Enumeration<CMACAddress> e1 = allMACs.elements();
        while (e1.hasMoreElements()) {
            CMACAddress thisel = e1.nextElement();
            if (thisel.search(search, exact)) {
                log.debug("Searching " + thisel + " search:" + search + " exact:" + exact);
                v.put(thisel.toJSON(categories.get(4), this));
            }
        }

        log.debug("Searching on devices" + devices.size());
        CDevice thisel;
        Enumeration<CDevice> de = devices.elements();
        while (de.hasMoreElements()) {
            thisel = de.nextElement();
            if (thisel.search(search, exact)) {
                log.debug("Searching " + thisel + " search:" + search + " exact:" + exact);
                v.put(new JSONObject().put("type", "device").put("search", search).put("device", thisel.toJSON()));
                log.debug(v.toString());
            }
        }

    }

    /**
     * Looks up arps rows for one address within the window. Each row with a user id adds a
     * userToIP result, and each row with a non-zero ip adds an arp result. search must be an
     * address inet_atob can read.
     */
    void searchARP(CUser thisUser, String search, JSONArray v, CTimeWindow tw)
    {
		// Unlike userSearchARP, both bounds and the address are bound as parameters, and the
		// window is applied to firstseen only.
		Vector<Object[]> ress = ros.databaseManager.getVectorFromDBprepared("select device,ip,mac,userid,domain,ifindex,min(firstseen),max(lastseen) from arps "
			+ "where firstseen>=? and firstseen<? and ip = ?  "
			+ "group by device,ip,mac,userid,domain,ifindex",
			new Object[] {tw.getSearchStartime(), tw.getEndtime(), CROSUtils.inet_atob(search)});

		log.debug("arp:select device,ip,mac,userid,domain,ifindex,min(firstseen),max(lastseen) from arps "
			+ "where firstseen>=" + tw.getSearchStartime() + " "
			+ "and firstseen<" + tw.getEndtime() + " "
			+ "and ip = " + CROSUtils.inet_atob(search) + "  "
			+ "group by device,ip,mac,userid,domain,ifindex count:" + ress.size());
		// entry device,ip,mac,userid,domain,ifindex,min(firstseen),max(lastseen)
		ress.forEach(o ->
		{
			BigInteger ip = ((BigDecimal) o[1]).toBigInteger();
			BigInteger deviceip = ((BigDecimal) o[0]).toBigInteger();

			// A row can produce both results, so the array may gain two entries per row.
			if (((String) o[3]) != null && ((String) o[3]).length() > 0)
			{
				JSONObject jso = new JSONObject();
				jso.put("ip", CROSUtils.inet_btoa(ip));
				jso.put("firstseen", ((Long)o[6]).longValue());
				jso.put("lastseen", ((Long)o[7]).longValue());
				jso.put("name", (String) o[3]);
				jso.put("domain", (String) o[4]);
				jso.put("type", "userToIP");
				jso.put("starttime", tw.getSearchStartime());
				jso.put("endtime", tw.getEndtime());

				v.put(new JSONObject().put("type", "userToIP").put("search", search).put("user", jso));
			}

			if (!ip.equals(BigInteger.ZERO))
			{
				// entry
				// device,ip,mac,userid,domain,ifindex,min(firstseen),max(lastseen)
				JSONObject jso = new JSONObject().put("type", "arp").put("search", search);
				jso.put("starttime", tw.getSearchStartime());
				jso.put("endtime", tw.getEndtime());
				jso.put("ip", CROSUtils.inet_btoa(ip));
				jso.put("l3mac", CROSUtils.longToMac(((Long)o[2]).longValue()));

				if (((String) o[3]) != null && ((String) o[3]).length() > 0)
				{
					jso.put("user", (String) o[3]);
					jso.put("domain", (String) o[4]);
				}
				jso.put("l3macvendor", CROSUtils.getMacVendor(((Long)o[2]).longValue()));

				if (!deviceip.equals(BigInteger.ZERO))
				{
					if (devices.containsKey(deviceip))
					{
						CDevice dev = devices.get(deviceip);
						jso.put("l3device", dev.toJSONShort());
						if (dev.interfaces.containsKey(((Number) o[5]).intValue()))
							jso.put("l3ifindex",
									dev.interfaces.get(((Number) o[5]).intValue()).toJSON(false));
						else
							jso.put("l3ifindex", new JSONObject().put("ifindex", ((Number) o[5]).intValue()));
					}
					else
					{
						jso.put("l3ifindex", new JSONObject().put("ifindex", ((Number) o[5]).intValue()));
						jso.put("l3device",
								new JSONObject().put("ip", CROSUtils.inet_btoa(deviceip)));
					}

				}

				v.put(jso);
			}
		});

	}

	/**
	 * Reports where a MAC was seen at layer 3: one result per device, ifindex and ip from arps
	 * within the window, then one per known IP whose last layer-3 MAC is this one. Text that
	 * macToLong turns into 0 returns at once.
	 */
	void searchARPForMAC(String search, JSONArray v, CTimeWindow tw)
	{
		long macAddress = CROSUtils.macToLong(search);
		if (macAddress == 0)
		{
			return;
		}

		// row_number over each (device, ifindex, mac, ip) partition, newest lastseen first, keeps
		// only the latest row of each group.
		Vector<Object[]> entries = ros.databaseManager.getVectorFromDBprepared("select device,ifindex,lastseen,mac,ip from (SELECT *, "
				+ "row_number() over (partition by device,ifindex,mac,ip order by lastseen desc) r "
				+ "FROM arps a  where firstseen>=? and firstseen<? and mac=?"
				+ ") b WHERE r=1 ", new Object[] {tw.getSearchStartime(), tw.getEndtime(), macAddress});
		log.debug("searchARPForMAC select device,ifindex,lastseen,mac,ip from (SELECT *,"
			+ " row_number() over (partition by device,ifindex,mac,ip order by lastseen desc) r "
			+ "FROM arps a  where firstseen>=" + tw.getSearchStartime() + " and firstseen<" + tw.getEndtime() + " and mac=" + macAddress
			+ ") b WHERE r=1 count:" + entries.size());
		for (Object[] o : entries)
		{// device, ifindex, lastseen, mac, ip,
			BigInteger l3device = ((BigDecimal) o[0]).toBigInteger();

			JSONObject jso = new JSONObject().put("type", "arp").put("search", search);

			jso.put("ip", CROSUtils.inet_btoa(((BigDecimal) o[4]).toBigInteger()));
			jso.put("l3mac", CROSUtils.longToMac(macAddress));

			jso.put("l3macvendor", CROSUtils.getMacVendor(macAddress));
			jso.put("starttime", tw.getSearchStartime());
			jso.put("endtime", tw.getEndtime());

			if (l3device != null && !l3device.equals(BigInteger.ZERO))
			{
				if (devices.containsKey(l3device))
				{
					CDevice dev = devices.get(l3device);
					jso.put("l3device", dev.toJSONShort());
					if (dev.interfaces.containsKey(((Number) o[1]).intValue()))
						jso.put("l3ifindex", dev.interfaces.get(((Number) o[1]).intValue()).toJSON(false));
					else
						jso.put("l3ifindex", new JSONObject().put("ifindex", ((Number) o[1]).intValue()));
				}
				else
				{
					jso.put("l3ifindex", new JSONObject().put("ifindex", ((Number) o[1]).intValue()));
					jso.put("l3device", new JSONObject().put("ip", CROSUtils.inet_btoa(l3device)));
				}

			}

			v.put(jso);
		}

		// The in-memory pass has no time bound and adds no start or end fields, so it can repeat
		// an address the query already reported.
		for (CIPAddress thisip : allIPs.values())
		{
			if (((CIPAddress) thisip).lastSeenL3MAC == macAddress)
			{
				JSONObject jso = new JSONObject().put("type", "arp").put("search", search);
				jso.put("ip", thisip.toH());
				jso.put("l3mac", CROSUtils.longToMac(thisip.lastSeenL3MAC));
				jso.put("l3macvendor", CROSUtils.getMacVendor(thisip.lastSeenL3MAC));

				if (thisip.lastSeenL3Device != null && !thisip.lastSeenL3Device.equals(BigInteger.ZERO))
				{
					if (devices.containsKey(thisip.lastSeenL3Device))
					{
						CDevice dev = devices.get(thisip.lastSeenL3Device);
						jso.put("l3device", dev.toJSONShort());
						if (dev.interfaces.containsKey(thisip.lastSeenL3Int))
							jso.put("l3ifindex", dev.interfaces.get(thisip.lastSeenL3Int).toJSON(false));
						else
							jso.put("l3ifindex", new JSONObject().put("ifindex", thisip.lastSeenL3Int));
					}
					else
					{
						jso.put("l3ifindex", new JSONObject().put("ifindex", thisip.lastSeenL3Int));
						jso.put("l3device",
								new JSONObject().put("ip", CROSUtils.inet_btoa(thisip.lastSeenL3Device)));
					}
				}

				v.put(jso);
			}
		}
	}

	/**
	 * Layer-2 counterpart: the latest cams row per device, vlan, ifindex and mac within the
	 * window, each giving a cam result with device, vlan and interface. A MAC text that converts
	 * to 0 is still queried.
	 */
	void searchCAM(String search, JSONArray v, CTimeWindow tw)
	{
		long macAddress = CROSUtils.macToLong(search);

		Vector<Object[]> entries;
		entries = ros.databaseManager.getVectorFromDBprepared("select device,vlan,ifindex,lastseen,mac from "
				+ "(SELECT *, row_number() over (partition by device,vlan,ifindex,mac order by lastseen desc) r "
				+ "FROM cams a  where firstseen>=? and firstseen<? and mac=?) b WHERE r=1 ",
				new Object[] {tw.getSearchStartime(), tw.getEndtime(), macAddress});
		log.debug("searchCAM:select device,vlan,ifindex,lastseen,mac from (SELECT *,"
			+ " row_number() over (partition by device,vlan,ifindex,mac order by lastseen desc) r "
			+ "FROM cams a  where firstseen>=" + tw.getSearchStartime() + " and firstseen<" + tw.getEndtime() + " and mac=" + macAddress
			+ ") b WHERE r=1 count:" + entries.size());
		for (Object[] o : entries)
		{
			JSONObject jso = new JSONObject().put("type", "cam").put("search", search);
			jso.put("mac", CROSUtils.longToMac(macAddress));
			jso.put("macvendor", CROSUtils.getMacVendor(macAddress));
			jso.put("starttime", tw.getSearchStartime());
			jso.put("endtime", tw.getEndtime());

			if (devices.containsKey(((BigDecimal) o[0]).toBigInteger()))
			{
				CDevice dev = devices.get(((BigDecimal) o[0]).toBigInteger());
				jso.put("l2device", dev.toJSONShort());
				jso.put("l2vlan", new JSONObject().put("vlanid", ((Number) o[1]).intValue()));

				if (dev.interfaces.containsKey(((Number) o[2]).intValue()))
					jso.put("l2ifindex", dev.interfaces.get(((Number) o[2]).intValue()).toJSON(false));
				else
					jso.put("l2ifindex", new JSONObject().put("ifindex", ((Number) o[2]).intValue()));
			}
			else
			{
				jso.put("l2ifindex", new JSONObject().put("ifindex", ((Number) o[2]).intValue()));
				jso.put("l2vlan", new JSONObject().put("vlanid", ((Number) o[1]).intValue()));
				jso.put("l2device",
						new JSONObject().put("ip", CROSUtils.inet_btoa(((BigDecimal) o[0]).toBigInteger())));
			}

			v.put(jso);
		}
	}

	public void logProfilers()
	{
		for (int i = 0; i < profilers.size(); i++)
		{
			log.debug("Profile:" + i + " " + profilers.get(i));
		}
	}

	/**
	 * Writes each profiler's list position as its rank, so the stored order matches the in-memory
	 * order exactly.
	 */
	public void saveProfilers()
	{
		for (int i = 0; i < profilers.size(); i++)
		{
			log.debug("saveProfilers:" + i + " " + profilers.get(i));

			ros.databaseManager.executePrepared(
				"update profilers set rank=? where id=? ",
				new Object[] {Integer.valueOf(i), Integer.valueOf(profilers.get(i).id)});
		}
	}

	/**
	 * Moves the profiler one place earlier and saves every rank; the first profiler or an unknown
	 * id changes nothing.
	 */
	public void swapRaiseProfiler(int id)
	{

		log.debug("swapRaiseProfiler before");
		logProfilers();

		for (int i = 0; i < profilers.size(); i++)
		{
			if (profilers.get(i).id == id)
			{
				log.debug("swapRaiseProfiler found:" + i + " profilers.get(i):" + profilers.get(i) + " id:" + id);
				if (i > 0)
				{
					Collections.swap(profilers, i, i - 1);
					logProfilers();
					saveProfilers();
					return;
				}
			}
		}

		log.debug("swapRaiseProfiler after");
		logProfilers();
	}

	/**
	 * Moves the profiler one place later and saves every rank; the last profiler or an unknown id
	 * changes nothing.
	 */
	public void swapLowerProfiler(int id)
	{
		log.debug("swapLowerProfiler before");
		logProfilers();

		for (int i = 0; i < profilers.size(); i++)
		{
			if (profilers.get(i).id == id)
			{
				log.debug("swapLowerProfiler found:" + i + " profilers.get(i):" + profilers.get(i) + " id:" + id);
				if (i < profilers.size() - 1)
				{
					Collections.swap(profilers, i + 1, i);
					logProfilers();
					saveProfilers();
					return;
				}
			}
		}

		log.debug("swapLowerProfiler after");
		logProfilers();
	}

	public void raiseProfile(int paramValueInt)
	{
		swapRaiseProfiler(paramValueInt);
	}

	public void lowerProfile(int paramValueInt)
	{
		swapLowerProfiler(paramValueInt);
	}

	/**
	 * Removes and reinserts at index 0, shifting those before it down by one: for A, B, C, raising
	 * C gives C, A, B.
	 */
	public void raiseProfileToTop(int paramValueInt)
	{
		log.debug("raiseProfileToTop before");
		logProfilers();

		for (int i = 0; i < profilers.size(); i++)
		{
			if (profilers.get(i).id == paramValueInt)
			{
				log.debug("raiseProfileToTop found:" + i + " profilers.get(i):" + profilers.get(i) + " id:" + paramValueInt);
				if (i > 0)
				{
					CProfiler p = profilers.remove(i);
					profilers.add(0, p);
					logProfilers();
					saveProfilers();
					return;
				}
			}
		}

		log.debug("raiseProfileToTop after");
		logProfilers();
	}

	/**
	 * Removes and appends at the end: for A, B, C, lowering A gives B, C, A.
	 */
	public void lowerProfileToBottom(int paramValueInt)
	{
		log.debug("lowerProfileToBottom before");
		logProfilers();

		for (int i = 0; i < profilers.size(); i++)
		{
			if (profilers.get(i).id == paramValueInt)
			{
				log.debug("lowerProfileToBottom found:" + i + " profilers.get(i):" + profilers.get(i) + " id:" + paramValueInt);
				if (i < profilers.size() - 1)
				{
					CProfiler p = profilers.remove(i);
					profilers.add(p);
					logProfilers();
					saveProfilers();
					return;
				}
			}
		}

		log.debug("lowerProfileToBottom after");
		logProfilers();
	}

	public Vector<CDefinedApplication> getDefinedApplications()
	{
		return definedApplications;
	}

	public Vector<CDefinedServers> getDefinedServers()
	{
		return definedServers;
	}

	/**
	 * Finds the first profiler, in list order, with an entry profile matching the flow. That
	 * profiler alone decides: if an allowed profile matches, its counters rise and it is returned;
	 * otherwise the flow is recorded as an exception and null returned without trying later
	 * profilers.
	 */
	CProfiler profile(CFlowRecord flowRecord)
	{
		for (CProfiler profiler: profilers)
		{
			for (CProfileBase p: profiler.entryProfiles)
			{
				if (p.match(flowRecord))
				{
					// keep at most 32 sample clients per profiler
					if (profiler.clients.size() < 32)
					{
						// Only the first 32 source addresses are kept, as a sample for display.
						profiler.clients.add(flowRecord.srcadd);
					}

					if (profiler.matchAllowedProfiles(flowRecord))
					{
						profiler.hits += 1;
						profiler.hitspersist += 1;
						return profiler;
					}
					else
					{
						profiler.addException(flowRecord);
						return null;
					}
				}
			}
		}
		return null;
	} 

	public Vector<CProfiler> getProfilers()
    {
        return profilers;
    }
    
    /**
     * Linear scan by id; null when none matches.
     */
    public CProfiler getProfiler(int pid)
    {
    	for(CProfiler p: profilers) {
    		if(p.id==pid)
    			return p;
    	}

        return null;
    }
    public Hashtable<Integer,CProfileBase> getFlowObjects()
    {
        return flowObjects;
    }

    public int getFlowObjectsAndCount()
    {
        int count = 0;
        for(Enumeration<CProfileBase> e=flowObjects.elements(); e.hasMoreElements();) {
        	CProfileBase m = e.nextElement();
        	// 900 is the AND object type
        	if(m.type==900)
        		count++;
        }

        return count;
    }
	/**
	 * Creates or edits an AND flow object from form parameters. Users without the Settings,
	 * Profiling role get null. With flowObjectID the existing object is edited in place and a -1
	 * id aborts; without it a new unique id is drawn.
	 */
	public CProfileBase addProfileObject(CUser thisUser, Hashtable params)
	{
		if(thisUser.hasRole("Settings, Profiling")==false)
			return null;
		
		boolean isnew = true;
		int id;

		if (params.containsKey("flowObjectID")) {
			id = CROSUtils.getParamValueInt(params, "flowObjectID", -1);
			if (id == -1) {
				log.warn("no valid id");
				return null;
			}
			isnew = false;
		} else {
			id = ros.databaseManager.getNewUniqueID();
		}

		String name = CROSUtils.getParamValue(params, "profileObjectName", "" + id);
		String description = CROSUtils.getParamValue(params, "profileObjectDescr", "");
		CProfileMatcherAnd p;
		
			if (isnew) {
				p = new CProfileMatcherAnd( flowObjects, this, id, name, description,"", false);
			} else {
				// The cast expects the id to name an AND object.
				p = (CProfileMatcherAnd) flowObjects.get(id);
				p.name = name;
				p.description = description;
			}
			// negate is true only when the parameter is exactly true.
			p.negate=CROSUtils.getParamValues(params, "profileObjectNegate", "").equals("true");
			
			CProfileBase toAdd=null;
			// Each field parameter maps to one child matcher type through
			// CProfileBase.InputIDToType. A present, non-empty parameter reuses the child of that
			// type or creates one; an absent or empty one removes that field from the object.
			for(String s:new String[]{"profileObjectDevice",
					"profileObjectProtocol",
					"profileObjectMACSrc",
					"profileObjectMACDst",
					"profileObjectMAC",
					"profileObjectAdd",
					"profileObjectAddSrc",
					"profileObjectAddDst",
					"profileObjectPort",
					"profileObjectPortSrc",
					"profileObjectPortDst",
					"profileObjectAppID",
					"profileObjectTG",
					"profileObjectTGSrc",
					"profileObjectTGDst",
					"profileObjectSubObjectAND",
					"profileObjectSubObjectOR",
					"profileObjectTOS"})
			{			
				toAdd = null;
				log.debug("toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd+" "+s);
				if (params.containsKey(s) && CROSUtils.getParamValue(params, s, "").length()>0)
				{
					toAdd = p.getExisting( CProfileBase.InputIDToType.get(s));
					log.debug("toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd+" "+s);
					if (toAdd == null) {
						log.debug("toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd+" "+s);
						if(s.equals("profileObjectAdd"))
						{
							toAdd = new CProfileMatcherAdd( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectAddSrc"))
						{
							toAdd = new CProfileMatcherAddSrc( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectAddDst"))
						{
							toAdd = new CProfileMatcherAddDst( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectPort"))
						{
							toAdd = new CProfileMatcherPort( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectDevice"))
						{
							toAdd = new CProfileMatcherDevice( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectProtocol"))
						{
							toAdd = new CProfileMatcherProtocol( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectTOS"))
						{
							toAdd = new CProfileMatcherTOS( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectMACSrc"))
						{
							toAdd = new CProfileMatcherMACSrc( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectMACDst"))
						{
							toAdd = new CProfileMatcherMACDst( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectMAC"))
						{
							toAdd = new CProfileMatcherMAC( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectPortSrc"))
						{
							toAdd = new CProfileMatcherPortSrc( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}			
						else if(s.equals("profileObjectPortDst"))
						{
							toAdd = new CProfileMatcherPortDst( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValue(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectAppID"))
						{
							toAdd = new CProfileMatcherAppID( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValues(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd);
						}		
						else if(s.equals("profileObjectTG"))
						{
							toAdd = new CProfileMatcherTG( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValues(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectTGSrc"))
						{
							toAdd = new CProfileMatcherTGSrc( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValues(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectTGDst"))
						{
							toAdd = new CProfileMatcherTGDst( ros.databaseManager.getNewUniqueID(), name,
									description, CROSUtils.getParamValues(params, s, ""),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValues(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectSubObjectOR"))
						{
							// Sub-object parameters carry several ids, joined with commas, so
							// selections 12 and 15 become 12,15; the cast expects the parameter to
							// hold a String array.
							StringBuilder sb=new StringBuilder();
							String []d=(String [])params.get(s);
							for(String a:d) {
								if(sb.length()==0)
									sb.append(a);
								else sb.append(","+a);
							}							
							toAdd = new CProfileMatcherSubObjectOR( flowObjects,this, ros.databaseManager.getNewUniqueID(), name,
									description, sb.toString(),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						else if(s.equals("profileObjectSubObjectAND"))
						{
							StringBuilder sb=new StringBuilder();
							String []d=(String [])params.get(s);
							for(String a:d) {
								if(sb.length()==0)
									sb.append(a);
								else sb.append(","+a);
							}							
							toAdd = new CProfileMatcherSubObjectAND( flowObjects,this, ros.databaseManager.getNewUniqueID(), name,
									description, sb.toString(),false);
							log.debug("toAdd.value "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
						if (toAdd == null) {
							log.debug("toAdd == null"+p);
							p.removeField(CProfileBase.InputIDToType.get(s));							
						} else {
							log.debug("toAdd!=null "+p+" "+CROSUtils.getParamValue(params, s, "")+" "+toAdd);
						}
					} else {
						// An existing child is updated in place: composite children take every
						// selected value and repopulate from flowObjects, list-valued matchers
						// take every value, and the rest take the single value.
						if(s.equals("profileObjectSubObjectOR"))
						{
							StringBuilder sb=new StringBuilder();
							log.debug("toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));
							toAdd.value=CROSUtils.getParamValues(params, s,"");
							((CProfileMatcherSubObjectOR)toAdd).populate(flowObjects);
						}
						else if(s.equals("profileObjectSubObjectAND"))
						{
							log.debug("toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));
							toAdd.value=CROSUtils.getParamValues(params, s,"");
							((CProfileMatcherSubObjectAND)toAdd).populate(flowObjects);
						}
						else if(s.equals("profileObjectAppID"))
						{
							log.debug("toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));
							toAdd.setValue(CROSUtils.getParamValues(params, s, ""));
						}
						else if(s.equals("profileObjectNegate"))
						{
							// nothing to update
						}
						else if(s.equals("profileObjectTG"))
						{
							log.debug("toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));
							toAdd.setValue(CROSUtils.getParamValues(params, s, ""));
						}	
						else if(s.equals("profileObjectTGSrc"))
						{
							log.debug("toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));
							toAdd.setValue(CROSUtils.getParamValues(params, s, ""));
						}	
						else if(s.equals("profileObjectTGDst"))
						{
							log.debug("toAdd.value "+p+" value:"+CROSUtils.getParamValues(params, s, ""));
							toAdd.setValue(CROSUtils.getParamValues(params, s, ""));
						}							
						else
						{							
							log.debug("toAdd.value "+p+" value:"+CROSUtils.getParamValue(params, s, ""));
							toAdd.setValue(CROSUtils.getParamValue(params, s, ""));
						}
					}
				}				
				else {
					
					
					log.debug(" p.removeField "+p+" "+s+" "+CProfileBase.InputIDToType.get(s));
					p.removeField(CProfileBase.InputIDToType.get(s));
					
					
				}
				// Each child is stored or updated through addFlowObject before being attached, so
				// children are persisted before the parent.
				if(toAdd!=null)
				{
					log.debug("toAdd != null "+p+" "+toAdd);
					p.add(addFlowObject(flowObjects, toAdd,false));

				}else{
					
					log.debug("toAdd == null "+p+" "+toAdd);
				}
			}						
			
		log.debug("addFlowObject:"+p);
		// updateValue refreshes the parent's stored value from its children before the parent
		// itself is inserted or updated.
		p.updateValue();
		
		return addFlowObject(flowObjects, p);
	}
	private CProfileBase addFlowObject(Hashtable<Integer,CProfileBase> flowObjectsNew,CProfileBase thisone)
	{
		return addFlowObject(flowObjectsNew,thisone,false);
	}
	/**
	 * Puts the object into the given table and persists it: a new id is inserted unless loading,
	 * while an existing id is replaced and updated in the table even when loading.
	 */
	private CProfileBase addFlowObject(Hashtable<Integer,CProfileBase> flowObjectsNew,CProfileBase thisone,boolean loading)
	{
		log.debug("addFlowObject:"+thisone);
		if(!flowObjectsNew.containsKey(thisone.id))
		{
			log.debug("addFlowObject:"+thisone);
			flowObjectsNew.put(thisone.id, thisone);

			if(!loading)
			{
					log.debug("addFlowObject:"+thisone);

					ros.databaseManager.executePrepared(
							"insert into flowobjects (customerid,id,name,descr,type,value,negate) values (?,?,?,?,?,?,?)",
							new Object[]{customerid, thisone.id,thisone.name,thisone.description,thisone.type,thisone.value,thisone.negate});
			}
		}
		else
		{
			log.debug("addFlowObject:"+thisone);
			flowObjectsNew.put(thisone.id, thisone);
			ros.databaseManager.executePrepared(
					"update flowobjects set name=?,descr=?,type=?,value=?,negate=? where customerid=? and id=?",
					new Object[]{thisone.name,thisone.description,thisone.type,thisone.value,thisone.negate,customerid, thisone.id});
			
		}

		return thisone;
	}

	/**
	 * Maps a stored type number to its matcher class and adds it; any other number is dropped
	 * without notice. Types 898, 899 and 900 receive the table because their value lists other
	 * flow object ids, resolved later by compileRules.
	 */
	private void addSpecificFlowObject(Hashtable<Integer,CProfileBase> flowObjectsNew,int type, int id,String name,String descr,String value,boolean negate,boolean loading)
	{
		switch(type){
			case 1:
				addFlowObject(flowObjectsNew,new CProfileMatcherAddSrc( id,name, descr, value,negate),loading);
				break;
			case 2:
				addFlowObject(flowObjectsNew,new CProfileMatcherAddDst( id,name, descr, value,negate),loading);
				break;
			case 3:
				addFlowObject(flowObjectsNew,new CProfileMatcherAdd( id,name, descr, value,negate),loading);
				break;
			case 4:
				addFlowObject(flowObjectsNew,new CProfileMatcherPortSrc( id,name, descr, value,negate),loading);
				break;
			case 5:
				addFlowObject(flowObjectsNew,new CProfileMatcherPortDst( id,name, descr, value,negate),loading);
				break;
			case 6:
				addFlowObject(flowObjectsNew,new CProfileMatcherPort( id,name, descr, value,negate),loading);
				break;
			case 7:
				addFlowObject(flowObjectsNew,new CProfileMatcherProtocol( id,name, descr, value,negate),loading);
				break;
			case 8:
				addFlowObject(flowObjectsNew,new CProfileMatcherMACSrc( id,name, descr, value,negate),loading);
				break;
			case 9:
				addFlowObject(flowObjectsNew,new CProfileMatcherMACDst( id,name, descr, value,negate),loading);
				break;
			case 10:
				addFlowObject(flowObjectsNew,new CProfileMatcherMAC( id,name, descr, value,negate),loading);
				break;
			case 11:
				addFlowObject(flowObjectsNew,new CProfileMatcherDevice( id,name, descr, value,negate),loading);
				break;
			case 12:
				addFlowObject(flowObjectsNew,new CProfileMatcherTOS( id,name, descr, value,negate),loading);
				break;
			case 801:
				addFlowObject(flowObjectsNew,new CProfileMatcherAppID( id,name, descr, value,negate),loading);
				break;
			case 810:
				addFlowObject(flowObjectsNew,new CProfileMatcherTGSrc( id,name, descr, value,negate),loading);
				break;
			case 811:
				addFlowObject(flowObjectsNew,new CProfileMatcherTGDst( id,name, descr, value,negate),loading);
				break;
			case 812:
				addFlowObject(flowObjectsNew,new CProfileMatcherTG( id,name, descr, value,negate),loading);
				break;



			case 898:
				addFlowObject(flowObjectsNew,new CProfileMatcherSubObjectAND(flowObjectsNew,this,id,name, descr, value,negate),loading);
				break;
			case 899:
				addFlowObject(flowObjectsNew,new CProfileMatcherSubObjectOR(flowObjectsNew,this,id,name, descr, value,negate),loading);
				break;
			case 900:
				CProfileBase p;


				p = new CProfileMatcherAnd( 
					flowObjectsNew, 
					this,
					id,            //id
					name,       //name
					descr, //descr
					value,
					negate);
				addFlowObject(flowObjectsNew,p,loading);
				break;
		}
	}

	/**
	 * Builds a fresh table from this customer's rows in id order without writing back, then
	 * compiles it, which installs it as flowObjects.
	 */
	private void loadFlowObjects()
	{	
		Hashtable<Integer,CProfileBase> flowObjectsNew = new Hashtable<Integer,CProfileBase>();
		Vector v = ros.databaseManager.getVectorFromDBprepared("select id,name,descr,type,value,negate from flowobjects where customerid=? order by id asc",new Object[]{customerid});
		for(int i=0;i<v.size();i++)
		{
			Object[]o = (Object[]) v.elementAt(i);
			int id = ((Number)o[0]).intValue();
			String name = (String)o[1];
			String descr=(String)o[2];
			int type = ((Number)o[3]).intValue();
			String value =(String)o[4];
			boolean negate=(Boolean)o[5];
			
			log.debug("loadFlowObjects id:"+id+" key:"+name+" value"+value);
			addSpecificFlowObject(flowObjectsNew,type,id,name,descr,value,negate,true);
		}
		
		compileRules(flowObjectsNew);
	}
	/**
	 * Requires the Settings, Profiling role. Only ids below -1 pass the check, so -1, 0 and
	 * positive ids return without change. A found object removes its children first, then its own
	 * row.
	 */
	public void removeProfileObject(CUser thisUser, Hashtable params)
	{
		if(thisUser.hasRole("Settings, Profiling")==false)
			return ;
      
		int tbprofileid=-1;
		if (CROSUtils.getParamValueInt(params, "flowObjectID", -1)<tbprofileid){
			tbprofileid=CROSUtils.getParamValueInt(params, "flowObjectID", -1);
		}else{
			return;
		}
		if(!flowObjects.containsKey(tbprofileid))
			return;

		CProfileBase entry = flowObjects.get(CROSUtils.getParamValueInt(params, "flowObjectID", -1));
		if(entry!=null){
			flowObjects.remove(CROSUtils.getParamValueInt(params, "flowObjectID", -1));
			
			entry.removeChildren( ros.databaseManager);
			
			ros.databaseManager.executePrepared("delete from flowobjects where customerid=? and id=?",new Object[]{customerid, CROSUtils.getParamValueInt(params, "flowObjectID", -1)});
			flowObjects.remove(CROSUtils.getParamValueInt(params, "flowObjectID", -1));
		}
	}
	/**
	 * Resolves composite references by calling populate on every type 898, 899 and 900 object,
	 * summing what they return, and repeating while the sum is above 0. At most 1000 passes run;
	 * if references remain after that, flowObjects becomes an empty table instead of the new one.
	 */
	private void compileRules(Hashtable<Integer,CProfileBase>flowObjectsNew)
	{
		int countOfNull,runcount=0;
		do{
			countOfNull=0;
			for(Enumeration<CProfileBase> e=flowObjectsNew.elements(); e.hasMoreElements();) {
	        	CProfileBase p = e.nextElement();

	        	switch(p.type) {
	        	case 898:
	        		countOfNull+=((CProfileMatcherSubObjectAND)p).populate(flowObjectsNew);
	        		break;
	        	case 899:
		        	countOfNull+=((CProfileMatcherSubObjectOR)p).populate(flowObjectsNew);
		        	break;
	        	case 900:
	        		countOfNull+=((CProfileMatcherAnd)p).populate(flowObjectsNew);
		        	break;
	        	}
	        	log.debug(p);
	        }
			runcount++;
			log.debug("compileRules countOfNull:"+countOfNull);
		}while(countOfNull>0 && runcount<1000);		
		// The new table replaces flowObjects only when a pass ended with a zero sum.
		if(runcount<1000)
			flowObjects=flowObjectsNew;
		else {
			flowObjects=new Hashtable<Integer,CProfileBase>();
			log.warn("New Rules havent taken,resetting rules");
		}
	}

	/**
	 * Rows are read by rank descending; a row whose flow object was not loaded is skipped.
	 */
	private void loadDefinedApplication(){  //needs flowObjects to be filled first
		Vector v = ros.databaseManager.getVectorFromDBprepared("select id,rank,flowobject,name,descr from definedapplications where customerid=? order by rank desc,id asc", new Object[]{customerid});
		for (int i=0; i<v.size(); i++){
			
			Object[] o=(Object[])v.elementAt(i);
			int id=((Number)o[0]).intValue();
			int rank=((Number)o[1]).intValue();
			int flowObjectID=((Number)o[2]).intValue();
			String name=(String)o[3];
			String descr=(String)o[4];
			if (flowObjects.containsKey(flowObjectID)){
			CDefinedApplication da=new CDefinedApplication(this,id,rank,flowObjects.get(flowObjectID),name,descr);
			definedApplications.add(da);
			}
		}
	}
	
	/**
	 * Reads every definedservers row, rank ascending, with no customer filter.
	 */
	private void loadDefinedServers(){
		Vector v = ros.databaseManager.getVectorFromDBprepared("select id,rank,name,descr,ips,ports,protocol from definedservers  order by rank asc,id desc", null);
		for (int i=0; i<v.size(); i++){
			
			Object[] o=(Object[])v.elementAt(i);
			int id=((Number)o[0]).intValue();
			int rank=((Number)o[1]).intValue();
			String name=(String)o[2];
			String descr=(String)o[3];
			String ips=(String)o[4];
			String ports=(String)o[5];
			String protocol=(String)o[6];
			CDefinedServers da=new CDefinedServers(this,id,rank,name,descr,ips,ports,protocol);
			definedServers.add(da);
		}
	}
	
	/**
	 * Needs the role and a definedServerID other than -1; removes the entry from memory, then
	 * deletes its row.
	 */
	public void removeDefinedServer(CUser thisUser, Hashtable params) {		
		if (thisUser.hasRole("Settings, Profiling")){
			if (params.containsKey("definedServerID")){				
				int id=CROSUtils.getParamValueInt(params,"definedServerID",-1);
				if (id==-1){
					log.warn("no valid id");
					return;
				}
				CDefinedServers entry=getDefinedServerintString(id);
				if (entry!=null){
					 definedServers.remove(entry);	
					ros.databaseManager.executePrepared("delete from definedservers where  id=?",new Object[] { entry.id });						
				}
			} else log.warn("No server id defined to remove");
		}		
	}
	
	/**
	 * New servers go to the end with rank size + 1. Edits replace name, description, addresses,
	 * ports and protocol and call update. Both paths save the server.
	 */
	public void addDefinedServer(CUser thisUser, Hashtable params) {
		if (thisUser.hasRole("Settings, Profiling")){			
			boolean isnew=true;
			int rank=CROSUtils.getParamValueInt(params,"definedApplicationRank",-1);
			int id;
			if (params.containsKey("definedServerID")){				
				id=CROSUtils.getParamValueInt(params,"definedServerID",-1);
				if (id==-1){
					log.warn("no valid id");
					return;
				}
				isnew=false;
			}else 
				id=ros.databaseManager.getNewUniqueID();
			
			
			String name=CROSUtils.getParamValue(params,"definedServerName",""+id);
			String description= CROSUtils.getParamValue(params,"definedServerDescr","");
			CDefinedServers p;			
			if (isnew){
				p=new CDefinedServers(this,id,definedServers.size()+1,name,description,
						CROSUtils.getParamValue(params,"definedServerIPs",""),
						CROSUtils.getParamValue(params,"definedServerPorts",""),						
						CROSUtils.getParamValue(params,"definedServerProtocol",""));
				definedServers.add(p);
			}else{
				p=getDefinedServerintString(id);
				p.name=name;
				p.description=description;
				p.ips=CROSUtils.getParamValue(params,"definedServerIPs","");
				p.ports=CROSUtils.getParamValue(params,"definedServerPorts","");				
				p.protocol=CROSUtils.getParamValue(params,"definedServerProtocol","");				
				p.update();
			}
			p.save(ros.databaseManager);			
		}		
	}
	
	public CDefinedServers getDefinedServerintString(int thisid) {		
		for (CDefinedServers p:definedServers) {
			if (p.id==thisid) 
				return p;			
		}
		return null;
	}
	
	
	/**
	 * The flow object comes from definedApplicationFlowObject and is null when that id is unknown.
	 * rank is used only for new entries.
	 */
	public void addDefinedApplication(CUser thisUser, Hashtable params) {
		if (thisUser.hasRole("Settings, Profiling")){
			
			boolean isnew=true;
			int rank=CROSUtils.getParamValueInt(params,"definedApplicationRank",-1);
			int id;
			if (params.containsKey("definedApplicationID")){				
				id=CROSUtils.getParamValueInt(params,"definedApplicationID",-1);
				if (id==-1){
					log.warn("no valid id");
					return;
				}
				isnew=false;
			}else 
				id=ros.databaseManager.getNewUniqueID();
			
			
			String name=CROSUtils.getParamValue(params,"definedApplicationName",""+id);
			String description= CROSUtils.getParamValue(params,"definedApplicationDescr","");
			CProfileBase flowObject=flowObjects.get(CROSUtils.getParamValueInt(params,"definedApplicationFlowObject",-1));
			CDefinedApplication p;
			
			if (isnew){
				p=new CDefinedApplication(this,id,rank,flowObject,name,description);
				definedApplications.add(p);
			}else{
				p=getDefinedApplicationintString(id);
				p.name=name;
				p.description=description;
				p.profile=flowObject;
				
			}
			p.save(ros.databaseManager);
			
		}		
	}
	
	
	public CDefinedApplication getDefinedApplicationintString(int thisid) {		
		for (CDefinedApplication p:definedApplications) {
			if (p.id==thisid) 
				return p;			
		}
		return null;

	}
	
	
	/**
	 * Also removes the flow object named by the separate flowObjectID parameter from flowObjects,
	 * which is key -1 when that parameter is absent.
	 */
	public void removeDefinedApplication(CUser thisUser, Hashtable params) {		
		if (thisUser.hasRole("Settings, Profiling")){
			if (CROSUtils.getParamValueInt(params,"definedApplicationID",-1) != -1){			
				CDefinedApplication entry=getDefinedApplicationintString(CROSUtils.getParamValueInt(params,"definedApplicationID",-1));
				if (entry!=null){
					flowObjects.remove(CROSUtils.getParamValueInt(params,"flowObjectID",-1));
					 definedApplications.remove(entry);	
					ros.databaseManager.executePrepared("delete from definedapplications where customerid=? and id=?",new Object[] { customerid,entry.id });						
				}
			} 
		}
	}
	/**
	 * Only event type -20 is handled: the flow JSON gets the profile and application names and
	 * goes out as a Profile Exception trigger, with an events row including source and destination
	 * locations. Other types do nothing.
	 */
	void addEventforProfiler(CProfiler aThis,int eventTypes, CFlowRecord flowRecord, String profilename){
	switch (eventTypes){	
	case -20: // profiler exception
			JSONObject fd=flowRecord.toJSON().put("time",flowRecord.now).put("timeH",CROSUtils.getDateLong(flowRecord.now));
			fd.put("Eventer",CROSUtils.inet_btoa(flowRecord.srcadd));
			fd.put("Profile", profilename);
			fd.put("eventname", "Profiler Exception");
			fd.put("Application",getApplicationName(flowRecord.appid));
			addDNSToEventAndSubmit(flowRecord.now,ROS.triggertypesByName.get("Profile Exception"),fd,"events"+(ROS.isPostgres?"_"+(flowRecord.starttime - flowRecord.starttime % ROS.eventsWindow):"")  +"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)",null, false, ROS.eventsWindow,
			customerid+"\t"+flowRecord.device.ip+"\t"+flowRecord.starttime+"\t"+eventTypes+"\t"+8+"\t"+CROSUtils.inet_btoa(flowRecord.srcadd)+"\tProfiler Exception "+aThis.name+"("+aThis.id+")"+"\t"+1+"\t","\tProfiler\t"+profilename+"\t"+100+"\t"+100+"\t"+CROSUtils.inet_btoa(flowRecord.dstadd)+ros.getLocationString(flowRecord.srcadd)+ros.getLocationString(flowRecord.dstadd)+"\n"				
					);
			
			break;	
	}
	}
	

	/**
	 * Delivers one event four ways: to the event runner when a script listens on triggertype, to
	 * syslog and to mail when the per-type flag is on, and as a row appended to the buffered
	 * savedTableName table. Any exception is logged and skips the remaining steps.
	 */
	public void addDNSToEventAndSubmit(long now, Integer triggertype, JSONObject fd ,String savedTableName, String createStatement, boolean unlimited, long maxAge,String prefd, String postfd) {
		try {log.warn("now = "+now+" triggertype = "+triggertype+" fd= "+fd.toString());
			if (CEventRunnerManager.hasTrigger[triggertype])eventRunnerManager.addTrigger(now,triggertype,fd);
			// Syslog forwarding needs the sender enabled overall and the flag for this trigger
			// type; types without a case here are never forwarded.
			if (ros.syslogSender.syslogEnabled && null != triggertype)
			switch (triggertype) {
			case 10: 	if (ros.syslogSender.syslogEnabledBlackListSrc) 				ros.syslogSender.send(fd.toString());		break;
			case 11: 	if (ros.syslogSender.syslogEnabledBlackListDst) 				ros.syslogSender.send(fd.toString());		break;
			case 12:			if (ros.syslogSender.syslogEnabledProfile)			 			ros.syslogSender.send(fd.toString());		break;
			case 14:	if (ros.syslogSender.syslogEnabledSynSrcNetworkSweep) 			ros.syslogSender.send(fd.toString());		break;
			case 15:		if (ros.syslogSender.syslogEnabledSynSrcPort) 					ros.syslogSender.send(fd.toString());		break;	
			case 16:if (ros.syslogSender.syslogEnabledSynSrcNetworkAndPortSweep)	ros.syslogSender.send(fd.toString());		break;
			case 17:if (ros.syslogSender.syslogEnabledSynDstUnreachableServer)	ros.syslogSender.send(fd.toString());		break;
			case 18:	if (ros.syslogSender.syslogEnabledSynDstPortSweep)				ros.syslogSender.send(fd.toString());		break;
			case 19:if (ros.syslogSender.syslogEnabledSynDstNetworkAndPortSweep)	ros.syslogSender.send(fd.toString());	break;
			case 24:if (ros.syslogSender.syslogEnabledDeviceRestartsSendingFlows)	ros.syslogSender.send(fd.toString());	break;															  
			case 25:if (ros.syslogSender.syslogEnabledDeviceStopsSendingFlows)			ros.syslogSender.send(fd.toString());	break;										
			case 35					:if (ros.syslogSender.syslogEnabledInterfaceUsageTriggered)	ros.syslogSender.send(fd.toString());				break;		
			case 36					:if (ros.syslogSender.syslogEnabledInterfaceUsageCleared)	ros.syslogSender.send(fd.toString());							break;		
			
			default:break;
			}
			
			// Mail is gated by the mailEnabled of ROS.customerData, not necessarily this instance,
			// and then by the per-type mail flag.
			if (ROS.customerData.mailEnabled){
			switch (triggertype) {
			case 10: 	if (ros.syslogSender.mailEnabledBlackListSrc) 				ros.syslogSender.sendMail(fd);		break;
			case 11: 	if (ros.syslogSender.mailEnabledBlackListDst) 				ros.syslogSender.sendMail(fd);		break;
			case 12:			if (ros.syslogSender.mailEnabledProfile)			 		ros.syslogSender.sendMail(fd);		break; 
			case 14:	if (ros.syslogSender.mailEnabledSynSrcNetworkSweep) 		ros.syslogSender.sendMail(fd);		break;
			case 15:		if (ros.syslogSender.mailEnabledSynSrcPort) 				ros.syslogSender.sendMail(fd);		break;
			case 16:if (ros.syslogSender.mailEnabledSynSrcNetworkAndPortSweep)ros.syslogSender.sendMail(fd);	break;
			case 17:if (ros.syslogSender.mailEnabledSynDstUnreachableServer)ros.syslogSender.sendMail(fd);	break;
			case 18:	if (ros.syslogSender.mailEnabledSynDstPortSweep)			ros.syslogSender.sendMail(fd);		break;
			case 19:if (ros.syslogSender.mailEnabledSynDstNetworkAndPortSweep)	ros.syslogSender.sendMail(fd);	break;
			case 24:if (ros.syslogSender.mailEnabledDeviceRestartsSendingFlows)	ros.syslogSender.sendMail(fd);	break;
			case 25:	if (ros.syslogSender.mailEnabledDeviceStopsSendingFlows)	ros.syslogSender.sendMail(fd);	break;
			case 35:if (ros.syslogSender.mailEnabledInterfaceUsageTriggered)  ros.syslogSender.sendMail(fd);break;
			case 36:if (ros.syslogSender.mailEnabledInterfaceUsageCleared	  )	ros.syslogSender.sendMail(fd);	break;
			default:break;
			}
			}
						
			// The row is prefd, the event JSON and postfd joined; a full buffer queues a system
			// alert naming the table.
			if (!ros.databaseManager.getSavedTable(savedTableName,createStatement, unlimited,maxAge).myvector.addLimited((prefd+fd.toString()+postfd).getBytes())) ROS.customerData.systemAlert("Dropping rows on table "+savedTableName);
			
		}catch (Exception e) {
			
				log.warn(e,e.fillInStackTrace());
				
		}
		}
	
	
	
	/**
	 * When a script listens on type, every regex group of the matcher, from group 0, the whole
	 * match, upward, becomes a field_<n> entry in the trigger data.
	 */
	void addEventSyslog (int type,CSyslogMatcherUser matcher){
		if (CEventRunnerManager.hasTrigger[type]){
			long now=System.currentTimeMillis();
			JSONObject data=new JSONObject();
			JSONArray jas=new JSONArray();
			for (int i=0;i<=matcher.m.groupCount();i++){
				jas.put(new JSONObject().put("field_"+i,matcher.m.group(i)));
			}
			data.put("fields", jas);
			eventRunnerManager.addTrigger(now,type,data.put("time",now).put("timeH", CROSUtils.getDateLong(now)));

		}
	}
	
	
	
	/**
	 * Handles blacklist hits: -12 for the destination address and -11 for the source. The matching
	 * blacklist's hit count rises, then the event is submitted with its url, category, confidence
	 * and severity. Exceptions are logged with the flow's JSON; other types do nothing.
	 */
	void addEvent(int eventTypes, CFlowRecord flowRecord){
		try {
		switch (eventTypes){

		case -12: // black list destination hit
				CBlacklistSubscription blacklist=ros.getBlacklistName(flowRecord.dstadd);
				blacklist.hits++;
				JSONObject fd=flowRecord.toJSON().put("time",flowRecord.now).put("timeH",CROSUtils.getDateLong(flowRecord.now));
				fd.put("Eventer",CROSUtils.inet_btoa(flowRecord.dstadd));
				fd.put("Black List Type","Destination");
				fd.put("Black List",blacklist.url);
				fd.put("Severity",blacklist.severity);fd.put("Confidence",blacklist.confidence);fd.put("Category",blacklist.display);
				fd.put("eventname", "Black List Dst");
				fd.put("Application",getApplicationName(flowRecord.appid));
				
				addDNSToEventAndSubmit(flowRecord.now,ROS.triggertypesByName.get("Black List Dst"),fd,"events"+(ROS.isPostgres?"_"+(flowRecord.starttime - flowRecord.starttime % ROS.eventsWindow):"")+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)",null, false, ROS.eventsWindow,
				customerid+"\t"+flowRecord.device.ip+"\t"+flowRecord.starttime+"\t"+eventTypes+"\t"+8+"\t"+CROSUtils.inet_btoa(flowRecord.dstadd)+"\tBlack List Dst Hit("+blacklist.display+") "+CROSUtils.inet_btoa(flowRecord.srcadd)+"->"+CROSUtils.inet_btoa(flowRecord.dstadd)+"\t"+1+"\t","\t"+blacklist.url+"\t"+blacklist.display+"\t"+blacklist.confidence+"\t"+blacklist.severity+"\t"+CROSUtils.inet_btoa(flowRecord.srcadd)+ros.getLocationString(flowRecord.srcadd)+ros.getLocationString(flowRecord.dstadd)+"\n"				
						);
				
				break;
		case -11: // black list source hit
			 blacklist=ros.getBlacklistName(flowRecord.srcadd);
			 blacklist.hits++;
			 fd=flowRecord.toJSON().put("time",flowRecord.now).put("timeH",CROSUtils.getDateLong(flowRecord.now));
			 fd.put("Eventer",CROSUtils.inet_btoa(flowRecord.srcadd));
			 fd.put("Black List",blacklist.url);
			 fd.put("Severity",blacklist.severity);fd.put("Confidence",blacklist.confidence);fd.put("Category",blacklist.display);
			 fd.put("Black List Type","Source");
			 fd.put("Application",getApplicationName(flowRecord.appid));
			 fd.put("eventname", "Black List Src");
			 
			addDNSToEventAndSubmit(flowRecord.now,ROS.triggertypesByName.get("Black List Src"),fd,"events"+(ROS.isPostgres?"_"+(flowRecord.starttime - flowRecord.starttime % ROS.eventsWindow):"")+"(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)",null, false, ROS.eventsWindow,
			customerid+"\t"+flowRecord.device.ip+"\t"+flowRecord.starttime+"\t"+eventTypes+"\t"+8+"\t"+CROSUtils.inet_btoa(flowRecord.srcadd)+"\tBlack List Src Hit("+blacklist.display+") "+CROSUtils.inet_btoa(flowRecord.srcadd)+"->"+CROSUtils.inet_btoa(flowRecord.dstadd)+"\t"+1+"\t","\t"+blacklist.url+"\t"+blacklist.display+"\t"+blacklist.confidence+"\t"+blacklist.severity+"\t"+CROSUtils.inet_btoa(flowRecord.dstadd)+ros.getLocationString(flowRecord.srcadd)+ros.getLocationString(flowRecord.dstadd)+"\n"				
					);
			
			break;

			 
		}
		}catch (Exception e){
			log.warn(e+"\n"+eventTypes+"\n"+flowRecord.toJSON(),e.fillInStackTrace());
		}
		
	}
	
	/**
	 * profilerid 1, the default, means create: a new id and rank 9999 are given and the profiler
	 * is appended to the list. Any other id edits that profiler when it exists.
	 */
	public void addProfiler(Hashtable params) {
		int id=CROSUtils.getParamValueInt(params,"profilerid",1);
		String name=CROSUtils.getParamValue(params,"profilername","").trim();
		String description= CROSUtils.getParamValue(params,"profilerdescription","").trim();
		String[] entries= (String[])params.get("profilerentry");
		String[] allowed= (String[])params.get("profilerallowed");
		int alertEntry = CROSUtils.getParamValueInt(params,"alertEntry",0);
		int alertExit  = CROSUtils.getParamValueInt(params,"alertExit",0);
		if (id==1) {
			CProfiler p=new CProfiler(this,ros.databaseManager.getNewUniqueID(),9999,name,description,alertEntry==1,alertExit==1);
			p.updateEntry(CROSUtils.toIntArray(entries));
			p.updateAllowed(CROSUtils.toIntArray(allowed));
			p.save();
			profilers.add(p);
			
		}else {
			CProfiler p=getProfiler(CROSUtils.getParamValueInt(params,"profilerid",1));
			if ((null!=p) ) {
				p.update(name, description,alertEntry==1,alertExit==1);
				p.updateEntry(CROSUtils.toIntArray(entries));
				p.updateAllowed(CROSUtils.toIntArray(allowed));
			    p.save();
				
			}
			
		}
	}
	
	/**
	 * Loads profilers rank ascending, each with its entry and allowed lists.
	 */
	private void loadProfilers() {
		Vector v = ros.databaseManager.getVectorFromDBprepared("select id,rank,name,descr,alertentry,alertexit from profilers where customerid=? order by rank asc,id desc", new Object[]{customerid});
		for (int i=0; i<v.size(); i++){
			Object[] o=(Object[])v.elementAt(i);
			int id=((Number)o[0]).intValue();
			int rank=((Number)o[1]).intValue();
			String name=((String)o[2]).trim();
			String description=((String)o[3]).trim();
			boolean alertonentry=(Boolean)o[4];
			boolean alertonexit=(Boolean)o[5];
			CProfiler p=new CProfiler(this,id,rank,name,description,alertonentry,alertonexit);
			p.loadEntryAndAllowed();
			profilers.add(p);
		}
	}
	
	/**
	 * Resets exceptions, sampled clients and hits, leaving hitspersist untouched.
	 */
	public void clearExceptions(Hashtable params) {
		CProfiler p=getProfiler(CROSUtils.getParamValueInt(params,"profilerid",1));
		if ((null!=p) ) {
			p.clearExceptions();
			p.clients.clear();
			p.hits=0;
			}
	}


    /**
     * Only ids below 1 are searched; the first match is removed from the list and then its stored
     * data.
     */
    public void removeProfiler(Hashtable params) {
        Iterator<CProfiler> it = profilers.iterator();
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

    /**
     * Loads server subnets for this customer, then updates space savers; both are logged at warn
     * level to mark start-up progress.
     */
    void init() {
        log.warn("startup loadServerSubnets");
        ros.databaseManager.loadServerSubnets(customerid);
        log.warn("startup updateSpaceSavers");
        ros.databaseManager.updateSpaceSavers();
    }

    /**
     * editrunnerscript, when present, replaces runnerscript. A scriptid means edit, otherwise a
     * new id is drawn. The user's email and the current time are recorded with the script.
     */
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
            scriptid = ros.databaseManager.getNewUniqueID();
        }
        eventRunnerManager.addScript(scriptid, name, descr, script, false, thisUser.email, System.currentTimeMillis(), triggerType);
    }

    public CEventRunnerManager getEventRunnerManager() {
        return eventRunnerManager;
    }

    public void removeEventRunnerScript(Hashtable params, CUser thisUser) {
        if (params.containsKey("scriptid")) {
            eventRunnerManager.removeEventRunnerScript(CROSUtils.getParamValueInt(params, "scriptid", 0), thisUser.email);
        }

    }

    public void clearEventRunnerScript(Hashtable params, CUser thisUser) {
        if (params.containsKey("scriptid")) {
            eventRunnerManager.clearEventRunnerScript(CROSUtils.getParamValueInt(params, "scriptid", 0), thisUser.email);
        }

    }

    /**
     * Get-or-create: an unknown name gets a new empty map stored under it.
     */
    public HashMap getDataStore(String name) {
        if (!DataStores.containsKey(name)) {
            DataStores.put(name, new HashMap());
        }
        return DataStores.get(name);
    }

    /**
     * Returns zeros during the first minute after start. Afterwards it sums each device's
     * lastFlowCountBySource over the four source types and divides by 60, so 1,200 counted for a
     * type gives 20.0. A device whose array read fails is logged and skipped.
     */
    public float[] flowsPerSecondAllByType()
    {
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
            lastFlowCountBySource[i] /= 60f;
        }
        return lastFlowCountBySource;
    }
    /**
     * Sums each device's flowsPerSecond; 0 during the first minute after start.
     */
    public long flowsPerSecondAll()
    {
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
    /**
     * Sums each device's flowsHourlyAverage; 0 during the first minute after start.
     */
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

    /**
     * Seeds one IP category named Function when the customer has no categories, then rebuilds both
     * static maps from scratch for every index of CDatabaseManager.attributetypes, so references
     * taken from the old maps no longer reflect later changes.
     */
    private void loadCategories() {
        long l = ros.databaseManager.getLongFromDB("select count(*) from attributecategories where customerid=" + customerid, 0);
        if (l == 0) {
            ros.databaseManager.executePrepared("insert into attributecategories(customerid,attribtype,categoryname,isunique,lifetime,choices,url) values(" + customerid + ",5,'Function',true,0,'','')", null);
        }
        for (int i = 0; i < CDatabaseManager.attributetypes.length; i++) {
            categories.put(i, new ConcurrentHashMap<Integer, CAttribCategory>());
            categoriesByName.put(i, new ConcurrentHashMap<String, CAttribCategory>());
        }
        // A row whose type has no slot or whose columns fail to cast is logged and skipped.
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select id,customerid,attribtype,categoryname,isunique,lifetime,choices,url from attributecategories where customerid=" + customerid);
        log.warn("Loading loadCategories :" + v.size());
        for (Object[] o : v) {
            try {
                CAttribCategory cat = new CAttribCategory(((Number) o[0]).intValue(), ((Number) o[1]).intValue(), ((Number) o[2]).intValue(), (String) o[3], (Boolean) o[4], (Long) o[5], (String) o[6], (String) o[7]);
                categories.get(((Number) o[2]).intValue()).put(((Number) o[0]).intValue(), cat);
                categoriesByName.get(((Number) o[2]).intValue()).put((String) o[3], cat);
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
        log.warn("Loading loadCategories done");

    }

    /**
     * Reads up to 100,000 searchips rows, newest first, whose firstseen is at or after
     * CROSUtils.getModTime applied to one hour ago with a one-hour step, creating IP entries as
     * needed and adding each row as a loaded sighting.
     */
    private void loadSeenIPS() {
        log.warn("Loading loadSeenIPS ");
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select ip,firstseen,device,ifindex,flows from searchips where firstseen>=" + CROSUtils.getModTime(System.currentTimeMillis() - 3600000l, 3600000l) + " order by firstseen desc limit 100000");
        log.warn("Loading loadSeenIPS ip:" + v.size());
        for (Object[] o : v) {
            try {
                BigInteger ip = ((BigDecimal) o[0]).toBigInteger();
                CIPAddress thisIP = null;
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

    /**
     * Loads stored attribute values for IPs, MACs, devices, interfaces and users. IP and MAC
     * entries are created when missing, rows for unknown devices are skipped with a warning,
     * interface rows need a known device, and user rows create the user through getUserSeen.
     */
    private void loadAttributes() {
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
        CDevice thisDevice;
        for (Object[] o : v) {
            BigInteger ip = ((BigDecimal) o[0]).toBigInteger();
            if (devices.containsKey(ip)) {
                thisDevice = devices.get(ip);
            } else {
                log.warn("Trying to add attrib to unknown device+" + ip);
                continue;
            }
            thisDevice.addAttrib(categories.get(1).get(((Number) o[1]).intValue()), (String) o[2], null, null, null);
        }
        log.warn("Loading loadAttributes device:" + v.size() + " done");

        v = ros.databaseManager.getVectorFromDBKW2("select key1,key2,attribcategory,attribvalue from attributevalues_2 where customerid=" + customerid);
        log.warn("Loading loadAttributes interface:" + v.size());
        CInterface ifindex;
        CDevice dev;
        for (Object[] o : v) {
            try {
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

    /**
     * Creates this customer's location tables; the CREATE statements are issued on every start.
     * Under Postgres, alliplocations_<id> inherits alliplocations and allmaclocations_<id> gets a
     * mac index. Timed cam and arp tables are created for now and for 86,400,000 ms, one day,
     * later.
     */
    private void createTables() {
        if (ROS.isPostgres) {
            ros.databaseManager.executePrepared("create table alliplocations_" + customerid + " () inherits (alliplocations) ", null);
        }
        ros.databaseManager.executePrepared("create table allmaclocations_" + customerid + " (customerid integer,device numeric(39),mac bigint,ip numeric(39), vlan integer,ifindex int,lastseen bigint,devicel2 numeric(39),ifindexl2 integer,lastseenl2 bigint,firstseen bigint)", null);

        if (ROS.isPostgres) {
            ros.databaseManager.executePrepared("CREATE index keys_allmaclocations_ on allmaclocations_" + customerid + " using btree(mac);", null, true);
        }

        if (ROS.isPostgres) {
            ros.databaseManager.executePrepared("" +
                            "drop RULE if exists \"replace_alliplocations_" + customerid + "\" on  alliplocations_" + customerid
                    , null);

        }

        ros.databaseManager.createTimedCamArps(System.currentTimeMillis(), customerid);
        ros.databaseManager.createTimedCamArps(System.currentTimeMillis() + (86400000), customerid);
    }

    /**
     * Inserts a unique category with lifetime 0 and reloads every category.
     */
    public void addCategory(String categoryName, int attribtype) {
        ros.databaseManager.executePrepared("insert into attributecategories(customerid,attribtype,categoryname,isunique,lifetime,choices,url) values(?,?,?,true,0,'','')",
                new Object[]{customerid, attribtype, categoryName});
        loadCategories();
    }
    /**
     * With categoryid the category is renamed; otherwise one of type attribtype is inserted.
     * Either way both maps are rebuilt.
     */
    public void addCategory(Hashtable params, CUser thisUser) {
        if (params.containsKey("categoryid")) {
            ros.databaseManager.executePrepared("update attributecategories set categoryname=? where customerid=? and id=?", new Object[]{CROSUtils.getParamValue(params,"category",""),customerid,CROSUtils.getParamValueInt(params, "categoryid", -1)});
        } else {
            ros.databaseManager.executePrepared("insert into attributecategories(customerid,attribtype,categoryname,isunique,lifetime,choices,url) values(?,?,?,true,0,'','')",
                    new Object[]{customerid, CROSUtils.getParamValueInt(params, "attribtype", -1), CROSUtils.getParamValue(params, "category", "")});
        }
        loadCategories();

    }

    /**
     * key may be address text or a decimal number; the category must already exist for type 5.
     */
    public void addIPAttribute(String key, int category, String attrib) {
        if ((category != -1 && (categories.get(5).containsKey(category)))) {
            CAttribCategory thiscat = categories.get(5).get(category);
            if (CROSUtils.isIP(key)) {
                addIPAttrib(CROSUtils.inet_atob(key), thiscat, attrib);
            } else {
                addIPAttrib(new BigDecimal(key).toBigInteger(), thiscat, attrib);
            }
        } else {
            log.warn("No valid category:" + category + " " + attrib);
        }
    }
    public void addIPAttribute(String key, String category, String attrib) {
        addIPAttribute(key,category,attrib,false);
    }
        /**
         * The category is found by name and created when missing.
         */
        public void addIPAttribute(String key, String category, String attrib, boolean replace) {
            int categoryid = getAddCategory(5, category);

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
    /**
     * Takes address text only, converted with inet_atob.
     */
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

    /**
     * A getAddCategory result of -1 means the category could be neither found nor created.
     */
    public void addMACAttribute(String key, String category, String attrib) {
        int categoryid = getAddCategory(4, category);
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
        addDeviceAttribute(key, categories.get(1).get(categoryid), attrib);
    }

    public void addDeviceAttribute(String key, CAttribCategory category, String attrib) {
        if (CROSUtils.isIP(key)) {
            addDeviceAttrib(CROSUtils.inet_atob(key), category, attrib);
        } else {
            addDeviceAttrib(new BigDecimal(key).toBigInteger(), category, attrib);
        }
    }

    /**
     * key2 is the ifindex as decimal text; key1 is address text or a decimal number.
     */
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


    /**
     * Every proxy field is saved, so an absent one is stored as empty.
     */
    public void saveProxySettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"proxyServer", "proxyUser", "proxyPassword", "proxyPort"}) {
            addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
        }
    }

    /**
     * Saves only the zeromq_ fields present in the request. Brokers are saved only when empty or
     * digits optionally prefixed by *:, so 5556 and *:5556 pass but host:5556 is dropped.
     */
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
        // Any brokers parameter, accepted or not, clears two identifier fields on ROS and the two
        // settings that record them.
        if (params.get("zeromq_brokers") != null) {
            ROS.APEX_ID = "";
            ROS.APEX_ASSET_NAME = "";
            addSettingSingle("zeromq_enabled_by_apexassetname", "", false);
            addSettingSingle("zeromq_enabled_by_apexid", "", false);
        }
    }

    /**
     * Only the fields present in the request are saved.
     */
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

    /**
     * Always saves the server field, as empty when absent.
     */
    public void saveSyslogSettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"syslog_forensics_server"}) {
            addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
        }
    }
    /**
     * Makes one HTTP test through CHomeCaller and reports success or failure as a screen message.
     */
    public void testProxySettings(PrintWriter p, Hashtable params, CUser thisUser) {
        CHomeCaller hc = new CHomeCaller(ros);
        boolean ok = hc.doHTTPTest();
        if (ok) {
            thisUser.addScreenMessage(new CScreenMessage("Test Success", 0));
        } else {
            thisUser.addScreenMessage(new CScreenMessage("Test Failed", 3));
        }
    }

    /**
     * Every mail field is saved, so absent fields become empty; an empty mailPort then fails to
     * parse in setValues and the previous port stays.
     */
    public void saveMailSettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"mailEnabled", "mailFrom", "mailTo", "mailTLS", "mailUser", "mailPass", "mailServer", "mailPort"}) {
            this.addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
        }
    }

    /**
     * Saves the level only when supplied; setValues applies it to the root logger.
     */
    public void saveLogSettings(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("logginglevel")) {
            this.addSettingSingle("logginglevel", CROSUtils.getParamValue(params, "logginglevel", "WARN"), false);
        }
    }

    /**
     * Sends at once with the current settings, bypassing the queue and the mailEnabled flag.
     */
    public void testMailSettings(PrintWriter p, Hashtable params, CUser thisUser) {
        CMail mail = new CMail(mailTo, "Test Mail", "Test message text");
        boolean sent = false;
        String message = "";
        try {
            sent = mail.send(mailServer, mailPort, mailFrom, mailTLS, mailUser, mailPass);
            sentMails++;
        } catch (Exception e) {
            message = e.getMessage();
        }
        if (sent) {
            thisUser.addScreenMessage(new CScreenMessage("Test mail success", 0));
        } else {
            thisUser.addScreenMessage(new CScreenMessage("Test mail failed, see log for detail", 3));
        }
    }

    /**
     * Sends every queued mail, stopping at the first failure.
     */
    public void processMail() {
        int count = mailQueue.size();
        if (count == 0) {
            return;
        }
        long start = System.currentTimeMillis();
        int processed = 0;
        try {
            // Each mail is removed only after send returns, so the one that throws stays at the
            // head and is retried first on the next call. With mail disabled the queue is drained
            // without sending.
            while (mailQueue.size() > 0) {
                processed++;
                if (this.mailEnabled) {
                    mailQueue.elementAt(0).send(mailServer, mailPort, mailFrom, mailTLS, mailUser, mailPass);
                }
                sentMails++;
                mailQueue.remove(0);

            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        if (processed > 0 && log.isDebugEnabled()) {
            log.debug("Processed " + processed + " mails in " + (System.currentTimeMillis() - start));
        }
    }

    /**
     * Queues for mailTo when mail is enabled and returns the new queue length; -1 when disabled,
     * with nothing queued.
     */
    public int addmail(String subject, String message) {
        if (mailEnabled) {
            try {
                mailQueue.add(new CMail(mailTo, subject, message));
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
            return mailQueue.size();
        }
        return -1;
    }

    /**
     * Same as the two-argument form, addressed to the given mailTo.
     */
    public int addmail(String mailTo, String subject, String message) {
        if (mailEnabled) {
            try {
                mailQueue.add(new CMail(mailTo, subject, message));
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
            return mailQueue.size();
        }
        return -1;
    }

    /**
     * Sends at once instead of queueing; false when mail is disabled or send fails or throws.
     */
    public boolean sendMail(String subject, String message) {
        if (mailEnabled) {
            CMail mail = new CMail(mailTo, subject, message);
            boolean sent = false;
            try {
                sent = mail.send(mailServer, mailPort, mailFrom, mailTLS, mailUser, mailPass);
                sentMails++;
            } catch (Exception e) {
                message = e.getMessage();
            }
            return sent;
        }
        return false;
    }

    public boolean sendMail(String thismailTo, String subject, String message) {
        if (mailEnabled) {
            CMail mail = new CMail(thismailTo, subject, message);
            boolean sent = false;
            try {
                sent = mail.send(mailServer, mailPort, mailFrom, mailTLS, mailUser, mailPass);
                sentMails++;
            } catch (Exception e) {
                message = e.getMessage();
            }
            return sent;
        }
        return false;
    }

    /**
     * Reads the root level through the log4j 1 API, while setValues sets it through the log4j 2
     * configuration.
     */
    public String getLoggingLevel() {
        return Logger.getRootLogger().getLevel().toString();
    }

    /**
     * Gathers the sizes of the in-memory stores and the sum of every device's flowsPerSecond.
     */
    JSONObject getCallHomeStats() {
        JSONObject jso = new JSONObject();
        jso.put("id", this.customerid);
        jso.put("macAddresses", allMACs.size());
        jso.put("ipAddresses", allIPs.size());
        jso.put("allowedSeenIPs", this.maxAllowedSeenIPs);
        jso.put("dnsCache", dnsCache.cache.size());
        jso.put("usersSeen", allUsers.size());
        jso.put("usersToIP", usersToIP.size());
        jso.put("eventCodes", this.fwEventCodes.size());
        jso.put("exitCodes", this.fwExitCodes.size());
        jso.put("interfaces", this.getInterfaceCount());
        jso.put("devices", devices.size());
        JSONArray deviceret = new JSONArray();
        long totalflowss = 0;
        for (CDevice d : devices.values()) {
            totalflowss += d.flowsPerSecond();
            deviceret.put(d.getCallHomeStats());
        }
        jso.put("totalFlowsS", totalflowss);
        return jso;
    }

    public List<CSyslogException> getSyslogExceptions() {
        return this.syslogExceptionManager.getAllExceptions();
    }

    public List<CSyslogExceptionGroup> getSyslogExceptionGroups() {
        return this.syslogExceptionManager.getGroups();
    }

    public CSyslogParserRules getAllParserRules() {
        return allParserRules;
    }

    public CSyslogParserDefaultRules getDefaultParserRules() {
        return defaultParserRules;
    }

    public CSyslogDeviceParsers getDeviceParsers() {
        return deviceParsers;
    }

    /**
     * Every message goes to parser 0, whatever address holds.
     */
    public void processSyslog(int address, long time, BigInteger srcIP, int srcport, byte buffer[], String string) {
        ROS.syslogParsers[0].processSyslog(time, srcIP, srcport, buffer, string);
    }
    public static long syslogDropped = 0;

    public CSyslogParsers[] getSyslogThreads() {
        return ROS.syslogParsers;
    }

    public static int patternitterationsTotest = 1000;

    /**
     * Creates a fresh default rule set, adds every stored pattern for this customer to the shared
     * allParserRules, test-runs each pattern patternitterationsTotest times, loads the ranked
     * defaults and restarts the parser threads. Bad rows are logged and skipped.
     */
    public final void loadAllParserRules() {
        defaultParserRules = new CSyslogParserDefaultRules(this);
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select id, type,name,description,testdata,pattern,tolowercase,fieldsjsa from syslogprocessors where customerid=" + this.customerid);
        log.warn("Loading loadAllParserRules size:" + v.size());
        for (Object[] o : v) {
            try {
                CSyslogMatcher matcher = new CSyslogMatcher(((Number) o[0]).intValue(), ((Number) o[1]).intValue(), (String) o[2], (String) o[3], (String) o[4], (String) o[5], (Boolean) o[6], new JSONArray((String) o[7]));
                allParserRules.add(matcher);
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
        // Testing stops at the first pattern that throws; the remaining patterns go untested.
        try {
            for (CSyslogMatcher o : allParserRules.matchers) {
                o.testFailures(patternitterationsTotest);
            }
        } catch (Exception e2) {
            log.warn(e2.getMessage());
        }
        loadDefaultParseRules();
        createSyslogParserThreads();
    }

    /**
     * Tells each existing parser to stop through keepRunning and clears its slot, then starts
     * syslogThreadModder new parsers on named threads and publishes the new array.
     */
    public void createSyslogParserThreads() {
        log.warn("createSyslogParserThreads " + ROS.syslogThreadModder);
        if (ROS.syslogParsers != null) {
            for (int i = 0; i < ROS.syslogParsers.length; i++) {
                ROS.syslogParsers[i].keepRunning = false;
                ROS.syslogParsers[i] = null;
            }
        }

        CSyslogParsers[] r = new CSyslogParsers[ROS.syslogThreadModder];

        for (int i = 0; i < ROS.syslogThreadModder; i++) {
            r[i] = new CSyslogParsers(i, this.defaultParserRules, this.syslogExceptionManager);
            Thread t = new Thread(r[i]);
            t.setName("Syslog Parser " + i);
            t.start();
        }

        ROS.syslogParsers = r;
    }

    /**
     * Default rules are added in stored rank order; ids with no loaded pattern are logged and
     * skipped.
     */
    private void loadDefaultParseRules() {
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select id from syslogprocessorsdefault where customerid=" + this.customerid + " order by rank asc");
        log.warn("Loading loadDefaultParseRules size:" + v.size());
        for (Object[] o : v) {
            try {
                CSyslogMatcher m = allParserRules.getMatcher(((Number) o[0]).intValue());
                if (m != null) {
                    defaultParserRules.add(new CSyslogMatcherUser(m));
                } else {
                    log.warn("Trying to load a default non existent matcher :" + ((Number) o[0]).intValue());
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
    }

    /**
     * Writes the keystore to a new file under prepos named with the current time and, only when
     * storing and closing both succeeded, points the keyStoreLocation running parameter at it. The
     * previous file is left in place.
     */
    public void saveKeyStore(KeyStore ks) {
        OutputStream writeStream = null;
        boolean ok = true;
        String newKeystore = ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks_" + System.currentTimeMillis();
        try {
            writeStream = new FileOutputStream(newKeystore);
            try {
                ks.store(writeStream, ros.getRunningArg("keyStorePassword", "KEYSTORE_PASSWORD_PLACEHOLDER").toCharArray());
            } catch (Exception ex) {
                ok = false;
                log.warn(ex, ex.fillInStackTrace());
            }
            try {
                writeStream.close();
            } catch (IOException ex) {
                ok = false;
                log.warn(ex, ex.fillInStackTrace());
            }
        } catch (FileNotFoundException ex) {
            ok = false;
            java.util.logging.Logger.getLogger(CCustomerData.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (writeStream != null) {
                try {
                    writeStream.close();
                } catch (IOException ex) {
                    java.util.logging.Logger.getLogger(CCustomerData.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        //If all good, change the running param
        if (ok) {
            ros.addRunningParam("keyStoreLocation", newKeystore, false);
            log.warn("Saving to new keystore " + newKeystore);
        } else {
            log.warn("Not saving to new keystore " + newKeystore);
        }
    }

    /**
     * Deletes the alias and writes a new keystore file; a missing alias is reported as failed, and
     * any exception, including a null keystore, is shown to the user.
     */
    public void removeCertificateAlias(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("alias")) {
            try {
                String alias = CROSUtils.getParamValue(params, "alias", "");
                KeyStore ks = getKeyStore();
                if (ks.containsAlias(alias)) {
                    ks.deleteEntry(alias);
                    thisUser.addScreenMessage(new CScreenMessage("Removal of " + alias + " Successful", 0));
                    this.saveKeyStore(ks);
                } else {
                    thisUser.addScreenMessage(new CScreenMessage("Removal of " + alias + " Failed", 3));
                }
            } catch (Exception ex) {
                log.warn(ex, ex.fillInStackTrace());
                thisUser.addScreenMessage(new CScreenMessage("KeyStoreException Error:" + ex.fillInStackTrace(), 3));
            }
        }
    }

    /**
     * Opens the file named by keyStoreLocation, or roskeystore.jks under prepos by default, with
     * the configured password; any failure is logged and null returned.
     */
    public KeyStore getKeyStore() {
        KeyStore keystore = null;
        File file = new File(ros.getRunningArg("keyStoreLocation", ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks"));
        try {
            FileInputStream is = new FileInputStream(file);
            keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            String password = ros.getRunningArg("keyStorePassword", "KEYSTORE_PASSWORD_PLACEHOLDER");
            keystore.load(is, password.toCharArray());
            return keystore;
        } catch (FileNotFoundException ex) {
            log.warn(ex, ex.fillInStackTrace());
            return null;

        } catch (KeyStoreException ex) {
            log.warn(ex, ex.fillInStackTrace());
            return null;
        } catch (IOException ex) {
            log.warn(ex, ex.fillInStackTrace());
            return null;
        } catch (NoSuchAlgorithmException ex) {
            log.warn(ex, ex.fillInStackTrace());
            return null;
        } catch (CertificateException ex) {
            log.warn(ex, ex.fillInStackTrace());
            return null;
        }

    }

    /**
     * signatureHash removes that group directly; otherwise id picks a sample whose group is
     * removed.
     */
    public void syslogRemoveExcpetion(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("signatureHash")) {
            this.syslogExceptionManager.removeGroup(CROSUtils.getParamValue(params, "signatureHash", ""));
        } else if (params.containsKey("id")) {
            int id = CROSUtils.getParamValueInt(params, "id", 0);
            CSyslogException ex = syslogExceptionManager.getSampleById(id);
            if (ex != null && ex.signatureHash != null) {
                syslogExceptionManager.removeGroup(ex.signatureHash);
            }
        } else {
            log.debug("No supplied id or signatureHash");
        }
    }

    public void syslogRemoveAllExcpetion(PrintWriter p, Hashtable params, CUser thisUser) {
        this.syslogExceptionManager.removeAll();
    }

    /**
     * Linear scan of the shared rules by id; null when none matches.
     */
    public CSyslogMatcher syslogGetPattern(int id) {

        for (CSyslogMatcher matcher : this.allParserRules.matchers) {
            if (matcher.id == id) {
                return matcher;
            }
        }
        return null;
    }

    /**
     * Take exception and make a new pattern
     *
     * @param p
     * @param params
     * @param thisUser
     */
    public void syslogNewPatternFromExcpetion(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("id")) {
            int id = CROSUtils.getParamValueInt(params, "id", 0);
            CSyslogException ex = syslogExceptionManager.getSampleById(id);
            if (ex != null) {
                // The trimmed exception text becomes the new pattern's test data; the pattern
                // itself starts empty, with type 0 and no fields.
                CSyslogMatcher matcher = new CSyslogMatcher(ros.databaseManager.getNewUniqueID(), 0, "", "", ex.exception.trim(), "", false, new JSONArray());
                matcher.save(ros.databaseManager, this.customerid);
                allParserRules.add(matcher);
            } else {
                log.debug("No exception found with id: " + id);
            }
        } else {
            log.debug("No supplied ID.");
        }
    }

    /**
     * Take test data and make a new pattern
     *
     * @param testdata
     * @return the new pattern
     */
    public CSyslogMatcher syslogNewPattern(String testdata) {
        CSyslogMatcher matcher = new CSyslogMatcher(ros.databaseManager.getNewUniqueID(), 0, "", "", testdata.trim(), "", false, new JSONArray());
        matcher.save(ros.databaseManager, this.customerid);
        allParserRules.add(matcher);
        return matcher;
    }

    /**
     * Adds a stored pattern to the default list once. The table row is inserted only when none
     * exists, with rank equal to the current list size, and every rank is saved again afterwards.
     */
    public void addDefaultSyslogParser(PrintWriter p, Hashtable params, CUser thisUser) {
        int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
        if (parserid != 0) {
            CSyslogMatcher m = allParserRules.getMatcher(parserid);
            CSyslogMatcherUser existing = defaultParserRules.getMatcher(parserid);
            if (existing != null) {
                thisUser.addScreenMessage(new CScreenMessage("Parser already exists: " + existing.matcher.name + " " + existing.id, 2));
                return;
            }
            if (m == null) {
                thisUser.addScreenMessage(new CScreenMessage("Parser does not exist: " + parserid, 3));
            } else {
                //Only insert if it is not stored as a default yet
                if (ros.databaseManager.getLongFromDB("select count(*)::bigint from syslogprocessorsdefault where id =? and customerid =? ", new Object[]{m.id, this.customerid}, 0l) == 0) {
                    ros.databaseManager.executePrepared("insert into syslogprocessorsdefault (id,customerid,rank) values (?,?,?)", new Object[]{m.id, this.customerid, defaultParserRules.matchers.size()});
                }
                defaultParserRules.add(new CSyslogMatcherUser(m));
                thisUser.addScreenMessage(new CScreenMessage("Syslog parser added.", 0));
                saveSyslogDefaultParserRank();
            }
        } else {
            log.warn("No parser supplied");
            thisUser.addScreenMessage(new CScreenMessage("No parser supplied.", 3));
        }

    }

    /**
     * Updates name, description, pattern and type from the form, then rebuilds field mappings from
     * each parameter named syslog_field_<id> with a non-empty value. Type 3 keeps the id as text;
     * other types parse it as a number, so syslog_field_4 maps field 4.
     */
    public void syslogSavePattern(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("syslogeditid")) {
            CSyslogMatcher matcher = this.syslogGetPattern(CROSUtils.getParamValueInt(params, "syslogeditid", 0));
            if (matcher != null) {
                matcher.name = CROSUtils.getParamValue(params, "syslogPatternName", matcher.name);
                matcher.description = CROSUtils.getParamValue(params, "syslogPatternDescription", matcher.description);
                matcher.pattern = CROSUtils.getParamValue(params, "syslogPattern", matcher.pattern);
                matcher.type = CROSUtils.getParamValueInt(params, "syslogPatternType", matcher.type);
                String[] fields = fields_session;
                if (matcher.type == 1) {
                    fields = fields_user;
                }
                JSONArray jsa = new JSONArray();
                Enumeration<String> e = params.keys();
                while (e.hasMoreElements()) {
                    String key = e.nextElement();
                    if (key.startsWith("syslog_field_")) {
                        String fieldIdRaw = key.substring("syslog_field_".length());
                        String fieldValue = CROSUtils.getParamValue(params, key, "");
                        if (fieldValue.length() > 0) {
                            if (matcher.type == 3) {
                                jsa.put(new JSONObject().put("fieldid", fieldIdRaw).put("fieldvalue", fieldValue));
                            } else {
                                int i = Integer.parseInt(fieldIdRaw);
                                jsa.put(new JSONObject().put("fieldid", i).put("fieldvalue", fieldValue));
                            }
                        }
                    }
                }

                matcher.updateSyslogFieldMatcher(jsa);
                matcher.save(ros.databaseManager, this.customerid);
            }
        } else {
            log.debug("No supplied id");
        }
    }

    public void removeDefaultSyslogParser(PrintWriter p, Hashtable params, CUser thisUser) {
        int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
        removeDefaultSyslogParser(p, parserid, thisUser);
    }

    /**
     * Removes the table row first, then the in-memory entry; the pattern stays in allParserRules.
     */
    public void removeDefaultSyslogParser(PrintWriter p, int parserid, CUser thisUser) {
        if (parserid != 0) {
            CSyslogMatcherUser existing = defaultParserRules.getMatcher(parserid);
            if (existing == null) {
                thisUser.addScreenMessage(new CScreenMessage("No Such Default Syslog Parser " + parserid, 2));
                return;
            }
            ros.databaseManager.executePrepared("delete from  syslogprocessorsdefault where id=? and customerid=?", new Object[]{existing.id, this.customerid});
            defaultParserRules.remove(existing.id);
            thisUser.addScreenMessage(new CScreenMessage("Default Syslog Parser Removed", 0));
        }
    }

    /**
     * Deletes the pattern row and removes it from the shared rules.
     */
    public void removeAllSyslogParser(PrintWriter p, int parserid, CUser thisUser) {
        if (parserid != 0) {
            CSyslogMatcher existing = allParserRules.getMatcher(parserid);
            if (existing == null) {
                thisUser.addScreenMessage(new CScreenMessage("No Such Parser " + parserid, 2));
                return;
            }
            ros.databaseManager.executePrepared("delete from  syslogprocessors where id=? and customerid=?", new Object[]{existing.id, this.customerid});
            allParserRules.remove(existing.id);
            thisUser.addScreenMessage(new CScreenMessage("All Syslog Parser Removed", 0));
        }
    }

    /**
     * Drops the default entry before the pattern itself.
     */
    public void removeAllSyslogParser(PrintWriter p, Hashtable params, CUser thisUser) {
        int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
        //remove default from list
        removeDefaultSyslogParser(p, parserid, thisUser);
        //remove entirely throughout
        removeAllSyslogParser(p, parserid, thisUser);
    }

    public void clearSyslogParserCounters(PrintWriter p, Hashtable params, CUser thisUser) {
        for (CSyslogMatcherUser u : defaultParserRules.matchers) {
            u.clearCounters();
        }
    }
	
	/**
	 * Uses the text's String.hashCode as its code, so the same text always maps to the same code
	 * across restarts; a new code is queued for insert into fwevent. Two texts with equal hashes
	 * share the code of the first one stored.
	 */
	public int addFWEvent(String tempForFlowRecord)
	{
		int h = tempForFlowRecord.hashCode();
		if (!fwEventCodes.containsKey(h))
		{
			fwEventCodes.put(h, tempForFlowRecord);
			ros_2.databaseManager.preparedRunner.addPrepared("insert into fwevent  values "
					+ "("
					+ "?,?,?)", new Object[]{customerid,h,tempForFlowRecord});
		}
		return(h);
	}

	/**
	 * Same scheme for exit texts, queued for insert into fwextcode.
	 */
	public int addFWExit(String tempForFlowRecord)
	{
		int h = tempForFlowRecord.hashCode();
		if (!fwExitCodes.containsKey(h))
		{
			fwExitCodes.put(h, tempForFlowRecord);
			ros_2.databaseManager.preparedRunner.addPrepared("insert into fwextcode  values "
					+ "("
					+ "?,?,?)", new Object[]{customerid,h,tempForFlowRecord});
		}
		return(h);
	}

	/**
	 * Sets each default rule's stored rank to its list index, updating only when no row already
	 * has that id and rank.
	 */
	private void saveSyslogDefaultParserRank()
	{
		log.debug("saveSyslogDefaultParserRank");
		for (int i=0;i<defaultParserRules.matchers.size();i++)
		{
			CSyslogMatcherUser m = defaultParserRules.matchers.elementAt(i);
			if (ros_2.databaseManager.getLongFromDB("select count(*)::bigint from syslogprocessorsdefault where id=? and customerid=? and rank=?", new Object[]{m.id,customerid,i}, 0) == 0)
				ros_2.databaseManager.executePrepared("update syslogprocessorsdefault set rank=? where id=? and customerid=?", new Object[]{i,m.id,customerid});
		}
	}


	/**
	 * Swaps the server with the one before it and renumbers every rank; the first server cannot
	 * move up.
	 */
	public void promoteDefinedServer(PrintWriter p, Hashtable params, CUser thisUser)
	{
		int parserid =  CROSUtils.getParamValueInt(params, "definedServerID", 0);
		if (parserid!= 0)
		{
			for (int i=0;i<definedServers.size();i++)
				if (i > 0)
					if (definedServers.elementAt(i).id == parserid)
					{
						Collections.swap(definedServers,i-1,i);
						saveDefinedServers();
						return;
					}
		}
	}


	/**
	 * Swaps the server with the one after it and renumbers every rank; the last server cannot move
	 * down.
	 */
	public void demoteDefinedServer(PrintWriter p, Hashtable params, CUser thisUser)
	{
		int parserid =  CROSUtils.getParamValueInt(params, "definedServerID", 0);
		if (parserid!= 0)
		{
			for (int i=0;i<definedServers.size();i++)
				if (i < definedServers.size()-1)
					if (definedServers.elementAt(i).id == parserid)
					{
						Collections.swap(definedServers,i+1,i);
						saveDefinedServers();
						return;
					}
		}
	}


	/**
	 * Appends the server, then removes the original at i: for A, B, C moving A gives B, C, A.
	 */
	public void demoteBottomDefinedServer(PrintWriter p, Hashtable params, CUser thisUser)
	{
		int parserid =  CROSUtils.getParamValueInt(params, "definedServerID", 0);
		if (parserid!= 0)
		{
			for (int i=0;i<definedServers.size();i++)
				if (i < definedServers.size()-1 )
					if (definedServers.elementAt(i).id == parserid)
					{
						definedServers.add(definedServers.elementAt(i));
						if (definedServers.size()>1)
							definedServers.remove(i);
						saveDefinedServers();
						return;
					}
		}
	}


	/**
	 * Inserts at the front, then removes the original, now at i + 1: for A, B, C moving C gives C,
	 * A, B.
	 */
	public void promoteTopDefinedServer(PrintWriter p, Hashtable params, CUser thisUser)
	{
		int parserid =  CROSUtils.getParamValueInt(params, "definedServerID", 0);
		if (parserid!= 0)
		{
			for (int i=0;i<definedServers.size();i++)
				if (i > 0)
					if (definedServers.elementAt(i).id == parserid)
					{
						definedServers.add(0,definedServers.elementAt(i));
						if (definedServers.size()>1)
							definedServers.remove(i+1);
						saveDefinedServers();
						return;
					}
		}
	}

	/**
	 * Sets each rank to its list index and saves every server.
	 */
	private void saveDefinedServers()
	{
		for (int i=0;i<definedServers.size();i++)
		{
			definedServers.elementAt(i).rank = i;
			definedServers.elementAt(i).save(ros_2.databaseManager);
		}

	}

	/**
	 * Swaps the rule with the one before it and saves the ranks; the first rule cannot move up.
	 */
	public void promoteDefaultSyslogParser(PrintWriter p, Hashtable params, CUser thisUser)
	{
		int parserid =  CROSUtils.getParamValueInt(params, "parserid", 0);
		if (parserid!= 0)
		{
			for (int i=0;i<defaultParserRules.matchers.size();i++)
				if (i > 0)
					if (defaultParserRules.matchers.elementAt(i).id == parserid)
					{
						Collections.swap(defaultParserRules.matchers,i-1,i);
						saveSyslogDefaultParserRank();
						return;
					}
		}
	}


	/**
	 * Removes the rule and appends it, then saves the ranks: A, B, C becomes B, C, A when A moves.
	 */
	public void demoteBottomDefaultSyslogParser(PrintWriter p, Hashtable params, CUser thisUser)
	{
		int parserid =  CROSUtils.getParamValueInt(params, "parserid", 0);
		if (parserid!= 0)
		{
			for (int i=0;i<defaultParserRules.matchers.size();i++)
				if (i < defaultParserRules.matchers.size()-1)
					if (defaultParserRules.matchers.elementAt(i).id == parserid)
					{
						CSyslogMatcherUser item = defaultParserRules.matchers.remove(i);
						defaultParserRules.matchers.add(item);
						saveSyslogDefaultParserRank();
						return;
					}
		}
	}

	/**
	 * Removes the rule and inserts it at the front, then saves the ranks: A, B, C becomes C, A, B
	 * when C moves.
	 */
	public void promoteTopDefaultSyslogParser(PrintWriter p, Hashtable params, CUser thisUser)
	{
		int parserid =  CROSUtils.getParamValueInt(params, "parserid", 0);
		if (parserid!= 0)
		{
			for (int i=0;i<defaultParserRules.matchers.size();i++)
				if (i > 0)
					if (defaultParserRules.matchers.elementAt(i).id == parserid)
					{
						CSyslogMatcherUser item = defaultParserRules.matchers.remove(i);
						defaultParserRules.matchers.insertElementAt(item, 0);
						saveSyslogDefaultParserRank();
						return;
					}
		}
	}


	/**
	 * Swaps the rule with the one after it and saves the ranks; the last rule cannot move down.
	 */
	public void demoteDefaultSyslogParser(PrintWriter p, Hashtable params, CUser thisUser)
	{
		int parserid =  CROSUtils.getParamValueInt(params, "parserid", 0);
		if (parserid!= 0)
		{
			for (int i=0;i<defaultParserRules.matchers.size();i++)
				if (i < defaultParserRules.matchers.size()-1)
					if (defaultParserRules.matchers.elementAt(i).id == parserid)
					{
						Collections.swap(defaultParserRules.matchers,i+1,i);
						saveSyslogDefaultParserRank();
						return;
					}
		}
	}

	/**
	 * Clears runtime errors of one pattern and confirms on the user's screen; an unknown id does
	 * nothing.
	 */
	public void clearSyslogParserErrors(PrintWriter p, Hashtable params, CUser thisUser)
	{	   
		if (params.containsKey("syslogeditid"))
		{
			CSyslogMatcher m = syslogGetPattern(CROSUtils.getParamValueInt(params, "syslogeditid",0));
			if (m != null)
			{
				m.clearRuntimeErrors();
				thisUser.addScreenMessage(new CScreenMessage("Runtime errors cleared for parser: "+m.name,1));
			}
		}
	}

	/**
	 * Sums the interface counts of every device.
	 */
	public long getInterfaceCount()
	{
		long total = 0;
		for (Iterator<CDevice> elements = devices.values().iterator();elements.hasNext();)
		{
			CDevice d = elements.next();
			total += d.interfaces.size();
		}
		return(total);
	}

	/**
	 * Copies only the listed storage keys that are present into running parameters, then clears
	 * the named-table drop list.
	 */
	public void saveStorageSettings(Hashtable params, CUser thisUser)
	{
		for (String s : new String[]{"archiveLocation","namedTablePartitions","tableMinWindowDuration","archiveEnabledNetflow","allowUnlogged","dscpSummariesEnabled","autoTunePostgresEnabled","deviceDiskSpaceDurationMax","deviceDiskSpaceDuration","ipDiskSpaceDuration","deviceDiskSpace","monitorDiskSpace","monitorDiskDrive","monitorDiskEnabled",
				"forensicsCacheSize","forensicsCacheAge","allowedSavedTableSize","eventstorageduration","createindex",
				"forensicsIndexs","doTableRollup","doTableRollupTableSpace","arpstorageduration","camstorageduration","summaryeventsstorageduration","dbcursorsize","summaryinterfacesstorageduration",
				"syslogParserBufferEntries","syslogParserBufferPoolSize"})
		{
			if (params.containsKey(s))
				ros_2.addRunningParam(s,CROSUtils.getParamValue(params,s, ""),false);
		}
		ros_2.databaseManager.clearNamedTablesDrops();
	}

	/**
	 * A thisHour of 0 skips every device.
	 */
	public void doHourly(long thisHour,long now)
	{
		if (thisHour != 0)
		{
			for (Iterator<CDevice> elements = devices.values().iterator();elements.hasNext();)
			{
				CDevice d = elements.next();
				d.doHourly(thisHour,now);
			}
		}
	}

	/**
	 * Returns the user's name array, or two empty strings when the address has no mapping; the
	 * mapping's age is not checked.
	 */
	public String[] getUserForIP(BigInteger ip)
	{
		if (usersToIP.containsKey(ip))
		{
			CUserToIP u = (CUserToIP) usersToIP.get(ip);
			return(u.seenuser.stringArray);
		}
		return(new String[]{"",""});
	}

	/**
	 * A missing scriptid becomes Integer.MAX_VALUE for this and the pause, unpause and stop calls
	 * below.
	 */
	public void runEventRunnerScript(Hashtable params, CUser thisUser)
	{
		eventRunnerManager.runOneOff(CROSUtils.getParamValueInt(params, "scriptid", Integer.MAX_VALUE));
	}

	public void unPauseEventRunnerScript(Hashtable params, CUser thisUser)
	{
		eventRunnerManager.UnPause(CROSUtils.getParamValueInt(params, "scriptid", Integer.MAX_VALUE));
	}

	public void pauseEventRunnerScript(Hashtable params, CUser thisUser)
	{
		eventRunnerManager.pause(CROSUtils.getParamValueInt(params, "scriptid", Integer.MAX_VALUE));
	}

	public void stopEventRunnerScript(Hashtable params, CUser thisUser)
	{
		eventRunnerManager.stopScript(CROSUtils.getParamValueInt(params, "scriptid", Integer.MAX_VALUE));
	}

	/**
	 * Returns the id of the category named category in attribtype, creating it when absent. After
	 * an insert the id is read back from the table by type and name, giving -1 when that read
	 * finds nothing.
	 */
	private int getAddCategory(int attribtype, String category)
	{
		ConcurrentHashMap cat =  categories.get(attribtype);

		for (Iterator<Map.Entry<Integer, CAttribCategory>> it  = cat.entrySet().iterator();it.hasNext();)
		{
			Map.Entry<Integer, CAttribCategory> e = it.next();
			if (e.getValue().categoryname.equals(category))
				return(e.getKey());
		}
		addCategory(category,attribtype);
		loadCategories();
		return ros_2.databaseManager.getIntFromDB("select id from attributecategories where attribtype=? and categoryname=?",new Object[]{attribtype,category},-1);
	}

	/**
	 * Writes an arps row linking device, ip, user and domain, only when the IP's MAC was seen
	 * within the last 30 minutes; under Postgres the table name carries the storage period holding
	 * time.
	 */
	public void saveUserARP(BigInteger device, BigInteger ip, String user, String domain, String key, long time)
	{
		long mac = getMACForIP(ip,time);
		if (mac != 0) if (!ros_2.databaseManager.getSavedTable("arps"+(ROS.isPostgres?"_0_"+CROSUtils.getModTime(time, ROS.ARPStoragePeriod):""),  null,false,86400000L).myvector.addLimited(("0"+"\t"+device+"\t"+ip+"\t"+mac+"\t"+user+"\t"+domain+"\t0"+"\t"+time+"\t"+time+"\n").getBytes()))
			ROS.customerData.systemAlert("Dropping rows on table arps"+(ROS.isPostgres?"_0_"+CROSUtils.getModTime(time, ROS.ARPStoragePeriod):""));
	}

	/**
	 * Returns the last layer-3 MAC when it was seen within 1,800,000 ms, 30 minutes, before now;
	 * otherwise 0.
	 */
	private long getMACForIP(BigInteger ip, long now)
	{
		if (allIPs.containsKey(ip))
		{
			CIPAddress aip = allIPs.get(ip);
			if (aip.lastSeenL3time >= now - 1800000)
				return(aip.lastSeenL3MAC);
		}
		return(0);
	}
	
	/**
	 * Parses device_ifindex with the device as a decimal number, such as 167772161_3. Returns null
	 * for other shapes, unknown devices or unknown interfaces, never creating one.
	 */
	CInterface getInterface(String string)
	{
		String[] s = string.split("_");
		if (s.length == 2)
		{
			BigInteger deviceip = new BigInteger(s[0]);
			if (this.devices.containsKey(deviceip))
			{
				CDevice device = this.devices.get(deviceip);
				if (device.interfaces.containsKey(Integer.parseInt(s[1])))
					return(device.interfaces.get(Integer.parseInt(s[1])));
			}
		}
		return(null);
	}

	/**
	 * Address text is searched as an LLDP address on each device; any other text goes through the
	 * non-IP search.
	 */
	void searchLLDP(CUser thisUser, String search, JSONArray v)
	{

		if (CROSUtils.isIP(search))
		{
			Enumeration<CDevice> e = devices.elements();
			while(e.hasMoreElements())
			{
				CDevice d = e.nextElement();
				if (d != null) d.searchLLDPForIP(search,v);
			}
		}
		else
		{
			Enumeration<CDevice> e = devices.elements();
			while(e.hasMoreElements())
			{
				CDevice d = e.nextElement();
				if (d != null) d.searchLLDPForNonIP(search, v);
			}
		}
	}

	void getConfigurationForDefinedApplication(JSONObject request)
	{
		
	}
	/**
	 * Lists every known protocol number and name under NamedProtocols.
	 */
	void getConfigurationForNamedProtocols(JSONObject response)
	{
		Iterator<Map.Entry<Integer, String>> i = CROSUtils.protocolNames.entrySet().iterator();
		JSONArray jsa = new JSONArray();
		while(i.hasNext())
		{
			Map.Entry<Integer, String> entry = i.next();
			jsa.put(new JSONObject().put("id",entry.getKey()).put("value", (String) entry.getValue()));
		}
		response.put("NamedProtocols", jsa);
	}
	void setConfigurationForNamedProtocols(JSONArray data,JSONObject response)
	{
		for(int i=0;i<data.length();i++)
		{
			JSONObject jso = data.getJSONObject(i);
			int id = jso.getInt("id");
			if(CROSUtils.protocolNames.containsKey(id) && !CROSUtils.protocolNames.get(id).equals(jso.getString("value")))
			{
				
			}
		}
	}

	/**
	 * Exports every stored standard application row with its customer id, encoded protocol-port id
	 * and name.
	 */
	void exportConfigurationForNamedPorts(JSONObject response)
	{
		Vector<Object[]> v = standardApplications.getAllApplicaitons();
		JSONArray jsa = new JSONArray();
		log.debug("exportConfigurationForNamedPorts "+v.size());
		for(Object[] o : v)
		{
			int cid = ((Number)o[0]).intValue();
			int portprotocol = ((Number)o[1]).intValue();
			String name = (String)o[2];
			jsa.put(new JSONObject().put("customerid", cid).put("portprotocol",portprotocol).put("name", name));
		}
		response.put("Named Ports",jsa);
	}
	
	/**
	 * Deletes every standardapplications row, for all customers, and inserts the imported ones
	 * under this customer; the in-memory names are not reloaded here.
	 */
	void importConfigurationForNamedPorts(JSONArray data,JSONObject response)
	{
		log.debug("importConfigurationForNamedPorts delete from standardapplications");
		ros_2.databaseManager.executePrepared("delete from standardapplications", null);
		for(int i=0;i<data.length();i++)
		{
			JSONObject jso = data.getJSONObject(i);
			int portProtocol = jso.getInt("portprotocol");
			String name = jso.getString("name");
			log.debug("importConfigurationForNamedPorts insert into standardapplications customerid: "+customerid+" portProtocol:"+portProtocol+" name:"+name);
			ros_2.databaseManager.executePrepared("insert into standardapplications (customerid,portprotocol,name) values (?,?,?)", new Object[] {customerid,portProtocol,name});
		}
	}
	
	/**
	 * Lists the in-memory standard names by encoded protocol-port id.
	 */
	void getConfigurationForNamedPorts(JSONObject response)
	{
		Iterator<Map.Entry<Integer, String>> i = standardApplications.applicationNames.entrySet().iterator();
		JSONArray jsa = new JSONArray();
		while(i.hasNext())
		{
			Map.Entry<Integer, String> entry = i.next();
			jsa.put(new JSONObject().put("id",entry.getKey()).put("value", (String) entry.getValue()));
		}
		response.put("Named Ports", jsa);
	}
	/**
	 * Adds new ids and renames changed ones through standardApplications.add; ids missing from
	 * data are kept.
	 */
	void setConfigurationForNamedPorts(JSONArray data,JSONObject response)
	{
		for(int i=0;i<data.length();i++)
		{
			JSONObject jso = data.getJSONObject(i);
			int id = jso.getInt("id");
			log.debug("ID"+id);
			log.debug("value"+jso.getString("value"));
			if(standardApplications.applicationNames.containsKey(id))
			{
				log.debug(standardApplications.applicationNames.get(id));
				if(!standardApplications.applicationNames.get(id).equals(jso.getString("value")))
				{
					log.debug(standardApplications.applicationNames.get(id)); 
						standardApplications.add(id, jso.getString("value"), false);
					log.debug("Update");
				}
				else
				{
					log.debug("Same");
				}
			}
			else
			{								
					log.debug("New");
					standardApplications.add(id, jso.getString("value"), false);
			}
		}
	}

	/**
	 * Exports every flowobjects row, for all customers, as stored.
	 */
	void exportConfigurationForFlowObjects(JSONObject response)
	{
		JSONArray jsa = new JSONArray();
		Vector<Object[]> v = ros_2.databaseManager.getVectorFromDBKW2("select customerid,id,name,descr,type,value,negate from flowobjects");
		log.debug("exportConfigurationForFlowObjects "+v.size());
		for(Object[] o : v)
		{
			int cid = ((Number)o[0]).intValue();
			int id = ((Number)o[1]).intValue();
			String name = (String) o[2];
			String descr = (String) o[3];
			int type = ((Number)o[4]).intValue();
			String value = (String) o[5];
			boolean  negate = (boolean) o[6];
			log.debug("loadFlowObjects id:"+id+" key:"+name+" value"+value);
			jsa.put(new JSONObject().put("customerid", cid).put("id", id).put("name",name).put("descr", descr).put("type", type).put("value", value).put("negate", negate));
		}
		response.put("Flow Objects", jsa);
	}
	
	/**
	 * Empties flowobjects and inserts the imported rows under new ids, recording old to new in
	 * flowIDMap.
	 */
	void importConfigurationForFlowObjects(JSONArray data,JSONObject response)
	{
		log.debug("importConfigurationForFlowObjects truncate flowobjects");
		ros_2.databaseManager.executePrepared("truncate flowobjects ", null);
		flowIDMap.clear();
		for(int i=0;i<data.length();i++)
		{
			JSONObject jso = data.getJSONObject(i);			
			int id = jso.getInt("id");
			int newid = ros_2.databaseManager.getNewUniqueID();
			log.debug("Flowidmap inserting "+ id+" -> "+newid);
			flowIDMap.put(id, newid);
			String name = jso.getString("name");
			String descr = jso.getString("descr");
			int type = jso.getInt("type");
			String value = jso.getString("value");
			String newValue = "";
			// these types hold a list of other flow object ids, which are remapped to the newly assigned ids
			if(type==900||type==898||type==899)
			{					
				String[] flowids = value.split(",");
				for(int j=0;j<flowids.length;j++)
				{	
					log.debug("Flowids looking for entry "+flowids[j].trim());
					// A composite can reference only ids that appear earlier in data; otherwise
					// flowIDMap.get returns null and the unboxing throws. Objects 5 and 6 given
					// 100 and 101 turn a value of 5,6 into 100,101.
					int flow = flowIDMap.get(Integer.parseInt(flowids[j].trim()));
					newValue+=flow;
					if(j<flowids.length-1)
						newValue+=",";
				}
				value = newValue;
			}
			boolean negate = jso.getBoolean("negate");
			log.debug("importConfigurationForFlowObjects insert into flowobjects customerid:"+customerid+" id:"+newid+" name:"+name+" descr:"+descr+" type:"+type+" value:"+ value+" negate:"+negate);
			ros_2.databaseManager.executePrepared("insert into flowobjects (customerid,id,name,descr,type,value,negate) values (?,?,?,?,?,?,?)", new Object[] {customerid,newid,name,descr,type,value,negate});
		}
	}
	
	/**
	 * Lists the live flow objects sorted by id.
	 */
	void getConfigurationForFlowObjects(JSONObject response)
	{
		ArrayList<Map.Entry<Integer, CProfileBase>> l = new ArrayList<Map.Entry<Integer,CProfileBase>>(flowObjects.entrySet());
		Collections.sort(l, new Comparator<Map.Entry<Integer, CProfileBase>>(){
		   @Override		  public int compare(Map.Entry<Integer, CProfileBase> o1, Map.Entry<Integer, CProfileBase> o2)
		    {
		      return o1.getKey().compareTo(o2.getKey());
		    }
		});
		Iterator<Map.Entry<Integer, CProfileBase>> i = l.iterator();
		JSONArray jsa = new JSONArray();
		while(i.hasNext())
		{
			Map.Entry<Integer, CProfileBase> entry = i.next();
			jsa.put(new JSONObject().put("id",entry.getKey()).put("name",entry.getValue().name).put("description", entry.getValue().description).put("type", entry.getValue().type).put("value", entry.getValue().value).put("negate", entry.getValue().negate));
		}
		log.debug(jsa);
		response.put("Flow Objects", jsa);
	}

	/**
	 * Empties the table and rebuilds every object with loading false, so each is inserted again,
	 * then lets compileRules decide which table is installed.
	 */
	void setConfigurationForFlowObjects(JSONArray data,JSONObject response)
	{
		ros_2.databaseManager.executePrepared("truncate flowobjects ", null);
		Hashtable<Integer, CProfileBase> flowObjectsNew = new Hashtable<Integer, CProfileBase>();
		for(int i=0;i<data.length();i++)
		{
			JSONObject jso = data.getJSONObject(i);
			int id = jso.getInt("id");
			log.debug("ID"+id);
			String name = jso.getString("name");
			String descr = jso.getString("description");
			int type = jso.getInt("type");
			String value = jso.getString("value");
			boolean negate = jso.getBoolean("negate");
			log.debug("setConfigurationForFlowObjects id:"+id+" key:"+name+" value:"+value+" type:"+type);
			this.addSpecificFlowObject(flowObjectsNew, type, id, name, descr, value, negate,false);
		}
		this.compileRules(flowObjectsNew);
	}

    /**
     * Exports every definedapplications row, for all customers, with its flow object id.
     */
    void exportConfigurationForDefinedApplications(JSONObject response) {
        JSONArray jsa = new JSONArray();
        String query = "select customerid,id,rank,name,descr,flowobject from definedapplications";
        log.debug("exportConfigurationForDefinedApplications " + query + " ");
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2(query);
        for (Object[] o : v) {
            int cid = ((Number) o[0]).intValue();
            int id = ((Number) o[1]).intValue();
            int rank = ((Number) o[2]).intValue();
            String name = (String) o[3];
            String descr = (String) o[4];
            int flowObjectID = ((Number) o[5]).intValue();
            jsa.put(new JSONObject().put("customerid", cid).put("id", id).put("rank", rank).put("name", name).put("descr", descr).put("flowobject", flowObjectID));
        }
        response.put("Defined Applications", jsa);
    }
    
    /**
     * Checks every entry's flow object against flowIDMap before touching the table; one miss adds
     * an errors entry to the response and returns with nothing changed. Otherwise the table is
     * emptied and each entry inserted under a new id pointing at its remapped flow object.
     */
    void importConfigurationForDefinedApplications(JSONArray data, JSONObject response) {
        for (int i = 0; i < data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            int flowobject = jso.getInt("flowobject");
            if (null == flowIDMap.get(flowobject)) {
                response.put("errors", "flowobject " + flowobject + " not found in Flow Objects");
                return;
            }
        }

        log.debug("importConfigurationForDefinedApplications truncate definedapplications");
        ros.databaseManager.executePrepared("truncate definedapplications ", null);
        for (int i = 0; i < data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            int id = ros.databaseManager.getNewUniqueID();
            String name = jso.getString("name");
            String descr = jso.getString("descr");
            int rank = jso.getInt("rank");
            int flowobject = flowIDMap.get(jso.getInt("flowobject"));
            log.debug("importConfigurationForDefinedApplications id:" + id + " name:" + name + " descr:" + descr + " rank:" + rank + " flowobject: " + flowobject);
            ros.databaseManager.executePrepared("insert into definedapplications (customerid,id,rank,name,descr,flowobject) values (?,?,?,?,?,?)", new Object[]{customerid, id, rank, name, descr, flowobject});
        }
    }


    /**
     * Every entry's profile must be non-null, since profile.id is read.
     */
    void getConfigurationForDefinedApplications(JSONObject response) {
        JSONArray jsa = new JSONArray();
        for (CDefinedApplication entry : definedApplications) {
            jsa.put(new JSONObject()
                    .put("id", entry.id)
                    .put("name", entry.name)
                    .put("description", entry.description)
                    .put("profileid", entry.profile.id)
                    .put("rank", entry.rank)
            );
        }
        log.debug(jsa);
        response.put("Defined Applications", jsa);
    }

    /**
     * True when any defined application uses the flow object with this id.
     */
    public boolean usedInDefinedApplications(int id) {
        for (CDefinedApplication entry : definedApplications) {
            if (entry.profile.id == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates entries for unknown ids, saves name or description changes of known ones, then
     * removes entries whose id is absent from data. Rank and profile of existing entries are not
     * compared.
     */
    void setConfigurationForDefinedApplications(JSONArray data, JSONObject response) {
        for (int i = 0; i < data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            int id = jso.getInt("id");
            log.debug("ID" + id);
            String name = jso.getString("name");
            String descr = jso.getString("description");
            int rank = jso.getInt("rank");
            int profileid = jso.getInt("profileid");
            
            CDefinedApplication da = getDefinedApplication(id);
            if (da == null) {
                da = new CDefinedApplication(this, id, rank, flowObjects.get(profileid), name, descr);
                definedApplications.add(da);
                da.save(ros.databaseManager);
            } else if (!da.name.equals(name) || !da.description.equals(descr)) {
                da.name = name;
                da.description = descr;
                da.save(ros.databaseManager);
            }
        }
        Iterator<CDefinedApplication> iter = definedApplications.iterator();
        while (iter.hasNext()) {
            CDefinedApplication entry = iter.next();
            boolean found = false;
            for (int i = 0; i < data.length(); i++) {
                JSONObject jso = data.getJSONObject(i);
                int id = jso.getInt("id");
                if (entry.id == id) {
                    found = true;
                }
            }
            if (!found) {
                iter.remove();
                ros.databaseManager.executePrepared("delete from definedapplications where id=?", new Object[]{entry.id});
            }
        }

    }

    CDefinedApplication getDefinedApplication(int id) {
        for (CDefinedApplication entry : definedApplications) {
            if (entry.id == id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Same three steps for profilers, comparing every field, including the entry and allowed lists
     * and the rank.
     */
    void setConfigurationForProfiles(JSONArray data, JSONObject response) {
        for (int i = 0; i < data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            int id = jso.getInt("id");
            log.debug("ID " + id);
            String name = jso.getString("name");
            String descr = jso.getString("descr");
            int rank = jso.getInt("rank");
            boolean alertentry = jso.getBoolean("alertentry");
            boolean alertexit = jso.getBoolean("alertexit");
            JSONArray entries = jso.getJSONArray("entry");
            JSONArray allowed = jso.getJSONArray("allowed");
            
            CProfiler p = getProfiler(id);
            if (p == null) {
                log.warn("setConfigurationForProfiles new");
                p = new CProfiler(this, id, rank, name, descr, alertentry, alertexit);
                p.updateEntries(entries);
                p.updateAllows(allowed);
                p.save();
                log.warn("setConfigurationForProfiles new " + p);
                profilers.add(p);
            } else if (!p.sameAllowed(allowed) || !p.sameEntry(entries) || !p.name.equals(name) || !p.description.equals(descr) || p.alertentry != alertentry || p.alertexit != alertexit || p.rank != rank) {
                p.name = name;
                p.description = descr;
                p.alertentry = alertentry;
                p.alertexit = alertexit;
                p.rank = rank;
                log.warn("setConfigurationForProfiles update " + p);
                p.updateEntries(entries);
                p.updateAllows(allowed);
                p.save();
                log.warn("setConfigurationForProfiles update " + p);
            }
        }
        Iterator<CProfiler> iter = profilers.iterator();
        while (iter.hasNext()) {
            CProfiler entry = iter.next();
            boolean found = false;
            for (int i = 0; i < data.length(); i++) {
                JSONObject jso = data.getJSONObject(i);
                int id = jso.getInt("id");
                if (entry.id == id) {
                    found = true;
                }
            }
            if (!found) {
                iter.remove();
                ros.databaseManager.executePrepared("delete from profilers where id=?", new Object[]{entry.id});
            }
        }
    }

    /**
     * Exports every profiler with its entry and allowed lists, read by two further queries per
     * profiler; the builder is cleared after each query.
     */
    void exportConfigurationForProfiles(JSONObject response) {
        JSONArray jsa = new JSONArray();
        String query = "select customerid,id,rank,name,descr,alertentry,alertexit from profilers";
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2(query);
        log.debug("exportConfigurationForProfiles " + v.size());
        StringBuilder sb = new StringBuilder();
        for (Object[] o : v) {
            int cid = ((Number) o[0]).intValue();
            int id = ((Number) o[1]).intValue();
            int rank = ((Number) o[2]).intValue();
            String name = (String) o[3];
            String descr = (String) o[4];
            boolean alertentry = (Boolean) o[5];
            boolean alertexit = (Boolean) o[6];

            JSONArray jsae = new JSONArray();
            sb.append("select entryprofileid,rank from profilerstoentryprofiles where");
            sb.append(" customerid=").append(cid);
            sb.append(" and ");
            sb.append(" profilerid=").append(id);
            log.debug("exportConfigurationForProfiles " + sb.toString());
            Vector<Object[]> ve = ros.databaseManager.getVectorFromDBKW2(sb.toString());
            log.debug("exportConfigurationForProfiles EntryProfilers" + ve.size());
            sb.setLength(0);
            for (Object[] oe : ve) {
                int eid = ((Number) oe[0]).intValue();
                int ranke = ((Number) oe[1]).intValue();
                jsae.put(new JSONObject().put("customerid", cid).put("profilerid", id).put("entryprofileid", eid).put("rank", ranke));
            }

            JSONArray jsaa = new JSONArray();
            sb.append("select allowedprofileid,rank from profilerstoallowedprofiles where");
            sb.append(" customerid=").append(cid);
            sb.append(" and ");
            sb.append(" profilerid=").append(id);
            log.debug("exportConfigurationForProfiles " + sb.toString());
            Vector<Object[]> va = ros.databaseManager.getVectorFromDBKW2(sb.toString());
            log.debug("exportConfigurationForProfiles AllowedProfilers" + va.size());
            sb.setLength(0);
            for (Object[] oa : va) {
                int aid = ((Number) oa[0]).intValue();
                int ranka = ((Number) oa[1]).intValue();
                jsaa.put(new JSONObject().put("customerid", cid).put("profilerid", id).put("allowedprofileid", aid).put("rank", ranka));
            }

            jsa.put(new JSONObject().put("customerid", cid).put("id", id).put("rank", rank).put("name", name).put("descr", descr).put("alertentry", alertentry).put("alertexit", alertexit).put("entry", jsae).put("allowed", jsaa));
        }
        response.put("Profiles", jsa);
    }

    
    /**
     * Empties the three profiler tables for all customers and inserts imported profilers under new
     * ids, remapping each entry and allowed flow object id through flowIDMap. Rows whose
     * profilerid differs from their profiler's id are skipped.
     */
    void importConfigurationForProfiles(JSONArray data, JSONObject response) {
        
        log.debug("importConfigurationForProfiles delete from profilers");
        ros.databaseManager.executePrepared("delete from profilers", null);
        log.debug("importConfigurationForProfiles delete from profilerstoentryprofiless");
        ros.databaseManager.executePrepared("delete from profilerstoentryprofiles", null);
        log.debug("importConfigurationForProfiles delete from profilerstoallowedprofiles");
        ros.databaseManager.executePrepared("delete from profilerstoallowedprofiles", null);
        
        for (int i = 0; i < data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            
            int id = jso.getInt("id");
            int newid = ros.databaseManager.getNewUniqueID();
            int rank = jso.getInt("rank");
            String name = jso.getString("name");
            String descr = jso.getString("descr");
            boolean alertentry = jso.getBoolean("alertentry");
            boolean alertexit = jso.getBoolean("alertexit");
            
            log.debug("importConfigurationForProfiles insert into profilers customerid:" + customerid + " id:" + newid + " rank:" + rank + " name:" + name + " descr:" + descr + " alertentry: " + alertentry + "  alertexit: " + alertexit);
            ros.databaseManager.executePrepared("insert into profilers (customerid,id,rank,name,descr,alertentry,alertexit) values (?,?,?,?,?,?,?)", new Object[]{customerid, newid, rank, name, descr, alertentry, alertexit});

            JSONArray je = jso.getJSONArray("entry");
            Iterator jei = je.iterator();
            while (jei.hasNext()) {
                JSONObject jeo = (JSONObject) jei.next();
                int profileride = jeo.getInt("profilerid");
                int entryprofileid = jeo.getInt("entryprofileid");
                if (profileride != id) {
                    log.warn("importEntryProfile Entry profilerid:" + profileride + " does not match profiler id: " + id);
                    continue;
                }
                int newentryprofileid = flowIDMap.get(entryprofileid);
                int ranke = jeo.getInt("rank");
                log.debug("importEntryProfile insert into profilerstoentryprofiles customerid:" + customerid + " profilerid:" + newid + " entryprofileid:" + newentryprofileid + " rank:" + ranke);
                ros.databaseManager.executePrepared("insert into profilerstoentryprofiles (customerid,profilerid,entryprofileid,rank) values (?,?,?,?)", new Object[]{customerid, newid, newentryprofileid, ranke});
            }

            JSONArray ja = jso.getJSONArray("allowed");
            Iterator jai = ja.iterator();
            while (jai.hasNext()) {
                JSONObject jao = (JSONObject) jai.next();
                int profilerida = jao.getInt("profilerid");
                int allowedprofileid = jao.getInt("allowedprofileid");
                int newallowedprofileid = flowIDMap.get(allowedprofileid);
                if (profilerida != id) {
                    log.warn("importAllowedProfile Allowed profilerid:" + profilerida + " does not match profiler id: " + id);
                    continue;
                }
                int ranka = jao.getInt("rank");
                log.debug("importAllowedProfile customerid:" + customerid + " profilerid:" + newid + " allowedprofileid:" + newallowedprofileid + " rank:" + ranka);
                ros.databaseManager.executePrepared("insert into profilerstoallowedprofiles (customerid,profilerid,allowedprofileid,rank) values (?,?,?,?)", new Object[]{customerid, newid, newallowedprofileid, ranka});
            }

        }

    }    

    
    /**
     * Exports every definedservers row with addresses, ports and protocol.
     */
    void exportConfigurationForDefinedServices(JSONObject response) {
        JSONArray jsa = new JSONArray();
        String query = "select id,rank,name,descr,ips,ports,protocol from definedservers";
        log.debug(query);
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2(query);
        log.debug("exportConfigurationForDefinedServices " + v.size());
        for (Object[] o : v) {
            
            int id = ((Number) o[0]).intValue();
            int rank = ((Number) o[1]).intValue();
            String name = (String) o[2];
            String descr = (String) o[3];
            String ips = (String) o[4];
            String ports = (String) o[5];
            String protocol = (String) o[6];
            jsa.put(new JSONObject().put("id", id).put("rank", rank).put("name", name).put("descr", descr)
                    .put("ips", ips)
                    .put("ports", ports)
                    .put("protocol", protocol)
            );
        }
        response.put("Defined Services", jsa);
    }
    

    /**
     * Empties definedservers and inserts the imported services under new ids.
     */
    void importConfigurationForDefinedServices(JSONArray data, JSONObject response) {
        
        log.debug("importConfigurationForDefinedServices truncate definedservers ");
        ros.databaseManager.executePrepared("truncate definedservers ", null);
        
        for (int i = 0; i < data.length(); i++) {
            
            JSONObject jso = data.getJSONObject(i);
            
            int newid = ros.databaseManager.getNewUniqueID();
            int rank = jso.getInt("rank");
            String name = jso.getString("name");
            String descr = jso.getString("descr");
            String ips = jso.getString("ips");
            String ports = jso.getString("ports");
            String protocol = jso.getString("protocol");
            
            log.debug("importConfigurationForDefinedServices id:" + newid + " rank:" + rank + " name:" + name + " descr:" + descr + " ips: "+ips + " ports: "+ports+ " protoocl: "+protocol);
            ros.databaseManager.executePrepared("insert into definedservers (id,rank,name,descr,ips,ports,protocol) values (?,?,?,?,?,?,?)", new Object[]{newid, rank, name, descr,ips,ports,protocol});
        }
    }    

    /**
     * Empties both parser tables and inserts imported parsers under new ids, recording old to new
     * in idMap for the default import that must follow.
     */
    void importConfigurationForSyslogParsers(JSONArray data, JSONObject response) {
        log.debug("importConfigurationForSyslogParsers delete from syslogprocessors");
        ros.databaseManager.executePrepared("delete from syslogprocessors ", null);
        log.debug("importConfigurationForSyslogParsers delete from syslogprocessorsdefault");
        ros.databaseManager.executePrepared("delete from syslogprocessorsdefault", null);

        idMap.clear();
        for (int i = 0; i < data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            int id = jso.getInt("id");
            int newid = ros.databaseManager.getNewUniqueID();
            idMap.put(id, newid);
            
            int type = jso.getInt("type");
            String name = jso.getString("name");
            String description = jso.getString("description");
            String testdata = jso.getString("testdata");
            String pattern = jso.getString("pattern");
            boolean tolowercase = jso.getBoolean("tolowercase");
            String fieldsjsa = jso.getString("fieldsjsa");
            log.debug("importConfigurationForSyslogParsers id:" + newid + " type:" + type + " name:" + name + " description:" + description + " testdata:" + testdata + " pattern:" + pattern + " tolowercase:" + tolowercase + " customerid:" + customerid + " fieldsjsa:" + fieldsjsa);
            ros.databaseManager.executePrepared("insert into syslogprocessors (id,type,name,description,testdata,pattern,tolowercase,customerid,fieldsjsa) values (?,?,?,?,?,?,?,?,?)", new Object[]{newid, type, name, description, testdata,pattern,tolowercase,customerid,fieldsjsa});
        }
    }
        
    /**
     * Exports every parser row, then the default list.
     */
    void exportSyslogParsers(JSONObject response) {
        JSONArray jsa = new JSONArray();
        String query = "select id,type,name,description,testdata,pattern,tolowercase,customerid,fieldsjsa  from syslogprocessors";
        log.debug("exportSyslogParsers " + query);
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2(query);
        for (Object[] o : v) {
            int id = ((Number) o[0]).intValue();
            int type = ((Number) o[1]).intValue();
            String name = (String) o[2];
            String description = (String) o[3];
            String testdata = (String) o[4];
            String pattern = (String) o[5];
            boolean tolc = (Boolean) o[6];
            int cid = ((Number) o[7]).intValue();
            String fieldsjsa = (String) o[8];
            jsa.put(new JSONObject().put("id", id).put("type", type).put("name", name).put("description", description).put("testdata",testdata).put("pattern", pattern).put("tolowercase", tolc).put("cid", cid).put("fieldsjsa",fieldsjsa));
        }
        response.put("Syslog Parsers", jsa);
        exportSyslogParsersDefault(response);        
    }

    void exportSyslogParsersDefault(JSONObject response) {
        JSONArray jsa = new JSONArray();
        String query = "select id,customerid,rank  from syslogprocessorsdefault";
        log.debug("exportSyslogParsersDefault " + query);
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2(query);
        for (Object[] o : v) {
            int id = ((Number) o[0]).intValue();
            int cid = ((Number) o[1]).intValue();
            int rank = ((Number) o[2]).intValue();
            jsa.put(new JSONObject().put("id", id).put("customerid", cid).put("rank", rank));
        }
        response.put("Syslog Parsers Default", jsa);
    }
       
    /**
     * Validates every id against idMap first; any miss records an error and leaves the table
     * untouched.
     */
    void importConfigurationForSyslogParsersDefault(JSONArray data, JSONObject response) {
        for (int i = 0; i < data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            int id = jso.getInt("id");
            if (null == idMap.get(id)) {
                response.put("errors", "id " + id + " not found in Syslog Parsers Default");
                return;
            }
        }
        
        log.debug("importConfigurationForSyslogParsersDefault delete from syslogprocessorsdefault");
        ros.databaseManager.executePrepared("delete from syslogprocessorsdefault", null);

        for (int i = 0; i < data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            int newid = idMap.get(jso.getInt("id"));
            int rank = jso.getInt("rank");
            log.debug("importConfigurationForSyslogParsersDefault insert into syslogprocessorsdefault id:" + newid + " customerid:" + customerid + " rank:" + rank);
            ros.databaseManager.executePrepared("insert into syslogprocessorsdefault (id,customerid,rank) values (?,?,?)", new Object[]{newid, customerid, rank});
        }
    }    
    
    /**
     * Lists the live profilers in their current order.
     */
    void getConfigurationForProfiles(JSONObject response) {
        JSONArray jsa = new JSONArray();
        for (CProfiler entry : profilers) {
            jsa.put(entry.toJSON());
        }
        log.debug(jsa);
        response.put("Profiles", jsa);
    }
    
    /**
     * Runs the report on a new thread so the caller is not held up.
     */
    public void saveProfilingStats(long modTime) {
        Runnable r;
        r = new MyProfilingReporter(this, modTime);
        new Thread(r).start();
    }

    /**
     * Short JSON of each profiler keyed by its id as text.
     */
    public JSONObject getProfilersJSON() {
        JSONObject jsa = new JSONObject();
        for (CProfiler entry : profilers) {
            jsa.put("" + entry.id, entry.toJSONShort());
        }
        return jsa;
    }

    /**
     * Queues the alert mail unless the same text was queued within the last four hours,
     * 1000*60*60*4 = 14,400,000 ms. Alerts are queued whether or not mail is enabled.
     */
    public void systemAlert(String alertmessage) {
        try {
            // the same message is mailed at most once every four hours
            if (!this.alertedTimes.containsKey(alertmessage) || this.alertedTimes.get(alertmessage) < (System.currentTimeMillis() - (1000 * 60 * 60 * 4))) {
                this.alertedTimes.put(alertmessage, System.currentTimeMillis());
                mailQueue.add(new CMail(mailTo, "Valletia System Alert", alertmessage));
                sentMails++;
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
            log.warn(mailTo);
            log.warn(mailQueue);
            log.warn(alertedTimes);
            log.warn(alertmessage);
        }        
    }

    /**
     * Same calculation as userHourlyAverage over the shared ring buffer.
     */
    public long usersHourlyAverage() {
        long total = 0;
        if (userRatesWrapped) {
            for (int i = 0; i < 60; i++) {
                total += userRates[i];
            }
            return (long) Math.ceil((double) total / 60);
        } else {
            if (userRatesPos == 0) {
                return 0;
            }
            for (int i = 0; i < userRatesPos; i++) {
                total += userRates[i];
            }
            return (long) Math.ceil((double) total / userRatesPos);
        }
    }

    /**
     * Called once per slot: stores the count gathered since the last call, resets it, moves to the
     * next slot and zeroes it so the average never reads the value left from sixty slots ago.
     * After slot 59 it wraps to 0 and marks the buffer full.
     */
    public void updateUserFlowRates() {
        userRates[userRatesPos] = userRate;
        userRate = 0;
        if (userRatesPos == 59) {
            userRatesWrapped = true;
            userRatesPos = 0;
            userRates[userRatesPos] = 0;
        } else {
            userRatesPos++;
            userRates[userRatesPos] = 0;

        }
    }

    /**
     * Zeroes each device's per-period timing counters.
     */
    public void clearTimedStats() {
        CDevice device = null;
        Iterator<CDevice> elements = devices.values().iterator();
        while (elements.hasNext()) {
            device = elements.next();
            device.statstimerAppid = 0;
            device.statstimerDup = 0;
            device.statstimerIP = 0;
            device.statstimerTG = 0;
            device.statstimerFPR = 0;
            device.statstimerBL = 0;
            device.statstimerSyn = 0;
            device.statstimerProfiler = 0;
            device.statstimerStore = 0;
            device.statstimerUser = 0;
        }
    }

    /**
     * Groups summaryfpr rows into buckets of tw.getModder() milliseconds per device, server and
     * port, with min, average and max response, clients and flows. A firstseen of 1,000,123 with a
     * 300,000 modder falls in bucket 900,000. Only the first value of each filter array is used.
     */
    public JSONObject getFPRSummary(JSONObject request, CTimeWindow tw) {
        StringBuilder sb = new StringBuilder("select device,server,port, firstseen-(firstseen%" + tw.getModder() + ") as afirstseen,min(min)::int as minresponse,avg(avg)::int as avgresponse,max(max)::int as maxresponse,min(clients)::int as minclients,avg(clients)::int as avgclients,max(clients)::int as maxclients, min(flows)::int as minflows,avg(flows)::int as avgflows,max(flows)::int as maxflows from summaryfpr where  ");

        sb.append(" firstseen>=?");
        sb.append(" and firstseen<? ");
        log.debug("processInterfaces:" + request + " " + sb);
        ArrayList<Object> pre = new ArrayList<>();
        pre.add(tw.starttime);
        pre.add(tw.endtime);
        if (request.has("device")) {
            sb.append(" and device=?");

            pre.add(CROSUtils.inet_atob(request.getJSONArray("device").getString(0)));
        }
        if (request.has("server")) {
            sb.append(" and server=?");
            pre.add(CROSUtils.inet_atob(request.getJSONArray("server").getString(0)));
        }

        if (request.has("port")) {
            sb.append(" and port=?");
            pre.add(Integer.parseInt(request.getJSONArray("port").getString(0)));
        }

        log.debug("getFPRsummary:" + request + " " + sb);
        sb.append(" group by device,server,port,afirstseen order by device,server,port,afirstseen asc");
        return ros_2.databaseManager.getJsonArrayResults(this, sb.toString(), pre.toArray(), -1, -1);
    }

    /**
     * Same buckets as getFPRSummary, merged across devices.
     */
    public JSONObject getFPRSummarySingle(JSONObject request, CTimeWindow tw) {
        StringBuilder sb = new StringBuilder("select server,port, firstseen-(firstseen%" + tw.getModder() + ") as afirstseen,min(min)::int as minresponse,avg(avg)::int as avgresponse,max(max)::int as maxresponse,min(clients)::int as minclients,avg(clients)::int as avgclients,max(clients)::int as maxclients, min(flows)::int as minflows,avg(flows)::int as avgflows,max(flows)::int as maxflows from summaryfpr where  ");
        sb.append(" firstseen>=?");
        sb.append(" and firstseen<? ");
        log.debug("processInterfaces:" + request + " " + sb);
        ArrayList<Object> pre = new ArrayList<>();
        pre.add(tw.starttime);
        pre.add(tw.endtime);

        if (request.has("server")) {
            sb.append(" and server=?");
            pre.add(CROSUtils.inet_atob(request.getJSONArray("server").getString(0)));
        }

        if (request.has("port")) {
            sb.append(" and port=?");
            pre.add(Integer.parseInt(request.getJSONArray("port").getString(0)));
        }

        log.debug("getFPRsummary:" + request + " " + sb);
        sb.append(" group by server,port,afirstseen order by server,port,afirstseen asc");
        return ros_2.databaseManager.getJsonArrayResults(this, sb.toString(), pre.toArray(), -1, -1);
    }

    /**
     * Builds one row per device, server and port over the window and nests them by device address,
     * then server address, then port. Filters may list several values; addresses are converted
     * with inet_atob and ports read as ints before being written into the SQL text.
     */
    public JSONObject getFPROverview(JSONObject request, CTimeWindow tw) {
        StringBuilder sb = new StringBuilder("select device,server,port,min(min)::int,avg(avg)::int,max(max)::int,max(clients)::int, max(flows)::int from summaryfpr where  ");
        sb.append(" firstseen>=" + tw.starttime);
        sb.append(" and firstseen<=" + tw.endtime);
        log.debug("processInterfaces:" + request + " " + sb);
        if (request.has("device")) {

            sb.append(" and device in(");
            JSONArray jsa = request.getJSONArray("device");
            for (int i = 0; i < jsa.length(); i++) {
                sb.append(CROSUtils.inet_atob(jsa.getString(i)));
                if (i < jsa.length() - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            log.debug("processFPROverview:" + request + " " + sb);
        }
        if (request.has("server")) {

            sb.append(" and server in(");
            JSONArray jsa = request.getJSONArray("server");
            for (int i = 0; i < jsa.length(); i++) {
                sb.append(CROSUtils.inet_atob(jsa.getString(i)));
                if (i < jsa.length() - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            log.debug("processFPROverview:" + request + " " + sb);
        }

        if (request.has("port")) {

            sb.append(" and port in(");
            JSONArray jsa = request.getJSONArray("port");
            for (int i = 0; i < jsa.length(); i++) {
                sb.append(jsa.getInt(i));
                if (i < jsa.length() - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            log.debug("processFPROverview:" + request + " " + sb);
        }

        sb.append(" group by device,server,port order by device,server,port");
        log.debug("processFPROverview Where:" + sb.toString());
        log.debug("processFPROverview Where:" + request);
        Vector v = ros_2.databaseManager.getVectorFromDBKW2(sb.toString());
        JSONObject d = new JSONObject();
        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            BigInteger dip = ((BigDecimal) o[0]).toBigInteger();
            String deviceip = CROSUtils.inet_btoa(dip);
            BigInteger sip = ((BigDecimal) o[1]).toBigInteger();
            String serverip = CROSUtils.inet_btoa(sip);

            int port = ((Number) o[2]).intValue();
            JSONObject thisDevice;
            if (!d.has(deviceip)) {
                thisDevice = new JSONObject().put("ipAddress", deviceip).put("ip", dip).put("servers", new JSONObject());
                d.put(deviceip, thisDevice);
            } else {
                thisDevice = d.getJSONObject(deviceip);
            }
            //servers
            JSONObject thisServer;
            if (!thisDevice.getJSONObject("servers").has(serverip)) {
                thisServer = new JSONObject().put("ipAddress", serverip).put("ip", sip).put("ports", new JSONObject());
                thisDevice.getJSONObject("servers").put(serverip, thisServer);
            } else {
                thisServer = thisDevice.getJSONObject("servers").getJSONObject(serverip);
            }
            if (!thisServer.getJSONObject("ports").has("" + port)) {
                JSONObject thisPort = new JSONObject().put("port", port)
                        .put("min", ((Number) o[3]).intValue())
                        .put("avg", ((Number) o[4]).intValue())
                        .put("max", ((Number) o[5]).intValue())
                        .put("maxclients", ((Number) o[6]).intValue())
                        .put("maxflows", ((Number) o[7]).intValue());
                thisServer.getJSONObject("ports").put("" + port, thisPort);
            }

        }
        return d;
    }

    /**
     * Unknown list ids are ignored and exceptions logged.
     */
    public void updateInterfaceListAdd(int paramValueInt, String paramValue, boolean loading) {
        try {
            log.debug("updateInterfaceListAdd:" + paramValueInt);
            if (interfaceLists.containsKey(paramValueInt)) {
                interfaceLists.get(paramValueInt).add(paramValue, loading);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    /**
     * Sites are stored in the list as __ followed by the id, such as __12.
     */
    public void updateInterfaceListAddSite(int paramValueInt, int tgid, boolean loading) {
        try {
            log.debug("updateInterfaceListAddSite:" + paramValueInt + " " + tgid);
            if (interfaceLists.containsKey(paramValueInt)) {
                interfaceLists.get(paramValueInt).add("__" + tgid, loading);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    public void updateInterfaceListRemove(int paramValueInt, String paramValue, boolean loading) {
        try {
            log.debug("updateInterfaceListRemove:" + paramValueInt);
            if (interfaceLists.containsKey(paramValueInt)) {
                interfaceLists.get(paramValueInt).remove(paramValue, loading);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    public void updateInterfaceListRemoveSite(int paramValueInt, String paramValue, boolean loading) {
        try {
            log.debug("updateInterfaceListRemoveSite:" + paramValueInt);
            if (interfaceLists.containsKey(paramValueInt)) {
                interfaceLists.get(paramValueInt).remove("__" + paramValue, loading);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    /**
     * Rebuilds every stored interface group from its JSON settings.
     */
    private void loadInterfaceFilters() {
        Vector ress = ros_2.databaseManager.getVectorFromDBprepared("select id,added,addedby,displayname,settings from interfacefilters", null);
        for (int i = 0; i < ress.size(); i++) {
            Object[] o = (Object[]) ress.elementAt(i);
            CInterfaceList flowdevicesinterfaces = new CInterfaceList(this, ((Number) o[0]).intValue(), (String) o[3], new JSONObject((String) o[4]), (String) o[2], (Long) o[1]);
            interfaceLists.put(flowdevicesinterfaces.id, flowdevicesinterfaces);
        }
    }

    /**
     * A new group starts with empty settings and records the creator's email and the time.
     */
    public void addInterfaceList(String displayName, CUser user) {
        CInterfaceList flowdevicesinterfaces = new CInterfaceList(this, ros_2.databaseManager.getNewUniqueID(), displayName, new JSONObject("{}"), user.email, System.currentTimeMillis());
        interfaceLists.put(flowdevicesinterfaces.id, flowdevicesinterfaces);
    }

    public void removeInterfaceList(int listid) {
        if (interfaceLists.containsKey(listid)) {
            ros_2.databaseManager.executePrepared("delete from interfacefilters where id=?", new Object[]{listid});
            interfaceLists.remove(listid);
        }
    }

    /**
     * Adds the address, as read by inet_atoi, to the ignore set for that netflow version and
     * stores it once.
     */
    public void ignoreDeviceFromProcessingThread(CUser thisUser, Hashtable params) {
        log.debug("ignoreDeviceFromProcessingThread " + CROSUtils.getParamValueInt(params, "version", 0) + " " + CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")) + " " + CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].contains(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0"))));
        if (params.containsKey("version") && params.containsKey("ip")) {
            if (!CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].contains(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")))) {
                CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].add(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")));
                ros_2.databaseManager.executePrepared("insert  into netflowignores (version,ip) values (?,?)", new Object[]{CROSUtils.getParamValueInt(params, "version", 0), CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0"))});
            }
        } else {
            log.warn("Not enough parameters");
        }
    }

    /**
     * Removes the address from that version's ignore set and deletes its row.
     */
    public void unignoreDeviceFromProcessingThread(CUser thisUser, Hashtable params) {
        log.debug("unignoreDeviceFromProcessingThread " + CROSUtils.getParamValueInt(params, "version", 0) + " " + CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")) + " " + CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].contains(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0"))));
        if (params.containsKey("version") && params.containsKey("ip")) {
            if (CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].contains(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")))) {
                CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].remove(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")));
                ros_2.databaseManager.executePrepared("delete from netflowignores where version=? and ip=?", new Object[]{CROSUtils.getParamValueInt(params, "version", 0), CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0"))});
            }
        } else {
            log.warn("Not enough parameters");
        }
    }

    public void resetDeviceProcessingThread(CUser thisUser, Hashtable params) {
        if (params.containsKey("version") && params.containsKey("port") && params.containsKey("thread")) {

            ros_2.servers.values().forEach((server) -> {
                int tempport = -1;
                if (server.port.contains(":")) {
                    String[] temp = server.port.split(":");
                    tempport = Integer.parseInt(temp[1]);
                } else {
                    tempport = Integer.parseInt(server.port);
                }
                if (tempport == CROSUtils.getParamValueInt(params, "port", -1)) {
                    switch (CROSUtils.getParamValueInt(params, "version", -1)) {
                        case 1: {
                            if (server.getProcessorssv1()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowV1 t = server.getProcessorssv1()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssv1()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        }
                        case 2: {
                            if (server.getProcessorssv2()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowV2 t = server.getProcessorssv2()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssv2()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        }
                        case 5: {
                            if (server.getProcessorssv5()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowV5 t = server.getProcessorssv5()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssv5()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        }
                        case 7: {
                            if (server.getProcessorssv7()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowV7 t = server.getProcessorssv7()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssv7()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        }
                        case 9: {
                            if (server.getProcessorssv9()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowV9_2 t = server.getProcessorssv9()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssv9()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        }
                        case 10: {
                            if (server.getProcessorsvIPFIX()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowIPFIX t = server.getProcessorsvIPFIX()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorsvIPFIX()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        }
                        case 15: {
                            if (server.getProcessorssflowV5()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CSFlowV5 t = server.getProcessorssflowV5()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                server.getProcessorssflowV5()[CROSUtils.getParamValueInt(params, "thread", -1)] = null;
                                t.stop();
                            }
                            break;
                        }
                    }
                }

            });
        }
    }

    /**
     * Shown unless the stored flag says otherwise; with no flag stored, shown only when no devices
     * existed at start-up.
     */
    public boolean showQuickStart() {
        if (customerSettings.containsKey("dontShowQuickStartOnStartup")) {
            return getSettingSingle("dontShowQuickStartOnStartup", "false").equals("false");
        } else {
            return ros_2.startupDeviceCount == 0;
        }
    }

    /**
     * Applies first-run choices: server name, the quick start flag (false when absent), sizing and
     * disk monitoring.
     */
    public void quickStart(CUser thisUser, Hashtable params) {
        log.warn("quickStart");
        String[] keys = (String[]) params.keySet().toArray(new String[params.size()]);

        for (String s : keys) {
            log.warn("Setting quickStart Param:" + s + " " + CROSUtils.getParamValue(params, s, ""));
        }

        if (params.containsKey("serverName")) {
            ros_2.getCustomer(thisUser.getCustomerID()).addSettingSingle("serverName", CROSUtils.getParamValue(params, "serverName", ""), false);
        }
        if (params.containsKey("dontShowQuickStartOnStartup")) {
            ros_2.getCustomer(thisUser.getCustomerID()).addSettingSingle("dontShowQuickStartOnStartup", CROSUtils.getParamValue(params, "dontShowQuickStartOnStartup", "true"), false);
        } else {
            ros_2.getCustomer(thisUser.getCustomerID()).addSettingSingle("dontShowQuickStartOnStartup", "false", false);

        }

        if (params.containsKey("serversize")) {
            String size = CROSUtils.getParamValue(params, "serversize", "lt100");
            log.warn("Setting serversize " + size);
            ros_2.addRunningParam("serversize", size, false);
            String tableMinWindowDuration = "0";
            String threadsPerReceiver = "5";
            // Each size sets a minimum table window and a receiver thread count: lt100 gives 0 and
            // 5, bt100_500 gives 21,600,000 ms (6 hours) and 7, bt500_1000 gives 12 hours and 9,
            // bt1000_3000 gives 86,400,000 ms (24 hours) and 11. Unknown sizes keep 0 and 5.
            switch (size) {
                case "lt100":
                    tableMinWindowDuration = "" + 0;
                    threadsPerReceiver = "5";
                    break;
                case "bt100_500":
                    tableMinWindowDuration = "" + (6 * 60 * 60 * 1000);
                    threadsPerReceiver = "7";
                    break;
                case "bt500_1000":
                    tableMinWindowDuration = "" + (12 * 60 * 60 * 1000);
                    threadsPerReceiver = "9";
                    break;
                case "bt1000_3000":
                    tableMinWindowDuration = "" + (24 * 60 * 60 * 1000);
                    threadsPerReceiver = "11";
                    break;
                default:
                    log.warn("Unknown sizing type " + size);
                    break;
            }
            addSettingSingle("threadsPerReceiver", threadsPerReceiver, false);
            ros_2.addRunningParam("tableMinWindowDuration", tableMinWindowDuration, false);

            ros_2.databaseManager.deviceDiskSpaceDurationMaxLastCheck = 0;
            ros_2.databaseManager.checkFreeSpace();
        }
        if (params.containsKey("monitorDiskDrive") && params.containsKey("monitorDiskSpace")) {
            String drive = CROSUtils.getParamValue(params, "monitorDiskDrive", "");
            String space = CROSUtils.getParamValue(params, "monitorDiskSpace", "");
            log.warn("Setting drive and space " + drive + " " + space);
            ros_2.addRunningParam("monitorDiskDrive", CROSUtils.getParamValue(params, "monitorDiskDrive", ""), false);
            ros_2.addRunningParam("monitorDiskSpace", CROSUtils.getParamValue(params, "monitorDiskSpace", ""), false);
            // Monitoring is enabled only when both drive and space are non-empty.
            ros_2.addRunningParam("monitorDiskEnabled", "" + !(drive.isEmpty() || space.isEmpty()), false);
            ros_2.databaseManager.checkFreeSpace();
        }
    }
}
