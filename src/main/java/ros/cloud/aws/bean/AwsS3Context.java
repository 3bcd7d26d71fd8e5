/*
 * Bundles one AWS connection's credentials, region list, bucket details and device-manager
 * references with lookup maps that resolve instance ids, interface ids and IPs to cached devices
 * and to each other. The connection constructor copies fields from the CAWSConnections object,
 * then fills the maps through loadCacheMaps from the AwsConnMapCacheHolder singleton, looked up by
 * connection name. The add methods write straight into those maps, so loadCacheMaps must have run
 * first. On a context whose maps are still null they throw NullPointerException.
 */
package ros.cloud.aws.bean;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ros.CCustomerData;
import ros.CDeviceManager;
import ros.cloud.aws.CAWSConnections;
import ros.cloud.aws.bean.caches.CacheBigInteger;
import ros.cloud.aws.bean.caches.CacheDevice;
import ros.cloud.aws.bean.caches.CacheString;
import ros.cloud.aws.bean.maps.AwsConnMapCacheHolder;

import software.amazon.awssdk.services.ec2.Ec2Client;

public class 	AwsS3Context
{
	private static final Logger log = Logger.getLogger(AwsS3Context.class);

	//Connection

	public String apiKey;
	public String apiSecret;
	public CAWSConnections awsConnection;
	public Ec2Client ec2Client;
	public List<String> allRegions;

	//Bucket
	public String bucketName;
	public String bucketRegion;
	public long lastCollected;
	

	public CDeviceManager cDeviceManager;
	public CCustomerData customerData;

	/**
	 * All map fields start null. loadCacheMaps treats a non-null instanceIdToCDeviceMap as the
	 * sign that loading already happened.
	 */
	public Map<String, CacheDevice> instanceIdToCDeviceMap = null;
	public Map<String, CacheDevice> interfaceIdToCDeviceMap = null;
	public Map<String, CacheDevice> virtualIpToCDeviceMap = null;
	public Map<String, CacheString> instanceIdToInterfaceIdMap = null;
	public Map<String, CacheString> interfaceIdToInstanceIdMap = null;
	public Map<String, CacheString> instanceIdToIpMap = null;
	public Map<String, CacheString> interfaceIdToIpMap = null;
	public Map<String, CacheBigInteger> interfaceIdToVirtualIp = null;
	public Map<String, BigInteger> lastAssignedVipsPerConnection = null;


	/**
	 * Leaves every field null. Callers must set awsConnection and call loadCacheMaps before
	 * toString or any add method.
	 */
	public AwsS3Context()
	{
	}

	public AwsS3Context(CAWSConnections cawsConnections)
	{
		this.apiKey = cawsConnections.api_key;
		this.apiSecret = cawsConnections.api_secret;
		this.allRegions = cawsConnections.cacheAllRegions;
		this.awsConnection = cawsConnections;
		loadCacheMaps();
	}

	// Returns the connection name
	public String toString()
	{
		// Throws NullPointerException if awsConnection was never set.
		return "CAWSConnections:"+awsConnection.name;
	}

	public void loadCacheMaps()
	{
		// Without a connection there is no name to key the holder lookups, so the method logs a
		// warning and leaves the maps null.
		if(awsConnection==null)
		{
			log.warn("Cannot load cache maps as awsConnection is null; returning");
			return;
		}

		// Only instanceIdToCDeviceMap is checked, so a repeat call re-fetches none of the maps,
		// even if the others were later set to null.
		if(instanceIdToCDeviceMap!=null)
		{
			log.warn(String.format("Maps are (should be) already loaded for AWS Connection [%s]; returning",awsConnection.name));
			return;
		}

		AwsConnMapCacheHolder connMap = AwsConnMapCacheHolder.getInstance();

		this.instanceIdToCDeviceMap = connMap.getInstanceIdToCDeviceMap(awsConnection.name);

		this.interfaceIdToCDeviceMap = connMap.getInterfaceIdToCDeviceMap(awsConnection.name);

		this.virtualIpToCDeviceMap = connMap.getVirtualIpToCDeviceMap(awsConnection.name);

		this.instanceIdToInterfaceIdMap = connMap.getInstanceIdToInterfaceIdMap(awsConnection.name);

		this.interfaceIdToInstanceIdMap = connMap.getInterfaceIdToInstanceIdMap(awsConnection.name);

		this.instanceIdToIpMap = connMap.getInstanceIdToIpMap(awsConnection.name);

		this.interfaceIdToIpMap = connMap.getInterfaceIdToIpMap(awsConnection.name);

		// Unlike the seven maps above, these two come straight from holder fields rather than from
		// a lookup by connection name.
		this.interfaceIdToVirtualIp = connMap.interfaceIdToVirtualIp;

		this.lastAssignedVipsPerConnection = connMap.lastAssignedVipsPerConnection;
	}

	/**
	 * Each add method uses Map.put, so it replaces any existing entry under the same key.
	 */
	public void addInstanceIdToCDevice(String instanceId, CacheDevice cDevice)
	{
		instanceIdToCDeviceMap.put(instanceId,cDevice);
	}

	public void addInterfaceIdToCDevice(String interfaceid, CacheDevice cDevice)
	{
		interfaceIdToCDeviceMap.put(interfaceid,cDevice);
	}
	public void addVirtualIpToDevice(String virtualIp, CacheDevice cDevice)
	{
		virtualIpToCDeviceMap.put(virtualIp,cDevice);
	}
	public void addInstanceIdToInterfaceId(String instanceId, CacheString cacheString)
	{
		instanceIdToInterfaceIdMap.put(instanceId,cacheString);
	}
	public void addInterfaceIdToInstanceId(String interfaceId, CacheString cacheString)
	{
		interfaceIdToInstanceIdMap.put(interfaceId,cacheString);
	}
	public void addInstanceIdToIp(String instanceId, CacheString cacheString)
	{
		instanceIdToIpMap.put(instanceId,cacheString);
	}
	public void addInterfaceIdToIp(String interfaceId, CacheString cacheString)
	{
		interfaceIdToIpMap.put(interfaceId,cacheString);
	}
	public void addInterfaceIdToVip(String interfaceId, CacheBigInteger cacheBigInteger)
	{
		interfaceIdToVirtualIp.put(interfaceId,cacheBigInteger);
	}

}
