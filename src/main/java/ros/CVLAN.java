/*
 * Keeps one VLAN's latest polled values: the constructor stamps first and last seen with the same
 * time, and update refreshes everything except id, vlanid and firstSeen.
 */
package ros;

import org.json.JSONObject;

// A VLAN read from a device (VTP or Q-BRIDGE tables). State 1 is operational, type 1 is ethernet.
public class CVLAN {
	public int id;
	public int vlanid;
	public int ifindex;
	public String name;
	public int state;
	public int type;
	public long firstSeen;
	public long lastSeen;

	public CVLAN(int id, int vlanid, int ifindex, String name, int state, int type, long now) {
		this.id = id;
		this.vlanid = vlanid;
		this.ifindex = ifindex;
		this.name = name;
		this.state = state;
		this.type = type;
		this.firstSeen = now;
		this.lastSeen = now;
	}

	public void update(int ifindex, String name, int state, int type, long now) {
		this.ifindex = ifindex;
		this.name = name;
		this.state = state;
		this.type = type;
		this.lastSeen = now;
	}

	public boolean Ok() {
		return state == 1;
	}

	public String getDisplayName() {
		// Example: vlanid 10 with name "10", empty or null shows "10"; with name "users" it shows
		// "users (10)", so the number always appears exactly once.
		if (name == null || name.isEmpty() || name.equals("" + vlanid)) return "" + vlanid;
		return name + " (" + vlanid + ")";
	}

	public JSONObject toJSON() {
		return new JSONObject().put("vlanid", vlanid).put("name", name).put("display", getDisplayName()).put("ifindex", ifindex)
				.put("state", state).put("type", type).put("firstseen", firstSeen).put("lastseen", lastSeen);
	}
}
