/*
 * Wraps one CSyslogMatcher for live traffic and keeps hit and miss counts and millisecond timings.
 * match stores the last regex Matcher in m or the last tokenizer result in kvResult, and hasField
 * and getFieldValue read that stored state, so they belong after match on the same message. A KV
 * rule counts as a hit when the tokenizer finds at least two pairs.
 */
package ros;

import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class CSyslogMatcherUser {
    private static final Logger log = Logger.getLogger("CSyslogMatcherUser");

    public CSyslogMatcher getMatcher() {
        return matcher;
    }
    int id;
    CSyslogMatcher matcher;
    long matches = 0;
    long misses = 0;
    long latestTime;
    long totalHitTime;
    long totalMissTime;
    long maxHitTime;
    long maxMissTime;
    /**
     * Set to matcher.compiledMatcher itself by reset, so a later match through any user of the
     * same rule changes these groups.
     */
    public Matcher m;
    CSyslogKVTokenizer kvResult;  // Result from Hand rolled KV tokenizer
    
    long timer;

    public long getLatestTime() {
        return latestTime;
    }

    public long getTotalHitTime() {
        return totalHitTime;
    }

    public long getTotalMissTime() {
        return totalMissTime;
    }
    /**
     * Integer division truncates the average; for example, 7 ms over 2 hits gives 3.
     */
    public long getAvgHitTime() {
        if (matches==0) return 0;
        return totalHitTime/matches;
    }
    public long getAvgMissTime() {
        if (misses==0) return 0;
        return totalMissTime/misses;
    }
    

    CSyslogMatcherUser(CSyslogMatcher matcher) {
        id = matcher.id;
        this.matcher = matcher;
    }
    int getId() {
        return id;
    }
    ;
    boolean match(String string) {
        timer = System.currentTimeMillis();
        
        // KV parser uses hand rolled tokenizer instead of regex
        if (matcher.type == 3) {
            kvResult = CSyslogKVTokenizer.parse(string);
            // Consider it a match if we parsed at least 2 key=value pairs
            if (kvResult.pairs.size() >= 2) {
                matches++;
                latestTime = System.currentTimeMillis() - timer;
                totalHitTime += latestTime;
                if (maxHitTime < latestTime) {
                    // Logs only when a hit sets a new maximum above 100 ms.
                    if (latestTime > 100) {
                        log.debug("Very slow parser match " + matcher.name + " " + matcher.id + " took:" + latestTime + " " + string);
                    }
                    maxHitTime = latestTime;
                }
                return true;
            } else {
                misses++;
                latestTime = System.currentTimeMillis() - timer;
                if (maxMissTime < latestTime) {
                    maxMissTime = latestTime;
                }
                totalMissTime += latestTime;
                return false;
            }
        }
        
        // Text matcher: regex-based matching
        m = matcher.compiledMatcher.reset(string);
        if (m.find()) {
            matches++;
            latestTime = System.currentTimeMillis() - timer;
            totalHitTime += latestTime;
            if (maxHitTime < latestTime) {
                if (latestTime > 100) {
                    log.debug("Very slow parser match " + matcher.name + " " + matcher.id + " took:" + latestTime + " " + string);
                }
                maxHitTime = latestTime;
            }
            return true;
        } else {
            misses++;
            latestTime = System.currentTimeMillis() - timer;
            if (maxMissTime < latestTime) {
                maxMissTime = latestTime;
                if (latestTime > 100) {
                    log.debug("Very slow parser miss " + matcher.name + " " + matcher.id + " took:" + latestTime + " " + string);
                }
            }
            totalMissTime += latestTime;
            return false;
        }
    }

    /**
     * For regex rules this checks only that the field is mapped to a group, not that the group
     * took part in the last match; for KV rules the key must also be present in the latest pairs.
     */
    boolean hasField(int fieldHashCode) {
        if (matcher.type == 3) {
            // KV parser: look up key name from hashCode, then check if kvResult has that key
            String key = matcher.kvFieldMatcher.get(fieldHashCode);
            return key != null && kvResult != null && kvResult.pairs.containsKey(key);
        }
        // Text matcher: use regex group lookup
        return matcher.syslogFieldMatcher.containsKey(fieldHashCode);
    }
    
    String getFieldValue(int fieldHashCode) {
        if (matcher.type == 3) {
            // KV parser: look up key name from hashCode, then get value from kvResult
            String key = matcher.kvFieldMatcher.get(fieldHashCode);
            if (key != null && kvResult != null) {
                return kvResult.pairs.get(key);
            }
            return null;
        }
        // Text matcher: use regex group lookup
        Integer groupNum = matcher.syslogFieldMatcher.get(fieldHashCode);
        // m is kept after a miss too; group throws when the last find failed or the group number
        // exceeds the group count, and returns null for a group that took no part.
        if (groupNum != null && m != null)
            return m.group(groupNum);
        return null;
    }

    public long getMaxHitTime() {
        return maxHitTime;
    }

    public long getMaxMissTime() {
        return maxMissTime;
    }

    public long getMatches() {
        return matches;
    }

    public long getMisses() {
        return misses;
    }

    /**
     * The stored m and kvResult are left as they are; only statistics are reset.
     */
    void clearCounters() {
        misses=0;
        matches=0;
        latestTime=0;
        totalHitTime=0;
        totalMissTime=0;
        maxHitTime=0;
        maxMissTime=0;
    }
}
