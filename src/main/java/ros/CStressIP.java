/*
 * Tracks one IPv4 address, given as an int, with a packet counter for stress testing; toString
 * prints the address through CROSUtils.inet_itoa and then the count.
 */
package ros;

import org.apache.log4j.Logger;

public class CStressIP {

    private static Logger log = Logger.getLogger("CStressTestRunner");
    public byte[][] ipsSource;
    public byte[][] ipsDst;
    ROS ros;
    public long packets = 0;
    long endTime;
    int ip;

    public CStressIP(ROS ros1, int ip) {
        this.ip = ip;
        ros = ros1;
    }

    @Override
    public String toString() {
        return CROSUtils.inet_itoa(ip)
                + " "
                + packets;
    }
}
