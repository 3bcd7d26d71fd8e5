/*
 * Holds the set of cloud accounts and handles operations on them by account id. At construction it
 * ensures the account table exists, loads every stored row, decrypts its settings with the
 * serverid argument and starts each account. testConnectionValidity either reuses an account with
 * the same subscription/tenant/client or creates a new one. It tests VM access and then container
 * access, and saves, registers and starts a new account only when both pass. The collection-state
 * and ignore methods walk from account to storage account to container and report which level was
 * missing.
 */
package ros.cloud.azure;

import com.azure.core.credential.TokenCredential;
import com.azure.core.http.rest.PagedIterable;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.resourcemanager.AzureResourceManager;
import com.azure.resourcemanager.compute.models.VirtualMachine;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CROSUtils;
import ros.CTimeWindow;
import ros.CUser;
import ros.ROS;

public class CAzureManager implements Runnable {
	
	private static final Logger log = Logger.getLogger("CAzureManager");
	
    /**
     * Keyed by account id: the stored row id, or the random UUID given to a new account.
     */
    ConcurrentHashMap<String,CAzureAccount> accounts = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, CAzureAccount> getAccounts() {
		return accounts;
	}

	public long getLastcollected() {
		return lastcollected;
	}

	ROS ros;
    public Thread thread;


    /**
     * The table has to be created before loadAccounts queries it.
     */
    public CAzureManager(ROS ros)
    {
        log.debug("CAzureManager init");
        this.ros = ros;
        init();
        loadAccounts();
        log.debug("CAzureManager Load done");
    }
    
    private void init()
    {
    	CAzureAccount.createTable(ros);
    }

	private void loadAccounts() {
		
		log.debug("CAzureManager loadAccounts");
		
		// The columns are read by position and match the constructor's argument order below.
		Vector<Object[]> v = ros.databaseManager.getVectorFromDB("select id,addedby,added,description,settings from azureaccounts;");
		
		log.warn("loadAccounts:"+v.size());
		for ( Object[] o: v)
		{
			CAzureAccount account = null;
			try {
				// A row whose settings fail to decrypt is logged and skipped. Other exceptions,
				// such as malformed settings JSON, are not caught here.
				account = new CAzureAccount(ros,(String)o[0],(String)o[1],(long)o[2],(String)o[3],new JSONObject(CROSUtils.decrypt((String)o[4], ros.runningargs.get("serverid"))),true);
			} catch (GeneralSecurityException e) {
				log.warn(e,e.fillInStackTrace());
			} catch (IOException e) {
				log.warn(e,e.fillInStackTrace());
			}
			if ( account != null)
			{
				account.start();
				accounts.put(account.id,account);
			}
		}
	}

	public long lastcollected=0;
	@Override
	public void run() {
		// Main loop.
		while ( ROS.keepRunning)
		{
			// Logs once every 120 seconds and otherwise sleeps 10 seconds. The loop does no
			// collection itself and ends when ROS.keepRunning becomes false.
			if ( System.currentTimeMillis() - lastcollected > 120000)
			{
				log.debug("Running");
				lastcollected=System.currentTimeMillis();
			}
			else
				try {
					Thread.sleep(10000);
				} catch (InterruptedException ex) {
					log.warn(ex,ex.fillInStackTrace());
				}
		}
	}

	/**
	 * The account leaves the map before acc.remove(ros) runs; an unknown key is only logged.
	 */
	public void removeConnection(String azureKey) {
		if ( accounts.containsKey(azureKey))
		{
			 CAzureAccount acc = accounts.remove(azureKey);
			 log.warn("Removing Azure Account:"+acc);
			 acc.remove(ros);
			 acc = null;
		}
		else
			log.warn("Removing non existent key failed "+azureKey);
	}

	public void refreshConnection(String azureKey) {

		if ( accounts.containsKey(azureKey))
		{
			 CAzureAccount acc = accounts.get(azureKey);
			 acc.refreshData();
		}
		else
			log.warn("Removing non existent key failed "+azureKey);
	}

	public void getCloudPreTestOutput(PrintWriter writer, JSONObject request, CTimeWindow tw, CUser thisUser) {
		// All four credential fields must be present. description is read with getString, so a
		// request missing it throws rather than getting the error reply.
		if (request.has("subscriptionid") && request.has("tenantid") && request.has("clientid") && request.has("clientsecret")) {
			writer.print(testConnectionValidity(request.getString("subscriptionid"), request.getString("tenantid"), request.getString("clientid"), request.getString("clientsecret"), request.getString("description"),thisUser));
		} else {
			log.warn("No such apikey :" + request.keySet());
			writer.print("{\"success\":false,\"message\":\"No such apikey\"}");
		}
	}
	
	private String testConnectionValidity(String subscriptionid, String tenantid, String clientid, String clientsecret, String description, CUser user)
	{
		log.debug("testConnectionValidity clientid:"+clientid);
		
		// Echoes the identifiers and description back, but not the client secret.
		JSONObject passResponse = new JSONObject().put("subscriptionid", subscriptionid)
				.put("tenantid", tenantid)
				.put("clientid", clientid)
				.put("description", description);
		JSONArray jsa = new JSONArray();
		// For an existing account, the new secret and description are written to the database
		// here, before either test runs. They stay even if the tests fail.
		CAzureAccount account = getAccount(subscriptionid,tenantid,clientid);
		boolean newAccount = false;
		if ( account == null )
		{	
			newAccount = true;
			account = new CAzureAccount(ros, UUID.randomUUID().toString(), user.email,System.currentTimeMillis(), description, subscriptionid, tenantid, clientid, clientsecret, false, true);
		}
		else
		{	
			account.settings.put("clientid", clientid);
			account.settings.put("clientsecret", clientsecret);
			account.description = description;
			account.updateDB(ros);
		}
		// Cleared so that only errors from this test remain on the account.
		account.errorMessageVMS="";
		JSONObject jso = testVMAccess(user, account);
		log.debug("testConnectionValidity clientid:"+clientid);
		log.debug(jso.toString());
		
		boolean success=false;
		jsa.put(jso);
		if ( jso.has("success") && jso.getBoolean("success"))
			success=true;
		else
			success=false;

		// if testVMAccess does NOT fail let's check the storage container

		if ( success)
		{
			JSONObject jsos = account.testContainerAccess(ros);
			log.debug(jsos.toString());
			jsa.put(jsos);
			success = jsos.has("success") && jsos.getBoolean("success");
		}

		passResponse.put("success",success).put("results", jsa);
		log.debug(passResponse);

		// A new account is saved, added to the map and started only when both tests pass;
		// otherwise it is dropped.
		if ( success && newAccount)
		{
			account.saveDB(ros);
			accounts.put(account.id,account);
			account.start();
		}
		return passResponse.toString();
	}

	/**
	 * Authentication sits outside any try, so its exceptions reach the caller. Calling sizes() is
	 * a first probe. Listing then passes each VM to addVM until one succeeds, logs and skips VMs
	 * that fail, and records a listing failure in errorMessageVMS. A subscription with no VMs
	 * still reports success.
	 */
	private JSONObject testVMAccess(CUser user, CAzureAccount account) 
	{
		log.debug("testVMAccess:"+account);
		
		TokenCredential credential = null;
		AzureResourceManager azureResourceManager = null;

		credential = CROSUtils.azureCredential(account.settings);


		AzureProfile azureProfile = CROSUtils.azureProfile();
		azureResourceManager = AzureResourceManager.authenticate(credential, azureProfile).withSubscription(account.settings.getString("subscriptionid"));

		log.warn(azureResourceManager.virtualMachines().toString());
		try
		{
			azureResourceManager.virtualMachines().sizes();
		} catch (Exception e)
		{
			log.warn(e,e.fillInStackTrace());
			return new JSONObject().put("type","VM Access").put("success", false).put("message", e.getMessage());
		}

		try
		{
			PagedIterable<VirtualMachine> virtualMachines = azureResourceManager.virtualMachines().list();
			for (VirtualMachine virtualMachine : virtualMachines) {
				try
				{
					account.addVM(virtualMachine, azureResourceManager);
					break;
				}
				catch(Exception e)
				{
					if ( virtualMachine != null )
						log.warn(virtualMachine.toString());
					else
						log.warn("virtualMachine is null");
					log.warn(e,e.fillInStackTrace());
				}
			}
		}
		catch(Exception e)
		{
			log.warn(e,e.fillInStackTrace());
			account.errorMessageVMS=e.getMessage();
			return new JSONObject().put("type","VM Access").put("success", false).put("message", e.getMessage());
		}

		return new JSONObject().put("type","VM Access").put("success", true);
	}


	/**
	 * Linear scan over all accounts. subscriptionid, tenantid and clientid must all match; returns
	 * null otherwise.
	 */
	private CAzureAccount getAccount(String subscriptionid, String tenantid, String clientid)
	{
		Iterator<CAzureAccount> iterator = this.accounts.values().iterator();
		while ( iterator.hasNext())
		{
			CAzureAccount account = iterator.next();
			if ( account.settings.has("subscriptionid") && account.settings.getString("subscriptionid").equals(subscriptionid) &&
					account.settings.has("tenantid") && account.settings.getString("tenantid").equals(tenantid) &&
					account.settings.has("clientid") && account.settings.getString("clientid").equals(clientid))
			{
				log.debug("Found account for subscriptionid:"+subscriptionid+" tenantid:"+tenantid+" clientid:"+clientid+" "+account);
				return account;
			}
		}
		log.debug("Not find account subscriptionid:"+subscriptionid+" tenantid:"+tenantid+" clientid:"+clientid);
		return null;
	}

	/**
	 * Storage accounts and containers are keyed by Integer ids. On success the container's
	 * updateState persists collectstate through the database manager; each failure message names
	 * the missing id.
	 */
	public JSONObject changeCollectionState(String account, Integer storageaccount, Integer container, boolean collectstate) 
	{
		log.debug("Account = "+account+" StorageAccount = "+storageaccount+ " Container = "+container);
		JSONObject ret = new JSONObject();
		
		if ( accounts.containsKey(account) )
		{
			CAzureAccount acc = accounts.get(account);
			if ( acc.storageAccounts.containsKey(storageaccount))
			{
				CAzureStorageAccount sa = acc.storageAccounts.get(storageaccount);
				if ( sa.containers.containsKey(container))
				{
					sa.containers.get(container).updateState(ros.databaseManager, collectstate);
					ret.put("success", true).put("message", "State Changed");
					return ret;
				}
				else
				{
					ret.put("success", false).put("message", "No such storage container "+container);
					return ret;
				}
			}
			else
			{
				ret.put("success", false).put("message", "No such storage account "+storageaccount);
				return ret;
			}
		}
		else
		{
			ret.put("success", false).put("message", "No such account "+account);
			return ret;
		}
	}
	
	
	/**
	 * Same lookup path as changeCollectionState, but collectstate is passed to the container's
	 * updateIgnore as the ignore flag.
	 */
	public JSONObject changeCollectionIgnore(String account, Integer storageaccount, Integer container, boolean collectstate) 
	{
		JSONObject ret = new JSONObject();
		
		if ( accounts.containsKey(account) )
		{
			CAzureAccount acc = accounts.get(account);
			if ( acc.storageAccounts.containsKey(storageaccount))
			{
				CAzureStorageAccount sa = acc.storageAccounts.get(storageaccount);
				if ( sa.containers.containsKey(container))
				{
					sa.containers.get(container).updateIgnore(ros.databaseManager, collectstate);
					ret.put("success", true).put("message", "Ignore Changed");
					return ret;
				}
				else
				{
					ret.put("success", false).put("message", "No such storage container "+container);
					return ret;
				}
			}
			else
			{
				ret.put("success", false).put("message", "No such storage account "+storageaccount);
				return ret;
			}
		}
		else
		{
			ret.put("success", false).put("message", "No such account "+account);
			return ret;
		}
	}
}
