package ros;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServletResponse;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.cloud.CCloudConnectionManager;
import ros.servers.CGigastor;

public class ROS {
    private static final Logger log = Logger.getLogger("ROS");
    public ConcurrentHashMap<String,CGigastor> gigastors = new ConcurrentHashMap<>();
    public  static  CCustomerData customerData;
    public CDatabaseManager databaseManager;
    public  static  CLicense license;
    public static String EXPORT_CONFIG_SETTINGS;
    public CCloudConnectionManager awsmanager;


    
    /**
     * Keys listed here are left out of the General Settings export, and importing never deletes or
     * overwrites them. This keeps values specific to this server in place when a file from another
     * server is imported.
     */
    private static final List<String> GENERAL_KEYS_NOEXPORT = Arrays.asList("serverName", "zeromq_brokers", "zeromq_enabled_by_apexid", "zeromq_enabled_by_apexassetname", "permitTgUpdatesId", "permitTgUpdatesName");
    /**
     * Keys listed here are protected in serverparams in the same way. An import never deletes or
     * replaces them, even when the file contains them.
     */
    private static final List<String> STORAGE_KEYS_NOEXPORT = Arrays.asList("serverid", "monitorDiskDrive", "clustersettings", "uniqueids", "oldestrealtime", "license", "installtime");


    /**
     * Replaces serverparams rows key by key from the imported array. An empty array deletes every
     * row whose key is not protected. A non-empty array touches only the keys it contains and
     * leaves all other rows as they are.
     */
    private void importStorageSettings (JSONArray data, JSONObject response) {
        // An empty "Storage" array means clear all settings that are not protected. It is not a
        // no-op.
        if (data.length() == 0) {
            Vector<Object[]> v = CCustomerData.ros_2.databaseManager.getVectorFromDBKW2("select key,value from serverparams");
            for (Object[] o : v) {
                String key = (String) o[0];
                String value = (String) o[1];
                if (!(STORAGE_KEYS_NOEXPORT.contains(key))) {
                        log.debug("importStorageSettings delete from serverparams key:" + key + " value: " + value);
                        CCustomerData.ros_2.databaseManager.executePrepared("delete from serverparams where key=?", new Object[]{key});
                }
            }
        }
        for (int i=0; i<data.length(); i++) {
            JSONObject jso = data.getJSONObject(i);
            String key = jso.getString("key");
            String value = jso.getString("value");
            // Protected keys in the file are skipped, so the local value stays.
            if (!(STORAGE_KEYS_NOEXPORT.contains(key))) {
                log.debug("importStorageSettings delete from serverparams key:" + key + " value: " + value);
                // The delete comes before the insert so that each key ends up with exactly one
                // row. If the array holds the same key twice, the last entry wins.
                CCustomerData.ros_2.databaseManager.executePrepared("delete from serverparams where key=?", new Object[]{key});
                log.debug("importStorageSettings insert into serverparams key:" + key + " value: " + value);
                CCustomerData.ros_2.databaseManager.executePrepared("insert into serverparams  (key,value) values (?,?)", new Object[]{key, value});
            }
        }
    }

    
    /**
     * Writes under "General Settings", the same key that processImportSettings reads back. Ids are
     * exported, but importGeneralSettings does not reuse them.
     */
    private void exportGeneralSettings (JSONObject response)
    {
        JSONArray jsa = new JSONArray();
        Vector<Object[]> v = CCustomerData.ros_2.databaseManager.getVectorFromDBKW2("select id,customerid,key,settings from customersettings");
        for (Object[] o: v) {
            int id = ((Number) o[0]).intValue();
            int cid = ((Number) o[1]).intValue();
            String key = (String)o[2];
            String settings = (String)o[3];
                if (!(GENERAL_KEYS_NOEXPORT.contains(key))){
                    jsa.put(new JSONObject().put("id", id)
                            .put("customerid", cid)
                            .put("key", key)
                            .put("settings", settings));
                }
        }
        response.put("General Settings", jsa);
    }


    /**
     * Replaces customersettings rows by key. The delete matches on key only, so an imported row
     * removes the rows for that key under every customerid. An empty array clears every key that
     * is not protected.
     */
    private void importGeneralSettings (JSONArray data, JSONObject response) {
        if (data.length() == 0) {
            Vector<Object[]> v = CCustomerData.ros_2.databaseManager.getVectorFromDBKW2("select id,customerid,key,settings from customersettings");
            for (Object[] o : v) {
                String key = (String) o[2];
                if (!(GENERAL_KEYS_NOEXPORT.contains(key))) {
                    log.debug("importGeneralSettings delete from customersettings key: " + key);
                    CCustomerData.ros_2.databaseManager.executePrepared("delete from customersettings where key=?", new Object[]{key});
                }
            }
        }
        for (int i=0; i<data.length(); i++)
         {
            JSONObject jso = data.getJSONObject(i);
            // The value is discarded, but getInt still throws when "id" is missing or not numeric.
            // Such an entry aborts the import.
            jso.getInt("id");
            // Each imported row gets a fresh id, so ids from another server cannot collide with
            // local ones.
            int newid = databaseManager.getNewUniqueID();
            int cid = jso.getInt("customerid");
            String key = jso.getString("key");
            String settings = jso.getString("settings");
             if (!(GENERAL_KEYS_NOEXPORT.contains(key))) {
                log.debug("importGeneralSettings delete from customersettings key: " + key);
                // If two entries in the array share a key, the second delete removes the first
                // insert. Only the last entry survives, even when the customerids differ.
                CCustomerData.ros_2.databaseManager.executePrepared("delete from customersettings where key=?", new Object[]{key});
                 log.debug("importGeneralSettings insert into customersettings id:" + newid + " customerid:" + cid + " key:" + key + "settings: " + settings);
                CCustomerData.ros_2.databaseManager.executePrepared("insert into customersettings  (id,customerid,key,settings) values (?,?,?,?)",
                        new Object[]{newid, cid, key, settings});
            }
        }
    }

    /**
     * Writes only the sections named in "items". Matching is by substring, so "Profiles,Storage"
     * exports both sections. When "items" is absent or empty, the output holds only the metadata.
     */
    private void processExportSettings(PrintWriter p, JSONObject request, CUser thisUser) {

        JSONObject response = new JSONObject();
        Date d = new Date(System.currentTimeMillis());
        String expItems = "";
        log.debug("processExportSettings Request = " + request.toString());
        if (request.has("items")) {
            expItems = request.getString("items");
        }
        if (expItems.contains("Named Ports")) {
            customerData.exportConfigurationForNamedPorts(response);
        }
        if (expItems.contains("Flow Objects")) {
            customerData.exportConfigurationForFlowObjects(response);
        }
        if (expItems.contains("Defined Applications")) {
            customerData.exportConfigurationForDefinedApplications(response);
        }
        if (expItems.contains("Profiles")) {
            customerData.exportConfigurationForProfiles(response);
        }
        if (expItems.contains("Defined Services")) {
            customerData.exportConfigurationForDefinedServices(response);
        }

        if (expItems.contains("Storage")) {
            exportStorageSettings(response);
        }
        if (expItems.contains("Syslog Parsers")) {
            customerData.exportSyslogParsers(response);
        }
        if (expItems.contains("General Settings")) {
            exportGeneralSettings(response);
        }

        // Metadata is added after the selected sections, so it is present even when no section was
        // chosen.
        getMetadata(response);
        log.debug(response);
        p.print(response.toString());
    }

    /**
     * Every failure prints a JSON object with an "errors" field and returns false. A true result
     * means processImportSettings has already printed its own response.
     */
    public boolean importConfigSettings(JSONObject jo,PrintWriter p, CUser thisUser) {
        try {
            String fname = jo.getString("filename");
            log.debug("importConfigSettings: Got file name");
            fname = EXPORT_CONFIG_SETTINGS + File.separator +fname;
            // Both paths are made absolute and normalized before the comparison. A name like
            // "../x" resolves outside the export directory and is rejected before any file is
            // opened.
            Path exportDir = Paths.get(EXPORT_CONFIG_SETTINGS + File.separator).toAbsolutePath().normalize();
            Path importPath = Paths.get(fname).toAbsolutePath().normalize();
            if (!importPath.startsWith(exportDir)) {
                JSONObject  jsonResponse = new JSONObject();
                jsonResponse.put("errors","Invalid file name.");
                p.println(jsonResponse.toString());
                log.debug(jsonResponse.toString());
                return false;
            }
            String fileType = "Undetermined";
            String extension = "";
            // The extension is taken after the last dot. "cfg.json" and a name with no dot pass,
            // while "cfg.txt" is rejected below.
            int i = fname.lastIndexOf('.');
            if (i > 0) {
                extension = fname.substring(i+1);
            }
            if (extension.isEmpty() || extension.equals("json")) {
                try
                {
                    File f = new File(fname);
                    FileInputStream input = new FileInputStream(f);
                    // Only the first byte is checked. The file must begin with "{" directly, with
                    // no whitespace or byte-order mark before it.
                    byte buffer = (byte) input.read();
                    // With an empty file, the check falls through here and the JSON parse below
                    // throws. The outer catch then reports that error.
                    if (buffer == -1)
                    {
                        //End of file, nothing was read, we'll just let it be fileType="Undetermined"
                        input.close();
                    }
                    else
                    {
                        String b = new String(new byte[]{buffer}, StandardCharsets.UTF_8);
                        System.out.print(b);
                        if (b.equals("{")) {
                        }
                        else {
                            JSONObject  jsonResponse = new JSONObject();
                            jsonResponse.put("errors","JSON File should begin with a {");
                            p.println(jsonResponse.toString());
                            log.debug(jsonResponse.toString());
                            input.close();
                            return false;
                        }
                        input.close();

                    }
                }
                catch (Exception e)
                {
                    JSONObject  jsonResponse = new JSONObject();
                    jsonResponse.put("errors",e.fillInStackTrace());
                    p.println(jsonResponse.toString());
                    log.debug(jsonResponse.toString());
                    return false;
                }

            } else {
                JSONObject  jsonResponse = new JSONObject();
                jsonResponse.put("errors","Please import a json file.");
                p.println(jsonResponse.toString());
                log.debug(jsonResponse.toString());
                return false;
            }
            // The whole file is read again for parsing, because the stream above has already been
            // closed.
            String json = Files.readString(Paths.get(fname), StandardCharsets.UTF_8);
            log.debug("importConfigSettings: read file " + fname);
            JSONObject joo = new JSONObject(json);
            log.debug("importConfigSettings Read file");
            processImportSettings(p, joo, thisUser);
        } catch (Exception e) {
            JSONObject  jsonResponse = new JSONObject();
           jsonResponse.put("errors",e.fillInStackTrace());
            p.println(jsonResponse.toString());
            log.debug(jsonResponse.toString());
            return false;
        }
        return true;
    }

    /**
     * Sections are applied in this fixed order, whatever their order in the file. An exception in
     * a later section does not undo the sections already imported, and the error reaches the catch
     * in importConfigSettings.
     */
    private void processImportSettings(PrintWriter p, JSONObject request, CUser thisUser) {
        JSONObject response = new JSONObject();
        boolean hasImportSettings = false;


        if (request.has("Named Ports")) {
            log.debug("Request has key Named Ports");
            customerData.importConfigurationForNamedPorts(request.getJSONArray("Named Ports"), response);
            hasImportSettings = true;
        }
        if (request.has("Flow Objects")) {
            log.debug("Request has key Flow Objects");
            customerData.importConfigurationForFlowObjects(request.getJSONArray("Flow Objects"), response);
            hasImportSettings = true;
        }
        if (request.has("Defined Applications")) {
            log.debug("Request has key Defined Applications");
            customerData.importConfigurationForDefinedApplications(request.getJSONArray("Defined Applications"), response);
            hasImportSettings = true;
        }
        if (request.has("Profiles")) {
            log.debug("Request has key Profiles");
            customerData.importConfigurationForProfiles(request.getJSONArray("Profiles"), response);
            hasImportSettings = true;
        }
        if (request.has("Syslog Parsers")) {
            log.debug("Request has key Syslog Parsers");
            customerData.importConfigurationForSyslogParsers(request.getJSONArray("Syslog Parsers"), response);
            // A file with "Syslog Parsers" must also contain "Syslog Parsers Default". Otherwise
            // getJSONArray throws after the parsers themselves have been imported.
            customerData.importConfigurationForSyslogParsersDefault(request.getJSONArray("Syslog Parsers Default"), response);
            hasImportSettings = true;
        }
        if (request.has("Storage")) {
            log.debug("Request has key Storage");
            importStorageSettings(request.getJSONArray("Storage"), response);
            hasImportSettings = true;
        }
        if (request.has("General Settings")) {
            log.debug("Request has key General Settings");
            importGeneralSettings(request.getJSONArray("General Settings"), response);
            hasImportSettings = true;
        }
        if (request.has("Defined Services")) {
            log.debug("Request has key Defined Services");
            customerData.importConfigurationForDefinedServices(request.getJSONArray("Defined Services"), response);
            hasImportSettings = true;
        }
        // A file that holds none of the known section keys, for example only metadata, is reported
        // as an error.
        if (!hasImportSettings){
            response.put("errors", "No Settings found to Import");
        }
        // The success flag is set only when no importer wrote anything into the response. Any
        // entry from an importer suppresses it.
        if (response.isEmpty()) {
            response.put("sucess", true);
        }
        log.debug(response);
        p.print(response.toString());
    }

    /**
     * Always returns the full configuration, including the database part, with no section
     * selection.
     */
    @SuppressWarnings("Duplicates")
    private void processConfigurationOut(PrintWriter p, JSONObject request, CUser thisUser) {
        JSONObject response = new JSONObject();
        customerData.getConfigurationForNamedPorts(response);
        customerData.getConfigurationForFlowObjects(response);
        customerData.getConfigurationForDefinedApplications(response);
        customerData.getConfigurationForProfiles(response);
        databaseManager.getConfiguration(response);

        getMetadata(response);
        log.debug(response);
        p.print(response.toString());
    }

    private void processConfigurationIn(PrintWriter p, JSONObject request, CUser thisUser) {
        JSONObject response = new JSONObject();
        log.debug("processConfigurationIn***********");
        // The database configuration is applied before the customer sections.
        if (request.has("Database")) {
            log.debug("Request has key Database");
            databaseManager.setConfiguration(request.getJSONObject("Database"), response);
        }

        if (request.has("Named Ports")) {
            log.debug("Request has key Named Ports");
            customerData.setConfigurationForNamedPorts(request.getJSONArray("Named Ports"), response);
        }
        if (request.has("Flow Objects")) {
            log.debug("Request has key Flow Objects");
            customerData.setConfigurationForFlowObjects(request.getJSONArray("Flow Objects"), response);
        }
        if (request.has("Defined Applications")) {
            log.debug("Request has key Defined Applications");
            customerData.setConfigurationForDefinedApplications(request.getJSONArray("Defined Applications"), response);
        }
        if (request.has("Profiles")) {
            log.debug("Request has key Profiles");
            customerData.setConfigurationForProfiles(request.getJSONArray("Profiles"), response);
        }
        // The success flag is written only when no setter added anything to the response.
        if (response.isEmpty()) {
            response.put("sucess", true);
        }
        log.debug(response);
        p.print(response.toString());
    }

    /**
     * The server id is stored before the license is updated. The license value is trimmed of
     * surrounding whitespace first.
     */
    public void addLicense(CUser thisUser,String serverid,String paramValue) {
        log.warn("addLicense: "+ serverid);
        databaseManager.setServerID(serverid);

        license.update(paramValue.trim(),false);

    }
    
    public void addLicense(CUser thisUser,String paramValue) {
        
          license.update(paramValue.trim(),false);

    }

    private void getTestOutput(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        if (request.has("target"))
        {
            if (request.getString("target").equals("Gigastor"))
            {
                if (request.has("id") && gigastors.containsKey(request.getString("id")))
                {
                    log.debug(request.getString("id"));
                    CGigastor t = gigastors.get(request.getString("id"));
                    if (t.test(""+Math.random()))
                        p.print("{\"success\":true,\"type\":\"gagastortest\"}");
                    else
                        p.print("{\"success\":false,\"message\":\""+t.error+"\",\"type\":\"gagastortest\"}");
                }
                else
                {
                    log.warn("No such gigastor test:"+request.toString());
                    p.print("{\"success\":false,\"message\":\"No such gigastor\",\"type\":\"gagastortest\"}");
                } 
            }
        }
    }

    private void createTraceOutput(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        // "tstarttime" and "tendtime" are not part of this check. If either is missing, getString
        // throws inside the trace call.
        if (request.has("filter") && request.has("instanceId") && request.has("fileid") && request.has("target"))
        {
            if (request.getString("target").equals("Gigastor"))
            {
                if (request.has("id") && gigastors.containsKey(request.getString("id")))
                {
                    log.debug(request.toString());
                    CGigastor t = gigastors.get(request.getString("id"));
                    // The start and end times are sent as one JSON string with the fields
                    // timeStart and timeEnd.
                    if (t.createTrace(""+Math.random(),request.getString("filter"),
                            new JSONObject().put("timeStart", request.getString("tstarttime")).put("timeEnd", request.getString("tendtime")).toString(),
                                request.getString("fileid"),request.getString("instanceId"),thisUser)) {
                        // The original request is echoed back in both the success and failure
                        // replies.
                        p.print("{\"success\":true,\"type\":\"gagastortrace\",\"request\":" + request + "}");
                    } else {
                        p.print("{\"success\":false,\"message\":\"" + t.error + "\",\"type\":\"gagastortrace\",\"request\":" + request + "}");
                    }
                }
                else
                {
                    log.warn("No such gigastor test:"+request.toString());
                    p.print("{\"success\":false,\"message\":\"No such gigastor\",\"type\":\"gagastortrace\",\"request\":" + request + "}");
                } 
            }
            else
            {
                log.warn("Problem with trace request " + request.toString());
            }    

        }

        else {
            log.warn("Problem with trace request " + request.toString());

        }
    }
    private void getCloudTestOutput(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        if (request.has("apikey") && request.has("region"))
        {
            // The apikey must already be a key of awsmanager.connections. Unknown keys get a
            // failure reply without any test being run.
            if (awsmanager.connections.containsKey(request.getString("apikey")))
                p.print(awsmanager.getTestResults(request.getString("apikey"),request.getString("region")));
            else
            {
                log.warn("No such apikey :"+request.toString());
                p.print("{\"success\":false,\"message\":\"No such apikey\"}");
            } 
        }
    }
    
    private void getAwsPretestOutput(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        String roleArn = "";  // Keep it empty, if choose the credential keys path.
        if (request.has("roleArn")) {
            roleArn = request.getString("roleArn");
        }

        // "roleArn" is optional and stays empty when absent, but the apikey, region and secret are
        // always required.
        if (request.has("apikey") && request.has("region") && request.has("awssecret")) {
            // Extract the value of "isrolebased" parameter from the request
            boolean isRoleBased = false;   // Default value, if isrolebased is set to 0
            // Any other value, for example "0" or "yes", leaves isRoleBased false.
            if (request.has("isrolebased")) {
                String isRoleBasedStr = request.getString("isrolebased");
                // Parse the isrolebased parameter (handle both "true" and 1 cases)
                isRoleBased = "1".equals(isRoleBasedStr) || "true".equalsIgnoreCase(isRoleBasedStr);
            }

            JSONObject result = awsmanager.testAwsConnectionValidity(
                    request.getString("apikey"),
                    request.getString("awssecret"),
                    request.getString("region"),
                    isRoleBased,
                    roleArn
            );
            p.print(result.toString());
        } else {
            log.warn("Missing required parameters for AWS pretest");
            p.print("{\"retMsg\":\"Missing required parameters\"}");
        }
    }

    
    private void deleteTraceJob(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        if (request.has("target"))
        {
            if (request.getString("target").equals("Gigastor"))
            {
                // A missing "jobid" gets the same "No such gigastor" reply as an unknown id.
                if (request.has("id") && gigastors.containsKey(request.getString("id")) && request.has("jobid"))
                {   
                    log.debug("deleteTraceJob:"+request.getString("id") +" "+request.getString("jobid"));
                    CGigastor t = gigastors.get(request.getString("id"));
                    JSONObject jobs = t.deleteJob(""+Math.random(),request.getString("jobid"));
                    p.print(jobs.toString());
                }
                else
                {
                    log.warn("No such gigastor test:"+request.toString());
                    p.print("{\"success\":false,\"message\":\"No such gigastor\"}");
                }
            }
        }
    }
    
    /**
     * Prints nothing when "connectionName" is absent. Exceptions are only logged, so the reply is
     * empty as well in that case.
     */
    private void getPrefilAwsForm(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        try {
            if(request.has("connectionName"))
            {
                JSONObject jsonResponse =CCustomerData.ros_2.getAwsS3ConfigService().getAwsConnectionData(request.getString("connectionName"));
                p.print(jsonResponse.toString());
            }

        }
        catch (Exception e)
        {
            log.error(e,e.fillInStackTrace());
        }
    }
    
    private void getJobsOutput(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        if (request.has("target"))
        {
            if (request.getString("target").equals("Gigastor"))
            {
                if (request.has("id") && gigastors.containsKey(request.getString("id")))
                {
                    log.debug(request.getString("id"));
                    CGigastor t = gigastors.get(request.getString("id"));
                    JSONObject jobs = t.getJobs(""+Math.random(),thisUser);
                    p.print(jobs.toString());
                }
                else
                {
                    log.warn("No such gigastor test:"+request.toString());
                    p.print("{\"success\":false,\"message\":\"No such gigastor\"}");
                } 
            }
        }
    }

    @SuppressWarnings("Duplicates")
    public void getTraceFileOutput(HttpServletResponse response, JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        if (request.has("target"))
        {
            if (request.getString("target").equals("Gigastor"))
            {
                // On success the trace is written by getTrace directly to the servlet response. No
                // PrintWriter is opened here on that path.
                if (request.has("fileid") && request.has("id") &&  gigastors.containsKey(request.getString("id")))
                {
                    log.debug(request.getString("id"));
                    CGigastor t = gigastors.get(request.getString("id"));
                    t.getTrace(response,request.getString("fileid"));
                }
                else
                {
                    PrintWriter p = null;

                    try 
                    {
                        p = response.getWriter();
                        log.warn("No such gigastor test:"+request.toString());
                        p.print("{\"success\":false,\"message\":\"No such gigastor\"}");
                    } catch (IOException ex) 
                    {
                        java.util.logging.Logger.getLogger(ROS.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                    }
                    finally
                    {    
                        p.close();
                    }
                } 
            }
        }

    }

 
    /**
     * Prints nothing when the script id is unknown or either field is missing.
     */
    private void getScriptOutput(PrintWriter p,JSONObject request,CTimeWindow tw,CUser thisUser)
    {
        if (request.has("UUID") && request.has("scriptid"))
        {
            log.debug(request.getString("UUID") + " " + request.getInt("scriptid"));
            if (customerData.eventRunnerManager.scripts.containsKey(request.getInt("scriptid")))
            {
                p.print(customerData.eventRunnerManager.scripts.get(request.getInt("scriptid")).getOutput(request.getString("UUID")));
            }
        }
    }
    

    /**
     * Maps "resultType" without regard to case: "table" gives 0, "graph" 1, "latest" 2 and "none"
     * -1. A missing or unrecognized value falls back to 0, the same as "table".
     */
    private int getResultType(JSONObject request)
    {
        if (request.has("resultType")) {
            if (request.getString("resultType").toLowerCase().equals("table"))
                return 0;
            else if (request.getString("resultType").toLowerCase().equals("graph"))
                return 1;
            else if (request.getString("resultType").toLowerCase().equals("latest"))
                return 2;
            else if (request.getString("resultType").toLowerCase().equals("none"))
                return -1;
        }
        
        return 0;
    }
}
