/*
 * Holds one UDP socket made at construction and a target resolved by updateSyslog. send adds the
 * priority prefix and sends one datagram per call, counting successes and failures, while sendMail
 * hands the event to the customer's mail queue. The per-event enable flags are only stored here:
 * send checks syslogEnabled alone, and sendMail checks no flag.
 */
package ros;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Passes events on to the configured syslog server over UDP and to the customer's mail queue, with one
 * enable flag per event type and channel (the customer settings of the same names).
 */
public class CSyslogSender {
    private static final Logger log = Logger.getLogger("CSyslogSender");

    /**
     * Priority of every event sent: facility local0, severity warning.
     */
    static final int PRI = 16 * 8 + 4;

    ROS ros;
    DatagramSocket socket;
    InetAddress target;
    int port = 514;
    public String syslogServer = "";
    public long sent = 0;
    public long errors = 0;

    public boolean syslogEnabled = false;
    public boolean syslogEnabledBlackListSrc, syslogEnabledBlackListDst, syslogEnabledProfile;
    public boolean syslogEnabledSynSrcNetworkSweep, syslogEnabledSynSrcPort, syslogEnabledSynSrcNetworkAndPortSweep;
    public boolean syslogEnabledSynDstUnreachableServer, syslogEnabledSynDstPortSweep, syslogEnabledSynDstNetworkAndPortSweep;
    public boolean syslogEnabledDeviceRestartsSendingFlows, syslogEnabledDeviceStopsSendingFlows;
    public boolean syslogEnabledInterfaceUsageTriggered, syslogEnabledInterfaceUsageCleared;
    public boolean mailEnabledBlackListSrc, mailEnabledBlackListDst, mailEnabledProfile;
    public boolean mailEnabledSynSrcNetworkSweep, mailEnabledSynSrcPort, mailEnabledSynSrcNetworkAndPortSweep;
    public boolean mailEnabledSynDstUnreachableServer, mailEnabledSynDstPortSweep, mailEnabledSynDstNetworkAndPortSweep;
    public boolean mailEnabledDeviceRestartsSendingFlows, mailEnabledDeviceStopsSendingFlows;
    public boolean mailEnabledInterfaceUsageTriggered, mailEnabledInterfaceUsageCleared;

    public CSyslogSender(ROS ros) {
        this.ros = ros;
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            // With no socket, send later returns without sending anything.
            log.warn(e, e);
        }
    }

    /**
     * Takes "host" or "host:port" (port 514 by default); an empty value turns syslog sending off.
     */
    public synchronized void updateSyslog(String server) {
        syslogServer = server == null ? "" : server.trim();
        // Disabled and cleared first, so a non-numeric port, which throws NumberFormatException to
        // the caller, or a failed lookup leaves sending off.
        syslogEnabled = false;
        target = null;
        if (syslogServer.isEmpty()) {
            return;
        }
        String host = syslogServer;
        port = 514;
        int colon = host.lastIndexOf(':');
        // The port is split off only when there is exactly one colon after the first character.
        // host:1514 gives port 1514, while an IPv6 literal such as ::1 is taken whole as the host.
        if (colon > 0 && host.indexOf(':') == colon) {
            port = Integer.parseInt(host.substring(colon + 1).trim());
            host = host.substring(0, colon).trim();
        }
        try {
            target = InetAddress.getByName(host);
            syslogEnabled = true;
        } catch (Exception e) {
            log.warn("updateSyslog " + syslogServer + " " + e);
        }
    }

    public synchronized void send(String text) {
        // Synchronized with updateSyslog, so target and port are never read while half updated.
        if (!syslogEnabled || target == null || socket == null) {
            return;
        }
        byte[] data = ("<" + PRI + ">" + text).getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, target, port));
            sent++;
        } catch (Exception e) {
            // A failed send is counted and logged at debug level only; the text is not retried.
            errors++;
            log.debug("send " + syslogServer + " " + e);
        }
    }

    /**
     * Queues the event as a mail to the customer's mail recipient; the event name is the subject.
     */
    public void sendMail(JSONObject event) {
        ROS.customerData.addmail(event.optString("eventname", "Event"), event.toString(2));
    }
}
