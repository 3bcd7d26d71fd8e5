/*
 * Syslog listener variant that, while the advanced entitlement is held, counts each received
 * buffer and writes its text to the debug log; it does not pass the data on.
 */
package ros.servers;

import org.apache.log4j.Logger;

import ros.CROSUtils;
import ros.ROS;

public class CServiceSyslogTCP extends CServiceTCP {

	private static final Logger log = Logger.getLogger("CServiceSyslogTCP");

	public CServiceSyslogTCP(ROS ros, String port, String type,
			String settings, int customer) {
		super(ros, port, type, settings,customer);
	}
	
	@Override
	protected boolean isBasicModeActive()
		{
	    return !ros.hasAdvancedEntitlement();
		}

	@Override
	public void processPacket(int address, int srcport, byte[] buffer, long currentSysTime) {
		// Without the advanced entitlement, buffers are neither counted nor logged.
		if(!ros.hasAdvancedEntitlement()) {
			return;
		}
        packetcount+=1;
        log.debug("processing at:"+currentSysTime+" "+packets+" address:"+CROSUtils.inet_itoa(address));
        try {
        	log.debug(new String(buffer));        	
        }catch(Exception e) {
            log.warn(e,e.fillInStackTrace());
        }		
	}

	
	@Override
	public void processPacket(int address, int srcport, String message, long currentSysTime) {
		// Only the byte form is handled; the string form always throws.
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
