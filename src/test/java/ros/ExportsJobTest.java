package ros;

// Exports: the flows leave this server for an Apex peer (ZeroMQ, a JeroMQ client here), Kafka (a
// KRaft broker in this JVM), Kinetica (stubs/kinetica/KineticaStandIn.java), a syslog receiver (a UDP
// socket) and GigaContext's Parquet files. One program start for all; flows come in as NetFlow v5 over
// UDP on a receiver port added with savePortNew.

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import java.util.zip.Inflater;

import org.apache.avro.generic.GenericRecord;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.io.LocalInputFile;
import org.json.JSONArray;
import org.json.JSONObject;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import ros.gigacontext.CGigaContextConfig;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING) // GigaContext first: it counts every flow the device gets
public class ExportsJobTest {
	static ROS ros;
	static CTestServer admin;
	static int flowPort;
	static int zport;
	static String zstore;
	static Path gcData;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("http.agent", "apex-test"); // the Apex peer's REST calls name it
		// GigaContext reads its config once at start; the file is the user's, so it goes again once read
		gcData = Files.createTempDirectory("gc");
		Path yaml = Paths.get("resources", "prepos", "gigacontext.yaml");
		Files.writeString(yaml, String.join("\n", "gigacontext: {enabled: true, node_id: node1, data_path: " + gcData + "}",
				"streams:",
				"  - name: raw_flows",
				"    type: raw",
				"    storage: {compression: snappy, flush_interval_seconds: 60, max_buffer_records: 10}",
				"    schema:",
				"      - {name: ts, type: int64, role: timestamp, source: starttime}",
				"      - {name: src, type: ip_address, role: dimension, source: srcadd}",
				"      - {name: dport, type: uint16, role: dimension, source: dstport}",
				"      - {name: bytes, type: uint64, role: metric}",
				"  - name: agg_30s",
				"    type: aggregate",
				"    source: raw_flows",
				"    time_bucket: {source_field: ts, granularity: 30s}",
				"    group_by: [{source_field: dport, output_field: dport_s}]",
				"    metrics: [{name: total_bytes, source_field: bytes, operation: sum}, {name: flows, operation: count}]", ""));
		try {
			ros = CTestServer.start("exports");
			for (int i = 0; i < 100 && !ROS.GIGACONTEXT_CONFIGURED; i++) {
				Thread.sleep(200); // it is read a little after the start is reported done
			}
		} finally {
			Files.delete(yaml);
		}
		admin = CTestServer.admin();
		zport = CTestServer.freePort();
		zstore = Files.createTempDirectory("zmq").toString();
		admin.web("/integrations/", "action", "Save ZeroMQ Settings", "zeromq_brokers", "*:" + zport, "ZEROMQExpireDuration", "5000",
				"ZEROMQWindowAllowedDuration", "1000", "flowGracePeriod", "60000", "ZEROMQExpireMessageFlows", "5",
				"ZEROMQExpireMessagePeriod", "5000", "ZEROMQExpireMessageLocation", zstore);
		flowPort = admin.netflowReceiver();
		Thread.sleep(1000);
	}

	/** One NetFlow v5 datagram; each flow is {src, dst, srcport, dstport, proto, bytes, age of its start in ms}. */
	static void sendFlows(long[]... flows) throws Exception {
		CTestServer.sendNetflow5(flowPort, flows);
	}

	static long ip(int a, int b, int c, int d) {
		return (a << 24) | (b << 16) | (c << 8) | d;
	}

	static List<String> receive(DatagramSocket receiver, int n) throws Exception {
		byte[] buf = new byte[4096];
		List<String> got = new ArrayList<>();
		while (got.size() < n) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			receiver.receive(p);
			got.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
		}
		return got;
	}

	/** Aggregates of the flows reach the syslog receiver, as JSON and as text; a dead receiver is survived. */
	@Test
	public void t3SyslogForensicsFeed() throws Exception {
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			receiver.setSoTimeout(15000);
			admin.web("/integrations/", "action", "Save Syslog Settings", "syslog_forensics_server", "127.0.0.1:" + receiver.getLocalPort(),
					"syslog_forensics_JSON", "true", "syslogExpireDuration", "2000");
			// each conversation twice, 8 s apart: its first aggregate closes when the second flow starts
			for (int i = 0; i < 3; i++) {
				sendFlows(new long[]{ip(10, 1, 1, i), ip(10, 2, 2, 2), 40000 + i, 443, 6, 1000, 10000},
						new long[]{ip(10, 1, 1, i), ip(10, 2, 2, 2), 40000 + i, 443, 6, 3000, 2000});
			}
			List<String> got = receive(receiver, 3);
			for (int i = 0; i < 3; i++) {
				JSONObject r = new JSONObject(got.get(i));
				assertEquals("127.0.0.1", r.getString("DVC_IP"));
				assertEquals("10.2.2.2", r.getString("DEST"));
				assertEquals(1000, r.getLong("BYTES"));
				assertEquals(1, r.getLong("FLOW_COUNT"));
				assertEquals("TCP", r.getString("PROTOCOL"));
			}
			// a receiver where nothing listens: the sends go nowhere and the feed goes on once it is set back
			int dead = CTestServer.freePort();
			admin.web("/integrations/", "action", "Save Syslog Settings", "syslog_forensics_server", "127.0.0.1:" + dead);
			sendFlows(new long[]{ip(10, 1, 1, 7), ip(10, 2, 2, 2), 40007, 443, 6, 1000, 10000},
					new long[]{ip(10, 1, 1, 7), ip(10, 2, 2, 2), 40007, 443, 6, 3000, 2000});
			Thread.sleep(500);
			admin.web("/integrations/", "action", "Save Syslog Settings", "syslog_forensics_server", "127.0.0.1:" + receiver.getLocalPort(),
					"syslog_forensics_JSON", "false");
			sendFlows(new long[]{ip(10, 1, 1, 8), ip(10, 2, 2, 2), 40008, 22, 6, 1000, 10000},
					new long[]{ip(10, 1, 1, 8), ip(10, 2, 2, 2), 40008, 22, 6, 3000, 2000});
			String text = receive(receiver, 1).get(0);
			assertTrue(text, text.contains(" DVC_IP=127.0.0.1 SRC=10.1.1.8 DEST=10.2.2.2 PKTS=10 BYTES=1000 DST_PORT=22 PROTOCOL=TCP"));
			// an empty server switches the feed off
			admin.web("/integrations/", "action", "Save Syslog Settings", "syslog_forensics_server", "");
			assertNull(ROS.syslogForensicsServer);
		}
	}

	static byte[] inflate(byte[] b) throws Exception {
		Inflater inf = new Inflater();
		inf.setInput(b);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		while (!inf.finished()) {
			int n = inf.inflate(buf);
			if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
				break;
			}
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** An Apex peer gets the endpoint's key from apexfeed and pulls devices, forensics and site syncs over CURVE. */
	@Test
	public void t2ApexFeedOverZeroMQ() throws Exception {
		JSONObject apex = new JSONObject().put("type", "apexfeed").put("apexid", "77").put("apexassetname", "apex1");
		JSONObject feed = admin.rest(apex);
		assertEquals("*:" + zport, feed.getString("zeromqlistener"));
		assertEquals("77", admin.rest(apex).getString("permitTgUpdatesId")); // the first Apex holds the update permit
		// a listener that is not a port is refused and the running endpoint stays
		admin.web("/integrations/", "action", "Save ZeroMQ Settings", "zeromq_brokers", "localhost:1");
		assertEquals(feed.getString("publickey"), admin.rest(apex).getString("publickey"));
		for (int i = 0; i < 20; i++) {
			sendFlows(new long[]{ip(10, 3, 3, i), ip(10, 4, 4, 4), 50000 + i, 80, 6, 2000, 3000});
		}
		try (ZContext ctx = new ZContext()) {
			ZMQ.Curve.KeyPair mine = ZMQ.Curve.generateKeyPair();
			byte[] serverKey = feed.getString("publickey").getBytes(StandardCharsets.UTF_8);
			java.util.function.Function<String, byte[]> ask = request -> {
				for (int attempt = 0; attempt < 3; attempt++) { // a REQ socket that got no answer is dropped
					ZMQ.Socket req = ctx.createSocket(SocketType.REQ);
					req.setCurveServerKey(serverKey);
					req.setCurvePublicKey(mine.publicKey.getBytes(StandardCharsets.UTF_8));
					req.setCurveSecretKey(mine.secretKey.getBytes(StandardCharsets.UTF_8));
					req.setReceiveTimeOut(5000);
					req.setLinger(0);
					req.connect("tcp://127.0.0.1:" + zport);
					req.send(request);
					byte[] reply = req.recv();
					ctx.destroySocket(req);
					if (reply != null) {
						return reply;
					}
				}
				throw new AssertionError("no answer to " + request);
			};
			assertEquals(0, ask.apply("not json").length); // answered, and the endpoint serves on
			assertEquals(0, ask.apply("{\"no\":\"type\"}").length);
			JSONArray devices = new JSONObject(new String(inflate(ask.apply("{\"type\":\"devices\"}")), StandardCharsets.UTF_8))
					.getJSONArray("devices");
			assertEquals("127.0.0.1", devices.getJSONObject(0).getString("ip"));
			// the device flushes its cache as flows keep coming; files appear once older than the window
			byte[] f = new byte[0];
			for (int i = 0; i < 60 && f.length == 0; i++) {
				Thread.sleep(1000);
				sendFlows(new long[]{ip(10, 3, 3, 99), ip(10, 4, 4, 4), 50099, 80, 6, 2000, 3000});
				f = ask.apply("{\"type\":\"forensics\",\"lastseen\":0}");
			}
			ByteBuffer raw = ByteBuffer.wrap(inflate(f));
			raw.getLong();
			assertEquals(5, raw.getInt());
			byte[] rec = new byte[raw.getShort() & 0xffff];
			raw.get(rec);
			ValleTia.Data.GFRecord r = ValleTia.Data.GFRecord.getRootAsGFRecord(ByteBuffer.wrap(rec));
			assertEquals(4, r.serverAddrLength());
			assertEquals(10, r.serverAddr(0)); // the servers of all flows sent here are 10.x
			assertTrue(r.bytes1to2() + r.bytes2to1() >= 100);
			// the permitted Apex pushes its sites: each becomes a traffic group
			JSONObject site = new JSONObject().put("name", "apexsite1").put("location", new JSONObject().put("name", "HQ")
					.put("latitude", 51.5).put("longitude", -0.1)).put("subnets", new JSONArray().put(new JSONObject().put("value", "10.3.3.0/24")));
			byte[] got = ask.apply(new JSONObject().put("type", "apex-sites-sync").put("apex_id", "77").put("payload", new JSONArray().put(site)).toString());
			assertEquals("1 sites received", new String(got, StandardCharsets.UTF_8));
		}
		JSONObject sum = admin.rest(new JSONObject().put("type", "zeromq").put("datatype", "deviceinterfacesummary")
				.put("starttime", System.currentTimeMillis()).put("device", "127.0.0.1").put("ifindex", 1));
		JSONObject file = sum.getJSONArray("data").getJSONObject(0);
		assertTrue(file.getString("filename").startsWith("zeromq_"));
		assertTrue(file.getLong("inifbytes") > 0); // all flows come in on ifindex 1
		for (int i = 0; i < 20 && !ROS.trafficGroupExists("apexsite1"); i++) {
			Thread.sleep(250);
		}
		assertTrue(ROS.trafficGroupExists("apexsite1"));
	}

	static List<GenericRecord> readStream(String stream, int seconds) throws Exception {
		Path dir = gcData.resolve("node1").resolve(stream);
		List<GenericRecord> rows = new ArrayList<>();
		for (int i = 0; i < seconds * 2 && rows.isEmpty(); i++) {
			Thread.sleep(500);
			List<Path> files = new ArrayList<>();
			if (Files.exists(dir)) {
				try (Stream<Path> w = Files.walk(dir)) {
					w.filter(f -> f.toString().endsWith(".parquet")).forEach(files::add);
				}
			}
			for (Path f : files) {
				try (ParquetReader<GenericRecord> r = AvroParquetReader.<GenericRecord>builder(new LocalInputFile(f)).build()) {
					for (GenericRecord g = r.read(); g != null; g = r.read()) {
						rows.add(g);
					}
				}
			}
		}
		return rows;
	}

	/** The raw stream writes the flows as Parquet, the aggregate sums them; the stats requests report both. */
	@Test
	public void t1GigaContextParquet() throws Exception {
		for (int i = 0; i < 12; i++) {
			sendFlows(new long[]{ip(10, 5, 5, i), ip(10, 6, 6, 6), 51000 + i, 8443, 6, 100 + i, 3000});
		}
		// the 10-record buffer takes what the pipeline has not drained yet and drops the rest
		List<GenericRecord> raw = readStream("raw_flows", 30);
		assertTrue(raw.size() >= 10);
		long sum = 0;
		for (GenericRecord g : raw) {
			assertEquals(8443, ((Number) g.get("dport")).intValue());
			assertEquals(10, ((java.nio.ByteBuffer) g.get("src_v4")).get(0));
			sum += ((Number) g.get("bytes")).longValue();
		}
		JSONObject metrics = admin.rest(new JSONObject().put("type", "gigacontext")).getJSONArray("pipelines").getJSONObject(0);
		assertEquals(12, metrics.getLong("written") + metrics.getLong("dropped"));
		List<GenericRecord> agg = readStream("agg_30s", 90);
		assertEquals(1, agg.size());
		assertEquals(sum, ((Number) agg.get(0).get("total_bytes")).longValue());
		assertEquals((long) raw.size(), ((Number) agg.get(0).get("flows")).longValue());
		JSONObject parquet = admin.rest(new JSONObject().put("type", "gigacontext_storage")).getJSONObject("parquet");
		assertEquals(raw.size() + 1, parquet.getLong("total_rows"));
		// a config out of its ranges is refused, and without a valid file GigaContext stays off
		Path bad = Files.createTempFile("gc", ".yaml");
		Files.writeString(bad, "gigacontext: {enabled: true, node_id: n, data_path: /tmp}\nstreams:\n  - {name: r, type: raw, "
				+ "storage: {flush_interval_seconds: 5}, schema: [{name: ts, type: int64, role: timestamp, source: starttime}]}\n");
		try {
			CGigaContextConfig.load(bad.toString());
			fail("flush_interval_seconds 5 passed");
		} catch (CGigaContextConfig.ConfigValidationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("flush_interval_seconds"));
		}
	}

	/** A one-node KRaft Kafka broker in this JVM, from the served kafka artifacts; gives its bootstrap address. */
	static String startKafka() throws Exception {
		Path logs = Files.createTempDirectory("kafka");
		String id = org.apache.kafka.common.Uuid.randomUuid().toString();
		Files.writeString(logs.resolve("meta.properties"), "version=1\nnode.id=1\ncluster.id=" + id + "\n");
		int broker = CTestServer.freePort();
		int controller = CTestServer.freePort();
		java.util.Properties p = new java.util.Properties();
		p.put("process.roles", "broker,controller");
		p.put("node.id", "1");
		p.put("controller.quorum.voters", "1@127.0.0.1:" + controller);
		p.put("listeners", "PLAINTEXT://127.0.0.1:" + broker + ",CONTROLLER://127.0.0.1:" + controller);
		p.put("controller.listener.names", "CONTROLLER");
		p.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
		p.put("log.dirs", logs.toString());
		p.put("offsets.topic.replication.factor", "1");
		p.put("transaction.state.log.replication.factor", "1");
		p.put("transaction.state.log.min.isr", "1");
		p.put("group.initial.rebalance.delay.ms", "0");
		new kafka.server.KafkaRaftServer(new kafka.server.KafkaConfig(p), org.apache.kafka.common.utils.Time.SYSTEM).startup();
		return "127.0.0.1:" + broker;
	}

	/** With brokers and a topic set, the flows go to Kafka as composite records of both directions. */
	@Test
	public void t4Kafka() throws Exception {
		String brokers = startKafka();
		// a plain-text broker: the truststore is cleared first, as each saved key reconfigures the producers at once
		admin.web("/integrations/", "action", "Save Kafka Settings", "kafka_truststore", "");
		admin.web("/integrations/", "action", "Save Kafka Settings", "kafka_brokers", brokers, "kafka_topic_name", "flows", "PTCExpireDuration", "2000");
		java.util.Properties c = new java.util.Properties();
		c.put("bootstrap.servers", brokers);
		c.put("group.id", "test");
		c.put("auto.offset.reset", "earliest");
		c.put("key.deserializer", org.apache.kafka.common.serialization.StringDeserializer.class.getName());
		c.put("value.deserializer", org.apache.kafka.common.serialization.StringDeserializer.class.getName());
		List<JSONObject> got = new ArrayList<>();
		try (org.apache.kafka.clients.consumer.KafkaConsumer<String, String> consumer = new org.apache.kafka.clients.consumer.KafkaConsumer<>(c)) {
			consumer.subscribe(List.of("flows"));
			for (int i = 0; i < 30 && got.size() < 4; i++) {
				for (int j = 0; j < 4; j++) {
					sendFlows(new long[]{ip(10, 7, 7, j), ip(10, 8, 8, 8), 52000 + j, 25, 6, 700, 3000});
				}
				consumer.poll(java.time.Duration.ofMillis(1000)).forEach(r -> got.add(new JSONObject(r.value())));
			}
			assertTrue(got.size() >= 4);
			// the Integrations page shows each target's counters by name
			assertTrue(java.util.regex.Pattern.compile("<li>sent (\\d+),").matcher(admin.web("/integrations/")).results().anyMatch(r -> Long.parseLong(r.group(1)) >= 1));
			// a broker where nothing listens: the producers wait for it and drop, and take the next setting
			admin.web("/integrations/", "action", "Save Kafka Settings", "kafka_brokers", "127.0.0.1:" + CTestServer.freePort());
			for (int i = 0; i < 3; i++) {
				sendFlows(new long[]{ip(10, 7, 6, 1), ip(10, 8, 8, 8), 52100, 25, 6, 700, 3000});
				Thread.sleep(1500);
			}
			admin.web("/integrations/", "action", "Save Kafka Settings", "kafka_brokers", brokers);
			boolean again = false;
			for (int i = 0; i < 30 && !again; i++) {
				sendFlows(new long[]{ip(10, 7, 5, 1), ip(10, 8, 8, 8), 52200, 25, 6, 700, 3000});
				for (org.apache.kafka.clients.consumer.ConsumerRecord<String, String> r : consumer.poll(java.time.Duration.ofMillis(1000))) {
					again |= new JSONObject(r.value()).getString("client").equals("10.7.5.1");
				}
			}
			assertTrue("the feed goes on once the broker is set back", again);
		}
		for (JSONObject r : got) {
			assertEquals("127.0.0.1", r.getString("device"));
			assertEquals("10.8.8.8", r.getString("server"));
			assertEquals(25, r.getInt("port"));
			assertEquals(700 * r.getLong("flows1to2"), r.getLong("bytes1to2"));
		}
	}

	/** Started from the form, the flows queue for Kinetica and are saved into its table; a table it lacks is reported and survived. */
	@Test
	public void t5Kinetica() throws Exception {
		int port = CTestServer.freePort();
		Path table = Files.createTempFile("kinetica", ".tsv");
		Process kinetica = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/kinetica/KineticaStandIn.java", "" + port, "flows",
				table.toString(), "customerid:int", "deviceint:long", "device:string", "engineid:int", "src:string", "dst:string", "nexthop:string",
				"inif:int", "outif:int", "packets:long", "bytes:long").inheritIO().start();
		try {
			Thread.sleep(2000);
			// first a table name the database lacks: the save fails and is logged, the rows are dropped
			admin.web("/integrations/", "action", "Save Kinetica Settings", "kinetica_url", "http://127.0.0.1:" + port, "kinetica_tablename", "noflows");
			admin.web("/integrations/", "action", "Start Kinetica integration");
			sendFlows(new long[]{ip(10, 9, 8, 1), ip(10, 9, 9, 9), 53000, 53, 17, 321, 3000});
			Thread.sleep(2000);
			admin.web("/integrations/", "action", "Save Kinetica Settings", "kinetica_tablename", "flows");
			for (int j = 0; j < 3; j++) {
				sendFlows(new long[]{ip(10, 9, 7, j), ip(10, 9, 9, 9), 53000 + j, 53, 17, 400 + j, 3000});
			}
			List<String> rows = new ArrayList<>();
			for (int i = 0; i < 40 && rows.size() < 3; i++) {
				Thread.sleep(250);
				rows = Files.readAllLines(table);
			}
			assertEquals(3, rows.size());
			for (String r : rows) {
				String[] f = r.split("\t");
				assertEquals("127.0.0.1", f[2]);
				assertTrue(f[4], f[4].startsWith("10.9.7."));
				assertEquals("10.9.9.9", f[5]);
				assertEquals(400 + Integer.parseInt(f[4].substring(7)), Long.parseLong(f[10]));
			}
			admin.web("/integrations/", "action", "Stop Kinetica integration");
			assertFalse(ROS.KINETICA_CONFIGURED);
			// started again at once, while the saver may still be ending: the rows go on to the table
			admin.web("/integrations/", "action", "Start Kinetica integration");
			assertTrue(ROS.KINETICA_CONFIGURED);
			sendFlows(new long[]{ip(10, 9, 7, 3), ip(10, 9, 9, 9), 53003, 53, 17, 403, 3000});
			for (int i = 0; i < 40 && rows.size() < 4; i++) {
				Thread.sleep(250);
				rows = Files.readAllLines(table);
			}
			assertEquals(4, rows.size());
			admin.web("/integrations/", "action", "Stop Kinetica integration");
		} finally {
			kinetica.destroy();
		}
	}

	/** Stored ZeroMQ files over the size cap are dropped oldest first; one already gone from disk leaves the total as well. */
	@Test
	public void t6ZeroMQStoreCap() throws Exception {
		File stored = new File(zstore, "zeromq_1000_1_5.compressed");
		try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(stored, "rw")) {
			f.setLength(3000000);
		}
		admin.web("/integrations/", "action", "Save ZeroMQ Settings", "zeromq_brokers", "*:" + CTestServer.freePort());
		assertTrue(ros.getZeromqEndpoint().getTotalStoredSize() >= 3000000);
		Files.delete(stored.toPath());
		admin.web("/integrations/", "action", "Save ZeroMQ Settings", "ZEROMQExpireMessageDuration", "1");
		try {
			for (int i = 0; i < 20 && ros.getZeromqEndpoint().getTotalStoredSize() >= 1000000; i++) {
				Thread.sleep(250);
			}
			assertTrue(ros.getZeromqEndpoint().getTotalStoredSize() < 1000000);
		} finally {
			admin.web("/integrations/", "action", "Save ZeroMQ Settings", "ZEROMQExpireMessageDuration", "5000");
		}
	}
}
