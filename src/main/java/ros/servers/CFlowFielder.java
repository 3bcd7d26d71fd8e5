/*
 * Keeps one array of processors per flow format, indexed by slot and sized by the static
 * ROS.netflowThreadModder, and routes incoming sFlow datagrams to them. The constructor leaves the
 * arrays null, so resizeProcessors must run before init or createProcessorThread, which store into
 * them. init then fills every slot with a started thread for each of the seven format codes in
 * versions. checkSFlow picks a slot from the sender address and pushes the datagram to that slot's
 * sFlow processor. checkDuplicateDeviceProcessing walks every slot and reports which format codes
 * each device was seen under.
 */
package ros.servers;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

import ros.CROSUtils;
import ros.ROS;

/**
 * system for forwarding flow data to Flow Processors. For each of the incoming
 * data formats there is an array holding one processor instance per thread
 * slot (ROS.netflowThreadModder); a source is assigned to a slot by a mod
 * operation of its address on the number of slots.
 */
public class CFlowFielder {

    /**
     * Passed to every processor built in createProcessorThread.
     */
    ROS ros;

    public CFlowFielder(ROS aros) {
        ros = aros;
    }

    private static final Logger log = Logger.getLogger("CFlowFielder");
    /**
     * Each array is indexed by slot number 0 to ROS.netflowThreadModder-1, and a null entry means
     * no processor was created for that slot.
     */
    CSFlowV5[] processorssflowV5;
    CNetflowV1[] processorssv1;
    CNetflowV2[] processorssv2;
    CNetflowV5[] processorssv5;
    CNetflowV7[] processorssv7;
    public CNetflowV9_2[] processorssv9;
    CNetflowIPFIX[] processorsvIPFIX;

    /**
     * Allocates any array that is null or shorter than ROS.netflowThreadModder, then resets
     * counters on every processor present in slots 0 to netflowThreadModder-1. A replaced array
     * starts with every slot null, and the old processors are not copied into it, so after the
     * slot count grows, init or createProcessorThread has to fill it again. Arrays that are
     * already long enough are kept as they are.
     */
    public final void resizeProcessors() {
        if (this.processorssflowV5 == null || this.processorssflowV5.length < ROS.netflowThreadModder) {
            this.processorssflowV5 = new CSFlowV5[ROS.netflowThreadModder];
        }
        if (this.processorssv1 == null || this.processorssv1.length < ROS.netflowThreadModder) {
            this.processorssv1 = new CNetflowV1[ROS.netflowThreadModder];
        }
        if (this.processorssv5 == null || this.processorssv5.length < ROS.netflowThreadModder) {
            this.processorssv5 = new CNetflowV5[ROS.netflowThreadModder];
        }
        if (this.processorssv2 == null || this.processorssv2.length < ROS.netflowThreadModder) {
            this.processorssv2 = new CNetflowV2[ROS.netflowThreadModder];
        }
        if (this.processorssv7 == null || this.processorssv7.length < ROS.netflowThreadModder) {
            this.processorssv7 = new CNetflowV7[ROS.netflowThreadModder];
        }
        if (this.processorssv9 == null || this.processorssv9.length < ROS.netflowThreadModder) {
            this.processorssv9 = new CNetflowV9_2[ROS.netflowThreadModder];
        }
        if (this.processorsvIPFIX == null || this.processorsvIPFIX.length < ROS.netflowThreadModder) {
            this.processorsvIPFIX = new CNetflowIPFIX[ROS.netflowThreadModder];
        }

        // An exception in one slot is logged with the slot number and the loop goes on, so later
        // slots are still reset. Within the failing slot, the formats after the one that threw are
        // skipped.
        for (int n = 0; n < ROS.netflowThreadModder; n++) {
            try {
                if (this.processorssflowV5[n] != null) {
                    this.processorssflowV5[n].resetCounters();
                }
                if (this.processorssv1[n] != null) {
                    this.processorssv1[n].resetCounters();
                }
                if (this.processorssv5[n] != null) {
                    this.processorssv5[n].resetCounters();
                }
                if (this.processorssv2[n] != null) {
                    this.processorssv2[n].resetCounters();
                }
                if (this.processorssv7[n] != null) {
                    this.processorssv7[n].resetCounters();
                }
                if (this.processorssv9[n] != null) {
                    this.processorssv9[n].resetCounters();
                }
                if (this.processorsvIPFIX[n] != null) {
                    this.processorsvIPFIX[n].resetCounters();
                }
            } catch (Exception ex) {
                log.warn(ex + " at:" + n, ex.fillInStackTrace());
            }
        }
    }

    /**
     * creates the processor for the given flow version in the given slot and
     * starts its thread
     */
    public void createProcessorThread(int modder, int version) {
        // Codes 1, 2, 5, 7 and 9 select the NetFlow processors, 10 selects IPFIX and 15 selects
        // sFlow. Each branch stores the new processor in slot modder, replacing any earlier one,
        // then starts its thread, names it class:slot version (for example CNetflowV5:3 5) and
        // records the thread on the processor. modder must be below the array length set by
        // resizeProcessors. An unknown code only logs a warning.
        switch (version) {
            case 1:
                CNetflowV1 proc1 = new CNetflowV1(modder, ros);
                processorssv1[modder] = proc1;
                Thread t = new Thread(proc1);
                t.start();
                t.setName(proc1.getClass().getSimpleName() + ":" + modder + " " + version);
                proc1.mythread = t;
                break;
            case 2:
                CNetflowV2 proc2 = new CNetflowV2(modder, ros);
                processorssv2[modder] = proc2;
                t = new Thread(proc2);
                t.start();
                t.setName(proc2.getClass().getSimpleName() + ":" + modder + " " + version);
                proc2.mythread = t;
                break;
            case 5:
                CNetflowV5 proc5 = new CNetflowV5(modder, ros);
                processorssv5[modder] = proc5;
                t = new Thread(proc5);
                t.start();
                t.setName(proc5.getClass().getSimpleName() + ":" + modder + " " + version);
                proc5.mythread = t;
                break;
            case 7:
                CNetflowV7 proc7 = new CNetflowV7(modder, ros);
                processorssv7[modder] = proc7;
                t = new Thread(proc7);
                t.start();
                t.setName(proc7.getClass().getSimpleName() + ":" + modder + " " + version);
                proc7.mythread = t;
                break;
            case 9:
                CNetflowV9_2 proc9 = new CNetflowV9_2(modder, ros);
                processorssv9[modder] = proc9;
                t = new Thread(proc9);
                t.start();
                t.setName(proc9.getClass().getSimpleName() + ":" + modder + " " + version);
                proc9.mythread = t;
                break;
            case 10:
                CNetflowIPFIX procIPFIX = new CNetflowIPFIX(modder, ros);
                processorsvIPFIX[modder] = procIPFIX;
                t = new Thread(procIPFIX);
                t.start();
                t.setName(procIPFIX.getClass().getSimpleName() + ":" + modder + " " + version);
                procIPFIX.mythread = t;
                break;
            case 15:
                CSFlowV5 procSFlow = new CSFlowV5(modder, ros);
                processorssflowV5[modder] = procSFlow;
                t = new Thread(procSFlow);
                t.start();
                t.setName(procSFlow.getClass().getSimpleName() + ":" + modder + " " + version);
                procSFlow.mythread = t;
                break;
            default:
                log.warn("Unknown thread type thread" + modder + " version:" + version);
                break;
        }
    }
    /**
     * These are the codes init creates in every slot, and each must match a case in
     * createProcessorThread. sFlow uses 15, the same code checkDuplicateDeviceProcessing records
     * for it.
     */
    int[] versions = new int[]{1, 2, 5, 7, 9, 10, 15};

    byte buffer[];
    int version;

    /**
     * Creates ROS.netflowThreadModder × versions.length processors, each on its own thread. For
     * example, 4 slots give 4 × 7 = 28 threads.
     */
    void init() {
        for (int thread = 0; thread < ROS.netflowThreadModder; thread++) {
            for (int v = 0; v < versions.length; v++) {
                createProcessorThread(thread, versions[v]);
            }
        }
    }

    /**
     * Reads the static slot count, so every instance reports the same value.
     */
    public int getModder() {
        return ROS.netflowThreadModder;
    }

    /**
     * These getters return the live arrays, so a caller writing into them changes what this object
     * dispatches to.
     */
    public CSFlowV5[] getProcessorssflowV5() {
        return processorssflowV5;
    }

    public CNetflowV1[] getProcessorssv1() {
        return processorssv1;
    }

    public CNetflowV5[] getProcessorssv5() {
        return processorssv5;
    }

    public CNetflowV2[] getProcessorssv2() {
        return processorssv2;
    }

    public CNetflowV7[] getProcessorssv7() {
        return processorssv7;
    }

    public CNetflowV9_2[] getProcessorssv9() {
        return processorssv9;
    }

    public CNetflowIPFIX[] getProcessorsvIPFIX() {
        return processorsvIPFIX;
    }

    /**
     * Needs at least 12 bytes because the last read takes the unsigned int at offsets 8 to 11.
     */
    public void checkSFlow(int address, int srcport, byte[] buffer, long currentSysTime) {
        if (buffer == null || buffer.length < 12) {
            log.debug("Short packet From " + CROSUtils.inet_itoa(address));
            return;
        }
        // The unsigned short at offset 2 is the low half of the 32-bit version word at offset 0,
        // and only 5 is accepted. In sFlow v5 the word at offset 4 is the agent address type,
        // where 1 means IPv4, and the word at offset 8 is the agent address.
        switch (CROSUtils.toUShort(buffer, 2)) {
            case 5:
                switch ((int) CROSUtils.toUInt(buffer, 4)) {
                    case 1:
                        // Math.floorMod keeps the slot within 0..netflowThreadModder-1 even when
                        // the int address is negative. For example, address -5 with 4 slots gives
                        // slot 3, where -5 % 4 would give -1. The slot's processor must already
                        // exist.
                        processorssflowV5[Math.floorMod(address, ROS.netflowThreadModder)].push((int) CROSUtils.toUInt(buffer, 8), srcport, buffer, currentSysTime);
                        return;
                    default:
                        log.debug("Unsupported Address Type :" + (int) CROSUtils.toUInt(buffer, 4) + " From " + CROSUtils.inet_itoa(address));
                }
                return;
            default:
                log.debug("Unknown version:" + (int) CROSUtils.toUShort(buffer, 2) + " From " + CROSUtils.inet_itoa(address));
        }
    }

    /**
     * Adds to h, keyed by device, the format codes whose processors in any slot have seen that
     * device: 1, 2, 5, 7, 9, 10, and 0xF (15) for sFlow. Null arrays and empty slots are skipped.
     * h is not cleared, so entries from an earlier call remain.
     */
    public void checkDuplicateDeviceProcessing(HashMap<Integer, HashSet<Integer>> h) {
        for (int n = 0; n < ROS.netflowThreadModder; n++) {
            int[] devices;
            if (processorssflowV5 != null && processorssflowV5[n] != null) {
                devices = processorssflowV5[n].listSeendevice(processorssflowV5[n].version);
                for (int i = 0; i < devices.length; i++) {
                    addDeviceVersion(h, devices[i], 0xF);
                }
            }

            if (processorssv1 != null && processorssv1[n] != null) {
                devices = processorssv1[n].listSeendevice(processorssv1[n].version);
                for (int i = 0; i < devices.length; i++) {
                    addDeviceVersion(h, devices[i], 1);
                }
            }

            if (processorssv5 != null && processorssv5[n] != null) {
                devices = processorssv5[n].listSeendevice(processorssv5[n].version);
                for (int i = 0; i < devices.length; i++) {
                    addDeviceVersion(h, devices[i], 5);
                }
            }

            if (processorssv2 != null && processorssv2[n] != null) {
                devices = processorssv2[n].listSeendevice(processorssv2[n].version);
                for (int i = 0; i < devices.length; i++) {
                    addDeviceVersion(h, devices[i], 2);
                }
            }

            if (processorssv7 != null && processorssv7[n] != null) {
                devices = processorssv7[n].listSeendevice(processorssv7[n].version);
                for (int i = 0; i < devices.length; i++) {
                    addDeviceVersion(h, devices[i], 7);
                }
            }

            if (processorssv9 != null && processorssv9[n] != null) {
                devices = processorssv9[n].listSeendevice(processorssv9[n].version);
                for (int i = 0; i < devices.length; i++) {
                    addDeviceVersion(h, devices[i], 9);
                }
            }

            if (processorsvIPFIX != null && processorsvIPFIX[n] != null) {
                devices = processorsvIPFIX[n].listSeendevice(processorsvIPFIX[n].version);
                for (int i = 0; i < devices.length; i++) {
                    addDeviceVersion(h, devices[i], 10);
                }
            }
        }
    }

    /**
     * Creates the set the first time a device appears. Because it is a HashSet, a device reported
     * by several slots of the same format records that code once. For example, a device seen by a
     * v5 slot and a v9 slot ends with {5, 9}.
     */
    private void addDeviceVersion(HashMap<Integer, HashSet<Integer>> h, int device, int i) {
        if (!h.containsKey(device)) {
            h.put(device, new HashSet<>());
        }
        h.get(device).add(i);
    }

}
