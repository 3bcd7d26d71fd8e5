package ros;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.cloud.azure.CAzureManager;
import ros.reports.CReportDefinition;
import ros.reports.CReports;

public class ROS {

    public HashMap<String, JSONObject> reportThreads=new HashMap<>();
    public static String EXPORT_CONFIG_SETTINGS;
    private static final Logger log = Logger.getLogger("ROS");


    public CClusterManager clusterManager;
    public static CCustomerData customerData;

    public final Hashtable<String, String> runningargs =new Hashtable<>();
    public CDatabaseManager databaseManager;
    public CReports reports;
    public CStressTester stressTester;
    public CAzureManager azureManager;
    public CDeviceManager deviceManager;

    private static String exportSettingsFile(String name) throws IOException {
        String fname = ROS.EXPORT_CONFIG_SETTINGS + File.separator + name;
        Path base = Paths.get(ROS.EXPORT_CONFIG_SETTINGS + File.separator).toAbsolutePath().normalize();
        Path target = Paths.get(fname).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return fname;
    }



    /**
     * @param p : A print writer to print the result to
     * @param request: The REST request that was processed that created this
     * @param thisUser : The user who made the request
     * @param tw: The timewindow for which the request was run
     * @param Params: A table containing the parameters for the request
     * @param srrequest : the original servlet request
     */

    void processJSONAPI(PrintWriter p,JSONObject request,CUser thisUser,CTimeWindow tw,Hashtable<String,Object> Params,HttpServletRequest srrequest){
        String requestSource = srrequest.getRemoteAddr(); // the client's IP address identifies the source of the request

        JSONArray paramsRequest = CROSUtils.getParamsRequest(Params);
        if (CROSUtils.allowedParam(paramsRequest.toString())) {
           log.debug("paramsRequest:" + paramsRequest.toString());
           log.debug("request:" + request.toString());
        }
        String type="";
        if (request.has("savetype"))
            type=request.getString("savetype");
        else
            if (request.has("type") && request.getString("type").equals("v2")){
                try {
                    CRestAPIV2.process(p, request, thisUser, tw);
                    return;
                } catch (Exception ex) {
                    java.util.logging.Logger.getLogger(CDNSCacheEntry.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                    throw new UnsupportedOperationException(ex.fillInStackTrace());
                }
            }
            else
            if (request.has("type"))
                type = request.getString("type");

        // A user event is recorded for every REST command except DNS lookups.
        if (!type.equals("dns")) {
            CCustomerData.ros_2.databaseManager.addUserEvent(thisUser, requestSource, "Report", type, paramsRequest.toString());
        }

        log.debug("type:" + type);

        if (type.equals("devices")) {
            deviceManager.processAPIGet(p, request, thisUser);
        } else if (type.equals("usersettings")) {
            getUserSettings(p, request, thisUser);
        } else if (type.equals("zeromq")) {
            if (CCustomerData.ros_2.zeromqEndpoint != null) {
                CCustomerData.ros_2.zeromqEndpoint.getJSON(p, request, thisUser);
            }
        } else if (type.equals("gigacontext")) {
            if (CCustomerData.ros_2.gigaContextManager != null) {
                p.print(CCustomerData.ros_2.gigaContextManager.getMetricsJSON().toString());
            } else {
                p.print(new JSONObject().put("initialized", false).toString());
            }
        } else if (type.equals("gigacontext_storage")) {
            // Return storage stats from BOTH GigaContext (Parquet) and legacy Postgres (netflowrt_)
            JSONObject storageResp = new JSONObject();
            long oneHourAgo = System.currentTimeMillis() - 3600000L;

            // --- GigaContext Parquet stats (last hour only) ---
            if (CCustomerData.ros_2.gigaContextManager != null && CCustomerData.ros_2.gigaContextManager.isInitialized()) {
                storageResp.put("parquet", CCustomerData.ros_2.gigaContextManager.getStorageStatsJSON(oneHourAgo));
            }

            // --- Legacy Postgres netflowrt_ table stats (last hour only) ---
            JSONObject pgStats = new JSONObject();
            try {
                String pgSql = "SELECT C.relname, " +
                    "pg_total_relation_size(C.oid) AS size_bytes, " +
                    "pg_relation_size(C.oid) AS data_bytes " +
                    "FROM pg_class C " +
                    "JOIN pg_namespace N ON N.oid = C.relnamespace " +
                    "WHERE C.relname LIKE 'netflowrt\\_%' " +
                    "  AND N.nspname = 'public' AND C.relkind = 'r' " +
                    "ORDER BY C.relname";
                Vector<Object[]> pgRows = databaseManager.getVectorFromDBprepared(pgSql, null);
                org.json.JSONArray pgTables = new org.json.JSONArray();
                long pgTotalBytes = 0;
                long pgDataBytes = 0;
                long pgTotalRows = 0;
                for (Object[] row : pgRows) {
                    String tname = (String) row[0];
                    long sizeBytes = row[1] instanceof Number ? ((Number) row[1]).longValue() : 0;
                    long dataBytes = row[2] instanceof Number ? ((Number) row[2]).longValue() : 0;
                    // Parse period from table name: netflowrt_PERIODMS_TIMEWINDOWMS
                    long periodMs = 0;
                    long timewindow = 3600000;
                    try {
                        String[] parts = tname.split("_");
                        periodMs = Long.parseLong(parts[parts.length - 2]);
                        timewindow = Long.parseLong(parts[parts.length - 1]);
                    } catch (NumberFormatException e) { /* ignore, use defaults */ }
                    long tableEnd = periodMs + timewindow;
                    // Only include tables with data from the last hour
                    if (tableEnd <= oneHourAgo) continue;
                    // Get row count for this table
                    long rowCount = 0;
                    rowCount = databaseManager.getLongFromDB("SELECT COUNT(*) FROM " + tname + " WHERE firstseen >= " + oneHourAgo, 0L);
                    pgTables.put(new JSONObject()
                        .put("name", tname)
                        .put("size_bytes", sizeBytes)
                        .put("data_bytes", dataBytes)
                        .put("rows", rowCount)
                        .put("period_ms", periodMs));
                    pgTotalBytes += sizeBytes;
                    pgDataBytes += dataBytes;
                    pgTotalRows += rowCount;
                }
                pgStats.put("available", true)
                        .put("tables", pgTables)
                        .put("total_bytes", pgTotalBytes)
                        .put("data_bytes", pgDataBytes)
                        .put("total_rows", pgTotalRows);
            } catch (Exception pgEx) {
                pgStats.put("available", false)
                        .put("error", pgEx.getMessage());
            }
            storageResp.put("postgres", pgStats);

            p.print(storageResp.toString());
        } else if (type.equals("processscript") && thisUser.hasRole("Settings, Event Scripts")) {
            customerData.eventRunnerManager.processRest(p, request);
        } else if (type.equals("monitoredServers")) {
        } else if (type.equals("getDevicesHistoricsummary")) {
            CCustomerData.ros_2.deviceManager.getDevicesHistoricsummary(p, request, thisUser, tw);
        } else if (type.equals("testip")) {
            testIP(p, request, thisUser);
        } else if (type.equals("licenseinfo")) {
            licenseInfo(p, request, thisUser);
        } else if (type.equals("apexfeed")) {
           apexFeed(p, request, thisUser, srrequest);
        } else if (type.equals("health")) {
            health(p, thisUser.ros_3, true);
        } else if (type.equals("healthShort")) {
            health(p, thisUser.ros_3, false);
        } else if (type.equals("timezone")) {
            p.println(new JSONObject()
                    .put("serverId", runningargs.get("serverid"))
                    .put("timezone", CROSUtils.getZone()));
        } else if (type.equals("apr")) {
        } else if (type.equals("fpr")) {
            if (thisUser.hasRole("Reports, First Packet Response")) {
                processFPRGet(p, request, thisUser);
            }
        } else if (type.equals("stresstest")) {
            if (thisUser.hasRole("Settings, Performance")) {
                stressTester.process(p, request, thisUser);
            }
        } else if (type.equals("fproverview")) {
            if (thisUser.hasRole("Reports, First Packet Response")) {
                processFPROverview(p, request, thisUser, tw);
            }
        } else if (type.equals("fprsummary")) {
            if (thisUser.hasRole("Reports, First Packet Response"))
                processFPRSummary(p, request, thisUser, tw);
        } else if (type.equals("trafficgroupconfiguration")) {
            processTrafficProfileConfiguration(p, request, thisUser);
        } else if (type.equals("lldp")) {
            processLLDPGet(p, request, thisUser);
        } else if (type.equals("subnets")) {
            processSubnetsGet(p, request, thisUser);
        } else if (type.equals("eventrunnerfiles")) {
            getEventRunnerFiles(p, request, thisUser);
        } else if (type.equals("queriesoutstanding")) {
            if (request.has("myid")) {
                p.print("{\"results\":[");
                if (reportThreads.containsKey(request.getString("myid"))) {
                    p.print(reportThreads.get(request.getString("myid")));
                }
                p.print("]}");
            } else {
                JSONArray jsa = new JSONArray();
                for (String s : reportThreads.keySet()) {
                    jsa.put(reportThreads.get(s));
                }
                p.print("{\"results\":" + jsa + "}");
            }

        } else if (type.equals("queriescomplete")) {
            p.print("{\"results\":[");
            if (request.has("myid")) {


                Vector<Object[]> v = CCustomerData.ros_2.databaseManager.getVectorFromDBprepared("select userid,runtime,duration,request,data from savedreportdata where request::jsonb->>'myid'=?", new Object[]{request.getString("myid")});
                for (int i = 0; i < v.size(); i++) {
                    Object[] o = v.get(i);
                    if (i > 0)
                        p.print(",");
                    p.print(new JSONObject().
                             put("userid", (String) o[0]).
                             put("runtime", (Object) o[1]).
                            put("duration", (Object) o[2]).
                            put("request", new JSONObject((String) o[3])).
                            put("returned", new JSONObject((String) o[4])));
                }
            } else {
                    Vector<Object[]> v = CCustomerData.ros_2.databaseManager.getVectorFromDBprepared("select userid,runtime,duration,request,data from savedreportdata ", null);
                    for (int i = 0; i < v.size(); i++) {
                        Object[] o = v.get(i);
                        if (i > 0)
                            p.print(",");
                        p.print(new JSONObject().
                                put("userid", (String) o[0]).
                                put("runtime", (Object) o[1]).
                                put("duration", (Object) o[2]).
                                put("request", new JSONObject((String) o[3])).
                                put("returned", new JSONObject((String) o[4])));

                    }
               }
            p.println("]}");
        } else if ((type.equals("Table") || type.equals("Graph")) && thisUser.hasRole("Forensics")) {
            if (!request.has("myid"))
                request.put("myid", "report_" + CROSUtils.now() + "_" + CROSUtils.getUUID());
            if (request.has("async") ? request.getBoolean("async") : false) {
                CReportThread t = new CReportThread(reports, request, thisUser, type, tw);
                reportThreads.put(request.getString("myid"), (new JSONObject()).put("request", new JSONObject(request.toString())).put("user", thisUser.email).put("runtime", System.currentTimeMillis()));
                t.thread = new Thread(t);
                t.thread.setName("report_" + request.getString("myid"));
                t.thread.start();
                p.print("{\"myid\":\"" + request.getString("myid") + "\"}");

            } else {

                reportThreads.put(request.getString("myid"), (new JSONObject()).put("request", new JSONObject(request.toString())).put("user", thisUser.email).put("runtime", System.currentTimeMillis()));
                reports.processAPIGet(p, request, thisUser, type, tw);
                reportThreads.remove(request.getString("myid"));
            }
        } else if (type.equals("dns") && request.has("ip")) {
            processAPIDNS(p, request, thisUser);
        } else if (type.equals("search") || type.equals("Search")) {
            if (request.has("searchValue"))
                processSearch(p, request, thisUser,false);
        } else if (type.equals("searchAttributes")) {
            if (request.has("searchValue"))
                processSearchAttributes(p, request, thisUser,false);
        } else if (type.equals("searchCluster")) {
            if (request.has("directfilter"))
                searchCluster(p, request, thisUser);
        } else if (type.equals("searchflowsec")) {
            if (request.has("searchValue"))
                processSearchFlowsec(p, request.getString("searchValue"), thisUser);
        } else if ((type.equals("flowsecEventCount") || type.equals("flowsecDataAvailable")) && thisUser.hasRole("Flowsec")) {
            processSearchFlowsecData(type, p, request, tw, thisUser);
        } else if (type.equals("eventlist") && thisUser.hasRole("Events")) {
            processEventList(p, request, thisUser, tw, 0);
        } else if (type.equals("topn")) {
            processTopNList(type, p, request, tw, thisUser);
        } else if (type.equals("histogram")) {
            processHistogram(type, p, request, tw, thisUser);
        } else if (type.equals("topinterfaces")) {
            processTopInterfacesList(type, p, request, tw, thisUser);
        } else if (type.equals("chartmovers")) {
            processLasthour(type, p, request, tw, thisUser);
        } else if (type.equals("topdevices")) {
            processTopDevicesList(type, p, request, tw, thisUser);
        } else if (type.equals("topndb")) {
            processTopNDB(type, p, request, tw, thisUser);
        } else if (type.equals("profilesummary") && thisUser.hasRole("Profiling")) {
            processProfileSummary(p, request, thisUser, tw, getResultType(request));
        } else if (type.equals("flowseceventlist") && thisUser.hasRole("Flowsec")) {
            processFlowsecEventList(p, request, thisUser, tw, 0);
        } else if (type.equals("addtrafficgroup") && thisUser.hasRole("Settings, Profiling")) {
            processAddTrafficGroup(p, request, thisUser, tw);
        } else if (type.equals("removetrafficgroup") && thisUser.hasRole("Settings, Profiling")) {
            processRemoveTrafficGroup(p, request, thisUser, tw);
        } else if (type.equals("flowseceventhistoric") && thisUser.hasRole("Flowsec")) {
            processFlowsecHistoric(p, request, thisUser, tw, 0);
        } else if (type.equals("flowsecseeniphistoric") && thisUser.hasRole("Flowsec")) {
            processSeenIPHistoric(p, request, thisUser, tw, 0);
        } else if (type.equals("flowsecdetails") && thisUser.hasRole("Flowsec")) {
            processFlowsecDetails(p, request, thisUser, tw, 0);
        } else if (type.equals("flowsecsummary") && thisUser.hasRole("Flowsec")) {
            processFlowsecSummary(p, request, thisUser, tw, 0);
        } else if (type.equals("flowsecReport") && thisUser.hasRole("Flowsec")) {
            processFlowsecReport(p, request, thisUser, tw, 0);
        } else if (type.equals("flowsecsevconvscatter") && thisUser.hasRole("Flowsec")) {
            processFlowSecSecConfScatter(p, request, thisUser, tw);
        } else if (type.equals("barchartdata")) {
            processBarchartdata(p, request, thisUser, tw);
        } else if (type.equals("eventsummarylist") && thisUser.hasRole("Events")) {
            processEventSummaryList(p, request, thisUser, tw, 0);
        } else if (type.equals("eventtypelist") && thisUser.hasRole("Events")) {
            processEventTypeList(p, request, thisUser, tw, 0);
        } else if (type.equals("eventdevicelist") && thisUser.hasRole("Events")) {
            processEventDeviceList(p, request, thisUser, tw, 0);
        } else if (type.equals("eventlistsupplied") && thisUser.hasRole("Events")) {
            processEventListSuppliedType(p, request, thisUser, tw, 0);
        } else if (type.equals("eventgraph") && thisUser.hasRole("Events")) {
            processEventList(p, request, thisUser, tw, 1);
        } else if (type.equals("eventcategorygraph") && thisUser.hasRole("Events")) {
            processEventCategoryGraph(p, request, thisUser, tw, 1);
        } else if (type.equals("eventseveritygraph") && thisUser.hasRole("Events")) {
            processEventSeverityGraph(p, request, thisUser, tw, 1);
        } else if (type.equals("eventtypegraph") && thisUser.hasRole("Events")) {
            processEventTypeGraph(p, request, thisUser, tw, 1);
        } else if (type.equals("eventtypegraphrealtime") && thisUser.hasRole("Events")) {
            processEventTypeGraphRealtime(p, request, thisUser, tw, 1);
        } else if (type.equals("eventgraphrealtime") && thisUser.hasRole("Events")) {
            processEventGraphRealtime(p, request, thisUser, tw, 1);
        } else if (type.equals("ipresponse")) {
            processIPResponse(p, request, thisUser);
        } else if (type.equals("interfaceDetails")) {
            processInterfaceDetailsResponse(p, request, thisUser);
        } else if (type.equals("deviceDetails")) {
            processDeviceResponse(p, request, thisUser);
        } else if (type.equals("iptrace")) {
            processIPTrace(p, request, thisUser);
        } else if (type.equals("exportsettings") && thisUser.hasRole("Full Admin")) {
            CCustomerData.ros_2.databaseManager.addUserEvent(thisUser, requestSource, "Settings, Global, Export", type, paramsRequest.toString());
            
            try {
                CROSUtils.createFolders("exportsettings", ROS.EXPORT_CONFIG_SETTINGS);

                manageConfigSettingsFiles();
                String fname = request.getString("filename");
                fname = exportSettingsFile(fname);
                log.debug("Creating file " + fname);
                PrintWriter p2 = new PrintWriter(fname);
                processExportSettings(p2, request, thisUser);
                p2.close();
                File jsonFile = new File(fname);
                InputStream inputstream =  new FileInputStream(jsonFile);
                int bytesRead;
                int BUFFER_LENGTH = 4096;
                byte[] buffer = new byte[BUFFER_LENGTH];
                while ((bytesRead = inputstream.read(buffer)) != -1) {
                    String b = new String(buffer, 0, bytesRead, StandardCharsets.UTF_8);
                    p.print(b);
                }
                inputstream.close();
            } catch (Exception e) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("errors", e.fillInStackTrace());
                p.println(jsonResponse.toString());
                log.warn("ExportSettings " + e.fillInStackTrace());
            }

        } else if (type.equals("importsettings") && thisUser.hasRole("Full Admin")) {
            CCustomerData.ros_2.databaseManager.addUserEvent(thisUser, requestSource, "Settings Global Import", type, paramsRequest.toString());

            try {
            // The file to import is looked up in the export settings folder
            String fname = "";
            if (request.has("filename")) {
                fname = request.getString("filename");
                fname = exportSettingsFile(fname);
            } else {
                return;
            }

            String file_type = "Undetermined";
            String extension = "";
            int i = fname.lastIndexOf('.');
            if (i > 0) {
                extension = fname.substring(i + 1);
            }
            if (!extension.isEmpty() && !extension.equals("json")) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("errors", "Please import a json file.");
                p.println(jsonResponse.toString());
                log.debug(jsonResponse.toString());
                return;
            }

            File f = new File(fname);
            file_type = Files.probeContentType(f.toPath());
            log.debug("Importsettings content type = " + file_type);
             
            if (!file_type.contains("jspn")) {
            String json ="";
            json = Files.readString(Paths.get(fname), StandardCharsets.UTF_8);
            JSONObject jo = new JSONObject(json);
            processImportSettings(p, jo, thisUser);
            log.debug("Importsettings Imported configuration");
            } else {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("errors", "Please import a json file.");
                p.println(jsonResponse.toString());
                log.debug(jsonResponse.toString());
                return;
            }
            } catch (Exception e) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("errors", e.fillInStackTrace());
                p.println(jsonResponse.toString());
                log.debug(jsonResponse.toString());
                return;
            }
            
        } else if (type.equals("configurationout") && thisUser.hasRole("Full Admin")) {
            processConfigurationOut(p, request, thisUser);
        } else if (type.equals("configurationin") && thisUser.hasRole("Full Admin")) {
            processConfigurationIn(p, request, thisUser);
        } else if (type.equals("arp")) {
            if (thisUser.hasRole("Forensics")) {
                processArp(p, request, tw, thisUser);
            }
        } else if (type.equals("cam")) {
            if (thisUser.hasRole("Forensics")) {
                processCAM(p, request, tw, thisUser);
            }
        } else if (type.equals("interfaces")) {
            if (thisUser.hasRole("Forensics")) {
                processInterfacesHistoric(p, request, tw, thisUser);
            }
        } else if (type.equals("interfacelist")) {
            if (thisUser.hasRole("Forensics")) {
                deviceManager.processInterfaceList(p, request, tw, thisUser);
            }
        } else if (type.equals("interfacelistShort")) {
            if (thisUser.hasRole("Forensics")) {
                deviceManager.processInterfaceListShort(p, request, tw, thisUser);
            }
        } else if (type.equals("interfaceTypes")) {
            processInterfaceTypes(p, request, tw, thisUser);
        } else if (type.equals("deviceConnections")) {
            if (thisUser.hasRole("Forensics")) {
                deviceManager.deviceConnections(p, request, tw, thisUser);
            }
        } else if (type.equals("snmpwalk")) {
            deviceManager.snmpwalk(p, request, tw, thisUser);
        } else if (type.equals("testreportuser")) {
            if (thisUser.hasRole("Forensics")) {
                testReportUser(p, request, thisUser);
            }
        } else if (type.equals("pitcherserverlist")) {
            if (thisUser.hasRole("Forensics")) {
                clusterManager.getServerList(requestSource,p, request, thisUser);
            }

        } else if (type.equals("sqlquery")) {
            if (thisUser.hasRole("Full Admin")) {
                log.debug("query:" + request.getString("query"));
                Vector[] results = getDatabaseManager().getVectorHeadingsFromDBKW2(request.getString("query"), null);
                log.debug("query results[1].size():" + results[1].size());
                if (results[1].size() > 0) {
                    for (int i = 0; i < results[0].size(); i++) {
                        p.print(results[0].get(i));

                        if (i < results[0].size() - 1) {
                            p.print(",");
                        }
                    }

                    p.print("\n");
                    Vector<Object[]> vdata = results[1];
                    for (int i = 0; i < vdata.size(); i++) {
                        Object[] e = vdata.get(i);
                        for (int j = 0; j < e.length; j++) {
                            p.print(e[j]);
                            if (j < e.length - 1) {
                                p.print(",");
                            }
                        }
                        p.print("\n");
                    }
                }
            }

        } else if (type.equals("sqlquery2")) {
            if (thisUser.hasRole("Full Admin")) {
                log.debug("query:" + request.getString("query"));
                CReportDefinition report = new CReportDefinition();
                log.debug("query:" + report.directPopulate(request.getString("query")));

                Vector[] results = getDatabaseManager().getVectorHeadingsFromDBKW2(report.directPopulate(request.getString("query")), null);
                log.debug("query results[1].size():" + results[1].size());
                if (results[1].size() > 0) {
                    for (int i = 0; i < results[0].size(); i++) {
                        p.print(results[0].get(i));

                        if (i < results[0].size() - 1) {
                            p.print(",");
                        }
                    }

                    p.print("\n");
                    Vector<Object[]> vdata = results[1];
                    for (int i = 0; i < vdata.size(); i++) {
                        Object[] e = vdata.get(i);
                        for (int j = 0; j < e.length; j++) {
                            p.print(e[j]);
                            if (j < e.length - 1) {
                                p.print(",");
                            }
                        }
                        p.print("\n");
                    }
                }

            }

        } else if (type.equals("testadminuser")) {
            testAdminUser(p, request, thisUser);
        } else if (type.equals("snmpget")) {
            deviceManager.snmpget(p, request, tw, thisUser);
        } else if (type.equals("saveSavedReport")) {
            if (thisUser.hasRole("Reports, Saved Reports")) {
                saveSavedReport(p, request, tw, thisUser);
            } else {
                log.warn("user has no rights" + thisUser);
            }
        } else if (type.equals("sqlcancel")) {         
            cancelRunningQuery(p, request, tw, thisUser);   
        } else if (type.equals("listarchives") && thisUser.hasRole("Settings, Global")) {
            listavailablearchives(p, request, tw, thisUser);
        } else if (type.equals("load archive") && thisUser.hasRole("Settings, Global")) {
            loadarchive(p, request, tw, thisUser);
        } else if (type.equals("unload archive") && thisUser.hasRole("Settings, Global")) {
            unloadarchive(p, request, tw, thisUser);
        } else if (type.equals("scriptoutput")) {
            getScriptOutput(p, request, tw, thisUser);
        } else if(type.equals("test")){
            getTestOutput(p,request,tw,thisUser);
        } else if(type.equals("jobs")){
            getJobsOutput(p, request, tw, thisUser);
        } else if(type.equals("cloudtest")){
            getCloudTestOutput(p, request, tw, thisUser);
        } else if(type.equals("awspretest")){
            getAwsPretestOutput(p, request, tw, thisUser);
        } else if(type.equals("cloudpretestazure")){
            azureManager.getCloudPreTestOutput(p, request, tw, thisUser);
        } else if(type.equals("prefill-aws-edit-form")){
            getPrefilAwsForm(p, request, tw, thisUser);
        } else if(type.equals("gagastortrace")){
            createTraceOutput(p, request, tw, thisUser);
        } else if(type.equals("jobdelete")){
            deleteTraceJob(p, request, tw, thisUser);
        } else if(type.equals("searchips")){
            searchIPs(p, request, tw, thisUser);
        } else if(type.equals("natdevices")){
            deviceManager.getNATDevicesJSON(p,  request, tw, thisUser);
        } else if(type.equals("setReportNameDetails")){
            setReportNameDetails(p,request,tw,thisUser);
        } else if(type.equals("snmpstatus")){
            deviceManager.processSnmpStatus(p,  request, thisUser);
        } else if (!type.equals("")) {
            throw new UnsupportedOperationException("Not supported yet. _727");
        }

    }

}
