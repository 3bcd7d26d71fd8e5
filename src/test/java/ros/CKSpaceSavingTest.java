/*
 * Checks the top-N counting of CKSpaceSavingServers: offer() adds bytes, packets and a flow to a
 * key. When all slots are taken, a new key takes the smallest slot and inherits its counts, with
 * the inherited bytes kept as error. A new minute starts over empty.
 */
package ros;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.ArrayList;

import org.junit.Test;

public class CKSpaceSavingTest {

	private static BigInteger b(long v) {
		return BigInteger.valueOf(v);
	}

	@Test
	public void heavyHitterKeptAmongManyLightKeys() {
		CKSpaceSaving s = new CKSpaceSavingServers(3, 2);
		for (int i = 0; i < 100; i++) {
			// Key 1 gets 1000 bytes on each of its 100 offers, while the 10-byte keys keep
			// replacing one another in the other slots.
			s.offer(b(1), 1000, 1, 0);
			s.offer(b(100 + i), 10, 1, 0);
		}
		ArrayList<CKSpaceSaving.Counter> top = s.getTopN(2);
		assertEquals(2, top.size());
		assertEquals(b(1), top.get(0).key);
		// At least 100 × 1000 bytes, since inherited counts can only add to that.
		assertTrue(top.get(0).bytes >= 100 * 1000);
		assertEquals(100, top.get(0).flows);
	}

	@Test
	public void newKeyReplacesMinimumAndInheritsItsCounts() {
		CKSpaceSaving s = new CKSpaceSavingServers(2, 2);
		s.offer(b(1), 10, 1, 0);
		s.offer(b(2), 5, 2, 0);
		// Key 3 replaces key 2, the smallest (5 bytes, 2 packets, 1 flow), and inherits its
		// counts: 5 + 1 = 6 bytes, error 5, 2 + 1 = 3 packets, 1 + 1 = 2 flows.
		s.offer(b(3), 1, 1, 0);
		ArrayList<CKSpaceSaving.Counter> top = s.getTopN(5);
		assertEquals(2, top.size());
		assertEquals(b(1), top.get(0).key);
		CKSpaceSaving.Counter c = top.get(1);
		assertEquals(b(3), c.key);
		assertEquals(6, c.bytes);
		assertEquals(5, c.error);
		assertEquals(3, c.packets);
		assertEquals(2, c.flows);
	}

	@Test
	public void newMinuteStartsEmpty() {
		CKSpaceSaving s = new CKSpaceSavingServers(2, 2);
		s.offer(b(1), 10, 1, 59999);
		// 59999 and 60000 fall in different minutes, so the second offer starts over and only key
		// 2 remains.
		s.offer(b(2), 10, 1, 60000);
		ArrayList<CKSpaceSaving.Counter> top = s.getTopN(5);
		assertEquals(1, top.size());
		assertEquals(b(2), top.get(0).key);
	}
}
