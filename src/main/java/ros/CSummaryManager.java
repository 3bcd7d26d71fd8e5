/*
 * Runs as a thread that checks the clock every second and, when the minute value changes,
 * summarises the minute just left. lastEventId carries the highest event id already handled from
 * one pass to the next.
 */
package ros;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Per-minute summary writer: closes the traffic groups' minute into summarytrafficgroups, adds the events stored
 * since the last pass to summaryevents (by event minute), and queues a BI summary in toSend for the websocket,
 * keeping at most ROS.summaryHistoryListSize.
 */
public class CSummaryManager implements Runnable {
	private static final Logger log = Logger.getLogger("CSummaryManager");

	static final long minute = 60000L;
	static final String eventKeys = "customerid,device,eventtype,eventsrctype,eventsrc,target,category,severity,country_src,country_dst";

	public ROS ros;
	public Vector<String> toSend = new Vector<>();
	long lastEventId = -1;

	@Override
	public void run() {
		long last = CROSUtils.getModTime(System.currentTimeMillis(), minute);
		lastEventId = ros.databaseManager.getLongFromDB("select coalesce(max(id),0)::bigint from events", null, 0L); // events from now on
		while (ROS.keepRunning) {
			try {
				Thread.sleep(1000);
				long now = CROSUtils.getModTime(System.currentTimeMillis(), minute);
				// If the minute value moves by several steps between checks, only last is
				// summarised and the skipped minutes get no summary.
				if (now > last) {
					summarise(last);
					last = now;
				}
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				// Any other failure is logged and the loop goes on at the next check; an interrupt
				// ends the thread.
				log.warn(e, e.fillInStackTrace());
			}
		}
	}

	void summarise(long firstseen) {
		ArrayList<CTrafficGroup> groups = new ArrayList<>(ROS.masterTrafficGroups.getAllTrafficGroups());
		StringBuilder sb = new StringBuilder();
		for (CTrafficGroup tg : groups) {
			sb.append(tg.rollSummary(firstseen));
		}
		if (sb.length() > 0 && !ros.databaseManager.getSavedTable("summarytrafficgroups", null, true, 0L).myvector.addLimited(sb.toString().getBytes())) {
			ROS.customerData.systemAlert("Dropping rows on table summarytrafficgroups");
		}

		long events = 0;
		long maxId = ros.databaseManager.getLongFromDB("select coalesce(max(id),0)::bigint from events", null, 0L);
		// A lastEventId of -1 means run has not set a base yet, and a max id that has not grown
		// means no new events, so nothing is counted or inserted.
		if (lastEventId >= 0 && maxId > lastEventId) {
			events = ros.databaseManager.getLongFromDB("select count(*)::bigint from events where id>? and id<=?", new Object[] { lastEventId, maxId }, 0L);
			// Both queries are bound to the same id range, so the count and the inserted rows
			// cover the same events; each event is filed under its own minute, so firstseen 125000
			// goes to 120000.
			ros.databaseManager.executePrepared("insert into summaryevents (firstseen," + eventKeys + ",eventcount) select firstseen-(firstseen%" + minute + ")," + eventKeys
					+ ",count(*) from events where id>? and id<=? group by firstseen-(firstseen%" + minute + ")," + eventKeys, new Object[] { lastEventId, maxId });
		}
		// Set even when the max id went down, so later passes start from the new max.
		lastEventId = maxId;
		ros.lastEventSummary = System.currentTimeMillis();

		toSend.add(CSummaryBuilderBI.build(firstseen, groups, events));
		// The oldest entries are dropped from the head: with a limit of 3 and four entries, the
		// first one is removed.
		while (toSend.size() > ROS.summaryHistoryListSize) {
			toSend.remove(0);
		}
	}
}
