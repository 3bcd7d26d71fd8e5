package ros;

// One CAM (bridge forwarding table) entry: a MAC seen on an interface and VLAN of a device.
public class CCAM {
	public long mac;
	public CDevice device;
	public int vlanid;
	public int ifindex;
	public long firstSeen;
	public long lastSeen;

	public CCAM(long mac, CDevice device, int vlanid, int ifindex, long firstSeen, long lastSeen) {
		this.mac = mac;
		this.device = device;
		this.vlanid = vlanid;
		this.ifindex = ifindex;
		this.firstSeen = firstSeen;
		this.lastSeen = lastSeen;
	}

	public void touch(long now) {
		lastSeen = now;
	}
}
