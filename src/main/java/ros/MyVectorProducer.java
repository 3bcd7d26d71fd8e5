/*
 * Lets many producers fill one list while a single consumer drains the other without holding the
 * lock. Producers call addLimited under the monitor, the consumer calls toggle and then reads
 * processing, and dropped and largest report the overflow and the peak queue length.
 */
package ros;

import java.util.ArrayList;

import org.apache.kafka.clients.producer.ProducerRecord;

//Double-buffered threadsafe queue of Kafka records: devices add to current, the CKafkaTarget thread toggles and sends processing

public class MyVectorProducer {
	static final int maxSize = 2000000;
	public long dropped = 0;
	int largest = 0;

	ArrayList<ProducerRecord<String, byte[]>> low = new ArrayList<ProducerRecord<String, byte[]>>();
	ArrayList<ProducerRecord<String, byte[]>> high = new ArrayList<ProducerRecord<String, byte[]>>();

	public ArrayList<ProducerRecord<String, byte[]>> current = low;
	public ArrayList<ProducerRecord<String, byte[]>> processing = high;

	boolean unlimited = false;

	public MyVectorProducer(boolean unlimited) {
		this.unlimited = unlimited;
	}

	/**
	 * Unlimited queues cap at 2,000,000 records; the others use the database's allowed table size.
	 */
	public int getMaxSize() {
		return unlimited ? maxSize : CDatabaseManager.allowedSavedTableSize;
	}

	public int getLargest() {
		return largest;
	}

	public synchronized int size() {
		return current.size();
	}

	boolean islow = true;

	/**
	 * The consumer must have emptied processing before it swaps again.
	 */
	public synchronized void toggle() {
		if (islow) {
			current = high;
			processing = low;
		} else {
			current = low;
			processing = high;
		}
		// islow records which list is current, so successive toggles alternate between low and
		// high.
		islow = !islow;
	}

	public synchronized boolean addLimited(ProducerRecord<String, byte[]> data) {
		if (data == null)
			return false;
		// largest is measured before the add, so the reported peak lags by one record.
		if (current.size() > largest)
			largest = current.size();
		if (current.size() < getMaxSize()) {
			current.add(data);
			return true;
		}
		// A full queue refuses the record and counts it; e.g. with the 2,000,000 cap, the
		// 2,000,001st add before a toggle is dropped.
		dropped++;
		return false;
	}
}
