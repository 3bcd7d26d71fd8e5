/*
 * Tracks one IP address: its first and last sighting, its latest layer-3 location from updateL3,
 * and a map of the device interfaces it was seen on. hasBeenSeenOn is the live path from flow
 * handling and queues one searchips insert per interface per hourly window. addLoadedSeen rebuilds
 * the same map from stored rows. toRemove decides expiry, and toJSON renders everything, adding
 * attribute tags when categories are given.
 */
package ros;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ros.servers.CFlowRecord;

// An IP address seen in flows, syslog or ARP: where (device/interface) and when it was last seen at L3.
public class CIPAddress extends CAttribSearch {
	static final long SEEN_WINDOW = 3600000L;

	public BigInteger ip;
	public long firstSeen;
	public long lastSeen;
	public BigInteger lastSeenL3Device = BigInteger.ZERO;
	public int lastSeenL3Int;
	public long lastSeenL3MAC;
	public long lastSeenL3time;
	// keyed by device_ifindex
	public ConcurrentHashMap<String, CIPSeenEntry> seenDevices = new ConcurrentHashMap<>();

	// One device interface an address was seen on within the current searchips window.
	public class CIPSeenEntry {
		public BigInteger deviceip;
		public int ifindex;
		public long firstseen;
		public long lastseen;
		public long flows;

		CIPSeenEntry(BigInteger deviceip, int ifindex, long firstseen, long flows) {
			this.deviceip = deviceip;
			this.ifindex = ifindex;
			this.firstseen = firstseen;
			this.lastseen = firstseen;
			this.flows = flows;
		}
	}

	public CIPAddress(BigInteger ip) {
		this(ip, System.currentTimeMillis());
	}

	public CIPAddress(BigInteger ip, long now) {
		this.ip = ip;
		this.firstSeen = now;
		this.lastSeen = now;
		attribType = 5;
	}

	/**
	 * Counts the flow against the device interface it came in on. The first sighting in each hourly
	 * window writes a searchips row; later flows in the same window only count in memory.
	 */
	public CIPSeenEntry hasBeenSeenOn(CFlowRecord flowRecord, String user, String domain, int ifindex, long now, CDatabaseManager db) {
		// Flows without a device are filed under address zero, giving keys such as 0_3.
		BigInteger device = flowRecord.device != null ? flowRecord.device.ip : BigInteger.ZERO;
		String key = device + "_" + ifindex;
		CIPSeenEntry e = seenDevices.get(key);
		// A fresh entry replaces the stored one whenever getModTime puts its first sighting and
		// now in different hourly windows. The replacement restarts the count at 1.
		if (e == null || CROSUtils.getModTime(e.firstseen, SEEN_WINDOW) != CROSUtils.getModTime(now, SEEN_WINDOW)) {
			e = new CIPSeenEntry(device, ifindex, now, 1);
			seenDevices.put(key, e);
			db.preparedRunner.addPrepared("insert into searchips (ip,firstseen,device,ifindex,flows,userid,userdomain) values (?,?,?,?,?,?,?)",
					new Object[]{ip, now, device, ifindex, 1L, user, domain});
		} else {
			e.flows++;
			e.lastseen = now;
		}
		// Only the interface entry changes here; the address's own lastSeen is left as it was.
		return e;
	}

	// A searchips row read back at startup.
	public void addLoadedSeen(Long firstseen, BigInteger device, int ifindex, Long flows) {
		String key = device + "_" + ifindex;
		CIPSeenEntry e = seenDevices.get(key);
		// Keeps the newest row for each interface, so an older loaded row never overwrites a later
		// one, whatever order the rows arrive in.
		if (e == null || e.firstseen < firstseen) {
			seenDevices.put(key, new CIPSeenEntry(device, ifindex, firstseen, flows));
		}
		// Widens the address's seen range to cover every loaded row.
		if (firstseen > lastSeen) lastSeen = firstseen;
		if (firstseen < firstSeen) firstSeen = firstseen;
	}

	public void updateL3(BigInteger device, int ifindex, long mac, long time) {
		// Reports older than the current L3 sighting are ignored; a report with an equal time
		// overwrites it.
		if (time < lastSeenL3time) return;
		lastSeenL3Device = device;
		lastSeenL3Int = ifindex;
		lastSeenL3MAC = mac;
		lastSeenL3time = time;
	}

	// True when the address has not been seen since the cutoff.
	public boolean toRemove(long cutoff) {
		// Both the flow sighting and the L3 sighting must predate the cutoff, so a recent L3
		// sighting on its own keeps the address.
		return lastSeen < cutoff && lastSeenL3time < cutoff;
	}

	public String toH() {
		return CROSUtils.inet_btoa(ip);
	}

	public JSONObject toJSON(ConcurrentHashMap<Integer, CAttribCategory> categories) {
		JSONObject jso = new JSONObject().put("id", ip).put("type", "ip").put("ip", toH())
				.put("firstseen", firstSeen).put("lastseen", lastSeen);
		// A MAC of 0 means no L3 sighting was recorded, so the l3 fields are left out.
		if (lastSeenL3MAC != 0) {
			jso.put("l3mac", CROSUtils.longToMac(lastSeenL3MAC)).put("l3macvendor", CROSUtils.getMacVendor(lastSeenL3MAC))
					.put("l3device", CROSUtils.inet_btoa(lastSeenL3Device)).put("l3ifindex", lastSeenL3Int).put("l3time", lastSeenL3time);
		}
		JSONArray seen = new JSONArray();
		for (CIPSeenEntry e : seenDevices.values()) {
			seen.put(new JSONObject().put("device", CROSUtils.inet_btoa(e.deviceip)).put("ifindex", e.ifindex)
					.put("firstseen", e.firstseen).put("lastseen", e.lastseen).put("flows", e.flows));
		}
		jso.put("seen", seen);
		if (attribs != null && attribs.length > 0 && categories != null) {
			jso.put("attributes", toJSONTags(categories));
		}
		return jso;
	}

	@Override
	public String toString() {
		return toH();
	}
}
