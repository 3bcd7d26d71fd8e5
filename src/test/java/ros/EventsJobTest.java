/*
 * Checks that flow-driven events reach three outputs: syslog datagrams on a test UDP socket, mail
 * through an in-process GreenMail server, and the REST events listing and event graph. It also
 * checks that event scripts and integrations can be added and renamed from the scripts page, and
 * are run or refused over REST. setting stores a single customer setting. syslogWith gathers
 * datagrams until some text arrives. events reads the listing. DeviceEventsJobTest reuses
 * syslogWith and events after filling in web and syslog itself. A file script is written before
 * the server starts and deleted when the class ends.
 */
package ros;

// Events from flows (a SYN sweep, a profiler exception) sent on as syslog to a UDP receiver of the test and as
// mail through GreenMail, and listed by the events request. Event scripts added from the scripts page, from
// prepos/eventscripts and triggered over REST, behind the licence state as it is (no licence here).

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

public class EventsJobTest {
	static CTestServer web;
	static GreenMail smtp;
	static DatagramSocket syslog;
	static int nfPort;
	/**
	 * This path is resolved relative to the working directory, under the prepos eventscripts
	 * folder the server scans.
	 */
	static File scriptFile = new File("resources/prepos/eventscripts/jobtest_counter.js");

	@BeforeClass
	public static void start() throws Exception {
		scriptFile.getParentFile().mkdirs();
		// The commented JSON header carries runPeriod 1000 and paused false, which the test later
		// reads back as the file's settings. The body stores 1 under runs whenever it executes.
		Files.writeString(scriptFile.toPath(), "//{\"runPeriod\":1000,\n//\"paused\":false}\nscriptMemory.put('runs', 1);\n");
		CTestServer.start("events");
		web = CTestServer.admin();
		// The SMTP server listens on a free loopback port, which is then saved as the server's
		// mail port.
		smtp = new GreenMail(new ServerSetup(CTestServer.freePort(), "127.0.0.1", "smtp"));
		smtp.start();
		syslog = new DatagramSocket(0);
		syslog.setSoTimeout(1000);
		nfPort = web.netflowReceiver();
	}

	@AfterClass
	public static void stop() {
		// Deleting the script keeps later server starts in this working directory from finding it.
		scriptFile.delete();
		if (smtp != null) {
			smtp.stop();
		}
	}

	static void setting(String name, String value) throws Exception {
		web.web("/", "action", "savecustomersettings", "settingname", name, "setting", value);
	}

	/** The syslog lines received until one contains text (or a few seconds pass). */
	static String syslogWith(String text) throws Exception {
		StringBuilder all = new StringBuilder();
		// 65535 bytes holds any UDP payload. The buffer is reused, so only the received length of
		// each packet is decoded.
		byte[] buf = new byte[65535];
		// The deadline is 10 s. Each receive blocks for at most the socket's one-second timeout,
		// so both conditions are rechecked at least once a second. Everything received is
		// returned, including lines without the text.
		for (long until = System.currentTimeMillis() + 10000; System.currentTimeMillis() < until && !all.toString().contains(text);) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				syslog.receive(p);
				all.append(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)).append('\n');
			} catch (SocketTimeoutException e) {
				// keep waiting
			}
		}
		return all.toString();
	}

	static JSONArray events() throws Exception {
		// The REST request carries its JSON in jsonRequest. The reply is a JSON array whose first
		// object holds dbresults.dataArray; it is trimmed before parsing.
		JSONObject r = new JSONArray(web.web("/rest/", "jsonRequest", new JSONObject().put("type", "eventlist").put("resultType", "table").toString())
				.trim()).getJSONObject(0);
		return r.getJSONObject("dbresults").getJSONArray("dataArray");
	}

	@Test
	public void synSweepIsStoredSyslogedAndMailed() throws Exception {
		// Enables syslog and mail for the sweep event, disables syslog for SynSrcPort, and aims
		// syslog at the test socket.
		web.web("/", "action", "Save Report Settings", "syslogServer", "127.0.0.1:" + syslog.getLocalPort(), "syslogEnabledSynSrcNetworkSweep",
				"true", "mailEnabledSynSrcNetworkSweep", "true", "syslogEnabledSynSrcPort", "false");
		setting("mailServer", "127.0.0.1");
		setting("mailPort", "" + smtp.getSmtp().getPort());
		setting("mailFrom", "ros@localhost");
		setting("mailTo", "noc@localhost");
		setting("mailEnabled", "true");

		// 10.5.0.1 sends SYNs to 11 addresses (over the threshold of 10); 10.5.0.2 gets SYN-ACKs back from 11 (no sweep)
		Object[][] sweep = new Object[22][];
		for (int i = 0; i < 11; i++) {
			// Each entry is source, destination, source port, destination port 22, protocol 6
			// (TCP), and the TCP flags.
			sweep[i] = new Object[] { "10.5.0.1", "10.6.0." + (i + 1), 50000 + i, 22, 6, 0x02 };
			sweep[11 + i] = new Object[] { "10.5.0.2", "10.6.1." + (i + 1), 50000 + i, 22, 6, 0x12 };
		}
		TrafficGroupsProfilersJobTest.netflow5(nfPort, sweep);

		String lines = syslogWith("Syn Src Network Sweep");
		assertTrue(lines, lines.contains("\"Eventer\":\"10.5.0.1\""));
		assertFalse(lines.contains("10.5.0.2"));

		// Waits up to 20 s for at least one message.
		assertTrue(smtp.waitForIncomingEmail(20000, 1));
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals("Syn Src Network Sweep", m.getSubject());
		assertEquals("noc@localhost", m.getAllRecipients()[0].toString());
		assertTrue(((String) m.getContent()).contains("10.5.0.1"));

		// the events row, once the saved table is written
		String rows = "";
		for (long until = System.currentTimeMillis() + 30000; !rows.contains("10.5.0.1") && System.currentTimeMillis() < until; Thread.sleep(1000)) {
			rows = events().toString();
		}
		assertTrue(rows, rows.contains("Syn Src Network Sweep 10.5.0.1->"));
		assertFalse(rows.contains("10.5.0.2"));

		// the minute's event counts for the graph, once the minute is summarised
		JSONArray graph = new JSONArray();
		// Polls once a second for up to 75 s, because the graph stays empty until the minute has
		// been summarised.
		for (long until = System.currentTimeMillis() + 75000; graph.isEmpty() && System.currentTimeMillis() < until; Thread.sleep(1000)) {
			graph = new JSONArray(web.web("/rest/", "jsonRequest", new JSONObject().put("type", "eventgraph").put("resultType", "graph").toString())
					.trim()).getJSONObject(0).getJSONObject("dbresults").getJSONArray("dataArray");
		}
		assertEquals(-100, graph.getJSONArray(0).getJSONArray(0).getInt(1));
	}

	@Test
	public void scriptsCompileAndWaitForTheLicence() throws Exception {
		// The trigger is sent as the position of "New IP" in ROS.triggertypes, not as its name.
		int newIP = java.util.Arrays.asList(ROS.triggertypes).indexOf("New IP");
		web.web("/scripts/", "action", "addEventRunnerScript", "runnername", "countNewIPs", "runnerdescr", "counts new IPs", "runnertrigger",
				"" + newIP, "runnerscript", "scriptMemory.put('n', (scriptMemory.get('n') || 0) + 1); output.append('ip ' + data.get('ip'));");
		// "var x = ;" does not compile. The page lists it with false and the parser's message.
		web.web("/scripts/", "action", "addEventRunnerScript", "runnername", "broken", "runnertrigger", "0", "runnerscript", "var x = ;");
		String page = web.web("/scripts/");
		assertTrue(page, page.matches("(?s).*<td>countNewIPs</td><td>counts new IPs</td><td>true</td>.*"));
		assertTrue(page.matches("(?s).*<td>broken</td><td></td><td>false</td>.*Expected an operand.*"));

		// an integration that runs the script, renamed; a web page integration without its URL is refused
		String id = page.replaceAll("(?s).*<tr><td>(-?\\d+)</td><td>countNewIPs</td>.*", "$1");
		web.web("/scripts/", "action", "Add Integration", "integrationName", "lookup", "integrationType", "IP", "integrationAction", "Event Script",
				"scriptid", id, "integrationInputfields", "");
		// Empty input fields give this Web Page integration no URL, so it is refused and never
		// listed.
		web.web("/scripts/", "action", "Add Integration", "integrationName", "nourl", "integrationType", "IP", "integrationAction", "Web Page",
				"integrationInputfields", "{}");
		page = web.web("/scripts/");
		String integration = page.replaceAll("(?s).*<tr><td>(-?\\d+)</td><td>lookup .*", "$1");
		web.web("/scripts/", "action", "Update Integration", "integrationId", integration, "integrationName", "whois");
		page = web.web("/scripts/");
		// The listing shows the new name, then the type, the action and the script id.
		assertTrue(page, page.contains("<td>" + integration + "</td><td>whois (IP, Event Script: " + id + ") {}</td>"));
		assertFalse(page.contains("nourl"));

		// REST runs a script by name; an unknown id is refused
		assertTrue(web.web("/rest/", "jsonRequest", new JSONObject().put("type", "processscript").put("scriptname", "countNewIPs").toString())
				.contains("request submitted"));
		// The test expects no script to have id 1 here.
		assertTrue(web.web("/rest/", "jsonRequest", new JSONObject().put("type", "processscript").put("scriptid", 1).toString())
				.contains("NoSuchScriptID"));

		// the file script is picked up with its header; without the advanced entitlement nothing runs
		JSONArray files = new JSONArray();
		// Polls every 500 ms for up to 10 s until the file script is listed.
		for (long until = System.currentTimeMillis() + 10000; files.isEmpty() && System.currentTimeMillis() < until; Thread.sleep(500)) {
			files = new JSONArray(web.web("/rest/", "jsonRequest", new JSONObject().put("type", "eventrunnerfiles").toString()).trim());
		}
		JSONObject file = files.getJSONObject(0);
		assertEquals("jobtest_counter.js", file.getString("filename"));
		assertEquals(1000, file.getJSONObject("settings").getInt("runPeriod"));
		// 3000 ms is three of the script's 1000 ms run periods, so a script that could run would
		// have done so by now.
		Thread.sleep(3000);
		file = new JSONArray(web.web("/rest/", "jsonRequest", new JSONObject().put("type", "eventrunnerfiles").toString()).trim()).getJSONObject(0);
		assertEquals(0, file.getLong("runs"));
	}
}
