/*
 * Device state strings; the admin variant is built from the passive value, giving "admin-passive".
 */
package ros.common;

public interface DeviceConstants {
    String DEVICE_STATE_PASSIVE = "passive";
    String DEVICE_STATE_ADMIN_PASSIVE = "admin-" + DEVICE_STATE_PASSIVE;
    String DEVICE_STATE_ACTIVE = "active";
}
