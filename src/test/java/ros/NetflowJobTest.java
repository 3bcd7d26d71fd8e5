package ros;

// Receiving NetFlow v1/v5/v7/v9/IPFIX and sFlow over UDP, and storing the flows through the
// bulk COPY writer into the per-device netflowrt tables, disk budget, archives). The receiver ports come
// from the UI action savePortNew; the test builds standard export datagrams and sends them to 127.0.0.1.

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.postgresql.PGConnection;

import ros.servers.CNetflow;
import ros.servers.CServerBase;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetflowJobTest {
	static final String TYPE = "Netflow/IPFix/JFlow/Sflow";
	static final File PEN = new File("resources/prepos/pens/PEN_testvendor_32473.txt");
	static ROS ros;
	static CTestServer admin;
	static int[] ports = new int[4];
	static DatagramSocket out;

	@BeforeClass
	public static void start() throws Exception {
		// a vendor field definition, read by the PEN loader at startup: id 7 of PEN 32473 is a string
		Files.writeString(PEN.toPath(), "tenant---7---string---Tenant\n");
		ros = CTestServer.start("netflowjob");
		admin = CTestServer.admin();
		// one sender stands for three exporters through the sourcemask; the fourth port keeps the sender
		String[] masks = { "10.20.0.1/255.255.255.255", "10.20.0.2/255.255.255.255", "10.20.0.3/255.255.255.255", "" };
		for (int i = 0; i < 4; i++) {
			ports[i] = CTestServer.freePort();
			admin.web("/", "action", "savePortNew", "port", "" + ports[i], "porttype", TYPE, "sourcemask", masks[i]);
		}
		out = new DatagramSocket();
	}

	@AfterClass
	public static void cleanup() {
		PEN.delete();
	}

	static void send(int port, byte[] b) throws Exception {
		out.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
	}

	static void until(String what, Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!c.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " " + state());
			}
			Thread.sleep(200);
		}
	}

	/** v5: 24-byte header, 48-byte records; flow i goes 192.168.1.i:(2000+i) -> 10.1.0.9:80 from if 1 to 2. */
	static byte[] v5(int version, int count, int recSize) {
		return v5(version, count, recSize, 2000, false);
	}

	/** As above from client port base+i; a reply goes the other way 5 ms later with SYN-ACK. */
	static byte[] v5(int version, int count, int recSize, int base, boolean reply) {
		ByteBuffer b = ByteBuffer.allocate(24 + count * recSize);
		b.putShort((short) version).putShort((short) count).putInt(100000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0).putInt(1).putInt(0);
		for (int i = 0; i < count; i++) {
			b.position(24 + i * recSize);
			int client = 0xC0A80100 + i, server = 0x0A010009;
			b.putInt(reply ? server : client).putInt(reply ? client : server).putInt(0).putShort((short) 1).putShort((short) 2).putInt(3).putInt(1500)
					.putInt(reply ? 90005 : 90000).putInt(95000).putShort((short) (reply ? 80 : base + i)).putShort((short) (reply ? base + i : 80))
					.put((byte) 0).put((byte) (reply ? 0x12 : 0x1b)).put((byte) 6).put((byte) 0);
		}
		return b.array();
	}

	/** v1: 16-byte header, 48-byte records. */
	static byte[] v1(int count) {
		ByteBuffer b = ByteBuffer.allocate(16 + count * 48);
		b.putShort((short) 1).putShort((short) count).putInt(100000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0);
		for (int i = 0; i < count; i++) {
			b.position(16 + i * 48);
			b.putInt(0xC0A80200 + i).putInt(0x0A010009).putInt(0).putShort((short) 1).putShort((short) 2).putInt(3).putInt(1500)
					.putInt(90000).putInt(95000).putShort((short) (3000 + i)).putShort((short) 443).putShort((short) 0).put((byte) 6);
		}
		return b.array();
	}

	/** v9: a template (src, dst, ports, proto, in/out if, bytes, pkts) and count records of it. */
	static byte[] v9(int count) {
		ByteBuffer b = ByteBuffer.allocate(20 + 44 + 4 + count * 25);
		b.putShort((short) 9).putShort((short) (count + 1)).putInt(100000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(1).putInt(0);
		b.putShort((short) 0).putShort((short) 44).putShort((short) 256).putShort((short) 9);
		int[][] f = { { 8, 4 }, { 12, 4 }, { 7, 2 }, { 11, 2 }, { 4, 1 }, { 10, 2 }, { 14, 2 }, { 1, 4 }, { 2, 4 } };
		for (int[] x : f) {
			b.putShort((short) x[0]).putShort((short) x[1]);
		}
		b.putShort((short) 256).putShort((short) (4 + count * 25));
		for (int i = 0; i < count; i++) {
			b.putInt(0xC0A80300 + i).putInt(0x0A010009).putShort((short) (4000 + i)).putShort((short) 53).put((byte) 17)
					.putShort((short) (1 + i % 2)).putShort((short) (2 - i % 2)).putInt(800).putInt(2);
		}
		return b.array();
	}

	/** v9 NSEL (firewall events): a template with flow id, event and initiator/responder bytes, and two flow-deleted records. */
	static byte[] nsel() {
		int[][] f = { { 148, 4 }, { 8, 4 }, { 12, 4 }, { 7, 2 }, { 11, 2 }, { 4, 1 }, { 233, 1 }, { 231, 4 }, { 232, 4 }, { 323, 8 } };
		ByteBuffer b = ByteBuffer.allocate(20 + 8 + 4 * f.length + 4 + 2 * 34);
		b.putShort((short) 9).putShort((short) 3).putInt(100000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(2).putInt(0);
		b.putShort((short) 0).putShort((short) (8 + 4 * f.length)).putShort((short) 260).putShort((short) f.length);
		for (int[] x : f) {
			b.putShort((short) x[0]).putShort((short) x[1]);
		}
		b.putShort((short) 260).putShort((short) (4 + 2 * 34));
		for (int i = 0; i < 2; i++) {
			b.putInt(77 + i).putInt(0xC0A80600 + i).putInt(0x0A010009).putShort((short) (6000 + i)).putShort((short) 443).put((byte) 6).put((byte) 2)
					.putInt(700).putInt(9000).putLong(System.currentTimeMillis());
		}
		return b.array();
	}

	/** IPFIX: a template with a variable-length application name (96) and an enterprise field (PEN 32473, id 7). */
	static byte[] ipfix(int count) {
		byte[] app = "webapp".getBytes(), tenant = "blue".getBytes();
		int rec = 4 + 4 + 1 + 2 + 2 + 8 + 1 + app.length + 1 + tenant.length;
		int tpl = 4 + 4 + 7 * 4 + 8;
		ByteBuffer b = ByteBuffer.allocate(16 + tpl + 4 + count * rec);
		b.putShort((short) 10).putShort((short) b.capacity()).putInt((int) (System.currentTimeMillis() / 1000)).putInt(1).putInt(0);
		b.putShort((short) 2).putShort((short) tpl).putShort((short) 300).putShort((short) 8);
		int[][] f = { { 8, 4 }, { 12, 4 }, { 4, 1 }, { 10, 2 }, { 14, 2 }, { 1, 8 }, { 96, 65535 } };
		for (int[] x : f) {
			b.putShort((short) x[0]).putShort((short) x[1]);
		}
		b.putShort((short) (0x8000 | 7)).putShort((short) 65535).putInt(32473);
		b.putShort((short) 300).putShort((short) (4 + count * rec));
		for (int i = 0; i < count; i++) {
			b.putInt(0xC0A80400 + i).putInt(0x0A010009).put((byte) 6).putShort((short) 1).putShort((short) 2).putLong(5000)
					.put((byte) app.length).put(app).put((byte) tenant.length).put(tenant);
		}
		return b.array();
	}

	/** sFlow v5 from agent 10.20.0.4: one flow sample (rate 100) of a sampled Ethernet/IPv4/TCP header. */
	static byte[] sflow() {
		ByteBuffer h = ByteBuffer.allocate(14 + 20 + 20);
		h.put(new byte[] { 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 6 }).putShort((short) 0x0800);
		h.put((byte) 0x45).put((byte) 0).putShort((short) 40).putInt(0).put((byte) 64).put((byte) 6).putShort((short) 0).putInt(0xC0A80501).putInt(0x0A010009);
		h.putShort((short) 5555).putShort((short) 22).putInt(0).putInt(0).put((byte) 0x50).put((byte) 0x18).putShort((short) 0).putInt(0);
		int rec = 16 + 56;
		int sample = 32 + 8 + rec;
		ByteBuffer b = ByteBuffer.allocate(28 + 8 + sample);
		b.putInt(5).putInt(1).putInt(0x0A140004).putInt(0).putInt(1).putInt(100000).putInt(1);
		b.putInt(1).putInt(sample).putInt(1).putInt(1).putInt(100).putInt(100).putInt(0).putInt(1).putInt(2).putInt(1);
		b.putInt(1).putInt(rec).putInt(1).putInt(1000).putInt(0).putInt(54).put(h.array()).put(new byte[2]);
		return b.array();
	}

	static String state() {
		StringBuilder sb = new StringBuilder();
		for (CDevice d : ros.getCustomer(0).devices.values()) {
			sb.append(d.getIP()).append('=').append(d.totalFlows).append(' ');
		}
		return sb.toString();
	}

	static JSONArray rest(String type, String key) throws Exception {
		return admin.rest(new JSONObject().put("type", type)).getJSONArray(key);
	}

	static JSONObject device(String ip) throws Exception {
		for (Object o : rest("devices", "devices")) {
			if (((JSONObject) o).getString("ip").equals(ip)) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	static long stored(String ip) throws Exception {
		try (Connection c = CTestServer.connect(CTestServer.db);
				ResultSet r = c.createStatement().executeQuery("select count(*) from netflowrt_0_5 where device='" + CROSUtils.inet_atob(ip) + "'")) {
			r.next();
			return r.getLong(1);
		}
	}

	static CDevice dev(String ip) {
		return ros.getCustomer(0).getDevice(ip);
	}

	@Test
	public void a_receivesEachFormatIntoDevicesInterfacesAndTables() throws Exception {
		long base = dev("127.0.0.1") == null ? 0 : dev("127.0.0.1").totalFlows;
		send(ports[0], v5(5, 30, 48));
		send(ports[1], v9(30));
		send(ports[2], ipfix(20));
		send(ports[3], sflow());
		send(ports[3], v1(10));
		// one sender's v1 and v5 go to decoders of their own, whose counts of one device race: v5 follows once v1 is counted
		until("the sender's v1 flows counted", () -> dev("127.0.0.1") != null && dev("127.0.0.1").totalFlows == base + 10);
		send(ports[3], v5(7, 10, 52));
		until("the four exporters and the sender", () -> device("10.20.0.1") != null && device("10.20.0.2") != null && device("10.20.0.3") != null
				&& device("10.20.0.4") != null && device("127.0.0.1") != null);
		until("flows counted", () -> dev("10.20.0.1").totalFlows == 30 && dev("10.20.0.2").totalFlows == 30 && dev("10.20.0.3").totalFlows == 20
				&& dev("10.20.0.4").totalFlows == 1 && dev("127.0.0.1").totalFlows == base + 20);
		assertTrue(dev("10.20.0.4").sflow);

		// both interfaces of each exporter appear in the interface list
		JSONArray ifs = rest("interfacelist", "interfaces");
		for (String ip : new String[] { "10.20.0.1", "10.20.0.2", "10.20.0.3", "127.0.0.1" }) {
			int n = 0;
			for (Object o : ifs) {
				JSONObject i = (JSONObject) o;
				n += i.getJSONObject("device").getString("ip").equals(ip) && (i.getInt("ifindex") == 1 || i.getInt("ifindex") == 2) ? 1 : 0;
			}
			assertEquals(ip, 2, n);
		}

		String page = admin.web("/devices/");
		for (String ip : new String[] { "10.20.0.1", "10.20.0.2", "10.20.0.3", "10.20.0.4", "127.0.0.1" }) {
			assertTrue(ip, page.contains("<td>" + ip + "</td>"));
		}

		// the COPY writer fills netflowrt_0_<version>_<device>_<start>_<window>
		until("rows stored", () -> stored("10.20.0.1") == 30 && stored("10.20.0.2") == 30 && stored("10.20.0.3") == 20 && stored("10.20.0.4") == 1);
		try (Connection c = CTestServer.connect(CTestServer.db);
				ResultSet r = c.createStatement().executeQuery("select bytes, meta, srcport from netflowrt_0_5 where device=" + CROSUtils.inet_atob("10.20.0.3") + " limit 1")) {
			assertTrue(r.next());
			assertEquals(5000, r.getLong(1));
			assertTrue(r.getString(2), r.getString(2).contains("blue"));
		}
		// NSEL firewall events from the v9 exporter are stored with their event code; the responder bytes
		// become the reverse flow
		send(ports[1], nsel());
		until("NSEL events stored", () -> stored("10.20.0.2") == 34);
		try (Connection c = CTestServer.connect(CTestServer.db);
				ResultSet r = c.createStatement().executeQuery("select fwevent, bytes, srcport from netflowrt_0_5 where device=" + CROSUtils.inet_atob("10.20.0.2") + " and fwevent=2 order by srcport")) {
			long[][] want = { { 443, 9000 }, { 443, 9000 }, { 6000, 700 }, { 6001, 700 } };
			for (long[] w : want) {
				assertTrue(r.next());
				assertEquals(w[0], r.getInt(3));
				assertEquals(w[1], r.getLong(2));
			}
		}
		try (Connection c = CTestServer.connect(CTestServer.db);
				ResultSet r = c.createStatement().executeQuery("select sum(bytes) from netflowrt_0_5 where device=" + CROSUtils.inet_atob("10.20.0.4"))) {
			r.next();
			assertEquals("sFlow bytes scaled by the sampling rate", 100000, r.getLong(1));
		}
		assertTrue(ros.databaseManager.netflowTables.keySet().stream().anyMatch(t -> t.matches("netflowrt_0_5_" + dev("10.20.0.1").uniquedeviceid + "_\\d+_\\d+")));
	}

	@Test
	public void b_truncatedDatagramIsCountedAndDropped() throws Exception {
		CServerBase s = ros.servers.get(ports[3] + " " + TYPE);
		long base = dev("127.0.0.1") == null ? 0 : dev("127.0.0.1").totalFlows;
		send(ports[3], v1(1));
		until("first v1", () -> dev("127.0.0.1") != null && dev("127.0.0.1").totalFlows == base + 1);
		CNetflow p = s.getProcessorssv1()[Math.floorMod(CROSUtils.inet_atoi("127.0.0.1"), ROS.netflowThreadModder)];
		long before = p.exceptions;
		send(ports[3], java.util.Arrays.copyOf(v1(5), 40));
		until("the short datagram counted", () -> p.exceptions == before + 1);
		send(ports[3], v1(3));
		until("the receiver goes on", () -> dev("127.0.0.1").totalFlows == base + 4);
	}

	@Test
	public void c_archivesLoadAndUnloadThenFreeSpaceDropsTables() throws Exception {
		// an archive of device 10.20.0.1's flows in binary COPY format, named serverid_device_x_<table parts>_<start>_<window>
		File dir = Files.createTempDirectory("rosarchive").toFile(), folder = new File(dir, "f1");
		folder.mkdir();
		String name = "s1_10.20.0.1_x_netflow_0_5_9_0_4102444800000";
		File f = new File(folder, name);
		try (Connection c = CTestServer.connect(CTestServer.db); FileOutputStream o = new FileOutputStream(f)) {
			c.unwrap(PGConnection.class).getCopyAPI().copyOut("copy (select * from netflowrt_0_5 where device=" + CROSUtils.inet_atob("10.20.0.1") + ") to stdout with (format binary)", o);
		}
		// the database server reads the file itself
		for (File x : new File[] { dir, folder, f }) {
			x.setReadable(true, false);
			x.setExecutable(true, false);
		}
		admin.web("/", "action", "Save Storage Settings", "archiveLocation", dir.getPath());
		JSONObject r = admin.rest(new JSONObject().put("type", "load archive").put("folder", "f1").put("filename", "../../etc/passwd"));
		assertEquals("invalid filename", r.getString("reason"));
		// the list gives each archive with its folder, as load archive takes them
		JSONObject listed = admin.rest(new JSONObject().put("type", "listarchives")).getJSONArray("available").getJSONObject(0);
		r = admin.rest(new JSONObject().put("type", "load archive").put("folder", listed.getString("folder")).put("filename", listed.getString("name")));
		assertEquals(r.toString(), "success", r.getString("returnCode"));
		String table = r.getString("tablename");
		try (Connection c = CTestServer.connect(CTestServer.db);
				ResultSet rs = c.createStatement().executeQuery("select count(*) from netflow_0_5 where device=" + CROSUtils.inet_atob("10.20.0.1"))) {
			rs.next();
			assertEquals(30, rs.getLong(1));
		}
		assertTrue(admin.rest(new JSONObject().put("type", "listarchives")).getJSONObject("used").has(name));
		r = admin.rest(new JSONObject().put("type", "unload archive").put("filename", name));
		assertEquals(table, r.getString("memoryname"));
		assertTrue(admin.rest(new JSONObject().put("type", "listarchives")).getJSONObject("used").isEmpty());
		assertEquals("error", admin.rest(new JSONObject().put("type", "unload archive").put("filename", name)).getString("returnCode"));

		// free disk space below the required amount: the oldest flow tables are dropped until none is left
		assertTrue(stored("10.20.0.2") > 0);
		admin.web("/", "action", "Save Storage Settings", "monitorDiskEnabled", "true", "monitorDiskDrive", dir.getPath(), "monitorDiskSpace", "100000000");
		until("flow tables dropped", () -> stored("10.20.0.2") == 0 && ros.databaseManager.netflowTables.isEmpty());
		admin.web("/", "action", "Save Storage Settings", "monitorDiskSpace", "0");
	}
}
