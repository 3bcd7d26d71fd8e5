/*
 * Encrypted syslog listener that, like the plain TCP variant, counts and debug-logs each buffer
 * while the advanced entitlement is held. The constructor stores the certificate name and
 * passphrase, and parses certdetails from a JSON array string that toJSON then reports as text.
 */
package ros.servers;

import org.apache.log4j.Logger;
import org.json.JSONArray;

import ros.CROSUtils;
import ros.ROS;

public class CServiceSyslogTLSTCP extends CServiceTCP {

	private static final Logger log = Logger.getLogger("CServiceSyslogTCP");
	public String getCertname() {
		return certname;
	}


    public CServiceSyslogTLSTCP(ROS ros, String port, String type,
			String settings, int customer, String certname, String passphrase, String certdetails) {
		super(ros, port, type, settings,customer);
        encrypted=true;
        this.certname=certname;
        this.passphrase=passphrase;
        // Replaces the empty array set by CServerBase; the argument must be a JSON array, or
        // construction throws.
        this.certdetails=new JSONArray(certdetails);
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
		// String messages are not handled and always throw.
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
