/*
 * Holds a decrypted license as a JSON object and derives limits from it: an expiry time,
 * flow-device and non-flow-device counts, and a flows-per-second cap. update(String, boolean)
 * decrypts a new license string through CROSUtils. It then calls update(boolean), which saves the
 * string to the serverparams table unless loading and copies the limit keys into fields.
 * flowsExceeded, devicesExceeded, expired and wrongServer compare those fields with live customer
 * data, the clock and the running server id, and ok combines some of them. updateFromHomeWorld
 * sends a license from a JSON reply down the same path, and a zero limit means no limit
 * throughout.
 */
package ros;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CLicense {
	private static final Logger log = Logger.getLogger( "CLicense" );
	
	ROS ros;
	
	public int callHomeSuccess=-1;
	public JSONObject licenseJSON;
	
	public int isCallHomeSuccess() {
		return callHomeSuccess;
	}
	
	public CLicense (ROS ros) {
		this.ros=ros;
	}
	
	public JSONObject getLicenseJSON() {
		return licenseJSON;
	} 
	/**
	 * Epoch milliseconds; 0 means the license never expires, as expired and getExpirationDate both
	 * treat it.
	 */
	long expires=0;
	/**
	 * Device cap from "Flow Devices"; 0 switches off the check in devicesExceeded.
	 */
	public long flowdevices=0;
	long nonflowdevices=0;
	public long getFlowdevices() {
		return flowdevices;
	}

	public long getNonflowdevices() {
		return nonflowdevices;
	}

	/**
	 * Cap from "Flows Per Second"; 0 means no cap.
	 */
	long flows=0;
	public long getFlows() {
		return flows;
	}

	public long getExpires() {
		return expires;
	}

	/**
	 * Returns flowdevices, the same value as getFlowdevices; non-flow devices are not included.
	 */
	public long getDevices() {
		return flowdevices;
	}

	/**
	 * Read by ok through disabledDevices(); when true, the license is not ok.
	 */
	public boolean disabledDevices=false;
	public String licenseString;
	public JSONObject fromHomeworld;
	
	public boolean disabledDevices() {
		return disabledDevices;
	}

	/**
	 * With flows=1000, a measured rate of 1200 gives true and 1000 gives false. If ros or its
	 * customerData is null, any nonzero cap counts as exceeded.
	 */
	public boolean flowsExceeded() {
		
		if (flows==0) {
			return false;
		}
		if (ros!=null) {
			if (ros.customerData!=null) {
				if (ros.customerData.flowsPerSecondAll()<=flows) {
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * With flowdevices=50, 51 known devices give true and 50 give false. A null ros, customerData
	 * or device map with a nonzero cap also gives true.
	 */
	public boolean devicesExceeded() {
		
		if (flowdevices==0) {
			return false;
		}
		if (ros!=null) {
			if (ros.customerData!=null) {
				if (ros.customerData.devices!=null) {
					if (ros.customerData.devices.size()<=flowdevices) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Uses the license's reseller contact when present; otherwise returns a fixed HTML mail link.
	 */
	public String resellerContactDetails() {
		if (licenseJSON!=null) {
			if (licenseJSON.has("Reseller Contact Details")) {
				return licenseJSON.getString("Reseller Contact Details");
			} 
		}
		return "<a href=\"mailto:license.vendor.example\" target=\"_top\">Send Mail</a>";
	}
	/**
	 * True only when an expiry is set and is not later than now, so expires equal to the current
	 * time already counts as expired.
	 */
	public boolean expired() {
		if (expires==0) {
			return false;
		}
		if (expires>System.currentTimeMillis()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Decision order: no license gives false; a license without an "AdvancedRTU" key gives true; a
	 * key other than "Enabled" gives false; otherwise the entitlement lasts until
	 * AdvancedRTUExpiry, and a missing expiry reads as 0, which gives false.
	 */
	public boolean hasAdvancedEntitlement() {
		if (licenseJSON == null) return false;
		if (!licenseJSON.has("AdvancedRTU")) return true;
		if (!("Enabled".equals(licenseJSON.optString("AdvancedRTU")))) return false;
		long advancedRTUExpiry = licenseJSON.optLong("AdvancedRTUExpiry", 0);
		return advancedRTUExpiry > System.currentTimeMillis();
	}
	
	/**
	 * Follows the same decision order as hasAdvancedEntitlement but returns a label; a license
	 * without the key yields an empty string.
	 */
	public String getLicenseType() {
		if (licenseJSON == null) return "ValleTia License";
		if (!licenseJSON.has("AdvancedRTU")) return "";
		if (!("Enabled".equals(licenseJSON.optString("AdvancedRTU")))) return "Advanced RTU License Disabled";
		long advancedRTUExpiry = licenseJSON.optLong("AdvancedRTUExpiry", 0);
		return advancedRTUExpiry > System.currentTimeMillis() ? "Advanced RTU License" : "Advanced RTU License Expired";
	}
	
	public String getExpirationDate() {
		return (expires == 0) ? "Never" : CROSUtils.getDate(expires);
	}
	
	public String getLicenseString() {
		return licenseString;
	}
	
	/**
	 * Null strings and strings shorter than 10 characters fall back to the default license string.
	 * A string of exactly 10 characters, or any string when the default is null, is taken as is.
	 * Otherwise a string equal to licenseString returns early, before the second update, and a
	 * different string replaces it. The final update(loading) writes to serverparams when not
	 * loading.
	 */
	public void update(String newLicenseString, boolean loading ) {
		log.debug("licenseString:"+newLicenseString);

		// The equality test further down therefore compares the new string with this default, not
		// with the previously held license.
		licenseString = CDatabaseManager.defaultLicense;
		
		licenseJSON = CROSUtils.decryptLicense(newLicenseString);
		
		// update(boolean) calls licenseJSON.has without a null check, so decryptLicense must
		// return an object here; passing true refreshes the fields without a database write.
		update(true);
		
		if ((newLicenseString==null) || (licenseString==null) || (newLicenseString.length()<=10)) {
			if ((newLicenseString==null) || (newLicenseString.length()<10)) {
				log.warn("Updating Null License loading:"+loading);
				licenseString = ros.databaseManager.defaultLicense;
				licenseJSON = CROSUtils.decryptLicense(newLicenseString);
			}
			else {
				log.debug("Updating new License loading:"+loading+" got:"+CROSUtils.decrypt(newLicenseString));
				log.debug("Updating new License loading:"+loading+" got:"+CROSUtils.decryptLicense(newLicenseString));

				licenseString = newLicenseString;
				licenseJSON = CROSUtils.decryptLicense(newLicenseString);
			}
		}
		else {
			if (!newLicenseString.equals(licenseString)) {
				licenseString = newLicenseString;
				licenseJSON = CROSUtils.decryptLicense(newLicenseString);
				log.debug("Updating license to:"+CROSUtils.decryptLicense(newLicenseString)+" from:"+licenseJSON+" loading:"+loading);
			}
			else {
				log.debug("Not Updating Same License loading:"+loading);
				return;
			} 
		}
		update(loading);
	}
	
	/**
	 * When not loading, the license string is upserted: rows with key 'license' are counted, then
	 * one is inserted or the existing one updated. Keys missing from the license leave the earlier
	 * field values in place.
	 */
	public void update(boolean loading ) {
		
		
		log.debug("Updating license to:"+licenseJSON+" from:"+licenseJSON+" loading:"+loading);
		if (!loading) {
			if (ros.databaseManager.getLongFromDB("select count(*)::bigint from serverparams where key=?", new Object[] {"license"},0L)==0) {
					ros.databaseManager.executePrepared("insert into serverparams values('license',?)", new Object[] {licenseString});
			}
			else {
				ros.databaseManager.executePrepared("update serverparams set value=? where key=?", new Object[] {licenseString,"license"});
			}
		}
		
		if (licenseJSON.has("Expires")) {
			expires = licenseJSON.getLong("Expires");
			log.debug("Updating Expiry ros.installtime:"+CROSUtils.getDate(ros.installtime)+
					" expires:"+CROSUtils.getDate(expires));
		}
		
		if (licenseJSON.has("Duration")) {
			// Duration applies only when the current expiry is already past or 0. For example,
			// installtime 1,000,000 and Duration 86,400,000 give expires 87,400,000, while a
			// future Expires is kept.
			if ((expires<System.currentTimeMillis())) { 
				if (licenseJSON.getLong("Duration")>0) {
					expires=ros.installtime+licenseJSON.getLong("Duration");
					log.debug("Updating Duration ros.installtime:"+CROSUtils.getDate(ros.installtime)+
							" expires:"+CROSUtils.getDate(expires));
				}	
			}	
		}
		
		if (licenseJSON.has("Flow Devices")) {
			flowdevices=licenseJSON.getLong("Flow Devices");
			log.debug("Updating Flow Devices:"+flowdevices);
		}
		
		
		if (licenseJSON.has("Non Flow Devices")) {
			nonflowdevices= licenseJSON.getLong("Non Flow Devices");
			log.debug("Updating Non Flow Devices:"+nonflowdevices);
		}
		
		if (licenseJSON.has("Flows Per Second")) {
			flows=licenseJSON.getLong("Flows Per Second");
			log.debug("Updating Flows:"+flows);
		}
		
		// This runs on every update, so each refresh without the entitlement clears the syslog
		// user mappings again.
		if (!hasAdvancedEntitlement()) {
			if (ROS.customerData != null) {
				ROS.customerData.clearSyslogUserMappings();
			}
		}
	}

	/**
	 * No license at all counts as ok. flowsExceeded and devicesExceeded play no part in this
	 * result.
	 */
	public boolean ok() {
		if (licenseJSON==null) {
			return true;
		}
		if (!expired() && !wrongServer()  && !disabledDevices()) {
			return true;
		}
		
		return false;
	}
	public JSONObject getFromHomeworld() {
		return fromHomeworld;
	}
	/**
	 * The reply is stored even when it holds no license; a license is passed with loading=false,
	 * so a changed license is saved to the database.
	 */
	void updateFromHomeWorld(JSONObject fromHomeworld) {
		this.fromHomeworld =fromHomeworld;
		if (fromHomeworld!=null) {
			if (fromHomeworld.has("license")) {
				update(fromHomeworld.getString("license"),false);
			}
		}
	}
	
	@Override
	public String toString() {
		return licenseJSON!=null?licenseJSON.toString():"null";
	}

	/**
	 * True only when the license names a serverid that differs from the running "serverid"
	 * argument; a license without a serverid fits any server.
	 */
	public boolean wrongServer() {
		if (licenseJSON!=null) {
			if (licenseJSON.has("serverid")) {
				return !licenseJSON.getString("serverid").equals(ros.runningargs.get("serverid"));
			}
		}
		return false;
	}

	/**
	 * Unlike flowsExceeded, this reads ros.customerData and its devices map directly, so both must
	 * be non-null.
	 */
	JSONObject toJSON() {
		return (new JSONObject())
				.put("license",licenseJSON)
				.put("devicesExceeded",devicesExceeded())
				.put("flowsExceeded",flowsExceeded())
				.put("serverId",ros.runningargs.get("serverid"))
				.put("flowsPerSecond seen",ros.customerData.flowsPerSecondAll())
				.put("flowsAllowed",flows)
				.put("devicesAllowed",flowdevices)
				.put("expired",expired())
				.put("expires",expires).put("expiresH",expires==0?"Never":CROSUtils.getDateLong(expires))
				.put("devicesSeen", ros.customerData.devices.size());
	}

}
