/*
 * Mirrors one Azure storage account and the flow-log blob containers in it. The constructor
 * restores known containers from the azurecontainers table. listContainers asks Azure Resource
 * Manager for the account's containers, registers and stores any new NSG or VNET flow-log
 * container, and has each matching container process the account. getContainerLogs then walks
 * forward one minute at a time from lastStorageDate, asks every container for that minute's logs,
 * and records size and timing statistics. The containers map is shared by all of these and by
 * remove, which empties it and deletes the matching rows.
 */
package ros.cloud.azure;

import com.azure.core.http.rest.PagedIterable;
import com.azure.resourcemanager.AzureResourceManager;
import com.azure.resourcemanager.storage.fluent.models.ListContainerItemInner;
import com.azure.resourcemanager.storage.models.BlobContainers;

import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CROSUtils;
import ros.ROS;

public class CAzureStorageAccount {
    private static final Logger log = Logger.getLogger("CAzureStorageAccount");
    String id = "";

    public String getId() {
        return id;
    }

    public Integer getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    Integer key = 0;
    String name = "";

    public String getResourceGroup() {
        return resourceGroup;
    }

    String resourceGroup = "";
    String region = "";
    CAzureAccount cAzureAccount;

    @Override
    public String toString() {

        return "id:" + id + " key:" + this.key + " name:" + this.name + " resourceGroup:" + this.resourceGroup + " region:" + this.region;
    }

    public String getRegion() {
        return region;
    }

    public CAzureStorageAccount(CAzureAccount cAzureAccount, String rgid, String rgname, String rgresourceGroup, String rgRegion) {
        this.cAzureAccount = cAzureAccount;
        this.id = rgid;
        // The String hash of the id is the storageaccountid that loadContainers queries by and
        // that listContainers writes, so id must be set before loadContainers runs.
        this.key = this.id.hashCode();
        this.name = rgname;
        this.resourceGroup = rgresourceGroup;
        this.region = rgRegion;
        loadContainers();
    }


    /**
     * Only the two flow-log container names are handled. Any other container in the account is
     * skipped.
     */
    public void listContainers(AzureResourceManager azureResourceManager) {


        BlobContainers entry = azureResourceManager.storageBlobContainers();
        PagedIterable<ListContainerItemInner> containerList = entry.list(this.resourceGroup, this.name);

        for (ListContainerItemInner item : containerList) {
            if (item.name().equals("insights-logs-networksecuritygroupflowevent")) {
                CAzureNSGContainer azc;
                // The map is looked up by the hash of the container's Azure id. A container not
                // yet known is created with collection off, ignoreunknowns on and an empty
                // resourceGroups settings object. It is then inserted into azurecontainers so that
                // loadContainers restores it on a later start.
                if (!containers.containsKey(item.id().hashCode())) {
                    azc = new CAzureNSGContainer(cAzureAccount.ros_2, cAzureAccount.id, id, region, item.id(), item.name(), false, true, new JSONObject().put("resourceGroups", new JSONObject()));
                    containers.put(azc.key, azc);
                    cAzureAccount.ros_2.databaseManager.executePrepared("insert into azurecontainers (key,containername,region,id,account,storageaccountid,storageaccount,docollection,ignoreunknowns,blobsettings) values (?,?,?,?,?,?,?,?,?,?)", new Object[]{azc.key, item.name(), this.region, item.id(), this.cAzureAccount.id, id.hashCode(), id, false, true, azc.blobsettings.toString()});
                } else {
                    azc = (CAzureNSGContainer) containers.get(item.id().hashCode());
                }
                // process runs for new and already known containers alike, on every listing.
                azc.process(cAzureAccount, name);
            } else if (item.name().equals("insights-logs-flowlogflowevent")) {
                CAzureVNETContainer azc;
                if (!containers.containsKey(item.id().hashCode())) {
                    azc = new CAzureVNETContainer(cAzureAccount.ros_2, cAzureAccount.id, id, region, item.id(), item.name(), false, true, new JSONObject().put("resourceGroups", new JSONObject()));
                    containers.put(azc.key, azc);
                    cAzureAccount.ros_2.databaseManager.executePrepared("insert into azurecontainers (key,containername,region,id,account,storageaccountid,storageaccount,docollection,ignoreunknowns,blobsettings) values (?,?,?,?,?,?,?,?,?,?)", new Object[]{azc.key, item.name(), this.region, item.id(), this.cAzureAccount.id, id.hashCode(), id, false, true, azc.blobsettings.toString()});
                } else {
                    azc = (CAzureVNETContainer) containers.get(item.id().hashCode());
                }
                azc.process(cAzureAccount, name);
            }
        }
    }

    public void loadContainers() {
        // The select's column order fixes the o[] indexes read below. Rows are matched on the hash
        // key set in the constructor.
        Vector ress = cAzureAccount.ros_2.databaseManager.getVectorFromDBprepared("select key , containername,region , id,account ,storageaccountid,storageaccount ,docollection ,ignoreunknowns,blobsettings  from azurecontainers where storageaccountid=?", new Object[]{this.key});
        for (int i = 0; i < ress.size(); i++) {
            Object[] o = (Object[]) ress.elementAt(i);
            Integer key = (Integer) o[0];
            String containername = (String) o[1];
            String region = (String) o[2];
            String id = (String) o[3];
            String account = (String) o[4];
            Integer storageaccountid = (Integer) o[5];
            String storageaccount = (String) o[6];
            Boolean docollection = (Boolean) (o[7]);
            Boolean ignoreunknowns = (Boolean) (o[8]);
            if (containername.equals("insights-logs-networksecuritygroupflowevent")) {
                // The stored blobsettings text in o[9] is parsed back into the container's JSON
                // settings.
                CAzureNSGContainer azc = new CAzureNSGContainer(cAzureAccount.ros_2, cAzureAccount.id, this.id, region, id, containername, docollection, ignoreunknowns, new JSONObject((String) o[9]));

                containers.put(azc.key, azc);
            } else if (containername.equals("insights-logs-flowlogflowevent")) {
                CAzureVNETContainer azc = new CAzureVNETContainer(cAzureAccount.ros_2, cAzureAccount.id, this.id, region, id, containername, docollection, ignoreunknowns, new JSONObject((String) o[9]));
                containers.put(azc.key, azc);
            } else {
                // Rows with any other container name are logged and not added to the map.
                log.warn("Unrecognized container neither NSG nor VNET" + containername);
            }
        }
    }

    public ConcurrentHashMap<Integer, CAzureContainer> getContainers() {
        return containers;
    }

    /**
     * The loop breaks at the first match, so this returns only 0 or 1, telling whether an NSG
     * container is present.
     */
    public int getNSGContainers() {
        int ret = 0;

        for (CAzureContainer cont : containers.values()) {
            if (cont.name.equals("insights-logs-networksecuritygroupflowevent")) {
                ret++;
                break;
            }
        }
        return ret;
    }

    /**
     * As with getNSGContainers, the break limits the result to 0 or 1.
     */
    public int getVNETContainers() {
        int ret = 0;

        for (CAzureContainer cont : containers.values()) {
            if (cont.name.equals("insights-logs-flowlogflowevent")) {
                ret++;
                break;
            }
        }
        return ret;
    }

    /**
     * Counts the containers whose collection is switched on, whatever their kind.
     */
    public int monitoredContainers() {
        int ret = 0;
        for (CAzureContainer cont : containers.values())
            if (cont.isDoCollection())
                ret++;
        return ret;
    }

    public ConcurrentHashMap<Integer, CAzureContainer> containers = new ConcurrentHashMap<Integer, CAzureContainer>();

    /**
     * remove(key, value) succeeds only while the key still maps to that same container. The
     * database row is deleted only when the in-memory entry was actually removed.
     */
    public void remove(ROS ros1) {
        log.debug("Removing Azure storage account:" + this.cAzureAccount.id + " " + key);
        containers.forEach((akey, value) -> {
            if (containers.remove(akey, value)) {
                log.warn("Removing Azure storage container:" + value);
                ros1.databaseManager.executePrepared("delete from azurecontainers  where key=?", new Object[]{akey});
            }
        });
    }

    /**
     * Set the same way as thisTime in getContainerLogs, so the first run covers only the minute
     * steps that have passed since this object was built.
     */
    long lastStorageDate = CROSUtils.getModTime(System.currentTimeMillis() - 360000, 60000);
    long totalDuration = 0;
    long runs = 0;
    long recentDuration = 0;
    long recentStart = 0;

    public long getLastStorageDate() {
        return lastStorageDate;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public long getRuns() {
        return runs;
    }

    public long getRecentDuration() {
        return recentDuration;
    }

    public long getRecentStart() {
        return recentStart;
    }

    /**
     * Integer division of the accumulated milliseconds by the run count. With zero runs it returns
     * 0 rather than dividing by zero.
     */
    public long getRunAverageDuration() {
        if (this.runs > 0) {
            return this.totalDuration / this.runs;
        } else {
            return 0;
        }
    }

    public long getRecentSize() {
        return recentSize;
    }

    public long recentSize = 0;

    public void getContainerLogs(ROS ros1) {

        long thisRecentSize = 0;
        // The upper bound trails the current time by 360000 ms (six minutes) and is stepped with
        // 60000 ms, matching the cursor's one-minute advance.
        long thisTime = CROSUtils.getModTime(System.currentTimeMillis() - 360000, 60000);
        recentStart = System.currentTimeMillis();
        // Each pass handles one minute. For example, if lastStorageDate is three steps of 60000
        // behind thisTime, the loop runs three times and then stops exactly at thisTime.
        while (lastStorageDate < thisTime) {
            String date = CROSUtils.getUTCAzure(lastStorageDate);
            log.debug("getContainerLogs:thisTime:" + thisTime + " " + CROSUtils.getDateLong(thisTime) + " lastStorageDate:" + lastStorageDate + " " + CROSUtils.getDateLong(lastStorageDate) + " " + date);
            for (CAzureContainer cont : containers.values()) {
                // Only the two flow-log kinds are fetched, and both branches make the same call.
                // The returned sizes are summed for this run.
                if (cont.name.equals("insights-logs-flowlogflowevent")) {

                    thisRecentSize += cont.getFlowLogs(this.cAzureAccount, this.name, date, lastStorageDate);

                } else if (cont.name.equals("insights-logs-networksecuritygroupflowevent")) {
                    thisRecentSize += cont.getFlowLogs(cAzureAccount, this.name, date, lastStorageDate);
                }
            }
            // The cursor moves on even when a container returned nothing. Because lastStorageDate
            // is a field, the next call resumes from this minute.
            lastStorageDate += 60000;
        }
        // recentSize and recentDuration describe this call only. totalDuration and runs accumulate
        // across calls and feed getRunAverageDuration.
        recentSize = thisRecentSize;
        this.recentDuration = (System.currentTimeMillis() - recentStart);
        this.totalDuration += recentDuration;
        this.runs++;

    }

}
