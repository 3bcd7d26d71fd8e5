package ros;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.servers.CFlowRecord;

public class ROS {
    private static final Logger log = Logger.getLogger("ROS");

    public CDatabaseManager databaseManager;
    public static CCustomerData customerData;
    public ConcurrentHashMap<String, CBlacklistSubscription> subscriptedBlacklists = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, CBlacklistSubscription> localBlacklists = new ConcurrentHashMap<>();
    public static CLicense license;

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
                    if (s.length() > 0) {
                        try {
                            // An address that makes inet_atob throw is logged and skipped, and the
                            // remaining addresses are still stored.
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

}
