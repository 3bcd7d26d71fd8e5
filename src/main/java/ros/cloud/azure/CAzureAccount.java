/*
 * Polls one Azure subscription on its own thread: hourly it lists virtual machines and records
 * each VM's interfaces by MAC address, every thirty minutes it lists storage accounts and their
 * containers, and every minute it asks each known storage account to fetch container logs. The
 * account's settings (subscription, tenant, client credentials, ignore-unknown flag) live in a
 * JSONObject, which is written to the azureaccounts table keyed by id after passing through
 * CROSUtils.encrypt. VM data goes into shared concurrent maps keyed by MAC address as a long. This
 * lets getDeviceByMAC turn any interface MAC into its VM's primary MAC before looking up a device.
 * Building with loading=true restores storage accounts from the azurecontainers table, and start
 * launches the polling loop.
 */
package ros.cloud.azure;

import com.azure.core.credential.TokenCredential;
import com.azure.core.http.policy.FixedDelayOptions;
import com.azure.core.http.policy.RetryOptions;
import com.azure.core.http.rest.PagedIterable;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.resourcemanager.AzureResourceManager;
import com.azure.resourcemanager.compute.models.VirtualMachine;
import com.azure.resourcemanager.network.models.NetworkInterface;
import com.azure.resourcemanager.network.models.NicIpConfiguration;
import com.azure.resourcemanager.storage.models.StorageAccount;
import com.azure.resourcemanager.storage.models.StorageAccounts;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CROSUtils;
import ros.ROS;

public class CAzureAccount implements Runnable {
    private static final Logger log = Logger.getLogger("CAZureAccount");
    public static int maxConnections = 50;
    public ConcurrentHashMap<Long, CAzureDevice> getMacToDevice() {
        return macToDevice;
    }

    /**
     * Entries are looked up by getDeviceByMAC only after the MAC has been mapped to its primary
     * MAC, so a device is found only under its VM's primary MAC.
     */
    public ConcurrentHashMap<Long, CAzureDevice> macToDevice = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String,JSONObject> getInstances(){return instances;}
    Thread thisThread = null;

    /**
     * Keyed by vmId; addVM refreshes the same JSONObject in place on later polls, so anyone
     * holding it sees the new values.
     */
    ConcurrentHashMap<String,JSONObject> instances=new ConcurrentHashMap<>();

    public ConcurrentHashMap<Integer, CAzureStorageAccount> getStorageAccounts() {
        return storageAccounts;
    }

    public ConcurrentHashMap<Integer, CAzureStorageAccount> storageAccounts = new ConcurrentHashMap<>();

    String id = "";
    String description = "";
    /**
     * Set only after a log pass, so zero means no log collection has finished yet, whatever the VM
     * and storage timestamps say.
     */
    long lastCollected = 0;

    public String toString() {
        return id + " " + settings.get("subscriptionid") + " " + settings.get("tenantid") + " " + settings.get("clientid");
    }

    /**
     * Example: if VMs were listed 90,000 ms ago, storage 30,000 ms ago and logs 5,000 ms ago, this
     * gives "VMs:90, StorageAccounts:30, Logs:5".
     */
    public String getLastPolledSeconds() {
        if (lastCollected == 0) {
            return "Not Polled Yet";
        } else {
            return "VMs:" + (int) ((System.currentTimeMillis() - lastCollectedVMs) / 1000) + ", StorageAccounts:" + (int) ((System.currentTimeMillis() - lastCollectedStorageAccounts) / 1000) + ", Logs:" + (int) ((System.currentTimeMillis() - lastCollectedLogs) / 1000);
        }
    }

    /**
     * Reads the flag from the settings JSON rather than the ignoreUnknown field, and returns false
     * when the key is absent.
     */
    public boolean getIgnoreUnknown() {
        if (settings.has("ignoreunknown")) {
            return settings.getBoolean("ignoreunknown");
        } else {
            return false;
        }
    }

    /**
     * At most one polling thread is created per instance; later calls do nothing because
     * thisThread stays set.
     */
    public void start() {
        if (thisThread == null) {
            log.warn("Starting thread for " + this);
            thisThread = new Thread(this);
            thisThread.setName(description + " " + id);
            thisThread.start();
        }
    }

    public String getAddedby() {
        return addedby;
    }

    public long getAdded() {
        return added;
    }

    public JSONObject getSettings() {
        return settings;
    }

    /**
     * Mirrors the ignoreunknown entry in settings; both constructors and update set it.
     */
    public boolean ignoreUnknown = false;

    public boolean isIgnoreUnknown() {
        return ignoreUnknown;
    }


    String addedby = "";
    long added = 0;
    public JSONObject settings = new JSONObject();
    ROS ros;
    ROS ros_2;

    /**
     * The settings column holds the encrypted settings JSON. The azurecontainers rows are unique
     * per container key, account and storage account.
     */
    public static void createTable(ROS ros) {
        log.warn("Creating Azure tables");
        ros.databaseManager.executePrepared("create table azureaccounts(id varchar(255) default '',addedby varchar(60000) default '',added bigint,description varchar(60000) default '',settings varchar(60000) default '{}', unique(id))", null);
        ros.databaseManager.executePrepared("create table azurecontainers (" +
                "key integer, containername varchar(255)," +
                "region varchar(255), id varchar(255)," +
                "account varchar(255),storageaccountid integer,storageaccount varchar(255)," +
                "docollection boolean,ignoreunknowns boolean," +
                "blobsettings varchar(60000)," +
                "unique(key,account,storageaccount)" +
                ");", null);
        log.warn("Creating Azure Tables Done");
    }

    public String getId() {
        return id;
    }

    public String getCreatedH() {
        return CROSUtils.getDateLong(added);
    }

    public String getDescription() {
        return description;
    }

    /**
     * The ros field is assigned before the branch because loadStorageAccounts reads it.
     * loading=false means a new account, which is inserted into the database; loading=true means
     * one read back from the database, whose storage accounts are rebuilt from container rows.
     */
    public CAzureAccount(ROS ros, String id, String addedby, long added, String description, String subscriptionID, String tenantID, String clientId, String clientSecret, boolean ignoreunknown, boolean loading) {
        settings.put("subscriptionid", subscriptionID);
        settings.put("tenantid", tenantID);
        settings.put("clientid", clientId);
        settings.put("clientsecret", clientSecret);
        settings.put("ignoreunknown", ignoreunknown);
        this.ros = ros;
        this.ros_2 = ros;
        this.ignoreUnknown = ignoreunknown;
        this.id = id;
        this.description = description;
        this.addedby = addedby;
        this.added = added;
        if (!loading) {
            saveDB(ros);
        } else {
            loadStorageAccounts();
        }
    }

    /**
     * The given settings object is used as-is, not copied. Unlike the other constructor,
     * loading=false writes nothing to the database.
     */
    public CAzureAccount(ROS ros, String id, String addedby, long added, String description, JSONObject settings, boolean loading) {
        this.settings = settings;
        this.id = id;
        this.description = description;
        this.addedby = addedby;
        this.added = added;
        this.ros = ros;
        this.ros_2 = ros;
        if (settings.has("ignoreunknown")) {
            this.ignoreUnknown = settings.getBoolean("ignoreunknown");
        }
        if (loading) {
            loadStorageAccounts();
        }
    }

    /**
     * Replaces the credentials and flag, then persists them. updateDB zeroes lastCollectedVMs, so
     * the run loop re-lists VMs with the new credentials on its next pass.
     */
    public void update(ROS ros, String id, String description, String subscriptionID, String tenantID, String clientId, String clientSecret, boolean ignoreunknown) {
        settings.put("subscriptionid", subscriptionID);
        settings.put("tenantid", tenantID);
        settings.put("clientid", clientId);
        settings.put("clientsecret", clientSecret);
        settings.put("ignoreunknown", ignoreunknown);
        this.description = description;
        this.ignoreUnknown = ignoreunknown;
        updateDB(ros);

    }

    /**
     * The settings are encrypted with the serverid running argument. If encryption throws, the
     * exception is only logged and no row is inserted.
     */
    public void saveDB(ROS ros) {
        try {
            ros.databaseManager.executePrepared("insert into azureaccounts(id,addedby,added,description,settings)values(?,?,?,?,?);",
                    new Object[]{id, addedby, added, description, CROSUtils.encrypt(settings.toString(), ros.runningargs.get("serverid"))});
        } catch (GeneralSecurityException e) {
            log.warn(e, e.fillInStackTrace());
        } catch (UnsupportedEncodingException e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    public void updateDB(ROS ros) {
        try {
            ros.databaseManager.executePrepared("update  azureaccounts set description=?,settings=? where id=?",
                    new Object[]{description, CROSUtils.encrypt(settings.toString(), ros.runningargs.get("serverid")), id});
        } catch (GeneralSecurityException e) {
            log.warn(e, e.fillInStackTrace());
        } catch (UnsupportedEncodingException e) {
            log.warn(e, e.fillInStackTrace());
        }
        // Zero is older than any one-hour window, so the VM check in run passes on its next
        // iteration.
        lastCollectedVMs = 0;
        lastCollectedResourceGroups = 0;
    }

    /**
     * remove(key, value) succeeds only once per entry, so each storage account is removed from the
     * map and torn down once before the account row is deleted.
     */
    public void remove(ROS ros) {

        storageAccounts.forEach((key, value) -> {
            if (storageAccounts.remove(key, value)) {
                log.warn("Removing Azure storageAccounts:" + value);
                value.remove(ros);
            }
        });
        ros.databaseManager.executePrepared("delete from azureaccounts  where id=?", new Object[]{id});
        log.warn("remove");
    }

    public long lastCollectedVMs = 0;

    public long getLastCollectedResourceGroups() {
        return lastCollectedResourceGroups;
    }

    public long lastCollectedResourceGroups = 0;

    public long getLastCollected() {
        return lastCollected;
    }

    public long getLastCollectedVMs() {
        return lastCollectedVMs;
    }

    public long getLastCollectedStorageAccounts() {
        return lastCollectedStorageAccounts;
    }

    public long lastCollectedStorageAccounts = 0;
    public long lastCollectedLogs = 0;


    public long getLastCollectedLogs() {
        return lastCollectedLogs;
    }

    /**
     * Zeroing every timestamp makes run perform all three collections within about a second. Until
     * logs are collected again, getLastPolledSeconds reports "Not Polled Yet".
     */
    public void refreshData() {
        lastCollectedVMs = 0;
        lastCollectedStorageAccounts = 0;
        lastCollectedLogs = 0;
        lastCollected = 0;
    }

    public void run() {

        // Raises the process-wide grace period to at least 720,000 ms (12 minutes); being static,
        // it affects every account.
        if(ROS.flowGracePeriod<1000*60*12) {
            ROS.flowGracePeriod = 1000 * 60 * 12;
            log.warn("Forcing flowGracePeriod to " + ROS.flowGracePeriod + " as we have NSG buckets");
        }

        while (ROS.keepRunning) {
            // The VM timestamp is set after collectVMS returns, so the hour is counted from the
            // end of a pass. The storage and log timestamps are set before their calls, so those
            // intervals count from the start.
            if (lastCollectedVMs < System.currentTimeMillis() - (60 * 60 * 1000)) {
                collectVMS();
                lastCollectedVMs = System.currentTimeMillis();
            }
            // Example: if a container scan takes 5 minutes, the next one still begins 30 minutes
            // after the previous one began.
            if (lastCollectedStorageAccounts < System.currentTimeMillis() - (1000 * 60 * 30)) {
                lastCollectedStorageAccounts = System.currentTimeMillis();
                testContainerAccess(ros);
            }
            if (lastCollectedLogs < System.currentTimeMillis() - (1000 * 60 * 1)) {
                lastCollectedLogs = System.currentTimeMillis();
                getContainerLogs(ros);
                lastCollected = lastCollectedLogs;
            }
            firstrun = false;
            try {
                // The one-second sleep sets how quickly a zeroed timestamp is acted on. An
                // interrupt ends the thread by rethrowing as RuntimeException.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }


    public String getErrorMessageVMS() {
        return errorMessageVMS;
    }

    /**
     * Each call authenticates afresh from the current settings. A failure on one VM is logged and
     * that VM is skipped. A failure while listing stores its message in errorMessageVMS, which is
     * cleared at the start of each call.
     */
    private void collectVMS() {

        errorMessageVMS = "";
        TokenCredential credential = CROSUtils.azureCredential(settings);
        AzureProfile azureProfile = CROSUtils.azureProfile();

        AzureResourceManager azureResourceManager = AzureResourceManager.authenticate(credential, azureProfile)
                .withSubscription(settings.getString("subscriptionid"));
        try {
            PagedIterable<VirtualMachine> virtualMachines = azureResourceManager.virtualMachines().list();
            // add devices
            for (VirtualMachine virtualMachine : virtualMachines) {
                try {

                    addVM(virtualMachine, azureResourceManager);

                } catch (Exception e) {
                    if (virtualMachine != null) {
                        log.warn(virtualMachine.toString());
                    } else {
                        log.warn("virtualMachine is null");
                    }
                    log.warn(e, e.fillInStackTrace());
                }
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
            errorMessageVMS = e.getMessage();
        }
    }

    public String errorMessageVMS = "";

    public ConcurrentHashMap<Long, Long> getMacToPrimaryMac() {
        return macToPrimaryMac;
    }
    /**
     * Builds or refreshes the VM's JSON and fills three MAC-keyed maps. One
     * networkInterfaces().getById call is made per attached interface. An interface with several
     * IP configurations writes macToNetworkInfo once per configuration under the same MAC, so the
     * last configuration's network and subnet remain.
     */
    public JSONObject addVM(VirtualMachine virtualMachine,AzureResourceManager azureResourceManager) {

            JSONObject instance;
            if (instances.containsKey(virtualMachine.vmId())) {
                instance=instances.get(virtualMachine.vmId());
            } else {
                instance = new JSONObject();
                instances.put(virtualMachine.vmId(), instance);
            }
            instance.put("name", virtualMachine.name());
            instance.put("vmId", virtualMachine.vmId());
            instance.put("computerName", virtualMachine.computerName());
            instance.put("accountid", settings.getString("subscriptionid"));
            instance.put("osType", virtualMachine.osType());
            instance.put("primaryNetworkInterface", virtualMachine.getPrimaryNetworkInterface().id());
            instance.put("primaryNetworkInterfaceMAC", virtualMachine.getPrimaryNetworkInterface().macAddress());
            // The primary MAC maps to itself. Example: a VM with primary MAC A and secondary MAC B
            // ends with A→A here and B→A at the interface loop, so lookups for either land on A.
            macToPrimaryMac.put(CROSUtils.macToLong(virtualMachine.getPrimaryNetworkInterface().macAddress()), CROSUtils.macToLong(virtualMachine.getPrimaryNetworkInterface().macAddress()));
            instance.put("region", virtualMachine.regionName());
            JSONArray tags=new JSONArray();
            for (Map.Entry<String, String> entry : virtualMachine.tags().entrySet()) {
                System.out.println("Tag:"+entry.getKey()+":"+entry.getValue());
                tags.put(new JSONObject().put("key",entry.getKey()).put("value",entry.getValue()));
            }
        instance.put("tags",tags);

            List<String> networkInterfaces = virtualMachine.networkInterfaceIds();
            JSONObject interfaces = new JSONObject();
            for (String networkInterfaceId : networkInterfaces) {
                NetworkInterface networkInterface = azureResourceManager.networkInterfaces().getById(networkInterfaceId);
                JSONObject thisint = new JSONObject();
                thisint.put("id", networkInterface.id());
                thisint.put("key", networkInterface.key());
                thisint.put("macAddress", networkInterface.macAddress());
                thisint.put("region",networkInterface.regionName());
                // Every attached interface, including the primary one, is mapped to the VM's
                // primary MAC.
                macToPrimaryMac.put(CROSUtils.macToLong(networkInterface.macAddress()), CROSUtils.macToLong(virtualMachine.getPrimaryNetworkInterface().macAddress()));
                thisint.put("name", networkInterface.name());
                JSONObject nics = new JSONObject();
                for (NicIpConfiguration ipConfiguration : networkInterface.ipConfigurations().values()) {
                    JSONObject ips = new JSONObject();
                    ips.put("name", ipConfiguration.name());
                    ips.put("key", ipConfiguration.key());
                    ips.put("subnetName", ipConfiguration.subnetName());
                    try {
                        // getNetwork can fail per configuration. Only the macToNetworkInfo entry
                        // is skipped then; the IP is still added to the interface JSON.
                        macToNetworkInfo.put(CROSUtils.macToLong(networkInterface.macAddress()), new JSONObject().put("interfaceName", networkInterface.name())
                                .put("networkName", ipConfiguration.getNetwork().name())
                                .put("subnetName", ipConfiguration.subnetName())
                                .put("region", networkInterface.regionName())
                                .put("accountid", settings.getString("subscriptionid"))
                                .put("resourceGroup", networkInterface.resourceGroupName())
                        );
                    }catch(Exception e){
                        log.warn(e,e.fillInStackTrace());
                    }
                    // Keyed by private IP, so two configurations with the same address on one
                    // interface keep only the later one.
                    nics.put(ipConfiguration.privateIpAddress(), ips);
                }
                thisint.put("ips", nics);
                interfaces.put(networkInterface.macAddress(), thisint);
            }
            instance.put("interfaces", interfaces);
            log.debug(instance.toString());
            primaryMacToInstanceInfo.put(CROSUtils.macToLong(virtualMachine.getPrimaryNetworkInterface().macAddress()),instance);

            return instance;

    }


    /**
     * Reads one row per distinct storage account for this account id from container rows, so
     * storage accounts come back at startup before the first Azure listing.
     */
    private void loadStorageAccounts() {
        log.warn("loadStorageAccounts:" + id);
        Vector ress = ros.databaseManager.getVectorFromDBprepared(
                "select  storageaccount,region,account from azurecontainers  where account=? group by storageaccount,region,account   ", new Object[]{id});
        for (int i = 0; i < ress.size(); i++) {
            Object[] o = (Object[]) ress.elementAt(i);
            String storageaccount = (String) o[0];
            // resource id: /subscriptions/{sub}/resourceGroups/{group}/providers/{provider}/storageAccounts/{name}
            String[] d = storageaccount.split("/");
            // Ids of any other shape are not loaded; each split part is logged instead.
            if (d.length == 9) {
                String region = (String) o[1];
                CAzureStorageAccount sa = new CAzureStorageAccount(this, storageaccount, d[8], d[4], region);
                storageAccounts.put(sa.key, sa);
                log.warn("Adding storageAccounts group " + sa);
            } else {
                log.warn("Not Adding storageAccounts " + storageaccount + " " + d.length);
                for (String s : d) {
                    log.warn("Not Adding storageAccounts " + storageaccount + " " + s);
                }
            }
        }


    }

    /**
     * Keyed by the hash of the Azure resource id. An existing entry is returned unchanged, so
     * state built up on earlier polls is kept and only new storage accounts are constructed.
     */
    private CAzureStorageAccount addStorageAccount(StorageAccount rg) {
        CAzureStorageAccount sa = storageAccounts.get(rg.id().hashCode());
        if (sa == null) {
            sa = new CAzureStorageAccount(this, rg.id(), rg.name(), rg.resourceGroupName(), rg.regionName());
            storageAccounts.put(rg.id().hashCode(), sa);
            log.debug("Adding storageAccounts group " + sa);
            return sa;
        } else {
            log.debug("Found storageAccounts group " + sa);
            return storageAccounts.get(rg.id().hashCode());
        }

    }

    /**
     * Storage accounts are handled one after another on the polling thread, so a slow one delays
     * the rest of this pass.
     */
    private void getContainerLogs(ROS ros) {

        log.debug("getContainerLogs:" + this);
        for (CAzureStorageAccount acc : storageAccounts.values()) {
            acc.getContainerLogs(ros);
        }


    }

    public boolean firstrun = true;

    /**
     * Returns a status object with type "Container Access" and success true, or success false with
     * the exception message. If authentication throws, the manager stays null, and the resulting
     * exception in the second block produces the failure result. An exception from any one storage
     * account ends the loop for the rest.
     */
    public JSONObject testContainerAccess(ROS ros) {

        log.debug("testContainerAccess:" + this);

        new RetryOptions(new FixedDelayOptions(1, Duration.ofSeconds(30)));

        TokenCredential credential = CROSUtils.azureCredential(settings);
        AzureProfile azureProfile = CROSUtils.azureProfile();

        AzureResourceManager azureResourceManager = null;
        try {
            azureResourceManager = AzureResourceManager.authenticate(credential, azureProfile)
                    .withSubscription(settings.getString("subscriptionid"));

        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }

        try {
            StorageAccounts storageAccounts = azureResourceManager.storageAccounts();

            PagedIterable<StorageAccount> entries = storageAccounts.list();
            log.debug("storageAccounts:");
            for (StorageAccount rg : entries) {
                log.debug("storageAccounts:" + rg);
                log.debug("storageAccounts:" + rg.id());
                log.debug("storageAccounts:" + rg.key());
                log.debug("storageAccounts:" + rg.name());
                log.debug("storageAccounts:" + rg.regionName());
                log.debug("storageAccounts:" + rg.resourceGroupName());
                CAzureStorageAccount ac = addStorageAccount(rg);
                ac.listContainers(azureResourceManager);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
            return new JSONObject().put("type", "Container Access").put("success", false).put("message", e.getMessage());
        }


        return new JSONObject().put("type", "Container Access").put("success", true);
    }


    /**
     * Example: with B→A recorded by addVM, getDeviceByMAC(B) returns the device stored under A.
     * Returns null when no device is stored under the resolved MAC.
     */
    public CAzureDevice getDeviceByMAC(long mac) {

        mac = getPrimaryMac(mac);
        CAzureDevice d = macToDevice.get(mac);
        return d;
    }

    /**
     * Maps any interface MAC (as a long) to the primary MAC of the VM it belongs to; filled by
     * addVM.
     */
    ConcurrentHashMap<Long, Long> macToPrimaryMac = new ConcurrentHashMap<>();

    public ConcurrentHashMap<Long, JSONObject> getMacToNetworkInfo() {return macToNetworkInfo;}
    /**
     * Per interface MAC: interface, network and subnet names, region, subscription and resource
     * group, as written by addVM.
     */
    ConcurrentHashMap<Long, JSONObject>  macToNetworkInfo=new ConcurrentHashMap<>();

    public ConcurrentHashMap<Long, JSONObject> getPrimaryMacToInstanceInfo() {return primaryMacToInstanceInfo;}
    ConcurrentHashMap<Long, JSONObject>  primaryMacToInstanceInfo=new ConcurrentHashMap<>();

    /**
     * getOrDefault makes a MAC absent from the map resolve to itself, so MACs not seen on any VM
     * are looked up unchanged.
     */
    private long getPrimaryMac(Long mac) {
        return this.macToPrimaryMac.getOrDefault(mac, mac);
    }

}
