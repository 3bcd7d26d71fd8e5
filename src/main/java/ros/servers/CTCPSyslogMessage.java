/*
 * Immutable triple queued by the TCP and TLS syslog readers: the sender address as a BigInteger,
 * the source port and the message text.
 */
package ros.servers;

import java.math.BigInteger;

/**
 * One syslog line received over TCP or TLS, with its sender.
 */
public class CTCPSyslogMessage {

	final BigInteger ip;
	final int srcport;
	final String message;

	CTCPSyslogMessage(BigInteger ip, int srcport, String message) {
		this.ip = ip;
		this.srcport = srcport;
		this.message = message;
	}
}
