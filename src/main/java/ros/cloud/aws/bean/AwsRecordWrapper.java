package ros.cloud.aws.bean;

import ros.servers.CFlowRecord;

/**
 * Wraps an AWS CFlowRecord so that it contains the cFlowRecord plus a reference to the AWS Bucket statistic object for
 * the bucket that the cflow record came from, so that when it's finally processed by the flow processor and has
 * further references added to it by the aggregators, we can readily attribute those all back to the bucket and session
 * from which they came
 */
public class AwsRecordWrapper{

	public AwsBucketStatistic bcktStat;// bucket/session from which this cFlowRecord came

	public CFlowRecord cFlowRecord;



	/**
	 * Neither argument is checked for null. The statistic object is how processed records are
	 * attributed back to their bucket.
	 */
	public AwsRecordWrapper(AwsBucketStatistic bcktStat, CFlowRecord cFlowRecord)
	{
		this.bcktStat = bcktStat;
		this.cFlowRecord = cFlowRecord;
	}
}
