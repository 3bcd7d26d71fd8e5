/*
 * Checks that CKCircularArraylistDeduper refuses a flow equal to one of the last two it accepted
 * and accepts it again once newer flows push it out.
 */
package ros;

import static org.junit.Assert.*;

import java.math.BigInteger;

import org.junit.Test;

import ros.servers.CFlowRecord;

public class CKCircularArraylistDeduperTest {

	private static CFlowRecord flow(int srcport, long start) {
		// Only srcport and the start time vary, and the start is used for two of the arguments;
		// the remaining fields are the same in every flow.
		return new CFlowRecord(0, 5, start, 0, BigInteger.valueOf(167772161L), BigInteger.valueOf(167772162L), BigInteger.ZERO, 1, 2, 3, 300, start, 10,
				srcport, 443, 0x1b, 6, 0, 0, 0, 0, "", "", 0, 0, 0, 0, "", 0, 0, 1, null, "", null, 0, 0, 0, new CDataField[0], (byte) 0, 0, 0);
	}

	@Test
	public void repeatWithinWindowIsDroppedUntilPushedOut() {
		CKCircularArraylistDeduper d = new CKCircularArraylistDeduper(null, 2);
		assertTrue(d.put(flow(1000, 5000)));
		assertTrue(d.put(flow(1001, 5000)));
		// Same srcport and start as the first flow, still among the last two accepted: refused.
		assertFalse(d.put(flow(1000, 5000)));
		assertTrue(d.put(flow(1000, 6000)));
		assertTrue(d.put(flow(1002, 5000)));
		// Accepted flows since then were (1000,6000) and (1002,5000), so the first flow is no
		// longer in the window.
		assertTrue(d.put(flow(1000, 5000)));
	}
}
