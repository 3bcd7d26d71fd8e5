/*
 * Merges the per-minute Parquet files of each finished hour into one hour-level file per stream,
 * then removes the minute files. run walks every configured stream, consolidateStream finds hour
 * directories under dataPath/nodeId/stream, and an hour is merged only after its end plus the
 * grace period has passed and every minute directory carries a .compacted marker. Records are
 * written to a .tmp file, renamed to .parquet, and then a .consolidated marker is created in the
 * hour directory, which later runs check to skip the hour. LocalInputFile feeds the Parquet reader
 * from local files through a RandomAccessFile.
 */
package ros.gigacontext;

import java.io.IOException;
import java.io.RandomAccessFile;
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
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.io.DelegatingSeekableInputStream;
import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.SeekableInputStream;

/**
 * Merge all small per-minute Parquet files for a complete hour into one
 * hour-level consolidated file per stream, then delete the originals.
 *
 * The consolidated file sits directly in hour=HH/ alongside the minute=MM/
 * subdirectories.
 *
 * Marker file: {@code .consolidated} in the hour directory prevents
 * re-processing on subsequent runs.
 */
public class CGigaContextConsolidator implements Runnable {

    private static final Logger log = LogManager.getLogger(CGigaContextConsolidator.class);

    /**
     * The pattern is applied with matches() to the path relative to the stream directory, so the
     * whole relative path must be exactly the four partition levels. Either slash or backslash is
     * accepted between levels.
     */
    static final Pattern HOUR_DIR_PATTERN = Pattern.compile(
            "year=(\\d{4})[/\\\\]month=(\\d{2})[/\\\\]day=(\\d{2})[/\\\\]hour=(\\d{2})$");

    /**
     * Used with matches() on a single directory name, so only names like minute=07 (exactly two
     * digits) count.
     */
    private static final Pattern MINUTE_NAME_PATTERN = Pattern.compile("^minute=(\\d{2})$");

    private final String dataPath;
    private final String nodeId;
    private final Map<String, CGigaContextCompactor.SchemaAndCompression> streamSchemas;
    /**
     * Extra wait after an hour ends before it may be merged.
     */
    private final long consolidationGraceMillis;

    public CGigaContextConsolidator(
            String dataPath,
            String nodeId,
            Map<String, CGigaContextCompactor.SchemaAndCompression> streamSchemas,
            int consolidationIntervalMinutes) {
        this.dataPath = dataPath;
        this.nodeId = nodeId;
        this.streamSchemas = Objects.requireNonNull(streamSchemas, "streamSchemas");
        // The cast to long happens before multiplying, so a large minute count cannot overflow
        // int; for example, 15 gives 900,000 ms.
        this.consolidationGraceMillis = (long) consolidationIntervalMinutes * 60_000L;
    }

    @Override
    public void run() {
        if (streamSchemas.isEmpty()) return;
        for (Map.Entry<String, CGigaContextCompactor.SchemaAndCompression> entry : streamSchemas.entrySet()) {
            // Each stream has its own try, so an error in one stream is logged and the remaining
            // streams are still processed.
            try {
                consolidateStream(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                log.error("Consolidator error for stream '{}': {}", entry.getKey(), e.getMessage(), e);
            }
        }
    }

    // -------------------------------------------------------------------------

    private void consolidateStream(String streamName,
                                   CGigaContextCompactor.SchemaAndCompression sc)
            throws IOException {
        Path streamDir = Path.of(dataPath, nodeId, streamName);
        if (!Files.exists(streamDir)) return;

        // Read once per stream, so every hour of this stream is judged against the same instant.
        long now = System.currentTimeMillis();

        for (Path hourDir : findHourDirs(streamDir)) {
            try {
                // Skip if already consolidated.
                if (Files.exists(hourDir.resolve(".consolidated"))) continue;

                // Hour must be complete: end-time + grace period must have passed.
                long hourTimestamp = parseHourTimestamp(streamDir, hourDir);
                // parseHourTimestamp returns -1 when the relative path does not match the hour
                // pattern.
                if (hourTimestamp < 0) continue;
                long hourEnd = hourTimestamp + 3_600_000L;
                // For an hour starting at T, hourEnd is T + 3,600,000. With a 10-minute grace
                // (600,000 ms), the hour is merged only when now exceeds T + 4,200,000. The
                // comparison is >=, so equality still skips.
                if (hourEnd + consolidationGraceMillis >= now) continue;

                // All minute directories must have finished compaction.
                List<Path> minuteDirs = findMinuteDirs(hourDir);
                // An hour with no minute directories is skipped, as is one where any minute
                // directory lacks its .compacted marker. Either way, no marker is written and the
                // hour is checked again on the next run.
                if (minuteDirs.isEmpty() || !allCompacted(minuteDirs)) continue;

                List<Path> sourceFiles = collectParquetFiles(minuteDirs);
                if (sourceFiles.isEmpty()) continue;

                // The first 12 characters of a random UUID give the file name a fresh suffix on
                // each attempt. The .tmp and final names share that suffix, so the rename stays
                // paired.
                String uuid         = UUID.randomUUID().toString().substring(0, 12);
                Path   tmp          = hourDir.resolve(streamName + "_consolidated_" + uuid + ".parquet.tmp");
                Path   finalPath    = hourDir.resolve(streamName + "_consolidated_" + uuid + ".parquet");

                // mergeParquetFiles deletes tmp itself before throwing, so on failure only the
                // hour-level catch runs.
                long recordCount = mergeParquetFiles(sourceFiles, tmp, sc);
                // With zero records the hour gets no marker and no source is deleted. The hour is
                // retried on the next run.
                if (recordCount == 0) {
                    Files.deleteIfExists(tmp);
                    continue;
                }

                // Atomic rename: .tmp → .parquet, falling back to a plain replace.
                try {
                    // If the file system rejects an atomic move, a plain move that may overwrite
                    // finalPath is tried. If that also fails, the temp file is removed and the
                    // error propagates to the hour-level catch.
                    Files.move(tmp, finalPath, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException atomicEx) {
                    try {
                        Files.move(tmp, finalPath, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException replaceEx) {
                        Files.deleteIfExists(tmp);
                        throw replaceEx;
                    }
                }

                // Write marker so we do not process this hour again.
                Path marker = hourDir.resolve(".consolidated");
                try {
                    // createFile fails if the marker already exists. The finished file is then
                    // deleted so the hour can be redone without leaving two merged outputs.
                    Files.createFile(marker);
                } catch (IOException e) {
                    // Without a marker the hour would be merged again; drop the new file.
                    Files.deleteIfExists(finalPath);
                    throw e;
                }

                // Delete all source files now that the consolidated file is in place.
                for (Path f : sourceFiles) Files.deleteIfExists(f);

                log.info("Consolidated {} files ({} records) → {} [stream='{}']",
                        sourceFiles.size(), recordCount, finalPath.getFileName(), streamName);

            } catch (Exception e) {
                log.error("Error consolidating {}: {}", hourDir, e.getMessage(), e);
            }
        }
    }

    /**
     * Read all source Parquet files in order and write their records into a
     * single output file, preserving the source file order.
     *
     * @return the total record count written
     * @throws IOException if writing fails or any source file is unreadable
     */
    private long mergeParquetFiles(List<Path> sources, Path target,
                                   CGigaContextCompactor.SchemaAndCompression sc)
            throws IOException {
        // sc.schema is the writer schema for every source file. Records are written as read,
        // without conversion.
        org.apache.parquet.hadoop.metadata.CompressionCodecName codec =
                resolveCodec(sc.compression);

        CGigaContextParquetWriter.LocalOutputFile out =
                new CGigaContextParquetWriter.LocalOutputFile(target.toFile());
        long count = 0;
        int failures = 0;
        // The try-with-resources closes the writer before the failure check below. A writer error,
        // including one on close, deletes the partial target and rethrows.
        try (ParquetWriter<GenericRecord> writer =
                     AvroParquetWriter.<GenericRecord>builder(out)
                             .withSchema(sc.schema)
                             .withCompressionCodec(codec)
                             .withDataModel(GenericData.get())
                             .build()) {
            for (Path src : sources) {
                try (ParquetReader<GenericRecord> reader =
                             AvroParquetReader.<GenericRecord>builder(
                                             new LocalInputFile(src.toFile()))
                                     .withDataModel(GenericData.get())
                                     .build()) {
                    GenericRecord rec;
                    while ((rec = reader.read()) != null) {
                        writer.write(rec);
                        count++;
                    }
                } catch (IOException e) {
                    // A read failure moves on to the next source instead of stopping. Records
                    // already copied from the bad file stay in the target until the check below
                    // discards the whole output.
                    failures++;
                    log.warn("Consolidator: failed to read {} ({} records written so far): {}",
                            src.getFileName(), count, e.getMessage());
                }
            }
        } catch (IOException e) {
            Files.deleteIfExists(target);
            throw e;
        }

        // A single unreadable source discards the whole merged file. Sources are kept, so the hour
        // is retried on the next run.
        if (failures > 0) {
            // Any unreadable source aborts the hour; it stays un-marked.
            Files.deleteIfExists(target);
            throw new IOException(failures + " source file(s) unreadable \u2014 aborting consolidation for this hour");
        }
        return count;
    }

    private List<Path> findHourDirs(Path streamDir) throws IOException {
        List<Path> result = new ArrayList<>();
        Files.walkFileTree(streamDir, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                // For streamDir itself, rel is empty and does not match, so the walk continues
                // into it.
                String rel = streamDir.relativize(dir).toString();
                if (HOUR_DIR_PATTERN.matcher(rel).matches()) {
                    result.add(dir);
                    // Skipping the subtree stops the walk at the hour level, so minute directories
                    // and files below are never visited.
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return result;
    }

    private List<Path> findMinuteDirs(Path hourDir) throws IOException {
        List<Path> result = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(hourDir)) {
            for (Path e : ds) {
                // Plain files such as the merged output and markers, and directories with other
                // names, are ignored.
                if (Files.isDirectory(e) && MINUTE_NAME_PATTERN.matcher(e.getFileName().toString()).matches()) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    private boolean allCompacted(List<Path> minuteDirs) {
        for (Path d : minuteDirs) {
            if (!Files.exists(d.resolve(".compacted"))) return false;
        }
        return true;
    }

    private List<Path> collectParquetFiles(List<Path> minuteDirs) throws IOException {
        List<Path> result = new ArrayList<>();
        for (Path dir : minuteDirs) {
            // The glob only picks names ending in .parquet, so leftover .parquet.tmp files are not
            // merged. Order follows the directory listing, which is not sorted here.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.parquet")) {
                for (Path f : ds) result.add(f);
            }
        }
        return result;
    }

    private long parseHourTimestamp(Path streamDir, Path hourDir) {
        Matcher m = HOUR_DIR_PATTERN.matcher(
                streamDir.relativize(hourDir).toString());
        if (!m.matches()) return -1;
        // ZonedDateTime.of throws DateTimeException for values such as month=13 or hour=25. The
        // exception reaches the hour-level catch and the hour is only logged.
        ZonedDateTime dt = ZonedDateTime.of(
                Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                0, 0, 0, ZoneOffset.UTC);
        return dt.toInstant().toEpochMilli();
    }

    /**
     * The comparison is case-insensitive. Any other value, including null, selects ZSTD.
     */
    private org.apache.parquet.hadoop.metadata.CompressionCodecName resolveCodec(String compression) {
        if ("snappy".equalsIgnoreCase(compression)) return org.apache.parquet.hadoop.metadata.CompressionCodecName.SNAPPY;
        if ("gzip".equalsIgnoreCase(compression))   return org.apache.parquet.hadoop.metadata.CompressionCodecName.GZIP;
        if ("none".equalsIgnoreCase(compression))   return org.apache.parquet.hadoop.metadata.CompressionCodecName.UNCOMPRESSED;
        return org.apache.parquet.hadoop.metadata.CompressionCodecName.ZSTD;
    }

    // -------------------------------------------------------------------------
    // Local file I/O utilities
    // -------------------------------------------------------------------------

    static class LocalInputFile implements InputFile {
        private final java.io.File file;
        LocalInputFile(java.io.File file) { this.file = file; }

        /**
         * Reads the file length at call time rather than caching it.
         */
        @Override public long getLength() { return file.length(); }

        @Override
        public SeekableInputStream newStream() throws IOException {
            // Each stream owns its own RandomAccessFile. getPos and seek map onto its file
            // pointer, and closing the stream closes the file.
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                return new DelegatingSeekableInputStream(new java.io.InputStream() {
                    @Override public int read() throws IOException { return raf.read(); }
                    @Override public int read(byte[] b, int off, int len) throws IOException { return raf.read(b, off, len); }
                }) {
                    @Override public long getPos() throws IOException { return raf.getFilePointer(); }
                    @Override public void seek(long newPos) throws IOException { raf.seek(newPos); }
                    @Override public void close() throws IOException { raf.close(); }
                };
            } catch (Exception e) {
                // If building the wrapper fails, the file opened above is closed before the error
                // is rethrown as an IOException.
                raf.close();
                throw new IOException("Failed to open seekable stream for " + file, e);
            }
        }
    }

}
