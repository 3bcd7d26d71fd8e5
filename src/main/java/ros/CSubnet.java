/*
 * Represents a named IP network with a source tag, storing the masked address and mask and testing
 * whether a single address or a whole range lies inside it.
 */
package ros;

import java.math.BigInteger;

public class CSubnet {

    public String key;
    BigInteger networkIP;
    BigInteger networkMask;
    String name;
    int source = 0;

    public int getSource() {
        return source;
    }

    public String getNetworkIP() {
        return CROSUtils.inet_btoa(networkIP);
    }

    public String getNetworkMask() {
        return CROSUtils.inet_btoa(networkMask);
    }

    public String getName() {
        return name;
    }

    public CSubnet(BigInteger networkIP, BigInteger networkMask, String name, int source) {
        // Host bits are cleared so contains can compare masked values directly.
        this.networkIP = networkIP.and(networkMask);
        this.networkMask = networkMask;
        this.source = source;
        key = networkIP + " " + networkMask;
        this.name = name;
    }

    public boolean contains(BigInteger toCheck) {
        return toCheck.and(networkMask).equals(networkIP);
    }

    @Override
    public String toString() {
        return name + " " + CROSUtils.inet_btoa(networkIP) + " " + CROSUtils.inet_btoa(networkMask) + " " + source;
    }

    public boolean contains(BigInteger toCheck, BigInteger toCheckmask) {
        if (toCheck.and(networkMask).equals(networkIP) && toCheck.or(CROSUtils.invertBigInteger(toCheckmask)).and(networkMask).equals(networkIP)) {
            return true;
        }
        return false;
    }

}
