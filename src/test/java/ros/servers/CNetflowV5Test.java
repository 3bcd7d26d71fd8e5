/*
 * Decodes two NetFlow v5 records with CNetflowV5.decodeRecord, which fills the decoder's one
 * flowRecord in place, so r still refers to it after the second call. The database manager is a
 * subclass that returns empty results, so the decoder can be built without a database.
 */
package ros.servers;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Vector;

import org.junit.Test;

import ros.CDatabaseManager;
import ros.ROS;

public class CNetflowV5Test {

	@Test
	public void decodesRecordsAfterTheHeader() {
		ROS ros = new ROS();
		// no database: the ignore list is empty
		ros.databaseManager = new CDatabaseManager("jdbc:none", "test", "", "", "org.h2.Driver", "/tmp") {
			@Override
			public Vector<Object[]> getVectorFromDBKW2(String sql) {
				return new Vector<>();
			}
		};
		CNetflowV5 v5 = new CNetflowV5(0, ros);
		ByteBuffer b = ByteBuffer.allocate(24 + 2 * 48);
		b.putShort((short) 5).putShort((short) 2).putInt(60000).putInt(1700000000).putInt(0).putInt(1).putShort((short) 0).putShort((short) 0);
		record(b, 0x0A000001, 0xC0A80001, 3, 4, 10, 1400, 1000, 4000, 51000, 443, 0x1b, 6, 0x20, 65001, 65002);
		record(b, 0x0A000003, 0x0A000004, 5, 6, 2, 120, 2000, 2500, 5353, 53, 0, 17, 0, 0, 0);
		byte[] buf = b.array();

		// samplerate multiplies the counts, and 1 leaves them as sent.
		v5.flowRecord.samplerate = 1;
		// With 100000 passed in, starttime is expected to be 100000 + first 1000 = 101000 and
		// duration last minus first, 4000 - 1000 = 3000.
		v5.decodeRecord(buf, 24, 100000);
		CFlowRecord r = v5.flowRecord;
		assertEquals(BigInteger.valueOf(0x0A000001), r.srcadd);
		assertEquals(BigInteger.valueOf(0xC0A80001), r.dstadd);
		assertEquals(3, r.inif);
		assertEquals(4, r.outif);
		assertEquals(10, r.packets);
		assertEquals(1400, r.bytes);
		assertEquals(101000, r.starttime);
		assertEquals(3000, r.duration);
		assertEquals(51000, r.srcport);
		assertEquals(443, r.dstport);
		assertEquals(0x1b, r.flags);
		assertEquals(6, r.proto);
		assertEquals(0x20, r.tos);
		assertEquals(65001, r.srcas);
		assertEquals(65002, r.dstas);

		v5.flowRecord.samplerate = 100;
		v5.decodeRecord(buf, 24 + 48, 100000);
		assertEquals(17, r.proto);
		assertEquals(53, r.dstport);
		// At rate 100 the second record's 2 packets and 120 bytes are expected as 200 and 12000.
		assertEquals(200, r.packets);
		assertEquals(12000, r.bytes);
	}

	private static void record(ByteBuffer b, int src, int dst, int in, int out, int pkts, int bytes, int first, int last, int sport, int dport, int flags, int proto, int tos, int srcas, int dstas) {
		b.putInt(src).putInt(dst).putInt(0).putShort((short) in).putShort((short) out).putInt(pkts).putInt(bytes).putInt(first).putInt(last);
		b.putShort((short) sport).putShort((short) dport).put((byte) 0).put((byte) flags).put((byte) proto).put((byte) tos);
		// AS numbers, source and destination masks of 24, and two bytes of padding fill the
		// 48-byte record.
		b.putShort((short) srcas).putShort((short) dstas).put((byte) 24).put((byte) 24).putShort((short) 0);
	}
}
