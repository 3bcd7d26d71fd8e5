/*
 * Checks that IndexToMAC reads six MAC bytes from an SNMP table index after skipping the given
 * number of leading sub-identifiers.
 */
package ros;

import static org.junit.Assert.*;

import org.junit.Test;
import org.snmp4j.smi.OID;

public class CSNMPUtilsTest {

	@Test
	public void macFromTableIndex() {
		// dot1qTpFdbPort index: vlan.mac
		assertEquals(0x001122aabbccL, CSNMPUtils.IndexToMAC(new OID("10.0.17.34.170.187.204"), 1));
		// After skipping one, only three sub-identifiers remain, which is too few for a MAC, so
		// the result is 0.
		assertEquals(0, CSNMPUtils.IndexToMAC(new OID("10.0.17.34"), 1));
	}
}
