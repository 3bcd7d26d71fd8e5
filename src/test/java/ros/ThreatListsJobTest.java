/*
 * Runs the program in a test server and serves a three-address feed from a local HTTP server on a
 * free port. Form actions on the threat lists page subscribe to that feed, fill a local list and
 * edit the whitelist. The page is then compared with what a restarted server shows, with changing
 * counters stripped. NetFlow v5 records sent through the helper in TrafficGroupsProfilersJobTest
 * must then yield blacklist events. The static servers are shared, start must run before the test,
 * and stop closes only the feed server.
 */
package ros;

// Threat lists set up on the threat lists page (a subscription to a list served by the test on 127.0.0.1, a
// local list, the whitelist), then the program started again on the same database (a second JVM), where the
// lists are loaded and flows from listed addresses raise blacklist events.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ThreatListsJobTest {
	static CTestServer web;
	static HttpServer lists;

	@BeforeClass
	public static void start() throws Exception {
		CTestServer.start("threatlists");
		web = CTestServer.admin();
		// Port 0 lets the system choose a free port; the test reads it back through getAddress to
		// build the feed URL.
		lists = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		lists.createContext("/feed.txt", ex -> {
			// The body holds a comment line, two bare addresses and one address followed by extra
			// text on the same line.
			byte[] b = "# test feed\n10.7.0.1\n10.7.0.2 scanner\n10.7.0.3\n".getBytes(StandardCharsets.UTF_8);
			// The declared length equals the byte count, so the client reads the whole body before
			// the exchange is closed.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		lists.start();
	}

	@AfterClass
	public static void stop() {
		if (lists != null) {
			lists.stop(0);
		}
	}

	static String events(CTestServer s) throws Exception {
		// Asks the REST endpoint for the event list as a table and returns the first result's
		// dataArray as JSON text, so the checks below are plain substring tests.
		return new JSONArray(s.web("/rest/", "jsonRequest", new JSONObject().put("type", "eventlist").put("resultType", "table").toString()).trim())
				.getJSONObject(0).getJSONObject("dbresults").getJSONArray("dataArray").toString();
	}

	@Test
	public void listsAreKeptAndListedAddressesRaiseEvents() throws Exception {
		String feed = "http://127.0.0.1:" + lists.getAddress().getPort() + "/feed.txt";
		web.web("/threatlists/", "action", "Subscribe Blacklist", "customerprovided", "1", "listurl", feed, "display", "feed", "updateperiod",
				"60000", "severity", "7", "confidence", "6");
		web.web("/threatlists/", "action", "Subscribe Blacklist", "savelocallist", "1", "display", "ours", "severity", "9", "confidence", "8");
		String page = web.web("/threatlists/");
		// Takes the local list's id from its table cell on the page; the pattern allows a minus
		// sign, so a negative id is read too.
		String listid = page.replaceAll("(?s).*<td>Local List (-?\\d+)</td>.*", "$1");
		// three addresses, one given twice, and text that is no address
		web.web("/threatlists/", "action", "Save Local Blacklist", "listid", listid, "listentries", "10.8.0.1, 10.8.0.2\r\nnot-an-ip\r\n10.8.0.3,10.8.0.1");
		web.web("/threatlists/", "action", "Add Whitelist", "address", "10.9.0.7", "mask", "255.255.255.0", "reason", "lab");
		web.web("/threatlists/", "action", "Add Whitelist", "address", "10.9.1.1", "mask", "255.255.255.255", "reason", "gone soon");
		web.web("/threatlists/", "action", "Remove Whitelist", "address", "10.9.1.1");
		page = web.web("/threatlists/");
		assertTrue(page, page.contains("\"url\":\"" + feed + "\""));
		assertTrue(page.matches("(?s).*<td>Local List " + listid + "</td><td>\\{[^}]*\"entries\":3.*"));
		assertTrue(page.contains("<td>10.9.0.0</td>"));
		assertFalse(page.contains("10.9.1.1"));

		// started again, the program has the same lists, and flows from and to listed addresses raise events
		CTestServer again = CTestServer.restarted();
		// Both pages are cut to the part from the Subscriptions heading and stripped of hits,
		// lastseen and lastupdate values, which may differ after the restart.
		assertEquals(page.replaceAll("(?s).*(<h3>Subscriptions.*)</div>.*", "$1").replaceAll("\"(hits|lastseen|lastupdate)\":\\d+", ""),
				again.web("/threatlists/").replaceAll("(?s).*(<h3>Subscriptions.*)</div>.*", "$1").replaceAll("\"(hits|lastseen|lastupdate)\":\\d+", ""));
		int nf = again.netflowReceiver();
		TrafficGroupsProfilersJobTest.netflow5(nf, new Object[] { "10.20.0.1", "10.8.0.2", 40000, 443, 6, 0x1b },
				new Object[] { "10.8.0.3", "10.20.0.2", 53, 40001, 17, 0 }, new Object[] { "10.8.0.1", "10.9.0.5", 40002, 22, 6, 0x1b },
				new Object[] { "10.20.0.3", "10.20.0.4", 40003, 80, 6, 0x1b });
		String rows = "";
		for (long until = System.currentTimeMillis() + 30000; !rows.contains("10.8.0.3") && System.currentTimeMillis() < until; Thread.sleep(1000)) {
			rows = events(again);
		}
		assertTrue(rows, rows.contains("Black List Dst Hit(ours) 10.20.0.1->10.8.0.2"));
		assertTrue(rows.contains("Black List Src Hit(ours) 10.8.0.3->10.20.0.2"));
		assertFalse(rows.contains("10.9.0.5")); // its peer is whitelisted
		// The fourth flow touches no listed address and must raise nothing.
		assertFalse(rows.contains("10.20.0.3"));

		// flushing an address clears today's events about it
		again.web("/threatlists/", "action", "Flush Whitelist", "address", "10.8.0.2");
		// Read once with no polling, so the flush is expected to have taken effect by the time its
		// request returns.
		rows = events(again);
		assertFalse(rows.contains("10.8.0.2"));
		assertTrue(rows.contains("10.8.0.3"));
	}
}
