/*
 * Collects the request parameter names for bucket settings, the string values for device and
 * bucket states, the object-type prefixes, and four integer codes.
 */
package ros.cloud.aws.constants;

public interface AwsS3Constants {

    String HTML_PARAM_FK_CONFIG_ID = "bucketFkConfigId";
    String HTML_PARAM_BUCKET_NAME = "bucketName";
    String HTML_PARAM_BUCKET_STATE = "bucketState";
    String HTML_PARAM_DELETE_LOGS_AFTER = "bucketDeleteLogsAfter";

    // aws devices
    String DEVICE_STATE_ACTIVE = "active";
    String DEVICE_STATE_PASSIVE = "passive";
    String DEVICE_STATE_ADMIN_PASSIVE = "admin-passive";

    String BUCKET_STATE_ON = "on";
    String BUCKET_STATE_OFF = "off";

    //-------------------------------------------------------------------------------------------------------

    /* each aws device is stored as a device record with a sysobjectid (an object type);
       aws sysobjectids use this prefix */
    String DEVICE_OBJECT_TYPE_PREFIX = "AWS_DEVICE";

    /**
     * This prefix begins with DEVICE_OBJECT_TYPE_PREFIX, so a startsWith test on the shorter
     * prefix also matches virtual types; to tell the two apart, test this one first.
     */
    String VIRTUAL_DEVICE_OBJECT_TYPE_PREFIX = "AWS_DEVICE_VIRTUAL";

    //-------------------------------------------------------------------------------------------------------
    int ipObtainedInterfaceId = 1;

    int ipObtainedInstanceId = 2;

    int ipObtainedFromVirtualMap = 3;

    int ipIsVirtualGenerated  = 4;

    //-------------------------------------------------------------------------------------------------------
}
