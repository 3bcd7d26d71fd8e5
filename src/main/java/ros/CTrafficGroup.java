/*
 * Keeps one traffic group in memory and mirrors changes into the trafficgroupsubnets,
 * trafficgroupsdeployed and trafficgroups tables. Flow handling asks hasInterface whether a flow
 * on a device counts for the group, and updateStats adds it to the running counters. rollSummary
 * then moves those counters into the last_* fields and returns a text row for the summary table.
 * toJSON reports configuration from subnetlists and devices but statistics only from last_*, so
 * shown numbers are always those of the last closed minute.
 */
package ros;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.servers.CFlowRecord;

/**
 * A traffic group (site): its address ranges, the device interfaces it is deployed on (used when natted), its
 * per-minute counters (saved to summarytrafficgroups, the last saved minute kept in last_*) and its space-savers.
 */
public class CTrafficGroup {
	private static final Logger log = Logger.getLogger("CTrafficGroup");

	public int id;
	public String name;
	public String desc;
	public long created;
	public String userid;
	public boolean natted;
	public HashSet<CTrafficGroupEntry> subnetlists = new HashSet<>();
	/** device address to its interfaces; an empty set or -1 means every interface */
	public ConcurrentHashMap<BigInteger, HashSet<Integer>> devices = new ConcurrentHashMap<>();

	public CKSpaceSaving spaceSaverSourceIP;
	public CKSpaceSaving spaceSaverDstIP;
	public CKSpaceSaving spaceSaverAppID;

	long srcSynCount, dstSynCount, srcFlowCount, dstFlowCount, srcPktCount, dstPktCount, srcByteCount, dstByteCount;
	public long last_srcSynCount, last_dstSynCount, last_srcFlowCount, last_dstFlowCount, last_srcPktCount, last_dstPktCount,
			last_srcByteCount, last_dstByteCount, last_hits;

	CTrafficGroup(String name, String desc, long created, String userid, BigInteger device, CCustomerData customerData, boolean natted, int ifindex) {
		// The id is the name's String.hashCode, so the same name yields the same id after a
		// restart and in every table keyed by id.
		this.id = name.hashCode();
		this.name = name;
		this.desc = desc;
		this.created = created;
		this.userid = userid;
		this.natted = natted;
		spaceSaverSourceIP = new CKSpaceSaving(this, 20, 10, 8);
		spaceSaverDstIP = new CKSpaceSaving(this, 20, 10, 12);
		spaceSaverAppID = new CKSpaceSaving(this, 20, 10, 95);
		if (device != null) {
			// The device starts with this one interface entry; hasInterface treats -1 as every
			// interface.
			devices.computeIfAbsent(device, d -> new HashSet<>()).add(ifindex);
		}
	}

	public int getId() {
		return id;
	}

	public HashSet<CTrafficGroupEntry> getSubnets() {
		return subnetlists;
	}

	synchronized void addSubnetEntry(CTrafficGroupEntry entry) {
		subnetlists.add(entry);
	}

	/**
	 * Drops the range from this group, from the master index and from trafficgroupsubnets.
	 */
	void removeIPRange(BigInteger start, BigInteger end, ROS ros) {
		// The probe entry carries this group as owner because CTrafficGroupEntry.equals compares
		// owners by identity, so an equal range of another group is left alone.
		CTrafficGroupEntry gone = new CTrafficGroupEntry(this, start, end);
		synchronized (this) {
			subnetlists.remove(gone);
		}
		CTrafficGroups tgs = ROS.masterTrafficGroups;
		synchronized (tgs) {
			// The shared list is copied, edited and swapped rather than edited in place, so a
			// reader already holding the old list keeps an unchanged snapshot.
			ArrayList<CTrafficGroupEntry> cloned = new ArrayList<>(tgs.subnetsList);
			cloned.remove(gone);
			tgs.subnetsList = cloned;
		}
		ros.databaseManager.executePrepared("delete from trafficgroupsubnets where id=? and startip=? and endip=?", new Object[] { id, start, end });
	}

	/**
	 * device is "address" (every interface) or "address_ifindex"; the deployment is stored once.
	 */
	public void addDevice(String device, int ifindex, ROS ros) {
		BigInteger d = CROSUtils.inet_atob(device);
		devices.computeIfAbsent(d, k -> new HashSet<>()).add(ifindex);
		// Checks before inserting, so repeated calls for the same device and interface leave one
		// row; the in-memory set ignores duplicates by itself.
		if (ros.databaseManager.getLongFromDB("select count(*)::bigint from trafficgroupsdeployed where id=? and device=? and ifindex=?", new Object[] { id, d, ifindex }, 0L) == 0) {
			ros.databaseManager.executePrepared("insert into trafficgroupsdeployed (id,device,created,ifindex) values (?,?,?,?)", new Object[] { id, d, System.currentTimeMillis(), ifindex });
		}
	}

	/**
	 * device as in addDevice; without an ifindex the whole device goes.
	 */
	void removeInterface(String device) {
		String[] s = device.split("_");
		BigInteger d = CROSUtils.inet_atob(s[0]);
		if (s.length > 1) {
			int ifindex = Integer.parseInt(s[1]);
			HashSet<Integer> h = devices.get(d);
			if (h != null) {
				h.remove(ifindex);
				// An empty set would match every interface in hasInterface, so a device whose last
				// interface goes is dropped instead of kept empty.
				if (h.isEmpty()) {
					devices.remove(d);
				}
			}
			CCustomerData.ros_2.databaseManager.executePrepared("delete from trafficgroupsdeployed where id=? and device=? and ifindex=?", new Object[] { id, d, ifindex });
		} else {
			devices.remove(d);
			CCustomerData.ros_2.databaseManager.executePrepared("delete from trafficgroupsdeployed where id=? and device=?", new Object[] { id, d });
		}
	}

	/**
	 * Replaces description, natted and the deployments (entries as in addDevice); saved unless loading.
	 */
	void update(long created, ROS ros, String description, boolean loading, String[] newDevices, boolean natted) {
		this.desc = description;
		this.natted = natted;
		// Memory is rebuilt from newDevices in both modes; when not loading, the table rows are
		// deleted first and addDevice writes each one back.
		devices.clear();
		if (!loading) {
			ros.databaseManager.executePrepared("update trafficgroups set description=?,natted=? where id=?", new Object[] { description, natted, id });
			ros.databaseManager.executePrepared("delete from trafficgroupsdeployed where id=?", new Object[] { id });
		}
		if (newDevices != null) {
			for (String dev : newDevices) {
				String[] s = dev.split("_");
				// An entry without _ifindex gets -1, the every-interface marker.
				int ifindex = s.length > 1 ? Integer.parseInt(s[1]) : -1;
				if (loading) {
					devices.computeIfAbsent(CROSUtils.inet_atob(s[0]), k -> new HashSet<>()).add(ifindex);
				} else {
					addDevice(s[0], ifindex, ros);
				}
			}
		}
	}

	/**
	 * A natted group matches only on the interfaces it is deployed on.
	 */
	boolean hasInterface(BigInteger device, int inif, int outif, boolean tocheck) {
		HashSet<Integer> h = devices.get(device);
		// Example: interfaces {3} on the device; inif 3 or outif 3 match, inif 5 with outif 7 does
		// not, and a device not in the map never matches.
		boolean has = h != null && (h.isEmpty() || h.contains(-1) || h.contains(inif) || h.contains(outif));
		if (tocheck) {
			log.warn("hasInterface " + name + " device:" + CROSUtils.inet_btoa(device) + " inif:" + inif + " outif:" + outif + " " + has);
		}
		return has;
	}

	synchronized void updateStats(CFlowRecord flowRecord, boolean isSource) {
		// Counts only flows whose flags are exactly 0x02, a bare TCP SYN on protocol 6; SYN-ACK or
		// any other flag combination is not counted.
		boolean syn = flowRecord.flags == 2 && flowRecord.proto == 6;
		// isSource picks the source or destination counters; each call adds exactly one flow to
		// one side.
		if (isSource) {
			srcFlowCount++;
			srcPktCount += flowRecord.packets;
			srcByteCount += flowRecord.bytes;
			if (syn) {
				srcSynCount++;
			}
		} else {
			dstFlowCount++;
			dstPktCount += flowRecord.packets;
			dstByteCount += flowRecord.bytes;
			if (syn) {
				dstSynCount++;
			}
		}
	}

	/**
	 * Closes the minute starting at firstseen: its counters become last_* and a summarytrafficgroups row (when there
	 * was traffic), then restart at zero.
	 */
	synchronized String rollSummary(long firstseen) {
		last_srcSynCount = srcSynCount;
		last_dstSynCount = dstSynCount;
		last_srcFlowCount = srcFlowCount;
		last_dstFlowCount = dstFlowCount;
		last_srcPktCount = srcPktCount;
		last_dstPktCount = dstPktCount;
		last_srcByteCount = srcByteCount;
		last_dstByteCount = dstByteCount;
		// hits is the minute's total flow count, source and destination sides together.
		last_hits = last_srcFlowCount + last_dstFlowCount;
		srcSynCount = dstSynCount = srcFlowCount = dstFlowCount = srcPktCount = dstPktCount = srcByteCount = dstByteCount = 0;
		// A quiet minute returns an empty string, so callers can append the result without writing
		// zero rows.
		if (last_hits == 0) {
			return "";
		}
		// Tab-separated and newline-terminated: id, then SYN, flow, packet and byte counts each as
		// source then destination, then the minute's firstseen.
		return id + "\t" + last_srcSynCount + "\t" + last_dstSynCount + "\t" + last_srcFlowCount + "\t" + last_dstFlowCount + "\t" + last_srcPktCount + "\t"
				+ last_dstPktCount + "\t" + last_srcByteCount + "\t" + last_dstByteCount + "\t" + firstseen + "\n";
	}

	public JSONObject toJSON(boolean config, boolean stats) {
		JSONObject jso = new JSONObject().put("id", id).put("name", name);
		if (config) {
			JSONArray subnets = new JSONArray();
			for (CTrafficGroupEntry e : new ArrayList<>(subnetlists)) {
				subnets.put(new JSONObject().put("startip", CROSUtils.inet_btoa(e.startEntry)).put("endip", CROSUtils.inet_btoa(e.endEntry)));
			}
			JSONArray devs = new JSONArray();
			devices.forEach((d, ifs) -> {
				for (Integer i : ifs) {
					// Written as address_ifindex with -1 kept as is, the form that update and
					// removeInterface parse back.
					devs.put(CROSUtils.inet_btoa(d) + "_" + i);
				}
			});
			jso.put("description", desc).put("created", created).put("userid", userid).put("natted", natted).put("subnets", subnets).put("devices", devs);
		}
		if (stats) {
			// These are the last rolled minute's values, not the live counters.
			jso.put("srcsyn", last_srcSynCount).put("dstsyn", last_dstSynCount).put("srcflows", last_srcFlowCount).put("dstflows", last_dstFlowCount)
					.put("srcpkts", last_srcPktCount).put("dstpkts", last_dstPktCount).put("srcbytes", last_srcByteCount).put("dstbytes", last_dstByteCount)
					.put("hits", last_hits);
		}
		return jso;
	}
}
