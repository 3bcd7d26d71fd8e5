/*
 * Checks that the parser rule list is keyed by id. Adding an existing id replaces that rule and
 * moves it to the end, and removing an id drops its rule, while an unknown id is ignored.
 */
package ros;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.junit.Test;

public class CSyslogParserRulesTest {

	private static CSyslogMatcher rule(int id, String name) {
		// Every rule shares the same sample line and pattern, and only id and name differ, so the
		// test can tell which entry survived.
		return new CSyslogMatcher(id, 0, name, "", "user=alice ip=10.1.2.3", "user=(\\S+) ip=(\\S+)", false, new JSONArray());
	}

	@Test
	public void readdingAnIdReplacesTheRuleAndMovesItLast() {
		CSyslogParserRules rules = new CSyslogParserRules();
		rules.add(rule(1, "first"));
		rules.add(rule(2, "second"));
		rules.add(rule(1, "first again"));
		assertEquals(2, rules.matchers.size());
		assertEquals(2, rules.matchers.get(0).id);
		assertEquals("first again", rules.getMatcher(1).name);
		// getMatcher returns the same instance that the list holds, not a copy.
		assertSame(rules.matchers.get(1), rules.getMatcher(1));

		rules.remove(1);
		assertNull(rules.getMatcher(1));
		assertEquals(1, rules.matchers.size());
		rules.remove(99);
		assertEquals(1, rules.matchers.size());
	}
}
