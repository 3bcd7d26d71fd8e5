/*
 * Collects parameterised insert and update statements from any thread into one queue per target
 * table, named after the table in the SQL. The database thread drains the queues with runAll. Each
 * queued item pairs the SQL text with its parameter array. runAll runs a table's items in queue
 * order on one connection and commits once per table.
 */
package ros;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

// Queues parameterised inserts and updates per target table; the database thread runs them in batches.
public class CPreparedRunner {
	private static final Logger log = Logger.getLogger("CPreparedRunner");
	static final Pattern TARGET = Pattern.compile("^\\s*(?:insert\\s+into|update)\\s+([A-Za-z0-9_]+)", Pattern.CASE_INSENSITIVE);
	final ConcurrentHashMap<String, LinkedBlockingQueue<Object[]>> prepared = new ConcurrentHashMap<>();
	CDatabaseManager dm;

	CPreparedRunner(CDatabaseManager dm) {
		this.dm = dm;
	}

	static String targetTable(String sql) {
		Matcher m = TARGET.matcher(sql);
		// Example: "update allmaclocations_3 set ..." gives allmaclocations_3, and any other
		// statement gives the empty name, whose queue runs without ensureTable.
		return m.find() ? m.group(1).toLowerCase() : "";
	}

	public LinkedBlockingQueue<Object[]> createPreparedVector(String name) {
		return prepared.computeIfAbsent(name, k -> new LinkedBlockingQueue<>());
	}

	public void addPrepared(String sql, Object[] values) {
		createPreparedVector(targetTable(sql)).add(new Object[]{sql, values});
	}

	public int preparedUpdatesAndInsertsSize() {
		int n = 0;
		for (LinkedBlockingQueue<Object[]> q : prepared.values()) {
			n += q.size();
		}
		return n;
	}

	/**
	 * Drains every queue; consecutive rows with the same SQL go out as one JDBC batch in one transaction.
	 */
	int runAll() {
		int done = 0;
		for (Map.Entry<String, LinkedBlockingQueue<Object[]>> e : prepared.entrySet()) {
			if (e.getValue().isEmpty()) {
				continue;
			}
			if (!e.getKey().isEmpty()) {
				dm.ensureTable(e.getKey());
			}
			List<Object[]> drained = new ArrayList<>();
			try (Connection conn = dm.conn("preparedRunner")) {
				conn.setAutoCommit(false);
				String current = null;
				PreparedStatement ps = null;
				Object[] item;
				while ((item = e.getValue().poll()) != null) {
					drained.add(item);
					// A change of SQL text flushes the batch so far and prepares the new
					// statement, so interleaved statements split into several batches.
					if (!item[0].equals(current)) {
						if (ps != null) {
							ps.executeBatch();
							ps.close();
						}
						current = (String) item[0];
						ps = conn.prepareStatement(current);
					}
					CDatabaseManager.setParams(ps, (Object[]) item[1]);
					ps.addBatch();
					done++;
				}
				if (ps != null) {
					ps.executeBatch();
					ps.close();
				}
				conn.commit();
			} catch (Exception ex) {
				log.warn("prepared batch on " + e.getKey() + " failed: " + ex);
				// Rows cut off by a lost or ended connection are queued again; rows that a
				// statement refuses are dropped, as they would fail on every run.
				String state = ex instanceof SQLException ? ((SQLException) ex).getSQLState() : null;
				// SQL state class 08 is the standard connection exception class.
				if (state != null && (state.startsWith("08") || state.startsWith("57P"))) {
					done -= drained.size();
					// drainTo appends the rows queued in the meantime after the failed ones, so
					// the queue is rebuilt with the failed rows first and the order kept; done no
					// longer counts them.
					e.getValue().drainTo(drained);
					e.getValue().addAll(drained);
				}
			}
		}
		return done;
	}
}
