/*
 * Aggregates every syslog exception that maps to one signature. It keeps the total count, first
 * and last times, up to MAX_SAMPLES_PER_GROUP stored samples and up to 50 distinct source IPs.
 * CSyslogExceptionManager calls addSample for each occurrence and persists groups through toJSON
 * and fromJSON. Writes to the count, times and IP set happen under the group's monitor. Samples
 * live in a copy-on-write list that readers can iterate without locking.
 */
package ros;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a group of syslog exceptions that share the same signature.
 * Maintains aggregated state (total count, timestamps, source IPs) plus sample instances.
 */
public class CSyslogExceptionGroup {
    public String signature;
    public String signatureHash;
    public CopyOnWriteArrayList<CSyslogException> samples = new CopyOnWriteArrayList<>();
    /**
     * Insertion order is kept, so formatted output lists the earliest IPs first. Access is guarded
     * by this group's monitor.
     */
    private final LinkedHashSet<BigInteger> sourceIPs = new LinkedHashSet<>();
    public int totalCount;
    /**
     * Starts at construction time. addSample lowers it when a sample carries an older time.
     */
    public long firstSeen; // epoch millis
    public long lastSeen;

    private static final int MAX_SAMPLES = CSyslogExceptionManager.MAX_SAMPLES_PER_GROUP;
    private static final int MAX_IPS = 50;

    public CSyslogExceptionGroup(String signature, String signatureHash) {
        this.signature = signature;
        this.signatureHash = signatureHash;
        this.firstSeen = System.currentTimeMillis();
        this.lastSeen = this.firstSeen;
    }

    /**
     * Add a sample exception to this group. Thread-safe via synchronization on this group.
     * Returns true if the sample was actually added (not dropped due to cap).
     */
    public synchronized boolean addSample(CSyslogException ex) {
        // Every call is counted, including samples dropped because the cap is full.
        totalCount++;
        // lastSeen takes the time of the most recently added sample, not the largest time seen.
        lastSeen = ex.getTimeSeen();
        if (firstSeen == 0 || ex.getTimeSeen() < firstSeen) {
            firstSeen = ex.getTimeSeen();
        }
        boolean changed = false;
        // Returns false once the cap holds, and the manager marks its state dirty only when this
        // returns true.
        if (samples.size() < MAX_SAMPLES) {
            samples.add(ex);
            changed = true;
        }
        // Once 50 IPs are held, new addresses are ignored. Repeated addresses never grow the set.
        if (sourceIPs.size() < MAX_IPS) {
            sourceIPs.add(ex.getSrcip());
        }
        return changed;
    }

    public String getSignature() { return signature; }
    public String getSignatureHash() { return signatureHash; }
    public int getTotalCount() { return totalCount; }
    public long getFirstSeen() { return firstSeen; }
    public long getLastSeen() { return lastSeen; }
    public List<CSyslogException> getSamples() { return samples; }

    public int getSourceIPCount() {
        synchronized (this) {
            return sourceIPs.size();
        }
    }

    /**
     * Returns a formatted string describing source IPs: first 5 then "and N more"
     */
    public String getFormattedSourceIPs() {
        // The IPs are copied under the lock and formatted outside it. Seven IPs give the first
        // five joined by ", " plus " and 2 more".
        List<BigInteger> ipList;
        int totalSize;
        synchronized (this) {
            ipList = new ArrayList<>(sourceIPs);
            totalSize = ipList.size();
        }
        StringBuilder sb = new StringBuilder();
        int limit = Math.min(5, totalSize);
        for (int i = 0; i < limit; i++) {
            if (i > 0) sb.append(", ");
            sb.append(CROSUtils.inet_btoa(ipList.get(i)));
        }
        if (totalSize > 5) {
            sb.append(" and ").append(totalSize - 5).append(" more");
        }
        return sb.toString();
    }

    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        obj.put("signature", signature);
        obj.put("signatureHash", signatureHash);
        obj.put("totalCount", totalCount);
        obj.put("firstSeen", firstSeen);
        obj.put("lastSeen", lastSeen);

        JSONArray samplesArr = new JSONArray();
        for (CSyslogException ex : samples) {
            samplesArr.put(ex.toJSON());
        }
        obj.put("samples", samplesArr);

        JSONArray ipsArr = new JSONArray();
        // The IP set needs the monitor while iterating. The samples list above does not, being
        // copy-on-write.
        synchronized (this) {
            for (BigInteger ip : sourceIPs) {
                ipsArr.put(ip.toString());
            }
        }
        obj.put("sourceIPs", ipsArr);
        return obj;
    }

    /**
     * Samples and IPs are added directly rather than through addSample, so totalCount and the
     * times come from the JSON unchanged. sourceIPs may be absent.
     */
    public static CSyslogExceptionGroup fromJSON(JSONObject obj) {
        CSyslogExceptionGroup group = new CSyslogExceptionGroup(
                obj.getString("signature"),
                obj.getString("signatureHash")
        );
        group.totalCount = obj.getInt("totalCount");
        group.firstSeen = obj.getLong("firstSeen");
        group.lastSeen = obj.getLong("lastSeen");

        JSONArray samplesArr = obj.getJSONArray("samples");
        for (int i = 0; i < samplesArr.length(); i++) {
            group.samples.add(CSyslogException.fromJSON(samplesArr.getJSONObject(i)));
        }

        if (obj.has("sourceIPs")) {
            JSONArray ipsArr = obj.getJSONArray("sourceIPs");
            for (int i = 0; i < ipsArr.length(); i++) {
                group.sourceIPs.add(new BigInteger(ipsArr.getString(i)));
            }
        }
        return group;
    }
}
