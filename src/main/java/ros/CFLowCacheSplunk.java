/*
 * Turns flows into one aggregate record per key. The constructor copies a first flow's key fields
 * and resolves the traffic group and firewall code names. update adds each further flow's
 * counters. hashCode and equals make the object a map key, so matching flows reach the same
 * aggregate. The hash is computed once from the key fields, so those fields must not be reassigned
 * while the object sits in a hash map. User, domain and traffic group names are copied but take no
 * part in equality, so flows that differ only in them merge into the first flow's aggregate.
 */
package ros;

import java.math.BigInteger;
import java.util.Objects;

import ros.servers.CFlowRecord;

/**
 * Flows of one device with the same addresses, service port, protocol, TOS, flags, MACs and firewall codes,
 * summed over one syslog forensics period and sent to the syslog forensics target as one record.
 */
public class CFLowCacheSplunk {

    public BigInteger srcadd;
    public BigInteger dstadd;
    public int port;
    public int proto;
    public int tos;
    public int flags;
    public long macsrc;
    public long macdst;
    public String user;
    public String domain;
    public String tgsrc;
    public String tgdest;
    public String fwevent;
    public String fwext;
    public long startTime;
    /**
     * End of the period this aggregate may take flows in: the first flow's start plus syslogExpireDuration.
     */
    public long endTime;
    public long flows;
    public long bytes;
    public long packets;
    public long duration;
    public long response;
    public long responseCount;
    private final int hash;

    /**
     * The service port is the source port when the source is the server, else the destination port.
     */
    public CFLowCacheSplunk(CFlowRecord flowRecord) {
        srcadd = flowRecord.srcadd;
        dstadd = flowRecord.dstadd;
        // Example: a flow with server 1, srcport 443 and dstport 51000 keys on 443; any other
        // server value keys on the dstport.
        port = flowRecord.server == 1 ? flowRecord.srcport : flowRecord.dstport;
        proto = flowRecord.proto;
        // Keeps only the low 8 bits, so for example -32 becomes 224 and matches the same TOS given
        // as an unsigned value.
        tos = flowRecord.tos & 255;
        flags = flowRecord.flags;
        macsrc = flowRecord.macsrc;
        macdst = flowRecord.macdst;
        user = flowRecord.user == null ? "" : flowRecord.user;
        domain = flowRecord.domain == null ? "" : flowRecord.domain;
        tgsrc = ROS.masterTrafficGroups.getTrafficGroupName(flowRecord.customerid);
        tgdest = ROS.masterTrafficGroups.getTrafficGroupName(flowRecord.engineid);
        // Unknown codes map to the empty string, which keeps fwevent and fwext non-null for
        // equals.
        fwevent = flowRecord.device.customerData.fwEventCodes.getOrDefault(flowRecord.fwevent, "");
        fwext = flowRecord.device.customerData.fwExitCodes.getOrDefault(flowRecord.fwextcode, "");
        startTime = flowRecord.starttime;
        // Example: a flow starting at 1000 with a syslogExpireDuration of 60000 gives an endTime
        // of 61000.
        endTime = flowRecord.starttime + CCustomerData.ros_2.syslogExpireDuration;
        hash = Objects.hash(srcadd, dstadd, port, proto, tos, flags, macsrc, macdst, fwevent, fwext);
    }

    /**
     * Adds one flow; spare is its response time, counted only when positive.
     */
    public void update(long bytes, long packets, long duration, int spare) {
        flows++;
        this.bytes += bytes;
        this.packets += packets;
        this.duration += duration;
        // A zero or negative spare adds to neither sum, so response divided by responseCount
        // averages only the flows that reported a response time.
        if (spare > 0) {
            response += spare;
            responseCount++;
        }
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CFLowCacheSplunk)) {
            return false;
        }
        CFLowCacheSplunk that = (CFLowCacheSplunk) other;
        return port == that.port && proto == that.proto && tos == that.tos && flags == that.flags && macsrc == that.macsrc
                && macdst == that.macdst && srcadd.equals(that.srcadd) && dstadd.equals(that.dstadd)
                && fwevent.equals(that.fwevent) && fwext.equals(that.fwext);
    }
}
