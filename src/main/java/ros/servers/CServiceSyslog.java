/*
 * Receives syslog over UDP and forwards each datagram, prefixed with the sender address, to the
 * customer's syslog handling, but only while the advanced entitlement is held.
 */
package ros.servers;

import java.math.BigInteger;

import org.apache.log4j.Logger;

import ros.CROSUtils;
import ros.ROS;

public class CServiceSyslog extends CServerUDP{
	private static final Logger log = Logger.getLogger("CServiceSyslog");
	public CServiceSyslog(ROS ros, String port, String type, String settings, int customer) {
		super(ros, port, type, settings,customer);
	}
    long last=System.currentTimeMillis();
	
	@Override
	protected boolean isBasicModeActive()
		{
	    // Without the entitlement the UDP loop stops its receiver.
	    return !ros.hasAdvancedEntitlement();
		}


@Override
	public void processPacket(int address, int srcport, byte[] buffer, long currentSysTime) {
	// Also drops packets that arrive after the entitlement is lost but before the loop next checks
	// it; unlike the JSON variant, the text is not trimmed.
	if(!ros.hasAdvancedEntitlement()) {
		return;
	}
        packetcount+=1;

        customerData.processSyslog(address, System.currentTimeMillis(), BigInteger.valueOf(address), srcport, buffer,CROSUtils.inet_btoa(BigInteger.valueOf(address))+":"+new String(buffer,0,buffer.length));

	}


}
