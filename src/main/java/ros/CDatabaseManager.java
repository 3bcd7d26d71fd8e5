/*
 * Wraps a pooled JDBC data source and carries the server's database work: schema, server
 * parameters, users, cached lookups, bound-parameter query helpers and time-partitioned tables.
 * The calls must run in order: set ros, call prime to create a missing schema, then init to load
 * parameters and caches and start the saver threads. Once run is on a thread, it loops every 100
 * ms doing per-minute, hourly and daily upkeep. Bulk rows go to CSavedTable queues in the static
 * namedTablesToSave slots, and partitionOf picks the slot. The netflowTables name-to-size map is
 * shared by createTimedForensics, the minute size refresh and the space reclaimers.
 */
package ros;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.reports.CReportDefinition;

// The pooled PostgreSQL access of the server: schema, settings, query helpers, bulk writers and partitions.
public class CDatabaseManager implements Runnable {
	private static final Logger log = Logger.getLogger("CDatabaseManager");

	public static String defaultLicense = "";
	/**
	 * Number of saver slots in use. partitionOf clamps it to between 1 and
	 * maxNamedTablePartitions. init starts min(namedTablePartitions, 12) threads.
	 */
	public static int namedTablePartitions = 4;
	static final int maxNamedTablePartitions = 12;
	/**
	 * All twelve slot maps are built in the static block, so any partition count up to the maximum
	 * finds its map ready.
	 */
	@SuppressWarnings("unchecked")
	public static ConcurrentHashMap<String, CSavedTable>[] namedTablesToSave = new ConcurrentHashMap[maxNamedTablePartitions];
	static {
		for (int i = 0; i < maxNamedTablePartitions; i++) {
			namedTablesToSave[i] = new ConcurrentHashMap<>();
		}
	}
	public static long oldestrealtime = 0;
	/**
	 * Retention spans are in milliseconds. For example, 1000*60*60*24*90 is 7,776,000,000 ms, or
	 * 90 days. The daily pass in run deletes rows whose firstseen is older than now minus the
	 * span.
	 */
	public static long allowedOldestEvents = 1000L * 60 * 60 * 24 * 90;
	public static long arpstorageduration = 1000L * 60 * 60 * 24 * 30;
	public static long camstorageduration = 1000L * 60 * 60 * 24 * 30;
	public static long summaryeventsstorageduration = 1000L * 60 * 60 * 24 * 365;
	public static long summaryinterfacesstorageduration = 1000L * 60 * 60 * 24 * 365;
	public static long flowsecduration = 1000L * 60 * 60 * 24 * 30;
	public static int allowedCacheSize = 100000;
	public static int allowedCacheAge = 3600000;
	public static int allowedSavedTableSize = 200000;
	public static int deviceCleanupAge = 30;
	// attribute value tables are attributevalues_<type>; the index is the type
	public static final String[] attributetypes = {"", "IP", "IP Interface", "", "MAC", "IP Function", "Key Pair"};

	/**
	 * The constructor leaves this null, so it must be set before prime, init or run. Most methods
	 * dereference it.
	 */
	public ROS ros;
	public ROS ros_2;
	public String serverid = "";
	public long blackListLastUpdate = 0;
	/**
	 * Statements queued through addPrepared, such as user events, are written when run calls
	 * runAll on each 100 ms pass.
	 */
	public CPreparedRunner preparedRunner = new CPreparedRunner(this);
	/**
	 * Flow table name to size in KB. Entries come from init, from createTimedForensics (starting
	 * at 0) and from the minute refresh. dropNetflowTable removes them.
	 */
	public ConcurrentHashMap<String, Long> netflowTables = new ConcurrentHashMap<>();
	/**
	 * This class only raises these flags and never clears them. rollup is raised hourly when table
	 * rollup is on. rollNetflowTableCleaner is raised every minute and by checkFreeSpace.
	 */
	public AtomicBoolean rollup = new AtomicBoolean(false);
	public AtomicBoolean rollNetflowTableCleaner = new AtomicBoolean(false);
	public long rollupStart = 0;
	public long rollupCurrentTime = 0;
	public boolean rollupRunning = false;
	public long deviceDiskSpaceDurationMaxLastCheck = 0;

	final BasicDataSource dataSource = new BasicDataSource();
	/**
	 * Tables that ensureTable has already handled. A name stays here whether or not the create
	 * happened, so later calls skip the catalog lookups.
	 */
	final java.util.Set<String> knownTables = ConcurrentHashMap.newKeySet();

	public CDatabaseManager(String connectionURL, String poolName, String dbUser, String dbPass, String dbDriver, String resourceLocation) {
		// Falls back to the PostgreSQL driver when no driver class is given.
		dataSource.setDriverClassName(dbDriver == null || dbDriver.isEmpty() ? "org.postgresql.Driver" : dbDriver);
		dataSource.setUrl(connectionURL);
		dataSource.setUsername(dbUser);
		dataSource.setPassword(dbPass);
		// The pool holds at most 60 open connections. A caller that finds none free waits up to 60
		// seconds, and then getConnection throws.
		dataSource.setMaxActive(60);
		dataSource.setMaxIdle(20);
		dataSource.setMaxWait(60000);
		// Each borrowed connection is checked with "select 1" first, so a connection dropped by
		// the server is replaced rather than handed out.
		dataSource.setTestOnBorrow(true);
		dataSource.setValidationQuery("select 1");
		// CSaveNamedTablesThread unwraps the pooled connection to reach the driver's COPY API
		dataSource.setAccessToUnderlyingConnectionAllowed(true);
		// This static flag decides whether partition creation runs at all. It is true only for a
		// jdbc:postgresql URL.
		ROS.isPostgres = connectionURL != null && connectionURL.startsWith("jdbc:postgresql");
		log.warn("Database pool " + poolName + " on " + connectionURL + " as " + dbUser + " postgres:" + ROS.isPostgres);
	}

	/**
	 * Turns the checked SQLException into an IllegalStateException. The caller owns the returned
	 * connection and must close it to return it to the pool.
	 */
	public Connection getDBConnection(String name) {
		try {
			return conn(name);
		} catch (SQLException e) {
			throw new IllegalStateException("No database connection for " + name + ": " + e.getMessage(), e);
		}
	}

	Connection conn(String name) throws SQLException {
		Connection c = dataSource.getConnection();
		log.debug("connection for " + name + " active:" + dataSource.getNumActive());
		return c;
	}

	/**
	 * Creates the schema from schema.sql on the classpath when serverparams is missing.
	 */
	public void prime() {
		ros_2 = ros;
		// The serverparams table stands for the whole schema. If it exists, nothing from
		// schema.sql is run, even if other tables are missing.
		if (tableExists("serverparams")) {
			log.warn("Database schema present");
			return;
		}
		try (InputStream in = CDatabaseManager.class.getResourceAsStream("/schema.sql");
			 Connection conn = conn("prime"); Statement st = conn.createStatement()) {
			// The whole script is sent as one statement batch. A missing resource or a failing
			// script is only logged, and start-up goes on.
			st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			log.warn("Database schema created from schema.sql");
		} catch (Exception e) {
			log.error("Creating the schema failed: " + e, e);
		}
	}

	public void init() {
		// The server id and install time are stored on first start and read back afterwards, so
		// they stay the same across restarts.
		serverid = getOrCreateParam("serverid", UUID.randomUUID().toString());
		String installtime = getOrCreateParam("installtime", "" + System.currentTimeMillis());
		ros.runningargs.put("serverid", serverid);
		ros.runningargs.put("installtime", installtime);
		ros.installtime = Long.parseLong(installtime);
		// Seeds the id counter that getNewUniqueID decrements. From -1000, the first id handed out
		// is -1001.
		getOrCreateParam("uniqueids", "-1000");
		oldestrealtime = Long.parseLong(getOrCreateParam("oldestrealtime", "0"));
		fillNewForensicsFields();
		// Every other stored parameter is replayed through addRunningParam in key order. The four
		// keys handled above are skipped so they are not applied twice.
		for (Object[] o : getVectorFromDBKW2("select key,value from serverparams order by key")) {
			String key = (String) o[0];
			if (!key.equals("serverid") && !key.equals("installtime") && !key.equals("uniqueids") && !key.equals("oldestrealtime")) {
				// Each parameter is applied in its own try, so one bad value is logged and the
				// rest still load.
				try {
					ros.addRunningParam(key, (String) o[1], true);
				} catch (Exception e) {
					log.warn("serverparam " + key + " not applied: " + e, e);
				}
			}
		}
		// Runs after the parameters are applied and only when the users table is empty.
		createFirstUser();
		for (Object[] o : getVectorFromDBKW2("select prefix,name,prefixlength from macvendors")) {
			putMacVendor((String) o[0], (String) o[1], ((Number) o[2]).intValue());
		}
		// Seeds netflowTables with every flow table already in the database, so the reclaimers can
		// see tables made before this start.
		for (Object[] o : getNetflowTableSizes()) {
			netflowTables.put((String) o[0], ((Number) o[1]).longValue());
		}
		// Uses the same 12 cap as partitionOf, so each slot that names can hash to below that
		// bound gets its own saver thread.
		for (int i = 0; i < Math.min(namedTablePartitions, maxNamedTablePartitions); i++) {
			Thread t = new Thread(new CSaveNamedTablesThread(ros, i));
			t.setName("saveNamedTables_" + i);
			t.start();
		}
		Thread t = new Thread(new CDatabaseManagerLongLived(this));
		t.setName("databaseManagerLongLived");
		t.start();
	}

	/**
	 * Each flow table with its size in KB, as the device disk budgets (CDeviceStoragePeriod) read netflowTables.
	 */
	private Vector<Object[]> getNetflowTableSizes() {
		// Matches netflow_ or netflowrt_ followed by five numeric parts. The total relation size,
		// indexes and TOAST included, is divided by 1024, so 10,485,760 bytes reports as 10240.
		return getVectorFromDBKW2("select tablename,pg_total_relation_size(quote_ident(tablename))/1024 from pg_tables where schemaname=current_schema() and tablename ~ '^netflow(rt)?_[0-9]+_[0-9]+_[0-9]+_[0-9]+_[0-9]+$'");
	}

	/**
	 * Returns the stored value. Only when the key is absent does it insert the given default and
	 * return that default.
	 */
	private String getOrCreateParam(String key, String value) {
		String v = getStringFromDB("select value from serverparams where key=?", new Object[]{key}, null);
		if (v == null) {
			executePrepared("insert into serverparams (key,value) values (?,?)", new Object[]{key, value});
			return value;
		}
		return v;
	}

	/**
	 * The extra forensics columns, in the slot order that CDevice.store, the parsers and the ZeroMQ cache use.
	 */
	static void fillNewForensicsFields() {
		// The isEmpty guard makes repeated calls add nothing, so slot numbers stay the same.
		if (!ROS.newForensicsFields.isEmpty()) {
			return;
		}
		// Each row gives the type code, column name, SQL type and heading. Rows with type 0 get 99
		// in the ninth constructor argument; all others get 0.
		Object[][] f = {
				{1, "csrcvlan", "smallint", "Source VLAN"}, {1, "cdstvlan", "smallint", "Destination VLAN"},
				{4, "cregion", "text", "Region"}, {4, "csrcaccountid", "text", "Source Account"},
				{4, "cdstaccountid", "text", "Destination Account"}, {0, "csourcetype", "smallint", "Source Type"},
				{0, "ctrafficpath", "smallint", "Traffic Path"}, {7, "cserverisdst", "boolean", "Destination Is Server"},
				{4, "csrcnetwork", "text", "Source Network"}, {4, "cdstnetwork", "text", "Destination Network"},
				{4, "csubnetid", "text", "Subnet"}, {4, "cinstanceid", "text", "Instance"},
				{6, "cpktsrcaddr", "numeric(39)", "Packet Source Address"}, {6, "cpktdstaddr", "numeric(39)", "Packet Destination Address"},
				{4, "cazid", "text", "Availability Zone"}, {4, "csublocationtype", "text", "Sublocation Type"},
				{4, "csublocationid", "text", "Sublocation"}, {4, "cpktsrcservice", "text", "Packet Source Service"},
				{4, "cpktdstservice", "text", "Packet Destination Service"}};
		// The array index becomes the field's slot, so reordering or inserting rows moves every
		// later slot.
		for (int i = 0; i < f.length; i++) {
			CDataFieldType t = new CDataFieldType(i, (Integer) f[i][0], (String) f[i][1], (String) f[i][2], (String) f[i][3], false, "", 256, (Integer) f[i][0] == 0 ? 99 : 0, (String) f[i][3]);
			ROS.newForensicsFields.add(t);
			ROS.newForensicsFieldsHeadingsToObject.put(t.columnname, t);
		}
	}

	/**
	 * With no user at all, one local Full Admin is made and its initial password is logged once.
	 */
	void createFirstUser() {
		// A failed count returns -1, which is not 0, so no user is made when the users table
		// cannot be read.
		if (getLongFromDB("select count(*)::bigint from users", -1L) != 0) {
			return;
		}
		String email = "admin@localhost";
		String password = CROSUtils.generateSecurePassword(12);
		String salt = CPasswordHasher.getSalt();
		// The first user gets dagid 1 and the single permission "Full Admin" in its JSON settings.
		executePrepared("insert into users (name,email,password,salt,settings,status,dagid) values (?,?,?,?,?,?,?)",
				new Object[]{"Administrator", email, CPasswordHasher.createSaltedPassword(password, salt), salt,
						new JSONObject().put("permissions", new JSONArray().put("Full Admin")).toString(), 1, 1});
		log.warn("FIRST START: created user " + email + " with initial password " + password + " (change it after logging in)");
	}

	@Override
	public void run() {
		// lastMinute starts at 0, so the minute work runs on the first pass. The hour and day
		// timers start at now, so their first runs come an hour and a day after start.
		long lastMinute = 0, lastHour = System.currentTimeMillis(), lastDay = System.currentTimeMillis();
		while (ROS.keepRunning) {
			long now = System.currentTimeMillis();
			try {
				// Queued statements are written on every 100 ms pass, not once a minute.
				preparedRunner.runAll();
				if (now - lastMinute >= 60000) {
					lastMinute = now;
					if (ROS.customerData != null) {
						ros.doStats(now);
					}
					for (Object[] o : getNetflowTableSizes()) {
						// computeIfPresent refreshes only tables already in the map. A flow table
						// that appears in the database after init is tracked only once
						// createTimedForensics adds it.
						netflowTables.computeIfPresent((String) o[0], (name, kb) -> ((Number) o[1]).longValue());
					}
					rollNetflowTableCleaner.set(true);
					cleanNamedTables(now);
					// Makes the ARP and CAM partitions for one day ahead, so inserts at the day
					// boundary find their table.
					createTimedCamArps(now + 86400000L, 0);
				}
				if (now - lastHour >= 3600000) {
					lastHour = now;
					if (ROS.doTableRollup > 0) {
						rollup.set(true);
					}
				}
				// The daily pass starts a separate thread for callHome and then runs the retention
				// deletes one after another on this thread.
				if (now - lastDay >= 86400000) {
					lastDay = now;
					callHome();
					deleteOldEvents(now - allowedOldestEvents);
					deleteOldarpstorageduration();
					deleteOldcamstorageduration();
					deleteOldsummaryeventsstorageduration();
					deleteOldsummaryinterfacesstorageduration();
					deleteOldsummaryinterfacesDSCPstorageduration();
				}
			} catch (Exception e) {
				log.warn(e, e);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Sends the server report to homeworldserver in its own thread; the answer (or its absence) goes to the licence.
	 */
	public void callHome() {
		// Returns at once. The report runs on its own thread, so a slow answer does not hold up
		// the daily deletes.
		Thread t = new Thread(new CHomeCaller(ros));
		t.setName("callHome");
		t.start();
	}

	// ---- query helpers; values always go in as parameters

	static void setParams(PreparedStatement ps, Object[] values) throws SQLException {
		// A null array binds nothing and suits statements without placeholders.
		if (values == null) {
			return;
		}
		// JDBC parameter indexes start at 1, so array slot i binds placeholder i+1.
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			// BigInteger values, such as 128-bit addresses, are bound as BigDecimal so they map to
			// numeric columns.
			if (v instanceof BigInteger) {
				ps.setBigDecimal(i + 1, new BigDecimal((BigInteger) v));
			} else {
				ps.setObject(i + 1, v);
			}
		}
	}

	public boolean executePrepared(String sql) {
		return executePrepared(sql, null, false);
	}

	public boolean executePrepared(String sql, Object[] values) {
		return executePrepared(sql, values, false);
	}

	/**
	 * Runs one statement; with quiet an error (an expected "already exists") is only logged at debug.
	 */
	public boolean executePrepared(String sql, Object[] values, boolean quiet) {
		// Each call borrows its own pooled connection and closes it at the end, so statements are
		// not grouped into a transaction.
		try (Connection conn = conn("executePrepared"); PreparedStatement ps = conn.prepareStatement(sql)) {
			setParams(ps, values);
			ps.execute();
			return true;
		} catch (SQLException e) {
			if (quiet) {
				log.debug(sql + " " + e.getMessage());
			} else {
				log.warn(sql + " " + e.getMessage());
			}
			return false;
		}
	}

	/**
	 * A failed query is logged and gives an empty Vector, so callers cannot tell an error from no
	 * rows.
	 */
	public Vector<Object[]> getVectorFromDBprepared(String sql, Object[] values) {
		try {
			return query(sql, values, null);
		} catch (SQLException e) {
			log.warn(sql + " " + e.getMessage());
			return new Vector<>();
		}
	}

	public Vector<Object[]> getVectorFromDB(String sql) {
		return getVectorFromDBprepared(sql, null);
	}

	public Vector<Object[]> getVectorFromDBKW2(String sql) {
		return getVectorFromDBprepared(sql, null);
	}

	/**
	 * Returns {headings, rows}.
	 */
	@SuppressWarnings("rawtypes")
	public Vector[] getVectorHeadingsFromDBKW2(String sql, Object[] values) {
		// On failure the rows are empty, and headings may be empty or partly filled, depending on
		// where the query stopped.
		Vector<String> headings = new Vector<>();
		Vector<Object[]> rows;
		try {
			rows = query(sql, values, headings);
		} catch (SQLException e) {
			log.warn(sql + " " + e.getMessage());
			rows = new Vector<>();
		}
		return new Vector[]{headings, rows};
	}

	/**
	 * The graph query of a report, as {headings, rows}; the running query records the SQL so sqlcancel can stop it.
	 */
	@SuppressWarnings("rawtypes")
	public Vector[] getGraphFromDBKW2(CReportDefinition report, String sql, CTimeWindow tw, CUser user, CRunningQuery runningQuery, JSONObject request) throws SQLException {
		// The SQL is recorded before it runs. cancelQuery finds a backend by exact query text, so
		// this string must be the one actually sent.
		if (runningQuery != null) {
			runningQuery.sqlquery = sql;
		}
		// request must not be null; only its "myid" is read here, for the log. Unlike the other
		// helpers, this one lets SQL failures reach the caller.
		log.debug(user + " graph " + report + " " + tw + " " + request.optString("myid"));
		Vector<String> headings = new Vector<>();
		Vector<Object[]> rows = query(sql, null, headings);
		return new Vector[]{headings, rows};
	}

	Vector<Object[]> query(String sql, Object[] values, Vector<String> headings) throws SQLException {
		return query(sql, values, headings, null);
	}

	/** As above; addresses, when given, gets the indexes of the address (numeric(39)) columns. */
	Vector<Object[]> query(String sql, Object[] values, Vector<String> headings, java.util.BitSet addresses) throws SQLException {
		// Every row is read into memory before returning. Each row is an Object array with one
		// slot per result column.
		Vector<Object[]> ret = new Vector<>();
		try (Connection conn = conn("query"); PreparedStatement ps = conn.prepareStatement(sql)) {
			setParams(ps, values);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				int n = md.getColumnCount();
				// Address columns are detected only while headings are collected, so passing a
				// null headings list also leaves addresses empty.
				if (headings != null) {
					for (int i = 1; i <= n; i++) {
						headings.add(md.getColumnLabel(i));
						// A NUMERIC column with precision 39 counts as an address column; its
						// zero-based index is set in the BitSet.
						if (addresses != null && md.getColumnType(i) == java.sql.Types.NUMERIC && md.getPrecision(i) == 39) {
							addresses.set(i - 1);
						}
					}
				}
				while (rs.next()) {
					Object[] o = new Object[n];
					for (int i = 0; i < n; i++) {
						o[i] = rs.getObject(i + 1);
					}
					ret.add(o);
				}
			}
		}
		return ret;
	}

	/**
	 * Gives null when there is no row or no column. An SQL NULL in the first cell also gives null,
	 * so the typed getters fall back to their defaults.
	 */
	private Object first(String sql, Object[] values) {
		Vector<Object[]> v = getVectorFromDBprepared(sql, values);
		return v.isEmpty() || v.get(0).length == 0 ? null : v.get(0)[0];
	}

	public long getLongFromDB(String sql, long adefault) {
		return getLongFromDB(sql, null, adefault);
	}

	/**
	 * Returns the default for no row, NULL, a failed query or a non-numeric value, such as text.
	 */
	public long getLongFromDB(String sql, Object[] values, long adefault) {
		Object o = first(sql, values);
		return o instanceof Number ? ((Number) o).longValue() : adefault;
	}

	public int getIntFromDB(String sql, int adefault) {
		return getIntFromDB(sql, null, adefault);
	}

	public int getIntFromDB(String sql, Object[] values, int adefault) {
		Object o = first(sql, values);
		return o instanceof Number ? ((Number) o).intValue() : adefault;
	}

	public String getStringFromDB(String sql, String adefault) {
		return getStringFromDB(sql, null, adefault);
	}

	/**
	 * Any non-null value is returned as its toString, so a number comes back as its text.
	 */
	public String getStringFromDB(String sql, Object[] values, String adefault) {
		Object o = first(sql, values);
		return o == null ? adefault : o.toString();
	}

	public boolean getBooleanFromDB(String sql, boolean adefault) {
		Object o = first(sql, null);
		return o instanceof Boolean ? (Boolean) o : adefault;
	}

	/**
	 * Rows become series in "dataArray": a new series starts when the key column (keyIdx, or with -1 the
	 * columns before the first *firstseen column) changes; at most countIdx series when countIdx >= 0.
	 * Address columns (numeric(39)) are given as dotted strings, other numbers as numbers.
	 */
	public JSONObject getJsonArrayResults(CCustomerData cd, String sql, Object[] values, int keyIdx, int countIdx) {
		JSONObject ret = new JSONObject();
		JSONArray series = new JSONArray();
		Vector<String> headings = new Vector<>();
		try {
			java.util.BitSet addresses = new java.util.BitSet();
			Vector<Object[]> rows = query(sql, values, headings, addresses);
			// With keyIdx at or above 0, only that column forms the key.
			int keyEnd = keyIdx;
			if (keyIdx < 0) {
				keyEnd = 0;
				// With keyIdx -1 the key is every column before the first heading ending in
				// "firstseen". With headings [src, port, firstseen, bytes], keyEnd is 2. With no
				// such heading, every column is part of the key.
				while (keyEnd < headings.size() && !headings.get(keyEnd).endsWith("firstseen")) {
					keyEnd++;
				}
			}
			// Grouping compares each row only with the previous one, so rows must be ordered by
			// key. A key that comes back later starts a new series.
			String lastKey = null;
			JSONArray current = null;
			for (Object[] o : rows) {
				StringBuilder key = new StringBuilder();
				JSONArray row = new JSONArray();
				for (int i = 0; i < o.length; i++) {
					// Only values that are BigDecimal and in an address column are converted to
					// dotted text. Nulls become JSON null.
					Object v = o[i] instanceof BigDecimal && addresses.get(i) ? CROSUtils.inet_btoa((BigDecimal) o[i]) : o[i];
					row.put(v == null ? JSONObject.NULL : v);
					if (keyIdx < 0 ? i < keyEnd : i == keyIdx) {
						// Each key part ends with a tab, so ("ab","c") and ("a","bc") give
						// different keys.
						key.append(v).append('\t');
					}
				}
				if (current == null || !key.toString().equals(lastKey)) {
					// The limit is checked when a series would open. With countIdx 2 the third key
					// ends the scan and its rows are dropped; countIdx 0 gives no series at all.
					if (countIdx >= 0 && series.length() >= countIdx) {
						break;
					}
					current = new JSONArray();
					series.put(current);
					lastKey = key.toString();
				}
				current.put(row);
			}
		} catch (SQLException e) {
			log.warn("customer " + cd.customerid + " " + sql + " " + e.getMessage());
			ret.put("error", e.getMessage());
		}
		ret.put("headings", new JSONArray(headings));
		ret.put("dataArray", series);
		return ret;
	}

	/**
	 * Ids from the serverparams counter 'uniqueids', taken atomically: negative, as the code reads user-made
	 * ids (defined applications, profilers and flow objects are told from built-in ones by their sign).
	 */
	public int getNewUniqueID() {
		// The decrement and read happen in one UPDATE ... RETURNING. If the row is missing or the
		// update fails, -1 is returned.
		return getIntFromDB("update serverparams set value=(value::bigint-1)::text where key='uniqueids' returning value::int", -1);
	}

	// ---- bulk writing

	static int partitionOf(String name) {
		// floorMod keeps the slot non-negative for negative hash codes. With 4 partitions, a hash
		// of -7 goes to slot 1. The divisor is clamped to 1..12.
		return Math.floorMod(name.hashCode(), Math.max(1, Math.min(namedTablePartitions, maxNamedTablePartitions)));
	}

	/**
	 * The queue for a table (its name may carry a COPY column list); a new table is created first, from
	 * createStmt when given, else as a partition of its parent.
	 */
	public CSavedTable getSavedTable(String name, String createStmt, boolean unlimited, long maxAge) {
		// The name, including any column list, is the map key, so the same table with two
		// different column lists gets two queues.
		ConcurrentHashMap<String, CSavedTable> slot = namedTablesToSave[partitionOf(name)];
		CSavedTable t = slot.get(name);
		// Two threads can both reach the create step. It is quiet, so "already exists" is logged
		// only at debug, and computeIfAbsent keeps a single queue.
		if (t == null) {
			if (createStmt != null) {
				executePrepared(createStmt, null, true);
			} else {
				// A trailing COPY column list is cut off, so "events_500 (a,b)" ensures the table
				// events_500.
				ensureTable(name.replaceAll("\\(.*", "").trim());
			}
			t = slot.computeIfAbsent(name, k -> new CSavedTable(k, unlimited, maxAge));
		}
		return t;
	}

	/**
	 * Group 1 is the lowercase base name and group 2 the run of _number parts. For example,
	 * "cams_5_86400000" gives "cams" and "_5_86400000".
	 */
	static final Pattern PARTITION = Pattern.compile("^([a-z]+)((?:_[0-9]+)+)_?$");

	/**
	 * Makes a missing time partition such as events_<start>, arps_0_<start>, summarydscp_<start> or
	 * interfacestats_<day> as a child of its parent table; netflow tables come from createTimedForensics.
	 */
	void ensureTable(String table) {
		// Outside PostgreSQL, and for tables already seen, this is a no-op.
		if (!ROS.isPostgres || knownTables.contains(table)) {
			return;
		}
		Matcher m = PARTITION.matcher(table);
		// Flow table names are skipped here because createTimedForensics builds them with their
		// own checks and parents.
		if (m.matches() && !m.group(1).startsWith("netflow") && !tableExists(table)) {
			// arps_0_<day> and cams_0_<day> go under the customer's arps_0 and cams_0, which the reports read
			String parent = table.substring(0, table.lastIndexOf('_'));
			// Cutting at the last underscore gives the nearest parent, such as cams_5 for
			// cams_5_86400000. If that table is missing, the bare base name, cams, is used. If
			// neither exists, nothing is created.
			if (!tableExists(parent)) {
				parent = m.group(1);
			}
			if (tableExists(parent)) {
				executePrepared("create table if not exists " + table + " () inherits (" + parent + ")", null, true);
			}
		}
		knownTables.add(table);
	}

	boolean tableExists(String table) {
		// to_regclass returns NULL for an unknown name instead of raising an error. A failed
		// lookup also counts as absent.
		return Boolean.TRUE.equals(first("select to_regclass(?::text) is not null", new Object[]{table}));
	}

	/**
	 * Adds up the dropped-row counts of every queue in every slot, flow tables or not.
	 */
	public long namedTablesDrops() {
		long drops = 0;
		for (ConcurrentHashMap<String, CSavedTable> slot : namedTablesToSave) {
			for (CSavedTable t : slot.values()) {
				drops += t.myvector.dropped;
			}
		}
		return drops;
	}

	public void clearNamedTablesDrops() {
		for (ConcurrentHashMap<String, CSavedTable> slot : namedTablesToSave) {
			for (CSavedTable t : slot.values()) {
				t.myvector.cleanStats();
			}
		}
	}

	public JSONObject getNamedTableStatsNetflow() {
		return getNamedTableStatsNetflow(false);
	}

	/**
	 * Counts of the queued flow tables; with full, each table's own queue statistics too.
	 */
	public JSONObject getNamedTableStatsNetflow(boolean full) {
		JSONObject ret = new JSONObject();
		long drops = 0, queued = 0, saves = 0, tables = 0;
		JSONObject each = new JSONObject();
		for (ConcurrentHashMap<String, CSavedTable> slot : namedTablesToSave) {
			for (CSavedTable t : slot.values()) {
				// Only queues whose table name starts with "netflow" are counted.
				if (t.tablename.startsWith("netflow")) {
					tables++;
					drops += t.myvector.dropped;
					queued += t.myvector.size();
					saves += t.myvector.saves;
					if (full) {
						each.put(t.tablename, t.myvector.toJSON());
					}
				}
			}
		}
		ret.put("flowTables", tables).put("flowTabledrops", drops).put("flowTablequeued", queued).put("flowTablesaves", saves);
		if (full) {
			ret.put("tables", each);
		}
		return ret;
	}

	/**
	 * Forgets the queues of tables that are idle past their age limit.
	 */
	public void cleanNamedTables(long now) {
		// Removing a queue only forgets it. The next getSavedTable for that name builds a new
		// queue and runs the create step again.
		for (ConcurrentHashMap<String, CSavedTable> slot : namedTablesToSave) {
			slot.values().removeIf(t -> t.expired(now));
		}
	}

	// ---- partitions

	public static String getTableSpaceCommand() {
		// Any non-empty tablespace setting yields the same fixed clause. The leading space lets it
		// be appended straight after a table definition.
		return ROS.doTableRollupTableSpace != null && !ROS.doTableRollupTableSpace.isEmpty() ? " tablespace netflowhistoric" : "";
	}

	/**
	 * The per-device flow table netflowrt_<cid>_<version>_<device>_<start>_<window>, a child of netflowrt_0_5
	 * and of the device's parent netflowd_0_5_<device>, limited to its device and time window.
	 */
	public void createTimedForensics(long start, long window, int customerid, int uniquedeviceid, BigInteger ip, int version) {
		if (!ROS.isPostgres) {
			return;
		}
		// Aligns the start down to its window. Start 7,250,000 with window 3,600,000 gives
		// 7,200,000, so every flow in a window maps to the same table name.
		start = start - Math.floorMod(start, window);
		String name = "netflowrt_" + customerid + "_" + version + "_" + uniquedeviceid + "_" + start + "_" + window;
		// A name already in netflowTables skips all DDL, so a table dropped outside this class is
		// not made again while its name stays in the map.
		if (netflowTables.containsKey(name)) {
			return;
		}
		// The per-device parent copies netflow's columns, so every device table can also inherit
		// from it.
		executePrepared("create table if not exists netflowd_0_5_" + uniquedeviceid + " (like netflow)", null, true);
		// The CHECK constraints limit rows to the time window and the device address. PostgreSQL
		// can then skip this table for queries outside them. Unlogged tables are used only when
		// allowUnlogged is set.
		executePrepared("create " + (ROS.allowUnlogged ? "unlogged " : "") + "table if not exists " + name
				+ " (constraint netflowrt_" + customerid + "_" + uniquedeviceid + "_" + version + "_" + start + "_" + window + "_time_check check (firstseen >= " + start + "::bigint and firstseen < " + (start + window) + "::bigint),"
				+ " check (device = " + ip + "::numeric)) inherits (netflowrt_0_5)"
				+ " with (OIDS=FALSE, autovacuum_enabled = false, toast.autovacuum_enabled = false)", null, true);
		executePrepared("alter table " + name + " inherit netflowd_0_5_" + uniquedeviceid, null, true);
		// A new table starts at 0 KB until the next minute refresh reads its real size.
		netflowTables.put(name, 0L);
	}

	/**
	 * The day's ARP and CAM partitions arps_0_<day> and cams_<cid>_<day> (and cams_0_<day>).
	 */
	public void createTimedCamArps(long time, int customerid) {
		if (!ROS.isPostgres) {
			return;
		}
		// ARP partitions always use customer 0. CAM partitions are made both for the given
		// customer and for customer 0.
		ensureTable("arps_0_" + CROSUtils.getModTime(time, ROS.ARPStoragePeriod));
		ensureTable("cams_" + customerid + "_" + CROSUtils.getModTime(time, ROS.CAMStoragePeriod));
		ensureTable("cams_0_" + CROSUtils.getModTime(time, ROS.CAMStoragePeriod));
	}

	/**
	 * The name is removed from netflowTables even when the drop fails, so it is no longer a
	 * candidate for the reclaimers.
	 */
	public void dropNetflowTable(String reason, String table) {
		log.warn("drop " + table + " (" + reason + ")");
		executePrepared("drop table if exists " + table, null);
		netflowTables.remove(table);
	}

	/**
	 * The fifth underscore-separated part is the window start, as in
	 * netflowrt_cid_version_device_start_window. A name not in this form throws
	 * NumberFormatException or an index error.
	 */
	private long tableStart(String name) {
		return Long.parseLong(name.split("_")[4]);
	}

	/**
	 * Drops the oldest flow table to free disk space.
	 */
	public void reclaimSpace() {
		String oldest = null;
		for (String name : netflowTables.keySet()) {
			// A strict less-than keeps the first table found among equal starts, and
			// ConcurrentHashMap iteration order is unspecified.
			if (oldest == null || tableStart(name) < tableStart(oldest)) {
				oldest = name;
			}
		}
		if (oldest != null) {
			dropNetflowTable("reclaimSpace", oldest);
		}
	}

	/**
	 * Drops every flow table older than deviceDiskSpaceDurationMax days.
	 */
	public void reclaimSpaceMax() {
		// With deviceDiskSpaceDurationMax at 7, the cutoff is now minus 604,800,000 ms.
		long cutoff = System.currentTimeMillis() - ros.deviceDiskSpaceDurationMax * 86400000L;
		// The ConcurrentHashMap key view tolerates removal by dropNetflowTable during this loop.
		for (String name : netflowTables.keySet()) {
			if (tableStart(name) < cutoff) {
				dropNetflowTable("reclaimSpaceMax", name);
			}
		}
	}

	public void checkFreeSpace() {
		// Only raises the flag; the free-space check itself happens wherever the flag is read.
		rollNetflowTableCleaner.set(true);
	}

	public void deleteOldEvents(long before) {
		executePrepared("delete from events where firstseen<?", new Object[]{before});
	}

	/**
	 * The table name goes straight into the SQL, and the cutoff is bound. With 30 days, rows with
	 * firstseen before now minus 2,592,000,000 ms are deleted.
	 */
	private void deleteOld(String table, long duration) {
		executePrepared("delete from " + table + " where firstseen<?", new Object[]{System.currentTimeMillis() - duration});
	}

	public void deleteOldarpstorageduration() {
		deleteOld("arps", arpstorageduration);
	}

	public void deleteOldcamstorageduration() {
		deleteOld("cams", camstorageduration);
	}

	public void deleteOldsummaryeventsstorageduration() {
		deleteOld("summaryevents", summaryeventsstorageduration);
	}

	public void deleteOldsummaryinterfacesstorageduration() {
		deleteOld("summaryinterfaces", summaryinterfacesstorageduration);
	}

	/**
	 * The DSCP summaries share the interface summaries' retention span.
	 */
	public void deleteOldsummaryinterfacesDSCPstorageduration() {
		deleteOld("summarydscp", summaryinterfacesstorageduration);
	}

	/**
	 * Sizes PostgreSQL's memory settings from this machine's memory when autoTunePostgresEnabled is set.
	 */
	public void updatePostgresSettings() {
		// Runs only on PostgreSQL and when autoTunePostgresEnabled is set.
		if (!ROS.isPostgres || !ros.autoTunePostgresEnabled) {
			return;
		}
		// From 16,384 MB of memory, shared_buffers is set to 4096MB, effective_cache_size to
		// 8192MB and work_mem to max(4, 64) = 64MB.
		long mb = CROSUtils.os.getTotalPhysicalMemorySize() / (1024 * 1024);
		executePrepared("alter system set shared_buffers = '" + (mb / 4) + "MB'", null);
		executePrepared("alter system set effective_cache_size = '" + (mb / 2) + "MB'", null);
		executePrepared("alter system set work_mem = '" + Math.max(4, mb / 256) + "MB'", null);
		executePrepared("select pg_reload_conf()", null);
	}

	public void setServerID(String id) {
		// A null or empty id is ignored, so the stored server id is never blanked.
		if (id == null || id.isEmpty()) {
			return;
		}
		serverid = id;
		ros.runningargs.put("serverid", id);
		executePrepared("update serverparams set value=? where key='serverid'", new Object[]{id});
	}

	// ---- loaders

	public void loadCustomers() {
		// The union with 0 loads customer 0 even when customersettings has no row for it.
		for (Object[] o : getVectorFromDBKW2("select distinct customerid from customersettings union select 0 order by 1")) {
			ros.getCustomer(((Number) o[0]).intValue());
		}
	}

	public void loadPortalUsers() {
		// The map is cleared first, so a reload drops portal users deleted from the table.
		ros.portalusers.clear();
		for (Object[] o : getVectorFromDBKW2("select id,ipregex,userregex from portalusers")) {
			ros.portalusers.put(((Number) o[0]).intValue(), new CPortalUser(((Number) o[0]).intValue(), (String) o[1], (String) o[2]));
		}
	}

	/** The Gigastor appliances saved from the settings form, their settings kept encrypted under the server id. */
	public void loadGigastors() {
		for (Object[] o : getVectorFromDBKW2("select url,settings from gigastors")) {
			String settings = CROSUtils.decrypt((String) o[1]);
			// An empty decrypted text is treated as an empty settings object, so missing fields
			// come through as empty strings.
			JSONObject s = new JSONObject(settings.isEmpty() ? "{}" : settings);
			ros.addGigastor((String) o[0], s.optString("display"), s.optString("username"), s.optString("password"), true);
		}
	}

	/** Fills ros.ldapGroups, the provisioned LDAP groups the sign-in matches: name to settings with the group's dagid. */
	public void loadLDAPGroups() {
		ros.ldapGroups.clear();
		for (Object[] o : getVectorFromDBKW2("select name,settings,dagid from ldapgroups")) {
			// A NULL settings column becomes an empty object. The row's dagid is added to the
			// stored settings.
			ros.ldapGroups.put((String) o[0], new JSONObject(o[1] == null ? "{}" : (String) o[1]).put("dagid", ((Number) o[2]).intValue()));
		}
	}

	public void loadServerSubnets(int customerid) {
		CCustomerData cd = ros.getCustomer(customerid);
		for (Object[] o : getVectorFromDBprepared("select id,subnetaddress,subnetmask from serversubnets where customerid=?", new Object[]{customerid})) {
			long id = ((Number) o[0]).longValue();
			// Address and mask come back as BigDecimal from numeric columns and are turned into
			// BigInteger.
			cd.serverSubnets.put(id, new CServerSubnets(cd, id, ((BigDecimal) o[1]).toBigInteger(), ((BigDecimal) o[2]).toBigInteger()));
		}
	}

	/**
	 * Loads the threat lists: subscriptions (blacklistsources), local lists with their entries, and the whitelist.
	 */
	public void loadLocalBlacklist() {
		for (Object[] o : getVectorFromDBKW2("select url,display,updateperiod,customerprovided,severity,confidence from blacklistsources")) {
			// putIfAbsent keeps a subscription already in memory, so reloading does not replace
			// existing objects.
			ros.subscriptedBlacklists.putIfAbsent((String) o[0], new CBlacklistSubscription((String) o[0], (String) o[1], ((Number) o[2]).longValue(),
					(Boolean) o[3], ros, ((Number) o[4]).intValue(), ((Number) o[5]).intValue(), false));
		}
		for (Object[] o : getVectorFromDBKW2("select address,mask,username,reason,entered from whitelist")) {
			CWhiteList wl = new CWhiteList(((BigDecimal) o[0]).toBigInteger(), ((BigDecimal) o[1]).toBigInteger(), (String) o[2], (String) o[3], ((Number) o[4]).longValue());
			ros.whitelist.putIfAbsent(wl.address, wl);
		}
		for (Object[] o : getVectorFromDBKW2("select id,display,severity,confidence from blacklistslocal")) {
			// Local lists are keyed as "Local List " plus their id, and an entry already present
			// is kept.
			String key = "Local List " + o[0];
			if (!ros.localBlacklists.containsKey(key)) {
				ros.localBlacklists.put(key, new CBlacklistSubscription(ros, ((Number) o[0]).intValue(), (String) o[1], ((Number) o[2]).intValue(), ((Number) o[3]).intValue()));
			}
		}
		blackListLastUpdate = System.currentTimeMillis();
	}

	/**
	 * Trims the tables the space savers (top-N counters) write to down to the summary retention.
	 */
	public void updateSpaceSavers() {
		// The same summary retention span applies to all four tables.
		for (String table : new String[]{"summarytraffic", "summarytrafficinterfacein", "summarytrafficinterfaceout", "summarygroup"}) {
			deleteOld(table, summaryinterfacesstorageduration);
		}
	}

	// ---- settings export and import ("Database" section)

	static final String[] exportedTables = {"serversubnets", "serversubnetport", "portalusers", "reportlinks", "macvendors", "ldapgroups", "ldapnestedgroups"};

	/**
	 * Each exported table becomes an array of column-to-value objects under "Database". A table
	 * that fails to read is logged and exported as an empty array.
	 */
	public void getConfiguration(JSONObject response) {
		JSONObject db = new JSONObject();
		for (String table : exportedTables) {
			Vector<String> headings = new Vector<>();
			JSONArray rows = new JSONArray();
			try {
				for (Object[] o : query("select * from " + table, null, headings)) {
					JSONObject row = new JSONObject();
					for (int i = 0; i < o.length; i++) {
						row.put(headings.get(i), o[i] == null ? JSONObject.NULL : o[i]);
					}
					rows.put(row);
				}
			} catch (SQLException e) {
				log.warn(table + " " + e.getMessage());
			}
			db.put(table, rows);
		}
		response.put("Database", db);
	}

	/**
	 * Replaces the rows of each exported table that the import holds; only the table's own columns are used.
	 */
	public void setConfiguration(JSONObject db, JSONObject response) {
		for (String table : exportedTables) {
			if (!db.has(table)) {
				continue;
			}
			Vector<String> columns = new Vector<>();
			try {
				// The "where false" query returns no rows but fills columns with the table's real
				// column names. These filter the imported keys.
				query("select * from " + table + " where false", null, columns);
			} catch (SQLException e) {
				response.put(table, e.getMessage());
				continue;
			}
			// All existing rows go before the import is inserted. A table is cleared only after
			// its columns were read, and only when the import has an entry for it.
			executePrepared("delete from " + table, null);
			JSONArray rows = db.getJSONArray(table);
			for (int r = 0; r < rows.length(); r++) {
				JSONObject row = rows.getJSONObject(r);
				ArrayList<String> cols = new ArrayList<>();
				ArrayList<Object> vals = new ArrayList<>();
				for (String c : columns) {
					// Keys that are not columns, and null values, are left out, so those columns
					// take their database defaults.
					if (row.has(c) && !row.isNull(c)) {
						cols.add(c);
						vals.add(row.get(c));
					}
				}
				// For three columns the placeholder list is "?,?,?". A row with no usable column
				// is skipped without an error.
				if (!cols.isEmpty() && !executePrepared("insert into " + table + " (" + String.join(",", cols) + ") values (" + "?,".repeat(cols.size() - 1) + "?)", vals.toArray())) {
					response.put(table, "row " + r + " not imported");
				}
			}
		}
		// Only portal users and LDAP groups are reloaded into memory after an import.
		loadPortalUsers();
		loadLDAPGroups();
	}

	// ---- users, groups and audit

	public void addUserEvent(CUser user, String source, String category, String type, String params) {
		// Queued rather than written at once; the row is stored on the next pass of run. A null
		// user is recorded with an empty email.
		preparedRunner.addPrepared("insert into userevents (firstseen,userid,source,category,type,params) values (?,?,?,?,?,?)",
				new Object[]{System.currentTimeMillis(), user == null ? "" : user.getEmail(), source, category, type, params});
	}

	/**
	 * A local user (status 1) gets a salted hash of password; an LDAP user (status 2) keeps the marker its caller gives ("LDAP"):
	 * it signs in against the LDAP server.
	 */
	public void addUser(String email, String name, String password, CUser addedBy, int status) {
		String salt = CPasswordHasher.getSalt();
		// A salt is made for every user, but only status 1 hashes with it; any other status stores
		// password as given.
		String hashed = status == 1 ? CPasswordHasher.createSaltedPassword(password, salt) : password;
		executePrepared("insert into users (name,email,password,salt,settings,status,dagid) values (?,?,?,?,?,?,?)",
				new Object[]{name, email, hashed, salt, new JSONObject().put("permissions", new JSONArray().put("Normal User")).put("addedby", addedBy == null ? "" : addedBy.getEmail()).toString(), status, 1});
	}

	public void updatePassword(String email, String password) {
		String salt = CPasswordHasher.getSalt();
		// The email is lowercased both for the update and for the cache removal, so the cached
		// user is reloaded with the new hash.
		executePrepared("update users set salt=?,password=? where email=?", new Object[]{salt, CPasswordHasher.createSaltedPassword(password, salt), email.toLowerCase()});
		ros.userHash.remove(email.toLowerCase());
	}

	private void updateUserSetting(String email, String key, Object value) {
		// A read-modify-write of the settings JSON. If the user row is missing, an empty object is
		// used, and the update then matches no row.
		JSONObject settings = new JSONObject(getStringFromDB("select settings from users where email=?", new Object[]{email}, "{}"));
		settings.put(key, value);
		executePrepared("update users set settings=? where email=?", new Object[]{settings.toString(), email});
		ros.userHash.remove(email);
	}

	public void updatePermissions(String email, String permissions) {
		JSONArray jsa = new JSONArray();
		// A blank string stores an empty permissions array. Any other value is trimmed and stored
		// as one entry.
		if (!permissions.trim().isEmpty()) {
			jsa.put(permissions.trim());
		}
		updateUserSetting(email, "permissions", jsa);
	}

	public void updateUserName(String email, String name) {
		executePrepared("update users set name=? where email=?", new Object[]{name, email});
		ros.userHash.remove(email);
	}

	public void updateUserTheme(String email, String theme) {
		updateUserSetting(email, "theme", theme);
	}

	public void updateUserReport(String email, String report) {
		updateUserSetting(email, "defaultreport", report);
	}

	public void addLDAPGroup(String group, Object permissions, String addedBy) {
		// A String array becomes the permissions list. Any other value, null included, becomes one
		// string, such as "null".
		JSONArray p = permissions instanceof String[] ? new JSONArray((String[]) permissions) : new JSONArray().put(String.valueOf(permissions));
		executePrepared("insert into ldapgroups (name,settings,dagid,addedby,added) values (?,?,?,?,?)",
				new Object[]{group, new JSONObject().put("permissions", p).toString(), 0, addedBy, System.currentTimeMillis()});
		// New groups get dagid 0. Reloading makes the change visible to ros.ldapGroups at once.
		loadLDAPGroups();
	}

	public void removeLDAPGroup(String group, String removedBy) {
		log.warn(removedBy + " removes LDAP group " + group);
		executePrepared("delete from ldapgroups where name=?", new Object[]{group});
		loadLDAPGroups();
	}

	public void addLDAPNestedGroup(String group, String addedBy) {
		executePrepared("insert into ldapnestedgroups (name,addedby,added) values (?,?,?)", new Object[]{group, addedBy, System.currentTimeMillis()});
	}

	public void removeLDAPNestedGroup(String group, String removedBy) {
		log.warn(removedBy + " removes nested LDAP group " + group);
		executePrepared("delete from ldapnestedgroups where name=?", new Object[]{group});
		// Also drops the cached members of that group, so they are looked up again.
		ROS.nestedGroupMembers.remove(group);
	}

	/**
	 * Stores the group's settings: every request parameter except the action itself.
	 */
	@SuppressWarnings("rawtypes")
	public void updateGroupSettings(String group, Hashtable params) {
		JSONObject settings = new JSONObject(getStringFromDB("select settings from ldapgroups where name=?", new Object[]{group}, "{}"));
		for (Object k : params.keySet()) {
			// Every other request key is written into settings, overwriting a key of the same
			// name; keys not in the request keep their old values.
			if (!k.equals("action") && !k.equals("ldapgroup")) {
				settings.put((String) k, CROSUtils.getParamValue(params, (String) k, ""));
			}
		}
		executePrepared("update ldapgroups set settings=? where name=?", new Object[]{settings.toString(), group});
		loadLDAPGroups();
	}

	public void addPortalUser(String ipregex, String userregex) {
		// Portal users take their ids from the shared negative counter.
		int id = getNewUniqueID();
		executePrepared("insert into portalusers (id,ipregex,userregex) values (?,?,?)", new Object[]{id, ipregex, userregex});
		ros.portalusers.put(id, new CPortalUser(id, ipregex, userregex));
	}

	public void removePortalUser(int id, CUser user) {
		log.warn(user + " removes portal user " + id);
		executePrepared("delete from portalusers where id=?", new Object[]{id});
		ros.portalusers.remove(id);
	}

	public void addReportlink(String url, String display, boolean popout) {
		// Delete then insert keeps one row per url, and the in-memory map entry is replaced the
		// same way.
		executePrepared("delete from reportlinks where url=?", new Object[]{url});
		executePrepared("insert into reportlinks (url,display,popout) values (?,?,?)", new Object[]{url, display, popout});
		ROS.reportlinks.put(url, new CReportLinks(url, display, popout));
	}

	public void removeReportlink(String url) {
		executePrepared("delete from reportlinks where url=?", new Object[]{url});
		ROS.reportlinks.remove(url);
	}

	public void addServerSubnet(int customerid, String address, String mask) {
		// Subnet ids come from the shared negative counter. Addresses and masks are parsed into
		// BigInteger before the subnet saves itself.
		long id = getNewUniqueID();
		CCustomerData cd = ros.getCustomer(customerid);
		CServerSubnets s = new CServerSubnets(cd, id, CROSUtils.inet_atob(address), CROSUtils.inet_atob(mask));
		s.save();
		cd.serverSubnets.put(id, s);
	}

	public void removeServerSubnet(int customerid, long id) {
		// Removed from memory first. An unknown id does nothing in the database.
		CServerSubnets s = ros.getCustomer(customerid).serverSubnets.remove(id);
		if (s != null) {
			s.remove();
		}
	}

	public void addServerSubnetPort(int customerid, long id, String port, String description) {
		CServerSubnets s = ros.getCustomer(customerid).serverSubnets.get(id);
		if (s != null) {
			s.addPort(false, port, description);
		}
	}

	public void removeServerSubnetPort(int customerid, long id, String port, String description) {
		CServerSubnets s = ros.getCustomer(customerid).serverSubnets.get(id);
		if (s != null) {
			log.debug("remove port " + port + " " + description);
			s.removePort(port);
		}
	}

	static long macPrefixKey(String prefix, int prefixLength) {
		String hex = prefix.replaceAll("[^0-9A-Fa-f]", "");
		hex = hex.substring(0, Math.min(prefixLength, hex.length()));
		// The prefix keeps only hex digits, cut to prefixLength digits, and is shifted to fill 12
		// hex digits. "00:1A:2B" with length 6 gives 0x001A2B000000. An empty prefix gives key 0.
		return Long.parseLong(hex.isEmpty() ? "0" : hex, 16) << (4 * (12 - hex.length()));
	}

	private void putMacVendor(String prefix, String name, int prefixLength) {
		// Vendors are grouped by prefix length, so the same digits with different lengths are
		// separate entries.
		CROSUtils.macVendorsprefixed.computeIfAbsent(prefixLength, k -> new HashMap<>()).put(macPrefixKey(prefix, prefixLength), name);
	}

	public void saveMacVendor(String prefix, String name, int prefixLength) {
		// Delete then insert keeps one row per prefix and length.
		executePrepared("delete from macvendors where prefix=? and prefixlength=?", new Object[]{prefix, prefixLength});
		executePrepared("insert into macvendors (prefix,name,prefixlength) values (?,?,?)", new Object[]{prefix, name, prefixLength});
		putMacVendor(prefix, name, prefixLength);
	}

	public void removeMacVendor(String prefix, int prefixLength) {
		executePrepared("delete from macvendors where prefix=? and prefixlength=?", new Object[]{prefix, prefixLength});
		Map<Long, String> h = CROSUtils.macVendorsprefixed.get(prefixLength);
		if (h != null) {
			h.remove(macPrefixKey(prefix, prefixLength));
			if (h.isEmpty()) {
				// The two-argument remove drops the length group only if it is still this same
				// empty map.
				CROSUtils.macVendorsprefixed.remove(prefixLength, h);
			}
		}
	}

	// ---- alert handling settings

	static final String[] netflowEventKeys = {"syslogEnabledBlackListSrc", "syslogEnabledBlackListDst", "syslogEnabledDeviceRestartsSendingFlows", "syslogEnabledDeviceStopsSendingFlows",
			"syslogEnabledSynDstNetworkAndPortSweep", "syslogEnabledSynDstPortSweep", "syslogEnabledSynDstUnreachableServer", "syslogEnabledSynSrcNetworkAndPortSweep",
			"syslogEnabledSynSrcPort", "syslogEnabledSynSrcNetworkSweep", "syslogEnabledProfile", "mailEnabledBlackListSrc", "mailEnabledBlackListDst",
			"mailEnabledSynDstNetworkAndPortSweep", "mailEnabledSynDstPortSweep", "mailEnabledSynDstUnreachableServer", "mailEnabledSynSrcNetworkAndPortSweep",
			"mailEnabledSynSrcPort", "mailEnabledSynSrcNetworkSweep", "mailEnabledProfile", "mailEnabledDeviceRestartsSendingFlows", "mailEnabledDeviceStopsSendingFlows"};
	static final String[] interfaceEventKeys = {"syslogEnabledInterfaceUsageTriggered", "syslogEnabledInterfaceUsageCleared", "mailEnabledInterfaceUsageTriggered", "mailEnabledInterfaceUsageCleared"};

	/**
	 * A form sends only the ticked boxes: each key of the set is stored true when present and false otherwise.
	 */
	@SuppressWarnings("rawtypes")
	private void changeEventHandling(String[] keys, Hashtable params, CUser user) {
		// Users without their own customer data change the server-wide customer's settings.
		CCustomerData cd = user.customerData != null ? user.customerData : ROS.customerData;
		for (String k : keys) {
			// A key counts as ticked when present with any value except "false". An absent key is
			// stored as "false", so an unticked box clears the setting.
			cd.addSettingSingle(k, params.containsKey(k) && !CROSUtils.getParamValue(params, k, "false").equals("false") ? "true" : "false", false);
		}
	}

	@SuppressWarnings("rawtypes")
	public void changeNetflowEventHandling(Hashtable params, CUser user) {
		changeEventHandling(netflowEventKeys, params, user);
	}

	@SuppressWarnings("rawtypes")
	public void changeInterfaceEventHandling(Hashtable params, CUser user) {
		changeEventHandling(interfaceEventKeys, params, user);
	}

	// ---- multi-server (postgres_fdw) backends and running queries

	final ConcurrentHashMap<Integer, CMultiServerTarget> multiServerTargets = new ConcurrentHashMap<>();

	public void addMultiServerBackend(int id, String host, String port, String dbname, String username, String password, long created, String email, boolean save) {
		// An existing id is updated in place. Only with save set is the target written back, which
		// lets loadMultiServerBackends relink without writing again.
		CMultiServerTarget t = multiServerTargets.get(id);
		if (t == null) {
			t = new CMultiServerTarget(this, id, host, port, dbname, username, password, created, email);
			multiServerTargets.put(id, t);
		} else {
			t.update(this, host, port, dbname, username, password, created, email);
		}
		if (save) {
			t.save(this);
		}
	}

	/** The saved backends, linked again at start so that they can be changed and removed. */
	public void loadMultiServerBackends() {
		for (Object[] o : getVectorFromDBKW2("select id,host,port,dbname,username,password,created,userid from multiservertargets")) {
			addMultiServerBackend(((Number) o[0]).intValue(), (String) o[1], (String) o[2], (String) o[3], (String) o[4], (String) o[5], ((Number) o[6]).longValue(), (String) o[7], false);
		}
	}

	public void removeMultiServerBackend(int id) {
		// Dropped only when the id was known in memory.
		CMultiServerTarget t = multiServerTargets.remove(id);
		if (t != null) {
			t.drop(this);
		}
	}

	public void saveMultserverSettings(int id, String key, String value) {
		CMultiServerTarget t = multiServerTargets.get(id);
		if (t == null) {
			return;
		}
		// Only the keys dbname, username and password change a value. Any other key, host and port
		// included, re-saves the target unchanged.
		t.update(this, t.getHost(), t.getPort(), key.equals("dbname") ? value : t.getDbname(), key.equals("username") ? value : t.getUsername(),
				key.equals("password") ? value : t.getPassword(), t.getCreated(), t.getEmail());
		t.save(this);
	}

	/**
	 * Runs a statement on the remote server of a multi-server backend.
	 */
	public void fdwExecute(CMultiServerTarget target, String sql) {
		executePrepared("create extension if not exists dblink", null, true);
		// The remote connection string is built from the target's host, port, database, user and
		// password, and the statement runs there through dblink_exec. A failure is only logged.
		executePrepared("select dblink_exec(?, ?)", new Object[]{"host=" + target.getHost() + " port=" + target.getPort() + " dbname=" + target.getDbname()
				+ " user=" + target.getUsername() + " password=" + target.getPassword(), sql});
	}

	public void killQuery(long pid) {
		// The pid is cast to int because pg_terminate_backend takes an integer.
		executePrepared("select pg_terminate_backend(?::int)", new Object[]{pid});
	}

	public void cancelQuery(String sql, CUser user) {
		log.warn(user + " cancels " + sql);
		// Cancels every backend whose current query text equals sql exactly, except this
		// connection's own backend.
		executePrepared("select pg_cancel_backend(pid) from pg_stat_activity where query=? and pid<>pg_backend_pid()", new Object[]{sql});
	}
}
