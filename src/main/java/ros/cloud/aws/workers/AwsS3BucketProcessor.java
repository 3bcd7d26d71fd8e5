/*
 * Lists a bucket's objects since the last collection time, downloads each gzipped log file not
 * already recorded in the customer's cloud file map, and hands its reader to AwsParserV1 along
 * with an AwsBucketStatistic created for this run. The S3 and EC2 clients are built on every run,
 * either from a role ARN or from the context's key and secret, and the EC2 client is stored on the
 * shared context. The bucket configuration decides whether each file is deleted from S3, which
 * happens after download and before parsing. Timings, sizes and file counts accumulate in the
 * statistic, which is registered through AwsUtils when the loop ends.
 */
package ros.cloud.aws.workers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import ros.CDeviceManager;
import ros.CROSUtils;
import ros.cloud.aws.bean.AwsBucketStatistic;
import ros.cloud.aws.bean.AwsS3BucketConfig;
import ros.cloud.aws.bean.AwsS3Context;
import ros.cloud.aws.service.AwsBucketConfigService;
import ros.cloud.aws.service.AwsParserV1;
import ros.cloud.aws.service.AwsUtils;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;

public class AwsS3BucketProcessor implements Runnable{
    private final static Logger logger = Logger.getLogger(AwsS3BucketProcessor.class);

    private long lastCollected;
    public final AwsS3Context ctx;
    private CDeviceManager cDeviceManager;

    private String bucket = "";
    private String bucketRegion;

    public AwsS3BucketProcessor(AwsS3Context ctx, String bucket, String bucketRegion) {
        this.bucket = bucket;
        this.bucketRegion = bucketRegion;
        this.ctx = ctx;
        this.cDeviceManager = ctx.cDeviceManager;
        // Copied once at construction, so later changes to ctx.lastCollected do not affect this
        // processor's listing.
        this.lastCollected = ctx.lastCollected;
        logger.debug(this);
    }

    public String toString() { return  ctx.toString()+" "+bucket+ " lastCollected:"+lastCollected+" "+CROSUtils.getDateLong(lastCollected); }

    public static ConcurrentHashMap<String,ConcurrentHashMap<String, Long>> interfaceDirection = new ConcurrentHashMap<String,ConcurrentHashMap<String, Long>>();

    public void run() {
        logger.warn("Processing starting for bucket: "+ bucket);
        AwsBucketStatistic bcktStat = new AwsBucketStatistic();

        // The connection's flag picks role-based or key-based credentials for both clients built
        // below.
        boolean isRoleBased = ctx.awsConnection.is_role_based;
        String roleArn = ctx.awsConnection.roleArn;

        S3Client s3Client;
        if (isRoleBased) {
            logger.debug("Using role-based S3 client for bucket processing");
            s3Client = CROSUtils.awsRoleS3Client(bucketRegion, roleArn);
            // Overwrites the EC2 client on the shared context each run, in the bucket's region.
            ctx.ec2Client = CROSUtils.awsRoleEC2Client(bucketRegion, roleArn);
        } else {
            logger.debug("Using API key-based S3 client for bucket processing");
            s3Client = CROSUtils.awsS3Client(ctx.apiKey, ctx.apiSecret, bucketRegion);
            ctx.ec2Client = CROSUtils.awsEC2Client(ctx.apiKey, ctx.apiSecret, bucketRegion);
        }

        long queryAndDownloadStart = 0;

        bcktStat.bucketName = bucket;
       
        bcktStat.startDate = queryAndDownloadStart = System.currentTimeMillis();
        // When lastCollected is 0, meaning nothing has been collected yet, the current time is
        // passed instead of 0 as the since value.
        List<S3Object> objectSummaries = CROSUtils.s3ListAllObjectsSince(s3Client, bucket, (lastCollected==0) ? System.currentTimeMillis() : lastCollected);

        AwsS3BucketConfig  bucketConfig = AwsBucketConfigService.getInstance().loadAwsS3BucketConfigByBucketName(bucket);

        bcktStat.queryAndDownloadTime += (System.currentTimeMillis()-queryAndDownloadStart);

        if (objectSummaries.isEmpty()) {
            logger.warn("No objects found in bucket: " + bucket);
        } else {
            logger.warn("Found " + objectSummaries.size() + " objects in bucket: " + bucket);
        }

        for (S3Object objectSummary : objectSummaries) {
            String contentStr = null;
            InputStream inputStream = null;
            GZIPInputStream zipInputStream = null;
            try {
                // Only keys ending in "log.gz" are processed; other keys are skipped without being
                // recorded in cloudFiles.
                if (!objectSummary.key().endsWith("log.gz")) {
                    logger.warn("Skipping non-log file: " + objectSummary.key());
                    continue;
                }
                
                logger.warn("Processing VPC Flow Log file: " + objectSummary.key());
                
                // A key already present in cloudFiles increments the duplicate counter, logs when
                // it was first seen, and is skipped.
                if (ctx.customerData.cloudFiles.containsKey(objectSummary.key())) {
                    ctx.customerData.cloudFileDups = ctx.customerData.cloudFileDups+1;
                    try {
                        long firstSeen = ctx.customerData.cloudFiles.get(objectSummary.key());
                        logger.debug("Will not process already processed file"+
                                objectSummary.key() + " lastCollectedL"+lastCollected + " " +CROSUtils.getDateLong(lastCollected) +
                                " firstseen processed:" + firstSeen + " " + CROSUtils.getDateLong(firstSeen)+ " " + this);
                    } catch (Exception e) {
                        logger.warn(e, e.fillInStackTrace());
                    }
                    continue;
                }

                // The key is recorded before the download starts, so a file that fails below stays
                // marked and is skipped as a duplicate on later runs.
                ctx.customerData.cloudFiles.put(objectSummary.key(), System.currentTimeMillis());
                queryAndDownloadStart = System.currentTimeMillis();
                GetObjectRequest getObjectRequest = GetObjectRequest.builder()
                        .bucket(bucket)
                        .key(objectSummary.key())
                        .build();
                inputStream = s3Client.getObject(getObjectRequest);
                zipInputStream = new GZIPInputStream(inputStream);
                final BufferedReader in = new BufferedReader(new InputStreamReader(zipInputStream));
                // The first line is read here and passed to the parser as contentStr; the parser
                // then reads the remaining lines from the same reader. A null or empty first line
                // skips the file, and the finally block still closes the streams.
                contentStr = in.readLine();
                if (StringUtils.isEmpty(contentStr)) {
                    logger.warn(String.format("Empty file [%s]", objectSummary.key()));
                    continue;
                }

                // The last path segment becomes the file name in the statistic, e.g.
                // "logs/x/y/file.log.gz" gives "file.log.gz".
                String[] keyParts = objectSummary.key().split("/");

                bcktStat.filesDownloaded.add(new String[] { CROSUtils.getDateLong(System.currentTimeMillis()),
                        keyParts[keyParts.length-1],(objectSummary.size()+"")});

                // This timing covers only opening the stream and reading the first line; the rest
                // of the file is streamed while parsing.
                bcktStat.queryAndDownloadTime += (System.currentTimeMillis()-queryAndDownloadStart);
                bcktStat.totalFileSize += objectSummary.size();
                bcktStat.totalFilesDownloaded += 1;
                AwsParserV1 parser = new AwsParserV1(bcktStat, ctx,contentStr,objectSummary);

                try {
                    // Deletion requires the exact value "on"; a failed delete is logged and
                    // parsing still goes ahead on the already open reader.
                    if ("on".equals(bucketConfig.getDeleteLogsAfter())) {
                        queryAndDownloadStart = System.currentTimeMillis();
                        logger.warn(String.format("Delete logs after is ON for Bucket [%s], deleting file [%s]", bucket, objectSummary.key()));
                        DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
                                .bucket(bucket)
                                .key(objectSummary.key())
                                .build();
                        s3Client.deleteObject(deleteObjectRequest);
                        bcktStat.queryAndDownloadTime += (System.currentTimeMillis()-queryAndDownloadStart);;
                    }
                } catch (Exception e) {
                    logger.error(String.format("Error encountered while attempting to process AWS file [%s] from Bucket [%s]", objectSummary.key(), bucket), e);
                    if (contentStr != null) logger.warn(contentStr); else {logger.warn("contentStr is null");}
                }

                final long now = System.currentTimeMillis();
                // One timestamp taken just before parsing is handed to the parser for the whole
                // file.
                parser.parse(in, now);


            } catch (Exception e) {
                logger.error(String.format("Error encountered while attempting to process AWS file [%s] from Bucket [%s]", objectSummary.key(), bucket), e);
                if (contentStr != null) logger.warn(contentStr); else { logger.warn("contentStr is null");}
            } finally {
                // Closing the gzip stream also closes the S3 stream beneath it, so the raw stream
                // is closed directly only when the gzip wrapper was never created.
                try {
                    if (zipInputStream != null) zipInputStream.close();
                    else if (inputStream != null) inputStream.close();
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
        }
        if (ctx.ec2Client != null) {
        }
        // The statistic is registered even when no files were downloaded, so an empty run is still
        // reported.
        AwsUtils.addAwsBucketStatistic(bcktStat);
        logger.warn("Processing completed for S3 bucket: "+ bucket);
    }
}
