/*
 * The static start runs the program once per JVM and publishes ros, db and httpPort for the tests.
 * Each instance is a browser-like session holding a cookie and a port. The port is copied from
 * httpPort when the session is made, so start must come first, while restarted points a session at
 * a second process instead. web posts URL-encoded fields and keeps the returned cookie, and
 * submitAsShown, rest and netflowReceiver all build on it. sendNetflow5 stands alone and writes
 * raw UDP.
 */
package ros;

// Test helper: starts the whole program in this JVM (ROS.main, as the README's start does) against a
// fresh PostgreSQL database of its own, and talks to it over HTTP like a user. Needs PostgreSQL at
// localhost:5432 with the superuser myipfix/myipfix (as .ci/run makes it); the tests that use it
// skip when none answers. Surefire runs each test class in a JVM of its own (reuseForks=false).

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Assume;

public class CTestServer {
	public static final String ADMIN = "admin@localhost";
	public static final String PASSWORD = "test-admin-password";
	static final String DB = "jdbc:postgresql://localhost:5432/";
	/**
	 * Set by the first successful start and returned to every later caller.
	 */
	static ROS ros;
	/**
	 * The test's own database name, reused by restarted and by the tests' direct SQL checks.
	 */
	static String db;
	public static int httpPort;
	/**
	 * The name=value part of the last Set-Cookie header, sent back with every later request of
	 * this session.
	 */
	String cookie;
	/**
	 * Copied when the object is constructed, so a session made before start holds port 0.
	 */
	int port = httpPort; // another instance's port for a session with it

	static Connection connect(String database) throws Exception {
		return DriverManager.getConnection(DB + database, "myipfix", "myipfix");
	}

	/**
	 * Binding port 0 makes the system pick a free port, and the socket is closed again before the
	 * port number is returned.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The program's start arguments for a database and an HTTP port (HTTPS on a free one). */
	static List<String> startArgs(String database, int http) throws Exception {
		// Each call draws its own HTTPS port, so two instances do not ask for the same one.
		return new ArrayList<>(List.of("connectionURL=" + DB + database, "dbUser=myipfix", "dbPass=myipfix",
				"httpport=" + http, "httpsport=" + freePort(), "keyStorePassword=none"));
	}

	/** The program as a process of its own (a second instance) on a database, with its HTTP port. */
	static ProcessBuilder process(String database, int http) throws Exception {
		// Uses this JVM's java binary and class path, so the child process runs the same classes.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "ros.ROS"));
		cmd.addAll(startArgs(database, http));
		return new ProcessBuilder(cmd);
	}

	/** Starts the program once per JVM on a fresh database named after the test; extra args are key=value. */
	public static synchronized ROS start(String name, String... args) throws Exception {
		if (ros != null) {
			return ros;
		}
		// Lower case keeps the name valid unquoted, because PostgreSQL folds unquoted identifiers
		// to lower case.
		db = "rostest_" + name.toLowerCase();
		try (Connection c = connect("postgres"); Statement st = c.createStatement()) {
			// with (force) ends sessions still attached from an earlier run, so the drop is not
			// blocked by them.
			st.execute("drop database if exists " + db + " with (force)");
			st.execute("create database " + db);
		} catch (Exception e) {
			// When no server answers, the test is marked skipped rather than failed.
			Assume.assumeNoException("no PostgreSQL for the job tests", e);
		}
		httpPort = freePort();
		List<String> a = startArgs(db, httpPort);
		a.addAll(List.of(args));
		// main runs on a daemon thread, so the JVM can exit after the tests even if main never
		// returns.
		Thread t = new Thread(() -> ROS.main(a.toArray(new String[0])), "test main");
		t.setDaemon(true);
		t.start();
		ROS r = ROS.getInstance();
		// Polls the loading flag every 200 ms for up to 180000 ms, then fails if startup is still
		// running.
		long until = System.currentTimeMillis() + 180000;
		while (r.loading && System.currentTimeMillis() < until) {
			Thread.sleep(200);
		}
		if (r.loading) {
			throw new IllegalStateException("startup did not finish");
		}
		// the first start logs a random password for the admin it makes; the tests set their own
		String salt = CPasswordHasher.getSalt();
		// A new salt and hash are written directly into the row of ADMIN.
		r.databaseManager.executePrepared("update users set password=?, salt=? where email=?",
				new Object[]{CPasswordHasher.createSaltedPassword(PASSWORD, salt), salt, ADMIN});
		// Cached users are dropped, so the next sign-in reads the new hash from the database.
		r.userHash.clear();
		ros = r;
		return r;
	}

	/** Adds a NetFlow receiver the way the Receivers page does (savePortNew) and gives its port. */
	public int netflowReceiver() throws Exception {
		int p = freePort();
		// The request goes through this session's cookie, so it acts as whoever signed in here.
		web("/", "action", "savePortNew", "port", "" + p, "porttype", "Netflow");
		return p;
	}

	/** Sends one NetFlow v5 datagram to a local port; each flow is {src, dst, srcport, dstport, proto, bytes, age of its start in ms}. */
	static void sendNetflow5(int port, long[]... flows) throws Exception {
		// A v5 packet is a 24-byte header plus 48 bytes per record, so two flows need 120 bytes.
		ByteBuffer b = ByteBuffer.allocate(24 + 48 * flows.length);
		// The exporter's uptime in ms, one hour; each flow's start and end are given relative to
		// it.
		int uptime = 3600000;
		// The header holds version 5, the record count, the uptime, the export time in Unix
		// seconds, then nanoseconds, sequence and the engine/sampling fields, all zero.
		b.putShort((short) 5).putShort((short) flows.length).putInt(uptime).putInt((int) (System.currentTimeMillis() / 1000))
				.putInt(0).putInt(0).putInt(0);
		for (long[] f : flows) {
			// Each record holds the addresses, a zero next hop, interfaces 1 and 2, 10 packets and
			// the byte count. Then come start and end uptimes, so an age of 60000 gives 3540000
			// and 3540500. Then the ports, TCP flags 0x18 (PSH, ACK), the protocol, and zero for
			// TOS, AS, masks and padding.
			b.putInt((int) f[0]).putInt((int) f[1]).putInt(0).putShort((short) 1).putShort((short) 2).putInt(10).putInt((int) f[5])
					.putInt((int) (uptime - f[6])).putInt((int) (uptime - f[6] + 500)).putShort((short) f[2]).putShort((short) f[3])
					.put((byte) 0).put((byte) 0x18).put((byte) f[4]).put((byte) 0).putShort((short) 0).putShort((short) 0).putInt(0);
		}
		try (DatagramSocket s = new DatagramSocket()) {
			// position() equals the buffer size here, because the buffer was sized exactly to the
			// records.
			s.send(new DatagramPacket(b.array(), b.position(), InetAddress.getLoopbackAddress(), port));
		}
	}

	/** A browser session signed in as the first administrator. */
	public static CTestServer admin() throws Exception {
		CTestServer s = new CTestServer();
		// The login's Set-Cookie is stored in cookie, so later calls on this object are signed in.
		s.web("/", "action", "login", "userName", ADMIN, "userPass", PASSWORD);
		return s;
	}

	/**
	 * The second process; a shutdown hook destroys it when the JVM exits, if the test has not
	 * already done so.
	 */
	static Process again;

	/** The program started again in a process of its own (again) on this test's database, signed in as the administrator once its start is over. */
	public static CTestServer restarted(String... args) throws Exception {
		CTestServer s = new CTestServer();
		s.port = freePort();
		// Its output goes to a log file under target named after the database.
		ProcessBuilder pb = process(db, s.port).redirectErrorStream(true).redirectOutput(new java.io.File("target/" + db + "-restart.log"));
		// Extra args follow the standard start args.
		pb.command().addAll(List.of(args));
		again = pb.start();
		Runtime.getRuntime().addShutdownHook(new Thread(again::destroy));
		// Tries every 500 ms for up to 180000 ms; an IOException means nothing is listening yet.
		for (long until = System.currentTimeMillis() + 180000; System.currentTimeMillis() < until; Thread.sleep(500)) {
			try {
				if (SignInJobTest.signInPage(s.web("/"))) {
					break;
				}
			} catch (java.io.IOException notYet) {
			}
		}
		// The login is sent even if the wait ran out, so a start that never finished shows up in
		// the login call or in later pages.
		s.web("/", "action", "login", "userName", ADMIN, "userPass", PASSWORD);
		return s;
	}

	/** Posts form fields (name, value, ...) to a page path and gives the page text. */
	public String web(String path, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		// Fields are taken in name/value pairs, and an odd last field has no partner and is left
		// out.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// a request taken while the program switches its startup page server for its web servers is never answered
		c.setConnectTimeout(60000);
		c.setReadTimeout(60000);
		// Every request is a POST, even a plain page load with an empty body.
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		String set = c.getHeaderField("Set-Cookie");
		if (set != null) {
			// Only the part before the first ; is kept, which drops attributes such as Path, and a
			// newer cookie replaces the older one.
			cookie = set.split(";")[0];
		}
		// Codes from 400 up are read from the error stream, so their pages come back instead of
		// throwing; a null stream gives an empty string.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	/** Sends the form of a page that holds marker as a browser does: every field as shown (the selected or first option). */
	public String submitAsShown(String path, String marker) throws Exception {
		// When several forms hold the marker, the last one wins; with none, form stays empty and
		// the action lookup at the end throws.
		String form = "";
		for (String f : web(path).split("<form")) {
			if (f.contains(marker)) {
				form = f.substring(0, f.indexOf("</form>"));
			}
		}
		List<String> fields = new ArrayList<>();
		// Groups 1 to 3 take a text or hidden input's name and its double- or single-quoted value,
		// and groups 4 and 5 take a select's name and its options. Inputs of any other type are
		// not sent.
		Matcher m = Pattern.compile("<input type=\"(?:text|hidden)\"[^>]*? name=\"([^\"]+)\"(?: value=(?:\"([^\"]*)\"|'([^']*)'))?|<select name=\"([^\"]+)\">(.*?)</select>").matcher(form);
		while (m.find()) {
			if (m.group(4) == null) {
				// An input without a value is sent as an empty string.
				fields.addAll(List.of(m.group(1), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : ""));
			} else {
				Matcher o = Pattern.compile("<option( selected)?(?: value=\"([^\"]*)\")?>([^<]*)").matcher(m.group(5));
				String v = null;
				while (o.find()) {
					// The first option is taken unless a selected one follows. For options a, b
					// (selected) and c this gives b, and a value attribute wins over the option's
					// text.
					v = v == null || o.group(1) != null ? (o.group(2) != null ? o.group(2) : o.group(3)) : v;
				}
				fields.addAll(List.of(m.group(4), v));
			}
		}
		// The form's action attribute gives the path that the fields are posted to.
		return web(form.split("action=\"")[1].split("\"")[0], fields.toArray(new String[0]));
	}

	/** Sends a REST request in this session and gives the JSON answer. */
	public JSONObject rest(JSONObject request) throws Exception {
		// The request travels as the jsonRequest form field, and the trimmed reply is parsed, so a
		// reply that is not JSON throws.
		return new JSONObject(web("/rest/", "jsonRequest", request.toString()).trim());
	}
}
