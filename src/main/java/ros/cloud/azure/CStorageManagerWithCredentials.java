/*
 * Walks an Azure subscription with a service principal: main authenticates through the resource
 * manager and prints every resource group, then every storage account. For one chosen account it
 * lists containers, and for the flow-event container it opens a blob service client on that
 * account and visits recently modified blobs. The client ID, secret and tenant are shared static
 * fields read by both main and listBlobs, so they must be set before either runs. The
 * connection-string methods at the end work alone and need none of them.
 */
package ros.cloud.azure;

import com.azure.core.credential.TokenCredential;
import com.azure.core.http.rest.PagedIterable;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.core.util.Context;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.resourcemanager.AzureResourceManager;
import com.azure.resourcemanager.resources.models.ResourceGroup;
import com.azure.resourcemanager.storage.fluent.models.ListContainerItemInner;
import com.azure.resourcemanager.storage.models.BlobContainers;
import com.azure.resourcemanager.storage.models.StorageAccount;
import com.azure.resourcemanager.storage.models.StorageAccounts;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobContainerItem;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobListDetails;
import com.azure.storage.blob.models.BlobRange;
import com.azure.storage.blob.models.Block;
import com.azure.storage.blob.models.BlockListType;
import com.azure.storage.blob.models.DownloadRetryOptions;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.specialized.BlockBlobClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.OffsetDateTime;

public class CStorageManagerWithCredentials
	{
	/**
	 * Shared by main and listBlobs; each builds its own credential from these values, so all four
	 * must describe the same service principal.
	 */
	static String tenantID		= "";
	static String subscriptionID	= "";
	static String clientId			= "";
	static String clientSecret		= "" ;

	public static void main(String[] args)
		{
		// Start time in epoch milliseconds; the last line of main prints the elapsed milliseconds
		// for the whole walk.
		long start = System.currentTimeMillis();
		System.out.println("Start:" + start);
		TokenCredential credential = new ClientSecretCredentialBuilder()
				.clientId(clientId)
				.clientSecret(clientSecret)
				.tenantId(tenantID)
				.build();
		AzureProfile azureProfile = new AzureProfile(AzureEnvironment.AZURE);
		AzureResourceManager azureResourceManager = AzureResourceManager
				.authenticate(credential, azureProfile)
				.withSubscription(subscriptionID);
		// Resource groups are printed first, then storage accounts, and the storage account
		// listing is what drives the container and blob listing.
		listResourceGroups(azureResourceManager);
		listStorageAccounts(azureResourceManager);
		System.out.println("End took:" + (System.currentTimeMillis() - start));
		}

	public static void listBlobs(AzureResourceManager azureResourceManager,String accountName,String containerName)
		{
		System.out.println("\t\t\tlistBlobs containerName:" + containerName + " accountName:" + accountName);

		// Blob data access goes through its own BlobServiceClient, so a fresh client-secret
		// credential is built here from the shared static fields; the account name only forms the
		// endpoint host.
		ClientSecretCredential credential = new ClientSecretCredentialBuilder()
				.clientId(clientId)
				.clientSecret(clientSecret)
				.tenantId(tenantID)
				.build();
		BlobServiceClient blobServiceClient = new BlobServiceClientBuilder()
				.credential(credential)
				.endpoint("https://" + accountName + ".blob.core.windows.net")
				.buildClient();

		BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(containerName);
		String prefix = "resourceId=/SUBSCRIPTIONS/SUBSCRIPTION-ID/RESOURCEGROUPS/RESOURCEGROUPEXAMPLE1/PROVIDERS/MICROSOFT.NETWORK/NETWORKSECURITYGROUPS/EXAMPLEVM1NSG/";

		prefix = "resourceId=/SUBSCRIPTIONS/SUBSCRIPTION-ID/RESOURCEGROUPS/RESOURCEGROUPEXAMPLE1/PROVIDERS/MICROSOFT.NETWORK/NETWORKSECURITYGROUPS/EXAMPLEVM2-NSG/y=2023/m=05/d=26/h=08";
		// Only this last assignment reaches ListBlobsOptions; the two earlier values are
		// overwritten before use.
		prefix = "";
		
		String delimiter = "/";
		BlobListDetails details = new BlobListDetails().setRetrieveMetadata(true);
		// Pages hold at most 10 items, but the stream below walks every page, so the page size
		// bounds each request rather than the total.
		ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix).setMaxResultsPerPage(10).setDetails(details);
		// Keeps blobs whose last-modified time lies within the past 660 minutes (11 hours) of the
		// moment each one is checked, then lists the committed blocks of each one kept.
		containerClient.listBlobs(options, null)
				.stream()
				.filter(blob->blob.getProperties().getLastModified().isAfter(OffsetDateTime.now().minusMinutes(660)))
				.forEach(blob-> listBlocks(containerClient.getBlobClient(blob.getName())));
		}

	/**
	 * Asks the block blob view of the blob for its committed block list, that is the blocks
	 * already part of the blob's content.
	 */
	private static void listBlocks(BlobClient blobClient) {
		System.out.println("listBlocks for blob:"+blobClient.getBlobName());
		blobClient.getBlockBlobClient().listBlocks(BlockListType.COMMITTED);
		}

	/**
	 * Downloads the blob from the byte offset to its end into memory with a 30-second timeout,
	 * then prints the HTTP status and the content decoded with the platform default charset; block
	 * only feeds the log line. Download errors are caught and printed, and the buffer is closed in
	 * finally.
	 */
	public static void getBlock(BlockBlobClient blocClient, Block block, long offset) {
        System.out.printf("getBlock "+block.getName() +" "+block.toString());
		BlobRange range = new BlobRange(offset);

		   ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            // Download the blob and get the response status
            int status = blocClient.downloadWithResponse(outputStream,range,new DownloadRetryOptions(),null, false, Duration.ofSeconds(30),new Context("1","2")).getStatusCode();
            System.out.println("Blob Status:" + status);

            // Get the blob content
            String blobContent = outputStream.toString();
            System.out.println("Blob Content:");
            System.out.println(blobContent);
		} catch (Exception e) {
            System.out.println("Error occurred while downloading the blob: " + e.getMessage());
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                System.out.println("Error occurred while closing the output stream: " + e.getMessage());
            }
        }
		}
	

	/**
	 * Prints each resource group as its object form, id, key and name; the PagedIterable fetches
	 * further pages as the loop advances.
	 */
	public static void listResourceGroups(AzureResourceManager azureResourceManager)
		{

		System.out.println("listResourceGroups:");
		PagedIterable<ResourceGroup> resourceGroups = azureResourceManager.resourceGroups().list();
		System.out.println("resourceGroups:");

		for (ResourceGroup rg : resourceGroups)
			{
			System.out.println(rg);
			System.out.println(rg.id());
			System.out.println(rg.key());
			System.out.println(rg.name());
			}
		}

	/**
	 * Prints name, resource group and region for every storage account, but descends into
	 * containers only for the account whose name equals the literal below.
	 */
	public static void listStorageAccounts(AzureResourceManager azureResourceManager)
		{

		System.out.println("listStorageAccounts:");
		StorageAccounts storageAccounts = azureResourceManager.storageAccounts();
		PagedIterable<StorageAccount> accountList = storageAccounts.list();

		for (StorageAccount storageAccount : accountList)
			{
			System.out.println("Storage Account Name: " + storageAccount.name());
			System.out.println("Resource Group: " + storageAccount.resourceGroupName());
			System.out.println("Location: " + storageAccount.regionName());
			System.out.println("------------------------------");
			if (storageAccount.name().equals("examplestoragelogs1"))
				listContainers(azureResourceManager, storageAccount.resourceGroupName(), storageAccount.name());
			}
		}

	/**
	 * The management API needs the resource group as well as the account name to list containers;
	 * only the flow-event container goes on to listBlobs.
	 */
	public static void listContainers(AzureResourceManager azureResourceManager,String resourceGroupName,String accountName)
		{
		System.out.println("\tlistContainers:" + resourceGroupName + " " + accountName);
		BlobContainers containers = azureResourceManager.storageBlobContainers();
		PagedIterable<ListContainerItemInner> containerList = containers.list(resourceGroupName, accountName);
		for (ListContainerItemInner item : containerList)
			{
			if (item.name().equals("insights-logs-networksecuritygroupflowevent"))
				{
				System.out.println("\t\tListContainerItemInner Name: " + item.name());
				System.out.println("\t\tListContainerItemInner id: " + item.id());
				System.out.println("\t\tListContainerItemInner metadata: " + item.metadata());
				listBlobs(azureResourceManager, accountName, item.name());
				}
			}
		}

	/**
	 * Works like the connection-string listing in CStorageManager: authorization comes wholly from
	 * the connection string, not from the static credential fields.
	 */
	public static void listStorageContainers(String connectionString)
		{
		BlobServiceClient blobServiceClient = new BlobServiceClientBuilder()
				.connectionString(connectionString)
				.buildClient();

		for (BlobContainerItem containerItem : blobServiceClient.listBlobContainers())
			{
			System.out.println(containerItem.getName());
			}
		}

	public static void listStorageContainerContents(String connectionString, String containerName)
		{
		BlobServiceClient blobServiceClient = new BlobServiceClientBuilder()
				.connectionString(connectionString)
				.buildClient();

		BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(containerName);

		for (BlobItem blobItem : containerClient.listBlobs())
			{
			System.out.println(blobItem.getName());
			}
		}

	}
