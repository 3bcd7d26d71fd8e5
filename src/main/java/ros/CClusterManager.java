/*
 * Holds this server's cluster settings (a shared secret and a role) as one JSON object stored in
 * the 'clustersettings' row of serverparams, plus an in-memory map of remote cluster servers
 * loaded from the queryfielderservers table. The constructor reads the settings or creates and
 * inserts them, then loads the servers. Adding or removing a server writes the table first, then
 * rebuilds the static content-security-policy fragment from the map and calls ROS.updateCSP.
 * getServerList writes the map out as JSON for a client.
 */
package ros;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CClusterManager {
	ROS ros;
	/**
	 * Initialised here, before the constructor body runs, because createNewClusterObject fills
	 * this same object in place.
	 */
	public JSONObject clusterInfo = new JSONObject();
	public ConcurrentHashMap<String, CClusterResponse> querycache;

	public ConcurrentHashMap getQuerycache() {
		return querycache;
	}

	public JSONObject getClusterInfo() {
		return clusterInfo;
	}

	CClusterManager(ROS ros) {
		querycache = new ConcurrentHashMap<>();
		this.ros = ros;
		// An empty result is taken to mean no settings are stored yet.
		String stored = ros.databaseManager.getStringFromDB("select value from serverparams where key='clustersettings'", "");
		if (stored.isEmpty()) {
			clusterInfo = createNewClusterObject();
			// This insert creates the row; saveShareSecret only updates it, so it relies on the
			// row already existing.
			ros.databaseManager.executePrepared("insert into serverparams (key,value) values (?,?)", new Object[] { "clustersettings", clusterInfo.toString() });
		} else {
			clusterInfo = new JSONObject(stored);
		}
		// Must come after ros is assigned, since loadServers reads through ros.databaseManager.
		loadServers();
	}

	/**
	 * Puts a random UUID secret and the role "Primary" into the existing clusterInfo and returns
	 * that same object.
	 */
	private JSONObject createNewClusterObject() {
		clusterInfo.put("Shared Secret", UUID.randomUUID().toString());
		clusterInfo.put("Role", "Primary");
		return clusterInfo;
	}

	/**
	 * Gives code 2 if the key is absent, code 1 with a fresh random UUID if it is present but
	 * empty, and code 0 if a value is given. The last two both persist the whole clusterInfo JSON.
	 */
	public CScreenMessage saveShareSecret(CUser thisUser, Hashtable params) {
		if (!params.containsKey("sharedsecret"))
			return new CScreenMessage("Shared Secret Missing", 2);
		if (CROSUtils.getParamValue(params, "sharedsecret", "").isEmpty()) {
			clusterInfo.put("Shared Secret", UUID.randomUUID().toString());
			ros.databaseManager.executePrepared("update serverparams set value=? where key=?", new Object[] { clusterInfo.toString(),
					"clustersettings" });
			return new CScreenMessage("Creating new shared secred", 1);
		} else {
			clusterInfo.put("Shared Secret", CROSUtils.getParamValue(params, "sharedsecret", UUID.randomUUID().toString()));
			ros.databaseManager.executePrepared("update serverparams set value=? where key=?", new Object[] { clusterInfo.toString(),
					"clustersettings" });
			return new CScreenMessage("Updated Shared Secret", 0);
		}
	}

	/**
	 * Keyed by the table's row id; TreeMap order sets the order of the CSP entries and of the
	 * server list.
	 */
	public TreeMap<Integer, CClusterServer> remoteservers = new TreeMap<Integer, CClusterServer>();

	public TreeMap<Integer, CClusterServer> getRemoteservers() {
		return remoteservers;
	}

	/**
	 * Only the presence of five keys is checked, not whether they are empty; servername and
	 * serverdescription are optional and default to "".
	 */
	public CScreenMessage addNewClusterServer(CUser thisUser, Hashtable params) {
		if ((!params.containsKey("serverurl")) || (!params.containsKey("myip")) || (!params.containsKey("adminuser"))
				|| (!params.containsKey("standarduser")) || (!params.containsKey("sharedsecret")))
			return new CScreenMessage("All fields must be filled in", 2);
		JSONObject jso = new JSONObject();
		String serverurl = CROSUtils.getParamValue(params, "serverurl", "").toLowerCase();
		if (serverurl.endsWith("/"))
			serverurl = serverurl.substring(0, serverurl.length() - 1);
		jso.put("serverurl", serverurl);
		jso.put("myip", CROSUtils.getParamValue(params, "myip", "").toLowerCase());
		jso.put("adminuser", CROSUtils.getParamValue(params, "adminuser", ""));
		jso.put("servername", CROSUtils.getParamValue(params, "servername", ""));
		jso.put("serverdescription", CROSUtils.getParamValue(params, "serverdescription", ""));
		jso.put("standarduser", CROSUtils.getParamValue(params, "standarduser", ""));
		jso.put("sharedsecret", CROSUtils.getParamValue(params, "sharedsecret", "").toLowerCase());
		ros.databaseManager.executePrepared("insert into queryfielderservers (added,addedby,params) values (?,?,?)", new Object[] {
				System.currentTimeMillis(), thisUser.email, jso.toString() });
		// Picks up the new row; entries already in the map are kept as they are.
		loadServers();

		return new CScreenMessage("Server Added", 0);
	}

	/**
	 * Adds only ids not yet in the map, so existing entries are never rebuilt and rows deleted
	 * elsewhere stay in the map. Column 1 must come back as a Long for the cast to succeed.
	 */
	private void loadServers() {
		Vector rows = ros.databaseManager.getVectorFromDBprepared("select id,added,addedby,params from queryfielderservers", null);
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = (Object[]) rows.elementAt(i);
			if (!remoteservers.containsKey(((Number) row[0]).intValue())) {
				// The whole params text is lowercased before parsing, so keys and values such as
				// adminuser are lowercase in memory even though the table keeps them as entered.
				CClusterServer cs = new CClusterServer(((Number) row[0]).intValue(), (Long) row[1], (String) row[2], new JSONObject(
						((String) row[3]).toLowerCase()));
				remoteservers.put(((Number) row[0]).intValue(), cs);
			}
		}
		// Allow the browser to call the REST endpoints of every cluster server
		ROS.ContentSecurityPolicystaticcluster = "";
		for (Map.Entry<Integer, CClusterServer> entry : remoteservers.entrySet()) {
			ROS.ContentSecurityPolicystaticcluster += (entry.getValue()).settings.getString("serverurl") + "/rest/api/ ";
			ROS.ContentSecurityPolicystaticcluster += (entry.getValue()).settings.getString("serverurl") + "/rest/ ";
		}
		ROS.updateCSP();
	}

	/**
	 * A missing or unparsable serverid becomes -1, which is not a key, so both cases return code
	 * 2.
	 */
	public CScreenMessage removeClusterServer(CUser thisUser, Hashtable params) {
		if (!params.containsKey("serverid"))
			return new CScreenMessage("Server ID not specified!", 2);
		int id = CROSUtils.getParamValueInt(params, "serverid", -1);
		if (!remoteservers.containsKey(id))
			return new CScreenMessage("Server ID doesnt exist!", 2);
		ros.databaseManager.executePrepared("delete from queryfielderservers where id=?", new Object[] { id });
		remoteservers.remove(id);
		// Rebuilt in the same way as in loadServers; keep the two loops in step.
		ROS.ContentSecurityPolicystaticcluster = "";
		for (Map.Entry<Integer, CClusterServer> entry : remoteservers.entrySet()) {
			ROS.ContentSecurityPolicystaticcluster += (entry.getValue()).settings.getString("serverurl") + "/rest/api/ ";
			ROS.ContentSecurityPolicystaticcluster += (entry.getValue()).settings.getString("serverurl") + "/rest/ ";
		}
		ROS.updateCSP();

		return new CScreenMessage("Server removed", 0);
	}

	/**
	 * Prints one line, {"servers":[...]}, or {"servers":[]} when the map is empty; each entry is
	 * rendered for the caller's IP.
	 */
	void getServerList(String userip, PrintWriter writer, JSONObject request, CUser thisUser) {
		JSONObject jso = new JSONObject();
		JSONArray jsa = new JSONArray();
		for (CClusterServer server : remoteservers.values()) {
			jsa.put(server.toPitcherJSON(userip));
		}
		jso.put("servers", jsa);
		writer.println(jso.toString());
	}

}
