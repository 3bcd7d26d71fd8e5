/*
 * Holds SQL text with ? placeholders for three tables: S3 bucket settings in aws_s3_bucket_config,
 * last virtual IPs per connection name in awsconnections, and AWS identifiers and states on rows
 * of devices.
 */
package ros.cloud.aws.constants;

public interface AwsDbQueries {

    String loadAllAWSBucketConfig = "select fk_config_id, bucket_name, bucket_state, delete_logs_after from aws_s3_bucket_config";

    /**
     * Built by appending to loadAllAWSBucketConfig, so it returns the same four columns; its one
     * placeholder is the config id.
     */
    String loadAllAWSBucketConfigsByConfigId = loadAllAWSBucketConfig + " where fk_config_id = ?";

    String selectAWSInterfaceIDSIPS = "select aws_interfaceid, ip from devices where aws_interfaceid is not null and sysobjectid = ?";

    String selectLastVips = "select name, last_virtual_ip from awsconnections";

    String updateLastAssignedVip = "update awsconnections set last_virtual_ip = ? where name = ?";

    /**
     * Extends the config-id query, so parameters bind in order: config id, then bucket name.
     */
    String loadAWSBucketConfigByConfigIdAndBucketName = loadAllAWSBucketConfigsByConfigId + " and bucket_name = ?";

    /**
     * Values bind in column order: config id, bucket name, bucket state, delete-logs-after.
     */
    String insertAWSBucketConfig = "insert into aws_s3_bucket_config (fk_config_id, bucket_name, bucket_state, delete_logs_after) values ( ?, ?, ?, ?)";

    String updateAwsBucketStateByConfigIdAndBucketName = "update aws_s3_bucket_config set bucket_state = ? where fk_config_id = ? and bucket_name = ?";

    String updateAwsDeleteLogsAfterByConfigIdAndBucketName = "update aws_s3_bucket_config set delete_logs_after = ? where fk_config_id = ? and bucket_name = ?";

    String updateAllAwsBucketStateByConfigId = "update aws_s3_bucket_config set bucket_state = ? where fk_config_id = ?";

    /**
     * Bind order is display, instance id, device state and sysobjectid, then the uniquedeviceid
     * that selects the row.
     */
    String updateAwsNewlyAddedDevice = "update devices set display = ?, aws_instanceid = ?, device_state = ?, sysobjectid = ? where uniquedeviceid = ?";

    String updateAwsDeviceToAnotherMode = "update devices set device_state = ? where uniquedeviceid = ?";

    String deleteBucketConfigsByConnectionName = "delete from aws_s3_bucket_config where fk_config_id = ?";

    String updateAwsDeviceInterfaceId = "update devices set aws_connection = ?, aws_interfaceid = ? where uniquedeviceid = ?";

    String updateAwsDeviceInstanceId = "update devices set aws_connection = ?, aws_instanceid = ? where uniquedeviceid = ?";

    /**
     * Binds connection, instance id and interface id together, so one statement sets what the two
     * single-id updates above set separately.
     */
    String updateAwsDeviceInstanceAndInterfaceId = "update devices set aws_connection = ?, aws_instanceid = ?, aws_interfaceid = ? where uniquedeviceid = ?";

    /**
     * Unlike selectAWSInterfaceIDSIPS, it filters by connection instead of sysobjectid, and it
     * also returns the instance id and sysobjectid.
     */
    String selectInterfaceInstanceIdsByConnection = "select aws_interfaceid, aws_instanceid, ip, sysobjectid from devices where aws_connection = ?";
}
