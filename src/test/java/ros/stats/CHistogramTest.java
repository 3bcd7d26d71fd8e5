/*
 * Checks that a CHistogram with bands 10 and 100 counts 9 in the first row, 10 and a weighted 99
 * (count 5) in the second, and 500 in an overflow row, and that reset clears the counts.
 */
package ros.stats;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

public class CHistogramTest {

	@Test
	public void valuesFallInFirstBandAboveThemAndOverflowRow() {
		CHistogram h = new CHistogram("latency", new JSONObject("{\"bands\":[10,100]}"));
		h.offer(9);
		h.offer(10);
		h.offer(99, 5);
		h.offer(500);
		long[][] d = h.getData();
		assertEquals(1, d[0][1]);
		assertEquals(6, d[1][1]);
		assertEquals(1, d[2][1]);
		assertEquals(3, h.toJson().getJSONArray("data").length());
		h.reset();
		assertEquals(0, h.getData()[1][1]);
	}
}
