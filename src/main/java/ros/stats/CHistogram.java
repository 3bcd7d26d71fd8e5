/*
 * Counts long values into bands whose upper limits come from the "bands" array in the config. The
 * constructor stores the name and config, then builds the table: one row per band plus an extra
 * overflow row, with the limit in column 0 and the count in column 1. offer adds to the first row
 * whose limit exceeds the value. reset zeroes only the counts, and toJson and getDataValues export
 * the table.
 */
package ros.stats;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple histogram: a set of time bands, each with an associated count.
 */
public class CHistogram {

    public JSONObject getConfig() {
        return config;
    }

    public String getName() {
        return name;
    }

    public long[][] getData() {
        return data;
    }

    /**
     * Splits the table into two parallel arrays: "times" holds the limits and "values" holds the
     * counts, with the overflow row's limit showing as 0.
     */
    public JSONObject getDataValues() {
        JSONObject ret = new JSONObject();
        JSONArray jsa = new JSONArray();
        JSONArray jsadata = new JSONArray();
        for (int i = 0; i < data.length; i++) {
            jsa.put(data[i][0]);
            jsadata.put(data[i][1]);
        }
        ret.put("times", jsa);
        ret.put("values", jsadata);
        return ret;
    }

    public JSONObject config;  //includes the bands
    public String name;
    long[][] data; //first column, the limit, second column, the count

    private final static Logger log = Logger.getLogger("CHistogram");


    public CHistogram(String name, JSONObject config) {
        this.name = name;
        this.config = config;
        setup();
    }

    public void reset() {
        for (int i = 0; i < data.length; i++) {
            data[i][1] = 0;
        }
    }

    /**
     * Limits are exclusive upper bounds, so with bands [10, 100], offer(5) counts in row 0,
     * offer(50) in row 1, and offer(100) in the overflow row. The overflow row's limit is never
     * compared.
     */
    public void offer(long value) {
        for (int i = 0; i < data.length - 1; i++) {
            if (value < data[i][0]) {
                data[i][1]++;
                return;
            }
        }
        data[data.length - 1][1]++;
    }

    /**
     * Same band choice as offer(value), but adds a weight instead of 1.
     */
    public void offer(long value, long add) {
        for (int i = 0; i < data.length - 1; i++) {
            if (value < data[i][0]) {
                data[i][1] += add;
                return;
            }
        }
        data[data.length - 1][1] += add;
    }

    public JSONObject toJson() {
        JSONObject ret = new JSONObject();
        JSONArray jsa = new JSONArray(data);
        ret.put("data", jsa);
        ret.put("config", config);
        ret.put("name", name);
        return ret;
    }

    private void setup() {

        try {
            JSONArray t = config.getJSONArray("bands");

            //internal is one longer, the last row catches everything above the highest band
            data = new long[t.length() + 1][2];
            for (int i = 0; i < data.length - 1; i++) {
                data[i][0] = t.getLong(i);
                data[i][1] = 0;
            }
        } catch (Exception e) {
            // A missing or non-numeric "bands" entry is only logged, so data may be left
            // unassigned or with limits filled only up to the failing entry.
            log.warn(e, e.fillInStackTrace());
        }
    }
}
