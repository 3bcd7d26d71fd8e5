package ros;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.Applications.CStandardApplications;
import ros.eventRunners.CEventRunnerManager;
import ros.profiler.CProfileBase;

public class CCustomerData {
    

    /**
     * Keyed by key1 + "___" + key2; see addUserAttrib.
     */
    public ConcurrentHashMap<String, CUserSeen> allUsers = new ConcurrentHashMap<String, CUserSeen>();

    public ConcurrentHashMap<Long, CServerSubnets> serverSubnets = new ConcurrentHashMap<Long, CServerSubnets>();
    public ConcurrentHashMap<BigInteger, CDevice> devices;
    public int customerid;
    public ConcurrentHashMap<Long, CMACAddress> allMACs;
    public ConcurrentHashMap<BigInteger, CIPAddress> allIPs;

    /**
     * Returns an empty list when params has no vendorName key. Otherwise returns every MAC whose
     * vendor lookup equals it exactly.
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
     * With no vendorName key every vendor is counted. With the key, only that vendor's count is
     * returned.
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
        // Sorted by count, highest first; the order of equal counts is unspecified.
        Collections.sort(list, (Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) -> (o2.getValue()).compareTo(o1.getValue()));
        return list;
    }

    public static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CAttribCategory>> categories = new ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CAttribCategory>>();
    public static ConcurrentHashMap<Integer, ConcurrentHashMap<String, CAttribCategory>> categoriesByName = new ConcurrentHashMap<Integer, ConcurrentHashMap<String, CAttribCategory>>();
    public CStandardApplications standardApplications;

    public static ROS ros;

    /**
     * Only IP addresses are searched, and only when attribtype is -1 or 5; 5 matches the
     * attributevalues_5 table the IP methods use. Any other type gives an empty list.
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

    public CMACAddress getMACAddress(String macAddress) {
        return getMACAddress(CROSUtils.macToLong(macAddress),false);
    }

    public CIPAddress getIPAddress(String address) {
        return allIPs.get(CROSUtils.inet_atob(address));
    }

    /**
     * Creates and stores a new entry the first time a MAC is seen. With loading true, only the
     * in-memory entry is made: no New MAC trigger and no allmaclocations row.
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
                
                // The new row has zeros in every location column; only customerid, mac, lastseen
                // and firstseen carry values.
                ros.databaseManager.preparedRunner.addPrepared("insert into allmaclocations_" + customerid + " (customerid,device,devicel2,ifindexl2,lastseenl2,mac,ip,vlan,ifindex,lastseen,firstseen) values (?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{customerid, 0, 0, 0, 0, macAddress, 0, 0, 0, now, now}
                );
            }
            return thismac;
        }
        return allMACs.get(macAddress);
    }

    /**
     * Each remove* method does nothing when the key is unknown or the exact value is not present,
     * so no delete statement runs in those cases.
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
     * Uses the same key1 + "___" + key2 key as addUserAttrib.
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
     * Goes through getMACAddress with loading false, so removing from an unknown MAC first creates
     * it, with the trigger and insert that brings.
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
     * MAC 0 is rejected. An attribute is added only when the exact category/value pair is not
     * already present.
     */
    public void addAttrib(long mac, CAttribCategory category, String value) {
        if (mac == 0) {
            log.warn("Can't addAttrib on 0 entry");
            return;
        }
        CMACAddress thismac = getMACAddress(mac,false);
        if (!thismac.searchExact(category, value)) {
            // Existing rows for this category and MAC are deleted before the new value is queued.
            ros.databaseManager.executePrepared("delete from attributevalues_4 where attribcategory=? and key1=?",
                    new Object[]{category.id, mac});

            thismac.addAttrib(category, value, "delete from attributevalues_4 where attribcategory=? and key1=?",
                    new Object[]{category.id, mac},
                    ros
            );
            log.debug(customerid + "\t" + category + "\t" + value + "\t0" + "\t" + mac);
            // Rows are queued as tab-separated text: customerid, category id, value, 0, key, then
            // newline. A false return from addLimited means the row was not queued, and a system
            // alert is raised instead.
            if (!ros.databaseManager.getSavedTable("attributevalues_4", null, true, 0).myvector.addLimited((customerid + "\t" + category.id + "\t" + value + "\t0" + "\t" + mac + "\n").getBytes())) {
                ROS.customerData.systemAlert("Dropping rows on table attributevalues_4");
            }

        }
    }

    public void addIPAttrib(BigInteger ip, CAttribCategory category, String value) {
        addIPAttrib(ip, category, value, false);
    }

    /**
     * Unlike the device, interface and user variants, this creates the IP entry when it is
     * missing, so an attribute on a new address is never lost.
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
     * Does nothing for an address that is not already in devices.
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
     * Acts only on known devices; the interface comes from getInterface on that device.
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
     * Users are keyed as key1 + "___" + key2, the same key removeUserAttrib uses.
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
     * Returns the first subnet whose match() accepts the address and port, or null.
     * ConcurrentHashMap iteration order is unspecified, so with overlapping subnets the one picked
     * is not fixed.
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
     * Counts MACs per vendor by testing every known prefix length, longest first. A length of n
     * hex digits keeps the top n of the 12 digits: for n=6 the divisor is 16^6 = 16777216, so
     * 0x001122334455 becomes 0x001122000000 before the lookup.
     */
    public HashMap<String, Long> getAllMACsGrouped() {
        HashMap<String, Long> newh = new HashMap<String, Long>();
        Enumeration<Long> e = allMACs.keys();
        while (e.hasMoreElements()) {
            boolean found = false;
            long thisMac = e.nextElement();

            Iterator<Integer> it = CROSUtils.macVendorsprefixed.descendingKeySet().iterator();
            while (it.hasNext()) {
                int iprefixLength = it.next();
                HashMap<Long, String> h = CROSUtils.macVendorsprefixed.get(iprefixLength);
                long value = (long) Math.pow(16, (12 - iprefixLength));
                // The loop does not stop on a hit, so a MAC that matches prefixes of several
                // lengths is counted once under each matching name.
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
            // The fallback runs only when no prefix length matched at all.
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

    private static final org.apache.log4j.Logger log = Logger.getLogger("CCustomerData");
    public Hashtable<String, Hashtable<Integer, String>> customerSettings;
    public CDNSCache dnsCache;
    public CEventRunnerManager eventRunnerManager;
    public ConcurrentHashMap<Integer, String> fwExitCodes;
    public ConcurrentHashMap<Integer, String> fwEventCodes;
    public ConcurrentHashMap<String, Integer> fwEventCodesToAppIDs;
    public ConcurrentHashMap<Integer, String> fwEventCodesToAppIDsByID;
    AtomicInteger FWEventToAppid;
    boolean mailEnabled;
    String mailFrom;
    String mailTo;
    boolean mailTLS;
    String mailUser;
    String mailPass;
    String mailServer;
    int mailPort;
    public long lastClean;
    public long allowedIPSWindow;
    public long minAllowedIPSWindow;
    long checkCleanIPsDiff;
    public Vector<CProfiler> profilers;
    public Vector<CDefinedApplication> definedApplications;
    public Vector<CDefinedServers> definedServers;
    public Hashtable<Integer, CProfileBase> flowObjects;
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
     * Returns the id already stored for the name, or allocates the next one from the counter and
     * records it in both maps and the fwextcodestoappids table.
     */
    public int addFWEventToAppid(String name) {
        if (!fwEventCodesToAppIDs.containsKey(name)) {
            int a = FWEventToAppid.incrementAndGet();
            // the first id handed out jumps to the start of the customer range
            if (a == 1) {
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

        // Rows outside 0..33554431 are removed before loading, so they never reach the maps or the
        // counter.
        ros.databaseManager.executePrepared("delete from fwextcodestoappids where id<0 or id > ?",
                new Object[]{33554431});

        // Rows come back in ascending id order, so the last set() leaves the counter at the
        // highest stored id and the next allocation continues past it.
        v = ros.databaseManager.getVectorFromDBprepared("select id,display from fwextcodestoappids order by id asc", null);
        for (int i = 0; i < v.size(); i++) {
            Object o[] = (Object[]) v.elementAt(i);

            fwEventCodesToAppIDs.put((String) o[1], ((Number) o[0]).intValue());
            fwEventCodesToAppIDsByID.put(((Number) o[0]).intValue(), (String) o[1]);
            FWEventToAppid.set(((Number) o[0]).intValue());
        }
        // "None" maps to 0 in the name map only; fwEventCodesToAppIDsByID gets no entry for 0.
        fwEventCodesToAppIDs.put("None", 0);
        log.warn("loadFWHash done " + v.size() + " fwextcodestoappids");

    }

    /**
     * Reverse lookup by a linear scan. Returns -1 when no display text matches; if several ids
     * share the text, any one of them may be returned.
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
        // eventGlobals is static in CEventRunnerManager, so all CCustomerData instances share
        // these values.
        return CEventRunnerManager.eventGlobals;
    }

    /**
     * A missing key is stored with the default, in memory and in serverparams, so later reads
     * return it without the default.
     */
    public String getEventGlobal(String key, String adefault) {
        if (!CEventRunnerManager.eventGlobals.containsKey(key)) {
            setEventGlobal(key, adefault);
        }
        return CEventRunnerManager.eventGlobals.get(key);
    }

    /**
     * Whether to update or insert depends on the in-memory map, so a key present in serverparams
     * but absent from eventGlobals gets a second insert.
     */
    public void setEventGlobal(String key, String value) {
        if (CEventRunnerManager.eventGlobals.containsKey(key)) {
            // Stored keys carry the "eventGlobal-" prefix; callers pass the bare key.
            ros.databaseManager.executePrepared("update serverparams set value=? where key=?",
                    new Object[]{value, "eventGlobal-" + key});
        } else {
            ros.databaseManager.executePrepared("insert into serverparams (key,value) values (?,?)",
                    new Object[]{"eventGlobal-" + key, value});

        }
        CEventRunnerManager.eventGlobals.put(key, value);
    }

    public void removeEventGlobal(String key) {

        ros.databaseManager.executePrepared("delete from serverparams where key=?",
                new Object[]{"eventGlobal-" + key});
        CEventRunnerManager.eventGlobals.remove(key);

    }

    /**
     * Same reverse lookup over exit codes, with -1 when nothing matches.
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

}
