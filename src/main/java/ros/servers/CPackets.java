/*
 * Thread-safe static map from application id to the name an exporter announced, filled from
 * options data and read during flow decoding.
 */
package ros.servers;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Application names announced by exporters in options data for the vendor application id field
 * 57590, looked up when that field appears in flow records.
 */
public class CPackets {

	public static final ConcurrentHashMap<Integer, String> appids = new ConcurrentHashMap<>();
}
