/*
 * Holds one bucket's configuration, checking on construction that the config id and bucket name
 * are non-empty and replacing blank state values. From outside the class it is built through the
 * public constructor or the getOnBucketConfig factory, which yields an enabled bucket with log
 * deletion set to "off".
 */
package ros.cloud.aws.bean;

import org.apache.commons.lang.StringUtils;

public class AwsS3BucketConfig {

	public String fkConfigId;
	public String bucketName;
	public String bucketState; // Must be 'on','off', or ''. '' is basically equivalent to 'off'
	public String deleteLogsAfter;

	private AwsS3BucketConfig(){};

	public AwsS3BucketConfig(String fkConfigId, String bucketName, String bucketState, String deleteLogsAfter)
	{
		// StringUtils.isEmpty treats null and "" alike, so either missing value throws a
		// RuntimeException before any field is set.
		if(StringUtils.isEmpty(fkConfigId) || StringUtils.isEmpty(bucketName))
			throw new RuntimeException(String.format("FkConfigId and BucketName are required;fkConfigId [%s], bucketName [%s]", fkConfigId,bucketName,bucketState));

		this.fkConfigId = fkConfigId;
		this.bucketName = bucketName;
		// A null or empty state or deleteLogsAfter becomes "off", so objects built by this
		// constructor never hold null or "" in either field.
		this.bucketState = StringUtils.isEmpty(bucketState) ? "off" : bucketState;
		this.deleteLogsAfter = StringUtils.isEmpty(deleteLogsAfter) ? "off" : deleteLogsAfter;
	}

	public static AwsS3BucketConfig getOnBucketConfig(String fkConfigId, String bucketName)
	{
		return new AwsS3BucketConfig(fkConfigId, bucketName, "on", "off");
	}

	public String getFkConfigId() {
		return fkConfigId;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getBucketState() {
	return bucketState;
}

	public String getDeleteLogsAfter() {
		return deleteLogsAfter;
	}
}
