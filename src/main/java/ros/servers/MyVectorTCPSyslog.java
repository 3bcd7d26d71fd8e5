/*
 * Bounded double buffer in which addLimited and toggle synchronize on this object, so an add never
 * lands in a list mid-swap.
 */
package ros.servers;

import java.util.Vector;

/**
 * Double buffer between the TCP syslog readers and one parser thread: readers fill current,
 * toggle() hands it over as processing, which the parser empties before the next toggle.
 */
public class MyVectorTCPSyslog {

	final int maxSize;
	public long dropped = 0;
	public Vector<CTCPSyslogMessage> current = new Vector<>();
	public Vector<CTCPSyslogMessage> processing = new Vector<>();

	public MyVectorTCPSyslog(int maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * Returns false and counts a drop when current already holds maxSize messages.
	 */
	public synchronized boolean addLimited(CTCPSyslogMessage msg) {
		if (current.size() >= maxSize) {
			dropped++;
			return false;
		}
		current.add(msg);
		return true;
	}

	/**
	 * Swapping assumes the parser has emptied processing; anything left there would become current
	 * and count against maxSize.
	 */
	public synchronized void toggle() {
		Vector<CTCPSyslogMessage> t = processing;
		processing = current;
		current = t;
	}
}
