/*
 * Each method takes the lock on its own, so a reader's get and its later removeRange are separate
 * steps.
 */
package ros;

import java.util.ArrayList;

/**
 * Thread-safe list between a receiver, which appends, and its processor thread, which reads the
 * first entries and then removes them as one range.
 */
public class MyPacketBuffer<T> {

	private final ArrayList<T> list = new ArrayList<>();

	public synchronized void add(T t) {
		list.add(t);
	}

	public synchronized T get(int i) {
		return list.get(i);
	}

	public synchronized int size() {
		return list.size();
	}

	public synchronized void removeRange(int from, int to) {
		// from is inclusive and to exclusive; removeRange(0, 50) drops the first 50 entries, while
		// entries appended meanwhile stay.
		list.subList(from, to).clear();
	}

	public synchronized void clear() {
		list.clear();
	}
}
