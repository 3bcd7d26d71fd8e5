package ros;

// Sign-in through the running program: the sign-in form, Basic auth, the one-time code of a cluster peer, logout,
// the hourly re-check, LDAP/AD users and groups against unboundid's in-memory directory server, REST portal users and the
// external sign-in service (the stand-in stubs/nciims/NciimsStandIn.java, run as a separate java process).

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

public class SignInJobTest {
	static final String BASE = "dc=test,dc=net";
	static ROS ros;
	static InMemoryDirectoryServer ldap;
	static Process nciims;
	static int nciimsPort;

	@BeforeClass
	public static void start() throws Exception {
		ros = CTestServer.start("signin");
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
		// like AD, take user@domain and DOMAIN\\user as bind names: they name the entry cn=user,ou=people
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
				String name = request.getRequest().getBindDN();
				if (!name.contains("=")) {
					name = name.replaceAll("^.*\\\\", "").replaceAll("@.*$", "");
					request.setRequest(new SimpleBindRequest("cn=" + name + ",ou=people," + BASE, request.getRequest().getPassword().getValue()));
				}
			}
		});
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: " + BASE, "objectClass: domain", "dc: test");
		ldap.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups");
		person("svc", "svcpw");
		person("alice", "alicepw", "cn=admins,ou=groups," + BASE);
		person("bob", "bobpw", "cn=ops,ou=groups," + BASE, "cn=misc,ou=groups," + BASE);
		person("carol", "carolpw", "cn=misc,ou=groups," + BASE);
		person("dave", "davepw", "cn=misc,ou=groups," + BASE);
		ldap.add("dn: cn=all,ou=groups," + BASE, "objectClass: group", "cn: all", "member: cn=admins,ou=groups," + BASE, "member: cn=ops,ou=groups," + BASE);
		ldap.add("dn: cn=admins,ou=groups," + BASE, "objectClass: group", "cn: admins");
		ldap.add("dn: cn=ops,ou=groups," + BASE, "objectClass: group", "cn: ops");
		ldap.startListening();
		nciimsPort = CTestServer.freePort();
		nciims = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/nciims/NciimsStandIn.java", "" + nciimsPort, "nuser:npw:Full Admin").inheritIO().start();
		for (long until = System.currentTimeMillis() + 60000; System.currentTimeMillis() < until; Thread.sleep(200)) {
			try (java.net.Socket probe = new java.net.Socket("127.0.0.1", nciimsPort)) {
				break;
			} catch (java.io.IOException notYet) {
			}
		}
	}

	static void person(String name, String password, String... groups) throws Exception {
		StringBuilder ldif = new StringBuilder("dn: cn=" + name + ",ou=people," + BASE + "\nobjectClass: user\ncn: " + name
				+ "\nsAMAccountName: " + name + "\nuserPassword: " + password);
		for (String g : groups) {
			ldif.append("\nmemberOf: ").append(g);
		}
		ldap.add(ldif.toString().split("\n"));
	}

	@AfterClass
	public static void stop() {
		if (CTestServer.again != null) {
			CTestServer.again.destroy();
		}
		if (ldap != null) {
			ldap.shutDown(true);
		}
		if (nciims != null) {
			nciims.destroy();
		}
	}

	static boolean signedIn(String page, String email) {
		return page.contains("Signed in as " + email);
	}

	static boolean signInPage(String page) {
		return page.contains("name=\"userPass\"");
	}

	/** A GET of a page with an Authorization: Basic header and no session. */
	static String basic(String user, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + CTestServer.httpPort + "/").openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void formBasicOneTimeCodeLogoutAndHourlyRecheck() throws Exception {
		CTestServer s = new CTestServer();
		assertTrue(signInPage(s.web("/")));
		assertTrue(signInPage(s.web("/", "action", "login", "userName", CTestServer.ADMIN, "userPass", "wrong")));
		assertTrue(signedIn(s.web("/", "action", "login", "userName", "Admin@Localhost", "userPass", CTestServer.PASSWORD), CTestServer.ADMIN));
		assertTrue("the session keeps the user", signedIn(s.web("/"), CTestServer.ADMIN));
		assertTrue(signInPage(s.web("/", "action", "logout")));
		assertTrue("logged out for good", signInPage(s.web("/")));

		assertTrue(signedIn(basic(CTestServer.ADMIN, CTestServer.PASSWORD), CTestServer.ADMIN));
		assertTrue(signInPage(basic(CTestServer.ADMIN, "wrong")));

		// the one-time code a cluster peer hands a browser, made with this server's shared secret
		JSONObject peer = new CClusterServer(1, 0L, CTestServer.ADMIN, new JSONObject().put("standarduser", CTestServer.ADMIN)
				.put("sharedsecret", ros.clusterManager.clusterInfo.getString("Shared Secret"))).toPitcherJSON("127.0.0.1");
		assertTrue(signedIn(new CTestServer().web("/", "otpUser", peer.getString("otpUser"), "otp", peer.getString("otp")), CTestServer.ADMIN));
		assertTrue(signInPage(new CTestServer().web("/", "otpUser", CTestServer.ADMIN, "otp", "0123abcd")));
		JSONObject stranger = new CClusterServer(2, 0L, CTestServer.ADMIN, new JSONObject().put("standarduser", CTestServer.ADMIN)
				.put("sharedsecret", "another secret")).toPitcherJSON("127.0.0.1");
		assertTrue(signInPage(new CTestServer().web("/", "userName", CTestServer.ADMIN, "otp", stranger.getString("otp"))));

		// a password changed elsewhere: the cached sign-in holds for an hour, then the table decides
		CTestServer admin = CTestServer.admin();
		admin.web("/", "action", "Add User", "email", "Op@Example.com", "password", "old-pw", "display", "Op", "permissions", "Forensics");
		assertTrue(signedIn(new CTestServer().web("/", "userName", "op@example.com", "userPass", "old-pw"), "op@example.com"));
		admin.web("/", "action", "Change User Password", "email", "op@example.com", "password", "new-pw");
		assertTrue("cached within the hour", signedIn(new CTestServer().web("/", "userName", "op@example.com", "userPass", "old-pw"), "op@example.com"));
		ros.userHash.get("op@example.com").lastAuthenticated -= 2 * 3600 * 1000L;
		assertTrue("re-checked after the hour", signInPage(new CTestServer().web("/", "userName", "op@example.com", "userPass", "old-pw")));
		assertTrue(signedIn(new CTestServer().web("/", "userName", "op@example.com", "userPass", "new-pw"), "op@example.com"));
		assertTrue(admin.web("/", "action", "Add User", "email", "op@example.com", "password", "x").contains("User already exists"));
	}

	@Test
	public void ldapUsersAndGroups() throws Exception {
		CTestServer admin = CTestServer.admin();
		admin.web("/", "action", "Save Ldap Settings", "ldapServer", "127.0.0.1:" + ldap.getListenPort(), "ldapUser", "svc",
				"ldapDomain", "test.net", "ldapPassword", "svcpw", "LDAPUserGroupMemberField", "memberOf",
				"LDAPUserSearchFilter", "(&(objectClass=user)(sAMAccountName=$USERID))", "LDAPGroupField", "distinguishedName",
				"LDAPGroupSearch", "(&(objectClass=group))", "LDAPGroupSearchFilter", "(&(objectClass=group)(cn=$FILTER))",
				"LDAPUserDN", BASE, "LDAPUserDNField", "sAMAccountName", "LDAPGroupDN", BASE, "LDAPTLS", "false");
		assertTrue(ros.ldapServer.testSettings());
		assertTrue("no provisioned group yet", signInPage(new CTestServer().web("/", "userName", "alice", "userPass", "alicepw")));
		admin.web("/", "action", "Add LDAP Group", "ldapgroup", "cn=admins,ou=groups," + BASE, "permissions", "Full Admin");
		assertTrue(admin.web("/", "action", "Add LDAP Group", "ldapgroup", "cn=admins,ou=groups," + BASE, "permissions", "Forensics").contains("Group already exists"));
		assertTrue(signedIn(new CTestServer().web("/", "userName", "alice", "userPass", "alicepw"), "alice"));
		assertTrue(signInPage(new CTestServer().web("/", "userName", "alice", "userPass", "wrong")));
		// bob is in ops, which the nested group "all" holds together with admins
		assertTrue(signInPage(new CTestServer().web("/", "userName", "bob", "userPass", "bobpw")));
		admin.web("/", "action", "Add LDAP Nested Group", "ldapgroup", "all");
		assertTrue(signedIn(new CTestServer().web("/", "userName", "bob", "userPass", "bobpw"), "bob"));
		// a restart fills the nested groups from the directory: bob signs in on the program started again on this database
		CTestServer bob = new CTestServer();
		bob.port = CTestServer.restarted().port;
		assertTrue(signedIn(bob.web("/", "userName", "bob", "userPass", "bobpw"), "bob"));
		// the data-access group given to an LDAP group holds from its members' next sign-in
		admin.web("/", "action", "Update Data Access Group", "dagid", "-7", "ldapgroup", "cn=admins,ou=groups," + BASE);
		ros.userHash.remove("alice");
		assertTrue(signedIn(new CTestServer().web("/", "userName", "alice", "userPass", "alicepw"), "alice"));
		assertEquals(-7, ros.userHash.get("alice").dagid);
		admin.web("/", "action", "Remove Nested LDAP Group", "ldapgroup", "all");
		ros.userHash.remove("bob");
		assertTrue("nested group removed", signInPage(new CTestServer().web("/", "userName", "bob", "userPass", "bobpw")));
		assertTrue("in no provisioned group", signInPage(new CTestServer().web("/", "userName", "carol", "userPass", "carolpw")));
		// a registered LDAP user signs in as domain\\user whatever its groups
		admin.web("/", "action", "Add LDAP User", "userid", "Dave", "userdomain", "TEST");
		assertTrue(signedIn(new CTestServer().web("/", "userName", "test\\dave", "userPass", "davepw"), "test\\dave"));
		assertTrue(signInPage(new CTestServer().web("/", "userName", "test\\dave", "userPass", "carolpw")));
		admin.web("/", "action", "Remove LDAP Group", "ldapgroup", "cn=admins,ou=groups," + BASE);
		ros.userHash.remove("alice");
		assertTrue("group removed", signInPage(new CTestServer().web("/", "userName", "alice", "userPass", "alicepw")));
	}

	@Test
	public void restPortalUsers() throws Exception {
		JSONObject request = new JSONObject().put("type", "usersettings");
		CTestServer admin = CTestServer.admin();
		admin.web("/", "action", "Add Portal User", "ipregex", "127\\.0\\.0\\.\\d+", "userregex", CTestServer.ADMIN);
		assertEquals(1, ros.portalusers.size());
		String answer = new CTestServer().web("/rest/", "jsonRequest", request.toString(), "portalUser", CTestServer.ADMIN);
		assertTrue(answer, answer.contains(CTestServer.ADMIN));
		answer = new CTestServer().web("/rest/", "jsonRequest", request.toString(), "portalUser", "someone@else");
		assertTrue(answer, answer.contains("notLoggedIn"));
		admin.web("/", "action", "Remove Portal User", "id", "" + ros.portalusers.keys().nextElement());
		answer = new CTestServer().web("/rest/", "jsonRequest", request.toString(), "portalUser", CTestServer.ADMIN);
		assertTrue(answer, answer.contains("notLoggedIn"));
	}

	@Test
	public void externalSignInService() throws Exception {
		CTestServer admin = CTestServer.admin();
		admin.web("/", "action", "Save NCIIMS Settings", "nciims", "http://127.0.0.1:" + nciimsPort);
		try {
			assertEquals("http://127.0.0.1:" + nciimsPort + "/", ROS.nciims);
			CTestServer s = new CTestServer();
			assertTrue(signInPage(s.web("/", "userName", "nuser", "userPass", "wrong")));
			assertTrue(signedIn(s.web("/", "userName", "nuser", "userPass", "npw"), "nuser@nciims"));
			assertTrue(ros.userHash.get("nuser@nciims").hasRole("Full Admin"));
			assertTrue(signInPage(s.web("/", "action", "logout")));
			assertFalse(ros.userHash.containsKey("nuser@nciims"));
			assertTrue(signedIn(basic("nuser", "npw"), "nuser@nciims"));
			assertTrue("local users still sign in", signedIn(basic(CTestServer.ADMIN, CTestServer.PASSWORD), CTestServer.ADMIN));
		} finally {
			admin.web("/", "action", "Save NCIIMS Settings", "nciims", "");
		}
	}
}
