/*
 * Queues flow records by event type, and a background loop turns the queued records into
 * blacklist-hit events; profiler exceptions are built directly when reported. Each event becomes a
 * JSON object plus a tab-separated row whose last columns hold the GeoIP country, subdivision and
 * coordinates of the flow's other endpoint. addDNSToEventAndSubmit is the shared sink: it
 * registers a trigger, may forward the JSON to syslog and mail by trigger type, then appends the
 * row to an events table buffer. Producers call addEvent, and run, on its own thread, consumes
 * through processAddedEvents while ROS.keepRunning holds.
 */
package ros;

import com.maxmind.db.CHMCache;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.record.Location;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.servers.CFlowRecord;

public class CEventHandler implements Runnable {

    private final static Logger log = Logger.getLogger("CEventHandler");
    ROS ros;
    /**
     * GeoIP city reader; it stays null when the database file cannot be opened, and
     * getLocationString then falls back to empty location columns.
     */
    DatabaseReader geoipdb;
    

    CEventHandler(ROS ros) {
        this.ros = ros;
        try {
            // The database is read from resourceLocation/prepos/GeoLite2-City.mmdb, with a
            // concurrent-map cache so repeated lookups of the same address are served from memory.
            geoipdb = new DatabaseReader.Builder(new File((String) ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "GeoLite2-City.mmdb")).withCache(new CHMCache()).build();
        } catch (IOException ex) {
            // The failure is only logged, so construction still succeeds and the handler runs
            // without location data.
            java.util.logging.Logger.getLogger(CEventHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void run() {
        // Polls about every 100 ms; an interrupt during the sleep is logged and the loop goes on,
        // so only clearing ROS.keepRunning ends it.
        while (ROS.keepRunning) {
            try {
                processAddedEvents();
                Thread.sleep(100);
            } catch (final InterruptedException ex) {
                java.util.logging.Logger.getLogger(CDatabaseManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Returns four tab-prefixed fields (country ISO code, most specific subdivision name,
     * latitude, longitude) that fill the country, division, latit and longd columns ending each
     * event row.
     */
    String getLocationString(BigInteger address) {
        if (geoipdb == null) {
            // Same shape as a failed lookup, with two empty text fields and zero coordinates, so
            // the row keeps its column count.
            return "\t\t\t0\t0";
        }
        try {
            // The numeric address is turned back into text before the lookup. Missing coordinates
            // are written as 0, but a null country code or subdivision name would be concatenated
            // as the text null.
            CityResponse response = geoipdb.city(InetAddress.getByName(CROSUtils.inet_btoa(address)));
            Location location = response.getLocation();
            return "\t"+response.getCountry().getIsoCode()+"\t"+response.getMostSpecificSubdivision().getName()+"\t"+(location.getLatitude() == null ? 0 : location.getLatitude())+"\t"+(location.getLongitude() == null ? 0 : location.getLongitude());
        } catch (IOException ex) {
            log.warn(ex, ex.fillInStackTrace());
        } catch (GeoIp2Exception ex) {
            log.warn(ex, ex.fillInStackTrace());
        }
        // Reached after an I/O error or a GeoIp2Exception such as an address absent from the
        // database; both are logged as warnings.
        return "\t\t\t0\t0";
    }
    

    /**
     * Builds and submits a profiler exception event at once, without queueing; only event type -20
     * produces anything and other values are ignored. The flow's source is the eventer, and its
     * destination is the target whose location is recorded.
     */
    void addEventforProfiler(CProfiler profiler, int eventTypes, CFlowRecord flowRecord, String profilename) {
        switch (eventTypes) {
            case -20:
                // The JSON gets the event time both raw and formatted, plus the profile name and
                // the application name looked up from the flow's appid.
                JSONObject fd = flowRecord.toJSON().put("time", flowRecord.now).put("timeH", CROSUtils.getDateLong(flowRecord.now));
                fd.put("Eventer", CROSUtils.inet_btoa(flowRecord.srcadd));
                fd.put("Profile", profilename);
                fd.put("eventname", "Profiler Exception");
                fd.put("Application", ROS.customerData.getApplicationName(Integer.valueOf(flowRecord.appid)));
                // On Postgres the table name carries the window start, which is starttime rounded
                // down to a multiple of ROS.eventsWindow: starttime 1000 with a window of 300
                // gives 1000 - 100, so events_900. Other databases use the single events table.
                addDNSToEventAndSubmit(flowRecord.now,
                        ROS.triggertypesByName.get("Profile Exception"),
                        fd,
                       "events" + (ROS.isPostgres ? "_" + (flowRecord.starttime - (flowRecord.starttime % ROS.eventsWindow)) : "")
                        + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country,division,latit,longd)",
                        null,
                        false,
                        ROS.eventsWindow,
                        "0\t" + flowRecord.device.ip + "\t"+flowRecord.starttime+"\t"+eventTypes+"\t8\t" + CROSUtils.inet_btoa(flowRecord.srcadd)  + "\tProfiler Exception "+profiler.name + "("+profiler.id+")\t1\t" ,
                        "\tProfiler\t"+profilename+"\t100\t100\t"+CROSUtils.inet_btoa(flowRecord.dstadd)+getLocationString(flowRecord.dstadd)+"\n"
                );
            break;
        }
    }

    /**
     * Empties every per-type queue, oldest record first, and removes each record before handling
     * it, so a failing record is not retried. Only types -12 and -11 become events; records of
     * other types are removed and discarded.
     */
    void processAddedEvents() {
        eventVectors.forEach((eventTypes, flowRecordVector) -> {
            log.debug("Processing processAddedEvents events type " + eventTypes+ " "+flowRecordVector.size() );
            // The emptiness check runs on each pass, so records that addEvent appends while the
            // queue is being emptied are picked up in the same sweep.
            while (!flowRecordVector.isEmpty()) {
                CFlowRecord flowRecord = flowRecordVector.remove(0);
                log.debug( eventTypes +"\n"+flowRecord.toJSON());

                try {
                    switch (eventTypes) {
                        case -12:
                            log.debug( eventTypes +"\n" + flowRecord.toJSON());
                            // For -12 the destination address is the blacklisted one: its
                            // subscription's hit counter is raised, it becomes the eventer, and
                            // the source becomes the target whose location fills the last columns.
                            CBlacklistSubscription blacklist = ros.getBlacklistName(flowRecord.dstadd);
                            blacklist.hits++;
                            log.debug( eventTypes +"\n"+ flowRecord.toJSON());

                            JSONObject fd = flowRecord.toJSON().put("time", flowRecord.now).put("timeH", CROSUtils.getDateLong(flowRecord.now));
                            fd.put("Eventer", CROSUtils.inet_btoa(flowRecord.dstadd));
                            fd.put("Black List Type", "Destination");
                            fd.put("Black List", blacklist.url);
                            fd.put("eventname", "Black List Dst");
                            fd.put("Application", ROS.customerData.getApplicationName(Integer.valueOf(flowRecord.appid)));
                            log.debug( eventTypes +"\n"+ flowRecord.toJSON());

                            // Row layout: customer id 0, device ip, start time, event type, source
                            // type 8, eventer address, message and datatype 1 come before the JSON
                            // data column. After it come the blacklist url and display name as
                            // datasource and category, then its confidence and severity, the
                            // target address and its four location fields, and a final newline.
                            addDNSToEventAndSubmit(flowRecord.now, 
                                    ROS.triggertypesByName.get("Black List Dst"), fd, 
                                    "events" + (ROS.isPostgres ? "_" + (flowRecord.starttime - (flowRecord.starttime % ROS.eventsWindow)) : "")
                                    + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country,division,latit,longd)",
                                    null,
                                    false,
                                    ROS.eventsWindow,
                                    "0\t" + flowRecord.device.ip + "\t"+flowRecord.starttime+"\t"+eventTypes+"\t8\t" + CROSUtils.inet_btoa(flowRecord.dstadd)  + "\tBlack List Dst Hit(" +blacklist.display+") "+  CROSUtils.inet_btoa(flowRecord.srcadd) + "->" + CROSUtils.inet_btoa(flowRecord.dstadd) + "\t1\t" ,
                                    "\t"+blacklist.url+"\t"+blacklist.display+"\t"+blacklist.confidence+"\t"+blacklist.severity+"\t"+CROSUtils.inet_btoa(flowRecord.srcadd)+ getLocationString(flowRecord.srcadd)+"\n"
                            );
                            break;
                        // Mirror of -12 with the roles swapped: the source address is looked up
                        // and counted, and the destination is the target.
                        case -11:
                            log.debug( eventTypes +"\n"+ flowRecord.toJSON());
                            blacklist = ros.getBlacklistName(flowRecord.srcadd);
                            log.debug( eventTypes +"\n"+ flowRecord.toJSON());
                            blacklist.hits++;
                            log.debug( eventTypes +"\n"+ flowRecord.toJSON());
                            fd = flowRecord.toJSON().put("time", flowRecord.now).put("timeH", CROSUtils.getDateLong(flowRecord.now));
                            log.debug( eventTypes +"\n"+ flowRecord.toJSON());
                            fd.put("Eventer", CROSUtils.inet_btoa(flowRecord.srcadd));
                            fd.put("Black List", blacklist.url);
                            fd.put("Black List Type", "Source");
                            fd.put("Application", ROS.customerData.getApplicationName(Integer.valueOf(flowRecord.appid)));
                            log.debug( eventTypes +"\n"+ flowRecord.toJSON());
                            fd.put("eventname", "Black List Src");
                            log.debug( eventTypes +"\n"+ flowRecord.toJSON());
                            addDNSToEventAndSubmit(flowRecord.now,
                                    ROS.triggertypesByName.get("Black List Src"), 
                                    fd, 
                                    "events" + (ROS.isPostgres ? "_" + (flowRecord.starttime - (flowRecord.starttime % ROS.eventsWindow)) : "")
                                    + "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country,division,latit,longd)",
                                    null,
                                    false,
                                    ROS.eventsWindow,
                                    "0\t" + flowRecord.device.ip + "\t"+flowRecord.starttime+"\t"+eventTypes+"\t8\t" + CROSUtils.inet_btoa(flowRecord.srcadd)  + "\tBlack List Src Hit(" +blacklist.display+") "+  CROSUtils.inet_btoa(flowRecord.srcadd) + "->" + CROSUtils.inet_btoa(flowRecord.dstadd) + "\t1\t" ,            
                                    "\t"+blacklist.url+"\t"+blacklist.display+"\t"+blacklist.confidence+"\t"+blacklist.severity+"\t"+CROSUtils.inet_btoa(flowRecord.dstadd) + getLocationString(flowRecord.dstadd)+"\n"
                            );
                            break;

                    }
                } catch (Exception e) {
                    // A failure in one record is logged with its type and JSON, and the loop goes
                    // on with the next record.
                    log.warn(e + "\n"+eventTypes +"\n"+ flowRecord.toJSON(), e.fillInStackTrace());
                }

            }
        });

    }

    /**
     * Pending flow records keyed by event type; addEvent appends to each Vector and
     * processAddedEvents empties it from the front.
     */
    HashMap<Integer, Vector<CFlowRecord>> eventVectors = new HashMap<>();
    
    /**
     * Returns the live map rather than a copy, so callers see the pending queues and can change
     * them.
     */
    public HashMap<Integer, Vector<CFlowRecord>> getEventVectors() {
        return eventVectors;
    }

    
    /**
     * Creates the queue for a new event type on first use, then appends; the record is handled
     * later on the run thread, not here.
     */
    void addEvent(int eventTypes, CFlowRecord flowRecord) {
        log.debug("Processing addEvent events type " + eventTypes+ " "+flowRecord );
        if (!eventVectors.containsKey(eventTypes)) {
            log.debug("Processing add eventVectors " + eventTypes  );
            eventVectors.put(eventTypes, new Vector<CFlowRecord>());
        }
        eventVectors.get(eventTypes).add(flowRecord);
    }

    /**
     * Common submission path: registers the trigger with the event runner, sends to syslog and
     * mail when both the global and the per-type flags allow it, then stores prefd + JSON + postfd
     * as one row. createStatement, unlimited and maxAge are passed on to the saved-table lookup.
     */
    public void addDNSToEventAndSubmit(
            long now, 
            Integer triggertype,
            JSONObject fd, 
            String savedTableName,
            String createStatement,
            boolean unlimited,
            long maxAge,
            String prefd,
            String postfd
    ) {
        ROS.customerData.eventRunnerManager.addTrigger(now, triggertype, fd);
        // A null trigger type, as from a name not found in ROS.triggertypesByName, skips syslog
        // and mail, but it is still passed to addTrigger and the row is still stored.
        if(ros.syslogSender.syslogEnabled && null != triggertype ) {
            // Each listed trigger type has its own syslog flag; types not listed are never sent.
            switch (triggertype) {
            case 11:
                if (ros.syslogSender.syslogEnabledBlackListDst) {ros.syslogSender.send(fd.toString());}
                break;
            case 10:
                if (ros.syslogSender.syslogEnabledBlackListSrc) {ros.syslogSender.send(fd.toString());}
                break;
            case 12:
                if (ros.syslogSender.syslogEnabledProfile) {ros.syslogSender.send(fd.toString());}
                break;
            case 14:
                if (ros.syslogSender.syslogEnabledSynSrcNetworkSweep) {ros.syslogSender.send(fd.toString());}
                break;
            case 15:
                if (ros.syslogSender.syslogEnabledSynSrcPort) {ros.syslogSender.send(fd.toString());}
                break;
            case 16:
                if (ros.syslogSender.syslogEnabledSynSrcNetworkAndPortSweep) {ros.syslogSender.send(fd.toString());}
                break;
            case 17:
                if (ros.syslogSender.syslogEnabledSynDstUnreachableServer) {ros.syslogSender.send(fd.toString());}
                break;
            case 18:
                if (ros.syslogSender.syslogEnabledSynDstPortSweep) {ros.syslogSender.send(fd.toString());}
                break;
            case 19:
                if (ros.syslogSender.syslogEnabledSynDstNetworkAndPortSweep) {ros.syslogSender.send(fd.toString());}
                break;
            case 24:
                if (ros.syslogSender.syslogEnabledDeviceRestartsSendingFlows) {ros.syslogSender.send(fd.toString());}
                break;
            case 25:
                if (ros.syslogSender.syslogEnabledDeviceStopsSendingFlows) {ros.syslogSender.send(fd.toString());}
                break;
            default:
                break;
            } 
        }

        // Mail needs the global customer flag plus a per-type flag held on the syslog sender, and
        // it uses the same trigger type numbers as the syslog switch.
        if(ROS.customerData.mailEnabled && null != triggertype ) {
            switch (triggertype) {
            case 11:
                if (ros.syslogSender.mailEnabledBlackListDst) {ros.syslogSender.sendMail(fd);}
                break;
            case 10:
                if (ros.syslogSender.mailEnabledBlackListSrc) {ros.syslogSender.sendMail(fd);}
                break;
            case 12:
                if (ros.syslogSender.mailEnabledProfile) {ros.syslogSender.sendMail(fd);}
                break;
            case 14:
                if (ros.syslogSender.mailEnabledSynSrcNetworkSweep) {ros.syslogSender.sendMail(fd);}
                break;
            case 15:
                if (ros.syslogSender.mailEnabledSynSrcPort) {ros.syslogSender.sendMail(fd);}
                break;
            case 16:
                if (ros.syslogSender.mailEnabledSynSrcNetworkAndPortSweep) {ros.syslogSender.sendMail(fd);}
                break;
            case 17:
                if (ros.syslogSender.mailEnabledSynDstUnreachableServer) {ros.syslogSender.sendMail(fd);}
                break;
            case 18:
                if (ros.syslogSender.mailEnabledSynDstPortSweep) {ros.syslogSender.sendMail(fd);}
                break;
            case 19:
                if (ros.syslogSender.mailEnabledSynDstNetworkAndPortSweep) {ros.syslogSender.sendMail(fd);}
                break;
            case 24:
                if (ros.syslogSender.mailEnabledDeviceRestartsSendingFlows) {ros.syslogSender.sendMail(fd);}
                break;
            case 25:
                if (ros.syslogSender.mailEnabledDeviceStopsSendingFlows) {ros.syslogSender.sendMail(fd);}
                break;
            default:
                break;
            } 
        }

        // When addLimited rejects the row it is not stored, and a system alert names the table.
        if (!ros.databaseManager.getSavedTable(
                savedTableName, 
                createStatement,
                unlimited, 
                maxAge)
                .myvector.addLimited((prefd + fd.toString() + postfd).getBytes())) {
            ROS.customerData.systemAlert("Dropping rows on table " + savedTableName);
        }

    }

}
