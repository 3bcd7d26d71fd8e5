/*
 * A background loop moves forward one minute window at a time and stays at least two minutes
 * behind the clock. For each window it copies the matching recent flow rows into flowsec through
 * the saved-table buffer and records the window in ros.lastFlowsecLeft. The dupes map carries
 * state from one window to the next. Between windows the loop sleeps for a second and runs the
 * hourly delete.
 */
package ros;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Keeps the flows of the addresses named in security events (eventtype above -130): each minute, once its flows
 * have had time to be stored, the recent (netflowrt) rows of that minute to or from those addresses are copied to flowsec.
 * Rows older than CDatabaseManager.flowsecduration are deleted every hour.
 */
public class CFlowSec implements Runnable {
	private static final Logger log = Logger.getLogger("CFlowSec");

	static final long window = 60000L;
	static final long delay = 2 * window;

	final ROS ros;
	/** flows already copied (address pair, ports, firstseen, device) to the window they were copied in */
	public ConcurrentHashMap<String, Long> dupes = new ConcurrentHashMap<>();
	long lastCleaned;

	CFlowSec(ROS ros) {
		this.ros = ros;
	}

	@Override
	public void run() {
		long left = CROSUtils.getModTime(System.currentTimeMillis() - delay, window);
		while (ROS.keepRunning) {
			try {
				long now = System.currentTimeMillis();
				// A window is copied only once its end is at least delay behind now. For example,
				// left 0 with a window of 60000 waits until now reaches 180000.
				if (left + window + delay <= now) {
					copyWindow(left);
					ros.lastFlowsecLeft = left;
					left += window;
					// Loops straight back without sleeping, so a backlog of windows after a pause
					// is caught up one window after another.
					continue;
				}
				if (now - lastCleaned > 3600000L) {
					ros.databaseManager.executePrepared("delete from flowsec where firstseen<?", new Object[] { now - CDatabaseManager.flowsecduration });
					lastCleaned = now;
				}
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				log.warn(e, e.fillInStackTrace());
			}
		}
	}

	void copyWindow(long left) {
		HashSet<BigInteger> addresses = new HashSet<>();
		for (Object[] o : ros.databaseManager.getVectorFromDBprepared("select distinct eventsrc,target from events where eventtype>-130 and firstseen>=? and firstseen<?",
				new Object[] { left, left + window })) {
			for (Object a : o) {
				if (a != null && CROSUtils.isIP(a.toString().trim())) {
					addresses.add(CROSUtils.inet_atob(a.toString().trim()));
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (BigInteger add : addresses) {
			Vector<Object[]> v = ros.databaseManager.getVectorFromDBprepared(
					"select srcadd,dstadd,srcport,dstport,pkts,bytes,firstseen,device from netflowrt where firstseen>=? and firstseen<? and (srcadd=? or dstadd=?)",
					new Object[] { left, left + window, add, add });
			for (Object[] o : v) {
				String row = o[0] + "\t" + o[1] + "\t" + o[2] + "\t" + o[3] + "\t" + o[4] + "\t" + o[5] + "\t" + o[6] + "\t" + o[7] + "\n";
				// One row is found once for each matching address, for example when both its
				// source and its destination are event addresses; putIfAbsent keeps only the first
				// copy.
				if (dupes.putIfAbsent(row, left) == null) {
					sb.append(row);
				}
			}
		}
		// Drops the entries of earlier windows, so dupes holds only the rows of the window just
		// copied.
		dupes.values().removeIf(w -> w < left);
		// addLimited returning false means the buffer refused the rows, and that raises a system
		// alert.
		if (sb.length() > 0 && !ros.databaseManager.getSavedTable("flowsec", null, true, 0L).myvector.addLimited(sb.toString().getBytes())) {
			ROS.customerData.systemAlert("Dropping rows on table flowsec");
		}
	}
}
