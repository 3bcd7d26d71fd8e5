package ros;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.Hashtable;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.reports.CReportDefinition;

public class ROS {

	private static final ROS INSTANCE = new ROS();
	private static final Logger log = Logger.getLogger("ROS");

	public static long periodPolledSNMPDetails;
	public static long periodPolledSNMPInterfaces;
	public static long periodPolledSNMPARP;
	public static long periodPolledSNMPCAM;
	public static long ARPStoragePeriod;
	public static long CAMStoragePeriod;
	public static boolean doRiot = false;
	public static int netflowThreadModder = 0;
	public static CCustomerData customerData;

	public final Hashtable<String, String> runningargs = new Hashtable<String, String>();
	public CDeviceManager deviceManager;
	String forensicsIndexs = "";
	boolean dedup = false;

	public long flowsPSHourly = 0;

	public long flowDevices = 0;
	public String licenseMessage = "";

	public String getLicenseMessage() {
		return licenseMessage;
	}

	// Disables forensics on the device with the highest last flow count
	private void disableDevice(String reason) {
		CDevice largestDevice = null;
		for (CDevice device : customerData.devices.values()) {
			// The first device visited always becomes the candidate. A later device replaces it
			// only if its storeForensics is above -2 and its lastFlowCount is strictly higher, so
			// on a tie the earlier device is kept. With no devices nothing is disabled and the
			// counters stay unchanged.
			if ((largestDevice == null) || ((device.storeForensics > -2) && (device.lastFlowCount > largestDevice.lastFlowCount)))
				largestDevice = device;
		}
		if (largestDevice != null) {
			log.debug("Disabling forensics on " + largestDevice + " " + reason + " flowDevices:" + flowDevices + " flowsPSHourly:" + flowsPSHourly + " largestDevice.flowsPSHourly:" + largestDevice.flowsPSHourly);
			largestDevice.disableForensics(reason);
			// The totals drop by exactly the chosen device's share. For example, 5 devices at 900
			// flows/s where the device carries 300 leaves 4 devices at 600.
			flowDevices--;
			flowsPSHourly -= largestDevice.flowsPSHourly;
			log.debug("Disabling forensics done " + largestDevice + " " + reason + " flowDevices:" + flowDevices + " flowsPSHourly:" + flowsPSHourly + " largestDevice.flowsPSHourly:" + largestDevice.flowsPSHourly);
		}
	}

	private boolean hasSearchType(String searchType, String atype) {
		// Types are matched as pipe-delimited tokens. "|dns|" matches inside "|flows|dns|", but
		// "flows" does not match "|flowsx|". Any "All" makes every type match.
		return (searchType.contains("All") || searchType.contains("|" + atype + "|"));
	}

	private void setReportNameDetails(PrintWriter p, JSONObject request, CTimeWindow tw, CUser thisUser) {
		// If any of the three keys is missing, nothing at all is written to p, not even a failure
		// reply.
		if (request.has("reportName") && request.has("field") && request.has("value")) {
			if (CCustomerData.ros.reports.reports.containsKey(request.getString("reportName"))) {
				CReportDefinition r = CCustomerData.ros.reports.reports.get(request.getString("reportName"));

				switch (request.getString("field")) {
				case "alias":
					r.alias = request.getString("value");
					// When no override row exists yet, the insert copies every current field of r.
					// The field has already been changed in memory, so the new row holds the full
					// state. When a row exists, only that one column is updated.
					if (CCustomerData.ros.databaseManager.getLongFromDB("select count(*)::bigint from reportnameoverrides where reportname=?", new Object[] { r.name }, 0) == 0) {
						CCustomerData.ros.databaseManager.executePrepared("insert into reportnameoverrides (reportname,alias,groupname,displayorder,description) values (?,?,?,?,?)", new Object[] { r.name, r.alias, r.group, r.order, r.description });

					} else {
						CCustomerData.ros.databaseManager.executePrepared("update reportnameoverrides set alias=? where reportname=?", new Object[] { request.getString("value"), r.name });

					}
					break;
				case "description":
					r.description = request.getString("value");
					if (CCustomerData.ros.databaseManager.getLongFromDB("select count(*)::bigint from reportnameoverrides where reportname=?", new Object[] { r.name }, 0) == 0) {
						CCustomerData.ros.databaseManager.executePrepared("insert into reportnameoverrides (reportname,alias,groupname,displayorder,description) values (?,?,?,?,?)", new Object[] { r.name, r.alias, r.group, r.order, r.description });

					} else {
						CCustomerData.ros.databaseManager.executePrepared("update reportnameoverrides set description=? where reportname=?", new Object[] { request.getString("value"), r.name });

					}
					break;
				case "group":
					r.group = request.getString("value");
					if (CCustomerData.ros.databaseManager.getLongFromDB("select count(*)::bigint from reportnameoverrides where reportname=?", new Object[] { r.name }, 0) == 0) {
						CCustomerData.ros.databaseManager.executePrepared("insert into reportnameoverrides (reportname,alias,groupname,displayorder,description) values (?,?,?,?,?)", new Object[] { r.name, r.alias, r.group, r.order, r.description });

					} else {
						CCustomerData.ros.databaseManager.executePrepared("update reportnameoverrides set groupname=? where reportname=?", new Object[] { request.getString("value"), r.name });

					}
					break;
				// An unknown field leaves r untouched and returns before the success reply is
				// printed.
				default:
					p.print("{\"success\":false,\"message\":\"No such field\",\"value\":" + JSONObject.quote(request.getString("field")) + "}");
					log.warn("No such field to update " + request.getString("field"));
					return;
				}
				p.print("{\"success\":true,\"message\":\"Saved\"}");
			} else {
				p.print("{\"success\":false,\"message\":\"No such report\",\"value\":" + JSONObject.quote(request.getString("reportName")) + "}");
				log.warn("No such report to update " + request.getString("reportName"));
			}

		}
	}

	// Returns the unique id of the first known device named in the "device" or "dif" parameters, or 0
	private int getDeviceIDFromParams(JSONObject request) {
		String[] types = { "device", "dif" };
		// "device" is searched before "dif", and the first entry that resolves to a known device
		// wins.
		for (String type : types) {
			if (request.has(type)) {
				JSONArray jsa = request.getJSONArray(type);
				if (jsa.length() > 0) {
					for (int i = 0; i < jsa.length(); i++) {
						// Only the text before the first "_" identifies the device.
						String[] d = jsa.getString(i).split("_");
						if (!CROSUtils.isIP(d[0])) { // numeric form, convert to address text
							// Text that is neither an address nor a number makes BigInteger throw
							// NumberFormatException here.
							d[0] = CROSUtils.inet_btoa(new BigInteger(d[0]));
						}
						if (customerData.devices.containsKey(CROSUtils.inet_atob(d[0])))
							return customerData.devices.get(CROSUtils.inet_atob(d[0])).uniquedeviceid;
					}
				}
			}
		}
		return 0;
	}

	private void processArgs(String key, String value) {
		// Every key is recorded first, including unrecognized ones and values that then fail to
		// parse.
		runningargs.put(key, value);
		log.warn("Setting argument " + key + " to " + value);
		if (key.equals("forensicsIndexs")) {
			forensicsIndexs = value;
		} else if (key.equals("dedup")) {
			// Only the exact lowercase "true" enables this. Any other value, including "TRUE",
			// disables it.
			if (value.equals("true")) {
				dedup = true;
				log.warn("Setting argument " + key + " to " + value);
			} else {
				dedup = false;
			}
		} else if (key.equals("netflowThreadModder")) {
			// parseInt and parseLong throw NumberFormatException on non-numeric text, and the
			// later branches do the same.
			netflowThreadModder = Integer.parseInt(value);
		} else if (key.equals("embeddedui")) {
			// only recorded in runningargs
		} else if (key.equals("namedTablePartitions")) {
			CDatabaseManager.namedTablePartitions = Integer.parseInt(value);
			// The value is capped at 12 with no lower bound. The log line below prints the raw
			// value, so "20" is logged even though 12 is stored.
			if (CDatabaseManager.namedTablePartitions > 12)
				CDatabaseManager.namedTablePartitions = 12;
			log.warn("Setting argument " + key + " to " + value);
		} else if (key.equals("doriot")) {
			if (value.equals("true")) {
				doRiot = true;
				log.warn("Setting argument " + key + " to " + value);
			} else {
				doRiot = false;
			}
		} else if (key.equals("periodPolledSNMPDetails")) {
			periodPolledSNMPDetails = Long.parseLong(value);
		} else if (key.equals("localpcap")) {
			// These start immediately when the argument is processed, not when it is later read
			// back.
			startLocalPcap(value);
		} else if (key.equals("testmode")) {
			startTestMode(value);
		} else if (key.equals("periodPolledSNMPInterfaces")) {
			periodPolledSNMPInterfaces = Long.parseLong(value);
		} else if (key.equals("periodPolledSNMPARP")) {
			periodPolledSNMPARP = Long.parseLong(value);
		} else if (key.equals("periodPolledSNMPCAM")) {
			periodPolledSNMPCAM = Long.parseLong(value);
		} else if (key.equals("ARPStoragePeriod")) {
			ARPStoragePeriod = Long.parseLong(value);
		} else if (key.equals("CAMStoragePeriod")) {
			CAMStoragePeriod = Long.parseLong(value);
		} else if (key.equals("logappender")) {
		}
	}

	public static final ROS getInstance() {
		return INSTANCE;
	}

	public void updatePrivateSubnetFromUI(CUser thisUser, Hashtable params) {
		if (params.containsKey("networkipaddress") && params.containsKey("privatesubnetname") && params.containsKey("networkmask")) {
			String networkipaddress = CROSUtils.getParamValue(params, "networkipaddress", "");
			String privatesubnetname = CROSUtils.getParamValue(params, "privatesubnetname", "");
			String networkmask = CROSUtils.getParamValue(params, "networkmask", "");
			// Both the keys and non-empty values are required. A key whose value is empty is
			// rejected the same as a missing key.
			if ((networkipaddress.length() > 0) && (privatesubnetname.length() > 0) && (networkmask.length() > 0)) {
				// a non-null result is the existing subnet that already covers this one
				CSubnet n = addPrivateSubnet(networkipaddress, networkmask, privatesubnetname, 0, false);
				if (n == null)
					thisUser.addScreenMessage(new CScreenMessage("Update Private Subnet From UI Success", 0));
				else
					thisUser.addScreenMessage(new CScreenMessage("Update Private Subnet From UI Failed:Subnet already covered by " + n.toString(), 2));
			} else {
				log.warn("updatePrivateSubnetFromUI Not enough data in paramaters");
				thisUser.addScreenMessage(new CScreenMessage("Update Private Subnet From UI Failed:Not enough data in  paramaters", 2));
			}
		} else {
			log.warn("updatePrivateSubnetFromUI Not enough paramaters");
			thisUser.addScreenMessage(new CScreenMessage("Update Private Subnet From UI Failed:Not enough paramaters", 2));
		}
	}

	public void removePrivateSubnetFromUI(CUser thisUser, Hashtable params) {
		if (params.containsKey("networkipaddress") && params.containsKey("networkmask")) {
			String networkipaddress = CROSUtils.getParamValue(params, "networkipaddress", "");
			String networkmask = CROSUtils.getParamValue(params, "networkmask", "");
			if ((networkipaddress.length() > 0) && (networkmask.length() > 0)) {
				CSubnet n = removePrivateSubnet(networkipaddress, networkmask, 0);
				// A non-null result is the subnet that was removed. Null means no matching subnet
				// was found.
				if (n != null)
					thisUser.addScreenMessage(new CScreenMessage("Remove Private Subnet From UI Success", 0));
				else
					thisUser.addScreenMessage(new CScreenMessage("Remove Private Subnet From UI Failed:Not Found", 2));
			} else {
				log.warn("updatePrivateSubnetFromUI Not enough data in paramaters");
				thisUser.addScreenMessage(new CScreenMessage("Remove Private Subnet From UI Failed:Not enough data in  paramaters", 2));
			}
		} else {
			log.warn("updatePrivateSubnetFromUI Not enough paramaters");
			thisUser.addScreenMessage(new CScreenMessage("Update Private Subnet From UI Failed:Not enough paramaters", 2));
		}
	} // removePrivateSubnetFromUI

	public void clearDeviceNatMarking(CUser thisUser, Hashtable params) {
		// Only the presence of the key is checked, so an empty device value is still passed on. On
		// success no screen message is posted.
		if (params.containsKey("device")) {
			String device = CROSUtils.getParamValue(params, "device", "");
			deviceManager.clearDeviceNatMarking(device);
		} else {
			log.warn("clearDeviceNatMarking Not enough paramaters");
			thisUser.addScreenMessage(new CScreenMessage("Update Device Nat Marking Failed:Not enough paramaters", 2));
		}
	}

	public void deviceClearNoNAT(CUser thisUser, Hashtable params) {
		if (params.containsKey("device")) {
			String device = CROSUtils.getParamValue(params, "device", "");
			deviceManager.clearNoNAT(device);
		} else {
			log.warn("deviceClearNoNAT Not enough paramaters");
			thisUser.addScreenMessage(new CScreenMessage("Update Device Clear Device Nat Marking Failed:Not enough paramaters", 2));
		}
	}

	public void deviceClearDuplicateFlows(CUser thisUser, Hashtable params) {
		if (params.containsKey("device")) {
			String device = CROSUtils.getParamValue(params, "device", "");
			deviceManager.clearDeviceDuplicateFlows(device);
		} else {
			log.warn("deviceClearDuplicateFlows Not enough paramaters");
			thisUser.addScreenMessage(new CScreenMessage("Update Device  Clear Duplicate Flows Failed:Not enough paramaters", 2));
		}
	}

}
