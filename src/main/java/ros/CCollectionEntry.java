package ros;

import org.json.JSONObject;

// One collection of a collector profile: what to call ("calling") of which type ("snmp") and how often (pollPeriod, ms).
public class CCollectionEntry {
	public String name;
	public String key;
	public String type;
	public String calling;
	public long pollperiod;
	public JSONObject config;

	public CCollectionEntry(String name, JSONObject config) {
		this.name = name;
		this.key = name;
		update(config);
	}

	public void update(JSONObject config) {
		this.config = config;
		this.type = config.optString("type", "");
		this.calling = config.optString("calling", "");
		this.pollperiod = config.optLong("pollPeriod", ROS.periodPolledSNMPDetails);
	}

	@Override
	public String toString() {
		return name;
	}
}
