/*
 * Finds or creates the CSynBase for both ends of each SYN flow and lets each update itself; both
 * maps keep access order, so the eldest entry is always the least recently used one.
 */
package ros;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import ros.servers.CFlowRecord;

/**
 * SYN sweep detection: one CSynBase per SYN-sending source and per SYN-receiving destination, each map capped at
 * ROS.allowedSynnersSrc / allowedSynnersDst entries by dropping the one seen least recently.
 */
public class CSynMonitor {

	final LinkedHashMap<BigInteger, CSynBase> sources = new LinkedHashMap<>(16, 0.75f, true);
	final LinkedHashMap<BigInteger, CSynBase> destinations = new LinkedHashMap<>(16, 0.75f, true);

	CSynMonitor(ROS ros) {
	}

	synchronized void updateSyn(CFlowRecord flowRecord) {
		get(sources, flowRecord.srcadd, true, ROS.allowedSynnersSrc, flowRecord.now).updateSyn(flowRecord);
		get(destinations, flowRecord.dstadd, false, ROS.allowedSynnersDst, flowRecord.now).updateSyn(flowRecord);
	}

	private CSynBase get(LinkedHashMap<BigInteger, CSynBase> map, BigInteger address, boolean isSource, int allowed, long now) {
		CSynBase base = map.get(address);
		if (base == null) {
			base = new CSynBase(address, this);
			base.isSource = isSource;
			base.firstseen = now;
			map.put(address, base);
			// The new entry is the most recent, so it survives eviction, and an allowed value of 0
			// or below still keeps that one entry.
			while (map.size() > Math.max(1, allowed)) {
				Map.Entry<BigInteger, CSynBase> eldest = map.entrySet().iterator().next();
				map.remove(eldest.getKey());
			}
		}
		return base;
	}
}
