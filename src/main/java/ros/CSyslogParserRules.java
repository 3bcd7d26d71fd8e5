/*
 * Keeps the rules in a list that is searched linearly by id; add, getMatcher and remove all work
 * on the id field.
 */
package ros;

import java.util.Vector;

/**
 * All syslog parser rules of the customer (table syslogprocessors), whether active or not.
 */
public class CSyslogParserRules {

    /**
     * In insertion order, with at most one rule per id.
     */
    public Vector<CSyslogMatcher> matchers = new Vector<CSyslogMatcher>();

    /**
     * Adding a rule with an existing id replaces the old one and moves it to the end of the list.
     */
    public void add(CSyslogMatcher matcher) {
        remove(matcher.id);
        matchers.add(matcher);
    }

    /**
     * Returns null when no rule has this id.
     */
    public CSyslogMatcher getMatcher(int id) {
        for (CSyslogMatcher matcher : matchers) {
            if (matcher.id == id) {
                return matcher;
            }
        }
        return null;
    }

    public void remove(int id) {
        // Removes every rule with this id, not only the first, and an unknown id changes nothing.
        matchers.removeIf(m -> m.id == id);
    }
}
