/*
 * Cached value that carries its creation time and last-use time.
 */
package ros.cloud.aws.interfaces;

public interface CacheableItem<T> {

    T getValue();

    long getCreated();

    long lastUse();

    CacheableItem updateLastUse();
}
