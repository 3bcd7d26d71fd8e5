/*
 * Evaluates one flow rule against a CFlowRecord, and match flips the subclass's test result when
 * negate is set. Leaf rules parse value once, in setValue, into inclusive BigInteger ranges that
 * contains scans. Composites (valueKind NONE) instead read value as comma separated ids, which
 * populate resolves against a shared table into children. A composite counts as resolved only when
 * every object it refers to already is, so repeating populate until it returns 0 settles nested
 * references.
 */
package ros.profiler;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

import ros.CDatabaseManager;
import ros.CROSUtils;
import ros.servers.CFlowRecord;

// Base of the flow objects: one rule over a CFlowRecord, a leaf with a value list or a composite of other objects.
public abstract class CProfileBase {
	private static final Logger log = Logger.getLogger("CProfileBase");

	/** UI input id to the type code stored in flowobjects.type. */
	public static final Hashtable<String, Integer> InputIDToType = new Hashtable<String, Integer>();
	static {
		InputIDToType.put("profileObjectAddSrc", 1);
		InputIDToType.put("profileObjectAddDst", 2);
		InputIDToType.put("profileObjectAdd", 3);
		InputIDToType.put("profileObjectPortSrc", 4);
		InputIDToType.put("profileObjectPortDst", 5);
		InputIDToType.put("profileObjectPort", 6);
		InputIDToType.put("profileObjectProtocol", 7);
		InputIDToType.put("profileObjectMACSrc", 8);
		InputIDToType.put("profileObjectMACDst", 9);
		InputIDToType.put("profileObjectMAC", 10);
		InputIDToType.put("profileObjectDevice", 11);
		InputIDToType.put("profileObjectTOS", 12);
		InputIDToType.put("profileObjectAppID", 801);
		InputIDToType.put("profileObjectTGSrc", 810);
		InputIDToType.put("profileObjectTGDst", 811);
		InputIDToType.put("profileObjectTG", 812);
		InputIDToType.put("profileObjectSubObjectAND", 898);
		InputIDToType.put("profileObjectSubObjectOR", 899);
	}

	/**
	 * NONE marks composites, which skip range parsing and start unresolved; the other kinds choose
	 * how parseOne reads one number.
	 */
	static final int NONE = 0, NUMBER = 1, ADDRESS = 2, MAC = 3;

	public int id;
	public String name;
	public String description;
	public int type;
	public String value;
	public boolean negate;

	private final int valueKind;
	/** Inclusive [low, high] ranges parsed from value by the leaf matchers. */
	ArrayList<BigInteger[]> ranges = new ArrayList<BigInteger[]>();
	/** Objects a composite refers to, resolved by populate; false until every one is resolved. */
	Vector<CProfileBase> children = new Vector<CProfileBase>();
	boolean resolved;

	CProfileBase(int id, String name, String description, int type, String value, boolean negate, int valueKind) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
		this.negate = negate;
		this.valueKind = valueKind;
		this.resolved = valueKind != NONE;
		setValue(value);
	}

	/** A flow matches when the rule holds, or when it fails and negate is set. */
	public boolean match(CFlowRecord flowRecord) {
		return test(flowRecord) != negate;
	}

	abstract boolean test(CFlowRecord flowRecord);

	public void setValue(String value) {
		// Null is stored as the empty string, which yields no items, so ranges ends up empty and
		// contains is false for every flow.
		this.value = value == null ? "" : value;
		if (valueKind == NONE)
			return;
		ArrayList<BigInteger[]> parsed = new ArrayList<BigInteger[]>();
		// Items split on commas, semicolons or whitespace, and a bad item is logged and skipped
		// without losing the rest. Example: "80, 443;1000-2000" gives [80,80], [443,443] and
		// [1000,2000].
		for (String item : this.value.split("[,;\\s]+")) {
			if (item.isEmpty())
				continue;
			try {
				parsed.add(parseItem(item));
			} catch (Exception e) {
				log.warn("flow object " + id + " ignores value '" + item + "': " + e);
			}
		}
		ranges = parsed;
	}

	/** Deletes the rows of the objects this one owns; a leaf owns none. */
	public void removeChildren(CDatabaseManager databaseManager) {
	}

	boolean contains(long v) {
		return contains(BigInteger.valueOf(v));
	}

	boolean contains(BigInteger v) {
		if (v == null)
			return false;
		for (BigInteger[] r : ranges)
			if (r[0].compareTo(v) <= 0 && r[1].compareTo(v) >= 0)
				return true;
		return false;
	}

	/** "a", "a-b", or for addresses also "net/len"; a leading '-' is a negative number, not a range. */
	private BigInteger[] parseItem(String item) throws Exception {
		// IPv4 prefixes go through CROSUtils.getIPRange; other prefixes are masked here, with host
		// being the number of bits after the prefix. Example: an IPv6 /120 gives host 8, so low
		// clears the last 8 bits and the range covers 256 addresses.
		if (valueKind == ADDRESS && item.contains("/")) {
			String[] p = item.split("/");
			if (CROSUtils.isIPV4(p[0]))
				return CROSUtils.getIPRange(p);
			byte[] b = InetAddress.getByName(p[0]).getAddress();
			int host = b.length * 8 - Integer.parseInt(p[1]);
			BigInteger low = new BigInteger(1, b).shiftRight(host).shiftLeft(host);
			return new BigInteger[] { low, low.add(BigInteger.ONE.shiftLeft(host)).subtract(BigInteger.ONE) };
		}
		// A six-pair MAC written with dashes is one value, not a range. Otherwise the split is at
		// the first dash past position 0, so "-5" stays one number and "10-20" becomes a range.
		String[] p = (valueKind == MAC && item.matches("(\\p{XDigit}{2}-){5}\\p{XDigit}{2}")) ? new String[] { item } : item.split("(?<!^)-", 2);
		BigInteger low = parseOne(p[0].trim());
		BigInteger high = p.length > 1 ? parseOne(p[1].trim()) : low;
		// Reversed bounds are swapped, so "20-10" gives the same range as "10-20".
		return low.compareTo(high) <= 0 ? new BigInteger[] { low, high } : new BigInteger[] { high, low };
	}

	private BigInteger parseOne(String s) throws Exception {
		switch (valueKind) {
		case ADDRESS:
			// literals only, so no name is ever looked up
			if (!s.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !s.matches("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*"))
				throw new IllegalArgumentException("not an address");
			return CROSUtils.isIPV4(s) ? CROSUtils.inet_atob(s) : new BigInteger(1, InetAddress.getByName(s).getAddress());
		case MAC:
			// Separators are removed and the rest is read as hex, so aa:bb:cc:dd:ee:ff and
			// aabb.ccdd.eeff give the same number.
			return new BigInteger(s.replaceAll("[:.\\-]", ""), 16);
		default:
			return new BigInteger(s);
		}
	}

	/** Resolves the comma separated ids in value against the table; returns how many are missing or not yet resolved. */
	public int populate(Hashtable<Integer, CProfileBase> flowObjects) {
		Vector<CProfileBase> found = new Vector<CProfileBase>();
		int unresolved = 0;
		// A missing, unparsable or still unresolved id counts as unresolved. Any object that is
		// found is still kept in children, so test can use it before the composite is resolved.
		for (String s : value.split(",")) {
			if (s.trim().isEmpty())
				continue;
			CProfileBase p = null;
			try {
				p = flowObjects.get(Integer.parseInt(s.trim()));
			} catch (NumberFormatException e) {
				log.warn("flow object " + id + " has a bad reference '" + s + "'");
			}
			if (p == null || !p.resolved)
				unresolved++;
			if (p != null)
				found.add(p);
		}
		// children is replaced on each call, so repeated populate calls never duplicate entries.
		children = found;
		resolved = unresolved == 0;
		return unresolved;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " id:" + id + " name:" + name + " type:" + type + " value:" + value + " negate:" + negate;
	}
}
