/*
 * Tests the profile matchers on hand-built flow records. Address, port, protocol, traffic group
 * and MAC matchers each compare one field of the record against a value string. Sub-object and
 * named matchers combine children looked up by id in a shared table. populate resolves those ids
 * and returns how many are still missing, so a named matcher built before its children needs a
 * second call.
 */
package ros.profiler;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.Hashtable;

import org.junit.Test;

import ros.servers.CFlowRecord;

public class CProfileBaseTest {

	private static BigInteger ip(String s) throws Exception {
		return ros.CROSUtils.inet_atob(s); // as the flow decoders store it

	}

	private static CFlowRecord flow(String src, String dst, int srcport, int dstport, int proto) throws Exception {
		CFlowRecord f = new CFlowRecord();
		f.srcadd = ip(src);
		f.dstadd = ip(dst);
		f.srcport = srcport;
		f.dstport = dstport;
		f.proto = proto;
		return f;
	}

	@Test
	public void addressesMatchSinglesRangesAndSubnetsOnTheRightSide() throws Exception {
		CFlowRecord f = flow("10.1.2.3", "192.168.0.9", 40000, 443, 6);
		assertTrue(new CProfileMatcherAddSrc(1, "n", "d", "10.0.0.0/8", false).match(f));
		assertFalse(new CProfileMatcherAddDst(2, "n", "d", "10.0.0.0/8", false).match(f));
		assertTrue(new CProfileMatcherAddDst(2, "n", "d", "1.1.1.1, 192.168.0.1-192.168.0.10", false).match(f));
		assertFalse(new CProfileMatcherAddDst(2, "n", "d", "192.168.0.10-192.168.0.20", false).match(f));
		// CProfileMatcherAdd checks either side, and the destination matches here.
		assertTrue(new CProfileMatcherAdd(3, "n", "d", "192.168.0.9", false).match(f));
		assertFalse(new CProfileMatcherAdd(3, "n", "d", "not-an-ip,172.16.0.0/12", false).match(f));
	}

	@Test
	public void portsProtocolAndNegate() throws Exception {
		CFlowRecord f = flow("10.1.2.3", "10.1.2.4", 40000, 443, 17);
		assertTrue(new CProfileMatcherPortDst(5, "n", "d", "80,443", false).match(f));
		assertFalse(new CProfileMatcherPortSrc(4, "n", "d", "80,443", false).match(f));
		assertTrue(new CProfileMatcherPort(6, "n", "d", "1024-65535", false).match(f));
		assertFalse(new CProfileMatcherProtocol(7, "n", "d", "6", false).match(f));
		// Negate inverts the result: protocol 17 fails the value 6, so the negated matcher
		// matches.
		assertTrue(new CProfileMatcherProtocol(7, "n", "d", "6", true).match(f));
		CProfileMatcherPortDst p = new CProfileMatcherPortDst(5, "n", "d", "22", false);
		// setValue replaces the port list after construction, turning a miss on 22 into a hit on
		// 443.
		p.setValue("443");
		assertTrue(p.match(f));
		// traffic group ids come from a name's hash, so a negative one is one value, not a range
		f.customerid = -92935703;
		assertTrue(new CProfileMatcherTGSrc(9, "n", "d", "-92935703", false).match(f));
		// A range between two negative bounds is written with a double dash and still parses.
		assertTrue(new CProfileMatcherTGSrc(9, "n", "d", "-92935800--92935700", false).match(f));
	}

	@Test
	public void macsInAnyNotation() throws Exception {
		CFlowRecord f = flow("10.1.2.3", "10.1.2.4", 1, 2, 6);
		f.macsrc = 0x001122334455L;
		assertTrue(new CProfileMatcherMACSrc(8, "n", "d", "00:11:22:33:44:55", false).match(f));
		assertTrue(new CProfileMatcherMACSrc(8, "n", "d", "00-11-22-33-44-55", false).match(f));
		assertTrue(new CProfileMatcherMAC(10, "n", "d", "00:11:22:33:44:00-00:11:22:33:44:ff", false).match(f));
		assertFalse(new CProfileMatcherMACDst(9, "n", "d", "00:11:22:33:44:55", false).match(f));
	}

	@Test
	public void subObjectsAndNamedObjectsCombineTheirChildren() throws Exception {
		CFlowRecord f = flow("10.1.2.3", "10.9.9.9", 40000, 443, 6);
		Hashtable<Integer, CProfileBase> table = new Hashtable<Integer, CProfileBase>();
		table.put(1, new CProfileMatcherAddSrc(1, "n", "d", "10.1.2.3", false));
		table.put(2, new CProfileMatcherPortDst(2, "n", "d", "80", false));
		CProfileMatcherSubObjectOR or = new CProfileMatcherSubObjectOR(table, null, 3, "n", "d", "1,2", false);
		CProfileMatcherSubObjectAND and = new CProfileMatcherSubObjectAND(table, null, 4, "n", "d", "1,2", false);
		assertTrue(or.match(f));
		assertFalse(and.match(f));
		table.put(3, or);
		table.put(4, and);

		// A named object that refers to a later one resolves only on a second pass.
		CProfileMatcherAnd named = new CProfileMatcherAnd(table, null, 5, "n", "d", "3,6", false);
		// Id 6 is not in the table yet, so one reference is left unresolved.
		assertEquals(1, named.populate(table));
		table.put(6, new CProfileMatcherSubObjectAND(table, null, 6, "n", "d", "1", true));
		assertEquals(0, named.populate(table));
		// Id 3 matches but id 6, a negated AND of id 1, does not, so the named AND is false;
		// negating the named matcher makes it true.
		assertFalse(named.match(f));
		named.negate = true;
		assertTrue(named.match(f));

		// After adding protocol matchers 7 and 8, the value lists 8 where 7 would be and
		// getExisting(7) returns id 8, so the test expects a second matcher of the same kind to
		// replace the first.
		named.add(new CProfileMatcherProtocol(7, "n", "d", "6", false));
		named.add(new CProfileMatcherProtocol(8, "n", "d", "17", false));
		named.updateValue();
		assertEquals("3,6,8", named.value);
		assertEquals(8, named.getExisting(7).id);
	}
}
