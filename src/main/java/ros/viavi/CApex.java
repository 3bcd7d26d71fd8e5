package ros.viavi;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class represents a single Apex in the system
 * It is used to track the status of each Apex
 */
public class CApex {
    public String id;
    public String host;
    public String name;
    
    // Track when last seen per type
    public ConcurrentHashMap<String, Long> lastSeen = new ConcurrentHashMap<>();
    
    // For bidirectional testing
    private volatile long lastFileSize = 0;  // Size of file sent in last bidirectional request
    private final AtomicLong requestCount = new AtomicLong(0);  // Number of bidirectional requests handled
    
    public CApex(String id, String host, String name) {
        this.id = id;
        this.host = host;
        this.name = name;
    }
    
    public String getId() {
        return id;
    }
    
    public String getHost() {
        return host;
    }
    
    public String getName() {
        return name;
    }
    
    public ConcurrentHashMap<String, Long> getLastSeen() {
        return lastSeen;
    }
    
    /**
     * Stores the wall-clock time in milliseconds per type. A later call for the same type
     * overwrites the earlier one.
     */
    public void updateLastSeen(String type) {
        lastSeen.put(type, System.currentTimeMillis());
    }
    
    // For bidirectional testing: update stats when we send a file
    public void updateBidirStats(long fileSize) {
        // The count and the size are updated separately, not as one step. A reader may see the new
        // count with the previous size.
        requestCount.incrementAndGet();
        lastFileSize = fileSize;
    }
    
    public long getLastFileSize() {
        return lastFileSize;
    }
    
    public long getRequestCount() {
        return requestCount.get();
    }
}
