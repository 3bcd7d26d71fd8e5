/*
 * Devices put formatted records into the bounded CSyslogQueue, and run drains it on its own
 * thread. Each record is sent as it is, apart from trimming surrounding whitespace, with no
 * priority prefix added. The target is parsed in the constructor and resolved once when run
 * starts.
 */
package ros;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The flow forensics feed: sends the records the devices queue in myvector, one UDP syslog datagram each,
 * to the receiver named by the customer setting syslog_forensics_server ("host" or "host:port", port 514 by default).
 */
public class CSyslogTargetForensics implements Runnable {
    private static final Logger log = Logger.getLogger("CSyslogTargetForensics");

    /**
     * Bounded queue of formatted records; records past allowedSavedTableSize are dropped and counted.
     */
    public static class CSyslogQueue {
        public int allowedSavedTableSize;
        public long dropped = 0;
        LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

        CSyslogQueue(int allowedSavedTableSize) {
            this.allowedSavedTableSize = allowedSavedTableSize;
        }

        public boolean addLimited(String record) {
            // The size check comes first because the LinkedBlockingQueue has no capacity of its
            // own, so offer always succeeds. With a limit of 1000, the 1001st record is counted in
            // dropped and never offered.
            if (queue.size() < allowedSavedTableSize) {
                return queue.offer(record);
            }
            dropped++;
            return false;
        }
    }

    public String addressString;
    public boolean doJSON;
    public CSyslogQueue myvector;
    String host;
    int port = 514;
    long sent = 0;
    long errors = 0;
    volatile boolean keepRunning = true;

    public CSyslogTargetForensics(String addressString, int storage, boolean doJSON) {
        this.addressString = addressString;
        this.doJSON = doJSON;
        this.myvector = new CSyslogQueue(storage);
        host = addressString.trim();
        int colon = host.lastIndexOf(':');
        // Uses the same rule as CSyslogSender: the port is taken only after a single colon that is
        // not the first character, and a non-numeric port makes the constructor throw.
        if (colon > 0 && host.indexOf(':') == colon) {
            port = Integer.parseInt(host.substring(colon + 1).trim());
            host = host.substring(0, colon).trim();
        }
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Resolved once; if the lookup fails, the thread logs the error and ends before
            // sending anything.
            InetAddress target = InetAddress.getByName(host);
            while (keepRunning && ROS.keepRunning) {
                // The 100 ms timeout lets the loop notice stop or shutdown within about that time
                // even when no records arrive.
                String record = myvector.queue.poll(100, TimeUnit.MILLISECONDS);
                if (record == null) {
                    continue;
                }
                byte[] data = record.strip().getBytes(StandardCharsets.UTF_8);
                try {
                    socket.send(new DatagramPacket(data, data.length, target, port));
                    sent++;
                } catch (Exception e) {
                    errors++;
                    log.debug(addressString + " " + e);
                }
            }
        } catch (Exception e) {
            log.warn(addressString + " " + e, e);
        }
    }

    public void clearStats() {
        sent = 0;
        errors = 0;
        myvector.dropped = 0;
    }

    public void stop() {
        // Records still queued when run ends are left unsent.
        keepRunning = false;
    }
}
