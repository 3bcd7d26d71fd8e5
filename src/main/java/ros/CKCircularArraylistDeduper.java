/*
 * Holds a fixed ring of long thumbprints. put hashes a flow, scans the filled slots, then writes
 * the new thumbprint at next and advances next, wrapping to 0.
 */
package ros;

import ros.servers.CFlowRecord;

/**
 * Remembers the thumbprints of a device's last N flows in a ring, to drop a flow exported twice (running param dedup).
 */
public class CKCircularArraylistDeduper {
	final long[] thumbprints;
	int next = 0;
	int filled = 0;

	CKCircularArraylistDeduper(CDevice device, int size) {
		// A size below 1 is raised to 1, so the modulo in put never divides by zero.
		thumbprints = new long[Math.max(1, size)];
	}

	/**
	 * False when the same flow is among the last N seen; otherwise it is remembered, overwriting the oldest, and true is
	 * returned. With dedup switched off every flow passes.
	 */
	synchronized boolean put(CFlowRecord f) {
		if (CCustomerData.ros_2 != null && !CCustomerData.ros_2.dedup) {
			return true;
		}
		long t = thumbprint(f);
		for (int i = 0; i < filled; i++) {
			if (thumbprints[i] == t) {
				return false;
			}
		}
		thumbprints[next] = t;
		next = (next + 1) % thumbprints.length;
		if (filled < thumbprints.length) {
			filled++;
		}
		return true;
	}

	/**
	 * Mixes the flow fields into one long. Two different flows that happen to get the same
	 * thumbprint count as duplicates.
	 */
	static long thumbprint(CFlowRecord f) {
		long h = 1125899906842597L;
		for (long v : new long[] { f.srcadd.hashCode(), f.dstadd.hashCode(), f.srcport, f.dstport, f.proto, f.inif, f.outif,
				f.starttime, f.duration, f.bytes, f.packets, f.flags, f.tos }) {
			h = 31 * h + v;
			h ^= (h >>> 29);
		}
		return h;
	}
}
