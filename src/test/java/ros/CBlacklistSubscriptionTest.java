/*
 * Checks that CBlacklistSubscription.parse reads one address per line and that updateAll merges
 * several lists into one address-to-value map, where the higher value wins.
 */
package ros;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;

public class CBlacklistSubscriptionTest {

	@Test
	public void listLinesGiveAddressesAndUnionKeepsHighestSeverity() throws Exception {
		HashSet<BigInteger> h = CBlacklistSubscription.parse(new BufferedReader(new StringReader(
				"# feed header\n\n10.0.0.1\n 10.0.0.2 ; scanner\n10.0.0.3,botnet\n; comment\nnot-an-address\n1.2.3\n10.0.0.1\n")));
		assertEquals(3, h.size());
		assertTrue(h.contains(CROSUtils.inet_atob("10.0.0.2")));
		assertTrue(h.contains(CROSUtils.inet_atob("10.0.0.3")));

		CBlacklistSubscription low = new CBlacklistSubscription("http://lists.example/a", "A", 1000, true, null, 2, 50, false);
		CBlacklistSubscription high = new CBlacklistSubscription("http://lists.example/b", "B", 1000, true, null, 7, 50, false);
		low.entries = h;
		// entries starts out as a usable set, so high can be filled without assigning it.
		high.entries.add(CROSUtils.inet_atob("10.0.0.1"));
		HashMap<BigInteger, Integer> all = new HashMap<>();
		low.updateAll(all);
		high.updateAll(all);
		assertEquals(3, all.size());
		assertEquals(Integer.valueOf(7), all.get(CROSUtils.inet_atob("10.0.0.1")));
		assertEquals(Integer.valueOf(2), all.get(CROSUtils.inet_atob("10.0.0.3")));
	}
}
