/*
 * Builds a fixed set of NetFlow v9 packets once at class load, then manages a single run. start or
 * startFromJSON create a runner and launch it on its own thread, and stop asks it to end through
 * keepRunning. The runner shares keepRunning, results and jsonrunnererror with this class and
 * clears runner when it finishes, so a non-null runner marks a run as active.
 */
package ros;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Vector;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts, stops and reports the stress test: a CStressTestRunner thread feeding generated NetFlow
 * v9 (one template packet and ten data packets of 32 records of 44 bytes) to a CServiceNetflow.
 */
public class CStressTester {

	private static final Logger log = Logger.getLogger("CStressTester");

	/**
	 * Template 256: the fields in the order CStressTestRunner rewrites them (record offsets 8 tcp
	 * flags, 16/18 interfaces, 20/24 addresses, 28 protocol, 29 tos, 30/32 ports).
	 */
	static final int[][] FIELDS = { { 1, 4 }, { 2, 4 }, { 6, 1 }, { 61, 1 }, { 16, 2 }, { 17, 2 }, { 9, 1 }, { 13, 1 }, { 10, 2 }, { 14, 2 },
			{ 8, 4 }, { 12, 4 }, { 4, 1 }, { 5, 1 }, { 7, 2 }, { 11, 2 }, { 15, 4 }, { 18, 4 }, { 32, 2 } };
	static final int RECORDS = 32;
	/**
	 * Must equal both the sum of the FIELDS lengths (4+4+1+1+2+2+1+1+2+2+4+4+1+1+2+2+4+4+2 = 44)
	 * and the bytes written per record below, or the data sets no longer match template 256.
	 */
	static final int RECORD_LENGTH = 44;
	public static final byte[] templateV9_1B;
	public static final String[] V9_1S = new String[10];

	static {
		// Taken once, so the template and all ten data packets carry the same export time.
		long secs = System.currentTimeMillis() / 1000;
		// The set holds a 4-byte set header, a 4-byte template header and 4 bytes per field: 84
		// bytes for 19 fields, so the packet is 104 bytes with the 20-byte header.
		ByteBuffer t = header(4 + 4 + 4 * FIELDS.length, 1, secs, 0);
		t.putShort((short) 0).putShort((short) (8 + 4 * FIELDS.length)).putShort((short) 256).putShort((short) FIELDS.length);
		for (int[] f : FIELDS) {
			t.putShort((short) f[0]).putShort((short) f[1]);
		}
		templateV9_1B = t.array();
		for (int i = 0; i < V9_1S.length; i++) {
			// Sequence numbers 1 to 10 follow the template's 0, and each data packet is 20 + 4 +
			// 32 * 44 = 1432 bytes.
			ByteBuffer d = header(4 + RECORDS * RECORD_LENGTH, RECORDS, secs, i + 1);
			d.putShort((short) 256).putShort((short) (4 + RECORDS * RECORD_LENGTH));
			for (int r = 0; r < RECORDS; r++) {
				// n numbers the records across all packets from 0 to 319. For i 1 and r 3, n is
				// 35, the first field is 64 + 3395 % 1400 = 659 and the source port is 1059.
				int n = i * RECORDS + r;
				// Even records are TCP (protocol 6) with the flags byte set, and odd records are
				// UDP (17).
				boolean tcp = r % 2 == 0;
				d.putInt(64 + (n * 97) % 1400).putInt(1 + r % 10).put((byte) (tcp ? 0x18 : 0)).put((byte) 0);
				d.putShort((short) 0).putShort((short) 0).put((byte) 24).put((byte) 24);
				d.putShort((short) (1 + r % 4)).putShort((short) (1 + (r + 1) % 4));
				d.put(new byte[] { 10, (byte) i, (byte) (r / 8), (byte) (1 + r) }).put(new byte[] { 10, 16, (byte) i, (byte) (1 + r) });
				d.put((byte) (tcp ? 6 : 17)).put((byte) 0).putShort((short) (1024 + n)).putShort((short) (1025 + r % 100));
				d.put(new byte[] { 10, 0, 0, (byte) 254 }).putInt(0).putShort((short) 0);
			}
			// Kept as uppercase hex, two characters per byte, so each string is 2864 characters
			// long.
			V9_1S[i] = DatatypeConverter.printHexBinary(d.array());
		}
	}

	/**
	 * v9 header: version, count, uptime, unix seconds, sequence, source id 0.
	 */
	private static ByteBuffer header(int setLength, int count, long secs, int sequence) {
		return ByteBuffer.allocate(20 + setLength).putShort((short) 9).putShort((short) count).putInt(0).putInt((int) secs).putInt(sequence).putInt(0);
	}

	ROS ros;
	public boolean keepRunning = true;
	public CStressTestRunner runner;
	public JSONArray results = new JSONArray();
	public String jsonrunnererror = "";

	public CStressTester(ROS ros) {
		this.ros = ros;
		if (ROS.testRunTest) {
			// testmode=ipStart|ipEnd|ipSteps|flowsStart|flowsEnd|flowsSteps|eachDurationMs
			start(ROS.testIPEnd, ROS.testIPSteps, ROS.testFlowsEnd, ROS.testFlowsSteps, ROS.testEachDuration, "1.0.0.1", "testmode", 1, false);
		}
	}

	public synchronized void start(int devices, int devicesteps, int flows, int flowsteps, long duration, String startingIP, String description, int iterations, boolean randomize) {
		// A second start while runner is set is logged and ignored; synchronized makes the check
		// and the launch a single step.
		if (runner != null) {
			log.warn("Stress test already running");
			return;
		}
		launch(new CStressTestRunner(ros, this, devices, devicesteps, flows, flowsteps, duration, startingIP, description, iterations, randomize));
	}

	public synchronized void startFromJSON(String json) {
		if (runner != null) {
			log.warn("Stress test already running");
			return;
		}
		launch(new CStressTestRunner(ros, this, new JSONArray(json)));
	}

	private void launch(CStressTestRunner r) {
		keepRunning = true;
		jsonrunnererror = "";
		// Reset before the thread starts, so process does not report the previous run's results or
		// error.
		results = new JSONArray();
		runner = r;
		Thread t = new Thread(r);
		t.setName("stressTestRunner");
		t.start();
	}

	/**
	 * The runner ends its current step (results are still stored) and clears runner itself.
	 */
	public void stop() {
		keepRunning = false;
	}

	/**
	 * REST "stresstest": the running sweep, the results of this run and the stored history.
	 */
	public void process(PrintWriter p, JSONObject request, CUser user) {
		JSONObject ret = new JSONObject();
		// Read once into r because the runner thread may set runner to null while this response is
		// being built.
		CStressTestRunner r = runner;
		ret.put("running", r != null);
		ret.put("error", jsonrunnererror);
		ret.put("results", results);
		if (r != null) {
			ret.put("runner", new JSONObject().put("description", r.getDescription()).put("devices", r.getDevices()).put("devicesteps", r.getDevicesteps())
					.put("flows", r.getFlows()).put("flowsteps", r.getFlowsteps()).put("durationpertest", r.getDurationpertest()).put("iterations", r.getIterations())
					.put("randomize", r.getRandomize()).put("currentIteration", r.getCurrentIteration()).put("currentDeviceRun", r.getCurrentDeviceRun())
					.put("currentFlowRun", r.getCurrentFlowRun()).put("teststotal", r.getTeststotal()).put("totalduration", r.getTotalduration())
					.put("starttime", r.getStartTime()).put("endtime", r.getEndTime()));
		}
		JSONArray history = new JSONArray();
		// The history comes from stresstestresults, newest first, as one JSON object per row with
		// keys in column order.
		Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select description,firstseen,duration,devices,flows,iterations,runperiod,dbdrops,receiverdrops,results,details from stresstestresults order by firstseen desc");
		for (Object[] o : v) {
			history.put(new JSONObject().put("description", o[0]).put("firstseen", o[1]).put("duration", o[2]).put("devices", o[3]).put("flows", o[4])
					.put("iterations", o[5]).put("runperiod", o[6]).put("dbdrops", o[7]).put("receiverdrops", o[8]).put("results", o[9]).put("details", o[10]));
		}
		ret.put("history", history);
		p.print(ret.toString());
	}
}
