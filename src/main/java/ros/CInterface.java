/*
 * Tracks one network interface of a device, identified by its ifindex, together with its names, IP
 * addresses, speeds, status, capacity counters and alarm state. Each utilisation sample goes
 * through updateCapacity, which adds it to hourly band counters, writes a capacitystats row when
 * the hour changes, and calls checkAlarm. checkAlarm counts runs of busy and quiet samples and
 * submits alert and clear events. For status, checkStateAndGenEvent compares new admin and oper
 * values with the stored ones to set edge flags, and genEvent turns those flags into one
 * state-change event. Because of that comparison, the stored statuses must not be updated before
 * the check runs.
 */
package ros;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.servers.CFlowRecord;

/**
 * One instance per interface of a device; the constructor sets attribType to 2, and toJSON reads
 * tag categories from slot 2 to match.
 */
public class CInterface extends CAttribSearch {
    private static final Logger log = Logger.getLogger("CInterface");
    /**
     * checkOperState and checkAdminState compare statuses against the literals 1 and 2, which are
     * these same values.
     */
    public static final int IFSTATUSUP = 1;
    public static final int IFSTATUSDOWN = 2;

    /**
     * @return the interfaceAlarmSetting
     */
    public CInterfaceAlarmSetting getInterfaceAlarmSetting() {
        return interfaceAlarmSetting;
    }

    public int ifindex;
    public CDevice device;
    /**
     * The names start as empty strings so the equals calls in the setters and the length checks in
     * the display-name methods never see null; save also turns null back into "".
     */
    String ifName = "", ifAlias = "", ifDescr = "";

    // an interface can carry more than one IP address, so they are kept in a map keyed by address
    public ConcurrentHashMap<BigInteger, CInterfaceIP> interfaceIPs = new ConcurrentHashMap();
    /**
     * checkAdminState and checkOperState compare the incoming value against these, so they must
     * still hold the previous poll's value at that point.
     */
    public int adminStatus, operStatus;
    /**
     * These four flags are written to deviceinterfaces by save; the setIfManual setters change
     * them without saving.
     */
    public boolean manualspeed = false;
    public boolean manualalias = false;
    public boolean manualname = false;
    public boolean manualdesc = false;
    CIfStats ifStats;
    /**
     * ifStatsBps may be null; toSnmpStatusAndUtilJSON checks it and reads current[0] as inbound
     * and current[1] as outbound bits per second.
     */
    CStatsValues ifStatsBps;
    CStatsValues ifStatsPkts;
    CStatsValues ifStatsState;
    CStatsValues ifStatsErrors;
    public int savestats = 0;
    /**
     * Starts at construction time and is moved forward only by updateCapacity when a sample is
     * marked as SNMP.
     */
    long lastseensnmp = System.currentTimeMillis();
    /**
     * Edge flags set by checkOperState and checkAdminState, read by getEventTypes, and cleared at
     * the end of genEvent.
     */
    boolean downOperEvent;
    boolean upOperEvent;
    boolean downAdminEvent;
    boolean upAdminEvent;
    /**
     * Starting at 0 means the first state check is never held back by the 45-second gap in
     * checkStateAndGenEvent.
     */
    private long lastEventTime = 0;

    /**
     * True once more than CROSUtils.minute5MS milliseconds have passed since the last SNMP sample,
     * or since construction if none has arrived yet.
     */
    public boolean okToInsertNonSNSMP(long now) {
        return (now - lastseensnmp > CROSUtils.minute5MS);
    }

    /**
     * Layout: [0] and [1] are the summed inbound and outbound percentages, [2]..[5] are the
     * inbound band counts, [6]..[9] are the outbound band counts, and [10] is the number of
     * samples in the current hour.
     */
    int[] capacityRet = new int[11];
    int lastOperStatus = 2;
    long lastDownTime = 0;
    long downDuration = 0;

    /**
     * Returns the live array rather than a copy, so callers see later updates and the hourly
     * reset.
     */
    public int[] getCapacityData() {
        return capacityRet;
    }

    /**
     * Called after each hourly flush so the next hour's averages and band counts start from zero.
     */
    void clearCapacityResults() {
        for (int i = 0; i < capacityRet.length; i++) {
            capacityRet[i] = 0;
        }
    }
    /**
     * The cast applies only to 3600l, so the period is the long 3,600,000 ms; the result is the
     * bucket key that updateCapacity compares to detect a new hour.
     */
    long lastHour = CROSUtils.getModTime(System.currentTimeMillis(), (int) 3600l * 1000l);
    /**
     * latchAlarmed counts consecutive busy samples and latchClear counts consecutive quiet ones.
     */
    public int latchAlarmed = 0;
    public int latchClear = 0;

    /**
     * A sample counts as quiet only when both directions are at or below latchAlarmValue. Example
     * with alarm threshold 3 and clear threshold 2: three busy samples bring latchAlarmed to 3 and
     * alert fires once; a fourth busy sample makes it 4 with no new alert; two quiet samples then
     * bring latchClear to 2, clear fires, and latchAlarmed returns to 0. Callers only reach this
     * method when interfaceAlarmSetting is non-null.
     */
    void checkAlarm(long inpct, long outpct, boolean snmpdata) {
        if (inpct <= interfaceAlarmSetting.latchAlarmValue && outpct <= interfaceAlarmSetting.latchAlarmValue) {

            latchClear++;
            // The equality test fires clear once per quiet run. latchClear keeps growing after
            // that and is reset only by a busy sample, so a long quiet run cannot clear again.
            if (latchAlarmed >= interfaceAlarmSetting.latchAlarmThreshold && latchClear == interfaceAlarmSetting.latchClearThreshold) {
                clear(inpct, outpct, snmpdata);
                // Resetting here stops a later quiet run from clearing again until a new alert has
                // latched.
                latchAlarmed = 0;

            }
        } else {
            latchAlarmed++;

            // Any busy sample breaks the current quiet run, so a clear needs latchClearThreshold
            // quiet samples in a row.
            latchClear = 0;

            // Equality rather than >= means a sustained busy run alerts only once, when the count
            // first reaches the threshold.
            if (latchAlarmed == interfaceAlarmSetting.latchAlarmThreshold) {
                // The direction flag is true when inbound is over the value; when both directions
                // are over, the alert is reported as incoming.
                alert(inpct > interfaceAlarmSetting.latchAlarmValue, inpct, outpct, snmpdata);
            }
        }
    }

    /**
     * Produces diagnostic text for the alert and clear log lines; it returns "Not Set" when no
     * alarm profile is attached.
     */
    public String alertString() {
        if (interfaceAlarmSetting == null) {
            return "Not Set";
        }
        return " latchAlarmed:" + latchAlarmed + " latchClear:" + latchClear + " latchAlarmThreshold:" + interfaceAlarmSetting.latchAlarmThreshold + " latchClearThreshold:" + interfaceAlarmSetting.latchClearThreshold + " latchAlarmValue:" + interfaceAlarmSetting.latchAlarmValue + " latchClearValue:" + interfaceAlarmSetting.latchClearValue;
    }

    /**
     * Builds the alert detail JSON with the profile's thresholds and this interface's JSON, then
     * submits an event with trigger type "Interface Usage Alarm" and event type -401.
     */
    void alert(boolean in, long pctin, long pctout, boolean snmpdata) {
        if (interfaceAlarmSetting != null) {
            long now = System.currentTimeMillis();
            if (in) {
                log.debug("Interface alert set by Incoming traffic :" + this + " " + alertString());
            } else {
                log.debug("Interface alert set by Outgoing traffic :" + this + " " + alertString());
            }
            JSONObject fd = new JSONObject().put("time", now).put("timeH", CROSUtils.getDateLong(now));
            fd.put("Eventer", CROSUtils.inet_btoa(device.ip));
            fd.put("ifindex", ifindex);
            fd.put("incoming", in);
            fd.put("snmpdata", snmpdata);
            fd.put("pctin", pctin);
            fd.put("pctout", pctout);
            fd.put("triggeralert", interfaceAlarmSetting.latchAlarmValue);
            fd.put("triggerclear", interfaceAlarmSetting.latchClearValue);
            fd.put("triggeralertcount", interfaceAlarmSetting.latchAlarmThreshold);
            fd.put("triggerclearcount", interfaceAlarmSetting.latchClearThreshold);
            fd.put("recipient", interfaceAlarmSetting.recipient);
            fd.put("alarm", interfaceAlarmSetting.name);
            fd.put("interface", toJSON());
            fd.put("eventname", "Interface Usage Alert Triggered");

            // With Postgres, the table name gets the start of the event window: for now
            // 1,000,000,000 and eventsWindow 86,400,000 the suffix is 950,400,000. The
            // tab-separated text follows the column list: the prefix runs up to datatype 1, and
            // the suffix supplies datasource, category, confidence 100, severity 100 and target.
            // The location string is appended twice, once for the source location columns and once
            // for the destination ones.
            device.customerData.addDNSToEventAndSubmit(now, ROS.triggertypesByName.get("Interface Usage Alarm"), fd, "events" + (ROS.isPostgres ? "_" + (now - now % ROS.eventsWindow) : "") + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)", null, false, ROS.eventsWindow, "0\t" + device.ip + "\t" + now + "\t-401\t8\t" + CROSUtils.inet_btoa(device.ip) + "\tInterface Usage Alert Triggered By " + (snmpdata ? "SNMP" : "Flow") + " " + CROSUtils.inet_btoa(device.ip) + "(" + ifindex + " " + getDisplayName() + ")\t1\t", "\tInterface Usage Alert Triggered\tInterface Alerts\t100\t100\t" + CROSUtils.inet_btoa(device.ip) + device.customerData.ros.getLocationString(device.ip) + device.customerData.ros.getLocationString(device.ip) + "\n");
        }
    }

    /**
     * Mirrors alert but submits trigger type "Interface Usage Clear" with event type -402, and its
     * row sets severity to 50 instead of 100.
     */
    void clear(long pctin, long pctout, boolean snmpdata) {
        if (interfaceAlarmSetting != null) {
            long now = System.currentTimeMillis();
            log.warn("Interface alert clear:" + this + " " + alertString());
            JSONObject fd = new JSONObject().put("time", now).put("timeH", CROSUtils.getDateLong(now));
            fd.put("Eventer", CROSUtils.inet_btoa(device.ip));
            fd.put("ifindex", ifindex);
            fd.put("snmpdata", snmpdata);
            fd.put("pctin", pctin);
            fd.put("pctout", pctout);
            fd.put("triggeralert", interfaceAlarmSetting.latchAlarmValue);
            fd.put("triggerclear", interfaceAlarmSetting.latchClearValue);
            fd.put("triggeralertcount", interfaceAlarmSetting.latchAlarmThreshold);
            fd.put("triggerclearcount", interfaceAlarmSetting.latchClearThreshold);
            fd.put("recipient", interfaceAlarmSetting.recipient);
            fd.put("alarm", interfaceAlarmSetting.name);
            fd.put("interface", toJSON());
            fd.put("eventname", "Interface Usage Alert Cleared");

            device.customerData.addDNSToEventAndSubmit(now, ROS.triggertypesByName.get("Interface Usage Clear"), fd, "events" + (ROS.isPostgres ? "_" + (now - now % ROS.eventsWindow) : "") + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)", null, false, ROS.eventsWindow, "0\t" + device.ip + "\t" + now + "\t-402\t8\t" + CROSUtils.inet_btoa(device.ip) + "\tInterface Usage Alert Cleared By " + (snmpdata ? "SNMP" : "Flow") + " " + CROSUtils.inet_btoa(device.ip) + "(" + ifindex + " " + getDisplayName() + ")\t1\t", "\tInterface Usage Alert Cleared\tInterface Alerts\t100\t50\t" + CROSUtils.inet_btoa(device.ip) + device.customerData.ros.getLocationString(device.ip) + device.customerData.ros.getLocationString(device.ip) + "\n");
        }
    }

    /**
     * When samples exist and the hour key has changed, the finished hour's row is queued with its
     * band counts and its integer-average percentages, then the counters are reset. For example,
     * an inbound sum of 455 over 10 samples stores 45. With Postgres, the table name carries the
     * week partition lastHour - lastHour % 604,800,000. With no samples yet, only the hour key
     * moves forward.
     */
    void updateCapacity(CDatabaseManager dm, long now, boolean snmp, long inpct, long outpct) {
        if (capacityRet[10] > 0 && lastHour != CROSUtils.getModTime(now, (int) 3600l * 1000l)) {
            dm.preparedRunner.addPrepared("insert into capacitystats" + (ROS.isPostgres ? "_" + (lastHour - lastHour % 604800000L) + "_604800000" : "") + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", (new Object[]{device.ip, ifindex, lastHour, capacityRet[2], capacityRet[3], capacityRet[4], capacityRet[5], capacityRet[6], capacityRet[7], capacityRet[8], capacityRet[9], capacityRet[10], capacityRet[0] / capacityRet[10], (capacityRet[1] / capacityRet[10])}));
            lastHour = CROSUtils.getModTime(now, (int) 3600l * 1000l);
            clearCapacityResults();

        } else if (capacityRet[10] == 0) {
            lastHour = CROSUtils.getModTime(now, (int) 3600l * 1000l);
        }
        // Samples not marked as SNMP are counted only when no SNMP sample has arrived for over 10
        // minutes, so both sources do not fill the same hour while SNMP is active.
        if (snmp || now - lastseensnmp > 10l * 60l * 1000l) {
            if (interfaceAlarmSetting != null) {
                checkAlarm(inpct, outpct, snmp);
            }
            capacityRet[0] += inpct;
            capacityRet[1] += outpct;
            // Each direction goes into the first band whose boundary it is below, and values at or
            // above the third boundary go into the last slot. For example, with boundaries 50, 75
            // and 90, an inbound value of 80 increments slot 4.
            if (inpct < CCapacityPlanning.thresholdBands[0]) {
                capacityRet[2]++;

            } else if (inpct < CCapacityPlanning.thresholdBands[1]) {
                capacityRet[3]++;
            } else if (inpct < CCapacityPlanning.thresholdBands[2]) {
                capacityRet[4]++;
            } else {
                capacityRet[5]++;
            }
            if (outpct < CCapacityPlanning.thresholdBands[0]) {
                capacityRet[6]++;
            } else if (outpct < CCapacityPlanning.thresholdBands[1]) {
                capacityRet[7]++;
            } else if (outpct < CCapacityPlanning.thresholdBands[2]) {
                capacityRet[8]++;
            } else {
                capacityRet[9]++;
            }
            capacityRet[10]++;
        }
        // This update comes after the 10-minute test above, so that test measures against the
        // previous SNMP sample time.
        if (snmp) {
            lastseensnmp = now;
        }
    }

    /**
     * Formats values as index:value pairs joined by commas, e.g. {5, 7} gives "0:5,1:7"; an empty
     * array gives "".
     */
    public String ifstatsToString(long[] curr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < curr.length; i++) {
            sb.append(i + ":" + curr[i]);
            if (i < curr.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();

    }

    /**
     * Copies the collection entry's poll period into ifStats before passing the sample to
     * ifStats.udpdate, so that call sees this entry's period.
     */
    public void updateStats(String type, boolean dodiff, boolean dopersecond, boolean onlygreater, long newlastSeen, long[] data, CCollectionEntry thisc) {
        ifStats.duration = thisc.pollperiod;

        ifStats.udpdate(this, type, dodiff, dopersecond, onlygreater, newlastSeen, data);

    }

    /**
     * Used in the alert and clear log lines to identify the interface.
     */
    public String toString() {
        return device.getDeviceNameDisplay() + " " + ifindex + " ifName:" + ifName + " ifAlias:" + ifAlias + " ifDescr:" + ifDescr + " manualspeed:" + manualspeed + " manualalias:" + manualalias + " manualname:" + manualname;
    }

    /**
     * Exact, case-sensitive match against any of the three names, unlike search, which matches
     * case-insensitive substrings.
     */
    public boolean matchName(String names) {
        return ifName.equals(names) || ifAlias.equals(names) || ifDescr.equals(names);
    }
    /**
     * Null means no alarm profile: alert, clear and alertString then do nothing or report "Not
     * Set", and save stores profile id 999999.
     */
    public CInterfaceAlarmSetting interfaceAlarmSetting = null;
    public int type, duplex;
    public long speedIn, speedOut;
    long physAddress;

    /**
     * ifStats is created here, so updateStats always has a target.
     */
    CInterface(CDevice device, int ifindex) {
        this.device = device;
        this.ifindex = ifindex;
        attribType = 2;
        ifStats = new CIfStats(this);
    }

    public int getIfindex() {
        return ifindex;
    }

    public void setIfindex(int ifindex) {
        this.ifindex = ifindex;
    }

    public String getIfName() {
        return ifName;
    }

    /**
     * Returns 1 when the value changed and 0 otherwise; save runs only on a change with save=true.
     * The number passed to save does not affect what it writes, because every save writes the full
     * row.
     */
    public int setIfName(String ifName, boolean save) {
        if (!this.ifName.equals(ifName)) {
            this.ifName = ifName;
            if (save) {
                save(4);
            }

            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Same change-detect-and-optional-save pattern as setIfName; the same pattern is used for
     * outbound speed, alias and description below.
     */
    public int setIfSpeedIn(long value, boolean save) {
        if (speedIn != value) {
            speedIn = value;
            if (save) {
                save(5);
            }

            return 1;
        } else {
            return 0;
        }
    }

    public int setIfSpeedOut(long value, boolean save) {
        if (speedOut != value) {
            speedOut = value;
            if (save) {
                save(6);
            }

            return 1;
        } else {
            return 0;
        }
    }

    public String getIfAlias() {
        return ifAlias;
    }

    public int setIfAlias(String ifAlias, boolean save) {
        if (!this.ifAlias.equals(ifAlias)) {
            this.ifAlias = ifAlias;
            if (save) {
                save(7);
            }

            return 1;
        } else {
            return 0;
        }
    }

    public String getIfDescr() {
        return ifDescr;
    }

    public int setIfDescr(String ifDescr, boolean save) {
        if (!this.ifDescr.equals(ifDescr)) {
            this.ifDescr = ifDescr;
            if (save) {
                save(8);
            }

            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Prefers the description, then the name, then the ifindex; e.g. with both strings empty and
     * ifindex 7 it returns "7".
     */
    public String getDisplayName() {
        if (ifDescr.length() != 0) {
            return ifDescr;
        }
        if (ifName.length() != 0) {
            return ifName;
        }
        return "" + ifindex;
    }

    /**
     * Uses a different order from getDisplayName: name, then alias, then ifindex; the description
     * is never used here.
     */
    public String getDisplayNameWithDevice() {
        if (ifName.length() != 0) {
            return device.getDeviceNameDisplay() + " " + ifName;
        }
        if (ifAlias.length() != 0) {
            return device.getDeviceNameDisplay() + " " + ifAlias;
        }
        return device.getDeviceNameDisplay() + " " + ifindex;
    }

    /**
     * Matches on a case-insensitive substring of any name, on an exact address key when the text
     * parses as IPv4 or IPv6, or through the inherited attribute search. Because && binds tighter
     * than ||, the address test is a single clause. Each match is added with the search text
     * attached.
     */
    void search(String search, JSONArray v) {
        String s = search.toLowerCase();
        if (ifAlias.toLowerCase().contains(s) || ifName.toLowerCase().contains(s) || ifDescr.toLowerCase().contains(s) || (CROSUtils.isIPV4(search) || CROSUtils.isIPV6(search)) && interfaceIPs.containsKey(CROSUtils.inet_atob(search)) || search(search, false)) {
            v.put(toJSON(true).put("search", search));
        }
    }

    /**
     * Defaults to the full form that includes the owning device.
     */
    public JSONObject toJSON() {
        return toJSON(true);
    }

    /**
     * A compact form with no device object and no IP list, but with the CAM count.
     */
    public JSONObject toJSONShort() {
        JSONObject jso = new JSONObject();
        jso.put("ifAlias", ifAlias).put("ifAdmin", adminStatus).put("ifOper", operStatus).put("ifName", ifName).put("ifDescr", ifDescr).put("type", type).put("speedIn", speedIn).put("speedOut", speedOut).put("physAddress", physAddress).put("ifindex", ifindex).put("camcount", getCamCount());
        return jso;
    }

    public JSONObject toJSON(boolean showdevice) {
        JSONArray jsa = new JSONArray();
        for (Enumeration<BigInteger> e = interfaceIPs.keys(); e.hasMoreElements();) {
            BigInteger key = e.nextElement();
            CInterfaceIP in = interfaceIPs.get(key);
            jsa.put(new JSONObject().put("ip", CROSUtils.inet_btoa(key)).put("mask", CROSUtils.inet_btoa(in.mask)).put("ipint", key).put("maskint", in.mask).put("subnet", CROSUtils.inet_btoa(key.and(in.mask))).put("subnetint", key.and(in.mask)));
        }
        JSONObject jso = new JSONObject();
        if (showdevice) {
            jso.put("type", "interface").put("device", device.toJSONShort()).put("ifAlias", ifAlias).put("ifName", ifName).put("ifDescr", ifDescr).put("ifType", type).put("speedIn", speedIn).put("speedOut", speedOut).put("physAddress", physAddress).put("ifAdmin", adminStatus).put("ifOper", operStatus).put("ifindex", ifindex).put("interfaceIPs", jsa);
            if (attribs != null && attribs.length > 0) {
                jso.put("attributes", toJSONTags(CCustomerData.categories.get(2)));
            }
        } else {
            jso.put("type", "interface").put("ifAlias", ifAlias).put("ifName", ifName).put("ifDescr", ifDescr).put("type", type).put("speedIn", speedIn).put("speedOut", speedOut).put("physAddress", physAddress).put("ifAdmin", adminStatus).put("ifOper", operStatus).put("ifindex", ifindex).put("interfaceIPs", jsa).put("camcount", getCamCount());
            if (attribs != null && attribs.length > 0) {
                jso.put("attributes", toJSONTags(CCustomerData.categories.get(2)));
            }
        }

        return jso;
    }

    /**
     * Builds an HTML fragment with one div per address, in address/mask form.
     */
    public String getIPs() {
        StringBuilder sb = new StringBuilder();

        for (Enumeration<BigInteger> e = interfaceIPs.keys(); e.hasMoreElements();) {
            BigInteger key = e.nextElement();
            CInterfaceIP in = interfaceIPs.get(key);

            sb.append("<div>");
            sb.append(CROSUtils.inet_btoa(key));
            sb.append("/");
            sb.append(CROSUtils.inet_btoa(in.mask));
            sb.append("</div>");
        }

        return sb.toString();
    }

    /**
     * A new address is stored with the current time and saved. For a known address, the mask is
     * saved only if it differs (Objects.equals also handles null masks), and lastseen is refreshed
     * in either case.
     */
    public void addInterfaceIP(BigInteger address, BigInteger mask) {
        if (interfaceIPs.containsKey(address) == false) {
            CInterfaceIP in = new CInterfaceIP(address, mask, System.currentTimeMillis());
            interfaceIPs.put(address, in);
            save(9);
        } else {
            CInterfaceIP in = interfaceIPs.get(address);
            if (!Objects.equals(in.mask, mask)) {
                in.mask = mask;
                save(10);
            }

            in.lastseen = System.currentTimeMillis();
        }
    }

    boolean hasIP(BigInteger address) {
        return interfaceIPs.containsKey(address);
    }

    public CDevice getDevice() {
        return device;
    }

    public ConcurrentHashMap<BigInteger, CInterfaceIP> getInterfaceIPs() {
        return interfaceIPs;
    }

    public int getType() {
        return type;
    }

    public long getSpeedIn() {
        return speedIn;
    }

    public long getSpeedOut() {
        return speedOut;
    }

    /**
     * Returns the inbound speed only.
     */
    public long getSpeed() {
        return speedIn;
    }

    public int getIfDuplex() {
        return duplex;
    }

    /**
     * Duplex code 3 means full, 2 means half, and any other value means unknown.
     */
    public String getIfDuplexS() {
        if (duplex == 3) {
            return "Full Duplex";
        } else if (duplex == 2) {
            return "Half Duplex";
        } else {
            return "Unknown Duplex";
        }
    }

    /**
     * If no row exists for this device, customer 0 and ifindex, an insert is queued on
     * preparedRunner. Otherwise an update runs at once, but only when no existing row already
     * matches every current value. ifip and ifmask are always written as 0 and fixedname as "", so
     * per-address data is not carried by this row.
     */
    public void save(int pos) {
        if (ifName == null) {
            ifName = "";
        }
        if (ifAlias == null) {
            ifAlias = "";
        }
        if (ifDescr == null) {
            ifDescr = "";
        }
        // 999999 stands for "no alarm profile", the same value removeInterfaceAlertProfile writes
        // through save.
        int interfaceAlertProfileid = interfaceAlarmSetting == null ? 999999 : interfaceAlarmSetting.id;
        if (device.customerData.ros.databaseManager.getLongFromDB("select count(*)::bigint from deviceinterfaces where device=? and customerid=? and ifindex=? ", new Object[]{device.ip, 0, ifindex}, 0L) == 0l) {
            device.customerData.ros.databaseManager.preparedRunner.addPrepared("insert into deviceinterfaces (customerid,uniquedeviceid,device,ifindex,ifip,ifmask,name,alias,descr,fixedname,type,speedin,speedout,physaddress,manualspeed,manualalias,manualname,manualdesc,interfacealarmprofile) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{0, device.uniquedeviceid, device.ip, ifindex, 0, 0, ifName, ifAlias, ifDescr, "", type, speedIn, speedOut, physAddress, manualspeed, manualalias, manualname, manualdesc, interfaceAlertProfileid});        
        } else if (device.customerData.ros.databaseManager.getLongFromDB("select count(*)::bigint from deviceinterfaces where ifip=? and ifmask=? and name=? and alias=? and descr=? and fixedname=? and type=? and speedin=? and speedout=? and physaddress=? and manualspeed=? and manualalias=? and manualname=? and manualdesc=? and interfacealarmprofile=? and device=? and customerid=? and ifindex=? ", new Object[]{0, 0, ifName, ifAlias, ifDescr, "", type, speedIn, speedOut, physAddress, manualspeed, manualalias, manualname, manualdesc, interfaceAlertProfileid, device.ip, 0, ifindex}, 0L) == 0l) {
            device.customerData.ros.databaseManager.executePrepared("update deviceinterfaces set ifip=?,ifmask=?,name=?,alias=?,descr=?,fixedname=?,type=?,speedin=?,speedout=?,physaddress=?,manualspeed=?,manualalias=?,manualname=?,manualdesc=?,interfacealarmprofile=? "
     + "     where device=? and customerid=? and ifindex=?",
                new Object[]{0, 0, ifName, ifAlias, ifDescr, "", type, speedIn, speedOut, physAddress, manualspeed, manualalias, manualname, manualdesc, interfaceAlertProfileid, device.ip, 0, ifindex});
        }
    }

    /**
     * This setter and the status, physical-address and manual-flag setters below only change
     * memory and return 1 on a change; the caller must call save to persist them.
     */
    public int setIfType(int tifType) {
        if (type != tifType) {
            type = tifType;

            return 1;
        }

        return 0;
    }

    public int setIfAdminStatus(int tifAdminStatus) {
        if (adminStatus != tifAdminStatus) {
            adminStatus = tifAdminStatus;
            return 1;
        }

        return 0;
    }

    public int setIfOperStatus(int tifOperStatus) {
        if (operStatus != tifOperStatus) {
            operStatus = tifOperStatus;
            return 1;
        }

        return 0;
    }

    public int getAdminStatus() {
        return adminStatus;
    }

    public int getOperStatus() {
        return operStatus;
    }

    public long getPhysAddress() {
        return physAddress;
    }

    public int setIfPhysAddress(long tifPhysAddress) {
        if (physAddress != tifPhysAddress) {
            physAddress = tifPhysAddress;
            return 1;
        }

        return 0;
    }

    public int setIfManualSpeed(boolean value) {
        if (manualspeed != value) {
            manualspeed = value;
            return 1;
        }

        return 0;
    }

    public int setIfManualAlias(boolean value) {
        if (manualalias != value) {
            manualalias = value;
            return 1;
        }

        return 0;
    }

    public int setIfManualName(boolean value) {
        if (manualname != value) {
            manualname = value;
            return 1;
        }

        return 0;
    }

    public int setIfManualDesc(boolean value) {
        if (manualdesc != value) {
            manualdesc = value;
            return 1;
        }

        return 0;
    }

    /**
     * An unknown id gives null, which detaches the interface; the same profile object returns 0.
     * The new profile gains a member entry keyed device IP + "_" + ifindex, entries with that key
     * are removed from the old profile, and the field is then replaced. This method does not save.
     */
    public int setInterfaceAlarmProfile(int value) {
        CInterfaceAlarmSetting neiap = device.customerData.getRos().interfaceAlarmSettings.get(value);
        if (interfaceAlarmSetting == neiap) {
            return 0;
        }
        if (neiap != null) {
            neiap.members.add((new JSONObject()).put("key", device.getIP() + "_" + ifindex).put("deviceName", device.getDeviceNameDisplay()).put("ifname", getDisplayName()));
        }
        if (interfaceAlarmSetting != null) {
            for (Iterator<JSONObject> it = interfaceAlarmSetting.members.iterator(); it.hasNext();) {
                JSONObject j = it.next();
                String thiskey = device.getIP() + "_" + ifindex;
                if (j.getString("key").equals(thiskey)) {
                    it.remove();
                }
            }
            interfaceAlarmSetting.members.remove(device.getIP() + "_" + ifindex);

        }
        interfaceAlarmSetting = neiap;
        return 1;
    }

    /**
     * Delegates to the device, which keeps the CAM counts per ifindex.
     */
    public long getCamCount() {
        return device.getCamCount(ifindex);
    }
    /**
     * Eight summaries, split by direction and by the kind of key: source address, destination
     * address, application id, and the customer/engine pair.
     */
    public CKSpaceSavingInterface spaceSaverSourceIPIn;
    public CKSpaceSavingInterface spaceSaverDstIPIn;
    public CKSpaceSavingInterface spaceSaverAppIDIn;
    public CKSpaceSavingInterface spaceSaverTGPairsIn;
    public CKSpaceSavingInterface spaceSaverSourceIPOut;
    public CKSpaceSavingInterface spaceSaverDstIPOut;
    public CKSpaceSavingInterface spaceSaverAppIDOut;
    public CKSpaceSavingInterface spaceSaverTGPairsOut;

    /**
     * All eight summaries are created together on the first flow, so one null check covers them
     * all. The flow counters feed updateFlows.
     */
    void updateSummaries(CFlowRecord flowRecord, boolean indirection) {
        if (spaceSaverSourceIPIn == null) {
            spaceSaverSourceIPIn = new CKSpaceSavingInterface(this, 20, 10, 8, true);
            spaceSaverDstIPIn = new CKSpaceSavingInterface(this, 20, 10, 12, true);
            spaceSaverAppIDIn = new CKSpaceSavingInterface(this, 20, 10, 95, true);
            spaceSaverTGPairsIn = new CKSpaceSavingInterface(this, 20, 10, 10000, true);

            spaceSaverSourceIPOut = new CKSpaceSavingInterface(this, 20, 10, 8, false);
            spaceSaverDstIPOut = new CKSpaceSavingInterface(this, 20, 10, 12, false);
            spaceSaverAppIDOut = new CKSpaceSavingInterface(this, 20, 10, 95, false);
            spaceSaverTGPairsOut = new CKSpaceSavingInterface(this, 20, 10, 10000, false);
        }

        if (indirection) {
            spaceSaverSourceIPIn.offer(flowRecord.srcadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
            spaceSaverDstIPIn.offer(flowRecord.dstadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
            spaceSaverAppIDIn.offer(BigInteger.valueOf(flowRecord.appid), flowRecord.bytes, flowRecord.packets, flowRecord.now);
            // customerid goes into the upper 32 bits and engineid into the lower 32; the mask
            // stops a negative engineid from sign-extending. For example, customerid 1 with
            // engineid -1 gives 8,589,934,591.
            spaceSaverTGPairsIn.offer((BigInteger.valueOf(((long) flowRecord.customerid << 32) | (((long) flowRecord.engineid) & 0xFFFFFFFFL))), flowRecord.bytes, flowRecord.packets, flowRecord.now);
            flowsIn++;
        } else {
            spaceSaverSourceIPOut.offer(flowRecord.srcadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
            spaceSaverDstIPOut.offer(flowRecord.dstadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
            spaceSaverAppIDOut.offer(BigInteger.valueOf(flowRecord.appid), flowRecord.bytes, flowRecord.packets, flowRecord.now);
            spaceSaverTGPairsOut.offer((BigInteger.valueOf(((long) flowRecord.customerid << 32) | (((long) flowRecord.engineid) & 0xFFFFFFFFL))), flowRecord.bytes, flowRecord.packets, flowRecord.now);
            flowsOut++;
        }
    }

    /**
     * Removes this interface's member entry from its profile, detaches it, and saves, so the
     * stored profile id becomes 999999.
     */
    void removeInterfaceAlertProfile() {
        if (interfaceAlarmSetting != null) {
            for (Iterator<JSONObject> it = interfaceAlarmSetting.members.iterator(); it.hasNext();) {
                JSONObject j = it.next();
                String thiskey = device.getIP() + "_" + ifindex;
                if (j.getString("key").equals(thiskey)) {
                    it.remove();
                }
            }
        }
        interfaceAlarmSetting = null;
        save(999999);
    }

    /**
     * Always returns nine values: ifindex, admin, oper, inbound bps, outbound bps, inbound %,
     * outbound %, and the last period's inbound and outbound flow counts. Utilisation is
     * bps*100/speed; e.g. 250,000,000 on a speed of 1,000,000,000 gives 25.0. A zero speed gives
     * 0.0 instead of the Infinity or NaN that the double division would produce.
     */
    public JSONArray toSnmpStatusAndUtilJSON() {
        JSONArray jsa = new JSONArray();
        jsa.put(ifindex);
        jsa.put(adminStatus);
        jsa.put(operStatus);

        if (ifStatsBps != null) {
            jsa.put(ifStatsBps.current[0]);
            jsa.put(ifStatsBps.current[1]);
            if (speedIn > 0) {
                double uin = (ifStatsBps.current[0] * 100.0 / speedIn);
                jsa.put(uin);
            } else {
                jsa.put(0.0);
            }
            if (speedOut > 0) {
                double uout = (ifStatsBps.current[1] * 100.0 / speedOut);
                jsa.put(uout);
            } else {
                jsa.put(0.0);
            }

        } else {
            // Four zeros keep the flow counts at the same positions when no bps stats exist.
            jsa.put(0);
            jsa.put(0);
            jsa.put(0);
            jsa.put(0);
        }
        jsa.put(flowsInLast);
        jsa.put(flowsOutLast);

        return jsa;
    }

    /**
     * Holds the last posture name so the exception log in genEvent can show it.
     */
    String eventname = "";
    /**
     * flowsIn and flowsOut count the current period; the Last values hold the period that
     * updateFlows most recently closed.
     */
    public long flowsInLast, flowsOutLast, flowsIn, flowsOut;

    /**
     * Only transitions 1→2 and 2→1 set a flag, and the opposite flag is cleared. Any other change,
     * such as 1 to 5, leaves both flags as they were, while an unchanged status clears both.
     */
    public void checkOperState(int tifOperStatus) {
        if (operStatus != tifOperStatus) {
            if (tifOperStatus == 2 && operStatus == 1) {
                downOperEvent = true;
                upOperEvent = false;
            }
            if (tifOperStatus == 1 && operStatus == 2) {
                upOperEvent = true;
                downOperEvent = false;
            }
        } else {
            downOperEvent = false;
            upOperEvent = false;
        }
    }

    /**
     * Same transition rules as checkOperState, applied to admin status.
     */
    public void checkAdminState(int tifAdminStatus) {
        if (adminStatus != tifAdminStatus) {
            if (tifAdminStatus == 2 && adminStatus == 1) {
                downAdminEvent = true;
                upAdminEvent = false;
            }
            if (tifAdminStatus == 1 && adminStatus == 2) {
                upAdminEvent = true;
                downAdminEvent = false;
            }
        } else {
            downAdminEvent = false;
            upAdminEvent = false;
        }

    }

    /**
     * A call within 45 seconds of the last submitted event returns before the flags are computed,
     * so that poll produces no event.
     */
    public void checkStateAndGenEvent(int tifAdminStatus, int tifOperStatus) {
        long currentTime = System.currentTimeMillis();
        // skip state checks that come too soon after the previous event
        if ((currentTime - lastEventTime) < 45000L) {
            log.warn("checkStateAndGenEvent: Current time is " + currentTime + " but last event time is " + lastEventTime);
            return;
        }
        checkAdminState(tifAdminStatus);
        checkOperState(tifOperStatus);
        genEvent();
    }

    /**
     * Combined admin-and-oper cases are tested first, then oper-only, then admin-only. For
     * example, admin down with oper down gives -501, oper up alone gives -506, and no flag gives
     * -1.
     */
    int getEventTypes() {
        int eventTypes = -1;
        if (downAdminEvent && downOperEvent) {
            eventTypes = -501;
        } else if (upAdminEvent && upOperEvent) {
            eventTypes = -500;
        } else if (downAdminEvent && upOperEvent) {
            eventTypes = -502;
        } else if (upAdminEvent && downOperEvent) {
            eventTypes = -503;
        } else if (upOperEvent) {
            eventTypes = -506;
        } else if (downOperEvent) {
            eventTypes = -507;
        } else if (upAdminEvent) {
            eventTypes = -504;
        } else if (downAdminEvent) {
            eventTypes = -505;
        } else {
            eventTypes = -1;
        }
        return eventTypes;

    }

    /**
     * Severity is 0 when either up flag is set and 100 otherwise, so admin down with oper up gives
     * severity 0.
     */
    public void genEvent() {
        boolean genEvent = upAdminEvent || downAdminEvent || upOperEvent || downOperEvent;
        if (!genEvent) {
            return;
        }
        int eventTypes = getEventTypes();
        int severity = 100;
        if (upAdminEvent || upOperEvent) {
            severity = 0;
        }

        JSONObject fd = new JSONObject();
        try {
            long now = System.currentTimeMillis();
            // lastEventTime is set before submission, so the 45-second gap still applies if
            // submission throws.
            lastEventTime = now;
            // Codes missing from postureToString get "Unknown posture" followed by the code.
            eventname = ROS.postureToString.getOrDefault(eventTypes, "Unknown posture" + eventTypes);
            fd.put("Eventer", device.getIP() + "_" + getDisplayName() + ":" + ifindex);
            fd.put("eventname", eventname);
            fd.put("ifindex", ifindex);

            device.customerData.addDNSToEventAndSubmit(now, ROS.triggertypesByName.get("Interface State Change"), fd, "events" + (ROS.isPostgres ? "_" + (now - now % ROS.eventsWindow) : "") + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)", null, false, ROS.eventsWindow, "0\t" + device.ip + "\t" + now + "\t" + eventTypes + "\t8\t" + CROSUtils.inet_btoa(device.ip) + "\t" + eventname + " " + CROSUtils.inet_btoa(device.ip) + "(" + ifindex + " " + getDisplayName() + ")\t1\t", "\t" + eventname + "\tInterface State Change\t100\t" + severity + "\t" + getDisplayName() + CCustomerData.ros.getLocationString(device.ip) + CCustomerData.ros.getLocationString(device.ip) + "\n");
        } catch (Exception e) {
            log.warn(e + " eventname:" + eventname, e.fillInStackTrace());
            if (fd != null) {
                log.warn(e + " eventname:" + eventname + " " + fd);
            }
        }
        // The flags are cleared after the try block whether or not submission failed, so one
        // transition yields at most one event.
        downOperEvent = false;
        upOperEvent = false;
        downAdminEvent = false;
        upAdminEvent = false;

    }

    /**
     * Closes the flow-count period. hadFlows becomes true once any period has flows, and this
     * method never sets it back to false.
     */
    public void updateFlows() {
        flowsInLast = flowsIn;
        flowsOutLast = flowsOut;
        flowsIn = 0;
        flowsOut = 0;
        if (device.hadFlows == false) {
            device.hadFlows = flowsInLast > 0 || flowsOutLast > 0;
        }
    }
}
