/*
 * Routes each record to an Avro file for the UTC minute given by its timestamp field, and opens
 * each file as .avro.tmp under a year/month/day/hour/minute directory. Up to five writers stay
 * open in an access-ordered map, and the least recently used one is closed when a new bucket needs
 * room. flush and close remove every writer from the map, close it and rename its tmp file to
 * .avro. shouldFlush turns true once any writer has been open over a minute, so the caller chooses
 * when files are finished.
 */
package ros.gigacontext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.apache.avro.Schema;
import org.apache.avro.file.CodecFactory;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Buffers GenericRecords and writes them to Avro files partitioned by
 * year/month/day/hour/minute. Maintains up to 5 concurrent open writers
 * keyed by epoch-minute timestamps.
 */
public class CGigaContextAvroWriter implements GigaContextWriter {

   private static final Logger log = LogManager.getLogger(CGigaContextAvroWriter.class);

   private static final int MAX_OPEN_WRITERS = 5;
   private static final long MINUTE_MILLIS = 60_000L;

   private final String dataPath;
   private final String nodeId;
   private final String streamName;
   private final Schema avroSchema;
   private final String avroCompression;
   private final String timestampField;
   private final CGigaContextMetrics metrics;

   /** LinkedHashMap with access-order for LRU eviction of oldest writer. */
   private final LinkedHashMap<Long, WriterState> writers = new LinkedHashMap<>(16, 0.75f, true);

   public CGigaContextAvroWriter(String dataPath, String nodeId, String streamName,
                                  Schema avroSchema, String avroCompression,
                                  String timestampField, CGigaContextMetrics metrics) {
      this.dataPath = dataPath;
      this.nodeId = nodeId;
      this.streamName = streamName;
      this.avroSchema = avroSchema;
      this.avroCompression = avroCompression;
      this.timestampField = timestampField;
      this.metrics = metrics;
   }

   @Override
   public synchronized void write(GenericRecord record) throws IOException {

      // Extract timestamp for partitioning
      Object ts = record.get(this.timestampField);
      // A missing or non-numeric timestamp falls back to the clock at write time, so such records
      // land in the current minute's bucket.
      long timestamp = (ts instanceof Number) ? ((Number) ts).longValue() : System.currentTimeMillis();

      // Round down to minute boundary for bucket key
      long bucket = (timestamp / MINUTE_MILLIS) * MINUTE_MILLIS;

      // Integer division truncates toward zero: 1_700_000_123_456 gives bucket 1_700_000_100_000,
      // but -30_000 gives 0 rather than -60_000.
      WriterState state = this.getOrCreateWriter(bucket);
      state.writer.append(record);
      state.recordCount++;
      this.metrics.incrementWritten();
   }

   @Override
   public synchronized void writeBatch(List<GenericRecord> records) throws IOException {

      for (GenericRecord record : records) {
         this.write(record);
      }
   }

   @Override
   public void flush() throws IOException {

      List<WriterState> toClose;
      // Only the handover of writers holds the lock, so writes continue while files close. A write
      // for the same minute during a flush opens a second file with another name.
      synchronized (this) {
         toClose = new ArrayList<>(this.writers.values());
         this.writers.clear();
      }
      // Every writer is attempted even after a failure. The flush is still counted, then only the
      // first exception is rethrown and later ones are lost.
      IOException first = null;
      for (WriterState state : toClose) {
         try {
            closeWriterState(state);
         } catch (IOException e) {
            if(first == null) {
               first = e;
            }
         }
      }
      this.metrics.incrementFlushes();
      if(first != null) {
         throw first;
      }
   }

   @Override
   public void close() throws IOException {
      this.flush();
   }

   @Override
   public GenericRecord newRecord() {
      return new GenericData.Record(this.avroSchema);
   }

   @Override
   public Schema getSchema() {
      return this.avroSchema;
   }

   @Override
   public synchronized boolean shouldFlush() {

      if(this.writers.isEmpty()) {
         return false;
      }
      long now = System.currentTimeMillis();
      for (WriterState state : this.writers.values()) {
         // openedAt is the wall-clock time the file was opened, not the bucket time. A writer
         // opened at 10:00:05 is reported at 10:01:06 even if its records are hours old.
         if(now - state.openedAt > MINUTE_MILLIS) {
            return true;
         }
      }
      return false;
   }

   private WriterState getOrCreateWriter(long bucket) throws IOException {
      WriterState state = this.writers.get(bucket);
      if(state != null) {
         return state;
      }

      // Evict oldest if at capacity
      if(this.writers.size() >= MAX_OPEN_WRITERS) {
         // With access order, the hit at get and the put move a key to the end, so the first key
         // is the least recently written bucket, not the earliest minute.
         Long oldest = this.writers.keySet().iterator().next();
         // closeWriter removes the entry before closing, so the map is back to four entries before
         // the put.
         this.closeWriter(oldest);
      }

      state = this.openWriter(bucket);
      this.writers.put(bucket, state);
      return state;
   }

   private WriterState openWriter(long bucketTimestamp) throws IOException {

      // The partition values are UTC, and the compactor reads the same directory pattern back as
      // UTC.
      ZonedDateTime dt = Instant.ofEpochMilli(bucketTimestamp).atZone(ZoneOffset.UTC);
      String year = String.format("%04d", dt.getYear());
      String month = String.format("%02d", dt.getMonthValue());
      String day = String.format("%02d", dt.getDayOfMonth());
      String hour = String.format("%02d", dt.getHour());
      String minute = String.format("%02d", dt.getMinute());

      Path dir = Path.of(this.dataPath, this.nodeId, this.streamName,
            "year=" + year, "month=" + month, "day=" + day,
            "hour=" + hour, "minute=" + minute);
      Files.createDirectories(dir);

      // The random name keeps files apart when a bucket is reopened after eviction or a flush,
      // which would otherwise reuse the same directory.
      String uuid = UUID.randomUUID().toString().substring(0, 12);
      String filename = this.streamName + "_" + uuid;
      Path finalPath = dir.resolve(filename + ".avro");
      Path tmpPath = dir.resolve(filename + ".avro.tmp");

      DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<>(this.avroSchema));

      // Set codec based on avroCompression setting
      if("snappy".equalsIgnoreCase(this.avroCompression)) {
         writer.setCodec(CodecFactory.snappyCodec());
      } else if("deflate".equalsIgnoreCase(this.avroCompression)) {
         writer.setCodec(CodecFactory.deflateCodec(6));
      } else if("none".equalsIgnoreCase(this.avroCompression) || "uncompressed".equalsIgnoreCase(this.avroCompression)) {
         writer.setCodec(CodecFactory.nullCodec());
      } else {
         writer.setCodec(CodecFactory.snappyCodec());
      }

      // Records stay in the .tmp file until closeWriterState renames it. The compactor lists only
      // *.avro, so files still being written are not compacted.
      writer.create(this.avroSchema, tmpPath.toFile());

      return new WriterState(writer, tmpPath, finalPath, System.currentTimeMillis());
   }

   private void closeWriter(Long bucket) throws IOException {

      // Removing before closing means a failed close is never retried from the map.
      WriterState state = this.writers.remove(bucket);
      if(state == null) {
         return;
      }
      closeWriterState(state);
   }

   /**
    * Close a writer and atomically rename its tmp file to the final path.
    * Handles the case where ATOMIC_MOVE is not supported by the filesystem.
    */
   private static void closeWriterState(WriterState state) throws IOException {

      // The close error is held back so the rename is still attempted. If the fallback rename also
      // fails, its error is attached as suppressed to the close error.
      IOException closeEx = null;
      try {
         state.writer.close();
      } catch (IOException e) {
         closeEx = e;
      }

      // Atomically rename tmp → final
      if(Files.exists(state.tmpPath)) {
         try {
            // Any failure of the atomic move, not only an unsupported option, triggers the
            // fallback. The fallback overwrites an existing final file.
            Files.move(state.tmpPath, state.finalPath, StandardCopyOption.ATOMIC_MOVE);
         } catch (IOException e) {
            // Fallback: non-atomic move if the filesystem doesn't support ATOMIC_MOVE
            try {
               Files.move(state.tmpPath, state.finalPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e2) {
               if(closeEx != null) {
                  closeEx.addSuppressed(e2);
                  throw closeEx;
               }
               throw e2;
            }
         }
      }

      if(closeEx != null) {
         throw closeEx;
      }
   }

   /**
    * Holds an open DataFileWriter and its associated tmp/final paths.
    */
   private static class WriterState {
      final DataFileWriter<GenericRecord> writer;
      final Path tmpPath;
      final Path finalPath;
      /**
       * Wall-clock milliseconds at open. This is the only field shouldFlush reads.
       */
      final long openedAt;
      long recordCount;

      WriterState(DataFileWriter<GenericRecord> writer, Path tmpPath, Path finalPath, long openedAt) {
         this.writer = writer;
         this.tmpPath = tmpPath;
         this.finalPath = finalPath;
         this.openedAt = openedAt;
      }
   }
}
