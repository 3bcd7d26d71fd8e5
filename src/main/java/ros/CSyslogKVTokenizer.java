package ros;

import java.util.HashMap;

/**
 * Hand rolled KV tokenizer - independent of CSyslogMatcher
 */
public class CSyslogKVTokenizer {
    public String deviceIp;
    public String priority;
    public HashMap<String, String> pairs = new HashMap<>();

    /**
     * Never returns null. Null or empty input yields an object with null deviceIp and priority and
     * an empty pairs map.
     */
    public static CSyslogKVTokenizer parse(String message) {
        CSyslogKVTokenizer result = new CSyslogKVTokenizer();
        if (message == null || message.isEmpty())
            return result;

        int pos = 0;
        int len = message.length();

        // === Step 1: Check for device IP + priority prefix ===
        // Format: "IP:<digits>" e.g. "203.0.113.73:<134>"
        int angleBracketOpen = message.indexOf(":<");
        // Takes the first ":<" anywhere in the message and needs at least one character before it,
        // so a message that starts with ":<" gets no prefix.
        if (angleBracketOpen > 0) {
            int angleBracketClose = message.indexOf('>', angleBracketOpen + 2);
            if (angleBracketClose > angleBracketOpen + 2) {
                result.deviceIp = message.substring(0, angleBracketOpen);
                result.priority = message.substring(angleBracketOpen + 2, angleBracketClose);
                pos = angleBracketClose + 1;
            }
        }

        // === Step 2: Determine format and parse ===
        // Checkpoint format has "Key: Value" fields separated by semicolons
        // Key=Value format has "key=value key2=value2" separated by whitespace
        
        // Look for Checkpoint-style: key followed by ": " pattern
        boolean isCheckpoint = false;
        int firstEq = message.indexOf('=', pos);
        int firstSemi = message.indexOf(';', pos);
        
        // Checkpoint has fields like "Line Number:" ending with space
        // Look for ": " preceded by a letter, digit, ')' or '}'
        int firstColon = -1;
        // The bound len - 2 means a ": " made of the last two characters is never seen.
        for (int i = pos; i < len - 2; i++) {
            if (message.charAt(i) == ':' && message.charAt(i + 1) == ' ') {
                if (i > pos) {
                    char prev = message.charAt(i - 1);
                    if (Character.isLetterOrDigit(prev) || prev == ')' || prev == '}') {
                        firstColon = i;
                        break;
                    }
                }
            }
        }
        
        // Checkpoint is chosen only when a ';' and a qualifying ": " both exist and the colon
        // comes before any '='. "Drop Rule: x; src=1" is Checkpoint; "src=1; a: b" is not.
        if (firstSemi > 0 && firstColon > 0 && (firstEq < 0 || firstColon < firstEq)) {
            isCheckpoint = true;
        }
        
        if (isCheckpoint) {
            parseCheckpoint(message, pos, result);
        } else {
            parseKeyValue(message, pos, result);
        }

        return result;
    }

    /**
     * Parse KV=value format.
     * Handles: key="quoted value", key=unquoted_value, empty values
     */
    private static void parseKeyValue(String message, int start, CSyslogKVTokenizer result) {
        int len = message.length();
        int pos = start;

        // Tokens without '=' are skipped. A repeated key keeps its last value.
        while (pos < len) {
            // Skip whitespace
            while (pos < len && Character.isWhitespace(message.charAt(pos)))
                pos++;
            if (pos >= len)
                break;

            // Scan for '='
            int keyStart = pos;
            // A key stops at whitespace, so in "a b=1" the "a" is dropped and "b" becomes the key.
            while (pos < len && message.charAt(pos) != '=' && !Character.isWhitespace(message.charAt(pos)))
                pos++;

            if (pos >= len || message.charAt(pos) != '=') {
                // No '=' found - skip to next whitespace and continue
                while (pos < len && !Character.isWhitespace(message.charAt(pos)))
                    pos++;
                continue;
            }

            String key = message.substring(keyStart, pos);
            pos++; // skip '='

            // A '=' at the very end drops that key. "a= b=1" stores an empty value for "a",
            // because the unquoted scan stops at once.
            if (pos >= len)
                break;

            String value;
            // Quoted values may hold spaces but no escapes, so the next '"' ends the value. An
            // unclosed quote takes the rest of the message.
            if (message.charAt(pos) == '"') {
                // Quoted value - read until closing quote
                pos++; // skip opening quote
                int valueStart = pos;
                while (pos < len && message.charAt(pos) != '"')
                    pos++;
                value = message.substring(valueStart, pos);
                if (pos < len)
                    pos++; // skip closing quote
            } else {
                // Unquoted value - read until whitespace
                int valueStart = pos;
                while (pos < len && !Character.isWhitespace(message.charAt(pos)))
                    pos++;
                value = message.substring(valueStart, pos);
            }

            result.pairs.put(key, value);
        }
    }

    /**
     * Parse Checkpoint format.
     * Format: Action Key: Value; Field1: Value1; Field2: Value2 ...
     * Handles nested colons in values
     */
    private static void parseCheckpoint(String message, int start, CSyslogKVTokenizer result) {
        int len = message.length();

        // First token before first ';' is typically the action and a known field
        // e.g., "Drop Rule: outside_to_dmz_acl; Action:" or "Builtin Message: ..."
        int firstSemi = message.indexOf(';', start);
         
        // With no ';' the whole remainder is treated as the header.
        if (firstSemi < 0) firstSemi = len;
        
        // Handle the header (before first semicolon) - typically "Action Key: Value"
        String header = message.substring(start, firstSemi).trim();
        
        // Look for the first action word anywhere in the header
        String[] headerParts = header.split("\\s+");
        // The first header word that matches an action is stored with its original case.
        for (String part : headerParts) {
            String lower = part.toLowerCase();
            // Common Checkpoint actions
            if (lower.equals("accept") || lower.equals("drop") || 
                lower.equals("reject") || lower.equals("deny") || lower.equals("allow")) {
                result.pairs.put("action", part);
                break;
            }
        }
        
        // Now parse key: value from header
        int colonInHeader = header.lastIndexOf(": ");
        if (colonInHeader > 0) {
            // Work backwards to find key start
            int kStart = colonInHeader - 1;
            while (kStart > 0 && !Character.isWhitespace(header.charAt(kStart - 1)))
                kStart--;
            String hKey = header.substring(kStart, colonInHeader).trim();
            String hVal = header.substring(colonInHeader + 2).trim();
            if (!hKey.isEmpty() && !hVal.isEmpty()) {
                result.pairs.put(hKey, hVal);
            }
        }

        // Parse remaining semicolon-separated fields
        int pos = firstSemi + 1;
        while (pos < len) {
            int nextSemi = message.indexOf(';', pos);
            if (nextSemi < 0) nextSemi = len;
            
            String segment = message.substring(pos, nextSemi).trim();
            if (!segment.isEmpty()) {
                // Splits on the first ": ", so the value keeps any later colons. Segments without
                // ": " are dropped. A ';' inside a value always starts a new field.
                int colonPos = segment.indexOf(": ");
                if (colonPos > 0) {
                    String key = segment.substring(0, colonPos).trim();
                    String value = segment.substring(colonPos + 2).trim();
                    // Can overwrite "action" or the header pair when a segment has the same key.
                    result.pairs.put(key, value);
                }
            }
            pos = nextSemi + 1;
        }
    }
}
