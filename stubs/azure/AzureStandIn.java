// Plain stand-in for Azure AD sign-in and the Azure resource manager (a sign-in service and a service that
// commands machines are not rebuilt here): the calls the Azure accounts make, written from their callers
// (CAzureManager.testVMAccess, CAzureAccount.collectVMS/addVM/testContainerAccess, CAzureStorageAccount),
// over HTTPS (the SDK sends tokens over HTTPS only) with the PKCS12 key store the caller gives, answered
// from a file the caller writes, one item a line:
//   client <tenant> <clientid> <secret>          a service principal that may sign in
//   vm <rg> <name> <mac> <ip> <vnet>              a VM with one NIC (<name>-nic) in <vnet>/default
//   storage <rg> <name> <container>...            a storage account and its blob containers
//   POST /<tenant>/oauth2/v2.0/token             client credentials -> a bearer token, else invalid_client
//   GET .../Microsoft.Compute/virtualMachines, .../networkInterfaces/<n>, .../virtualNetworks/<n>,
//       .../Microsoft.Storage/storageAccounts, .../storageAccounts/<n>/blobServices/default/containers
// A call without a token that this stand-in gave gets 401.
// Run: java stubs/azure/AzureStandIn.java <port> <file> <keystore.p12> <storepass>   (listens on 127.0.0.1;
// point the program's azureendpoint running arg at https://127.0.0.1:<port>)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AzureStandIn {
	static Path file;
	static Set<String> tokens = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		file = Path.of(args[1]);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[2])) {
			ks.load(in, args[3].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, args[3].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", AzureStandIn::handle);
		server.start();
	}

	static void handle(HttpExchange x) {
		try (x) {
			String path = x.getRequestURI().getPath();
			List<String> lines = Files.readAllLines(file);
			String out;
			int status = 200;
			if (path.endsWith("/oauth2/v2.0/token")) {
				Map<String, String> form = new HashMap<>();
				for (String p : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					String[] kv = p.split("=", 2);
					form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
				String tenant = path.split("/")[1];
				// Only the tenant, client_id and client_secret are compared; grant_type and scope
				// are ignored here, while Azure AD rejects a token request that lacks them.
				if (lines.contains("client " + tenant + " " + form.get("client_id") + " " + form.get("client_secret"))) {
					String token = UUID.randomUUID().toString();
					// A token stays valid until the process stops, even though the answer says it
					// expires in 3599 seconds; Azure AD tokens stop working when that time runs
					// out.
					tokens.add(token);
					out = "{\"token_type\":\"Bearer\",\"expires_in\":3599,\"ext_expires_in\":3599,\"access_token\":\"" + token + "\"}";
				} else {
					status = 401;
					out = "{\"error\":\"invalid_client\",\"error_description\":\"AADSTS7000215: Invalid client secret provided.\",\"error_codes\":[7000215]}";
				}
			} else if (!tokens.contains(String.valueOf(x.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))) {
				status = 401;
				out = "{\"error\":{\"code\":\"InvalidAuthenticationToken\",\"message\":\"The access token is invalid.\"}}";
			} else {
				// The subscription id is taken from the path but never checked, and the
				// api-version query parameter is ignored; the Azure resource manager rejects an
				// unknown subscription and a request without api-version.
				String sub = path.split("/")[2];
				String rgs = "/subscriptions/" + sub + "/resourceGroups/";
				StringBuilder v = new StringBuilder();
				String one = null;
				for (String line : lines) {
					String[] f = line.trim().split("\\s+");
					if (f[0].equals("vm")) {
						String nic = rgs + f[1] + "/providers/Microsoft.Network/networkInterfaces/" + f[2] + "-nic";
						String net = rgs + f[1] + "/providers/Microsoft.Network/virtualNetworks/" + f[5];
						// A path ending in virtualMachines, or below in storageAccounts, lists
						// every matching line of the file whatever resource group the path names;
						// Azure lists only that group's resources for a group-scoped path.
						if (path.endsWith("/Microsoft.Compute/virtualMachines")) {
							v.append(v.length() > 0 ? "," : "").append("{\"id\":\"" + rgs + f[1] + "/providers/Microsoft.Compute/virtualMachines/" + f[2] + "\",\"name\":\"" + f[2]
									+ "\",\"type\":\"Microsoft.Compute/virtualMachines\",\"location\":\"eastus\",\"tags\":{\"role\":\"" + f[2] + "\"},\"properties\":{\"vmId\":\"vm-" + f[2]
									+ "\",\"osProfile\":{\"computerName\":\"" + f[2] + "\"},\"storageProfile\":{\"osDisk\":{\"osType\":\"Linux\",\"name\":\"" + f[2]
									+ "-disk\"}},\"networkProfile\":{\"networkInterfaces\":[{\"id\":\"" + nic + "\",\"properties\":{\"primary\":true}}]}}}");
						} else if (path.equalsIgnoreCase(nic)) {
							one = "{\"id\":\"" + nic + "\",\"name\":\"" + f[2] + "-nic\",\"type\":\"Microsoft.Network/networkInterfaces\",\"location\":\"eastus\",\"properties\":{\"macAddress\":\""
									+ f[3] + "\",\"primary\":true,\"ipConfigurations\":[{\"id\":\"" + nic + "/ipConfigurations/ipconfig1\",\"name\":\"ipconfig1\",\"properties\":{\"privateIPAddress\":\""
									+ f[4] + "\",\"privateIPAllocationMethod\":\"Dynamic\",\"primary\":true,\"subnet\":{\"id\":\"" + net + "/subnets/default\"}}}]}}";
						} else if (path.equalsIgnoreCase(net)) {
							// The address space, the subnet prefix and the eastus location are
							// fixed and do not come from the file, whereas Azure reports each
							// network's own settings.
							one = "{\"id\":\"" + net + "\",\"name\":\"" + f[5] + "\",\"type\":\"Microsoft.Network/virtualNetworks\",\"location\":\"eastus\",\"properties\":{\"addressSpace\":"
									+ "{\"addressPrefixes\":[\"10.0.0.0/16\"]},\"subnets\":[{\"id\":\"" + net + "/subnets/default\",\"name\":\"default\",\"properties\":{\"addressPrefix\":\"10.0.0.0/16\"}}]}}";
						}
					} else if (f[0].equals("storage")) {
						String sa = rgs + f[1] + "/providers/Microsoft.Storage/storageAccounts/" + f[2];
						if (path.endsWith("/Microsoft.Storage/storageAccounts")) {
							v.append(v.length() > 0 ? "," : "").append("{\"id\":\"" + sa + "\",\"name\":\"" + f[2] + "\",\"type\":\"Microsoft.Storage/storageAccounts\",\"location\":\"eastus\","
									+ "\"kind\":\"StorageV2\",\"sku\":{\"name\":\"Standard_LRS\"},\"properties\":{\"provisioningState\":\"Succeeded\"}}");
						} else if (path.equalsIgnoreCase(sa + "/blobServices/default/containers")) {
							for (int i = 3; i < f.length; i++) {
								v.append(v.length() > 0 ? "," : "").append("{\"id\":\"" + sa + "/blobServices/default/containers/" + f[i] + "\",\"name\":\"" + f[i]
										+ "\",\"type\":\"Microsoft.Storage/storageAccounts/blobServices/containers\",\"properties\":{}}");
							}
						}
					}
				}
				if (one != null) {
					out = one;
				} else if (path.endsWith("/virtualMachines") || path.endsWith("/storageAccounts") || path.endsWith("/containers")) {
					out = "{\"value\":[" + v + "]}";
				} else {
					status = 404;
					out = "{\"error\":{\"code\":\"ResourceNotFound\",\"message\":\"" + path + " is not known here\"}}";
				}
			}
			byte[] b = out.getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			x.sendResponseHeaders(status, b.length);
			try (OutputStream o = x.getResponseBody()) {
				o.write(b);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
