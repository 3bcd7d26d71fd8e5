/*
 * Receives flow datagrams through CServerUDP and hands each one to dispatch, which
 * CServiceNetflowTCP shares. dispatch picks a slot from the sender address, so one exporter always
 * lands on the same slot, and gets or creates that slot's decoder for the version. Decoders live
 * in per-version arrays on CFlowFielder. stop closes the socket first and then stops every
 * decoder.
 */
package ros.servers;

import org.apache.log4j.Logger;

import ros.CROSUtils;
import ros.ROS;

/**
 * UDP flow receiver: reads the version word of each datagram and queues it on the matching
 * decoder of the sender's processing slot (NetFlow v1, v2, v5, v7, v9, IPFIX, sFlow v5).
 */
public class CServiceNetflow extends CServerUDP {

	private static final Logger log = Logger.getLogger("CServiceNetflow");

	public CServiceNetflow(ROS ros, String port, String type, String settings, int customer) {
		super(ros, port, type, settings, customer);
		resizeProcessors();
		init();
	}

	@Override
	public void processPacket(int address, int srcport, byte[] buffer, long now) {
		dispatch(this, address, srcport, buffer, now);
	}

	/**
	 * Version 0 in the first two bytes is sFlow (a 32-bit version). A slot emptied by a thread
	 * reset or a larger threadsPerReceiver gets a new processor on its first packet.
	 */
	static void dispatch(CFlowFielder f, int address, int srcport, byte[] buffer, long now) {
		// A datagram shorter than the 4 bytes sFlow needs for its version word is dropped.
		if (buffer.length < 4) {
			return;
		}
		int version = CROSUtils.toUShort(buffer, 0);
		// floorMod keeps the slot non-negative when the int address is negative; -7 with a modder
		// of 4 gives slot 1.
		int slot = Math.floorMod(address, ROS.netflowThreadModder);
		switch (version) {
		case 0:
			// sFlow decoders are keyed by 15. After the processor is ensured, the packet goes
			// through checkSFlow rather than a direct push.
			processor(f, slot, 15);
			f.checkSFlow(address, srcport, buffer, now);
			break;
		case 1: case 2: case 5: case 7: case 9: case 10:
			processor(f, slot, version).push(address, srcport, buffer, now);
			break;
		default:
			log.debug("Unknown version:" + version + " from " + CROSUtils.inet_itoa(address));
		}
	}

	static CNetflow processor(CFlowFielder f, int slot, int version) {
		// Locking on the fielder makes the check and the creation one step, so two receive threads
		// cannot both create a decoder for one slot.
		synchronized (f) {
			CNetflow p = current(f, slot, version);
			if (p == null) {
				f.createProcessorThread(slot, version);
				p = current(f, slot, version);
			}
			return p;
		}
	}

	private static CNetflow current(CFlowFielder f, int slot, int version) {
		switch (version) {
		case 1: return f.processorssv1[slot];
		case 2: return f.processorssv2[slot];
		case 5: return f.processorssv5[slot];
		case 7: return f.processorssv7[slot];
		case 9: return f.processorssv9[slot];
		case 10: return f.processorsvIPFIX[slot];
		// Any other version, in practice the 15 used for sFlow, maps to the sFlow array.
		default: return f.processorssflowV5[slot];
		}
	}

	/**
	 * Stops the decoder threads with the socket.
	 */
	@Override
	public void stop(boolean wait) {
		super.stop(wait);
		stopProcessors(this);
	}

	static void stopProcessors(CFlowFielder f) {
		for (CNetflow[] a : new CNetflow[][] { f.processorssv1, f.processorssv2, f.processorssv5, f.processorssv7, f.processorssv9, f.processorsvIPFIX, f.processorssflowV5 }) {
			for (CNetflow p : a) {
				if (p != null) {
					p.stop();
				}
			}
		}
	}
}
