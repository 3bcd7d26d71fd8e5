package ros;
import java.io.File;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xbill.DNS.Lookup;
import ros.stats.CHistogram;
import ros.stats.CStatDatapoints;

public class ROS {
private static final Logger log = Logger.getLogger("ROS");

    public static ConcurrentHashMap<String, ConcurrentHashMap<String, CHistogram>> histograms;

	/**
	* Prints the histograms for the requested field type and keys.
	* @param type                   - unused
	* @param p                      - PrintWriter
	* @param request                - A Json Request
	* @param tw                     - a CTimeWindow
	* @param thisUser               - The Logged in user
	*/
    private void processHistogram(String type, PrintWriter p, JSONObject request, CTimeWindow tw, CUser thisUser) {
        JSONArray results = new JSONArray();
        JSONObject ret = new JSONObject();
        if (request.has("fieldtype") && request.has("key")) {
            if (histograms.containsKey(request.getString("fieldType"))) {
                ConcurrentHashMap<String, CHistogram> thisone = histograms.get(request.getString("fieldType"));
                JSONArray ja = request.getJSONArray("key");
                for (int i = 0; i < ja.length(); i++) {
                    if (thisone.containsKey(ja.getString(i))) {
                        results.put(thisone.get(ja.getString(i)).toJson());
                    }
                }
            }
        }
        p.print(results.toString());
    }
 
    private void uploadConfigurationSettings(PrintWriter p, JSONObject request, HttpServletRequest srrequest, CUser thisUser, String nameToSave) {
        log.warn("uploadConfigurationSettings thisUser:" + thisUser);
        int maxmem = 200000;
        String tempDir = "configsettings";
        int maxRequestSize = 200000;
        try {
            // Process the uploaded file items
            DiskFileItemFactory factory = new DiskFileItemFactory();
            factory.setSizeThreshold(maxmem);
            factory.setRepository(new File(tempDir));
            ServletFileUpload upload = new ServletFileUpload(factory);
            upload.setSizeMax(maxRequestSize);
            FileItem item = (FileItem) request.get("file"); // only one file is handled
            try {
                if (!item.isFormField()) {
                    String fieldName = item.getFieldName();
                    String name = item.getName();
                    String contentType = item.getContentType();
                    boolean isInMemory = item.isInMemory();
                    long size = item.getSize();
                    String[] s = name.split("\\.");
                    if (s.length > 1) {
                        name = nameToSave + "." + s[s.length - 1];
                    }
                    File storeFile = new File(nameToSave);
                    log.warn("uploadConfigurationSettings: fieldName:" + nameToSave + " size:" + size + " contentType:" + contentType + " isInMemory:" + isInMemory);
                    // Write the file
                    item.write(storeFile);
                    srrequest.setAttribute("message", "File " + name + " has uploaded successfully!");
                    log.debug("File " + name + " has uploaded successfully");
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
                p.println(e);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    private void manageConfigSettingsFiles() {
        File folder = new File(ROS.EXPORT_CONFIG_SETTINGS);
        File[] listOfFiles = folder.listFiles();
        java.util.List<String> fileNames = new java.util.ArrayList<>();
        java.nio.file.Path pp = java.nio.file.Paths.get(EXPORT_CONFIG_SETTINGS + File.separator);
        try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(java.nio.file.Paths.get(EXPORT_CONFIG_SETTINGS + File.separator), 1)) {
            fileNames
                    = walk.filter(f
                            -> !java.nio.file.Files.isDirectory(f)).map(f
                            -> f.toString().toLowerCase()).map(f
                            -> f.substring(15)).filter(f
                            -> f.startsWith("observer_valletia")).filter(f
                            -> f.split("_").length == 8).collect(java.util.stream.Collectors.toList());
            log.debug("Delete filenames " + fileNames.toString());
            Collections.sort(fileNames, new ChronoComparator());
            // keep the three newest files
            if (fileNames.size() > 3) {
                java.util.List<String> fileNamesDel = fileNames.subList(0, fileNames.size() - 3);
                log.debug("manageConfigSettingsFiles " + fileNamesDel.size());
                for (String f : fileNamesDel) {
                    File fn = new File(EXPORT_CONFIG_SETTINGS + File.separator + f);
                    fn.delete();
                }
            }
        } catch (Exception e) {
            log.warn("manageConfigSettingsFiles exception: " + e.fillInStackTrace());
        }
    }

    private void getEventRunnerFiles(PrintWriter p, JSONObject request, CUser thisUser) {
        if (thisUser.hasRole("Settings, Event Scripts")) {
            p.print(thisUser.customerData.eventRunnerManager.getFileSystemScriptsJSON());
        } else {
            throw new UnsupportedOperationException("Not supported yet. _2410");
        }
    }

    private void processAPIDNS(PrintWriter p, JSONObject request, CUser thisUser) {
        if (request.has("ip") && request.getString("ip").length() > 0) {

            try {
                CDNSCacheEntry dnsentry = getCustomer(thisUser.getCustomerID()).dnsCache.resolve(request.getString("ip"));
                if (dnsentry != null) {
                    p.print(dnsentry.toJSON());
                } else {
                    log.warn("dnsentry is null for\n" + request.toString());
                }
            } catch (Exception e) {
                log.warn(e + "\n" + request.toString(), e.fillInStackTrace());
            }
        }
    }

    ConcurrentHashMap<Integer, CCustomerData> customers = new ConcurrentHashMap<Integer, CCustomerData>();

	/**
	 * 
	 * @return CCustomerData which matches the customerid, or a new one
	 */
    public CCustomerData getCustomer(int customer) {
        if (customers.containsKey(customer) == false) {
            CCustomerData d = addCustomer(customer);
            d.init();
            return d;
        } else {
            return customers.get(customer);
        }
    }

	/**
	 * 
	 * @return A CCustomerdata object linked to the new customer ID
	 */
    public CCustomerData addCustomer(int customer) {
        CCustomerData c = new CCustomerData(customer, this);
        customers.put(customer, c);
        if (customer == 0) customerData = c;
        return c;
    }

	/**
	 * 
	 * @param customerid - The customer ID
	 * @param add        - IP Address being analysed
	 * @return           - The unique device ID
	 */
    int getUniqueDeviceID(int customerid, BigInteger add) {
        int i = databaseManager.getIntFromDB("select uniquedeviceid from devices where device=" + add + " and customerid=" + customerid, -1);
        if (i == -1) {
            databaseManager.executePrepared("insert into devices (device,customerid,ip) values (" + add + " ," + customerid + ",'" + CROSUtils.inet_btoa(add) + "' )", null);
        }
        i = databaseManager.getIntFromDB("select uniquedeviceid from devices where device=" + add + " and customerid=" + customerid, 1);
        return i;
    }

    public void saveServerSettings(java.util.Hashtable params) {
    }

    public void addSNMPCommunity(CUser thisUser, String paramValue) {
        getCustomer(thisUser.getCustomerID()).addSetting("snmpsettings", paramValue, false);
    }

    CStatDatapoints memoryStats;

    void doStats(long time) {
        memoryStats.increment(time, CROSUtils.memoryUsed(Runtime.getRuntime()));
        long thisone = 0;
        long totalFlowsPerSec = 0;
        int flowdevices = 0;
        for (CDevice device : ROS.customerData.devices.values()) {
            thisone = device.checkFlowsBeingReceived(time);
            if (device.storeForensics > -2 && device.flowsSeen) {
                totalFlowsPerSec += thisone;
                flowdevices++;
            }
        }
        this.flowDevices = flowdevices;
        this.flowsPSHourly = totalFlowsPerSec;
        checkLicense();
    }

    public long flowsPSHourly = 0;

    public long getFlowsPSHourly() {
        return flowsPSHourly;
    }

    public long flowDevices = 0;
    static String[] allowedSummaryTables;

    public long getFlowDevices() {
        return flowDevices;
    }
    
    private void searchFlowsec(String search,JSONArray jsa) {
        // If it's an IP
        if (CROSUtils.isIPV4(search)) {
        	addBlackListForensicsSearch(search, jsa);
        	addEventsForensicsSearch(search, jsa);
        } else { //If it's a DNS name
           dnsSearchFlowsec(search,jsa);
        } 
    }

    private void dnsSearchFlowsec(String search,JSONArray jsa) {
        //dns search
        log.debug("dnsSearch search");
        try{
            Lookup lookup = new Lookup(search);
            lookup.run();
            if (lookup.getAnswers() != null) {
                for(org.xbill.DNS.Record record : lookup.getAnswers()){
                   log.debug("Searching:"+record.rdataToString());
                   addBlackListForensicsSearch(record.rdataToString(),jsa);
                   addEventsForensicsSearch(record.rdataToString(),jsa);
                }
            }
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(
                CDNSCacheEntry.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
    }

    
    public ConcurrentHashMap<String,CBlacklistSubscription> subscriptedBlacklists = new ConcurrentHashMap<String,CBlacklistSubscription>();
    
    void addBlackListForensicsSearch(String search, JSONArray jsa) {
        JSONArray jas = new JSONArray();
        boolean found = false;
        java.util.Enumeration<CBlacklistSubscription> e = subscriptedBlacklists.elements();
        while (e.hasMoreElements()) {
            CBlacklistSubscription bl = e.nextElement();
            if (bl.entries.contains(CROSUtils.inet_atob(search))) {
                jas.put(bl.toJSON());
                found = true;
            }
        }
        if (found) {
            jsa.put(new JSONObject().put("type","blacklist").put("search",search).put("data", jas));
        }
    }

    void addEventsForensicsSearch(String search, JSONArray jsa) {
        Vector<Object[]> v = null;

        JSONArray jassrc = new JSONArray();
        JSONArray jasdst = new JSONArray();
        boolean foundsrc = false;
        boolean founddst = false;

        //lets just search for source
        v = databaseManager.getVectorFromDBprepared("select eventtype,category,count(*),min(firstseen) from events where firstseen>? and eventsrc = ? group by eventtype,category", new Object[]{System.currentTimeMillis() - 86400000, search});
        for (int i = 0; i < v.size(); i++) {
            foundsrc = true;
            Object[] o = (Object[]) v.get(i);
            jassrc.put(new JSONObject().put("eventtype", o[0]).put("eventtypename", ROS.postureToString.getOrDefault(o[0], "Unknown Event Type:" + o[0])).put("category", o[1]).put("count", o[2]).put("firstseen", o[3]));
           
        }
        if (foundsrc) {
            jsa.put(new JSONObject().put("type","Event Source").put("search",search).put("data", jassrc));
        }

        v = databaseManager.getVectorFromDBprepared("select eventtype,category,count(*),min(firstseen) from events where firstseen>? and target = ? group by eventtype,category", new Object[]{System.currentTimeMillis() - 86400000, search});
        for (int i = 0; i < v.size(); i++) {
            founddst = true;
            Object[] o = (Object[]) v.get(i);
            jasdst.put(new JSONObject().put("eventtype", o[0]).put("eventtypename", ROS.postureToString.getOrDefault(o[0], "Unknown Event Type:" + o[0])).put("category", o[1]).put("count", o[2]).put("firstseen", o[3]));
        }
        if (founddst) {
            jsa.put(new JSONObject().put("type","Event Target").put("search",search).put("data", jasdst));
        }
    }
    
    public String getNearestDevice2(String search,Vector<Object[]> entries) {
        BigInteger biggestid = null;
        long biggestcount=-1;
            
            for (Object[] o : entries){
                if (biggestcount<(long)o[4]) {
                    biggestcount=(long)o[4];
                    biggestid=(((BigDecimal)o[2]).toBigInteger());
                }
            }        
            if (biggestid!=null) return CROSUtils.inet_btoa(biggestid);
            else return "";     
    }
    
    public String getNearestDevice(String search) {
        if (CROSUtils.isIPV4(search) || CROSUtils.isIPV6(search)) {
            Vector<Object[]> entries = databaseManager.getVectorFromDBprepared("select ip,firstseen,device,ifindex,flows from searchips where firstseen>=? and ip=?",
                    new Object[]{System.currentTimeMillis() - searchPeriodWindow, CROSUtils.inet_atob(search)});
            BigInteger biggestid = null;
            long biggestcount=-1;
            
            for (Object[] o : entries){ //columns are ip,firstseen,device,ifindex,flows
                if (biggestcount<(long)o[4]) {
                    biggestcount=(long)o[4];
                    biggestid=(((BigDecimal)o[2]).toBigInteger());
                }
            }        
            if (biggestid!=null) return CROSUtils.inet_btoa(biggestid);
            else return "";
        } else {
            return "";
        }
    }
    
    
    public long searchPeriodWindow = 1000 * 60 * 60 * 24; //one day

    void searchCluster(PrintWriter p, JSONObject request, CUser thisUser) {
        CTimeWindow tw = new CTimeWindow(thisUser, this, request);

        if (request.has("directfilter") && !request.getString("directfilter").isEmpty()) {
            JSONArray jsa = new JSONArray();
            String search = request.getString("directfilter");
            log.debug("searchCluster:" + search);
            GetDirectComponents(p, jsa, search, tw);
            p.print(jsa.toString());
            log.debug("Returning " + jsa.toString());
        } else {
            p.println(new JSONObject().put("returnCode", "error").put("errors", "noFilterSpecified"));
        }
    }

    public static final ConcurrentHashMap<Integer, String> postureToString;

	void search(CUser thisUser,JSONObject request,JSONArray v,boolean searchForClusterOnly) {
       CRunTimer timer = new CRunTimer("ROS search :"+request.toString());
		CTimeWindow tw = new CTimeWindow(thisUser,CCustomerData.ros_2,request);
		String search = request.getString("searchValue");	
		String ToSearchFor = search.toLowerCase().trim();
		String searchType="All";
		
		timer.time("before searchcustomer");
		CCustomerData d=getCustomer(thisUser.getCustomerID());
                log.debug("search:"+search+" "+thisUser+" "+request+" "+searchType+" tw:"+tw.getSearchStartime()+" tw:"+tw.getSearchStartimeH()+" tw:"+tw.getEndtime()+" tw:"+tw.getEndtimeH());
		if (hasSearchType(searchType,"devices")){
			//search names, and IP/mac addresses on interfaces too
			for (CDevice dev : d.devices.values()) {
				if (dev.getIP().equals(search) || dev.getSNMPIP().equals(search)
					|| dev.getSysDescr().toLowerCase().contains(ToSearchFor)
					|| dev.getSysLocation().toLowerCase().contains(ToSearchFor)
					|| dev.getSysName().toLowerCase().contains(ToSearchFor)
					|| dev.getSysOID().toLowerCase().contains(ToSearchFor)
					|| dev.getName().toLowerCase().contains(ToSearchFor)){
						 v.put (
							new JSONObject()
								.put("type","device").put("search",search)
								.put("device",dev.toJSON())
								.put("starttime",tw.getSearchStartime()).put("endtime", tw.getEndtime())
							
							); 
				}else if ((CROSUtils.isIPV4(search) || CROSUtils.isIPV6(search)) && dev.hasIP(CROSUtils.inet_atob(search))){
					 v.put (
							new JSONObject()
								.put("type","device").put("search",search)
								.put("device",dev.toJSON())
								.put("starttime",tw.getSearchStartime()).put("endtime",tw.getEndtime())
						); 
				}				
				dev.searchInterface(search,v); 
			}
		}
		if (hasSearchType(searchType,"ips") && (CROSUtils.isIPV4(search) || CROSUtils.isIPV6(search))) {
			timer.time("before searchip");
			log.debug("isIP search:"+search);
			if (thisUser.customerData.allIPs.containsKey(CROSUtils.inet_atob(search))) {
				CIPAddress ip=(CIPAddress)thisUser.customerData.allIPs.get(CROSUtils.inet_atob(search));
				if (ip!=null) {
                    v.put(ip.toJSON(CCustomerData.categories.get(5)).put("geoip", getLocationJson(search)).put("starttime", tw.getSearchStartime()).put("endtime", tw.getEndtime()));
                }
			}else{
					v.put(
							new JSONObject().put("id",CROSUtils.inet_atob(search))
								.put("type","ip")
								.put("ip",search)
								.put("geoip", getLocationJson(search))
								.put("starttime",tw.getSearchStartime())
								.put("endtime",tw.getEndtime())
						);
			}
			if (hasSearchType(searchType,"tgs")){
				timer.time("before search tg");
				CTrafficGroup t=masterTrafficGroups.get(CROSUtils.inet_atob(search));
				if (t!=null) {
//trafficgroups
					v.put (
						new JSONObject().put("id",CROSUtils.inet_atob(search))
									.put("type","trafficgroup")
									.put("ip",search)
									.put("tg",t.toJSON(true,false))
					);
				}    
			}
			if (hasSearchType(searchType,"searchips")){
				timer.time("before searchips");
				Vector<Object[]> entries = databaseManager.getVectorFromDBprepared("select * from (SELECT *, row_number() over (partition by ip,device,ifindex order by firstseen desc) r FROM searchips a  where firstseen>=? and firstseen<? and ip=?) b WHERE r=1 ", 
					new Object[]{tw.getSearchStartime(),tw.getEndtime(), CROSUtils.inet_atob(search)});
                String nearestDevice=getNearestDevice2(search,entries);
                for (Object[] o : entries){
        			JSONObject jso=new JSONObject();
            		BigInteger ip =((BigDecimal)o[0]).toBigInteger();						
            		BigInteger device =((BigDecimal)o[2]).toBigInteger();						
            		jso.put("type","seenip").put("search",search).put("ip",CROSUtils.inet_btoa(ip)).put("time",((Long)o[1]).longValue()).put("flows",((Long)o[4]).longValue()).put("userid", (String)o[5])
            		.put("userdomain", (String)o[6]);
            		jso.put("starttime",tw.getSearchStartime())
            			.put("endtime", tw.getEndtime())
            			.put("interface", new JSONObject()
            				.put("ifindex", ((Number)o[3]).intValue())
            				.put("ifname", deviceManager.getInterfaceNameDisplay(device+"_"+((Number)o[3]).intValue(), thisUser.customerid,false))
            				);
            		if (nearestDevice!=null && nearestDevice.equals(CROSUtils.inet_btoa(device))) jso.put("nearest",true);
            		if (thisUser.customerData.devices.containsKey(device)){ 
            			CDevice dev=(CDevice)thisUser.customerData.devices.get(device);
            			jso.put("device", dev.toJSON());
            		}else{
            			jso.put("device", new JSONObject() .put("type","device").put("ip",CROSUtils.inet_btoa(device)));
            		}
    		        v.put(jso);
                }
            }
            if (hasSearchType(searchType,"arps")){
				timer.time("before searchARP");
             	//routing/switch/bridge
                d.searchARP(thisUser,search,v,tw);
            }
            if (hasSearchType(searchType,"users")) {
				timer.time("before searchuserSearchIP");
                customerData.userSearchIP(thisUser,CROSUtils.inet_atob(search),v);
            }
        } else if (hasSearchType(searchType,"macs") && CROSUtils.isMACAddress(search)) {
                log.debug("isMACAddress:" + search);
                long macAddress = CROSUtils.macToLong(search);
                if (d.allMACs.containsKey(macAddress)) {
                    CMACAddress mac = d.allMACs.get(macAddress);
                    log.debug("found MACAddress:" + mac);
                    v.put(mac.toJSON(CCustomerData.categories.get(4),d).put("starttime", tw.getSearchStartime()).put("endtime", tw.getEndtime()));
                } else {
                    JSONObject jso = new JSONObject();
                    jso.put("id", macAddress);
                    jso.put("type", "mac");
                    jso.put("vendor", CROSUtils.getMacVendor(macAddress));
                    jso.put("macAddress", CROSUtils.longToMac(macAddress)).put("starttime", tw.getSearchStartime()).put("endtime", tw.getEndtime());
                    v.put(jso);
                }
                //cam too & devices
				timer.time("before searchCAM");
                d.searchCAM(search,v,tw);
				timer.time("before searchArpForMAC");
                d.searchARPForMAC(search,v,tw);
            }else{
				timer.time("before search arp");
				if (hasSearchType(searchType,"userarps")){
					customerData.userSearchARP(thisUser,ToSearchFor,v,tw);
				}
				if (hasSearchType(searchType,"searchips")){
					timer.time("before searchips");
					Vector<Object[]> entries = databaseManager.getVectorFromDBprepared("select * from (SELECT *, row_number() over (partition by ip,device,ifindex order by firstseen desc) r FROM searchips a  where firstseen>=? and firstseen<? and LOWER(userid)=?) b WHERE r=1 ", 
							new Object[]{tw.getSearchStartime(),tw.getEndtime(), ToSearchFor});
	                  String nearestDevice=getNearestDevice2(search,entries);
	                    for (Object[] o : entries){
	                    	JSONObject jso=new JSONObject();
		            		BigInteger ip =((BigDecimal)o[0]).toBigInteger();						
		            		BigInteger device =((BigDecimal)o[2]).toBigInteger();						
		            		jso.put("type","seenip").put("search",search).put("ip",CROSUtils.inet_btoa(ip)).put("time",((Long)o[1]).longValue()).put("flows",((Long)o[4]).longValue()).put("userid", (String)o[5])
		            		.put("userdomain", (String)o[6]);
		            		jso.put("starttime",tw.getSearchStartime()).put("endtime",tw.getEndtime()).put("interface",new JSONObject().put("ifindex",((Number)o[3]).intValue()).put("ifname",deviceManager.getInterfaceNameDisplay(device+"_"+((Number)o[3]).intValue(),thisUser.customerid,false)));
		            	if (nearestDevice!=null && nearestDevice.equals(CROSUtils.inet_btoa(device))) jso.put("nearest",true);
		               if (thisUser.customerData.devices.containsKey(device)){
		            			CDevice dev=(CDevice)thisUser.customerData.devices.get(device);
		            			jso.put("device", dev.toJSON());
		            		}else{
		            			jso.put("device", new JSONObject() .put("type","device").put("ip",CROSUtils.inet_btoa(device)));
		            		}
		                 v.put(jso);
	                    }
				}
            }
            timer.time("before searchTags");
            d.searchTags(search,v,false);
			timer.time("before searchdnsSearch");
            dnsSearch(thisUser,search,v,d.devices); //devices
			timer.time("before searchuserSearch");
            customerData.userSearch(thisUser,ToSearchFor,v); 
			timer.time("before searchLLDP");
            customerData.searchLLDP(thisUser,ToSearchFor,v);
       		log.warn(timer.end("ROS search :"+request.toString()));
            
	}
	
    public static CTrafficGroups masterTrafficGroups;
	public static CCustomerData customerData;

    public static String EXPORT_CONFIG_SETTINGS;

    public CDatabaseManager databaseManager;
    public CDeviceManager deviceManager;
}
