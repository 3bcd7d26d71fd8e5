package ros;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.stream.Stream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Syslog over UDP, TCP and TLS, and syslog files, with the parser rules made through
 * the UI: a user rule, a regex flow rule and a key=value flow rule. This server has no licence, so
 * the advanced entitlement is off: the network receivers refuse, while files still go through the
 * rules.
 */
public class SyslogJobTest {
	static CTestServer admin;
	static Path res;

	@BeforeClass
	public static void start() throws Exception {
		res = Files.createTempDirectory("je-res");
		try (Stream<Path> s = Files.walk(Path.of("resources"))) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path t = res.resolve(Path.of("resources").relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(t);
				} else {
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		CTestServer.start("syslog", "resourceLocation=" + res);
		admin = CTestServer.admin();
		rule(1, "login user=alice ip=10.1.2.3", "user=(\\S+) ip=(\\S+)", "1", "syslog_user", "2", "syslog_ip");
		rule(0, "conn dev=10.50.0.1 src=10.1.2.3 dst=10.60.0.9 sport=40000 dport=443", "conn dev=(\\S+) src=(\\S+) dst=(\\S+) sport=(\\d+) dport=(\\d+)",
				"1", "syslog_device", "2", "syslog_srcip", "3", "syslog_dstip", "4", "syslog_srcport", "5", "syslog_dstport");
		rule(3, "devname=10.50.0.2 srcip=10.1.2.4 dstip=10.60.0.8 dstport=53", "", "devname", "syslog_device", "srcip", "syslog_srcip", "dstip",
				"syslog_dstip", "dstport", "syslog_dstport");
		rule(2, "alert disk-full", "alert (\\S+)");
		admin.web("/", "action", "addEventRunnerScript", "scriptid", "4242", "runnername", "on syslog", "runnertrigger",
				"" + ROS.triggertypesByName.get("Syslog"), "runnerscript", "output.append(data.fields);");
	}

	/** New Syslog Pattern from test data, Syslog Save Pattern with the fields, Add Default Syslog Parser. */
	static int rule(int type, String testdata, String pattern, String... fields) throws Exception {
		admin.web("/", "action", "New Syslog Pattern", "newPatternTestData", testdata);
		int id = ((Number) one("select id from syslogprocessors where testdata=?", testdata)).intValue();
		String[] f = { "action", "Syslog Save Pattern", "syslogeditid", "" + id, "syslogPatternName", "rule" + type, "syslogPattern", pattern,
				"syslogPatternType", "" + type };
		String[] all = java.util.Arrays.copyOf(f, f.length + fields.length);
		for (int i = 0; i + 1 < fields.length; i += 2) {
			all[f.length + i] = "syslog_field_" + fields[i];
			all[f.length + i + 1] = fields[i + 1];
		}
		admin.web("/", all);
		admin.web("/", "action", "Add Default Syslog Parser", "parserid", "" + id);
		return id;
	}

	static Object one(String sql, Object... args) throws Exception {
		try (Connection c = CTestServer.connect(CTestServer.db); PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				st.setObject(i + 1, args[i]);
			}
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	static JSONArray search(String what) throws Exception {
		return new JSONArray(admin.web("/rest/", "jsonRequest", new JSONObject().put("type", "search").put("searchValue", what).toString()).trim());
	}

	static String userIP(String user) throws Exception {
		for (Object o : search(user)) {
			JSONObject j = (JSONObject) o;
			if (j.getString("type").equals("userToIP")) {
				return j.getJSONObject("user").getString("ip");
			}
		}
		return null;
	}

	static void drop(String name, String... lines) throws Exception {
		Path tmp = res.resolve(name + ".tmp");
		Files.write(tmp, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		Files.move(tmp, res.resolve("syslogdata").resolve(name), StandardCopyOption.ATOMIC_MOVE);
	}

	// syslog files (and the rules of the receivers): a file's lines become a user-to-IP mapping, flows, and an unmatched group
	@Test
	public void syslogFileLinesGoThroughTheRules() throws Exception {
		String unmatched = "<86>Dec 14 10:00:05 sshd[1234]: session opened for root from 10.9.8.7";
		drop("old.flow_working", "<134>nps: login user=mallory ip=10.1.2.9"); // left over from an unfinished pass: dropped unread
		drop("fw.log", "<134>nps: login user=alice ip=10.1.2.3", "<134>fw: conn dev=10.50.0.1 src=10.1.2.3 dst=10.60.0.9 sport=40000 dport=443",
				"<134>kv devname=10.50.0.2 srcip=10.1.2.4 dstip=10.60.0.8 dstport=53", "<134>mon: alert disk-full", unmatched);
		long until = System.currentTimeMillis() + 20000;
		while (userIP("alice") == null && System.currentTimeMillis() < until) {
			Thread.sleep(300);
		}
		assertEquals("10.1.2.3", userIP("alice"));
		assertNull(userIP("mallory"));
		assertEquals(1, FlowInputsJobTest.waitFlows(admin, "10.50.0.1", 1));
		assertEquals(1, FlowInputsJobTest.waitFlows(admin, "10.50.0.2", 1));
		assertFalse(res.resolve("syslogdata").resolve("fw.log").toFile().exists());

		// the unmatched line is kept in a signature group (saved every 30 s), and a rule can be made from it
		File ex = res.resolve("syslog_exceptions.json").toFile();
		until = System.currentTimeMillis() + 40000;
		while (!ex.exists() && System.currentTimeMillis() < until) {
			Thread.sleep(500);
		}
		JSONArray groups = new JSONObject(Files.readString(ex.toPath())).getJSONArray("groups");
		assertEquals(1, groups.length());
		JSONObject sample = groups.getJSONObject(0).getJSONArray("samples").getJSONObject(0);
		assertEquals("127.0.0.1:" + unmatched, sample.getString("exception"));
		admin.web("/", "action", "New Pattern From Exceptions", "id", "" + sample.getInt("id"));
		assertNotNull(one("select id from syslogprocessors where testdata=?", "127.0.0.1:" + unmatched));

		// the event rule triggers the "Syslog" script, which without the advanced entitlement records why it did not run
		java.util.Map<String, ?> outputs = ROS.customerData.eventRunnerManager.scripts.get(4242).scriptOutput;
		assertEquals(1, outputs.size());
		JSONObject out = admin.rest(new JSONObject().put("type", "scriptoutput").put("scriptid", 4242).put("UUID", outputs.keySet().iterator().next()));
		assertTrue(out.toString(), out.toString().contains("advanced entitlement not available"));
	}

	// the UDP, TCP and TLS receivers (TLS from an uploaded PEM certificate and key) under this unlicensed server
	@Test
	public void syslogReceiversFollowTheLicence() throws Exception {
		assertFalse(ROS.getInstance().hasAdvancedEntitlement());
		int udp = CTestServer.freePort(), tcp = CTestServer.freePort(), tls = CTestServer.freePort();
		admin.web("/", "action", "savePortNew", "porttype", "Syslog", "port", "" + udp);
		admin.web("/", "action", "savePortNew", "porttype", "Syslog TCP", "port", "" + tcp);

		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X500Name cn = new X500Name("CN=localhost");
		java.security.cert.X509Certificate cert = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter()
				.getCertificate(new JcaX509v3CertificateBuilder(cn, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), cn, kp.getPublic())
						.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		JSONObject answer = new JSONObject(FlowInputsJobTest.upload(admin, "action=savePortNew", "port", "" + tls, "porttype", "Syslog TCP Encrypted",
				"tlscert=syslog.pem", pem(cert), "privateKeyFile=syslog.key", pem(kp.getPrivate())).trim());
		assertEquals(answer.toString(), "success", answer.getString("status"));
		// the PEM pair became a PKCS12 keystore whose passphrase is kept with the settings cipher
		String certname = (String) one("select certname from portparams where port=? and collectortype=?", "" + tls, "Syslog TCP Encrypted");
		String passphrase = (String) one("select passphrase from portparams where port=?", "" + tls);
		assertTrue(certname.endsWith(".p12"));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(res.resolve("prepos").resolve(certname).toFile())) {
			ks.load(in, CROSUtils.decrypt(passphrase, "certpassphrase").toCharArray());
		}
		assertEquals(cert, ks.getCertificate(ks.aliases().nextElement()));

		// without the advanced entitlement the receivers stop: TCP and TLS refuse, UDP lines are dropped
		for (int port : new int[] { tcp, tls }) {
			long until = System.currentTimeMillis() + 10000;
			boolean refused = false;
			while (!refused && System.currentTimeMillis() < until) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					new PrintWriter(s.getOutputStream(), true).println("<134>nps: login user=bob" + port + " ip=10.1.3.1");
					Thread.sleep(300);
				} catch (ConnectException e) {
					refused = true;
				}
			}
			assertTrue("port " + port + " still open", refused);
		}
		byte[] line = "<134>nps: login user=carol ip=10.1.3.2".getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket d = new DatagramSocket()) {
			d.send(new DatagramPacket(line, line.length, InetAddress.getLoopbackAddress(), udp));
		}
		drop("after.log", "<134>nps: login user=dave ip=10.1.3.3"); // the same rules through a file still work
		long until = System.currentTimeMillis() + 20000;
		while (userIP("dave") == null && System.currentTimeMillis() < until) {
			Thread.sleep(300);
		}
		assertEquals("10.1.3.3", userIP("dave"));
		assertNull(userIP("carol"));
		assertNull(userIP("bob" + tcp));
		assertNull(userIP("bob" + tls));
		assertEquals(3L, one("select count(*) from portparams where collectortype like 'Syslog%'"));
	}

	static byte[] pem(Object o) throws Exception {
		StringWriter w = new StringWriter();
		try (JcaPEMWriter p = new JcaPEMWriter(w)) {
			p.writeObject(o);
		}
		return w.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
