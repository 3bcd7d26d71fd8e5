/*
 * Keeps the state of one flow-exporting network device and runs two paths over it. Flow records
 * enter through process, which fixes bad times, drops duplicates, picks the server side,
 * attributes users, marks traffic groups and flags blacklisted hosts. It then calls store, which
 * feeds the per-device top-N counters, the syslog, ZeroMQ and Kafka aggregation caches, the
 * forensics table writer and the per-minute DSCP and interface summaries. As a Runnable, run calls
 * doSNMPSettings, which finds a community, polls the collections named by the collector profile
 * through a probe chosen by sysOID, and raises up and down events. Many fields are scratch values
 * that carry a flow between steps, and settings persist through setDeviceSettings and are replayed
 * by loadSettings when the object is built.
 */
package ros;

import ValleTia.Data.GFRecord;

import com.google.flatbuffers.FlatBufferBuilder;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.eventRunners.CEventRunnerManager;
import ros.kinetica.CKineticaTarget;
import ros.servers.CFlowRecord;
import ros.servers.CNetFlowTemplate;
import ros.snmpprobes.CSNMPProbeBase;
import ros.snmpprobes.CiscoProbes;
import ros.stats.CHistogram;
import ros.viavi.CKafkaTarget;

/**
 * The constructor sets attribType to 1, and toJSON and toJSONShort report the inherited attribs
 * against category 1.
 */
public class CDevice extends CAttribSearch implements Runnable {

    /**
     * These are the values of CFlowRecord.server: 1 means the source address is the server side
     * and 2 means the destination is. processRecord, findServer and store compare against the
     * literals 1 and 2 rather than these constants.
     */
    public static final int SRCADD_SERVER = 1;
    public static final int DSTADD_SERVER = 2;
    public String deviceState = "active";
    public long dbdrops = 0;
    public long resetflows = 0;
    /**
     * Picks a random start in the range 0 to 999,999,999 for each device, and natidstartid keeps
     * that first value for later reading.
     */
    public int natid = (int) (Math.random() * 1E09);
    public int natidstartid = natid;
    public boolean isenddevice = false;
    public long longVal;

    public boolean hasNat() {
        return hasnat;
    }
    /**
     * Set by setNat, addNatID or the hasnat device setting. The setters write to the database only
     * when the value actually changes.
     */
    public boolean hasnat = false;

    public void setNat() {
        if (!this.hasnat) {
            this.hasnat = true;
            setDeviceSettings("hasnat", "true", false);
        }
    }
    public void setNat(boolean state) {
        if (state != this.hasnat) {
            this.hasnat = state;
            setDeviceSettings("hasnat", state ? "true" : "false", false);
        }
    }

    /**
     * Marks the device as doing NAT and returns a key for the tuple that does not depend on its
     * order. The now argument is not used here. The setting is written to the database only on the
     * first call that flips hasnat.
     */
    public String addNatID(long now, long[] tupples) {
        if (!this.hasnat) {
            this.hasnat = true;
            setDeviceSettings("hasnat", "true", false);
        }

        return getTupleKey(tupples);
    }

    private String getTupleKey(long[] tupples) {
        // Sorts the caller's array in place, so {7, 3} and {3, 7} both become {3, 7} before
        // hashing and give the same hex key. The shared mdForSessionID digest is passed to
        // CROSUtils.md5.
        Arrays.sort(tupples);
        return CROSUtils.bytesToHex(CROSUtils.md5(mdForSessionID, tupples));
    }

    public int getNatid() {
        return this.natid;
    }

    public int getNatidstartid() {
        return this.natidstartid;
    }

    public long getResetflows() {
        return resetflows;
    }

    public HashMap<Integer, Long[]> interfaceCapacityStats = new HashMap<>();

    public long getDbdrops() {
        return dbdrops;
    }

    public boolean getDoSeenUser() {
        return doSeenUser;
    }

    /**
     * When false, processRecord skips the hasBeenSeenOn calls for both addresses. It is set by the
     * doSeenUser device setting, which matches only the lower-cased text "true".
     */
    public boolean doSeenUser = true;

    public String getSNMPIP() {
        // A non-empty settingSNMPIP entry in the community JSON sends SNMP traffic to a different
        // address than the one that exports flows. If it is missing or empty, the device IP is
        // used.
        if (this.snmpCommunity != null && this.snmpCommunity.has("settingSNMPIP") && !this.snmpCommunity.getString("settingSNMPIP").isEmpty()) {
            return this.snmpCommunity.getString("settingSNMPIP");
        } else {
            return getIP();
        }
    }

    JSONObject SNMPProfile = null;

    public long getPTCForensicsSent() {
        return PTCForensicsSent;
    }

    public long getSyslogForensicsSent() {
        return syslogForensicsSent;
    }

    /**
     * Servers watched for connection setup, keyed by address. Each server keeps the ports it was
     * seen on, and removeMonitoredServer drops a server once its last port is gone.
     */
    public final HashMap<BigInteger, CMonitoredServer> monitoredServers = new HashMap<>();
    public boolean useNSEL = false;
    /**
     * Replaced by the sampleRate device setting, and stays 1 until that setting is loaded.
     */
    public long sampleRate = 1;
    public long systStart;
    public ConcurrentHashMap<String, CLLDPEntryBase> lldpEntries = new ConcurrentHashMap<>();
    /**
     * Each key is built as seenip_mac_ifindex in addArp, and each value is the last time that
     * entry was seen. getConnections splits the key on underscores to rebuild the three parts.
     */
    public ConcurrentHashMap<String, Long> arps = new ConcurrentHashMap<>();
    public long droppedReceiver;

    public boolean hasInterfaceIPS() {
        // Copying the values to an array first means the loop works over a fixed snapshot of the
        // concurrent map.
        for (CInterface anint : this.interfaces.values().toArray(new CInterface[0])) {
            if (anint.interfaceIPs.size() > 0) {
                return true;
            }
        }
        return false;
    }

    public long getDroppedReceiver() {
        return droppedReceiver;
    }

    public ConcurrentHashMap<String, Long> getArps() {
        return arps;
    }

    public ConcurrentHashMap<String, CLLDPEntryBase> getLldpEntries() {
        return lldpEntries;
    }

//Keyed by VLAN id; maps bridge port numbers to interface indexes
    public ConcurrentHashMap<Integer, ConcurrentHashMap<String, String>> bridgePortNumbersToIFIndex = new ConcurrentHashMap<>();

    public ConcurrentHashMap<Integer, ConcurrentHashMap<String, String>> getBridgePortNumbersToIFIndex() {
        return bridgePortNumbersToIFIndex;
    }

//Keyed by VLAN id; maps CAM bridge ports to bridge port numbers
    public ConcurrentHashMap<Integer, ConcurrentHashMap<String, String>> bridgePortNumbers = new ConcurrentHashMap<>();
    /**
     * CAM entries keyed by the id passed to addCAM. clearOldCams removes those whose lastSeen is
     * older than the cutoff it is given.
     */
    public ConcurrentHashMap<String, CCAM> allCams = new ConcurrentHashMap<>();
    public HashMap<Long, Integer> nbarappids = new HashMap<>();

    public HashMap<Long, Integer> getNbarappids() {
        return nbarappids;
    }
    public boolean hashNBAROptions = false;

    public ConcurrentHashMap<Integer, ConcurrentHashMap<String, String>> getBridgePortNumbers() {
        return bridgePortNumbers;
    }

    public long getStatstimerServerDiscovery() {
        return statstimerServerDiscovery;
    }

    public long getStatstimerServerKafka() {
        return statstimerServerKafka;
    }

    public long getStatstimerServerZeroMQ() {
        return statstimerServerZeroMQ;
    }

    public long getStatstimerServerSyslog() {
        return statstimerServerSyslog;
    }

    public long getStatstimerSpaceSaverTG() {
        return statstimerSpaceSaverTG;
    }

    public ConcurrentHashMap<Integer, CVLAN> getVlans() {
        return vlans;
    }

    public JSONObject getStatsJSON() {
        // Each statstimer field is a running sum of System.nanoTime differences spent in one stage
        // of processRecord or store. The total entry adds them together into one figure.
        JSONObject jso = new JSONObject();
        jso.put("statstimerAppid", statstimerAppid);
        jso.put("statstimerDup", statstimerDup);
        jso.put("statstimerIP", statstimerIP);
        jso.put("statstimerTG", statstimerTG);
        jso.put("statstimerFPR", statstimerFPR);
        jso.put("statstimerBL", statstimerBL);
        jso.put("statstimerSpaceSaver", statstimerSpaceSaver);
        jso.put("statstimerSyn", statstimerSyn);
        jso.put("statstimerProfiler", statstimerProfiler);
        jso.put("statstimerStore", statstimerStore);
        jso.put("statstimerUser", statstimerUser);
        jso.put("statstimerServerKafka", statstimerServerKafka);
        jso.put("statstimerServerSyslog", statstimerServerSyslog);
        jso.put("statstimerServerDiscovery", statstimerServerDiscovery);
        jso.put("statstimerSpaceSaver", statstimerSpaceSaver);
        jso.put("statstimerSummary", statstimerSummary);
        jso.put("statstimerServerZeroMQ", statstimerServerZeroMQ);
        jso.put("statstimerSpaceSaverTG", statstimerSpaceSaverTG);
        jso.put("total", statstimerSummary + statstimerServerZeroMQ + statstimerSpaceSaverTG + statstimerAppid + statstimerDup + statstimerIP
                + statstimerTG + statstimerFPR + statstimerBL + statstimerSpaceSaver + statstimerSyn + statstimerProfiler + statstimerStore
                + statstimerUser + statstimerServerKafka + statstimerServerSyslog + statstimerSpaceSaver);
        return jso;
    }

    public long getStatstimerAppid() {
        return statstimerAppid;
    }

    public long getStatstimerDup() {
        return statstimerDup;
    }

    public long getStatstimerIP() {
        return statstimerIP;
    }

    public long getStatstimerTG() {
        return statstimerTG;
    }

    public long getStatstimerFPR() {
        return statstimerFPR;
    }

    public long getStatstimerBL() {
        return statstimerBL;
    }

    public long getStatstimerSyn() {
        return statstimerSyn;
    }

    public long getStatstimerProfiler() {
        return statstimerProfiler;
    }

    public long getStatstimerStore() {
        return statstimerStore;
    }

    public long getStatstimerUser() {
        return statstimerUser;
    }

    public ConcurrentHashMap<String, CCAM> getAllCams() {
        return allCams;
    }

    public int getIfIndexFromName(String name) {
        for (Entry<Integer, CInterface> entry : interfaces.entrySet()) {
            if (entry.getValue().matchName(name)) {
                return entry.getValue().ifindex;
            }
        }

        // Returns -1 when no interface's matchName accepts the name.
        return -1;
    }

    public int getIfIndexFromCAM(int vlanID, String bridgeport) {
        // Resolves the index in two steps under the same VLAN id. For example, with
        // bridgePortNumbers {10: {"5": "3"}} and bridgePortNumbersToIFIndex {10: {"3": "12"}},
        // VLAN 10 and port "5" give port number "3" and then ifindex 12. A miss at any of the four
        // lookups leaves -1.
        int returnVal = -1;
        if (bridgePortNumbers.containsKey(vlanID)) {
            if (bridgePortNumbers.get(vlanID).containsKey(bridgeport)) {
                String foundbridgeport = bridgePortNumbers.get(vlanID).get(bridgeport);
                if (bridgePortNumbersToIFIndex.containsKey(vlanID)) {
                    if (bridgePortNumbersToIFIndex.get(vlanID).containsKey(foundbridgeport)) {
                        String ifindex = bridgePortNumbersToIFIndex.get(vlanID).get(foundbridgeport);
                        // Integer.parseInt throws NumberFormatException if the stored ifindex text
                        // is not a number.
                        returnVal = Integer.parseInt(ifindex);
                    }
                }
            }
        }

        return returnVal;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public HashMap<BigInteger, CMonitoredServer> getMonitoredServers() {
        return monitoredServers;
    }

    public long getStat(String id, long adefault) {

        // Falls back to the caller's default for keys that addStat never set.
        if (stats.containsKey(id)) {
            return stats.get(id);
        } else {
            return adefault;
        }
    }
    /**
     * Free-form named counters written by addStat and read by getStat or getStats.
     */
    HashMap<String, Long> stats = new HashMap<>();
    public CCustomerData customerData;
    HashMap<Integer, CInterfaceSummary> interfaceSummaries = new HashMap<>();
    private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("CDevice");
    public BigInteger ip;
    /**
     * flowCount counts flows since the last checkFlowsBeingReceived call, which resets it to zero.
     * totalFlows only ever grows.
     */
    public long flowCount = 0;
    /**
     * Four slots indexed by CFlowRecord.flowSource. processRecord adds to a slot without checking
     * it, so a flowSource outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public long[] flowCountBySource = new long[4];
    public long totalFlows = 0;
    public long[] totalFlowsBySource = new long[4];
    public int uniquedeviceid;

    public long getTotalFlows() {
        return totalFlows;
    }
    /**
     * Maps a flow export version to the start of the latest forensics window whose table has been
     * asked for, either by addNetflowVersion or by the forensicsWindow setting.
     */
    public HashMap<Integer, Long> netflowVersion = new HashMap<>();
    public long lastTemplateUpdatedTime = 0;
    public long V9sysStartTime = 0;
    public HashMap<Long, CNetFlowTemplate> optionsdecoders = new HashMap<>();

    public HashMap<Long, CNetFlowTemplate> getOptionsdecoders() {
        return optionsdecoders;
    }
    public HashMap<Long, CNetFlowTemplate> v10decoders = new HashMap<>();
    public HashMap<Long, CNetFlowTemplate> v9decoders = new HashMap<>();
    public HashMap<Long, CNetFlowTemplate> nseldecoders = new HashMap<>();
    public boolean netflowV1 = false;
    public boolean netflowV7 = false;
    public boolean netflowV5 = false;
    public boolean sflow = false;

    public boolean isNetflowV1() {
        return netflowV1;
    }

    public boolean isNetflowV7() {
        return netflowV7;
    }

    public boolean isNetflowV5() {
        return netflowV5;
    }

    public boolean isSflow() {
        return sflow;
    }

    public boolean isSyslog() {
        return syslog;
    }
    public boolean syslog = false;
    public String name = "";

    public JSONObject snmpCommunity = new JSONObject();
    public Hashtable<Long, Object[]> NSELStarts = new Hashtable<>();

    public HashMap<Long, CNetFlowTemplate> getNseldecoders() {
        return nseldecoders;
    }
    public long firstFlow = 0;
    public long sysUpTime;

    public long getFlowCount() {
        return flowCount;
    }

    public void addMonitoredServer(String string, int port) {
        // Converts the dotted text with CROSUtils.inet_atob and hands the result to the BigInteger
        // overload.
        addMonitoredServer(CROSUtils.inet_atob(string), port);
    }

    public void addMonitoredServer(BigInteger ip, int port) {
        // Reuses the existing entry for the address, so repeated calls only add ports to one
        // CMonitoredServer.
        CMonitoredServer ms;
        if (!monitoredServers.containsKey(ip)) {
            ms = new CMonitoredServer(ip, this);
            monitoredServers.put(ip, ms);
        } else {
            ms = monitoredServers.get(ip);
        }
        ms.addPort(port);

    }

    public void removeMonitoredServer(CServerSubnets ss, int port) {
        Iterator<Entry<BigInteger, CMonitoredServer>> it = monitoredServers.entrySet().iterator();
        while (it.hasNext()) {
            Entry<BigInteger, CMonitoredServer> entry = it.next();
            if (entry.getKey().and(ss.subnetmask).equals(ss.matchingAddress)) {
                if (entry.getValue().ports.containsKey(port)) {
                    entry.getValue().ports.remove(Integer.valueOf(port));
                    if (entry.getValue().ports.isEmpty()) {
                        // Removing through the iterator keeps the HashMap walk valid, and a server
                        // is dropped only when its last port has gone.
                        it.remove();
                    }
                }
            }
        }
    }

    public HashMap<Long, CNetFlowTemplate> getV9decoders() {

        return v9decoders;
    }
    public String sysLocation = "";

    public long getSysUpTime() {
        return sysUpTime;
    }

    public String getSysLocation() {
        return sysLocation;
    }
    public String sysName = "";
    public String sysDescr = "";
    public String sysOID = "";
    public boolean isRunning = false;
    public long queueWaitStart;
    public Future thisFuture;
    public long queueWaitTime;
    public long lastPollDuration;
    public ConcurrentHashMap<Integer, CInterface> interfaces = new ConcurrentHashMap<>();

    public ConcurrentHashMap<Integer, CVLAN> vlans = new ConcurrentHashMap<>();
    public boolean snmpOK = false;
    private long lastSNMPCommunityFind = 0;

    /**
     * Clears SNMP counters and every collection timestamp, and sets lastSNMPCommunityFind to 0. The
     * following doSNMPSettings then searches for a community when SNMP is failing and runs every
     * collection at once; snmpOK stays as it was, so a rescan raises no device state event itself.
     */
    void rescan() {
        // snmpFailures.clear empties the per-reason OID counts that snmpFailures() adds up, so the
        // failure total starts again from zero.
        snmpFailures.clear();
        snmpSuccesses = 0;
        snmpFails = 0;
        lastSNMPCommunityFind = 0;
        collectorLastSaved.clear();
        lastFullRun = 0;
        getcollector();
        doSNMPSettings(System.currentTimeMillis());
    }
    public long getPeriodPolledSNMPCAM() {
        return ROS.periodPolledSNMPCAM;
    }

    public long lastDSPCheck = 0;
    CDeviceStoragePeriod dsp;
    long lastFlowCount;

    public String getLastDSPCheckK() {
        return CROSUtils.getDate(lastDSPCheck);
    }

    public void checkDSP(long now) {
        // Runs dsp.check at most once every 30 minutes. lastDSPCheck moves forward before the
        // call, so a check that throws is not retried until the next 30 minutes have passed.
        if ((now - lastDSPCheck) > 1800000) {//30 mins
            lastDSPCheck = now;
            try {
                dsp.check(now);
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
    }

    long[] lastFlowCountBySource = new long[4];
    /**
     * Time of the last call that saw flows. The stop event waits until this is more than five
     * minutes old.
     */
    long lastFlowMinute = System.currentTimeMillis();
    boolean flowsSeen = false;
    /**
     * Set once the stop event has been raised, so it fires only once until flows come back.
     */
    boolean flowloss = false;
    /**
     * A ring of 60 rates, one slot filled per checkFlowsBeingReceived call. flowRatesPos is the
     * next slot to write, and flowRatesWrapped turns true once slot 59 has been written.
     */
    public long[] flowRates = new long[60];
    public int flowRatesPos = 0;
    public boolean flowRatesWrapped = false;

    public long[] getFlowRates() {
        return flowRates;
    }

    public int getFlowRatesPos() {
        return flowRatesPos;
    }

    public long checkFlowsBeingReceived(long now) {
        // Each interface's updateFlows runs first, on every call, whether or not flows were seen.
        for (CInterface inter : interfaces.values()) {
            inter.updateFlows();
        }
        // Until the first nonzero count arrives, flowsSeen stays false, so a device that has never
        // sent flows can raise neither a stop event nor a restart event.
        if (flowsSeen) {
            if (flowCount == 0) {
                // A count of zero raises the stop event only after five minutes without flows and
                // only once. flowloss then stays true until flows return.
                if (!flowloss && lastFlowMinute < (now - CROSUtils.minute5MS)) {
                    JSONObject fd = new JSONObject();
                    fd.put("Eventer", CROSUtils.inet_btoa(ip));
                    fd.put("eventname", "Device Stops Sending Flows");

                    // On Postgres the table name gets an _ plus window-start suffix. For example,
                    // eventsWindow 86,400,000 and now 172,900,000 give events_172800000. The two
                    // tab-separated strings fill the listed columns, with -151 as the event type
                    // and the device address as source and target.
                    customerData.addDNSToEventAndSubmit(now, ROS.triggertypesByName.get("Device Stops Sending Flows"), fd, "events"
                            + (ROS.isPostgres ? "_" + (now - (now % ROS.eventsWindow)) : "") + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)",
                            null, false, ROS.eventsWindow,
                            "0\t" + ip + "\t" + now + "\t-151\t0\t" + CROSUtils.inet_btoa(ip) + "\tDevice Stops Sending Flows " + CROSUtils.inet_btoa(ip) + "\t1\t",
                            "\t" + CROSUtils.inet_btoa(ip) + "\t" + CROSUtils.inet_btoa(ip) + "\t" + "100" + "\t100\t" + CROSUtils.inet_btoa(ip) + "\n");

                    log.warn(getDeviceNameDisplay() + " " + now + " checkFlowsBeingReceived another flows stopped  was:" + lastFlowCount + " " + now + flowCount + " lastFlowMinute:" + lastFlowMinute);
                    flowloss = true;
                }
            } else {

                // The restart event needs both the earlier stop (flowloss) and a zero count on the
                // previous call (lastFlowCount), so flows creeping back over several calls raise
                // it only on the first nonzero call.
                if (flowloss && lastFlowCount == 0) {
                    log.debug("checkFlowsBeingReceived:" + now + " " + this + " flowsSeen:" + flowsSeen + " flowCount:" + flowCount + " lastFlowCount:" + lastFlowCount + " lastFlowMinute:" + lastFlowMinute);

                    JSONObject fd = new JSONObject();
                    fd.put("Eventer", CROSUtils.inet_btoa(ip));
                    fd.put("eventname", "Device Restarts Sending Flows");

                    // Built the same way as the stop event, but with event type -150.
                    customerData.addDNSToEventAndSubmit(now, ROS.triggertypesByName.get("Device Restarts Sending Flows"), fd, "events"
                            + (ROS.isPostgres ? "_" + (now - (now % ROS.eventsWindow)) : "") + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)",
                            null, false, ROS.eventsWindow,
                            "0\t" + ip + "\t" + now + "\t-150\t0\t" + CROSUtils.inet_btoa(ip) + "\tDevice Restarts Sending Flows " + CROSUtils.inet_btoa(ip) + "\t1\t",
                            "\t" + CROSUtils.inet_btoa(ip) + "\t" + CROSUtils.inet_btoa(ip) + "\t" + "100" + "\t100\t" + CROSUtils.inet_btoa(ip) + "\n");

                    log.warn(getDeviceNameDisplay() + " " + now + " checkFlowsBeingReceived  flows returned  was:" + lastFlowCount + " now:" + flowCount + " lastFlowMinute:" + lastFlowMinute);
                }
                flowloss = false;
                lastFlowMinute = now;
            }
        } else {
            // The first nonzero count only turns tracking on. No event is raised, and
            // lastFlowMinute starts from this call.
            if (flowCount > 0) {
                flowsSeen = true;
                lastFlowMinute = now;
            }
        }
        if (flowsSeen) {
            // The counts are kept as the previous interval before being reset, and flowsPerSecond
            // and flowsPerSecondBySource read these copies.
            lastFlowCount = flowCount;
            System.arraycopy(flowCountBySource, 0, lastFlowCountBySource, 0, 4);
            // Integer division comes before Math.ceil, so 125 flows in the interval store 2 and 59
            // flows store 0.
            flowRates[flowRatesPos] = (long) Math.ceil(lastFlowCount / 60);
            // After slot 59 the position returns to 0 and flowRatesWrapped stays true from then
            // on, so older slots are overwritten in order.
            if (flowRatesPos == 59) {
                flowRatesWrapped = true;
                flowRatesPos = 0;
            } else {
                flowRatesPos++;
            }

            flowCount = 0;
            Arrays.fill(flowCountBySource, 0);
            flowsPSHourly = flowsHourlyAverage();
        } else {
            // A device that has never sent flows reports 0 and keeps an empty ring.
            flowsPSHourly = 0;
        }
        return flowsPSHourly;
    }

    public boolean isFlowsSeen() {
        return flowsSeen;
    }
    public long flowsPSHourly = 0;

    public long getFlowsPSHourly() {
        return flowsPSHourly;
    }

    public long flowsLastMinuteAverage() {
        // Reads the slot written last, which is flowRatesPos - 1, or slot 59 when the position has
        // just wrapped to 0.
        if (flowRatesPos == 0) {
            return (long) Math.ceil(flowRates[59] / 60);
        } else {
            return (long) Math.ceil(flowRates[flowRatesPos - 1] / 60);
        }
    }

    public long flowsHourlyAverage() {
        // Once the ring has wrapped, it averages all 60 slots. Before that, it averages only the
        // slots written so far: with flowRatesPos 3 and rates 10, 20 and 31, the integer result is
        // 61 / 3 = 20.
        long total = 0;
        if (this.flowRatesWrapped) {
            for (int i = 0; i < 60; i++) {
                total += flowRates[i];
            }

            return (long) Math.ceil(total / 60);
        }

        // With no slots written yet it returns 0 instead of dividing by zero.
        if (flowRatesPos == 0) {
            return 0;
        }

        for (int i = 0; i < flowRatesPos; i++) {
            total += flowRates[i];
        }
        return (long) Math.ceil(total / flowRatesPos);
    }

    //Returns the array, but in order from time gone by
    //First element is the oldest, last the newest
    public long[] getFlowRatesOrdered() {
        // Before anything is written, the result is a one-element array holding 0.
        if (flowRatesPos == 0 && flowRatesWrapped == false) {
            return new long[1];
        }
        // When wrapped with the position at 0, the stored array is already oldest-first, so the
        // field itself is returned rather than a copy.
        if (flowRatesPos == 0) {
            return flowRates;
        }

        if (!flowRatesWrapped) {
            long[] ret = new long[flowRatesPos + 1];
            int thispos = 0;
            for (int i = 0; i < ret.length; i++) {
                ret[thispos] = flowRates[i];
                thispos++;
            }
            return ret;
        }
        // After wrapping, the oldest slot is the next one to be written. For example, with
        // flowRatesPos 5 the result is slots 5 to 59 followed by slots 0 to 4.
        long[] ret = new long[60];
        int thispos = 0;
        for (int i = this.flowRatesPos; i < 60; i++) {
            ret[thispos] = flowRates[i];
            thispos++;
        }
        for (int i = 0; i < this.flowRatesPos; i++) {
            ret[thispos] = flowRates[i];
            thispos++;
        }

        return ret;
    }

    public CDeviceStoragePeriod getDsp() {
        return dsp;
    }

    public boolean isSnmpOK() {
        return snmpOK;
    }

    public ConcurrentHashMap interfaces() {
        return interfaces;
    }

    public String snmpInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("sysDescr:").append(this.sysDescr);
        sb.append("sysOID:").append(this.sysOID);
        sb.append("sysLocation:").append(this.sysLocation);
        sb.append("sysUpTime:").append(this.sysUpTime);
        sb.append("snmpRetries:").append(this.getSnmpRetries());
        sb.append("snmpTimeout:").append(this.getSnmpTimeout());
        sb.append("snmpVersion:").append(this.getSnmpVersion());
        sb.append("sysName:").append(this.sysName);

        return sb.toString();
    }

    public int getSnmpRetries() {
        // JSONObject.getInt throws JSONException when the community JSON has no "retries" entry.
        return this.snmpCommunity.getInt("retries");
    }

    public void setSnmpRetries(int snmpRetries) {
        this.snmpCommunity.put("retries", snmpRetries);
    }

    public int getSnmpTimeout() {
        return ROS.snmpTimeout;
    }

    public void setSnmpTimeout(int snmpTimeout) {
        this.snmpCommunity.put("timeout", snmpTimeout);
    }

    public int getSnmpVersion() {
        // Returns -1 when no version is stored, and toJSON then leaves snmpVersion out.
        if (!snmpCommunity.has("version")) {
            return -1;
        }
        return snmpCommunity.getInt("version");
    }

    public JSONObject getSnmpCommunity() {
        return snmpCommunity;
    }

    public void setSnmpVersion(int snmpVersion) {
        // A request for version 3 is ignored: nothing is stored and nothing is written to the
        // database.
        if (snmpVersion != 3) {
            this.snmpCommunity.put("version", snmpVersion);
            CCustomerData.ros_2.databaseManager.executePrepared("update devices set snmpcommunity=? where device=? ",
                    new Object[]{this.snmpCommunity.toString(), ip});
        }
    }

    public void setSnmpCommunity(JSONObject snmpCommunity) {
        log.debug("Updating snmp community:" + this + " " + snmpCommunity);
        // Replaces the whole community object and writes its JSON text to the devices row matched
        // by customer and device.
        this.snmpCommunity = snmpCommunity;
        CCustomerData.ros_2.databaseManager.executePrepared("update devices set snmpcommunity=? where customerid=? and device=?",
                new Object[]{this.snmpCommunity.toString(), customerData.customerid, ip});
    }

    public int getUniquedeviceid() {
        return uniquedeviceid;
    }

    public String getSysName() {
        return sysName;
    }

    public String getSysDescr() {
        return sysDescr;
    }

    public String getSysOID() {
        return sysOID;
    }

    public String getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(String deviceState) {
        this.deviceState = deviceState;
    }

    public int getStoreForensics() {
        return storeForensics;
    }

    public int storeForensics = 0;

    public String getName() {
        // When there is no explicit name, it falls back to sysName and then to the DNS cache name.
        // If neither exists, the empty name is returned. The ".domain.local" suffix is stripped
        // from whichever name is used.
        if (name == null) {
            return "isNull";
        }

        if (name.length() == 0) {
            if (!sysName.isEmpty()) {
                return sysName.replace(".domain.local", "");
            } else {
                if (customerData.dnsCache.cache.containsKey(getIP())) {
                    return customerData.dnsCache.cache.get(getIP()).name.replace(".domain.local", "");
                }
            }
        }
        return name.replace(".domain.local", "");

    }

    public void setName(String name) {
        // The name is cleaned before the comparison, and the database update runs only when the
        // cleaned name differs from the current one.
        name = CROSUtils.cleanText(name);
        if (!this.name.equals(name)) {
            this.name = name;
            CCustomerData.ros_2.databaseManager.executePrepared("update devices set display=? where customerid=? and device=?", new Object[]{name, customerData.customerid, ip});
        }
    }
    public Vector<byte[]> homeworldtosend = new Vector<>();
    public CKSpaceSaving spaceSaverSourceIP;
    public CKSpaceSaving spaceSaverDstIP;
    public CKSpaceSaving spaceSaverAppID;
    public CKSpaceSaving spaceSaverTGPairs;
    public CKafkaTarget kafkaTarget;

    public CKSpaceSaving getSpaceSaverTGPairs() {
        return spaceSaverTGPairs;
    }

    public CKSpaceSaving getSpaceSaverSourceIP() {
        return spaceSaverSourceIP;
    }

    public CKSpaceSaving getSpaceSaverDstIP() {
        return spaceSaverDstIP;
    }

    public CKSpaceSaving getSpaceSaverAppID() {
        return spaceSaverAppID;
    }

    long added = System.currentTimeMillis();
    public CHistogram flowdelay;
    MessageDigest mdForSessionID;

    CDevice(CCustomerData customerData, int uniquedeviceid, BigInteger add) {
        // The MD5 digest is created once per device and reused by getTupleKey. A missing algorithm
        // is rethrown unchecked so construction fails.
        try {
            mdForSessionID = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        longVal = add.longValue();
        splunkCacheSize = CCustomerData.ros_2.syslogCacheSize;
        splunkExpireDuration = CCustomerData.ros_2.syslogExpireDuration;
        // Devices share three Kafka producers chosen by uniquedeviceid % 3. For example, ids 4 and
        // 7 both use producer 1. The first device to need a producer creates it, registers it in
        // ROS.kafkaEndpoints and starts it on its own thread.
        if (!ROS.kafkaEndpoints.containsKey(uniquedeviceid % 3)) {
            kafkaTarget = new CKafkaTarget(uniquedeviceid % 3);
            ROS.kafkaEndpoints.put(uniquedeviceid % 3, kafkaTarget);
            Thread t = new Thread(kafkaTarget);
            t.setName("kafkaTarget:" + uniquedeviceid % 3);
            t.start();
            log.debug("Created new KafkaProducer for:" + uniquedeviceid % 3 + " " + uniquedeviceid + " " + CROSUtils.inet_btoa(add));
        } else {
            log.debug("Using existing KafkaProducer for:" + uniquedeviceid % 3 + " " + uniquedeviceid + " " + CROSUtils.inet_btoa(add));
            kafkaTarget = ROS.kafkaEndpoints.get(uniquedeviceid % 3);
        }
        dupChecker = new CKCircularArraylistDeduper(this, ROS.duplicateCacheSize);

        // Every device shares ROS.masterTrafficGroups, the object that processRecord marks flows
        // against.
        trafficGroups = ROS.masterTrafficGroups;
        attribType = 1;
        this.customerData = customerData;
        this.uniquedeviceid = uniquedeviceid;
        // dsp, customerData and ip must be set before loadSettings, because replayed settings
        // query by customer and device and can write to dsp.gigsallowed.
        dsp = new CDeviceStoragePeriod(this);

        // Converts days to milliseconds. For example, a setting of 7 gives 7 × 86,400,000 =
        // 604,800,000.
        dsp.duration = CCustomerData.ros_2.deviceDiskSpaceDuration * (1000L * 60 * 60 * 24);
        ip = add;

        loadSettings();
        flowdelay = ROS.addHistogram("Device Flow Delay", getIP(), ROS.deviceHistogramSettings);
        spaceSaverSourceIP = new CKSpaceSaving(this, 20, 10, 8);
        spaceSaverDstIP = new CKSpaceSaving(this, 20, 10, 12);
        spaceSaverAppID = new CKSpaceSaving(this, 20, 10, 95);
        spaceSaverTGPairs = new CKSpaceSaving(this, 20, 10, 10000);
        // newd makes the first doSNMPSettings pass record the SNMP state without raising a
        // state-change event.
        newd = true;

    }

    public HashMap<Long, CNetFlowTemplate> getV10decoders() {
        return v10decoders;
    }

    @Override
    public String toString() {
        return toIP() + " " + getSNMPIP() + " " + ip + " v10decoders:" + v10decoders.size() + " v9decoders:" + v9decoders.size() + " nseldecoders:" + nseldecoders.size() + " "
                + sysName + " " + sysOID;
    }

    private void checkServerSubnets(BigInteger srcadd, int srcport, BigInteger dstadd, int dstport) {
        // The source side is checked first, and only one side is added even when both addresses
        // fall in server subnets.
        CServerSubnets serversubnet = customerData.getServerSubnet(srcadd, srcport);
        if (serversubnet != null) {
            addMonitoredServer(srcadd, srcport);
        } else {
            serversubnet = customerData.getServerSubnet(dstadd, dstport);
            if (serversubnet != null) {
                addMonitoredServer(dstadd, dstport);
            }
        }
    }
    CProfiler profiler = null;
    long lastseentime;
    CIPAddress srcip;
    CIPAddress dstip;
    CTrafficGroups trafficGroups;
    ArrayList sourceTrafficGroups;
    ArrayList destTrafficGroups;
    long thisonektimediff;

    public long flowsPerSecond() {
        // Uses the previous interval's count with integer division, so 119 flows give 1.
        return (long) Math.ceil(lastFlowCount / 60);
    }

    public float[] flowsPerSecondBySource() {
        float[] l = new float[4];
        for (int i = 0; i < 4; i++) {
            // Float division keeps fractions, so 90 flows from one source give 1.5.
            l[i] = ((float) lastFlowCountBySource[i]) / (float) 60;
        }
        return l;
    }
    public long duplicates = 0;

    public long getDuplicates() {
        return duplicates;
    }
    public long noNatOp = 0;
    public static String emptyString = "";
    CKCircularArraylistDeduper dupChecker;
    boolean isduplicate;
    long statstimernow1;
    long statstimernow2;
    long statstimerAppid;
    long statstimerDup;
    long statstimerIP;
    long statstimerTG;
    long statstimerFPR;
    long statstimerBL;
    long statstimerServerDiscovery;
    long statstimerSummary;
    long statstimerServerKafka;
    long statstimerServerSyslog;
    long statstimerServerZeroMQ;
    long statstimerSpaceSaver;
    long statstimerSpaceSaverTG;
    long statstimerSyn;
    long statstimerProfiler;
    long statstimerStore;
    long statstimerUser;

    public long getNoNatOp() {
        return noNatOp;
    }

    public long getStatstimerSummary() {
        return statstimerSummary;
    }

    CTrafficGroup foundsrctg = null;
    CTrafficGroup founddsttg = null;
    long markcount = 0;
    boolean saveUserArp = false;
    int seenuserassource = 0;

    private static void CheckTime(CFlowRecord flowRecord) {
        // A duration over 90 seconds becomes 60,000 ms and a negative one becomes 1, each adding
        // to resetflows. A start time in the future or older than flowGracePeriod is then rebuilt
        // as now minus duration with endtime now. For example, a duration of 120,000 and a stale
        // start give starttime = now - 60,000 and two resets.
        if (flowRecord.duration > 90000) {
            flowRecord.duration = 60 * 1000;
            flowRecord.device.resetflows++;
        } else if (flowRecord.duration < 0) {
            flowRecord.duration = 1;
            flowRecord.device.resetflows++;
        }

        if ((flowRecord.starttime > flowRecord.now) || (flowRecord.starttime < (flowRecord.now - ROS.flowGracePeriod))) {
            flowRecord.starttime = (flowRecord.now - flowRecord.duration);
            flowRecord.endtime = flowRecord.now;
            flowRecord.device.resetflows++;
        }
    }

    public void process(CFlowRecord flowRecord) {
        // The delay goes into the histogram before CheckTime runs, so it reflects the exporter's
        // own start time rather than the corrected one.
        flowdelay.offer(flowRecord.now - flowRecord.starttime);
        CheckTime(flowRecord);
        processRecord(flowRecord);
    }

    private void processRecord(CFlowRecord flowRecord) {

        // The counters rise before the duplicate check, so duplicates still count toward
        // flowCount, totalFlows and flowsPerSecond.
        flowCountBySource[flowRecord.flowSource]++;
        this.flowCount++;
        this.totalFlows++;
        totalFlowsBySource[flowRecord.flowSource]++;

        saveUserArp = false;
        seenuserassource = 0;

        // A record with no bytes is treated as 64 bytes, and one with no packets as 1 packet, so
        // the space savers and summaries never see zeros.
        if (flowRecord.bytes < 1) {
            flowRecord.bytes = 64;
        }

        if (flowRecord.packets < 1) {
            flowRecord.packets = 1;
        }
        statstimernow1 = System.nanoTime();

        // dupChecker.put returns false for a record it already holds. Such records only raise
        // duplicates and go no further.
        if (!dupChecker.put(flowRecord)) {
            duplicates++;
            return;
        }

        isduplicate = false;

        flowRecord.device = this;
        // Records that arrive without a server side get one from findServer. An exporter-supplied
        // 1 or 2 is kept as it is.
        if (flowRecord.server == 0) {
            findServer(flowRecord);
        }

        // The server side's address is removed from the user-to-IP map, so a server address does
        // not stay tied to a user.
        if (flowRecord.server == 1) {
            customerData.removeFromUserToIP(flowRecord.srcadd);
        } else if (flowRecord.server == 2) {
            customerData.removeFromUserToIP(flowRecord.dstadd);
        }

        if (firstFlow == 0) {
            firstFlow = flowRecord.now;
        }

        flowRecord.posture = 0;

        statstimernow2 = System.nanoTime();
        statstimerDup += (statstimernow2 - statstimernow1);

        lastseentime = flowRecord.starttime + flowRecord.duration;

        // A forced user is bound to the client side, which is the destination when the source is
        // the server and the source when the destination is the server. With the source as server,
        // the flow's own user field is then cleared.
        if (flowRecord.forceAAUser) {
            if (flowRecord.server == 1) {
                saveUserArp = customerData.addUserToIP(flowRecord.device, flowRecord.dstadd, flowRecord.user, flowRecord.domain, flowRecord.now, true, flowRecord.flowSource, flowRecord.device.getIP());
                flowRecord.user = emptyString;
            } else if (flowRecord.server == 2) {
                saveUserArp = customerData.addUserToIP(flowRecord.device, flowRecord.srcadd, flowRecord.user, flowRecord.domain, flowRecord.now, true, flowRecord.flowSource, flowRecord.device.getIP());
            }

        } else {
            // When the record carries no user, customerData.getSeenUser decides, with the codes
            // listed below, which side already has a known user.
            if ((!flowRecord.userset) || (flowRecord.user.isEmpty())) {
                flowRecord.user = emptyString;
                flowRecord.domain = emptyString;
                seenuserassource = customerData.getSeenUser(flowRecord);
            }

            // Drops the user when no side has a seen user and the record names none, or when the
            // name is "unknown".
            if (!((seenuserassource > 0) || (!flowRecord.user.isEmpty())) || flowRecord.user.equals("unknown")) {
                flowRecord.user = emptyString;
                flowRecord.domain = emptyString;
            } else {
                //0 no, 1 src is user, 2 dest is user, 3 both source and dest are user
                switch (seenuserassource) {
                    case 1: //only source is a user
                        if (flowRecord.server == 1) { //source is a server so use user from dst
                            saveUserArp = customerData.addUserToIP(flowRecord.device, flowRecord.dstadd, flowRecord.user, flowRecord.domain, flowRecord.now, true, flowRecord.flowSource, flowRecord.device.getIP());
                            flowRecord.user = emptyString;
                        } else if (flowRecord.server == 2) { //dst is server use user from src
                            saveUserArp = customerData.addUserToIP(flowRecord.device, flowRecord.srcadd, flowRecord.user, flowRecord.domain, flowRecord.now, true, flowRecord.flowSource, flowRecord.device.getIP());
                        }
                        break;

                    case 2: //only dst is a user
                        break;

                    case 3: //both src dst are users.. so dont use
                        break;

                    default:
                        break;
                }
            }
        }

        // Each address is recorded against the interface it used, inif for the source and outif
        // for the destination, with lastseentime as the seen time.
        srcip = customerData.addIPAddress(flowRecord.device.ip, flowRecord.inif, flowRecord.srcadd, lastseentime);
        dstip = customerData.addIPAddress(flowRecord.device.ip, flowRecord.outif, flowRecord.dstadd, lastseentime);

        statstimernow1 = System.nanoTime();
        statstimerIP += (statstimernow1 - statstimernow2);

        if (!doSeenUser) {
            //do nothing
        } else {

            // Codes 0 and 1 attach the user to the source, and code 2 attaches it to the
            // destination. Code 3 matches neither branch, so neither address gets hasBeenSeenOn.
            if (seenuserassource < 2) { //dest not user
                srcip.hasBeenSeenOn(flowRecord, flowRecord.user, flowRecord.domain, flowRecord.inif, srcip.lastSeen, CCustomerData.ros_2.databaseManager);
                dstip.hasBeenSeenOn(flowRecord, emptyString, emptyString, flowRecord.outif, dstip.lastSeen, CCustomerData.ros_2.databaseManager);
            } else if (seenuserassource == 2) { //source not user
                dstip.hasBeenSeenOn(flowRecord, flowRecord.user, flowRecord.domain, flowRecord.outif, dstip.lastSeen, CCustomerData.ros_2.databaseManager);
                srcip.hasBeenSeenOn(flowRecord, emptyString, emptyString, flowRecord.inif, srcip.lastSeen, CCustomerData.ros_2.databaseManager);
            }

        }

        // Missing MACs are filled from the last layer-3 MAC seen for each address.
        if ((flowRecord.macsrc == 0) && (srcip.lastSeenL3MAC != 0)) {
            flowRecord.macsrc = srcip.lastSeenL3MAC;
        }
        if ((flowRecord.macdst == 0) && (dstip.lastSeenL3MAC != 0)) {
            flowRecord.macdst = dstip.lastSeenL3MAC;
        }

        if (saveUserArp) {
            // Egress flows bind the user to the source address and all others to the destination
            // address.
            if (flowRecord.egress) {
                customerData.saveUserARP(flowRecord.device.ip, flowRecord.srcadd, flowRecord.user, flowRecord.domain, flowRecord.user + "___" + flowRecord.domain, flowRecord.now);
            } else {
                customerData.saveUserARP(flowRecord.device.ip, flowRecord.dstadd, flowRecord.user, flowRecord.domain, flowRecord.user + "___" + flowRecord.domain, flowRecord.now);
            }
        }

        statstimernow2 = System.nanoTime();
        statstimerUser += (statstimernow2 - statstimernow1);

        // The source lookup is followed by the destination lookup. A null result means the address
        // is in no traffic group.
        foundsrctg = trafficGroups.mark(this, flowRecord, true);
        founddsttg = trafficGroups.mark(this, flowRecord, false);

        statstimernow1 = System.nanoTime();
        statstimerTG += (statstimernow1 - statstimernow2);

        // Only flows with the TCP SYN bit (flag value 2) or UDP (protocol 17) reach the
        // monitored-server logic. An address that is already monitored gets the record and returns
        // a value kept in spare. Otherwise the pair is checked against server subnets so a new
        // server can start being monitored.
        if ((flowRecord.flags & 2) == 2 || flowRecord.proto == 17) { //TCP SYN or UDP
            if (monitoredServers.containsKey(flowRecord.srcadd)) { //source
                flowRecord.spare = monitoredServers.get(flowRecord.srcadd).addSourceRecord(ip, flowRecord);

            } else if (monitoredServers.containsKey(flowRecord.dstadd)) { //dest
                flowRecord.spare = monitoredServers.get(flowRecord.dstadd).addDestRecord(ip, flowRecord);

            } else {
                checkServerSubnets(flowRecord.srcadd, flowRecord.srcport, flowRecord.dstadd, flowRecord.dstport);
            }
        }
        statstimernow2 = System.nanoTime();
        statstimerFPR += (statstimernow2 - statstimernow1);

        statstimernow2 = System.nanoTime();
        // definedappid always holds the locally derived id, while appid takes it only when the
        // exporter supplied none (0).
        flowRecord.definedappid = getAppID(flowRecord);
        if (flowRecord.appid == 0) {
            flowRecord.appid = flowRecord.definedappid;
        }
        statstimernow1 = System.nanoTime();
        statstimerAppid += (statstimernow1 - statstimernow2);

        // A listed source gives posture -11 and a listed destination gives -12. The source is
        // tested first, and a whitelist hit on either address suppresses both the posture and the
        // event.
        if (CCustomerData.ros_2.allBlacklists.containsKey(flowRecord.srcadd)) {
            if ((!whiteListHit(flowRecord.device, flowRecord.srcadd)) && (!whiteListHit(flowRecord.device, flowRecord.dstadd))) {
                flowRecord.posture = -11; //blacklist
                customerData.addEvent(-11, flowRecord);
            }
        } else if (CCustomerData.ros_2.allBlacklists.containsKey(flowRecord.dstadd)) {
            if ((!whiteListHit(flowRecord.device, flowRecord.dstadd)) && (!whiteListHit(flowRecord.device, flowRecord.srcadd))) {
                flowRecord.posture = -12; //blacklist
                customerData.addEvent(-12, flowRecord);
            }
        }

        statstimernow2 = System.nanoTime();
        statstimerBL += (statstimernow2 - statstimernow1);

        if (foundsrctg != null) {
            // Each matched traffic group counts source address, destination address and
            // application, weighted by bytes and packets.
            foundsrctg.spaceSaverSourceIP.offer(flowRecord.srcadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
            foundsrctg.spaceSaverDstIP.offer(flowRecord.dstadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
            foundsrctg.spaceSaverAppID.offer(BigInteger.valueOf(flowRecord.appid), flowRecord.bytes, flowRecord.packets, flowRecord.now);
        }

        if (founddsttg != null) {
            founddsttg.spaceSaverSourceIP.offer(flowRecord.srcadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
            founddsttg.spaceSaverDstIP.offer(flowRecord.dstadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
            founddsttg.spaceSaverAppID.offer(BigInteger.valueOf(flowRecord.appid), flowRecord.bytes, flowRecord.packets, flowRecord.now);
        }

        statstimernow1 = System.nanoTime();
        statstimerSpaceSaverTG += (statstimernow1 - statstimernow2);

        profiler = customerData.profile(flowRecord);
        statstimernow2 = System.nanoTime();
        statstimerProfiler += (statstimernow2 - statstimernow1);

        // Only a pure SYN (flags exactly 2) over TCP with posture still 0 and neither address
        // whitelisted reaches the SYN monitor.
        if ((flowRecord.flags == 2) && (flowRecord.posture == 0) && (flowRecord.proto == 6) && ((!whiteListHit(flowRecord.device, flowRecord.srcadd)) && (!whiteListHit(flowRecord.device, flowRecord.dstadd)))) {
            CCustomerData.ros_2.synMonitor.updateSyn(flowRecord);
        }

        statstimernow1 = System.nanoTime();
        statstimerSyn += (statstimernow1 - statstimernow2);

        // A bidirectional record becomes two flows. The counters rise a second time, and a swapped
        // clone carries the reverse bytes and packets.
        if ((flowRecord.bytes_reverse > 0) || (flowRecord.packets_reverse > 0)) {
            this.flowCountBySource[flowRecord.flowSource]++;
            this.flowCount++;
            this.totalFlows++;
            totalFlowsBySource[flowRecord.flowSource]++;

            CFlowRecord flowRecordReverse = flowRecord.getClone();
            flowRecordReverse.sessionid = flowRecord.reverseSessionID;

            // The clone also swaps customerid with engineid, next to the swapped addresses, AS
            // numbers, ports, interfaces and MACs, and takes reverseSessionID as its session id.
            flowRecordReverse.customerid = flowRecord.engineid;
            flowRecordReverse.engineid = flowRecord.customerid;
            flowRecordReverse.srcadd = flowRecord.dstadd;
            flowRecordReverse.dstadd = flowRecord.srcadd;
            flowRecordReverse.srcas = flowRecord.dstas;
            flowRecordReverse.dstas = flowRecord.srcas;
            flowRecordReverse.srcport = flowRecord.dstport;
            flowRecordReverse.dstport = flowRecord.srcport;
            flowRecordReverse.inif = flowRecord.outif;
            flowRecordReverse.outif = flowRecord.inif;
            flowRecordReverse.macsrc = flowRecord.macdst;
            flowRecordReverse.macdst = flowRecord.macsrc;
            flowRecordReverse.bytes = flowRecord.bytes_reverse;
            flowRecordReverse.packets = flowRecord.packets_reverse;

            // The server side flips, so a record with server 1 gives a reverse with server 2, and
            // any other value gives 1.
            if (flowRecord.server == 1) {
                flowRecordReverse.server = 2;
            } else {
                flowRecordReverse.server = 1;
            }

            statstimernow2 = System.nanoTime();
            foundsrctg = trafficGroups.mark(this, flowRecordReverse, true);
            founddsttg = trafficGroups.mark(this, flowRecordReverse, false);

            if (foundsrctg != null) {
                foundsrctg.spaceSaverSourceIP.offer(flowRecordReverse.srcadd, flowRecordReverse.bytes, flowRecordReverse.packets, flowRecordReverse.now);
                foundsrctg.spaceSaverDstIP.offer(flowRecordReverse.dstadd, flowRecordReverse.bytes, flowRecordReverse.packets, flowRecordReverse.now);
                foundsrctg.spaceSaverAppID.offer(BigInteger.valueOf(flowRecordReverse.appid), flowRecordReverse.bytes, flowRecordReverse.packets, flowRecordReverse.now);
            }

            if (founddsttg != null) {
                founddsttg.spaceSaverSourceIP.offer(flowRecordReverse.srcadd, flowRecordReverse.bytes, flowRecordReverse.packets, flowRecordReverse.now);
                founddsttg.spaceSaverDstIP.offer(flowRecordReverse.dstadd, flowRecordReverse.bytes, flowRecordReverse.packets, flowRecordReverse.now);
                founddsttg.spaceSaverAppID.offer(BigInteger.valueOf(flowRecordReverse.appid), flowRecordReverse.bytes, flowRecordReverse.packets, flowRecordReverse.now);
            }

            statstimernow1 = System.nanoTime();
            statstimerSpaceSaverTG += (statstimernow1 - statstimernow2);

            // The reverse copy is stored before the forward record. It does not pass through
            // dedup, user attribution, blacklist or SYN checks again, and keeps the forward
            // record's appid and posture.
            store(flowRecordReverse);

        }

        store(flowRecord);
    }

    public long getStatstimerSpaceSaver() {
        return statstimerSpaceSaver;
    }

    void emptyFlowTotals() {
        // Resets only the flow-seen state and interval counters. totalFlows and the rate ring keep
        // their values.
        firstFlow = 0;
        droppedReceiver = 0;
        flowsSeen = false;
        flowCount = 0;
        Arrays.fill(flowCountBySource, 0);
    }

    public long getFirstFlow() {
        return firstFlow;
    }

    public JSONObject toJSON() {
        JSONObject jso = new JSONObject();
        jso.put("ip", CROSUtils.inet_btoa(ip));

        jso.put("display", getDeviceNameDisplay());
        jso.put("sysName", getSysName());
        jso.put("sysDescr", getSysDescr());
        jso.put("sysOID", getSysOID());
        jso.put("sysUpTime", getSysUpTime());
        jso.put("sysLocation", getSysLocation());
        jso.put("type", "device");
        jso.put("flowCount", flowCount);
        jso.put("status", getSnmpStatus());
        // snmpVersion appears only when a version is stored, and attributes only when attribs is
        // non-empty.
        if (this.getSnmpVersion() != -1) {
            jso.put("snmpVersion", this.getSnmpVersion());
        }
        if (attribs != null && attribs.length > 0) {
            jso.put("attributes", this.toJSONTags(CCustomerData.categories.get(Integer.valueOf(1))));
        }

        jso.put("visual", visual);
        return jso;
    }

    public String getSnmpStatus() {
        String state;
        // With no SNMP collection the status is unknown. With neither sysOID nor sysDescr learned
        // it is not configured. Otherwise snmpOK decides between up and down.
        if (!doSNMP()) {
            state = SNMP_UNKNOWN;
        } else if (getSysOID().isEmpty() && getSysDescr().isEmpty()) {
            state = SNMP_NOT_CONFIGURED;
        } else {
            if (snmpOK) {
                state = SNMP_UP;
            } else {
                state = SNMP_DOWN;
            }
        }

        return state;
    }
    boolean hadFlows = false;
    int serverip;

    /**
     * Filled by the static block at the end of the class: up 1, down 2, not configured 3, unknown
     * 4. toSnmpStatusJSON sends these numbers as "s".
     */
    public static final Map<String, Integer> deviceSnmpStatusMap = new HashMap<String, Integer>();
    public final String SNMP_NOT_CONFIGURED = "not configured";
    public final String SNMP_UNKNOWN = "unknown";
    public final String SNMP_UP = "up";
    public  final String SNMP_DOWN = "down";

    public JSONObject toSnmpStatusJSON(boolean interfaces) {
        JSONObject jso = new JSONObject();
        jso.put("ip", toIP());
        jso.put("s", deviceSnmpStatusMap.get(getSnmpStatus()));
        if (interfaces) {
            JSONArray inters = new JSONArray();

            // Interface entries are added only when the status code is 1 (up) or hadFlows is true.
            // Otherwise "ints" is an empty array.
            if (jso.getInt("s") == 1 || hadFlows) {
                this.interfaces.values().forEach(inter -> inters.put(inter.toSnmpStatusAndUtilJSON()));
            }
            jso.put("ints", inters);
        }

        return jso;
    }

    public JSONObject toJSONShort() {
        JSONObject jso = new JSONObject();

        jso.put("id", uniquedeviceid);
        jso.put("ip", toIP());
        jso.put("display", getDeviceNameDisplay());
        jso.put("flowCount", flowCount);
        jso.put("type", "device");
        if (attribs != null && attribs.length > 0) {
            jso.put("attributes", this.toJSONTags(CCustomerData.categories.get(Integer.valueOf(1))));
        }
        return jso;
    }

    void processAPIGet(PrintWriter p, JSONObject request, CUser thisUser) {
        p.print(this.toJSON().toString());
    }

    JSONObject processAPIGetSnmpStatus(PrintWriter p, JSONObject request, CUser thisUser) {
        JSONObject jo = toSnmpStatusJSON(true);
        p.print(jo.toString());
        return jo;
    }

    void clean(long thisMinute, long cleanPeriod) {
    }

    /**
     * Reused for every Kafka record: sendPTCFlowCache fills it, copies it into the producer record
     * and empties it again.
     */
    StringBuffer kafkaSendString = new StringBuffer();
    StringBuilder sbf = new StringBuilder();
    final Calendar calendar = Calendar.getInstance();

    public String getDateSyslog(long t) {
        // Reuses one Calendar per device, setting its time before each format.
        calendar.setTimeInMillis(t);
        return CROSUtils.formatterSyslog.format(calendar.getTime());
    }
    public final HashMap<BigInteger, CServerCounter> srcServers = new HashMap<>();

    public HashMap<BigInteger, CServerCounter> getSrcServers() {
        return srcServers;
    }

    public HashMap<BigInteger, CServerCounter> getDstServers() {
        return dstServers;
    }
    public final HashMap<BigInteger, CServerCounter> dstServers = new HashMap<>();
    CKSpaceSavingServers serverDiscoverySrc = new CKSpaceSavingServers(ROS.serverDiscoveryServers, 10);

    public CKSpaceSavingServers getServerDiscoverySrc() {
        return serverDiscoverySrc;
    }
    CKSpaceSavingServers serverDiscoveryDst = new CKSpaceSavingServers(ROS.serverDiscoveryServers, 10);

    long serverSrcFlows;
    long serverDstFlows;
    CKSpaceSavingServerComposite tmpsrccr;
    CKSpaceSavingServerComposite tmpdstcr;

    public CKSpaceSavingServers getServerDiscoveryDst() {
        return serverDiscoveryDst;
    }

    /**
     * Each cache maps an aggregate to itself, so get with a freshly built probe object returns the
     * stored aggregate that equals it.
     */
    public ConcurrentHashMap<CCompositeFlowRecordPTC, CCompositeFlowRecordPTC> thisCompositeFlowCachePTC = new ConcurrentHashMap<>(32, 0.75f);

    public ConcurrentHashMap<CCompositeFlowRecordZeroMQ, CCompositeFlowRecordZeroMQ> thisCompositeFlowCacheZeroMQ = new ConcurrentHashMap<>(32, 0.75f);
    public ConcurrentHashMap<CFLowCacheSplunk, CFLowCacheSplunk> thisCompositeFlowCacheSplunk = new ConcurrentHashMap<>(32, 0.75f);
    public ConcurrentHashMap<CFLowCacheSplunk, CFLowCacheSplunk> oldCompositeFlowCacheSplunk;

    public ConcurrentHashMap<CFLowCacheSplunk, CFLowCacheSplunk> getOldCompositeFlowCacheSplunk() {
        return oldCompositeFlowCacheSplunk;
    }

    /**
     * Running totals shared by sendPTCFlowCache and sendZEROMQFlowCache. Neither method resets
     * them, so the reduction figures they compute cover every send so far.
     */
    long acount = 0;
    long removed = 0;
    Map.Entry<CCompositeFlowRecordPTC, CCompositeFlowRecordPTC> ptcentry;
    CCompositeFlowRecordPTC ptct;
    Iterator<Entry<CCompositeFlowRecordPTC, CCompositeFlowRecordPTC>> ptcit;
    Iterator<Entry<CCompositeFlowRecordZeroMQ, CCompositeFlowRecordZeroMQ>> zmq_it;
    Map.Entry<CCompositeFlowRecordZeroMQ, CCompositeFlowRecordZeroMQ> zmq_entry;
    CCompositeFlowRecordZeroMQ zmq_t;
    /**
     * FlatBuffers offsets for the record being built in sendZEROMQFlowCache. Strings and byte
     * vectors must be created in the builder before GFRecord.createGFRecord writes the table that
     * refers to them.
     */
    int dev_ipOffset;
    int client_addrOffset;
    int server_addrOffset;
    int userOffset;
    int domainOffset;
    int urlOffset;
    int fweventOffset;
    int fwextcodeOffset;
    int appnameOffset;
    int dpinameOffset;
    int thisrecoffsetid;
    int regionOffset;
    int srcaccountidOffset;
    int dstaccountidOffset;
    int srcnetworkOffset;
    int dstnetworkOffset;
    int subnetidOffset;
    int instanceidOffset;
    int pktsrcaddrOffset;
    int pktdstaddrOffset;
    int azidOffset;
    int sublocationtypeOffset;
    int sublocationidOffset;
    int pktsrcserviceOffset;
    int pktdstserviceOffset;
    int sessionidOffset;

    private void sendPTCFlowCache(ConcurrentHashMap<CCompositeFlowRecordPTC, CCompositeFlowRecordPTC> h, long time) {

        // PTCExpiredEntries records the cache size before the sweep.
        PTCExpiredEntries = h.size();
        PTCExpiredCount = 0;

        ptcit = h.entrySet().iterator();
        while (ptcit.hasNext()) {
            ptcentry = ptcit.next();
            ptct = ptcentry.getValue();
            // Entries that started before the cut-off are formatted by getRecord into
            // kafkaSendString, queued on the shared Kafka target under ROS.KAFKA_TOPIC_NAME and
            // then removed from the cache.
            if (ptct.startTime < time) {
                removed++;
                acount += ptct.flows1to2 + ptct.flows2to1;
                PTCForensicsSent++;
                kafkaTarget.sent++;
                ptct.getRecord(kafkaSendString, this.ip);
                kafkaTarget.addToSend(new ProducerRecord<String, byte[]>(ROS.KAFKA_TOPIC_NAME, kafkaSendString.toString().getBytes()));
                kafkaSendString.setLength(0);
                ptcit.remove();
            }
        }

        // The reduction is 100 × (1 − removed / acount). For example, 40 records sent for 200
        // flows give 80.
        PTCReduction = (int) (100.0F * (1.0F - (float) removed / acount));
        PTCExpiredCount = acount;
    }

    /**
     * One builder is reused for every record and is cleared after each one is finished and copied
     * out.
     */
    FlatBufferBuilder builder = new FlatBufferBuilder(0);

    public int getZEROMQReduction() {
        return ZEROMQReduction;
    }

    long sendtimethreshold;
    long zmqfilebuffertime = 0;
    CZMQFileBuffer latestzmqbuffer;
    /**
     * A step marker that is logged with any exception, showing how far the current record got.
     */
    int pos = 0;
    CFLowCacheSplunk t;

    private void sendZEROMQFlowCache(ConcurrentHashMap<CCompositeFlowRecordZeroMQ, CCompositeFlowRecordZeroMQ> h, long now, long window, int source) {
        // The global ZEROMQCacheSize doubles when the window is below 1000 ms. Together with the
        // recursion below, this ends the shrinking once the window can no longer be halved.
        if (window < 1000) {
            CCustomerData.ros_2.ZEROMQCacheSize = CCustomerData.ros_2.ZEROMQCacheSize * 2;
        }

        // Only aggregates that started before the threshold that CROSUtils.getModTime derives from
        // now and window are sent and removed.
        sendtimethreshold = CROSUtils.getModTime(now, window);
        zmq_it = h.entrySet().iterator();
        while (zmq_it.hasNext()) {
            pos = 1;
            zmq_entry = zmq_it.next();
            zmq_t = zmq_entry.getValue();
            pos = 2;
            if (zmq_t.startTime < sendtimethreshold) {
                try {
                    removed++;
                    acount += zmq_t.flows1to2 + zmq_t.flows2to1;

                    ZEROMQForensicsSent++;
                    dev_ipOffset = builder.createByteVector(zmq_t.device.toByteArray());
                    client_addrOffset = builder.createByteVector(zmq_t.clientadd.toByteArray());
                    server_addrOffset = builder.createByteVector(zmq_t.serveradd.toByteArray());
                    userOffset = builder.createString(zmq_t.user);
                    domainOffset = builder.createString(zmq_t.domain);
                    urlOffset = builder.createString(zmq_t.url);
                    fweventOffset = 0;
                    fwextcodeOffset = 0;
                    if (zmq_t.fwevent != null) {
                        fweventOffset = builder.createString(zmq_t.fwevent);
                    }
                    if (zmq_t.fwextcode != null) {
                        fwextcodeOffset = builder.createString(zmq_t.fwextcode);
                    }

                    appnameOffset = builder.createString(zmq_t.appname);
                    dpinameOffset = builder.createString(zmq_t.definedappname);
                    // A null region leaves offset 0, so the field is left unset in the record.
                    regionOffset = zmq_t.region == null ? 0 : builder.createString(zmq_t.region);

                    srcaccountidOffset = builder.createString(zmq_t.clientaccountid);
                    dstaccountidOffset = builder.createString(zmq_t.serveraccountid);
                    srcnetworkOffset = builder.createString(zmq_t.clientnetwork);
                    dstnetworkOffset = builder.createString(zmq_t.servernetwork);
                    subnetidOffset = builder.createString(zmq_t.subnetid);
                    instanceidOffset = builder.createString(zmq_t.instanceid);
                    pktsrcaddrOffset = builder.createByteVector(zmq_t.pktclientaddr.toByteArray());
                    pktdstaddrOffset = builder.createByteVector(zmq_t.pktserveraddr.toByteArray());
                    azidOffset = builder.createString(zmq_t.azid);
                    sublocationtypeOffset = builder.createString(zmq_t.sublocationtype);
                    sublocationidOffset = builder.createString(zmq_t.sublocationid);

                    pktsrcserviceOffset = builder.createString(zmq_t.pktclientservice);
                    pktdstserviceOffset = builder.createString(zmq_t.pktserverservice);
                    sessionidOffset = builder.createString(zmq_t.sessiondid);
                    pos = 3;

                    // The record id comes from the ZeroMQ endpoint's counter, which moves up by
                    // one for each record encoded from any device.
                    thisrecoffsetid = GFRecord.createGFRecord(builder, CCustomerData.ros_2.zeromqEndpoint.recordid++,
                            dev_ipOffset,
                            client_addrOffset,
                            server_addrOffset,
                            zmq_t.clientif,
                            zmq_t.serverif,
                            zmq_t.packets1to2,
                            zmq_t.bytes1to2,
                            zmq_t.duration1to2,
                            zmq_t.packets2to1,
                            zmq_t.bytes2to1,
                            zmq_t.duration2to1,
                            zmq_t.port,
                            zmq_t.flags,
                            zmq_t.proto,
                            zmq_t.tos,
                            userOffset,
                            domainOffset,
                            zmq_t.macsrc,
                            zmq_t.macdst,
                            zmq_t.response1to2,
                            zmq_t.responseCount1to2,
                            zmq_t.flows1to2,
                            zmq_t.response2to1,
                            zmq_t.responseCount2to1,
                            zmq_t.flows2to1,
                            urlOffset,
                            fweventOffset,
                            fwextcodeOffset,
                            zmq_t.startTime,
                            zmq_t.truestartTime,
                            zmq_t.endTime,
                            zmq_t.srcas,
                            zmq_t.dstas,
                            appnameOffset,
                            dpinameOffset,
                            regionOffset,
                            srcaccountidOffset,
                            dstaccountidOffset,
                            srcnetworkOffset,
                            dstnetworkOffset,
                            zmq_t.sourcetype,
                            zmq_t.trafficpath,
                            zmq_t.clientvlan,
                            zmq_t.servervlan,
                            subnetidOffset,
                            instanceidOffset,
                            pktsrcaddrOffset,
                            pktdstaddrOffset,
                            azidOffset,
                            sublocationtypeOffset,
                            sublocationidOffset,
                            pktsrcserviceOffset,
                            pktdstserviceOffset,
                            sessionidOffset,
                            zmq_t.nattype
                    );
                    builder.finish(thisrecoffsetid);
                    pos = 4;
                    // Each message is a pair: the serialized record and its start time as bytes.
                    byte[][] btoSend = new byte[2][];
                    pos = 5;
                    btoSend[0] = builder.sizedByteArray();
                    pos = 6;
                    btoSend[1] = CROSUtils.longToByte(zmq_t.startTime);
                    pos = 7;
                    // The record goes to the compressor buffer for its start time's
                    // ZEROMQExpireMessagePeriod bucket. If that bucket does not exist, it goes to
                    // the latest buffer, and it is dropped when there is neither.
                    zmqfilebuffertime = CROSUtils.getModTime(zmq_t.startTime, ROS.ZEROMQExpireMessagePeriod);
                    pos = 8;
                    latestzmqbuffer = CZMQCompressorManager.filebuffers.get(zmqfilebuffertime);
                    pos = 9;
                    if (latestzmqbuffer != null) {
                        latestzmqbuffer.addLimited(btoSend, now);
                    } else {
                        if (CZMQCompressorManager.latestBuffer != null) {
                            log.debug(this + " Putting flow into later zeromq time bucket for " + CROSUtils.inet_btoa(zmq_t.device) + " zmqfilebuffertime:" + zmqfilebuffertime + " " + CROSUtils.getDate(zmqfilebuffertime) + " startTime:" + zmq_t.startTime + " " + CROSUtils.getDate(zmq_t.startTime) + " truestartTime:" + zmq_t.truestartTime + " " + CROSUtils.getDate(zmq_t.truestartTime) + "  now:" + now + " " + CROSUtils.getDate(now));
                            CZMQCompressorManager.latestBuffer.addLimited(btoSend, now);
                        } else {
                            log.debug("Dropping zeromq data due to no latestBuffer time bucket for " + CROSUtils.inet_btoa(zmq_t.device) + " " + zmq_t.startTime + " " + zmq_t.truestartTime);
                        }
                    }
                } catch (Exception e) {
                    log.warn(e + " pos:" + pos, e.fillInStackTrace());
                }
                // The builder is cleared and the entry removed even after an exception, so an
                // aggregate that fails to encode is discarded rather than retried.
                pos = 10;
                builder.clear();
                zmq_it.remove();
                pos = 11;
            }
        }

        ZEROMQReduction = (int) (100.0F * (1.0F - (float) removed / acount));
        ZEROMQExpiredCount = acount;

        // If the cache is still over the limit, the method calls itself with the window halved
        // while it is above 1000 ms. For example, 60,000 goes to 30,000 and on down to 937, after
        // which each further pass doubles the limit instead.
        if (thisCompositeFlowCacheZeroMQ.size() > CCustomerData.ros_2.ZEROMQCacheSize) {
            pos = 12;
            sendZEROMQFlowCache(thisCompositeFlowCacheZeroMQ, now, (window > 1000) ? window / 2 : window, 3);
            pos = 13;
        }

    }

    public void sendSyslogRecordJSON(CFLowCacheSplunk t) {
        // APP is looked up by protocol × 65536 + port. For example, TCP (6) on port 443 gives
        // 393,659. Values are inserted into the JSON text without escaping, and the string is
        // handed to the syslog forensics server's vector.
        sbf.append("{\"DVC_IP\":\"").append(CROSUtils.inet_btoa(ip)).append("\"")
                .append(",\"SRC\":\"").append(CROSUtils.inet_btoa(t.srcadd)).append("\"")
                .append(",\"DEST\":\"").append(CROSUtils.inet_btoa(t.dstadd)).append("\"")
                .append(",\"PKTS\":").append(t.packets)
                .append(",\"BYTES\":").append(t.bytes)
                .append(",\"DST_PORT\":").append(t.port)
                .append(",\"PROTOCOL\":\"").append(CROSUtils.getProtocolName(t.proto)).append("\"")
                .append(",\"APP\":\"").append(customerData.getApplicationName(t.proto * 65536 + t.port)).append("\"")
                .append(",\"SRC_MAC\":\"").append(CROSUtils.longToMac(t.macsrc)).append("\"")
                .append(",\"DST_MAC\":\"").append(CROSUtils.longToMac(t.macdst)).append("\"")
                .append(",\"DURATION_SUM\":").append(t.duration)
                .append(",\"PERIOD\":").append(CCustomerData.ros_2.syslogExpireDuration)
                .append(",\"RESPONSE_SUM\":").append(t.response)
                .append(",\"RESPONSE_COUNT\":").append(t.responseCount)
                .append(",\"FLOW_COUNT\":").append(t.flows)
                .append(",\"USER\":\"").append(t.user).append("\"")
                .append(",\"DOMAIN\":\"").append(t.domain).append("\"")
                .append(",\"TGSRC\":\"").append(t.tgsrc).append("\"")
                .append(",\"TGDST\":\"").append(t.tgdest).append("\"")
                .append(",\"FWEVENT\":\"").append(t.fwevent).append("\"")
                .append(",\"FWEXT\":\"").append(t.fwext).append("\"")
                .append(",\"FLAGS\":").append(t.flags)
                .append(",\"TOS\":").append(t.tos)
                .append("}");

        ROS.syslogForensicsServer.myvector.addLimited(sbf.toString());
        sbf.setLength(0);
    }

    public void sendSyslogRecordText(CFLowCacheSplunk t) {
        // The same fields as the JSON form, written as a syslog line that starts with the
        // aggregate's start time and ends with a newline.
        sbf.append(getDateSyslog(t.startTime))
                .append(" DVC_IP=").append(CROSUtils.inet_btoa(ip))
                .append(" SRC=").append(CROSUtils.inet_btoa(t.srcadd))
                .append(" DEST=").append(CROSUtils.inet_btoa(t.dstadd))
                .append(" PKTS=").append(t.packets)
                .append(" BYTES=").append(t.bytes)
                .append(" DST_PORT=").append(t.port)
                .append(" PROTOCOL=").append(CROSUtils.getProtocolName(t.proto))
                .append(" APP=\"").append(customerData.getApplicationName(t.proto * 65536 + t.port)).append("\"")
                .append(" SRC_MAC=").append(CROSUtils.longToMac(t.macsrc))
                .append(" DST_MAC=").append(CROSUtils.longToMac(t.macdst))
                .append(" DURATION_SUM=").append(t.duration)
                .append(" PERIOD=").append(CCustomerData.ros_2.syslogExpireDuration)
                .append(" RESPONSE_SUM=").append(t.response)
                .append(" RESPONSE_COUNT=").append(t.responseCount)
                .append(" FLOW_COUNT=").append(t.flows)
                .append(" USER=\"").append(t.user)
                .append("\" DOMAIN=\"").append(t.domain)
                .append("\" TGSRC=\"").append(t.tgsrc)
                .append("\" TGDST=\"").append(t.tgdest)
                .append("\" FWEVENT=\"").append(t.fwevent)
                .append("\" FWEXT=\"").append(t.fwext)
                .append("\" FLAGS=").append(t.flags)
                .append(" TOS=").append(t.tos)
                .append("\n");

        ROS.syslogForensicsServer.myvector.addLimited(sbf.toString());
        sbf.setLength(0);
    }

    public void sendSplunkFlowCache(ConcurrentHashMap<CFLowCacheSplunk, CFLowCacheSplunk> h, long time) {
        // The local acount here hides the field of the same name, so only this sweep's flow total
        // goes into splunkExpiredCount.
        splunkExpiredEntries = h.size();
        splunkExpiredCount = 0;
        long acount = 0;
        do {
            // The syslog server's doJSON flag picks the output format. Otherwise both branches do
            // the same thing: send and remove every aggregate that started before the cut-off,
            // counting records and flows.
            if (ROS.syslogForensicsServer.doJSON) {
                Iterator<Entry<CFLowCacheSplunk, CFLowCacheSplunk>> it = h.entrySet().iterator();
                while (it.hasNext()) {
                    Entry<CFLowCacheSplunk, CFLowCacheSplunk> entry = it.next();
                    t = entry.getValue();
                    if (t.startTime < time) {
                        acount += t.flows;
                        this.syslogForensicsSent++;
                        this.syslogForensicsFlows += t.flows;
                        sendSyslogRecordJSON(t);
                        it.remove();
                    }
                }
            } else {
                Iterator<Entry<CFLowCacheSplunk, CFLowCacheSplunk>> it = h.entrySet().iterator();
                while (it.hasNext()) {
                    Entry<CFLowCacheSplunk, CFLowCacheSplunk> entry = it.next();
                    t = entry.getValue();
                    if (t.startTime < time) {
                        acount += t.flows;
                        this.syslogForensicsSent++;
                        this.syslogForensicsFlows += t.flows;
                        sendSyslogRecordText(t);
                        it.remove();
                    }
                }

            }
            // While the live cache is still above splunkCacheSize, the cut-off moves 30 seconds
            // later and the sweep repeats. For example, now − 300,000 becomes now − 270,000. The
            // loop tests thisCompositeFlowCacheSplunk whichever map was passed in.
            time += 30000;
        } while (thisCompositeFlowCacheSplunk.size() > splunkCacheSize);
        splunkExpiredCount = acount;
    }
    public long lastSplunkExpire = System.currentTimeMillis();
    public long lastPTCExpire = System.currentTimeMillis();
    public long lastZeroMQExpire = System.currentTimeMillis();
    CCompositeFlowRecordPTC tmpcomposite;
    CCompositeFlowRecordZeroMQ tmpcompositeZMQ;
    CFLowCacheSplunk flowCahceSplunk;
    CFLowCacheSplunk flowCahceSplunkTemp;

    public long getZEROMQForensicsSent() {
        return ZEROMQForensicsSent;
    }

    public long getZEROMQExpireWindow() {
        return ZEROMQExpireWindow;
    }

    public long getZEROMQExpiredEntries() {
        return ZEROMQExpiredEntries;
    }

    public long getZEROMQExpiredCount() {
        return ZEROMQExpiredCount;
    }

    public long getLastPTCExpire() {
        return lastPTCExpire;
    }

    public long getSplunkExpireWindow() {
        return splunkExpireWindow;
    }
    public long splunkExpireWindow = 0;
    public long splunkExpiredEntries = 0;
    public long splunkExpiredCount = 0;

    public long getSplunkExpiredEntries() {
        return splunkExpiredEntries;
    }
        HashSet<String> Alerted = new HashSet<>();

    public long getSplunkExpiredCount() {
        return splunkExpiredCount;
    }

    public int getSplunkReduction() {
        // Returns 100 − sent × 100 / flows. For example, 250 records for 1000 flows give 75, and
        // no data gives 0.
        if (syslogForensicsFlows == 0 || syslogForensicsSent == 0) {
            return 0;
        }
        return 100 - (int) ((100 * syslogForensicsSent) / syslogForensicsFlows);
    }

    public long getSyslogForensicsFlows() {
        return syslogForensicsFlows;
    }
    public long syslogForensicsSent = 0;
    public long syslogForensicsFlows = 0;
    public long PTCForensicsSent = 0;
    public long ZEROMQForensicsSent = 0;
    public long splunkCacheSize = 10000;
    public long splunkExpireDuration = 5 * 60 * 1000;    // export duration of bundles in milliseconds.
    public long PTCExpireWindow = 0;
    public long PTCExpiredEntries = 0;
    public long PTCExpiredCount = 0;
    public int PTCReduction = 0;
    public long ZEROMQExpireWindow = 0;
    public long ZEROMQExpiredEntries = 0;
    public long ZEROMQExpiredCount = 0;
    public int ZEROMQReduction = 0;
    long statstimernow3;
    long statstimernow4;

    public int getPTCReduction() {
        return PTCReduction;
    }

    public long getPTCCacheSize() {
        return CCustomerData.ros_2.PTCCacheSize;
    }

    public long getPTCExpireDuration() {
        return CCustomerData.ros_2.PTCExpireDuration;
    }

    public long getPTCExpireWindow() {
        return PTCExpireWindow;
    }

    public long getPTCExpiredEntries() {
        return PTCExpiredEntries;
    }

    public long getPTCExpiredCount() {
        return PTCExpiredCount;
    }
    public long maxZMQCacheSize = 0;

    public long getMaxZMQCacheSize() {
        return maxZMQCacheSize;

    }
    String thisTable = "netflow";
    long thisnow;
    CDefinedServerMatcher servermatcher = new CDefinedServerMatcher();

    public long getLastZeroMQExpire() {
        return lastZeroMQExpire;
    }
//Method for finding a defined server
    public int findDefinedServer(CFlowRecord flowRecord) {
        // The matcher is reset once and then collects matches across every defined server. An
        // IP-and-port match returns at once with its appid and position. After the loop, an
        // IP-only match beats a port-only one. 0 means no defined server matched and appid is left
        // alone.
        servermatcher.reset();
        for (int i = 0; i < customerData.definedServers.size(); i++) {
            customerData.definedServers.elementAt(i).match(flowRecord, servermatcher);
            if (servermatcher.serverIPPort != null) {
                flowRecord.appid = servermatcher.serverIPPort.appid;
                return servermatcher.serverIPPortPos;
            }

        }
        if (servermatcher.serverIP != null) {
            flowRecord.appid = servermatcher.serverIP.appid;
            return servermatcher.serverIPPos;
        }

        if (servermatcher.serverPort != null) {
            flowRecord.appid = servermatcher.serverPort.appid;
            return servermatcher.serverPortPos;
        }

        return 0;
    }

    BigInteger test = CROSUtils.inet_atob("1.1.1.1");

    boolean testMatch(CFlowRecord flowRecord) {
        return (flowRecord.srcadd.equals(test) || flowRecord.dstadd.equals(test))
               && (flowRecord.srcport == 443 || flowRecord.dstport == 443)
               && (flowRecord.proto == 17);
    }

    void findServer(CFlowRecord flowRecord) {
        statstimernow4 = System.nanoTime();
        // Defined servers are tried first. Then a port known as a standard application marks that
        // side, with the source port checked first. Then equal ports pick the lower or equal
        // address as server. Otherwise the lower port wins: source port 40000 and destination port
        // 8081 give server 2.
        flowRecord.server = findDefinedServer(flowRecord);
        if (flowRecord.server == 0) {
            if (customerData.standardApplications.applicationNames.containsKey(flowRecord.srcport)) {
                flowRecord.server = 1;
            } else if (customerData.standardApplications.applicationNames.containsKey(flowRecord.dstport)) {
                flowRecord.server = 2;
            }
            if (flowRecord.server == 0) {
                if (flowRecord.srcport == flowRecord.dstport) {
                    // compareTo returns -1, 0 or 1, so "< 1" also makes the source the server when
                    // both addresses are equal.
                    if (flowRecord.srcadd.compareTo(flowRecord.dstadd) < 1) {
                        flowRecord.server = 1;
                    } else {
                        flowRecord.server = 2;
                    }
                } else if (flowRecord.srcport < flowRecord.dstport) {
                    flowRecord.server = 1;
                } else {
                    flowRecord.server = 2;
                }
            }
        }
        statstimernow3 = System.nanoTime();

        statstimerServerDiscovery += (statstimernow3 - statstimernow4);

    }

    public void store(CFlowRecord flowRecord) {

        // With an expired licence nothing is counted, cached, stored or summarised for the flow.
        if (ROS.licenseExpired()) {
            return;
        }

        thisnow = System.currentTimeMillis();
        statstimernow3 = System.nanoTime();
        //spaceSavers
        spaceSaverSourceIP.offer(flowRecord.srcadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
        spaceSaverDstIP.offer(flowRecord.dstadd, flowRecord.bytes, flowRecord.packets, flowRecord.now);
        spaceSaverAppID.offer(BigInteger.valueOf(flowRecord.appid), flowRecord.bytes, flowRecord.packets, flowRecord.now);
        // The pair key puts customerid in the high 32 bits and engineid in the low 32. The mask
        // stops sign extension, so customerid 2 with engineid -1 gives 12,884,901,887.
        spaceSaverTGPairs.offer(BigInteger.valueOf((((long) flowRecord.customerid) << 32) | (flowRecord.engineid & 0xffffffffL)), flowRecord.bytes, flowRecord.packets, flowRecord.now);

        // Creates, and saves, interface objects for any inif or outif not yet known, then updates
        // each side's summaries.
        updateInterfaceSavers(flowRecord);
        statstimernow4 = System.nanoTime();

        statstimerSpaceSaver += (statstimernow4 - statstimernow3);

        statstimernow3 = System.nanoTime();
        if (ROS.syslogForensicsServer != null) {
            try {
                // The expiry check runs only on every 100th flowCount value and only when the
                // cache holds something. It fires when splunkExpireDuration has passed since the
                // last expiry or the cache is above splunkCacheSize.
                if (flowCount % 100 == 0 && thisCompositeFlowCacheSplunk.isEmpty() == false) {
                    if ((flowRecord.now - lastSplunkExpire > splunkExpireDuration) || (thisCompositeFlowCacheSplunk.size() > splunkCacheSize)) {
                        this.splunkExpireWindow = flowRecord.now - lastSplunkExpire;
                        sendSplunkFlowCache(thisCompositeFlowCacheSplunk, flowRecord.now - splunkExpireDuration);
                        lastSplunkExpire = flowRecord.now;
                        // After a sweep, oldCompositeFlowCacheSplunk points to the same map as the
                        // live cache.
                        oldCompositeFlowCacheSplunk = thisCompositeFlowCacheSplunk;
                    }
                }

                flowCahceSplunk = new CFLowCacheSplunk(flowRecord);
                if (!thisCompositeFlowCacheSplunk.containsKey(flowCahceSplunk)) {
                    thisCompositeFlowCacheSplunk.put(flowCahceSplunk, flowCahceSplunk);
                    flowCahceSplunk.update(flowRecord.bytes, flowRecord.packets, flowRecord.duration, flowRecord.spare);
                } else {
                    flowCahceSplunkTemp = thisCompositeFlowCacheSplunk.get(flowCahceSplunk);
                    // A flow that starts before the cached aggregate's end time is merged into it.
                    // Otherwise the old aggregate is sent at once and a new one takes its place.
                    if (flowCahceSplunkTemp.endTime > flowRecord.starttime) {
                        flowCahceSplunkTemp.update(flowRecord.bytes, flowRecord.packets, flowRecord.duration, flowRecord.spare);
                    } else {
                        this.syslogForensicsSent++;
                        this.syslogForensicsFlows += flowCahceSplunkTemp.flows;

                        if (ROS.syslogForensicsServer.doJSON) {
                            sendSyslogRecordJSON(flowCahceSplunkTemp);
                        } else {
                            sendSyslogRecordText(flowCahceSplunkTemp);
                        }
                        thisCompositeFlowCacheSplunk.remove(flowCahceSplunkTemp);
                        thisCompositeFlowCacheSplunk.put(flowCahceSplunk, flowCahceSplunk);
                        flowCahceSplunk.update(flowRecord.bytes, flowRecord.packets, flowRecord.duration, flowRecord.spare);
                    }
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }

        statstimernow4 = System.nanoTime();
        statstimerServerSyslog += (statstimernow4 - statstimernow3);

        if (CCustomerData.ros_2.zeromqEndpoint != null) {
            tmpcompositeZMQ = new CCompositeFlowRecordZeroMQ(flowRecord);
            // Flows that match an existing aggregate update it. The first flow creates one and
            // updates it. Update failures are logged so the flow still goes on to the later
            // outputs.
            if (!thisCompositeFlowCacheZeroMQ.containsKey(tmpcompositeZMQ)) {
                thisCompositeFlowCacheZeroMQ.put(tmpcompositeZMQ, tmpcompositeZMQ);
                try {
                    tmpcompositeZMQ.update(flowRecord);
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                }

            } else {
                tmpcompositeZMQ = thisCompositeFlowCacheZeroMQ.get(tmpcompositeZMQ);
                try {
                    tmpcompositeZMQ.update(flowRecord);
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                }
            }

            // ZeroMQ expiry runs when more than 10 seconds have passed since the last one or the
            // cache is above ZEROMQCacheSize. maxZMQCacheSize keeps the largest size seen at those
            // moments.
            if (((thisnow - lastZeroMQExpire) > 10000l) || (thisCompositeFlowCacheZeroMQ.size() > CCustomerData.ros_2.ZEROMQCacheSize)) {

                if (maxZMQCacheSize < thisCompositeFlowCacheZeroMQ.size()) {
                    maxZMQCacheSize = thisCompositeFlowCacheZeroMQ.size();
                }
                this.ZEROMQExpireWindow = thisnow - lastZeroMQExpire;

                try {
                    sendZEROMQFlowCache(thisCompositeFlowCacheZeroMQ, thisnow, ROS.ZEROMQExpireDuration, (thisnow - lastZeroMQExpire) > 10000l ? 1 : 2);
                } catch (Exception e) {
                    log.warn(e, e.fillInStackTrace());
                }

                lastZeroMQExpire = thisnow;

            }
        }

        statstimernow3 = System.nanoTime();
        statstimerServerZeroMQ += (statstimernow3 - statstimernow4);

        statstimernow4 = System.nanoTime();

        if (ROS.KAFKA_CONFIGURED && ROS.KAFKA_RAWFLOW) {
            try {
                // Kafka raw-flow aggregates are flushed when PTCExpireDuration has passed since
                // the last flush or the cache is over PTCCacheSize. The cut-off comes from
                // CROSUtils.getModTime of the flow time and that duration.
                if (thisCompositeFlowCachePTC.size() > 0 && ((flowRecord.now - lastPTCExpire > CCustomerData.ros_2.PTCExpireDuration) || (thisCompositeFlowCachePTC.size() > CCustomerData.ros_2.PTCCacheSize))) {
                    this.PTCExpireWindow = flowRecord.now - lastPTCExpire;
                    sendPTCFlowCache(thisCompositeFlowCachePTC, CROSUtils.getModTime(flowRecord.now, CCustomerData.ros_2.PTCExpireDuration));
                    lastPTCExpire = flowRecord.now;
                }

                tmpcomposite = new CCompositeFlowRecordPTC(flowRecord);
                if (!thisCompositeFlowCachePTC.containsKey(tmpcomposite)) {
                    thisCompositeFlowCachePTC.put(tmpcomposite, tmpcomposite);
                    tmpcomposite.update(flowRecord);
                } else {
                    tmpcomposite = thisCompositeFlowCachePTC.get(tmpcomposite);
                    tmpcomposite.update(flowRecord);
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
        statstimernow3 = System.nanoTime();
        statstimerServerKafka += (statstimernow3 - statstimernow4);

        // The 0x100 egress bit is added after the caches above have been fed, so only the context
        // dispatch, the forensics row and the summaries see it.
        if (flowRecord.egress) {
            flowRecord.tos |= 0x100;
        }

        if (ROS.GIGACONTEXT_CONFIGURED && CCustomerData.ros_2.zeromqEndpoint != null) {
            CCustomerData.ros_2.gigaContextManager.dispatch(flowRecord);
        }
        // Rows are written unless storeForensics is below 0. disableForensics sets it to -2.
        if (storeForensics > -1) {
            StringBuilder forStorage = new StringBuilder(1500);

            forStorage.setLength(0);

            forStorage.append(flowRecord.customerid).append("\t");
            forStorage.append(this.ip).append("\t");
            forStorage.append(flowRecord.engineid).append("\t");
            forStorage.append(flowRecord.srcadd).append("\t");
            forStorage.append(flowRecord.dstadd).append("\t");
            forStorage.append(flowRecord.nexthop).append("\t");
            forStorage.append(flowRecord.inif).append("\t");
            forStorage.append(flowRecord.outif).append("\t");
            forStorage.append(flowRecord.packets).append("\t");
            forStorage.append(flowRecord.bytes).append("\t");
            forStorage.append(flowRecord.starttime).append("\t");
            forStorage.append(flowRecord.duration).append("\t");
            forStorage.append(flowRecord.srcport).append("\t");
            forStorage.append(flowRecord.dstport).append("\t");
            forStorage.append(flowRecord.flags).append("\t");
            forStorage.append(flowRecord.proto).append("\t");
            forStorage.append(flowRecord.tos).append("\t");
            forStorage.append(flowRecord.appid).append("\t");
            forStorage.append(flowRecord.srcas).append("\t");
            forStorage.append(flowRecord.dstas).append("\t");
            forStorage.append(flowRecord.user).append("\t");
            forStorage.append(flowRecord.domain).append("\t");
            forStorage.append(flowRecord.macsrc).append("\t");
            forStorage.append(flowRecord.macdst).append("\t");
            forStorage.append(flowRecord.posture).append("\t");
            forStorage.append(flowRecord.spare).append("\t");
            forStorage.append(flowRecord.url).append("\t");
            forStorage.append(flowRecord.fwextcode).append("\t");
            forStorage.append(flowRecord.fwevent).append("\t");
            forStorage.append(flowRecord.meta.toString()).append("\t");
            forStorage.append(flowRecord.sessionid);

            // Slot 7 of the extra forensics values is set to whether the destination is the server
            // side. Then every slot is appended in order, followed by nattype.
            flowRecord.newForensicsObject[7].value = (flowRecord.server == 2);
            for (int i = 0; i < flowRecord.newForensicsObject.length; i++) {
                forStorage.append("\t").append(flowRecord.newForensicsObject[i].getValue());
            }

            forStorage.append("\t").append(flowRecord.nattype);

            forStorage.append("\n");

            if (ROS.isPostgres) {
                // On Postgres the row goes to a per-version, per-device, per-window table. For
                // example, version 9, device 12, window 3,600,000 and starttime 7,250,000 give
                // netflowrt_0_9_12_7200000_3600000.
                thisTable = "netflowrt_0_" + flowRecord.version + "_" + uniquedeviceid + "_" + (flowRecord.starttime - (flowRecord.starttime % getDeviceForensicsWindow())) + "_" + getDeviceForensicsWindow();
            }
            if (!CCustomerData.ros_2.databaseManager.getSavedTable(thisTable, null, false, getDeviceForensicsWindow()).myvector.addLimited(forStorage.toString().getBytes(StandardCharsets.UTF_8))) {
                // A full table vector refuses the row, which is then counted as dropped for both
                // the device and the process.
                dbdrops++;
                ROS.dbdrops++;
                // Each dropping table name logs and alerts once, and only after the first 120
                // seconds since startup. doHourly clears Alerted, so the alert can repeat in the
                // next hour.
                if ((System.currentTimeMillis() - ROS.startTime) > 120000 && !Alerted.contains("netflowrt_0_" + flowRecord.version + "_" + uniquedeviceid + "_" + (flowRecord.starttime - (flowRecord.starttime % getDeviceForensicsWindow())) + "_" + getDeviceForensicsWindow())) {
                    Alerted.add("netflowrt_0_" + flowRecord.version + "_" + uniquedeviceid + "_" + (flowRecord.starttime - (flowRecord.starttime % getDeviceForensicsWindow())) + "_" + getDeviceForensicsWindow());
                    log.warn("Dropping netflowrt_0_" + flowRecord.version + "_" + uniquedeviceid + "_" + (flowRecord.starttime - (flowRecord.starttime % getDeviceForensicsWindow())) + "_" + getDeviceForensicsWindow());
                    ROS.customerData.systemAlert("Dropping flows on table netflowrt_0_" + flowRecord.version + "_" + uniquedeviceid + "_" + (flowRecord.starttime - (flowRecord.starttime % getDeviceForensicsWindow())) + "_" + getDeviceForensicsWindow());
                }
            }

            if (ROS.KINETICA_CONFIGURED) {
                // Addresses longer than 32 bits become "0" in the first three address columns,
                // while the full text forms are added at the end. Rows are split across four
                // Kinetica queues by uniquedeviceid % 4.
                Object[] o = new Object[]{flowRecord.customerid, CROSUtils.inet_atoi(CROSUtils.inet_btoa(ip)), CROSUtils.inet_btoa(ip), flowRecord.engineid, flowRecord.srcadd.bitLength() < 33 ? CROSUtils.inet_btoa(flowRecord.srcadd) : "0", flowRecord.dstadd.bitLength() < 33 ? CROSUtils.inet_btoa(flowRecord.dstadd) : "0", flowRecord.nexthop.bitLength() < 33 ? CROSUtils.inet_btoa(flowRecord.nexthop) : "0", flowRecord.inif, flowRecord.outif, flowRecord.packets, flowRecord.bytes, flowRecord.starttime, flowRecord.duration, flowRecord.srcport, flowRecord.dstport, flowRecord.flags, flowRecord.proto, flowRecord.tos, flowRecord.appid, flowRecord.srcas, flowRecord.dstas, flowRecord.user, flowRecord.domain, flowRecord.macsrc, flowRecord.macdst, flowRecord.posture, flowRecord.spare, flowRecord.url, flowRecord.fwextcode, flowRecord.fwevent, flowRecord.meta.toString(),
                    CROSUtils.inet_btoa(flowRecord.srcadd), CROSUtils.inet_btoa(flowRecord.dstadd), CROSUtils.inet_btoa(flowRecord.nexthop)};
                CKineticaTarget.addFlows(uniquedeviceid % 4, o);
            }

        }
        statstimernow4 = System.nanoTime();
        statstimerStore += (statstimernow4 - statstimernow3);

        // Records with nattype 2 skip the DSCP and interface summaries.
        if (flowRecord.nattype != 2) {
            updateSummaries(flowRecord.now, flowRecord.starttime - (flowRecord.starttime % 60000), flowRecord);
        }
        statstimernow3 = System.nanoTime();
        statstimerSummary += (statstimernow3 - statstimernow4);
    }

    public ConcurrentHashMap<CCompositeFlowRecordZeroMQ, CCompositeFlowRecordZeroMQ> getThisCompositeFlowCacheZeroMQ() {
        return thisCompositeFlowCacheZeroMQ;
    }

    public ConcurrentHashMap<CCompositeFlowRecordPTC, CCompositeFlowRecordPTC> getThisCompositeFlowCachePTC() {
        return thisCompositeFlowCachePTC;
    }

    public ConcurrentHashMap<CFLowCacheSplunk, CFLowCacheSplunk> getThisCompositeFlowCacheSplunk() {
        return thisCompositeFlowCacheSplunk;
    }

    public long getSplunkExpireDuration() {
        return splunkExpireDuration;
    }

    public long getSplunkCacheSize() {
        return splunkCacheSize;
    }

    /**
     * DSCP totals for the current minute, keyed by interfaces and TOS as built in updateSummaries.
     */
    HashMap<Long, CDSCPSummary> dscpsummary = new HashMap<>(2, (float) 0.9);
    HashMap<Integer, HashMap<Long, CInterfaceSummary>> interfacesForSumamries = new HashMap<>(2, (float) 0.9);
    long toooldcounter = 0;
    /**
     * The minute last saved by saveDSCP, starting from the minute the device was created in.
     */
    long lastDSCPsummary = CROSUtils.getModTime(System.currentTimeMillis(), 60000l);
    CDSCPSummary dscpsummarytemp;
    long dscpkey;
    CInterfaceSummary thissummaryin;

    HashMap<Long, CInterfaceSummary> inInterfaces;
    CInterfaceSummary thissummaryout;

    HashMap<Long, CInterfaceSummary> outInterfaces;

    private void saveDSCP(long thisflowsminute) {
        // Summaries with no flows since the last save are dropped. The rest are queued as inserts,
        // into a table with a ROS.summaryReportPeriod suffix on Postgres, and cleared to start the
        // new minute.
        for (Iterator<CDSCPSummary> it = dscpsummary.values().iterator(); it.hasNext();) {
            CDSCPSummary val = it.next();
            if (val.flows == 0) {
                it.remove();
            } else {
                CCustomerData.ros_2.databaseManager.preparedRunner.addPrepared("insert into summarydscp" + (ROS.isPostgres ? "_" + CROSUtils.getModTime(val.time, ROS.summaryReportPeriod) : "") + " values(?,?,?,?,?,?,?,?) ", new Object[]{ip, val.time, val.inif, val.outif, val.tos, val.bytes, val.pkts, val.flows});
                val.clear(thisflowsminute);
            }
        }
        lastDSCPsummary = thisflowsminute;

    }

    private void updateSummaries(long now, long thisflowsminute, CFlowRecord flowRecord) {

        // The key packs inif above bit 32, outif above bit 16 and TOS in the low bits. For
        // example, inif 3, outif 5 and TOS 0x20 give 12,885,229,600.
        dscpkey = (long) flowRecord.inif << 32;
        dscpkey |= (long) (flowRecord.outif << 16);
        dscpkey |= (long) flowRecord.tos;

        // The first flow of a newer minute saves all DSCP totals before this flow is added.
        if (thisflowsminute > this.lastDSCPsummary) {
            saveDSCP(thisflowsminute);
        }

        if (!dscpsummary.containsKey(dscpkey)) {
            dscpsummarytemp = new CDSCPSummary(flowRecord, thisflowsminute);
            dscpsummary.put(dscpkey, dscpsummarytemp);
        } else {
            dscpsummarytemp = dscpsummary.get(dscpkey);
            dscpsummarytemp.update(flowRecord);
        }
        // Flows whose minute is older than flowGracePeriod still count in the DSCP totals above
        // but are left out of the interface summaries, with every 1000th such flow logged.
        if (thisflowsminute < (now - ROS.flowGracePeriod)) {
            if (toooldcounter % 1000 == 0) {
                log.debug("Too old " + toIP() + " " + thisflowsminute + " " + now + " " + CROSUtils.getDateLong(thisflowsminute));
            }
            toooldcounter++;
            return;
        }

        // A minute later than now is pulled back to now's minute.
        if (thisflowsminute > now) {
            thisflowsminute = CROSUtils.getModTime(now, 60 * 1000);
        }

        // Each interface keeps its own minute buckets. A new bucket triggers saveOldSummaries on
        // that interface's map, so old minutes are written only when a later minute begins.
        if (!interfacesForSumamries.containsKey(flowRecord.inif)) {
            inInterfaces = new HashMap<>(2, (float) 0.9);
            interfacesForSumamries.put(flowRecord.inif, inInterfaces);
        } else {
            inInterfaces = interfacesForSumamries.get(flowRecord.inif);
        }

        if (!inInterfaces.containsKey(thisflowsminute)) {
            thissummaryin = new CInterfaceSummary(this, flowRecord.inif, thisflowsminute);
            inInterfaces.put(thisflowsminute, thissummaryin);

            saveOldSummaries(inInterfaces, thisflowsminute);

        } else {
            thissummaryin = inInterfaces.get(thisflowsminute);
        }

        thissummaryin.updateIn(flowRecord);

        if (!interfacesForSumamries.containsKey(flowRecord.outif)) {
            outInterfaces = new HashMap<>(2, (float) 0.9);
            interfacesForSumamries.put(flowRecord.outif, outInterfaces);
        } else {
            outInterfaces = interfacesForSumamries.get(flowRecord.outif);
        }

        if (!outInterfaces.containsKey(thisflowsminute)) {
            thissummaryout = new CInterfaceSummary(this, flowRecord.outif, thisflowsminute);
            outInterfaces.put(thisflowsminute, thissummaryout);
            saveOldSummaries(outInterfaces, thisflowsminute);
        } else {
            thissummaryout = outInterfaces.get(thisflowsminute);
        }

        thissummaryout.updateOut(flowRecord.packets, flowRecord.bytes);

        return;

    }

    /**
     * Called when a minute bucket is created: saves and drops every bucket flowGracePeriod or more
     * older.
     */
    private static void saveOldSummaries(HashMap<Long, CInterfaceSummary> summaries, long thisflowsminute) {
        // For example, with flowGracePeriod 300,000 and a new minute at 1,200,000, every bucket
        // keyed 900,000 or earlier is saved.
        for (Iterator<Entry<Long, CInterfaceSummary>> it = summaries.entrySet().iterator(); it.hasNext();) {
            Entry<Long, CInterfaceSummary> oldentry = it.next();
            if (oldentry.getKey() <= thisflowsminute - ROS.flowGracePeriod) {
                CInterfaceSummary oldsummary = oldentry.getValue();
                it.remove();
                oldsummary.save(CCustomerData.ros_2.databaseManager);
            }
        }
    }

    public HashMap<Integer, CInterfaceSummary> getInterfaceSummaries() {
        return interfaceSummaries;
    }

    public int getAppID(CFlowRecord flowRecord) {
        // The first defined application whose profile matches wins, in list order. If none
        // matches, customerData.getAppID decides.
        for (CDefinedApplication p : customerData.definedApplications) {
            if (p.profile.match(flowRecord)) {
                return p.id;
            }
        }
        return customerData.getAppID(this, flowRecord);
    }

    public CDevice addNetflowVersion(int version, long now) {
        // Makes sure forensics tables exist for the current window and the next one. With a window
        // of 3,600,000 and now 7,250,000, the first call creates windows 7,200,000 and 10,800,000.
        // Later calls do nothing until now passes 10,800,000, when 14,400,000 is created.
        long t = now - (now % getDeviceForensicsWindow());

        if (!netflowVersion.containsKey(version)) {
            netflowVersion.put(version, (long) 0);
            log.debug("addNetflowVersion:" + version + " " + now + " netflow_0_" + version + "_" + this.uniquedeviceid + "_" + t + "_" + getDeviceForensicsWindow() + " " + this);
            CCustomerData.ros_2.databaseManager.createTimedForensics(t, getDeviceForensicsWindow(), customerData.customerid, uniquedeviceid, ip, version);
            netflowVersion.put(version, t);
        }

        if ((netflowVersion.get(version) != t + getDeviceForensicsWindow())) {
            log.debug("addNetflowVersion:" + version + " " + now + " " + this);
            CCustomerData.ros_2.databaseManager.createTimedForensics(t + getDeviceForensicsWindow(), getDeviceForensicsWindow(), customerData.customerid, uniquedeviceid, ip, version);
            netflowVersion.put(version, t + getDeviceForensicsWindow());
        }

        return this;
    }

    public String toIP() {
        return CROSUtils.inet_btoa(ip);
    }

    void save() {
        // Inserts a devices row only if none exists for this address yet. An existing row is left
        // alone.
        if (CCustomerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from devices where device=?", new Object[]{ip}, 0) == 0) {
            CCustomerData.ros_2.databaseManager.executePrepared("insert into devices (customerid, uniquedeviceid, device, ip, device_state) values ("
                    + customerData.customerid + "," + uniquedeviceid + "," + ip
                    + ",'" + CROSUtils.inet_btoa(ip) + "','active')", null);
        }
    }

    public void loadInterfaces() {
        // Result columns are used by position. ifip, ifmask and fixedname are read but not passed
        // on, and admin and oper status start at -1. The loading flag stops each interface from
        // being saved again.
        Vector v = CCustomerData.ros_2.databaseManager.getVectorFromDBKW2("select ifindex,ifip,ifmask,name,alias,descr,fixedname,type,speedin,speedout,physaddress,manualspeed,manualalias,manualname,manualdesc,interfacealarmprofile from deviceinterfaces where customerid=" + customerData.customerid + " and device=" + ip);
        log.debug("Loading " + v.size() + " interfaces for " + this);
        for (int i = 0; i < v.size(); i++) {
            Object[] o = (Object[]) v.elementAt(i);
            addInterfaceFromDB(((Long) o[0]).intValue(), (String) o[5], (String) o[4], (String) o[3], ((Number) o[7]).intValue(), -1, -1, (Long) o[8], (Long) o[9], (Long) o[10], (Boolean) o[11], (Boolean) o[12], (Boolean) o[13], (Boolean) o[14], 0, ((Number) o[15]).intValue(), true);

        }
        log.debug("Loading " + v.size() + " interfaces done for " + this);
    }

    void addInterfaceFromDB(int tifIndex, String tifDescr, String tifAlias, String tifName, int tifType, int tifAdminStatus, int tifOperStatus, long tifSpeedIn, long tifSpeedOut, long tifPhysAddress, boolean manualspeed, boolean manualalias, boolean manualname, boolean manualdesc, long tifLastChange, int interfaceAlarmProfile, boolean loading) {
        // Puts in a new interface object even if one already exists for the index, then adds up
        // the change counts from each setter.
        CInterface inter = new CInterface(this, tifIndex);
        interfaces.put(tifIndex, inter);

        int changed = 0;

        changed = inter.setIfAlias(tifAlias, false);
        changed += inter.setIfName(tifName, false);
        changed += inter.setIfDescr(tifDescr, false);
        changed += inter.setIfType(tifType);
        changed += inter.setIfAdminStatus(tifAdminStatus);
        changed += inter.setIfOperStatus(tifOperStatus);
        changed += inter.setIfSpeedIn(tifSpeedIn, false);
        changed += inter.setIfSpeedOut(tifSpeedOut, false);
        changed += inter.setIfPhysAddress(tifPhysAddress);
        changed += inter.setIfManualSpeed(manualspeed);
        changed += inter.setIfManualAlias(manualalias);
        changed += inter.setIfManualName(manualname);
        changed += inter.setIfManualDesc(manualdesc);
        changed += inter.setInterfaceAlarmProfile(interfaceAlarmProfile);

        if (!loading && changed > 0) {
            inter.save(1);
        }

    }

    public void addInterfaceFromSNMP(int tifIndex, String tifDescr, String tifAlias, String tifName, int tifType, int tifAdminStatus, int tifOperStatus, long tifSpeedIn, long tifSpeedOut, long tifPhysAddress, long tifLastChange, boolean loading) {
        // Manual flags protect alias, name, description and speed from SNMP values. Only changes
        // in type, admin or oper status and physical address count toward saving with reason 2.
        CInterface inter = getInterface(tifIndex);

        int changed = 0;
        changed += inter.setIfType(tifType);

        if (!inter.manualalias) {
            inter.setIfAlias(tifAlias, true);
        }
        if (!inter.manualname) {
            inter.setIfName(tifName, true);
        }
        if (!inter.manualdesc) {
            inter.setIfDescr(tifDescr, true);
        }

        changed += inter.setIfAdminStatus(tifAdminStatus);
        changed += inter.setIfOperStatus(tifOperStatus);
        // Runs after both status values are set, so the event sees the new admin and oper state.
        inter.genEvent();

        if (!inter.manualspeed) {
            inter.setIfSpeedIn(tifSpeedIn, true);
            inter.setIfSpeedOut(tifSpeedOut, true);
        }
        changed += inter.setIfPhysAddress(tifPhysAddress);

        if (!loading && changed > 0) {
            inter.save(2);
        }

    }

    public String getIP() {
        return CROSUtils.inet_btoa(ip);
    }

    int getSNMPPort() {
        // The standard SNMP agent port, used for every device.
        return 161;
    }

    void setsysDescr(String sysDescr) {
        this.sysDescr = CROSUtils.cleanText(sysDescr);
    }

    void setsysName(String toString) {
        this.sysName = CROSUtils.cleanText(toString);
    }

    void getsysUpTime(long toLong) {
        this.sysUpTime = toLong;
    }

    public void setsysObjectid(String sysObjectid) {
        // A new sysOID can change which probe class setSNMPProbe picks.
        this.sysOID = sysObjectid;
        setSNMPProbe();

    }

    void setsysLocation(String toString) {
        this.sysLocation = CROSUtils.cleanText(toString);
    }
    /**
     * Set when polled data should reach the devices row. doSNMPSettings calls updateStats when it
     * is set or an hour has passed.
     */
    boolean saveStats = true;
    long statsLastSaved = 0;

    /**
     * Set by the collectionProfile setting. When null, getcollector falls back to a global
     * profile.
     */
    public JSONObject collector = null;
    public HashMap<String, Long> collectorLastSaved = new HashMap<>();

    public boolean doSNMP() {
        // The collections array holds CCollectionEntry objects directly, so each element is cast
        // rather than parsed. Any entry of type snmp turns SNMP on.
        JSONArray a = getcollector().getJSONArray("collections");
        for (int i = 0; i < a.length(); i++) {
            CCollectionEntry thisc = (CCollectionEntry) a.get(i);
            if (thisc.type.equals("snmp")) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCollection(String type, String name) {
        JSONArray a = getcollector().getJSONArray("collections");
        for (int i = 0; i < a.length(); i++) {
            CCollectionEntry thisc = (CCollectionEntry) a.get(i);
            if ((thisc.name.equals(name)) && (thisc.type.equals(type))) {
                return true;
            }
        }
        return false;
    }

    public JSONObject getcollector() {
        if (collector == null) {
            // With no profile of its own, a device that has sent flows and has fewer interfaces
            // than snmpinterfacelimit gets the default collector. Any other device gets the
            // collector without interface statistics.
            if (flowsSeen && interfaces.size() < CCustomerData.ros_2.snmpinterfacelimit) {
                return ROS.defaultCollector;
            } else {
                return ROS.noIfStats;
            }
        } else {
            return collector;
        }
    }

    long checkInterfacecollections(long now) {
        // Returns the milliseconds spent polling interface counters, state and errors.
        JSONArray a = getcollector().getJSONArray("collections");
        long start = System.currentTimeMillis();
        for (int i = 0; i < a.length(); i++) {
            CCollectionEntry thisc = (CCollectionEntry) a.get(i);
            if (thisc.type.equals("snmp")) {
                switch (thisc.calling) {
                    case "getIfOctets":
                        // A collection is due if it never ran or last ran more than pollperiod
                        // ago. For example, pollperiod 300,000, last run 1,000,000 and now
                        // 1,300,001 make it due. The time is stored before polling, so a failed
                        // poll waits a full period too.
                        if (!collectorLastSaved.containsKey(thisc.key) || collectorLastSaved.get(thisc.key) < now + -thisc.pollperiod) {
                            collectorLastSaved.put(thisc.key, now);
                            getIfOctets(now, thisc);
                        }
                        break;
                    case "getIfPackets":
                        if (!collectorLastSaved.containsKey(thisc.key) || collectorLastSaved.get(thisc.key) < now + -thisc.pollperiod) {
                            collectorLastSaved.put(thisc.key, now);
                            getIfPackets(now, thisc);
                        }
                        break;
                    case "getIfErrors":
                        if (!collectorLastSaved.containsKey(thisc.key) || collectorLastSaved.get(thisc.key) < now + -thisc.pollperiod) {
                            collectorLastSaved.put(thisc.key, now);
                            getIfErrors(now, thisc);
                        }
                        break;
                    case "getIfState":
                        if (!collectorLastSaved.containsKey(thisc.key) || collectorLastSaved.get(thisc.key) < now + -thisc.pollperiod) {
                            collectorLastSaved.put(thisc.key, now);
                            getIfState(now, thisc);
                            // Interface statistics are written only after the state poll, which
                            // runs after any counter polls that come before it in the list.
                            saveSNMPInterfaceStats(now);
                        }
                        break;

                    default:
                        break;
                }

            }
        }

        return (System.currentTimeMillis() - start);
    }

    public void doSNMPSettings(long now) {
        // A device with address 0 never polls SNMP.
        if (ip.equals(BigInteger.ZERO)) {
            return;
        }

        if (doSNMP()) {
            String deviceSnmpStatus = getSnmpStatus();
            boolean laststate = snmpOK;
            // The community search runs at most hourly, and only while SNMP is failing or no
            // community is stored.
            if ((!snmpOK || snmpCommunity == null || snmpCommunity.length() == 0) && lastSNMPCommunityFind < (now - (3600 * 1000))) { //every hour
                lastSNMPCommunityFind = now;
                log.debug("findCommunity doSNMPSettings:" + this);
                CSNMPUtils.findCommunity(this, customerData.getSNMPCommunities());
            }

            // The first pass after construction only records the state. Later passes compare it
            // with the state captured at the start of this pass and may raise an event.
            if (newd) {
                lastSnmpState = getSnmpStatus();
                newd = false;
            } else {
                checkDeviceStateAndGenEvent(lastSnmpState, deviceSnmpStatus);
                lastSnmpState = deviceSnmpStatus;
            }

            // A change in snmpOK, for example from a community search, forces the devices row to
            // be updated.
            if (laststate != snmpOK) {

                saveStats = true;
            }

            if (snmpOK) {
                CRunTimer timer = new CRunTimer("SNMP Response:" + getIP());
                JSONArray a = getcollector().getJSONArray("collections");
                long start = System.currentTimeMillis();
                for (int i = 0; i < a.length(); i++) {
                    // Called once per entry in the list. The stored timestamps keep a due
                    // interface collection from running twice within its poll period.
                    long ifcoll = checkInterfacecollections(now);
                    if (ifcoll > 0) {
                        timer.time("done :checkInterfacecollections:" + ifcoll);
                    }
                    CCollectionEntry thisc = (CCollectionEntry) a.get(i);
                    if (thisc.type.equals("snmp")) {
                        log.debug("Running collector  " + getIP() + " " + thisc.name + "  " + thisc.calling + "  " + thisc.config);

                        switch (thisc.calling) {
                            case "getSystemDetails":
                                if (!collectorLastSaved.containsKey(thisc.key) || collectorLastSaved.get(thisc.key) < now + -thisc.pollperiod) {
                                    collectorLastSaved.put(thisc.key, now);
                                    timer.time("before :getSystemDetails");
                                    log.warn("Calling getSystemDetails doSNMPSettings:");
                                    CSNMPUtils.getSystemDetails(this);
                                    timer.time("after :getSystemDetails");
                                    saveStats = true;
                                }
                                break;

                            case "getInterfaceDetails":
                                if (!collectorLastSaved.containsKey(thisc.key) || collectorLastSaved.get(thisc.key) < now + -thisc.pollperiod) {
                                    collectorLastSaved.put(thisc.key, now);

                                    timer.time("before :getInterfaceDetails");
                                    // The interface walk decides snmpOK, and the state event is
                                    // checked immediately, so an up or down change inside this
                                    // pass is reported.
                                    snmpOK = CSNMPUtils.getInterfaceDetails(this);
                                    checkDeviceStateAndGenEvent(lastSnmpState, this.getSnmpStatus());
                                    lastSnmpState = this.getSnmpStatus();
                                    timer.time("after :getInterfaceDetails");

                                }
                                break;
                            case "getInterfaceIPs":
                                if (!collectorLastSaved.containsKey(thisc.key) || collectorLastSaved.get(thisc.key) < now + -thisc.pollperiod) {
                                    collectorLastSaved.put(thisc.key, now);
                                    timer.time("before :getInterfaceIPs");
                                    CSNMPUtils.getInterfaceIPs(this);
                                    timer.time("after :getInterfaceIPs");
                                    saveStats = true;
                                }
                                break;
                            case "getIPNetToMedia":
                                if (!collectorLastSaved.containsKey(thisc.key) || collectorLastSaved.get(thisc.key) < now + -thisc.pollperiod) {
                                    collectorLastSaved.put(thisc.key, now);
                                    timer.time("before :getIPNetToMedia");
                                    CSNMPUtils.getIPNetToMedia(this, now);
                                    timer.time("after :getIPNetToMedia");
                                }
                                break;
                            case "getARP":
                                if (!collectorLastSaved.containsKey(thisc.key) || collectorLastSaved.get(thisc.key) < now + -thisc.pollperiod) {
                                    collectorLastSaved.put(thisc.key, now);
                                    timer.time("before :getARP");
                                    getARP(now);
                                    timer.time("after :getARP:" + arps.size());
                                    saveStats = true;
                                }
                                break;
                            case "getCompleteCAM":
                                if (!collectorLastSaved.containsKey(thisc.key) || collectorLastSaved.get(thisc.key) < now + -thisc.pollperiod) {
                                    collectorLastSaved.put(thisc.key, now);
                                    timer.time("before :getCompleteCAM");
                                    getCompleteCAM(now);
                                    timer.time("after :getCompleteCAM:");
                                }
                                break;
                            case "getVLANs":
                                if (!collectorLastSaved.containsKey(thisc.key) || collectorLastSaved.get(thisc.key) < now + -thisc.pollperiod) {
                                    collectorLastSaved.put(thisc.key, now);
                                    timer.time("before :getVLANs");
                                    getVLANs(now);
                                    timer.time("after :getVLANs:" + vlans.size());
                                }
                                break;
                            case "getLLDP":
                                if (!collectorLastSaved.containsKey(thisc.key) || collectorLastSaved.get(thisc.key) < now + -thisc.pollperiod) {
                                    collectorLastSaved.put(thisc.key, now);
                                    timer.time("before :getLLDP");
                                    CCustomerData.ros_2.lldpManager.getLLDP(this);
                                    timer.time("after :getLLDP:" + lldpEntries.size());
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                log.debug(timer.end("total:" + (System.currentTimeMillis() - start)));
            }

            // The devices row is updated when a collection asked for it or more than an hour has
            // passed since the last update.
            if (saveStats || (System.currentTimeMillis() - statsLastSaved) > 3600000) {
                updateStats();
                saveStats = false;
                statsLastSaved = System.currentTimeMillis();
            }

        }

    }
    private boolean newd = false;
    boolean upDeviceEvent;
    boolean downDeviceEvent;
    String lastSnmpState = SNMP_UNKNOWN;
    String eventname = "";

    void checkDeviceStateAndGenEvent(String prevState, String newState) {
        // Changes to or from not configured or unknown never raise events. Of the remaining
        // changes, only down to up (-600, severity 0) and up to down (-601, severity 100) do.
        if ((prevState.equals(SNMP_NOT_CONFIGURED) || prevState.equals(SNMP_UNKNOWN)) || (newState.equals(SNMP_NOT_CONFIGURED) || newState.equals(SNMP_UNKNOWN))) {
            return;
        }

        if (!prevState.equals(newState)) { //generate event

            upDeviceEvent = false;
            downDeviceEvent = false;
            int eventTypes = -1;
            upDeviceEvent = prevState.equals(SNMP_DOWN) && newState.equals(SNMP_UP);
            downDeviceEvent = prevState.equals(SNMP_UP) && newState.equals(SNMP_DOWN);
            boolean genEvent = upDeviceEvent || downDeviceEvent;
            if (!genEvent) {
                return;
            }
            int severity = 100;

            if (upDeviceEvent) {
                eventTypes = -600;
                severity = 0;
            } else if (downDeviceEvent) {
                eventTypes = -601;
            }

            log.debug("Generating Device Event " + eventTypes);

            JSONObject fd = new JSONObject();
            try {
                long now = System.currentTimeMillis();
                eventname = ROS.postureToString.getOrDefault(eventTypes, "Unknown posture" + eventTypes);

                fd.put("Eventer", getIP());
                fd.put("eventname", eventname);

                // Like the flow events but with event source type 8. The location string is
                // appended twice, once for the source columns and once for the destination
                // columns.
                customerData.addDNSToEventAndSubmit(now, ROS.triggertypesByName.get("Device State Change"), fd, "events"
                        + (ROS.isPostgres ? "_" + (now - (now % ROS.eventsWindow)) : "") + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)",
                        null, false, ROS.eventsWindow,
                        "0\t" + ip + "\t" + now + "\t" + eventTypes + "\t8\t" + CROSUtils.inet_btoa(ip) + "\t" + eventname + " " + CROSUtils.inet_btoa(ip) + "\t1\t",
                        "\t" + eventname + "\tDevice State Change\t100\t" + severity + "\t" + getIP() + CCustomerData.ros_2.getLocationString(ip) + CCustomerData.ros_2.getLocationString(ip) + "\n");

                log.debug(fd.toString());
            } catch (Exception e) {
                log.warn(e + " eventname:" + eventname, e.fillInStackTrace());
                if (fd != null) {
                    log.warn(e + " eventname:" + eventname + " " + fd);
                }
            }

            upDeviceEvent = false;
            downDeviceEvent = false;

        }
    }

    @Override
    public void run() {
        // queueWaitTime measures from queueWaitStart, which is set outside this class, to the
        // moment the poll starts. isRunning and lastPollDuration frame the doSNMPSettings call.
        isRunning = true;
        long now = System.currentTimeMillis();
        queueWaitTime = now - queueWaitStart;

        getcollector();

        doSNMPSettings(now);
        isRunning = false;
        lastPollDuration = System.currentTimeMillis() - now;
    }

    public long getLastPollDuration() {
        return lastPollDuration;
    }

    public String getLastPollDurationH() {
        return CROSUtils.getTimeDiff(lastPollDuration);
    }

    public String getLastPolledSNMPDetailsH() {
        return CROSUtils.getDate(collectorLastSaved.getOrDefault("", sampleRate));
    }
    public long lastFullRun = 0;

    public boolean poll(long now) {
        // Checks at most once every 30 seconds, and lastFullRun moves forward even when nothing is
        // due. Returns true when any collection in the profile is due.
        if (lastFullRun > (now - 30000)) {
            return false;
        }

        lastFullRun = now;

        JSONArray a = getcollector().getJSONArray("collections");
        for (int i = 0; i < a.length(); i++) {
            CCollectionEntry thisc = (CCollectionEntry) a.get(i);
            if (!collectorLastSaved.containsKey(thisc.key) || collectorLastSaved.get(thisc.key) < (now + -thisc.pollperiod)) {
                return true;
            }
        }

        return false;
    }

    public String getDeviceNameDisplay() {
        // With no name, it shows the resolved DNS name or the bare address. With a name, it shows
        // the name followed by the address in brackets.
        if (this.getName().length() == 0) {
            if (customerData.dnsCache.cache.containsKey(CROSUtils.inet_btoa(ip)) && customerData.dnsCache.cache.get(CROSUtils.inet_btoa(ip)).resolved) {
                return customerData.dnsCache.cache.get(CROSUtils.inet_btoa(ip)).name.replace(".domain.local", "");
            } else {
                return CROSUtils.inet_btoa(ip);
            }
        } else {
            return this.getName() + " (" + CROSUtils.inet_btoa(ip) + ")";
        }
    }

    public boolean hasMonitoredServer(String aserverip) {

        return monitoredServers.containsKey(CROSUtils.inet_atob(aserverip));
    }

    public CMonitoredServer getMonitoredServer(String aserverip) {
        return monitoredServers.get(CROSUtils.inet_atob(aserverip));
    }

    public int getInterfaceIndexByNames(String test) {
        for (CInterface it : interfaces.values()) {
            if (it.matchName(test)) {
                return it.ifindex;
            }
        }
        // A name that matches no interface falls back to the string's hashCode, so the same text
        // always maps to the same number.
        return test.hashCode();
    }

    public CInterface getInterfaceByNames(String names) {
        for (Iterator<Entry<Integer, CInterface>> it = interfaces.entrySet().iterator(); it.hasNext();) {
            Entry<Integer, CInterface> entry = it.next();
            if (entry.getValue().matchName(names)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public String getInterfaceNameDisplay(int ifindex, boolean withDevice) {
        if (interfaces.containsKey(ifindex)) {
            CInterface inter = interfaces.get(ifindex);
            if (withDevice) {
                return this.getDeviceNameDisplay() + "/" + inter.getDisplayName();
            } else {
                return inter.getDisplayName();
            }
        } else {
            if (withDevice) {
                return getDeviceNameDisplay() + "/" + ifindex;
            } else {
                return "" + ifindex;
            }
        }
    }

    public String getVLANNameDisplay(int vlan, boolean withDevice) {
        if (vlans.containsKey(vlan)) {
            CVLAN inter = vlans.get(vlan);
            if (withDevice) {
                return this.getDeviceNameDisplay() + "/" + inter.getDisplayName();
            } else {
                return inter.getDisplayName();
            }
        } else {
            if (withDevice) {
                return getDeviceNameDisplay() + "/" + vlan;
            } else {
                return "" + vlan;
            }
        }
    }

    public String getInterfaceNameDisplayWithDevice(int ifindex) {
        if (interfaces.containsKey(ifindex)) {
            CInterface inter = interfaces.get(ifindex);
            return getDeviceNameDisplay() + "/" + inter.getDisplayName();
        } else {
            return getDeviceNameDisplay() + "/" + ifindex;
        }
    }

    public CInterface getInterfaceFromSyslog(int tifIndex, String name) {

        // Unlike getInterface, a new interface made here is not saved. Its alias, name and
        // description all take the name from the syslog message.
        if (interfaces.containsKey(tifIndex)) {
            return interfaces.get(tifIndex);
        }

        CInterface inter = new CInterface(this, tifIndex);
        interfaces.put(tifIndex, inter);
        if (!inter.manualalias) {
            inter.setIfAlias(name, true);
        }
        if (!inter.manualname) {
            inter.setIfName(name, true);
        }
        if (!inter.manualdesc) {
            inter.setIfDescr(name, true);
        }

        return inter;

    }

    public CInterface getExistingInterface(String tifIndex) {

        return getExistingInterface(Integer.parseInt(tifIndex));
    }

    public CInterface getExistingInterface(int tifIndex) {
        if (interfaces.containsKey(tifIndex)) {
            return interfaces.get(tifIndex);
        }

        return null;
    }

    public CInterface getInterface(int tifIndex) {

        // A new interface is added to the map and saved with reason 3 before it is returned.
        if (interfaces.containsKey(tifIndex)) {
            return interfaces.get(tifIndex);
        }

        CInterface inter = new CInterface(this, tifIndex);
        interfaces.put(tifIndex, inter);
        inter.save(3);

        return inter;
    }

    public BigInteger getIp() {
        return ip;
    }

    public BigDecimal getIpBD() {
        return new BigDecimal(ip);
    }

    void loadSettings() {
        // Each stored setting is applied with loading true, which changes the fields without
        // writing back. visual falls back to an empty object when the devices row has none.
        Vector v = CCustomerData.ros_2.databaseManager.getVectorFromDBKW2("select key,settings from customerdevicesettings where customerid=" + customerData.customerid + " and device=" + ip);

        if (v == null) {
            return;
        }

        for (int i = 0; i < v.size(); i++) {

            Object[] o = (Object[]) v.elementAt(i);
            setDeviceSettings((String) o[0], (String) o[1], true);
        }

        visual = new JSONObject(
                CCustomerData.ros_2.databaseManager.getStringFromDB("select visual from devices where device=" + ip, "{}"));
    }

    public void saveVisual() {
        CCustomerData.ros_2.databaseManager.executePrepared("update devices set visual=? where device=?", new Object[]{visual.toString(), ip});
    }
    public JSONObject visual = new JSONObject();
    String arpkey;

    public JSONObject getVisual() {
        return visual;
    }

    public HashMap<String, Long> getStats() {
        return stats;
    }

    public void addStat(String key, long value) {
        stats.put(key, value);
    }

    public long getDeviceForensicsWindow() {
        // A global ROS.tableMinWindowDuration above zero overrides everything. Otherwise the
        // device's own window is used, or the customer's when the device has none (-1).
        if (ROS.tableMinWindowDuration > 0) {
            return ROS.tableMinWindowDuration;
        } else if (forensicsWindow == -1) {

            return customerData.getForensicsWindow();
        } else {
            return forensicsWindow;
        }
    }
    private long forensicsWindow = -1;

    public void addCAM(MyVector saveVector, String id, CCAM thisCam, long now, long thisTimewindow, int interfaceCamCount) {

        // A CAM entry with a VLAN sets the MAC's VLAN. An entry with VLAN 0 takes the MAC's VLAN
        // instead.
        CMACAddress thisMAC = customerData.getMACAddress(thisCam.mac, false);
        if (thisCam.vlanid != 0) {
            thisMAC.vlan = thisCam.vlanid;
        } else {
            thisCam.vlanid = thisMAC.vlan;
        }

        // The MAC's layer-2 location moves to this device and port when the port has fewer than 5
        // CAM entries or the MAC has no layer-2 device yet, and only if its last layer-2 save was
        // over four hours ago.
        if (((interfaceCamCount < 5) || (thisMAC.lastSeenL2Device == null) || (thisMAC.lastSeenL2Device.equals(BigInteger.ZERO))) && (now - thisMAC.lastl2saved > 4 * 60 * 60 * 1000)) {
            thisMAC.lastSeenL2Device = this.ip;
            thisMAC.lastSeenL2Ifindex = thisCam.ifindex;
            thisMAC.lastSeenL2Time = now;

            thisMAC.saveL2(CCustomerData.ros_2.databaseManager);
        }

        // A new id is added with firstseen and lastseen both set to now. A known id has its
        // lastseen updated in place while still in the same ROS.CAMStoragePeriod window. In a new
        // window it restarts firstSeen and is queued as a new row.
        if (!allCams.containsKey(id)) {
            allCams.put(id, thisCam);
            if (!saveVector.addLimited(("0\t" + ip + "\t" + thisCam.mac + "\t" + thisCam.vlanid + "\t" + thisCam.ifindex + "\t" + now + "\t" + now + "\n").getBytes())) {
                ROS.customerData.systemAlert("Dropping rows on table cams");
            }
        } else {

            CCAM thisone = allCams.get(id);
            thisone.touch(now);
            if (CROSUtils.getModTime(thisone.firstSeen, ROS.CAMStoragePeriod) == thisTimewindow) {
                CCustomerData.ros_2.databaseManager.preparedRunner.addPrepared("update cams" + (ROS.isPostgres ? "_0_" + thisTimewindow : "") + " set lastseen=? where mac=? and vlan=? and ifindex=? and device=?  and firstseen=?", new Object[]{now, thisone.mac, thisone.vlanid, thisone.ifindex, ip, thisone.firstSeen});

            } else { //new time bucket
                thisone.firstSeen = now;
                if (!saveVector.addLimited(("0\t" + ip + "\t" + thisone.mac + "\t" + thisone.vlanid + "\t" + thisone.ifindex + "\t" + thisone.firstSeen + "\t" + thisone.lastSeen + "\n").getBytes())) {
                    ROS.customerData.systemAlert("Dropping rows on table cams");
                }

            }
        }
    }

    public CMACAddress.CMACSeenEntry addArp(int index, long mac, BigInteger seenip, long time) {
        CMACAddress thisMAC = customerData.getMACAddress(mac, false);
        // The key format seenip_mac_ifindex is what getConnections later splits apart.
        arpkey = seenip + "_" + mac + "_" + index;
        // The All ARP trigger fires for every call, while New ARP fires only for keys not already
        // in arps. Both are skipped unless their hasTrigger flag is set.
        if (CEventRunnerManager.hasTrigger[23]) {
            JSONObject jso = toJSONShort();
            customerData.eventRunnerManager.addTrigger(time, ROS.triggertypesByName.get("All ARP"), jso.put("time", time).put("timeH", CROSUtils.getDate(time))
                    .put("mac", mac)
                    .put("macAddress", CROSUtils.longToMac(mac))
                    .put("seenIP", seenip)
                    .put("seenIPAddress", CROSUtils.inet_btoa(seenip))
                    .put("ifindex", index)
                    .put("ifdisplay", getInterfaceNameDisplay(index, false))
            );
        }
        if (arps.containsKey(arpkey)) { //touch
            arps.put(arpkey, time);
        } else {
            if (CEventRunnerManager.hasTrigger[22]) {
                JSONObject jso = toJSONShort();
                customerData.eventRunnerManager.addTrigger(time, ROS.triggertypesByName.get("New ARP"), jso.put("time", time).put("timeH", CROSUtils.getDate(time))
                        .put("mac", mac)
                        .put("macAddress", CROSUtils.longToMac(mac))
                        .put("seenIP", seenip)
                        .put("seenIPAddress", CROSUtils.inet_btoa(seenip))
                        .put("ifindex", index)
                        .put("ifdisplay", getInterfaceNameDisplay(index, false))
                );
            }

            arps.put(arpkey, time);
        }
        // The ARP is also passed to customerData.addArp, and that call's result is returned.
        return customerData.addArp(seenip, this, 0, index, thisMAC, time);
    }

    void remove() {
        CCustomerData.ros_2.deviceManager.removeDevice(this);
    }

    private void showInterfaceSummaryRemaining(String string, HashMap<Long, CInterfaceSummary> summary) {
        if (summary.size() > 2) {
            summary.entrySet().forEach(entry -> log.debug("showInterfaceSummaryRemaining:" + string + " " + entry.getValue().ifindex + " " + entry.getKey() + " " + CROSUtils.getDate(entry.getValue().time) + " " + entry.getValue().time + " " + entry.getValue().bytesin + " " + entry.getValue().bytesout));
        }
    }

    void saveDeviceForensicsWindow(long forensicsWindow) {
        if (getDeviceForensicsWindow() != forensicsWindow) {

            this.setDeviceSettings("forensicsWindow", "" + forensicsWindow, false);
        }
    }

    public void setDeviceSettings(String key, String value, boolean loading) {
        // Outside loading, the value is inserted or updated in customerdevicesettings before being
        // applied. Keys not listed below are stored but change nothing here.
        if (!loading) {
            if (CCustomerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from customerdevicesettings where customerid=? and device=? and key=?", new Object[]{customerData.customerid, ip, key}, 0) == 0) {
                CCustomerData.ros_2.databaseManager.executePrepared("insert into customerdevicesettings (customerid,device,key,settings) values (?,?,?,?)", new Object[]{customerData.customerid, ip, key, value});
            } else {
                CCustomerData.ros_2.databaseManager.executePrepared("update customerdevicesettings set settings=? where customerid=? and device=? and key=?", new Object[]{value, customerData.customerid, ip, key});
            }
        }

        switch (key) {
            case "hasnat":
                if (value.toLowerCase().equals("true")) {
                    hasnat = true;
                } else {
                    hasnat = false;
                }
                log.warn("Saving device setting " + key + " " + value + " " + this);
                break;
            case "allowedseenips":
                log.warn("Saving device setting " + key + " " + value + " " + this);
                break;
            case "alloweddiskstorage":
                dsp.gigsallowed = Integer.parseInt(value);
                log.warn("Saving device setting " + key + " " + value + " " + this);
                break;
            case "collectionProfile":
                this.collector = customerData.getRos().getCollector(this, value);
                log.warn("Saving device setting " + key + " " + value + " " + this);
                break;
            case "storeForensics":
                // Setting storeForensics clears disabledReason. A value of -2 also clears the flow
                // totals.
                this.storeForensics = Integer.parseInt(value);
                disabledReason = "";
                if (this.storeForensics == -2) {
                    emptyFlowTotals();
                }
                log.warn("Saving device setting " + key + " " + value + " " + this);
                break;
            case "doSeenUser":
                doSeenUser = value.toLowerCase().equals("true");
                log.warn("Saving device setting " + key + " " + value + " " + this);
                break;
            case "sampleRate":
                this.sampleRate = Long.parseLong(value);
                log.warn("Saving device setting " + key + " " + value + " " + this);
                break;
            case "forensicsWindow":
                // A changed window pre-creates version-5 tables for the current and next windows
                // when flows have been counted. For example, a value of 3,600,000 at time
                // 7,250,000 creates 7,200,000 and 10,800,000, and stores 7,200,000 for version 5.
                if (forensicsWindow != Long.parseLong(value)) {

                    long t = System.currentTimeMillis();

                    t = t - (t % Long.parseLong(value));

                    if (flowCount > 0) {
                        CCustomerData.ros_2.databaseManager.createTimedForensics(t, Long.parseLong(value), customerData.customerid, uniquedeviceid, ip, 5);
                        CCustomerData.ros_2.databaseManager.createTimedForensics(t + Long.parseLong(value), Long.parseLong(value), customerData.customerid, uniquedeviceid, ip, 5);
                        netflowVersion.put(5, t);
                    }

                    forensicsWindow = Long.parseLong(value);

                }
                break;
        }

    }

    void saveSetting(String setting, String value) {
        // The name setting goes to the devices display column. Every other setting goes through
        // setDeviceSettings.
        if (setting.equals("name")) {
            setName(CROSUtils.cleanText(value));
        } else {
            log.debug("saveSetting:" + setting + " " + value);
            setDeviceSettings(setting, value, false);
        }
    }

    void processInterfaceList(PrintWriter p, JSONObject request, CUser thisUser, int ifindex) {

        Iterator<Entry<Integer, CInterface>> it = interfaces.entrySet().iterator();
        // Writes the JSON text straight to the writer, with commas only between the interfaces
        // that are kept. An ifindex of -1 lists all of them.
        p.print("{");
        p.print("\"interfaces\":[");
        boolean first = true;

        while (it.hasNext()) {
            Entry<Integer, CInterface> entry = it.next();
            if (ifindex != -1) {
                if (entry.getValue().ifindex != ifindex) {
                    continue;
                }
            }
            if (!first) {
                p.print(",");
            } else {
                first = false;
            }
            p.print(entry.getValue().toJSON(false));
        }

        p.print("]");
        p.print("}");
    }

    void processInterfaceListShort(PrintWriter p, JSONObject request, CUser thisUser, int ifindex) {

        Iterator<Entry<Integer, CInterface>> it = interfaces.entrySet().iterator();
        p.print("{");
        p.print("\"interfaces\":[");
        boolean first = true;

        while (it.hasNext()) {
            Entry<Integer, CInterface> entry = it.next();
            if (ifindex != -1) {
                if (entry.getValue().ifindex != ifindex) {
                    continue;
                }
            }
            if (!first) {
                p.print(",");
            } else {
                first = false;
            }
            p.print(entry.getValue().toJSONShort());
        }

        p.print("]");
        p.print("}");
    }

    void searchInterface(String search, JSONArray v) {

        Iterator<Entry<Integer, CInterface>> it = interfaces.entrySet().iterator();

        while (it.hasNext()) {
            Entry<Integer, CInterface> entry = it.next();
            entry.getValue().search(search, v);
        }
    }

    public CInterface addInterfaceIPFromSNMP(BigInteger address, BigInteger mask, int index) {
        CInterface in = getInterface(index);
        in.addInterfaceIP(address, mask);
        return in;
    }

    boolean hasIP(BigInteger address) {
        // Matches the device's own address or any address on its interfaces.
        if (ip.equals(address)) {
            return true;
        }

        Iterator<Entry<Integer, CInterface>> it = interfaces.entrySet().iterator();

        while (it.hasNext()) {
            Entry<Integer, CInterface> entry = it.next();
            if (entry.getValue().hasIP(address)) {
                return true;
            }
        }

        return false;
    }

    JSONObject getCallHomeStats() {
        JSONObject jso = new JSONObject();
        jso.put("id", this.uniquedeviceid);
        jso.put("interfaces", this.interfaces.size());
        jso.put("flowsPerSecond", flowsPerSecond());
        jso.put("storedMB", getDsp().getMegCount());
        return jso;
    }

    void doHourly(long thisHour, long l) {
        if (thisHour != 0) {
            // Every call except one with hour 0 resets the forensics window from the current flows
            // per second through CROSUtils.forensicsPeriod. Clearing Alerted lets dropped-table
            // alerts fire again.
            this.setDeviceSettings("forensicsWindow", "" + CROSUtils.forensicsPeriod((int) this.flowsPerSecond()), false);
        }

        Alerted.clear();
    }

    public void updateStats() {
        // Copies the SNMP system fields, counts and flow rate into the devices row and stamps
        // statssaved with the current time.
        CCustomerData.ros_2.databaseManager.executePrepared("update devices set interfaces=?,"
                + "sysdescr=?,syslocation=?,sysobjectid=?,sysname=?,snmpstate=?,"
                + "flowspers=?,flows=?,arps=?,cams=?,lldps=?, storedmb=?, statssaved=? where device=? ",
                new Object[]{interfaces.size(), sysDescr, sysLocation, sysOID, sysName, snmpOK,
                    flowsPerSecond(), flowCount, arps.size(), allCams.size(), lldpEntries.size(), getDsp().getMegCount(), System.currentTimeMillis(), ip});
    }

    private boolean whiteListHit(CDevice device, BigInteger address) {
        // True when any whitelist entry matches the address for this device.
        return CCustomerData.ros_2.whitelist.entrySet().stream().anyMatch((entry) -> (entry.getValue().match(device, address)));
    }

    public void addVLAN(int type, int ifindex, int vlanid, String name, int state, long now) {
        // The VLAN id is used as both key and id. An existing VLAN is updated rather than
        // replaced.
        if (!vlans.containsKey(vlanid)) {
            vlans.put(vlanid, new CVLAN(vlanid, vlanid, ifindex, name, state, type, now));
        } else {
            vlans.get(vlanid).update(ifindex, name, state, type, now);
        }
    }

    void searchCAM(JSONArray v, CMACAddress mac) {
        Enumeration<CCAM> e = allCams.elements();
        while (e.hasMoreElements()) {
            CCAM c = e.nextElement();
            if (c.mac == mac.macAddress) {

                JSONObject jso = new JSONObject();

                jso.put("id", mac.macAddress);
                jso.put("type", "cam");
                jso.put("macAddress", mac.macToH());
                jso.put("device", this.toJSONShort());
                if (interfaces.containsKey(c.ifindex)) {
                    jso.put("interface", interfaces.get(c.ifindex).toJSON());
                }

                if (vlans.containsKey(c.vlanid)) {
                    jso.put("vlan", vlans.get(c.vlanid).toJSON());
                }

                v.put(jso);
            }
        }
    }

    public void clearOldCams(long allowed) {

        // ConcurrentHashMap allows removal while forEach is running.
        allCams.forEach((key, value) -> {
            if (value.lastSeen < allowed) {
                allCams.remove(key);
            }
        });
    }

    public long getCamCount(int ifindex) {
        long count = 0;
        Enumeration<CCAM> e = allCams.elements();
        while (e.hasMoreElements()) {
            CCAM c = e.nextElement();
            if (c.ifindex == ifindex) {
                count++;
            }
        }
        return count;
    }

    public void addNBARAppIDForFWEvent(long appid, String string) {
        // Records both the firewall event number and the application number that customerData
        // gives for the text, keyed by the exporter's application id. getAppIDNBAROptions returns
        // 0 for ids it does not know.
        this.nbarappids.put(appid, customerData.addFWEvent(string));
        this.fweventidtoappid.put(appid, ROS.customerData.addFWEventToAppid(string));
    }
    public HashMap<Long, Integer> fweventidtoappid = new HashMap<>();

    public int getAppIDNBAROptions(long toUInt) {
        return this.nbarappids.getOrDefault(toUInt, 0);
    }

    boolean isCisco() {
        return this.sysOID.startsWith("1.3.6.1.4.1.9.");
    }

    public boolean addLLDP(CLLDPEntryBase ccdpipEntry) {
        // Returns false for a new entry and true when an existing one was only touched with the
        // new lastseen.
        if (!lldpEntries.containsKey(ccdpipEntry.getKey())) {
            lldpEntries.put(ccdpipEntry.getKey(), ccdpipEntry);
            return false;
        } else {
            lldpEntries.get(ccdpipEntry.getKey()).touch(ccdpipEntry.lastseen);
            return true;
        }
    }

    void getLLDPJson(JSONArray jsa, JSONObject request) {
        Enumeration<CLLDPEntryBase> e = lldpEntries.elements();
        while (e.hasMoreElements()) {
            CLLDPEntryBase entry = e.nextElement();
            if (entry.match(request)) {
                jsa.put(entry.toJSON());
            }
        }
    }

    void searchLLDPForIP(String search, JSONArray jsa) {
        Enumeration<CLLDPEntryBase> e = lldpEntries.elements();
        while (e.hasMoreElements()) {
            CLLDPEntryBase entry = e.nextElement();
            if (entry.getPeerAddress().equals(search)) {
                JSONObject jso = entry.toJSON();
                jso.put("device", this.toJSONShort());
                jso.put("type", "lldp");
                jsa.put(jso);

            }
        }
    }

    void searchLLDPForNonIP(String search, JSONArray jsa) {
        Enumeration<CLLDPEntryBase> e = lldpEntries.elements();
        while (e.hasMoreElements()) {
            CLLDPEntryBase entry = e.nextElement();
            // The search text is compared as given against lower-cased peer name and platform, so
            // an upper-case search finds nothing.
            if (entry.getPeerName().toLowerCase().contains(search) || entry.getPlatform().toLowerCase().contains(search)) {
                JSONObject jso = entry.toJSON();
                jso.put("device", this.toJSONShort());
                jso.put("type", "lldp");
                jsa.put(jso);

            }
        }

    }

    CSNMPProbeBase snmpProbe = new CiscoProbes();

    public void setSNMPProbe() {
        // The probe class name comes from deviceManager.getOIDPoller for the sysOID. It is loaded
        // only when it differs from the current probe's class. If it cannot be loaded or built,
        // the current probe stays.
        if (sysOID != null) {
            if (snmpProbe.getClass().getName().equals(CCustomerData.ros_2.deviceManager.getOIDPoller(sysOID))) {
                return;
            }
            try {
                log.debug("before setSNMPProbe:" + CCustomerData.ros_2.deviceManager.getOIDPoller(sysOID) + " " + getIP() + " currently:" + snmpProbe.getClass().getName());
                snmpProbe = (CSNMPProbeBase) Class.forName(CCustomerData.ros_2.deviceManager.getOIDPoller(sysOID)).newInstance();
                log.debug("after setSNMPProbe:" + CCustomerData.ros_2.deviceManager.getOIDPoller(sysOID) + " " + getIP() + " " + snmpProbe.getClass().getName());

            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException ex) {
                log.warn(ex, ex.fillInStackTrace());
            }
        }
    }

    public void getIfOctets(long now, CCollectionEntry thisc) {
        // Each probe call catches and logs its own exceptions, so one failing collection does not
        // stop the rest of doSNMPSettings.
        try {
            snmpProbe.getIfOctets(this, now, thisc);
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());

        }
    }

    public void getIfPackets(long now, CCollectionEntry thisc) {
        try {
            snmpProbe.getIfPackets(this, now, thisc);
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
    }

    public void getIfErrors(long now, CCollectionEntry thisc) {
        try {
            snmpProbe.getIfErrors(this, now, thisc);
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());

        }
    }

    public void getIfState(long now, CCollectionEntry thisc) {
        try {
            snmpProbe.getIfState(this, now, thisc);
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());

        }
    }

    public void getARP(long now) {
        try {
            long start = System.currentTimeMillis();
            // The duration and the probe's returned size are stored under "getARP" in snmpTimings.
            long l = snmpProbe.getArp(this, -1, now);
            addSNMPTiming(start, System.currentTimeMillis() - start, "getARP", l);
        } catch (Exception ex) {
            log.warn(ex + " " + snmpProbe + " " + this, ex.fillInStackTrace());

        }
    }

    public CSNMPProbeBase getSnmpProbe() {
        return snmpProbe;
    }

    public void getCompleteCAM(long now) {
        try {
            long start = System.currentTimeMillis();
            long v = snmpProbe.getCompleteCAM(this, now);

            addSNMPTiming(start, System.currentTimeMillis() - start, "getCompleteCAM", v);

        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());

        }
    }

    public void getVLANs(long now) {
        try {
            long start = System.currentTimeMillis();
            long v = snmpProbe.getVLANs(this, now);
            this.addSNMPTiming(start, System.currentTimeMillis() - start, "getVLANs", v);
        } catch (Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
    }

    public int snmpSuccesses = 0;

    public int getSnmpSuccesses() {
        return snmpSuccesses;
    }

    public int getSnmpFails() {
        return snmpFails;
    }
    public int snmpFails = 0;

    public int snmpSuccessPCT() {
        // Returns 100 − fails × 100 / successes, kept to 0 or above. For example, 50 successes and
        // 5 fails give 90, and no successes give 0.
        if (snmpSuccesses <= 0) {
            return 0;
        }

        if ((100 - ((snmpFails * 100) / snmpSuccesses)) <= 0) {
            return 0;
        }

        return 100 - ((snmpFails * 100) / snmpSuccesses);
    }

    JSONObject getConnections(int ifindex) {

        JSONObject jso = new JSONObject();
        jso.put("id", this.uniquedeviceid);
        jso.put("ip", CROSUtils.inet_btoa(ip));
        jso.put("display", this.getDeviceNameDisplay());
        jso.put("type", "device");
        JSONArray connections = new JSONArray();
//cams
        Enumeration<CCAM> e = allCams.elements();
        while (e.hasMoreElements()) {
            CCAM c = e.nextElement();
            if ((ifindex == -1) || (c.ifindex == ifindex)) {
                connections.put(getCamConnection(c));
            }
        }

//arps
        Enumeration<String> e1 = arps.keys();
        while (e1.hasMoreElements()) {
            String c = e1.nextElement();
            String d[] = c.split("_");
            int thisifindex = Integer.parseInt(d[2]);
            if ((ifindex == -1) || (thisifindex == ifindex)) {
                long lastseenip = arps.get(c);
                connections.put(getARPConnection(d, lastseenip));
            }
        }

        jso.put("connections", connections);
        return jso;
    }

    public long getStatsLastSaved() {
        return statsLastSaved;
    }

    private JSONObject getCamConnection(CCAM c) {
        JSONObject jso = new JSONObject();
        jso.put("macAddress", CROSUtils.longToMac(c.mac));
        jso.put("l3macvendor", CROSUtils.getMacVendor(c.mac));
        // Adds the last address and user seen for the MAC when the customer's MAC table has one.
        if (ROS.customerData.allMACs.containsKey(c.mac)) {
            CMACAddress amac = ROS.customerData.allMACs.get(c.mac);
            if (amac.lastSeenip != null && !amac.lastSeenip.equals(BigInteger.ZERO)) {
                jso.put("ip", CROSUtils.inet_btoa(amac.lastSeenip));
                jso.put("lastSeenTime", amac.lastSeenL3Time);
                if (ROS.customerData.usersToIP.containsKey(amac.lastSeenip)) {
                    jso.put("lastSeenUser", ROS.customerData.usersToIP.get(amac.lastSeenip).toJSON());
                }
            }

        }
        if (this.interfaces.containsKey(c.ifindex)) {
            jso.put("interface", this.interfaces.get(c.ifindex).toJSONShort());
        }
        jso.put("ifindex", c.ifindex);
        jso.put("vlanid", c.vlanid);
        if (this.vlans.containsKey(c.vlanid)) {
            jso.put("vlan", this.vlans.get(c.vlanid).toJSON());
        }

        return jso;
    }

    private JSONObject getARPConnection(String[] d, long lastseenip) {
        JSONObject jso = new JSONObject();
        long mac = Long.parseLong(d[1]);
        int ifindex = Integer.parseInt(d[2]);
        BigInteger tip = new BigInteger(d[0]);

        jso.put("macAddress", CROSUtils.longToMac(mac));
        jso.put("l3macvendor", CROSUtils.getMacVendor(mac));
        if (!tip.equals(BigInteger.ZERO)) {
            jso.put("ip", CROSUtils.inet_btoa(tip));
            jso.put("lastSeenTime", lastseenip);
            if (ROS.customerData.usersToIP.containsKey(tip)) {
                jso.put("lastSeenUser", ROS.customerData.usersToIP.get(tip).toJSON());
            }
        }
        if (this.interfaces.containsKey(ifindex)) {
            jso.put("interface", this.interfaces.get(ifindex).toJSONShort());
        }
        jso.put("ifindex", ifindex);
        // ARP entries carry no VLAN, so 0 is always reported.
        jso.put("vlanid", 0);
        if (this.vlans.containsKey(0)) {
            jso.put("vlan", this.vlans.get(0).toJSON());
        }

        return jso;
    }

    JSONArray getInterfaceIPsJSON() {
        JSONArray interfacesj = new JSONArray();
        for (CInterface anint : this.interfaces.values().toArray(new CInterface[0])) {
            if (anint.interfaceIPs.size() > 0) {
                interfacesj.put(anint.toJSON(false));
            }
        }
        return interfacesj;
    }

    public void showFlowRecord(CFlowRecord flowRecord, int i) {
        if (getIP().equals("10.2.0.40")) {
            log.debug(i + " flows:" + this.customerData.customerid + "\t" + this.ip + "\t" + flowRecord.engineid + "\t" + flowRecord.srcadd + "\t" + flowRecord.dstadd + "\t" + flowRecord.nexthop + "\t" + flowRecord.inif + "\t" + flowRecord.outif + "\t" + flowRecord.packets + "\t" + flowRecord.bytes + "\t" + flowRecord.starttime + "\t" + flowRecord.duration + "\t" + flowRecord.srcport + "\t" + flowRecord.dstport + "\t" + flowRecord.flags + "\t" + flowRecord.proto + "\t" + flowRecord.tos + "\t" + flowRecord.appid + "\t" + flowRecord.srcas + "\t" + flowRecord.dstas + "\t" + flowRecord.user + "\t" + flowRecord.domain + "\t" + flowRecord.macsrc + "\t" + flowRecord.macdst + "\t" + flowRecord.posture + "\t" + flowRecord.spare + "\t" + flowRecord.url + "\t" + flowRecord.fwextcode + "\t" + flowRecord.fwevent + "\n");

        }
    }

    void disableForensics(String reason) {
        // setDeviceSettings clears disabledReason when it applies storeForensics, so the reason
        // must be assigned after that call. The event uses type -203 and source type 12.
        CCustomerData.ros_2.getLicense().disabledDevices = true;

        log.warn("Disabling forensics on " + this + " " + reason);
        this.setDeviceSettings("storeForensics", "-2", false);
        this.disabledReason = reason;
        long now = System.currentTimeMillis();
        addEvent("events" + (ROS.isPostgres ? "_" + (now - (now % ROS.eventsWindow)) : "") + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)",
                null, false, ROS.eventsWindow,
                "0\t" + ip + "\t" + now + "\t" + -203 + "\t" + 12 + "\t" + getIP() + "\tDisabling for " + reason + " " + getIP() + "(" + this.getName() + ")\t1\t{}", "\tDevice Disabled\tDevice Disabled\t100\t10\t" + getIP() + "\n");

    }

    private void addEvent(String savedTableName, String createStatement, boolean unlimited, long maxAge, String string0, String string1) {
        // A full table vector turns the refused row into a system alert naming the table.
        if (!CCustomerData.ros_2.databaseManager.getSavedTable(savedTableName, createStatement, unlimited, maxAge).myvector.addLimited((string0 + string1).getBytes())) {
            customerData.systemAlert("Dropping rows on table " + savedTableName);
        }
    }
    public String disabledReason = "";

    public String getDisabledReason() {
        return disabledReason;
    }
    /**
     * Thirteen placeholders in column order, shared by both inserts in saveSNMPInterfaceStats.
     */
    private static final String insertcmd = " (device ,ifindex , firstseen , bpsin , bpsout , pktsin , pktsout , errorsin , errorsout,status,duration,pctin,pctout ) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";

    public void updateIfStats(int ifIndex, String type, boolean dodiff, boolean dopersecond, boolean onlygreater, long time, long[] data, CCollectionEntry thisc) {
        // Unknown indexes get an interface object that is not saved, and statistics go to it
        // directly.
        if (!interfaces.containsKey(ifIndex)) {
            interfaces.put(ifIndex, new CInterface(this, ifIndex));
        }
        interfaces.get(ifIndex).updateStats(type, dodiff, dopersecond, onlygreater, time, data, thisc);
    }

    private void saveSNMPInterfaceStats(long now) {

        for (CInterface inter : interfaces.values()) {
            // An interface is written only once its savestats counter, which rises by one on every
            // pass here, is above 1, and only when its bps, packet and state stats all exist.
            if (inter.savestats > 1) {
                if ((inter.ifStatsBps != null) && (inter.ifStatsPkts != null) && (inter.ifStatsState != null)) {
                    if ((inter.speedIn != 0) && (inter.speedOut != 0)) {
                        // Status packs state[0] in the low four bits and state[1] above them, so 1
                        // and 2 give 33. Utilisation is bps × 100 / speed: 250,000,000 on a
                        // 1,000,000,000 link gives 25. The table gets a per-day suffix on
                        // Postgres.
                        CCustomerData.ros_2.databaseManager.preparedRunner.addPrepared("insert into interfacestats" + (ROS.isPostgres ? "_" + CROSUtils.getModTime(inter.ifStatsBps.lastUpdated, (1000 * 60 * 60 * 24)) : "") + insertcmd, new Object[]{ip, inter.ifindex, inter.ifStatsBps.lastUpdated,
                            inter.ifStatsBps.current[0], inter.ifStatsBps.current[1],
                            inter.ifStatsPkts.current[0], inter.ifStatsPkts.current[1],
                            inter.ifStatsErrors == null ? 0 : inter.ifStatsErrors.current[0],
                            inter.ifStatsErrors == null ? 0 : inter.ifStatsErrors.current[1],
                            (inter.ifStatsState.current[0] | (inter.ifStatsState.current[1] << 4)),
                            inter.ifStats.duration / 1000,
                            (100 * inter.ifStatsBps.current[0]) / inter.speedIn,
                            (100 * inter.ifStatsBps.current[1]) / inter.speedOut});

                        inter.updateCapacity(CCustomerData.ros_2.databaseManager, now, true, (100 * inter.ifStatsBps.current[0]) / inter.speedIn,
                                (100 * inter.ifStatsBps.current[1]) / inter.speedOut);

                    } else {
                        // An interface with a zero speed is stored with 0 % utilisation and no
                        // capacity update, which avoids dividing by zero.
                        CCustomerData.ros_2.databaseManager.preparedRunner.addPrepared("insert into interfacestats" + (ROS.isPostgres ? "_" + CROSUtils.getModTime(inter.ifStatsBps.lastUpdated, (1000 * 60 * 60 * 24)) : "") + insertcmd, new Object[]{ip, inter.ifindex, inter.ifStatsBps.lastUpdated,
                            inter.ifStatsBps.current[0], inter.ifStatsBps.current[1],
                            inter.ifStatsPkts.current[0], inter.ifStatsPkts.current[1],
                            inter.ifStatsErrors == null ? 0 : inter.ifStatsErrors.current[0],
                            inter.ifStatsErrors == null ? 0 : inter.ifStatsErrors.current[1],
                            (inter.ifStatsState.current[0] | (inter.ifStatsState.current[1] << 4)),
                            inter.ifStats.duration / 1000,
                            0, 0});
                    }

                }
            }
            inter.savestats++;
        }
    }

    void updateInterfaceSavers(CFlowRecord flowRecord) {
        CInterface intin = this.getInterface(flowRecord.inif);
        CInterface intout = this.getInterface(flowRecord.outif);

        intin.updateSummaries(flowRecord, true);
        intout.updateSummaries(flowRecord, false);
    }

    public ConcurrentHashMap<String, CSNMPTimings> getSnmpTimings() {
        return snmpTimings;
    }

    public ConcurrentHashMap<String, CSNMPTimings> snmpTimings = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>> getSnmpFailures() {
        return snmpFailures;
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>> snmpFailures = new ConcurrentHashMap<>();

    public int snmpFailures() {
        // Adds up every reason and OID count. An exception while walking the maps is logged and
        // the total so far is returned.
        int total = 0;
        try {

            for (Map.Entry<String, ConcurrentHashMap<String, Integer>> entry : snmpFailures.entrySet()) {
                for (Map.Entry<String, Integer> entry2 : entry.getValue().entrySet()) {
                    total += entry2.getValue();
                }
            }

        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }

        return total;
    }

    public void addSNMPFail(long currentTimeMillis, String reason, String oiDsToString) {
        ConcurrentHashMap<String, Integer> h;
        // Counts failures per reason and then per OID text, starting each new pair at 1.
        if (!snmpFailures.containsKey(reason)) {
            h = new ConcurrentHashMap<>();
            snmpFailures.put(reason, h);
        } else {
            h = snmpFailures.get(reason);
        }
        if (h.containsKey(oiDsToString)) {
            h.put(oiDsToString, h.get(oiDsToString) + 1);
        } else {
            h.put(oiDsToString, 1);
        }
    }

    public void addSNMPTiming(long start, long duration, String function, long size) {
        try {
            // The first timing for a function creates its record, and later ones update it with
            // the new start, duration and size.
            if (!snmpTimings.containsKey(function)) {
                snmpTimings.put(function, new CSNMPTimings(this, start, duration, function, size));
            } else {
                snmpTimings.get(function).update(start, duration, size);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    public long latestSNMPTime() {
        // Adds up the last run duration of every function, where totalSNMPTime adds up the
        // durations accumulated across all runs.
        long total = 0;
        for (Entry<String, CSNMPTimings> entry : snmpTimings.entrySet()) {
            String name = entry.getKey();
            total += entry.getValue().duration;
        }
        return total;
    }

    public long totalSNMPTime() {
        long total = 0;
        for (Entry<String, CSNMPTimings> entry : snmpTimings.entrySet()) {
            String name = entry.getKey();
            total += entry.getValue().totalDuration;
        }
        return total;
    }

    static {
        // These keys must match the SNMP_UP, SNMP_DOWN, SNMP_NOT_CONFIGURED and SNMP_UNKNOWN
        // strings that getSnmpStatus returns, or toSnmpStatusJSON gets null codes.
        deviceSnmpStatusMap.put("up", 1);
        deviceSnmpStatusMap.put("down", 2);
        deviceSnmpStatusMap.put("not configured", 3);
        deviceSnmpStatusMap.put("unknown", 4);
    }

}
