/*
 * Keeps one process-wide holder, reached through getInstance, that stores a list of seven
 * concurrent maps for each connection name. Each map is an anonymous ConcurrentNamedMap, and the
 * only thing that tells them apart is the name its getName returns. createConnCacheMaps builds and
 * registers the list once per connection, and removeConnMap drops it. Each typed getter finds its
 * map by scanning the list for the matching name constant, then casts it to the value type it
 * wants. Two public concurrent maps sit beside these lists: one holds the last assigned virtual IP
 * per connection, and one maps interface ids to virtual IPs without splitting them by connection.
 */
package ros.cloud.aws.bean.maps;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ros.cloud.aws.bean.caches.CacheBigInteger;
import ros.cloud.aws.bean.caches.CacheDevice;
import ros.cloud.aws.bean.caches.CacheString;
import ros.cloud.aws.interfaces.CacheableItem;

// This class holds the per-connection Aws cache maps
public class AwsConnMapCacheHolder {
    
    private static final Logger log = Logger.getLogger(AwsConnMapCacheHolder.class);
    
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and its callers share
     * the same maps.
     */
    private static final AwsConnMapCacheHolder INSTANCE = new AwsConnMapCacheHolder();

    /**
     * These names are what each map's getName returns and what the getters match with equals, so
     * they must stay distinct; with two equal names, findFirst would return whichever map was
     * added to the list first.
     */
    public static final String INSTANCE_TO_CDEVICE_MAP  = "m2";         // map device's instance ids to CacheDevices
    public static final String INTERFACE_TO_CDEVICE_MAP = "m3";         // map device's internal interface ids to devices
    public static final String VIRTUAL_IP_TO_CDEVICE_MAP = "m4";        // map device's virtually generated ip addresses
    public static final String INSTANCE_TO_INTERFACE_MAP = "m5";        // map interface id onto instance id
    public static final String INTERFACE_TO_INSTANCE_MAP = "m6";        // map instance id onto interface id
    public static final String INSTANCE_TO_IP_MAP = "m7";               // map instanceIp on instanceId
    public static final String INTERFACE_TO_IP_MAP = "m8";              // map instanceIp on interfaceId

    // connection to list of maps
    private final Map<String, List<ConcurrentNamedMap<String, ? extends CacheableItem>>> mapOfMaps = new ConcurrentHashMap<>();

    //-------------------------------------------------------------------------------------------------------

    // connection to last assigned vip
    public final Map<String, BigInteger> lastAssignedVipsPerConnection = new ConcurrentHashMap<>();

    //-------------------------------------------------------------------------------------------------------

    // map interface id onto vip
    public final Map<String, CacheBigInteger> interfaceIdToVirtualIp = new ConcurrentHashMap<>();


    //-------------------------------------------------------------------------------------------------------

    public void createConnCacheMaps(final String connection) {
        log.warn(String.format("Creating cache maps for connection [%s]", connection));
        // If the connection already has maps, this returns after logging and leaves the existing
        // list and its contents untouched.
        if (mapOfMaps.get(connection) != null ) {
            log.warn(String.format("Cache maps for connection [%s] already exist, returning", connection));
            return;
        }
        final List<ConcurrentNamedMap<String, ? extends  CacheableItem>> connectionMaps = new ArrayList<>();
        // Each anonymous subclass overrides only getName, and that name is the only thing the
        // getters use to pick a map out of the list.
        final ConcurrentNamedMap<String, CacheDevice> instanceIdToCDeviceMap = new ConcurrentNamedMap<String, CacheDevice>() {
            @Override
            public String getName() {
                return INSTANCE_TO_CDEVICE_MAP;
            }
        };
        final ConcurrentNamedMap<String, CacheDevice> interfaceIdToCDeviceMap = new ConcurrentNamedMap<String, CacheDevice>() {
            @Override
            public String getName() {
                return INTERFACE_TO_CDEVICE_MAP;
            }
        };
        final ConcurrentNamedMap<String, CacheDevice> virtualIpToCDeviceMap = new ConcurrentNamedMap<String, CacheDevice>() {
            @Override
            public String getName() {
                return VIRTUAL_IP_TO_CDEVICE_MAP;
            }
        };
        final ConcurrentNamedMap<String, CacheDevice> instanceIdToInterfaceIdMap = new ConcurrentNamedMap<String, CacheDevice>() {
            @Override
            public String getName() {
                return INSTANCE_TO_INTERFACE_MAP;
            }
        };
        final ConcurrentNamedMap<String, CacheDevice> interfaceIdToInstanceIdMap = new ConcurrentNamedMap<String, CacheDevice>() {
            @Override
            public String getName() {
                return INTERFACE_TO_INSTANCE_MAP;
            }
        };
        final ConcurrentNamedMap<String, CacheDevice> instanceIdToIpMap = new ConcurrentNamedMap<String, CacheDevice>() {
            @Override
            public String getName() {
                return INSTANCE_TO_IP_MAP;
            }
        };
        final ConcurrentNamedMap<String, CacheDevice> interfaceToIpMap = new ConcurrentNamedMap<String, CacheDevice>() {
            @Override
            public String getName() {
                return INTERFACE_TO_IP_MAP;
            }
        };
        // All seven maps go into one list in this order, but every getter looks its map up by name
        // rather than by position.
        connectionMaps.add(instanceIdToCDeviceMap);
        connectionMaps.add(interfaceIdToCDeviceMap);
        connectionMaps.add(virtualIpToCDeviceMap);
        connectionMaps.add(instanceIdToInterfaceIdMap);
        connectionMaps.add(interfaceIdToInstanceIdMap);
        connectionMaps.add(instanceIdToIpMap);
        connectionMaps.add(interfaceToIpMap);
        // Getters can see the list only from this put onward, after all seven maps are in it.
        mapOfMaps.put(connection, connectionMaps);
    }

    /**
     * Discards the connection's seven maps along with their contents;
     * lastAssignedVipsPerConnection and interfaceIdToVirtualIp are not touched.
     */
    public void removeConnMap(final String connection) {
        mapOfMaps.remove(connection);
    }

    /**
     * Returns the live values view of the backing ConcurrentHashMap, so lists added or removed
     * later show up in it, and removing from the view removes that connection's entry.
     */
    public Collection<List<ConcurrentNamedMap<String, ? extends  CacheableItem>>> getAllCacheMaps() {
        return mapOfMaps.values();
    }

    /**
     * Returns null when no maps exist for the connection or when the list has no map with this
     * name; lists built by createConnCacheMaps always contain it, so only the first case arises
     * for them.
     */
    public Map<String, CacheDevice> getInstanceIdToCDeviceMap(final String connectionName) {
        if ( mapOfMaps.get(connectionName) == null) {
            return null;
        }
        // The cast from the wildcard element type is unchecked; it holds here because this name is
        // given only to a map declared with CacheDevice values.
        final Map<String, ? extends CacheableItem> result = (Map<String, CacheableItem>) mapOfMaps.get(connectionName).stream().filter(it-> it.getName().equals(INSTANCE_TO_CDEVICE_MAP)).findFirst().orElse(null);
        return (Map<String, CacheDevice>) result;
    }

    /**
     * Expects createConnCacheMaps to have run for connectionName; unlike
     * getInstanceIdToCDeviceMap, this getter and those below it stream the list without first
     * checking it for null.
     */
    public Map<String, CacheDevice> getInterfaceIdToCDeviceMap(final String connectionName) {
        final Map<String, ? extends CacheableItem> result = (Map<String, CacheableItem>) mapOfMaps.get(connectionName).stream().filter(it-> it.getName().equals(INTERFACE_TO_CDEVICE_MAP)).findFirst().orElse(null);
        return (Map<String, CacheDevice>) result;
    }

    public Map<String, CacheDevice> getVirtualIpToCDeviceMap(final String connectionName){
        final Map<String, ? extends CacheableItem> result = (Map<String, CacheableItem>) mapOfMaps.get(connectionName).stream().filter(it-> it.getName().equals(VIRTUAL_IP_TO_CDEVICE_MAP)).findFirst().orElse(null);
        return (Map<String, CacheDevice>) result;
    }

    public Map<String, CacheString> getInstanceIdToInterfaceIdMap(final String connectionName){
        final Map<String, ? extends CacheableItem> result = (Map<String, CacheableItem>) mapOfMaps.get(connectionName).stream().filter(it-> it.getName().equals(INSTANCE_TO_INTERFACE_MAP)).findFirst().orElse(null);
        return (Map<String, CacheString>) result;
    }

    public Map<String, CacheString> getInterfaceIdToInstanceIdMap(final String connectionName){
        final Map<String, ? extends CacheableItem> result = (Map<String, CacheableItem>) mapOfMaps.get(connectionName).stream().filter(it-> it.getName().equals(INTERFACE_TO_INSTANCE_MAP)).findFirst().orElse(null);
        return (Map<String, CacheString>) result;
    }

    public Map<String, CacheString> getInstanceIdToIpMap(final String connectionName){
        final Map<String, ? extends CacheableItem> result = (Map<String, CacheableItem>) mapOfMaps.get(connectionName).stream().filter(it-> it.getName().equals(INSTANCE_TO_IP_MAP)).findFirst().orElse(null);
        return (Map<String, CacheString>) result;
    }

    public Map<String, CacheString> getInterfaceIdToIpMap(final String connectionName){
        final Map<String, ? extends CacheableItem> result = (Map<String, CacheableItem>) mapOfMaps.get(connectionName).stream().filter(it-> it.getName().equals(INTERFACE_TO_IP_MAP)).findFirst().orElse(null);
        return (Map<String, CacheString>) result;
    }

    /**
     * Each call returns the same object created at class load.
     */
    public final static AwsConnMapCacheHolder getInstance() {
        return INSTANCE;
    }
}
