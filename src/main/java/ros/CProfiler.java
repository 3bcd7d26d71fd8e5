/*
 * Holds one profiler of a customer: an ordered list of entry profiles, an ordered list of allowed
 * profiles, and the counters and samples of flows that entered without being allowed. The lists
 * are loaded from the link tables by loadEntryAndAllowed or replaced from id arrays or JSON,
 * always through resolve, which maps ids to the customer's flow objects. save and remove write the
 * profiler row and both link tables, and toJSON gives the same shape back. matchAllowedProfiles
 * and addException are the per-flow checks, and clearExceptions resets the exception state.
 */
package ros;

import java.math.BigInteger;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.profiler.CProfileBase;
import ros.servers.CFlowRecord;

// A profiler: flows that match one of its entry profiles must match one of its allowed profiles, else they are exceptions.
public class CProfiler {
	private static final Logger log = Logger.getLogger("CProfiler");
	/**
	 * Upper bound on the exception samples kept between clears.
	 */
	static final int maxSamples = 32;

	CCustomerData customerData;
	public int id;
	public int rank;
	public String name;
	public String description;
	public boolean alertentry;
	public boolean alertexit;
	/** hits and exceptions count the current reporting minute (MyProfilingReporter), hitspersist since the last clear. */
	public long hits;
	public long hitspersist;
	public long exceptions;
	/**
	 * Only read here, by toJSONShort, which prints each address.
	 */
	public Set<BigInteger> clients = ConcurrentHashMap.newKeySet();
	public Vector<JSONObject> exceptionFlows = new Vector<JSONObject>();
	public Vector<CProfileBase> entryProfiles = new Vector<CProfileBase>();
	public Vector<CProfileBase> allowedProfiles = new Vector<CProfileBase>();

	public CProfiler(CCustomerData customerData, int id, int rank, String name, String description, boolean alertentry, boolean alertexit) {
		this.customerData = customerData;
		this.id = id;
		this.rank = rank;
		this.name = name;
		this.description = description;
		this.alertentry = alertentry;
		this.alertexit = alertexit;
	}

	public void loadEntryAndAllowed() {
		// order by rank asc restores the list order that save wrote as rank 0, 1, 2 and so on.
		entryProfiles = loadLinks("select entryprofileid from profilerstoentryprofiles where customerid=? and profilerid=? order by rank asc");
		allowedProfiles = loadLinks("select allowedprofileid from profilerstoallowedprofiles where customerid=? and profilerid=? order by rank asc");
	}

	private Vector<CProfileBase> loadLinks(String sql) {
		// Each row has one column, the linked flow object id, read as a Number so that any integer
		// column type works.
		Vector v = CCustomerData.ros.databaseManager.getVectorFromDBprepared(sql, new Object[] { customerData.customerid, id });
		int[] ids = new int[v.size()];
		for (int i = 0; i < v.size(); i++)
			ids[i] = ((Number) ((Object[]) v.elementAt(i))[0]).intValue();
		return resolve(ids);
	}

	/** Flow objects by id, in the given order; ids that are not (or no longer) flow objects are left out. */
	private Vector<CProfileBase> resolve(int[] ids) {
		Vector<CProfileBase> ret = new Vector<CProfileBase>();
		if (ids == null)
			return ret;
		for (int i : ids) {
			// flowObjects must be loaded before this runs; otherwise every id is logged and
			// dropped.
			CProfileBase p = customerData.flowObjects.get(i);
			if (p == null)
				log.warn("profiler " + id + " refers to missing flow object " + i);
			else if (!ret.contains(p))
				ret.add(p);
		}
		return ret;
	}

	private static int[] ids(JSONArray jsa, String key) {
		int[] ret = new int[jsa.length()];
		for (int i = 0; i < jsa.length(); i++) {
			Object o = jsa.get(i);
			// Elements may be bare ids or link objects in the form toJSON writes them; an object
			// without the key throws.
			ret[i] = o instanceof JSONObject ? ((JSONObject) o).getInt(key) : jsa.getInt(i);
		}
		return ret;
	}

	private static boolean same(Vector<CProfileBase> current, int[] ids) {
		// Order matters: the same ids in another order count as a change, since rank follows list
		// order.
		if (current.size() != ids.length)
			return false;
		for (int i = 0; i < ids.length; i++)
			if (current.get(i).id != ids[i])
				return false;
		return true;
	}

	public void updateEntry(int[] ids) {
		// Assigns a new list instead of changing the old one, so code still iterating the previous
		// list is unaffected.
		entryProfiles = resolve(ids);
	}

	public void updateAllowed(int[] ids) {
		allowedProfiles = resolve(ids);
	}

	public void updateEntries(JSONArray jsa) {
		entryProfiles = resolve(ids(jsa, "entryprofileid"));
	}

	public void updateAllows(JSONArray jsa) {
		allowedProfiles = resolve(ids(jsa, "allowedprofileid"));
	}

	public boolean sameEntry(JSONArray jsa) {
		return same(entryProfiles, ids(jsa, "entryprofileid"));
	}

	public boolean sameAllowed(JSONArray jsa) {
		return same(allowedProfiles, ids(jsa, "allowedprofileid"));
	}

	public void addEntryProfile(CProfileBase p) {
		// Adding a profile already in the list keeps its position.
		if (!entryProfiles.contains(p))
			entryProfiles.add(p);
	}

	public void addAllowedProfile(CProfileBase p) {
		if (!allowedProfiles.contains(p))
			allowedProfiles.add(p);
	}

	public void update(String name, String description, boolean alertentry, boolean alertexit) {
		this.name = name;
		this.description = description;
		this.alertentry = alertentry;
		this.alertexit = alertexit;
	}

	public boolean matchAllowedProfiles(CFlowRecord flowRecord) {
		for (CProfileBase p : allowedProfiles)
			if (p.match(flowRecord))
				return true;
		return false;
	}

	/** Counts a flow that entered but matched no allowed profile, keeps a sample, and raises event -20 when alerting on exit. */
	public void addException(CFlowRecord flowRecord) {
		exceptions++;
		// Sampling stops at 32, but exceptions keeps counting, so it can exceed the number of
		// samples.
		if (exceptionFlows.size() < maxSamples)
			exceptionFlows.add(flowRecord.toJSON().put("time", flowRecord.now));
		if (alertexit)
			customerData.addEventforProfiler(this, -20, flowRecord, name);
	}

	public void clearExceptions() {
		exceptions = 0;
		// hits and hitspersist are left alone here.
		exceptionFlows.clear();
	}

	/** Rewrites the profiler's row and its entry and allowed links, ranked in list order. */
	public void save() {
		CDatabaseManager dm = CCustomerData.ros.databaseManager;
		Object[] key = new Object[] { customerData.customerid, id };
		// Deleting before inserting lets save serve a new profiler and an existing one alike.
		dm.executePrepared("delete from profilers where customerid=? and id=?", key);
		dm.executePrepared("insert into profilers (customerid,id,rank,name,descr,alertentry,alertexit) values (?,?,?,?,?,?,?)",
				new Object[] { customerData.customerid, id, rank, name, description, alertentry, alertexit });
		dm.executePrepared("delete from profilerstoentryprofiles where customerid=? and profilerid=?", key);
		dm.executePrepared("delete from profilerstoallowedprofiles where customerid=? and profilerid=?", key);
		// The list index becomes the rank: allowed profiles 9 and 4 are stored with rank 0 and 1.
		for (int i = 0; i < entryProfiles.size(); i++)
			dm.executePrepared("insert into profilerstoentryprofiles (customerid,profilerid,entryprofileid,rank) values (?,?,?,?)",
					new Object[] { customerData.customerid, id, entryProfiles.get(i).id, i });
		for (int i = 0; i < allowedProfiles.size(); i++)
			dm.executePrepared("insert into profilerstoallowedprofiles (customerid,profilerid,allowedprofileid,rank) values (?,?,?,?)",
					new Object[] { customerData.customerid, id, allowedProfiles.get(i).id, i });
	}

	public void remove() {
		CDatabaseManager dm = CCustomerData.ros.databaseManager;
		Object[] key = new Object[] { customerData.customerid, id };
		// Link rows go first, then the profiler row.
		dm.executePrepared("delete from profilerstoentryprofiles where customerid=? and profilerid=?", key);
		dm.executePrepared("delete from profilerstoallowedprofiles where customerid=? and profilerid=?", key);
		dm.executePrepared("delete from profilers where customerid=? and id=?", key);
	}

	private JSONArray links(Vector<CProfileBase> v, String key) {
		JSONArray jsa = new JSONArray();
		for (int i = 0; i < v.size(); i++)
			jsa.put(new JSONObject().put("customerid", customerData.customerid).put("profilerid", id).put(key, v.get(i).id).put("rank", i));
		return jsa;
	}

	/** The form setConfigurationForProfiles reads back. */
	public JSONObject toJSON() {
		// entry and allowed hold link arrays in the form that ids(), updateEntries and
		// updateAllows accept.
		return new JSONObject().put("customerid", customerData.customerid).put("id", id).put("rank", rank).put("name", name)
				.put("descr", description).put("alertentry", alertentry).put("alertexit", alertexit)
				.put("entry", links(entryProfiles, "entryprofileid")).put("allowed", links(allowedProfiles, "allowedprofileid"));
	}

	public JSONObject toJSONShort() {
		JSONArray c = new JSONArray();
		for (BigInteger b : clients)
			c.put(CROSUtils.inet_btoa(b));
		// exceptionflows copies the samples into a new JSONArray at the time of the call.
		return new JSONObject().put("id", id).put("name", name).put("descr", description).put("rank", rank).put("hits", hits)
				.put("hitspersist", hitspersist).put("exceptions", exceptions).put("exceptionflows", new JSONArray(exceptionFlows))
				.put("clients", c).put("alertentry", alertentry).put("alertexit", alertexit);
	}

	@Override
	public String toString() {
		return "CProfiler id:" + id + " rank:" + rank + " name:" + name + " entry:" + entryProfiles.size() + " allowed:" + allowedProfiles.size()
				+ " hits:" + hits + " exceptions:" + exceptions;
	}
}
