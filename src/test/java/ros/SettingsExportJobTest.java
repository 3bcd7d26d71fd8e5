/*
 * Checks settings export and import against the shared server: form actions change server params
 * and customer settings, export asks for exportsettings with the item list ALL and writes a file
 * into configsettings/, upload sends a multipart file to /rest/, and sections reduces an export to
 * a form two exports can be compared in. One test restores changed settings from an earlier
 * export, another imports into a second server process that startFresh starts on a new database,
 * and a third checks the refusal messages. param and setting read the database directly to confirm
 * what a form action stored.
 */
package ros;

// Server params (addRunningParam, kept in serverparams), customer settings, and the export
// and import of configuration: an export taken after a user set things up restores them once they
// are changed (REST export, multipart upload, importsettings), and moves them to a fresh server (a
// second program on a database of its own) that keeps them over its next start.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsExportJobTest {
	/**
	 * The same list the settings page pre-fills in its items field, spaces after some commas
	 * included, as the settings-page assertion checks.
	 */
	static final String ALL = "Named Ports,Flow Objects, Defined Applications, Profiles,Defined Services,General Settings,Storage,Syslog Parsers,";
	static ROS ros;
	static CTestServer admin;

	@BeforeClass
	public static void start() throws Exception {
		ros = CTestServer.start("settingsexport");
		admin = CTestServer.admin();
	}

	static String param(String key) {
		// The null default makes a missing key read as null.
		return ros.databaseManager.getStringFromDB("select value from serverparams where key=?", new Object[]{key}, null);
	}

	static String setting(String key) {
		return ros.databaseManager.getStringFromDB("select settings from customersettings where key=?", new Object[]{key}, null);
	}

	/** Exports as the settings page's form does. */
	static JSONObject export(String name) throws Exception {
		return export(admin, name);
	}

	static JSONObject export(CTestServer s, String name) throws Exception {
		// filename and items are sent as separate parameters beside jsonRequest, as the page form
		// sends them.
		return new JSONObject(s.web("/rest/", "jsonRequest", "{\"type\":\"exportsettings\"}", "filename", name, "items", ALL));
	}

	/** Sends a file the way the settings page's upload form does (multipart, fileType=configsettings). */
	static JSONObject upload(String name, String content) throws Exception {
		return upload(admin, name, content);
	}

	static JSONObject upload(CTestServer s, String name, String content) throws Exception {
		// nanoTime makes the boundary differ per call, so it is unlikely to occur in the content.
		String b = "----jc" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + s.port + "/rest/?fileType=configsettings&name=" + name).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", s.cookie);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		// A single part named file; the CRLF line ends and the closing boundary with -- are what
		// multipart form data requires.
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: application/json\r\n\r\n"
				+ content + "\r\n--" + b + "--\r\n";
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
	}

	/** The settings as the export shows them, without the ids that an import renews (a group of flow objects names its members). */
	static String sections(JSONObject e) {
		// Metadata changes from export to export, so it is removed; the argument itself is
		// changed.
		e.remove("Metadata");
		// Ids are mapped to names first, because group members are listed by id and the ids are
		// about to be dropped.
		java.util.Map<String, String> names = new java.util.HashMap<>();
		for (Object o : e.getJSONArray("Flow Objects")) {
			names.put("" + ((JSONObject) o).getInt("id"), ((JSONObject) o).getString("name"));
		}
		for (Object o : e.getJSONArray("Flow Objects")) {
			// For these types the value holds comma-separated member ids; with ids 12 and 15 named
			// a and b, "12,15" becomes ["a","b"], and an id missing from the export maps to null.
			if (((JSONObject) o).getInt("type") >= 898 && ((JSONObject) o).getInt("type") <= 900) {
				((JSONObject) o).put("value", java.util.Arrays.stream(((JSONObject) o).getString("value").split(",")).map(names::get).toList());
			}
		}
		// Assumes every remaining key holds an array of objects; any other value makes
		// getJSONArray throw.
		for (String k : e.keySet()) {
			for (Object o : e.getJSONArray(k)) {
				((JSONObject) o).remove("id");
			}
		}
		return e.toString();
	}

	@Test
	public void exportAndImportRestoreTheSettings() throws Exception {
		// set up as a user does: storage (server params), general (customer settings), a named port, a defined service
		admin.web("/", "action", "Save Storage Settings", "eventstorageduration", "123456789", "arpstorageduration", "987654321");
		admin.web("/", "action", "Save Settings", "maxAllowedSeenIPs", "777", "timeformat", "HH:mm");
		admin.web("/", "action", "addStdApplicationName", "stdApplicationProtocol", "6", "stdApplicationPort", "8123", "stdApplicationName", "jc-app");
		admin.web("/", "action", "Add Defined Service", "definedServerName", "jc-dns", "definedServerDescr", "resolvers",
				"definedServerIPs", "10.0.0.53", "definedServerPorts", "53", "definedServerProtocol", "17");
		admin.web("/", "action", "addProfileObject", "profileObjectName", "jc-web", "profileObjectDescr", "web", "profileObjectProtocol", "6");
		assertEquals("123456789", param("eventstorageduration"));
		// The value is both stored in serverparams and visible as a running argument without a
		// restart.
		assertEquals("123456789", ros.getRunningArg("eventstorageduration", ""));
		assertEquals("777", setting("maxAllowedSeenIPs"));

		assertTrue(admin.web("/settings/").contains("name=\"items\" size=\"100\" value=\"" + ALL + "\""));
		JSONObject first = export("observer_valletia_jc.json");
		// The file is written relative to the working directory.
		assertTrue(new File("configsettings/observer_valletia_jc.json").isFile());
		assertTrue(first.getJSONArray("Storage").toString().contains("{\"value\":\"123456789\",\"key\":\"eventstorageduration\"}"));
		assertTrue(first.getJSONArray("General Settings").toString().contains("\"settings\":\"777\""));
		assertTrue(first.getJSONArray("Named Ports").toString().contains("jc-app"));
		assertTrue(first.getJSONArray("Defined Services").toString().contains("\"ips\":\"10.0.0.53\""));
		assertTrue(first.getJSONArray("Flow Objects").toString().contains("jc-web"));
		assertTrue(first.has("Syslog Parsers Default") && first.has("Defined Applications") && first.has("Profiles"));
		// The file content is kept, not the reply, so the restore uploads exactly what was
		// written.
		String saved = Files.readString(new File("configsettings/observer_valletia_jc.json").toPath());

		// change everything, then bring the export back as an upload
		admin.web("/", "action", "Save Storage Settings", "eventstorageduration", "5555");
		admin.web("/", "action", "Save Settings", "maxAllowedSeenIPs", "5");
		// The id packs protocol into the high 16 bits and port into the low ones: (6 << 16) | 8123
		// = 393216 + 8123 = 401339.
		admin.web("/", "action", "Remove Std Application", "stdApplicationID", "" + ((6 << 16) | 8123));
		ros.databaseManager.executePrepared("delete from definedservers", null); // as a fresh server has none
		assertEquals("5", setting("maxAllowedSeenIPs"));
		// Proves the changes show in an export, otherwise the equality after the restore would
		// prove nothing.
		assertFalse(sections(export("changed.json")).equals(sections(new JSONObject(saved))));
		assertTrue(upload("restore.json", saved).getBoolean("sucess"));
		assertEquals("123456789", param("eventstorageduration"));
		assertEquals("777", setting("maxAllowedSeenIPs"));
		// Apart from renewed ids, the restored settings export exactly as the original.
		assertEquals(sections(new JSONObject(saved)), sections(export("again.json")));

		// importsettings takes a file already in configsettings/
		admin.web("/", "action", "Save Settings", "maxAllowedSeenIPs", "6");
		// importsettings takes only a file name, read from configsettings/, where the first export
		// left it.
		assertTrue(admin.rest(new JSONObject().put("type", "importsettings").put("filename", "observer_valletia_jc.json")).getBoolean("sucess"));
		assertEquals("777", setting("maxAllowedSeenIPs"));
	}

	/** A second program, started as a process of its own on a database of its own; gives a session signed in as the admin whose password its first start logs. */
	static CTestServer startFresh(String db, int port, Process[] proc, String[] pw) throws Exception {
		// Merging stderr into stdout lets the reader thread see the password line whichever stream
		// logs it.
		proc[0] = CTestServer.process(db, port).redirectErrorStream(true).start();
		// The daemon thread keeps reading output so the process does not stall on a full pipe; the
		// arrays let the lambda and the caller share the password and the process.
		Thread t = new Thread(() -> {
			try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(proc[0].getInputStream()))) {
				for (String l; (l = r.readLine()) != null;) {
					java.util.regex.Matcher m = java.util.regex.Pattern.compile("initial password (\\S+)").matcher(l);
					if (m.find()) {
						pw[0] = m.group(1);
					}
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		CTestServer s = new CTestServer();
		s.port = port;
		// Up to 300 tries at 300 ms, about 90 seconds; exceptions are swallowed while the server
		// is not yet listening.
		for (int i = 0; i < 300; i++) {
			Thread.sleep(300);
			try {
				// A REST sign-in that returns the admin's settings shows the server is up and the
				// password right; the session then also signs in through the login action.
				if (pw[0] != null && s.web("/rest/", "userName", CTestServer.ADMIN, "userPass", pw[0], "jsonRequest", "{\"type\":\"usersettings\"}").contains(CTestServer.ADMIN)) {
					s.web("/", "action", "login", "userName", CTestServer.ADMIN, "userPass", pw[0]);
					return s;
				}
			} catch (Exception e) {
			}
		}
		throw new IllegalStateException("the second program did not start");
	}

	/** An export from this server imports into a fresh one, which then exports the same settings and keeps them over its next start. */
	@Test
	public void exportMovesToAFreshServer() throws Exception {
		admin.web("/", "action", "Save Storage Settings", "camstorageduration", "86400001");
		admin.web("/", "action", "Save Settings", "tcptestports", "22,80,8080");
		String saved = export("tofresh.json").toString();
		int port = CTestServer.freePort();
		String db = CTestServer.db + "_fresh";
		// The maintenance database is used because the target database is dropped; with (force)
		// ends connections still open on it.
		try (java.sql.Connection c = CTestServer.connect("postgres"); java.sql.Statement st = c.createStatement()) {
			st.execute("drop database if exists " + db + " with (force)");
			st.execute("create database " + db);
		}
		Process[] p = {null};
		try {
			String[] pw = {null};
			CTestServer fresh = startFresh(db, port, p, pw);
			// The fresh export must differ, otherwise a matching export after the upload would
			// prove nothing.
			assertFalse(sections(export(fresh, "empty.json")).equals(sections(new JSONObject(saved))));
			assertTrue(upload(fresh, "fromfirst.json", saved).getBoolean("sucess"));
			assertEquals(sections(new JSONObject(saved)), sections(export(fresh, "imported.json")));
			// waitFor makes the first process end before the same port and database are started
			// again.
			p[0].destroy();
			p[0].waitFor();
			// pw still holds the password from the first start, so the session signs in with it if
			// no new one is logged.
			String page = startFresh(db, port, p, pw).web("/settings/");
			assertTrue(page.contains("name=\"camstorageduration\" value=\"86400001\""));
			assertTrue(page.contains("name=\"tcptestports\" value=\"22,80,8080\""));
		} finally {
			// Destroys whichever process is current, even when an assertion failed midway.
			if (p[0] != null) {
				p[0].destroy();
			}
		}
	}

	/** The checks the import makes: the folder, the extension, the first byte, a file with no settings; an export needs a file name. */
	@Test
	public void importRefusesWhatItChecks() throws Exception {
		// A name leading out of configsettings/ is refused.
		assertTrue(admin.rest(new JSONObject().put("type", "importsettings").put("filename", "../pom.xml")).getString("errors").contains("Invalid file name"));
		assertEquals("Please import a json file.", upload("notes.txt", "{}").getString("errors"));
		// A refused upload leaves no file behind.
		assertFalse(new File("configsettings/notes.txt").exists());
		assertEquals("JSON File should begin with a {", upload("list.json", "[1]").getString("errors"));
		assertEquals("No Settings found to Import", upload("meta.json", "{\"Metadata\":{}}").getString("errors"));
		// An export with no filename is refused with a message naming filename.
		assertTrue(admin.rest(new JSONObject().put("type", "exportsettings")).getString("errors").contains("filename"));
		JSONObject none = export("nothing.json");
		assertTrue(none.has("Metadata"));
		none = admin.rest(new JSONObject().put("type", "exportsettings").put("filename", "meta2.json"));
		// Without items, the REST export holds only one key.
		assertEquals(1, none.length());
	}
}
