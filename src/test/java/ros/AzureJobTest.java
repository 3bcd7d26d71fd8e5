/*
 * Runs Azurite and a local HTTPS process that answers Azure AD and resource-manager calls, seeds
 * two flow-log containers, then drives the server's Azure integration through the admin web and
 * REST interfaces. It checks that only flow tuples appended after the first poll become histogram
 * counts and flows of the VM's device. start() must run first: it makes a certificate that this
 * JVM trusts, starts both processes, waits for their ports, seeds the blobs and only then starts
 * the server with the endpoints. blob(), nsgRecord() and vnetRecord() build the hourly logs, and
 * nextMinute() and poll() time each write so that it lands in the minute the account reads next.
 */
package ros;

// An Azure account's NSG and VNET flow logs become flows of per-MAC devices. Azure Blob is Azurite
// (npm), reached through the azureblobendpoint running arg; Azure AD and the resource manager are the plain
// stand-in stubs/azure/AzureStandIn.java (HTTPS, so the test JVM trusts its self-made certificate).

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.specialized.BlockBlobClient;
import com.azure.storage.common.StorageSharedKeyCredential;

public class AzureJobTest {
	/**
	 * Used upper-cased in the folder prefixes and histogram keys, and as written in the VNET
	 * record's target resource id.
	 */
	static final String SUB = "0b1c2d3e-0000-4000-8000-00000000abcd";
	static final String TENANT = "72f988bf-0000-4000-8000-000000000001";
	static final String CLIENT = "11111111-2222-3333-4444-555555555555";
	static final String SECRET = "rostestsecret";
	/**
	 * The same key is given to Azurite as the flowstore account's key and to the server as
	 * azureblobkey, so both sides sign and check requests alike.
	 */
	static final String KEY = Base64.getEncoder().encodeToString("rostestblobkey-rostestblobkey-01".getBytes(StandardCharsets.UTF_8));
	static final String NSG = "insights-logs-networksecuritygroupflowevent";
	static final String VNET = "insights-logs-flowlogflowevent";
	/**
	 * Ends in '/'; nsgRecord strips its 12-character "resourceId=/" head and this trailing slash
	 * to rebuild the record's resourceId.
	 */
	static final String NSGDIR = "resourceId=/SUBSCRIPTIONS/" + SUB.toUpperCase() + "/RESOURCEGROUPS/RG1/PROVIDERS/MICROSOFT.NETWORK/NETWORKSECURITYGROUPS/WEB1-NSG/";
	static final String VNETDIR = "flowLogResourceID=/" + SUB.toUpperCase() + "_NETWORKWATCHERRG/NETWORKWATCHER_EASTUS_VNET1-FLOWLOG/";
	/**
	 * Both processes stay null when the class is skipped before they start; stop() allows for
	 * that.
	 */
	static Process azurite;
	static Process arm;
	static BlobServiceClient blobs;
	static CTestServer admin;

	static void run(String... cmd) throws Exception {
		// The joined command line is the failure message, so a failing keytool call shows what was
		// run.
		assertEquals(String.join(" ", cmd), 0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	static void waitPort(int port) throws Exception {
		// Up to 100 tries 200 ms apart, about 20 seconds, before the class fails.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		fail("nothing listens on " + port);
	}

	@BeforeClass
	public static void start() throws Exception {
		// An Assume in @BeforeClass skips the whole class, not one test, when azurite-blob isn't
		// on the PATH.
		Assume.assumeTrue("azurite-blob (npm) missing", new ProcessBuilder("sh", "-c", "command -v azurite-blob").start().waitFor() == 0);
		Path dir = Files.createTempDirectory("azure");
		// a certificate for 127.0.0.1 that the stand-in serves and this JVM (the program's SDK clients) trusts
		String ks = dir + "/standin.p12", ts = dir + "/trust.p12";
		run("keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keystore", ks, "-storetype", "PKCS12", "-storepass", "changeit",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2");
		// The certificate is exported and imported into a separate trust store: the
		// resource-manager process gets the key store with the private key, and this JVM gets only
		// the trust store.
		run("keytool", "-exportcert", "-alias", "standin", "-keystore", ks, "-storepass", "changeit", "-file", dir + "/standin.cer");
		run("keytool", "-importcert", "-noprompt", "-alias", "standin", "-file", dir + "/standin.cer", "-keystore", ts, "-storetype", "PKCS12", "-storepass", "changeit");
		// Set before the server starts so that the SDK clients it builds later use this trust
		// store, which replaces the JVM's default one.
		System.setProperty("javax.net.ssl.trustStore", ts);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		// the tenant's one service principal, one VM (web1, its NIC's MAC is in both flow logs) and one storage account with both containers
		Path resources = dir.resolve("azure.txt");
		// The VM's MAC 00-0D-3A-1B-2C-3D is the same one that appears as macAddress=000D3A1B2C3D
		// in the blob folders below.
		Files.writeString(resources, "client " + TENANT + " " + CLIENT + " " + SECRET + "\nvm rg1 web1 00-0D-3A-1B-2C-3D 10.0.1.4 vnet1\nstorage rg1 flowstore " + NSG + " " + VNET + "\n");
		int armPort = CTestServer.freePort();
		// Launched as a single-file source program with this JVM's own java binary; its arguments
		// are the port, the resource file, the key store and its password.
		arm = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/azure/AzureStandIn.java", "" + armPort, resources.toString(), ks, "changeit")
				.inheritIO().start();
		int blobPort = CTestServer.freePort();
		ProcessBuilder pb = new ProcessBuilder("azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", "" + blobPort, "--silent",
				"--skipApiVersionCheck", "--inMemoryPersistence").redirectErrorStream(true).redirectOutput(dir.resolve("azurite.log").toFile());
		// Defines the flowstore account with KEY so the shared-key client below and the server can
		// sign requests.
		pb.environment().put("AZURITE_ACCOUNTS", "flowstore:" + KEY);
		azurite = pb.start();
		// Both ports must answer before containers are created or the server is pointed at them.
		waitPort(armPort);
		waitPort(blobPort);
		// The account name is in the URL path, as Azurite expects.
		blobs = new BlobServiceClientBuilder().endpoint("http://127.0.0.1:" + blobPort + "/flowstore").credential(new StorageSharedKeyCredential("flowstore", KEY))
				.buildClient();
		blobs.createBlobContainer(NSG);
		blobs.createBlobContainer(VNET);
		// the flow-log folders the discovery walks (a log of the hour before)
		blob(NSG, NSGDIR + "y=2026/m=01/d=01/h=00/m=00/macAddress=000D3A1B2C3D/PT1H.json", "{\"records\":[", "]}");
		blob(VNET, VNETDIR + "y=2026/m=01/d=01/h=00/m=00/macAddress=000D3A1B2C3D/PT1H.json", "{\"records\":[", "]}");
		CTestServer.start("azure", "azureendpoint=https://127.0.0.1:" + armPort, "azureblobendpoint=http://127.0.0.1:" + blobPort, "azureblobkey=" + KEY);
		admin = CTestServer.admin();
	}

	@AfterClass
	public static void stop() {
		// Only the two helper processes are ended here.
		for (Process p : new Process[]{azurite, arm}) {
			if (p != null) {
				p.destroy();
			}
		}
	}

	/** Commits the blocks (block ids by content, as Azure appends records to an hourly log) as the whole blob. */
	static void blob(String container, String name, String... blocks) {
		BlockBlobClient b = blobs.getBlobContainerClient(container).getBlobClient(name).getBlockBlobClient();
		List<String> ids = new ArrayList<>();
		for (String block : blocks) {
			// Lets callers pass "" to leave a block out, as the new-hour case in azureFlowLogs
			// does with the old record.
			if (block.isEmpty()) {
				continue;
			}
			// The id is derived from the content: %032x always gives 32 hex digits, even for a
			// negative hash, so every id has the same length. The same block content gets the same
			// id in every commit.
			String id = Base64.getEncoder().encodeToString(String.format("%032x", block.hashCode()).getBytes(StandardCharsets.UTF_8));
			byte[] d = block.getBytes(StandardCharsets.UTF_8);
			b.stageBlock(id, new ByteArrayInputStream(d), d.length);
			ids.add(id);
		}
		// Every block is staged again on each call, and the commit with overwrite replaces the
		// blob's whole block list.
		b.commitBlockList(ids, true);
	}

	/**
	 * org.json doesn't keep key order, so "time" is written by hand and joined to the object's
	 * text minus its opening brace. The resourceId is NSGDIR without "resourceId=" and the
	 * trailing slash, and the tuples are passed as strings.
	 */
	static String nsgRecord(String mac, String rule, String... tuples) {
		// as Azure writes them, "time" first
		return "{\"time\":\"" + java.time.Instant.now() + "\"," + new JSONObject().put("macAddress", mac).put("category", "NetworkSecurityGroupFlowEvent")
				.put("resourceId", "/" + NSGDIR.substring(12, NSGDIR.length() - 1)).put("operationName", "NetworkSecurityGroupFlowEvents")
				.put("properties", new JSONObject().put("Version", 2).put("flows", new JSONArray().put(new JSONObject().put("rule", rule)
						.put("flows", new JSONArray().put(new JSONObject().put("mac", mac).put("flowTuples", new JSONArray(tuples)))))))
				.toString().substring(1);
	}

	/**
	 * Built like nsgRecord but with the VNET layout: the tuples sit under
	 * flowRecords.flows[0].flowGroups[0], next to the rule.
	 */
	static String vnetRecord(String mac, String rule, String... tuples) {
		// as Azure writes them, "time" first
		return "{\"time\":\"" + java.time.Instant.now() + "\"," + new JSONObject().put("flowLogVersion", 4).put("macAddress", mac).put("category", "FlowLogFlowEvent")
				.put("targetResourceID", "/subscriptions/" + SUB + "/resourceGroups/rg1/providers/Microsoft.Network/virtualNetworks/vnet1")
				.put("flowRecords", new JSONObject().put("flows", new JSONArray().put(new JSONObject().put("aclID", "acl-1")
						.put("flowGroups", new JSONArray().put(new JSONObject().put("rule", rule).put("flowTuples", new JSONArray(tuples)))))))
				.toString().substring(1);
	}

	/** The minute of flow logs the account reads at the next turn of the minute (it reads them minute by minute, six minutes late). */
	static long nextMinute() {
		// Moves the current time forward one minute and back six, applies getModTime with a
		// one-minute step, then goes one more minute back.
		return CROSUtils.getModTime(System.currentTimeMillis() + 60000 - 360000, 60000) - 60000;
	}

	/** Waits until the minute turns, then has the account poll at once. */
	static void poll(String account) throws Exception {
		// Sleeps to one second past the next whole minute, so the minute has surely turned. For
		// example, at 37.5 s past the minute it sleeps 23.5 s.
		Thread.sleep(60000 - System.currentTimeMillis() % 60000 + 1000);
		admin.web("/integrations/", "action", "Refresh Azure API", "azure_key", account);
		// Gives the triggered read five seconds before the caller checks results.
		Thread.sleep(5000);
	}

	static JSONObject device(String ip) throws Exception {
		JSONArray devices = admin.rest(new JSONObject().put("type", "devices")).getJSONArray("devices");
		for (int d = 0; d < devices.length(); d++) {
			// Matches the ip string exactly; null when no device has it, which the unknown-MAC
			// check relies on.
			if (devices.getJSONObject(d).getString("ip").equals(ip)) {
				return devices.getJSONObject(d);
			}
		}
		return null;
	}

	/** The flow tuples counted in the histograms asked for. */
	static long tuples(JSONObject request) throws Exception {
		JSONArray h = new JSONArray(admin.web("/rest/", "jsonRequest", request.toString()).trim());
		long n = 0;
		for (int i = 0; i < h.length(); i++) {
			JSONArray data = h.getJSONObject(i).getJSONArray("data");
			for (int j = 0; j < data.length(); j++) {
				// Each histogram's data is an array of pairs, and the second element of each pair
				// is the count that is summed.
				n += data.getJSONArray(j).getLong(1);
			}
		}
		return n;
	}

	/** A pre-tested account's VMs and containers are found, the containers switched on, and blocks appended after the first poll become flows. */
	@Test
	public void azureFlowLogs() throws Exception {
		// Sent first with a wrong secret so that the failure path and its message are checked
		// before the real secret.
		JSONObject pre = new JSONObject().put("type", "cloudpretestazure").put("subscriptionid", SUB).put("tenantid", TENANT).put("clientid", CLIENT)
				.put("clientsecret", "wrongsecret").put("description", "lab");
		JSONObject bad = admin.rest(pre);
		assertFalse(bad.toString(), bad.getBoolean("success"));
		assertTrue(bad.toString(), bad.getJSONArray("results").getJSONObject(0).getString("message").contains("Invalid client secret"));
		// Before a successful pre-test the Containers table has only its header row.
		assertTrue(admin.web("/integrations/").contains("<h4>Containers</h4>\n<table border=\"1\"><tr><th>Account</th><th>Storage account</th><th>Container</th><th>Name</th><th>Collect</th><th>Ignore unknown</th></tr>\n</table>"));
		// put changes pre itself, so the same request is sent again with the right secret.
		JSONObject good = admin.rest(pre.put("clientsecret", SECRET));
		assertTrue(good.toString(), good.getBoolean("success"));
		// the page lists both containers, switched off and ignoring unknown MACs
		String page = admin.web("/integrations/");
		// The groups are the account id, the numeric storage account and container ids, and the
		// container name. Only rows still off (false) and ignoring unknown MACs (true) match.
		Matcher m = Pattern.compile("<tr><td>([-0-9a-f]+)</td><td>(-?\\d+)</td><td>(-?\\d+)</td><td>(insights-[a-z-]+)</td><td>false</td><td>true</td></tr>").matcher(page);
		String account = null;
		int found = 0;
		// Every row switches its own container on; account keeps the last match, and both rows
		// belong to the same account.
		for (; m.find(); found++) {
			account = m.group(1);
			admin.web("/integrations/", "action", "change-bucket-log-ingestion-azure", "account", account, "storageaccount", m.group(2), "container", m.group(3),
					"bucketState", "on");
		}
		assertEquals(page, 2, found);
		assertEquals(2, Pattern.compile("<td>insights-[a-z-]+</td><td>true</td><td>true</td>").matcher(admin.web("/integrations/")).results().count());
		// first poll: the hour's logs as they stand are only marked as read
		long minute = nextMinute();
		long t = System.currentTimeMillis() / 1000;
		// NSG tuples start with a time in seconds, while VNET tuples (next line) start with
		// milliseconds, hence t * 1000.
		String nsgOld = nsgRecord("000D3A1B2C3D", "UserRule_DenySsh", t + ",10.0.2.8,10.0.1.4,50000,22,T,I,D,B,,,,"); // a flow, were it read
		String vnetOld = vnetRecord("000D3A1B2C3D", "old", (t * 1000) + ",10.0.1.4,10.9.9.9,40001,443,6,O,B,NX,0,0,0,0");
		// getUTCAzure(minute) supplies the time folders between the prefix and the macAddress
		// folder, as in the seeded paths.
		blob(NSG, NSGDIR + CROSUtils.getUTCAzure(minute) + "/macAddress=000D3A1B2C3D/PT1H.json", "{\"records\":[", nsgOld, "]}");
		blob(VNET, VNETDIR + CROSUtils.getUTCAzure(minute) + "/macAddress=000D3A1B2C3D/PT1H.json", "{\"records\":[", vnetOld, "]}");
		poll(account);
		// two blocks appended to each log after the first poll, a flow's begin and end (in a new hour, a new log of the same flow log)
		boolean sameHour = CROSUtils.getUTCAzure(minute).equals(CROSUtils.getUTCAzure(nextMinute()));
		minute = nextMinute();
		t = System.currentTimeMillis() / 1000;
		// Appended blocks start with "," so that they continue the records array after the earlier
		// block.
		blob(NSG, NSGDIR + CROSUtils.getUTCAzure(minute) + "/macAddress=000D3A1B2C3D/PT1H.json", "{\"records\":[", sameHour ? nsgOld : "",
				"," + nsgRecord("000D3A1B2C3D", "UserRule_AllowWeb", t + ",10.0.1.4,10.0.2.7,49152,443,T,O,A,B,,,,"),
				"," + nsgRecord("000D3A1B2C3D", "UserRule_AllowWeb", (t + 30) + ",10.0.1.4,10.0.2.7,49152,443,T,O,A,E,10,8400,8,4000"), "]}");
		blob(VNET, VNETDIR + CROSUtils.getUTCAzure(minute) + "/macAddress=000D3A1B2C3D/PT1H.json", "{\"records\":[", sameHour ? vnetOld : "",
				"," + vnetRecord("000D3A1B2C3D", "UserRule_AllowDns", (t * 1000) + ",10.0.1.4,10.0.3.3,53000,53,17,O,B,NX,0,0,0,0"),
				"," + vnetRecord("000D3A1B2C3D", "UserRule_AllowDns", (t * 1000 + 20000) + ",10.0.1.4,10.0.3.3,53000,53,17,O,E,NX,2,140,2,300"), "]}");
		// a log of a MAC that no VM of the account has
		blob(VNET, VNETDIR + CROSUtils.getUTCAzure(minute) + "/macAddress=000D3A999999/PT1H.json", "{\"records\":[",
				vnetRecord("000D3A999999", "x", (t * 1000) + ",10.0.1.99,10.0.3.3,53000,53,17,O,E,NX,2,140,2,300"), "]}");
		poll(account);
		// the flow tuples read, per flow log (the reports page's histograms): the two appended to each, not the one there at the first
		// poll, nor the unknown MAC's
		JSONObject hist = new JSONObject().put("type", "histogram").put("fieldtype", "Azure NSG Block Flow Delay").put("key", new JSONArray().put(SUB.toUpperCase() + "_RG1_WEB1-NSG"));
		// Waits up to about 30 s for the counts to arrive before asserting.
		for (int i = 0; i < 30 && tuples(hist) < 2; i++) {
			Thread.sleep(1000);
		}
		// Exactly 2: the record that was there at the first poll isn't counted.
		assertEquals(2, tuples(hist));
		// put changes hist itself, moving it to the VNET histogram, whose key comes from the parts
		// of VNETDIR.
		assertEquals(2, tuples(hist.put("fieldtype", "Azure VNET Block Flow Delay").put("key", new JSONArray().put(SUB.toUpperCase() + "_NETWORKWATCHERRG_NETWORKWATCHER_EASTUS_VNET1-FLOWLOG"))));
		// they are flows of the VM's device, named from the resource manager: the NSG flow and the VNET flow, each two-way so counted twice
		JSONObject web1 = device("10.0.1.4");
		assertEquals("web1 (10.0.1.4)", web1.getString("display"));
		assertTrue(web1.toString(), web1.getJSONArray("attributes").toString().contains("{\"category\":\"VM Type\",\"value\":\"Azure\""));
		// Two flows, each counted in both directions, give 4.
		assertEquals(4, CDeviceManager.getInstance().getDevice(CROSUtils.inet_atob("10.0.1.4"), 5).totalFlows);
		assertNull("the unknown MAC is ignored", device("10.0.1.99"));
	}
}
