/*
 * Holds one shared query constant whose text is a device delete statement.
 */
package ros.common.constants;

public interface CommonQueries {
    String cleanupOldDevicesAndInterfaces = "DELETE DEVICES";
}
