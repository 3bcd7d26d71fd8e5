/*
 * Parses NetFlow v9 and IPFIX template records and keeps each template's field layout so data
 * records can be decoded later. parseSet reads a whole set and readFields reads each field
 * specifier. addField stores {offset, length, type, enterprise number}, adds fixed lengths to
 * length, and points a named slot at the fields the decoders use. Once a variable-length field
 * appears, later fields get offset -1 and no slot. The static helpers read a slot relative to a
 * record start, and a slot still set to none() gives 0.
 */
package ros.servers;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

import ros.CROSUtils;

/**
 * One NetFlow v9 / IPFIX (options) template of an exporter: its fields as {position, length, type,
 * enterprise number}, the record length, and named slots for the fields the NSEL decoder reads.
 */
public class CNetFlowTemplate {

	public static final int VARIABLE = 65535;

	final int id;
	final boolean options;
	final ArrayList<int[]> fields = new ArrayList<>();
	/**
	 * Fixed record length; for templates with variable-length fields, the length of the fixed part.
	 */
	int length = 0;
	boolean variable = false;
	/**
	 * Index into CNetflowV9_2.eventTypes, or -1 for plain flow templates.
	 */
	int eventType = -1;

	/**
	 * Each slot is the same array that fields holds, or none() with position -1 when the template
	 * lacks that field.
	 */
	int[] srcadd = none(), dstadd = none(), nexthop = none(), srcport = none(), dstport = none(), proto = none(), tos = none(), flags = none();
	int[] inif = none(), outif = none(), srcas = none(), dstas = none(), bytes = none(), bytesTotal = none(), pkts = none(), pktsTotal = none();
	int[] flowid = none(), fwevent = none(), fwextcode = none(), userid = none(), appid = none(), observationTime = none(), flowStart = none();
	int[] firstseen = none(), lastseen = none(), srcaddnat = none(), dstaddnat = none(), srcportnat = none(), dstportnat = none();
	boolean doFirstLastseen = false;
	boolean doObservationTime = false;
	boolean reverseFill = false;
	boolean stationMac = false;

	CNetFlowTemplate(int id, boolean options) {
		this.id = id;
		this.options = options;
	}

	private static int[] none() {
		return new int[] { -1, 0, 0, 0 };
	}

	int length() {
		return length;
	}

	/**
	 * The (options) templates of one template set from p to end; a template without fields is a
	 * withdrawal. v9 options templates give scope and option lengths in bytes, IPFIX ones a field
	 * count and a scope field count.
	 */
	static ArrayList<CNetFlowTemplate> parseSet(byte[] b, int p, int end, boolean options, boolean ipfix) {
		ArrayList<CNetFlowTemplate> ret = new ArrayList<>();
		// The loop stops when fewer bytes remain than a header (4 bytes, or 6 for options) or at a
		// template id below 256, such as zero padding.
		while (p + (options ? 6 : 4) <= end) {
			int tid = (int) readUnsigned(b, p, 2);
			if (tid < 256) {
				break;
			}
			CNetFlowTemplate t = new CNetFlowTemplate(tid, options);
			if (!options) {
				p = t.readFields(b, p + 4, (int) readUnsigned(b, p + 2, 2), ipfix);
			} else if (ipfix) {
				p = t.readFields(b, p + 6, (int) readUnsigned(b, p + 2, 2), true);
			} else {
				// v9 options headers give scope and option lengths in bytes, and their sum divided
				// by 4 is the specifier count. Example: 4 scope bytes and 16 option bytes give 5
				// fields.
				p = t.readFields(b, p + 6, (int) (readUnsigned(b, p + 2, 2) + readUnsigned(b, p + 4, 2)) / 4, false);
			}
			// A template that ran past the set end is discarded, along with the rest of the set.
			if (p > end) {
				break;
			}
			ret.add(t);
		}
		return ret;
	}

	/**
	 * Reads count field specifiers starting at off and returns the offset after them. In IPFIX the
	 * top bit of the type announces a 4-byte enterprise number; v9 has no such bit.
	 */
	int readFields(byte[] b, int off, int count, boolean ipfix) {
		for (int i = 0; i < count; i++) {
			int type = (int) readUnsigned(b, off, 2);
			int len = (int) readUnsigned(b, off + 2, 2);
			off += 4;
			int pen = 0;
			// Example: with IPFIX, type 0x80C8 becomes type 200, and the next four bytes become
			// its enterprise number.
			if (ipfix && (type & 0x8000) != 0) {
				type &= 0x7fff;
				pen = (int) readUnsigned(b, off, 4);
				off += 4;
			}
			addField(type, len, pen);
		}
		// First and last seen times are used together, so the flag needs both fields.
		doFirstLastseen = firstseen[0] > -1 && lastseen[0] > -1;
		return off;
	}

	void addField(int type, int len, int pen) {
		// The position is the fixed length so far, or -1 once a variable field came earlier.
		// Example: fields of 4, 4 and 2 bytes sit at 0, 4 and 8, and length ends at 10.
		int[] f = new int[] { variable ? -1 : length, len, type, pen };
		fields.add(f);
		if (len == VARIABLE) {
			variable = true;
		} else {
			length += len;
		}
		// Vendor fields and fields after a variable one get no named slot, because the decoders
		// read slots at fixed offsets.
		if (pen != 0 || variable) {
			return;
		}
		switch (type) {
		case 8: case 27: srcadd = f; break;
		case 12: case 28: dstadd = f; break;
		case 15: case 62: nexthop = f; break;
		case 7: srcport = f; break;
		case 11: dstport = f; break;
		case 4: proto = f; break;
		case 5: tos = f; break;
		case 6: flags = f; break;
		case 10: inif = f; break;
		case 14: outif = f; break;
		case 16: srcas = f; break;
		case 17: dstas = f; break;
		case 1: case 231: bytes = f; break;
		case 232: reverseFill = true; bytesTotal = f; break;
		case 85: bytesTotal = f; break;
		case 2: case 298: pkts = f; break;
		case 86: case 299: pktsTotal = f; break;
		case 148: flowid = f; break;
		case 233: case 40005: fwevent = f; break;
		case 33002: fwextcode = f; break;
		case 371: case 40000: case 56702: userid = f; break;
		case 95: case 56701: appid = f; break;
		case 323: observationTime = f; doObservationTime = true; break;
		case 161: flowStart = f; break;
		case 22: firstseen = f; break;
		case 21: lastseen = f; break;
		case 225: case 40001: srcaddnat = f; break;
		case 226: case 40002: dstaddnat = f; break;
		case 227: case 40003: srcportnat = f; break;
		case 228: case 40004: dstportnat = f; break;
		default: break;
		}
	}

	/**
	 * True when the template carries firewall events, which makes it an NSEL template.
	 */
	boolean isNSEL() {
		return fwevent[0] > -1;
	}

	/**
	 * Length on the wire of field f at off: variable-length fields carry a 1-byte length, or 255
	 * followed by a 2-byte length.
	 */
	static int fieldLength(byte[] b, int off, int[] f) {
		if (f[1] != VARIABLE) {
			return f[1];
		}
		// Example: a first byte of 5 gives 6 bytes; 255 followed by 0x0100 gives 3 + 256 = 259.
		int l = b[off] & 0xff;
		if (l == 255) {
			return 3 + (int) readUnsigned(b, off + 1, 2);
		}
		return 1 + l;
	}

	static long readUnsigned(byte[] b, int off, int len) {
		return CROSUtils.toLong(b, off, len);
	}

	private static boolean isText(int type) {
		switch (type) {
		case 82: case 83: case 84: case 94: case 96: case 100: case 371: case 12333: case 12345: case 40000: case 56701: case 56702:
			return true;
		default:
			return false;
		}
	}

	private static boolean isTime(int type) {
		return type == 21 || type == 22 || (type >= 150 && type <= 161) || (type >= 322 && type <= 325);
	}

	/**
	 * Value of a named field in the record at rec: text as String, times and 8-byte counters as Long,
	 * everything else as Integer. A field the template lacks gives 0.
	 */
	static Object decodeValue(int[] f, byte[] b, int rec) {
		if (f[0] < 0) {
			return 0;
		}
		if (isText(f[2])) {
			return new String(b, rec + f[0], f[1]);
		}
		// At most eight bytes are read, so a longer numeric field contributes only its first
		// eight.
		long v = readUnsigned(b, rec + f[0], Math.min(f[1], 8));
		if (isTime(f[2]) || f[1] == 8) {
			return v;
		}
		// Other numbers are cut to int, so a 4-byte 0xFFFFFFFF comes out as -1.
		return (int) v;
	}

	static Long decodeValueToLong(int[] f, byte[] b, int rec) {
		if (f[0] < 0) {
			return 0L;
		}
		return readUnsigned(b, rec + f[0], Math.min(f[1], 8));
	}

	/**
	 * Addresses as the other decoders store them: the signed big-endian value of the field bytes.
	 */
	static BigInteger decodeValueBI(int[] f, byte[] b, int rec) {
		if (f[0] < 0) {
			return BigInteger.ZERO;
		}
		// The bytes are read as signed, so an address whose top bit is set becomes negative, as in
		// the v5 decoder's int-based addresses.
		return new BigInteger(Arrays.copyOfRange(b, rec + f[0], rec + f[0] + f[1]));
	}

	/**
	 * Key under which a vendor field is stored in a flow's meta JSON.
	 */
	public static String templateFieldIDNameForStorage(int type, int pen) {
		return "pen" + pen + "_" + type;
	}

	@Override
	public String toString() {
		return "template " + id + (options ? " options" : "") + " fields:" + fields.size() + " length:" + length + (variable ? "+" : "");
	}
}
