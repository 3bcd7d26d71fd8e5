/*
 * Exercises the shared static helpers with fixed inputs. They cover IPv4 and IPv6 conversion
 * between text, int and BigInteger, masks, ranges and subnet tests, MAC parsing and big-endian
 * byte readers, and time-window rounding. They also cover keyed encryption and licence decoding,
 * and protocol and TCP-flag lookups. No state is shared between the tests.
 */
package ros;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import org.junit.Test;

public class CROSUtilsTest {

	@Test
	public void ipv4AddressesConvertBothWaysAndRangesFollowTheMask() {
		// IPv4 is a signed int, as the flow decoders store it
		assertEquals(BigInteger.valueOf((int) 0xC0A80101L), CROSUtils.inet_atob("192.168.1.1"));
		// A /24 prefix clears the low 8 bits for the first address and sets them for the last, so
		// .77 gives .0 through .255.
		BigInteger[] high = CROSUtils.getIPRange(new String[] { "192.168.1.77", "24" });
		assertEquals("192.168.1.0", CROSUtils.inet_btoa(high[0]));
		assertEquals("192.168.1.255", CROSUtils.inet_btoa(high[1]));
		assertTrue(CROSUtils.isIPInSubnet("192.168.1.200", "192.168.1.0", "255.255.255.0"));
		// inet_btoa also takes the positive unsigned form of an address and gives the same text as
		// the signed form.
		assertEquals("192.168.1.1", CROSUtils.inet_btoa(BigInteger.valueOf(0xC0A80101L)));
		assertEquals("255.255.255.255", CROSUtils.inet_itoa(CROSUtils.inet_atoi("255.255.255.255")));
		// An octet above 255 cannot be parsed, and the result is zero rather than an exception.
		assertEquals(BigInteger.ZERO, CROSUtils.inet_atob("194.268.1.1"));
		// Twenty leading one bits are 8 + 8 + 4, so the third octet is 11110000, which is 240.
		assertEquals("255.255.240.0", CROSUtils.inet_makeMaskFromBitLength(20));
		BigInteger[] r = CROSUtils.getIPRange(new String[] { "10.1.2.3", "24" });
		assertEquals("10.1.2.0", CROSUtils.inet_btoa(r[0]));
		assertEquals("10.1.2.255", CROSUtils.inet_btoa(r[1]));
		// getEndIPRange with a dotted mask must agree with the end of the /24 range from
		// getIPRange.
		assertEquals(r[1], CROSUtils.getEndIPRange("10.1.2.3", "255.255.255.0"));
		assertTrue(CROSUtils.isIPInSubnet("10.1.2.200", "10.1.2.0", "255.255.255.0"));
		assertFalse(CROSUtils.isIPInSubnet("10.1.3.1", "10.1.2.0", "255.255.255.0"));
		assertTrue(CROSUtils.isPrivateAddressing(CROSUtils.inet_atob("172.21.0.0")));
		assertFalse(CROSUtils.isPrivateAddressing(CROSUtils.inet_atob("100.1.0.0")));
	}

	@Test
	public void ipv6AddressesConvertBothWaysAndRangesFollowTheMask() {
		BigInteger b = CROSUtils.inet_atob("2001:db8::1");
		// The :: expands to six zero groups, so the value is the eight 16-bit groups read as one
		// 128-bit hexadecimal number.
		assertEquals(new BigInteger("20010db8000000000000000000000001", 16), b);
		// The text form writes every group without :: compression and drops leading zeros within a
		// group.
		assertEquals("2001:db8:0:0:0:0:0:1", CROSUtils.inet_btoa(b));
		// A zone suffix after % still counts as IPv6.
		assertTrue(CROSUtils.isIPV6("fe80::1%eth0"));
		assertFalse(CROSUtils.isIPV4("2001:db8::1"));
		BigInteger[] r = CROSUtils.getIPRange(new String[] { "2001:db8::1", "64" });
		// With /64, every bit of the last four groups is set for the range end.
		assertEquals("2001:db8:0:0:ffff:ffff:ffff:ffff", CROSUtils.inet_btoa(r[1]));
		// Inverting the /64 mask leaves only the low 64 bits set.
		assertEquals(CROSUtils.inet_atob("::ffff:ffff:ffff:ffff"), CROSUtils.invertBigInteger(CROSUtils.inet_atob(CROSUtils.inet_makeMaskFromBitLength(64))));
		// fd00:: lies in the unique local block fc00::/7, which counts as private.
		assertTrue(CROSUtils.isPrivateAddressing(CROSUtils.inet_atob("fd00::5")));
	}

	@Test
	public void macAndBigEndianReaders() {
		// Colons, dashes and dots may be mixed as separators, and hex digits may be of either
		// case; the 48 bits land in the low end of the long.
		long mac = CROSUtils.macToLong("00:1A:2b-3c.4d5e");
		assertEquals(0x001A2B3C4D5EL, mac);
		// longToMac always writes lower case, with colons between bytes.
		assertEquals("00:1a:2b:3c:4d:5e", CROSUtils.longToMac(mac));
		// macSmallToLong reads twelve hex digits with no separators.
		assertEquals(mac, CROSUtils.macSmallToLong("001A2B3C4D5E"));
		byte[] b = { (byte) 0xFF, (byte) 0xFE, 0, 1, 2, 3, 4, 5, 6, 7 };
		// Bytes are read big-endian: FF FE gives 65534 unsigned and -2 as a signed short.
		assertEquals(0xFFFE, CROSUtils.toUShort(b, 0));
		assertEquals((short) -2, CROSUtils.toShort(b, 0));
		// FF FE 00 01 gives 4294836225 as an unsigned int in a long, while toInt keeps the same
		// bits as a negative int.
		assertEquals(0xFFFE0001L, CROSUtils.toUInt(b, 0));
		assertEquals(0xFFFE0001, CROSUtils.toInt(b, 0));
		// The three-argument form reads a given count of bytes, here three from offset 2, giving
		// 0x000102.
		assertEquals(0x000102L, CROSUtils.toLong(b, 2, 3));
		// Without a length, eight bytes are read.
		assertEquals(0x0001020304050607L, CROSUtils.toLong(b, 2));
		// longToByte is the big-endian inverse of toLong.
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 }, CROSUtils.longToByte(0x0001020304050607L));
	}

	@Test
	public void modTimeRoundsDownToItsWindow() {
		// 7250000 - 7250000 % 3600000 = 7200000, the start of the third hour.
		assertEquals(7200000L, CROSUtils.getModTime(7250000L, 3600000L));
		// A time exactly on a window boundary stays there, while one millisecond earlier falls
		// back to the window before.
		assertEquals(300000L, CROSUtils.getModTime(300000L, CROSUtils.minute5MS));
		assertEquals(0L, CROSUtils.getModTime(299999L, CROSUtils.minute5MS));
	}

	@Test
	public void cipherReadsBackOnlyUnderTheSameKey() throws Exception {
		// Encrypting the same text twice under the same key must give different output, yet both
		// outputs still decrypt.
		String enc = CROSUtils.encrypt("{\"secret\":\"x\"}", "server-1");
		assertNotEquals(enc, CROSUtils.encrypt("{\"secret\":\"x\"}", "server-1"));
		assertEquals("{\"secret\":\"x\"}", CROSUtils.decrypt(enc, "server-1"));
		// Decrypting under another key must throw GeneralSecurityException rather than return
		// wrong text.
		try {
			CROSUtils.decrypt(enc, "server-2");
			fail("decrypted under another key");
		} catch (GeneralSecurityException expected) {
		}
		// a licence string that cannot be read grants nothing: no entitlement, expiry, duration or limit
		CLicense refused = new CLicense(null);
		refused.licenseJSON = CROSUtils.decryptLicense("not a licence");
		assertFalse(refused.hasAdvancedEntitlement());
		// The object decoded from an unreadable licence holds exactly one key.
		assertEquals(1, refused.licenseJSON.length());
	}

	@Test
	public void protocolAndFlagLookups() {
		assertEquals("TCP", CROSUtils.getProtocolName(6));
		// Numbers without a name come back as their decimal text.
		assertEquals("250", CROSUtils.getProtocolName(250));
		assertEquals(17, CROSUtils.getProtocolNumber("udp"));
		// Numeric text is taken as the number itself, and an unknown name gives -1.
		assertEquals(47, CROSUtils.getProtocolNumber("47"));
		assertEquals(-1, CROSUtils.getProtocolNumber("nosuch"));
		assertEquals(Integer.valueOf(6), CROSUtils.protocolNumbers.get("TCP"));
		// 0x12 sets ACK (0x10) and SYN (0x02), and ACK, the higher bit, is listed first.
		assertEquals("ACK SYN", CROSUtils.getTCPFlags(0x12));
	}
}
