/*
 * Runs SNMP polling for every customer's devices and maps sysObjectIDs to probe class names. init
 * must be called with the ROS instance before run or any request, since both read ros. init fills
 * oidPollers first from probe classes found on the classpath, then overwrites them with the user
 * choices kept in serverparams. The run loop, on its own thread, scans all devices every five
 * seconds and submits those that are due to a fixed pool, skipping any still running or queued.
 * The request methods find devices through the user's customer data and print one JSON object to
 * the writer.
 */
package ros;

import java.io.File;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.TableEvent;

/**
 * Holds the SNMP poller: every few seconds each device whose collections are due is queued on a
 * pool of devicethreads workers (CDevice.run). Also picks the probe class for a sysObjectID and
 * answers the device and interface REST requests.
 */
public class CDeviceManager implements Runnable {
	private static final Logger log = Logger.getLogger("CDeviceManager");
	/**
	 * Eager singleton; ros and executor stay null until init and run set them.
	 */
	private static final CDeviceManager INSTANCE = new CDeviceManager();
	static final String PROBE_PACKAGE = "ros.snmpprobes";
	static final String PROBE_PREFIX = "CSNMP_Probe_";
	/**
	 * Ends in a dot so that, once a dot is appended to the sysOID, only this enterprise arc and
	 * its children match, not for example 1.3.6.1.4.1.90.
	 */
	static final String CISCO_ENTERPRISE = "1.3.6.1.4.1.9.";

	ROS ros;
	/**
	 * Created by run on its first pass, sized from ros.devicethreads at that moment; later changes
	 * to devicethreads do not resize this pool.
	 */
	ExecutorService executor;
	// sysObjectID (dotted, no leading dot) to probe class name: found probe classes, then the user's choices
	final ConcurrentHashMap<String, String> oidPollers = new ConcurrentHashMap<>();

	public static CDeviceManager getInstance() {
		return INSTANCE;
	}

	public void init(ROS ros) {
		this.ros = ros;
		// Found probe classes go in first so that stored user choices, put afterwards, replace
		// them for the same OID.
		loadProbeClasses();
		Vector<Object[]> v = ros.databaseManager.getVectorFromDBprepared("select key,value from serverparams where key like 'sysOIDPoller_%'", null);
		// Strips the sysOIDPoller_ prefix, so key sysOIDPoller_1.3.6.1.4.1.9.1.1 maps OID
		// 1.3.6.1.4.1.9.1.1 to the stored class name.
		for (Object[] o : v) oidPollers.put(((String) o[0]).substring("sysOIDPoller_".length()), (String) o[1]);
		log.warn("CDeviceManager init probes:" + oidPollers);
	}

	void loadProbeClasses() {
		for (String c : findProbeClasses()) {
			String oid = oidOfProbeClass(c);
			// Classes with no embedded OID get no automatic mapping.
			if (oid != null) oidPollers.put(oid, PROBE_PACKAGE + "." + c);
		}
	}

	@Override
	public void run() {
		while (ROS.keepRunning) {
			try {
				// Math.max keeps at least one worker, since newFixedThreadPool throws on a zero or
				// negative count.
				if (executor == null) executor = Executors.newFixedThreadPool(Math.max(1, ros.devicethreads));
				long now = System.currentTimeMillis();
				for (CCustomerData c : ros.customers.values()) {
					for (CDevice d : c.devices.values()) {
						// A device is never queued twice: it is skipped while it runs or while its
						// previous submission is still waiting in the pool.
						if (d.isRunning || (d.thisFuture != null && !d.thisFuture.isDone())) continue;
						// One now value is shared by the whole scan, and poll decides from it
						// whether this device's collections are due.
						if (d.poll(now)) {
							// Records when the device entered the queue, before the submit.
							d.queueWaitStart = now;
							d.thisFuture = executor.submit(d);
						}
					}
				}
				// The sleep is inside the try so that an interrupt ends the loop through the catch
				// below; any other exception is logged and scanning goes on.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				log.warn(e, e.fillInStackTrace());
			}
		}
		// shutdownNow interrupts running device polls and drops the queued ones.
		if (executor != null) executor.shutdownNow();
	}

	/**
	 * The probe class for a sysObjectID: a user's choice or a CSNMP_Probe_<vendor>_<oid with _>
	 * class for that exact OID, else CiscoProbes for Cisco's enterprise tree and CSNMPProbeBase for
	 * the rest.
	 */
	public String getOIDPoller(String sysOID) {
		// Lookups use the normalised form, so .1.3.6.1.4.1.9.1.1 and 1.3.6.1.4.1.9.1.1 hit the
		// same entry.
		String oid = normalise(sysOID);
		String c = oidPollers.get(oid);
		if (c != null) return c;
		// The appended dot lets 1.3.6.1.4.1.9 itself match the Cisco prefix; a null or empty
		// sysOID becomes "." and gets CSNMPProbeBase.
		return (oid + ".").startsWith(CISCO_ENTERPRISE) ? PROBE_PACKAGE + ".CiscoProbes" : PROBE_PACKAGE + ".CSNMPProbeBase";
	}

	/**
	 * Stores a user's probe choice for one sysObjectID in memory and in serverparams, then makes
	 * the devices with that sysObjectID set their probe again.
	 */
	public void updateSysOIDToSNMPPoller(String sysOID, String pollerClass) {
		String oid = normalise(sysOID);
		// A bare name such as CiscoProbes becomes ros.snmpprobes.CiscoProbes; a dotted name is
		// used as given.
		String c = pollerClass.contains(".") ? pollerClass : PROBE_PACKAGE + "." + pollerClass;
		try {
			// If the class cannot be loaded, the map, the database and the devices all stay
			// unchanged.
			Class.forName(c);
		} catch (ClassNotFoundException e) {
			log.warn("updateSysOIDToSNMPPoller no such probe " + c);
			return;
		}
		oidPollers.put(oid, c);
		// The delete followed by the insert leaves exactly one serverparams row for this OID.
		ros.databaseManager.executePrepared("delete from serverparams where key=?", new Object[]{"sysOIDPoller_" + oid});
		ros.databaseManager.executePrepared("insert into serverparams (key,value) values (?,?)", new Object[]{"sysOIDPoller_" + oid, c});
		for (CCustomerData cd : ros.customers.values()) {
			// Only devices whose normalised sysOID equals this OID are switched.
			for (CDevice d : cd.devices.values()) if (normalise(d.sysOID).equals(oid)) d.setSNMPProbe();
		}
	}

	/**
	 * Null becomes empty, whitespace is trimmed and one leading dot is removed: "
	 * .1.3.6.1.4.1.9.1.1 " gives 1.3.6.1.4.1.9.1.1.
	 */
	static String normalise(String sysOID) {
		String s = sysOID == null ? "" : sysOID.trim();
		return s.startsWith(".") ? s.substring(1) : s;
	}

	// CSNMP_Probe_SG200_1_3_6_1_4_1_9_6_1_88_26_1 -> 1.3.6.1.4.1.9.6.1.88.26.1, the OID being the part from _1_3_6_1_ on; null without one.
	static String oidOfProbeClass(String simpleName) {
		// indexOf finds the first occurrence, so the vendor part of the name must not itself
		// contain _1_3_6_1_.
		int i = simpleName.indexOf("_1_3_6_1_");
		// i + 1 skips the underscore in front of the first 1 before the underscores turn into
		// dots.
		return i < 0 ? null : simpleName.substring(i + 1).replace('_', '.');
	}

	// Simple names of the CSNMP_Probe_ classes in the probe package, from a class folder or a jar.
	static List<String> findProbeClasses() {
		List<String> ret = new ArrayList<>();
		String path = PROBE_PACKAGE.replace('.', '/');
		try {
			// getResources returns every classpath location of the package, so probes spread over
			// folders and jars are all collected.
			Enumeration<URL> urls = CDeviceManager.class.getClassLoader().getResources(path);
			while (urls.hasMoreElements()) {
				URL u = urls.nextElement();
				if (u.getProtocol().equals("jar")) {
					Enumeration<JarEntry> en = ((JarURLConnection) u.openConnection()).getJarFile().entries();
					while (en.hasMoreElements()) {
						String n = en.nextElement().getName();
						// Jar entries are full paths such as ros/snmpprobes/CSNMP_Probe_X.class;
						// names with $ are nested classes, and the cut drops the package path, its
						// slash and the six characters of .class.
						if (n.startsWith(path + "/" + PROBE_PREFIX) && n.endsWith(".class") && !n.contains("$")) ret.add(n.substring(path.length() + 1, n.length() - 6));
					}
				} else if (u.getProtocol().equals("file")) {
					// Only the folder's direct files are read; listFiles gives null when the path
					// is not a readable directory.
					File[] files = new File(u.toURI()).listFiles();
					if (files != null) for (File f : files) {
						String n = f.getName();
						if (n.startsWith(PROBE_PREFIX) && n.endsWith(".class") && !n.contains("$")) ret.add(n.substring(0, n.length() - 6));
					}
				}
			}
		} catch (Exception e) {
			// On any failure the names found so far are still returned, so init goes on with fewer
			// probes.
			log.warn(e, e.fillInStackTrace());
		}
		return ret;
	}

	/**
	 * Looks in customer 0 at the current time.
	 */
	public CDevice getDevice(BigInteger ip, int version) {
		return getDevice(0, ip, version, System.currentTimeMillis());
	}

	public CDevice getDevice(int customerid, BigInteger ip, int version, long now) {
		return ros.getCustomer(customerid).getDevice(ip, version, now);
	}

	/**
	 * Takes the device out of its customer's map first, so later scans of run no longer submit it,
	 * then deletes its settings rows and its devices row.
	 */
	public void removeDevice(CDevice dev) {
		log.warn("removeDevice " + dev);
		dev.customerData.devices.remove(dev.ip);
		ros.databaseManager.executePrepared("delete from customerdevicesettings where customerid=? and device=?", new Object[]{dev.customerData.customerid, dev.ip});
		ros.databaseManager.executePrepared("delete from devices where customerid=? and device=?", new Object[]{dev.customerData.customerid, dev.ip});
	}

	public void clearDeviceNatMarking(String device) {
		// This and the next two lookups use customer 0 only, and do nothing when the string names
		// no device.
		CDevice d = ros.getCustomer(0).getDevice(device);
		if (d != null) d.setNat(false);
	}

	public void clearNoNAT(String device) {
		CDevice d = ros.getCustomer(0).getDevice(device);
		if (d != null) d.noNatOp = 0;
	}

	public void clearDeviceDuplicateFlows(String device) {
		CDevice d = ros.getCustomer(0).getDevice(device);
		if (d != null) d.duplicates = 0;
	}

	public String getDeviceNameDisplay(BigInteger ip, int customerid) {
		CDevice d = ros.getCustomer(customerid).getDevice(ip);
		// An unknown device is shown as its dotted address.
		return d == null ? CROSUtils.inet_btoa(ip) : d.getDeviceNameDisplay();
	}

	// dif is "<device>_<ifindex>", the device as a number or an address.
	public String getInterfaceNameDisplay(String dif, int customerid, boolean withDevice) {
		CDevice d = deviceOfKey(dif, customerid);
		if (d == null) return dif;
		// The ifindex is the part after the last underscore: 3232235777_12 gives device 3232235777
		// and ifindex 12.
		return d.getInterfaceNameDisplay(Integer.parseInt(dif.substring(dif.lastIndexOf('_') + 1)), withDevice);
	}

	public String getVLANNameDisplay(String dvlan, int customerid, boolean withDevice) {
		CDevice d = deviceOfKey(dvlan, customerid);
		if (d == null) return dvlan;
		return d.getVLANNameDisplay(Integer.parseInt(dvlan.substring(dvlan.lastIndexOf('_') + 1)), withDevice);
	}

	private CDevice deviceOfKey(String key, int customerid) {
		// Splitting at the last underscore leaves the device part whole; i <= 0 means no
		// underscore or an empty device part, and both give null.
		int i = key.lastIndexOf('_');
		if (i <= 0) return null;
		try {
			return ros.getCustomer(customerid).getDevice(key.substring(0, i));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// The devices named by the request's "device" (one or an array), else all of the user's devices.
	private List<CDevice> devices(JSONObject request, CUser thisUser) {
		List<CDevice> ret = new ArrayList<>();
		if (request.has("device")) {
			Object o = request.get("device");
			// A single value, number or string, is wrapped so both forms go through one loop;
			// names with no device are dropped silently.
			JSONArray a = o instanceof JSONArray ? (JSONArray) o : new JSONArray().put(o.toString());
			for (int i = 0; i < a.length(); i++) {
				CDevice d = thisUser.customerData.getDevice(a.get(i).toString());
				if (d != null) ret.add(d);
			}
		} else {
			ret.addAll(thisUser.customerData.devices.values());
		}
		return ret;
	}

	public void processAPIGet(PrintWriter p, JSONObject request, CUser thisUser) {
		JSONArray jsa = new JSONArray();
		for (CDevice d : devices(request, thisUser)) jsa.put(d.toJSON());
		p.print(new JSONObject().put("devices", jsa));
	}

	public void processInterfaceList(PrintWriter p, JSONObject request, CTimeWindow tw, CUser thisUser) {
		JSONArray jsa = new JSONArray();
		for (CDevice d : devices(request, thisUser)) for (CInterface i : d.interfaces.values()) jsa.put(i.toJSON(true));
		p.print(new JSONObject().put("interfaces", jsa));
	}

	public void processInterfaceListShort(PrintWriter p, JSONObject request, CTimeWindow tw, CUser thisUser) {
		JSONArray jsa = new JSONArray();
		for (CDevice d : devices(request, thisUser)) {
			// dif is built as <device number>_<ifindex>, the same form getInterfaceNameDisplay
			// splits.
			for (CInterface i : d.interfaces.values()) jsa.put(i.toJSONShort().put("dif", d.ip + "_" + i.ifindex).put("display", i.device.getInterfaceNameDisplay(i.ifindex, true)));
		}
		p.print(new JSONObject().put("interfaces", jsa));
	}

	public void processSnmpStatus(PrintWriter p, JSONObject request, CUser thisUser) {
		JSONArray jsa = new JSONArray();
		// The interfaces flag defaults to true and is handed to every device.
		for (CDevice d : devices(request, thisUser)) jsa.put(d.toSnmpStatusJSON(request.optBoolean("interfaces", true)));
		p.print(new JSONObject().put("devices", jsa));
	}

	public void deviceConnections(PrintWriter p, JSONObject request, CTimeWindow tw, CUser thisUser) {
		JSONArray jsa = new JSONArray();
		// ifindex is -1 when the request has none.
		for (CDevice d : devices(request, thisUser)) jsa.put(d.getConnections(request.optInt("ifindex", -1)));
		p.print(new JSONObject().put("devices", jsa));
	}

	public void getNATDevicesJSON(PrintWriter p, JSONObject request, CTimeWindow tw, CUser thisUser) {
		JSONArray jsa = new JSONArray();
		for (CDevice d : devices(request, thisUser)) {
			// Only devices with NAT marked are listed.
			if (d.hasNat()) jsa.put(d.toJSONShort().put("natid", d.getNatid()).put("noNatOp", d.getNoNatOp()));
		}
		p.print(new JSONObject().put("devices", jsa));
	}

	// Every stored device of the customer whose stats were saved in the window, also those no longer in memory.
	public void getDevicesHistoricsummary(PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw) {
		// Selects devices whose statssaved lies in the window, both ends included.
		Vector<Object[]> v = ros.databaseManager.getVectorFromDBprepared("select device,ip,display,sysname,sysdescr,interfaces,snmpstate,flowspers,flows,arps,cams,lldps,storedmb,statssaved from devices where customerid=? and statssaved>=? and statssaved<=? order by device",
				new Object[]{thisUser.getCustomerID(), tw.getSearchStartime(), tw.getEndtime()});
		// cols must follow the select list in order, since row values are read by position.
		String[] cols = {"device", "ip", "display", "sysname", "sysdescr", "interfaces", "snmpstate", "flowspers", "flows", "arps", "cams", "lldps", "storedmb", "statssaved"};
		JSONArray jsa = new JSONArray();
		for (Object[] o : v) {
			JSONObject jso = new JSONObject();
			// Numeric columns arrive as BigDecimal and become BigInteger, any fraction dropped;
			// SQL nulls become JSONObject.NULL so the key is still written.
			for (int i = 0; i < cols.length; i++) jso.put(cols[i], o[i] instanceof BigDecimal ? ((BigDecimal) o[i]).toBigInteger() : o[i] == null ? JSONObject.NULL : o[i]);
			// Devices in memory are keyed by their number as a BigInteger, so this tells whether
			// the stored device is still loaded.
			jso.put("inmemory", thisUser.customerData.devices.containsKey(((BigDecimal) o[0]).toBigInteger()));
			jsa.put(jso);
		}
		p.print(new JSONObject().put("devices", jsa));
	}

	// Walks the request's "oid" (one or an array of columns) on the device; rows are index plus one value per column.
	public void snmpwalk(PrintWriter p, JSONObject request, CTimeWindow tw, CUser thisUser) {
		CDevice d = request.has("device") ? thisUser.customerData.getDevice(request.get("device").toString()) : null;
		if (d == null || !request.has("oid")) {
			p.print(new JSONObject().put("error", "device and oid required"));
			return;
		}
		Object o = request.get("oid");
		// A single oid string is wrapped so one column and several columns are walked the same
		// way.
		JSONArray a = o instanceof JSONArray ? (JSONArray) o : new JSONArray().put(o.toString());
		OID[] oids = new OID[a.length()];
		for (int i = 0; i < oids.length; i++) oids[i] = new OID(a.getString(i));
		// vlan is null when the request has none; a null list means the device gave no answer.
		List<TableEvent> l = CSNMPUtils.getTable(d, oids, request.optString("vlan", null));
		if (l == null) {
			p.print(new JSONObject().put("error", "no response").put("device", d.getIP()));
			return;
		}
		JSONArray rows = new JSONArray();
		for (TableEvent e : l) {
			JSONArray vals = new JSONArray();
			// A column missing from a row is written as null, so every values array lines up with
			// the oids array.
			for (VariableBinding vb : e.getColumns()) vals.put(vb == null ? JSONObject.NULL : vb.getVariable().toString());
			rows.put(new JSONObject().put("index", e.getIndex().toString()).put("values", vals));
		}
		p.print(new JSONObject().put("device", d.getIP()).put("oids", a).put("results", rows));
	}

	public void snmpget(PrintWriter p, JSONObject request, CTimeWindow tw, CUser thisUser) {
		CDevice d = request.has("device") ? thisUser.customerData.getDevice(request.get("device").toString()) : null;
		if (d == null || !request.has("oid")) {
			p.print(new JSONObject().put("error", "device and oid required"));
			return;
		}
		// Asks the device's SNMP address and port with its community; a null reply is printed as
		// JSON null.
		String value = CSNMPUtils.getText(d.getSNMPIP(), d.getSNMPPort(), d.getSnmpCommunity(), new OID(request.getString("oid")), null);
		p.print(new JSONObject().put("device", d.getIP()).put("oid", request.getString("oid")).put("value", value == null ? JSONObject.NULL : value));
	}

	/**
	 * Device settings from the settings page (settingType device): "Save Device Setting" (key,
	 * value), "Save Device Name" (display), "Save Device SNMP" (a snmpcommunity JSON in setting),
	 * "Rescan Device" and "Remove Device", each for the "device" parameter.
	 */
	public void updateSettings(CUser thisUser, String action, Hashtable params) {
		// Without the role the call only logs and returns, with no screen message.
		if (!thisUser.hasRole("Settings, Devices")) {
			log.warn("updateSettings no rights " + thisUser + " " + action);
			return;
		}
		// A missing device parameter is looked up as "0".
		CDevice d = thisUser.customerData.getDevice(CROSUtils.getParamValue(params, "device", "0"));
		if (d == null) {
			thisUser.addScreenMessage(new CScreenMessage("No such device " + CROSUtils.getParamValue(params, "device", ""), 2));
			return;
		}
		// The event is recorded before the action runs, unknown actions included.
		ros.databaseManager.addUserEvent(thisUser, "web", "Settings, Devices", action, params.toString());
		switch (action) {
			case "Save Device Setting":
				d.setDeviceSettings(CROSUtils.getParamValue(params, "key", ""), CROSUtils.getParamValue(params, "value", ""), false);
				break;
			case "Save Device Name":
				d.setName(CROSUtils.getParamValue(params, "display", ""));
				break;
			case "Save Device SNMP":
				// A missing setting gives an empty JSON object.
				d.setSnmpCommunity(new JSONObject(CROSUtils.getParamValue(params, "setting", "{}")));
				// Rescanning right after the community change makes the device read again with the
				// new settings.
				d.rescan();
				break;
			case "Rescan Device":
				d.rescan();
				break;
			case "Remove Device":
				removeDevice(d);
				break;
			default:
				log.warn("updateSettings unknown action " + action);
		}
	}
}
