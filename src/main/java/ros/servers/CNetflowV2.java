package ros.servers;

import java.math.BigInteger;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

/**
 * Datagrams whose version word is 2, read with the v1 layout: a 16-byte header and 48-byte
 * records.
 */
public class CNetflowV2 extends CNetflow {

	CNetflowV2(int modder, ROS ros) {
		super(modder, ros, 2);
	}

	@Override
	void process(int address, int srcport, byte[] buffer, long now, CDevice dev) {
		int count = CROSUtils.toUShort(buffer, 2);
		long sysStartTime = now - CROSUtils.toUInt(buffer, 4);
		for (int i = 0; i < count && 16 + 48 * (i + 1) <= buffer.length; i++) {
			resetRecordFields(now, dev);
			int off = 16 + 48 * i;
			flowRecord.srcadd = BigInteger.valueOf((int) CROSUtils.toUInt(buffer, off));
			flowRecord.dstadd = BigInteger.valueOf((int) CROSUtils.toUInt(buffer, off + 4));
			flowRecord.nexthop = BigInteger.valueOf((int) CROSUtils.toUInt(buffer, off + 8));
			flowRecord.inif = CROSUtils.toUShort(buffer, off + 12);
			flowRecord.outif = CROSUtils.toUShort(buffer, off + 14);
			flowRecord.packets = CROSUtils.toUInt(buffer, off + 16) * flowRecord.samplerate;
			flowRecord.bytes = CROSUtils.toUInt(buffer, off + 20) * flowRecord.samplerate;
			flowRecord.starttime = sysStartTime + CROSUtils.toUInt(buffer, off + 24);
			flowRecord.duration = CROSUtils.toUInt(buffer, off + 28) - CROSUtils.toUInt(buffer, off + 24);
			flowRecord.srcport = CROSUtils.toUShort(buffer, off + 32);
			flowRecord.dstport = CROSUtils.toUShort(buffer, off + 34);
			flowRecord.proto = CROSUtils.unsignedByteToInt(buffer[off + 38]);
			flowRecord.tos = CROSUtils.unsignedByteToInt(buffer[off + 39]);
			flowRecord.flags = CROSUtils.unsignedByteToInt(buffer[off + 40]);
			dev.process(flowRecord);
		}
	}
}
