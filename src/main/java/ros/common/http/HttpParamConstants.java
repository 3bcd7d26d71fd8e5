/*
 * Names of the HTTP request parameters that carry a device state and a device id.
 */
package ros.common.http;

public interface HttpParamConstants {
    String HTTP_PARAM_DEVICE_STATE = "deviceState";
    String HTTP_PARAM_DEVICE_ID = "deviceId";
}
