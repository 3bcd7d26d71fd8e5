/*
 * Holds multipart messages, each a byte[][], in three rotating queues. Producers add to current,
 * and a filled queue then sits in wait for one cycle before it becomes processing. The cap is the
 * fixed maxAllowed, and each rejected message increments both this queue's dropped and the shared
 * CZeromqEndpoint.drops counter.
 */
package ros;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

//Triple-buffered threadsafe queue of multipart message data



public class MyVectorZMQComposite {
	public long dropped=0;
	int largest=0;
	long lastSaved=0;
	long saves=0;
	int maxAllowed = 2000000;
	
	LinkedBlockingQueue<byte[][]> low = new LinkedBlockingQueue<byte[][]>();
	LinkedBlockingQueue<byte[][]> med = new LinkedBlockingQueue<byte[][]>();
	LinkedBlockingQueue<byte[][]> high = new LinkedBlockingQueue<byte[][]>();
	
	public LinkedBlockingQueue<byte[][]> current = low;
	public LinkedBlockingQueue<byte[][]> wait = med;
	public LinkedBlockingQueue<byte[][]> processing = high;
	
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
int thispos=0;
	public void toggle() {
		
		// Trace from the first call: thispos 1 makes med current, low wait and high processing.
		// Then 2 makes high current, med wait and low processing, and 0 makes low current, high
		// wait and med processing. Each queue thus moves from current to wait to processing in
		// turn.
		thispos = (thispos +1) % 3;

		switch (thispos) {
		case 0:
			current = low;
			wait = high;
			processing = med;
			break;
		case 1:
			current = med;
			wait = low;
			processing = high;			
			break;
		case 2:
		default:
			current = high;
			wait = med;
			processing = low;

			break;
		}

	}

boolean unlimited=false;
public MyVectorZMQComposite(boolean unlimited) {
	this.unlimited=unlimited;
}
	public int getMaxSize() {
		return maxAllowed;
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
		return "Current:"+current.size() + " Processing:"+ processing.size()+" Dropped:" + dropped + " Max Size:" + getMaxSize() + " Largest:" + largest;
	}

	public boolean addLimited(byte[][] data) {
		boolean ret = false;

		if (current.size() < maxAllowed) {
			current.add(data);
			// Updated after the add, so largest records the size including the new message.
			largest = Math.max(largest, current.size());
			ret = true;
		} else {
			CZeromqEndpoint.drops++;
			dropped++;
			ret = false;
			data = null;
		}

		return ret;
	}

	void cleanStats() {
		dropped = 0;
		largest = 0;
	}
}
