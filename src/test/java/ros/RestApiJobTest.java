/*
 * Drives the server's /rest/ endpoint through CTestServer sessions: start runs once to bring up a
 * shared server and admin session, and each test sends JSON through rest, asAnalyst or post and
 * checks substrings or fields of the reply. The TYPES table feeds everyRequestTypeAnswers, which
 * sends each row's values and, for rows with a non-null fourth entry, a bare request, collecting
 * every mismatch before a single assertion. The other tests cover sign-in parameters, role checks,
 * an async report polled through queriescomplete, the v2 dispatch and the featureflags endpoint.
 * All tests share one server, so state left by one row or test is visible to the next; the
 * addtrafficgroup row, for example, feeds the trafficgroupconfiguration row after it.
 */
package ros;

// The REST API. A user signs in over REST, sends each request type with good values (and,
// where the type takes parameters, once without them) and reads the JSON; /rest/featureflags and
// type=v2 too.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class RestApiJobTest {
	/**
	 * Kept so featureFlags can read serverparams directly through its databaseManager.
	 */
	static ROS ros;
	/**
	 * Signed-in session reused by every test; post sends its cookie to stay in that session.
	 */
	static CTestServer admin;

	@BeforeClass
	public static void start() throws Exception {
		// Must finish before any test, since rest, post and the direct database reads all need the
		// running server.
		ros = CTestServer.start("restapi");
		admin = CTestServer.admin();
	}

	static String rest(CTestServer s, String type, String json) throws Exception {
		return s.web("/rest/", "jsonRequest", new JSONObject(json).put("type", type).toString()).trim();
	}

	/** {type, good values, part of the answer to them, part of the answer without the values (null: takes none)} */
	static final String[][] TYPES = {
		{"devices", "{}", "{\"devices\":[]}", null},
		{"usersettings", "{}", "\"email\":\"admin@localhost\"", null},
		{"gigacontext", "{}", "\"initialized\":false", null},
		{"gigacontext_storage", "{}", "\"available\":true", null},
		{"getDevicesHistoricsummary", "{}", "\"devices\"", null},
		{"licenseinfo", "{}", "\"devicesAllowed\"", null},
		{"health", "{}", "\"receiverStats\"", null},
		{"healthShort", "{}", "\"serverStats\"", null},
		{"timezone", "{}", "\"serverId\"", null},
		{"fpr", "{}", "{\"fpr\":[]}", null},
		{"fproverview", "{}", "{\"data\":{}}", null},
		{"fprsummary", "{}", "\"minresponse\"", null},
		{"stresstest", "{}", "\"running\":false", null},
		{"trafficgroupconfiguration", "{}", "\"trafficgroups\"", null},
		{"lldp", "{}", "{\"lldp\":[]}", null},
		{"subnets", "{}", "\"devices\"", null},
		{"eventrunnerfiles", "{}", "[", null},
		{"queriesoutstanding", "{}", "\"results\"", null},
		{"queriescomplete", "{}", "\"results\"", null},
		{"Table", "{\"reportName\":\"ASs By Dest\"}", "\"raw\":\"dstas\"", ""},
		{"Graph", "{\"reportName\":\"ASs By Dest\"}", "\"modder\"", ""},
		{"dns", "{\"ip\":\"127.0.0.1\"}", "\"hostname\":\"localhost\"", "Not supported yet"},
		{"searchAttributes", "{\"searchValue\":\"x\"}", "[]", ""},
		{"searchCluster", "{\"directfilter\":\"srcaddr=10.0.0.1\"}", "[]", ""},
		{"searchflowsec", "{\"searchValue\":\"10.0.0.1\"}", "[]", ""},
		{"searchips", "{}", "\"resultType\":\"searchIPs\"", null},
		{"flowsecEventCount", "{\"filter\":{\"ip\":\"10.0.0.1\"}}", "[", "not found"},
		{"flowsecdetails", "{\"searchValue\":\"10.0.0.1\",\"starttime\":0,\"endtime\":1}", "\"srcobj\"", "not found"},
		{"flowseceventhistoric", "{\"searchValue\":\"10.0.0.1\",\"starttime\":0,\"endtime\":1}", "dbresults", "not found"},
		{"flowsecseeniphistoric", "{\"searchValue\":\"10.0.0.1\"}", "\"flows\"", "not found"},
		{"flowsecsummary", "{\"filter\":{\"device\":\"10.0.0.1\",\"add\":\"10.0.0.2\",\"starttime\":0,\"endtime\":1},\"starttime\":0,\"endtime\":1,\"searchValue\":\"10.0.0.2\"}", "\"dstobj\"", "not found"},
		{"flowsecReport", "{\"filter\":{\"device\":\"10.0.0.1\",\"add\":\"10.0.0.2\",\"starttime\":0,\"endtime\":1},\"starttime\":0,\"endtime\":1}", "Flowsec Conversations", "not found"},
		{"chartmovers", "{\"recentStart\":\"0\",\"recentEnd\":\"7200000\",\"pastStart\":\"0\",\"pastEnd\":\"7200000\",\"recentTable\":\"summarytraffic_dstadd_bytes\",\"pastTable\":\"summarytraffic_dstadd_bytes\",\"keyField\":\"dstadd\",\"keyFieldType\":\"dstadd\",\"recentColumn\":\"bytes\",\"pastColumn\":\"bytes\"}", "\"results\":[]", "not found"},
		{"jobs", "{\"target\":\"Gigastor\",\"id\":\"1\"}", "No such gigastor", ""},
		{"test", "{\"target\":\"Gigastor\",\"id\":\"1\"}", "\"type\":\"gagastortest\"", ""},
		{"flowseceventlist", "{}", "\"secflowfieldseverity\"", null},
		{"flowsecsevconvscatter", "{}", "\"confidence\"", null},
		{"eventlist", "{}", "\"eventsrctype\"", null},
		{"eventsummarylist", "{}", "\"acount\"", null},
		{"eventtypelist", "{}", "\"eventtype\"", null},
		{"eventdevicelist", "{}", "\"acount\"", null},
		{"eventlistsupplied", "{\"field\":\"device\"}", "\"acount\"", ""},
		{"eventgraph", "{}", "\"modfirstseen\"", null},
		{"eventcategorygraph", "{}", "\"category\"", null},
		{"eventseveritygraph", "{}", "\"severity\"", null},
		{"eventtypegraph", "{}", "\"modfirstseen\"", null},
		{"eventtypegraphrealtime", "{}", "\"eventcount\"", null},
		{"eventgraphrealtime", "{}", "\"eventcount\"", null},
		{"topn", "{}", "\"requestName\":\"topn\"", null},
		{"topinterfaces", "{}", "\"results\":[]", null},
		{"topdevices", "{}", "\"results\":[]", null},
		{"topndb", "{}", "\"results\":[]", null},
		{"histogram", "{\"fieldtype\":\"Device Flow Delay\",\"key\":[\"10.9.9.9\"]}", "[]", "[]"},
		{"profilesummary", "{\"reportName\":\"profilehitsovertime\",\"resultType\":\"graph\"}", "\"sumhits\"", "\"headings\":[\"firstseen\",\"profiler\""},
		{"testip", "{\"start\":\"127.0.0.1\",\"end\":\"127.0.0.2\",\"ports\":\"1\",\"timeout\":200}", "\"closed\":[1]", "\"start\\\"] not found"},
		{"addtrafficgroup", "{\"groups\":[{\"name\":\"rest site\",\"description\":\"d\",\"startip\":\"10.5.0.0\",\"endip\":\"10.5.0.255\"}]}", "'added 0'", ""},
		{"trafficgroupconfiguration", "{}", "rest site", null},
		{"addtrafficgroup", "{\"groups\":[{\"name\":\"no range\"}]}", "incorrect fields", null},
		{"ipresponse", "{\"ip\":\"127.0.0.1\",\"time\":0}", "\"replies\"", ""},
		{"iptrace", "{\"ip\":\"127.0.0.1\",\"time\":0}", "\"hops\"", ""},
		{"interfaceDetails", "{}", "{}", null},
		{"deviceDetails", "{}", "{}", null},
		{"configurationout", "{}", "\"Named Ports\"", null},
		{"arp", "{}", "\"raw\":\"mac\"", null},
		{"cam", "{}", "\"raw\":\"mac\"", null},
		{"interfaces", "{}", "\"interfaces\"", null},
		{"interfacelist", "{}", "\"interfaces\"", null},
		{"interfacelistShort", "{}", "\"interfaces\"", null},
		{"interfaceTypes", "{}", "{", null},
		{"deviceConnections", "{}", "\"devices\"", null},
		{"snmpwalk", "{\"device\":\"10.9.9.9\",\"oid\":\"1.3.6.1.2.1.1\"}", "", "device and oid required"},
		{"snmpget", "{\"device\":\"10.9.9.9\",\"oid\":\"1.3.6.1.2.1.1.5.0\"}", "", "device and oid required"},
		{"snmpstatus", "{}", "\"devices\"", null},
		{"natdevices", "{}", "\"devices\"", null},
		{"testreportuser", "{}", "\"returnCode\":\"success\"", null},
		{"testadminuser", "{}", "\"returnCode\":\"success\"", null},
		{"pitcherserverlist", "{}", "\"servers\"", null},
		{"sqlquery", "{\"query\":\"select 41+1 as answer\"}", "answer", "not found"},
		{"sqlquery2", "{\"query\":\"select 41+1 as answer\"}", "42", "not found"},
		{"saveSavedReport", "{\"savedReportName\":\"mine\",\"savedReportDescription\":\"d\"}", "{}", ""},
		{"setReportNameDetails", "{\"reportName\":\"ASs By Dest\",\"field\":\"alias\",\"value\":\"AS out\"}", "", ""},
		{"listarchives", "{}", "\"available\"", null},
		{"load archive", "{\"folder\":\"none\",\"filename\":\"none\"}", "\"type\":\"load\"", "no folder supplied"},
		{"unload archive", "{\"filename\":\"none\"}", "\"type\":\"unload\"", "no filename supplied"},
		{"awspretest", "{\"apikey\":\"k\",\"region\":\"us-east-1\"}", "retMsg", "Missing required parameters"},
		{"cloudpretestazure", "{}", "No such apikey", null},
		{"cloudtest", "{\"apikey\":\"x\",\"region\":\"us-east-1\"}", "No such apikey", ""},
		{"prefill-aws-edit-form", "{\"connectionName\":\"x\"}", "Connection name not found", ""},
		{"processscript", "{\"scriptid\":1}", "NoSuchScriptID", "NoScriptIDOrName"},
		{"nosuchtype", "{}", "{\"returnCode\":\"Error\",\"errors\":\"Not supported yet. _727\"}", null},
	};

	/** Every type answers its good values as its handler sets out, and a missing value the way the code checks it. */
	@Test
	public void everyRequestTypeAnswers() throws Exception {
		// Every failing type is appended here instead of asserting at once, so one run reports all
		// bad types together with their replies.
		StringBuilder wrong = new StringBuilder();
		for (String[] t : TYPES) {
			String good = rest(admin, t[0], t[1]);
			// contains is a substring test, so an empty third entry, as in the snmpwalk and
			// setReportNameDetails rows, accepts any reply.
			if (!good.contains(t[2])) {
				wrong.append(t[0]).append(" => ").append(good).append('\n');
			}
			// A null fourth entry marks a type that takes no parameters, so no bare request is
			// sent for it.
			if (t[3] != null) {
				// The bare request is only the type, because rest puts it into an empty object.
				String bare = rest(admin, t[0], "{}");
				// Every string contains "", so for an empty fourth entry only the second clause
				// can fail and the bare reply must itself be empty; Table without reportName must
				// answer nothing, while dns without ip only has to contain "Not supported yet".
				if (!bare.contains(t[3]) || (t[3].isEmpty() && !bare.isEmpty())) {
					wrong.append(t[0]).append(" without values => ").append(bare).append('\n');
				}
			}
		}
		// Comparing with "" makes a failure print the whole list of bad types and their replies.
		assertEquals("", wrong.toString());
	}

	/** Sign-in over REST: name and password on the request, a wrong password, and no request at all. */
	@Test
	public void signInOverRest() throws Exception {
		CTestServer fresh = new CTestServer();
		// Sign-in here rests only on userName and userPass sent with the request itself, together
		// with the jsonRequest they authorise.
		String r = fresh.web("/rest/", "userName", CTestServer.ADMIN, "userPass", CTestServer.PASSWORD, "jsonRequest", "{\"type\":\"usersettings\"}");
		assertEquals(CTestServer.ADMIN, new JSONObject(r).getString("email"));
		r = new CTestServer().web("/rest/", "userName", CTestServer.ADMIN, "userPass", "wrong", "jsonRequest", "{\"type\":\"usersettings\"}");
		// A wrong password still gets a JSON reply, with errors set to notLoggedIn.
		assertEquals("notLoggedIn", new JSONObject(r).getString("errors"));
		// An empty body with no jsonRequest parameter answers returnCode "No Request".
		assertEquals("No Request", new JSONObject(post(admin, "/rest/", "")).getString("returnCode"));
		// the raw body is the request when no jsonRequest is given
		assertTrue(post(admin, "/rest/", "{\"type\":\"timezone\"}").contains("\"serverId\""));
	}

	/** Each type answers only for the role it checks: a Forensics user runs reports, the rest fall through to the error reply. */
	@Test
	public void rolesAreChecked() throws Exception {
		// The new user gets only the Forensics permission, which the assertions below depend on.
		admin.web("/users/", "action", "Add User", "email", "analyst@localhost", "display", "Analyst", "password", "An4lyst-pass!", "permissions", "Forensics");
		CTestServer analyst = new CTestServer();
		assertTrue(asAnalyst(analyst, "{\"type\":\"Table\",\"reportName\":\"ASs By Dest\"}").contains("\"raw\":\"dstas\""));
		for (String type : new String[]{"exportsettings", "configurationout", "eventlist", "listarchives"}) {
			// filename is sent with every type so that exportsettings is not refused for a missing
			// file name; for this role all four answer the same error as an unknown type.
			assertTrue(type, asAnalyst(analyst, "{\"type\":\"" + type + "\",\"filename\":\"x.json\"}").contains("Not supported yet. _727"));
		}
		// sqlquery gives this role an empty reply rather than the error text.
		assertEquals("", asAnalyst(analyst, "{\"type\":\"sqlquery\",\"query\":\"select 1\"}"));
		assertTrue(analyst.web("/rest/featureflags", "userName", "analyst@localhost", "userPass", "An4lyst-pass!").contains("No permissions"));
	}

	/** An async report answers its id at once; queriescomplete then gives its saved result. configurationout feeds configurationin. */
	@Test
	public void asyncReportAndConfiguration() throws Exception {
		// With async and myid, the reply carries the same myid at once, before the report has run.
		JSONObject r = admin.rest(new JSONObject().put("type", "Table").put("reportName", "ASs By Dest").put("async", true).put("myid", "report_jc_1"));
		assertEquals("report_jc_1", r.getString("myid"));
		String done = "";
		// Polls up to 50 times at 200 ms, about ten seconds, stopping as soon as a reply contains
		// "returned".
		for (int i = 0; i < 50 && !done.contains("\"returned\""); i++) {
			Thread.sleep(200);
			done = rest(admin, "queriescomplete", "{\"myid\":\"report_jc_1\"}");
		}
		// Passing done as the message shows the last reply if the saved result has no headings.
		assertTrue(done, new JSONObject(done).getJSONArray("results").getJSONObject(0).getJSONObject("returned").has("headings"));
		JSONObject config = admin.rest(new JSONObject().put("type", "configurationout"));
		// The configurationout answer is reused whole: put replaces only its type, so every
		// section it exported is sent back to configurationin.
		assertTrue(admin.rest(config.put("type", "configurationin")).getBoolean("sucess"));
	}

	/** type=v2 goes to CRestAPIV2: a request type with no service gets its 400 reply. */
	@Test
	public void v2() throws Exception {
		JSONObject r = admin.rest(new JSONObject().put("type", "v2").put("requestType", "nothing"));
		// An unknown requestType gives responseCode "400" as a string, and its message names the
		// type in square brackets.
		assertEquals("400", r.getString("responseCode"));
		assertTrue(r.getString("responseMessage").contains("[nothing]"));
		// A known requestType is answered with the same requestType.
		assertEquals("REQ1", admin.rest(new JSONObject().put("type", "v2").put("requestType", "REQ1")).getString("requestType"));
	}

	/** /rest/featureflags reads the flags, a POST changes a known setting and keeps it in serverparams, unknown keys change nothing. */
	@Test
	public void featureFlags() throws Exception {
		String key = "valletia.licensing.maintenance.modal";
		JSONObject flags = new JSONObject(admin.web("/rest/featureflags"));
		// Before any POST the flag's enabled setting reads "Default".
		assertEquals("Default", flags.getJSONObject(key).getJSONObject("settings").getJSONObject("enabled").getString("value"));
		// The body changes enabled, adds a setting the flag lacks, and adds a flag the server does
		// not know.
		String body = new JSONObject().put(key, new JSONObject().put("settings", new JSONObject().put("enabled", "Enabled").put("nosuch", 1)))
				.put("no.such.flag", new JSONObject().put("settings", new JSONObject().put("enabled", "x"))).toString();
		// post sends the body raw, as the featureflags POST expects, and the answer is the flags
		// after the change.
		flags = new JSONObject(post(admin, "/rest/featureflags", body));
		assertEquals("Enabled", flags.getJSONObject(key).getJSONObject("settings").getJSONObject("enabled").getString("value"));
		// Both the unknown flag and the unknown setting are absent from the answer, so neither was
		// stored.
		assertTrue(!flags.has("no.such.flag") && !flags.getJSONObject(key).getJSONObject("settings").has("nosuch"));
		// The flag is stored under its key prefixed with ff_; the "" default for a missing row
		// would make the JSON parse below fail.
		String saved = ros.databaseManager.getStringFromDB("select value from serverparams where key=?", new Object[]{"ff_" + key}, "");
		assertEquals("Enabled", new JSONObject(saved).getJSONObject("settings").getJSONObject("enabled").getString("value"));
	}

	static String asAnalyst(CTestServer s, String json) throws Exception {
		// The analyst signs in again with parameters on every call instead of relying on a
		// session.
		return s.web("/rest/", "userName", "analyst@localhost", "userPass", "An4lyst-pass!", "jsonRequest", json).trim();
	}

	/** A POST with a raw body in the session. */
	static String post(CTestServer s, String path, String body) throws Exception {
		// Uses the session's own port on the loopback address.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + s.port + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// The cookie keeps the request in the admin session, so no sign-in parameters are needed.
		c.setRequestProperty("Cookie", s.cookie);
		c.setRequestProperty("Content-Type", "application/json");
		// The stream must be closed to finish the body before the reply is read.
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// For an error status getInputStream throws, so such a reply fails the test with an
		// exception instead of returning text.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
