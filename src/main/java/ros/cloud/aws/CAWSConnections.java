/*
 * Holds one AWS account connection: its key pair or role ARN, its comma-separated regions, its
 * virtual IP range, and caches of the EC2 instances and subnets it has found. Each poll builds a
 * fresh client per region, pages through the EC2 describe results and merges them into concurrent
 * maps keyed by instance or subnet id. doInit creates the shared AwsS3Context and seeds the
 * per-connection cache maps from stored device rows. doProcess reads that context, so doInit has
 * to run first. doProcess then lists S3 buckets and starts a processor thread for each enabled
 * bucket, keeping a last-collection time per bucket.
 */
package ros.cloud.aws;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CDevice;
import ros.CDeviceManager;
import ros.CROSUtils;
import ros.ROS;
import ros.cloud.CCloudConnectionManager;
import ros.cloud.CCloudConnections;
import ros.cloud.CCloudServerDiscovery;
import ros.cloud.aws.bean.AwsS3Context;
import ros.cloud.aws.bean.caches.CacheDevice;
import ros.cloud.aws.bean.caches.CacheString;
import ros.cloud.aws.bean.maps.AwsConnMapCacheHolder;
import ros.cloud.aws.service.AwsBucketConfigService;
import ros.cloud.aws.service.AwsDeviceHelperService;
import ros.cloud.aws.workers.AwsS3BucketProcessor;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSubnetsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSubnetsResponse;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.ec2.model.Subnet;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.GetBucketLocationRequest;
import software.amazon.awssdk.services.s3.model.GetBucketLocationResponse;

public class CAWSConnections extends CCloudConnections {

	private static final Logger log=Logger.getLogger( "CAWSConnections" );


	public String api_key;
	public String api_secret;
	
	//for multiple regions they are comma separated
	public String regions;
	/**
	 * Split from regions in both the constructor and update; Arrays.asList gives a fixed-size
	 * view, so entries can't be added or removed.
	 */
	public List<String> cacheAllRegions;
	
	/**
	 * Zero means "no" in getIgnoreUnknown; any other value means "yes".
	 */
	public long ignoreUnknownDevices;
	
	public BigInteger virtualIpStart;
	/**
	 * Last virtual IP handed out for this connection; a stored zero means none yet, so the
	 * constructor sets it one below virtualIpStart (start 100 gives 99).
	 */
	public BigInteger lastVirtualIp;
	
	public String name;
	public long created;
	public String userid;
	public boolean is_role_based;
	public String roleArn;
	
	public volatile boolean initialized;

	/**
	 * Epoch millis of the last completed doProcess; 0 means never, which getLastPolledSeconds
	 * reports as "Not Polled Yet".
	 */
	private long lastCollected = 0;

	/**
	 * Instance id to wrapper across all regions of this connection; filled only through
	 * addInstance.
	 */
	private ConcurrentHashMap<String, AWSCEC2Instance> instances = new ConcurrentHashMap<>();

	public ConcurrentHashMap<String, CAWSSubnet> getSubnets() {
		return subnets;
	}

	/**
	 * Subnet id to subnet; each entry keeps the api_key it was found with, so pruning touches only
	 * this account's entries.
	 */
	private ConcurrentHashMap<String, CAWSSubnet> subnets = new ConcurrentHashMap<>();

	/**
	 * Bucket name to epoch millis when its last processor thread was started; a bucket seen for
	 * the first time gets 0.
	 */
	private Map<String,Long> lastCollectedPerBucket = new ConcurrentHashMap<String, Long>();

	public String toString() {
		return type +" "+name+" "+api_key+" "+regions+" "+CROSUtils.getDateLong(created)+" "+userid+" "+is_role_based+" "+roleArn;
	}
	
	public CCloudServerDiscovery serverDiscovery = new CCloudServerDiscovery();

	/**
	 * Created by doInit; processS3BucketData rewrites its bucket fields for each bucket, so every
	 * processor thread shares this one object.
	 */
	AwsS3Context ctx;
	
	public	CAWSConnections(CCloudConnectionManager manager, String name, String api_key, String api_secret, String regions, long ignoreUnknownDevices,
	BigInteger virtualIpStart, BigInteger lastVirtualIp, long created, String userid, boolean is_role_based, String roleArn ) {
		super(manager,"aws");
		this.api_key = api_key;
		this.api_secret = api_secret;
		this.regions = regions;
		// Throws if regions is null; "a,b" gives [a, b].
		this.cacheAllRegions = Arrays.asList(this.regions.split(","));
		this.ignoreUnknownDevices = ignoreUnknownDevices;
		this.virtualIpStart = virtualIpStart;

		if(lastVirtualIp.equals(BigInteger.ZERO)){
			this.lastVirtualIp = virtualIpStart.subtract(BigInteger.ONE);
		}else {
			this.lastVirtualIp = lastVirtualIp;
		}
		this.name = name;
		this.created = created;
		this.userid = userid;
		
		// Publishes the starting last-assigned VIP under this connection's name in the shared
		// holder.
		AwsConnMapCacheHolder.getInstance().lastAssignedVipsPerConnection.put(this.name,this.lastVirtualIp);

		this.is_role_based = is_role_based;
		this.roleArn = roleArn;
	}

	public	String getName() {
		return name;
	}
	public	long getCreated() {
		return created;
	}
	public	String getCreatedH() {
		return CROSUtils.getDateLong(created);
	}
	public	String getLastPolledH() {
		return CROSUtils.getDateLong(lastCollected);
	}
	public	String getLastPolledSeconds() {
		if(lastCollected==0) {
			return "Not Polled Yet";
		}
		// Whole seconds since the last poll, truncated: 2500 ms ago gives "2".
		int p = (int)((System.currentTimeMillis()-lastCollected)/1000);
		return ""+p;
	}
	public	String getUserid() {
		return userid;
	}

	public String getAws_api_key() {
		return api_key;
	}
	public String getAws_secret() {
		return api_secret;
	}
	public String getRegions() {
		return regions;
	}
	public String getVirtualIpStart() {
		return CROSUtils.inet_btoa(virtualIpStart);
	}
	public String getIgnoreUnknown() {
		return ignoreUnknownDevices==0?"no":"yes";
	}
	/**
	 * Field order here differs from the constructor's parameter order; api_key comes second to
	 * last, so readers of this array must match this order.
	 */
	public Object[] getSaveObject() {
		return new Object[] {type, name, api_secret, regions, ignoreUnknownDevices, virtualIpStart,
		lastVirtualIp, created, userid,api_key,is_role_based,roleArn };
	}
	public void update(String name, String api_secret, String api_regions,  BigInteger virtualIpStart,
		long ignoreUnknownDevices, long created, String userid,boolean is_role_based, String roleArn) {
		this.name = name;
		this.api_secret = api_secret;
		this.regions = api_regions;
		this.cacheAllRegions = Arrays.asList(this.regions.split(","));
		this.ignoreUnknownDevices = ignoreUnknownDevices;
		//if virtualIpStart has changed reset the lastVirtualIp
		if(!this.virtualIpStart.equals(virtualIpStart)) {
			this.lastVirtualIp = virtualIpStart.subtract(BigInteger.ONE);
			AwsConnMapCacheHolder.getInstance().lastAssignedVipsPerConnection.put(this.name,this.lastVirtualIp);
		}
		this.virtualIpStart = virtualIpStart;
		this.created = created;
		this.userid = userid;
		this.is_role_based = is_role_based;
		this.roleArn = roleArn;
	}

	public boolean getIsRoleBased() {
		return is_role_based;
	}

	public String getRoleArn() {
		return roleArn;
	}

	/**
	 * A role-based connection assumes roleArn in the given region; otherwise the static key pair
	 * is used.
	 */
	public Ec2Client createEc2Client(String region) {
		if (getIsRoleBased())
			return CROSUtils.awsRoleEC2Client( region,roleArn);
		return CROSUtils.awsEC2Client(api_key,api_secret, region);
	}

	/**
	 * S3 clients always use the first configured region.
	 */
	public S3Client createS3Client() {
		if (getIsRoleBased())
			return CROSUtils.awsRoleS3Client(getFirstRegion(),roleArn);

		return CROSUtils.awsS3Client(api_key,api_secret,getFirstRegion());
	}

	@Override
	public void populateAllInstances() {
		// Each region gets its own client; a failure in one region is logged and the loop moves on
		// to the next.
		for(String testRegion : this.regions.split(",")) {
			log.debug("Getting for region "+ testRegion +" "+this);
			Ec2Client ec2Client = createEc2Client(testRegion);
			try {
				populateInstancesByRegion(ec2Client, testRegion);
			}
			catch (Exception e) {
				log.warn(e.getMessage());
			}
		}
	}

	@Override
	public void populateSubnets(long polltime) {
		for(String testRegion : this.regions.split(",")) {
			log.debug("DescribeSubnetsResponse: for each:region "+ testRegion +" "+this);
			Ec2Client ec2Client = createEc2Client(testRegion);
			try {
				populateSubnetsByRegion(ec2Client, testRegion,polltime);
			}
			catch (Exception e) {
				log.warn(e.getMessage());
			}
		}
	}


	/**
	 * Stored rows are read as [interfaceId, instanceId, ip, sysobjectid]. A row with no IP is
	 * skipped. Otherwise the interface and instance ids map to the same CacheDevice and
	 * CacheString, and a row marked AWS_DEVICE_VIRTUAL is also added to the virtual IP map under
	 * its IP string. Any exception is logged, and the finish message is still written.
	 */
	public void doInit() {
		log.info(String.format("Start Initialization for AWS connection [%s]", name));

		try {
			String connName = this.name;
			AwsDeviceHelperService deviceHelper = AwsDeviceHelperService.getInstance();
			AwsConnMapCacheHolder.getInstance().createConnCacheMaps(connName);

			CDeviceManager deviceManager=CDeviceManager.getInstance();

			Vector<Object[]> existingInterfaceInstanceIds = deviceHelper.selectInterfaceInstanceIdsDevicesForConnection(connName);
			Map<String, CacheDevice> instanceToDevice = AwsConnMapCacheHolder.getInstance().getInstanceIdToCDeviceMap(connName);
			Map<String, CacheDevice> interfaceToDevice = AwsConnMapCacheHolder.getInstance().getInterfaceIdToCDeviceMap(connName);
			Map<String, CacheString> instanceToIp = AwsConnMapCacheHolder.getInstance().getInstanceIdToIpMap(connName);
			Map<String, CacheString> interfaceToIp = AwsConnMapCacheHolder.getInstance().getInterfaceIdToIpMap(connName);
			Map<String, CacheDevice> virtualIpToCDeviceMap = AwsConnMapCacheHolder.getInstance().getVirtualIpToCDeviceMap(connName);
			ctx = new AwsS3Context(this);



			for (Object[] row : existingInterfaceInstanceIds) {
				if(row[2] == null){
					log.error("AWS-null-error; IP is null, skipping ; connectionName = "+ connName);
					continue;
				}
				CDevice cDevice = deviceManager.getDevice(CROSUtils.inet_atob((String) row[2]), 5);
				log.warn("Adding new device from init:"+cDevice);
				CacheDevice cacheDev = new CacheDevice(cDevice);
				CacheString cacheIp = new CacheString((String) row[2]);
				if(row[0] != null) {
					interfaceToDevice.put((String) row[0], cacheDev);
					interfaceToIp.put((String) row[0], cacheIp);
					log.warn("Adding new device from init to interfaceIdToCDeviceMap :"+cDevice);
					// Mirrored into ctx so S3 processing can resolve interface ids without going
					// back to the holder.
					ctx.interfaceIdToCDeviceMap.put((String) row[0], cacheDev);
				} else{
					log.warn(String.format("AWS-null; interfaceId is null for connectionName [%s]", name));
				}
				if(row[1] != null) {
					instanceToDevice.put((String) row[1], cacheDev);
					ctx.instanceIdToCDeviceMap.put((String) row[1], cacheDev);
					log.warn("Adding new device from init to instanceIdToCDeviceMap :"+cDevice);
					instanceToIp.put((String) row[1], cacheIp);
				} else {
					log.warn(String.format("AWS-null; instanceId is null for connectionName [%s]", name));
				}
				if(row[3] != null) {
					if (StringUtils.equals((String) row[3], "AWS_DEVICE_VIRTUAL"))
						virtualIpToCDeviceMap.put((String) row[2], cacheDev);
				} else {
					log.warn(String.format("AWS-null; sysobjectid is null for connectionName [%s]", name));
				}
			}

			// Runs only after the caches are seeded, so the loaded instance data can join with
			// them.
			deviceHelper.loadAllInstancesInformation(ctx);

		}catch(Exception e){
			log.error(e.getMessage(), e.fillInStackTrace());
		}
		log.info(String.format("Initialization finished for AWS connection [%s]", name));
	}

	@Override
	public void doProcess() {
		processS3BucketData();
		// Set only after processS3BucketData returns; if listing buckets throws, the exception
		// leaves this method and the poll time stays unchanged.
		lastCollected = System.currentTimeMillis();
	}

	public AwsS3Context getContext() {
		return this.ctx;
	}

	private void processS3BucketData() {
		log.warn("processS3BucketData() called for connection: " + this.name + ", isRoleBased: " + getIsRoleBased());

		S3Client s3Client;
		// Either branch yields a client for the first region, using the role or the key pair.
		if (getIsRoleBased()) {
			s3Client = CROSUtils.awsRoleS3Client(getFirstRegion(),roleArn);
		}
		else {
			s3Client = createS3Client();
		}
		log.warn("S3Client created successfully");

		// Refreshes instance information in ctx before any bucket thread starts.
		AwsDeviceHelperService.getInstance().loadAllInstancesInformation(ctx);

		List<Bucket> buckets =  s3Client.listBuckets().buckets();
		log.warn("Found " + buckets.size() + " buckets");

		for (Bucket bucket : buckets) {
			try {
				// Zero as the start time makes a newly seen bucket collect from the beginning.
				if(this.lastCollectedPerBucket.get(bucket.name()) == null){
					this.lastCollectedPerBucket.put(bucket.name(), 0L);
				}

				boolean isBucketTurnedOn = AwsBucketConfigService.getInstance().isBucketTurnedOn(this.name, bucket.name());

				if(isBucketTurnedOn) {
					log.warn("Processing bucket (turned on): " + bucket.name());

					try {
						GetBucketLocationRequest getBucketLocReq = GetBucketLocationRequest.builder().bucket(bucket.name()).build();
								GetBucketLocationResponse getBucketLocResp = s3Client.getBucketLocation(getBucketLocReq);
						// S3 returns an empty location constraint for buckets in us-east-1, so
						// that region is filled in.
						ctx.bucketRegion = StringUtils.isEmpty(getBucketLocResp.locationConstraintAsString())? Region.US_EAST_1.id() : getBucketLocResp.locationConstraintAsString();
						ctx.bucketName = bucket.name();
						ctx.lastCollected = this.lastCollectedPerBucket.get(ctx.bucketName);
						ctx.customerData = ROS.customerData;
						ctx.cDeviceManager = CDeviceManager.getInstance();

						log.debug(String.format("Starting a separate BucketProcessor Thread for BucketName [%s] Account region [%s] Bucket region [%s]",ctx.bucketName,this.regions,ctx.bucketRegion));
						// The bucket name and region are also passed directly, because ctx's
						// bucket fields are overwritten for the next bucket while this thread
						// runs.
						new Thread(new AwsS3BucketProcessor(ctx, bucket.name(), ctx.bucketRegion)).start();

						// Records when the thread was started, not when it finished.
						this.lastCollectedPerBucket.put(ctx.bucketName, System.currentTimeMillis());
					} catch (Exception ex) {
						log.warn(ex, ex.fillInStackTrace());
						log.warn(String.format("Authentication-AWS-1 connection name [%s], key [%s], bucketName [%s], region [%s]",this.name,this.api_key,ctx.bucketName,ctx.bucketRegion));
					}
				} else {
					log.warn("Bucket not configured or turned off, skipping: " + bucket.name());
				}
			} catch (Exception e) {
				log.warn("Error in bucket loop for " + bucket.name() + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns {"key", "testTypes":["EC2","S3"], "EC2":{instances or error}, "S3":{buckets or
	 * error}}; the S3 and EC2 checks fail independently.
	 */
	public JSONObject test(String testregion) {
		JSONObject  ret = new JSONObject();

		if (getIsRoleBased()) {
			ret.put("key", "role-based_auto-detected");
		} else {
			ret.put("key", this.api_key+"_"+testregion);
		}

		JSONObject s3results = new JSONObject();

		JSONObject ec2results = new JSONObject();

			S3Client s3Client = createS3Client();
			try {
				List<Bucket> buckets =  s3Client.listBuckets().buckets();
				s3results.put("buckets", buckets.size());
			}catch(Exception e){
				log.warn(e, e.fillInStackTrace());
				s3results.put("error", e.getMessage());
			}
			
			Ec2Client ec2Client = createEc2Client(testregion);
			try {
				// For role-based, try to detect region; for key-based, use provided testregion
				String regionToUse = testregion;
                // For a role-based connection the region comes from the client's configuration; if
                // that lookup fails, the literal "auto-detected" is used for polling and counting.
                if (getIsRoleBased()) {
                    // Try to read the region from the EC2 client's configuration
                    try {
                        Region actualRegion = ec2Client.serviceClientConfiguration().region();
                        regionToUse = actualRegion.id();
                    } catch (Exception regionEx) {
                        log.warn("Could not detect region: " + regionEx.getMessage());
                        regionToUse = "auto-detected";
                    }
                }
				populateInstancesByRegion(ec2Client,regionToUse); 
				// Counts every cached instance in that region, including ones kept from earlier
				// polls.
				ec2results.put("instances", getRegionSizeIntanceCount(regionToUse));
			}catch(Exception e){
				log.warn(e, e.fillInStackTrace());
				ec2results.put("error", e.getMessage());
			}
		return ret.put("testTypes",new JSONArray().put("EC2").put("S3")).put("EC2",ec2results).put("S3",s3results);
	}






	/**
	 * Linear scan that builds a new Vector of this region's instances.
	 */
	public Vector getInstances(String region){
		Vector<AWSCEC2Instance> l = new Vector();
		for(AWSCEC2Instance i:instances.values()) {
			if(i.region.equals(region)) {
				l.add(i);
			}
		}
		return l;
	}
	public ConcurrentHashMap<String, AWSCEC2Instance> getInstances(){
		return instances;
	}

	/**
	 * A new id gets a wrapper that is filled and registered both here and in the manager's
	 * allInstances. A known id is updated in place, so callers always get the cached wrapper.
	 */
	public AWSCEC2Instance addInstance(Instance instance,String thisregion) {
		AWSCEC2Instance ins = null;
		if(!instances.containsKey(instance.instanceId())) {
			ins  = new AWSCEC2Instance(instance.instanceId(),thisregion,this);
			ins.update(instance,thisregion);
			instances.put(instance.instanceId(), ins);
			this.manager.allInstances.put(instance.instanceId(), ins);
		}
		else {
			ins = instances.get(instance.instanceId());
			ins.update(instance,thisregion);
		}
		return ins;
	}

	/**
	 * Fetches a single page of at most 5 results and only logs counts; failures are logged, not
	 * thrown.
	 */
	public void testEC2Connection(Ec2Client ec2){
		try {
			DescribeInstancesRequest request = DescribeInstancesRequest.builder()
					.maxResults(5)
					.build();

			DescribeInstancesResponse response = ec2.describeInstances(request);
			log.warn("Successfully connected to EC2. Found " + response.reservations().size() + "reservations");

			int instanceCount = response.reservations().stream()
					.mapToInt(reservation -> reservation.instances().size())
					.sum();
			log.info("Total instances found: " + instanceCount);

		} catch (Exception e) {
			log.warn("Failed to connect to EC2: " + e.getMessage(), e);
		}
	}

	/**
	 * Follows nextToken until it is null; every instance is tagged with the region passed in, not
	 * one read from the response.
	 */
	public void populateInstancesByRegion(Ec2Client ec2, String thisregion) {
		log.info("populateInstancesByRegion begin "+ thisregion+" "+this);
		boolean done = false;

		DescribeInstancesRequest request = DescribeInstancesRequest.builder().build();

		String nextToken = null;

		do {
			DescribeInstancesResponse response = ec2.describeInstances(request);

			for(Reservation reservation : response.reservations()) {
				for(Instance instance : reservation.instances()) {
					log.debug("populateInstancesByRegion: for each instance");
					addInstance(instance,thisregion);
					log.debug("populateInstancesByRegion finished");
				}
			}
			nextToken = response.nextToken();
			request = request.toBuilder().nextToken(nextToken).build();
		} while (nextToken != null);

	}




	/**
	 * Merges every page of subnets, then prunes this account's entries whose lastSeen is older
	 * than polltime, i.e. not seen in this poll.
	 */
	public void populateSubnetsByRegion(Ec2Client ec2, String thisregion,long polltime) {
		log.debug("populateInstancesByRegion begin "+ thisregion+" "+this);
		boolean done = false;

		DescribeSubnetsRequest request = DescribeSubnetsRequest.builder().build();

		String nextToken = null;
		do {
			DescribeSubnetsResponse response = ec2.describeSubnets(request);
			for(Subnet entry : response.subnets()) {
				String name = null;
				if(entry.hasTags()) {
					for(Tag tag : entry.tags()) {
						// Uses the subnet's "Name" tag; if there is none, the name falls back to
						// "id cidr region".
						if(tag.key().equals("Name")) {
							name = tag.value();
						}
					}
				}
				if(name==null) {
					name = entry.subnetId()+" "+entry.cidrBlock()+" "+thisregion;
				}
				if(!subnets.containsKey(entry.subnetId())) {
					CAWSSubnet awss = new CAWSSubnet(api_key,entry.subnetId(),entry.vpcId(),thisregion,entry.cidrBlock(),name,polltime);
					subnets.put(entry.subnetId(),awss);
					log.debug("DescribeSubnetsResponse: new:"+awss);
				}
				else {
					CAWSSubnet awss = subnets.get(entry.subnetId());
					awss.update(entry.vpcId(),thisregion,entry.cidrBlock(),name,polltime);
					log.debug("DescribeSubnetsResponse: update:"+awss);
				}
				if(entry.cidrBlock().contains("/")) {
					String[] d =  entry.cidrBlock().split("/");
					try {
						this.manager.ros_2.addPrivateSubnet(d[0],Integer.parseInt(d[1]), name, 1,false);
					} catch (Exception e) {
						log.warn(e, e.fillInStackTrace());
					}
				}
			}
			nextToken = response.nextToken();
			request = request.toBuilder().nextToken(nextToken).build();
		} while (nextToken != null);

		// ConcurrentHashMap allows removal during forEach; remove(key, value) deletes only if the
		// key still maps to this same object.
		subnets.forEach((key,value) -> {
			if (this.api_key.equals(value.api_key)){//must match so we don't delete a subnet that should belong to another aws account
				if(value.lastSeen<polltime) {
					subnets.remove(key, value);
					this.manager.ros_2.databaseManager.executePrepared("delete from customersettings where key =?", new Object[] {"privateSubnet_"+value.ip+" "+value.mask});
				}
			}
		});
	}

	/**
	 * Drops every subnet of this account from the map, the stored settings and ros_2.
	 */
	public void remove() {
		subnets.forEach((key,value) -> {
			if (this.api_key.equals(value.api_key)){
				subnets.remove(key, value);
				this.manager.ros_2.databaseManager.executePrepared("delete from customersettings where key =?", new Object[] {"privateSubnet_"+value.ip+" "+value.mask});
				this.manager.ros_2.removePrivateSubnet(CROSUtils.inet_btoa(value.ip),CROSUtils.inet_btoa(value.mask),1);
			}
		});
	}

	public int getRegionSizeIntanceCount(String region) {
		int count = 0;
		for(AWSCEC2Instance i:instances.values()) {
			if(i.region.equals(region)) {
				count++;
			}
		}
		return count;
	}

	public String getFirstRegion() {
		// "us-east-1,eu-west-1" gives "us-east-1"; a single region returns the whole string.
		return this.regions.split(",")[0];
	}
}
