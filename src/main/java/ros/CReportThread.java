/*
 * Runs one report request on its own thread by passing it to CReports.processAPIGet with no
 * writer. When the run ends, the request leaves the outstanding list under its myid, and the
 * elapsed milliseconds are logged. The constructor only stores its arguments.
 */
package ros;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.reports.CReports;

/**
 * Runs one asynchronous report request; its result is stored in savedreportdata, and it leaves
 * ROS.reportThreads (the queriesoutstanding list) when done.
 */
public class CReportThread implements Runnable {
    private static final Logger log = Logger.getLogger("CReportThread");

    public Thread thread;
    CReports reports;
    JSONObject request;
    CUser user;
    String type;
    CTimeWindow tw;

    public CReportThread(CReports reports, JSONObject request, CUser user, String type, CTimeWindow tw) {
        this.reports = reports;
        this.request = request;
        this.user = user;
        this.type = type;
        this.tw = tw;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        try {
            reports.processAPIGet(null, request, user, type, tw);
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the thread ends normally.
            log.warn(request + " " + e, e);
        } finally {
            // Done in finally, so a failed report also leaves the outstanding list.
            reports.ros.reportThreads.remove(request.getString("myid"));
        }
        log.debug(request.getString("myid") + " took:" + (System.currentTimeMillis() - start));
    }
}
