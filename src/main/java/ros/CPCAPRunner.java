/*
 * Replays UDP payloads from a capture file into the running flow-collection service, so that
 * service can be driven without live exporters. run() looks up the first CServiceNetflow among
 * ros.servers and opens the capture. It then hands each packet to the handler, which passes UDP
 * payloads to processPacket with the sender's address and port and times each call. Pacing comes
 * from delayBetweenPackets and checksBetweenDelays, taken either from pps or from pipe-separated
 * fields in the filename. The handler, run() and the getters share packetCount, currentLoop and
 * netflowReceiver, and a cleared ROS.keepRunning ends both the packet loop and the replay loop.
 */
package ros;

import io.pkts.PacketHandler;
import io.pkts.Pcap;
import io.pkts.buffer.Buffer;
import io.pkts.framer.FramingException;
import io.pkts.packet.Packet;
import io.pkts.packet.UDPPacket;
import io.pkts.protocol.Protocol;

import java.io.IOException;
import java.util.logging.Level;

import org.apache.log4j.Logger;

import ros.servers.CServiceNetflow;

public class CPCAPRunner implements Runnable {

    public String id;
    String filename;
    ROS ros;
    /**
     * Milliseconds slept after every checksBetweenDelays-th UDP packet; stays 100 unless a
     * constructor overrides it.
     */
    long delayBetweenPackets = 100;
    int checksBetweenDelays = 1;
    int loops = 0;
    public String getId() {
        return id;
    }
    private final static Logger log = Logger.getLogger(CPCAPRunner.class.getSimpleName());
    /**
     * Set to true only by the pps constructor.
     */
    public boolean tester = false;
    int pps;

    public int getPps() {
        return pps;
    }

    /**
     * Turns a packet rate into a per-packet delay with integer division, so pps 300 gives 1000/300
     * = 3 ms and any pps above 1000 gives 0 ms. checksBetweenDelays stays 1, so the delay follows
     * every UDP packet.
     */
    public CPCAPRunner(String id, ROS ros, String filename, int loops, int pps) {
        this.id = id;
        this.pps = pps;
        this.ros = ros;
        if (pps == 0) {
            delayBetweenPackets = 0;
        } else {
            delayBetweenPackets = 1000 / pps;
        }
        this.loops = loops;
        this.filename = filename;
        tester = true;
        log.warn("Starting with filename:" + filename + " delay:" + delayBetweenPackets + " checksBetweenDelays:" + checksBetweenDelays + " loops:" + loops + " " + id);
    }

    public CPCAPRunner(String id, ROS ros, String filename) {
        this.id = id;
        this.ros = ros;
        // check for load configurations. Assume format of filename|delay|checksbetweendelays|number of loops
        if (filename.contains("|")) {
            // split takes a regex, so the pipe is escaped. For "cap.pcap|5|10|2" the parts are
            // cap.pcap, a 5 ms delay, a pause every 10 packets and 2 passes. A
            // NumberFormatException from a field propagates to the caller.
            String d[] = filename.split("\\|");
            if (d.length == 2) {
                this.filename = d[0];
                delayBetweenPackets = Long.parseLong(d[1]);
            } else if (d.length == 3) {
                this.filename = d[0];
                delayBetweenPackets = Long.parseLong(d[1]);
                checksBetweenDelays = Integer.parseInt(d[2]);
            } else if (d.length == 4) {
                this.filename = d[0];
                delayBetweenPackets = Long.parseLong(d[1]);
                checksBetweenDelays = Integer.parseInt(d[2]);
                loops = Integer.parseInt(d[3]);
            }
        } else {
            this.filename = filename;
        }
        log.warn("Starting with filename:" + filename + " delay:" + delayBetweenPackets + " checksBetweenDelays:" + checksBetweenDelays + " loops:" + loops);

    }
    public CServiceNetflow netflowReceiver = null;

    public CServiceNetflow getNetflowReceiver() {
        return netflowReceiver;
    }

    long packetCount = 0;
    /**
     * Returning false makes pcap.loop stop early and returning true continues. Packets without UDP
     * are skipped with no count and no pause.
     */
    PacketHandler handler = new PacketHandler() {
        @Override
        public boolean nextPacket(Packet packet) throws IOException {
            if (!ROS.keepRunning) {
                return false;
            }

            if (packet.hasProtocol(Protocol.UDP)) {
                UDPPacket udpPacket = (UDPPacket) packet.getPacket(Protocol.UDP);

                Buffer buffer = udpPacket.getPayload();
                byte d[] = buffer.getArray();
 
                // The time spent in processPacket is added to the receiver's elapsed total, and
                // every 10000 packets updateElapsedStat is called.
                netflowReceiver.setNstart(System.nanoTime());
                netflowReceiver.packets++;
                // The source address is converted by CROSUtils.toUInt from offset 0 of the raw
                // address bytes and narrowed to int with a cast.
                netflowReceiver.processPacket((int) CROSUtils.toUInt(udpPacket.getParentPacket().getRawSourceIP(), 0), udpPacket.getSourcePort(), d, System.currentTimeMillis());
                netflowReceiver.setElapsed(netflowReceiver.getElapsed() + (System.nanoTime() - netflowReceiver.getNstart()));
                
                if (netflowReceiver.packets % 10000 == 0) {
                    netflowReceiver.updateElapsedStat();
                }

                packetCount++;
                // Sleeps once per checksBetweenDelays UDP packets; with delay 5 and checks 10 it
                // pauses 5 ms after packets 10, 20, 30 and so on.
                if (packetCount % checksBetweenDelays == 0) {
                    try {
                        Thread.sleep(delayBetweenPackets);
                    } catch (InterruptedException ex) {
                        java.util.logging.Logger.getLogger(CPCAPRunner.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

            }

            return true;
        }
    };
    public int currentLoop = 0;

    public String getFilename() {
        return filename;
    }

    public long getDelayBetweenPackets() {
        return delayBetweenPackets;
    }

    public int getChecksBetweenDelays() {
        return checksBetweenDelays;
    }

    public int getLoops() {
        return loops;
    }

    public long getPacketCount() {
        return packetCount;
    }

    public int getCurrentLoop() {
        return currentLoop;
    }
    public long runtime = 0;

    @Override
    public void run() {
        log.debug("run start:" + id);
        try {
            // loops 0 (the default when none is given) replays until the program stops.
            while (ROS.keepRunning && (loops <= 0 || currentLoop < loops)) {
                // Replays into the first UDP flow receiver; until one is running this loop
                // sleeps 100 ms each round.
                if (netflowReceiver == null) {
                    netflowReceiver = (CServiceNetflow) ros.servers.values().stream().filter(s -> s instanceof CServiceNetflow).findFirst().orElse(null);
                }
                if (netflowReceiver != null) {
                    System.currentTimeMillis();
                    Pcap pcap = null;
                    try {
                        // Each pass opens the file again, so the replay restarts from its first
                        // packet, and counts in currentLoop.
                        pcap = Pcap.openStream(filename);
                    } catch (IOException ex) {
                        log.warn(ex, ex.fillInStackTrace());
                        return;
                    }
                    // pcap.loop blocks until the file ends or the handler returns false. An
                    // IOException or FramingException from it ends run() through the outer
                    // catches.
                    pcap.loop(handler);
                    currentLoop++;
                }

                // packetCount only grows, so once the first UDP packet has been replayed, passes
                // follow one another with no pause.
                if (packetCount == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        java.util.logging.Logger.getLogger(CPCAPRunner.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }    
            }
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(CPCAPRunner.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FramingException ex) {
            java.util.logging.Logger.getLogger(CPCAPRunner.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
