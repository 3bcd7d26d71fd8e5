/*
 * Keeps the role-to-permissions map in memory, loaded once from permissionroles when the manager
 * is built. After each change, save writes the role back by deleting its row and inserting it
 * again from the map. roleHasPermission reads only the map, and a role holding "Full Admin" passes
 * every permission check.
 */
package ros;

import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;

/**
 * User groups (roles) and the permissions each grants (table permissionroles, permissions as a JSON array).
 * A user whose settings.permissions names a group has every permission of that group.
 */
public class CPermissionsManager {
	private static final Logger log = Logger.getLogger("CPermissionsManager");
	final ROS ros;
	public final ConcurrentHashMap<String, Set<String>> roles = new ConcurrentHashMap<String, Set<String>>();

	public CPermissionsManager(ROS ros) {
		this.ros = ros;
		// databaseManager must be set on ros before this constructor runs; a permissions value
		// that is not a JSON array throws here.
		Vector<Object[]> v = ros.databaseManager.getVectorFromDBprepared("select name,permissions from permissionroles", null);
		for (Object[] o : v) {
			Set<String> permissions = ConcurrentHashMap.newKeySet();
			JSONArray jsa = new JSONArray((String) o[1]);
			for (int i = 0; i < jsa.length(); i++) {
				permissions.add(jsa.getString(i));
			}
			roles.put((String) o[0], permissions);
		}
		log.warn("Loaded permission roles:" + roles.size());
	}

	public boolean roleHasPermission(String role, String permission) {
		Set<String> permissions = roles.get(role);
		// An unknown role has no permissions.
		return permissions != null && (permissions.contains(permission) || permissions.contains("Full Admin"));
	}

	private void save(String role) {
		Set<String> permissions = roles.get(role);
		ros.databaseManager.executePrepared("delete from permissionroles where name=?", new Object[]{role});
		// A role missing from the map, as after RemoveRole, is only deleted.
		if (permissions != null) {
			ros.databaseManager.executePrepared("insert into permissionroles (name,permissions) values (?,?)", new Object[]{role, new JSONArray(permissions).toString()});
		}
	}

	public void AddPermissionRole(String role, String[] permissions, CUser thisUser) {
		if (role.isEmpty()) {
			return;
		}
		Set<String> set = ConcurrentHashMap.newKeySet();
		if (permissions != null) {
			for (String p : permissions) {
				set.add(p);
			}
		}
		// Replaces any existing set for the same role instead of merging with it.
		roles.put(role, set);
		save(role);
		log.warn(thisUser + " added role " + role + " " + set);
	}

	public void AddPermissionToRole(String role, String permission, CUser thisUser) {
		Set<String> permissions = roles.get(role);
		// Permissions can only be added to an existing role, and an empty permission is ignored.
		if (permissions != null && !permission.isEmpty()) {
			permissions.add(permission);
			save(role);
			log.warn(thisUser + " added permission " + permission + " to role " + role);
		}
	}

	public void removePermissionFromRole(String role, String permission, CUser thisUser) {
		Set<String> permissions = roles.get(role);
		// save runs only when the permission was actually present.
		if (permissions != null && permissions.remove(permission)) {
			save(role);
			log.warn(thisUser + " removed permission " + permission + " from role " + role);
		}
	}

	public void RemoveRole(String role, CUser thisUser) {
		if (roles.remove(role) != null) {
			save(role);
			log.warn(thisUser + " removed role " + role);
		}
	}
}
