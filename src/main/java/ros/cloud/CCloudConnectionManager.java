/*
 * Keeps the in-memory set of AWS connections, keyed by API key, and persists them to the
 * awsconnections table, with key and secret encrypted under the serverid running argument. Before
 * a connection is added or updated, every one of its regions is probed with an S3 listBuckets
 * call. It also caches each instance's primary IP and mirrors that cache into cloudinstancetoip.
 * When run as a Runnable it loops while ROS.keepRunning: subnets and instances are gathered
 * hourly, connection processing runs each minute, and stale discovered servers and cloud files are
 * pruned on every pass. The constructor loads only the IP cache; connections are filled by setup()
 * or addAWSConnection.
 */
package ros.cloud;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CROSUtils;
import ros.ROS;
import ros.cloud.aws.CAWSConnections;
import ros.cloud.aws.bean.maps.AwsConnMapCacheHolder;
import ros.cloud.aws.service.AwsBucketConfigService;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.StsClientBuilder;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;

/**
 * The connections and instanceToIP maps are ConcurrentHashMaps, so the run loop can iterate them
 * while other callers add or remove entries without a ConcurrentModificationException.
 */
public class CCloudConnectionManager implements Runnable{
    private static final Logger log = Logger.getLogger("CCloudConnectionManager");    
    public ROS ros;
    /**
     * The constructor sets both ros and ros_2 to the same ROS instance.
     */
    public ROS ros_2;
    public ConcurrentHashMap<String, CAWSConnections> getConnections() {
        return connections;
    }

    /**
     * Keyed by the API key passed to addAWSConnection, not by connection name, so
     * removeAWSConnection has to scan the values to find a name.
     */
    public ConcurrentHashMap<String, CAWSConnections> connections = new ConcurrentHashMap<>();
    public Thread thread;

    /**
     * For each connection and each region in its cacheAllRegions, asks AwsBucketConfigService to
     * refresh from the database, using the role ARN overload or the key/secret overload. It
     * returns the same live map, not a copy. A failure in one region is logged and the next region
     * still runs.
     */
    public ConcurrentHashMap<String, CAWSConnections> getAwsConnections() {
    	
    	AwsBucketConfigService awsBucketConfigService = AwsBucketConfigService.getInstance();
    	
    	connections.values().forEach(awsConnection->{
    		
    		// exceptions are logged and ignored so one bad connection does not stop the rest
    		
    		try {
    	        
    	        if(awsConnection.getIsRoleBased()) {
    	        	log.debug("Processing role-based connection: " + awsConnection.name);
                	// Process role-based connections
    	        	
                	for(String region: awsConnection.cacheAllRegions) {
                		try {
                			awsBucketConfigService.dbRefreshAwsConnections(awsConnection.name, region, awsConnection.roleArn);
                		}
                		catch(Exception e) {
                			log.warn(e,e.fillInStackTrace());
                		}
                	}
                } else {
                	
            		// Process non-role-based (API key) connections
                	for(String region: awsConnection.cacheAllRegions) {
                		try {
                			awsBucketConfigService.dbRefreshAwsConnections(awsConnection.name, awsConnection.api_key,awsConnection.api_secret,region);
                		}
                		catch(Exception e) {
                			log.warn(e,e.fillInStackTrace());
                		}
                	}
                }
                
            }
            catch(Exception e) {
                log.warn(e,e.fillInStackTrace());
            }
    		
    	});
        return connections;
    }

    public ConcurrentHashMap<String, CCloudInstance> allInstances = new ConcurrentHashMap<>();
    /**
     * Maps instance id to primary IP as a BigInteger, which CROSUtils.inet_btoa turns into text
     * for logging. load() seeds it from the database and addInstanceToIP keeps it current.
     */
    public ConcurrentHashMap<String, BigInteger> instanceToIP = new ConcurrentHashMap<>();


    /**
     * Writes only when the IP differs from the cached one. An unknown id compares against ZERO, so
     * a first call with IP 0 counts as unchanged and is not stored. Example: with 10 cached,
     * passing 10 only logs at debug; passing 11 updates the map, then runs the count query and the
     * UPDATE. A null primaryIP throws at compareTo.
     */
    public void addInstanceToIP(String id, BigInteger primaryIP) {
        if(primaryIP.compareTo(instanceToIP.getOrDefault(id, BigInteger.ZERO)) != 0) { // if ip changed
            instanceToIP.put(id, primaryIP);
            // The count picks INSERT or UPDATE, so each instance keeps one row. The 0L is the
            // value used when the query yields nothing.
            if(ros.databaseManager.getLongFromDB("select count(*)::bigint from cloudinstancetoip where instanceid=?",new Object[]{id},0L) == 0L)
                ros.databaseManager.executePrepared("insert into cloudinstancetoip (instanceid,ip) values (?,?)", new Object[]{id,primaryIP});
            else
                ros.databaseManager.executePrepared("update cloudinstancetoip set ip=? where instanceid=? ", new Object[]{primaryIP,id});
        }
        else {
            log.debug("Already have ip for instance " + id + " " + CROSUtils.inet_btoa(primaryIP) + " " + CROSUtils.inet_btoa(instanceToIP.getOrDefault(id, BigInteger.ZERO)));
        }
    }
    /**
     * Returns null for an instance with no cached IP. It gives the same lookup as getPrimaryIP.
     */
    public BigInteger instanceToRegionIP(String instanceid) {
        return instanceToIP.get(instanceid);
    }

    /**
     * Reads every aws-type row, decrypts the key and secret with the serverid running argument,
     * and registers each row with loading=true so nothing is written back. Each row has its own
     * try, so one bad row is logged and the other rows still load.
     */
    public void loadAWSConnections() {
        log.debug("Loading");
        // Column order sets the o[] indices: 0 name, 1 key, 2 secret, 3 region list, 4
        // ignore_unknown, 5 vip_start, 6 last_virtual_ip, 7 created, 8 userid, 9 is_role_based, 10
        // role_arn.
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select name, api_key, api_secret, api_region, ignore_unknown,vip_start, last_virtual_ip, created, userid, is_role_based, role_arn from awsconnections where connectiontype='aws';");
        String serverId = ros.runningargs.get("serverid");
        for (Object[] o : v) {
            try {
            	String apiKey =(String)o[1]; //API KEY
                String apiSecret =(String)o[2]; //API SECRET
                
                
                // The key is logged as read from the row, before decryption; the secret is masked.
                log.warn("API Key: " + apiKey + " API Secret: [REDACTED]");
                
                apiKey = CROSUtils.decrypt(apiKey,serverId);
                apiSecret = CROSUtils.decrypt(apiSecret,serverId);
                
                // vip_start and last_virtual_ip arrive as Long and are widened to BigInteger. A
                // null in either column throws on unboxing, and the catch below then skips that
                // row.
                addAWSConnection((String) o[0], apiKey, apiSecret, (String) o[3], (Long) o[4], BigInteger.valueOf((long) (Long) o[5]), BigInteger.valueOf((long) (Long) o[6]), (Long) o[7], (String) o[8], true, (Boolean) o[9], (String) o[10]);   
            }
            catch(Exception e) {
                log.error("Error encountered when attempting to add aws connection ", e);
            }
        }
        log.debug("Loading Done");
    }

    /**
     * Only the instance-to-IP cache is loaded here; AWS connections arrive later through setup()
     * or addAWSConnection.
     */
    public CCloudConnectionManager(ROS ros) {
        this.ros = ros;
        this.ros_2 = ros;
        
        load();
    }
    
    public static S3Client createTestS3Client(String aws_access_key_id, String aws_secret_access_key, String region) {
    	
        // the same client the connection itself uses, so the pre-test asks the endpoint it will read from
        return CROSUtils.awsS3Client(aws_access_key_id, aws_secret_access_key, region);
    }
    
    /**
     * Takes base credentials from CROSUtils.getCredentialsProvider and uses them in an STS client
     * for the same region to assume roleArn for 3600 seconds. The session name carries the current
     * millis, so each test gets its own session name. Any failure while building is logged and
     * rethrown as a RuntimeException.
     */
    public static S3Client createTestRoleS3Client(String region, String roleArn) {
    	try {
			AwsCredentialsProvider ssmAgentCredentialsProvider = CROSUtils.getCredentialsProvider();
			StsClient stsClient = StsClient.builder()
				.region(Region.of(region))
				.credentialsProvider(ssmAgentCredentialsProvider)
				.build();
    		AwsCredentialsProvider assumedRoleCredentialsProvider = StsAssumeRoleCredentialsProvider.builder()
		            .stsClient(stsClient)
		            .refreshRequest(() -> AssumeRoleRequest.builder()
		                    .roleArn(roleArn)
		                    .roleSessionName("testClient_" + System.currentTimeMillis())
		                    .durationSeconds(3600)
		                    .build())
		            .asyncCredentialUpdateEnabled(true)
		            .build();
	    
			// Create S3 client using the role credentials
			return S3Client.builder()
		            .region(Region.of(region))
		            .credentialsProvider(assumedRoleCredentialsProvider)
		            .build();
    	}
		catch(Exception e) {
			 log.warn("Failed to create test S3 client with role credentials: " + e.getMessage(), e);
			 throw new RuntimeException("Unable to create S3 client with role credentials", e);
		}
    }
    
    /**
     * Splits the comma-separated region list and trims each entry, so "us-east-1, eu-west-1"
     * yields two probes. For each region it builds a client for the chosen auth type and calls
     * listBuckets. The first failure returns a retMsg naming the auth type and error; only when
     * every region passes is the success retMsg returned. A null region list throws at split,
     * before any try.
     */
    public JSONObject testAwsConnectionValidity(String api_key, String api_secret, String api_region_list, boolean isRoleBased, String roleArn) {
    	log.warn("testAwsConnectionValidity: api_key: [" + api_key + "], api_secret: [" + (api_secret != null ? "[REDACTED]" : "null") + 
    	         "], api_region_list: [" + api_region_list + "], isRoleBased: [" + isRoleBased + "], roleArn: [" + roleArn + "]");
    	
    	String[] regions = api_region_list.split(",");
    	
    	try {
    		for(String region: regions) {
    			S3Client s3 = null;
    			try {
    				region = region.trim();    				
    				// Create the S3 client based on authentication type
    				if(isRoleBased) {
    					log.debug("Testing IAM role-based authentication for region: " + region);
    					// The credential checks sit inside the loop, so they reject on the first
    					// region before any client is built.
    					if(roleArn == null || roleArn.trim().isEmpty()) {
    						log.warn("IAM role authentication failed: Role ARN is required but not provided");
    						return new JSONObject().put("retMsg", "The AWS IAM role credentials failed the connectivity test. Role ARN is required for IAM role-based authentication.");
    					}
    					log.debug("Creating test S3 client with IAM role for region: " + region);
    					s3 = createTestRoleS3Client(region, roleArn);
    					log.debug("IAM role-based S3 client created successfully for region: " + region);
    				}
    				else {
    					log.debug("Testing API key-based authentication for region: " + region);
    					if(api_key == null || api_key.trim().isEmpty() || api_secret == null || api_secret.trim().isEmpty()) {
    						log.warn("API key authentication failed: API key or secret is missing");
    						return new JSONObject().put("retMsg", "The AWS API key credentials failed the connectivity test. API key or secret is missing.");
    					}
    					log.debug("Creating test S3 client with API keys for region: " + region);
    					s3 = createTestS3Client(api_key, api_secret, region);
    					log.debug("API key-based S3 client created successfully for region: " + region);
    				}
    				
    				// Test the connection by listing buckets
    				log.debug("Testing S3 connection by listing buckets for region: " + region);
    				s3.listBuckets();
    				log.debug("AWS connectivity test passed for region: " + region + " using " + (isRoleBased ? "IAM role" : "API key"));
    				
    			} catch (UnsupportedOperationException e) {
    				log.warn("UnsupportedOperationException in region " + region + ": " + e.getMessage());
    				if(isRoleBased) {
    					return new JSONObject().put("retMsg", "The AWS IAM role credentials failed the connectivity test. Error: " + e.getMessage());
    				} else {
    					return new JSONObject().put("retMsg", "The AWS API key credentials failed the connectivity test. Error: " + e.getMessage());
    				}
    			} catch (Exception e) {
    				log.warn("AWS connectivity test failed for region " + region + " using " + (isRoleBased ? "IAM role" : "API keys") + ": " + e.getMessage());
    				if(isRoleBased) {
    					return new JSONObject().put("retMsg", "The AWS IAM role credentials failed the connectivity test. Error: " + e.getMessage());
    				} else {
    					return new JSONObject().put("retMsg", "The AWS API key credentials failed the connectivity test. Error: " + e.getMessage());
    				}
    			} finally {
    				// Always close the S3 client to prevent resource leaks
    				if (s3 != null) {
    					// The finally runs even on the returns above, so a client built before a
    					// failed listBuckets is still closed. Close errors are logged at debug
    					// only, so they never replace the result already chosen.
    					try {
    						log.debug("Closing test S3 client for region: " + region);
    						s3.close();
    					} catch (Exception e) {
    						log.debug("Error closing test S3 client for region " + region + ": " + e.getMessage());
    					}
    				}
    			}
    		}
    		// Reached only when every region built a client and listed buckets without an
    		// exception.
    		if(isRoleBased) {
    			log.warn("AWS IAM role connectivity test passed for all regions: " + api_region_list);
    			return new JSONObject().put("retMsg", "The AWS IAM role authentication and region list [" + api_region_list + "] passed the connectivity test.");
    		} else {
    			log.warn("AWS API key connectivity test passed for all regions: " + api_region_list + " (key: " + api_key + ")");
    			return new JSONObject().put("retMsg", "The AWS API key " + api_key + ", API secret and region list [" + api_region_list + "] passed the connectivity test.");
    		}
    	}
    	catch(Exception e) {
    		// Catches exceptions thrown outside the per-region try. The inner catches already
    		// return for anything thrown inside it.
    		log.error("testAwsConnectionValidity: Unexpected exception during AWS connectivity test", e);
    		if(isRoleBased) {
    			return new JSONObject().put("retMsg", "The AWS IAM role credentials failed the connectivity test. Error: " + e.getMessage());
    		} else {
    			return new JSONObject().put("retMsg", "The AWS API key credentials failed the connectivity test. Error: " + e.getMessage());
    		}
    	}
    }
    
    /**
     * Probes each region first. A failure building a client aborts with a RuntimeException naming
     * that region, and also the key when key-based. A listBuckets failure is only logged, so the
     * connection is still added. Then it updates the entry stored under api_key or creates one,
     * persists it unless loading, and finally calls doInit on either path.
     */
    public CAWSConnections addAWSConnection(String name, String api_key, String api_secret, String api_region, long ignoreUnknownDevices, BigInteger virtualIpStart, BigInteger lastVirtualIp, long created, String userid,boolean loading, boolean isRoleBased, String roleArn) {
    	
    	S3Client s3 = null;
    	String region = null;
    	String[] regions = api_region.split(",");
    	try {
    		for(int i=0;i<regions.length;i++) {
    			region = regions[i];
    			if(isRoleBased) {
    				s3 = CROSUtils.awsRoleS3Client(region,roleArn); // using IAM role security
    			} else {
    				s3 = CROSUtils.awsS3Client(api_key,api_secret,region); 
    			}
    			try {
    				s3.listBuckets();
    			}
    			catch(Exception e) {
    				log.warn(e,e.fillInStackTrace());
    			}
    		}
    	}
    	catch(Exception e) {
    		log.error(e.getMessage(),e.fillInStackTrace());
    		if(isRoleBased) {
    			throw new RuntimeException(String.format("Unable to check role-based connection for Region [%s]", region));
    		} else {
    			throw new RuntimeException(String.format("Unable to check connection API-Key [%s], Region [%s]", api_key, region));
    		}
    	}
    	
    	CAWSConnections awsConn;
        // The api_key is not passed to update because it is the map key that found this entry.
        if(connections.containsKey(api_key)){
            awsConn = (CAWSConnections) connections.get(api_key);
            log.debug("addAWSConnection Existing old " + awsConn);
            awsConn.update(name, api_secret, api_region, virtualIpStart, ignoreUnknownDevices, created, userid, isRoleBased, roleArn);
            log.debug("addAWSConnection Existing new " + awsConn);
            if (!loading) {
                // saveObject follows the INSERT column order: 0 connectiontype, 1 name, 2
                // api_secret, 3 region, 4 ignore_unknown, 5 vip_start, 6 last_virtual_ip, 7
                // created, 8 userid, 9 api_key, 10 is_role_based, 11 role_arn. Slots 2 and 9 are
                // replaced with encrypted text. If encryption throws, the error is logged and any
                // slot not yet replaced is saved as it was.
                Object[] saveObject = awsConn.getSaveObject();

                //Encrypt and store both the api_key and api_secret
                try
                {
                    saveObject[9] = CROSUtils.encrypt((String)awsConn.getSaveObject()[9], ros.runningargs.get("serverid"));
                    saveObject[2] = CROSUtils.encrypt((String)awsConn.getSaveObject()[2], ros.runningargs.get("serverid"));
                }
                catch(Exception e)
                {
                    log.error("Error encountered when attempting to encrypt api-key / api-secret ", e);
                }
                
                // Looks up the stored name for this key so a rename can be detected.
                Vector<Object[]> result = ros.databaseManager.getVectorFromDBprepared("select name from awsconnections where api_key = ?", new Object[]{saveObject[9]});
                
                boolean updateBcktCfgs = Boolean.FALSE;
                
                String newName = (String)saveObject[1];
                String existingName = newName;
                // Rename example: stored "prod" and new "prod-east" sets updateBcktCfgs, so bucket
                // configs are repointed from "prod" to "prod-east" and the service cache is
                // reloaded. With no matching row, existingName stays equal to newName and nothing
                // changes.
                if( result.size() > 0 ) {
                	existingName = (String)result.get(0)[0];
                	if(!existingName.equals(newName)) {
                		updateBcktCfgs = Boolean.TRUE;
                	}
                }
                // The role-based UPDATE binds all twelve slots in order and matches on role_arn
                // (slot 11), also rewriting api_key and is_role_based. The key-based UPDATE binds
                // slots 0 to 9 and matches on api_key (slot 9).
                if(isRoleBased) {
                	ros.databaseManager.executePrepared("update awsconnections set connectiontype=?, name=?, api_secret=?, api_region=?, ignore_unknown=?, vip_start=?, last_virtual_ip = ?, created=?, userid=?, api_key=?, is_role_based=? where role_arn=?", saveObject);
                } else {
                	ros.databaseManager.executePrepared("update awsconnections set connectiontype=?, name=?, api_secret=?, api_region=?, ignore_unknown=?, vip_start=?, last_virtual_ip = ?, created=?, userid=? where api_key=?", new Object[]{saveObject[0],saveObject[1],saveObject[2],saveObject[3],saveObject[4],saveObject[5],saveObject[6],saveObject[7],saveObject[8],saveObject[9]});
                }
                
                if(updateBcktCfgs) {
                	ros.databaseManager.executePrepared("update aws_s3_bucket_config set fk_config_id = ? where fk_config_id = ?", new Object[]{newName,existingName});
                	AwsBucketConfigService.getInstance().dbRefreshAllAwsS3BucketConfigs();
                }
            }
        }
        else {
            // The new connection is put in the map before it is persisted, so it is registered
            // even if the INSERT fails.
            awsConn = new CAWSConnections(this, name, api_key, api_secret, api_region, ignoreUnknownDevices, virtualIpStart, lastVirtualIp, created, userid, isRoleBased, roleArn);
            log.debug("addAWSConnection Adding new " + awsConn);
            connections.put(api_key, awsConn);

            if (!loading) {
                Object[] saveObject = awsConn.getSaveObject();

                //Encrypt and store both the api_key and api_secret
                try
                {
                    saveObject[9] = CROSUtils.encrypt((String)awsConn.getSaveObject()[9], ros.runningargs.get("serverid"));
                    saveObject[2] = CROSUtils.encrypt((String)awsConn.getSaveObject()[2], ros.runningargs.get("serverid"));
                }
                catch(Exception e)
                {
                    log.error("Error encountered when attempting to encrypt api-key / api-secret ", e);
                }
                
                ros.databaseManager.executePrepared("insert into awsconnections (connectiontype, name, api_secret, api_region, ignore_unknown, vip_start, last_virtual_ip, created, userid, api_key, is_role_based, role_arn) values (?,?,?,?,?,?,?,?,?,?,?,?)", saveObject);
            }
        }
        // doInit runs for new and updated connections alike, including when they come from
        // loadAWSConnections.
        awsConn.doInit();
        return awsConn;
    }
    /**
     * Fills the connections map from the database.
     */
    public void setup() {
        loadAWSConnections();

    }



    /**
     * Deletes the database rows with this name, the bucket configs, and the VIP and connection-map
     * cache entries keyed by name. It then finds the first in-memory connection with that name,
     * calls its remove() and drops it. The break means that with duplicate names only the first is
     * removed from memory, though the DELETE removes every row with that name.
     */
    public void removeAWSConnection(String connectionName) {
        ros.databaseManager.executePrepared("delete from awsconnections where  name=?", new Object[]{connectionName});
        
        AwsBucketConfigService.getInstance().dbRemoveBucketConfigsForConnectionName(connectionName);
        AwsConnMapCacheHolder.getInstance().lastAssignedVipsPerConnection.remove(connectionName);
        AwsConnMapCacheHolder.getInstance().removeConnMap(connectionName);
        
        for (String key : connections.keySet()) {
            if(connections.get(key).name.equals(connectionName)) {
                connections.get(key).remove();
                connections.remove(key);
                break;
            }
        }
    }

    /**
     * Delegates to the test(region) of the connection stored under this API key; an unknown key
     * returns an empty JSONObject.
     */
    public JSONObject getTestResults(String apikey, String region) {
        if(connections.containsKey(apikey))
            return connections.get(apikey).test(region);

        return new JSONObject();
    }

    public BigInteger getPrimaryIP(String id) {
        return instanceToIP.get(id);
    }

    

    /**
     * The ip column is read as BigDecimal and converted to BigInteger. This only fills the cache;
     * nothing is written back.
     */
    private void load() {
        Vector v = ros.databaseManager.getVectorFromDBprepared("select instanceid,ip from cloudinstancetoip ",null);
        for(int i=0;i<v.size();i++) {
            Object[] o = (Object[]) v.elementAt(i);
            instanceToIP.put((String)o[0], ((BigDecimal)o[1]).toBigInteger());
        }

    }
    /**
     * Millisecond timestamps of each job's last run. Starting at 0 makes every job due on the
     * first pass. getS3VPCLogs sets lastcollected after each connection that succeeds.
     */
    public long lastcollected =0;
    public long lastcollectedVMs =0;
    public long lastcollectedSubnets =0;

    @Override
    public void run() {
        // Instances are collected once before the loop. Because lastcollectedVMs is still 0, the
        // first pass collects them again straight away.
        getAllData();
        while(ROS.keepRunning) {
            try{
                // The timestamp is set before the job runs, so a failing job still waits the full
                // hour (3,600,000 ms) instead of retrying on every pass.
                if(System.currentTimeMillis()-lastcollectedSubnets>3600000) {
                    lastcollectedSubnets = System.currentTimeMillis();
                    getAllSubnetData();
                }
            }
            catch(Exception ex) {
                log.warn(ex,ex.fillInStackTrace());
            }
            try{
                if(System.currentTimeMillis()-lastcollectedVMs>3600000) {
                    lastcollectedVMs = System.currentTimeMillis();
                    getAllData();
                }
            }
            catch(Exception ex) {
                log.warn(ex,ex.fillInStackTrace());
            }

            try{
                // Connection processing is due after 60,000 ms, one minute.
                if(System.currentTimeMillis()-lastcollected>60000) {
                    lastcollected = System.currentTimeMillis();
                    getS3VPCLogs();
                }
            }
            catch(Exception ex) {
                log.warn(ex, ex.fillInStackTrace());
            }

            // Each connection is cleaned up in its own try, so one failure does not skip the rest.
            for (String key : connections.keySet()) {
                try {
                    connections.get(key).serverDiscovery.cleanUpDiscoveredServers(System.currentTimeMillis());
                }
                catch (Exception ex) {
                    log.warn(ex, ex.fillInStackTrace());
                }
            }


            // Waits in one-second steps while ros.awsmanager.lastcollected is above 0, for at most
            // 60 seconds. When it is 0 or less, the wait ends at once and the next pass starts
            // immediately. An interrupt is only logged and the loop carries on.
            long startt = System.currentTimeMillis();
            try{
                while(ros.awsmanager.lastcollected>0 && System.currentTimeMillis()-startt < 60000) {
                    Thread.sleep(1000);
                }
            }
            catch(InterruptedException ex) {
                log.warn(ex,ex.fillInStackTrace());
            }

            try {
                // Removes customer 0's cloud file entries whose timestamp is more than an hour
                // old. Removal goes through the iterator, which is the only safe way to remove
                // during this iteration.
                Iterator<Map.Entry<String, Long>> iter = ros.getCustomer(0).cloudFiles.entrySet().iterator();
                while(iter.hasNext()){
                    Map.Entry<String, Long> entry = iter.next();
                    if(entry.getValue() < System.currentTimeMillis()-3600000) {
                        iter.remove();
                    }
                }
            }
            catch(Exception e) {
                log.warn(e,e.fillInStackTrace());
            }

            
        }
    }

    /**
     * Calls doProcess on each connection. lastcollected moves only after a success, so if every
     * connection fails it keeps its previous value.
     */
    public void getS3VPCLogs() {
        for(CCloudConnections c :connections.values()) {
            try {
                c.doProcess();
                lastcollected= System.currentTimeMillis();
            }
            catch(Exception e){
                log.warn(e,e.fillInStackTrace());
            }
        }
    }
    /**
     * Refreshes each connection's instance list; a failing connection is logged and skipped.
     */
    private void getAllData() {
        for(CCloudConnections c :connections.values()) {
            try {
                c.populateAllInstances();
            }
            catch(Exception e) {
                log.warn(e,e.fillInStackTrace());
            }
        }
    }
    private void getAllSubnetData() {
        // polltime is taken once, so every connection's subnet poll in this round gets the same
        // timestamp.
        long polltime = System.currentTimeMillis();
        for(CCloudConnections c :connections.values()) {
            try {
                c.populateSubnets(polltime);
            }
            catch(Exception e) {
                log.warn(e,e.fillInStackTrace());
            }
        }
    }
}
