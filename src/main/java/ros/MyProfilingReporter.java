/*
 * Each run handles one customer; modTime becomes the firstseen of every row it inserts.
 */
package ros;

import org.apache.log4j.Logger;

// Writes each profiler's hits, exceptions and client count of the last minute into profilingstats, then starts the next minute.
public class MyProfilingReporter implements Runnable {
	private static final Logger log = Logger.getLogger("MyProfilingReporter");

	CCustomerData customerData;
	long modTime;

	public MyProfilingReporter(CCustomerData customerData, long modTime) {
		this.customerData = customerData;
		this.modTime = modTime;
	}

	@Override
	public void run() {
		try {
			for (CProfiler p : customerData.getProfilers()) {
				long hits = p.hits;
				long exceptions = p.exceptions;
				// Subtracts the value it read instead of setting zero, so counts added after the
				// read are kept for the next run.
				p.hits -= hits;
				p.exceptions -= exceptions;
				CCustomerData.ros.databaseManager.executePrepared(
						"insert into profilingstats (customerid,firstseen,profiler,hits,exceptions,clients) values (?,?,?,?,?,?)",
						new Object[] { customerData.customerid, modTime, p.id, hits, exceptions, p.clients.size() });
			}
		} catch (Exception e) {
			// A failure ends this run with a warning instead of escaping; profilers after the
			// failing one wait for the next run.
			log.warn(e, e.fillInStackTrace());
		}
	}
}
