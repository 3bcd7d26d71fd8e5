/*
 * Hands each captured TCP payload to CServiceNetflow.dispatch, so TCP and UDP exporters share the
 * same slot choice and decoders. stop ends the TCP side before stopping those decoders.
 */
package ros.servers;

import ros.ROS;

/**
 * NetFlow carried over TCP: segments to the port are captured (pcap4j) on the interface of the
 * settings' receiverip and their payloads decoded as by the UDP receiver.
 */
public class CServiceNetflowTCP extends CServiceTCP {

	public CServiceNetflowTCP(ROS ros, String port, String type, String settings, int customer) {
		super(ros, port, type, settings, customer);
		resizeProcessors();
		init();
	}

	@Override
	public void processPacket(int address, int srcport, byte[] buffer, long now) {
		CServiceNetflow.dispatch(this, address, srcport, buffer, now);
	}

	@Override
	public void processPacket(int address, int srcport, String message, long now) {
		// Flow export is binary; only the byte overload is used.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void stop() {
		super.stop();
		CServiceNetflow.stopProcessors(this);
	}
}
