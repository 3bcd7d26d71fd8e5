/*
 * Deletes expired data files, one sweep per run() call, under dataPath/nodeId/streamName for every
 * configured stream with a positive retentionDays. Each stream's tree is walked: .parquet and
 * .avro files are judged by the time parsed from year=/month=/day= partition segments (refined by
 * an hour= segment or a timestamped file name when rollingRetention is set). Temporary files are
 * judged by being more than an hour old, and directories left empty or holding only marker files
 * are removed on the way back up. Counts of deleted files and bytes accumulate per stream and
 * overall in atomic counters, which the getters format for display.
 */
package ros.gigacontext;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CGigaContextRetentionManager implements Runnable {

    private static final Logger log = LogManager.getLogger(CGigaContextRetentionManager.class);

    // Partition path patterns (Path separator is normalised to '/' before matching)
    private static final Pattern YEAR_PATTERN   = Pattern.compile("year=(\\d{4})");
    /**
     * Month, day and hour accept one or two digits, so month=3 and month=03 both parse to 3; every
     * pattern is used with find on the whole path, so the first occurrence anywhere wins.
     */
    private static final Pattern MONTH_PATTERN  = Pattern.compile("month=(\\d{1,2})");
    private static final Pattern DAY_PATTERN    = Pattern.compile("day=(\\d{1,2})");
    private static final Pattern HOUR_PATTERN   = Pattern.compile("hour=(\\d{1,2})");

    // Rolling Parquet filename pattern: e.g. 20260101_1530_<hex>_<hex>.parquet
    private static final Pattern PARQUET_FILENAME_PATTERN =
            Pattern.compile("^(\\d{8}_\\d{4})_[0-9a-f]+_[0-9a-f]+\\.parquet$");
    /**
     * Reads the 13-character prefix captured by the filename pattern as a UTC minute; names whose
     * trailing segments contain uppercase hex or other text do not match and fall back to day
     * granularity.
     */
    private static final DateTimeFormatter PARQUET_TS_FORMATTER =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmm");

    /**
     * Per-stream counters updated at the end of each sweep.
     */
    public static class StreamRetentionStats {
        /**
         * lastRunTimeMs is overwritten on each sweep, while the other two counters only grow.
         */
        private final AtomicLong lastRunTimeMs = new AtomicLong(0);
        private final AtomicLong filesDeleted = new AtomicLong(0);
        private final AtomicLong bytesReclaimed = new AtomicLong(0);

        /**
         * Called once per completed sweep even when nothing was deleted, so the last run time
         * still advances.
         */
        void recordRun(Instant runTime, long files, long bytes) {
            lastRunTimeMs.set(runTime.toEpochMilli());
            filesDeleted.addAndGet(files);
            bytesReclaimed.addAndGet(bytes);
        }

        public long getFilesDeleted() {
            return filesDeleted.get();
        }

        public String getLastRunTimeFormatted() {
            long ms = lastRunTimeMs.get();
            // 0 means this stream was never swept, which stays true for streams with retentionDays
            // <= 0 because their sweep returns before recording.
            if (ms == 0) return "Never";
            return Instant.ofEpochMilli(ms)
                    .atZone(ZoneOffset.UTC)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'"));
        }

        public String getFormattedBytesReclaimed() {
            long bytes = bytesReclaimed.get();
            // Thresholds are binary multiples; for example 1536 bytes gives "1.5 KB".
            if (bytes < 1024L) return bytes + " B";
            if (bytes < 1024L * 1024L)
                return String.format("%.1f KB", bytes / 1024.0);
            if (bytes < 1024L * 1024L * 1024L)
                return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
            return String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }

    // Per-stream stats keyed by stream name
    private final Map<String, StreamRetentionStats> perStreamStats = new LinkedHashMap<>();
    /**
     * Manager-wide counters; the per-stream ones live in StreamRetentionStats.
     */
    private final AtomicLong lastRunTimeMs      = new AtomicLong(0);
    private final AtomicLong totalFilesDeleted  = new AtomicLong(0);
    private final AtomicLong totalBytesReclaimed = new AtomicLong(0);

    private final String dataPath;
    private final String nodeId;

    private final List<CGigaContextConfig.StreamConfig> streams;

    public CGigaContextRetentionManager(String dataPath, String nodeId,
                                        List<CGigaContextConfig.StreamConfig> streams) {
        this.dataPath = dataPath;
        this.nodeId   = nodeId;
        this.streams  = streams;
        // Entries are created only here, so getStreamStats returns null for any stream name not
        // present at construction.
        for (CGigaContextConfig.StreamConfig s : streams) {
            perStreamStats.put(s.name, new StreamRetentionStats());
        }
    }

    public StreamRetentionStats getStreamStats(String streamName) {
        return perStreamStats.get(streamName);
    }

    @Override
    public void run() {
        // A single instant is used for every stream, so one run judges all streams against the
        // same moment.
        Instant now = Instant.now();
        for (CGigaContextConfig.StreamConfig stream : streams) {
            try {
                sweepStream(stream, now);
            } catch (Exception e) {
                // A failure in one stream is logged and the remaining streams are still swept; the
                // failed stream records no stats for this run.
                log.error("RetentionManager error for stream '{}': {}", stream.name, e.getMessage());
            }
        }
        // Set even when some streams failed, so this shows when a run ended, not that it
        // succeeded.
        lastRunTimeMs.set(now.toEpochMilli());
    }

    public long getLastRunTimeMs()         { return lastRunTimeMs.get(); }
    public long getTotalFilesDeleted()     { return totalFilesDeleted.get(); }
    public long getTotalBytesReclaimed()   { return totalBytesReclaimed.get(); }

    /** Returns the last run time as a human-readable UTC string, or "Never". */
    public String getLastRunTimeFormatted() {
        long ms = lastRunTimeMs.get();
        if (ms == 0) return "Never";
        return Instant.ofEpochMilli(ms)
                .atZone(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'"));
    }

    /** Returns bytes reclaimed as a human-readable string (B / KB / MB / GB). */
    public String getFormattedBytesReclaimed() {
        long bytes = totalBytesReclaimed.get();
        // Same scale as the per-stream version, with two decimals for GB; 5368709120 bytes gives
        // "5.00 GB".
        if (bytes < 1024L) {
            return bytes + " B";
        } else if (bytes < 1024L * 1024L) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024L * 1024L * 1024L) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        } else {
            return String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }

    // ── Private sweep logic ───────────────────────────────────────────────────

    /**
     * File-walks the stream's data directory and deletes expired .parquet/.avro files,
     * stale .tmp files, and directories that are empty or contain only marker files.
     */
    private void sweepStream(CGigaContextConfig.StreamConfig stream, Instant now) throws IOException {
        if (stream.retentionDays <= 0) {
            return; // <= 0 = keep data forever; skip sweep entirely
        }

        // A stream whose directory does not exist returns here without recording a run in its
        // stats.
        Path streamDir = Path.of(dataPath, nodeId, stream.name);
        if (!Files.exists(streamDir)) {
            return;
        }

        // totals[0] = filesDeleted, totals[1] = bytesReclaimed
        final long[] totals = {0L, 0L};

        // The totals live in an array because the anonymous visitor can only capture effectively
        // final locals; the array reference stays fixed while its elements change. Files are
        // visited before the postVisitDirectory of their directory, so pruning sees the state
        // after deletions.
        Files.walkFileTree(streamDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                // Unreadable entries are logged and skipped; the walk continues.
                log.warn("RetentionManager: cannot access {}: {}", file, exc.getMessage());
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                String name = file.getFileName().toString();

                // Stale .tmp cleanup: .parquet.tmp or .avro.tmp files
                boolean isParquetTmp = name.endsWith(".parquet.tmp");
                boolean isAvroTmp    = name.endsWith(".avro.tmp");
                // Temporary files are removed purely on age, regardless of retentionDays or
                // partition dates.
                if (isParquetTmp || isAvroTmp) {
                    if (isStaleTmp(file, now)) {
                        deleteFile(file, attrs.size(), totals);
                    }
                    return FileVisitResult.CONTINUE;
                }

                // Only process final data files (.parquet/.avro suffix)
                boolean isParquet    = name.endsWith(".parquet");
                boolean isAvro       = name.endsWith(".avro");
                if (isParquet || isAvro) {
                    // rollingRetention compares exact instants; otherwise whole UTC days are
                    // compared.
                    if (stream.rollingRetention) {
                        // Timestamp check using partition directories or filename
                        Instant partitionTime = parsePartitionInstant(file);
                        // Example: an hour=10 partition with retentionDays 7 is kept at exactly
                        // 10:00 seven days later (isBefore is strict) and deleted on any later
                        // sweep; files with no parsable partition are never deleted.
                        if (partitionTime != null && isExpired(partitionTime, stream.retentionDays, now)) {
                            deleteFile(file, attrs.size(), totals);
                        }
                    } else {
                        // Day-granularity check
                        LocalDate partitionDate = parsePartitionDate(file);
                        // Example: a day partition D with retentionDays 1 has expiry D+1, so it is
                        // kept through D+1 and deleted on sweeps from D+2 (UTC) onward.
                        if (partitionDate != null && isExpired(partitionDate, stream.retentionDays, now)) {
                            deleteFile(file, attrs.size(), totals);
                        }
                    }
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                // The stream directory itself is never pruned, even when it ends up empty.
                if (!dir.equals(streamDir)) {
                    pruneIfEmpty(dir);
                }
                return FileVisitResult.CONTINUE;
            }
        });

        // Record per-stream stats for this sweep run
        StreamRetentionStats streamStats = perStreamStats.get(stream.name);
        // Guards against a stream that has no stats entry, which would otherwise throw here.
        if (streamStats != null) {
            streamStats.recordRun(now, totals[0], totals[1]);
        }

        // Overall totals and the log line change only when at least one file was deleted.
        if (totals[0] > 0) {
            totalFilesDeleted.addAndGet(totals[0]);
            totalBytesReclaimed.addAndGet(totals[1]);
            log.warn("RetentionManager: stream='{}' deleted {} file(s), reclaimed {} bytes",
                    stream.name, totals[0], totals[1]);
        }
    }

    /** Deletes {@code file} and increments the running totals array. */
    private void deleteFile(Path file, long size, long[] totals) {
        try {
            Files.delete(file);
            // Counters advance only after a successful delete; a failed delete is logged and
            // counts nothing.
            totals[0]++;
            totals[1] += size;
        } catch (IOException e) {
            log.warn("RetentionManager: failed to delete {}: {}", file, e.getMessage());
        }
    }

    /** Marker files that are not real data. */
    private static final Set<String> MARKER_FILES = Set.of(
            ".compacted", ".consolidated");

    /**
     * Removes {@code dir} if it contains no entries (i.e. is empty after its
     * files have been deleted), or if it contains only marker files
     * ({@code .compacted}, {@code .consolidated}) with no actual data files.
     */
    private void pruneIfEmpty(Path dir) {
        // Lists only direct children. Because child directories are post-visited first, a parent
        // whose subdirectories were all pruned is seen as empty here and is removed too.
        try (Stream<Path> entries = Files.list(dir)) {
            List<Path> remaining = entries.toList();
            if (remaining.isEmpty()) {
                Files.delete(dir);
                log.debug("RetentionManager: removed empty directory {}", dir);
            } else {
                // Check if the directory contains only marker files — if so, clean up
                boolean onlyMarkers = remaining.stream()
                        .allMatch(p -> MARKER_FILES.contains(p.getFileName().toString()));
                if (onlyMarkers) {
                    for (Path marker : remaining) {
                        // Markers must go first because a non-empty directory cannot be deleted;
                        // if one delete throws, the loop stops and the directory stays, possibly
                        // with some markers already gone.
                        Files.delete(marker);
                    }
                    Files.delete(dir);
                    log.debug("RetentionManager: removed directory containing only marker file(s) {}", dir);
                }
            }
        } catch (IOException e) {
            log.warn("RetentionManager: failed to prune directory {}: {}", dir, e.getMessage());
        }
    }

    // ── Static pure-logic helpers ─────────────────────────────────────────────

    /**
     * Returns true when a day partition is expired:
     * {@code partitionDate + retentionDays < today} (UTC, strict less-than).
     * <p>
     * Example: {@code partitionDate=2026-01-01, retentionDays=30, now=2026-01-31T01:00:00Z}
     * → {@code 2026-01-31 < 2026-01-31}? No → retained.
     * <p>
     * Example: {@code partitionDate=2026-01-01, retentionDays=30, now=2026-02-01T01:00:00Z}
     * → {@code 2026-01-31 < 2026-02-01}? Yes → expired.
     */
    public static boolean isExpired(LocalDate partitionDate, int retentionDays, Instant now) {
        // Today is taken in UTC, matching the UTC partition dates.
        LocalDate today = now.atZone(ZoneOffset.UTC).toLocalDate();
        LocalDate expiry = partitionDate.plusDays(retentionDays);
        return expiry.isBefore(today);
    }

    /**
     * Returns true when a .tmp file's last-modified time is more than 1 hour before {@code now}.
     * Returns false if the modification time cannot be read.
     */
    public static boolean isStaleTmp(Path file, Instant now) {
        try {
            Instant lastModified = Files.getLastModifiedTime(file).toInstant();
            // Example: a file modified 61 minutes before now is stale, while one modified exactly
            // 60 minutes before is not, because isBefore is strict.
            return lastModified.isBefore(now.minus(1, ChronoUnit.HOURS));
        } catch (IOException e) {
            log.warn("RetentionManager: could not read mtime for {}: {}", file, e.getMessage());
            // A file whose mtime cannot be read is kept.
            return false;
        }
    }

    // ── Rolling retention helpers ─────────────────────────────────────────────

    /**
     * Returns true if the partition timestamp is before the cutoff based on retention days.
     */
    public static boolean isExpired(Instant partitionTime, int retentionDays, Instant now) {
        // Duration.ofDays adds exact 24-hour blocks, so retentionDays 2 means 48 hours after the
        // partition instant.
        return partitionTime.plus(Duration.ofDays(retentionDays)).isBefore(now);
    }

    /**
     * Parses a UTC timestamp from a Hive partition path.
     * Uses the hour partition directory if present; otherwise the minute-precision
     * timestamp from a rolling Parquet filename; otherwise midnight of the partition day.
     * Returns null if the path contains no year/month/day partition segments.
     */
    static Instant parsePartitionInstant(Path file) {
        // Normalise to forward-slash for cross-platform pattern matching
        String pathStr = file.toString().replace('\\', '/');
        // The file name alone is matched with matches, so the whole name must fit the rolling
        // pattern.
        String fileName = file.getFileName().toString();

        Matcher yearM  = YEAR_PATTERN.matcher(pathStr);
        Matcher monthM = MONTH_PATTERN.matcher(pathStr);
        Matcher dayM   = DAY_PATTERN.matcher(pathStr);

        // All three segments are required; if any is missing, the method returns null and the
        // caller keeps the file.
        if (yearM.find() && monthM.find() && dayM.find()) {
            int year  = Integer.parseInt(yearM.group(1));
            int month = Integer.parseInt(monthM.group(1));
            int day   = Integer.parseInt(dayM.group(1));

            // Hour granularity from partition dirs
            Matcher hourM = HOUR_PATTERN.matcher(pathStr);
            // An hour segment takes precedence over any timestamp in the file name.
            if (hourM.find()) {
                int hour = Integer.parseInt(hourM.group(1));
                try {
                    // Out-of-range values such as hour=25 or month=13 make of() throw, and null is
                    // returned here without falling back to the day.
                    return LocalDateTime.of(year, month, day, hour, 0, 0)
                            .toInstant(ZoneOffset.UTC);
                } catch (Exception e) { return null; }
            }

            // Minute-precision timestamp from a rolling Parquet filename
            Matcher fileM = PARQUET_FILENAME_PATTERN.matcher(fileName);
            if (fileM.matches()) {
                try {
                    // A name that matches the pattern but holds an invalid time falls through to
                    // day granularity.
                    return LocalDateTime.parse(fileM.group(1), PARQUET_TS_FORMATTER)
                            .toInstant(ZoneOffset.UTC);
                } catch (Exception e) { /* fall through */ }
            }

            // Day granularity → midnight UTC
            try {
                // An impossible date such as day=31 with month=2 returns null.
                return LocalDate.of(year, month, day).atStartOfDay(ZoneOffset.UTC).toInstant();
            } catch (Exception e) { return null; }
        }
        return null;
    }

    /**
     * Extracts a {@link LocalDate} from the first {@code year=}/{@code month=}/{@code day=}
     * segments in the normalised path string. Returns {@code null} on failure so the caller
     * can skip unrecognised paths without crashing the sweep.
     * <p>
     * Note: if the path contains multiple sets of partition segments, the first match wins.
     */
    static LocalDate parsePartitionDate(Path file) {
        // Uses the same first-match rules as parsePartitionInstant but ignores the hour segment
        // and the file name.
        String pathStr = file.toString().replace('\\', '/');
        Matcher yearM  = YEAR_PATTERN.matcher(pathStr);
        Matcher monthM = MONTH_PATTERN.matcher(pathStr);
        Matcher dayM   = DAY_PATTERN.matcher(pathStr);
        if (yearM.find() && monthM.find() && dayM.find()) {
            try {
                return LocalDate.of(
                        Integer.parseInt(yearM.group(1)),
                        Integer.parseInt(monthM.group(1)),
                        Integer.parseInt(dayM.group(1)));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
