/*
 * Starts one shared server whose start arguments already hold a pcap replay and a short stress
 * run, then feeds each kind of flow input from outside and reads the effect back by polling REST
 * answers. v5 builds NetFlow v5 PDUs, and pcap wraps them as UDP datagrams in a capture file.
 * addPort adds receivers through the web form, upload posts files as a browser does, and flows and
 * waitFlows turn the devices answer into a count. The server and its device list are shared by all
 * tests, so each test works on its own source addresses.
 */
package ros;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pcap4j.core.PcapNetworkInterface.PromiscuousMode;

/**
 * NetFlow over TCP by capture, JSON flow lines, pcap replay and the stress test, run as a user runs them: receivers from the savePortNew action, flows read back through
 * the REST "devices" answer.
 */
public class FlowInputsJobTest {
	/**
	 * The logged-in admin session that every web and REST call below goes through.
	 */
	static CTestServer admin;
	static File argPcap;

	@BeforeClass
	public static void start() throws Exception {
		// The capture must exist before the server starts, since the localpcap argument names its
		// path; it holds one packet with two records from source 10.9.9.1.
		argPcap = File.createTempFile("je-arg", ".pcap");
		argPcap.deleteOnExit();
		Files.write(argPcap.toPath(), pcap("10.9.9.1", v5(0x0A010101, 2)));
		// a short stress run at start (devices 2 in steps of 2, 100 flows, 1.5 s) and a replay at start
		CTestServer.start("flowinputs", "localpcap=" + argPcap + "|200", "testmode=1|2|2|100|100|100|1500");
		admin = CTestServer.admin();
	}

	/** NetFlow v5: header and n records from src 10.1.1.x to 192.168.0.x, all of them distinct. */
	static byte[] v5(int src, int n) {
		// 24 header bytes plus 48 per record, as NetFlow v5 lays them out; n = 2 gives 120 bytes.
		ByteBuffer b = ByteBuffer.allocate(24 + 48 * n);
		// Header fields: version, count, an uptime of 60000 ms, the current Unix seconds, zero
		// nanoseconds, sequence 1 and zeroed engine and sampling fields.
		b.putShort((short) 5).putShort((short) n).putInt(60000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0).putInt(1).putInt(0);
		for (int i = 0; i < n; i++) {
			// Source and destination rise with i and the source port is 40000 + i, so no two
			// records are the same flow. First and last times of 59000 and 59500 ms lie under the
			// 60000 ms uptime, so each flow ended half a second before the header's time.
			b.putInt(src + i).putInt(0xC0A80001 + i).putInt(0).putShort((short) 1).putShort((short) 2).putInt(3).putInt(300)
					.putInt(59000).putInt(59500).putShort((short) (40000 + i)).putShort((short) 443).put((byte) 0).put((byte) 0x18)
					.put((byte) 6).put((byte) 0).putInt(0).putInt(0);
		}
		return b.array();
	}

	/** A classic pcap file of Ethernet/IPv4/UDP packets from the given source, one per payload. */
	static byte[] pcap(String source, byte[]... payloads) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Global header in little-endian order: the pcap magic, version 2.4, zero zone and
		// accuracy, snapshot length 65535 and link type 1 for Ethernet.
		out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(0xa1b2c3d4).putShort((short) 2).putShort((short) 4).putInt(0).putInt(0)
				.putInt(65535).putInt(1).array());
		byte[] src = java.net.InetAddress.getByName(source).getAddress();
		for (byte[] p : payloads) {
			// Ethernet, IPv4 and UDP headers take 14 + 20 + 8 bytes, so a two-record v5 payload of
			// 120 bytes makes a 162-byte frame. That frame is stored whole, as both captured and
			// original length.
			int len = 14 + 20 + 8 + p.length;
			out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0).putInt(len).putInt(len).array());
			ByteBuffer f = ByteBuffer.allocate(len);
			// Zeroed MAC addresses followed by the IPv4 ethertype.
			f.put(new byte[12]).putShort((short) 0x0800);
			f.put((byte) 0x45).put((byte) 0).putShort((short) (len - 14)).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0).put(src).put(new byte[] { 127, 0, 0, 1 });
			// Both UDP ports are 2055 and the checksum is zero; the length counts the 8-byte
			// header plus the payload.
			f.putShort((short) 2055).putShort((short) 2055).putShort((short) (8 + p.length)).putShort((short) 0).put(p);
			out.write(f.array());
		}
		return out.toByteArray();
	}

	static long flows(String device) throws Exception {
		return flows(admin, device);
	}

	/** The device's flow count from the REST "devices" answer, -1 while there is no such device. */
	static long flows(CTestServer s, String device) throws Exception {
		// The devices answer is filtered by the device key, and only its first entry is read.
		JSONArray d = s.rest(new JSONObject().put("type", "devices").put("device", device)).getJSONArray("devices");
		return d.isEmpty() ? -1 : d.getJSONObject(0).getLong("flowCount");
	}

	static long waitFlows(String device, long atLeast) throws Exception {
		return waitFlows(admin, device, atLeast);
	}

	static long waitFlows(CTestServer s, String device, long atLeast) throws Exception {
		// Polls every 200 ms for up to 20 s and returns the last count even if it is still short,
		// so callers assert on the returned value rather than on a timeout.
		long until = System.currentTimeMillis() + 20000, n;
		while ((n = flows(s, device)) < atLeast && System.currentTimeMillis() < until) {
			Thread.sleep(200);
		}
		return n;
	}

	static String addPort(String type, int port, String... more) throws Exception {
		// The fixed action, type and port fields come first; copyOf pads with nulls, which
		// arraycopy then overwrites with the extra name and value pairs.
		String[] f = { "action", "savePortNew", "porttype", type, "port", "" + port };
		String[] all = java.util.Arrays.copyOf(f, f.length + more.length);
		System.arraycopy(more, 0, all, f.length, more.length);
		return admin.web("/", all);
	}

	/** A multipart form post as the browser sends it: pairs of name and value; a value of bytes is a file named after "=" in its name. */
	static String upload(CTestServer s, String query, Object... parts) throws Exception {
		String b = "----je" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + CTestServer.httpPort + "/?" + query).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// The admin session's cookie goes with the post, so the upload is made as that user.
		c.setRequestProperty("Cookie", s.cookie);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		try (OutputStream o = c.getOutputStream()) {
			for (int i = 0; i + 1 < parts.length; i += 2) {
				// "file=ui.pcap" splits into the field name file and the filename ui.pcap, which
				// adds a filename to the part header; a name without "=" makes a plain field. The
				// loop stops at the last full pair, so a trailing odd element is ignored.
				String[] n = ((String) parts[i]).split("=");
				o.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + n[0] + "\"" + (n.length > 1 ? "; filename=\"" + n[1] + "\"" : "") + "\r\n\r\n")
						.getBytes(StandardCharsets.UTF_8));
				// Byte arrays are written raw; any other value must be a String and is sent as
				// UTF-8.
				o.write(parts[i + 1] instanceof byte[] ? (byte[]) parts[i + 1] : ((String) parts[i + 1]).getBytes(StandardCharsets.UTF_8));
				o.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			o.write(("--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// A status of 400 or more reads the error stream, which may be null and then gives an
		// empty answer instead of an exception.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// the localpcap= replay at start and the UI's upload and runLocalPcap both play into the receiver
	@Test
	public void pcapReplayReachesTheDevices() throws Exception {
		assertEquals(-1, flows("10.9.9.1")); // the replay waits for a NetFlow receiver
		addPort("Netflow/IPFix/JFlow/Sflow", CTestServer.freePort());
		// Adding the first NetFlow receiver lets the start-up replay play, and its one packet
		// carries two flows.
		assertTrue(waitFlows("10.9.9.1", 2) >= 2);

		// Two packets with 3 and 1 records, so one pass plays 4 flows for 10.9.9.2.
		upload(admin, "fileType=localpcap", "file=ui.pcap", pcap("10.9.9.2", v5(0x0A020201, 3), v5(0x0A020301, 1)));
		// The upload lands under resourceLocation in prepos/localpcaps and keeps its filename.
		assertTrue(new File(ROS.getInstance().runningargs.get("resourceLocation") + "/prepos/localpcaps/ui.pcap").isFile());
		// Two loops at 20 packets per second; the runner's id starts with the filename and a
		// space, which the lookup below relies on.
		admin.web("/", "action", "runLocalPcap", "filename", "ui.pcap", "loops", "2", "pps", "20");
		assertTrue(waitFlows("10.9.9.2", 4) >= 4);
		// the Tests page's run stops after its two passes of two packets
		CPCAPRunner run = ROS.getInstance().getPcapRunners().stream().filter(r -> r.getId().startsWith("ui.pcap ")).findFirst().get();
		// Waits up to 5 s (50 × 100 ms) for the second loop, then 500 ms more, so a run that had
		// not stopped would show a third loop or more packets.
		for (int i = 0; i < 50 && run.getCurrentLoop() < 2; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(500);
		assertEquals(2, run.getCurrentLoop());
		// Two loops of two packets each give 4.
		assertEquals(4, run.getPacketCount());
		admin.web("/", "action", "deleteLocalPcap", "filename", "../ui.pcap"); // only the name counts
		assertFalse(new File(ROS.getInstance().runningargs.get("resourceLocation") + "/prepos/localpcaps/ui.pcap").exists());
	}

	// a JSON port greets, reads one object of VPC flow-log lines and the flows reach the device
	@Test
	public void jsonFlowLinesReachTheDevice() throws Exception {
		int port = CTestServer.freePort();
		addPort("JSON", port);
		// The two %d fill the last octet of the source address and the last digit of the source
		// port, so every line is a distinct flow.
		String line = "{'message':'2 123456789012 eni-1 172.31.9.%d 203.0.113.10 5305%d 123 17 1 76 1523021927 1523021965 ACCEPT OK'}";
		send(port, "{'sourceIP':'10.20.0.1','sourceName':'vpc-a','logEvents':[" + String.format(line, 1, 1) + "," + String.format(line, 2, 2) + ","
				+ String.format(line, 3, 3) + "]}");
		// a line with too few fields ends that object; the lines before it count
		send(port, "{'sourceIP':'10.20.0.2','logEvents':[" + String.format(line, 4, 4) + ",{'message':'2 123 eni-1 1.2.3.4'}," + String.format(line, 5, 5) + "]}");
		send(port, "{'sourceIP':'10.20.0.2','logEvents':[" + String.format(line, 6, 6) + "]}");
		assertEquals(3, waitFlows("10.20.0.1", 3));
		assertEquals(2, waitFlows("10.20.0.2", 2));
		JSONObject dev = admin.rest(new JSONObject().put("type", "devices").put("device", "10.20.0.1")).getJSONArray("devices").getJSONObject(0);
		// The sourceName sent with the first object becomes the start of the device's display
		// name.
		assertTrue(dev.getString("display").startsWith("vpc-a"));
	}

	static void send(int port, String object) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			// The receiver speaks first, so its greeting line is read before anything is written.
			String greeting = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).readLine();
			assertEquals("Anuview FlowSec 1", greeting);
			PrintWriter w = new PrintWriter(s.getOutputStream());
			// The object ends with an empty line, and the 300 ms pause keeps the socket open while
			// the receiver reads it.
			w.print(object + "\n\n");
			w.flush();
			Thread.sleep(300);
		}
	}

	// a "Netflow TCP" port captures (pcap4j, loopback) the PDUs a TCP client writes to it
	@Test
	public void netflowOverTcpIsCaptured() throws Exception {
		boolean capture;
		try {
			// Opening and closing a live non-promiscuous capture on loopback probes for libpcap
			// and for the right to capture. Any Throwable, a link error included, marks capture as
			// unavailable, so the test is skipped rather than failed.
			org.pcap4j.core.Pcaps.getDevByAddress(java.net.InetAddress.getByName("127.0.0.1")).openLive(100, PromiscuousMode.NONPROMISCUOUS, 10).close();
			capture = true;
		} catch (Throwable e) {
			capture = false;
		}
		Assume.assumeTrue("no libpcap or no right to capture on the loopback (needs libpcap0.8 and root)", capture);
		int port = CTestServer.freePort();
		addPort("Netflow TCP", port, "receiverip", "127.0.0.1");
		long before = Math.max(0, flows("127.0.0.1"));
		try (Socket s = new Socket("127.0.0.1", port)) {
			// With Nagle's delay off, each write leaves at once instead of waiting to be merged
			// with the next.
			s.setTcpNoDelay(true);
			Thread.sleep(1500); // the capture opens once the connection is accepted
			OutputStream o = s.getOutputStream();
			o.write(v5(0x0A030301, 3));
			o.flush();
			Thread.sleep(300);
			o.write(v5(0x0A030401, 2));
			o.flush();
			// 3 + 2 records from the two PDUs.
			assertEquals(before + 5, waitFlows("127.0.0.1", before + 5));
		}
	}

	// the stress test from testmode, the UI (start, stop, from JSON) and its REST results
	@Test
	public void stressTestRunsAndReports() throws Exception {
		// The testmode run with two devices, started with the server, must be finished and be the
		// newest history entry at index 0.
		JSONObject st = waitStress();
		assertEquals("testmode", st.getJSONArray("history").getJSONObject(0).getString("description"));
		assertEquals(2, st.getJSONArray("history").getJSONObject(0).getInt("devices"));

		// One iteration with 3 devices and 200 flows for 1.5 s, so results then hold exactly one
		// entry.
		admin.web("/", "action", "Start Stress Test", "devices", "3", "devicesteps", "3", "flows", "200", "flowsteps", "200", "testduration", "1500",
				"startingip", "1.0.0.1", "description", "ui run", "testiterations", "1", "testrandom", "true");
		st = waitStress();
		JSONObject last = st.getJSONArray("history").getJSONObject(0);
		assertEquals("ui run", last.getString("description"));
		assertEquals(3, last.getInt("devices"));
		assertEquals(1, st.getJSONArray("results").length());

		// A 60 s run stopped after 1.5 s still goes into history under its description.
		admin.web("/", "action", "Start Stress Test From JSON", "jsonstresstesters", "[{'devices':2,'devicesSteps':2,'flows':100,'flowsSteps':100,"
				+ "'iterations':1,'description':'json run','durationMsec':60000,'randomized':false}]");
		Thread.sleep(1500);
		assertTrue(admin.rest(new JSONObject().put("type", "stresstest")).getBoolean("running"));
		admin.web("/", "action", "Stop Stress Test");
		st = waitStress();
		assertEquals("json run", st.getJSONArray("history").getJSONObject(0).getString("description"));

		// The array is never closed, so parsing fails: nothing runs and the answer carries a
		// non-empty error.
		admin.web("/", "action", "Start Stress Test From JSON", "jsonstresstesters", "[{'devices':2}"); // broken JSON
		st = admin.rest(new JSONObject().put("type", "stresstest"));
		assertFalse(st.getBoolean("running"));
		assertFalse(st.getString("error").isEmpty());

		admin.web("/", "action", "clearstresstesthistory");
		assertTrue(admin.rest(new JSONObject().put("type", "stresstest")).getJSONArray("history").isEmpty());
	}

	static JSONObject waitStress() throws Exception {
		// Polls every 300 ms for up to 60 s, then asserts that the run has ended and returns that
		// last answer.
		long until = System.currentTimeMillis() + 60000;
		JSONObject st;
		while ((st = admin.rest(new JSONObject().put("type", "stresstest"))).getBoolean("running") && System.currentTimeMillis() < until) {
			Thread.sleep(300);
		}
		assertFalse(st.getBoolean("running"));
		return st;
	}
}
