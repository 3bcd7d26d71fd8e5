/*
 * Checks CIPRanges lookups: bounds are inclusive, and where ranges overlap the one added first
 * wins. Adding the same bounds again replaces the entry, and ranges can be removed by source id or
 * by exact bounds.
 */
package ros;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class CIPRangesTest {

	private static BigInteger b(long v) {
		return BigInteger.valueOf(v);
	}

	@Test
	public void inRangeIsInclusiveAndFirstAddedWins() {
		CIPRanges r = new CIPRanges("geo");
		r.add(b(10), b(20), "GB", "London", 1.0, 2.0);
		r.add(b(15), b(30), "FR", "Paris", 3.0, 4.0);
		assertEquals("GB", r.inRange(b(10)).countryiso);
		// 15 to 20 overlaps both ranges; GB was added first and wins up to its upper bound of 20
		// inclusive.
		assertEquals("GB", r.inRange(b(20)).countryiso);
		assertEquals("FR", r.inRange(b(21)).countryiso);
		assertNull(r.inRange(b(31)));
	}

	@Test
	public void upsertRemoveAndSourceIds() {
		CIPRanges r = new CIPRanges("list");
		r.add(b(1), b(5), "US", "a", 0.0, 0.0, 7);
		// Same bounds as the entry before, so it replaces that entry: the list stays at 2 and CA
		// is returned.
		r.add(b(1), b(5), "CA", "b", 0.0, 0.0, 8);
		r.add(b(6), b(9), "DE", "c", 0.0, 0.0, 0);
		assertEquals(2, r.list.size());
		assertEquals("CA", r.inRange(b(3)).countryiso);
		// The range with source id 8 goes, but the one with id 0 stays, as the non-null lookup of
		// 7 shows.
		r.removeRangesBySourceIds(new ArrayList<>(Arrays.asList(8, 0)));
		assertNull(r.inRange(b(3)));
		assertNotNull(r.inRange(b(7)));
		r.removeRange(b(6), b(9));
		assertTrue(r.list.isEmpty());
	}
}
