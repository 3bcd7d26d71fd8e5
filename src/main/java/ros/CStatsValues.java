/*
 * Turns successive raw counter samples into either the sample itself or its rate of growth,
 * keeping the previous sample and its time as the base for the next difference.
 */
package ros;

// One SNMP counter set of an interface (for example in/out octets): the last raw sample and the value derived from it.
public class CStatsValues {
	static final long WRAP32 = 1L << 32;

	public long[] current;
	public long[] last;
	public long lastUpdated;

	/**
	 * Takes a new raw sample. Without dodiff the sample is the value. With dodiff the value is the
	 * growth since the previous sample, per second when dopersecond. With onlygreater a counter that
	 * went down is taken as a 32-bit wrap when the previous value fitted in 32 bits, and as a reset
	 * otherwise: a reset gives no value and current keeps the previous one. The first sample of a
	 * diffed counter only sets the base. Returns true when current was set.
	 */
	public boolean update(boolean dodiff, boolean dopersecond, boolean onlygreater, long time, long[] data) {
		if (!dodiff) {
			current = data.clone();
			last = data.clone();
			lastUpdated = time;
			return true;
		}
		// A sample that is not newer than the base only moves the base; current is filled with
		// zeros when still empty, so it is non-null after the first call.
		if (last == null || time <= lastUpdated) {
			if (current == null) current = new long[data.length];
			last = data.clone();
			lastUpdated = time;
			return false;
		}
		long[] next = new long[data.length];
		for (int i = 0; i < data.length; i++) {
			long d = data[i] - last[i];
			if (d < 0 && onlygreater) {
				if (last[i] >= WRAP32 || data[i] >= WRAP32) {
					last = data.clone();
					lastUpdated = time;
					return false;
				}
				// Example: last 4294967290 and data 10 give d = -4294967280, and adding 2^32
				// yields 16.
				d += WRAP32;
			}
			// Integer division truncates: a growth of 16 over 2000 ms gives 8 per second, and 3
			// over 2000 ms gives 1.
			next[i] = dopersecond ? (d * 1000) / (time - lastUpdated) : d;
		}
		current = next;
		last = data.clone();
		lastUpdated = time;
		return true;
	}
}
