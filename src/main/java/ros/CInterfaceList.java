/*
 * Keeps the members in the settings JSON under an interfaces array, which the constructor creates
 * if it is absent. add and remove edit that array and, unless loading, rewrite the whole row
 * through save. The constructor also inserts the row when the table has none for this id.
 */
package ros;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

// A named list of interfaces ("<deviceip>_<ifindex>") and sites ("__<tgid>"), stored in table interfacefilters.
public class CInterfaceList {
	private static final Logger log = Logger.getLogger("CInterfaceList");

	public int id;
	public String displayName;
	public JSONObject settings;
	public String addedBy;
	public long added;

	public CInterfaceList(CCustomerData customerData, int id, String displayName, JSONObject settings, String addedBy, long added) {
		this.id = id;
		this.displayName = displayName;
		this.settings = settings;
		this.addedBy = addedBy;
		this.added = added;
		if (!settings.has("interfaces")) settings.put("interfaces", new JSONArray());
		if (CCustomerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from interfacefilters where id=?", new Object[]{id}, 0L) == 0L) {
			save();
		}
	}

	// the traffic groups page lists the filters with these
	public String getDisplayName() {
		return displayName;
	}

	public JSONObject getSettings() {
		return settings;
	}

	/**
	 * Duplicates are ignored: an existing member returns before anything is written.
	 */
	public void add(String member, boolean loading) {
		JSONArray a = settings.getJSONArray("interfaces");
		for (int i = 0; i < a.length(); i++) {
			if (a.getString(i).equals(member)) return;
		}
		a.put(member);
		if (!loading) save();
	}

	public void remove(String member, boolean loading) {
		boolean found = false;
		for (Iterator<Object> it = settings.getJSONArray("interfaces").iterator(); it.hasNext();) {
			// Removes every copy of the member, not just the first one.
			if (member.equals(it.next())) {
				it.remove();
				found = true;
			}
		}
		// The row is rewritten only when something was removed and the call is not part of
		// loading.
		if (found && !loading) save();
	}

	void save() {
		log.debug("save interface list " + id + " " + displayName);
		// Deleting and then inserting lets save work for an id that has no row yet.
		CCustomerData.ros_2.databaseManager.executePrepared("delete from interfacefilters where id=?", new Object[]{id});
		CCustomerData.ros_2.databaseManager.executePrepared("insert into interfacefilters (id,added,addedby,displayname,settings) values (?,?,?,?,?)",
				new Object[]{id, added, addedBy, displayName, settings.toString()});
	}
}
