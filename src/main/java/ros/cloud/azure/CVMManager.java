/*
 * Authenticates to one subscription with a client-secret credential and prints an inventory of its
 * virtual machines: for each machine its identifiers, OS type, primary interface and tags, then
 * for every attached network interface its MAC address and each IP configuration with private IP,
 * public IP resource ID, subnet and network. Everything happens in main, and each interface is
 * fetched by ID through the resource manager, so the number of calls grows with the number of
 * interfaces.
 */
package ros.cloud.azure;

import com.azure.core.credential.TokenCredential;
import com.azure.core.http.rest.PagedIterable;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.resourcemanager.AzureResourceManager;
import com.azure.resourcemanager.compute.models.VirtualMachine;
import com.azure.resourcemanager.network.models.NetworkInterface;
import com.azure.resourcemanager.network.models.NicIpConfiguration;

import java.util.List;
import java.util.Map;

public class CVMManager
	{
	public static void main(String[] args)
			{
			String tenantID			= "";
			String subscriptionID	= "";
			String clientId			= "";
			String clientSecret		= "" ;

			// Use the ClientSecretCredentialBuilder to create the credential object
			TokenCredential  credential = new ClientSecretCredentialBuilder()
					.clientId(clientId)
					.clientSecret(clientSecret)
					.tenantId(tenantID)
					.build();
			AzureProfile azureProfile = new AzureProfile(AzureEnvironment.AZURE);
			// withSubscription fixes the subscription that both virtualMachines() and
			// networkInterfaces() query below.
			AzureResourceManager azureResourceManager = AzureResourceManager
					.authenticate(credential, azureProfile)
					.withSubscription(subscriptionID);
			// Get the virtual machines for the provided subscription
            System.out.println(azureResourceManager.virtualMachines().list());
            // The listing is requested again here and iterated; PagedIterable loads more pages as
            // the loop advances, so every machine is visited.
            PagedIterable<VirtualMachine> virtualMachines = azureResourceManager.virtualMachines().list();
            for (VirtualMachine virtualMachine: virtualMachines )
            	{
	            System.out.println("virtualMachine");
	            System.out.println("name:"+virtualMachine.name());
	            System.out.println("vmId:"+virtualMachine.vmId());
	            System.out.println("computerName:"+virtualMachine.computerName());
	            System.out.println("osType:"+virtualMachine.osType());
	            // getPrimaryNetworkInterface() resolves the primary interface so its id can be
	            // printed; the interface loop below covers all interfaces, this one included.
	            System.out.println("getPrimaryNetworkInterface():"+virtualMachine.getPrimaryNetworkInterface().id());
	            
	            for (Map.Entry<String, String> entry : virtualMachine.tags().entrySet())
	            	{
	            	System.out.println("Tag:"+entry.getKey()+":"+entry.getValue());
	            	}

	            // Get IP's
	            List<String> networkInterfaces = virtualMachine.networkInterfaceIds();
	            // networkInterfaceIds() gives only resource IDs, so each is turned into a full
	            // NetworkInterface with getById before its MAC and IP configurations can be read.
	            for (String networkInterfaceId : networkInterfaces)
	            	{
		            NetworkInterface networkInterface = azureResourceManager.networkInterfaces().getById(networkInterfaceId);
	                System.out.println("Interface id: "+networkInterface.id());
	                System.out.println("Interface key: "+networkInterface.key());
	                System.out.println("Interface macAddress: "+networkInterface.macAddress());
	                System.out.println("Interface toString: "+networkInterface);
	
	                    // Retrieve ip configurations for the nic.
	                    Map<String, NicIpConfiguration> ipConfigurations = networkInterface.ipConfigurations();
	                    // An interface may carry several IP configurations keyed by name; each one
	                    // prints its own addresses and repeats the interface name and id, so each
	                    // block of output names its interface.
	                    for (NicIpConfiguration ipConfiguration : ipConfigurations.values())
	                    	{
	                        	System.out.println("Interface Name: "+networkInterface.name());
	                        	System.out.println("Interface id: "+networkInterface.id());
	                            System.out.println("Private IP Address: " + ipConfiguration.privateIpAddress());
	                            System.out.println("Public IP Address ID: " + ipConfiguration.publicIpAddressId());
	                            System.out.println("networkId: " + ipConfiguration.networkId());
	                            System.out.println("name: " + ipConfiguration.name());
	                            System.out.println("key: " + ipConfiguration.key());
	                            System.out.println("subnetName: " + ipConfiguration.subnetName());
	                            // getNetwork() resolves the virtual network the configuration
	                            // belongs to, so its name can be printed alongside networkId.
	                            System.out.println("Network name: " + ipConfiguration.getNetwork().name());
	                            System.out.println();
	                        	}
	                	}
            	}
			}
	}
