/*
 * Groups syslog exception messages by a normalized signature and keeps them across restarts.
 * addException reduces a message to a signature with extractSignature and keys its group by the
 * signature's String hashCode. It creates groups only while fewer than MAX_GROUPS exist. The
 * constructor loads syslog_exceptions.json from the resource location. startPeriodicSave starts a
 * daemon thread that rewrites the file every 30 seconds while dirty is set, and once more when
 * ROS.keepRunning turns false.
 */
package ros;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages syslog exceptions grouped by signature.
 * Thread-safe using ConcurrentHashMap and CopyOnWriteArrayList.
 */
public class CSyslogExceptionManager {
    private static final Logger log = Logger.getLogger("CSyslogExceptionManager");

    public static final int MAX_GROUPS = 200;
    public static final int MAX_SAMPLES_PER_GROUP = 10;
    private static final long SAVE_INTERVAL_MS = 30_000; // 30 seconds

    /**
     * Keyed by the signature's hashCode as text, so two signatures with equal hashCodes share one
     * group, which keeps the first signature.
     */
    private final ConcurrentHashMap<String, CSyslogExceptionGroup> groups = new ConcurrentHashMap<>();
    private final String persistPath;
    /**
     * Volatile so the save thread sees changes made by adding threads.
     */
    private volatile boolean dirty = false;
    /**
     * Restored from the file so sample ids keep increasing across restarts.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);

    public CSyslogExceptionManager(String resourceLocation) {
        this.persistPath = resourceLocation + File.separator + "syslog_exceptions.json";
        loadFromDisk();
    }

    /**
     * Add a new exception parsed from a syslog message.
     * Groups it by signature and maintains max samples per group.
     */
    public void addException(long time, BigInteger srcIP, String message) {
        String sig = extractSignature(message);
        String hash = String.valueOf(sig.hashCode());

        CSyslogExceptionGroup group = groups.get(hash);
        if (group == null) {
            // A quick size check skips computeIfAbsent when full. The lambda rechecks, and
            // returning null leaves no mapping and yields null.
            if (groups.size() >= MAX_GROUPS) {
                return;
            }
            group = groups.computeIfAbsent(hash, k -> {
                if (groups.size() >= MAX_GROUPS) return null;
                return new CSyslogExceptionGroup(sig, hash);
            });
            if (group == null) return;
        }

        // An id is consumed even when the group drops the sample. Only a stored sample sets dirty,
        // so count changes in a full group do not by themselves trigger a save.
        boolean sampleAdded = group.addSample(new CSyslogException(nextId.getAndIncrement(), time, srcIP, message));
        if (sampleAdded) {
            dirty = true;
        }
    }

    /**
     * Extract a signature by stripping out dynamic parts (timestamps, IPs, hex IDs, numbers)
     * and collapsing runs of placeholders.
     */
    public static String extractSignature(String message) {
        // A null message maps to the empty signature, so all null messages share one group.
        if (message == null) return "";
        String sig = message;
        // Strip syslog timestamps like "Mar 30 12:00:00"
        sig = sig.replaceAll("(?i)(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s+\\d{1,2}\\s+\\d{2}:\\d{2}:\\d{2}", "<*>");
        // Strip ISO-like timestamps
        sig = sig.replaceAll("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?([Zz]|[+-]\\d{2}:?\\d{2})?", "<*>");
        // Strip IP addresses
        sig = sig.replaceAll("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}", "<*>");
        // Strip UUIDs
        sig = sig.replaceAll("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}", "<*>");
        // Strip hex identifiers (8+ hex chars to avoid matching short words)
        sig = sig.replaceAll("\\b[0-9a-fA-F]{8,}\\b", "<*>");
        // Strip bracketed numeric IDs like [1234]
        sig = sig.replaceAll("\\[\\d+\\]", "[<*>]");
        // Strip standalone numbers (2+ digits to avoid single-char replacements)
        sig = sig.replaceAll("\\b\\d{2,}\\b", "<*>");
        // Collapse consecutive <*> separated by whitespace
        sig = sig.replaceAll("(<\\*>\\s*){2,}", "<*> ");
        return sig.trim();
    }

    /**
     * Load persisted exceptions from disk.
     */
    public void loadFromDisk() {
        try {
            File f = new File(persistPath);
            if (!f.exists()) return;
            String content = new String(Files.readAllBytes(Paths.get(persistPath)), StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(content);
            if (root.has("nextId")) {
                nextId.set(root.getInt("nextId"));
            }
            JSONArray groupsArr = root.getJSONArray("groups");
            for (int i = 0; i < groupsArr.length(); i++) {
                CSyslogExceptionGroup group = CSyslogExceptionGroup.fromJSON(groupsArr.getJSONObject(i));
                groups.put(group.getSignatureHash(), group);
            }
            log.info("Loaded " + groups.size() + " syslog exception groups from disk");
        } catch (Exception e) {
            log.warn("Failed to load syslog exceptions from disk: " + e.getMessage());
        }
    }

    /**
     * Save current exceptions to disk.
     */
    public void saveToDisk() {
        try {
            JSONObject root = new JSONObject();
            root.put("nextId", nextId.get());
            JSONArray groupsArr = new JSONArray();
            for (CSyslogExceptionGroup group : groups.values()) {
                groupsArr.put(group.toJSON());
            }
            root.put("groups", groupsArr);
            // The whole file is rewritten with two-space indentation. dirty is cleared only after
            // a successful write, so a failure is retried at the next interval.
            Files.write(Paths.get(persistPath), root.toString(2).getBytes(StandardCharsets.UTF_8));
            dirty = false;
        } catch (Exception e) {
            log.warn("Failed to save syslog exceptions to disk: " + e.getMessage());
        }
    }

    /**
     * Start periodic save thread.
     */
    public void startPeriodicSave() {
        // An interrupt ends the loop early, and the final dirty check still saves. As a daemon the
        // thread does not keep the JVM alive.
        Thread t = new Thread(() -> {
            while (ROS.keepRunning) {
                try {
                    Thread.sleep(SAVE_INTERVAL_MS);
                } catch (InterruptedException e) {
                    break;
                }
                if (dirty) {
                    saveToDisk();
                }
            }
            if (dirty) {
                saveToDisk();
            }
        });
        t.setDaemon(true);
        t.setName("SyslogExceptionPersist");
        t.start();
    }

    public List<CSyslogExceptionGroup> getGroups() {
        // Returns a new list sorted by totalCount, highest first; ties keep the map's iteration
        // order.
        List<CSyslogExceptionGroup> sorted = new ArrayList<>(groups.values());
        sorted.sort((a, b) -> Integer.compare(b.getTotalCount(), a.getTotalCount())); // most frequent first
        return sorted;
    }

    public void removeGroup(String signatureHash) {
        // Marking dirty makes the next periodic save drop the group from the file.
        groups.remove(signatureHash);
        dirty = true;
    }

    public void removeAll() {
        groups.clear();
        dirty = true;
    }

    /**
     * Look up a sample by its unique ID across all groups.
     */
    public CSyslogException getSampleById(int id) {
        // Linear scan over every group's stored samples, so only ids of samples still held can be
        // found.
        for (CSyslogExceptionGroup group : groups.values()) {
            for (CSyslogException ex : group.getSamples()) {
                if (ex.getId() == id) return ex;
            }
        }
        return null;
    }

    public List<CSyslogException> getAllExceptions() {
        List<CSyslogException> all = new ArrayList<>();
        for (CSyslogExceptionGroup group : groups.values()) {
            // Flattens the stored samples only, at most MAX_SAMPLES_PER_GROUP per group, not every
            // occurrence counted.
            all.addAll(group.getSamples());
        }
        return all;
    }
}
