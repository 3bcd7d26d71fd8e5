/*
 * Lists, with a storage connection string, every blob container in an account and then the blob
 * names inside the container that holds network security group flow events, printing each name to
 * standard output. Each list method builds its own BlobServiceClient from the string, so the two
 * can be called alone or in any order.
 */
package ros.cloud.azure;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobContainerItem;
import com.azure.storage.blob.models.BlobItem;

public class CStorageManager
	{
	public static void main(String[] args)
		{
		
		String connectionString = "";
		listStorageContainers(connectionString);
		listStorageContainerContents(connectionString, "insights-logs-networksecuritygroupflowevent");
		}

	String tenantID			= "<tenant-id>";
	String subscriptionID	= "<subscription-id>";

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

	/**
	 * The loop pages through the container lazily, so every blob name is printed, not just the
	 * first page of results.
	 */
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
