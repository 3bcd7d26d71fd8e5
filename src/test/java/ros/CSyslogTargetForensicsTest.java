/*
 * Checks that a forensics syslog target splits its host:port and queues records up to a limit
 * while counting the overflow. Once run on a thread, it must send each queued record as one UDP
 * datagram. A loopback socket on a free port acts as the receiver.
 */
package ros;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CSyslogTargetForensicsTest {

	@Test
	public void queuedRecordsAreSentOneDatagramEachAndOverflowIsCounted() throws Exception {
		// Port 0 lets the system choose a free port, and the five-second timeout keeps receive
		// from hanging the test.
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			receiver.setSoTimeout(5000);
			CSyslogTargetForensics target = new CSyslogTargetForensics("127.0.0.1:" + receiver.getLocalPort(), 2, false);
			assertEquals("127.0.0.1", target.host);
			assertEquals(receiver.getLocalPort(), target.port);

			// With a limit of 2, the first two adds succeed and the third is refused and counted
			// in dropped.
			assertTrue(target.myvector.addLimited("Jan 01 00:00:00 DVC_IP=10.0.0.1 SRC=10.0.0.2 BYTES=100\n"));
			assertTrue(target.myvector.addLimited("{\"DVC_IP\":\"10.0.0.1\",\"BYTES\":200}"));
			assertFalse(target.myvector.addLimited("over the limit"));
			assertEquals(1, target.myvector.dropped);

			Thread t = new Thread(target);
			t.start();
			try {
				// The trailing newline of the first record is not part of its datagram.
				assertEquals("Jan 01 00:00:00 DVC_IP=10.0.0.1 SRC=10.0.0.2 BYTES=100", receive(receiver));
				assertEquals("{\"DVC_IP\":\"10.0.0.1\",\"BYTES\":200}", receive(receiver));
			} finally {
				target.stop();
				t.join(2000);
			}
			// clearStats resets the dropped count to zero.
			target.clearStats();
			assertEquals(0, target.myvector.dropped);
		}
		// When the target names no port, the standard syslog port 514 is used.
		assertEquals(514, new CSyslogTargetForensics("splunk.example", 10, true).port);
	}

	private static String receive(DatagramSocket s) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		s.receive(p);
		return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
	}
}
