/*
 * Holds one user's identity, settings JSON and customer binding, and turns them into permission
 * checks and SQL fragments. setup must run after construction and before any method that reads
 * customerData, which is null until then; the display helpers and the interface-list filter depend
 * on it. hasRole reads settings.permissions on every call, so edits to settings take effect at
 * once. Screen messages queue between requests and are handed over and cleared together.
 */
package ros;

import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A signed-in user (type 1 local, 2 registered LDAP, 3 LDAP group member, 4 NCIIMS): its permissions, data access group
 * (dagid 1 sees all, a negative id only the traffic groups of that group), customer and the messages its pages show.
 */
public class CUser {
	private static final Logger log = Logger.getLogger("CUser");
	public final ROS ros;
	public final ROS ros_3;
	public String email;
	public String name;
	public String password;
	public String salt;
	public JSONObject settings;
	public int type;
	public int dagid;
	public int customerid;
	public CCustomerData customerData;
	public boolean loggedIn;
	public long lastAuthenticated;
	public String[] currentPath;
	public JSONObject remoteDetails;
	private final Vector<CScreenMessage> screenMessages = new Vector<CScreenMessage>();

	public CUser(ROS ros, String email, String name, String password, String salt, JSONObject settings, int type, int dagid) {
		this.ros = ros;
		this.ros_3 = ros;
		this.email = email;
		this.name = name;
		this.password = password;
		this.salt = salt;
		// A null settings becomes an empty object, so the opt lookups in setup and getPermissions
		// never meet null.
		this.settings = settings == null ? new JSONObject() : settings;
		this.type = type;
		this.dagid = dagid;
		this.lastAuthenticated = System.currentTimeMillis();
	}

	/**
	 * Binds the user to its customer (settings.customerid, default 0).
	 */
	public void setup() {
		customerid = settings.optInt("customerid", 0);
		customerData = ros.getCustomer(customerid);
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public int getCustomerID() {
		return customerid;
	}

	/**
	 * settings.permissions as a list; a single string counts as one permission.
	 */
	List<String> getPermissions() {
		List<String> l = new ArrayList<String>();
		Object o = settings.opt("permissions");
		if (o instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) o).length(); i++) {
				l.add(((JSONArray) o).optString(i));
			}
		} else if (o != null) {
			l.add(o.toString());
		}
		return l;
	}

	/**
	 * True if a permission of the user is "Full Admin", the role itself, its category (e.g. "Settings" for "Settings, Users"),
	 * "Normal User" for a role outside Settings, or a user group of the permissions manager that grants the role.
	 */
	public boolean hasRole(String role) {
		for (String p : getPermissions()) {
			// Examples: p "Settings" grants "Settings, Users" through the prefix test; p "Normal
			// User" grants "Reports" but not "Settings, Users" or "Full Admin"; the permissions
			// manager is asked last, and only when both ros and it exist.
			if (p.equals("Full Admin") || p.equals(role) || role.startsWith(p + ", ")
					|| (p.equals("Normal User") && !role.startsWith("Settings") && !role.equals("Full Admin"))
					|| (ros != null && ros.permissionsManager != null && ros.permissionsManager.roleHasPermission(p, role))) {
				return true;
			}
		}
		return false;
	}

	public boolean canEditSavedReports() {
		return hasRole("Settings, Reporting");
	}

	public String getCustomerSetting(String key, String adefault) {
		return customerData == null ? adefault : customerData.getSettingSingle(key, adefault);
	}

	public String getDeviceNameDisplay(BigInteger device) {
		return customerData.getDeviceNameDisplay(device);
	}

	public String getInterfaceNameDisplay(String interfaceid, boolean withDevice) {
		return customerData.getInterfaceNameDisplay(interfaceid, withDevice);
	}

	public String getVLANNameDisplay(String interfaceid, boolean withDevice) {
		return customerData.getVLANNameDisplay(interfaceid, withDevice);
	}

	public String getAppIDDisplay(int appid) {
		return customerData.getApplicationName(appid);
	}

	public String getCOSDisplay(int value, int type) {
		return customerData.getCOS(value, type);
	}

	/**
	 * The SQL condition that limits a query to the traffic groups of the user's data access group: report type 5 rows by
	 * tgid, flow rows (type 2) by source or destination group (customerid, engineid); other report types carry no traffic group.
	 */
	public String getDataAccessGroupFilter(boolean first, int reportType) {
		// dagid 1 gets no condition for any report type; any other dagid gets one only for report
		// types 5 and 2.
		if (dagid == 1 || (reportType != 5 && reportType != 2)) {
			return "";
		}
		StringBuilder ids = new StringBuilder();
		// Only negative dagids are looked up, so a dagid above 1 finds no group and ends with 1=0;
		// of a group's children, only type 1 entries add ids.
		CDataAccess dag = dagid < 0 ? ROS.dataAccessGroups.get(dagid) : null;
		if (dag != null) {
			for (CDataAccessEntryBase e : dag.children) {
				if (e.type == 1) {
					ids.append(ids.length() > 0 ? "," : "").append(e.id);
				}
			}
		}
		String condition;
		if (ids.length() == 0) {
			// 1=0 keeps the query valid while matching no rows.
			condition = "1=0";
		} else if (reportType == 5) {
			condition = "tgid in(" + ids + ")";
		} else {
			condition = "(customerid in(" + ids + ") or engineid in(" + ids + "))";
		}
		// first picks where or and; e.g. dagid -4 with type-1 children 7 and 9, report type 5 and
		// first false gives " and tgid in(7,9) ".
		return (first ? " where " : " and ") + condition + " ";
	}

	/**
	 * Limits a query to the interfaces (device_ifindex) and sites (__tgid) of one of the customer's interface lists; list 1
	 * (all interfaces) and unknown lists add nothing.
	 */
	public String addInterfaceListWhereClause(int listid) {
		// Both list 1 and an id missing from interfaceLists return before any parsing, so no
		// condition is added.
		CInterfaceList il = customerData.interfaceLists.get(listid);
		if (listid == 1 || il == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		JSONArray entries = il.settings.optJSONArray("interfaces");
		for (int i = 0; entries != null && i < entries.length(); i++) {
			String entry = entries.getString(i);
			String condition;
			if (entry.startsWith("__")) {
				condition = "(tgid=" + Integer.parseInt(entry.substring(2)) + ")";
			} else {
				String[] d = entry.split("_");
				if (d.length != 2) {
					continue;
				}
				BigInteger device = d[0].contains(".") || d[0].contains(":") ? CROSUtils.inet_atob(d[0]) : new BigInteger(d[0]);
				condition = "(device=" + device + " and ifindex=" + Integer.parseInt(d[1]) + ")";
			}
			sb.append(sb.length() > 0 ? " or " : "").append(condition);
		}
		// A list with no usable entries matches nothing rather than everything.
		return sb.length() == 0 ? " and 1=0 " : " and (" + sb + ") ";
	}

	public void search(PrintWriter p, JSONObject request, boolean searchForClusterOnly) {
		JSONArray v = new JSONArray();
		ros.search(this, request, v, searchForClusterOnly);
		p.print(v.toString());
	}

	public void searchAttributes(PrintWriter p, JSONObject request, boolean searchForClusterOnly) {
		JSONArray v = new JSONArray();
		ros.searchAttributes(this, request, v, searchForClusterOnly);
		p.print(v.toString());
	}

	public void addScreenMessage(CScreenMessage message) {
		if (message != null) {
			screenMessages.add(message);
		}
	}

	/**
	 * The messages waiting for the next page; each is shown once.
	 */
	public List<CScreenMessage> getScreenMessages() {
		synchronized (screenMessages) {
			// Locks the Vector itself, which its own methods also lock, so an addScreenMessage
			// cannot land between the copy and the clear and be lost.
			List<CScreenMessage> l = new ArrayList<CScreenMessage>(screenMessages);
			screenMessages.clear();
			return l;
		}
	}

	/**
	 * A local user's own password change: the old password must match.
	 */
	public CScreenMessage updatePassword(PrintWriter p, String oldPassword, String newPassword) {
		if (type != 1) {
			return new CScreenMessage("Only local users can change their password here", 3);
		}
		// The old password is checked first, so a wrong one is refused even when the new one is
		// empty.
		if (!CPasswordHasher.checkSaltedPassword(oldPassword, salt, password)) {
			log.warn("Password change refused for " + email);
			return new CScreenMessage("Old password incorrect", 3);
		}
		if (newPassword.isEmpty()) {
			return new CScreenMessage("New password is empty", 3);
		}
		String newSalt = CPasswordHasher.getSalt();
		String hashed = CPasswordHasher.createSaltedPassword(newPassword, newSalt);
		// The row is written before the fields, so if the update throws, the in-memory hash still
		// matches the stored one.
		ros.databaseManager.executePrepared("update users set salt=?,password=? where email=?", new Object[]{newSalt, hashed, email});
		salt = newSalt;
		password = hashed;
		return new CScreenMessage("Password updated", 0);
	}

	public void updateTheme(PrintWriter p, String theme) {
		// The whole settings object is rewritten, so other keys changed in memory are saved too.
		settings.put("theme", theme);
		ros.databaseManager.executePrepared("update users set settings=? where email=?", new Object[]{settings.toString(), email});
	}

	public JSONObject toJSON() {
		return new JSONObject().put("email", email).put("name", name).put("type", type).put("dagid", dagid)
				.put("customerid", customerid).put("settings", settings);
	}

	@Override
	public String toString() {
		return email;
	}
}
