/*
 * Checks how one syslog line is split into a device IP, a priority and key/value pairs. It covers
 * the space-separated key=value form and the semicolon-separated key: value form, and checks that
 * null input gives an empty result.
 */
package ros;

import static org.junit.Assert.*;

import org.junit.Test;

public class CSyslogKVTokenizerTest {

	@Test
	public void keyValueWithPrefixQuotesAndStrayTokens() {
		CSyslogKVTokenizer t = CSyslogKVTokenizer.parse("203.0.113.73:<134>src=10.0.0.1 user=\"jo smith\" noise dst=10.0.0.2 a=1 a=2 last=");
		assertEquals("203.0.113.73", t.deviceIp);
		assertEquals("134", t.priority);
		assertEquals("10.0.0.1", t.pairs.get("src"));
		assertEquals("jo smith", t.pairs.get("user"));
		assertEquals("10.0.0.2", t.pairs.get("dst"));
		// A repeated key keeps its last value.
		assertEquals("2", t.pairs.get("a"));
		// A token without = is dropped, and a key with an empty value is not stored at all.
		assertFalse(t.pairs.containsKey("noise"));
		assertFalse(t.pairs.containsKey("last"));
	}

	@Test
	public void checkpointFormatTakesActionHeaderAndSegments() {
		// The leading word becomes the action, and each semicolon segment splits at its first
		// colon, so the time keeps its inner colons.
		CSyslogKVTokenizer t = CSyslogKVTokenizer.parse("drop Rule: outside_acl; src: 10.1.1.1; time: 12:30:01; bad segment");
		assertEquals("drop", t.pairs.get("action"));
		assertEquals("outside_acl", t.pairs.get("Rule"));
		assertEquals("10.1.1.1", t.pairs.get("src"));
		assertEquals("12:30:01", t.pairs.get("time"));
		// The segment without a colon adds nothing, which leaves exactly four pairs.
		assertEquals(4, t.pairs.size());
	}

	@Test
	public void emptyInputGivesEmptyResult() {
		CSyslogKVTokenizer t = CSyslogKVTokenizer.parse(null);
		assertNull(t.deviceIp);
		assertTrue(t.pairs.isEmpty());
	}
}
