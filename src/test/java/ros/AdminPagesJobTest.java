/*
 * One ROS instance is started for the whole class and shared by every test, with admin as a
 * signed-in session, so tests see each other's saved users and settings. Each request goes through
 * page, which asserts that the page rendered fully and returns its text for the test's own checks.
 * get fetches static files over plain HTTP with no session.
 */
package ros;

// The administrative pages: the frame, the home page's quick start, users and groups, settings and integrations,
// each opened by the signed-in first administrator and each form used once with good values and once with a mistake
// that its action checks; and the static files of the loading page.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class AdminPagesJobTest {
	static ROS ros;
	static CTestServer admin;

	@BeforeClass
	public static void start() throws Exception {
		ros = CTestServer.start("adminpages");
		admin = CTestServer.admin();
	}

	/** The page rendered whole: the frame's end is there and no template reference was left unresolved. */
	static String page(String text, String lastHeading) {
		// The page text is the assertion message, so a failure prints what was served; lastHeading
		// is a heading near the page's end, which shows the template ran through.
		assertTrue(text, text.contains(lastHeading) && text.contains("</body>"));
		// Template references such as $r.get left in the output mean an expression did not
		// resolve.
		assertFalse(text, text.contains("$r.get") || text.contains("$c.get") || text.contains("$ros."));
		return text;
	}

	@Test
	public void homeFrameAndQuickStart() throws Exception {
		String home = page(admin.web("/"), "Quick start");
		assertTrue(home.contains("href=\"/users/\"") && home.contains("href=\"/settings/\"") && home.contains("Sign out"));
		// Submitting the quick start with dontShowQuickStartOnStartup makes the home page drop its
		// Quick start section, and serverName is saved to customer 0.
		home = page(admin.web("/", "action", "quickStart", "serverName", "collector-1", "serversize", "bt100_500",
				"monitorDiskDrive", "/", "monitorDiskSpace", "1", "dontShowQuickStartOnStartup", "true"), "Home");
		assertFalse("the quick start is done", home.contains("Quick start"));
		assertEquals("collector-1", ros.getCustomer(0).getSettingSingle("serverName", ""));
	}

	@Test
	public void usersAndGroupsPage() throws Exception {
		page(admin.web("/users/", "action", "Add User", "email", "Ann@Example.com", "password", "pw1", "display", "Ann", "permissions", "Forensics"), "External sign-in service");
		String p = page(admin.web("/users/", "action", "Add User", "email", "ann@example.com", "password", "pw2"), "REST portal users");
		assertTrue(p.startsWith("User already exists"));
		assertTrue(p.contains("value=\"Save Users Name\"><input type=\"hidden\" name=\"email\" value=\"ann@example.com\">") && p.contains("Forensics"));
		// A wrong old password leaves the password unchanged and reports the mistake.
		p = page(admin.web("/users/", "action", "Update Password", "oldpassword", "wrong", "newpassword", "x"), "Users and groups");
		assertTrue(p.contains("Old password incorrect"));
		// availableRoles is sent twice, and both roles reach the new group.
		p = page(admin.web("/users/", "action", "Add User Group", "userGroup", "Operators", "availableRoles", "Forensics", "availableRoles", "Events"), "Roles");
		assertTrue(p, p.contains("<td>Operators</td>") && p.contains("Events"));
		p = page(admin.web("/users/", "action", "Add Access Group", "dagname", "Branch", "dagdescription", "branch offices"), "Data access groups");
		assertTrue(p.contains("<td>Branch</td>"));
		p = page(admin.web("/users/", "action", "Add LDAP Group", "ldapgroup", "cn=ops,dc=example,dc=com", "permissions", "Settings, Devices"), "LDAP groups");
		// The LDAP group's permissions are kept as JSON with one element that contains the comma.
		assertTrue(p.contains("<td>cn=ops,dc=example,dc=com</td><td>{\"permissions\":[\"Settings, Devices\"]}"));
		// a permission keeps its comma: "Settings, Devices" grants the devices settings, not the Users page's actions
		p = page(admin.web("/users/", "action", "Update Permissions", "email", "ann@example.com", "permissions", "Settings, Devices"), "Local users");
		assertTrue(p, p.contains("{\"permissions\":[\"Settings, Devices\"]"));
		// A second CTestServer is a separate session; signing in as ann with pw1 shows that the
		// first password survived the refused duplicate.
		CTestServer ann = new CTestServer();
		ann.web("/", "userName", "ann@example.com", "userPass", "pw1");
		p = ann.web("/users/", "action", "Add User", "email", "bob@example.com", "password", "pw3");
		// ann holds only 'Settings, Devices', so the Users action is refused: she gets the My
		// account view instead of the user list, and bob is never created.
		assertTrue(p, p.contains("My account") && !p.contains("Local users") && !p.contains("NCIIMS") && p.contains("needs the permission"));
		assertTrue(ros.userHash.get("ann@example.com").hasRole("Settings, Devices"));
		assertFalse(admin.web("/users/").contains("bob@example.com"));
		// The regex is sent and shown with its backslashes unchanged.
		p = page(admin.web("/users/", "action", "Add Portal User", "ipregex", "10\\.0\\.0\\.1", "userregex", "ann@example.com"), "REST portal users");
		assertTrue(p.contains("<td>10\\.0\\.0\\.1</td>"));
		// The signed-in administrator cannot remove the account in use, and the page starts with
		// the refusal.
		p = page(admin.web("/users/", "action", "Remove User", "email", CTestServer.ADMIN), "Local users");
		assertTrue(p.startsWith("Cannot remove self"));
		// Removing ann drops her Save Users Name row.
		p = page(admin.web("/users/", "action", "Remove User", "email", "ann@example.com"), "Local users");
		assertFalse(p.contains("value=\"Save Users Name\"><input type=\"hidden\" name=\"email\" value=\"ann@example.com\">"));
	}

	@Test
	public void settingsPage() throws Exception {
		String p = page(admin.web("/settings/", "action", "Save Server Setting", "serverName", "collector-2", "websessionTimeout", "600000"), "Export and import");
		assertTrue(p.contains("value=\"collector-2\""));
		// Vendor prefix 00:11:22 with length 24 covers MACs starting 00:11:22, such as
		// 0x001122334455, which is checked below after removal.
		p = page(admin.web("/settings/", "action", "Save Mac Vendor", "vendorPrefix", "00:11:22", "prefixLength", "24", "vendorName", "Acme"), "MAC vendors");
		assertTrue(p.contains("<td>Acme</td>"));
		page(admin.web("/settings/", "action", "Remove Mac Vendor", "vendorPrefix", "00:11:22", "prefixLength", "24"), "MAC vendors");
		assertEquals("a removed prefix length is no longer looked up", "Unknown", CROSUtils.getMacVendor(0x001122334455L));
		// monitorDiskSpace is missing, so the action refuses with its parameter error.
		p = page(admin.web("/settings/", "action", "Save Disk Free Space", "monitorDiskDrive", "/"), "Storage");
		assertTrue(p.startsWith("Not enough params provided."));
		p = page(admin.web("/settings/", "action", "Save CSP Settings", "img-src", "'self' data:"), "Web security");
		assertTrue(p.contains("'self' data:"));
		// A free port has no listener, so the test mail's connection fails and the page reports
		// it.
		int closed = CTestServer.freePort();
		page(admin.web("/settings/", "action", "Save Mail Settings", "mailEnabled", "true", "mailServer", "127.0.0.1", "mailPort", "" + closed,
				"mailFrom", "ros@localhost", "mailTo", "ops@localhost", "mailTLS", "false", "mailUser", "", "mailPass", ""), "Mail");
		p = page(admin.web("/settings/", "action", "Test Mail Settings"), "Mail");
		assertTrue(p.contains("Test mail failed"));
		// The saved port is shown back in the form after the failure.
		assertTrue(p.contains("value=\"" + closed + "\""));
	}

	@Test
	public void formsSentAsShown() throws Exception {
		// submitAsShown sends the form marked by the given text with its fields as rendered; the
		// defaults saved this way are deviceDiskSpace 50 and websessionTimeout 1800000.
		page(admin.submitAsShown("/settings/", "value=\"Save Storage Settings\""), "Export and import");
		assertEquals("50", ros.getRunningArg("deviceDiskSpace", ""));
		page(admin.submitAsShown("/settings/", "value=\"Save Server Setting\""), "Export and import");
		assertEquals("1800000", ros.getCustomer(0).getSettingSingle("websessionTimeout", ""));
		page(admin.submitAsShown("/reports/", "value=\"Save Report Settings\""), "Histograms");
		// The reports form marked by its Table JSON answers with JSON whose length is 100.
		JSONObject t = new JSONObject(admin.submitAsShown("/reports/", "{\"type\":\"Table\"}").trim());
		assertTrue(t.toString(), t.has("data") && t.getInt("length") == 100);
	}

	@Test
	public void integrationsPage() throws Exception {
		String p = page(admin.web("/integrations/", "action", "Save Kafka Settings", "kafka_topic_name", "flows", "PTCCacheSize", "7000"), "Multi-server");
		assertTrue(p.contains("value=\"flows\"") && p.contains("value=\"7000\""));
		// The invalid broker is refused, while the topic in the same form is still saved.
		p = page(admin.web("/integrations/", "action", "Save ZeroMQ Settings", "zeromq_brokers", "not a port", "zeromq_topic_name", "apex"), "ZeroMQ");
		assertEquals("a broker that is not a port is refused", "", ros.getCustomer(0).getSettingSingle("zeromq_brokers", ""));
		assertEquals("apex", ros.getCustomer(0).getSettingSingle("zeromq_topic_name", ""));
		// The .invalid host is not listed after the request.
		p = page(admin.web("/integrations/", "action", "Add New Cluster Server", "serverurl", "https://peer.invalid:8902"), "Cluster");
		assertFalse(p.contains("peer.invalid"));
		// The shared secret is shown back on the Cluster page.
		p = page(admin.web("/integrations/", "action", "Save Shared Secret", "sharedsecret", "s3cret-of-the-cluster"), "Cluster");
		assertTrue(p.contains("s3cret-of-the-cluster"));
	}

	@Test
	public void loadingPageScripts() throws Exception {
		// Static files load over a connection with no sign-in.
		String js = get("/static/js/ipslayer.js");
		assertTrue(js.contains("function doLoading("));
		assertTrue(get("/static/js/jquery.min.js").contains("jQuery"));
	}

	static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + CTestServer.httpPort + path).openConnection();
		// Any status other than 200 fails here, before the body is read.
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
