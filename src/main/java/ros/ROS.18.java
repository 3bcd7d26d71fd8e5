package ros;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ROS {
	private static final Logger log = Logger.getLogger("ROS");

	public static int testIPStart;
	public static int testIPEnd;
	public static int testIPSteps;
	public static int testFlowsStart;
	public static int testFlowsEnd;
	public static int testFlowsSteps;

	public CZeromqEndpoint zeromqEndpoint = null;

	public static String archiveLocation = null;

	public static ConcurrentHashMap<String, CLoadedArchive> loadedArchives;

	public static long testEachDuration = 0;

	static boolean testRunTest;

	public static CCustomerData customerData;

	public CDatabaseManager databaseManager;

	public static CLicense license;

	public long flowsPSHourly = 0;// throughput;
	
	public long flowDevices = 0;// throughput;

	private void startTestMode(String config) {

		String[] d = config.split("\\|");
		testRunTest = true;
		if (d.length == 7) {

			testIPStart = Integer.parseInt(d[0]);
			testIPEnd = Integer.parseInt(d[1]);
			testIPSteps = Integer.parseInt(d[2]);
			testFlowsStart = Integer.parseInt(d[3]);
			testFlowsEnd = Integer.parseInt(d[4]);
			testFlowsSteps = Integer.parseInt(d[5]);
			testEachDuration = Long.parseLong(d[6]);
		} else
			log.warn("TEST_ not enough fields testIPStart|testIPEnd|testIPSteps|testFlowsStart|testFlowsEnd|testFlowsSteps|testEachDuration found:" + d.length + " " + config);
	}

	private void setupArchivingLocation(String value) {
		CROSUtils.createFolders("Archiving", value);
	}

	private JSONObject getUsedArchives() {

		JSONObject jsa = new JSONObject();

		for(Map.Entry<String, CLoadedArchive> e:loadedArchives.entrySet()) {
			CLoadedArchive entry = e.getValue();
			jsa.put(entry.filename, entry.toJSON());
		}

		return jsa;

	}
	
	private void  unloadarchive(PrintWriter writer, JSONObject request, CTimeWindow tw, CUser thisUser) {

		if(request.has("filename")) {
			
			log.debug("Dropping archive:" + request.getString("filename"));
			
			CLoadedArchive la = getLoadedArcive(request.getString("filename"));	
			
			if (la!=null) {
				
				log.debug("Dropped archive:" + request.getString("filename")+ " memoryname:" + la.memoryname);
				la.remove(databaseManager);
				
				writer.print(new JSONObject().put("returnCode","success").put("type","unload").put("filename", request.getString("filename")).put("memoryname", la.memoryname));
				
			}
			else {
				
				log.warn("Not dropping archive:" + request.getString("filename")+ " file not loaded");
				
				writer.print(new JSONObject().put("returnCode","error").put("type","unload").put("reason", "file not loaded").put("filename", request.getString("filename")));
				
			}
			
		}
		else {
			
			log.debug("Dropping archive:" + request.optString("filename"));
			
			writer.print(new JSONObject().put("returnCode","error").put("type","unload").put("reason", "no filename supplied"));
			
		}
		
	}
	
	
	private void  loadarchive(PrintWriter writer, JSONObject request, CTimeWindow tw, CUser thisUser) {

		if(request.has("folder")) {
			if(request.has("filename")) {

				File tempFile = new File(archiveLocation + "/" + request.getString("folder") + "/" + request.getString("filename"));

				if (!isInArchiveLocation(tempFile)) {
					writer.print(new JSONObject().put("returnCode","error").put("type","load").put("reason", "invalid filename"));
					return;
				}

				if(tempFile.exists()) {

					// filename fields separated by '_' carry the table name parts, device and time range
					String[] d = request.getString("filename").split("_");

					for(int i = 0; i < d.length; i ++) {
						log.debug(i + ":" + d[i]);
					}

					CDevice dev = customerData.getDevice(d[1]);
					String tablename = d[3] + "_" + d[4] + "_" + d[5] + "_" + dev.uniquedeviceid + "_" + d[7] + "_" + d[8];

					// table name parts go into SQL unquoted, so only identifier characters are accepted
					if (!d[3].matches("\\w+") || !d[4].matches("\\w+") || !d[5].matches("\\w+")) {
						writer.print(new JSONObject().put("returnCode","error").put("type","load").put("reason", "invalid filename"));
						return;
					}

					log.debug("tablename:" + tablename);

					databaseManager.executePrepared("CREATE " + getUnlogged() + " TABLE " + tablename + "(  CONSTRAINT " + d[3]  + "_" + d[4] + "_" + dev.uniquedeviceid + "_" + d[5] + "_device_check CHECK (device = " + dev.ip + ") ,CONSTRAINT " + d[3]  + "_" + d[4] + "_" + dev.uniquedeviceid + "_" + d[5] + "_" + d[7] + "_" +  d[8] + "_time_check CHECK (firstseen >= " + d[7] + "::bigint AND firstseen < " + (Long.parseLong(d[7]) + Long.parseLong(d[8])) + "::bigint))INHERITS (" + d[3] + "_" + d[4] + "_" + d[5] + ")WITH (  OIDS=FALSE,autovacuum_enabled = false, toast.autovacuum_enabled = false);",null);

					databaseManager.executePrepared("COPY " + tablename + " from '" + (archiveLocation + "/" + request.getString("folder") + "/" + request.getString("filename")).replace("'", "''") + "'  with (format binary);",null);

					CLoadedArchive newla = new CLoadedArchive(d[0], thisUser.email, request.getString("filename"), System.currentTimeMillis(), 0, tablename);

					loadedArchives.put(tablename, newla);

					newla.save(databaseManager);

					log.debug("Loaded archive:" + newla.toJSON());

					writer.print(new JSONObject().put("returnCode","success").put("type","load").put("tablename", tablename).put("filename", request.getString("filename")));

				}
				else {

					writer.print(new JSONObject().put("returnCode","error").put("type","load").put("reason", "no such file"));

					log.warn("request for non existent archive " + archiveLocation + "/" + request.getString("folder") + "/" + request.getString("filename"));

				}

			}
			else {

				writer.print(new JSONObject().put("returnCode","error").put("type","load").put("reason", "no filename supplied"));

			}

		}
		else {

			writer.print(new JSONObject().put("returnCode","error").put("type","load").put("reason", "no folder supplied"));

		}

	}
	
	
	private static boolean isInArchiveLocation(File file) {
		try {
			Path base = new File(archiveLocation + "/").getCanonicalFile().toPath();
			return file.getCanonicalFile().toPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private CLoadedArchive getLoadedArcive(String filename) {
		
		for(Map.Entry<String, CLoadedArchive> e:loadedArchives.entrySet()) {
			CLoadedArchive entry = e.getValue();
			if (entry.filename.equals(filename))
				return entry;
		}
		
		return null;
		
	}



	private void getUserThemeLDAP(CUser thisUser) {

		log.debug("thisUser " + thisUser.email + " " + thisUser.settings.toString());

		JSONObject jso = new JSONObject(databaseManager.getStringFromDB("select settings from userldapsettings where email=?", new Object[] { thisUser.email }, "{}"));

		log.debug("thisUser " + jso.toString());

		if(jso.has("theme"))
			thisUser.settings.put("theme",jso.getString("theme"));
		if(jso.has("dashboard"))
			thisUser.settings.put("dashboard",jso.getString("dashboard"));

		log.debug("thisUser " + thisUser.settings.toString());

	}
	public boolean licenseExceeded = true;
	
	volatile boolean dataShutdownDone = false;

	public boolean isLicenseExceeded() {
		return licenseExceeded;
	}
	
	public boolean licenseExpiring() {
		return licenseExceeded;
	}
	
	public static boolean licenseExpired() {
		return license!=null && license.expired();
	}

	private void checkLicense() {
		if (license.expired()) {
			if (!dataShutdownDone) {
				dataShutdownDone = true;
				disconnectApexForExpiredLicense();
				new Thread(() -> shutdown2(0), "LicenseExpiry-Shutdown").start();
			}
			return;
		}
		log.debug("checkLicense:" + licenseExceeded + " " + license.flowdevices + " " + (flowDevices > license.flowdevices));
		if (license.flows>0 && license.flows < flowsPSHourly) {

			log.debug("checkLicense:" + licenseExceeded + " " + license.flows + " " + (license.flows < flowsPSHourly));
			licenseMessage = "Flow Count:" + flowsPSHourly + " > License Allowed:" + license.flows;

			// at most one license mail every four hours
			if (!licenseExceeded && CROSUtils.now() - lastLicenseIssueMail > 1000 * 60 * 60 * 4) {
				customerData.addmail("License Issue On ValleTia", licenseMessage);

				lastLicenseIssueMail = CROSUtils.now();
			}
			log.debug("License exceeded " + licenseMessage);
			licenseExceeded = true;
		} else {
			licenseMessage = "";
			licenseExceeded = false;
			log.debug("checkLicense:"+ licenseExceeded);
		}
		log.debug("checkLicense:"+ licenseExceeded);
	}
	
	void disconnectApexForExpiredLicense() {
		if (zeromqEndpoint != null) {
			log.warn("License expired — disconnecting Apex ZMQ endpoint");
			zeromqEndpoint.stop();
			zeromqEndpoint = null;
		}
	}

	long lastLicenseIssueMail = 0;

	public String licenseMessage = "";

}
