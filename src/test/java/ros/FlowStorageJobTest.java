/*
 * One server, one NetFlow receiver and the UDP socket of NetflowJobTest are shared by four tests
 * that build on each other's tables and settings. Each test sends PDUs through NetflowJobTest and
 * reads the database directly with count. Settings go in through the web form or REST via rest,
 * and until waits for the server's background work to finish.
 */
package ros;

// Flow storage: sqlcancel of a background report, the rollup of old flow tables into daily ones (then the
// maximum storage duration drops them), flowsec (the flows of an evented address copied after their
// delay, its report, and searchflowsec) and the per-device disk budget, over NetFlow v5 sent to a
// receiver port from savePortNew.

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs the a_ to d_ prefixes in sequence, as the later tests rely on settings and rows
 * left by the earlier ones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowStorageJobTest {
	static ROS ros;
	static CTestServer admin;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		ros = CTestServer.start("flowstorage");
		admin = CTestServer.admin();
		port = CTestServer.freePort();
		admin.web("/", "action", "savePortNew", "port", "" + port, "porttype", NetflowJobTest.TYPE, "sourcemask", "10.50.0.1/255.255.255.255");
		// NetflowJobTest.send writes through this static socket, so it must be set before the
		// first send.
		NetflowJobTest.out = new java.net.DatagramSocket();
		NetflowJobTest.send(port, NetflowJobTest.v5(5, 30, 48));
		// The 30 start-up flows count only once they are in netflowrt_0_5.
		until(30, () -> count("select count(*) from netflowrt_0_5") == 30);
	}

	static long count(String sql) throws Exception {
		// Reads the first column of the first row, so the query must return at least one row.
		try (Connection c = CTestServer.connect(CTestServer.db); ResultSet r = c.createStatement().executeQuery(sql)) {
			r.next();
			return r.getLong(1);
		}
	}

	static void until(int seconds, Callable<Boolean> c) throws Exception {
		// The condition is checked before each 500 ms sleep; after the deadline a false condition
		// fails with "timed out". seconds * 1000L keeps the product in long.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !c.call(); Thread.sleep(500)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	static String rest(Object... kv) throws Exception {
		JSONObject q = new JSONObject();
		// Arguments alternate name and value, and values keep their type, so Booleans and
		// JSONObjects go in as such.
		for (int i = 0; i < kv.length; i += 2) {
			q.put((String) kv[i], kv[i + 1]);
		}
		return admin.web("/rest/", "jsonRequest", q.toString()).trim();
	}

	@Test
	public void a_sqlcancelStopsABackgroundReport() throws Exception {
		// Any table the manager knows will do, since the lock only has to block the report's
		// query.
		String table = ros.databaseManager.netflowTables.keySet().iterator().next();
		try (Connection lock = CTestServer.connect(CTestServer.db)) {
			// another session holds the device's table, so the report's query waits
			lock.setAutoCommit(false);
			// With autocommit off, the exclusive lock lasts until the rollback at the end, and the
			// report's select waits on it.
			lock.createStatement().execute("lock table " + table + " in access exclusive mode");
			// With async true the call returns at once with the id of the outstanding query.
			String myid = new JSONObject(rest("type", "Table", "reportName", "Addresses By Source", "async", true)).getString("myid");
			// Exactly one backend of this database then waits on a lock with a netflowrt query:
			// the report's.
			until(20, () -> count("select count(*) from pg_stat_activity where datname=current_database() and wait_event_type='Lock' and query like '%from netflowrt%'") == 1);
			// a short id is refused
			rest("type", "sqlcancel", "queryid", "short");
			// A second later the refused cancel has left the query outstanding.
			Thread.sleep(1000);
			assertEquals(1, new JSONObject(rest("type", "queriesoutstanding", "myid", myid)).getJSONArray("results").length());
			rest("type", "sqlcancel", "queryid", myid);
			// Once cancelled, the query leaves the outstanding list, no backend still waits, and
			// it is not listed as complete either.
			until(20, () -> new JSONObject(rest("type", "queriesoutstanding", "myid", myid)).getJSONArray("results").isEmpty());
			assertEquals(0, count("select count(*) from pg_stat_activity where datname=current_database() and wait_event_type='Lock' and query like '%from netflowrt%'"));
			assertTrue(new JSONObject(rest("type", "queriescomplete", "myid", myid)).getJSONArray("results").isEmpty());
			lock.rollback();
		}
	}

	@Test
	public void b_rollupMergesOldTablesIntoDailyOnesThenMaxDurationDropsThem() throws Exception {
		// twice 20 flows that started three days ago (by the exporter's uptime), kept as they are by a grace period of four days
		admin.web("/", "action", "Save ZeroMQ Settings", "flowGracePeriod", "" + 4 * 86400000L);
		byte[] old = NetflowJobTest.v5(5, 20, 48, 5000, false);
		// Overwrites the header's uptime at offset 4 with three days plus 100 s; flow times are
		// relative to it, so the flows look about three days old.
		ByteBuffer.wrap(old).putInt(4, 3 * 86400000 + 100000);
		// then lies three days and 10 s back; then - then % 14400000 is the start of its four-hour
		// window, which appears in the new table's name.
		long then = System.currentTimeMillis() - 3 * 86400000L - 10000;
		// the first copy into the window's missing table fails and makes the table; its rows go with the next copy
		NetflowJobTest.send(port, old);
		until(30, () -> ros.databaseManager.netflowTables.keySet().stream().anyMatch(t -> t.contains("_" + (then - then % 14400000L) + "_")));
		NetflowJobTest.send(port, old);
		// 30 start-up flows plus 20 from each send, since the first copy's rows go with the
		// second.
		until(30, () -> count("select count(*) from netflowrt_0_5") == 70);
		// Grace goes back to 120000 ms now that the old flows are stored.
		admin.web("/", "action", "Save ZeroMQ Settings", "flowGracePeriod", "120000");
		int dev = ros.getCustomer(0).getDevice("10.50.0.1").uniquedeviceid;
		// The UTC start of that day in epoch milliseconds; the daily table is named by device id,
		// that day and a length of 86400000 ms.
		long day = then - then % 86400000L;
		String daily = "netflow_0_5_" + dev + "_" + day + "_86400000";

		// tables older than one day are rolled up; the hourly timer's flag is raised here
		admin.web("/", "action", "Save Storage Settings", "doTableRollup", "1");
		// The rollup is done once the flag has been cleared and nothing is running.
		ros.databaseManager.rollup.set(true);
		until(30, () -> !ros.databaseManager.rollup.get() && !ros.databaseManager.rollupRunning);
		// The 40 old flows have left netflowrt_0_5 and are all in the daily table, which the
		// netflowd query for that day also shows.
		assertEquals(30, count("select count(*) from netflowrt_0_5"));
		assertEquals(40, count("select count(*) from " + daily));
		assertEquals(40, count("select count(*) from netflowd_0_5_" + dev + " where firstseen<" + (day + 86400000L)));
		assertTrue(ros.databaseManager.netflowTables.containsKey(daily));

		// keep at most two days: the daily table goes, the current ones stay
		admin.web("/", "action", "Save Storage Settings", "deviceDiskSpaceDurationMax", "2");
		// The daily table is about three days old, past the two-day limit, and leaves both the
		// manager's map and the catalog.
		until(30, () -> !ros.databaseManager.netflowTables.containsKey(daily));
		assertEquals(0, count("select count(*) from pg_tables where tablename='" + daily + "'"));
		assertEquals(30, count("select count(*) from netflowrt_0_5"));
	}

	@Test
	public void c_flowsecKeepsTheFlowsOfEventedAddresses() throws Exception {
		// 10.5.0.1 sweeps 11 addresses with SYNs (a Syn Src Network Sweep event); 10.5.0.2 sends one flow
		Object[][] sweep = new Object[12][];
		// Each sweep flow goes to a different 10.6.0.x on port 22 over TCP (protocol 6) with only
		// the SYN flag, 0x02.
		for (int i = 0; i < 11; i++) {
			sweep[i] = new Object[] { "10.5.0.1", "10.6.0." + (i + 1), 50000 + i, 22, 6, 0x02 };
		}
		sweep[11] = new Object[] { "10.5.0.2", "10.6.0.1", 50000, 22, 6, 0x1b };
		TrafficGroupsProfilersJobTest.netflow5(port, sweep);
		// Waits up to a minute for the single event from the sweeping source.
		until(60, () -> count("select count(*) from events where eventsrc='10.5.0.1'") == 1);
		JSONArray found = new JSONArray(rest("type", "searchflowsec", "searchValue", "10.5.0.1"));
		assertEquals("Event Source", found.getJSONObject(0).getString("type"));
		assertEquals(-100, found.getJSONObject(0).getJSONArray("data").getJSONObject(0).getInt("eventtype"));
		assertEquals("[]", rest("type", "searchflowsec", "searchValue", "10.5.0.2"));

		// once the minute is two minutes old its flows of 10.5.0.1 are copied, and only those
		until(240, () -> count("select count(*) from flowsec") > 0);
		// All 11 sweep flows are copied and nothing else; srcadd is compared in the numeric form
		// inet_atob gives.
		assertEquals(11, count("select count(*) from flowsec where srcadd=" + CROSUtils.inet_atob("10.5.0.1")));
		assertEquals(11, count("select count(*) from flowsec"));
		long now = System.currentTimeMillis();
		JSONObject r = new JSONObject(rest("type", "flowsecReport", "reportName", "Flowsec Sources", "filter",
				new JSONObject().put("starttime", now - 3600000).put("endtime", now).put("ip", "10.5.0.1")));
		JSONArray row = r.getJSONObject("results").getJSONArray("dataArray").getJSONArray(0).getJSONArray(0);
		assertEquals("10.5.0.1", row.getString(0));
		assertEquals(11, row.getLong(1));
	}

	@Test
	public void d_deviceDiskBudgetDropsTheOldestTable() throws Exception {
		// twice 20 flows that started a day ago make an older table beside the current one
		admin.web("/", "action", "Save ZeroMQ Settings", "flowGracePeriod", "" + 2 * 86400000L);
		byte[] old = NetflowJobTest.v5(5, 20, 48, 6000, false);
		// The same uptime shift with one day plus 100 s puts the table in a window a day back,
		// inside the two-day grace.
		ByteBuffer.wrap(old).putInt(4, 86400000 + 100000);
		long then = System.currentTimeMillis() - 86400000L - 10000;
		String window = "_" + (then - then % 14400000L) + "_";
		NetflowJobTest.send(port, old);
		until(30, () -> ros.databaseManager.netflowTables.keySet().stream().anyMatch(t -> t.contains(window)));
		NetflowJobTest.send(port, old);
		// The table is known only by its window, so its name is looked up in the manager's map.
		String table = ros.databaseManager.netflowTables.keySet().stream().filter(t -> t.contains(window)).findFirst().get();
		until(30, () -> count("select count(*) from " + table) == 40);
		admin.web("/", "action", "Save ZeroMQ Settings", "flowGracePeriod", "120000");
		// Rows outside the old table, which must still be there after it is dropped.
		long current = count("select count(*) from netflowrt_0_5") - 40;
		// a busy day: the older table grows past 1 GB
		try (Connection c = CTestServer.connect(CTestServer.db)) {
			// Each insert doubles the table's rows until its total size with indexes reaches 1100
			// MiB (1100 << 20 bytes).
			while (count("select pg_total_relation_size('" + table + "')") < 1100L << 20) {
				c.createStatement().execute("insert into " + table + " select * from " + table);
			}
		}
		// Waits up to 90 s for the manager's figure for the table to reach 1100 << 10.
		until(90, () -> ros.databaseManager.netflowTables.get(table) >= 1100L << 10);
		CDevice device = ros.getCustomer(0).getDevice("10.50.0.1");

		// at its budget of 1 GB the device keeps its tables (the half-hour check is made due here)
		admin.web("/", "settingType", "device", "action", "Save Device Setting", "device", "10.50.0.1", "key", "alloweddiskstorage", "value", "1");
		device.lastDSPCheck = 0;
		// Waits until the device's count reaches at least 1100, then 2 s more for a drop that must
		// not happen.
		until(90, () -> device.getDsp().getMegCount() >= 1100);
		Thread.sleep(2000);
		assertTrue(ros.databaseManager.netflowTables.containsKey(table));

		// over a budget of 0 GB the oldest table goes and the current one stays
		admin.web("/", "settingType", "device", "action", "Save Device Setting", "device", "10.50.0.1", "key", "alloweddiskstorage", "value", "0");
		device.lastDSPCheck = 0;
		until(90, () -> !ros.databaseManager.netflowTables.containsKey(table));
		assertEquals(0, count("select count(*) from pg_tables where tablename='" + table + "'"));
		// Only the old table's rows, doubled copies included, are gone; the others count as
		// before.
		assertEquals(current, count("select count(*) from netflowrt_0_5"));
	}
}
