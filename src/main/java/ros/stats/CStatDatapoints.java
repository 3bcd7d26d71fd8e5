/*
 * increment is called with a timestamp and a value. It keeps a single running sum for the current
 * period and writes the previous period's sum only when a value from a later period arrives, so
 * the latest period stays unwritten until then.
 */
package ros.stats;

import org.apache.log4j.Logger;

import ros.ROS;

/**
 * A running statistic (packets received, memory used...) registered by ROS.addStat. Values are
 * summed per storeperiod; when save is set each period's sum is written to statvalues under the
 * statnames id (name.hashCode()) and rows older than storeage are dropped.
 */
public class CStatDatapoints {
	private static final Logger log = Logger.getLogger("CStatDatapoints");

	ROS ros;
	public String name;
	public String type;
	public int capacity;
	public long checkperiod;
	public long storeperiod;
	public long storeage;
	public boolean save;
	long storeStart = -1;
	long storeSum;

	public CStatDatapoints(ROS ros, String name, String type, int capacity, long checkperiod, long storeperiod, long storeage, boolean save) {
		this.ros = ros;
		this.name = name;
		this.type = type;
		this.capacity = capacity;
		this.checkperiod = checkperiod;
		this.storeperiod = storeperiod;
		this.storeage = storeage;
		this.save = save;
	}

	public synchronized void increment(long time, long value) {
		// Period start: with storeperiod 60000, time 125000 falls in the period starting at
		// 120000, and a later call at 185000 starts 180000 and writes the sum for 120000.
		long start = time - time % storeperiod;
		// storeStart -1 marks that no period has started yet, so the first call writes nothing; a
		// value from an earlier period is added to the current sum.
		if (storeStart >= 0 && start > storeStart) {
			if (save) store(storeStart, storeSum);
			storeSum = 0;
		}
		if (start > storeStart) storeStart = start;
		storeSum += value;
	}

	private void store(long time, long value) {
		try {
			ros.databaseManager.executePrepared("insert into statvalues (id,firstseen,value) values (?,?,?)", new Object[]{name.hashCode(), time, value}, true);
			// After each insert, rows more than storeage older than this period's start are
			// deleted. Failures are only logged at debug.
			ros.databaseManager.executePrepared("delete from statvalues where id=? and firstseen<?", new Object[]{name.hashCode(), time - storeage}, true);
		} catch (Exception e) {
			log.debug(e);
		}
	}
}
