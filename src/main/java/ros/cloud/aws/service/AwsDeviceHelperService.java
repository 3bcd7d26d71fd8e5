/*
 * Maps AWS EC2 instances and network interfaces seen in flow records onto devices from the device
 * manager, caching the links in per-connection maps of an AwsS3Context and persisting them in the
 * devices and awsconnections tables. initialize must run first: it sets the managers and reloads
 * stored virtual IPs and per-connection counters into the shared cache holder.
 * loadAllInstancesInformation fills the id-to-id and id-to-IP maps for each region, and
 * cacheGetRegisteredDevice reads them to resolve a device, drawing a new address from the
 * per-connection counter in getNewVirtualIp when no real address is known. cleanUpCachedEntries
 * evicts entries by time since last use.
 */
package ros.cloud.aws.service;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import ros.CDatabaseManager;
import ros.CDevice;
import ros.CDeviceManager;
import ros.CROSUtils;
import ros.ROS;
import ros.cloud.aws.bean.AwsS3Context;
import ros.cloud.aws.bean.caches.CacheBigInteger;
import ros.cloud.aws.bean.caches.CacheDevice;
import ros.cloud.aws.bean.caches.CacheString;
import ros.cloud.aws.bean.maps.AwsConnMapCacheHolder;
import ros.cloud.aws.bean.maps.ConcurrentNamedMap;
import ros.cloud.aws.interfaces.CacheableItem;
import ros.cloud.aws.workers.AwsCFlowRecordProcessor;
import ros.common.interfaces.InitializableService;
import ros.servers.CFlowRecord;

import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceNetworkInterface;
import software.amazon.awssdk.services.ec2.model.Reservation;

public class AwsDeviceHelperService implements InitializableService {

    private static final Logger log = Logger.getLogger(AwsDeviceHelperService.class);
    /**
     * Single shared instance; the private constructor leaves getInstance as the only way to reach
     * it, and its fields stay null until initialize runs.
     */
    private static final AwsDeviceHelperService INSTANCE = new AwsDeviceHelperService();

    private AwsDeviceHelperService() {
    }

    private CDeviceManager cDeviceManager = null;
    /**
     * Set by initialize and set again by each database update method before use; getNewVirtualIp
     * uses it as it stands.
     */
    private CDatabaseManager dbManager = null;
    private AwsCFlowRecordProcessor cFlowRecordProcessor = null;

    @Override
    public void initialize() {
        this.cDeviceManager = ROS.getInstance().getDeviceManager();
        this.cFlowRecordProcessor = AwsCFlowRecordProcessor.getInstance();

        final AwsConnMapCacheHolder connCache = AwsConnMapCacheHolder.getInstance();
        this.dbManager = ROS.getInstance().getDatabaseManager();
        // Reloads the virtual address given to each interface before a restart, so step 2.3 of
        // cacheGetRegisteredDevice hands the same interface the same address again instead of
        // drawing a new one.
        final Vector<Object[]> res1 = this.dbManager.getVectorFromDBprepared(
                "select aws_interfaceid, ip from devices where aws_interfaceid is not null " +
                        "and sysobjectid = ?", new Object[]{"AWS_DEVICE_VIRTUAL"});
        for (Object[] r : res1) {
            // Rows with a null interface id or a null ip are skipped.
            if (r[0] != null && r[1] != null) {
                final String interfaceId = (String) r[0];
                final BigInteger ip = CROSUtils.inet_atob((String) r[1]);
                connCache.interfaceIdToVirtualIp.put(interfaceId, new CacheBigInteger(ip));
            }
        }
        final Vector<Object[]> res2 = this.dbManager.getVectorFromDB(
                "select name, last_virtual_ip from awsconnections");
        for (Object[] r : res2) {
            final String connectionName = (String) r[0];
            if (r[1] == null) {
                continue;
            }
            // The stored counter is read as a Long; getNewVirtualIp adds one to it, so numbering
            // resumes after the last address handed out, and rows with no stored value are skipped
            // above.
            final BigInteger lastIp = BigInteger.valueOf((Long) r[1]);
            connCache.lastAssignedVipsPerConnection.put(connectionName, lastIp);
        }
    }

    public void loadAllInstancesInformation(final AwsS3Context ctx) {
        log.debug("loadAllInstancesInformation " + ctx.awsConnection.name);
        try {
            // Each region gets its own client and its own try block, so a failure in one region is
            // logged and the loop moves on to the next.
            for (String region : ctx.allRegions) {
                Ec2Client ec2Client = null;
                try {
                    log.debug(String.format("Loading instance information AWS Connection name [%s], region [%s]",
                            ctx.awsConnection.name, region));
                    if (ctx.awsConnection.is_role_based) {
                        log.warn("Calling awsRoleEC2Client with region [" + region + "]");
                        ec2Client = CROSUtils.awsRoleEC2Client(region, ctx.awsConnection.roleArn);
                    } else {
                        ec2Client = CROSUtils.awsEC2Client(ctx.apiKey, ctx.apiSecret, region);
                    }
                    loadInstancesInformation(ctx, ec2Client, region);
                } catch (Exception e) {
                    log.warn("awsRoleEC2Client creation failed", e);
                    log.error(e, e.fillInStackTrace());
                }
            }
        } catch (Exception e) {
            log.error(e, e.fillInStackTrace());
        }
    }

    public void loadInstancesInformation(final AwsS3Context ctx, final Ec2Client ec2Client, final String region) {

        // Each instance of each reservation is registered with the connection; only instances with
        // network interfaces then add entries to the four lookup maps read by
        // cacheGetRegisteredDevice.
        DescribeInstancesResponse describeResponse = ec2Client.describeInstances();
        for (Reservation r : describeResponse.reservations()) {
            for (Instance i : r.instances()) {
                ctx.awsConnection.addInstance(i, region);
                if (!i.hasNetworkInterfaces()) {
                    continue;
                }
                for (InstanceNetworkInterface ini : i.networkInterfaces()) {

                    log.debug(String.format("Creating maps 1; Interface ID : [%s] has network interface id : [%s]", i.instanceId(), ini.networkInterfaceId()));

                    // Instance-keyed maps take the instance's primary private IP, while
                    // interface-keyed maps take each interface's own private IP.
                    ctx.instanceIdToInterfaceIdMap.put(i.instanceId(), new CacheString(ini.networkInterfaceId()));
                    ctx.interfaceIdToInstanceIdMap.put(ini.networkInterfaceId(), new CacheString(i.instanceId()));

                    ctx.instanceIdToIpMap.put(i.instanceId(), new CacheString(i.privateIpAddress()));
                    ctx.interfaceIdToIpMap.put(ini.networkInterfaceId(), new CacheString(ini.privateIpAddress()));
                }
            }
        }
    }

    /**
     * Returns the cached device for the instance id, or otherwise builds a virtual one: it draws
     * the next counter address, fetches the device at that address, marks it AWS_DEVICE_VIRTUAL,
     * names it after the instance, caches it and stores the instance link in the database.
     */
    public CacheDevice cacheGetRegisteredDevice(final String instanceId,
                                                final AwsS3Context ctx,
                                                final CFlowRecord s,
                                                final boolean egress,
                                                final boolean hasDirection) {
        CacheDevice theDevice = ctx.instanceIdToCDeviceMap.get(instanceId);
        if (theDevice != null) {
            return theDevice;
        }
        // The BigInteger counter is turned into dotted form here and parsed back for the device
        // lookup on the next line.
        final CacheString ip = new CacheString(CROSUtils.inet_btoa(getNewVirtualIp(ctx)));

        theDevice = new CacheDevice(this.cDeviceManager.getDevice(CROSUtils.inet_atob(ip.value), 5));
        theDevice.value.sysOID = "AWS_DEVICE_VIRTUAL";
        theDevice.value.setName(instanceId);
        // ip obtained from
        final int ipObtainedFrom = 4;

        ctx.instanceIdToCDeviceMap.put(instanceId, theDevice);
        updateDeviceForInstanceId(ctx.awsConnection.name, instanceId, theDevice.value.uniquedeviceid);

        log.debug("instanceIdToCDeviceMap:" + instanceId + " " + ip + " " + ctx.instanceIdToCDeviceMap.size() + " interfaceIdToCDeviceMap:" + ctx.interfaceIdToCDeviceMap.size() + " virtualIpToCDeviceMap:" + ctx.virtualIpToCDeviceMap.size());

        return theDevice;
    }

    /**
     * Resolves a device in stages: instance cache, then interface caches, then an address from
     * instance IP, interface IP, stored virtual IP or a new virtual IP, then the device at that
     * address. It throws if both ids are empty, and it returns null only when no address is known
     * and ignoreUnknownDevices is 1.
     */
    public CacheDevice cacheGetRegisteredDevice(final String instanceId,
                                                final String interfaceId,
                                                final AwsS3Context ctx,
                                                final CFlowRecord s,
                                                final boolean egress,
                                                final boolean hasDirection) {
        if (StringUtils.isEmpty(instanceId) && StringUtils.isEmpty(interfaceId)) {
            throw new RuntimeException("Obtaining default CDevice; Both instanceId and interfaceId are null");
        }

        // Cached object
        CacheDevice theDevice = null;

        // 1. Check if object is cached
        if (StringUtils.isNotEmpty(instanceId) && !instanceId.equals("empty-instanceId") && !instanceId.equals("-") && !instanceId.startsWith("eni-")) {
            // Reached only for a real instance id; placeholders "empty-instanceId" and "-" and ids
            // starting with "eni-" skip straight to the interface lookup.
            theDevice = ctx.instanceIdToCDeviceMap.get(instanceId);
            // If instance towards the message is REJECTed, then the traffic direction cannot be verified
            if (hasDirection && theDevice != null) {
                // With a known direction, a cached AWS_DEVICE is returned as is; any other cached
                // type, such as a virtual device, is replaced by the device at the flow's own
                // address. Without a direction, a cached device of any type is returned at the
                // check below.
                if (theDevice.value.sysOID.equals("AWS_DEVICE")) {
                    return theDevice;
                } else {
                    if (egress) {
                        // Egress traffic leaves from the instance, so its address is the flow's
                        // source; ingress uses the destination.
                        theDevice = new CacheDevice(this.cDeviceManager.getDevice(s.srcadd, 5));
                    } else {
                        theDevice = new CacheDevice(this.cDeviceManager.getDevice(s.dstadd, 5));
                    }
                    theDevice.value.sysOID = "AWS_DEVICE";
                    theDevice.value.setName(instanceId);
                    // The new name and sysOID are written to the database before the device is
                    // linked in the caches and in the aws_instanceid column.
                    dbUpdateAwsNewlyAddedDevice(theDevice.value);
                    ctx.instanceIdToCDeviceMap.put(instanceId, theDevice);
                    updateDeviceForInstanceId(ctx.awsConnection.name, instanceId, theDevice.value.uniquedeviceid);
                    if (StringUtils.isNotEmpty(interfaceId)) {
                        ctx.interfaceIdToCDeviceMap.put(interfaceId, theDevice);
                    }
                    log.warn("Adding new device:" + theDevice);
                    return theDevice;
                }
            }
        }
        // Both interface-keyed device maps are tried; virtualIpToCDeviceMap is keyed by interface
        // id too, not by an address.
        if (theDevice == null && StringUtils.isNotEmpty(interfaceId)) {
            theDevice = ctx.interfaceIdToCDeviceMap.get(interfaceId);
            if (theDevice == null) {
                theDevice = ctx.virtualIpToCDeviceMap.get(interfaceId);
            }
        }
        if (theDevice != null) {
            return theDevice;
        }
        // 2. Try to obtain IP for this object
        CacheString ip = null;
        // ip obtained from could be from:
        // 1, from interfaceId
        // 2. from instanceId
        // 3. virtual ip saved in DB
        // 4. ip newly created and pushed in the DB
        int ipObtainedFrom = 0;

        // 2.1. Try to obtain the ip from instanceId cache
        if (ip == null && StringUtils.isNotEmpty(instanceId) && !instanceId.equals("-")) {
            // Filled by loadInstancesInformation; a hit refreshes the entry's last-use time so
            // cleanUpCachedEntries keeps it.
            ip = ctx.instanceIdToIpMap.get(instanceId);
            if (ip != null) {
                ip.updateLastUse();
                ipObtainedFrom = 2;
            }
        }
        // 2.2. Try to obtain the ip from interfaceId cache
        if (ip == null && StringUtils.isNotEmpty(interfaceId)) {
            ip = ctx.interfaceIdToIpMap.get(interfaceId);
            if (ip != null) {
                ipObtainedFrom = 1;
            }
        }


        // 2.3. try to get the virtual ip
        if (ip == null) {
            // Virtual address given to this interface earlier, either reloaded by initialize or
            // stored below when it was first drawn.
            final CacheBigInteger bip = ctx.interfaceIdToVirtualIp.get(interfaceId);
            if (bip != null) {
                bip.updateLastUse();
                ip = new CacheString(CROSUtils.inet_btoa(bip.value));
                ipObtainedFrom = 3;
            }
        }

        // if ignore undefined devices is true and there is no ip value, just return null device
        if (ip == null && ctx.awsConnection.ignoreUnknownDevices == 1L)
            return null;

        // 2.4. create the ip newly
        if (ip == null) {
            // Reached only when no address was found and ignoreUnknownDevices is not 1, so each
            // call here takes the next number from the connection's counter.
            ip = new CacheString(CROSUtils.inet_btoa(getNewVirtualIp(ctx)));
            // ip is newly obtained from virtual pool
            ipObtainedFrom = 4;
            // Recording the new address under the interface id lets the next lookup for this
            // interface take step 2.3 and reuse it instead of drawing another one.
            ctx.interfaceIdToVirtualIp.put(interfaceId, new CacheBigInteger(CROSUtils.inet_atob(ip.value)));
        }


        // 3 obtain the device

        // this device could be obtained from the database or from the memory
        // If distinct network interface IDs have same IP, then they are mapped to one another.
        // Using IP, a device could be obtained even though this is a new instance-id/interface-id
        theDevice = new CacheDevice(this.cDeviceManager.getDevice(CROSUtils.inet_atob(ip.value), 5));


        // 3.1 If sysOID is empty, then it is a new device - We update this device in the Database
        if (StringUtils.isEmpty(theDevice.value.sysOID)) {
            // An empty sysOID marks a device the manager has just created. It is named after the
            // instance id unless that is empty or "-"; a placeholder such as "empty-instanceId" is
            // still used as the name.
            theDevice.value.sysOID = "AWS_DEVICE";
            if (StringUtils.isNotEmpty(instanceId) && !instanceId.equals("-")) {
                theDevice.value.setName(instanceId);
            } else {
                theDevice.value.setName(interfaceId);
            }
            if (ipObtainedFrom == 4) {
                // Set before the database write below, so devices built on drawn addresses are
                // stored as AWS_DEVICE_VIRTUAL.
                theDevice.value.sysOID = "AWS_DEVICE_VIRTUAL";
            }
            log.warn("Adding new device:" + theDevice);
            dbUpdateAwsNewlyAddedDevice(theDevice.value);
        }

        // 3.2 Populate the cached maps and database
        if (ipObtainedFrom == 2) {
            ctx.instanceIdToCDeviceMap.put(instanceId, theDevice);
            updateDeviceForInstanceId(ctx.awsConnection.name, instanceId, theDevice.value.uniquedeviceid);
        } else if (ipObtainedFrom == 1) {
            ctx.interfaceIdToCDeviceMap.put(interfaceId, theDevice);
            updateDeviceForInterfaceId(ctx.awsConnection.name, interfaceId, theDevice.value.uniquedeviceid);
        } else {
            ctx.virtualIpToCDeviceMap.put(interfaceId, theDevice);
            updateDeviceForInterfaceId(ctx.awsConnection.name, interfaceId, theDevice.value.uniquedeviceid);
        }

        // The device is also cached under every usable id whatever the address source, so a repeat
        // lookup is answered at step 1 or by the interface map.
        if (StringUtils.isNotEmpty(instanceId) && !instanceId.equals("-")) {
            ctx.instanceIdToCDeviceMap.put(instanceId, theDevice);
        }
        if (StringUtils.isNotEmpty(interfaceId)) {
            ctx.interfaceIdToCDeviceMap.put(interfaceId, theDevice);
        }
        log.debug("instanceIdToCDeviceMap:" + ctx.instanceIdToCDeviceMap.size() + " interfaceIdToCDeviceMap:" + ctx.interfaceIdToCDeviceMap.size() + " virtualIpToCDeviceMap:" + ctx.virtualIpToCDeviceMap.size());
        return theDevice;
    }

    /**
     * Links the device row to the connection and instance id; the database manager is fetched
     * again before each statement.
     */
    public void updateDeviceForInstanceId(final String connectionName, final String instanceId, final int deviceId) {
        this.dbManager = ROS.getInstance().getDatabaseManager();
        log.debug(String.format("AWS-Updating DeviceId [%s], with instanceId [%s] and connectionName [%s]", deviceId, instanceId, connectionName));
        dbManager.executePrepared("update devices set aws_connection = ?, aws_instanceid = ? where uniquedeviceid = ?", new Object[]{connectionName, instanceId, deviceId});
    }

    public void updateDeviceForInterfaceId(final String connectionName, final String interfaceId, final int deviceId) {
        this.dbManager = ROS.getInstance().getDatabaseManager();
        log.debug(String.format("AWS-Updating DeviceId [%s], with interfaceId [%s] and connectionName [%s]", deviceId, interfaceId, connectionName));
        dbManager.executePrepared("update devices set aws_connection = ?, aws_interfaceid = ? where uniquedeviceid = ?", new Object[]{connectionName, interfaceId, deviceId});
    }

    /**
     * Each row holds aws_interfaceid, aws_instanceid, ip and sysobjectid, in that order, for every
     * device linked to the connection.
     */
    public Vector<Object[]> selectInterfaceInstanceIdsDevicesForConnection(final String connectionName) {
        this.dbManager = ROS.getInstance().getDatabaseManager();
        log.warn("AWS-Loading all interfaceIds, instanceIds, IPs for connectionName : " + connectionName);
        final Vector<Object[]> res1 = this.dbManager.getVectorFromDBprepared(
                "select aws_interfaceid, aws_instanceid, ip, sysobjectid from devices where aws_connection = ?", new Object[]{connectionName});
        return res1;
    }

    /**
     * Writes cDevice.name to both display and aws_instanceid. If building the log message throws,
     * each field is logged on its own and the update still runs.
     */
    public void dbUpdateAwsNewlyAddedDevice(final CDevice cDevice) {
        this.dbManager = ROS.getInstance().getDatabaseManager();
        try {
            log.info(String.format("Updating Device Name : [%s],Device ID : [%s] to State [%s] with SysOID [%s]", cDevice.getDeviceNameDisplay(), cDevice.getUniquedeviceid(), cDevice.getDeviceState(), cDevice.getSysOID()));
        } catch (Exception e) {
            log.warn("Updating Device Name " + cDevice.getDeviceNameDisplay());
            log.warn("Updating Device getUniquedeviceid " + cDevice.getUniquedeviceid());
            log.warn("Updating Device getDeviceState " + cDevice.getDeviceState());
            log.warn("Updating Device getSysOID " + cDevice.getSysOID());
        }
        dbManager.executePrepared("update devices set display = ?, aws_instanceid = ?, device_state = ?, sysobjectid = ? where uniquedeviceid = ?",
                new Object[]{cDevice.name, cDevice.name, cDevice.getDeviceState(), cDevice.getSysOID(), cDevice.getUniquedeviceid()});
    }

    public void dbUpdateAwsDeviceToNewState(String deviceId, String newDeviceState) {
        this.dbManager = ROS.getInstance().getDatabaseManager();
        log.info(String.format("Updating Device ID : [%s] to State [%s]", deviceId, newDeviceState));
        // A deviceId that is not numeric makes Integer.parseInt throw before any statement runs.
        this.dbManager.executePrepared("update devices set device_state = ? where uniquedeviceid = ?", new Object[]{newDeviceState, Integer.parseInt(deviceId)});
    }

    public void dbUpdateAwsDeviceToNewState(final CDevice cDevice) {
        this.dbManager = ROS.getInstance().getDatabaseManager();
        log.info(String.format("Updating Device ID : [%s] to State [%s]", cDevice.getUniquedeviceid(), cDevice.getDeviceState()));
        this.dbManager.executePrepared("update devices set device_state = ? where uniquedeviceid = ?", new Object[]{cDevice.getDeviceState(), cDevice.getUniquedeviceid()});
    }

    /**
     * Synchronized on the single instance, so concurrent callers each get their own number. The
     * first call for a connection returns virtualIpStart itself; later calls add one, for example
     * 167772161 and then 167772162. Each value is written to awsconnections so initialize can
     * resume from it; dbManager must already be set.
     */
    public synchronized BigInteger getNewVirtualIp(final AwsS3Context ctx) {
        BigInteger lastAssignedIp = ctx.lastAssignedVipsPerConnection.get(ctx.awsConnection.name);
        if (lastAssignedIp == null) {
            lastAssignedIp = ctx.awsConnection.virtualIpStart;
            ctx.lastAssignedVipsPerConnection.put(ctx.awsConnection.name, lastAssignedIp);
        } else {
            lastAssignedIp = lastAssignedIp.add(BigInteger.ONE);
            ctx.lastAssignedVipsPerConnection.put(ctx.awsConnection.name, lastAssignedIp);
        }
        dbManager.executePrepared(
                "update awsconnections set last_virtual_ip = ? where name = ?",
                new Object[]{lastAssignedIp, ctx.awsConnection.name});
        return lastAssignedIp;
    }

    /**
     * Removes entries not used for over an hour from every map in each connection's list, then
     * removes interface virtual-address entries not used for over a day. For example, lastUse 0
     * and now 3,600,001 gives 0 + 3,600,000 < 3,600,001, so the entry is removed.
     */
    public void cleanUpCachedEntries() {
        log.info("AWS-Cache-Map Cleaning up cached entries AWS Device manager");

        final AwsConnMapCacheHolder connCache = AwsConnMapCacheHolder.getInstance();

        try {
            final Collection<List<ConcurrentNamedMap<String, ? extends CacheableItem>>> mapOfMaps = connCache.getAllCacheMaps();
            final long now = System.currentTimeMillis();

            final Iterator<List<ConcurrentNamedMap<String, ? extends CacheableItem>>> cacheMaps = mapOfMaps.iterator();
            List<ConcurrentNamedMap<String, ? extends CacheableItem>> item = null;
            // The pass stops at the first null list, and any lists after it are left as they are.
            while (cacheMaps.hasNext() && (item = cacheMaps.next()) != null) {

                if (log.isDebugEnabled()) {
                    for (ConcurrentNamedMap<String, ? extends CacheableItem> map : item) {
                        log.warn("AWS-Cache-Map : " + map.getName() + " ; Before Cache map clean, key-size : " + map.keySet().size());
                    }
                }

                for (ConcurrentNamedMap<String, ? extends CacheableItem> map : item) {

                    for (String key : map.keySet()) {
                        //Only remove entries that have not been used in the last 60 minutes to keep memory consumption lower
                        if (map.get(key).lastUse() + 60 * 60 * 1000L < now) {
                            map.remove(key);
                        }
                    }
                }

                if (log.isDebugEnabled()) {
                    for (ConcurrentNamedMap<String, ? extends CacheableItem> map : item) {
                        log.warn("AWS-Cache-Map : " + map.getName() + " ; After Cache map clean, key-size : " + map.keySet().size());
                    }
                }
            }

            //Only remove entries that have not been used in the last 1 day
            final Map<String, CacheBigInteger> vipMap = connCache.interfaceIdToVirtualIp;
            // Virtual addresses are kept for a day, so an interface that comes back within that
            // time gets its old address again through step 2.3.
            for (String key : vipMap.keySet()) {
                if (vipMap.get(key).lastUse() + 24 * 60 * 60 * 1000L < now) {
                    vipMap.remove(key);
                }
            }

            log.info("AWS-Cache-Map Cleaned up cached entries");
        } catch (Exception e) {
            // Any exception ends the pass, and maps not yet reached wait for the next call.
            log.warn("AWS-Cache miss");
        }
    }


    /**
     * Callers must run initialize on this instance before calling the lookup or counter methods.
     */
    public static final AwsDeviceHelperService getInstance() {
        return INSTANCE;
    }
}
