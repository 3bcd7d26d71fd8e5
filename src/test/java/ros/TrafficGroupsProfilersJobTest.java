/*
 * Starts a test server with a NetFlow receiver, creates traffic groups over REST and profilers
 * through form actions, then sends one NetFlow v5 datagram and polls REST summaries until the
 * expected counts appear. Static helpers build the datagram, find a profiler or group by name,
 * read a flow object id straight from the database and fetch saved profiler rows; netflow5 is also
 * used by ThreatListsJobTest. The single test depends on order: groups and profilers must exist
 * before flows are sent, and the per-minute counters are read only after their minute closes.
 */
package ros;

// Traffic groups and profilers set up over REST and the UI, fed NetFlow v5 over UDP.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class TrafficGroupsProfilersJobTest {
	static CTestServer web;
	static int nfPort;

	@BeforeClass
	public static void start() throws Exception {
		CTestServer.start("trafficgroups");
		web = CTestServer.admin();
		nfPort = web.netflowReceiver();
	}

	/** One NetFlow v5 datagram with a record per flow {src, dst, srcport, dstport, proto, flags}. */
	static void netflow5(int port, Object[]... flows) throws Exception {
		// A 24-byte header plus 48 bytes per record; three flows take 24 + 144 = 168 bytes.
		ByteBuffer b = ByteBuffer.allocate(24 + 48 * flows.length);
		// Version 5, the record count, a system uptime of 100000 ms and the current Unix seconds,
		// then zeroed nanoseconds, sequence and engine/sampling bytes.
		b.putShort((short) 5).putShort((short) flows.length).putInt(100000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0)
				.putInt(0).putInt(0);
		for (Object[] f : flows) {
			// Source and destination as their four raw bytes, then a zero next hop.
			b.put(InetAddress.getByName((String) f[0]).getAddress()).put(InetAddress.getByName((String) f[1]).getAddress()).putInt(0);
			// Interfaces 1 and 2, 10 packets, 1000 bytes, and first/last uptimes of 99000 and
			// 99500 ms, just before the header's uptime.
			b.putShort((short) 1).putShort((short) 2).putInt(10).putInt(1000).putInt(99000).putInt(99500);
			// Ports, a pad byte, then TCP flags from f[5] before the protocol from f[4], as the v5
			// record orders them, then a zero type of service.
			b.putShort((short) (int) f[2]).putShort((short) (int) f[3]).put((byte) 0).put((byte) (int) f[5]).put((byte) (int) f[4]).put((byte) 0);
			// Zero AS numbers, zero masks and the trailing padding complete the 48 bytes.
			b.putShort((short) 0).putShort((short) 0).put((byte) 0).put((byte) 0).putShort((short) 0);
		}
		try (DatagramSocket s = new DatagramSocket()) {
			// Only the bytes written so far, up to position, go to the loopback receiver.
			s.send(new DatagramPacket(b.array(), b.position(), InetAddress.getLoopbackAddress(), port));
		}
	}

	static JSONObject profiler(String name) throws Exception {
		JSONObject all = new JSONArray(web.web("/rest/", "jsonRequest", new JSONObject().put("type", "profilesummary").put("resultType", "none")
				.toString()).trim()).getJSONObject(0).getJSONObject("profilers");
		for (String k : all.keySet()) {
			// Matches by name prefix, which is how the wizard's profiler is looked up below as
			// host_; returns the first hit in key order, or null if none.
			if (all.getJSONObject(k).getString("name").startsWith(name)) {
				return all.getJSONObject(k);
			}
		}
		return null;
	}

	/** The id of the named top flow object, as the flow objects list shows it. */
	static int flowObject(String name) throws Exception {
		try (Connection c = CTestServer.connect(CTestServer.db); Statement st = c.createStatement();
				ResultSet r = st.executeQuery("select id from flowobjects where type=900 and name='" + name + "'")) {
			// Returns -1 when no flow object has that name.
			return r.next() ? r.getInt(1) : -1;
		}
	}

	/** The minutes with saved counts of one profiler, as the hits-over-time graph asks for them. */
	static JSONArray profilerMinutes(int id) throws Exception {
		return new JSONArray(web.web("/rest/", "jsonRequest", new JSONObject().put("type", "profilesummary").put("resultType", "graph")
				.put("reportName", "profilehitsovertime").put("profilerid", id).toString()).trim()).getJSONObject(0).getJSONObject("dbresults")
				.getJSONArray("dataArray");
	}

	static JSONArray profilerRows(String resultType) throws Exception {
		// Returns only the first element of dataArray, which the test then treats as a list of
		// rows.
		return new JSONArray(web.web("/rest/", "jsonRequest", new JSONObject().put("type", "profilesummary").put("resultType", resultType).toString())
				.trim()).getJSONObject(0).getJSONObject("dbresults").getJSONArray("dataArray").getJSONArray(0);
	}

	static JSONObject group(String name) throws Exception {
		JSONArray tgs = web.rest(new JSONObject().put("type", "trafficgroupconfiguration")).getJSONArray("trafficgroups");
		for (int i = 0; i < tgs.length(); i++) {
			if (tgs.getJSONObject(i).getString("name").equals(name)) {
				return tgs.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void trafficGroupsAndProfilerJudgeFlows() throws Exception {
		// two sites over REST, the second one's entry without an end address (a mistake the code refuses)
		web.web("/rest/", "jsonRequest", new JSONObject().put("type", "addtrafficgroup").put("groups", new JSONArray()
				.put(new JSONObject().put("name", "siteA").put("description", "A").put("startip", "10.1.0.0").put("endip", "10.1.255.255"))
				.put(new JSONObject().put("name", "siteB").put("description", "B").put("subnet", "10.2.0.0/16").put("natted", false))
				.put(new JSONObject().put("name", "broken").put("description", "no end").put("startip", "10.3.0.0"))).toString());
		assertEquals("10.1.255.255", group("siteA").getJSONArray("subnets").getJSONObject(0).getString("endip"));
		assertEquals("10.2.0.0", group("siteB").getJSONArray("subnets").getJSONObject(0).getString("startip"));
		// Null shows the entry with no end address was not stored while the other two were.
		assertEquals(null, group("broken"));

		// flow objects from the UI: web traffic (the entry) and servers in site B (the allowed profile)
		web.web("/", "action", "addProfileObject", "profileObjectName", "web", "profileObjectPortDst", "80,443", "profileObjectProtocol", "6");
		web.web("/", "action", "addProfileObject", "profileObjectName", "siteBservers", "profileObjectAddDst", "10.2.0.0/16");
		web.web("/", "action", "Add Profiler", "profilername", "webOnlyToB", "profilerdescription", "d",
				"profilerentry", "" + flowObject("web"), "profilerallowed", "" + flowObject("siteBservers"), "alertExit", "1");

		// the host wizard: client 10.30.0.1 may use TCP/8443 (application id 6*65536+8443) only
		web.web("/", "action", "wizardProfilerHost", "profilerName", "host", "profilerDescription", "wizard", "clientEntries", "10.30.0.1",
				"appidAllowed", "" + (6 * 65536 + 8443));
		// Waits while the clock is in the last 15 or first 3 seconds of a minute; at 47 s it
		// sleeps past the minute's end and on until 3 s, leaving room for all flows before the
		// minute turns.
		while (System.currentTimeMillis() % 60000 > 45000 || System.currentTimeMillis() % 60000 < 3000) {
			Thread.sleep(500); // all flows in one minute of the site counters
		}
		// A -> B on 80 is allowed, A -> outside on 443 is an exception, A -> B on 22 is not web at all
		netflow5(nfPort, new Object[] { "10.1.0.5", "10.2.0.9", 40000, 80, 6, 0x1b }, new Object[] { "10.1.0.6", "10.9.0.1", 40001, 443, 6, 0x1b },
				new Object[] { "10.1.0.7", "10.2.0.9", 40002, 22, 6, 0x1b }, new Object[] { "10.2.0.9", "10.1.0.5", 80, 40000, 6, 2 },
				new Object[] { "10.30.0.1", "10.40.0.1", 40004, 8443, 6, 0x1b }, new Object[] { "10.30.0.1", "10.40.0.1", 40005, 22, 6, 0x1b });
		JSONObject p = null;
		// Polls up to 20 seconds until the profiler has judged two flows; if time runs out p keeps
		// the last reading and the asserts report it.
		for (long until = System.currentTimeMillis() + 20000; System.currentTimeMillis() < until; Thread.sleep(500)) {
			p = profiler("webOnlyToB");
			if (p != null && p.getLong("hitspersist") + p.getLong("exceptions") >= 2) {
				break;
			}
		}
		assertEquals(1, p.getLong("hitspersist"));
		assertEquals(1, p.getLong("exceptions"));
		assertEquals("10.9.0.1", p.getJSONArray("exceptionflows").getJSONObject(0).getString("dstadd"));
		// The host profiler's one hit is the 8443 flow, and its exception is the one on port 22.
		JSONObject host = profiler("host_");
		assertEquals(1, host.getLong("hitspersist"));
		assertEquals(22, host.getJSONArray("exceptionflows").getJSONObject(0).getInt("dstport"));

		// the minute's counters of each site, once the minute closes
		JSONObject a = null, b = null;
		// Polls up to 90 seconds, enough for the current minute to close, until both groups report
		// hits.
		for (long until = System.currentTimeMillis() + 90000; System.currentTimeMillis() < until; Thread.sleep(1000)) {
			a = group("siteA");
			b = group("siteB");
			if (a.getLong("hits") > 0 && b.getLong("hits") > 0) {
				break;
			}
		}
		// Site A sent three flows, two to B and one outside, and received only B's reply; B
		// received two flows and sent the single SYN-only reply counted in srcsyn.
		assertEquals(3, a.getLong("srcflows"));
		assertEquals(1, a.getLong("dstflows"));
		assertEquals(2, b.getLong("dstflows"));
		assertEquals(1, b.getLong("srcsyn"));

		// the minute's profiler counts, asked for by profiler id
		JSONArray minutes = profilerMinutes(p.getInt("id"));
		// Waits up to 70 seconds for the minute's profiler row to be saved.
		for (long until = System.currentTimeMillis() + 70000; minutes.isEmpty() && System.currentTimeMillis() < until; Thread.sleep(1000)) {
			minutes = profilerMinutes(p.getInt("id"));
		}
		// In each row column 1 is the profiler id and column 2 its hits.
		assertEquals(p.getInt("id"), minutes.getJSONArray(0).getJSONArray(0).getInt(1));
		long hits = 0;
		for (Object m : minutes.getJSONArray(0)) {
			hits += ((JSONArray) m).getLong(2); // a sum, a number (not shown as an address)
		}
		// Summed over the saved minutes, the allowed hits come to 1, matching hitspersist.
		assertEquals(1, hits);
		// An id one past this profiler's returns no rows, so the graph is expected to filter by
		// profiler id.
		assertTrue(profilerMinutes(p.getInt("id") + 1).isEmpty());

		// the saved rows as a table, and the latest minute of each profiler (firstseen, profiler, hits, exceptions, clients)
		JSONArray table = profilerRows("table"), latest = profilerRows("latest");
		// Two profilers exist, so latest holds one row each, ordered by profiler id from highest
		// to lowest.
		assertEquals(latest.toString(), 2, latest.length());
		assertTrue(latest.getJSONArray(0).getInt(1) > latest.getJSONArray(1).getInt(1));
		assertTrue(latest.toString().contains("," + p.getInt("id") + ","));
		for (int i = 0; i < table.length(); i++) {
			// Each table row is paired with the latest row of the same profiler; no saved
			// firstseen may be later than that profiler's latest one.
			JSONArray row = table.getJSONArray(i), last = latest.getJSONArray(row.getInt(1) == latest.getJSONArray(0).getInt(1) ? 0 : 1);
			assertTrue(row.getLong(0) <= last.getLong(0));
		}
	}
}
