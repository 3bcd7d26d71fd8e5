/*
 * Holds one LLDP or CDP neighbour row of a device, keyed by protocol, local ifIndex, peer name and
 * peer port, with first and last sighting times in ms. The constructor turns null text into empty
 * strings, so getKey, match and toJSON never meet a null field. When the same neighbour is seen
 * again, touch moves only lastseen.
 */
package ros;

import org.json.JSONObject;

// A neighbour of a device found over LLDP or CDP on one of its interfaces.
public class CLLDPEntryBase {
	public CDevice device;
	public String protocol;
	public int localIfindex;
	public String peerName;
	public String peerAddress;
	public String peerPort;
	public String platform;
	public long firstseen;
	public long lastseen;

	public CLLDPEntryBase(CDevice device, String protocol, int localIfindex, String peerName, String peerAddress, String peerPort, String platform, long now) {
		this.device = device;
		this.protocol = protocol;
		this.localIfindex = localIfindex;
		// Empty rather than null, since a null peerName would appear as the text "null" inside
		// getKey.
		this.peerName = peerName == null ? "" : peerName;
		this.peerAddress = peerAddress == null ? "" : peerAddress;
		this.peerPort = peerPort == null ? "" : peerPort;
		this.platform = platform == null ? "" : platform;
		this.firstseen = now;
		this.lastseen = now;
	}

	public String getKey() {
		// Example: cdp on ifIndex 3 to peer sw1 port Gi0/1 gives cdp_3_sw1_Gi0/1; peerAddress and
		// platform play no part in the key.
		return protocol + "_" + localIfindex + "_" + peerName + "_" + peerPort;
	}

	public String getPeerAddress() {
		return peerAddress;
	}

	public String getPeerName() {
		return peerName;
	}

	public String getPlatform() {
		return platform;
	}

	public void touch(long now) {
		lastseen = now;
	}

	// A request may narrow by "ifindex" and by a "search" text in the name, address or platform.
	public boolean match(JSONObject request) {
		if (request.has("ifindex") && request.optInt("ifindex", -1) != localIfindex) return false;
		if (request.has("search")) {
			// The search text is lowercased and compared with the lowercased name and platform,
			// while the address is compared as stored; an empty search matches every entry.
			String s = request.optString("search", "").toLowerCase();
			return peerName.toLowerCase().contains(s) || peerAddress.contains(s) || platform.toLowerCase().contains(s);
		}
		return true;
	}

	public JSONObject toJSON() {
		return new JSONObject().put("protocol", protocol).put("ifindex", localIfindex)
				.put("ifname", device.getInterfaceNameDisplay(localIfindex, false))
				.put("peerName", peerName).put("peerAddress", peerAddress).put("peerPort", peerPort).put("platform", platform)
				.put("firstseen", firstseen).put("lastseen", lastseen);
	}
}
