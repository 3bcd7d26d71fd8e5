package ros.kinetica;

import java.util.Map;

import org.apache.avro.generic.GenericData;
import org.apache.log4j.Logger;

import com.gpudb.BulkInserter;
import com.gpudb.GPUdb;
import com.gpudb.GenericRecord;
import com.gpudb.Type;

import ros.ROS;

// The feed of flow rows into the Kinetica table named by kinetica_url and kinetica_tablename, through Kinetica's bulk inserter.
public class CKineticaTarget implements Runnable {
	private static final Logger log = Logger.getLogger("CKineticaTarget");
	static final int batchSize = 10000;

	public static MyVectorKinetica vectorToSaver = new MyVectorKinetica();
	static Thread saver;
	static volatile boolean running;
	static BulkInserter<GenericRecord> inserter;
	static Type type;

	/** Takes the current settings; the connection is opened again on the next save. */
	public static synchronized void configure() {
		close();
		ROS.KINETICA_CONFIGURED = running && !ROS.KINETICA_URL.isEmpty() && !ROS.KINETICA_TABLENAME.isEmpty();
		log.warn("configure url:" + ROS.KINETICA_URL + " table:" + ROS.KINETICA_TABLENAME + " configured:" + ROS.KINETICA_CONFIGURED);
	}

	/** A saver still writing out what was queued before a stop goes on as the running one. */
	public static synchronized void start() {
		running = true;
		if (saver == null || !saver.isAlive()) {
			saver = new Thread(new CKineticaTarget());
			saver.setName("kineticaTarget");
			saver.start();
		}
		configure();
	}

	/** Devices stop adding rows at once; the saver writes what is queued and ends. */
	public static synchronized void stop() {
		running = false;
		ROS.KINETICA_CONFIGURED = false;
	}

	/** slot is the device's uniquedeviceid % 4; all slots share one queue. */
	public static void addFlows(int slot, Object[] row) {
		if (!vectorToSaver.addLimited(row))
			log.debug("kinetica queue full, dropped a row of slot " + slot);
	}

	private static synchronized void close() {
		try {
			if (inserter != null)
				inserter.close();
		} catch (Exception e) {
			log.warn(e, e.fillInStackTrace());
		}
		inserter = null;
	}

	private static synchronized void save(MyVectorKinetica vec) {
		if (vec.current.isEmpty())
			return;
		vec.toggle();
		long start = System.currentTimeMillis();
		try {
			if (inserter == null) {
				// the client's answer classes take String, which Avro 1.12's fast reader hands over as Utf8
				GenericData.get().setFastReaderEnabled(false);
				GPUdb gpudb = new GPUdb(ROS.KINETICA_URL);
				type = Type.fromTable(gpudb, ROS.KINETICA_TABLENAME);
				inserter = new BulkInserter<GenericRecord>(gpudb, ROS.KINETICA_TABLENAME, type, batchSize, (Map<String, String>) null);
			}
			for (Object[] row : vec.processing)
				inserter.insert(toRecord(row));
			inserter.flush();
		} catch (Exception e) {
			log.warn("saving " + vec.processing.size() + " rows to " + ROS.KINETICA_TABLENAME + " failed: " + e);
			close();
		} finally {
			long took = System.currentTimeMillis() - start;
			vec.saves++;
			vec.totalsavetime += took;
			if (took > vec.maxsavetime) {
				vec.maxsavetime = took;
				vec.maxattime = System.currentTimeMillis();
			}
			vec.processing.clear();
			if (vec.toggles > 100) {
				vec.toggles = 0;
				vec.processing.trimToSize();
			}
			vec.lastSaved = System.currentTimeMillis();
		}
	}

	/** Fills the table's columns in order, each value converted to the column's Java type. */
	static GenericRecord toRecord(Object[] row) {
		GenericRecord r = new GenericRecord(type);
		for (int i = 0; i < Math.min(row.length, type.getColumnCount()); i++) {
			Object v = row[i];
			Class<?> c = type.getColumn(i).getType();
			if (v == null)
				r.put(i, null);
			else if (c == Integer.class)
				r.put(i, v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString()));
			else if (c == Long.class)
				r.put(i, v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString()));
			else if (c == Double.class)
				r.put(i, v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString()));
			else if (c == Float.class)
				r.put(i, v instanceof Number ? ((Number) v).floatValue() : Float.valueOf(v.toString()));
			else
				r.put(i, v.toString());
		}
		return r;
	}

	@Override
	public void run() {
		while (ROS.keepRunning && (running || !vectorToSaver.current.isEmpty())) {
			try {
				save(vectorToSaver);
				Thread.sleep(250);
			} catch (Exception e) {
				log.warn(e, e.fillInStackTrace());
			}
		}
		close();
	}
}
