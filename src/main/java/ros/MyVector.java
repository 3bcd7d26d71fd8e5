/*
 * Collects raw byte-array packets in two queues. Producers call addLimited on current, and toggle
 * swaps current with processing so a consumer can drain the filled queue while new data lands in
 * the other. Entries beyond the size limit are discarded and counted in dropped, alongside the
 * largest size seen and save-time statistics.
 */
package ros;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

//Double-buffered threadsafe queue of raw packet data

public class MyVector {
	/**
	 * Used as the cap only when the instance is unlimited; otherwise
	 * CDatabaseManager.allowedSavedTableSize applies.
	 */
	static final int maxSize = 2000000;
	public long dropped=0;
	int largest=0;
	long lastSaved=0;
	long saves=0;
	
	LinkedBlockingQueue<byte[]> low = new LinkedBlockingQueue<byte[]>();
	LinkedBlockingQueue<byte[]> high = new LinkedBlockingQueue<byte[]>();
	
	public LinkedBlockingQueue<byte[]> current = low;
	public LinkedBlockingQueue<byte[]> processing = high;
	
	 long totalsavetime;
	 long maxsavetime;
	 long maxattime;

	
	JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		
		ret.put("dropped", dropped);
		ret.put("largest", largest);
		ret.put("saves", saves);
		
		return ret;
	}
	

public long getAveragesavetime() {
	
	if (saves==0) {
		return 0;
	}else {
		// Integer division truncates, for example a total of 1000 over 3 saves gives 333.
		return totalsavetime/saves;
	}
}

public long getTotalsavetime() {
	return totalsavetime;
}

public long getMaxsavetime() {
	return maxsavetime;
}

public long getTotalsaves() {
	return saves;
}

public String getMaxAttime() {
	if (maxattime == 0) {
		return "Never";
	}
	return CROSUtils.getDateLong(maxattime);
}
boolean islow=true;
int toggles=0;
	/**
	 * The queue that becomes current is whatever was processing, so it should be drained before
	 * the next toggle or its leftovers stay among the new data.
	 */
	public void toggle() {
		if (islow) {
			current = high;
			processing = low;
		}else {
			current = low;
			processing = high;
		}
		islow=!islow;
		toggles++;
	}

boolean unlimited=false;
public MyVector(boolean unlimited) {
	this.unlimited=unlimited;
}
	public int getMaxSize() {
		if (unlimited) {
			return maxSize;
		}
		return CDatabaseManager.allowedSavedTableSize;
	}
	public long getDropped() {
		return dropped;
	}
	public int getLargest() {
		return largest;
	}
	public int size() {
		return current.size();
	}

	public String toString() {
		return "current:"+current.size() + "processing:"+ processing.size()+" dropped:" + dropped + " maxSize:" + getMaxSize() + " largest:" + largest;
	}

	public boolean addLimited(byte[] data) {
		boolean ret = false;

		if (data==null)return false;
		// Measured before the add, so largest trails the true peak by up to one entry.
		if (current.size() > largest) {
			largest=current.size();
		}
		

		if (current.size() < (unlimited?maxSize:CDatabaseManager.allowedSavedTableSize)) {
			current.add(data);
			ret = true;
		} else {
			dropped++;
			ret = false;
		}

		return ret;
	}

	public void drop() {
		dropped=dropped+current.size();
		current.clear();
	}

	void cleanStats() {
		dropped = 0;
		largest = 0;
	}
}
