package ros;

// Reports (built-in table and graph reports, background report threads, saved and SQL reports, the SQL
// console, top-N, CSV) and minute summaries over flows a receiver port (from savePortNew) takes in.

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReportsJobTest {
	static ROS ros;
	static CTestServer admin;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		ros = CTestServer.start("reportsjob");
		admin = CTestServer.admin();
		// summaries are written once a minute is flowGracePeriod old; a server subnet and port make monitored
		// (first-packet-response) servers; a traffic group over the same subnet
		admin.web("/", "action", "Save ZeroMQ Settings", "flowGracePeriod", "60000");
		admin.web("/", "action", "Add Server Subnet", "subnetaddress", "10.1.0.0", "subnetmask", "255.255.255.0");
		admin.web("/", "action", "Add Server Subnet Port", "serversubnetid", "" + count("select id from serversubnets"), "serversubnetport", "80");
		admin.rest(new JSONObject().put("type", "addtrafficgroup").put("groups", new JSONArray().put(new JSONObject().put("name", "servers")
				.put("description", "lab servers").put("subnet", "10.1.0.0/24").put("natted", false))));
		// requests and answers (test b) go into one minute: their starts are 10 s before they arrive
		while (System.currentTimeMillis() % 60000 < 12000 || System.currentTimeMillis() % 60000 > 40000) {
			Thread.sleep(500);
		}
		port = CTestServer.freePort();
		admin.web("/", "action", "savePortNew", "port", "" + port, "porttype", NetflowJobTest.TYPE, "sourcemask", "10.30.0.1/255.255.255.255");
		send(NetflowJobTest.v5(5, 30, 48));
		long end = System.currentTimeMillis() + 30000;
		while (count("select count(*) from netflowrt_0_5") < 30 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals(30, count("select count(*) from netflowrt_0_5"));
	}

	static long count(String sql) throws Exception {
		try (Connection c = CTestServer.connect(CTestServer.db); ResultSet r = c.createStatement().executeQuery(sql)) {
			r.next();
			return r.getLong(1);
		}
	}

	static JSONObject report(String type, String name, Object... kv) throws Exception {
		JSONObject q = new JSONObject().put("type", type).put("reportName", name);
		for (int i = 0; i < kv.length; i += 2) {
			q.put((String) kv[i], kv[i + 1]);
		}
		return admin.rest(q);
	}

	static JSONObject rest(Object... kv) throws Exception {
		JSONObject q = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			q.put((String) kv[i], kv[i + 1]);
		}
		return admin.rest(q);
	}

	static String csv(String query) throws Exception {
		return admin.web("/rest/", "jsonRequest", new JSONObject().put("type", "sqlquery").put("query", query).toString());
	}

	@Test
	public void a_tableGraphAsyncSavedAndSQLReports() throws Exception {
		JSONObject t = rest("type", "Table", "reportName", "Addresses By Source");
		assertEquals(30, t.getInt("totalcount"));
		JSONArray row = t.getJSONArray("data").getJSONArray(0);
		assertTrue(row.toString(), row.getJSONObject(0).getString("display").startsWith("192.168.1."));
		assertEquals(12000, row.getJSONObject(1).getLong("raw"));

		// one minute of 30 flows of 1500 bytes to one address: 45000 * 8 / 60 bits a second
		JSONArray g = rest("type", "Graph", "reportName", "Addresses By Dest").getJSONArray("data");
		assertEquals(1, g.length());
		assertEquals("10.1.0.9", g.getJSONArray(0).getJSONObject(1).getString("display"));
		assertEquals(6000, g.getJSONArray(0).getJSONObject(2).getLong("raw"));

		// a background report thread: the answer is its id, the result lands in the completed queries
		String myid = rest("type", "Table", "reportName", "Address Pairs", "async", true).getString("myid");
		long end = System.currentTimeMillis() + 30000;
		JSONArray done;
		while ((done = rest("type", "queriescomplete", "myid", myid).getJSONArray("results")).length() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals(30, done.getJSONObject(0).getJSONObject("returned").getInt("totalcount"));
		assertEquals(0, rest("type", "queriesoutstanding", "myid", myid).getJSONArray("results").length());

		rest("type", "saveSavedReport", "savedReportName", "pairs", "savedReportDescription", "all pairs", "reportName", "Address Pairs");
		assertEquals("name,source\npairs,forensics\n", csv("select name, source from savedreports"));

		// an SQL report added on the reports page is listed there and runs in the SQL console
		String q = "select dstport, sum(bytes) from netflowrt_0_5 group by dstport";
		admin.web("/reports/", "action", "addSQLReport", "sqlreportname", "bytes by port", "newquery", q);
		assertTrue(admin.web("/reports/").contains("bytes by port"));
		assertEquals("dstport,sum\n80,45000\n", csv(q));
		// the Full-Admin SQL console answers CSV with a heading line
		assertEquals("srcport,bytes\n2000,1500\n2001,1500\n", csv("select srcport, bytes from netflowrt_0_5 order by srcport limit 2"));
		// a graph-only report asked for a table answers an error
		assertEquals("Table not supported in this report", rest("type", "Table", "reportName", "Summary Interface DSCP In Ingress Bytes").getString("errors"));
	}

	static void send(byte[] b) throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
		}
	}

	@Test
	public void b_minuteSummaries() throws Exception {
		// the server answers 29 of the 30 clients 5 ms after their SYN (the first flow only made it a monitored server)
		long minute = System.currentTimeMillis() / 60000;
		send(NetflowJobTest.v5(5, 30, 48, 2000, true));
		// a request and its answer in the next minute close the minute of the first 60 (grace period 60 s)
		while (System.currentTimeMillis() / 60000 == minute) {
			Thread.sleep(500);
		}
		Thread.sleep(11000);
		send(NetflowJobTest.v5(5, 1, 48, 3000, false));
		send(NetflowJobTest.v5(5, 1, 48, 3000, true));
		long end = System.currentTimeMillis() + 30000;
		while ((count("select count(*) from summaryinterfaces") < 2 || count("select count(*) from summaryfpr") < 1) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals("ifindex,bytesin,bytesout,flowsin,flowsout\n1,90000,0,60,0\n2,0,90000,0,60\n",
				csv("select ifindex, bytesin, bytesout, flowsin, flowsout from summaryinterfaces order by ifindex"));
		assertEquals("inif,outif,tos,bytes,flows\n1,2,0,90000,60\n", csv("select inif, outif, tos, bytes, flows from summarydscp"));
		// first-packet response of the monitored server 10.1.0.9:80: 29 answers, each the gap between request and
		// answer start (their datagrams' arrival apart, plus 5 ms)
		String[] fpr = csv("select server, port, flows, min, max, avg from summaryfpr").split("\n")[1].split(",");
		assertEquals("167837705,80,29", fpr[0] + "," + fpr[1] + "," + fpr[2]);
		assertTrue(Long.parseLong(fpr[3]) >= 5 && fpr[3].equals(fpr[4]) && fpr[4].equals(fpr[5]));
		// the traffic group 10.1.0.0/24's minute: the 30 requests to it and the 30 answers from it
		assertEquals("srcflows,dstflows,srcbytes,dstbytes\n30,30,45000,45000\n", csv("select srcflows, dstflows, srcbytes, dstbytes from summarytrafficgroups"));
		// the summary report over the interfaces: 90000 bytes each way
		JSONArray data = rest("type", "Table", "reportName", "Summary Interfaces").getJSONArray("data");
		assertEquals(2, data.length());
		assertEquals(720000, data.getJSONArray(0).getJSONObject(2).getLong("raw"));
		// the same minute by device, both ways; and the 60 flows in on ifindex 1 as flows a second
		assertEquals(1440000, rest("type", "Table", "reportName", "Summary Devices").getJSONArray("data").getJSONArray(0).getJSONObject(1).getLong("raw"));
		JSONArray flows = rest("type", "Graph", "reportName", "Summary Interface In Flows").getJSONArray("data");
		assertEquals(flows.toString(), 1, flows.getJSONArray(0).getJSONObject(3).getLong("raw"));
		// the top-N counters of the closed minute
		JSONArray top = new JSONArray(admin.web("/rest/", "jsonRequest", new JSONObject().put("type", "topn").put("datatype", 12).put("device", "10.30.0.1").toString())).getJSONArray(0);
		assertEquals("10.1.0.9", top.getJSONObject(0).getString("key"));
		assertEquals(45000, top.getJSONObject(0).getLong("bytes"));
		// a group summary row stamped at the start of the minute the report starts in is found
		long groupMinute = System.currentTimeMillis() / 60000 * 60000 - 86400000; // a day before the flows of this test
		try (Connection c = CTestServer.connect(CTestServer.db)) {
			c.createStatement().execute("insert into summarygroup values (0, " + groupMinute + ", 8, " + CROSUtils.inet_atob("10.1.0.7") + ", 1000, 1, 1)");
		}
		JSONArray group = rest("type", "Table", "reportName", "Summary Group Source IPs", "starttime", groupMinute + 1000, "endtime", groupMinute + 3600000).getJSONArray("data");
		assertEquals(group.toString(), 8000, group.getJSONArray(0).getJSONObject(1).getLong("raw"));
	}
}
