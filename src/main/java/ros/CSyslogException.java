/*
 * Holds one stored syslog exception sample, with its id, time, source address, message and
 * optional signature hash, and converts it to and from JSON for persistence.
 */
package ros;

import java.math.BigInteger;

import org.json.JSONObject;

/**
 * Represents a single syslog exception sample.
 * id uniquely identifies the sample within the manager (monotonically increasing).
 */
public class CSyslogException {
    public long timeSeen;
    public String exception;
    public BigInteger srcip;
    public int id;
    public String signatureHash;

    public int getId() { return id; }

    public long getTimeSeen() {
        return timeSeen;
    }

    public BigInteger getSrcip() {
        return srcip;
    }

    public String getException() {
        return exception;
    }

    public String getSignatureHash() {
        return signatureHash;
    }

    public CSyslogException(int id, long timeSeen, BigInteger srcip, String exception) {
        this.id = id;
        this.srcip = srcip;
        this.timeSeen = timeSeen;
        this.exception = exception;
    }

    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("timeSeen", timeSeen);
        // The address is stored as its decimal BigInteger string, and fromJSON parses it back with
        // new BigInteger.
        obj.put("srcip", srcip.toString());
        obj.put("exception", exception);
        // The key is omitted when no hash is set, and fromJSON restores it only if present.
        if (signatureHash != null) {
            obj.put("signatureHash", signatureHash);
        }
        return obj;
    }

    /**
     * The id, timeSeen, srcip and exception keys are required: org.json's typed getters throw
     * JSONException when a key is missing.
     */
    public static CSyslogException fromJSON(JSONObject obj) {
        CSyslogException ex = new CSyslogException(
                obj.getInt("id"),
                obj.getLong("timeSeen"),
                new BigInteger(obj.getString("srcip")),
                obj.getString("exception")
        );
        if (obj.has("signatureHash")) {
            ex.signatureHash = obj.getString("signatureHash");
        }
        return ex;
    }
}
