/*
 * Caches the rows of the aws_s3_bucket_config table in memory, grouped by connection name
 * (fk_config_id), and provides reads, inserts, updates and deletes on that table, plus reading one
 * AWS connection from awsconnections. The single shared instance comes from getInstance, and
 * initialize must run before getAwsConnectionData, which alone uses the dbManager and ros fields.
 * The cache is filled lazily by isBucketTurnedOn, rebuilt in full by
 * dbRefreshAllAwsS3BucketConfigs, and replaced for one connection by
 * dbUpdateAWSS3BucketConnection. The single-row db* write methods change only the table, so their
 * effect reaches the cache at the next full refresh.
 */
package ros.cloud.aws.service;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CDatabaseManager;
import ros.CROSUtils;
import ros.ROS;
import ros.cloud.aws.bean.AwsS3BucketConfig;
import ros.common.interfaces.InitializableService;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;

public class AwsBucketConfigService implements InitializableService {

    /**
     * Logs under the AwsS3BucketConfig category, so this service's messages appear under that
     * logger name rather than this class's.
     */
    private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(AwsS3BucketConfig.class);
    /**
     * Set by initialize and null until then; only getAwsConnectionData reads it, since the other
     * methods fetch the manager from ROS on each call.
     */
    private CDatabaseManager dbManager = null;
    private ROS ros = null;

    //SINGLETON
    private AwsBucketConfigService() {
    }
    /**
     * Maps each connection name to its bucket configs in table row order. An empty map is read by
     * isBucketTurnedOn as "not loaded yet", so if the table has no rows, every such call reloads
     * from the database.
     */
    private final Map<String, List<AwsS3BucketConfig>> currentBucketConfigs = new ConcurrentHashMap<>();
    @Override
    public void initialize() {
        // Both fields come from the same ROS singleton, so calling initialize again just resets
        // them to the current manager.
        dbManager = ROS.getInstance().getDatabaseManager();
        ros = ROS.getInstance();
    }

    /**
     * Returns a JSON object holding only "error" when zero or more than one row matches. Otherwise
     * the loop runs once and fills the fields. If any cast or decrypt throws, the error is logged
     * and the object comes back with only the keys written before the failure.
     */
    public JSONObject getAwsConnectionData(String name) {
        JSONObject ret = new JSONObject();
        Vector<Object[]> v = this.dbManager.getVectorFromDBprepared("select name, api_key, api_secret, api_region, ignore_unknown,vip_start, last_virtual_ip, created, userid, is_role_based, role_arn from awsconnections where connectiontype='aws' and name = ?;", new Object[]{name});
        // The server id is passed to CROSUtils.decrypt as a second argument for the stored key and
        // secret.
        String serverId = ros.runningargs.get(("serverid"));
        int count = v.size();
        if (count == 0) {
            ret.put("error", "Connection name not found.");
        } else if (count > 1) {
            ret.put("error", "Found more than one connection. How ?");
        } else {
            for (Object[] row : v) {
                try {
                    ret.put("name", (String) row[0]);
                    // A null is_role_based column counts as key-based.
                    boolean isRoleBased = row[9] != null && (boolean) row[9];
                    String roleArn = row[10] != null ? (String) row[10] : "";
                    // Role-based connections skip decryption and return empty key and secret, so
                    // callers must branch on is_role_based instead of on an empty key.
                    if (isRoleBased) {
                        // Role-based: no API key/secret; use role_arn instead
                        ret.put("api_key", "");
                        ret.put("api_secret", "");
                        ret.put("role_arn", roleArn);
                    } else {
                        ret.put("api_key", CROSUtils.decrypt((String) row[1], serverId));
                        ret.put("api_secret", CROSUtils.decrypt((String) row[2], serverId));
                    }
                    // vip_start is stored as a number and turned into address text by inet_btoa.
                    // The cast needs the column to arrive as a Long; any other type throws and is
                    // caught below.
                    ret.put("vip_start", CROSUtils.inet_btoa(BigInteger.valueOf((long) row[5])));
                    ret.put("ignore_unknown", (long) row[4]);
                    ret.put("api_region", (String) row[3]);
                    ret.put("is_role_based", isRoleBased);
                    // role_arn is written for both branches and holds an empty string for
                    // key-based connections.
                    ret.put("role_arn", roleArn);
                } catch (Exception e) {
                    log.error("Error encountered when attempting to add aws connection ", e);
                }
            }
        }
        return ret;
    }

    /**
     * The connection name must match a map key exactly, while bucket name and state are compared
     * ignoring case. For example, a cached bucket "Logs" with state "ON" matches a request for
     * "logs". Returns true at the first match and false when the connection has no configs.
     */
    public boolean isBucketTurnedOn(String fkConnectionName, String bucketName) {
        // Lazy first load; a later refresh that finds no rows leaves the map empty, so this branch
        // runs again.
        if (currentBucketConfigs.size() == 0) {
            dbRefreshAllAwsS3BucketConfigs();
        } // endif
        List<AwsS3BucketConfig> bucketConfigs = currentBucketConfigs.get(fkConnectionName);
        if (CollectionUtils.isEmpty(bucketConfigs)) {
            log.info(String.format("No Bucket Configs are set in order to check if connection name [%s] and bucket name [%s] are turned on for collection", fkConnectionName, bucketName));
            return false;
        } // endif
        
        for (AwsS3BucketConfig s3BucketConfig : bucketConfigs) {
            if (bucketName.equalsIgnoreCase(s3BucketConfig.bucketName) && "on".equalsIgnoreCase(s3BucketConfig.bucketState)) {
                log.debug(String.format("Connection name [%s] and Bucket [%s] is 'on' for collection", fkConnectionName, bucketName));
                return true;
            } // endif
        } // end for
        return false;
    }




    /**
     * Only the map is new; the lists inside are the same objects the cache holds.
     */
    public Map<String, List<AwsS3BucketConfig>> getCopyOfCurrentBucketConfigs() {
        return new HashMap<>(currentBucketConfigs);
    }
    
    /**
     * Returns the freshly built map, which holds the same list objects that are put into the
     * cache.
     */
    public Map<String, List<AwsS3BucketConfig>> dbRefreshAllAwsS3BucketConfigs() {
        log.debug("Loading AWS S3 Bucket configs");
        // The cache stays empty from this clear until the putAll below, so a concurrent
        // isBucketTurnedOn in that window sees an empty map and starts its own reload.
        currentBucketConfigs.clear();
        Map<String, List<AwsS3BucketConfig>> awsBucketConfigs = new ConcurrentHashMap<>();
        try {
            // Reads the databaseManager field of ROS directly, not the getter used elsewhere.
            CDatabaseManager databaseManager = ROS.getInstance().databaseManager;
            Vector<Object[]> results = databaseManager.getVectorFromDB("select fk_config_id, bucket_name, bucket_state, delete_logs_after from aws_s3_bucket_config");
            // 720000 ms is 12 minutes. The grace period is only ever raised, never lowered, and
            // only when at least one bucket row exists.
            if (results.size() > 0 && ROS.flowGracePeriod < 720000L) {
                // when VPC buckets are configured, wait at least 12 minutes before assuming a flow is terminated
                ROS.flowGracePeriod = 720000L;
                log.warn("Forcing flowGracePeriod to " + ROS.flowGracePeriod+" as we have VPC buckets");
            }

            for (Object[] row : results) {
                // All four columns are cast to String in select order; any other column type
                // throws, and the loop stops with the rows grouped so far.
                AwsS3BucketConfig bucketConfig = new AwsS3BucketConfig(
                        (String) row[0], (String) row[1], (String) row[2], (String) row[3]
                );
                // Groups rows by connection name. For example, rows (c1,a), (c1,b), (c2,x) become
                // c1 -> [a,b] and c2 -> [x].
                if (awsBucketConfigs.get(bucketConfig.fkConfigId) == null) {
                    awsBucketConfigs.put(bucketConfig.fkConfigId, new ArrayList<>());
                } // endif
                awsBucketConfigs.get(bucketConfig.fkConfigId).add(bucketConfig);
                log.debug("Found connection for : " + bucketConfig.fkConfigId + " Bucket name : " + bucketConfig.bucketName + ", Bucket state : " + bucketConfig.bucketState + ", Delete logs after : " + bucketConfig.deleteLogsAfter);
            } // end for
        } catch (Exception e) {
            log.error(e);
        } // end try-catch
        // Runs after a caught failure too, so a partial load is still published.
        currentBucketConfigs.putAll(awsBucketConfigs);
        return awsBucketConfigs;
    }

    /**
     * Reads only the cache and never triggers a load. A null or empty name, or an unknown one,
     * yields an immutable empty list. Otherwise it returns the cached list itself, so changes by
     * the caller change the cache.
     */
    public List<AwsS3BucketConfig> loadAwsS3BucketConfig(String fkConnectionName) {
        if (StringUtils.isEmpty(fkConnectionName)) {
            return Collections.emptyList();
        } // endif
        // Logged at warn level on every call that gets past the empty-name check.
        log.warn("Loading AWS S3 Bucket configs for connection name : " + fkConnectionName);
        if (currentBucketConfigs.get(fkConnectionName) == null) {
            return Collections.emptyList();
        } // endif
        log.debug("Found bucket configs for : " + fkConnectionName);
        return currentBucketConfigs.get(fkConnectionName);
    }

    /**
     * Matches the bucket name exactly and case-sensitively, across every connection. The
     * ConcurrentHashMap iteration order is unspecified, so if two connections share a bucket name,
     * either config may be returned. Returns null when none match.
     */
    public AwsS3BucketConfig loadAwsS3BucketConfigByBucketName(String bucketName) {
        log.debug("Loading AWS S3 Bucket config for bucket name : " + bucketName);
        
        for (List<AwsS3BucketConfig> allBuckets : currentBucketConfigs.values()) {
            for (AwsS3BucketConfig bConfig : allBuckets) {
                if (bConfig.getBucketName().equals(bucketName)) {
                    log.debug("Found AWS S3 Bucket config for bucketName : " + bucketName);
                    return bConfig;
                }
            }
        }
        
        log.debug("Did not find AWS S3 Bucket config for bucketName : " + bucketName);
        return null;
    }

    /**
     * Each config is written through dbInsertOrUpdateBucketConfig, which inserts new rows but
     * updates only the state of existing ones. Buckets of this connection that are missing from
     * the list are not deleted from the table, yet they drop out of the cached entry.
     */
    public void dbUpdateAWSS3BucketConnection(String connectionName, List<AwsS3BucketConfig> awsS3BucketConfigs) {
        // The cache keeps this copy, so later changes to the caller's list do not reach the cache.
        List<AwsS3BucketConfig> bucketConfigs = new ArrayList<>(awsS3BucketConfigs);
        log.info("updateAWSS3BucketConnection:: Found bucketConfigs for connection name : " + connectionName + "; " + CollectionUtils.isEmpty(bucketConfigs));
        for (AwsS3BucketConfig awss3BucketConfig : awsS3BucketConfigs) {
            dbInsertOrUpdateBucketConfig(awss3BucketConfig);
        } // end for
        // Replaces the entry even if a database write failed, because those errors are logged and
        // swallowed in the callee.
        currentBucketConfigs.put(connectionName, bucketConfigs);
    }

    /**
     * Lists every bucket the key-based S3 client can see and inserts each one not already cached
     * for the connection with state "off" and deleteLogsAfter "off". Afterwards it reloads the
     * whole cache. A failing listBuckets call is not caught here and propagates to the caller.
     */
    public void dbRefreshAwsConnections(String connectionName, String apiKey, String apiSecret, String region) {
        log.info(String.format("AWS connection [%s] added; Adding Buckets if they exist", connectionName));
        // Same object as this, since the constructor is private and only INSTANCE exists.
        AwsBucketConfigService s3ConfigService = AwsBucketConfigService.getInstance();
        S3Client s3Client = CROSUtils.awsS3Client(apiKey, apiSecret, region);
        // Existing names come from the cache, not the table, and are compared case-sensitively to
        // the S3 names.
        List<String> existingBuckets = (s3ConfigService.loadAwsS3BucketConfig(connectionName)).stream().map(it -> it.getBucketName()).collect(Collectors.toList());
        for (Bucket bucket : s3Client.listBuckets().buckets()) {
            try {
                if (!existingBuckets.contains(bucket.name())) {
                    AwsS3BucketConfig bucketConfig = new AwsS3BucketConfig(connectionName, bucket.name(), "off", "off");
                    log.info(String.format("Inserting Bucket Config: connection name : [%s], bucket name [%s], bucket state [%s]", bucketConfig.fkConfigId, bucketConfig.bucketName, bucketConfig.bucketState));
                    s3ConfigService.dbInsertAwsS3Config(bucketConfig);
                } else {
                    log.info(String.format("Bucket [%s] already exists in configs;", bucket.name()));
                }
            } catch (Exception e) {
                // Failures for one bucket are logged and the loop goes on to the next bucket.
                log.warn(e, e.fillInStackTrace());
            } // end try-catch
        } // end for
        // The full reload brings the newly inserted rows into the cache.
        s3ConfigService.dbRefreshAllAwsS3BucketConfigs();
    }

    /**
     * Role-based variant of the method above; only the client differs, built from region and role
     * ARN with no key or secret.
     */
    public void dbRefreshAwsConnections(String connectionName, String region, String roleArn) {
        log.info(String.format("AWS role-based connection [%s] added; Adding Buckets if they exist", connectionName));
        AwsBucketConfigService s3ConfigService = AwsBucketConfigService.getInstance();
        S3Client s3Client = CROSUtils.awsRoleS3Client(region, roleArn);
        List<String> existingBuckets = (s3ConfigService.loadAwsS3BucketConfig(connectionName)).stream().map(it -> it.getBucketName()).collect(Collectors.toList());
        for (Bucket bucket : s3Client.listBuckets().buckets()) {
            try {
                if (!existingBuckets.contains(bucket.name())) {
                    AwsS3BucketConfig bucketConfig = new AwsS3BucketConfig(connectionName, bucket.name(), "off", "off");
                    log.info(String.format("Inserting Bucket Config: connection name : [%s], bucket name [%s], bucket state [%s]", bucketConfig.fkConfigId, bucketConfig.bucketName, bucketConfig.bucketState));
                    s3ConfigService.dbInsertAwsS3Config(bucketConfig);
                } else {
                    log.info(String.format("Bucket [%s] already exists in configs;", bucket.name()));
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            } // end try-catch
        } // end for
        s3ConfigService.dbRefreshAllAwsS3BucketConfigs();
    }

    /**
     * Looks up the row by connection and bucket name, then inserts all four fields if it is
     * absent. If it exists, only bucket_state is updated, so a changed deleteLogsAfter is not
     * written here. Changes the table only, not the cache.
     */
    public void dbInsertOrUpdateBucketConfig(AwsS3BucketConfig bucketConfig) {
        try {
            CDatabaseManager dbManager = ROS.getInstance().getDatabaseManager();
            Vector<Object[]> result = dbManager.getVectorFromDBprepared("select fk_config_id, bucket_name, bucket_state, delete_logs_after from aws_s3_bucket_config where fk_config_id = ? and bucket_name = ?", new Object[]{bucketConfig.fkConfigId, bucketConfig.bucketName});
            if (result.isEmpty()) {
                dbInsertAwsS3Config(bucketConfig);
            } else {
                dbUpdateAwsS3BucketState(bucketConfig);
            } // end if-else
        } catch (Exception ex) {
            log.error(ex);
        } // end try-catch
    }
    
    /**
     * Writes all four fields as a new row; the cache is not touched.
     */
    public void dbInsertAwsS3Config(AwsS3BucketConfig awss3BucketConfig) {
        try {
            CDatabaseManager databaseManager = ROS.getInstance().getDatabaseManager();
            log.info(String.format("dbInsertAwsS3Config AWS S3 Bucket Config, Connection name : [%s],  Bucket name : [%s] , Bucket state : [%s], Delete logs after : [%s]", awss3BucketConfig.fkConfigId, awss3BucketConfig.bucketName, awss3BucketConfig.bucketState, awss3BucketConfig.deleteLogsAfter));
            databaseManager.executePrepared("insert into aws_s3_bucket_config (fk_config_id, bucket_name, bucket_state, delete_logs_after) values ( ?, ?, ?, ?)", new Object[]{awss3BucketConfig.fkConfigId, awss3BucketConfig.bucketName, awss3BucketConfig.bucketState, awss3BucketConfig.deleteLogsAfter});
        } catch (Exception e) {
            log.error(e);
        } // end try-catch
    }

    /**
     * A null or empty list only logs a warning. Each config updates only its bucket_state.
     */
    public void dbUpdateAwsS3Buckets(List<AwsS3BucketConfig> bucketList) {
        if (CollectionUtils.isEmpty(bucketList)) {
            log.warn("Received an empty bucketConfig list for update; returning.");
            return;
        }
        for (AwsS3BucketConfig bucket : bucketList) {
            dbUpdateAwsS3BucketState(bucket);
        } // end for
    }

    /**
     * Changes only bucket_state, keyed by connection and bucket name; if no row matches, nothing
     * changes.
     */
    public void dbUpdateAwsS3BucketState(AwsS3BucketConfig awss3BucketConfig) {
        try {
            CDatabaseManager databaseManager = ROS.getInstance().getDatabaseManager();
            log.info(String.format("dbUpdateAwsS3BucketState AWS S3 Bucket Config, Connection name : [%s],  Bucket name : [%s] , Bucket state : [%s], Delete logs after : [%s]", awss3BucketConfig.fkConfigId, awss3BucketConfig.bucketName, awss3BucketConfig.bucketState, awss3BucketConfig.deleteLogsAfter));
            databaseManager.executePrepared("update aws_s3_bucket_config set bucket_state = ? where fk_config_id = ? and bucket_name = ?", new Object[]{awss3BucketConfig.bucketState, awss3BucketConfig.fkConfigId, awss3BucketConfig.bucketName});
        } catch (Exception e) {
            log.error(e);
        } // end try-catch
    }

    /**
     * Changes only delete_logs_after, keyed by connection and bucket name.
     */
    public void dbUpdateAwsS3DeleteLogsAfter(AwsS3BucketConfig awss3BucketConfig) {
        try {
            CDatabaseManager databaseManager = ROS.getInstance().getDatabaseManager();
            log.info(String.format("dbUpdateAwsS3DeleteLogsAfter AWS S3 Bucket Config, Connection name : [%s],  Bucket name : [%s] , Bucket state : [%s], Delete logs after : [%s]", awss3BucketConfig.fkConfigId, awss3BucketConfig.bucketName, awss3BucketConfig.bucketState, awss3BucketConfig.deleteLogsAfter));
            databaseManager.executePrepared("update aws_s3_bucket_config set delete_logs_after = ? where fk_config_id = ? and bucket_name = ?", new Object[]{awss3BucketConfig.deleteLogsAfter, awss3BucketConfig.fkConfigId, awss3BucketConfig.bucketName});
        } catch (Exception e) {
            log.error(e);
        } // end try-catch
    }

    /**
     * Deletes the rows from the table; the cached entry for this connection remains until the next
     * full refresh.
     */
    public void dbRemoveBucketConfigsForConnectionName(String connectionName) {
        try {
            CDatabaseManager databaseManager = ROS.getInstance().getDatabaseManager();
            log.info("Removing all bucket configs for connection name : " + connectionName);
            databaseManager.executePrepared("delete from aws_s3_bucket_config where fk_config_id = ?", new Object[]{connectionName});
        } catch (Exception e) {
            log.error(e);
        } // end try-catch
    }
    
    /**
     * Built eagerly at class load; initialize is not run here and must be called separately.
     */
    private static final AwsBucketConfigService INSTANCE = new AwsBucketConfigService();
    public static final AwsBucketConfigService getInstance() {
        return INSTANCE;
    }
}
