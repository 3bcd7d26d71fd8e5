/*
 * Checks CBloomFilter: every added value is found, few unadded ones are, and an unrelated two-byte
 * value isn't reported.
 */
package ros;

import static org.junit.Assert.*;

import org.junit.Test;

public class CBloomFilterTest {

	private static byte[] ip(int i) {
		// Builds 10.x.y.z from the low 24 bits of i, so each i below 16 777 216 gives a distinct
		// address.
		return new byte[] { 10, (byte) (i >> 16), (byte) (i >> 8), (byte) i };
	}

	@Test
	public void addedValuesAreFoundAndOthersRarelyAre() {
		CBloomFilter f = new CBloomFilter(1, 64 * 1024, 3);
		assertFalse(f.contains(ip(1)));
		for (int i = 0; i < 500; i++) {
			f.add(ip(i));
		}
		// No false negatives: all 500 added values must be found.
		for (int i = 0; i < 500; i++) {
			assertTrue(f.contains(ip(i)));
		}
		int falsePositives = 0;
		for (int i = 500; i < 10500; i++) {
			if (f.contains(ip(i))) {
				falsePositives++;
			}
		}
		// Allows fewer than 20 false hits among 10 000 unadded addresses, that is under 0.2%.
		assertTrue("false positives " + falsePositives, falsePositives < 20);
	}

	@Test
	public void portBytesDifferingInOneByteAreDistinct() {
		CBloomFilter f = new CBloomFilter(1, 16 * 1024, 3);
		f.add(new byte[] { 0x01, (byte) 0xBB });
		assertTrue(f.contains(new byte[] { 0x01, (byte) 0xBB }));
		assertFalse(f.contains(new byte[] { 0x00, (byte) 0x50 }));
	}
}
