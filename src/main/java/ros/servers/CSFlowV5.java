/*
 * Walks an sFlow v5 datagram sample by sample, using each sample's length field to find the next
 * one and stopping when a length runs past the buffer. Flow samples, compact (format 1) or
 * expanded (format 3), pass their sampling rate and interface values to decodeFlowSample, which
 * reuses the inherited flowRecord and walks the sample's records. Raw-header records go to
 * decodeEthernet, while sampled IPv4/IPv6 records are read field by field. Either path sets
 * dosave, and only then is the record passed to dev.process.
 */
package ros.servers;

import java.math.BigInteger;
import java.util.Arrays;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

/**
 * sFlow v5 datagrams (IPv4 agent): each flow sample becomes one flow record scaled by its sampling
 * rate, read from its sampled packet header (Ethernet, optional VLAN tag, IPv4/IPv6, TCP/UDP) or
 * its IPv4/IPv6 data record. Counter samples are skipped.
 */
public class CSFlowV5 extends CNetflow {

	CSFlowV5(int modder, ROS ros) {
		super(modder, ros, 15);
	}

	@Override
	void process(int address, int srcport, byte[] b, long now, CDevice dev) {
		dev.sflow = true;
		// The sample count sits at offset 24, after the version, agent address type, 4-byte IPv4
		// agent address, sub-agent id, sequence number and uptime; an IPv6 agent would shift every
		// offset.
		int samples = (int) CROSUtils.toUInt(b, 24);
		int off = 28;
		for (int s = 0; s < samples && off + 8 <= b.length; s++) {
			int format = (int) CROSUtils.toUInt(b, off);
			int len = (int) CROSUtils.toUInt(b, off + 4);
			int p = off + 8;
			// off moves past the sample before it is decoded, so unknown formats such as counter
			// samples are skipped by their length; a length reaching beyond the datagram ends
			// processing.
			off = p + len;
			if (off > b.length) {
				return;
			}
			if (format == 1) {
				// Compact flow sample: the rate is at +8 after sequence and source id, input and
				// output are at +20 and +24 after sample pool and drops, and the record count is
				// at +28.
				decodeFlowSample(b, CROSUtils.toUInt(b, p + 8), CROSUtils.toUInt(b, p + 20), CROSUtils.toUInt(b, p + 24), p + 28, off, now, dev);
			} else if (format == 3) {
				// Expanded flow sample: the source id takes two words, so the rate is at +12, the
				// input and output values are at +28 and +36 (each after its format word), and the
				// record count is at +40.
				decodeFlowSample(b, CROSUtils.toUInt(b, p + 12), CROSUtils.toUInt(b, p + 28), CROSUtils.toUInt(b, p + 36), p + 40, off, now, dev);
			}
		}
	}

	void decodeFlowSample(byte[] b, long rate, long input, long output, int p, int end, long now, CDevice dev) {
		resetRecordFieldsSflow(now, dev);
		// A rate of 0 becomes 1, so the scaled counts are never zeroed.
		flowRecord.samplerate = Math.max(rate, 1);
		// Only the low 30 bits are kept, clearing the two format bits at the top of the interface
		// value.
		flowRecord.inif = (int) (input & 0x3fffffff);
		flowRecord.outif = (int) (output & 0x3fffffff);
		flowRecord.starttime = now;
		// One sampled packet stands for rate packets, and bytes are scaled the same way; rate 512
		// with a 1500-byte frame gives 512 packets and 768000 bytes.
		flowRecord.packets = flowRecord.samplerate;
		int records = (int) CROSUtils.toUInt(b, p);
		p += 4;
		// Records are bounded by the sample's end, not the datagram's. All records of one sample
		// fill the same flowRecord, so a later record overwrites fields of an earlier one.
		for (int r = 0; r < records && p + 8 <= end; r++) {
			int format = (int) CROSUtils.toUInt(b, p);
			int len = (int) CROSUtils.toUInt(b, p + 4);
			int d = p + 8;
			p = d + len;
			if (p > end) {
				break;
			}
			// Raw packet header record whose header protocol is 1 (Ethernet): the frame length is
			// at +4, the captured header size at +12, and the header bytes start at +16.
			if (format == 1 && CROSUtils.toUInt(b, d) == 1) {
				flowRecord.bytes = CROSUtils.toUInt(b, d + 4) * flowRecord.samplerate;
				decodeEthernet(b, d + 16, d + 16 + (int) CROSUtils.toUInt(b, d + 12));
			} else if (format == 3 || format == 4) {
				// Format 3 is the sampled IPv4 record and format 4 the IPv6 one; a is the address
				// width, which places ports, flags and (for IPv4 only) tos after the two
				// addresses.
				int a = format == 3 ? 4 : 16;
				flowRecord.bytes = CROSUtils.toUInt(b, d) * flowRecord.samplerate;
				flowRecord.proto = (int) CROSUtils.toUInt(b, d + 4);
				flowRecord.srcadd = new BigInteger(Arrays.copyOfRange(b, d + 8, d + 8 + a));
				flowRecord.dstadd = new BigInteger(Arrays.copyOfRange(b, d + 8 + a, d + 8 + 2 * a));
				flowRecord.srcport = (int) CROSUtils.toUInt(b, d + 8 + 2 * a);
				flowRecord.dstport = (int) CROSUtils.toUInt(b, d + 12 + 2 * a);
				flowRecord.flags = (int) CROSUtils.toUInt(b, d + 16 + 2 * a);
				if (format == 3) {
					flowRecord.tos = (int) CROSUtils.toUInt(b, d + 20 + 2 * a);
				}
				dosave = true;
			}
		}
		if (dosave) {
			dev.process(flowRecord);
		}
	}

	/**
	 * Sampled header starting with the Ethernet frame: MACs, one optional 802.1Q tag, then IPv4 or
	 * IPv6 with TCP/UDP ports and TCP flags when the captured bytes reach them.
	 */
	void decodeEthernet(byte[] b, int h, int end) {
		// Fewer than 14 captured bytes cannot hold both MACs and the type, so nothing is recorded
		// and dosave stays as it was.
		if (h + 14 > end) {
			return;
		}
		flowRecord.macdst = CROSUtils.toLong(b, h, 6);
		flowRecord.macsrc = CROSUtils.toLong(b, h + 6, 6);
		int type = CROSUtils.toUShort(b, h + 12);
		int ip = h + 14;
		// An 802.1Q tag inserts four bytes, and the real type is in its last two.
		if (type == 0x8100 && ip + 4 <= end) {
			type = CROSUtils.toUShort(b, ip + 2);
			ip += 4;
		}
		int l4;
		if (type == 0x0800 && ip + 20 <= end) {
			flowRecord.tos = CROSUtils.unsignedByteToInt(b[ip + 1]);
			flowRecord.proto = CROSUtils.unsignedByteToInt(b[ip + 9]);
			flowRecord.srcadd = new BigInteger(Arrays.copyOfRange(b, ip + 12, ip + 16));
			flowRecord.dstadd = new BigInteger(Arrays.copyOfRange(b, ip + 16, ip + 20));
			// The header length is the IHL nibble counted in 32-bit words; IHL 5 puts the
			// transport header 20 bytes after the start of the IP header.
			l4 = ip + 4 * (b[ip] & 0x0f);
		} else if (type == 0x86dd && ip + 40 <= end) {
			// The first 16 bits hold the version, the traffic class and flow label bits; shifting
			// by 4 and masking leaves the traffic class, so 0x6B80 gives 0xB8.
			flowRecord.tos = (CROSUtils.toUShort(b, ip) >> 4) & 0xff;
			flowRecord.proto = CROSUtils.unsignedByteToInt(b[ip + 6]);
			flowRecord.srcadd = new BigInteger(Arrays.copyOfRange(b, ip + 8, ip + 24));
			flowRecord.dstadd = new BigInteger(Arrays.copyOfRange(b, ip + 24, ip + 40));
			l4 = ip + 40;
		} else {
			return;
		}
		// The record is kept once the addresses are read, even if the captured bytes stop before
		// the ports.
		dosave = true;
		if ((flowRecord.proto == 6 || flowRecord.proto == 17) && l4 + 4 <= end) {
			flowRecord.srcport = CROSUtils.toUShort(b, l4);
			flowRecord.dstport = CROSUtils.toUShort(b, l4 + 2);
			// TCP flags are byte 13 of the TCP header, so 14 bytes must have been captured.
			if (flowRecord.proto == 6 && l4 + 14 <= end) {
				flowRecord.flags = CROSUtils.unsignedByteToInt(b[l4 + 13]);
			}
		}
	}
}
