package ros;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.servers.CNetflow;
import ros.servers.CNetflowIPFIX;
import ros.servers.CNetflowV1;
import ros.servers.CNetflowV2;
import ros.servers.CNetflowV5;
import ros.servers.CNetflowV7;
import ros.servers.CNetflowV9_2;
import ros.servers.CSFlowV5;

/**
 * Holds one customer's devices, interface lists and settings. The user-rate fields are static, so
 * every instance shares one rate history.
 */
public class CCustomerData {
    public static ROS ros_2;
    private static final Logger log = Logger.getLogger("CCustomerData");
    public ConcurrentHashMap<BigInteger, CDevice> devices;
    public ConcurrentHashMap<Integer, CInterfaceList> interfaceLists = new ConcurrentHashMap<>();
    public Hashtable<String, Hashtable<Integer, String>> customerSettings;

    public static boolean userRatesWrapped = false;

    /**
     * Ring of 60 per-interval user counts. userRatesPos is the slot being filled next, and
     * userRatesWrapped turns true once all 60 slots have held a value.
     */
    public static int[] userRates = new int[60];

    public static int userRate = 0;
    public static int userRatesPos = 0;

    /**
     * Averages the stored intervals and rounds up. Before the first wrap only slots below
     * userRatesPos count; for example, 10, 20 and 31 with pos 3 give ceil(61/3) = 21. With nothing
     * stored yet it returns 0 and does not divide by zero.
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
     * Closes the current interval. The running count goes into the current slot and is reset, then
     * the position moves on. The new slot is zeroed right away so it holds no value left from the
     * previous lap of the ring.
     */
    public void updateUserFlowRates() {
        userRates[userRatesPos] = userRate;
        userRate = 0;
        // Slot 59 is the last index, so the position returns to 0 here and the wrapped flag
        // switches the average to all 60 slots.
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
     * Zeroes every per-device timer counter and leaves the cumulative device state alone.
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

    public JSONObject getFPRSummary(JSONObject request, CTimeWindow tw) {
        // firstseen-(firstseen%modder) rounds each row down to the start of its bucket. For
        // example, a modder of 3600000 maps 7500000 to 7200000, so min/avg/max are taken per
        // device, server, port and bucket.
        StringBuilder sb = new StringBuilder("select device,server,port, firstseen-(firstseen%" + tw.getModder() + ") as afirstseen,min(min)::int as minresponse,avg(avg)::int as avgresponse,max(max)::int as maxresponse,min(clients)::int as minclients,avg(clients)::int as avgclients,max(clients)::int as maxclients, min(flows)::int as minflows,avg(flows)::int as avgflows,max(flows)::int as maxflows from summaryfpr where  ");

        sb.append(" firstseen>=?");
        sb.append(" and firstseen<? ");
        log.debug("processInterfaces:" + request + " " + sb);
        // Values are bound in placeholder order, so each add to pre must follow the matching
        // append to sb. The filters below keep the order time range, then device, then server,
        // then port.
        ArrayList<Object> pre = new ArrayList<>();
        pre.add(tw.starttime);
        pre.add(tw.endtime);
        // Only the first element of each filter array is used. Addresses go through inet_atob to
        // match the numeric column.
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
        // The grouping must include afirstseen for the bucketed select to be valid, and ordering
        // by it keeps each series in time order.
        sb.append(" group by device,server,port,afirstseen order by device,server,port,afirstseen asc");
        return ros_2.databaseManager.getJsonArrayResults(this, sb.toString(), pre.toArray(), -1, -1);
    }

    /**
     * Same bucketing as getFPRSummary, but without the device column or filter, so rows from all
     * devices merge per server and port.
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
     * Builds device -> servers -> ports, keyed by dotted address and port text. The time range is
     * inclusive at both ends here, unlike the summary queries.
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
                // Ports are read with getInt, so only numeric values end up in the clause.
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
            // Device and server come back as numeric values and are read as BigDecimal. They are
            // turned back into dotted form for the map keys, and the raw number is also kept as
            // "ip".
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
            // The query groups by device, server and port, so each triple arrives once. The check
            // only guards against putting the same port twice.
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
     * An unknown list id is ignored. Any exception is logged and not passed to the caller.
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

    public void updateInterfaceListAddSite(int paramValueInt, int tgid, boolean loading) {
        try {
            log.debug("updateInterfaceListAddSite:" + paramValueInt + " " + tgid);
            if (interfaceLists.containsKey(paramValueInt)) {
                // Sites go into the same list as interfaces, marked by a "__" prefix before the
                // id, so both removal paths must add the same prefix.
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
     * Column order is id, added, addedby, displayname, settings, but the constructor takes id,
     * displayname, settings, addedby, added. The settings text must parse as JSON, and added must
     * be returned as a Long.
     */
    private void loadInterfaceFilters() {
        Vector ress = ros_2.databaseManager.getVectorFromDBprepared("select id,added,addedby,displayname,settings from interfacefilters", null);
        for (int i = 0; i < ress.size(); i++) {
            Object[] o = (Object[]) ress.elementAt(i);
            CInterfaceList flowdevicesinterfaces = new CInterfaceList(this, ((Number) o[0]).intValue(), (String) o[3], new JSONObject((String) o[4]), (String) o[2], (Long) o[1]);
            interfaceLists.put(flowdevicesinterfaces.id, flowdevicesinterfaces);
        }
    }

    public void addInterfaceList(String displayName, CUser user) {
        // A new list starts with empty settings and records the user's email and the current time.
        CInterfaceList flowdevicesinterfaces = new CInterfaceList(this, ros_2.databaseManager.getNewUniqueID(), displayName, new JSONObject("{}"), user.email, System.currentTimeMillis());
        interfaceLists.put(flowdevicesinterfaces.id, flowdevicesinterfaces);
    }

    /**
     * An unknown id does nothing. For a known id, the database row is deleted before the in-memory
     * entry.
     */
    public void removeInterfaceList(int listid) {
        if (interfaceLists.containsKey(listid)) {
            ros_2.databaseManager.executePrepared("delete from interfacefilters where id=?", new Object[]{listid});
            interfaceLists.remove(listid);
        }
    }

    /**
     * The version parameter indexes CNetflow.ignore directly. Both version and ip are required,
     * and the debug line above reads them before that check.
     */
    public void ignoreDeviceFromProcessingThread(CUser thisUser, Hashtable params) {
        log.debug("ignoreDeviceFromProcessingThread " + CROSUtils.getParamValueInt(params, "version", 0) + " " + CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")) + " " + CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].contains(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0"))));
        if (params.containsKey("version") && params.containsKey("ip")) {
            // The in-memory set is checked first, so a repeat request for the same version and ip
            // writes no second database row.
            if (!CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].contains(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")))) {
                CNetflow.ignore[CROSUtils.getParamValueInt(params, "version", 0)].add(CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0")));
                ros_2.databaseManager.executePrepared("insert  into netflowignores (version,ip) values (?,?)", new Object[]{CROSUtils.getParamValueInt(params, "version", 0), CROSUtils.inet_atoi(CROSUtils.getParamValue(params, "ip", "0.0.0.0"))});
            }
        } else {
            log.warn("Not enough parameters");
        }
    }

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

    /**
     * Stops one processor thread on every server whose listening port matches. Requests missing
     * version, port or thread are ignored.
     */
    public void resetDeviceProcessingThread(CUser thisUser, Hashtable params) {
        if (params.containsKey("version") && params.containsKey("port") && params.containsKey("thread")) {

            ros_2.servers.values().forEach((server) -> {
                int tempport = -1;
                // The server port may be written as host:port, in which case only the part after
                // the colon is compared.
                if (server.port.contains(":")) {
                    String[] temp = server.port.split(":");
                    tempport = Integer.parseInt(temp[1]);
                } else {
                    tempport = Integer.parseInt(server.port);
                }
                if (tempport == CROSUtils.getParamValueInt(params, "port", -1)) {
                    // 1, 2, 5, 7 and 9 pick the NetFlow processors, 10 picks IPFIX and 15 picks
                    // sFlow v5. Any other version changes nothing.
                    switch (CROSUtils.getParamValueInt(params, "version", -1)) {
                        case 1: {
                            if (server.getProcessorssv1()[CROSUtils.getParamValueInt(params, "thread", -1)] != null) {
                                CNetflowV1 t = server.getProcessorssv1()[CROSUtils.getParamValueInt(params, "thread", -1)];
                                // The slot is cleared before stop(), so the array no longer refers
                                // to the processor being stopped.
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
     * An explicit dontShowQuickStartOnStartup setting wins. Without it, the quick start is shown
     * only when no devices were present at startup.
     */
    public boolean showQuickStart() {
        if (customerSettings.containsKey("dontShowQuickStartOnStartup")) {
            return getSettingSingle("dontShowQuickStartOnStartup", "false").equals("false");
        } else {
            return ros_2.startupDeviceCount == 0;
        }
    }

    /**
     * Leaving out dontShowQuickStartOnStartup stores "false", so the quick start shows again on
     * the next start.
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
            // An unknown size keeps the defaults of 0 and 5, but the given serversize has already
            // been stored.
            switch (size) {
                case "lt100":
                    tableMinWindowDuration = "" + 0;
                    threadsPerReceiver = "5";
                    break;
                case "bt100_500":
                    // Window durations are in milliseconds: 6 h = 21600000, 12 h = 43200000, 24 h
                    // = 86400000.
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

            // The last-check time is zeroed before checkFreeSpace so that the check runs against
            // the new sizing.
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
