/*
 * Tracks SYN flow records for one address and raises at most one alert per threshold when that
 * address contacts too many distinct peers or destination ports. Each call to updateSyn picks the
 * peer side of the flow according to isSource and tests the peer address and destination port
 * against two Bloom filters. It bumps ips or dstports only for values the filter has not seen.
 * When a count first passes its ROS threshold, addEvent maps the posture to an event name, builds
 * JSON and a tab-separated row, and submits them through ROS.customerData.
 */
package ros;

import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.servers.CFlowRecord;

public class CSynBase {
    private static final Logger log = Logger.getLogger("CSynBase");


    /**
     * Reset at the start of every updateSyn call, so it is true only when this call crossed a
     * threshold.
     */
    boolean doalert=false;
    CSynMonitor synMonitor;
    BigInteger address;

    CSynBase(BigInteger address,CSynMonitor synMonitor){
        this.synMonitor=synMonitor;
        this.address=address;

    }
    /**
     * True means the tracked address is the flow source, so peers are destination addresses and
     * the posture base is -100. False uses source addresses and base -120.
     */
    public boolean isSource=true;
    /**
     * Each alert flag is set once and never cleared here, so each threshold alerts at most once
     * per instance.
     */
    public boolean ipAlerted=false;
    public boolean portAlerted=false;

    public boolean isIpAlerted() {
        return ipAlerted;
    }

    public boolean isPortAlerted() {
        return portAlerted;
    }

    public boolean isSource() {
        return isSource;
    }

    /**
     * Reused two-byte buffer that holds the destination port, high byte first, as the port filter
     * key.
     */
    byte[] portBytes = new byte[2];

    public int ips=0;

    public int dstports=0;

    public CDevice lastseendevice;

    public long getLastseen() {
        return lastseen;
    }

    public long getFirstseen() {
        return firstseen;
    }

    public long syncount=0;
    public long getSyncount() {
        return syncount;
    }

    /**
     * ips and dstports grow only when contains reports a value as absent, so they count distinct
     * values as these filters see them.
     */
    CBloomFilter ipBloomFilter=new CBloomFilter(1, 64*1024,3);
    CBloomFilter portBloomFilter=new CBloomFilter(1, 16*1024,3);



    public int getIps() {
        return ips;
    }

    public int getDstports() {
        return dstports;
    }

    public CDevice getLastseendevice() {
        return lastseendevice;
    }

    byte bloomFielddata[]=new byte[6];

   public long lastseen;
   public long firstseen;

    byte[] thisAddress;

    int base;

    final void updateSyn(CFlowRecord flowRecord) {
        lastseen=flowRecord.now;
        doalert=false;

        lastseendevice =flowRecord.device;

        syncount++;
        // High byte first: port 443 (0x01BB) becomes {0x01, 0xBB}.
        portBytes[0]=(byte)((flowRecord.dstport>>8)&0xff);
        portBytes[1]=(byte)(flowRecord.dstport&0xff);

        // The peer is the opposite end of the flow from the tracked address. Its BigInteger byte
        // form is the address filter key.
        if(isSource){
            thisAddress= flowRecord.dstadd.toByteArray();
        }else{
            thisAddress= flowRecord.srcadd.toByteArray();
        }



        if(!ipBloomFilter.contains(thisAddress)){
            ipBloomFilter.add(thisAddress);
            ips++;
            // The comparison is strict, so with a threshold of 100 the alert fires on the 101st
            // distinct address.
            if(!ipAlerted&&ips>ROS.ipAddressThreshold){
                ipAlerted=true;
                doalert=true;

            }

        }

        if(!portBloomFilter.contains(portBytes)){
            portBloomFilter.add(portBytes);
            dstports++;
            if(!portAlerted&&dstports> ROS.portCountThreshold){
                portAlerted=true;
                doalert=true;
            }

        }


        if(doalert){
            // Both flags are read cumulatively, so a port alert from an earlier call still adds
            // its -1 when the address alert fires now.
            if(isSource){

                base=-100;
            }else{
                base=-120;
            }
            // offset from the base posture: -1 for ports, -2 for addresses, -3 for both
            int partalerted=0;
            if(portAlerted){
                partalerted--;

            }
            if(ipAlerted){
                partalerted-=2;
            }
            // For example, a source with both flags set passes -100 and -3, and addEvent looks up
            // posture -103.
            addEvent(base,partalerted,flowRecord);
            // The record gets only the base posture, without the partial offset.
            flowRecord.posture=isSource?-100:-120;

        }


    }

    /**
     * Kept as a field so the catch block in addEvent can log the last name looked up.
     */
    String eventname="";
    void addEvent(int eventTypes,int partalerted, CFlowRecord flowRecord){
        JSONObject fd=null;
        try {
            // The fallback concatenates both numbers as text, so -100 and -3 give "Unknown
            // posture-100-3".
            eventname=ROS.postureToString.getOrDefault(eventTypes + partalerted,"Unknown posture"+eventTypes + partalerted);

            fd = flowRecord.toJSON().put("time", flowRecord.now).put("timeH", CROSUtils.getDateLong(flowRecord.now));
            fd.put("Application", ROS.customerData.getApplicationName(flowRecord.appid));


            fd.put("eventname", eventname);
            // On Postgres the table name gets starttime rounded down to eventsWindow; starttime
            // 1234 with window 1000 gives "events_1000". The two trailing strings are the row's
            // tab-separated columns before and after a middle part that addDNSToEventAndSubmit
            // supplies.
            if (isSource) {

                fd.put("Eventer", CROSUtils.inet_btoa(flowRecord.srcadd));
                fd.put("Syn Type", "Source");

                ROS.customerData.addDNSToEventAndSubmit(flowRecord.now, ROS.triggertypesByName.get(eventname), fd,
                        "events" + (ROS.isPostgres?"_" + (flowRecord.starttime- flowRecord.starttime %ROS.eventsWindow):"") +
                                "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)", null, false, ROS.eventsWindow,
                        "0\t" + flowRecord.device.ip + "\t" + flowRecord.starttime + "\t" + eventTypes + "\t8\t" +
                                CROSUtils.inet_btoa(flowRecord.srcadd) + "\t" + eventname + " " + CROSUtils.inet_btoa(flowRecord.srcadd) + "->" + CROSUtils.inet_btoa(flowRecord.dstadd) + "\t1\t",
                        "\tSyn Source\t" + eventname + "\t100\t100\tMany" + CCustomerData.ros.getLocationString(flowRecord.srcadd) + CCustomerData.ros.getLocationString(flowRecord.dstadd) + "\n");

            }else {
                // Destination alerts report the destination as Eventer and write "Many" as the
                // event source column.
                fd.put("Eventer", CROSUtils.inet_btoa(flowRecord.dstadd));
                fd.put("Syn Type", "Destination");

                ROS.customerData.addDNSToEventAndSubmit(flowRecord.now, ROS.triggertypesByName.get(eventname), fd,
                        "events" + (ROS.isPostgres?"_" + (flowRecord.starttime - flowRecord.starttime %ROS.eventsWindow):"") +
                                "(customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target,country_src,division_src,latit_src,longd_src,country_dst,division_dst,latit_dst,longd_dst)", null, false, ROS.eventsWindow,
                        "0\t" + flowRecord.device.ip + "\t" + flowRecord.starttime + "\t" + eventTypes + "\t8\tMany\t" + eventname + " " + CROSUtils.inet_btoa(flowRecord.srcadd) + "->" + CROSUtils.inet_btoa(flowRecord.dstadd) + "\t1\t",
                        "\tSyn Destination\t" + eventname + "\t100\t100\t" + CROSUtils.inet_btoa(flowRecord.dstadd) + CCustomerData.ros.getLocationString(flowRecord.srcadd) + CCustomerData.ros.getLocationString(flowRecord.dstadd) + "\n");

            }
        } catch (Exception e) {
            // Any failure while building or submitting is logged and swallowed, so updateSyn
            // continues. The JSON is logged too if it was built before the failure.
            log.warn(e+" eventname:" +eventname,e.fillInStackTrace());
            if(fd!=null) {
                log.warn(e + " eventname:" + eventname + " " + fd);
            }
        }
    }

}
