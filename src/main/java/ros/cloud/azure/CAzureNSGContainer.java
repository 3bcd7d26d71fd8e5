/*
 * Discovers the subscriptions, resource groups and network security groups whose flow-log folders
 * exist in one blob container, and downloads newly committed blocks of those logs for parsing.
 * process walks the virtual folder tree level by level (getSubscriptions, then getResourceGroups
 * per subscription, then getNSG per group) and records what it finds in the resourceGroups JSON
 * taken from blobsettings, writing blobsettings back to the azurecontainers table when anything
 * was added. getFlowLogs then uses those recorded groups and NSGs to list each day's blobs, and
 * getNSGLogBlocks compares each blob's committed block list with per-MAC maps of block names
 * already handled, sending only new blocks to CFlowExtractor.processBlock. seenBefore records when
 * each blob was last visited; its entries expire after two hours, and a blob not in it is only
 * baselined, never downloaded, on that pass. process therefore has to run before getFlowLogs, or
 * getFlowLogs has no NSGs to fetch.
 */
package ros.cloud.azure;

import com.azure.core.http.rest.PagedIterable;
import com.azure.core.http.rest.Response;
import com.azure.core.util.Context;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.BlobRange;
import com.azure.storage.blob.models.Block;
import com.azure.storage.blob.models.BlockList;
import com.azure.storage.blob.models.BlockListType;
import com.azure.storage.blob.models.DownloadRetryOptions;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.options.BlobDownloadToFileOptions;
import com.azure.storage.blob.specialized.BlockBlobClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CROSUtils;
import ros.ROS;

public class CAzureNSGContainer extends CAzureContainer {
    private static final Logger log = Logger.getLogger(CAzureNSGContainer.class.getSimpleName());

    public CAzureNSGContainer(final ROS ros, final String cAzureAccountID, final String cAzureStorageAccountID,
                              final String cAzureStorageAccountRegion, String id, final String name,
                              final boolean doCollection, final boolean doIgnoreUnknown, JSONObject blobsettings) {
        this.ros = ros;
        this.blobsettings = blobsettings;
        // The hash of id is the key column matched when blobsettings is written back in process
        // and processOld.
        key = id.hashCode();
        this.cAzureStorageAccountRegion = cAzureStorageAccountRegion;
        this.cAzureAccountID = cAzureAccountID;
        this.cAzureStorageAccountID = cAzureStorageAccountID;
        this.id = id;
        this.name = name;
        this.doCollection = doCollection;
        this.doIgnoreUnknown = doIgnoreUnknown;
        // resourceGroups is the object stored inside blobsettings, not a copy, so entries added to
        // it later change blobsettings too, and blobsettings.toString() then saves them; a missing
        // "resourceGroups" key throws here.
        resourceGroups = this.blobsettings.getJSONObject("resourceGroups");
        // For an ID shaped like
        // "/subscriptions/S/resourceGroups/G/providers/Microsoft.Storage/storageAccounts/N" the
        // split gives nine parts, starting with an empty string, so parts[2] is S and parts[8] is
        // N; an ID with fewer than nine parts throws ArrayIndexOutOfBoundsException.
        String[] parts = cAzureStorageAccountID.split("/");
        log.warn("CAzureContainer StorageAccountID " + parts.length + " " + CROSUtils.arrayToString(parts));
        storageAccountName = parts[8];
        subscriptionid = parts[2];
    }

    public String storageAccountName = "";
    public String subscriptionid = "";
    /**
     * Set to the exception message when process or processOld catches an exception, and returned
     * by getErrorMessage.
     */
    public String errorMessage = "";

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Lists only the folders directly under prefix and adds each NSG name not yet under "nsgs"
     * with collect true and ignore false; existing entries are left as they are, so edited flags
     * survive. Returns true when at least one NSG was added.
     */
    private boolean getNSG(BlobContainerClient containerClient, String prefix, JSONObject resourceGroupObject) {
        log.debug("getNSG:" + prefix);
        boolean dosave = false;
        ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix);
        PagedIterable<BlobItem> items = containerClient.listBlobsByHierarchy("/", options, null);
        JSONObject nsgs = resourceGroupObject.getJSONObject("nsgs");
        for (BlobItem blob : items) {
            log.debug("Name: " + blob.getName() + ", Directory? " + blob.isPrefix() +
                    ", Deleted? " + blob.isDeleted() + ", Snapshot ID: " + blob.getSnapshot());
            if (blob.isPrefix()) {
                // Folder names end in "/" and split drops the trailing empty string, so
                // ".../RESOURCEGROUPS/G/PROVIDERS/MICROSOFT.NETWORK/NETWORKSECURITYGROUPS/N/"
                // yields nine parts with the NSG name N at index 8.
                String[] parts = blob.getName().split("/");
                log.debug("blob length " + parts.length + " " + CROSUtils.arrayToString(parts));
                if (parts.length == 9) {
                    if (!nsgs.has(parts[8])) {
                        nsgs.put(parts[8], new JSONObject()
                                .put("collect", true)
                                .put("ignore", false));
                        log.debug("adding nsg " + parts[8]);
                        dosave = true;
                    }
                } else {
                    log.debug("incorrect name length " + parts.length + " " + CROSUtils.arrayToString(parts));
                }
            }
        }
        log.debug(resourceGroupObject + " dosave:" + dosave);
        return dosave;
    }

    /**
     * Single-subscription discovery that reads the subscription from the account settings and keys
     * resource groups by their bare name, whereas process keys them by
     * "SUBSCRIPTION/RESOURCEGROUPS/NAME".
     */
    public boolean processOld(CAzureAccount cAzureAccount, String storageAccountName) {
        log.debug("\t\t\tlistBlobs containerName:" + name + " storageAccountName:" + storageAccountName);
        boolean dosave = false;
        try {
            ClientSecretCredential credential = new ClientSecretCredentialBuilder()
                    .clientId(cAzureAccount.settings.getString("clientid"))
                    .clientSecret(cAzureAccount.settings.getString("clientsecret"))
                    .tenantId(cAzureAccount.settings.getString("tenantid"))
                    .build();
            BlobServiceClient blobServiceClient =
                    CROSUtils.azureBlobClient(storageAccountName, credential);
            BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(name);

            String prefix = "resourceId=/SUBSCRIPTIONS/00000000-0000-0000-0000-000000000000/RESOURCEGROUPS/RESOURCEGROUPEXAMPLE1/PROVIDERS/MICROSOFT.NETWORK/NETWORKSECURITYGROUPS/EXAMPLEVM1NSG/";
            prefix = "resourceId=/SUBSCRIPTIONS/" + cAzureAccount.settings.getString("subscriptionid").toUpperCase() + "/RESOURCEGROUPS/";
            String check = resourceGroups.toString();
            int checkint = check.hashCode();
            ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix);
            PagedIterable<BlobItem> items = containerClient.listBlobsByHierarchy("/", options, null);
            for (BlobItem blob : items) {
                log.debug("Name: " + blob.getName() + ", Directory? " + blob.isPrefix() +
                        ", Deleted? " + blob.isDeleted() + ", Snapshot ID: " + blob.getSnapshot());
                if (blob.isPrefix()) {
                    String[] parts = blob.getName().split("/");
                    // A folder "resourceId=/SUBSCRIPTIONS/S/RESOURCEGROUPS/G/" splits into five
                    // parts, so index 4 is the group name G.
                    if (parts.length == 5) {
                        if (!resourceGroups.has(parts[4])) {
                            resourceGroups.put(parts[4], new JSONObject()
                                    .put("collect", true)
                                    .put("ignore", true)
                                    .put("nsgs", new JSONObject()));
                            log.warn("adding resourceGroups " + parts[4]);
                            dosave = true;
                        }
                    } else {
                        log.warn("incorrect name length " + parts.length + " " + CROSUtils.arrayToString(parts));
                    }
                }
            }

            log.debug(resourceGroups);
            for (String resourceGroup : resourceGroups.keySet()) {
                boolean d = getNSG(containerClient,
                        "resourceId=/SUBSCRIPTIONS/" + cAzureAccount.settings.getString("subscriptionid").toUpperCase() +
                                "/RESOURCEGROUPS/" + resourceGroup +
                                "/PROVIDERS/MICROSOFT.NETWORK/NETWORKSECURITYGROUPS/",
                        resourceGroups.getJSONObject(resourceGroup));
                dosave = dosave || d;
            }


            // saving blobsettings
            if (dosave) {
                log.debug("Saving blobsettings:" + this);
                // The storageaccountid column is matched against the hash of the storage account
                // ID, and key against the hash of id set in the constructor.
                cAzureAccount.ros.databaseManager.executePrepared("update azurecontainers set blobsettings=? where account=? and storageaccountid=? and key=?",
                        new Object[]{blobsettings.toString(), cAzureAccountID, cAzureStorageAccountID.hashCode(), key});
            }
        } catch (Exception e) {
            log.warn(e.getMessage());
            errorMessage = e.getMessage();
        }
        return dosave;
    }
    /**
     * Adds each resource group folder found under one subscription, keyed as
     * "SUB/RESOURCEGROUPS/G" with the subscription upper-cased, so that prefixing the key with
     * "resourceId=/SUBSCRIPTIONS/" gives the group's full folder path; new groups start with
     * collect true, ignore true and an empty "nsgs" object.
     */
    public boolean getResourceGroups(BlobContainerClient containerClient, String subscriptionid) {
        log.debug("getResourceGroups subscriptionid: " + subscriptionid);
        boolean dosave = false;
        String prefix = "resourceId=/SUBSCRIPTIONS/" + subscriptionid.toUpperCase() + "/RESOURCEGROUPS/";
        ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix);
        PagedIterable<BlobItem> items = containerClient.listBlobsByHierarchy("/", options, null);
        for (BlobItem blob : items) {
            log.debug("Name: " + blob.getName() + ", Directory? " + blob.isPrefix() +
                    ", Deleted? " + blob.isDeleted() + ", Snapshot ID: " + blob.getSnapshot());
            if (blob.isPrefix()) {
                String[] parts = blob.getName().split("/");
                if (parts.length == 5) {
                    if (!resourceGroups.has(subscriptionid.toUpperCase() + "/RESOURCEGROUPS/" + parts[4])) {
                        resourceGroups.put(subscriptionid.toUpperCase() + "/RESOURCEGROUPS/" + parts[4], new JSONObject()
                                .put("collect", true)
                                .put("ignore", true)
                                .put("nsgs", new JSONObject()));
                        log.warn("adding resourceGroups " + subscriptionid.toUpperCase() + "/RESOURCEGROUPS/" + parts[4]);
                        dosave = true;
                    }
                } else {
                    log.warn("incorrect name length " + parts.length + " " + CROSUtils.arrayToString(parts));
                }
            }
        }

        return dosave;
    }

    /**
     * Adds each subscription folder under "resourceId=/SUBSCRIPTIONS/" to subscriptions, skipping
     * ones already present; returns true when any was added.
     */
    public boolean getSubscriptions(BlobContainerClient containerClient) {
        boolean dosave = false;
        String prefix = "resourceId=/SUBSCRIPTIONS/";
        ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix);
        PagedIterable<BlobItem> items = containerClient.listBlobsByHierarchy("/", options, null);
        for (BlobItem blob : items) {
            log.debug("getSubscriptions Name: " + blob.getName() + ", Directory? " + blob.isPrefix() +
                    ", Deleted? " + blob.isDeleted() + ", Snapshot ID: " + blob.getSnapshot());
            if (blob.isPrefix()) {
                String[] parts = blob.getName().split("/");
                // "resourceId=/SUBSCRIPTIONS/S/" splits into three parts, so index 2 is the
                // subscription S.
                if (parts.length == 3) {
                    if (!subscriptions.contains(parts[2])) {
                        subscriptions.add(parts[2]);
                        log.warn("getSubscriptions adding subscriptions " + parts[2]);
                        dosave = true;
                    }
                } else {
                    log.warn("getSubscriptions incorrect name length " + parts.length + " " + CROSUtils.arrayToString(parts));
                }
            }
        }

        for (String subscription : subscriptions) {
            log.debug("Subscriptions:" + subscription);
        }

        return dosave;
    }


    /**
     * Discovery runs in three steps, each one using what the previous step found: subscriptions,
     * then the resource groups of every known subscription, then the NSGs of every recorded group.
     * Exceptions stop the walk, are logged and are kept in errorMessage, and the method then
     * returns whether anything had been added up to that point.
     */
    public boolean process(CAzureAccount cAzureAccount, String storageAccountName) {
        log.debug("\t\t\tlistBlobs containerName:" + name + " storageAccountName:" + storageAccountName);
        boolean dosave = false;
        try {
            ClientSecretCredential credential = new ClientSecretCredentialBuilder()
                    .clientId(cAzureAccount.settings.getString("clientid"))
                    .clientSecret(cAzureAccount.settings.getString("clientsecret"))
                    .tenantId(cAzureAccount.settings.getString("tenantid"))
                    .build();
            BlobServiceClient blobServiceClient =
                    CROSUtils.azureBlobClient(storageAccountName, credential);
            BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(name);

            // Its return value is not used; only resource group or NSG additions set dosave.
            getSubscriptions(containerClient);

            for (String sub : subscriptions) {
                if (getResourceGroups(containerClient, sub)) {
                    dosave = true;
                }
            }

            log.debug(resourceGroups);
            for (String resourceGroup : resourceGroups.keySet()) {
                // The key already holds "SUB/RESOURCEGROUPS/G", so this prefix becomes the full
                // NETWORKSECURITYGROUPS folder of that group.
                boolean d = getNSG(containerClient,
                        "resourceId=/SUBSCRIPTIONS/" + resourceGroup +
                                "/PROVIDERS/MICROSOFT.NETWORK/NETWORKSECURITYGROUPS/",
                        resourceGroups.getJSONObject(resourceGroup));
                dosave = dosave || d;
            }
            // saving blobsettings
            if (dosave) {
                log.debug("Saving blobsettings:" + this);
                cAzureAccount.ros.databaseManager.executePrepared("update azurecontainers set blobsettings=? where account=? and storageaccountid=? and key=?",
                        new Object[]{blobsettings.toString(), cAzureAccountID, cAzureStorageAccountID.hashCode(), key});
            }
        } catch (Exception e) {
            log.warn(e.getMessage());
            errorMessage = e.getMessage();
        }
        return dosave;
    }

    public long getLastPeriodGot() {
        return lastPeriodGot;
    }

    /**
     * Starts 360,000 ms (six minutes) before the object is created.
     */
    public long lastPeriodGot = System.currentTimeMillis() - (1000L * 60 * 6);

    /**
     * Fetches new flow-log blocks for the date folder azuredate under every recorded NSG of every
     * group, and returns the total size in bytes of the blocks it downloaded; nothing is read when
     * doCollection is false.
     */
    @Override
    public long getFlowLogs(CAzureAccount cAzureAccount, String storageAccountName, final String azuredate, long timetoget) {
        ClientSecretCredential credential = new ClientSecretCredentialBuilder()
                .clientId(cAzureAccount.settings.getString("clientid"))
                .clientSecret(cAzureAccount.settings.getString("clientsecret"))
                .tenantId(cAzureAccount.settings.getString("tenantid"))
                .build();
        BlobServiceClient blobServiceClient =
                CROSUtils.azureBlobClient(storageAccountName, credential);
        BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(name);
        long size = 0;
        if (doCollection) {

            for (String resourceGroup : resourceGroups.keySet()) {
                // Any group whose key contains this text is passed over and none of its NSGs are
                // read.
                if (resourceGroup.contains("NETWORKWATCHERRG"))
                    continue;
                JSONObject rg = resourceGroups.getJSONObject(resourceGroup);
                JSONObject nsgs = rg.getJSONObject("nsgs");
                // resourceGroupBlocks caches, per group, a map from NSG to a map from MAC address
                // to the blocks already handled; missing levels are created here so the caches
                // persist across calls.
                ConcurrentHashMap<String, ConcurrentHashMap> rgc = resourceGroupBlocks.get(resourceGroup);
                if (rgc == null) {
                    rgc = new ConcurrentHashMap<>();
                    resourceGroupBlocks.put(resourceGroup, rgc);
                }

                for (String nsg : nsgs.keySet()) {
                    ConcurrentHashMap<String, Map<String, Long[]>> nsgc = rgc.get(nsg);
                    if (nsgc == null) {
                        nsgc = new ConcurrentHashMap<>();
                        rgc.put(nsg, nsgc);
                    }

                    // The folder path uses the group key as stored but the NSG name upper-cased,
                    // matching the upper-case folder names the listing returned.
                    size += getNSGLog(cAzureAccount, containerClient,
                            "resourceId=/SUBSCRIPTIONS/" + resourceGroup + "/PROVIDERS/MICROSOFT.NETWORK/NETWORKSECURITYGROUPS/" +
                                    nsg.toUpperCase() + "/" + azuredate + "/",
                            resourceGroup.toUpperCase(), nsg.toUpperCase(),
                            rgc, nsgc,
                            timetoget);
                }
            }
        }
        return size;
    }

    /**
     * Lists every blob under prefix without a delimiter, so all nested hour and MAC folders are
     * included. Only blob names that split into 16 parts with "macAddress=" at index 14 are
     * processed. A failure on one blob is logged and the loop goes on; a failure while listing
     * ends the loop.
     */
    private long getNSGLog(CAzureAccount cAzureAccount, BlobContainerClient containerClient, String prefix, String rg, String nsg,
                           ConcurrentHashMap<String, ConcurrentHashMap> rgc, ConcurrentHashMap<String, Map<String, Long[]>> nsgc, long timetoget) {
        log.debug("getNSGLog prefix:" + prefix);
        long size = 0;
        try {
            ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix);
            PagedIterable<BlobItem> items = containerClient.listBlobs(options, null);
            for (BlobItem blob : items) {
                if (!blob.isPrefix()) {
                    log.debug("getNSGLog Name: " + blob.getName() + ", Directory? " + blob.isPrefix() +
                            ", Deleted? " + blob.isDeleted() + ", Snapshot ID: " + blob.getSnapshot() + " " + prefix);
                    String[] parts = blob.getName().split(delimiter);
                    if (parts.length == 16 && parts[14].startsWith("macAddress=")) {
                        // For a segment "macAddress=X", index 1 is X, used as the key of the
                        // per-MAC block map.
                        String[] m = parts[14].split("=");

                        Map<String, Long[]> nsgf = nsgc.get(m[1]);
                        if (nsgf == null) {
                            // The per-MAC map is created before the unknown-MAC check, so it
                            // exists even for MACs that are then skipped.
                            nsgf = CROSUtils.getLimitedLinkedList(10000);
                            nsgc.put(m[1], nsgf);
                        }
                        long mac = CROSUtils.macSmallToLong(m[1]);
                        // With doIgnoreUnknown set, blobs whose MAC the account has no network
                        // info for are not read.
                        if (doIgnoreUnknown && !cAzureAccount.macToNetworkInfo.containsKey(mac)) {
                            continue;
                        }
                        try {
                            size += getNSGLogBlocks(cAzureAccount, containerClient, blob.getName(), nsgf, timetoget, m[1]);
                        } catch (Exception e) {
                            log.warn(e, e.fillInStackTrace());
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }

        // Expired seenBefore entries are pruned after each listing, so blobs not visited for two
        // hours are treated as new on their next visit.
        cleanOldSeen();

        return size;
    }

    /**
     * Walks the committed blocks in order and records each in existingBlock as {size, ms since
     * startb, startb, timetoget, status}. Status 0 means baselined without download, 1 downloaded,
     * 2 over 100,000,000 bytes and skipped, 3 failed, 4 under 21 bytes and skipped. Once a block
     * name is in the map it is never retried, even after a failure.
     */
    private long getNSGLogBlocks(CAzureAccount cAzureAccount, BlobContainerClient containerClient, String prefix, Map<String, Long[]> existingBlock, long timetoget, String macAddress) {
        String histogramname = CROSUtils.getNSGHistogramName(prefix);
        // A blob missing from seenBefore (first visit, or pruned after two hours) is only
        // baselined: its current blocks are marked status 0 and not downloaded, so only blocks
        // appended afterwards get processed.
        boolean isEmpty = !seenBefore.containsKey(histogramname);
        // Refreshing the timestamp before the download keeps this blob from being pruned by
        // cleanOldSeen while it is still being visited.
        seenBefore.put(histogramname, System.currentTimeMillis());
        long size = 0;
        long startb = System.currentTimeMillis();
        BlockBlobClient bbc = containerClient.getBlobClient(prefix).getBlockBlobClient();
        BlockList blockList = bbc.listBlocks(BlockListType.COMMITTED);
        log.debug("getNSGLog:" + blockList.toString() + " isEmpty:" + isEmpty + " " + blockList.getCommittedBlocks().size() + " " + prefix + " " + cAzureAccountID);
        // A block's byte range starts at the sum of all earlier committed block sizes, so offset
        // grows for every block, skipped or not. With blocks of 12, 500 and 480 bytes, the third
        // is read from offset 512.
        long offset = 0;
        for (Block block : blockList.getCommittedBlocks()) {
            if (!isEmpty) {
                // not empty
                if (!existingBlock.containsKey(block.getName())) {
                    // new block
                    // process
                    try {
                        if (block.getSizeLong() > 100000000L) {
                            // skip oversized blocks
                            existingBlock.put(block.getName(), new Long[]{block.getSizeLong(), System.currentTimeMillis() - startb, startb, timetoget, 2L});
                            log.warn("Skipping large block " + block.getSizeLong() + " " + prefix + " " + cAzureAccountID);
                        } else if (block.getSizeLong() < 21L) {
                            // must be just a header
                            existingBlock.put(block.getName(), new Long[]{block.getSizeLong(), System.currentTimeMillis() - startb, startb, timetoget, 4L});
                        } else if (block.getSizeLong() > 20L) {
                            existingBlock.put(block.getName(), new Long[]{block.getSizeLong(), System.currentTimeMillis() - startb, startb, timetoget, 1L});
                            // The "nsgprocessor" run argument set to "orig" selects the in-memory
                            // reader; any other value, or none, selects the file-based one. The
                            // file is kept only when "nsgdelete" is exactly "false".
                            if (ros.runningargs.containsKey("nsgprocessor")) {
                                if (ros.runningargs.get("nsgprocessor").equals("orig")) {
                                    getBlockOrig(cAzureAccount, bbc, block, offset, prefix);
                                } else {
                                    getBlock(cAzureAccount, bbc, block, offset, prefix, ros.runningargs.containsKey("nsgdelete") && ros.runningargs.get("nsgdelete").equals("false"));
                                }
                            } else {
                                getBlock(cAzureAccount, bbc, block, offset, prefix, ros.runningargs.containsKey("nsgdelete") && ros.runningargs.get("nsgdelete").equals("false"));
                            }
                            size += block.getSizeLong();
                            // startb is reset after each download, so the elapsed time stored for
                            // the next block counts from the end of this one.
                            startb = System.currentTimeMillis();
                            // Assumes the histogram name has at least three underscore-separated
                            // parts; the key built from them records when a block for this MAC was
                            // last downloaded.
                            String[] histogramParts = histogramname.split("_");
                            macLastDownloaded.put(histogramParts[0] + "/RESOURCEGROUPS/" + histogramParts[1] + "/" + histogramParts[2] + "_" + macAddress, startb);
                        } else {
                            // 20 < x < 21
                            existingBlock.put(block.getName(), new Long[]{block.getSizeLong(), System.currentTimeMillis() - startb, startb, timetoget, 5L});
                        }
                    } catch (Exception e) {
                        log.warn(e, e.fillInStackTrace());
                        existingBlock.put(block.getName(), new Long[]{block.getSizeLong(), System.currentTimeMillis() - startb, startb, timetoget, 3L});
                    }
                }
            } else {
                // just mark the block as seen
                existingBlock.put(block.getName(), new Long[]{block.getSizeLong(), System.currentTimeMillis() - startb, startb, timetoget, 0L});
            }
            offset += block.getSizeLong();
        }
        return size;
    }


    /**
     * Downloads one block's byte range into resources/prepos/<histogram name>_nsg.json, with one
     * retry and a 30-second timeout, then reads the whole file and passes its text to
     * CFlowExtractor.processBlock.
     */
    public static void getBlock(CAzureAccount cAzureAccount, BlockBlobClient blocClient, Block block, long offset, final String prefix, boolean dontdelete) {
        String histogramname = CROSUtils.getNSGHistogramName(prefix);
        String outputStreamPath = "resources" + File.separator + "prepos" + File.separator + histogramname + "_nsg.json";
        try {
            BlobRange range = new BlobRange(offset, block.getSizeLong());
            Response<BlobProperties> status = blocClient.downloadToFileWithResponse(new BlobDownloadToFileOptions(outputStreamPath)
                            .setRange(range).setDownloadRetryOptions(new DownloadRetryOptions().setMaxRetryRequests(1))
                            .setOpenOptions(openOptions),
                    Duration.ofSeconds(30), new Context("1", "2")
            );
            log.debug("getNSGLog Blob Status:" + status + " " + status.getStatusCode() + " status.getValue():" + status.getValue() +
                    " block.getSizeLong():" + block.getSizeLong() +
                    " getBlobSize:" + status.getValue().getBlobSize() + " getCreationTime:" + status.getValue().getCreationTime() + " prefix:" + prefix);
        } catch (Exception e) {
            // Handle any exceptions that occurred
            log.warn("Error occurred while downloading the blob: " + e.getMessage());
        }

        // This read runs even when the download threw; if the file is absent its exception is
        // logged, and if an older file with the same name was kept it would be read instead.
        try {
            String blobContent = new String(Files.readString(Path.of(outputStreamPath)));
            long lines = CFlowExtractor.processBlock(cAzureAccount, blobContent, prefix);
            log.debug("getNSGLog BlobContent processed lines:" + lines);
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }

        // The file is deleted unless dontdelete is set; a failed delete is only logged.
        if (!dontdelete) {
            try {
                File myfile = new File(outputStreamPath);
                if (!myfile.delete()) {
                    log.warn("Failed to delete the file:" + outputStreamPath);
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }

    }

    /**
     * Reads exactly one block's byte range, starting at offset.
     * It buffers the read in memory and passes that block to
     * processBlock.
     */
    public static void getBlockOrig(CAzureAccount cAzureAccount, BlockBlobClient blocClient, Block block, long offset, final String prefix) {
        BlobRange range = new BlobRange(offset, block.getSizeLong());
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // Uses default retry options and a 30-second timeout; the status code is read but not
            // checked, and a failure is logged without reaching processBlock.
            blocClient.downloadWithResponse(outputStream, range, new DownloadRetryOptions(),
                    null, false, Duration.ofSeconds(30), new Context("1", "2")).getStatusCode();

            // The bytes are decoded with the platform default charset.
            String blobContent = outputStream.toString();

            CFlowExtractor.processBlock(cAzureAccount, blobContent, prefix);
        } catch (Exception e) {
            // Handle any exceptions that occurred
            log.warn("Error occurred while downloading the blob: " + e.getMessage());
        } finally {
            try {
                // Close the output stream
                outputStream.close();
            } catch (IOException e) {
                log.warn("Error occurred while closing the output stream: " + e.getMessage());
            }
        }

    }

    /**
     * Removes seenBefore entries whose last visit is more than 7,200,000 ms (two hours) old; the
     * iterator's remove is used so entries can be dropped during iteration.
     */
    private void cleanOldSeen() {
        try {
            // 2 hours ago
            long allowed = System.currentTimeMillis() - (1000L * 60L * 60L * 2L);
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
}
