/*
 * Keeps one pipeline's producer counters in atomic longs, so any thread can update them without
 * locks, and readers get each value through its getter or a JSON snapshot. Event counters rise
 * through increment or add calls, while cacheSize is a gauge that each setCacheSize call
 * overwrites. Nothing resets the counters, so they total from construction onward.
 */
package ros.gigacontext;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Per-pipeline observability counters for GigaContext producer.
 * <p>
 * All counters use AtomicLong for lock-free concurrent access.
 * Snapshot via toJSON().
 */
public class CGigaContextMetrics {

    private final String pipelineName;
    /**
     * offeredRaw has only a one-step increment, while offered and written also take batch counts
     * through their add methods.
     */
    private final AtomicLong offeredRaw = new AtomicLong();
    private final AtomicLong offered = new AtomicLong();
    private final AtomicLong written = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    private final AtomicLong flushes = new AtomicLong();
    /**
     * Holds the last reported size, which setCacheSize replaces rather than adds to.
     */
    private final AtomicLong cacheSize = new AtomicLong();

    /**
     * The name is stored as given and serves only as a label for the getter and the snapshot's
     * pipeline key.
     */
    public CGigaContextMetrics(String pipelineName) {
        this.pipelineName = pipelineName;
    }

    public void incrementOfferedRaw() {
        offeredRaw.incrementAndGet();
    }

    public void incrementOffered() {
        offered.incrementAndGet();
    }

    public void addOffered(long count) {
        offered.addAndGet(count);
    }

    public void incrementWritten() {
        written.incrementAndGet();
    }

    public void addWritten(long count) {
        written.addAndGet(count);
    }

    public void incrementDropped() {
        dropped.incrementAndGet();
    }

    public void incrementErrors() {
        errors.incrementAndGet();
    }

    public void incrementFlushes() {
        flushes.incrementAndGet();
    }

    public void setCacheSize(long size) {
        cacheSize.set(size);
    }

    // --- Getters ---

    public long getOfferedRaw() {
        return offeredRaw.get();
    }

    public long getOffered() {
        return offered.get();
    }

    public long getWritten() {
        return written.get();
    }

    public long getDropped() {
        return dropped.get();
    }

    public long getErrors() {
        return errors.get();
    }

    public long getFlushes() {
        return flushes.get();
    }

    public long getCacheSize() {
        return cacheSize.get();
    }

    public String getPipelineName() {
        return pipelineName;
    }

    /**
     * Snapshot all counters as a JSON object.
     */
    public JSONObject toJSON() {
        // Each counter is read on its own, so a snapshot taken while other threads update can mix
        // values from slightly different moments.
        return new JSONObject()
                .put("pipeline", pipelineName)
                .put("offeredRaw", offeredRaw.get())
                .put("offered", offered.get())
                .put("written", written.get())
                .put("dropped", dropped.get())
                .put("errors", errors.get())
                .put("flushes", flushes.get())
                .put("cacheSize", cacheSize.get());
    }
}
