/*
 * Checks how CStatsValues turns successive counter samples into per-second rates. It covers a
 * 32-bit counter wrapping, a 64-bit counter resetting, and values stored unchanged when no
 * difference is taken.
 */
package ros;

import static org.junit.Assert.*;

import org.junit.Test;

public class CStatsValuesTest {

	@Test
	public void perSecondDeltaWithCounterWrap() {
		CStatsValues v = new CStatsValues();
		// The first sample only sets the baseline, so update reports false and the rates stay
		// zero.
		assertFalse(v.update(true, true, true, 1000, new long[]{1000, 5000}));
		assertArrayEquals(new long[]{0, 0}, v.current);
		assertTrue(v.update(true, true, true, 11000, new long[]{21000, 6000}));
		// Over 10 seconds, 20000 more gives 2000 per second and 1000 more gives 100.
		assertArrayEquals(new long[]{2000, 100}, v.current);
		// a 32-bit counter going down has wrapped: 4294967196 -> 100 is 200 more
		v.update(true, false, true, 12000, new long[]{4294967196L, 6000});
		// 4294967296 - 4294967196 + 100 = 200 over one second gives 200 per second.
		assertTrue(v.update(true, false, true, 13000, new long[]{100, 6100}));
		assertArrayEquals(new long[]{200, 100}, v.current);
		assertEquals(13000, v.lastUpdated);
	}

	@Test
	public void resetOf64BitCounterAndStatesWithoutDiff() {
		CStatsValues v = new CStatsValues();
		v.update(true, true, true, 1000, new long[]{10_000_000_000L, 0});
		v.update(true, true, true, 2000, new long[]{10_000_001_000L, 10});
		// A 64-bit counter that falls is taken as a reset, so update reports false and the
		// previous rates are kept.
		assertFalse(v.update(true, true, true, 3000, new long[]{5, 20}));
		assertArrayEquals(new long[]{1000, 10}, v.current);
		// The next sample measures from the reset value: 1000 in one second, and 10 in one second.
		assertTrue(v.update(true, true, true, 4000, new long[]{1005, 30}));
		assertArrayEquals(new long[]{1000, 10}, v.current);

		CStatsValues s = new CStatsValues();
		// With all three flags false, the values are stored as they arrive and update reports true
		// at once.
		assertTrue(s.update(false, false, false, 1000, new long[]{1, 2}));
		assertArrayEquals(new long[]{1, 2}, s.current);
	}
}
