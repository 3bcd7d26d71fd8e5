/*
 * Concurrent hash map that also reports a name chosen by its subclass.
 */
package ros.cloud.aws.bean.maps;

import java.util.concurrent.ConcurrentHashMap;

public abstract class ConcurrentNamedMap<K,V> extends ConcurrentHashMap<K, V> {
    public abstract String getName();
}
