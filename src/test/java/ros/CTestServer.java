package ros;

// Test helper: starts the whole program in this JVM (ROS.main, as the README's start does) against a
// fresh PostgreSQL database of its own, and talks to it over HTTP like a user. Needs PostgreSQL at
// localhost:5432 with the superuser myipfix/myipfix (as .ci/run makes it); the tests that use it
// skip when none answers. Surefire runs each test class in a JVM of its own (reuseForks=false).

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Assume;

public class CTestServer {
	public static final String ADMIN = "admin@localhost";
	public static final String PASSWORD = "test-admin-password";
	static final String DB = "jdbc:postgresql://localhost:5432/";
	static ROS ros;
	static String db;
	public static int httpPort;
	String cookie;
	int port = httpPort; // another instance's port for a session with it

	static Connection connect(String database) throws Exception {
		return DriverManager.getConnection(DB + database, "myipfix", "myipfix");
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the program once per JVM on a fresh database named after the test; extra args are key=value. */
	public static synchronized ROS start(String name, String... args) throws Exception {
		if (ros != null) {
			return ros;
		}
		db = "rostest_" + name.toLowerCase();
		try (Connection c = connect("postgres"); Statement st = c.createStatement()) {
			st.execute("drop database if exists " + db + " with (force)");
			st.execute("create database " + db);
		} catch (Exception e) {
			Assume.assumeNoException("no PostgreSQL for the job tests", e);
		}
		httpPort = freePort();
		List<String> a = new ArrayList<>(List.of("connectionURL=" + DB + db, "dbUser=myipfix", "dbPass=myipfix",
				"httpport=" + httpPort, "httpsport=" + freePort(), "keyStorePassword=none"));
		a.addAll(List.of(args));
		Thread t = new Thread(() -> ROS.main(a.toArray(new String[0])), "test main");
		t.setDaemon(true);
		t.start();
		ROS r = ROS.getInstance();
		long until = System.currentTimeMillis() + 180000;
		while (r.loading && System.currentTimeMillis() < until) {
			Thread.sleep(200);
		}
		if (r.loading) {
			throw new IllegalStateException("startup did not finish");
		}
		// the first start logs a random password for the admin it makes; the tests set their own
		String salt = CPasswordHasher.getSalt();
		r.databaseManager.executePrepared("update users set password=?, salt=? where email=?",
				new Object[]{CPasswordHasher.createSaltedPassword(PASSWORD, salt), salt, ADMIN});
		r.userHash.clear();
		ros = r;
		return r;
	}

	/** A browser session signed in as the first administrator. */
	public static CTestServer admin() throws Exception {
		CTestServer s = new CTestServer();
		s.web("/", "action", "login", "userName", ADMIN, "userPass", PASSWORD);
		return s;
	}

	/** Posts form fields (name, value, ...) to a page path and gives the page text. */
	public String web(String path, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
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
			cookie = set.split(";")[0];
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	/** Sends a REST request in this session and gives the JSON answer. */
	public JSONObject rest(JSONObject request) throws Exception {
		return new JSONObject(web("/rest/", "jsonRequest", request.toString()).trim());
	}
}
