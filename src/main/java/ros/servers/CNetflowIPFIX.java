/*
 * Decodes IPFIX messages. It reads the sequence and the observation domain id from the 16-byte
 * header into sequence and sourceId, then hands the sets to the inherited v9 walker. Because ipfix
 * is set there, that walker uses set ids 2 and 3 and a single v10 template table.
 */
package ros.servers;

import java.util.Arrays;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

/**
 * IPFIX (RFC 7011): a 16-byte message header, then template (2), options template (3) and data
 * sets decoded as for NetFlow v9, with enterprise fields and variable-length fields.
 */
public class CNetflowIPFIX extends CNetflowV9_2 {

	CNetflowIPFIX(int modder, ROS ros) {
		super(modder, ros, 10);
	}

	@Override
	void process(int address, int srcport, byte[] buffer, long now, CDevice dev) {
		// The header's message length bounds the walk, so bytes in the datagram past that length
		// are ignored.
		int length = Math.min(CROSUtils.toUShort(buffer, 2), buffer.length);
		sequence = CROSUtils.toUInt(buffer, 8);
		sourceId = CROSUtils.toUInt(buffer, 12);
		processSets(srcport, length < buffer.length ? Arrays.copyOf(buffer, length) : buffer, 16, now, dev);
	}

	/**
	 * Text of the variable-length field at offset: a 1-byte length, or 255 and a 2-byte length,
	 * then the bytes; NUL padding is dropped.
	 */
	public static String getVariableLengthText(byte[] buffer, int offset, int[] flowfield) {
		int len = CROSUtils.unsignedByteToInt(buffer[offset]);
		int start = offset + 1;
		if (len == 255) {
			len = CROSUtils.toUShort(buffer, offset + 1);
			start = offset + 3;
		}
		return new String(buffer, start, getNullPosition(buffer, start, len)).trim();
	}
}
