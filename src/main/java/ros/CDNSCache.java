package ros;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Reverse-DNS cache of one customer, bounded by the running params dnsthreads, dnsmaxcachesize and dnsmaxcacheage.
 */
public class CDNSCache {
    private static final Logger log = Logger.getLogger("CDNSCache");

    /**
     * Keyed by the dotted address text.
     */
    public ConcurrentHashMap<String, CDNSCacheEntry> cache = new ConcurrentHashMap<String, CDNSCacheEntry>();
    ROS ros;
    ExecutorService lookups;

    public CDNSCache(ROS ros) {
        this.ros = ros;
        lookups = Executors.newFixedThreadPool(param("dnsthreads", 10), r -> {
            Thread t = new Thread(r, "DNS lookup");
            t.setDaemon(true);
            return t;
        });
    }

    private long param(String key, long def) {
        try {
            return Long.parseLong(ros.runningargs.getOrDefault(key, "" + def));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private int param(String key, int def) {
        return (int) param(key, (long) def);
    }

    /**
     * Returns the entry for the address, looking it up on the DNS thread pool when it is new or older than
     * dnsmaxcacheage. Waits at most 5 s; on timeout the entry still holds the address as its name.
     */
    public CDNSCacheEntry resolve(String ip) {
        long now = System.currentTimeMillis();
        CDNSCacheEntry entry = cache.get(ip);
        if (entry != null && entry.resolved && now - entry.lastUsed <= param("dnsmaxcacheage", 3600000L)) {
            return entry;
        }
        if (entry == null || entry.resolved) {
            entry = new CDNSCacheEntry(ip);
            try {
                entry.geoip = ros.getLocationJson(ip);
            } catch (Exception ex) {
                log.debug("geoip " + ip + " " + ex);
            }
            cache.put(ip, entry);
            trim();
        }
        CDNSCacheEntry e = entry;
        synchronized (e) {
            if (e.isRunning) {
                return e;
            }
            e.isRunning = true;
        }
        Future<String> f = lookups.submit(() -> {
            try {
                return e.resolve();
            } finally {
                e.isRunning = false;
            }
        });
        try {
            f.get(5, TimeUnit.SECONDS);
        } catch (Exception ex) {
            log.debug("resolve " + ip + " " + ex);
        }
        return e;
    }

    /**
     * Drops entries past dnsmaxcacheage, then the oldest ones until the cache is within dnsmaxcachesize.
     */
    private void trim() {
        long now = System.currentTimeMillis();
        long maxAge = param("dnsmaxcacheage", 3600000L);
        int maxSize = param("dnsmaxcachesize", 500);
        cache.values().removeIf(c -> !c.isRunning && now - c.lastUsed > maxAge);
        while (cache.size() > maxSize) {
            Map.Entry<String, CDNSCacheEntry> oldest = null;
            for (Map.Entry<String, CDNSCacheEntry> c : cache.entrySet()) {
                if (oldest == null || c.getValue().lastUsed < oldest.getValue().lastUsed) {
                    oldest = c;
                }
            }
            cache.remove(oldest.getKey());
        }
    }
}
