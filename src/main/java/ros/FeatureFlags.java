/*
 * Keeps feature flags in one shared static JSONObject keyed by flag name. Each entry holds a
 * description, level, tags and a settings object whose entries carry a value. setup must run
 * first: it stores the ROS instance that remove and save use for the serverparams table, then
 * registers the built-in flags. Readers use has, get, getSettingValue and isFeatureFlagEnabled.
 * The servlet overload of processFeatureFlagAction parses a POSTed JSON body and passes it to the
 * JSONObject overload, which converts each setting by its declared type and calls updateSetting to
 * store and persist it under an ff_ prefix.
 */
package ros;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureFlags {
	private static final Logger log = Logger.getLogger("FeatureFlags");
	/**
	 * Entries are mutable and handed out by reference, so a change made through a get result or
	 * updateSetting is seen by every reader.
	 */
	public static final JSONObject featureFlags = new JSONObject();
	/**
	 * Set only by setup; remove and save dereference it, so they fail if called before setup has
	 * run.
	 */
	static ROS ros;

	public static void setup(ROS rosin) {
		ros = rosin;
		FeatureFlags.log.warn("Setup");
	    // Inserting at index 0 keeps the newest loading message first in the text that MyHandler
	    // shows during startup.
	    ros.loadingMessages.insert(0,  CROSUtils.getDate() + ": Setup of feature flags<br>");

		removeFlags();
		addFlags();
		showFeatureFlags();
		FeatureFlags.log.warn("Setup done");
	    ros.loadingMessages.insert(0,  CROSUtils.getDate() + ": Setup of feature flags done<br>");
	}

	public static void removeFlags() {
	}

	public static void addFlags() {
		// The only setting, enabled, starts at Default. isFeatureFlagEnabled treats Default like
		// Disabled, so the flag stays off until a request sets it to Enabled.
		add("valletia.licensing.maintenance.modal", 1,
			"This feature displays a modal notifying the user that changes to licensing and upgrades is occuring.",
			"immediately", "N/A", new String[] { "GFLO-1922" }, true,
			new JSONObject()
				.put("enabled", new JSONObject()
					.put("label", "Feature Enabled")
					.put("type", "StringArray")
					.put("value", "Default")
					.put("options", new JSONArray()
						.put("Default")
						.put("Enabled")
						.put("Disabled")
					)
				)
		);
	}

	private static void showFeatureFlags() {
		for (String flag : featureFlags.keySet()) {
			FeatureFlags.log.warn("showFeatureFlags " + flag + ": " + featureFlags.get(flag));
		}
	}

	public static void test(String key) {
		FeatureFlags.log.warn("Testing Has " + key + ": " + has(key));
		FeatureFlags.log.warn("Testing Get " + key + ": " + get(key));
		FeatureFlags.log.warn("Testing Has " + key + ":->enabled: " + has(key, "enabled"));
		FeatureFlags.log.warn("Testing getSettingValue " + key + ": " + getSettingValue(key, "enabled"));
		FeatureFlags.log.warn("Testing Get " + key + ":->enabled: " + get(key, "port"));
		FeatureFlags.log.warn("Testing getSettingValue " + key + ":->enabled: " + getSettingValue(key, "port"));
		FeatureFlags.log.warn("Testing Get " + key + ":->threads: " + get(key, "threads"));
		FeatureFlags.log.warn("Testing getSettingValue " + key + ":->threads: " + getSettingValue(key, "threads"));
		FeatureFlags.log.warn("Testing Get " + key + ":->licenseServer: " + get(key, "licenseServer"));
		FeatureFlags.log.warn("Testing getSettingValue " + key + ":->licenseServer: " + getSettingValue(key, "licenseServer"));
		FeatureFlags.log.warn("Testing Get " + key + ":->callHome: " + get(key, "callHome"));
		FeatureFlags.log.warn("Testing getSettingValue " + key + ":->callHome: " + getSettingValue(key, "callHome"));
		FeatureFlags.log.warn("Testing Get " + key + ":->Operating Mode: " + get(key, "Operating Mode"));
		FeatureFlags.log.warn("Testing getSettingValue " + key + ":->Operating Mode: " + getSettingValue(key, "Operating Mode"));
	}

	public static boolean has(String key) {
		return featureFlags.has(key);
	}

	public static boolean has(String key, String setting) {
		// The && chain short-circuits, so getJSONObject is never called on a missing key or
		// settings object, which would throw a JSONException instead of returning false.
		return (featureFlags.has(key) && featureFlags.getJSONObject(key).has("settings") && featureFlags.getJSONObject(key).getJSONObject("settings").has(setting));
	}

	public static JSONObject get(String key) {
		if (has(key))
			return featureFlags.getJSONObject(key);
		else {
			return null;
		}
	}

	public static JSONObject get(String key, String setting) {
		if (has(key, setting))
			return featureFlags.getJSONObject(key).getJSONObject("settings").getJSONObject(setting);
		else
			return null;
	}

	/**
	 * Returns the raw value, or null when the flag or setting is missing. The value is a String,
	 * Boolean or Integer depending on how it was set, for example the String Default set by
	 * addFlags.
	 */
	public static Object getSettingValue(String key, String setting) {
		if (has(key, setting))
			return featureFlags.getJSONObject(key).getJSONObject("settings").getJSONObject(setting).get("value");
		else
			return null;
	}
	
	public static boolean isFeatureFlagEnabled(String key) {
		// Check if the feature flag has an "enabled" setting and if it's set to "Enabled"
		Object enabledValue = getSettingValue(key, "enabled");
		if (enabledValue == null) {
			return false;
		}
		// The comparison is exact, so Default, Disabled, a different letter case or a non-String
		// value all give false.
		return "Enabled".equals(enabledValue);
	}

	/**
	 * Wraps the tags in a JSONArray and assembles the flag object, then hands it to the JSON
	 * overload, which merges it with any flag already stored under key.
	 */
	public static void add(String key, int level, String description, String whenTakesEffect, String knownIncompatibilities, String tags[], boolean frontend, JSONObject settings) {
		JSONArray jtags = new JSONArray();
		for (String t : tags)
			jtags.put(t);
			JSONObject feature = new JSONObject().put("key", key);
			feature.put("description", description)
				.put("level", level)
				.put("whenTakesEffect", whenTakesEffect)
				.put("knownIncompatibilities", knownIncompatibilities)
				.put("tags", jtags)
				.put("settings", settings);
		FeatureFlags.log.warn("Adding Feature From Code: " + key + " " + feature.toString());
		add(key, feature);
	}

	/**
	 * A new key is stored as given. For an existing key, each top-level field of feature replaces
	 * the stored one, so re-adding a flag swaps in its whole settings object and drops values set
	 * earlier in memory.
	 */
	public static void add(String key, JSONObject feature) {
		FeatureFlags.log.warn("Adding Feature with JSON: " + key + " " + feature.toString());
		if (featureFlags.has(key) == false) {
			featureFlags.put(key, feature);
		} else {
			JSONObject existingFeature = featureFlags.getJSONObject(key);
			for (String s : feature.keySet()) {
				existingFeature.put(s, feature.get(s));	
			}
		}
	}

	public static void add(String key, String fullobject) {
		FeatureFlags.log.warn("Adding Feature with String: " + key + " " + fullobject);
		// The string must be a complete JSON object; a parse failure throws out of this method
		// before anything is stored.
		add(key, new JSONObject(fullobject));
	}

	private static void removeWithLog(String key) {
		remove(key, false);

	}

	/**
	 * The serverparams row ff_key is deleted whether or not the flag was in memory; silent only
	 * suppresses the log lines.
	 */
	private static void remove(String key, boolean silent) {
		if (featureFlags.has(key)) {
			featureFlags.remove(key);
			if (!silent) FeatureFlags.log.warn("Removing Feature Flag: " + key);
		} else {
			if (!silent) FeatureFlags.log.warn("Not Removing Invalid Feature Flag: " + key);
		}
		ros.databaseManager.executePrepared("delete from serverparams where key =?", new Object[] { "ff_" + key });
	}

	private static void clear() {
		FeatureFlags.log.warn("Clearing all feature flags...");

		// Copying the keys first lets remove delete entries without changing the set being looped
		// over, which would otherwise raise a ConcurrentModificationException.
		String keys[] = featureFlags.keySet().toArray(new String[0]);

		for (String key : keys) {
			remove(key, true);
		}

		FeatureFlags.log.warn("All feature flags cleared");
	}

	/**
	 * Only an existing setting of an existing flag is changed. An unknown setting leaves memory
	 * untouched, yet save still writes the flag as it is. For an unknown flag, save throws and the
	 * catch only logs it.
	 */
	public static void updateSetting(String key, String settingid, Object value) {
		FeatureFlags.log.warn("updateSetting key: " + key + " settingid: " + settingid + " value: " + value);

		if (featureFlags.has(key)) {
			JSONObject feature = featureFlags.getJSONObject(key);
			if (feature.getJSONObject("settings").has(settingid)) {
				JSONObject thisSetting = feature.getJSONObject("settings").getJSONObject(settingid);

				FeatureFlags.log.warn("updateSetting before key: " + key + " settingid: " + settingid + " new value: " + value + "  stored value: " + thisSetting.get("value"));
				thisSetting.put("value", value);
				FeatureFlags.log.warn("updateSetting after key: " + key + " settingid: " + settingid + " new value: " + value + "  stored value: " + thisSetting.get("value"));
			}
		} else
			FeatureFlags.log.warn("No such feature flag key " + key + " " + settingid);

		try {
			save(key);
		} catch (Exception e) {
			FeatureFlags.log.warn(e.getMessage());
		}
	}

	/**
	 * Example: the built-in flag has level 1, so it is included for maxLevel 1 or higher and left
	 * out for 0. The result holds the stored flag objects, not copies.
	 */
	private static JSONObject getAllowedFeatureFlags(int maxLevel) {
		JSONObject result = new JSONObject();

		System.out.println(featureFlags.keySet());

		for (String key : featureFlags.keySet()) {
			JSONObject featureFlag = featureFlags.getJSONObject(key);
			if (featureFlag.getInt("level") <= maxLevel) {
				result.put(key, featureFlag);
			}
		}

		return result;
	}

	/**
	 * The whole flag, not just the changed setting, is written as JSON text. Counting existing
	 * rows first picks insert for the first save of a key and update after that.
	 */
	private static void save(String key) {
		JSONObject feature = featureFlags.getJSONObject(key);
		FeatureFlags.log.warn("Saving feature: " + key + ": " + feature.toString());

		if (ros.databaseManager.getLongFromDB("select count(*)::bigint from serverparams where key=?", new Object[] { "ff_" + key }, 0L) == 0L) {
			FeatureFlags.log.warn("Saving feature not found, inserting : " + key + ": " + feature.toString());
			ros.databaseManager.executePrepared("insert into serverparams values(?,?)", new Object[] { "ff_" + key, feature.toString() });
		} else {
			FeatureFlags.log.warn("Saving feature found , updating : " + key + ": " + feature.toString());
			ros.databaseManager.executePrepared("update serverparams set value=? where key=?", new Object[] { feature.toString(), "ff_" + key });
		}
	}

	/**
	 * Expects a body shaped like {flagKey: {settings: {settingId: value}}}. Unknown flags and
	 * settings are skipped with only a log line, and a conversion failure for one setting is
	 * logged without stopping the rest.
	 */
	public static void processFeatureFlagAction(JSONObject request, CUser thisUser) {
		for (String key : request.keySet()) {
			// Check if feature flag exists before updating
			if (featureFlags.has(key)) {
				JSONObject feature = featureFlags.getJSONObject(key);
				Iterator<String> it1 = request.getJSONObject(key).getJSONObject("settings").keys();
				while (it1.hasNext()) {
					String settingid = it1.next();
					// Check if the setting exists in the feature flag
					if (feature.getJSONObject("settings").has(settingid)) {
						JSONObject featureSetting = feature.getJSONObject("settings").getJSONObject(settingid);
						JSONObject requestSettings = request.getJSONObject(key).getJSONObject("settings");
						
						FeatureFlags.log.warn(featureSetting);
						FeatureFlags.log.warn(requestSettings);
						
						try {
							// A setting without a type is treated as String, and StringArray, used
							// by the built-in enabled setting, also reaches the default branch.
							// Example: posting Enabled for that setting reads it with getString
							// and stores Enabled, after which isFeatureFlagEnabled returns true.
							String theType = featureSetting.has("type") ? featureSetting.getString("type") : "String";
							
							// Handle different types based on feature flag type
							switch (theType) {
								case "Boolean":
									updateSetting(key, settingid, requestSettings.getBoolean(settingid));
									break;
								case "Integer":
									updateSetting(key, settingid, requestSettings.getInt(settingid));
									break;
								case "IntegerArray":
									updateSetting(key, settingid, requestSettings.getInt(settingid));
									break;
								case "String":
								default:
									updateSetting(key, settingid, requestSettings.getString(settingid));
									break;
							}
						} catch (Exception e) {
							FeatureFlags.log.warn("Error updating setting: " + settingid, e);
						}
						FeatureFlags.log.warn(featureSetting);
					}
				}
			} else {
				FeatureFlags.log.warn("No such feature flag key " + key);
			}
		}
		FeatureFlags.log.warn("Updated feature flags: " + featureFlags.toString());

	}

	/**
	 * Only users with the Settings, Global role get past the check. For them a POST body is
	 * applied first, and every request method, GET included, then receives the full current flag
	 * set as JSON.
	 */
	public static void processFeatureFlagAction(HttpServletResponse response, HttpServletRequest request, CUser thisUser) {
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");

		FeatureFlags.log.warn("Processing feature flag action, method: " + request.getMethod());

		if (thisUser.hasRole("Settings, Global")) {
			if (request.getMethod().equals("POST")) {
				try {
					FeatureFlags.log.warn(request);
					StringBuilder builder = new StringBuilder();
					String line;

					BufferedReader reader = request.getReader();
					// Lines are joined without separators, which leaves JSON intact because
					// newlines there only separate tokens.
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					String requestBody = builder.toString();
					FeatureFlags.log.warn("Request body: " + requestBody);
					JSONObject json = new JSONObject(requestBody);
					processFeatureFlagAction(json, thisUser);

				} catch (Exception e) {
					// A malformed body is only logged; the response below still sends the
					// unchanged flags.
					FeatureFlags.log.warn(e.getMessage() + " " + e.fillInStackTrace());
				}
			}

			try {
				PrintWriter p = response.getWriter();
				p.println(featureFlags.toString());
				p.close();
			} catch (Exception e) {
				FeatureFlags.log.warn("Error writing response: " + e.getMessage());
			}
		} else {
			try {
				PrintWriter p = response.getWriter();
				p.println("{\'error\':\'No permissions to modify feature flags\'}");
				p.close();
			} catch (Exception e) {
				FeatureFlags.log.warn("Error writing error response" + e.getMessage());
			}
		}
	}

}
