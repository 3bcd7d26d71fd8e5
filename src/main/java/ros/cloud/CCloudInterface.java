/*
 * Tracks one named cloud interface, its device and when each of its IP addresses was last seen.
 */
package ros.cloud;

import java.util.concurrent.ConcurrentHashMap;

import ros.CDevice;

public class CCloudInterface {
    public String name;
    public CDevice device;
    public long lastseen;

    public CDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public long getLastseen() {
        return lastseen;
    }

    public ConcurrentHashMap<String, Long> getIps() {
        return ips;
    }

    public ConcurrentHashMap<String, Long> ips = new ConcurrentHashMap<>();

    /**
     * The first IP is recorded at construction, so the ips map is never empty afterwards.
     */
    public CCloudInterface(String name, String ip, long lastseen) {
        this.name = name;
        this.lastseen = lastseen;
        ips.put(ip, lastseen);

    }

    /**
     * A repeated IP overwrites its old time. The overall lastseen is replaced even if the new
     * value is older.
     */
    public void update(String ip, long lastseen) {
        this.lastseen = lastseen;
        ips.put(ip, lastseen);
    }
}
