/*
 * Builds one GFInterfaceRecord with FlatBufferBuilder and reads every field back from the finished
 * bytes.
 */
package ValleTia.Interfaces;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

import com.google.flatbuffers.FlatBufferBuilder;

public class GFInterfaceRecordTest {

	@Test
	public void roundTrip() {
		FlatBufferBuilder b = new FlatBufferBuilder(0);
		// Vectors and strings are created before the table because FlatBuffers needs them finished
		// first. (byte) 200 is stored as -56 and devIp(2) must return 200, so it reads bytes as
		// unsigned.
		int ip = b.createByteVector(new byte[] { 10, 0, (byte) 200, 1 });
		int descr = b.createString("GigabitEthernet0/1");
		int name = b.createString("Gi0/1");
		int alias = b.createString("uplink");
		b.finish(GFInterfaceRecord.createGFInterfaceRecord(b, ip, 7, 6, 1000000000L, 10000000000L, descr, name, alias));

		GFInterfaceRecord r = GFInterfaceRecord.getRootAsGFInterfaceRecord(ByteBuffer.wrap(b.sizedByteArray()));
		assertEquals(4, r.devIpLength());
		assertEquals(200, r.devIp(2));
		assertEquals(7, r.ifindex());
		assertEquals(6, r.type());
		assertEquals(1000000000L, r.speedIn());
		// 10000000000 exceeds int range, so this checks that the speed fields are 64-bit.
		assertEquals(10000000000L, r.speedOut());
		assertEquals("GigabitEthernet0/1", r.descr());
		assertEquals("Gi0/1", r.name());
		assertEquals("uplink", r.alias());
	}
}
