/*
 * Tests CDatabaseManager helpers that need no database, and, when PostgreSQL answers, queries,
 * unique ids and partitioned tables in a schema named by the start time. connect() creates the
 * schema with a plain JDBC connection and builds the manager on it; if that fails, dm stays null
 * and the database tests are skipped through assumeNotNull. drop() removes the schema and
 * everything in it only when dm was built.
 */
package ros;

// The database tests need PostgreSQL at localhost:5432 (env PGUSER/PGPASSWORD/PGDATABASE, defaults
// myipfix/myipfix/myipfix) and skip when none answers; each run works in a schema of its own, dropped afterwards.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

public class CDatabaseManagerTest {
	static final String base = "jdbc:postgresql://localhost:5432/" + env("PGDATABASE", "myipfix");
	/**
	 * The millisecond suffix keeps separate runs from sharing a schema.
	 */
	static final String schema = "h2test_" + System.currentTimeMillis();
	static CDatabaseManager dm;

	static String env(String k, String d) {
		String v = System.getenv(k);
		// An empty variable counts as unset, so the default is used.
		return v == null || v.isEmpty() ? d : v;
	}

	static Connection admin() throws Exception {
		return DriverManager.getConnection(base, env("PGUSER", "myipfix"), env("PGPASSWORD", "myipfix"));
	}

	@BeforeClass
	public static void connect() {
		try (Connection c = admin(); Statement st = c.createStatement()) {
			st.execute("create schema " + schema);
		} catch (Exception e) {
			// Leaves dm null, so the database tests skip instead of failing.
			return;
		}
		// currentSchema puts every table the manager creates into this run's schema.
		dm = new CDatabaseManager(base + "?currentSchema=" + schema, "test", env("PGUSER", "myipfix"), env("PGPASSWORD", "myipfix"), null, "");
		dm.prime();
	}

	@AfterClass
	public static void drop() throws Exception {
		if (dm != null) {
			try (Connection c = admin(); Statement st = c.createStatement()) {
				// cascade drops the tables and partitions made inside the schema along with it.
				st.execute("drop schema " + schema + " cascade");
			}
		}
	}

	@Test
	public void queuedWritesAreAimedAtTheirTable() {
		// The table name after "insert into" or "update" is returned without a column list or
		// values; a statement of any other kind gives "".
		assertEquals("summarydscp_172800000", CPreparedRunner.targetTable("insert into summarydscp_172800000 values(?,?,?,?,?,?,?,?) "));
		assertEquals("arps_0_86400000", CPreparedRunner.targetTable("update arps_0_86400000 set lastseen=? where mac=?"));
		assertEquals("", CPreparedRunner.targetTable("delete from arps"));
	}

	@Test
	public void macVendorPrefixesMatchTheLookupRule() {
		long mac = 0x001A2B3C4D5EL;
		long key = CDatabaseManager.macPrefixKey("00:1A:2B", 6);
		// Six hex digits keep the top 24 of the 48 bits: 0x001A2B3C4D5E minus its low 16^6 part
		// gives 0x001A2B000000.
		assertEquals(mac - mac % (long) Math.pow(16, 12 - 6), key);
		// Dashes and lower case are accepted, and seven digits keep 28 bits: 0x001A2B300000.
		assertEquals(0x001A2B300000L, CDatabaseManager.macPrefixKey("00-1a-2b-3", 7));
	}

	@Test
	public void savedTableIsDueWhenRowsWaitLongEnough() {
		CSavedTable t = new CSavedTable("events_0", false, 1000);
		long now = System.currentTimeMillis();
		// Empty, so not due.
		assertFalse(t.toSave(now));
		t.myvector.addLimited("row\n".getBytes());
		assertTrue(t.toSave(now));
		// After a save at now, a row waits until saveInterval has passed: not due 10 ms later, due
		// at now + saveInterval.
		t.myvector.lastSaved = now;
		assertFalse(t.toSave(now + 10));
		assertTrue(t.toSave(now + CSavedTable.saveInterval));
		assertFalse(t.expired(now + 5000));
	}

	@Test
	public void forensicsFieldsCoverTheSlotsTheWritersUse() {
		CDatabaseManager.fillNewForensicsFields();
		// The 19 slots, their boolean and IP kinds, and the heading lookup must agree with the
		// slots the writers fill.
		assertEquals(19, ROS.newForensicsFields.size());
		assertTrue(ROS.newForensicsFields.get(7).isBoolean());
		assertTrue(ROS.newForensicsFields.get(12).isIP());
		assertEquals(ROS.newForensicsFields.get(5), ROS.newForensicsFieldsHeadingsToObject.get("csourcetype"));
	}

	@Test
	public void schemaQueriesAndUniqueIds() {
		Assume.assumeNotNull(dm);
		assertTrue(dm.tableExists("netflowrt_0_5"));
		// Seeds the counter at -41; each getNewUniqueID call then steps down by one, giving -42
		// and then -43.
		assertTrue(dm.executePrepared("insert into serverparams (key,value) values (?,?)", new Object[]{"uniqueids", "-41"}));
		assertEquals(-42, dm.getNewUniqueID());
		assertEquals(-43, dm.getNewUniqueID());
		assertEquals("41x", dm.getStringFromDB("select ?::text || 'x'", new Object[]{"41"}, ""));
		// The query finds no row, so the default -7 comes back.
		assertEquals(-7L, dm.getLongFromDB("select value::bigint from serverparams where key='none'", -7L));
		assertFalse(dm.executePrepared("insert into nosuchtable values (1)", null, true));
	}

	@Test
	public void partitionsAreMadeUnderTheirParents() {
		Assume.assumeNotNull(dm);
		CSavedTable t = dm.getSavedTable("events_14400000(customerid,firstseen,message)", null, false, 1000);
		assertTrue(dm.tableExists("events_14400000"));
		// Asking again with the same spec returns the cached object, not a new one.
		assertTrue(t == dm.getSavedTable("events_14400000(customerid,firstseen,message)", null, false, 1000));
		dm.preparedRunner.addPrepared("insert into summarydscp_172800000 values(?,?,?,?,?,?,?,?)", new Object[]{BigInteger.TEN, 1L, 1, 2, 0, 100L, 1L, 1L});
		// runAll reports one statement run, and the row is read back through the parent
		// summarydscp.
		assertEquals(1, dm.preparedRunner.runAll());
		assertEquals(100L, dm.getLongFromDB("select sum(bytes)::bigint from summarydscp where device=?", new Object[]{BigInteger.TEN}, 0L));
		dm.createTimedForensics(3600000L + 5, 3600000L, 0, 7, BigInteger.valueOf(167772161L), 5);
		assertTrue(dm.netflowTables.containsKey("netflowrt_0_5_7_3600000_3600000"));
		// A firstseen of 3600001 is accepted by the new partition, while 7200000 on the next line
		// is refused.
		assertTrue(dm.executePrepared("insert into netflowrt_0_5_7_3600000_3600000 (device,firstseen,bytes) values (?,?,?)", new Object[]{BigInteger.valueOf(167772161L), 3600001L, 5L}));
		assertFalse(dm.executePrepared("insert into netflowrt_0_5_7_3600000_3600000 (device,firstseen,bytes) values (?,?,?)", new Object[]{BigInteger.valueOf(167772161L), 7200000L, 5L}, true));
		// The row is visible through both parent tables, netflowd_0_5_7 and netflowrt.
		assertEquals(5L, dm.getLongFromDB("select sum(bytes)::bigint from netflowd_0_5_7", 0L));
		assertEquals(5L, dm.getLongFromDB("select sum(bytes)::bigint from netflowrt", 0L));
		dm.reclaimSpace();
		// reclaimSpace drops this partition, so the table is gone.
		assertFalse(dm.tableExists("netflowrt_0_5_7_3600000_3600000"));
	}
}
