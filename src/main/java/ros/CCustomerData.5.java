package ros;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.json.JSONObject;
import ros.servers.CNetflowV9_2;
import ros.servers.CServiceNetflow;
import ros.servers.CServiceNetflowTCP;

/**
 * Holds one customer's settings, applied one key/value pair at a time by setValues. Many keys
 * write static fields on ROS or fields of ros_2, so ros_2 must be set before those keys arrive.
 */
public class CCustomerData {
	int allowedFPRClients = 400;
	/**
	 * 240 minutes in milliseconds: 240 * 60 * 1000 = 14,400,000. The L suffix keeps the product in
	 * long arithmetic.
	 */
	public long aforensicsWindow = 240 * 60 * 1000L;
	public int maxAllowedSeenIPs = 300000;
	public int syslog_forensics_storage = 10000;
	public boolean syslog_forensics_JSON = false;
	
	/**
	 * Static, so every instance shares one queue. Vector's methods are synchronized.
	 */
	public static final Vector<CMail> mailQueue = new Vector<>(10);//List holding the mails to be sent
	public ConcurrentHashMap<Integer, String> dscpNames = new ConcurrentHashMap<>();
	public static ROS ros_2;//reference to ROS
	
	private static final Logger log = Logger.getLogger("CCustomerData"); // Get the logger for this class
	boolean mailEnabled;
	String mailFrom;
	String mailTo;
	boolean mailTLS;
	String mailUser;
	String mailPass;
	String mailServer;
	int mailPort;

	/**
	 * Keys match exactly and case-sensitively, except the prefix families (netflowEvent*Type_,
	 * dscp_, privateSubnet_). A key that matches no branch is ignored without a log entry.
	 */
	public void setValues(String key, String value) {
		// The value is logged as "Hidden" when the key contains "pass" in any case, or when the
		// value itself contains the lowercase text "pass".
		log.debug("Setting:" + key + ":" + ((key != null && key.toLowerCase().contains("pass")) || value.indexOf("pass") > -1 ? "Hidden" : value));
		try {
			if(key.equals("forensicsWindow")) {
				aforensicsWindow = Long.parseLong(value);
				
			} else if (key.startsWith("netflowEventStoreType_")){
				// Takes only the part between the first and second underscore. For example,
				// "netflowEventStoreType_abc_def" gives "abc".
				String t = key.split("_")[1]; 

				// The lookup is an exact, case-sensitive match. The index found in eventTypes is
				// reused for eventTypesStore, so the two arrays must stay in the same order.
				int index = Arrays.asList(CNetflowV9_2.eventTypes).indexOf(t);
				if (index > -1) {
					log.warn("Setting Netflow Event Type Store " + t + " " + value);
					// Any value other than "true" (in any case) stores false.
					CNetflowV9_2.eventTypesStore[index] = value.toLowerCase().equals("true");
				} else {
					log.warn("No such Netflow Event Type Store " + key + " " + t);
				}
					
			} else if (key.startsWith("netflowEventScriptType_")){
				String t = key.split("_")[1]; 

				int index = Arrays.asList(CNetflowV9_2.eventTypes).indexOf(t);
				if (index > -1) {
					log.warn("Setting Netflow Event Type Script " + t + " " + value);
					CNetflowV9_2.eventTypesScript[index] = value.toLowerCase().equals("true");
				} else {
					log.warn("No such Netflow Event Type Script " + key + " " + t);
				}
			
			} else if (key.equals("maxAllowedSeenIPs")) {
				maxAllowedSeenIPs = Integer.parseInt(value);

			} else if (key.equals("traceWithApexAllowed")) {
				ROS.APEX_GIGASTOR_TRACE_ALLOWED = value;

			} else if (key.equals("syslog_forensics_storage")) {
				// An empty value becomes 1000 so that parseInt does not throw.
				if (value.equals("")) {
					value = "1000";
				}
				syslog_forensics_storage = Integer.parseInt(value);
				
			} else if (key.equals("syslog_forensics_JSON")) {
				syslog_forensics_JSON = value.toLowerCase().equals("true");
			
				/**
				 * Update dscp Names
				 */		
			} else if (key.startsWith("dscp_")) {
				try {
					// For example, "dscp_46" maps code 46 to the value. A non-numeric suffix is
					// logged here, and only this key is skipped.
					int k = Integer.parseInt(key.replace("dscp_", ""));
					dscpNames.put(k, value);
				} catch (NumberFormatException e) {
					log.warn(e,e.fillInStackTrace());//log the warning and continue
				}

			} else 	if (key.equals("duplicateCacheSize")) {
				ROS.duplicateCacheSize = Integer.parseInt(value);

			} else if (key.equals("duplicateStoreForensics")) {
				// known setting, nothing to apply

			} else if (key.equals("duplicateIgnoreSummaries")) {
				// known setting, nothing to apply
				
			} else if (key.equals("serverDiscoveryConfigured")) {
				ROS.serverDiscoveryConfigured = value.toLowerCase().equals("true");
					
			} else if (key.equals("interfaceEventSetting_latchAlarmThreshold") || key.equals("interfaceEventSetting_latchClearThreshold") ||
					key.equals("interfaceEventSetting_latchAlarmValue") || key.equals("interfaceEventSetting_latchClearValue")) {
				// known settings, nothing to apply
				
			} else if (key.equals("serverDiscoveryServers")) {
				ROS.serverDiscoveryServers = Integer.parseInt(value);

			} else if (key.equals("snmpTimeout")) {
				ROS.snmpTimeout = Integer.parseInt(value);

			} else if (key.equals("allowPostFlowValues")) {
				ROS.allowPostFlowValues = Integer.parseInt(value);
				
			} else if (key.equals("populateAppIDFromFWEvent")) {
				ROS.populateAppIDFromFWEvent = value.toLowerCase().equals("true");

				
			} else if (key.equals("fprClients")) {
				allowedFPRClients = Integer.parseInt(value);
				
			} else if (key.equals("tcptestportthreads")) {
				ros_2.tcpTestPortThreads = Integer.parseInt(value);

			} else if (key.equals("tcptestdevicethreads")) {
				ros_2.tcpTestDeviceThreads = Integer.parseInt(value);
	
			} else if (key.equals("tcptestports")) {
				ros_2.tcpTestPorts = value;

			} else if (key.equals("tcptestports")) {
				ros_2.tcpTestPorts = value;

			} else if (key.equals("capacitysthresholds")) {
				// Spaces are removed before splitting, so "10, 20, 30" gives three bands. Any
				// other count leaves all bands unchanged.
				String[] s = value.replaceAll(" ", "").split(",");
				if (s.length != 3) {
					log.warn("Wrong number of params for capacity " + value + " " + s.length);
				} else {
					// Bands are assigned in order. If a later number fails to parse, the bands
					// before it keep their new values.
					CCapacityPlanning.thresholdBands[0] = Long.parseLong(s[0]);
					CCapacityPlanning.thresholdBands[1] = Long.parseLong(s[1]);
					CCapacityPlanning.thresholdBands[2] = Long.parseLong(s[2]);
				}
			} else if (key.equals("kinetica_tablename")) {
			    ROS.KINETICA_TABLENAME = value;	

			} else if (key.equals("kinetica_url")) {
			    ROS.KINETICA_URL = value;	

			} else if (key.equals("devicethreads")) {
				ros_2.devicethreads = Integer.parseInt(value);
					
			} else if (key.equals("snmpinterfacelimit")) {
				ros_2.snmpinterfacelimit = Integer.parseInt(value);

			} else if (key.equals("snmpinterfaceperiod")) {
				ROS.snmpinterfaceperiod = Long.parseLong(value);

			} else if (key.equals("syslogCacheSize")) {
				//Check if its empty, if it is set it to a default. otherwise we will get an error in the results.
				if (value.equals("")){
					value ="10000";
				}
				ros_2.syslogCacheSize = Long.parseLong(value);

			} else if (key.equals("syslogExpireDuration")) {
				if (value.equals("")){
					value ="300000";
				}
				ros_2.syslogExpireDuration = Long.parseLong(value);

			} else if (key.equals("PTCCacheSize")) {
				if (value.equals("")){
					value ="10000";
				}
				ros_2.PTCCacheSize = Long.parseLong(value);

			} else if (key.equals("PTCSendCacheSize")) {
				//Check if its empty, if it is set it to a default. otherwise we will get an error in the results.
				if (value.equals("")){
					value ="1000000";
				}
				ROS.PTCSendCacheSize = Long.parseLong(value);

				
			} else if (key.equals("PTCExpireDuration")) {
				if (value.equals("")){
					value ="300000";
				}
				ros_2.PTCExpireDuration = Long.parseLong(value);

			} else if (key.equals("ZEROMQExpireDuration")) {
				if (value.equals("")){
					value ="300000";
				}
				ROS.ZEROMQExpireDuration = Long.parseLong(value);

			} else if (key.equals("ZEROMQWindowAllowedDuration")) {
				if (value.equals("")){
					value ="180000";
				}
				ROS.ZEROMQWindowAllowedDuration = Long.parseLong(value);

			} else if (key.equals("flowGracePeriod")) {
				if (value.equals("")){
					value ="120000";
				}
				ROS.flowGracePeriod = Long.parseLong(value);
				
			}else if (key.equals("ZEROMQCacheSize")) {
				if (value.equals("")){
					value ="10000";
				}
				ros_2.ZEROMQCacheSize = Long.parseLong(value);
				// Values below 1000 are raised to 1000.
				if (ros_2.ZEROMQCacheSize < 1000) {
					ros_2.ZEROMQCacheSize = 1000;
				}
			} else if (key.equals("session_events_batch_size")) {

				try {
					int size = Integer.parseInt(value);

					// Only 1 to 10 is accepted. Out-of-range or unparsable values keep the
					// previous batch size and are not logged.
					if (size >= 1 && size <= 10) {
						ros_2.SESSION_EVENTS_BATCH_SIZE = size;
						log.warn("session_events batch size set to " + size + " (from DB)");
					}
				} catch (NumberFormatException ignored) {
				}

			} else if (key.equals("ZEROMQExpireMessageDuration")) {
				if (value.equals("")){
					value ="5000";
				}
				ROS.ZEROMQExpireMessageDuration = Long.parseLong(value);
				
			} else if (key.equals("ZEROMQExpireMessageFlows")) {
				if (value.equals("")){
					value ="75000";
				}
				ros_2.ZEROMQExpireMessageFlows = Long.parseLong(value);
				// Values above 100000 are capped at 100000.
				if (ros_2.ZEROMQExpireMessageFlows > 100000) {
					ros_2.ZEROMQExpireMessageFlows = 100000;
				}

			} else if (key.equals("ZEROMQExpireMessageLocation")) {
				ros_2.ZEROMQExpireMessageLocation = value;
				
			} else if (key.equals("ZEROMQExpireMessagePeriod")) {
				if (value.equals("")){
					value ="60000";
				}
				ROS.ZEROMQExpireMessagePeriod = Long.parseLong(value);
				
			} else if (key.equals("tcptestporttimeout")) {
				ros_2.tcpTestPortTimeout = Long.parseLong(value);

			} else if (key.equals("ipAddressThreshold")) {
				ROS.ipAddressThreshold = Integer.parseInt(value);

			} else if (key.equals("doTableRollup")) {
				ROS.doTableRollup= Long.parseLong(value);

			} else if (key.equals("doTableRollupTableSpace")) {
				ROS.doTableRollupTableSpace = value.trim();
				
				// A blank or whitespace-only path skips both creating the folder and creating the
				// tablespace.
				if (!ROS.doTableRollupTableSpace.isEmpty()) {
					CROSUtils.createFolders("netflowhistoric tablespace", ROS.doTableRollupTableSpace);
					// the location cannot be bound as a parameter, so quotes are escaped
					ros_2.databaseManager.executePrepared("create tablespace netflowhistoric location '" + ROS.doTableRollupTableSpace.replace("'", "''") + "';", null);
				}
				
			} else if (key.equals("websessionTimeout")) {
				ROS.websessionTimeout = Long.parseLong(value);

			} else if (key.equals("allowExternalWebCalls")) {
				ROS.allowExternalWebCalls= value.toLowerCase().equals("true");

			} else if(key.equals("compressionLevel")) {
				// An unparsable value falls back to 1 instead of keeping the previous level.
				int level = 1;

				try{
					level = Integer.parseInt(value);
				} catch (Exception e){
					log.warn(e,e.fillInStackTrace());//log the warning and continue
				}
				ROS.compressionLevel = level;

			} else if (key.equals("threadsPerReceiver")) {
				ROS.netflowThreadModder = Integer.parseInt(value);

				// Existing Netflow receivers are resized at once to pick up the new thread count.
				ros_2.servers.values().forEach(server -> {
					// "Netflow TCP" must be checked first, because it also starts with "Netflow"
					// and would otherwise be cast to CServiceNetflow.
					if (server.type.startsWith("Netflow TCP")) {
						((CServiceNetflowTCP) server).resizeProcessors();

					} else if (server.type.startsWith("Netflow")) {
						((CServiceNetflow) server).resizeProcessors();
					}
				});
			} else if (key.equals("threadsSyslogPerReceiver")) {
				// The comparison must run before the field is overwritten. Threads are recreated
				// only when the count actually changes.
				boolean recreate = (ROS.syslogThreadModder != Integer.parseInt(value));
				
				ROS.syslogThreadModder = Integer.parseInt(value);
				
				if (recreate) {
					createSyslogParserThreads();
				}
				
			} else if (key.equals("portCountThreshold")) {
				ROS.portCountThreshold = Integer.parseInt(value);

			} else if (key.equals("serverName")) {
				ros_2.serverName = value;

			} else if (key.equals("systemtheme")) {
				ROS.theme = value;

			} else if (key.equals("timeformat")) {
				// known setting, nothing to apply

			} else if (key.equals("timezone")) {
				ROS.timezone = value;

			} else if (key.equals("serverRole")) {
				ros_2.serverRole = value;
				// Only the exact, case-sensitive text "Reporting Server" marks a reporting-only
				// server.
				ros_2.reportingOnlyServer = value.equals("Reporting Server");

			} else if (key.equals("ipOnlogIn")) {
				ros_2.ipOnLogin = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogServer")) {
				ros_2.syslogSender.updateSyslog(value);
								
			} else if (key.equals("syslogEnabledBlackListSrc")) {
				ros_2.syslogSender.syslogEnabledBlackListSrc  = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledBlackListDst")) {
				ros_2.syslogSender.syslogEnabledBlackListDst = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledDeviceRestartsSendingFlows")) {
				ros_2.syslogSender.syslogEnabledDeviceRestartsSendingFlows = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledDeviceStopsSendingFlows")) {
				ros_2.syslogSender.syslogEnabledDeviceStopsSendingFlows = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledSynDstNetworkAndPortSweep")) {
				ros_2.syslogSender.syslogEnabledSynDstNetworkAndPortSweep = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledSynDstPortSweep")) {
				ros_2.syslogSender.syslogEnabledSynDstPortSweep = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledSynDstUnreachableServer")) {
				ros_2.syslogSender.syslogEnabledSynDstUnreachableServer = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledSynSrcNetworkAndPortSweep")) {
				ros_2.syslogSender.syslogEnabledSynSrcNetworkAndPortSweep = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledSynSrcPort")) {
				ros_2.syslogSender.syslogEnabledSynSrcPort = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledSynSrcNetworkSweep")) {
				ros_2.syslogSender.syslogEnabledSynSrcNetworkSweep = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledProfile")) {
				ros_2.syslogSender.syslogEnabledProfile = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledBlackListSrc")) {
				ros_2.syslogSender.mailEnabledBlackListSrc  = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledBlackListDst")) {
				ros_2.syslogSender.mailEnabledBlackListDst = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledInterfaceUsageCleared")) {
				ros_2.syslogSender.syslogEnabledInterfaceUsageCleared  = value.toLowerCase().equals("true");
				
			} else if (key.equals("syslogEnabledInterfaceUsageTriggered")) {
				ros_2.syslogSender.syslogEnabledInterfaceUsageTriggered = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledInterfaceUsageTriggered")) {
				ros_2.syslogSender.mailEnabledInterfaceUsageTriggered = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledInterfaceUsageCleared")) {
				ros_2.syslogSender.mailEnabledInterfaceUsageCleared = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledSynDstNetworkAndPortSweep")) {
				ros_2.syslogSender.mailEnabledSynDstNetworkAndPortSweep = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledSynDstPortSweep")) {
				ros_2.syslogSender.mailEnabledSynDstPortSweep = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledSynDstUnreachableServer")) {
				ros_2.syslogSender.mailEnabledSynDstUnreachableServer = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledSynSrcNetworkAndPortSweep")) {
				ros_2.syslogSender.mailEnabledSynSrcNetworkAndPortSweep = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledSynSrcPort")) {
				ros_2.syslogSender.mailEnabledSynSrcPort = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledSynSrcNetworkSweep")) {
				ros_2.syslogSender.mailEnabledSynSrcNetworkSweep = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledProfile")) {
				ros_2.syslogSender.mailEnabledProfile = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledDeviceRestartsSendingFlows")) {
				ros_2.syslogSender.mailEnabledDeviceRestartsSendingFlows = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabledDeviceStopsSendingFlows")) {
				ros_2.syslogSender.mailEnabledDeviceStopsSendingFlows = value.toLowerCase().equals("true");
				
			} else if (key.equals("mailEnabled")) {
				// Boolean.parseBoolean returns true only for "true", ignoring case. Anything else,
				// including null, gives false.
				mailEnabled = Boolean.parseBoolean(value);

			} else if (key.equals("mailFrom")) {
				mailFrom = value;
				
			} else if (key.equals("mailTo")) {
				mailTo = value;
				
			} else if (key.equals("mailTLS")) {
				mailTLS = Boolean.parseBoolean(value);
				
			} else if (key.equals("mailUser")) {
				mailUser = value;
				
			} else if (key.equals("mailPass")) {
				mailPass = value;
				
			} else if (key.equals("mailServer")) {
				mailServer = value;
				
			} else if (key.equals("mailPort")) {
				mailPort = Integer.parseInt(value);
				
			} else if (key.equals("logginglevel")) {
				System.out.println("Logging " + value);
				Logger.getRootLogger();
				LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
				Configuration config = ctx.getConfiguration();
				// The empty name selects the root logger configuration, which changes the level
				// for every logger that inherits from it.
				LoggerConfig loggerConfig = config.getLoggerConfig("");
				
				if ("debug".equalsIgnoreCase(value)) {
					loggerConfig.setLevel(org.apache.logging.log4j.Level.DEBUG);
					// updateLoggers pushes the changed configuration to the live loggers. Without
					// it, the new level would not take effect.
					ctx.updateLoggers();
					ROS.loggingLevel = org.apache.logging.log4j.Level.DEBUG;
					
				} else if ("info".equalsIgnoreCase(value)) {
					loggerConfig.setLevel(org.apache.logging.log4j.Level.INFO);
					ctx.updateLoggers();
					ROS.loggingLevel = org.apache.logging.log4j.Level.INFO;
					
				} else if ("error".equalsIgnoreCase(value)) {
					loggerConfig.setLevel(org.apache.logging.log4j.Level.ERROR);
					ctx.updateLoggers();
					ROS.loggingLevel = org.apache.logging.log4j.Level.ERROR;
					
				} else if ("fatal".equalsIgnoreCase(value)) {
					loggerConfig.setLevel(org.apache.logging.log4j.Level.FATAL);
					ctx.updateLoggers();
					ROS.loggingLevel = org.apache.logging.log4j.Level.FATAL;
					
				} else if ("warn".equalsIgnoreCase(value)) {
					loggerConfig.setLevel(org.apache.logging.log4j.Level.WARN);
					ctx.updateLoggers();
					// A value that names no level here leaves both the logger level and
					// ROS.loggingLevel unchanged.
					ROS.loggingLevel = org.apache.logging.log4j.Level.WARN;
				}
				
			} else if (key.equals("proxyServer")) {
				ros_2.proxyServer = value;

			} else if (key.equals("proxyUser")) {
				ros_2.proxyUser = value;

			} else if (key.equals("proxyPassword")) {
				ros_2.proxyPassword = value;

			} else if (key.equals("proxyPort")) {
				ros_2.proxyPort = Integer.parseInt(value);

			} else if (key.equals("permitTgUpdatesId")) {
				ROS.apexIdUpdateTgPermit = value;
			
			} else if (key.startsWith("privateSubnet_")) {
				// The value must be a JSON object with string fields ip, mask and name and an
				// integer field source. A JSONException is not caught by this method and reaches
				// the caller.
				JSONObject jso = new JSONObject(value);
				ros_2.addPrivateSubnet(jso.getString("ip"), jso.getString("mask"), jso.getString("name"), jso.getInt("source"), true);
			}
		} catch (NumberFormatException e) {
			// Only NumberFormatException is handled here. The setting being applied keeps its
			// previous value, and other runtime exceptions propagate.
			log.warn(e,e.fillInStackTrace());
		}
	}

	public static Vector<CMail> getMailQueue() {
		return mailQueue;
	}

	/**
	 * This reads the shared static queue, not per-instance state.
	 */
	public long getMailQueueSize(){
		return mailQueue.size();
	}

	public boolean isMailEnabled() {
		return mailEnabled;
	}


}
