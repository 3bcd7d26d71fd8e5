package ros.gigacontext;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import ros.servers.CFlowRecord;

/**
 * Non-blocking buffer between flow record producers and the persistence thread.
 * Uses ArrayBlockingQueue for thread-safe offer/drain with bounded capacity.
 * If the queue is full, records are dropped and counted in the metrics.
 */
public class CGigaContextBuffer {

   private final ArrayBlockingQueue<CFlowRecord> queue;
   private final CGigaContextMetrics metrics;

   /**
    * The capacity must be at least 1, or ArrayBlockingQueue rejects it.
    */
   public CGigaContextBuffer(int capacity, CGigaContextMetrics metrics) {
      this.queue = new ArrayBlockingQueue<>(capacity);
      this.metrics = metrics;
   }

   /**
    * Non-blocking offer of a record. If the queue is full, the record is
    * dropped and metrics are incremented.
    */
   public boolean offer(CFlowRecord record) {
      this.metrics.incrementOfferedRaw();
      this.metrics.incrementOffered();
      // Never blocks: a full queue makes this return false at once.
      if(this.queue.offer(record)) {
         return true;
      }
      this.metrics.incrementDropped();
      return false;
   }

   /**
    * Drain up to maxElements from the queue into the target list.
    */
   public int drainTo(List<CFlowRecord> batch, int maxElements) {
      // Does not wait. Returns how many records were moved, which is 0 when the queue is empty.
      return this.queue.drainTo(batch, maxElements);
   }

   /**
    * Poll a single record with timeout.
    *
    * @param timeoutMs timeout in milliseconds
    * @return the record, or null if timeout expires
    */
   public CFlowRecord poll(long timeoutMs) throws InterruptedException {
      // Blocks for up to timeoutMs. An interrupt ends the wait with InterruptedException.
      return this.queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
   }

   /**
    * Current queue size.
    */
   public int size() {
      // This is a momentary value that producers and consumers may change right after it is read.
      return this.queue.size();
   }
}
