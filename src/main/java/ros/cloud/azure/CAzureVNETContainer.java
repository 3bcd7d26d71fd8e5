/*
 * Discovers the flow-log folder tree in an Azure blob container and downloads newly committed
 * blocks of the flow-log blobs in it. process() walks the folders
 * "flowLogResourceID=/<SUB>_NETWORKWATCHERRG/<vnet>/" in three passes: getSubscriptions, then
 * getResourceGroups, then getVNET. Each pass adds missing entries to the shared subscriptions set
 * and the blobsettings JSON, and process() writes that JSON back to the database when anything was
 * added. getFlowLogs then walks the stored resource groups and vnets, lists the blobs for one
 * date, and passes each blob through getVNETLogBlocks. That method uses the per-blob block history
 * in resourceGroupBlocks and the seenBefore timestamps to fetch only blocks that were not seen
 * before.
 */
package ros.cloud.azure;

import com.azure.core.http.rest.PagedIterable;
import com.azure.core.util.Context;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobRange;
import com.azure.storage.blob.models.Block;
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

public class CAzureVNETContainer extends CAzureContainer {
	private final static Logger log = Logger.getLogger("CAzureVNETContainer");
	ROS ros_2;

	/**
	 * The storage account ID is split on "/" and read by position, following the Azure resource ID
	 * layout. For "/subscriptions/S/resourceGroups/R/providers/P/storageAccounts/N", d[0] is the
	 * empty string before the leading slash, d[2] is S and d[8] is N. An ID with fewer than nine
	 * segments throws ArrayIndexOutOfBoundsException.
	 */
	public CAzureVNETContainer(ROS ros_, String cAzureAccountID, String cAzureStorageAccountID, String cAzureStorageAccountRegion, String id_, String name_, boolean doCollection_, boolean doIgnoreUnknown_, JSONObject blobsettings_) {
		super();
		ros_2 = ros_;
		blobsettings = blobsettings_;
		key = id_.hashCode();

		this.cAzureStorageAccountRegion = cAzureStorageAccountRegion;
		this.cAzureAccountID = cAzureAccountID;
		this.cAzureStorageAccountID = cAzureStorageAccountID;

		id = id_;
		name = name_;
		doCollection = doCollection_;
		doIgnoreUnknown = doIgnoreUnknown_;

		resourceGroups = blobsettings.getJSONObject("resourceGroups");
		final String[] d = cAzureStorageAccountID.split("/");// IDs start with "/"
		log.warn("CAzureContainer StorageAccountID " + d.length + " " + CROSUtils.arrayToString(d));
		storageAccountName = d[8];
		subscriptionid = d[2];
	}

	/**
	 * Lists the child folders directly below prefix, which are the vnet folders of one resource
	 * group, and adds any vnet not yet present to that group's "vnets" object. A new vnet gets
	 * collect=true and ignore=false, and existing entries are left as they are. Returns true only
	 * if at least one vnet was added.
	 */
	private boolean getVNET(final BlobContainerClient containerClient, final String prefix, final JSONObject resourceGroupObject) {
		log.debug("getVNET:" + prefix);
		var dosave = false;
		final ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix);
		final PagedIterable<BlobItem> items = containerClient.listBlobsByHierarchy("/", options, null);

		final JSONObject vnets = resourceGroupObject.getJSONObject("vnets");

		for (final BlobItem blob : items) {
			log.debug("Name: " + blob.getName() + ", Directory? " + blob.isPrefix() + ", Deleted? " + blob.isDeleted() + ", Snapshot ID: " + blob.getSnapshot());
			if (blob.isPrefix()) {
				// For "flowLogResourceID=/S_NETWORKWATCHERRG/V/", split drops the trailing empty
				// string, which gives three parts with the vnet name in d[2].
				final String[] d = blob.getName().split("/");
				// abc/def/ghi/
				log.debug("blob length " + d.length + " " + CROSUtils.arrayToString(d));
				// 1st = flowLogResourceID=
				// 2nd = subscriptionid_NETWORKWATCHERRG
				// 3rd = name of vnet

				if (d.length == 3) {
					if (!vnets.has(d[2])) {
						vnets.put(d[2], new JSONObject().put("collect", true).put("ignore", false));
						log.debug("adding vnet " + d[2]);
						dosave = true;
					}
				} else log.debug("incorrect name length " + d.length + " " + CROSUtils.arrayToString(d));
			}
		}
		log.debug(resourceGroupObject + " dosave:" + dosave);
		return dosave;
	}

	/**
	 * Adds the resource-group key "<SUBSCRIPTION>_NETWORKWATCHERRG", in upper case, to
	 * resourceGroups the first time any vnet folder of length 3 is found below it. The new entry
	 * has collect=true, ignore=true and an empty "vnets" object. Returns true if the key was
	 * added.
	 */
	public boolean getResourceGroups(final BlobContainerClient containerClient, final String subscriptionid) {
		log.debug("getResourceGroups subscriptionid: " + subscriptionid);
		var dosave = false;
		final String prefix = "flowLogResourceID=/" + subscriptionid.toUpperCase() + "_NETWORKWATCHERRG/";
		final ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix);
		final PagedIterable<BlobItem> items = containerClient.listBlobsByHierarchy("/", options, null);
		for (final BlobItem blob : items) {
			log.debug("Name: " + blob.getName() + ", Directory? " + blob.isPrefix() + ", Deleted? " + blob.isDeleted() + ", Snapshot ID: " + blob.getSnapshot());
			if (blob.isPrefix()) {
				final String[] d = blob.getName().split("/");
				// abc/def/ghi/
				// 1st = flowLogResourceID=
				// 2nd = subscriptionid_NETWORKWATCHERRG
				if (d.length == 3) {
					if (!resourceGroups.has(subscriptionid.toUpperCase() + "_NETWORKWATCHERRG")) {
						resourceGroups.put(subscriptionid.toUpperCase() + "_NETWORKWATCHERRG", new JSONObject().put("collect", true).put("ignore", true).put("vnets", new JSONObject()));
						log.warn("adding resourceGroups " + subscriptionid.toUpperCase() + "_NETWORKWATCHERRG");
						dosave = true;
					}
				} else log.warn("incorrect name length " + d.length + " " + CROSUtils.arrayToString(d));
			}
		}
		return dosave;
	}

	/**
	 * Reads the subscription ID from each folder directly below "flowLogResourceID=/" and adds it
	 * to the shared subscriptions set if it is new. For
	 * "flowLogResourceID=/ABC_NETWORKWATCHERRG/", the split gives two parts, and the text before
	 * the first "_" gives "ABC".
	 */
	public boolean getSubscriptions(final BlobContainerClient containerClient) {
		var dosave = false;
		final String prefix = "flowLogResourceID=/";
		final ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix);
		final PagedIterable<BlobItem> items = containerClient.listBlobsByHierarchy("/", options, null);
		for (final BlobItem blob : items) {
			log.debug("getSubscriptions Name: " + blob.getName() + ", Directory? " + blob.isPrefix() + ", Deleted? " + blob.isDeleted() + ", Snapshot ID: " + blob.getSnapshot());
			if (blob.isPrefix()) {
				final String[] d = blob.getName().split("/");
				// abc/def/
				// 1st = flowLogResourceID=
				// 2nd = subscriptionid_NETWORKWATCHERRG
				if (d.length == 2) {
					final String subs = d[1].split("_")[0];
					if (!subscriptions.contains(subs)) {
						subscriptions.add(subs);
						log.warn("getSubscriptions" + " adding subscriptions " + subs);
						dosave = true;
					}
				} else log.warn("getSubscriptions incorrect name length " + d.length + " " + CROSUtils.arrayToString(d));
			}
		}
		for (final String s : subscriptions)
			log.debug("Subscriptions:" + s);
		return dosave;
	}

	/**
	 * The three discovery passes must run in this order, because each pass reads what the one
	 * before it filled in. If any step throws, the message is stored in errorMessage, and the
	 * method returns whatever dosave was at that point without saving.
	 */
	public boolean process(final CAzureAccount cAzureAccount, final String storageAccountName) {
		log.debug("\t\t\tlistBlobs containerName:" + name + " storageAccountName:" + storageAccountName);
		var dosave = false;
		try {
			final var credential = new ClientSecretCredentialBuilder().clientId(cAzureAccount.settings.getString("clientid")).clientSecret(cAzureAccount.settings.getString("clientsecret")).tenantId(cAzureAccount.settings.getString("tenantid")).build();
			final var blobServiceClient = CROSUtils.azureBlobClient(storageAccountName, credential);
			final var containerClient = blobServiceClient.getBlobContainerClient(name);

			getSubscriptions(containerClient);

			for (final String sub : subscriptions) {
				if (getResourceGroups(containerClient, sub)) dosave = true;
			}
			log.debug(resourceGroups);

			// getVNET is called first and its result is combined afterwards, so the || cannot skip
			// the call once dosave is already true.
			for (final String s : resourceGroups.keySet()) {
				final var d = getVNET(containerClient, "flowLogResourceID=/" + s + "/", resourceGroups.getJSONObject(s));
				dosave = dosave || d;
			}

			// The JSON is written back only when discovery added a subscription-level resource
			// group or a vnet.
			if (dosave) {
				log.debug("Saving blobsettings:" + this);
				cAzureAccount.ros_2.databaseManager.executePrepared("update azurecontainers set blobsettings=? where account=? and storageaccountid=? and key=?", new Object[] { blobsettings.toString(), cAzureAccountID, cAzureStorageAccountID.hashCode(), key });
			}
		} catch (final Exception e) {
			log.warn(e.getMessage());
			errorMessage = e.getMessage();
		}
		return dosave;
	}

	public long getLastPeriodGot() {
		return lastPeriodGot;
	}

	/**
	 * Starts six minutes before the object is created (6 * 60000 ms).
	 */
	public long lastPeriodGot = System.currentTimeMillis() - 6 * 60000;

	@Override
	public long getFlowLogs(final CAzureAccount cAzureAccount, final String storageAccountName, final String azuredate, final long timetoget) {
		log.debug("getVNETFlowLogs " + doCollection + " " + doIgnoreUnknown + " " + name + " " + storageAccountName + " " + azuredate);
		final var credential = new ClientSecretCredentialBuilder().clientId(cAzureAccount.settings.getString("clientid")).clientSecret(cAzureAccount.settings.getString("clientsecret")).tenantId(cAzureAccount.settings.getString("tenantid")).build();
		final var blobServiceClient = CROSUtils.azureBlobClient(storageAccountName, credential);
		final var containerClient = blobServiceClient.getBlobContainerClient(name);

		long size = 0;
		if (doCollection) {
			final var rgset = resourceGroups.keySet();
			log.debug("RGKey set size " + rgset.size());

			for (final String s : resourceGroups.keySet()) {
				if (s.contains("/RESOURCEGROUPS/")) continue;
				final JSONObject rg = resourceGroups.getJSONObject(s);
				final JSONObject vnets = rg.getJSONObject("vnets");

				ConcurrentHashMap<String, ConcurrentHashMap> rgc = resourceGroupBlocks.get(s);
				if (rgc == null) {
					rgc = new ConcurrentHashMap<String, ConcurrentHashMap>();
					resourceGroupBlocks.put(s, rgc);
				}

				for (final String vnet : vnets.keySet()) {
					// do blocks exist, then make
					ConcurrentHashMap<String, Map<String, Long[]>> vnetc = rgc.get(vnet);
					if (vnetc == null) {
						vnetc = new ConcurrentHashMap<String, Map<String, Long[]>>();
						rgc.put(vnet, vnetc);
					}

					// The prefix limits the listing to one vnet and one date folder, for example
					// "flowLogResourceID=/S_NETWORKWATCHERRG/V/<azuredate>/".
					size += getVNETLog(cAzureAccount, containerClient, "flowLogResourceID=/" + s + "/" + vnet + "/" + azuredate + "/", s.toUpperCase(), vnet.toUpperCase(), rgc, vnetc, timetoget);
				}
			}
		}
		log.debug("getVNETFlowLogs size:" + size);

		// This walk only logs the nesting of the cache: resource group, then vnet, then MAC
		// address, then block name, then the record array. It does not change size.
		for (final String s : resourceGroupBlocks.keySet()) {
			log.debug("getVNETFlowLogs resourceGroupBlocks keyset:" + s);
			final ConcurrentHashMap<String, ConcurrentHashMap> rgc = resourceGroupBlocks.get(s);
			if (rgc != null) {
				for (final String vnet : rgc.keySet()) {
					log.debug("getVNETFlowLogs vnet:" + vnet);
					final ConcurrentHashMap<String, Map<String, Long[]>> vnetc = rgc.get(vnet);
					if (vnetc != null) {
						for (final String vnet2 : vnetc.keySet()) {
							log.debug("getVNETFlowLogs vnet2:" + vnet2);
							final Map<String, Long[]> vnet2c = vnetc.get(vnet2);
							if (vnet2c != null) {
								for (final String vnet3 : vnet2c.keySet()) {
									log.debug("getVNETFlowLogs vnet3:" + vnet3);
									final Long[] vnet3c = vnet2c.get(vnet3);
									if (vnet3c != null) log.debug("getVNETFlowLogs vnet3c:" + vnet3c.length);
								}
							}
						}
					}
				}
			}
		}
		return size;
	}

	// vnetc maps a mac address to the blocks already seen for its blob
	private long getVNETLog(final CAzureAccount cAzureAccount, final BlobContainerClient containerClient, final String prefix, final String rg, final String vnet, final ConcurrentHashMap<String, ConcurrentHashMap> rgc, final ConcurrentHashMap<String, Map<String, Long[]>> vnetc, final long timetoget) {
		log.debug("getVNETLog prefix:" + prefix);

		long size = 0;
		try {
			final ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix);
			final PagedIterable<BlobItem> items = containerClient.listBlobs(options, null);
			for (final BlobItem blob : items)
				if (!blob.isPrefix()) {

					log.debug("getVNETLog Name: " + blob.getName() + ", Directory? " + blob.isPrefix() + ", Deleted? " + blob.isDeleted() + ", Snapshot ID: " + blob.getSnapshot() + " " + prefix);
					final String[] d = blob.getName().split(delimiter);
					log.debug("getVNETLog Name " + d.length + " " + CROSUtils.arrayToString(d));

					if (d.length == 10 && d[8].startsWith("macAddress=")) {

						final String[] m = d[8].split("=");
						Map<String, Long[]> vnetf = vnetc.get(m[1]);
						if (vnetf == null) {
							vnetf = CROSUtils.<String, Long[]>getLimitedLinkedList(10000);
							vnetc.put(m[1], vnetf);
						}

						final long mac = CROSUtils.macSmallToLong(m[1]);

						log.warn("getVNETLog mac:" + m[1] + " " + mac + " " + CROSUtils.longToMac(mac) + " known:" + cAzureAccount.macToNetworkInfo.containsKey(mac) + " doIgnoreUnknown:" + doIgnoreUnknown);

						// test if unknown or not, ignore or not
						if (!doIgnoreUnknown || cAzureAccount.macToNetworkInfo.containsKey(mac)) try {
							size += getVNETLogBlocks(cAzureAccount, containerClient, blob.getName(), vnetf, timetoget, m[1]);
						} catch (final Exception e) {
							log.warn(e, e.fillInStackTrace());
						}
					}
				}
		} catch (final Exception e) {

			log.warn(e, e.fillInStackTrace());
		}
		// Runs after every listing, so seenBefore entries older than two hours are dropped here.
		cleanOldSeen();
		log.debug("getVNETLog size:" + size);

		return size;
	}

	/**
	 * Each committed block's name is recorded in existingBlock as the array [size, ms since the
	 * last download or method start, that start time, timetoget, status]. The status codes are 0
	 * for first-pass fill-in, 1 for downloaded, 2 for larger than 100,000,000 bytes, 3 for an
	 * error and 4 for 20 bytes or less. A block that is already recorded is never fetched again.
	 */
	private long getVNETLogBlocks(final CAzureAccount cAzureAccount, final BlobContainerClient containerClient, final String prefix, final Map<String, Long[]> existingBlock, final long timetoget, final String macAddress) {
		final var histogramname = CROSUtils.getVNETHistogramName(prefix);
		// If this blob's histogram name has no seenBefore entry (first sight, or dropped after two
		// hours), every block already in the blob is recorded with status 0 and nothing is
		// downloaded. Later calls fetch only the blocks appended after that. For blocks of 100, 50
		// and 200 bytes, the first call records all three. A fourth block of 300 bytes that
		// appears later is downloaded from offset 350.
		final var isEmpty = !seenBefore.containsKey(histogramname); // are we in fill in or live mode now
		seenBefore.put(histogramname, System.currentTimeMillis());

		long size = 0;
		long startb = System.currentTimeMillis();

		final var bbc = containerClient.getBlobClient(prefix).getBlockBlobClient();
		final var blockList = bbc.listBlocks(BlockListType.COMMITTED);

		log.debug("getVNETLog:" + blockList.toString() + " isEmpty:" + isEmpty + " " + blockList.getCommittedBlocks().size() + " " + prefix + " " + cAzureAccountID);

		// offset adds up the sizes of all committed blocks in list order, including skipped and
		// known ones, so it always marks the byte where the current block starts in the blob.
		long offset = 0;
		for (final var block : blockList.getCommittedBlocks()) {
			if (!isEmpty) {
				if (!existingBlock.containsKey(block.getName())) try {
					if (block.getSizeLong() > 100000000) {// skip if too large
						existingBlock.put(block.getName(), new Long[] { block.getSizeLong(), System.currentTimeMillis() - startb, startb, timetoget, (long) 2 });
						log.warn("Skipping large block " + block.getSizeLong() + " " + prefix + " " + cAzureAccountID);
					} else if (block.getSizeLong() < 21) {// tiny blocks are recorded but not downloaded
						existingBlock.put(block.getName(), new Long[] { block.getSizeLong(), System.currentTimeMillis() - startb, startb, timetoget, (long) 4 });
					} else if (block.getSizeLong() > 20) {
						existingBlock.put(block.getName(), new Long[] { block.getSizeLong(), System.currentTimeMillis() - startb, startb, timetoget, (long) 1 });

						// With runningarg nsgprocessor=orig, the block is read into memory.
						// Otherwise it goes through a file on disk, and the file is kept only when
						// nsgdelete is exactly "false".
						if (ros_2.runningargs.containsKey("nsgprocessor")) {
							if (ros_2.runningargs.get("nsgprocessor").equals("orig")) getBlockOrig(cAzureAccount, bbc, block, offset, prefix);
							else getBlock(cAzureAccount, bbc, block, offset, prefix, ros_2.runningargs.containsKey("nsgdelete") && ros_2.runningargs.get("nsgdelete").equals("false"));
						} else
							getBlock(cAzureAccount, bbc, block, offset, prefix, ros_2.runningargs.containsKey("nsgdelete") && ros_2.runningargs.get("nsgdelete").equals("false"));

						size += block.getSizeLong();
						// Resetting startb makes the next record's elapsed value measure from this
						// download, and the same time is stored as the MAC's last download.
						startb = System.currentTimeMillis();
						macLastDownloaded.put(histogramname + "_" + macAddress, startb);
					} else existingBlock.put(block.getName(), new Long[] { block.getSizeLong(), System.currentTimeMillis() - startb, startb, timetoget, (long) 5 });
				} catch (final Exception e) {
					log.warn(e, e.fillInStackTrace());
					existingBlock.put(block.getName(), new Long[] { block.getSizeLong(), System.currentTimeMillis() - startb, startb, timetoget, (long) 3 });
				}
			} else {
				existingBlock.put(block.getName(), new Long[] { block.getSizeLong(), System.currentTimeMillis() - startb, startb, timetoget, (long) 0 });
			}
			offset = offset + block.getSizeLong();
		}

		return size;
	}

	/**
	 * Downloads exactly one block's byte range into "resources/prepos/<histogramname>_vnet.json".
	 * The download allows one retry and a 30-second timeout and uses the superclass openOptions.
	 * It then reads the whole file as text and passes it to CVNETFlowExtractor.processBlock.
	 * Because every block of the same blob goes to the same path, each download replaces the file
	 * used by the one before it. Download and processing errors are logged rather than thrown.
	 */
	public static void getBlock(final CAzureAccount cAzureAccount, final BlockBlobClient blocClient, final Block block, final long offset, final String prefix, final boolean dontdelete) {
		final String histogramname = CROSUtils.getVNETHistogramName(prefix);
		final String outputStreamPath = "resources" + File.separator + "prepos" + File.separator + histogramname + "_" + "vnet.json";
		try {
			final BlobRange range = new BlobRange(offset, block.getSizeLong());
			blocClient.downloadToFileWithResponse(new BlobDownloadToFileOptions(outputStreamPath).setRange(range).setDownloadRetryOptions(new DownloadRetryOptions().setMaxRetryRequests(1)).setOpenOptions(openOptions), Duration.ofSeconds(30), new Context("1", "2"));
		} catch (final Exception e) {
			log.warn("Error occurred while downloading the blob: " + e.getMessage());
		} finally {
			log.debug("getVNETLog Blob" + block.getSizeLong());
		}
		try {
			CVNETFlowExtractor.processBlock(cAzureAccount, Files.readString(Path.of(outputStreamPath)), prefix);
		} catch (final Exception e) {
			log.warn(e, e.fillInStackTrace());
		}

		if (!dontdelete) try {// delete it
			File myfile = new File(outputStreamPath);
			if (!myfile.delete()) log.warn("Failed to delete the file:" + outputStreamPath);
		} catch (final Exception e) {
			log.warn(e, e.fillInStackTrace());
		}
	}

	/**
	 * Same flow as getBlock, but the block range is buffered in memory. Its content becomes a
	 * String using the platform default charset, and no file is written. Download or processing
	 * errors are logged and not thrown.
	 */
	public static void getBlockOrig(final CAzureAccount cAzureAccount, final BlockBlobClient blocClient, final Block block, final long offset, final String prefix) {
		// The range covers exactly this block, from offset for the block's size.
		final BlobRange range = new BlobRange(offset, block.getSizeLong());
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			try {
				blocClient.downloadWithResponse(outputStream, // OutputStream
						range, // BlobRange
						new DownloadRetryOptions(), // DownloadRetryOptions
						null, // no request conditions
						false, // getRangeContentMd5
						Duration.ofSeconds(30), // timeout
						new Context("1", "2")).getStatusCode();
				final String blobContent = outputStream.toString();

				CVNETFlowExtractor.processBlock(cAzureAccount, blobContent, prefix);
			} catch (final Exception e) {
				log.warn("Error occurred while downloading the blob: " + e.getMessage());
			}
		} catch (final IOException e) {
			log.warn("Error occurred while closing the output stream: " + e.getMessage());
		}
	}

	/**
	 * Removes seenBefore entries whose last-seen time is more than 7,200,000 ms (two hours) old. A
	 * removed blob is treated as new again on its next visit, so its existing blocks are recorded
	 * with status 0 instead of being downloaded.
	 */
	private void cleanOldSeen() {
		try {
			final long allowed = System.currentTimeMillis() - 2 * 60 * 60 * 1000;
			// An explicit iterator is used so that entries can be removed while the map is being
			// walked.
			final Iterator<Map.Entry<String, Long>> iter = seenBefore.entrySet().iterator();
			while (iter.hasNext()) {
				final Map.Entry<String, Long> entry = iter.next();
				if (entry.getValue() < allowed) iter.remove();
			}
		} catch (final Exception e) {
			log.warn(e, e.fillInStackTrace());
		}
	}

}
