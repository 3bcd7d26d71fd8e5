package ros.gigacontext;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;

/**
 * Background compaction task that converts the Avro files of completed minute-level
 * directories into one Parquet file per minute directory. A minute bucket is considered
 * eligible when its path timestamp + compactionWindowMinutes is strictly before the
 * current time.
 *
 * Lifecycle:
 * 1. Walk the stream directory for minute-level directories
 * 2. Check if the completion horizon has passed (minuteDir bucket + N minutes)
 * 3. Check for a .compacted marker file (skip if present)
 * 4. Read all .avro files in the directory using Avro records
 * 5. Write them to a .parquet file via AvroParquetWriter
 * 6. Delete the .avro files
 * 7. Create .compacted marker
 */
public class CGigaContextCompactor implements Runnable {

   private static final Logger log = LogManager.getLogger(CGigaContextCompactor.class);

   /** Pattern matching a minute-level directory path segment. */
   private static final Pattern MINUTE_DIR_PATTERN =
         Pattern.compile("year=(\\d{4})[/\\\\]month=(\\d{2})[/\\\\]day=(\\d{2})[/\\\\]hour=(\\d{2})[/\\\\]minute=(\\d{2})$");

   private final String dataPath;
   private final String nodeId;
   private final Map<String, SchemaAndCompression> streamSchemas;
   private final long compactionWindowMillis;

   /**
    * Per-stream Avro schema and compression config needed for Avro reading and Parquet writing.
    */
   public static class SchemaAndCompression {
      public final Schema schema;
      public final String compression;

      public SchemaAndCompression(Schema schema, String compression) {
         this.schema = schema;
         this.compression = compression;
      }
   }

   public CGigaContextCompactor(String dataPath, String nodeId,
                                Map<String, SchemaAndCompression> streamSchemas,
                                int compactionWindowMinutes) {
      this.dataPath = dataPath;
      this.nodeId = nodeId;
      this.streamSchemas = streamSchemas;
      // The value is widened to long before multiplying, because the int product would overflow
      // past 35_791 minutes.
      this.compactionWindowMillis = (long) compactionWindowMinutes * 60_000L;
   }

   @Override
   public void run() {

      for (Map.Entry<String, SchemaAndCompression> entry : this.streamSchemas.entrySet()) {
         try {
            // Failures are caught per stream so one bad stream does not stop the others.
            this.compactStream(entry.getKey(), entry.getValue());
         } catch (Exception e) {
            log.error("Compactor error for stream '{}': {}", entry.getKey(), e.getMessage(), e);
         }
      }
   }

   private void compactStream(String streamName, SchemaAndCompression sc) throws IOException {

      Path streamDir = Path.of(this.dataPath, this.nodeId, streamName);
      if(!Files.exists(streamDir)) {
         return;
      }

      long now = System.currentTimeMillis();
      List<Path> minuteDirs = this.findMinuteDirs(streamDir);

      for (Path minuteDir : minuteDirs) {
         try {
            long bucketTimestamp = this.parseBucketTimestamp(streamDir, minuteDir);
            // A negative value means the path did not parse or the minute is before 1970.
            if(bucketTimestamp < 0) {
               continue;
            }

            // Check if enough time has passed: bucket + compactionWindowMillis < now
            if(bucketTimestamp + this.compactionWindowMillis >= now) {
               continue;
            }

            // Check if already compacted
            Path marker = minuteDir.resolve(".compacted");
            // A directory that carries the marker is never compacted again, even if new .avro
            // files appear in it later.
            if(Files.exists(marker)) {
               continue;
            }

            // Collect .avro files in this directory
            List<Path> avroFiles = new ArrayList<>();
            // The glob excludes .avro.tmp files still being written and earlier .parquet output.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(minuteDir, "*.avro")) {
               for (Path p : ds) {
                  avroFiles.add(p);
               }
            }
            if(avroFiles.isEmpty()) {
               continue;
            }

            // Write to Parquet: read each Avro file as GenericRecords, write to Parquet
            String uuid = UUID.randomUUID().toString().substring(0, 12);
            Path parquetTmp = minuteDir.resolve(streamName + "_" + uuid + ".parquet.tmp");
            Path parquetFinal = minuteDir.resolve(streamName + "_" + uuid + ".parquet");

            CompressionCodecName codec = this.resolveCodec(sc.compression);

            long recordCount = 0;
            List<Path> unreadable = new ArrayList<>();
            CGigaContextParquetWriter.LocalOutputFile outputFile = new CGigaContextParquetWriter.LocalOutputFile(parquetTmp.toFile());

            try (ParquetWriter<GenericRecord> writer = AvroParquetWriter.<GenericRecord>builder(outputFile)
                  .withSchema(sc.schema)
                  .withCompressionCodec(codec)
                  .withDataModel(GenericData.get())
                  .build()) {

               for (Path avroFile : avroFiles) {
                  // Each file is read on its own, so an unreadable file is logged and the
                  // remaining files are still copied.
                  DataFileReader<GenericRecord> reader = null;
                  try {
                     reader = new DataFileReader<>(avroFile.toFile(),
                           new GenericDatumReader<>(sc.schema));
                     while (reader.hasNext()) {
                        writer.write(reader.next());
                        recordCount++;
                     }
                  } catch(IOException e) {
                     log.warn("Compactor: failed to read {}: {}", avroFile, e.getMessage());
                     unreadable.add(avroFile);
                  } finally {
                     if(reader != null) {
                        try {
                           reader.close();
                        } catch(IOException e) { /* ignore */ }
                     }
                  }
               }
            }

            // Files that could not be read are kept on disk and never deleted below.
            avroFiles.removeAll(unreadable);

            // No marker is written here. The directory is visited again, and once its Avro files
            // are gone it is skipped at the empty check.
            if(recordCount == 0) {
               Files.deleteIfExists(parquetTmp);
               // Still delete the Avro files
               for (Path avroFile : avroFiles) {
                  Files.deleteIfExists(avroFile);
               }
               continue;
            }

            // Atomic rename
            try {
               // Parquet is renamed into place before any Avro file is deleted, so the records
               // exist on disk in at least one of the two forms throughout.
               Files.move(parquetTmp, parquetFinal, StandardCopyOption.ATOMIC_MOVE);
            } catch(IOException e) {
               Files.move(parquetTmp, parquetFinal, StandardCopyOption.REPLACE_EXISTING);
            }

            // Delete original Avro files
            for (Path avroFile : avroFiles) {
               Files.deleteIfExists(avroFile);
            }

            // Create marker
            Files.createFile(marker);

            log.info("Compacted {} Avro files ({} records) into {} for stream '{}'",
                  avroFiles.size(), recordCount, parquetFinal.getFileName(), streamName);
         } catch(Exception e) {
            log.error("Error compacting minute bucket {}: {}", minuteDir, e.getMessage(), e);
         }
      }
   }

   /**
    * Find all minute-level directories (year=*\/month=*\/day=*\/hour=*\/minute=*).
    */
   private List<Path> findMinuteDirs(Path streamDir) throws IOException {
      List<Path> result = new ArrayList<>();
      Files.walkFileTree(streamDir, new SimpleFileVisitor<Path>() {
         @Override
         public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            // Both / and \ separators are accepted so the relative path matches on any platform.
            // Only paths exactly five levels below the stream directory match, and matched
            // directories are not descended into.
            String relative = streamDir.relativize(dir).toString();
            if(MINUTE_DIR_PATTERN.matcher(relative).matches()) {
               result.add(dir);
               return FileVisitResult.SKIP_SUBTREE;
            }
            return FileVisitResult.CONTINUE;
         }
      });
      return result;
   }

   /**
    * Parse the epoch-millis timestamp from a minute directory path.
    */
   private long parseBucketTimestamp(Path streamDir, Path minuteDir) {

      String relative = streamDir.relativize(minuteDir).toString();
      Matcher m = MINUTE_DIR_PATTERN.matcher(relative);
      if(!m.matches()) {
         return -1;
      }
      // The regex guarantees digits, but values such as month=13 make ZonedDateTime.of throw a
      // DateTimeException, which the per-directory catch in compactStream logs.
      int year = Integer.parseInt(m.group(1));
      int month = Integer.parseInt(m.group(2));
      int day = Integer.parseInt(m.group(3));
      int hour = Integer.parseInt(m.group(4));
      int minute = Integer.parseInt(m.group(5));

      // UTC mirrors the zone the Avro writer used to name the directories.
      ZonedDateTime dt = ZonedDateTime.of(year, month, day, hour, minute, 0, 0, ZoneOffset.UTC);
      return dt.toInstant().toEpochMilli();
   }

   private CompressionCodecName resolveCodec(String compression) {

      // Only snappy, gzip and none are recognised, case-insensitively. Anything else, including
      // null, selects ZSTD.
      if("snappy".equalsIgnoreCase(compression)) {
         return CompressionCodecName.SNAPPY;
      } else if("gzip".equalsIgnoreCase(compression)) {
         return CompressionCodecName.GZIP;
      } else if("none".equalsIgnoreCase(compression)) {
         return CompressionCodecName.UNCOMPRESSED;
      }
      return CompressionCodecName.ZSTD;
   }
}
