/*
 * Runs a sweep of timed load tests that feed generated flow packets into a flow collector inside
 * this process, then records resource use, drop counts and device statistics for each test.
 * Settings come either from the parameter constructor or from a JSON array of entries. Each
 * constructor counts the tests up front so callers can show progress. run() starts one
 * CServiceNetflow, walks iterations × flow counts × device counts calling doTests for each step,
 * then stops the server and clears tester.runner. doTests builds the device list, optionally
 * randomizes addresses, sends packet pairs until the time runs out or tester.keepRunning or
 * ROS.keepRunning turns false, then calls addResults and tearDown.
 */
package ros;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Level;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.servers.CServiceNetflow;

/**
 * Implements Runnable so a whole sweep runs in one run() call. The public fields and getters
 * report which iteration, flow count and device count is in progress.
 */
public class CStressTestRunner implements Runnable {

    private static Logger log = Logger.getLogger("CStressTestRunner");

    ROS ros;
    public long packets = 0;
    /**
     * Set in doTests to the start time of the current test plus its duration; the send loop stops
     * once the clock passes it.
     */
    long endTime;
    /**
     * The device and flow counters are the loop variables of the sweep, stored as fields so the
     * getters and addResults report the step being run.
     */
    public int currentDeviceRun = 0;
    public int currentFlowRun = 0;
    public int devices = 10;
    public int devicesteps = 10;
    public int flows = 1000;
    public int flowsteps = 1000;
    /**
     * Length of one test in milliseconds. In JSON mode it is overwritten from each entry's
     * durationMsec.
     */
    public long durationpertest;

    /**
     * @return the flowsteps
     */
    public int getFlowsteps() {
        return flowsteps;
    }

    /**
     * @return the durationpertest
     */
    public long getDurationpertest() {
        return durationpertest;
    }
    /**
     * Address of the first generated device; generateTestsEntries gives the devices consecutive
     * integer addresses starting here.
     */
    public String startingIP = "1.0.0.1";
    /**
     * Shared with the owning tester: its keepRunning flag is polled by every loop, results are
     * appended to its results array, and its runner field is cleared when run() ends.
     */
    CStressTester tester;
    public String description;

    /**
     * @return the iterations
     */
    public int getIterations() {
        return iterations;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }
    public int iterations = 1;
    public boolean randomize = false;

    public boolean getRandomize() {
        return randomize;
    }
    /**
     * Null in parameter mode; otherwise each element is one sweep entry with keys such as devices,
     * devicesSteps, flows, flowsSteps, iterations, durationMsec, randomized and description.
     */
    JSONArray jsonrunner = null;
    /**
     * Sum of all planned test durations in milliseconds, computed by the constructor.
     */
    public long totalduration = 0;

    public long getTotalduration() {
        return totalduration;
    }

    /**
     * Counts the tests by walking the same three nested loops run() uses, without running
     * anything. For example, an entry with iterations 2, flows 3000, flowsSteps 1000, devices 20
     * and devicesSteps 10 gives 2 × 3 × 2 = 12 tests and adds 12 × durationMsec to totalduration.
     * Each step value must be positive because it is the loop increment. The loop counters are
     * left past their limits here; run() resets them.
     */
    public CStressTestRunner(ROS ros, CStressTester tester, JSONArray jsonrunner) {
        this.jsonrunner = jsonrunner;
        this.tester = tester;
        this.ros = ros;
        teststotal = 0;
        for (int i = 0; i < jsonrunner.length(); i++) {
            JSONObject jso = jsonrunner.getJSONObject(i);
            for (currentIteration = 1; currentIteration <= jso.getInt("iterations"); currentIteration++) {
                for (currentFlowRun = jso.getInt("flowsSteps"); currentFlowRun <= jso.getInt("flows"); currentFlowRun += jso.getInt("flowsSteps")) {
                    for (currentDeviceRun = jso.getInt("devicesSteps"); currentDeviceRun <= jso.getInt("devices"); currentDeviceRun += jso.getInt("devicesSteps")) {
                        teststotal++;
                        totalduration += jso.getLong("durationMsec");
                    }
                }
            }
        }
        // The device, flow and range fields keep their defaults until run() copies each entry's
        // values into them.
        log.warn("Starting " + this.jsonrunner);
    }

    /**
     * @return the teststotal
     */
    public int getTeststotal() {
        return teststotal;
    }

    /**
     * Stores the sweep settings for parameter mode. teststotal uses integer division, which gives
     * the same count as the loops in run(). For example, flows 1000 with flowsteps 300 gives 3
     * flow counts (300, 600, 900), and devices 10 with devicesteps 3 gives 3 device counts, so one
     * iteration makes 9 tests. A zero step throws ArithmeticException here.
     */
    public CStressTestRunner(ROS ros, CStressTester tester, int devices, int devicesteps, int flows, int flowsteps, long durationpertest, String startingIP, String description, int iterations, boolean randomize) {
        this.iterations = iterations;
        this.description = description;
        this.tester = tester;
        this.ros = ros;
        this.startingIP = startingIP;
        this.devices = devices;
        this.devicesteps = devicesteps;
        this.flows = flows;
        this.flowsteps = flowsteps;
        this.durationpertest = durationpertest;
        this.randomize = randomize;
        // Starts the counters at the first step so the getters show the first test before run()
        // begins.
        currentDeviceRun = devicesteps;
        currentFlowRun = flowsteps;
        teststotal = (flows / flowsteps) * (devices / devicesteps) * iterations;
        // int × long, so the product is computed as a long.
        totalduration = teststotal * durationpertest;
    }
    int teststotal = 0;
    /**
     * Results of the most recent throttle computation in doTests, kept as fields between passes.
     */
    float div;
    float sleeper;
    /**
     * Fixed when the runner is built. tearDown uses it as the lower bound when deleting rows, and
     * addResults uses it as the firstseen of the stored result.
     */
    final long thisStart = System.currentTimeMillis();
    public int currentIteration = 1;

    public int getCurrentIteration() {
        return currentIteration;
    }

    /**
     * Writes the low 16 bits of val big-endian into buffer[pos] and buffer[pos+1]. For example,
     * 1500 (0x05DC) gives 0x05 then 0xDC; any bits above 16 are dropped.
     */
    public void setShort(int val, byte[] buffer, int pos) {
        buffer[pos] = (byte) ((val >> 8) & 0xff);
        buffer[pos + 1] = (byte) (val & 0xff);
    }

    @Override
    public void run() {
        startup();
        // A new collector instance is created for each run(). Packets reach it through direct
        // processPacket calls in doTests.
        thisNetflowServer = new CServiceNetflow(ros, "60035", "Netflow/IPFix/JFlow/Sflow", "{}", 0);
        thisNetflowServer.start();
        if (jsonrunner == null) {
            for (currentIteration = 1; currentIteration <= iterations; currentIteration++) {
                for (currentFlowRun = flowsteps; currentFlowRun <= flows; currentFlowRun += flowsteps) {
                    // Checking tester.keepRunning here ends the sweep between tests. The outer
                    // loops still count through their ranges, but the inner loop exits at once.
                    for (currentDeviceRun = devicesteps; (currentDeviceRun <= devices) && (tester.keepRunning); currentDeviceRun += devicesteps) {
                        try {
                            // A failing test is logged and the sweep moves on to the next step.
                            doTests(description, currentFlowRun, currentDeviceRun, randomize, durationpertest);
                        } catch (Exception e) {
                            log.warn(e, e.fillInStackTrace());
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < jsonrunner.length(); i++) {
                JSONObject jso = jsonrunner.getJSONObject(i);

                // Optional keys override the range fields. A value set by one entry stays in force
                // for later entries unless they set it again; deleteStressData is the only one
                // reset to true when its key is absent.
                if (jso.has("srcIPFirstOctet")) {
                    srcStartIPFirstOctet = jso.getInt("srcIPFirstOctet");
                }
                if (jso.has("deleteStressData")) {
                    deleteStressData = jso.getBoolean("deleteStressData");
                } else {
                    deleteStressData = true;
                }
                if (jso.has("srcIPSecondOctetEnd")) {
                    srcStartIPSecondOctetEnd = jso.getInt("srcIPSecondOctetEnd");
                }
                if (jso.has("srcIPThirdOctetEnd")) {
                    srcStartIPThirdOctetEnd = jso.getInt("srcIPThirdOctetEnd");
                }
                if (jso.has("srcIPFourthOctetEnd")) {
                    srcStartIPFourthOctetEnd = jso.getInt("srcIPFourthOctetEnd");
                }
                if (jso.has("dstIPFirstOctet")) {
                    dstStartIPFirstOctet = jso.getInt("dstIPFirstOctet");
                }
                if (jso.has("dstIPSecondOctetEnd")) {
                    dstStartIPSecondOctetEnd = jso.getInt("dstIPSecondOctetEnd");
                }
                if (jso.has("dstIPThirdOctetEnd")) {
                    dstStartIPThirdOctetEnd = jso.getInt("dstIPThirdOctetEnd");
                }
                if (jso.has("dstIPFourthOctetEnd")) {
                    dstStartIPFourthOctetEnd = jso.getInt("dstIPFourthOctetEnd");
                }
                if (jso.has("tosEnd")) {
                    tosEnd = jso.getInt("tosEnd");
                }
                if (jso.has("srcPortEnd")) {
                    srcPortEnd = jso.getInt("srcPortEnd");
                }
                if (jso.has("dstPortEnd")) {
                    dstPortEnd = jso.getInt("dstPortEnd");
                }
                if (jso.has("srcIntEnd")) {
                    srcIntEnd = jso.getInt("srcIntEnd");
                }
                if (jso.has("dstIntEnd")) {
                    dstIntEnd = jso.getInt("dstIntEnd");
                }
                if (jso.has("proto1")) {
                    proto1 = jso.getInt("proto1");
                }
                if (jso.has("proto2")) {
                    proto2 = jso.getInt("proto2");
                }
                if (jso.has("ipSrcLimit")) {
                    ipsrclimit = jso.getInt("ipSrcLimit");
                }
                if (jso.has("ipDstLimit")) {
                    ipdstlimit = jso.getInt("ipDstLimit");
                }
                if (jso.has("ipChurnPct")) {
                    ipChurnPct = jso.getInt("ipChurnPct");
                }
                if (jso.has("ipChurnDuration")) {
                    ipChurnDuration = jso.getLong("ipChurnDuration");
                }

                log.warn("Starting stress tester devices:" + jso.getInt("devices")
                        + ", devicesSteps:" + jso.getInt("devicesSteps")
                        + ", flows:" + jso.getInt("flows")
                        + ", flowsSteps:" + jso.getInt("flowsSteps")
                        + ", iterations:" + jso.getInt("iterations")
                        + ", srcStartIPFirstOctet:" + srcStartIPFirstOctet
                        + ", srcStartIPSecondOctetEnd:" + srcStartIPSecondOctetEnd
                        + ", srcStartIPThirdOctetEnd:" + srcStartIPThirdOctetEnd
                        + ", srcStartIPFourthOctetEnd:" + srcStartIPFourthOctetEnd
                        + ", dstStartIPFirstOctet:" + dstStartIPFirstOctet
                        + ", dstStartIPSecondOctetEnd:" + dstStartIPSecondOctetEnd
                        + ", dstStartIPThirdOctetEnd:" + dstStartIPThirdOctetEnd
                        + ", dstStartIPFourthOctetEnd:" + dstStartIPFourthOctetEnd
                        + ", tosEnd:" + tosEnd
                        + ", srcPortEnd:" + srcPortEnd
                        + ", dstPortEnd:" + dstPortEnd
                        + ", proto1:" + proto1
                        + ", proto2:" + proto2);
                // Loop bounds are read from the entry on every check, so they always follow the
                // current entry's values.
                for (currentIteration = 1; currentIteration <= jso.getInt("iterations"); currentIteration++) {
                    for (currentFlowRun = jso.getInt("flowsSteps"); currentFlowRun <= jso.getInt("flows"); currentFlowRun += jso.getInt("flowsSteps")) {
                        for (currentDeviceRun = jso.getInt("devicesSteps"); (currentDeviceRun <= jso.getInt("devices")) && (tester.keepRunning); currentDeviceRun += jso.getInt("devicesSteps")) {
                            {
                                // The entry's values are copied into the fields so the getters and
                                // addResults report this entry rather than constructor defaults.
                                devicesteps = jso.getInt("devicesSteps");
                                devices = jso.getInt("devices");
                                flows = jso.getInt("flows");
                                flowsteps = jso.getInt("flowsSteps");
                                description = jso.getString("description");
                                try {
                                    durationpertest = jso.getLong("durationMsec");
                                    randomize = jso.getBoolean("randomized");
                                    // Runs one test with the entry's description, randomization
                                    // flag and duration. A JSONException from a missing key inside
                                    // this try is logged, and the sweep continues.
                                    doTests(jso.getString("description"), currentFlowRun, currentDeviceRun, jso.getBoolean("randomized"), jso.getLong("durationMsec"));
                                } catch (Exception e) {
                                    log.warn(e, e.fillInStackTrace());
                                }
                            }
                        }
                    }
                }
            }
        }
        // Stops the collector after all entries, then clears tester.runner so the tester sees the
        // sweep as finished.
        thisNetflowServer.stop(false);
        tester.runner = null;
        log.warn("Teardown finished, exiting thread");
    }
    /**
     * Address generation keeps the first octet fixed and draws each of the other octets from 0 to
     * its End value minus 1. With the defaults, sources range over 10.0–15.0–127.0–255.
     */
    int srcStartIPFirstOctet = 10;
    int srcStartIPSecondOctetEnd = 16;
    int srcStartIPThirdOctetEnd = 128;
    int srcStartIPFourthOctetEnd = 256;
    int dstStartIPFirstOctet = 10;
    int dstStartIPSecondOctetEnd = 16;
    int dstStartIPThirdOctetEnd = 128;
    int dstStartIPFourthOctetEnd = 256;
    /**
     * tosEnd, the interface ends and the port ends are exclusive upper bounds for random draws.
     * Interfaces become 1..End, source ports 1024..1024+srcPortEnd−1, and destination ports
     * 1025..1025+dstPortEnd−1.
     */
    int tosEnd = 3;
    int dstIntEnd = 4;
    int srcIntEnd = 4;
    int srcPortEnd = 1000;
    int dstPortEnd = 100;
    /**
     * Protocol byte written into even-numbered records (proto1) and odd-numbered records (proto2).
     */
    int proto1 = 6;
    int proto2 = 17;
    /**
     * Number of distinct source and destination addresses generated for each device when
     * randomizing.
     */
    int ipsrclimit = 10;
    int ipdstlimit = 10;
    /**
     * Percentage of the 32 records per packet whose addresses may be redrawn. ipChurnDuration is
     * the minimum gap in milliseconds between such redraws.
     */
    int ipChurnPct = 0;
    long ipChurnDuration = 0;
    boolean deleteStressData = true;
    public CServiceNetflow thisNetflowServer;

    /**
     * Runs one timed test. It checks that the address ranges are large enough, builds the devices,
     * generates their addresses, then keeps sending a forward packet and a mirrored reverse packet
     * per device until endTime. It throttles the send rate toward currentFlowRun records per
     * second, then stores results and tears down.
     */
    private void doTests(String thisdescription, int currentFlowRun, int currentDeviceRun, boolean randomize, long thisduration) {
        int randomrange = 0;
        long lastRandom = 0L;
        if (randomize) {
            // Converts the churn percentage into a record count: 10% gives ceil(32 × 0.1) = 4
            // records, 1% gives ceil(0.32) = 1, and 100% gives all 32. When ipChurnPct is 0 the
            // count stays 0, so no churn happens.
            float v = ((float) ipChurnPct / 100.0f);
            if (ipChurnPct > 0) {
                randomrange = Math.max(1, (int) (Math.ceil(32 * v)));
            }
            // The generation loops below repeat until they find enough unused addresses, so they
            // could never finish if the range were too small. With the defaults, 16 × 128 × 256 =
            // 524288 sources are possible, while 10 addresses for each of 100 devices needs 1000.
            // Returning here skips the test without results or teardown.
            int alloweSources = (srcStartIPSecondOctetEnd) * (srcStartIPThirdOctetEnd) * (srcStartIPFourthOctetEnd);
            if (alloweSources < (ipsrclimit * currentDeviceRun)) {
                log.warn("Not enough source variation, need " + (ipsrclimit * currentDeviceRun) + " configured:" + alloweSources);
                return;
            } else {
                log.warn("Enough source variation, need " + (ipsrclimit * currentDeviceRun) + " configured:" + alloweSources);
            }
            int alloweDestinations = (dstStartIPSecondOctetEnd) * (dstStartIPThirdOctetEnd) * (dstStartIPFourthOctetEnd);
            if (alloweDestinations < (ipdstlimit * currentDeviceRun)) {
                log.warn("Not enough dest variation, need " + (ipdstlimit * currentDeviceRun) + " configured:" + alloweDestinations);
                return;
            } else {
                log.warn("Enough dest variation, need " + (ipdstlimit * currentDeviceRun) + " configured:" + alloweDestinations);
            }
        }
        long pkts = 0;
        long rate = 0;
        // A fixed seed makes every test draw the same random sequence, so runs can be compared.
        Random rn = new Random(1000);
        generateTestsEntries(currentDeviceRun, currentFlowRun);
        startTime = System.currentTimeMillis();
        lastRandom = startTime;
        // endTime is set before the two-second pause below, so that pause counts toward the test's
        // duration.
        endTime = startTime + thisduration;
        // Counts the tests that got past the capacity checks, across the whole sweep.
        iteration++;
        if (ros.zeromqEndpoint != null) {
            // Reset so addResults reports only the drops from this test.
            CZeromqEndpoint.drops = 0L;
        }
        log.debug("Running devices:" + currentDeviceRun + " flows:" + currentFlowRun + " iteration:" + iteration + " of:" + iterations + " randomize:" + randomize);
        int run = 0;
        int m;
        int pos = 0;
        // Start of the current throttle window; reset each time the window closes.
        long startpktcount = System.currentTimeMillis();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Baseline maxima; the send loop raises them each time it samples every 1000 passes.
        maxMemoryUsed = CROSUtils.memoryUsed(Runtime.getRuntime());
        maxProcessorTime = (double) CROSUtils.os.getSystemCpuLoad();
        maxJavaTime = (double) CROSUtils.os.getProcessCpuLoad();
        long thismaxMemoryUsed = CROSUtils.memoryUsed(Runtime.getRuntime());
        double thismaxProcessorTime = (double) CROSUtils.os.getSystemCpuLoad();
        double thismaxJavaTime = (double) CROSUtils.os.getProcessCpuLoad();
        // Ten rotating forward and reverse buffers, chosen by run % 10, so the last ten packets
        // sent came from different arrays.
        byte[][] V9_1B_this_test = new byte[10][];
        byte[][] V9_1BReverse_this_test = new byte[10][];
        if (randomize) {
            // track addresses already handed out so every generated address is distinct
            HashSet<Integer> sourceIPs = new HashSet<>();
            HashSet<Integer> dstIPs = new HashSet<>();

            // Each device's address tables are replaced for every test, sized by the two limits.
            for (CStressIP t : ips) {
                t.ipsSource = new byte[ipsrclimit][4];
                t.ipsDst = new byte[ipdstlimit][4];
                for (int i = 0; i < ipsrclimit;) {
                    byte o2 = (byte) rn.nextInt(srcStartIPSecondOctetEnd);
                    byte o3 = (byte) rn.nextInt(srcStartIPThirdOctetEnd);
                    byte o4 = (byte) rn.nextInt(srcStartIPFourthOctetEnd);
                    int total = (o2 << 16) + (o3 << 8) + o4;
                    if (!sourceIPs.contains(total)) {
                        t.ipsSource[i] = new byte[]{(byte) srcStartIPFirstOctet, o2, o3, o4};
                        sourceIPs.add(total);
                        i++;
                    }
                }
                for (int i = 0; i < ipdstlimit;) {
                    byte o2 = (byte) rn.nextInt(dstStartIPSecondOctetEnd);
                    byte o3 = (byte) rn.nextInt(dstStartIPThirdOctetEnd);
                    byte o4 = (byte) rn.nextInt(dstStartIPFourthOctetEnd);
                    int total = (o2 << 16) + (o3 << 8) + o4;
                    if (!dstIPs.contains(total)) {
                        t.ipsDst[i] = new byte[]{(byte) dstStartIPFirstOctet, o2, o3, o4};
                        dstIPs.add(total);
                        i++;
                    }
                }
                log.warn("ipsrclimit:" + ipsrclimit
                        + ",ipdstlimit:" + ipdstlimit
                        + ",sourceIPs:" + sourceIPs.size()
                        + ",dstIPs:" + dstIPs.size()
                        + " randomrange:" + randomrange
                        + "  ipChurnDuration:" + ipChurnDuration
                        + " ipChurnPct:" + ipChurnPct);
            }

        }

        // Both buffer sets are parsed from the same template strings at the start of each test.
        // Changes made in an earlier test are discarded, and forward and reverse start out
        // identical.
        for (int i = 0; i < 10; i++) {
            V9_1B_this_test[i] = DatatypeConverter.parseHexBinary(CStressTester.V9_1S[i]);
            V9_1BReverse_this_test[i] = DatatypeConverter.parseHexBinary(CStressTester.V9_1S[i]);
        }
        int ipcount = 0;
        int ipcountpossrc = 0;
        int ipcountposdst = 0;
        // Each pass sends one packet pair per device; the loop ends at endTime or when either stop
        // flag turns false.
        while ((tester.keepRunning) && (ROS.keepRunning) && (System.currentTimeMillis() < endTime)) {
            long n = System.currentTimeMillis();
            pos = run % 10;
            // Samples memory and CPU on passes 0, 1000, 2000 and so on, keeping the highest values
            // seen.
            if ((run % 1000) == 0) {
                thismaxMemoryUsed = CROSUtils.memoryUsed(Runtime.getRuntime());
                thismaxProcessorTime = (double) CROSUtils.os.getSystemCpuLoad();
                thismaxJavaTime = (double) CROSUtils.os.getProcessCpuLoad();
                if (thismaxMemoryUsed > maxMemoryUsed) {
                    maxMemoryUsed = thismaxMemoryUsed;
                }
                if (thismaxProcessorTime > maxProcessorTime) {
                    maxProcessorTime = thismaxProcessorTime;
                }
                if (thismaxJavaTime > maxJavaTime) {
                    maxJavaTime = thismaxJavaTime;
                }
            }
            for (CStressIP t : ips) {
                if (randomize) {
                    // 32 flow records of 44 bytes each, starting at offset 24
                    for (int i = 0; i < 32; i++) {
                        // Each record uses a random source and destination taken from this
                        // device's generated tables.
                        ipcountpossrc = rn.nextInt(ipsrclimit);
                        ipcountposdst = rn.nextInt(ipdstlimit);
                        // Record i starts at 24 + 44·i; record 31 starts at 1388 and ends at byte
                        // 1431.
                        m = 24 + (i * 44);
                        V9_1B_this_test[pos][m + 8] = (byte) 0;
                        // input and output interfaces
                        setShort((rn.nextInt(srcIntEnd))+1, V9_1B_this_test[pos], m + 16);
                        setShort((rn.nextInt(dstIntEnd))+1, V9_1B_this_test[pos], m + 18);
                        // Only the first randomrange records of a packet may churn, and only once
                        // more than ipChurnDuration ms have passed since lastRandom. Churned
                        // addresses overwrite octets 2–4 in place without a uniqueness check and
                        // keep the fixed first octet.
                        if (((randomrange > 0) && (i < randomrange)) && ((n - lastRandom) > ipChurnDuration)) {
                            t.ipsSource[ipcountpossrc][1] = (byte) rn.nextInt(srcStartIPSecondOctetEnd);
                            t.ipsSource[ipcountpossrc][2] = (byte) rn.nextInt(srcStartIPThirdOctetEnd);
                            t.ipsSource[ipcountpossrc][3] = (byte) rn.nextInt(srcStartIPFourthOctetEnd);
                            t.ipsDst[ipcountposdst][1] = (byte) rn.nextInt(dstStartIPSecondOctetEnd);
                            t.ipsDst[ipcountposdst][2] = (byte) rn.nextInt(dstStartIPThirdOctetEnd);
                            t.ipsDst[ipcountposdst][3] = (byte) rn.nextInt(dstStartIPFourthOctetEnd);
                        }
                        V9_1B_this_test[pos][m + 20] = t.ipsSource[ipcountpossrc][0];
                        V9_1B_this_test[pos][m + 21] = t.ipsSource[ipcountpossrc][1];
                        V9_1B_this_test[pos][m + 22] = t.ipsSource[ipcountpossrc][2];
                        V9_1B_this_test[pos][m + 23] = t.ipsSource[ipcountpossrc][3];
                        V9_1B_this_test[pos][m + 24] = t.ipsDst[ipcountposdst][0];
                        V9_1B_this_test[pos][m + 25] = t.ipsDst[ipcountposdst][1];
                        V9_1B_this_test[pos][m + 26] = t.ipsDst[ipcountposdst][2];
                        V9_1B_this_test[pos][m + 27] = t.ipsDst[ipcountposdst][3];
                        // Even-numbered records get proto1 and odd-numbered records get proto2.
                        V9_1B_this_test[pos][m + 28] = (byte) (((i % 2) == 0) ? proto1 : proto2);
                        V9_1B_this_test[pos][m + 29] = (byte) (rn.nextInt(tosEnd));
                        setShort(rn.nextInt(srcPortEnd) + 1024, V9_1B_this_test[pos], m + 30);
                        setShort(rn.nextInt(dstPortEnd) + 1025, V9_1B_this_test[pos], m + 32);
                        //swap interfaces and ips
                        V9_1BReverse_this_test[pos][m + 16] = V9_1B_this_test[pos][m + 18];
                        V9_1BReverse_this_test[pos][m + 17] = V9_1B_this_test[pos][m + 19];
                        V9_1BReverse_this_test[pos][m + 18] = V9_1B_this_test[pos][m + 16];
                        V9_1BReverse_this_test[pos][m + 19] = V9_1B_this_test[pos][m + 17];
                        V9_1BReverse_this_test[pos][m + 20] = V9_1B_this_test[pos][m + 24];
                        V9_1BReverse_this_test[pos][m + 21] = V9_1B_this_test[pos][m + 25];
                        V9_1BReverse_this_test[pos][m + 22] = V9_1B_this_test[pos][m + 26];
                        V9_1BReverse_this_test[pos][m + 23] = V9_1B_this_test[pos][m + 27];
                        V9_1BReverse_this_test[pos][m + 24] = V9_1B_this_test[pos][m + 20];
                        V9_1BReverse_this_test[pos][m + 25] = V9_1B_this_test[pos][m + 21];
                        V9_1BReverse_this_test[pos][m + 26] = V9_1B_this_test[pos][m + 22];
                        V9_1BReverse_this_test[pos][m + 27] = V9_1B_this_test[pos][m + 23];

                        //copy proto/tos
                        V9_1BReverse_this_test[pos][m + 28] = V9_1B_this_test[pos][m + 28];
                        V9_1BReverse_this_test[pos][m + 29] = V9_1B_this_test[pos][m + 29];

                        //reverse ports
                        V9_1BReverse_this_test[pos][m + 30] = V9_1B_this_test[pos][m + 32];
                        V9_1BReverse_this_test[pos][m + 31] = V9_1B_this_test[pos][m + 33];
                        V9_1BReverse_this_test[pos][m + 32] = V9_1B_this_test[pos][m + 30];
                        V9_1BReverse_this_test[pos][m + 33] = V9_1B_this_test[pos][m + 31];
                        ipcount++;
                    }
                }
                // Sends CStressTester.templateV9_1B once every 1000 passes, starting at pass 10;
                // it counts as one packet.
                if (run % 1000 == 10) {
                    thisNetflowServer.processPacket(t.ip, 1024, CStressTester.templateV9_1B, n);
                    t.packets++;
                    pkts++;
                }
                // pkts counts 64 per device per pass: two packets of 32 records each. t.packets
                // counts the two packets.
                pkts += 64;
                t.packets += 2;

                // Each send passes a copy, so the next pass can rewrite the rotating buffer
                // without changing what was already handed over.
                thisNetflowServer.processPacket(t.ip, 1024, Arrays.copyOf(V9_1B_this_test[pos], V9_1B_this_test[pos].length), n);
                thisNetflowServer.processPacket(t.ip, 1024, Arrays.copyOf(V9_1BReverse_this_test[pos], V9_1BReverse_this_test[pos].length), n);

            }
            // lastRandom moves only after the pass over all devices, so churn applies for every
            // device during a single pass in each window.
            if ((n - lastRandom) > ipChurnDuration) {
                log.warn("churning (n-lastRandom) " + (n - lastRandom) + " >ipChurnDuration:" + ipChurnDuration);
                lastRandom = n;
            }
            // throttle so the packet rate follows the requested flow count
            if (pkts > 1000) {
                // Once more than 1000 records are counted, the pause length is chosen. If the
                // window already took over a second, no pause is added. Otherwise the sleep is
                // (1000 − diff) / (flows / pkts). For example, flows 1000 and pkts 1280 after 100
                // ms give div 0.78125 and a sleep of 1152 ms, about 1022 records per second.
                long diff = System.currentTimeMillis() - startpktcount;
                if (diff > 1000) {
                    log.debug("Not Sleeping"
                            + "  currentFlowRun:" + currentFlowRun
                            + " pkts:" + pkts);
                } else {
                    div = (float) currentFlowRun / (float) pkts;
                    try {
                        sleeper = (1000 - diff) / div;
                        Thread.sleep((long) sleeper);
                    } catch (InterruptedException ex) {
                        java.util.logging.Logger.getLogger(CStressTester.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                pkts = 0;
                startpktcount = System.currentTimeMillis();
            }
            run++;

        }
        try {
            // Results are stored only while the server keeps running. tearDown runs in the finally
            // block, so it happens even if addResults throws.
            if (ROS.keepRunning) {
                addResults(thisdescription);
            }
        } finally {
            tearDown();
        }
    }

    /**
     * Linear scan over entries 0 to i−1 of ips. Returns false at the first entry whose octet bytes
     * match the given values, and true when none matches or i is 0.
     */
    private boolean doesntHave(int i, byte o2, byte o3, byte o4, byte[][] ips) {
        for (int j = 0; j < i; j++) {
            if ((ips[j][1] == o2)
                    && (ips[j][2] == o2)
                    && (ips[j][3] == o4)) {
                return false;
            }
        }
        return true;
    }

    public CServiceNetflow getThisNetflowServer() {
        return thisNetflowServer;
    }

    /**
     * @return the currentDeviceRun
     */
    public int getCurrentDeviceRun() {
        return currentDeviceRun;
    }
    public int iteration = 0;

    /**
     * @return the currentFlowRun
     */
    public int getCurrentFlowRun() {
        return currentFlowRun;
    }

    /**
     * @return the startingIP
     */
    public String getStartingIP() {
        return startingIP;
    }

    /**
     * @return the endTime
     */
    public long getEndTime() {
        return endTime;
    }
    /**
     * Wall-clock start of the current test, set in doTests.
     */
    public long startTime = 0L;

    /**
     * @return the startTime
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @return the iteration
     */
    public int getIteration() {
        return iteration;
    }

    /**
     * @return the devices
     */
    public int getDevices() {
        return devices;
    }

    /**
     * @return the devicesteps
     */
    public int getDevicesteps() {
        return devicesteps;
    }

    /**
     * @return the flows
     */
    public int getFlows() {
        return flows;
    }

    /**
     * Does nothing but log when deleteStressData is false. Otherwise it waits five seconds before
     * removing the test's devices and data. On Postgres it deletes only rows newer than thisStart
     * for each test device, then drops matching netflow tables. Elsewhere it truncates whole
     * tables, clearing all rows.
     */
    private void tearDown() {
        long start = System.currentTimeMillis();
        if (!deleteStressData) {
            log.debug("No Teardown Requested ");
        } else {
            log.debug("Teardown");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(CStressTestRunner.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (ROS.isPostgres) {
                // Collects the uniquedeviceid of each removed device; the table-drop step below
                // matches against these ids.
                HashSet<Integer> ids = new HashSet<>();
                for (CStressIP t : ips) {
                    if (ROS.customerData.devices.containsKey(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)))) {
                        CDevice dev = ROS.customerData.devices.get(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)));
                        ids.add(dev.uniquedeviceid);
                        ros.deviceManager.removeDevice(dev);
                        ros.databaseManager.executePrepared("delete from searchips where firstseen >? and device=? ", new Object[]{thisStart, dev.ip}, true);
                        ros.databaseManager.executePrepared("delete from summarydscp where firstseen >? and device=? ", new Object[]{thisStart, dev.ip}, true);
                        ros.databaseManager.executePrepared("delete from summaryfpr where firstseen >? and device=? ", new Object[]{thisStart, dev.ip}, true);
                        ros.databaseManager.executePrepared("delete from summaryinterfaces where firstseen >? and device=? ", new Object[]{thisStart, dev.ip}, true);
                        ros.databaseManager.executePrepared("delete from summarytraffic where firstseen >? and device=? ", new Object[]{thisStart, dev.ip}, true);
                        ros.databaseManager.executePrepared("delete from summaryinterfaces where firstseen >? and device=? ", new Object[]{thisStart, dev.ip}, true);
                        ros.databaseManager.executePrepared("delete from events where firstseen >? and device=? ", new Object[]{thisStart, dev.ip}, true);
                    }
                }
                // In LIKE, _ is a wildcard, so the Java string uses \\_ to produce a literal
                // underscore.
                Vector<Object[]> v = ros.databaseManager.getVectorFromDB("SELECT table_name FROM information_schema.tables where table_name like 'netflow%0\\_5\\_%\\_%' ORDER BY table_schema,table_name;");
                for (int i = 0; i < v.size(); i++) {
                    Object[] o = v.elementAt(i);
                    String name = (String) o[0];
                    // The name is split on underscores and its fourth field is parsed as an id.
                    // For example, netflow10_5_3_17 splits into netflow10, 5, 3, 17, and the table
                    // is dropped only if 17 is among the removed devices' ids.
                    String[] d = name.split("_");
                    if (ids.contains(Integer.parseInt(d[3]))) {
                        ros.databaseManager.executePrepared("drop table " + name, null, true);
                    }
                }
            } else {
                // Non-Postgres path: devices are removed one by one, but the truncations below
                // clear every row in those tables.
                for (CStressIP t : ips) {
                    if (ROS.customerData.devices.containsKey(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)))) {
                        CDevice dev = ROS.customerData.devices.get(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)));
                        ros.deviceManager.removeDevice(dev);
                    }
                }
                ros.databaseManager.executePrepared("truncate table netflow;", null, true);
                ros.databaseManager.executePrepared("truncate table  searchips", null, true);
                ros.databaseManager.executePrepared("truncate table summarydscp", null, true);
                ros.databaseManager.executePrepared("truncate table summaryfpr", null, true);
                ros.databaseManager.executePrepared("truncate table summaryinterfaces", null, true);
                ros.databaseManager.executePrepared("truncate table summarytraffic", null, true);
                ros.databaseManager.executePrepared("truncate table summaryinterfaces", null, true);
                ros.databaseManager.executePrepared("truncate table events", null, true);
            }
        }
        log.debug("Teardown done in " + (System.currentTimeMillis() - start));
    }
    /**
     * Peak values recorded during the current test's send loop, reported by addResults.
     */
    long maxMemoryUsed = 0L;
    double maxProcessorTime = 0.0D;
    double maxJavaTime = 0.0D;
    /**
     * Rebuilt for each test by generateTestsEntries; tearDown, addResults and getIps read it.
     */
    public ArrayList<CStressIP> ips;

    /**
     * Builds one result object from the peak memory and CPU values, other OS figures sampled now,
     * database table statistics, per-device stats summed into total, and per-receiver counts from
     * processorssv9. It appends the result to tester.results and inserts it, with a details
     * object, into stresstestresults.
     */
    private void addResults(String description) {

        log.warn("addResults");
        JSONObject res = new JSONObject();
        JSONObject serverstats = new JSONObject();
        serverstats.put("totalPhysicalMemorySize", (long) CROSUtils.os.getTotalPhysicalMemorySize());
        serverstats.put("memoryUsed", maxMemoryUsed);
        serverstats.put("committedVirtualMemorySize", (long) CROSUtils.os.getCommittedVirtualMemorySize());
        serverstats.put("freePhysicalMemorySize", (long) CROSUtils.os.getFreePhysicalMemorySize());
        serverstats.put("freeSwapSpaceSize", CROSUtils.os.getFreeSwapSpaceSize());
        serverstats.put("processCpuLoad", maxJavaTime);
        serverstats.put("processCpuTime", (long) CROSUtils.os.getProcessCpuTime());

        serverstats.put("systemCpuLoad", maxProcessorTime);
        serverstats.put("totalSwapSpaceSize", (long) CROSUtils.os.getTotalSwapSpaceSize());
        res.put("currentIteration", currentIteration);
        res.put("iteration", iteration);
        res.put("iterations", iterations);
        res.put("durationpertest", durationpertest);
        res.put("serverstats", serverstats);
        res.put("starttime", startTime);
        res.put("endtime", endTime);
        res.put("devices", currentDeviceRun);
        res.put("description", description);
        res.put("flows", currentFlowRun);
        res.put("zmqdrops", CZeromqEndpoint.drops);
        // Sum of getDroppedReceiver over every non-null receiver; stored as drops and in the
        // receiverdrops column.
        long drops = 0;

        JSONObject tableStata = ros.databaseManager.getNamedTableStatsNetflow();
        res.put("saving", tableStata);
        JSONArray devicesstats = new JSONArray();
        long totalscore = 0L;
        for (CStressIP t : ips) {
            if (ROS.customerData.devices.containsKey(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)))) {
                CDevice dev = ROS.customerData.devices.get(CROSUtils.inet_atob(CROSUtils.inet_itoa(t.ip)));
                JSONObject j = dev.getStatsJSON();
                // Only devices still present in customerData are counted; each must have a long
                // "total" in its stats.
                totalscore += j.getLong("total");
                devicesstats.put(new JSONObject().put("ip", CROSUtils.inet_itoa(t.ip)).put("stats", j));
            }
        }
        res.put("total", totalscore);
        res.put("devicesstats", devicesstats);
        JSONArray receivers = new JSONArray();
        if (thisNetflowServer != null) {
            for (int i = 0; i < thisNetflowServer.processorssv9.length; i++) {
                if (thisNetflowServer.processorssv9[i] != null) {
                    JSONObject receiver = new JSONObject();
                    receiver.put("" + i, new JSONObject());
                    drops += thisNetflowServer.processorssv9[i].getDroppedReceiver();
                    receiver.put("dropped", thisNetflowServer.processorssv9[i].getDroppedReceiver());
                    receiver.put("received", thisNetflowServer.processorssv9[i].getReceived());
                    receiver.put("max", thisNetflowServer.processorssv9[i].getMax());
                    receiver.put("id", i);
                    receivers.put(receiver);
                }
            }
        }
        res.put("drops", drops);
        res.put("receivers", receivers);
        res.put("id", System.currentTimeMillis());

        res.put("health", ros.healthJSON(ros, true));
        // details goes only into the database row and the log, not into the result appended to
        // tester.results.
        JSONObject details = new JSONObject();
        details.put("random", randomize);
        details.put("buildNumber", ROS.defaultProps.getProperty("BUILD"));
        details.put("buildDate", ROS.defaultProps.getProperty("DATE"));
        details.put("VERSION", ROS.defaultProps.getProperty("VERSION"));
        details.put("product", "acme traffic");
        details.put("installTime", Long.parseLong(ros.runningargs.get("installtime")));
        // Time since this test's startTime, not since the process started.
        details.put("upTime", System.currentTimeMillis() - startTime);
        details.put("os", CROSUtils.getOsName());
        tester.results.put(res);
        log.debug(this.description);
        log.debug(thisStart);
        log.debug(System.currentTimeMillis() - thisStart);
        log.debug(currentDeviceRun);
        log.debug(currentFlowRun);
        log.debug(currentIteration);
        log.debug(durationpertest);
        log.debug(tableStata.get("flowTabledrops"));
        log.debug(drops);
        log.debug(res.toString());
        log.debug(details.toString());
        // firstseen is thisStart, and duration is the time elapsed since the runner was
        // constructed.
        ros.databaseManager.executePrepared("insert into stresstestresults (description,firstseen,duration,devices,flows,iterations,runperiod,dbdrops,receiverdrops,results,details) values (?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{this.description,
                    thisStart, System.currentTimeMillis() - thisStart,
                    currentDeviceRun,
                    currentFlowRun,
                    currentIteration,
                    durationpertest,
                    tableStata.get("flowTabledrops"), drops, res.toString(), details.toString()});
        ros.databaseManager.cleanNamedTables(System.currentTimeMillis());
        log.warn("addResults done");

    }

    /**
     * @return the ips
     */
    public ArrayList<CStressIP> getIps() {
        return ips;
    }

    private void startup() {
    }

    /**
     * Clears and refills the shared device list with thdevices entries at consecutive integer
     * addresses. For example, 3 devices produce start, start+1 and start+2, where start is the
     * integer value of startingIP.
     */
    private void generateTestsEntries(int thdevices, int thflows) {
        if (ips != null) {
            ips.clear();
        } else {
            ips = new ArrayList<>();
        }
        int start = CROSUtils.inet_atoi(startingIP);
        for (int i = 0; i < thdevices; i++) {
            ips.add(new CStressIP(ros, (start + i)));
        }

    }

}
