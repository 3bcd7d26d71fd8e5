/*
 * Reads JSON flow-log messages and turns each version-2 log event into a flow record for the
 * sending device. processPacket(String) picks the device from a sourceIP field or from the
 * connection address, splits each event's message on spaces, fills one reused record from the
 * fields and passes it to the device. processPacket(byte[]) instead forwards raw bytes to the
 * customer's syslog handling.
 */
package ros.servers;

import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

public class CServiceJSON extends CServiceTCP {
    
	private static final Logger log = Logger.getLogger("CServiceJSON");
    /**
     * Sample payload in the layout processPacket(String) reads: a logEvents array whose message
     * strings carry the space-separated version-2 fields.
     */
    String testData="{ "
    		+ "'messageType': 'DATA_MESSAGE',"
    		+ " 'owner': '123456789012',"
    		+ " 'logGroup': 'VPCToFlowSec',"
    		+ " 'logStream': 'eni-89539fd8-all',"
    		+ " 'subscriptionFilters': [ 'VPCToFlowSecFilter' ],"
    		+ " 'logEvents': ["
    		+ " {  'id': '33964523925802107227373744113083769472984007266894413827',"
    		+ "  'timestamp': 1523021927000,"
    		+ "  'message': '2 123456789012 eni-89539fd8 172.31.9.104 203.0.113.10 53058 123 17 1 76 1523021927 1523021965 ACCEPT OK' },"
    		+ " {  'id': '33964523925802107227373744113083769472984007266894413828',"
    		+ "  'timestamp': 1523021927000,"
    		+ "  'message': '2 123456789012 eni-89539fd8 203.0.113.10 172.31.9.104 123 53058 17 1 76 1523021927 1523021965 ACCEPT OK' }, "
    		+ "{  'id': '33964523925802107227373744113083769472984007266894413829',"
    		+ "  'timestamp': 1523021927000,"
    		+ "  'message': '2 123456789012 eni-89539fd8 172.31.9.104 203.0.113.20 40120 123 17 1 76 1523021927 1523021965 ACCEPT OK' }, "
    		+ "{  'id': '33964523925802107227373744113083769472984007266894413830',"
    		+ "  'timestamp': 1523021927000,"
    		+ "  'message': '2 123456789012 eni-89539fd8 203.0.113.20 172.31.9.104 123 40120 17 1 76 1523021927 1523021965 ACCEPT OK' }, "
    		+ "{  'id': '33964524862433405565659916057583936924215190518071885831',"
    		+ "  'timestamp': 1523021969000,"
    		+ "  'message': '2 123456789012 eni-89539fd8 203.0.113.30 172.31.9.104 55577 23 6 1 40 1523021969 1523022025 REJECT OK' }, "
    		+ "{  'id': '33964524862433405565659916057583936924215190518071885832',"
    		+ "  'timestamp': 1523021969000,"
    		+ "  'message': '2 123456789012 eni-89539fd8 172.31.9.104 74.125.197.105 60708 80 6 11 692 1523021969 1523022025 ACCEPT OK' }, "
    		+ "{  'id': '33964524862433405565659916057583936924215190518071885833',"
    		+ "  'timestamp': 1523021969000,"
    		+ "  'message': '2 123456789012 eni-89539fd8 172.31.9.104 74.125.197.103 50700 80 6 13 796 1523021969 1523022025 ACCEPT OK' }, "
    		+ "{  'id': '33964524862433405565659916057583936924215190518071885834',"
    		+ "  'timestamp': 1523021969000,"
    		+ "  'message': '2 123456789012 eni-89539fd8 203.0.113.40 172.31.9.104 51550 21879 6 1 40 1523021969 1523022025 REJECT OK' } ]}";

	public CServiceJSON(ROS ros, String port, String type, String settings,
			int customer) {
		super(ros, port, type, settings,customer);
	}
	@Override
	public void processPacket(int address, int srcport, byte[] buffer, long currentSysTime) {
        packetcount+=1;       
        // The text handed on is the address rendered by inet_btoa, a colon, and the buffer decoded
        // and trimmed.
        customerData.processSyslog(address, System.currentTimeMillis(), BigInteger.valueOf(address), srcport, buffer, CROSUtils.inet_btoa(BigInteger.valueOf(address))+":"+new String(buffer,0,buffer.length).trim());
	}
	/**
	 * A single record is reused for every event; resetRecordFields clears it before each one so no
	 * value carries over from the previous event.
	 */
	CFlowRecord flowRecord=new CFlowRecord();
	
	@Override
	public void processPacket(int address, int srcport, String message, long now) {
		CDevice currentDevice;
		// Malformed JSON throws here, before any device lookup.
		JSONObject jso=new JSONObject(message);
		// A sourceIP field overrides the connection address, so one connection can report for
		// another device.
		if(jso.has("sourceIP")) {
            currentDevice = ros.deviceManager.getDevice(0, CROSUtils.inet_atob(jso.getString("sourceIP")), 5, now);
		}else {
            currentDevice = ros.deviceManager.getDevice(0, BigInteger.valueOf(address), 5, now);
		}
		if(jso.has("sourceName")) {
            currentDevice.setName(jso.getString("sourceName"));
		}
		currentDevice.netflowV5=true;
		if(jso.has("logEvents")) {
			JSONArray jsa=jso.getJSONArray("logEvents");
			for(int i=0; i<jsa.length();i++) {
				String[] s=jsa.getJSONObject(i).getString("message").split(" ");
				// Only version 2 messages are parsed; others are logged at debug level and
				// skipped.
				if(s[0].equals("2")) {
					resetRecordFields(now,currentDevice);
					//2 (version) 123456789012 (account-id) eni-89539fd8 (interface-id) 203.0.113.30 (srcaddr) 172.31.9.104 (dstaddr) 55577 (srcport) 23 (dstport) 6 (protocol) 1 (packets) 40 (bytes) 1523021969 (start) 1523022025 (end) REJECT (action) OK (log-status)
			        flowRecord.fwevent = currentDevice.customerData.addFWEvent(s[12]);
			        flowRecord.samplerate = currentDevice.sampleRate;
			        flowRecord.spare = -1;
			        flowRecord.macsrc = 0L;
			        flowRecord.macdst = 0L;
					flowRecord.proto = Integer.parseInt(s[7]);
					// Times are seconds in the message and milliseconds in the record: start
					// 1523021969 and end 1523022025 give starttime 1523021969000 and duration
					// 56000.
					flowRecord.starttime = Long.parseLong(s[10])*1000;
					flowRecord.duration = Long.parseLong(s[11])*1000-(Long.parseLong(s[10])*1000);
					flowRecord.srcport = Integer.parseInt(s[5]);;
					flowRecord.dstport = Integer.parseInt(s[6]);;
					flowRecord.srcadd=CROSUtils.inet_atob(s[3]);
					flowRecord.dstadd=CROSUtils.inet_atob(s[4]);
					flowRecord.srcas = 0;
					flowRecord.dstas = 0;;
					flowRecord.flags = 0;
					flowRecord.tos = 0;
					// The parsed byte and packet counts replace the defaults of 1000 and 1 set by
					// the reset.
					flowRecord.bytes = Long.parseLong(s[9]);
					flowRecord.nexthop = BigInteger.ZERO;
		            // The interface id serves both directions and is looked up by its hashCode and
		            // its text.
		            flowRecord.inif = currentDevice.getInterfaceFromSyslog(s[2].hashCode(), s[2]).ifindex;
		            flowRecord.outif = currentDevice.getInterfaceFromSyslog(s[2].hashCode(), s[2]).ifindex;
		            flowRecord.packets = Long.parseLong(s[8]);
		            currentDevice.process(flowRecord);
				}else {
					log.debug("Unknown version:"+s[0]+"message:"+jsa.getJSONObject(i).getString("message"));
				}
			}
		}
	}
    /**
     * Sets every record field to a default, binds the record to dev and now, and takes the
     * sampling rate from the device; callers then overwrite the fields they parse.
     */
    void resetRecordFields(long now,CDevice dev) {
        flowRecord.device=dev;
        flowRecord.meta= new JSONObject();
        for(int i=0;i<flowRecord.newForensicsObject.length;i++)
        	flowRecord.newForensicsObject[i].value=null;
        flowRecord.srcadd = BigInteger.ZERO;
        flowRecord.dstadd = BigInteger.ZERO;
        flowRecord.nexthop = BigInteger.ZERO;
        flowRecord.now=now;
        flowRecord.inif=0;
        flowRecord.flags=0;
        flowRecord.tos=0;
        flowRecord.outif=0;
        flowRecord.macsrc = 0L;
        flowRecord.macdst = 0L;
        flowRecord.starttime=0;
        flowRecord.endtime=0;
        flowRecord.duration=0;
        flowRecord.user="";
        flowRecord.domain="";
        flowRecord.userset=false;
        flowRecord.bytes=1000;
        flowRecord.packets=1;
        flowRecord.url="";
        flowRecord.spare=-1;
        flowRecord.egress=false;
        flowRecord.appid=0;
        flowRecord.samplerate=dev.sampleRate;
        flowRecord.fwevent=0;
        flowRecord.fwextcode=0;
    }
}
