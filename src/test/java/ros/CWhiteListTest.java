/*
 * Checks CWhiteList.match. An address matches when it lies in the stored network under the mask, a
 * full mask matches a single host, a zero mask matches only the stored address, and a null address
 * never matches.
 */
package ros;

import static org.junit.Assert.*;

import java.math.BigInteger;

import org.junit.Test;

public class CWhiteListTest {

	private static BigInteger ip(int a, int b, int c, int d) {
		// The first octet is shifted as a long, so first octets of 128 and up do not turn the
		// value negative.
		return BigInteger.valueOf(((long) a << 24) | (b << 16) | (c << 8) | d);
	}

	@Test
	public void addressesInsideTheMaskedNetworkMatch() {
		CWhiteList wl = new CWhiteList(ip(10, 1, 2, 0), ip(255, 255, 255, 0), "admin", "scanner", 0L);
		assertTrue(wl.match(null, ip(10, 1, 2, 0)));
		assertTrue(wl.match(null, ip(10, 1, 2, 255)));
		assertFalse(wl.match(null, ip(10, 1, 3, 1)));
		assertFalse(wl.match(null, null));

		CWhiteList host = new CWhiteList(ip(192, 168, 0, 7), ip(255, 255, 255, 255), "admin", "", 0L);
		assertTrue(host.match(null, ip(192, 168, 0, 7)));
		// One address below the host no longer matches under a full mask.
		assertFalse(host.match(null, ip(192, 168, 0, 6)));
	}

	@Test
	public void zeroMaskMatchesTheStoredAddressOnly() {
		CWhiteList wl = new CWhiteList(ip(10, 0, 0, 5), BigInteger.ZERO, "admin", "", 0L);
		assertTrue(wl.match(null, ip(10, 0, 0, 5)));
		assertFalse(wl.match(null, ip(10, 0, 0, 6)));
	}
}
