/*
 * Keeps at most capacity counters in a map for the current one-minute window. offer is the only
 * way in: when a flow falls in a later window, offer first flushes the old window through save and
 * clears the map. save writes the topN rows as tab-separated text to the table's saved-table
 * buffer. getTopNDB sums the stored rows back under the owner condition and renders each key
 * according to type.
 */
package ros;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Space-saving top-N counter of one key type (8 source, 12 destination, 95 application, 10000 traffic-group pair)
 * per one-minute window; at each new window the top rows of the last one are written to its summary table.
 */
public class CKSpaceSaving {
	private static final Logger log = Logger.getLogger("CKSpaceSaving");

	public static final long window = 60000L;

	/** One monitored key; error is the count it inherited when it took over an evicted slot. */
	static class Counter {
		BigInteger key;
		long bytes;
		long packets;
		long flows;
		long error;
	}

	final int capacity;
	final int topN;
	final int type;
	final String table;
	final String rowPrefix;
	final String ownerWhere;
	final Object[] ownerKeys;
	/**
	 * Guarded by this object's lock in offer and getTopN; save reads it only through getTopN.
	 */
	HashMap<BigInteger, Counter> counters = new HashMap<>();
	long windowStart;

	CKSpaceSaving(CDevice device, int capacity, int topN, int type) {
		this("summarytraffic", device.ip + "\t", "device=?", new Object[] { device.ip }, capacity, topN, type);
	}

	CKSpaceSaving(CTrafficGroup tg, int capacity, int topN, int type) {
		this("summarygroup", tg.id + "\t", "tgid=?", new Object[] { tg.id }, capacity, topN, type);
	}

	/**
	 * table null keeps the counters in memory only.
	 */
	CKSpaceSaving(String table, String rowPrefix, String ownerWhere, Object[] ownerKeys, int capacity, int topN, int type) {
		this.table = table;
		this.rowPrefix = rowPrefix;
		this.ownerWhere = ownerWhere;
		this.ownerKeys = ownerKeys;
		this.capacity = capacity;
		this.topN = topN;
		this.type = type;
	}

	/**
	 * A monitored key adds to its counts; a new key takes a free slot, or else replaces the key with the fewest
	 * bytes and inherits that minimum as its starting count and error.
	 */
	public synchronized void offer(BigInteger key, long bytes, long packets, long now) {
		long thisWindow = CROSUtils.getModTime(now, window);
		// A flow stamped with a window earlier than windowStart is still counted in the current
		// window. windowStart starts at 0, so the first offer opens a window without saving.
		if (thisWindow > windowStart) {
			if (!counters.isEmpty()) {
				save();
			}
			counters.clear();
			windowStart = thisWindow;
		}
		Counter c = counters.get(key);
		if (c == null) {
			c = new Counter();
			// Eviction example with capacity 2, holding A at 100 bytes and B at 40: a new key C
			// with 10 bytes removes B, starts at 40 bytes with an error of 40, and ends at 50
			// bytes, above its own 10.
			if (counters.size() >= capacity) {
				Counter min = null;
				for (Counter e : counters.values()) {
					if (min == null || e.bytes < min.bytes) {
						min = e;
					}
				}
				counters.remove(min.key);
				c.bytes = c.error = min.bytes;
				c.packets = min.packets;
				// Packets and flows are inherited too, so they also include the evicted key's
				// counts.
				c.flows = min.flows;
			}
			c.key = key;
			counters.put(key, c);
		}
		c.bytes += bytes;
		c.packets += packets;
		c.flows++;
	}

	/**
	 * The counters of the current window, most bytes first, at most n.
	 */
	synchronized ArrayList<Counter> getTopN(int n) {
		ArrayList<Counter> l = new ArrayList<>(counters.values());
		l.sort((a, b) -> Long.compare(b.bytes, a.bytes));
		// Copies the sublist so the caller does not hold a view of the sorted list.
		return new ArrayList<>(l.subList(0, Math.min(n, l.size())));
	}

	/**
	 * Rows: owner columns, firstseen, type, key, bytes, packets, flows.
	 */
	void save() {
		// Counters kept only in memory, as in CKSpaceSavingServers, skip writing.
		if (table == null) {
			return;
		}
		try {
			StringBuilder sb = new StringBuilder();
			for (Counter c : getTopN(topN)) {
				sb.append(rowPrefix).append(windowStart).append('\t').append(type).append('\t').append(c.key).append('\t')
						.append(c.bytes).append('\t').append(c.packets).append('\t').append(c.flows).append('\n');
			}
			if (!CCustomerData.ros_2.databaseManager.getSavedTable(table, null, true, 0L).myvector.addLimited(sb.toString().getBytes())) {
				ROS.customerData.systemAlert("Dropping rows on table " + table);
			}
		} catch (Exception e) {
			log.warn(e, e.fillInStackTrace());
		}
	}

	/**
	 * Top keys over the saved windows between starttime and endtime, summed, most bytes first.
	 */
	public JSONArray getTopNDB(int limit, long starttime, long endtime) {
		JSONArray jsa = new JSONArray();
		// The parameters follow the placeholders: owner keys first, then type, start, end and
		// limit. For an interface counter that gives device, ifindex, type, start, end, limit.
		Object[] params = new Object[ownerKeys.length + 4];
		System.arraycopy(ownerKeys, 0, params, 0, ownerKeys.length);
		params[ownerKeys.length] = type;
		params[ownerKeys.length + 1] = starttime;
		params[ownerKeys.length + 2] = endtime;
		params[ownerKeys.length + 3] = limit;
		Vector<Object[]> v = CCustomerData.ros_2.databaseManager.getVectorFromDBprepared("select key,sum(bytes)::bigint as bytes,sum(packets)::bigint as packets,sum(flows)::bigint as flows from " + table
				+ " where " + ownerWhere + " and type=? and firstseen>=? and firstseen<? group by key order by bytes desc limit ?", params);
		for (Object[] o : v) {
			// Reads the key column through BigDecimal, so a numeric value of any scale becomes a
			// BigInteger and any fraction is dropped.
			BigInteger key = new BigDecimal(o[0].toString()).toBigInteger();
			jsa.put(new JSONObject().put("key", displayKey(key)).put("raw", key.toString()).put("bytes", ((Number) o[1]).longValue())
					.put("packets", ((Number) o[2]).longValue()).put("flows", ((Number) o[3]).longValue()));
		}
		return jsa;
	}

	String displayKey(BigInteger key) {
		switch (type) {
		case 8:
		case 12:
			return CROSUtils.inet_btoa(key);
		case 95:
			return ROS.customerData.getApplicationName(key.intValue());
		case 10000:
			// A type-10000 key packs two traffic group ids: the upper 32 bits give the first and
			// the lower 32 the second. For example, (3 << 32) | 7 shows group 3 --> group 7.
			return ROS.getTrafficGroupName((int) (key.longValue() >> 32)) + "-->" + ROS.getTrafficGroupName((int) key.longValue());
		default:
			return key.toString();
		}
	}
}
