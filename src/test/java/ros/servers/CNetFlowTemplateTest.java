/*
 * Builds NetFlow v9 and IPFIX buffers by hand and checks that CNetFlowTemplate.parseSet reads the
 * template set, then that the static decoders read fields at a record offset. A parsed template
 * holds each field's position, so decoding takes the field descriptor, the buffer and the record
 * start. Records after a variable-length field have to be walked with fieldLength one field at a
 * time.
 */
package ros.servers;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.Test;

public class CNetFlowTemplateTest {

	@Test
	public void v9TemplateThenDataRecords() {
		// Pairs of field type and length; the record is 4+4+2+2+1+4+4+2+2 = 25 bytes.
		int[][] fields = { { 8, 4 }, { 12, 4 }, { 7, 2 }, { 11, 2 }, { 4, 1 }, { 1, 4 }, { 2, 4 }, { 10, 2 }, { 14, 2 } };
		// A 20-byte v9 header, 8 bytes of set and template header, 4 per field, and a 56-byte data
		// set: its 4-byte header, two 25-byte records and 2 bytes of padding.
		ByteBuffer b = ByteBuffer.allocate(20 + 8 + 4 * fields.length + 56);
		b.putShort((short) 9).putShort((short) 3).putInt(5000).putInt(1700000000).putInt(7).putInt(0);
		// Template set id 0, the set length, template id 256 and the field count.
		b.putShort((short) 0).putShort((short) (8 + 4 * fields.length)).putShort((short) 256).putShort((short) fields.length);
		for (int[] f : fields) {
			b.putShort((short) f[0]).putShort((short) f[1]);
		}
		int data = b.position();
		b.putShort((short) 256).putShort((short) 56);
		b.putInt(0x0A000001).putInt(0x0A000002).putShort((short) 1234).putShort((short) 80).put((byte) 6).putInt(1500).putInt(3).putShort((short) 1).putShort((short) 2);
		b.putInt(0xC0A80102).putInt(0x08080808).putShort((short) 53000).putShort((short) 53).put((byte) 17).putInt(80).putInt(1).putShort((short) 2).putShort((short) 1);
		byte[] buf = b.array();

		// Parsing starts at 24, after the 20-byte header and the 4-byte set header, and stops at
		// the data set; the last argument is true only in the IPFIX test below.
		ArrayList<CNetFlowTemplate> ts = CNetFlowTemplate.parseSet(buf, 24, data, false, false);
		assertEquals(1, ts.size());
		CNetFlowTemplate t = ts.get(0);
		assertEquals(256, t.id);
		assertEquals(25, t.length());
		assertFalse(t.isNSEL());

		// Records start after the data set's 4-byte header.
		int rec = data + 4;
		assertEquals(BigInteger.valueOf(0x0A000001), CNetFlowTemplate.decodeValueBI(t.srcadd, buf, rec));
		assertEquals(1234, CNetFlowTemplate.decodeValue(t.srcport, buf, rec));
		assertEquals(80, CNetFlowTemplate.decodeValue(t.dstport, buf, rec));
		assertEquals(6, CNetFlowTemplate.decodeValue(t.proto, buf, rec));
		assertEquals(1500, CNetFlowTemplate.decodeValue(t.bytes, buf, rec));
		// srcas is not in this template and is expected to decode as 0.
		assertEquals(0, CNetFlowTemplate.decodeValue(t.srcas, buf, rec));

		rec += t.length();
		// addresses keep the sign of the int form, as in the v1 decoder
		assertEquals(BigInteger.valueOf(0xC0A80102), CNetFlowTemplate.decodeValueBI(t.srcadd, buf, rec));
		assertEquals(53000, CNetFlowTemplate.decodeValue(t.srcport, buf, rec));
		assertEquals(17, CNetFlowTemplate.decodeValue(t.proto, buf, rec));
		assertEquals(2, CNetFlowTemplate.decodeValue(t.inif, buf, rec));
		assertEquals(1, CNetFlowTemplate.decodeValue(t.outif, buf, rec));
	}

	@Test
	public void ipfixVariableLengthAndEnterpriseFields() {
		StringBuilder longName = new StringBuilder();
		for (int i = 0; i < 300; i++) {
			longName.append((char) ('a' + i % 26));
		}
		ByteBuffer b = ByteBuffer.allocate(600);
		b.putShort((short) 300).putShort((short) 4);
		// Template id 300 with 4 fields; field 96 has length 65535, IPFIX's mark for a
		// variable-length field.
		b.putShort((short) 8).putShort((short) 4).putShort((short) 96).putShort((short) 65535);
		// The high bit marks an enterprise field, followed by its 4-byte enterprise number 9;
		// field 7 is the 2-byte source port.
		b.putShort((short) (0x8000 | 100)).putShort((short) 4).putInt(9).putShort((short) 7).putShort((short) 2);
		int end = b.position();
		int rec = end;
		// A variable-length value starts with a one-byte length, here 4 for http.
		b.putInt(0x0A000001).put((byte) 4).put("http".getBytes()).putInt(42).putShort((short) 80);
		// A length byte of 255 means a two-byte length follows, here 300, as IPFIX encodes long
		// values.
		b.putInt(0x0A000002).put((byte) 255).putShort((short) 300).put(longName.toString().getBytes()).putInt(43).putShort((short) 443);
		byte[] buf = b.array();

		CNetFlowTemplate t = CNetFlowTemplate.parseSet(buf, 0, end, false, true).get(0);
		assertEquals(4, t.fields.size());
		// A field entry holds the length in slot 1, the element number with the high bit cleared
		// in slot 2 and the enterprise number in slot 3.
		assertArrayEquals(new int[] { -1, 4, 100, 9 }, t.fields.get(2));
		// Only fixed fields count toward length: 4 + 4 + 2 = 10.
		assertEquals(10, t.length());
		// positions after a variable-length field are only known per record
		assertEquals(-1, t.srcport[0]);

		String[] names = { "http", longName.toString() };
		int[] ports = { 80, 443 };
		for (int r = 0; r < 2; r++) {
			int off = rec;
			for (int[] f : t.fields) {
				if (f[2] == 96) {
					assertEquals(names[r], CNetflowIPFIX.getVariableLengthText(buf, off, f));
				} else if (f[2] == 7) {
					assertEquals(ports[r], CNetFlowTemplate.readUnsigned(buf, off, 2));
				} else if (f[3] == 9) {
					assertEquals(42 + r, CNetFlowTemplate.readUnsigned(buf, off, 4));
				}
				// fieldLength reads a variable field's inline length, so the offset can step
				// through each record.
				off += CNetFlowTemplate.fieldLength(buf, off, f);
			}
			rec = off;
		}
		// First record 4 + 5 + 4 + 2 (address, 1+4 name, enterprise value, port), second 4 + 303 +
		// 4 + 2 with a 3-byte length prefix.
		assertEquals(end + 4 + 5 + 4 + 2 + 4 + 303 + 4 + 2, rec);
	}
}
