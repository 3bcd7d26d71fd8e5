/*
 * Serialises one minute's summary as a JSON string of type summary that lists only traffic groups
 * with hits; when none had hits, trafficgroups is an empty array.
 */
package ros;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the per-minute summary sent to the BI websocket: the traffic-group counters of the minute and the events
 * summarised in it.
 */
public class CSummaryBuilderBI {

	static String build(long firstseen, ArrayList<CTrafficGroup> groups, long events) {
		JSONArray tgs = new JSONArray();
		for (CTrafficGroup tg : groups) {
			if (tg.last_hits > 0) {
				tgs.put(tg.toJSON(false, true));
			}
		}
		return new JSONObject().put("type", "summary").put("firstseen", firstseen).put("trafficgroups", tgs).put("events", events).toString();
	}
}
