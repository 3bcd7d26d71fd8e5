/*
 * Parses a NetFlow packet laid out as a 16-byte header followed by 48-byte records into the shared
 * flowRecord, passing each record to dev.process.
 */
package ros.servers;

import java.math.BigInteger;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

public class CNetflowV1 extends CNetflow {

	CNetflowV1(int port, ROS ros) {
		this(port, ros, 1);
	}

	CNetflowV1(int port, ROS ros, int version) {
		super(port, ros, version);
	}

	int recordCount;
	long uptime;
	long sysStartTime;
	long storeTime;
	int i;
	int off;

	@Override
	void process(int address, int srcport, byte[] buffer, long recievedAt, CDevice dev) {
		flowRecord.now = recievedAt;
		recordCount = (int) CROSUtils.toUShort(buffer, 2);
		uptime = CROSUtils.toUInt(buffer, 4);
		// Record times are offsets from device uptime; subtracting uptime from the receive time
		// turns them into absolute times.
		sysStartTime = recievedAt - uptime;
		dev.netflowV1 = true;
		flowRecord.samplerate = dev.sampleRate;
		i = 0;
		while (i < recordCount) {
			resetRecordFields(recievedAt, dev);
			// Record i starts at 16 + 48·i, so record 2 starts at byte 112. Duration is the end
			// time at +28 minus the start time at +24.
			off = 16 + (48 * i);
			flowRecord.proto = CROSUtils.unsignedByteToInt(buffer[off + 38]);
			flowRecord.duration = CROSUtils.toUInt(buffer, off + 28) - CROSUtils.toUInt(buffer, off + 24);
			flowRecord.starttime = sysStartTime + CROSUtils.toUInt(buffer, off + 24);
			flowRecord.srcport = (int) CROSUtils.toUShort(buffer, off + 32);
			flowRecord.dstport = (int) CROSUtils.toUShort(buffer, off + 34);
			flowRecord.srcadd = BigInteger.valueOf((int) CROSUtils.toUInt(buffer, off + 0));
			flowRecord.dstadd = BigInteger.valueOf((int) CROSUtils.toUInt(buffer, off + 4));
			flowRecord.flags = CROSUtils.unsignedByteToInt(buffer[off + 40]);
			flowRecord.proto = CROSUtils.unsignedByteToInt(buffer[off + 38]);
			flowRecord.tos = CROSUtils.unsignedByteToInt(buffer[off + 39]);
			flowRecord.bytes = CROSUtils.toUInt(buffer, off + 20) * flowRecord.samplerate;
			flowRecord.nexthop = BigInteger.valueOf((int) CROSUtils.toUInt(buffer, off + 8));
			flowRecord.inif = (int) CROSUtils.toUShort(buffer, off + 12);
			flowRecord.outif = (int) CROSUtils.toUShort(buffer, off + 14);
			flowRecord.packets = CROSUtils.toUInt(buffer, off + 16) * flowRecord.samplerate;
			// The same flowRecord object is passed for every record and is reset at the top of
			// each iteration.
			dev.process(flowRecord);
			i++;
		}
	}
}
