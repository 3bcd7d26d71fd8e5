package ros;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Logger;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.B64Code;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONString;
import ros.cloud.aws.bean.AwsBucketStatistic;
import ros.cloud.aws.bean.GfAwsRegion;
import ros.cloud.aws.service.AwsBucketConfigService;
import ros.cloud.aws.service.AwsUtils;
import ros.gigacontext.CGigaContextManager;
import ros.stats.CHistogram;

@SuppressWarnings("deprecation")
public class ROS {
	private static final Logger log = Logger.getLogger("ROS");

	public static String nciims = "";
	public static CSyslogTargetForensics syslogForensicsServer;
	public static boolean  serverDiscoveryConfigured;

	public static int testIPStart;
	public static int testIPEnd;
	public static int testIPSteps;
	public static int testFlowsStart;
	public static int testFlowsEnd;
	public static int testFlowsSteps;
	public static int testIPPosition;
	public static int testFlowsPosition;

	public static int duplicateCacheSize;

	public static boolean KAFKA_CONFIGURED;
	public static boolean KINETICA_CONFIGURED;

	public CZeromqEndpoint zeromqEndpoint = null;
	public CGigaContextManager gigaContextManager = null;

	public static boolean GIGACONTEXT_CONFIGURED;
	public static String LDAPUserGroupMemberField;
	public static String archiveLocation;
	public static boolean archiveEnabledNetflow;
	public static String theme;
	public static String ZEROMQ_TOPIC_NAME,ZEROMQ_BROKERS,APEX_ID,APEX_ASSET_NAME,APEX_GIGASTOR_TRACE_ALLOWED,ZEROMQ_TRUSTSTORE,ZEROMQ_TRUSTSTOREPASS;
	public static Integer ZEROMQ_MESSAGE_COUNT;
	public boolean ZEROMQ_CONFIGURED = false;

	public static ConcurrentHashMap<String,CLoadedArchive> loadedArchives;
	public static long testEachDuration;

	public CDeviceManager deviceManager;
	public AwsBucketConfigService awsBucketConfigService;

	public CLLDPManager lldpManager;

	public static long periodPolledSNMPDetails;
	public static long periodPolledSNMPInterfaces;
	public static long periodPolledSNMPARP;
	public static long periodPolledSNMPCAM;
	public static long ARPStoragePeriod;
	public static long CAMStoragePeriod;
	public static Hashtable<String,HashSet<String>> nestedGroupMembers;
	public static boolean doRiot;

	public String getZEROMQ_TOPIC_NAME() {
		return ZEROMQ_TOPIC_NAME;
	}

	public String getZEROMQ_BROKERS() {
		return ZEROMQ_BROKERS;
	}

	public String getAPEX_ID() {
		return APEX_ID;
	}

	public String getAPEX_ASSET_NAME() {
		return APEX_ASSET_NAME;
	}

	public String getAPEX_GIGASTOR_TRACE_ALLOWED() {
		return APEX_GIGASTOR_TRACE_ALLOWED;
	}

	public String getZEROMQ_TRUSTSTORE() {
		return ZEROMQ_TRUSTSTORE;
	}

	public String getZEROMQ_TRUSTSTOREPASS() {
		return ZEROMQ_TRUSTSTOREPASS;
	}

	public Integer getZEROMQ_MESSAGE_COUNT() {
		return ZEROMQ_MESSAGE_COUNT;
	}

	public boolean isZEROMQ_CONFIGURED() {
		return ZEROMQ_CONFIGURED;
	}

	public CZeromqEndpoint getZeromqEndpoint() {
		return zeromqEndpoint;
	}

	public CGigaContextManager getGigaContextManager() {
		return gigaContextManager;
	}

	public static boolean isGIGACONTEXT_CONFIGURED() {
		return GIGACONTEXT_CONFIGURED;
	}

	public static String getSystemTheme() {
		return theme;
	}

	// Returns the user's theme if it is a known light/dark theme, otherwise the system theme
	public static String getTheme(CUser user) {
		if (user != null) {
			if (user.settings.has("theme")) {
				if (!user.settings.getString("theme").toLowerCase().startsWith("light-theme")
						&& !user.settings.getString("theme").toLowerCase().startsWith("dark-theme")) {
					return theme;
				}
				return user.settings.getString("theme");
			}
		} else {
			log.debug("User is null, returning default theme "+theme);
		}
		return theme;
	}

	public String getArchiveLocation() {
		return archiveLocation;
	}

	public boolean getArchiveEnabledNetflow() {
		return archiveEnabledNetflow;
	}

	public static boolean isKAFKA_CONFIGURED() {
		return KAFKA_CONFIGURED;
	}

	public static boolean isKINETICA_CONFIGURED() {
		return KINETICA_CONFIGURED;
	}

	public boolean kafkaConfigured() {
		return KAFKA_CONFIGURED;
	}

	public boolean syslogConfigured() {
		return syslogForensicsServer != null;
	}

	public boolean serverDiscoveryConfigured() {
		return serverDiscoveryConfigured;
	}

	public ConcurrentHashMap<String,CLoadedArchive> getLoadedArchives() {
		return loadedArchives;
	}

	public boolean getDuplicateStoreForensics() {
		return true;
	}

	public boolean getDuplicateIgnoreSummaries() {
		return false;
	}

	public int getDuplicateCacheSize() {
		return duplicateCacheSize;
	}

	public static int getTestIPPosition() {
		return testIPPosition;
	}

	public static int getTestFlowsPosition() {
		return testFlowsPosition;
	}

	public static int getTestIPStart() {
		return testIPStart;
	}

	public static int getTestIPEnd() {
		return testIPEnd;
	}

	public static int getTestIPSteps() {
		return testIPSteps;
	}

	public static int getTestFlowsStart() {
		return testFlowsStart;
	}

	public static int getTestFlowsEnd() {
		return testFlowsEnd;
	}

	public static int getTestFlowsSteps() {
		return testFlowsSteps;
	}

	public static long getTestEachDuration() {
		return testEachDuration;
	}

	public Hashtable<String,HashSet<String>> getNestedGroupMembers() {
		return nestedGroupMembers;
	}

	public String tcpTestPorts = "22, 23, 80, 443, 3389, 1143, 21";
	public long tcpTestPortTimeout = 200L;
	public int tcpTestDeviceThreads = 4;
	public int devicethreads = 20;
	public int snmpinterfacelimit = 100;
	public int tcpTestPortThreads = 4;
	public ConcurrentHashMap<Integer,CIntegration> integrations = new ConcurrentHashMap<Integer,CIntegration>();
	public static CSummaryManager summaryManager;
	public static int netflowThreadModder;
	public static int syslogThreadModder;
	public static CSyslogParsers[] syslogParsers;
	public static long websessionTimeout;
	public static ConcurrentHashMap<Integer,CDataAccess> dataAccessGroups;
	public static ConcurrentHashMap<String,CReportLinks> reportlinks;

	public static long getWebsessionTimeout() {
		return websessionTimeout;
	}

	public boolean reportingOnlyServer = false;
	public long searchPeriodWindow = 86400000L;
	public JSONObject currentCallHomeData = new JSONObject();
	public JSONObject currentCallHomeResponse = new JSONObject();
	public String callhomeErrors = "";
	public static CTrafficGroups masterTrafficGroups;
	public JSONObject testResults = new JSONObject();
	public static String dateTimePickerDateFormat;
	public static String timeformat;
	public static String timeformatParser;
	public static String timezone;
	static CFlowSec flowSec;
	static long allowedDeleteTime;
	public static CCustomerData customerData;

	public static JSONObject deviceHistogramSettings;

	public static ConcurrentHashMap<String,ConcurrentHashMap<String,CHistogram>> histograms;

	CSyslogSender syslogSender;

	

	public ConcurrentHashMap<String,ConcurrentHashMap<String,CHistogram>> getHistograms(){
		return histograms;
	}

	public JSONObject getTestResults() {

		return testResults;
	}

	public CTrafficGroups getCTrafficGroups() {

		return masterTrafficGroups;
	}

	public static String getDateTimePickerDateFormat() {

		return dateTimePickerDateFormat;
	}

	public String getTimeformat() {

		return timeformat;
	}
	public String getTimezone() {

		return timezone;
	}

	public String getCallhomeErrors() {

		return callhomeErrors;
	}


	public JSONObject getCurrentCallHomeResponse() {
		return currentCallHomeResponse;
	}

	public JSONObject getCurrentCallHomeData() {
		return currentCallHomeData;
	}

	public boolean isReportingOnlyServer() {

		return reportingOnlyServer;
	}


	public CDeviceManager getDeviceManager() {

		return deviceManager;
	}
	
	
	public AwsBucketConfigService getAwsS3ConfigService() {
		return awsBucketConfigService;
	}
	
	 
	public static List<GfAwsRegion> getGfAwsRegions(){
		return AwsUtils.getGfAwsRegions();
	}

	public static List<AwsBucketStatistic> getAwsBucketStats(){
		return AwsUtils.getAwsBucketStatistics();
	}
	public static int getAwsBucketStatsSize() {
		return AwsUtils.statisticsSize();
	}

	public static List<CExportItem> getExportItems(){
		return CExportItems.getExportItems();
	}

	public static String getDirectFilter(String raw) {

		if (raw.matches(".*fwevent[!]=\"\".*")) {
			log.warn("processing direct filter");

		} else{
			log.warn("Not processing direct filter");
		}

		return raw;
	}


	// Returns the provisioned LDAP group matching one of the given memberships, directly or through nested groups
	private String isGroupMember(JSONArray membersof) {
		log.debug(membersof);
		for (int i=0;i<membersof.length();i++) {
			if (CCustomerData.ros.ldapGroups.containsKey(membersof.getString(i))) {
				return(membersof.getString(i));
			}
		}


		String [] ldapgroupids = CCustomerData.ros.ldapGroups.keySet().toArray(new String[CCustomerData.ros.ldapGroups.keySet().size()]);

		for (String key : nestedGroupMembers.keySet().toArray(new String[nestedGroupMembers.keySet().size()])) {
			HashSet<String>h = nestedGroupMembers.get(key);

			for (int i=0;i<membersof.length();i++) {
				try {
					if (h.contains(membersof.getString(i))) {
						for (String s:ldapgroupids) {
							if (h.contains(s)) {
								log.debug("\t\t\t\tNested LDAP Found ldapgroupids of:"+s+" members of:"+membersof.getString(i));
								return(s);
							}	
						}
					}

				} catch (Exception e) {
					log.warn(e,e.fillInStackTrace());
				}
			}
		}
		return null;
	}




	public CUser getLocalUser(String email, String password) {

		return getLocalUser(email,  password, 0);
	}

	public CUser getLocalUser(String email, String password, int count) {
		log.debug("getLocalUser "+email.toLowerCase()+" countL"+count);


		Vector<Object[]> v = CCustomerData.ros.databaseManager.getVectorFromDBprepared("select name,email,password,salt,settings,status,dagid from users where email=?",new Object[] {email});



		CUser thisUser=null;
		if (!v.isEmpty()) {
			log.warn( "Login !v.isEmpty()");		
			for (Object[] o:v) {
				// o[0] is name
				//o[1] is email
				//o[2] is password
				//o[3] is salt
				//o[4] is settings
				//o[5] is status
				//o[6] is dagid
				if (((Number)o[5]).intValue() == 1) {
					if (CPasswordHasher.checkSaltedPassword(password, (String)o[3], (String)o[2])) {
						log.debug("thisUser == null "+email.toLowerCase()+" password good");
						thisUser = CCustomerData.ros.addUser(
								(String)o[1]
										, (String)o[0]
												, (String)o[2]
														, (String)o[3]
																, new JSONObject((String)o[4])
																, ((Number)o[5]).intValue()
																, ((Number)o[6]).intValue());
					} else {
						log.debug("thisUser == null "+email.toLowerCase()+" password failed");
					}
				} else if (((Number)o[5]).intValue() == 2) {	
					log.warn("Authenticating with LDAP:"+(String)o[0]+" "+(String)o[1]);
					if (CCustomerData.ros.ldapServer != null) {			
						JSONObject jso = CCustomerData.ros.ldapServer.authenticateUser(email, password);
						if (jso.has("Exception")) {
							log.warn("Login Failure for "+email+" Exception "+jso);
						} else if (!jso.getJSONObject("data").has(LDAPUserGroupMemberField)) {
							log.warn("Login Failure for "+email+" members null "+jso);
						} else {
							thisUser = CCustomerData.ros.addUser(
									(String)o[1]
											, (String)o[0]
													, (String)o[2]
															, (String)o[3]
																	, new JSONObject((String)o[4])
																	, ((Number)o[5]).intValue()
																	, ((Number)o[6]).intValue());
						}
					}
				}	
			}

		} else {

			log.warn("Login v.isEmpty()");
			JSONObject jso = CCustomerData.ros.ldapServer.authenticateUser(email, password);
			if (jso.has("Exception")) {
				log.warn("Login Failure for "+email+" Exception "+jso);
			} else if (!jso.getJSONObject("data").has(LDAPUserGroupMemberField)) {
				log.warn("Login Failure for "+email+" members null "+jso);
			} else {				

				try {
					String group = null;

					if (jso.getJSONObject("data").get(LDAPUserGroupMemberField) instanceof JSONArray) {

						log.debug("Got JSONArray:"+jso.getJSONObject("data").getJSONArray(LDAPUserGroupMemberField));
						group=isGroupMember(jso.getJSONObject("data").getJSONArray(LDAPUserGroupMemberField));
					} else if (jso.getJSONObject("data").get(LDAPUserGroupMemberField) instanceof JSONString ||
							jso.getJSONObject("data").get(LDAPUserGroupMemberField) instanceof String) {
						log.debug("Got JSONString:"+jso.getJSONObject("data").getString(LDAPUserGroupMemberField));

						if (CCustomerData.ros.ldapGroups.containsKey(jso.getJSONObject("data").getString(LDAPUserGroupMemberField))) {
							group = jso.getJSONObject("data").getString(LDAPUserGroupMemberField);
						}

					} else {
						log.debug("Got unknown JSON:"+jso.getJSONObject("data").get(LDAPUserGroupMemberField).getClass().toString());
					}		

					if (group!=null) {
						log.debug("Got group:"+group+" from:"+jso);


						int dagid=1;
						if (CCustomerData.ros.ldapGroups.get(group).has("dagid")) {
							dagid = CCustomerData.ros.ldapGroups.get(group).getInt("dagid");
						}
						log.debug("addUser"+email);
						thisUser = CCustomerData.ros.addUser(email
								, email
										, CROSUtils.toHex(CROSUtils.pbkdf2(password.toCharArray(), email.getBytes(), 100, 24))
												, email
														, CCustomerData.ros.ldapGroups.get(group)
														, 3
														, dagid);
						getUserThemeLDAP(thisUser);
					} else {
						Enumeration<String> e = CCustomerData.ros.ldapGroups.keys();
						while (e.hasMoreElements()) {
							log.warn(e.nextElement());
						}
						log.warn("Auth ok but not a member of a provisioned group");

					}
				} catch (Exception e) {
					log.warn(e,e.fillInStackTrace());
					log.debug(jso.getJSONObject("data").get(LDAPUserGroupMemberField));
				}
			}
			if (thisUser == null && CCustomerData.ros.ldapServer != null && CCustomerData.ros.ldapServer.domain.length() > 0) {
				log.debug("Got ldap auto domain:"+CCustomerData.ros.ldapServer.domain+"\\"+email);
				try {
					jso = CCustomerData.ros.ldapServer.authenticateUser(CCustomerData.ros.ldapServer.domain+"\\"+email, password);
					String group = null;
					if (jso.has("data")) {
						if (jso.getJSONObject("data").get(LDAPUserGroupMemberField) instanceof JSONArray) {

							log.debug("Got JSONArray:"+jso.getJSONObject("data").getJSONArray(LDAPUserGroupMemberField));
							group=isGroupMember(jso.getJSONObject("data").getJSONArray(LDAPUserGroupMemberField));
						} else if (jso.getJSONObject("data").get(LDAPUserGroupMemberField) instanceof JSONString ||
								jso.getJSONObject("data").get(LDAPUserGroupMemberField) instanceof String) {
							log.debug("Got JSONString:"+jso.getJSONObject("data").getString(LDAPUserGroupMemberField));

							if (CCustomerData.ros.ldapGroups.containsKey(jso.getJSONObject("data").getString(LDAPUserGroupMemberField))) {
								group = jso.getJSONObject("data").getString(LDAPUserGroupMemberField);
							}

						} else {
							log.debug("Got unknown JSON:"+jso.getJSONObject("data").get(LDAPUserGroupMemberField).getClass().toString());
						}		
					} else {
						log.debug("Got no jso data:");
					}
					if (group!=null) {
						log.debug("Got group:"+group+" from:"+jso);

						int dagid=1;
						if (CCustomerData.ros.ldapGroups.get(group).has("dagid")) {
							dagid = CCustomerData.ros.ldapGroups.get(group).getInt("dagid");
						}
						thisUser = CCustomerData.ros.addUser(CCustomerData.ros.ldapServer.domain+"\\"+email
								, CCustomerData.ros.ldapServer.domain+"\\"+email
										, CCustomerData.ros.ldapServer.domain+"\\"+email
												, CCustomerData.ros.ldapServer.domain+"\\"+email
														, CCustomerData.ros.ldapGroups.get(group)
														, 3
														, dagid);
					} else {
						Enumeration<String> e = CCustomerData.ros.ldapGroups.keys();
						while (e.hasMoreElements()) {
							log.warn(e.nextElement());
						}
						log.warn("Auth ok but not a member of a provisioned group");

					}	
				} catch (Exception e) {
					log.warn(e,e.fillInStackTrace());
					log.debug(jso);
				}
			}
		}
		if (thisUser!=null) {
			thisUser.setup();
		} else {
			CCustomerData.ros.userHash.remove(email.toLowerCase());
			if (count==0) {
				thisUser = getLocalUser(email, password,1);
			}
		}	
		return thisUser;
	}




	public CUser getUserBasicAuth(HttpServletRequest request){
		String credentials = request.getHeader(HttpHeader.AUTHORIZATION.asString());
		if (credentials != null) {
			try {
				credentials = credentials.substring(credentials.indexOf(' ') + 1);
				credentials = B64Code.decode(credentials, "iso-8859-1");
				int i = credentials.indexOf(':');
				String username = credentials.substring(0, i);
				String password = credentials.substring(i + 1);
				CUser thisUser = null;

				//	Assume it's nciims

				if (!nciims.isEmpty()) {
					thisUser = CCustomerData.ros.nciimsmanager.login(username,password);
				}

				// Check if it's local

				if (thisUser == null) {
					thisUser = getLocalUser(username.toLowerCase(),password);
				}

				if (thisUser == null) {


					return null;
				} else {
					log.debug("Found "+username.toLowerCase());
				}

				return thisUser;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		}
		// not authenticated
		if (log.isDebugEnabled()) {
			log.debug("Credentials null");
		}
		return null;
	}


	public CUser getUser(String email, String password) {		
		log.debug("getUser "+email.toLowerCase());
		CUser thisUser = CCustomerData.ros.getUser(email);

		// Force a 1 hour expire/reauth

		if (thisUser!=null && System.currentTimeMillis() - thisUser.lastAuthenticated > 1000*60*60) {

			thisUser = null;
			log.debug("thisUser lastAuthenticated  > 1 hour");
			CCustomerData.ros.userHash.remove(email.toLowerCase());

		}


		if (thisUser!=null) {

			try {

				if (CPasswordHasher.checkSaltedPassword(password, thisUser.salt, thisUser.password)) {
					log.debug("thisUser == null "+email.toLowerCase()+" password good");
				} else {
					log.debug("thisUser == null "+email.toLowerCase()+" password failed");
					CCustomerData.ros.userHash.remove(email.toLowerCase());
					thisUser = getLocalUser(email.toLowerCase(),password);
					if (thisUser == null) {
						return null;
					}	
					log.debug("thisUser !== null second check");
				}

			} catch (Exception e) {

			}
		} 


		if (thisUser == null) {
			log.debug("thisUser == null "+email.toLowerCase());
			try {

				if (!nciims.isEmpty()) {
					thisUser = CCustomerData.ros.nciimsmanager.login(email,password);
				}

				// if still null, try local database

				if (thisUser == null) {
					thisUser = getLocalUser(email.toLowerCase(),password);
				}
			} catch (Exception e) {
				log.warn(e,e.fillInStackTrace());
			}

		} 

		if (thisUser!=null) {	
			thisUser.lastAuthenticated = System.currentTimeMillis();
		}
		return thisUser;
	}	


	public CUser getUser(String email) {	
		if (CCustomerData.ros.userHash==null) {
			return null;
		}		
		return CCustomerData.ros.userHash.get(email.toLowerCase());
	}	





	public CUser getUserOTP(String email, String otp,String ip) {		
		log.debug("getUserOTP "+email.toLowerCase());
		CUser thisUser = null;



			if (thisUser == null) {
				log.debug("thisUser == null "+email.toLowerCase());
				try {
					// try local database

					thisUser = getLocalUserOTP(email.toLowerCase(),ip,otp);		
				} catch (Exception e) {
					log.warn(e,e.fillInStackTrace());
				}

			} 


		
		return thisUser;
	}	


	public CUser getLocalUserOTP(String email, String ip, String otp) {
		
		log.debug("getLocalUserOTP "+email.toLowerCase());


		Vector<Object[]> v = CCustomerData.ros.databaseManager.getVectorFromDBprepared("select name,email,password,salt,settings,status,dagid from users where email=?",new Object[] {email});


		CUser thisUser=null;
		if (!v.isEmpty()) {
			log.warn( "Login !v.isEmpty()");		
			for (Object[] o:v) {
				if (CROSUtils.getShaTimed(otp, CCustomerData.ros.clusterManager.clusterInfo.getString("Shared Secret"), email, ip, 10*60*1000L, 60*1000L)) {
					thisUser = CCustomerData.ros.addUser(
							(String)o[1]
									, (String)o[0]
											, (String)o[2]
													, (String)o[3]
															, new JSONObject((String)o[4])
															, ((Number)o[5]).intValue()
															, ((Number)o[6]).intValue());
					
				} else {
					log.warn("Shared secret failed for "+email+" "+ip);
				}
			}
		} 

		if (thisUser!=null) {
			thisUser.setup();
		}
		return thisUser;
	}

	
	public ConcurrentHashMap<String,CReportLinks> getReportlinks(){
		return reportlinks;
	}




}
