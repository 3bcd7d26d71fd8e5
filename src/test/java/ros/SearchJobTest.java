package ros;

// Search over the flows a receiver port (from savePortNew) takes in, reverse DNS through CDNSCache
// against a local dnsmasq (Debian package dnsmasq-base, started here on 127.0.0.1), GeoIP override ranges.

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

public class SearchJobTest {
	static CTestServer admin;
	static Process dnsmasq;

	@BeforeClass
	public static void start() throws Exception {
		int dns;
		// Binding port 0 lets the system pick a free UDP port; the socket is closed again so
		// dnsmasq can bind that port.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			dns = s.getLocalPort();
		}
		try {
			// no-resolv and no-hosts limit the answers to the one host record; no-daemon keeps it
			// a child process that stop can destroy.
			dnsmasq = new ProcessBuilder("dnsmasq", "--no-daemon", "--port=" + dns, "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv",
					"--no-hosts", "--pid-file=", "--host-record=web.example.test,10.1.0.9").redirectErrorStream(true).start();
		} catch (java.io.IOException e) {
			// assumeNoException marks the tests as skipped when the executable cannot be started.
			Assume.assumeNoException("no dnsmasq (Debian package dnsmasq-base)", e);
		}
		// dnsjava's resolvers ask the servers this property names
		System.setProperty("dns.server", "127.0.0.1:" + dns);
		CTestServer.start("searchjob");
		admin = CTestServer.admin();
		int port = CTestServer.freePort();
		admin.web("/", "action", "savePortNew", "port", "" + port, "porttype", NetflowJobTest.TYPE, "sourcemask", "10.40.0.1/255.255.255.255");
		byte[] b = NetflowJobTest.v5(5, 30, 48);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
		}
		long end = System.currentTimeMillis() + 30000;
		// Waits at most 30 seconds for 31 rows; on timeout it goes on, and the search assertions
		// then fail.
		while (count("select count(*) from searchips") < 31 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		// one range with its country, a comment and a line of the wrong shape (skipped)
		admin.web("/", "action", "Add GEO To IPs", "geoipoverride", "10.1.0.0/24,gb,London,51.5,-0.12\n# lab\n10.2.0.0/24,xx");
	}

	@AfterClass
	public static void stop() {
		// dnsmasq stays null when its start failed, so there is nothing to destroy.
		if (dnsmasq != null) {
			dnsmasq.destroy();
		}
	}

	static long count(String sql) throws Exception {
		// Reads the first column of the first row, so it is meant for single-value queries such as
		// count(*).
		try (Connection c = CTestServer.connect(CTestServer.db); ResultSet r = c.createStatement().executeQuery(sql)) {
			r.next();
			return r.getLong(1);
		}
	}

	static String rest(Object... kv) throws Exception {
		JSONObject q = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			q.put((String) kv[i], kv[i + 1]);
		}
		return admin.web("/rest/", "jsonRequest", q.toString()).trim();
	}

	/**
	 * Returns the first element whose type matches; fail throws, so the return null is never
	 * reached.
	 */
	static JSONObject first(JSONArray a, String type) {
		for (Object o : a) {
			if (((JSONObject) o).getString("type").equals(type)) {
				return (JSONObject) o;
			}
		}
		fail("no " + type + " in " + a);
		return null;
	}

	@Test
	public void reverseDNSWithGeoIP() throws Exception {
		JSONObject e = new JSONObject(rest("type", "dns", "ip", "10.1.0.9"));
		// The name keeps the trailing dot of the full name dnsmasq returns.
		assertEquals("web.example.test.", e.getString("hostname"));
		assertTrue(e.toString(), e.getJSONObject("geoip").toString().contains("GB"));
		// an address the server does not know keeps its address as its name
		assertEquals("10.1.0.77", new JSONObject(rest("type", "dns", "ip", "10.1.0.77")).getString("hostname"));
	}

	@Test
	public void geoIPOverrideKeptAtRestart() throws Exception {
		// restarted gives a session on a second, restarted server, so the override must come from
		// what was stored, not from memory.
		JSONArray r = new JSONArray(CTestServer.restarted().web("/rest/", "jsonRequest", new JSONObject().put("type", "search").put("searchValue", "10.1.0.9").toString()).trim());
		// Destroyed before the assertion, so a failing check does not leave that server running.
		CTestServer.again.destroy();
		assertTrue(r.toString(), first(r, "ip").getJSONObject("geoip").toString().contains("London"));
	}

	@Test
	public void searchFindsAddressesDevicesAndSeenIPs() throws Exception {
		JSONArray r = new JSONArray(rest("type", "search", "searchValue", "10.1.0.9"));
		assertTrue(first(r, "ip").toString(), first(r, "ip").getJSONObject("geoip").toString().contains("London"));
		JSONObject seen = first(r, "seenip");
		assertEquals("10.40.0.1", seen.getJSONObject("device").getString("ip"));
		// The ifindex comes from the flow packet sent in start.
		assertEquals(2, seen.getJSONObject("interface").getInt("ifindex"));
		assertEquals("10.40.0.1", first(new JSONArray(rest("type", "search", "searchValue", "10.40.0.1")), "device").getJSONObject("device").getString("ip"));
		// An address that was never seen in a flow has no seenip entry.
		assertFalse(rest("type", "search", "searchValue", "10.99.0.1").contains("seenip"));
		// a name is looked up forward through the same DNS server
		assertEquals("10.1.0.9", first(new JSONArray(rest("type", "search", "searchValue", "web.example.test")), "dns").getString("ip"));

		JSONArray ips = new JSONArray(rest("type", "searchips", "device", new JSONArray().put("10.40.0.1"), "ip", new JSONArray().put("10.1.0.9")));
		// the cluster search takes the subnets and addresses of a filter
		for (String filter : new String[] { "dstadd=10.1.0.0/24", "dstadd=10.1.0.9" }) {
			JSONObject c = first(new JSONArray(rest("type", "searchCluster", "directfilter", filter)), "seenip");
			assertEquals("10.1.0.9", c.getString("ip"));
			assertEquals("10.40.0.1", c.getJSONObject("device").getString("ip"));
		}
		// An empty filter is refused with errors noFilterSpecified.
		assertEquals("noFilterSpecified", new JSONObject(rest("type", "searchCluster", "directfilter", "")).getString("errors"));
		// The first row of the searchips result holds the address, the device and the ifindex in
		// that order.
		JSONArray row = ips.getJSONObject(0).getJSONObject("dbresults").getJSONArray("dataArray").getJSONArray(0).getJSONArray(0);
		assertEquals("10.1.0.9", row.getString(0));
		assertEquals("10.40.0.1", row.getString(1));
		assertEquals(2, row.getInt(2));
	}
}
