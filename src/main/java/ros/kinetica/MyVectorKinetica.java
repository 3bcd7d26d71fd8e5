/*
 * Buffers rows in two lists that trade roles: addLimited appends to current under the object's
 * lock, and toggle swaps which list is current and which is processing. A consumer can then work
 * through processing while new rows go to the other list.
 */
package ros.kinetica;

import java.util.ArrayList;

//Double-buffered threadsafe queue of flow rows for Kinetica: devices add to current, the saver toggles and inserts processing

public class MyVectorKinetica {
	static final int maxSize = 2000000;
	public long dropped = 0;
	long lastSaved = 0;
	long saves = 0;
	long totalsavetime;
	long maxsavetime;
	long maxattime;
	int toggles = 0;

	ArrayList<Object[]> low = new ArrayList<Object[]>();
	ArrayList<Object[]> high = new ArrayList<Object[]>();
	public ArrayList<Object[]> current = low;
	public ArrayList<Object[]> processing = high;

	boolean islow = true;

	public synchronized void toggle() {
		if (islow) {
			current = high;
			processing = low;
		} else {
			current = low;
			processing = high;
		}
		islow = !islow;
		toggles++;
	}

	/**
	 * Once current holds maxSize rows the row is refused, counted in dropped, and false is
	 * returned.
	 */
	public synchronized boolean addLimited(Object[] row) {
		if (current.size() < maxSize) {
			current.add(row);
			return true;
		}
		dropped++;
		return false;
	}

	public String toString() {
		return "current:" + current.size() + " processing:" + processing.size() + " dropped:" + dropped + " saves:" + saves;
	}
}
