package ros;

// Licence and call home, and the cluster. The licence server is the stand-in
// stubs/licenceserver/LicenceServerStandIn.java, which refuses every call; the other cluster server
// is a second instance of this program (ros.ROS in its own process, own database and ports).

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ros.servers.CServerBase;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenceClusterJobTest {
	static Process licenceServer, peer;
	static File calls, peerLog;
	static int licencePort;
	static ROS ros;
	static CTestServer admin;

	@BeforeClass
	public static void setUp() throws Exception {
		licencePort = CTestServer.freePort();
		calls = File.createTempFile("licencecalls", ".log");
		String java = System.getProperty("java.home") + "/bin/java";
		licenceServer = new ProcessBuilder(java, "stubs/licenceserver/LicenceServerStandIn.java", "" + licencePort, calls.getPath()).inheritIO().start();
		ros = CTestServer.start("licencecluster", "homeworldserver=http://127.0.0.1:" + licencePort);
		admin = CTestServer.admin();
	}

	@AfterClass
	public static void tearDown() {
		for (Process p : new Process[]{licenceServer, peer}) {
			if (p != null) {
				p.destroy();
			}
		}
	}

	static String waitFor(File f, String text, int seconds) throws Exception {
		String s = "";
		for (int i = 0; i < seconds * 2 && !s.contains(text); i++) {
			Thread.sleep(500);
			s = Files.readString(f.toPath());
		}
		assertTrue(f + " lacks " + text + ": " + s, s.contains(text));
		return s;
	}

	@Test
	public void a_clusterServerAcceptsOneTimeCodes() throws Exception {
		// the second server: its own database, ports and first admin
		String db = "rostest_clusterpeer";
		try (Connection c = CTestServer.connect("postgres"); Statement st = c.createStatement()) {
			st.execute("drop database if exists " + db + " with (force)");
			st.execute("create database " + db);
		}
		int peerPort = CTestServer.freePort();
		peerLog = File.createTempFile("clusterpeer", ".log");
		peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "ros.ROS",
				"connectionURL=" + CTestServer.DB + db, "dbUser=myipfix", "dbPass=myipfix", "httpport=" + peerPort,
				"httpsport=" + CTestServer.freePort(), "keyStorePassword=none", "homeworldserver=http://127.0.0.1:" + licencePort)
				.redirectErrorStream(true).redirectOutput(peerLog).start();
		Matcher m = Pattern.compile("initial password (\\S+)").matcher(waitFor(peerLog, "initial password", 120));
		assertTrue(m.find());
		CTestServer other = new CTestServer();
		other.port = peerPort;
		String page = "";
		for (int i = 0; i < 120 && !page.contains("logout"); i++) {
			Thread.sleep(1000);
			try {
				page = other.web("/", "action", "login", "userName", CTestServer.ADMIN, "userPass", m.group(1));
			} catch (java.io.IOException notYet) {
			}
		}
		String secret = "cluster-secret-for-test";
		other.web("/", "action", "Save Shared Secret", "sharedsecret", secret);

		// this server gets the other one with the same secret
		admin.web("/", "action", "Save Shared Secret", "sharedsecret", "");
		admin.web("/", "action", "Add New Cluster Server", "serverurl", "http://127.0.0.1:" + peerPort + "/", "myip", "127.0.0.1",
				"adminuser", CTestServer.ADMIN, "standarduser", CTestServer.ADMIN, "sharedsecret", secret, "servername", "peer");
		admin.web("/", "action", "Add New Cluster Server", "serverurl", "http://127.0.0.1:1");
		JSONObject server = admin.rest(new JSONObject().put("type", "pitcherserverlist")).getJSONArray("servers").getJSONObject(0);
		assertEquals(1, ros.clusterManager.remoteservers.size());
		assertEquals("http://127.0.0.1:" + peerPort, server.getString("serverurl"));

		// the browser asks the other server with the one-time code; a wrong code is refused
		CTestServer browser = new CTestServer();
		browser.port = peerPort;
		String ok = browser.web("/rest/", "otpUser", server.getString("otpUser"), "otp", server.getString("otp"),
				"jsonRequest", new JSONObject().put("type", "testadminuser").toString());
		assertEquals(ok, "success", new JSONObject(ok.trim()).getString("returnCode"));
		CTestServer stranger = new CTestServer();
		stranger.port = peerPort;
		String refused = stranger.web("/rest/", "otpUser", CTestServer.ADMIN, "otp", server.getString("otp").replace('a', 'b') + "0",
				"jsonRequest", new JSONObject().put("type", "testadminuser").toString());
		assertFalse(refused, refused.contains("success"));

		admin.web("/", "action", "Remove Cluster Server", "serverid", "" + server.getInt("id"));
		assertEquals(0, admin.rest(new JSONObject().put("type", "pitcherserverlist")).getJSONArray("servers").length());
	}

	@Test
	public void b_licenceCallHomeRefusedAndExpiryEnforced() throws Exception {
		// the call home at start reached the licence server, which refused; the server runs unlicensed
		waitFor(calls, "/homeworldsubmit.cgi jsonRequest={", 60);
		assertTrue(calls.toString(), Files.readString(calls.toPath()).contains("serverInformation"));
		assertEquals(0, ROS.license.callHomeSuccess);
		assertFalse(admin.rest(new JSONObject().put("type", "licenseinfo")).getJSONObject("license").getBoolean("expired"));

		// the proxy test goes through the HTTP proxy that the settings name (here the stand-in itself)
		admin.web("/", "action", "Save Proxy Settings", "proxyServer", "127.0.0.1", "proxyPort", "" + licencePort, "proxyUser", "", "proxyPassword", "");
		admin.web("/", "action", "Test Proxy Settings");
		waitFor(calls, "http://127.0.0.1:" + licencePort + "/homeworldsubmit.cgi", 10);
		assertEquals(0, ROS.license.callHomeSuccess);

		// a licence entered in the UI is kept; it cannot be read here, so it grants nothing: no limit,
		// no entitlement, and a Syslog receiver added afterwards still stops itself
		admin.web("/", "action", "Add License", "newLicense", "entered-licence-text");
		assertEquals("entered-licence-text", ros.databaseManager.getStringFromDB("select value from serverparams where key='license'", ""));
		assertFalse(ros.hasAdvancedEntitlement());
		String settings = admin.web("/settings/");
		assertTrue(settings, settings.contains("Type: Advanced RTU License Disabled &mdash; expires: Never &mdash; devices: 0 &mdash; flows: 0"));
		int syslog = CTestServer.freePort();
		admin.web("/", "action", "savePortNew", "porttype", "Syslog", "port", "" + syslog);
		CServerBase syslogReceiver = ros.servers.get(syslog + " Syslog");
		for (int i = 0; i < 20 && syslogReceiver.keepRunning; i++) {
			Thread.sleep(250);
		}
		assertFalse(syslogReceiver.keepRunning);

		// expiry (set here, never through a licence): the UI shows the licence page, a licence that
		// does not lift it changes nothing, the collectors stop and the process stays up
		int port = admin.netflowReceiver();
		CServerBase receiver = ros.servers.get(port + " Netflow");
		assertTrue(receiver.keepRunning);
		// a flow limit (set here) below the rate seen: the licence is exceeded, with its message
		ROS.license.flows = 1;
		try (DatagramSocket s = new DatagramSocket()) {
			ByteBuffer b = ByteBuffer.allocate(24 + 30 * 48);
			b.putShort((short) 5).putShort((short) 30).putInt(1000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0).putInt(0).putInt(0);
			for (int i = 0; i < 30; i++) {
				b.put(new byte[]{10, 0, 0, 5}).put(new byte[]{10, 0, 0, (byte) (6 + i)}).putInt(0).putShort((short) 1).putShort((short) 2)
						.putInt(1).putInt(100).putInt(900).putInt(1000).putShort((short) 40000).putShort((short) 80).putInt(0x00180600).putInt(0).putInt(0);
			}
			for (int i = 0; i < 10; i++) {
				s.send(new DatagramPacket(b.array(), b.capacity(), InetAddress.getByName("127.0.0.1"), port));
			}
		}
		Thread.sleep(2000);
		ros.doStats(System.currentTimeMillis());
		assertTrue(ros.licenseMessage, ros.isLicenseExceeded() && ros.licenseMessage.endsWith("License Allowed:1"));
		ROS.license.expires = System.currentTimeMillis() - 1000;
		assertTrue(ROS.licenseExpired());
		String page = admin.web("/", "action", "applyLicense", "newLicense", "another-licence-text");
		assertTrue(page, page.contains("newLicense"));
		assertTrue(ROS.license.expired());
		ros.doStats(System.currentTimeMillis());
		for (int i = 0; i < 20 && receiver.keepRunning; i++) {
			Thread.sleep(250);
		}
		assertFalse(receiver.keepRunning);
		assertTrue(CTestServer.admin().web("/").contains("newLicense"));
	}
}
