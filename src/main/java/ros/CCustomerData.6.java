package ros;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.snmp4j.smi.OID;

import ros.Applications.CStandardApplications;
import ros.eventRunners.CEventRunnerManager;
import ros.reports.CReportDefinition;
import ros.servers.CFlowRecord;

public class CCustomerData {

    public int customerid;

    public ConcurrentHashMap<BigInteger, CDevice> devices;
    public CDNSCache dnsCache;

    public ConcurrentHashMap<BigInteger, CIPAddress> allIPs;
    public ConcurrentHashMap<Long, CMACAddress> allMACs;

    /**
     * Shared by all customers. In this class, category 4 is used for MAC addresses and category 5
     * for IP addresses.
     */
    public static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CAttribCategory>> categories = new ConcurrentHashMap();
    public CStandardApplications standardApplications;
    public static ROS ros;

    String mailFrom;
    String mailTo;
    boolean mailTLS;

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
    String mailUser;
    String mailPass;
    String mailServer;
    int mailPort;

    public ConcurrentHashMap<Integer, String> fwEventCodesToAppIDsByID;

    /**
     * The database row is deleted before the in-memory entry, keyed by setting key, customer and
     * id.
     */
    public void removeSetting(String key, int settingid, boolean loading) {
        CCustomerData.ros.databaseManager.executePrepared("delete from  customersettings where key=? and customerid=? and id=?",
                new Object[]{key, Integer.valueOf(customerid), Integer.valueOf(settingid)});
        getSettingsHash(key).remove(Integer.valueOf(settingid));
    }

    /**
     * Falls back to the IP text when the device is unknown or has an empty display name.
     */
    String getDeviceNameDisplay(BigInteger ip) {
        if (devices.containsKey(ip) && !devices.get(ip).getDeviceNameDisplay().isEmpty()) {
            return devices.get(ip).getDeviceNameDisplay();

        } else {
            return CROSUtils.inet_btoa(ip);
        }
    }

    /**
     * An unknown device gives an empty JSON object, not null.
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

    /**
     * interfaceid has the form device_ifindex. The device part is either an IP in text or a
     * decimal number, which is converted to text first. A non-numeric, non-IP device part throws
     * NumberFormatException. Any id that does not split into exactly two parts is returned
     * unchanged.
     */
    String getInterfaceNameDisplay(String interfaceid, boolean withDevice) {
        String[] d = interfaceid.split("_");
        if (!CROSUtils.isIP(d[0])) {
            d[0] = CROSUtils.inet_btoa(BigInteger.valueOf(Long.parseLong(d[0])));
        }
        if (d.length == 2) {
            if (devices.containsKey(CROSUtils.inet_atob(d[0]))) {
                return devices.get(CROSUtils.inet_atob(d[0])).getInterfaceNameDisplay(Integer.parseInt(d[1]), withDevice);
            } else {
                // Unknown device: the raw parts are shown, as device/ifindex or just the ifindex.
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
     * Same id format and fallbacks as getInterfaceNameDisplay, but the second part is passed on as
     * the VLAN number.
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
     * A numeric key is converted to text and back through inet_atob, so the lookup key has the
     * same form as keys built from text IPs.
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
     * A null device gives the default without any SNMP query.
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
     * Returns null, not an empty list, when the device is null.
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

    public ArrayList getLDAP(String attibs, String searchFilter) {
        return getLDAP(attibs, searchFilter, new Hashtable());
    }

    /**
     * attibs is a comma-separated attribute list. A NamingException is logged and whatever was
     * collected before it is returned, so the result is never null.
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

                    // The whole entry is dumped only when debug logging is on.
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
     * The context is created and closed on every call. Connection pooling is switched on so
     * repeated searches can reuse connections.
     */
    public static NamingEnumeration getLDAPAnswer(String[] returnedAtts, String searchFilter, int scope, Hashtable ldapparams) throws NamingException {

        NamingEnumeration<SearchResult> answer = null;
        String passshow = "";
        // Only the password length is logged, as asterisks.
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

        // The bind principal is sent as userid@domain.
        env.put(Context.SECURITY_PRINCIPAL, ros.ldapServer.userid + "@" + ros.ldapServer.domain);
        env.put(Context.SECURITY_CREDENTIALS, ros.ldapServer.pass);
        // Only Integer, String, Boolean and Long values are copied from the caller's parameters.
        // Any other type is dropped silently. Caller values can override the principal and
        // credentials, but the pool authentication, provider URL and factory keys are set
        // afterwards and always win.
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

    public void addForensicsReports(Hashtable params) {
        // keyfield holds several fields joined by "__". An empty or missing value gives zero key
        // fields.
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
        // The report is saved for this customer and then registered in the shared report list.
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

    public void addForensicsReports(JSONObject jso) {
        String[] keyFields = null;
        // Unlike the Hashtable variant, an empty graphKeyfield still gives one empty key field.
        // Any missing key makes getString throw JSONException before a report is created.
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
     * The report leaves the in-memory map before its stored copy is deleted. Unknown names do
     * nothing.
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
     * Application ids pack the protocol above the low 16 bits and the port in them: protocol 6,
     * port 443 gives 6 * 65536 + 443 = 393659. When server is 1 the source side is the server, so
     * its port names the application.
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
     * Ids fall into three ranges. Negatives are user-defined applications, values above 0xFFFFFF
     * are firewall event codes, and the rest are protocol/port pairs. A negative id with no
     * matching defined application falls through to the protocol/port decoding.
     */
    public String getApplicationName(Integer integer, boolean withport) {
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

        // Decodes ids built as protocol * 65536 + port, so 393659 gives protocol 6 and port 443.
        // protocolMultiplied is the id with its low 16 bits cleared, so port equals integer %
        // 65536.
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
     * A new IP is recorded and fires the New IP trigger only when the device is known and trigger
     * 8 is enabled. A known IP only has its lastSeen updated.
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
     * Order matters: the IP entry must exist before its layer-3 data is updated, and the MAC is
     * marked as seen last.
     */
    CMACAddress.CMACSeenEntry addArp(BigInteger seenip, CDevice device, int vlan, int index, CMACAddress mac, long time) {
        CIPAddress ip = addIPAddress(device.ip, index, seenip, time);
        ip.updateL3(device.ip, index, mac.macAddress, time);
        return mac.hasBeenSeenOnL3(customerid, device.ip, seenip, index, time, ros.databaseManager, false);
    }
    long checkCleanIPsDiff;

    public long getCheckCleanIPsDiff() {
        return checkCleanIPsDiff;
    }
    public long lastClean;
    public long allowedIPSWindow;
    public long minAllowedIPSWindow;

    /**
     * Evicts IPs only while allIPs is above maxAllowedSeenIPs. The window starts as the time since
     * the last clean and shrinks by 10% per pass, so each pass removes more recent entries. If the
     * set is already within the cap, nothing is removed and lastClean stays unchanged.
     */
    public void checkCleanIPs(long now) {
        checkCleanIPsDiff = System.currentTimeMillis() - lastClean;
        int removing = 0;
        log.debug("checkCleanIPs allIPs.size():" + allIPs.size() + " maxAllowedSeenIPs:" + maxAllowedSeenIPs);
        try {
            while (allIPs.size() > maxAllowedSeenIPs) {

                // The long is multiplied as a double and truncated back, for example 100000 ms
                // becomes 90000.
                checkCleanIPsDiff *= 0.9; // 10% less each time 
                Iterator<Map.Entry<BigInteger, CIPAddress>> it = allIPs.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<BigInteger, CIPAddress> e = it.next();
                    if (e.getValue().toRemove(now - checkCleanIPsDiff) == true) {
                        removing++;
                        it.remove();
                    }
                }
                // The next run measures its window from this cutoff rather than from the
                // wall-clock time of this run.
                lastClean = now - checkCleanIPsDiff;
                // don't remove too much: stop shrinking the window and allow more IPs instead
                if (checkCleanIPsDiff <= minAllowedIPSWindow) {
                    // The int cap grows by 10% with truncation, for example 300000 becomes 330000.
                    // This ends the loop even if the set is still above the old cap.
                    maxAllowedSeenIPs *= 1.1;
                    break;
                }

            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }

        log.debug("checkCleanIPs allIPs.size():" + allIPs.size() + " diff:" + checkCleanIPsDiff + " maxAllowedSeenIPs:" + maxAllowedSeenIPs + " allowedIPSWindow:" + allowedIPSWindow + " removed:" + removing + " in " + (System.currentTimeMillis() - now));
    }

    public void saveStdApplicationName(int paramValueInt, String paramValue) {
        standardApplications.add(paramValueInt, paramValue, false);
    }

    public void removeStdApplicationName(int paramValueInt) {
        standardApplications.removeStdApplicationName(paramValueInt);

    }

    public void addStdApplicationName(int protocol, int port, String name) {
        standardApplications.addStdApplicationName(protocol, port, name);
    }
    public CEventRunnerManager eventRunnerManager;
    public Vector<CDefinedApplication> definedApplications;

    public JSONObject getMACAddressJSON(String macAddress) {
        return getMACAddressJSON(CROSUtils.macToLong(macAddress));
    }

    /**
     * Returns null for a MAC that has not been seen.
     */
    public JSONObject getMACAddressJSON(long macAddress) {
        if (allMACs.containsKey(macAddress)) {
            return allMACs.get(macAddress).toJSON(categories.get(4), this);
        }
        return null;
    }

    /**
     * Matches are appended to v in a fixed order: IPs, then MACs, then devices. Devices are
     * wrapped with type device and the search term.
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
    private static final Logger log = Logger.getLogger("CCustomerData");

    /**
     * Starting cap for allIPs. checkCleanIPs raises it when the window cannot shrink further, so
     * it only ever grows.
     */
    public int maxAllowedSeenIPs = 300000;

}
