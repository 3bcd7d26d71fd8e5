/*
 * Tracks one MAC address: where it was last seen at layer 2 and at layer 3, and each ARP sighting
 * by device, IP and interface. hasBeenSeenOnL3 moves the L3 location only for a sighting at least
 * as new as the stored one, and queues the matching row update on the database's prepared runner.
 * saveL2 queues the L2 columns the same way; both only update, so the allmaclocations_<customerid>
 * row must already exist. toJSON renders both locations through the customer's device list,
 * together with all ARP sightings and any attribute tags.
 */
package ros;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// A MAC address with its last L2 (CAM) and L3 (ARP) location; the location is kept in allmaclocations_<customerid>.
public class CMACAddress extends CAttribSearch {

	public long macAddress;
	public long firstseen;
	public int vlan;
	/**
	 * BigInteger.ZERO means not seen yet; toJSON checks lastSeenip for the L3 block and
	 * lastSeenL2Device for the L2 block.
	 */
	public BigInteger lastSeenip = BigInteger.ZERO;
	public BigInteger lastSeenL3Device = BigInteger.ZERO;
	public int lastSeenL3Ifindex;
	public long lastSeenL3Time;
	public BigInteger lastSeenL2Device = BigInteger.ZERO;
	public int lastSeenL2Ifindex;
	public long lastSeenL2Time;
	/**
	 * The lastSeenL2Time that saveL2 last wrote; it equals lastSeenL2Time until a newer L2
	 * sighting is stored.
	 */
	public long lastl2saved;
	// ARP sightings keyed by device_ip_ifindex
	public ConcurrentHashMap<String, CMACSeenEntry> seenEntries = new ConcurrentHashMap<>();

	// One ARP entry (device, interface, IP) for this MAC; the probes keep its arps row times here.
	public class CMACSeenEntry {
		public BigInteger deviceip;
		public BigInteger ip;
		public int index;
		public long arpfirstseen;
		public long arplastseen;
		public int lastseenuserhash;

		CMACSeenEntry(BigInteger deviceip, BigInteger ip, int index) {
			this.deviceip = deviceip;
			this.ip = ip;
			this.index = index;
		}
	}

	public CMACAddress(long macAddress) {
		this.macAddress = macAddress;
		this.firstseen = System.currentTimeMillis();
		attribType = 4;
	}

	/**
	 * Records that the MAC answered for ip on device/ifindex at time, moving the L3 location when
	 * the sighting is newer, and returns the ARP entry for that device, IP and interface. Unless
	 * loading, a moved location is written to allmaclocations_<customerid>.
	 */
	public CMACSeenEntry hasBeenSeenOnL3(int customerid, BigInteger device, BigInteger ip, int ifindex, long time, CDatabaseManager db, boolean loading) {
		// BigInteger.toString gives decimal text, so a key looks like 167772161_167772170_5; there
		// is one entry per device, IP and interface.
		String key = device + "_" + ip + "_" + ifindex;
		CMACSeenEntry e = seenEntries.get(key);
		if (e == null) {
			e = new CMACSeenEntry(device, ip, ifindex);
			seenEntries.put(key, e);
		}
		// The >= lets a sighting with the same time as the stored one replace it, while an older
		// sighting only adds its ARP entry. Example: with 1000 stored, a sighting at 900 leaves
		// the location alone, and one at 1000 or 1200 moves it.
		if (time >= lastSeenL3Time) {
			lastSeenL3Device = device;
			lastSeenip = ip;
			lastSeenL3Ifindex = ifindex;
			lastSeenL3Time = time;
			// With loading set, only memory changes and no update is queued.
			if (!loading) {
				db.preparedRunner.addPrepared("update allmaclocations_" + customerid + " set device=?,ip=?,ifindex=?,lastseen=? where customerid=? and mac=?",
						new Object[]{device, ip, ifindex, time, customerid, macAddress});
			}
		}
		return e;
	}

	// Writes the L2 location (CAM) of the MAC.
	public void saveL2(CDatabaseManager db) {
		lastl2saved = lastSeenL2Time;
		// Without customerData, both the table suffix and the customerid parameter fall back to 0.
		int customerid = ROS.customerData != null ? ROS.customerData.customerid : 0;
		db.preparedRunner.addPrepared("update allmaclocations_" + customerid + " set devicel2=?,ifindexl2=?,lastseenl2=?,vlan=? where customerid=? and mac=?",
				new Object[]{lastSeenL2Device, lastSeenL2Ifindex, lastSeenL2Time, vlan, customerid, macAddress});
	}

	public String macToH() {
		return CROSUtils.longToMac(macAddress);
	}

	public JSONObject toJSON(ConcurrentHashMap<Integer, CAttribCategory> categories, CCustomerData customerData) {
		JSONObject jso = new JSONObject().put("id", macAddress).put("type", "mac").put("macAddress", macToH())
				.put("vendor", CROSUtils.getMacVendor(macAddress)).put("firstseen", firstseen).put("vlan", vlan);
		if (lastSeenip != null && !lastSeenip.equals(BigInteger.ZERO)) {
			jso.put("ip", CROSUtils.inet_btoa(lastSeenip)).put("lastSeenL3Time", lastSeenL3Time).put("lastSeenL3Ifindex", lastSeenL3Ifindex);
			CDevice d = customerData.getDevice(lastSeenL3Device);
			if (d != null) jso.put("l3device", d.toJSONShort()).put("l3interface", d.getInterfaceNameDisplay(lastSeenL3Ifindex, false));
		}
		if (lastSeenL2Device != null && !lastSeenL2Device.equals(BigInteger.ZERO)) {
			jso.put("lastSeenL2Time", lastSeenL2Time).put("lastSeenL2Ifindex", lastSeenL2Ifindex);
			CDevice d = customerData.getDevice(lastSeenL2Device);
			if (d != null) jso.put("l2device", d.toJSONShort()).put("l2interface", d.getInterfaceNameDisplay(lastSeenL2Ifindex, false));
		}
		JSONArray arps = new JSONArray();
		for (CMACSeenEntry e : seenEntries.values()) {
			arps.put(new JSONObject().put("device", CROSUtils.inet_btoa(e.deviceip)).put("ip", CROSUtils.inet_btoa(e.ip)).put("ifindex", e.index)
					.put("firstseen", e.arpfirstseen).put("lastseen", e.arplastseen));
		}
		jso.put("arps", arps);
		if (attribs != null && attribs.length > 0 && categories != null) {
			jso.put("attributes", toJSONTags(categories));
		}
		return jso;
	}

	@Override
	public String toString() {
		return macToH();
	}
}
