/*
 * A value object for one address range whose equality also binds it to its owning group, so a set
 * or list of entries can find and remove a range through a freshly built entry.
 */
package ros;

import java.math.BigInteger;

/**
 * One address range (inclusive) of a traffic group.
 */
public class CTrafficGroupEntry {

	public CTrafficGroup ownerGroup;
	public BigInteger startEntry;
	public BigInteger endEntry;

	CTrafficGroupEntry(CTrafficGroup ownerGroup, BigInteger startEntry, BigInteger endEntry) {
		this.ownerGroup = ownerGroup;
		this.startEntry = startEntry;
		this.endEntry = endEntry;
	}

	public BigInteger getStartEntry() {
		return startEntry;
	}

	public BigInteger getEndEntry() {
		return endEntry;
	}

	/**
	 * Same group and same range, so a group holds each range once.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CTrafficGroupEntry)) {
			return false;
		}
		CTrafficGroupEntry e = (CTrafficGroupEntry) o;
		return e.ownerGroup == ownerGroup && e.startEntry.equals(startEntry) && e.endEntry.equals(endEntry);
	}

	@Override
	public int hashCode() {
		// The owner is left out of the hash; entries of different groups with equal ranges share a
		// bucket, and equals still tells them apart.
		return startEntry.hashCode() * 31 + endEntry.hashCode();
	}

	@Override
	public String toString() {
		return CROSUtils.inet_btoa(startEntry) + "-" + CROSUtils.inet_btoa(endEntry);
	}
}
