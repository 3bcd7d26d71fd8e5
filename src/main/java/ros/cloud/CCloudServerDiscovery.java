/*
 * Keeps maps of discovered server sources and destinations whose arrays start with a timestamp,
 * and prunes stale entries by age.
 */
package ros.cloud;

import java.util.concurrent.ConcurrentHashMap;

public class CCloudServerDiscovery {

    /**
     * 3600000 / 4 gives 900000 ms, which is fifteen minutes.
     */
    public long allowedAgeDiscoveredServers = 3600000 / 4;

    public ConcurrentHashMap<String, long[]> discoveredServerSources = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, long[]> discoveredServerDests = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, long[]> getDiscoveredServerSources() {
        return discoveredServerSources;
    }

    public ConcurrentHashMap<String, long[]> getDiscoveredServerDests() {
        return discoveredServerDests;
    }

    /**
     * With timeMillis 1000000 the cutoff is 100000, so an entry whose first element is 99999 is
     * dropped and one at 100000 is kept. Removing during forEach is permitted on
     * ConcurrentHashMap.
     */
    public void cleanUpDiscoveredServers(long timeMillis) {
        long allowed = timeMillis - allowedAgeDiscoveredServers;
        discoveredServerSources.forEach((k, v) -> {
            if (v[0] < allowed) discoveredServerSources.remove(k);
        });
        discoveredServerDests.forEach((k, v) -> {
            if (v[0] < allowed) discoveredServerDests.remove(k);
        });
    }


}
