/*
 * Holds one blob container of an Azure storage account: its collection and ignore-unknown flags,
 * which mirror columns of the azurecontainers table, plus blob settings, resource groups and
 * per-container timestamp maps. updateState and updateIgnore set a flag in memory, then write it
 * to the row matched by account id, the hash of the storage account id and the container key.
 * getFlowLogs only logs a warning and returns 0.
 */
package ros.cloud.azure;

import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CDatabaseManager;
import ros.ROS;

public class CAzureContainer {
    private static final Logger log = Logger.getLogger("CAzureContainer");
    static String delimiter = "/";

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String id;
    public String name;
    public int key = 0;
    public String cAzureStorageAccountRegion;
    public String cAzureAccountID;
    public String cAzureStorageAccountID;
    public JSONObject blobsettings;
    public boolean doCollection;
    public boolean doIgnoreUnknown;
    public JSONObject resourceGroups;

    public int getKey() {
        return key;
    }

    public String getcAzureStorageAccountRegion() {
        return cAzureStorageAccountRegion;
    }

    public String getcAzureAccountID() {
        return cAzureAccountID;
    }

    public String getcAzureStorageAccountID() {
        return cAzureStorageAccountID;
    }

    public String toString() {
        return cAzureAccountID + " " + cAzureStorageAccountID + " " + name + " " + id;

    }

    public JSONObject getBlobsettings() {
        return blobsettings;
    }

    public JSONObject getResourceGroups() {
        return resourceGroups;
    }


    public boolean isDoIgnoreUnknown() {
        return doIgnoreUnknown;
    }

    public boolean isDoCollection() {
        return doCollection;
    }


    public HashSet<String> subscriptions = new HashSet<>();

    /**
     * Logs each resource group name at debug level, then returns resourceGroupBlocks, a different
     * map. resourceGroups must be non-null.
     */
    public ConcurrentHashMap<String, ConcurrentHashMap> getResourceGroupBlocks() {
        for (String s : resourceGroups.keySet()) {
            log.debug("getResourceGroupBlocks:" + s);
        }
        return resourceGroupBlocks;
    }
    public ConcurrentHashMap<String,Long> getMacLastDownloaded(){return macLastDownloaded;}
    public ConcurrentHashMap<String,Long> macLastDownloaded=new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, ConcurrentHashMap> resourceGroupBlocks = new ConcurrentHashMap<>();
    /**
     * Maps a key to the millisecond time it was last seen; cleanOldSeen trims it.
     */
    ConcurrentHashMap<String, Long> seenBefore = new ConcurrentHashMap<>();
    public String storageAccountName = "";
    public String subscriptionid = "";
    public String errorMessage = "";
    ROS ros;

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * A file opened with this shared set is created if missing and emptied if present, and can be
     * both read and written.
     */
    static Set<OpenOption> openOptions = new HashSet<>();

    static {
        openOptions.add(StandardOpenOption.CREATE);
        openOptions.add(StandardOpenOption.TRUNCATE_EXISTING);
        openOptions.add(StandardOpenOption.READ);
        openOptions.add(StandardOpenOption.WRITE);
    }

    public long getFlowLogs(CAzureAccount cAzureAccount, String storageAccountName, String azuredate, long timetoget) {


        log.warn("!!!!!!!!!!!!!!!!!!!getFlowLogs!!!!!!!!!!!!!!!!");
        return 0;

    }


    // drops entries seen more than two hours ago
    private void cleanOldSeen() {
        try {
            // 2 × 60 × 60 × 1000 = 7,200,000 ms; entries with older timestamps are dropped.
            // Removing through the iterator is allowed on a ConcurrentHashMap while it is being
            // traversed.
            long allowed = System.currentTimeMillis() - (2 * 60 * 60 * 1000);
            Iterator<Map.Entry<String, Long>> iter = seenBefore.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Long> entry = iter.next();
                if (entry.getValue() < allowed) {
                    iter.remove();
                }
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }


    /**
     * The row is matched on storageaccountid as the hashCode of the storage account id, so it must
     * equal the value stored when the row was inserted for the update to hit.
     */
    public void updateState(CDatabaseManager databaseManager, boolean stateFalse) {
        doCollection = stateFalse;
        databaseManager.executePrepared("update azurecontainers set docollection=? where account=? and storageaccountid=? and key=?",
                new Object[]{doCollection, cAzureAccountID, cAzureStorageAccountID.hashCode(), key});

    }

    public void updateIgnore(CDatabaseManager databaseManager, boolean stateFalse) {
        doIgnoreUnknown = stateFalse;
        databaseManager.executePrepared("update azurecontainers set ignoreunknowns=? where account=? and storageaccountid=? and key=?",
                new Object[]{doIgnoreUnknown, cAzureAccountID, cAzureStorageAccountID.hashCode(), key});
    }


}
