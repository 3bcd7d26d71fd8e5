/*
 * Drives one server instance through its admin web requests to check events about exporting
 * devices and about SNMP-polled interfaces. flowFrom builds a single NetFlow v5 datagram, sends it
 * from a chosen loopback source address, and polls the device map until that device has counted
 * the flow. eventsWith polls the events listing, and told picks matching syslog lines. Neither
 * test waits out the real intervals. They move ROS.startTime, lastFlowMinute or lastHour
 * backwards, then call doStats or request a rescan so the server acts on the shifted time. The
 * static web and syslog fields are copied into EventsJobTest, whose helpers read its own statics.
 */
package ros;

// The device events: a new device (held back for the first ten minutes after the start, ROS.startTime), a device that
// stops and restarts sending flows (judged by the minute's ROS.doStats), each an events row and a syslog line to a UDP
// receiver of the test. NetFlow v5 comes from several loopback addresses, each one an exporting device. Then interface usage
// alarms and device state from SNMP polls of 127.0.0.1 (SnmpJobTest's snmp4j agent on 127.0.0.1:161; skipped where that
// port can't be had), and the hourly capacity statistics of those polls.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceEventsJobTest {
	static ROS ros;
	static CTestServer web;
	static DatagramSocket syslog;
	static int nfPort;

	@BeforeClass
	public static void start() throws Exception {
		ros = CTestServer.start("deviceevents");
		web = CTestServer.admin();
		// Port 0 takes any free port. The one-second timeout lets EventsJobTest.syslogWith recheck
		// its deadline between receives.
		syslog = new DatagramSocket(0);
		syslog.setSoTimeout(1000);
		nfPort = web.netflowReceiver();
		EventsJobTest.web = web; // its events() and syslogWith() read these
		EventsJobTest.syslog = syslog;
	}

	/** One NetFlow v5 record 10.7.0.1 -> 10.7.0.2 sent from the exporter address; gives the device once it counts the flow. */
	static CDevice flowFrom(String exporter) throws Exception {
		// 24 bytes of NetFlow v5 header plus one 48-byte flow record; the header's count field
		// says 1.
		ByteBuffer b = ByteBuffer.allocate(24 + 48);
		// Header: version 5, count 1, an uptime value, the export time in seconds from the current
		// clock, then zeros for the rest of the header.
		b.putShort((short) 5).putShort((short) 1).putInt(100000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0).putInt(0).putInt(0);
		b.put(new byte[] { 10, 7, 0, 1 }).put(new byte[] { 10, 7, 0, 2 }).putInt(0).putShort((short) 1).putShort((short) 2).putInt(1).putInt(100)
				.putInt(99000).putInt(99500).putShort((short) 40000).putShort((short) 80).put((byte) 0).put((byte) 0x18).put((byte) 6).put((byte) 0)
				.putInt(0).putInt(0);
		// Binding the sending socket to the exporter address makes that address the datagram's
		// source, so each 127.0.0.x counts as its own exporting device.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(exporter))) {
			// b.position() is 72 here, so exactly the written bytes go out.
			s.send(new DatagramPacket(b.array(), b.position(), InetAddress.getLoopbackAddress(), nfPort));
		}
		// Polls for up to 10 s, every 200 ms. A device entry alone is not enough, because
		// flowCount must be above zero before the device is returned.
		for (long until = System.currentTimeMillis() + 10000; System.currentTimeMillis() < until; Thread.sleep(200)) {
			// The device map is keyed by the binary address from CROSUtils.inet_atob, not by the
			// dotted string.
			CDevice d = ROS.customerData.devices.get(CROSUtils.inet_atob(exporter));
			if (d != null && d.flowCount > 0) {
				return d;
			}
		}
		throw new AssertionError("no flow counted from " + exporter);
	}

	static String eventsWith(String text) throws Exception {
		String rows = "";
		// Checks once a second for up to 30 s and stops as soon as text appears. If it never
		// appears, the last listing is still returned so a failing assertion can print it.
		for (long until = System.currentTimeMillis() + 30000; !rows.contains(text) && System.currentTimeMillis() < until; Thread.sleep(1000)) {
			rows = EventsJobTest.events().toString();
		}
		return rows;
	}

	/** Whether one received syslog line names both the event and the device. */
	static boolean told(String lines, String event, String device) {
		// The device must be the "Eventer" field, so a line that names the device only somewhere
		// else does not count.
		return lines.lines().anyMatch(l -> l.contains(event) && l.contains("\"Eventer\":\"" + device + "\""));
	}

	@Test
	public void newDeviceAndFlowsStoppingAndRestarting() throws Exception {
		// Turns on syslog for both the stop and the restart events and points the syslog server at
		// the test's socket.
		web.web("/", "action", "Save Report Settings", "syslogServer", "127.0.0.1:" + syslog.getLocalPort(), "syslogEnabledDeviceStopsSendingFlows",
				"true", "syslogEnabledDeviceRestartsSendingFlows", "true");
		// within ten minutes of the start a new device raises nothing; after them it does
		CDevice early = flowFrom("127.0.0.3");
		ROS.startTime -= 601000L; // as if the program had run for ten minutes
		CDevice late = flowFrom("127.0.0.4");
		String rows = eventsWith("New Device 127.0.0.4");
		assertTrue(rows, rows.contains("New Device 127.0.0.4"));
		assertFalse(rows.contains("New Device 127.0.0.3"));
		// indexOf equals lastIndexOf only when the text occurs exactly once, since its presence
		// was already asserted.
		assertEquals("one event a device", rows.indexOf("New Device 127.0.0.4"), rows.lastIndexOf("New Device 127.0.0.4"));

		// the minute sees flows from both; then 127.0.0.4 has sent none for over five minutes, 127.0.0.3 only for a minute
		ros.doStats(System.currentTimeMillis());
		late.lastFlowMinute -= 6 * 60000L;
		ros.doStats(System.currentTimeMillis());
		String lines = EventsJobTest.syslogWith("Device Stops Sending Flows");
		assertTrue(lines, told(lines, "Device Stops Sending Flows", "127.0.0.4"));
		assertFalse(lines.contains("127.0.0.3"));
		ros.doStats(System.currentTimeMillis());
		assertFalse("the stop is told once", EventsJobTest.syslogWith("Device Stops Sending Flows").contains("127.0.0.4"));

		// flows come back from 127.0.0.4: the next minute tells the restart
		flowFrom("127.0.0.4");
		ros.doStats(System.currentTimeMillis());
		lines = EventsJobTest.syslogWith("Device Restarts Sending Flows");
		assertTrue(lines, told(lines, "Device Restarts Sending Flows", "127.0.0.4"));
		// The device that was only briefly quiet was never flagged as losing flows.
		assertFalse(early.flowloss);
		rows = eventsWith("Device Restarts Sending Flows 127.0.0.4");
		assertTrue(rows, rows.contains("Device Stops Sending Flows 127.0.0.4"));
		assertTrue(rows.contains("Device Restarts Sending Flows 127.0.0.4"));
	}

	@Test
	public void interfaceUsageAlarmAndDeviceStateFromSnmp() throws Exception {
		// Each agent gets a new temporary directory.
		SnmpJobTest.Agent agent = new SnmpJobTest.Agent(java.nio.file.Files.createTempDirectory("snmpagent").toFile());
		try {
			agent.start();
		} catch (java.net.BindException e) {
			// Assume turns a failed bind on port 161 into a skipped test instead of a failure.
			Assume.assumeNoException("127.0.0.1:161 is not free or not allowed", e);
		}
		CDevice d = flowFrom("127.0.0.1");
		web.web("/", "action", "savecustomersettings", "settingname", "snmpsettings", "setting", "public");
		web.web("/", "settingType", "device", "action", "Save Device Setting", "device", "127.0.0.1", "key", "collectionProfile", "value",
				"Default Infrastructure Device");
		// A rescan polls the agent at once; the agent serves three interfaces.
		web.web("/", "settingType", "device", "action", "Rescan Device", "device", "127.0.0.1");
		assertEquals(3, d.interfaces.size());

		// a profile that alarms on one sample over 80% and clears on one under 50%, on interface 2 (1 Gbit/s)
		web.web("/", "action", "Add Interface Alarm Profile", "name", "busy");
		// The add request does not hand back the profile id, so it is looked up by name.
		int id = ros.interfaceAlarmSettings.values().stream().filter(a -> a.name.equals("busy")).findFirst().get().id;
		web.web("/", "action", "Save Interface Alarm Profile Settings", "interfaceAlertSetting", "" + id, "latchAlarmThreshold", "1",
				"latchClearThreshold", "1", "recipient", "noc@localhost");
		// The dif value is device address and ifindex joined by an underscore, here interface 2 of
		// 127.0.0.1.
		web.web("/", "action", "Update Interface Alarm Profile Settings", "interfaceAlertSetting", "" + id, "dif", "127.0.0.1_2");
		assertEquals("busy", d.interfaces.get(2).interfaceAlarmSetting.name);
		// Four polls, each more than a second after the last. The counter jump before poll 2 makes
		// the interval between polls 1 and 2 a single busy sample, which triggers. Poll 3 sees an
		// ordinary interval and clears.
		for (int poll = 0; poll < 4; poll++) {
			if (poll == 2) {
				// 10^12 octets over about 1.1 s is thousands of times a 1 Gbit/s line rate.
				SnmpJobTest.in2.setValue(SnmpJobTest.in2.getValue() + 1000000000000L); // far over the line speed
			}
			Thread.sleep(1100);
			web.web("/", "settingType", "device", "action", "Rescan Device", "device", "127.0.0.1");
		}
		String rows = eventsWith("Interface Usage Alert Cleared By SNMP");
		assertTrue(rows, rows.contains("Interface Usage Alert Triggered By SNMP 127.0.0.1(2 "));
		assertTrue(rows.contains("Interface Usage Alert Cleared By SNMP 127.0.0.1(2 "));
		// Interface 1 has no profile, so it never alarms.
		assertFalse(rows.contains("127.0.0.1(1 "));

		// capacity: when the hour turns (moved back here) the next poll writes the hour's utilisation bands of
		// interface 2 to capacitystats: the one sample over 80% in the top in-band, all samples counted
		CInterface i2 = d.interfaces.get(2);
		// Moving lastHour back an hour makes the next poll see the hour turn; it writes the row
		// with firstseen equal to this value.
		long hour = i2.lastHour - 3600000;
		i2.lastHour = hour;
		Thread.sleep(1100);
		web.web("/", "settingType", "device", "action", "Rescan Device", "device", "127.0.0.1");
		// The assertions below need c8 to equal both the c0..c3 sum and the c4..c7 sum, and c3 to
		// hold the single busy sample.
		String sql = "select c0+c1+c2+c3, c3, c4+c5+c6+c7, c8 from capacitystats where ifindex=2 and firstseen=" + hour;
		Object[] row = null;
		// Polls the database every 200 ms for up to 10 s, because the row is written after the
		// rescan returns.
		for (long until = System.currentTimeMillis() + 10000; row == null && System.currentTimeMillis() < until; Thread.sleep(200)) {
			java.util.Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2(sql);
			row = v.isEmpty() ? null : v.get(0);
		}
		assertTrue(row != null && ((Number) row[3]).longValue() >= 2);
		assertEquals(1L, ((Number) row[1]).longValue());
		assertEquals(row[3], row[0]);
		assertEquals(row[3], row[2]);
		// The weekly table name uses the hour rounded down to a multiple of 604800000 ms. For
		// example, an hour of 608400000 gives the table capacitystats_604800000_604800000.
		assertEquals(1, ros.databaseManager.getLongFromDB("select count(*) from capacitystats_" + (hour - hour % 604800000L) + "_604800000", 0));

		// the agent stops: the device is down; back again, it is up (the rescans before changed nothing)
		agent.stop();
		web.web("/", "settingType", "device", "action", "Rescan Device", "device", "127.0.0.1");
		// With the agent stopped, the rescan gets no answer and the device state turns down.
		assertEquals("down", d.getSnmpStatus());
		agent = new SnmpJobTest.Agent(java.nio.file.Files.createTempDirectory("snmpagent").toFile());
		agent.start();
		web.web("/", "settingType", "device", "action", "Rescan Device", "device", "127.0.0.1");
		assertEquals("up", d.getSnmpStatus());
		agent.stop();
		rows = eventsWith("Device UP 127.0.0.1");
		// Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
		// the number of occurrences. Exactly one DOWN and one UP must appear despite all the
		// earlier rescans.
		assertEquals(rows, 1, rows.split("Device DOWN 127.0.0.1", -1).length - 1);
		assertEquals(1, rows.split("Device UP 127.0.0.1", -1).length - 1);
	}
}
