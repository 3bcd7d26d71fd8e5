/*
 * Checks TraceProbe.parseHop on a hop line with one time after the address, a line with three
 * times before the address, a hop with no reply that has no ip, and a header line, for which null
 * is expected.
 */
package ros.snmpprobes;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

public class TraceProbeTest {

	@Test
	public void hopLinesAreParsed() {
		JSONObject h = TraceProbe.parseHop(" 3  10.1.2.3  4.567 ms");
		assertEquals(3, h.getInt("hop"));
		assertEquals("10.1.2.3", h.getString("ip"));
		assertEquals(4.567, h.getDouble("rttms"), 0.0001);
		JSONObject w = TraceProbe.parseHop("  2     1 ms    <1 ms     1 ms  192.168.0.1");
		assertEquals("192.168.0.1", w.getString("ip"));
		JSONObject silent = TraceProbe.parseHop(" 7  *");
		assertFalse(silent.has("ip"));
		assertNull(TraceProbe.parseHop("traceroute to 10.1.2.3 (10.1.2.3), 30 hops max"));
	}
}
