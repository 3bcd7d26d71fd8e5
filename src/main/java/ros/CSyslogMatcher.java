/*
 * Holds one parser rule, which is either a KV rule (type 3) that runs CSyslogKVTokenizer over its
 * test data or a regex rule whose pattern is compiled into one reusable Matcher. The constructor
 * first builds the field lookup tables from fieldsJSA and then calls updatePattern. For regex
 * rules, updatePattern times the rule against the test data of every other rule in
 * CCustomerData.allParserRules and then against its own test data. The field tables map
 * destination field names to regex group numbers or to KV key names, split by the meta_, metaint_
 * and metanum_ prefixes. A capped newest-first runtime error list is guarded by the object's lock,
 * and save re-tests the rule before it writes the rule's syslogprocessors row.
 */
package ros;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rules pattern matching and apply to parser rule workbench
 */
public class CSyslogMatcher {

    public int getType() {
        return type;
    }

    public Pattern getCompiledPattern() {
        return compiledPattern;
    }
    /**
     * Key of the syslogprocessors row in save, and the value testFailures uses to skip this rule
     * among all matchers.
     */
    public int id;
    /**
     * The value 3 selects the tokenizer path in updatePattern, getFieldName,
     * updateSyslogFieldMatcher and CSyslogMatcherUser, and any other value selects the regex path.
     */
    public int type;    
    /**
     * Objects with fieldid and fieldvalue: fieldid is read as a regex group number for regex rules
     * and as a key name text for KV rules.
     */
    JSONArray fieldsJSA = new JSONArray();
    public String name;
    public String description;
    public String testdata;
    public String pattern;
    public boolean tolowercase=false;
    /**
     * Milliseconds for patternitterationsTotest runs on the rule's own test data, or for one
     * tokenizer pass for KV rules; it is 0 when the regex test threw.
     */
    public long completionTime1000 = 0;

    public long getCompletionTime1000Others() {
        return completionTime1000Others;
    }
    /**
     * Summed milliseconds for running this regex on every other rule's test data; updatePattern
     * sets it to 0 for KV rules.
     */
    public long completionTime1000Others = 0;    
    /**
     * Left null for KV rules, because only the regex branch of updatePattern compiles it.
     */
    Pattern compiledPattern = null;
    /**
     * A single Matcher that testPattern and CSyslogMatcherUser.match both reset for each input, so
     * its groups reflect whichever call reset it last.
     */
    Matcher compiledMatcher = null;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getTestdata() {
        return testdata;
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isTolowercase() {
        return tolowercase;
    }

    public static Logger getLog() {
        return log;
    }

    /**
     * Fields are assigned before updatePattern because that method reads type, pattern and
     * testdata; an invalid regex makes Pattern.compile throw out of this constructor.
     */
    public CSyslogMatcher(int id,int type, String name, String description, String testdata, String pattern, boolean tolowercase, JSONArray fieldsJSA) {
        this.fieldsJSA=fieldsJSA;
        this.tolowercase= tolowercase;
        this.id=id;
        this.type=type;
        this.name = name;
        this.description = description;
        this.testdata = testdata;
        this.pattern = pattern;
        updateSyslogFieldMatcher(fieldsJSA);
        updatePattern();
    }
    /**
     * Cleared at the start of updatePattern and of testPattern, and set to the exception message
     * when a test throws.
     */
    public String errorMessage = "";

    public String getErrorMessage() {
        return errorMessage;
    }

    // Runtime error tracking
    private static final int MAX_RUNTIME_ERRORS = 100;
    
    /**
     * Holds one runtime failure: a formatted local time to the second, the error text and the
     * input data it concerned.
     */
    public static class RuntimeError {
        public final String timestamp;
        public final String error;
        public final String data;
        
        public RuntimeError(String timestamp, String error, String data) {
            this.timestamp = timestamp;
            this.error = error;
            this.data = data;
        }
        
        public String getTimestamp() { return timestamp; }
        public String getError() { return error; }
        public String getData() { return data; }
    }
    
    private final LinkedList<RuntimeError> runtimeErrors = new LinkedList<>();
    
    /**
     * Add a runtime error to the tracking list
     */
    public synchronized void addRuntimeError(String error, String data) {
        // A new SimpleDateFormat per call, because instances of that class hold mutable formatting
        // state.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // The newest entry goes to the head, so trimming from the tail drops the oldest; the 101st
        // add removes the first entry recorded.
        runtimeErrors.addFirst(new RuntimeError(timestamp, error, data));
        // Keep only the last MAX_RUNTIME_ERRORS entries
        while (runtimeErrors.size() > MAX_RUNTIME_ERRORS) {
            runtimeErrors.removeLast();
        }
    }
    
    /**
     * Get the list of runtime errors (newest first)
     */
    public synchronized List<RuntimeError> getRuntimeErrors() {
        // Returns a copy, so callers can iterate it outside the lock while addRuntimeError keeps
        // changing the list.
        return new ArrayList<>(runtimeErrors);
    }
    
    /**
     * Clear all runtime errors
     */
    public synchronized void clearRuntimeErrors() {
        runtimeErrors.clear();
    }
    private static final Logger log = Logger.getLogger("CSyslogMatcher");
    /**
     * Test output for the rule: regex groups 0..n from the first iteration, or key=value strings
     * for KV rules.
     */
    public Vector<String> matchResults = new Vector<>();
    // For KV parser: stores key=value pairs from tokenizer
    public LinkedHashMap<String, String> kvTestResults = new LinkedHashMap<>();
    
    public LinkedHashMap<String, String> getKvTestResults() {
        return kvTestResults;
    }
    
    public void updatePattern() {
        errorMessage = "";
        if (type == 3) {
            // KV parser: use hand rolled tokenizer
            long start = System.currentTimeMillis();
            try {
                matchResults.clear();
                kvTestResults.clear();
                CSyslogKVTokenizer result = CSyslogKVTokenizer.parse(testdata);

                if (result.deviceIp != null) {
                    matchResults.add("deviceIp=" + result.deviceIp);
                    kvTestResults.put("deviceIp", result.deviceIp);
                }
                if (result.priority != null) {
                    matchResults.add("priority=" + result.priority);
                    kvTestResults.put("priority", result.priority);
                }
                for (Map.Entry<String, String> e : result.pairs.entrySet()) {
                    matchResults.add(e.getKey() + "=" + e.getValue());
                    kvTestResults.put(e.getKey(), e.getValue());
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
                errorMessage = e.getMessage();
            }
            completionTime1000 = System.currentTimeMillis() - start;
            completionTime1000Others = 0;
        } else {
            // Text matcher: regex-based
            compiledPattern = Pattern.compile(pattern);
            // A matcher on empty input is created once here and later reset to each real input.
            compiledMatcher = compiledPattern.matcher("");
            // testFailures must run before the own-data test: both clear and refill matchResults,
            // so the later call leaves this rule's own groups there.
            completionTime1000Others = testFailures(CCustomerData.patternitterationsTotest);
            completionTime1000 = testPattern(id + ":" + name, testdata, CCustomerData.patternitterationsTotest);
        }

    }
    
    /**
     * Runs find the given number of times on the same input and returns the elapsed milliseconds.
     * Only the first iteration's groups are kept; group 0 is the whole match, and a group that
     * took no part adds null. With 0 iterations the list stays empty. On an exception the method
     * returns 0 and stores the message.
     */
    public long testPattern(String descript, String testDataToMatch, int itterations) {
        long start = System.currentTimeMillis();
        errorMessage = "";
        try {
            matchResults.clear();
            for (int j = 0; j < itterations; j++) {
                compiledMatcher.reset(testDataToMatch);
                if (compiledMatcher.find()) {
                    for (int i = 0; i <= compiledMatcher.groupCount(); i++) {
                        String res = compiledMatcher.group(i);
                        if (j == 0) {
                            matchResults.add(res);
                        }
                    }
                }
            }
            start = System.currentTimeMillis() - start;
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
            errorMessage = e.getMessage();
            start = 0;
        }
        log.debug("testPattern:" + id + ":" + name + " testing:" + descript + " itetrations:" + itterations + " took:" + start);

        return start;
        
    }
    /**
     * Runs this rule's matcher on the test data of each other rule, skipping the entries that
     * share this id, and sums the times; for example, runs of 3 ms and 5 ms give 8. Each inner
     * call overwrites matchResults and errorMessage.
     */
    public long testFailures(int itterations) {
        long ret = 0;        
        for (CSyslogMatcher m : CCustomerData.allParserRules.matchers) {
            if (m.id != this.id) {
                long addAmount = testPattern(m.id + ":" + m.name, m.testdata, itterations);
                ret += addAmount;
            }

        }
        completionTime1000Others = ret;
        return ret;
    }
    
    
    /**
     * Re-runs updatePattern first so the timings and test results follow the stored pattern. It
     * then inserts a row when no row has this id, or otherwise updates every column by id; the two
     * parameter arrays follow their own column orders.
     */
    void save(CDatabaseManager databaseManager,int customerid) {
        updatePattern();
        if (databaseManager.getLongFromDB("select count(*)::bigint from syslogprocessors where id=? ",new Object[]{id},0)==0)
            databaseManager.executePrepared("insert into syslogprocessors (id,type,name,description,testdata,pattern,tolowercase,customerid,fieldsjsa) values(?,?,?,?,?,?,?,?,?)  ", new Object[]{id,type,name,description,testdata,pattern,tolowercase,customerid,fieldsJSA.toString()});
        else
            databaseManager.executePrepared("update syslogprocessors set type=?, name=?, description=? , testdata=? , pattern=? , fieldsjsa=?, tolowercase=? , customerid=?  where id =?", new Object[]{type,name,description,testdata,pattern,fieldsJSA.toString(),tolowercase,customerid, id});
    }
    
    /**
     * For KV rules, compares the fieldid text with the decimal form of the argument, so 5 matches
     * "5". For regex rules, getInt throws a JSONException when fieldid is not numeric. Returns ""
     * when no entry matches.
     */
    public String getFieldName(int fieldid) {
        for (int i=0;i<fieldsJSA.length();i++) {
            JSONObject jso =fieldsJSA.getJSONObject(i);
            if (type == 3) {
                // KV parser: fieldid is a String key name
                if (jso.optString("fieldid", "").equals(String.valueOf(fieldid)))
                    return jso.getString("fieldvalue");
            } else {
                // Text matcher: fieldid is a numeric group number
                if (jso.getInt("fieldid")==fieldid) {
                    return jso.getString("fieldvalue");
                }
            }
        }
        return "";
    }
    
    /**
     * Get field name by key name (for KV parser)
     */
    public String getFieldName(String keyName) {
        // Compares fieldid as text whatever the rule type; an entry with no fieldid reads as "".
        for (int i = 0; i < fieldsJSA.length(); i++) {
            JSONObject jso = fieldsJSA.getJSONObject(i);
            if (jso.optString("fieldid", "").equals(keyName))
                return jso.getString("fieldvalue");
        }
        return "";
    }
    
    /**
     * Regex-rule tables: standard fields are keyed by the hashCode of the field name and meta
     * fields by their name without the prefix, and each value is a group number.
     */
    public HashMap<Integer, Integer> syslogFieldMatcher = new HashMap<>();
    public HashMap<String, Integer> metaFieldMatcher = new HashMap<>();
    public HashMap<String, Integer> metaIntFieldMatcher = new HashMap<>();
    public HashMap<String, Integer> metaNumFieldMatcher = new HashMap<>();
    
    // KV parser field matchers
    /** Maps destination field name hashCode -> key name (for standard fields) */
    public HashMap<Integer, String> kvFieldMatcher = new HashMap<>();
    /** Maps meta field name (without meta_ prefix) -> key name */
    public HashMap<String, String> kvMetaFieldMatcher = new HashMap<>();
    /** Maps meta field name (without metaint_ prefix) -> key name */
    public HashMap<String, String> kvMetaIntFieldMatcher = new HashMap<>();
    /** Maps meta field name (without metanum_ prefix) -> key name */
    public HashMap<String, String> kvMetaNumFieldMatcher = new HashMap<>();
    
    /**
     * Builds fresh maps and assigns them only when complete, rather than clearing and refilling
     * the live maps. Example: "metaint_bytes" goes to the integer table as "bytes" (substring(8)
     * strips the 8-character prefix), while "srcip" goes to the standard table under its hashCode.
     * For duplicate names, the later entry wins.
     */
    void updateSyslogFieldMatcher(JSONArray fieldsJSA) {
        this.fieldsJSA = fieldsJSA;
        
        if (type == 3) {
            // KV parser: populate KV-specific field matchers using keyName (fieldid as String)
            HashMap<Integer, String> kvFieldMatcherNew = new HashMap<>();
            HashMap<String, String> kvMetaFieldMatcherNew = new HashMap<>();
            HashMap<String, String> kvMetaIntFieldMatcherNew = new HashMap<>();
            HashMap<String, String> kvMetaNumFieldMatcherNew = new HashMap<>();
            
            for (int i = 0; i < fieldsJSA.length(); i++) {
                JSONObject jso = fieldsJSA.getJSONObject(i);
                String fieldvalue = jso.getString("fieldvalue");
                // For KV parser, fieldid contains the key name (as String)
                String keyName = jso.optString("fieldid", "");
                // A KV field without a key name would have nothing to look up in the tokenizer
                // pairs, so it is skipped.
                if (keyName.isEmpty()) continue;
                
                if (fieldvalue.startsWith("metaint_")) {
                    // Integer meta field
                    kvMetaIntFieldMatcherNew.put(fieldvalue.substring(8), keyName);
                } else if (fieldvalue.startsWith("metanum_")) {
                    // Numeric meta field
                    kvMetaNumFieldMatcherNew.put(fieldvalue.substring(8), keyName);
                } else if (fieldvalue.startsWith("meta_")) {
                    // Text meta field
                    kvMetaFieldMatcherNew.put(fieldvalue.substring(5), keyName);
                } else {
                    // Standard field
                    kvFieldMatcherNew.put(fieldvalue.hashCode(), keyName);
                }
            }
            kvFieldMatcher = kvFieldMatcherNew;
            kvMetaFieldMatcher = kvMetaFieldMatcherNew;
            kvMetaIntFieldMatcher = kvMetaIntFieldMatcherNew;
            kvMetaNumFieldMatcher = kvMetaNumFieldMatcherNew;
            // The early return leaves the regex tables unchanged for KV rules.
            return;
        }
        
        // Regex parsers: fieldid is the regex group number
        HashMap<Integer, Integer> syslogFieldMatcherNew = new HashMap<>();
        HashMap<String, Integer> metaFieldMatcherNew = new HashMap<>();
        HashMap<String, Integer> metaIntFieldMatcherNew = new HashMap<>();
        HashMap<String, Integer> metaNumFieldMatcherNew = new HashMap<>();

        for (int i=0;i<fieldsJSA.length();i++) {
            JSONObject jso =fieldsJSA.getJSONObject(i);
            String fieldvalue = jso.getString("fieldvalue");
            // getInt throws when fieldid is not numeric, which stops the rebuild before any table
            // is replaced.
            int fieldid = jso.getInt("fieldid");
            if (fieldvalue.startsWith("metaint_"))
                metaIntFieldMatcherNew.put(fieldvalue.substring(8),fieldid);
            else
            if (fieldvalue.startsWith("metanum_"))
                metaNumFieldMatcherNew.put(fieldvalue.substring(8),fieldid);
            else
            if (fieldvalue.startsWith("meta_"))
                metaFieldMatcherNew.put(fieldvalue.substring(5),fieldid);
            else
                syslogFieldMatcherNew.put(fieldvalue.hashCode(),fieldid);
        }
        syslogFieldMatcher = syslogFieldMatcherNew;
        metaFieldMatcher = metaFieldMatcherNew;
        metaIntFieldMatcher = metaIntFieldMatcherNew;
        metaNumFieldMatcher = metaNumFieldMatcherNew;

    }
    
    public JSONArray getFieldsJSA() {
        return fieldsJSA;
    }
    
    public HashMap<Integer, Integer> getSyslogFieldMatcher() {
        return syslogFieldMatcher;
    }
    

}
