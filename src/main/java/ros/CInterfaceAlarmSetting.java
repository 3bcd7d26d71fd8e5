/*
 * An alarm profile registers itself in ros.interfaceAlarmSettings when it is built, keeps its
 * settings JSON, and copies the name, recipient and latch values out of it through apply. Loading
 * from the table only applies the settings; any other update also rewrites the table row. remove
 * undoes the registration, deletes the row and detaches the profile from every interface of every
 * customer device.
 */
package ros;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONObject;

// An interface usage alarm profile (latch thresholds on utilisation percent), stored in table interfacealertsettings.
public class CInterfaceAlarmSetting {
	private static final Logger log = Logger.getLogger("CInterfaceAlarmSetting");

	public int id;
	public String name;
	public String recipient;
	public JSONObject settings;
	public long latchAlarmThreshold, latchClearThreshold, latchAlarmValue, latchClearValue;
	// {key: "<deviceip>_<ifindex>", deviceName, ifname} of the interfaces that use this profile
	public Vector<JSONObject> members = new Vector<>();
	ROS ros;

	public CInterfaceAlarmSetting(ROS ros, Integer id, JSONObject settings, boolean loading) {
		this.ros = ros;
		this.id = id;
		// Registration happens before update, so the profile is already in the map even if update
		// then throws.
		ros.interfaceAlarmSettings.put(id, this);
		update(settings, loading);
	}

	public int getId() {
		return id;
	}

	// the alarms page reads the profile's name, recipient and latch values from here
	public JSONObject getSettings() {
		return settings;
	}

	public void update(JSONObject settings, boolean loading) {
		this.settings = settings;
		// Loaded settings already match the table, so they are only applied and not written back.
		if (loading) apply();
		else save();
	}

	private void apply() {
		name = settings.optString("name", "" + id);
		recipient = settings.optString("recipient", "");
		// Missing keys default to thresholds of 5 and 3 and values of 80 and 50.
		latchAlarmThreshold = settings.optLong("latchAlarmThreshold", 5);
		latchClearThreshold = settings.optLong("latchClearThreshold", 3);
		latchAlarmValue = settings.optLong("latchAlarmValue", 80);
		latchClearValue = settings.optLong("latchClearValue", 50);
	}

	// Applies the settings held in the settings object and stores them.
	public void save() {
		apply();
		// Deleting and then inserting replaces the row whether or not one already exists.
		ros.databaseManager.executePrepared("delete from interfacealertsettings where id=?", new Object[]{id});
		ros.databaseManager.executePrepared("insert into interfacealertsettings (id,settings) values (?,?)", new Object[]{id, settings.toString()});
	}

	// Deletes the profile and detaches every interface that used it.
	public void remove() {
		log.debug("remove interface alarm profile " + id + " " + name);
		ros.interfaceAlarmSettings.remove(id);
		ros.databaseManager.executePrepared("delete from interfacealertsettings where id=?", new Object[]{id});
		for (CCustomerData c : ros.customers.values()) {
			for (CDevice d : c.devices.values()) {
				for (CInterface i : d.interfaces.values()) {
					// Compares by identity, so only interfaces holding this very object are
					// detached.
					if (i.interfaceAlarmSetting == this) i.removeInterfaceAlertProfile();
				}
			}
		}
	}
}
