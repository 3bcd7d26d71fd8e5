package ros;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.reports.CReports;
import ros.viavi.CApex;

public class ROS {

	/** Logger */
	private static final Logger log = Logger.getLogger("ROS");

	static private final List<String> STORAGE_KEYS_NOEXPORT = Arrays.asList("serverid", "monitorDiskDrive", "clustersettings", "uniqueids", "oldestrealtime", "license", "installtime" );


	public static String apexIdUpdateTgPermit = "";
	public static boolean expectingMassTgSync = true;

	public long ZEROMQCacheSize = 1000;
	public static long ZEROMQExpireDuration;
	public long ZEROMQExpireMessageFlows = 100000;
	public static long ZEROMQExpireMessageDuration;
	public String ZEROMQExpireMessageLocation = "";
	public static long ZEROMQExpireMessagePeriod;
	public static String archiveLocation;
	public static String ZEROMQ_BROKERS;
	public static String APEX_ID;
	public static String APEX_ASSET_NAME;
	
	
	public int tcpTestDeviceThreads = 4;
	public int tcpTestPortThreads = 4;

	public ConcurrentHashMap<Integer, CIntegration> integrations = new ConcurrentHashMap<>();

	public static CCustomerData customerData;

	public final Hashtable<String, String> runningargs = new Hashtable<>();
	public final HashMap<String, String> defaultStorageArgs = new HashMap<>();
	public CDatabaseManager databaseManager;
	public CSyslogDataParser syslogDataParser;
	public CReports reports;

	public static CLicense license;

	/* Collection of Apex connected to ROS. Apex are added/updated through Apex Feed  */
	public ConcurrentHashMap<String, CApex> ApexList = new ConcurrentHashMap<>();



	private void apexFeed(PrintWriter p, JSONObject request, CUser thisUser, HttpServletRequest srrequest) {

		/* Collect and send ROS/Apex data */
		JSONObject json = new JSONObject();
		json.put("timezone", CROSUtils.getZone());

		// check license
		if (license != null) {
			json.put("license", license.toJSON());
		}

		json.put("serverid", this.runningargs.get("serverid"));
		log.debug(json);
		json.put("servername", CCustomerData.ros_2.serverName);
		json.put("permitTgUpdatesId", ROS.apexIdUpdateTgPermit);
		json.put("expectingMassTgSync", ROS.expectingMassTgSync);
		json.put("entitled", hasAdvancedEntitlement());
		log.debug(json);

		/* start ZeroMQ on first connection from Apex */
		if (ROS.ZEROMQ_BROKERS.isEmpty()) {
			ROS.ZEROMQ_BROKERS = "*:54322";
			ROS.APEX_ID = (request.has("apexid")) ? request.getString("apexid") : "No identifier";
			ROS.APEX_ASSET_NAME = (request.has("apexassetname")) ? request.getString("apexassetname") : "No identifier";

			getCustomer(thisUser.getCustomerID()).addSettingSingle("zeromq_brokers", ROS.ZEROMQ_BROKERS, false);
			getCustomer(thisUser.getCustomerID()).addSettingSingle("zeromq_enabled_by_apexid", ROS.APEX_ID, false);
			getCustomer(thisUser.getCustomerID()).addSettingSingle("zeromq_enabled_by_apexassetname", ROS.APEX_ASSET_NAME, false);
			customerData.startZeroMQ();
		}

		if (CCustomerData.ros_2.zeromqEndpoint != null) {
			json.put("zeromqlistener", ROS.ZEROMQ_BROKERS);
			json.put("zeromqexpireduration", ZEROMQExpireDuration);
			json.put("zeromqcachesize", ZEROMQCacheSize);
			json.put("zeromqexpiremessageflows", ZEROMQExpireMessageFlows);
			json.put("zeromqexpiremessageperiod", ZEROMQExpireMessagePeriod);
			json.put("zeromqstorelocation", ZEROMQExpireMessageLocation);
			json.put("zeromqmaxstoresize", ZEROMQExpireMessageDuration);
			json.put("publickey", CCustomerData.ros_2.zeromqEndpoint.rep_key.publicKey);
		}

		log.debug("srrequest.getHeader:" + srrequest.getHeader("user-agent"));
		log.debug(request);

		/* Add or update Apex in ApexList (based on: request from an Apex and request has apexid and apexassetname) */
		if (srrequest.getHeader("user-agent").toLowerCase().contains("apex") && request.has("apexid") && request.has("apexassetname")) {
			String apexId = request.getString("apexid");
			String apexName = request.getString("apexassetname");
			if (!apexId.isEmpty() && !apexName.isEmpty()) {
				if (this.ApexList.containsKey(apexId)) {
					CApex apex = this.ApexList.get(apexId);
					apex.host = srrequest.getRemoteAddr();
					apex.name = apexName;
					apex.updateLastSeen("apexFeed");
				} else {
					this.ApexList.put(apexId, new CApex(apexId, srrequest.getRemoteAddr(), apexName));
					this.ApexList.get(apexId).updateLastSeen("apexFeed");
				}
				/* check if Apex ID has permit to update Threat Group */
				if (ROS.apexIdUpdateTgPermit.isEmpty()) {
					ROS.apexIdUpdateTgPermit = apexId;
					getCustomer(thisUser.getCustomerID()).addSettingSingle("permitTgUpdatesId", apexId, false);
					getCustomer(thisUser.getCustomerID()).addSettingSingle("permitTgUpdatesName", apexName, false);
				} else if (ROS.apexIdUpdateTgPermit.equals(apexId)) { // keep updating asset name if permit granted
					getCustomer(thisUser.getCustomerID()).addSettingSingle("permitTgUpdatesName", apexName, false);
				}
			}
		}

		if ((license != null && license.expired()) || !hasAdvancedEntitlement()) {
			log.warn("apexFeed response to Apex: entitled=" + json.get("entitled")
					+ " serverId=" + json.opt("serverid")
					+ " apexId=" + ROS.APEX_ID);
		} else {
			log.info("apexFeed response to Apex: entitled=" + json.get("entitled")
					+ " serverId=" + json.opt("serverid")
					+ " apexId=" + ROS.APEX_ID);
		}

		p.println(json.toString());
	}/********** apexFeed ***********/



	private void testIP(PrintWriter p, JSONObject request, CUser thisUser) {

		p.print("{");
		p.print("\"request\":" + request);
		p.print(",");
		p.print("\"results\":");

		BigInteger startip = CROSUtils.inet_atob(request.getString("start"));
		BigInteger endip = CROSUtils.inet_atob(request.getString("end"));
		if (startip.compareTo(endip) == 1) {
			startip = CROSUtils.inet_atob(request.getString("end"));
			endip = CROSUtils.inet_atob(request.getString("start"));
		}

		JSONArray jsa = new JSONArray(true);

		// run tests on each device in a separate thread
		ExecutorService executor = Executors.newFixedThreadPool(tcpTestDeviceThreads);
		do {
			executor.submit(new CActiveTestIPCallable(jsa, CROSUtils.inet_btoa(startip), request.getString("ports"), request.getInt("timeout"), tcpTestPortThreads));
			startip = startip.add(BigInteger.ONE);
		} while (startip.compareTo(endip) < 1);
		executor.shutdown();

		try {
			executor.awaitTermination(5, TimeUnit.MINUTES);
		} catch (InterruptedException e) {

		}
		p.print(jsa);
		p.print("}");
	}/******** testIP *************/



	@SuppressWarnings("unchecked")
	private void saveSavedReport(PrintWriter p, JSONObject request, CTimeWindow tw, CUser thisUser) {
		log.debug("saveSavedReport:" + request.toString());

		try {
			String name = request.getString("savedReportName");
			String desc = request.getString("savedReportDescription");
			String savereporttype = "forensics";
			log.debug("saveSavedReport:" + request.toString());
			if (request.has("sourcetype")) {
				if (request.get("sourcetype").getClass().equals(JSONArray.class)) {
					savereporttype = request.getJSONArray("sourcetype").getString(0);
				} else {
					savereporttype = request.getString("sourcetype");
				}
			}
			log.debug("saveSavedReport:" + request.toString());

			request.remove("savedReportName");
			request.remove("savedReportDescription");
			request.remove("savetype");
			request.remove("savereporttype");

			log.debug("saveSavedReport:" + request.toString());
			databaseManager.executePrepared("insert into savedreports (created,userid,name,description,filter,appliedfilter,public,source) values (?,?,?,?,?,?,?,?)", new Object[] { System.currentTimeMillis(), thisUser.name, name, desc, request.toString(), "{}", 1, savereporttype });
			log.debug("saveSavedReport:" + request.toString());
			p.print(new JSONObject().toString());

		} catch (Exception e) {
			log.warn(e, e.fillInStackTrace());
		}
	}/******** saveSavedReport ****/

	private void loadSyslogDataParser() {
		syslogDataParser = new CSyslogDataParser(this);
		Thread t = new Thread(syslogDataParser);
		t.setName("syslogDataParser");
		t.start();

	}

	private void addLLDPEntry(CDevice d, JSONArray jsade, JSONObject request, CUser thisUser, boolean first) {
		d.getLLDPJson(jsade, request);
	}

	//Caters for a get LLDP request from the report tab
	private void processLLDPGet(PrintWriter p, JSONObject request, CUser thisUser){
		boolean first = true;
		p.print("{");
		p.print("\"lldp\":[");
		if (request.has("device")) {
			JSONArray jsa = request.getJSONArray("device");

			for (int i = 0; i < jsa.length(); i++) {//only device requested
				CDevice d = customerData.getDevice(jsa.getString(i));
				if (d != null) {
					if (!first) {
						p.print(",");
					}

					JSONObject deoj = d.toJSONShort();//get a skinny device
					JSONArray jsade = new JSONArray();

					addLLDPEntry(d, jsade, request, thisUser, first);//add its LLDP information
					deoj.put("lldp", jsade); //add the neighbor

					p.print(deoj); 

					first = false;
				}
			}
		} else {//all devices requested
			for (@SuppressWarnings("unchecked")
			Enumeration<CDevice> e = customerData.devices.elements(); e.hasMoreElements();) {
				CDevice d = e.nextElement();
				if (d != null) {
					if (!first) {
						p.print(",");
					}
					JSONObject deoj = d.toJSONShort();//get skinny device
					JSONArray jsade = new JSONArray();
					addLLDPEntry(d, jsade, request, thisUser, first);//add its LLDP information
					deoj.put("lldp", jsade);
					p.print(deoj);
					first = false;
				}
			}
		}
		p.print("]");
		p.print("}");


	}

	//Caters for subnets in ROS shown in report tab
	private void processSubnetsGet(PrintWriter p, JSONObject request, CUser thisUser) {
		boolean first = true;
		p.print("{");
		p.print("\"devices\":[");
		if (request.has("device")) {
			JSONArray jsa = request.getJSONArray("device");
			for (int i = 0; i < jsa.length(); i++) {
				CDevice d = customerData.getDevice(jsa.getString(i));
				if (d != null) {
					if (!first) {
						p.print(",");
					} else {
						first = false;
					}

					JSONObject a = d.toJSONShort();

					JSONArray interfaceips = d.getInterfaceIPsJSON();

					a.put("interfaces", interfaceips);

					p.print(a);

				}
			}
		} else {
			for (@SuppressWarnings("unchecked")
			Enumeration<CDevice> e = customerData.devices.elements(); e.hasMoreElements();) {
				CDevice d = e.nextElement();

				if (d != null && d.hasInterfaceIPS()) {

					if (!first) {
						p.print(",");
					} else {
						first = false;
					}

					JSONObject a = d.toJSONShort();

					JSONArray interfaceips = d.getInterfaceIPsJSON();

					a.put("interfaces", interfaceips);

					p.print(a);
				}
			}
		}

		p.print("]");
		p.print("}");


	}

	public ArrayList<CPCAPRunner> pcapRunners = new ArrayList<>();
	static public JSONArray serverInterfaces;

	public void removePcapRunner(String id) {
		for (Iterator<CPCAPRunner> it = pcapRunners.iterator(); it.hasNext();) {
			CPCAPRunner r = it.next();
			if (r.id.equals(id)) {
				it.remove();
				return;
			}
		}
	}

	public ArrayList<CPCAPRunner> getPcapRunners() {
		return pcapRunners;
	}

	public JSONArray getServerInterfaces() {
		return serverInterfaces;
	}

	private void startLocalPcap(String string) {
		CPCAPRunner p = new CPCAPRunner(string, this, string);
		pcapRunners.add(p);
		Thread t = new Thread(p);
		t.setName("CPCAPRunner:" + string);
		t.start();
		log.debug("startLocalPcap:" + p.id);

	}

	private void cancelRunningQuery(PrintWriter p, JSONObject request, CTimeWindow tw, CUser thisUser) {
		if (request.has("queryid")) {
			if (request.getString("queryid").length() > 10) {
				reports.cancelRunningQuery(request.getString("queryid"), thisUser);
			} else {
				log.warn("Request to cancelRunningQuery but incorrect id supplied" + request.getString("queryid"));
			}
		} else {
			log.warn("Request to cancelRunningQuery but no id supplied");
		}

	}

	private void listavailablearchives(PrintWriter p, JSONObject request, CTimeWindow tw, CUser thisUser) {
		JSONObject ret = new JSONObject();
		if (!archiveLocation.isEmpty()) {
			ret.put("available", CROSUtils.getFileListing(archiveLocation).get(0));
			ret.put("used", getUsedArchives());
		} else {
			ret.put("used", getUsedArchives());
			ret.put("available", new JSONArray());
		}

		p.print(ret.toString());

	}

	public void removeIntegration(CUser thisUser, Hashtable params) {
		if (params.containsKey("integrationId")) {
			databaseManager.executePrepared("delete from  integrations where id=?", new Object[] { CROSUtils.getParamValueInt(params, "integrationId", -1) });
			integrations.remove(CROSUtils.getParamValueInt(params, "integrationId", -1));
		}
	}

	public void addIntegration(CUser thisUser, Hashtable params) {

		if ((params.containsKey("integrationName")) && (params.containsKey("integrationType")) && (params.containsKey("integrationAction")) && (params.containsKey("integrationInputfields"))) {
			String inputFields = CROSUtils.getParamValue(params, "integrationInputfields", "");
			if (inputFields.isEmpty()) {
				inputFields = "{}";
			}
			if (CROSUtils.getParamValue(params, "integrationAction", "").equals("Event Script")) {
				if (customerData.eventRunnerManager.scripts.containsKey(CROSUtils.getParamValueInt(params, "scriptid", 1))) {
					if (params.containsKey("integrationId")) {

						if (databaseManager.getLongFromDB("select count(*)::bigint from integrations where id=?", new Object[] { CROSUtils.getParamValueInt(params, "integrationId", -1) }, 0) == 0) {
							databaseManager.executePrepared("insert into integrations (id,name,type,target,torun,inputfields) values (?,?,?,?,?,?)", new Object[] { CROSUtils.getParamValueInt(params, "integrationId", -1), CROSUtils.getParamValue(params, "integrationName", ""), CROSUtils.getParamValue(params, "integrationType", ""), CROSUtils.getParamValue(params, "integrationAction", ""), CROSUtils.getParamValue(params, "scriptid", ""), inputFields });
						} else {
							databaseManager.executePrepared("UPDATE integrations SET name=?,type=?,target=?,torun=?,inputfields=? where id=?", new Object[] { CROSUtils.getParamValue(params, "integrationName", ""), CROSUtils.getParamValue(params, "integrationType", ""), CROSUtils.getParamValue(params, "integrationAction", ""), CROSUtils.getParamValue(params, "scriptid", ""), inputFields, CROSUtils.getParamValueInt(params, "integrationId", -1) });

						}

					} else {
						databaseManager.executePrepared("insert into integrations (name,type,target,torun,inputfields) values (?,?,?,?,?)", new Object[] { CROSUtils.getParamValue(params, "integrationName", ""), CROSUtils.getParamValue(params, "integrationType", ""), CROSUtils.getParamValue(params, "integrationAction", ""), CROSUtils.getParamValue(params, "scriptid", ""), inputFields });
					}

					loadIntegrations();

				}
			} else if (CROSUtils.getParamValue(params, "integrationAction", "").equals("Web Page")) {
				if (params.containsKey("integrationURL")) {

					if (params.containsKey("integrationId")) {

						if (databaseManager.getLongFromDB("select count(*)::bigint from integrations where id=?", new Object[] { CROSUtils.getParamValueInt(params, "integrationId", -1) }, 0) == 0) {
							databaseManager.executePrepared("insert into integrations (id,name,type,target,torun,inputfields) values (?,?,?,?,?,?)", new Object[] { CROSUtils.getParamValueInt(params, "integrationId", -1), CROSUtils.getParamValue(params, "integrationName", ""), CROSUtils.getParamValue(params, "integrationType", ""), CROSUtils.getParamValue(params, "integrationAction", ""), CROSUtils.getParamValue(params, "integrationURL", ""), inputFields });
						} else {
							databaseManager.executePrepared("UPDATE integrations SET name=?,type=?,target=?,torun=?,inputfields=? where id=?", new Object[] { CROSUtils.getParamValue(params, "integrationName", ""), CROSUtils.getParamValue(params, "integrationType", ""), CROSUtils.getParamValue(params, "integrationAction", ""), CROSUtils.getParamValue(params, "integrationURL", ""), inputFields, CROSUtils.getParamValueInt(params, "integrationId", -1) });

						}

					} else {
						databaseManager.executePrepared("insert into integrations (name,type,target,torun,inputfields) values (?,?,?,?,?)", new Object[] { CROSUtils.getParamValue(params, "integrationName", ""), CROSUtils.getParamValue(params, "integrationType", ""), CROSUtils.getParamValue(params, "integrationAction", ""), CROSUtils.getParamValue(params, "integrationURL", ""), inputFields });
					}

					loadIntegrations();
				} else {
					log.warn("Insufficient fields");
				}
			} else {
				log.warn("Insufficient fields");
			}
		} else {
			log.warn("Insufficient fields");
		}

	}

	public ConcurrentHashMap<Integer, CIntegration> getIntegrations() {
		return integrations;
	}

	public void loadIntegrations() {
		Vector<Object[]> v = databaseManager.getVectorFromDBKW2("select id ,name ,type ,target ,torun ,inputfields from integrations ;");
		for (Object[] o : v) {
			addIntegration(((Number) o[0]).intValue(), (String) o[1], (String) o[2], (String) o[3], (String) o[4], (String) o[5], true);
		}

	}

	public String processEventRunner(CUser user, Hashtable params) {
		log.debug("processEventRunner" + user + " " + params);
		return customerData.eventRunnerManager.processEventRunnerFromUI(user, params);
	}

	private void addIntegration(int id, String name, String type, String target, String torun, String inputfields, boolean loading) {
		if (!integrations.containsKey(id)) {
			CIntegration integration = new CIntegration(id, name, type, target, torun, inputfields);
			integrations.put(id, integration);
		} else {
			CIntegration integration = integrations.get(id);
			integration.update(name, type, target, torun, inputfields);
		}

	}

	public void updateIntegration(CUser thisUser, Hashtable params) {

		if (params.containsKey("integrationId")) {
			if (integrations.containsKey(CROSUtils.getParamValueInt(params, "integrationId", -1))) {
				CIntegration integration = integrations.get(CROSUtils.getParamValueInt(params, "integrationId", -1));
				for (String s : new String[] { "integrationURL", "integrationName", "integrationInputfields" }) {
					if (params.containsKey(s)) {
						if (s.equals("integrationURL")) {
							integration.torun = CROSUtils.getParamValue(params, s, "");
						}
						if (s.equals("integrationName")) {
							integration.name = CROSUtils.getParamValue(params, s, "");
						}
						if (s.equals("integrationInputfields")) {
							integration.inputs = CROSUtils.getParamValue(params, s, "");
							if (integration.inputs.length() == 0) {
								integration.inputs = "{}";
							}
						}
					}
				}
				integration.save(CCustomerData.ros_2.databaseManager);
			}
		}

	}

	private void processInterfaceDetailsResponse(PrintWriter p, JSONObject request, CUser thisUser) {
		JSONObject response = new JSONObject();

		if (thisUser.hasRole("Forensics")) {// user has rights

			if (request.has("device") && customerData.devices.containsKey(CROSUtils.inet_atob(request.getString("device")))) {

				CDevice device = customerData.devices.get(CROSUtils.inet_atob(request.getString("device")));
				response.put("device", device.toJSON());


			}
		}
		log.debug(request);
		p.print(response.toString());
	}

	private void processDeviceResponse(PrintWriter p, JSONObject request, CUser thisUser) {

		JSONObject response = new JSONObject();

		if (thisUser.hasRole("Forensics")) {// user has rights

			if (request.has("device") && customerData.devices.containsKey(CROSUtils.inet_atob(request.getString("device")))) {

				CDevice device = customerData.devices.get(CROSUtils.inet_atob(request.getString("device")));
				if (request.has("ifindex")) {
					if (device.interfaces.containsKey(request.getInt("ifindex"))) {
						response = device.interfaces.get(request.getInt("ifindex")).toJSON(true);
					}
				} else {
					response = device.toJSON();
				}

			}
		}
		log.debug(request);
		p.print(response.toString());
	}

	private void exportStorageSettings(JSONObject response) {
		JSONArray jsa = new JSONArray();
		Vector<Object[]> v = CCustomerData.ros_2.databaseManager.getVectorFromDBKW2("select key,value from serverparams");
		for (Object[] o : v) {
			String key = (String) o[0];
			String value = (String) o[1];
			if (!STORAGE_KEYS_NOEXPORT.contains(key)) {
				// export only settings that differ from their defaults
				if (defaultStorageArgs.containsKey(key) && (value.trim().compareTo(defaultStorageArgs.get(key)) != 0)) {
					jsa.put(new JSONObject().put("key", key).put("value", value));
				}

			}
		}

		response.put("Storage", jsa);
	}
}
