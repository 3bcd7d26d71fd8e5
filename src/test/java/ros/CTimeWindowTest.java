/*
 * Checks how a time window picks its bucket size, modder, so that a graph stays within maxPoints.
 * It also checks that the search start is rounded down to a bucket, and that a window with no
 * start or no length is widened.
 */
package ros;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

public class CTimeWindowTest {

	@Test
	public void moderationKeepsGraphsWithinMaxPoints() {
		long hour = 3600000L;
		CTimeWindow tw = new CTimeWindow(null, null, new JSONObject().put("starttime", 10 * hour + 90000L).put("endtime", 11 * hour + 90000L));
		// A one-hour window gets one-minute buckets, so the start 10 h + 90 s rounds down to 10 h
		// + 60 s.
		assertEquals(60000L, tw.modder);
		assertEquals(10 * hour + 60000L, tw.getSearchStartime());
		// Filter 1 uses the rounded start, while filter 2 keeps the exact requested start.
		assertTrue(tw.getTimeFilterSQL(1).contains("firstseen>=" + (10 * hour + 60000L)));
		assertTrue(tw.getTimeFilterSQL(2).contains("firstseen>=" + (10 * hour + 90000L)));

		tw = new CTimeWindow(null, null, new JSONObject().put("starttime", 0L).put("endtime", 7 * 24 * hour));
		// A seven-day window gets one-hour buckets, which is 168 points.
		assertEquals(hour, tw.modder);
		assertTrue(tw.getDuration() / tw.modder <= CTimeWindow.maxPoints);
		// A ten-year duration moderates to one bucket of seven days.
		assertEquals(7 * 86400000L, CTimeWindow.moderate(10 * 365 * 24 * hour));
	}

	@Test
	public void missingOrTooShortWindowIsWidened() {
		// With no start, the window reaches back defaultDuration from its end.
		CTimeWindow tw = new CTimeWindow(null, null, new JSONObject().put("endtime", 5000000L));
		assertEquals(5000000L - CTimeWindow.defaultDuration, tw.starttime);
		// A window of zero length is widened back from its end by forensicsMinDuration.
		tw = new CTimeWindow(null, null, new JSONObject().put("starttime", 5000000L).put("endtime", 5000000L));
		assertEquals(5000000L - ROS.forensicsMinDuration, tw.starttime);
	}
}
