/*
 * Reports this server's status to a home server and saves a local copy. run gathers server
 * information and each customer's call-home stats into JSON, sends it through doHTTP and writes
 * the payload to health.json; doHTTP picks the HTTPS or plain path from the homeworldserver
 * setting. Both send paths build an HttpClient, through an optional authenticated proxy, post the
 * JSON and, unless testing, apply the reply to the license and blacklist data. Results and errors
 * land in shared fields of ros and ROS.license, which each call overwrites.
 */
package ros;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CHomeCaller implements Runnable {

    ROS ros;
    private static final Logger log = Logger.getLogger("CHomeCaller");

    CHomeCaller(ROS ros) {
        this.ros = ros;
    }

    @Override
    public void run() {
        // Stamped before any network work, so the time moves even when the call fails.
        ros.lastSavedCallHome = System.currentTimeMillis();

        JSONObject jso = new JSONObject();
        jso.put("serverInformation", ros.getServerInfo());
        JSONArray customers = new JSONArray();

        Enumeration<CCustomerData> e = ros.customers.elements();
        while (e.hasMoreElements()) {
            customers.put(e.nextElement().getCallHomeStats());
        }
        jso.put("cdInformation", customers);

        // Snapshot taken before blacklists is added, so health.json gets the server and customer
        // data without the subscribed blacklists, while the home server gets all three.
        String s = jso.toString();
        jso.put("blacklists", ros.getSubscribedblacklists());

        // Sent with testing false, so a good reply updates the license and blacklists; the file is
        // saved after the send whatever its outcome.
        doHTTP(jso, false);
        doSave(s);

    }

    /**
     * Builds the same payload as run minus blacklists and returns whether a reply body came back.
     * It also passes testing false, so a reply is applied as in run, but nothing is written to
     * health.json.
     */
    public boolean doHTTPTest() {
        ros.lastSavedCallHome = System.currentTimeMillis();

        JSONObject jso = new JSONObject();
        jso.put("serverInformation", ros.getServerInfo());
        JSONArray customers = new JSONArray();

        Enumeration<CCustomerData> e = ros.customers.elements();
        while (e.hasMoreElements()) {
            customers.put(e.nextElement().getCallHomeStats());
        }
        jso.put("cdInformation", customers);

        return doHTTP(jso, false);
    }

    /**
     * The one-argument form sends with testing true: the reply only sets the success flag and is
     * not applied.
     */
    public boolean doHTTP(JSONObject jso) {
        return doHTTP(jso, true);
    }

    /**
     * Clears the previous error text and records the payload before sending. Any homeworldserver
     * value containing https anywhere in the string takes the secure path.
     */
    public boolean doHTTP(JSONObject jso, boolean testing) {
        ros.callhomeErrors = "";
        ros.currentCallHomeData = jso;
        if (ros.runningargs.get("homeworldserver").contains("https")) {
            return doHTTPSecure(jso, testing);
        } else {
            return doHTTPInsecure(jso, testing);
        }
    }
    
    /**
     * Posts the raw JSON to /server and expects status 201.
     */
    public boolean doHTTPSecure(JSONObject jso, boolean testing) {
        log.debug("Calling home start testing:" + testing);

        StringBuilder res = new StringBuilder();
        HttpPost request = new HttpPost(ros.runningargs.get("homeworldserver") + "/server");
        int CONNECTION_TIMEOUT_MS = 5000;

        CloseableHttpClient client;
        // The 5000 ms timeouts apply only when a proxy is set; without one the request has no
        // config and the client defaults hold.
        if (!ros.proxyServer.isEmpty()) {
            HttpHost proxy = new HttpHost(ros.proxyServer, ros.proxyPort, "http");
            RequestConfig.Builder config = RequestConfig.custom()
                    .setProxy(proxy)
                    .setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
                    .setConnectTimeout(CONNECTION_TIMEOUT_MS)
                    .setSocketTimeout(CONNECTION_TIMEOUT_MS);
            // Credentials are scoped to the proxy host and port and supplied only when proxyUser
            // is non-empty.
            if (!ros.proxyUser.isEmpty()) {
                config.setAuthenticationEnabled(true);
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(
                        new AuthScope(ros.proxyServer, ros.proxyPort),
                        new UsernamePasswordCredentials(ros.proxyUser, ros.proxyPassword));
                client = HttpClientBuilder.create().setDefaultCredentialsProvider(credentialsProvider).build();

            } else {
                client = HttpClientBuilder.create().build();
            }

            RequestConfig configreq = config.build();
            request.setConfig(configreq);
        } else {
            client = HttpClientBuilder.create().build();
        }
        log.debug("Calling home mid testing:" + testing);
        try {
            request.addHeader("content-type", "application/x-www-form-urlencoded");

            request.setEntity(new StringEntity(jso.toString()));
            HttpResponse response = client.execute(request);

            // Any other status becomes an exception, so it lands in the catch below with res still
            // empty and the call counts as failed.
            if (response.getStatusLine().getStatusCode() != 201) {
                log.debug("Calling home res testing:" + testing + " Failed : HTTP error code : "
                        + response.getStatusLine().getStatusCode());

                throw new RuntimeException("Failed : HTTP error code : "
                        + response.getStatusLine().getStatusCode());
            }

            BufferedReader br = new BufferedReader(
                    new InputStreamReader((response.getEntity().getContent())));

            String output;
            // Lines are joined without separators, which the JSON parse below does not need.
            while ((output = br.readLine()) != null) {
                res.append(output);
            }
            log.debug("Calling home res testing:" + testing);
            // Parse, license update and blacklist refresh run in that order; a parse failure skips
            // the other two and is recorded in callhomeErrors.
            if (!testing) {
                ros.currentCallHomeResponse = new JSONObject(res.toString());
                ROS.license.updateFromHomeWorld(ros.currentCallHomeResponse);
                ros.updateBlackListDataFromLicense();
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
            ros.callhomeErrors = e.getMessage() + " " + e.fillInStackTrace().toString();
        } finally {
            // Shuts down the client's connections on every path, success or failure.
            client.getConnectionManager().shutdown();
        }
        log.debug("Calling home end testing:" + testing);

        // Success is judged only by whether any body text was read, so a non-empty reply that
        // failed to parse or apply still sets callHomeSuccess to 1.
        if (res.length() == 0) {
            ROS.license.callHomeSuccess = 0;
            return false;
        } else {
            ROS.license.callHomeSuccess = 1;
            return true;
        }

    }

    /**
     * Plain variant: posts the JSON as the form field jsonRequest to /homeworldsubmit.cgi and
     * expects status 200; otherwise it matches doHTTPSecure, except that callhomeErrors holds only
     * the exception message.
     */
    public boolean doHTTPInsecure(JSONObject jso, boolean testing) {
        log.debug("Calling home start testing:" + testing);

        StringBuilder res = new StringBuilder();
        HttpPost request = new HttpPost(ros.runningargs.get("homeworldserver") + "/homeworldsubmit.cgi");
        int CONNECTION_TIMEOUT_MS = 5000;

        CloseableHttpClient client;
        if (!ros.proxyServer.isEmpty()) {
            HttpHost proxy = new HttpHost(ros.proxyServer, ros.proxyPort, "http");
            RequestConfig.Builder config = RequestConfig.custom()
                    .setProxy(proxy)
                    .setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
                    .setConnectTimeout(CONNECTION_TIMEOUT_MS)
                    .setSocketTimeout(CONNECTION_TIMEOUT_MS);
            if (!ros.proxyUser.isEmpty()) {
                config.setAuthenticationEnabled(true);
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(
                        new AuthScope(ros.proxyServer, ros.proxyPort),
                        new UsernamePasswordCredentials(ros.proxyUser, ros.proxyPassword));
                client = HttpClientBuilder.create().setDefaultCredentialsProvider(credentialsProvider).build();

            } else {
                client = HttpClientBuilder.create().build();
            }

            RequestConfig configreq = config.build();
            request.setConfig(configreq);
        } else {
            client = HttpClientBuilder.create().build();
        }
        log.debug("Calling home mid testing:" + testing);
        try {
            request.addHeader("content-type", "application/x-www-form-urlencoded");

            request.setEntity(new StringEntity("jsonRequest=" + jso.toString()));
            HttpResponse response = client.execute(request);

            if (response.getStatusLine().getStatusCode() != 200) {
                log.debug("Calling home res testing:" + testing + " Failed : HTTP error code : "
                        + response.getStatusLine().getStatusCode());

                throw new RuntimeException("Failed : HTTP error code : "
                        + response.getStatusLine().getStatusCode());
            }

            BufferedReader br = new BufferedReader(
                    new InputStreamReader((response.getEntity().getContent())));

            String output;
            while ((output = br.readLine()) != null) {
                res.append(output);
            }
            log.debug("Calling home res testing:" + testing);
            if (!testing) {
                ros.currentCallHomeResponse = new JSONObject(res.toString());
                ROS.license.updateFromHomeWorld(ros.currentCallHomeResponse);
                ros.updateBlackListDataFromLicense();
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
            ros.callhomeErrors = e.getMessage();
            log.debug(res);
        } finally {
            client.getConnectionManager().shutdown();
        }
        log.debug("Calling home end testing:" + testing + " " + res.length());

        if (res.length() == 0) {
            ROS.license.callHomeSuccess = 0;
            return false;
        } else {
            ROS.license.callHomeSuccess = 1;
            return true;
        }

    }

    /**
     * Writes to webapps/static/health.json under resourceLocation, replacing any earlier file; a
     * write failure is only logged.
     */
    private void doSave(String s) {
        //save json obj
        try {
            Files.write(Paths.get(ros.runningargs.get("resourceLocation") + File.separator + "webapps" + File.separator + "static" + File.separator + "health.json"), s.getBytes());
        } catch (IOException e) {

            log.warn(e, e.fillInStackTrace());
        }

    }

    
}
