/*
 * Decodes v5 datagrams and, through CNetflowV7, v7 ones. process reads the record count, the
 * uptime and the v5 sampling interval from the header. Then, for each complete record, it resets
 * the shared flowRecord, decodes the record and hands it to the device.
 */
package ros.servers;

import java.math.BigInteger;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

/**
 * NetFlow v5 export: a 24-byte header (with the sampling interval in its last two bytes) followed
 * by 48-byte records.
 */
public class CNetflowV5 extends CNetflow {

	int recordSize = 48;

	CNetflowV5(int modder, ROS ros) {
		this(modder, ros, 5);
	}

	CNetflowV5(int modder, ROS ros, int version) {
		super(modder, ros, version);
	}

	@Override
	void process(int address, int srcport, byte[] buffer, long now, CDevice dev) {
		int count = CROSUtils.toUShort(buffer, 2);
		// Header bytes 4 to 7 hold the exporter's uptime in milliseconds, so now minus it is the
		// boot time that record uptimes are added to.
		long sysStartTime = now - CROSUtils.toUInt(buffer, 4);
		// Only the low 14 bits hold the interval; the top two bits give the sampling mode.
		// Example: 0x4064 gives 100.
		int interval = version == 5 ? CROSUtils.toUShort(buffer, 22) & 0x3fff : 0;
		dev.netflowV5 |= version == 5;
		dev.netflowV7 |= version == 7;
		// Stops at the header count or at the last record that fits whole in the buffer, whichever
		// comes first.
		for (int i = 0; i < count && 24 + recordSize * (i + 1) <= buffer.length; i++) {
			resetRecordFields(now, dev);
			if (interval > 1) {
				flowRecord.samplerate = interval;
			}
			decodeRecord(buffer, 24 + recordSize * i, sysStartTime);
			dev.process(flowRecord);
		}
	}

	/**
	 * The record layout v5 and v7 share: addresses, interfaces, counters, uptime times, ports,
	 * flags, protocol, tos and AS numbers.
	 */
	void decodeRecord(byte[] b, int off, long sysStartTime) {
		flowRecord.srcadd = BigInteger.valueOf((int) CROSUtils.toUInt(b, off));
		flowRecord.dstadd = BigInteger.valueOf((int) CROSUtils.toUInt(b, off + 4));
		flowRecord.nexthop = BigInteger.valueOf((int) CROSUtils.toUInt(b, off + 8));
		flowRecord.inif = CROSUtils.toUShort(b, off + 12);
		flowRecord.outif = CROSUtils.toUShort(b, off + 14);
		flowRecord.packets = CROSUtils.toUInt(b, off + 16) * flowRecord.samplerate;
		flowRecord.bytes = CROSUtils.toUInt(b, off + 20) * flowRecord.samplerate;
		flowRecord.starttime = sysStartTime + CROSUtils.toUInt(b, off + 24);
		flowRecord.duration = CROSUtils.toUInt(b, off + 28) - CROSUtils.toUInt(b, off + 24);
		flowRecord.srcport = CROSUtils.toUShort(b, off + 32);
		flowRecord.dstport = CROSUtils.toUShort(b, off + 34);
		flowRecord.flags = CROSUtils.unsignedByteToInt(b[off + 37]);
		flowRecord.proto = CROSUtils.unsignedByteToInt(b[off + 38]);
		flowRecord.tos = CROSUtils.unsignedByteToInt(b[off + 39]);
		flowRecord.srcas = CROSUtils.toUShort(b, off + 40);
		flowRecord.dstas = CROSUtils.toUShort(b, off + 42);
	}
}
