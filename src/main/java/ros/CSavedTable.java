/*
 * Holds the write queue of one table together with the timing rules that decide when a writer
 * should flush it and when the idle table may be dropped.
 */
package ros;

// One bulk-written table: rows queue in myvector and a CSaveNamedTablesThread copies them in.
public class CSavedTable {
	static final long saveInterval = 1000;
	static final int saveBatch = 10000;
	public String tablename;
	public MyVector myvector;
	public long lastUsed;
	long maxAge;

	CSavedTable(String tablename, boolean unlimited, long maxAge) {
		this.tablename = tablename;
		this.maxAge = maxAge;
		myvector = new MyVector(unlimited);
		lastUsed = System.currentTimeMillis();
	}

	/**
	 * Due when rows are queued and either a second has passed since the last write or a full batch waits.
	 */
	public boolean toSave(long now) {
		int size = myvector.size();
		// With 3 rows queued and lastSaved 999 ms before now nothing is due; at 1000 ms it is, and
		// 10000 queued rows are due at once whatever the time.
		return size > 0 && (size >= saveBatch || now - myvector.lastSaved >= saveInterval);
	}

	/**
	 * An idle table (nothing queued) whose age limit has run out since its last write.
	 */
	boolean expired(long now) {
		// A maxAge of 0 or below means the table never expires.
		return maxAge > 0 && myvector.size() == 0 && myvector.processing.isEmpty() && now - lastUsed > maxAge;
	}
}
