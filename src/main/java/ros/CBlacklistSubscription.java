package ros;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * One threat list: a subscribed list fetched from its URL every updatePeriod ms (table blacklistsources),
 * or a local list whose addresses are entered in the UI (tables blacklistslocal, blacklistslocalentries).
 */
public class CBlacklistSubscription {
    private static final Logger log = Logger.getLogger("CBlacklistSubscription");

    public int id;
    public String url;
    public String display;
    public long updatePeriod;
    public boolean customerprovided;
    public boolean local;
    public int severity;
    public int confidence;
    /**
     * Version of the list last taken: the license's "version" for provided lists, the fetch time otherwise.
     */
    public long lastseen = 0;
    public long lastUpdate = 0;
    public long hits = 0;
    public HashSet<BigInteger> entries = new HashSet<>();
    ROS ros;

    public CBlacklistSubscription(String url, String display, long updatePeriod, boolean customerprovided, ROS ros, int severity, int confidence, boolean local) {
        this.url = url;
        this.display = display;
        this.updatePeriod = updatePeriod;
        this.customerprovided = customerprovided;
        this.ros = ros;
        this.severity = severity;
        this.confidence = confidence;
        this.local = local;
    }

    /**
     * A local list (row of blacklistslocal), with its addresses read from blacklistslocalentries.
     */
    public CBlacklistSubscription(ROS ros, int id, String display, int severity, int confidence) {
        this("Local List " + id, display, 0, true, ros, severity, confidence, true);
        this.id = id;
        for (Object[] o : ros.databaseManager.getVectorFromDBprepared("select address from blacklistslocalentries where list=?", new Object[]{id})) {
            entries.add(new java.math.BigDecimal(o[0].toString()).toBigInteger());
        }
    }

    /**
     * Reads one address per line; blank lines, comments (# or ;) and lines that are no address are skipped,
     * and only the first word of a line is taken.
     */
    static HashSet<BigInteger> parse(BufferedReader in) throws java.io.IOException {
        HashSet<BigInteger> h = new HashSet<>();
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            String word = line.split("[\\s,;#]+")[0];
            if (CROSUtils.isIP(word)) {
                try {
                    h.add(CROSUtils.inet_atob(word));
                } catch (Exception e) {
                    log.debug("skipped " + word + " " + e);
                }
            }
        }
        return h;
    }

    /**
     * Fetches the list from its URL and replaces the entries; on failure the old entries stay.
     */
    boolean fetch() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(30000);
            c.setReadTimeout(60000);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                entries = parse(in);
            }
            lastUpdate = System.currentTimeMillis();
            log.debug("fetched " + url + " " + entries.size());
            return true;
        } catch (Exception e) {
            log.warn("fetch " + url + " " + e);
            return false;
        }
    }

    /**
     * A customer list is fetched again once its update period has passed.
     */
    public void updateCustomerlist() {
        if (!local && System.currentTimeMillis() - lastUpdate >= updatePeriod && fetch()) {
            lastseen = lastUpdate;
        }
    }

    /**
     * Takes the settings of the license's entry for this list, and fetches the list when the entry names a
     * version other than the one held, or when the update period has passed.
     */
    public void updateFromLicense(JSONObject jso) {
        display = jso.optString("name", display);
        severity = jso.optInt("severity", severity);
        confidence = jso.optInt("confidence", confidence);
        updatePeriod = jso.optLong("refreshPeriod", updatePeriod);
        long version = jso.optLong("version", lastseen);
        if ((version != lastseen || entries.isEmpty() || System.currentTimeMillis() - lastUpdate >= updatePeriod) && fetch()) {
            lastseen = version;
        }
    }

    /**
     * Adds this list's addresses to the union, keeping the highest severity per address.
     */
    public void updateAll(HashMap<BigInteger, Integer> all) {
        for (BigInteger b : entries) {
            all.merge(b, severity, Math::max);
        }
    }

    public void save() {
        ros.databaseManager.executePrepared("delete from blacklistsources where url=?", new Object[]{url});
        ros.databaseManager.executePrepared("insert into blacklistsources (url,display,updateperiod,customerprovided,severity,confidence) values (?,?,?,?,?,?)", new Object[]{url, display, updatePeriod, customerprovided, severity, confidence});
    }

    public void saveLocal() {
        ros.databaseManager.executePrepared("delete from blacklistslocalentries where list=?", new Object[]{id});
        for (BigInteger b : entries) {
            ros.databaseManager.executePrepared("insert into blacklistslocalentries (list,address) values (?,?)", new Object[]{id, b});
        }
    }

    public JSONObject toJSON() {
        return new JSONObject().put("id", id).put("url", url).put("display", display).put("updateperiod", updatePeriod)
                .put("customerprovided", customerprovided).put("severity", severity).put("confidence", confidence)
                .put("entries", entries.size()).put("hits", hits).put("lastseen", lastseen).put("lastupdate", lastUpdate);
    }
}
