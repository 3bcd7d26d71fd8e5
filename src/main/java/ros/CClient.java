package ros;

import java.math.BigInteger;
import java.util.HashMap;

/**
 * One client of a monitored server port. flows holds, per client port, the start time of the half of a
 * conversation seen so far (request or response) until the other half arrives.
 */
public class CClient {

	static final int REQUEST = 1;
	static final int RESPONSE = 2;

	public long lastSeen;
	public HashMap<Integer, long[]> flows = new HashMap<>();

	CClient(BigInteger device, BigInteger server, BigInteger client, int serverPort, long firstSeen) {
		this.lastSeen = firstSeen;
	}

	/**
	 * A flow from the server to the client's port.
	 */
	synchronized int addDstFlow(long starttime, int clientPort) {
		return add(starttime, clientPort, RESPONSE);
	}

	/**
	 * A flow from the client's port to the server.
	 */
	synchronized int addSrcFlow(long starttime, int clientPort) {
		return add(starttime, clientPort, REQUEST);
	}

	/**
	 * When the other half of the conversation on this client port is waiting, it is taken and the response start
	 * minus the request start is returned; otherwise this half is kept (a repeat replaces it) and 0 is returned.
	 */
	private int add(long starttime, int clientPort, int side) {
		long[] waiting = flows.get(clientPort);
		if (waiting != null && waiting[1] != side) {
			flows.remove(clientPort);
			long response = side == RESPONSE ? starttime : waiting[0];
			long request = side == REQUEST ? starttime : waiting[0];
			return (int) Math.min(Integer.MAX_VALUE, response - request);
		}
		flows.put(clientPort, new long[] { starttime, side });
		return 0;
	}

	boolean tooOld(long before) {
		return lastSeen < before;
	}
}
