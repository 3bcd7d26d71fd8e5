/*
 * Contract for services started through a single no-argument initialize call.
 */
package ros.common.interfaces;

public interface InitializableService {
    public void initialize();
}
