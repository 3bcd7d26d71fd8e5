/*
 * Starts a server, adds one UDP NetFlow receiver and sends it three datagrams, so there is exactly
 * one device and some packet statistics before any test runs. The tests then only read: REST
 * answers for health, license and time zone, the statnames and stattypes rows, a histogram, and
 * the JMX bean as a separate JVM sees it.
 */
package ros;

// Health, healthShort, licenseinfo, timezone, the statistics ROS.addStat keeps, the
// histograms and the JMX bean, read while NetFlow v5 comes in from 127.0.0.1 on a receiver port that
// savePortNew added.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class HealthJobTest {
	static ROS ros;
	static CTestServer admin;
	static int flowPort;

	@BeforeClass
	public static void start() throws Exception {
		ros = CTestServer.start("health");
		admin = CTestServer.admin();
		flowPort = CTestServer.freePort();
		admin.web("/receivers/", "action", "savePortNew", "port", "" + flowPort, "porttype", "Netflow");
		// The half second lets the receiver bind first; UDP datagrams that arrive before that are
		// lost.
		Thread.sleep(500);
		// Three datagrams of three flows each; the health test expects at least 3 packets on this
		// port.
		for (int i = 0; i < 3; i++) {
			sendFlows(3);
		}
		long until = System.currentTimeMillis() + 20000;
		// Polls every 200 ms for up to 20 s until a device appears, without failing here if none
		// does.
		while (ros.customerData.devices.isEmpty() && System.currentTimeMillis() < until) {
			Thread.sleep(200);
		}
	}

	/** One NetFlow v5 datagram with n flows that started 2 s ago. */
	static void sendFlows(int n) throws Exception {
		long[][] flows = new long[n][];
		for (int i = 0; i < n; i++) {
			// Sources differ in the last byte and source ports are 40000 + i, all to one
			// destination on port 443 over TCP (protocol 6).
			flows[i] = new long[]{0x0a010100 + i, 0x0a020202, 40000 + i, 443, 6, 1500, 2000};
		}
		CTestServer.sendNetflow5(flowPort, flows);
	}

	static JSONObject rest(String type) throws Exception {
		return admin.rest(new JSONObject().put("type", type));
	}

	/** health and healthShort count the device and the receiver's packets; licenseinfo and timezone name this server. */
	@Test
	public void healthLicenseAndTimezone() throws Exception {
		for (String type : new String[]{"health", "healthShort"}) {
			JSONObject h = rest(type);
			assertEquals(type, 1, h.getInt("devices"));
			// Receivers are keyed by name, so the keys are walked to find the entry for this
			// test's port.
			JSONObject receiver = h.getJSONObject("receiverStats").getJSONObject("receivers").toMap().keySet().stream()
					.map(k -> h.getJSONObject("receiverStats").getJSONObject("receivers").getJSONObject(k))
					.filter(r -> r.getInt("port") == flowPort).findFirst().get();
			assertTrue(receiver.toString(), receiver.getLong("packets") >= 3);
			assertTrue(h.getJSONObject("serverStats").getLong("totalPhysicalMemorySize") > 0);
			assertTrue(h.has("tableStats") && h.has("uptime") && h.has("startTime"));
		}
		JSONObject tz = rest("timezone");
		// The timezone and licenseinfo answers both carry the serverid running argument, and their
		// timezone objects must match.
		String serverId = ros.getRunningArg("serverid", "");
		assertEquals(serverId, tz.getString("serverId"));
		JSONObject lic = rest("licenseinfo");
		assertEquals(serverId, lic.getString("serverId"));
		assertEquals(tz.getJSONObject("timezone").toString(), lic.getJSONObject("timezone").toString());
		assertTrue(lic.getJSONObject("license").has("devicesAllowed"));
		// getServerInfo spells the key serverid in lower case.
		JSONObject info = ros.getServerInfo();
		assertEquals(serverId, info.getString("serverid"));
		assertTrue(info.getLong("upTime") > 0 && info.getLong("memUsed") > 0);
	}

	/** addStat keeps one statnames row per stat and one stattypes row per type: the memory stat and the receiver's packets. */
	@Test
	public void statistics() throws Exception {
		String name = "CServerUDP " + flowPort + " 0";
		// The row's id is the Java hashCode of the stat name, so the name alone decides the id.
		assertEquals(1, ros.databaseManager.getLongFromDB("select count(*)::bigint from statnames where statname=? and id=?", new Object[]{name, name.hashCode()}, 0L));
		assertEquals(1, ros.databaseManager.getLongFromDB("select count(*)::bigint from statnames where statname='Memory'", 0L));
		assertEquals(1, ros.databaseManager.getLongFromDB("select count(*)::bigint from stattypes where stattype='packets'", 0L));
		// a second receiver adds its own name but no second type
		int other = CTestServer.freePort();
		// The count is checked right after the post with no wait, so the name row is written while
		// the port is saved.
		admin.web("/receivers/", "action", "savePortNew", "port", "" + other, "porttype", "Netflow");
		assertEquals(1, ros.databaseManager.getLongFromDB("select count(*)::bigint from statnames where statname=?", new Object[]{"CServerUDP " + other + " 0"}, 0L));
		// packets stays one row even though two receivers report it.
		assertEquals(1, ros.databaseManager.getLongFromDB("select count(*)::bigint from stattypes where stattype='packets'", 0L));
	}

	/** The device's flow delay histogram answers under its field type; an unknown key or a missing fieldtype gives an empty list. */
	@Test
	public void histograms() throws Exception {
		JSONArray h = new JSONArray(admin.web("/rest/", "jsonRequest", new JSONObject().put("type", "histogram").put("fieldtype", "Device Flow Delay")
				.put("key", new JSONArray().put("127.0.0.1").put("10.9.9.9")).toString()).trim());
		assertEquals(h.toString(), 1, h.length());
		assertEquals("127.0.0.1", h.getJSONObject(0).getString("name"));
		assertTrue(h.getJSONObject(0).getJSONArray("data").length() > 0);
		// Without a fieldtype the answer is an empty list, even for a known device.
		String bare = admin.web("/rest/", "jsonRequest", new JSONObject().put("type", "histogram").put("key", new JSONArray().put("127.0.0.1")).toString());
		assertEquals("[]", bare.trim());
	}

	/** Another process attaches to this JVM and reads ros:name=ros.CValletiaStatus over JMX. */
	@Test
	public void jmxBeanFromOutside() throws Exception {
		File src = File.createTempFile("JmxRead", ".java");
		src.deleteOnExit();
		// The child program attaches by pid through the Attach API, starts this JVM's local
		// management agent and prints Devices, Version and Uptime separated by spaces.
		Files.writeString(src.toPath(), "import javax.management.*; import javax.management.remote.*;\n"
				+ "public class JmxRead { public static void main(String[] a) throws Exception {\n"
				+ " com.sun.tools.attach.VirtualMachine vm = com.sun.tools.attach.VirtualMachine.attach(a[0]);\n"
				+ " try (JMXConnector c = JMXConnectorFactory.connect(new JMXServiceURL(vm.startLocalManagementAgent()))) {\n"
				+ "  MBeanServerConnection m = c.getMBeanServerConnection(); ObjectName n = new ObjectName(\"ros:name=ros.CValletiaStatus\");\n"
				+ "  System.out.println(m.getAttribute(n, \"Devices\") + \" \" + m.getAttribute(n, \"Version\") + \" \" + m.getAttribute(n, \"Uptime\"));\n"
				+ " } vm.detach(); } }\n");
		// The java launcher runs the single source file directly, with this process's pid as its
		// argument.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", src.getPath(), "" + ProcessHandle.current().pid())
				.redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so the child cannot block on a full pipe;
		// errors are merged in and serve as the assertion message.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		assertEquals(out, 0, p.waitFor());
		String[] v = out.split(" ");
		// One device from the start-up flows; the version prints as major.minor.
		assertEquals(out, "1", v[0]);
		assertEquals(ros.versionMajor + "." + ros.versionMinor, v[1]);
		assertTrue(out, Long.parseLong(v[2]) > 0);
	}
}
