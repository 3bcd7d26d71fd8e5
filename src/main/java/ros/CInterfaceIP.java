/*
 * Holds one address and mask of a device interface, with the times it was first and last seen;
 * both times start at the construction time.
 */
package ros;

import java.math.BigInteger;

// An IP address and mask configured on a device interface (SNMP ipAddrTable).
public class CInterfaceIP {
	public BigInteger ip;
	public BigInteger mask;
	public long firstseen;
	public long lastseen;

	public CInterfaceIP(BigInteger ip, BigInteger mask, long now) {
		this.ip = ip;
		this.mask = mask;
		this.firstseen = now;
		this.lastseen = now;
	}

	public BigInteger getIp() {
		return ip;
	}

	public BigInteger getMask() {
		return mask;
	}
}
