/*
 * Immutable holder for one queued datagram: the sender address as an int, the source port, the raw
 * bytes and the receive time.
 */
package ros.servers;

/**
 * One received datagram waiting in a processor's queue.
 */
public class CReceivedPacketData {

	final int address;
	final int srcport;
	final byte[] buffer;
	final long currentSysTime;

	CReceivedPacketData(int address, int srcport, byte[] buffer, long currentSysTime) {
		this.address = address;
		this.srcport = srcport;
		this.buffer = buffer;
		this.currentSysTime = currentSysTime;
	}
}
