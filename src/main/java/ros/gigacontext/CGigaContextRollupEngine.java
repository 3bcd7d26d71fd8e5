/*
 * Aggregates records from a source stream's day-partitioned Parquet files into fixed time buckets
 * and writes one record per bucket and group-by combination through the rollup stream's writer.
 * Each run tick computes a cutoff from the grace period and bucket width, selects files under the
 * day directories from the watermark's day onward, and folds each record with a timestamp in the
 * window into a map keyed by RollupKey. The fold uses either plain long arrays or BidirAccumulator
 * direction pairs, depending on the constructor flag. The watermark is kept both in memory and in
 * a file, and advances only after the batch is written and flushed. LocalInputFile and
 * LocalSeekableInputStream let the Parquet reader read local files through RandomAccessFile.
 */
package ros.gigacontext;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.SeekableInputStream;

/**
 * Rollup engine that aggregates raw stream Parquet files into a coarser-granularity rollup stream.
 *
 * For each rollup stream, the engine:
 * 1. Tracks a watermark (the last processed time) per rollup stream
 * 2. On each tick, scans source stream files for data since the watermark
 * 3. Groups by truncated time bucket + groupBy dimensions
 * 4. Aggregates metrics (sum, count, min, max)
 * 5. Writes the aggregated records to the rollup stream's Parquet file
 *
 * Watermark storage: {data-path}/{node-id}/{rollup-name}/.rollup_watermark
 */
public class CGigaContextRollupEngine implements Runnable {

    private static final Logger log = LogManager.getLogger(CGigaContextRollupEngine.class);

    /**
     * Stream settings for the rollup itself; source names the stream to read, and the order of the
     * groupBy and metrics lists fixes the order of dimension and accumulator slots used everywhere
     * below.
     */
    private final CGigaContextConfig.StreamConfig config;
    private final String sourceStreamName;
    private final String dataPath;
    private final String nodeId;
    private final CGigaContextParquetWriter writer;
    private final CGigaContextMetrics metrics;
    /**
     * Bucket width in milliseconds; the cutoff and every record's bucket are truncated to a
     * multiple of it, so it must be positive or the long divisions throw ArithmeticException.
     */
    private final long granularityMillis;
    /**
     * Delay held back from the current time before a bucket may close, converted from configured
     * seconds.
     */
    private final long graceMillis;
    /**
     * Record field holding the millisecond timestamp used for windowing and bucketing, and also
     * the field the bucket start is written back to; defaults to ts.
     */
    private final String timeBucketField;
    /**
     * Selects the direction-pair accumulation and record layout instead of one value per metric.
     */
    private final boolean isBidirectional;
    private final Path watermarkFile;
    /**
     * Start of the next window to roll up; read from disk at construction and advanced only by a
     * tick that finishes without an exception.
     */
    private long lastWatermark;

    /**
     * Builds a single-direction engine.
     */
    public CGigaContextRollupEngine(CGigaContextConfig.StreamConfig config, String dataPath, String nodeId,
                                     CGigaContextParquetWriter writer, CGigaContextMetrics metrics) {
        this(config, dataPath, nodeId, writer, metrics, false);
    }

    public CGigaContextRollupEngine(CGigaContextConfig.StreamConfig config, String dataPath, String nodeId,
                                     CGigaContextParquetWriter writer, CGigaContextMetrics metrics,
                                     boolean isBidirectional) {
        this.config = config;
        this.sourceStreamName = config.source;
        this.dataPath = dataPath;
        this.nodeId = nodeId;
        this.writer = writer;
        this.metrics = metrics;
        this.granularityMillis = config.timeBucket.getGranularityMillis();
        this.graceMillis = config.storage.gracePeriodSeconds * 1000L;
        this.timeBucketField = config.timeBucket.sourceField != null ? config.timeBucket.sourceField : "ts";
        this.isBidirectional = isBidirectional;
        // The watermark lives in the rollup stream's own directory, not the source stream's.
        Path streamDir = Path.of(dataPath, nodeId, config.name);
        this.watermarkFile = streamDir.resolve(".rollup_watermark");
        // Loading here means a restart resumes from the persisted window start instead of from
        // zero.
        this.lastWatermark = loadWatermark();
    }

    /**
     * Rolls up source records with timestamps in [lastWatermark, cutoff). Exceptions are caught so
     * the tick returns normally and the next scheduled tick runs.
     */
    @Override
    public void run() {
        try {
            long now = System.currentTimeMillis();
            // Truncates the graced time down to a bucket boundary. With 60000 ms buckets, a 30000
            // ms grace and now = 1000100000, the graced time is 1000070000 and the cutoff is 16667
            // * 60000 = 1000020000.
            long cutoff = ((now - graceMillis) / granularityMillis) * granularityMillis;

            // Returns until at least one whole bucket has closed past the watermark; with the
            // example above, a later tick in the same minute returns here.
            if (cutoff <= lastWatermark) {
                return;
            }

            Path sourceDir = Path.of(dataPath, nodeId, sourceStreamName);
            // A source that has written nothing yet leaves the watermark untouched, so the window
            // keeps growing until files appear.
            if (!Files.exists(sourceDir)) {
                return;
            }

            List<Path> sourceFiles = findSourceFiles(sourceDir, lastWatermark);
            if (sourceFiles.isEmpty()) {
                return;
            }

            List<GenericRecord> records;

            // Both branches build one output record per distinct RollupKey; HashMap iteration
            // order, and so the order of records in the batch, is unspecified.
            if (isBidirectional) {
                Map<RollupKey, BidirAccumulator> buckets = new HashMap<>();
                for (Path file : sourceFiles) {
                    readAndAccumulateBidir(file, buckets, cutoff);
                }
                records = new ArrayList<>(buckets.size());
                for (Map.Entry<RollupKey, BidirAccumulator> entry : buckets.entrySet()) {
                    records.add(buildBidirRecord(entry.getKey(), entry.getValue()));
                }
            } else {
                Map<RollupKey, long[]> buckets = new HashMap<>();
                for (Path file : sourceFiles) {
                    readAndAccumulate(file, buckets, cutoff);
                }
                records = new ArrayList<>(buckets.size());
                for (Map.Entry<RollupKey, long[]> entry : buckets.entrySet()) {
                    records.add(buildRecord(entry.getKey(), entry.getValue()));
                }
            }

            // An empty result still advances the watermark below, so scanned files with no records
            // inside the window never hold progress back.
            if (!records.isEmpty()) {
                writer.writeBatch(records);
                writer.flush();
                metrics.incrementFlushes();
                log.info("Rollup '{}': wrote {} records from {} source files",
                        config.name, records.size(), sourceFiles.size());
            }

            // Persisting before the field is updated keeps disk and memory in step: if saving
            // throws, both stay at the old value and the next tick retries the same window.
            // Because this runs after writeBatch, an exception from the writer also leaves the
            // window to be retried.
            saveWatermark(cutoff);
            lastWatermark = cutoff;

        } catch (Exception e) {
            log.error("Rollup error for {}: {}", config.name, e.getMessage(), e);
            metrics.incrementErrors();
        }
    }

    /**
     * Folds every in-window record of one file into buckets, with one long slot per configured
     * metric in config order. A file that cannot be opened is logged, counted and skipped. A
     * failure mid-file keeps the records already folded in and drops the rest of that file. In
     * both cases run still advances the watermark.
     */
    private void readAndAccumulate(Path file, Map<RollupKey, long[]> buckets, long cutoff) {
        LocalInputFile inputFile = new LocalInputFile(file.toFile());
        ParquetReader<GenericRecord> reader;
        try {
            reader = AvroParquetReader.<GenericRecord>builder(inputFile)
                    .withDataModel(GenericData.get())
                    .build();
        } catch (Exception e) {
            // The builder may already have opened a stream through newStream before failing, and
            // that RandomAccessFile would otherwise stay open.
            inputFile.closeOnBuildFailure();
            log.error("Error reading source file {} for rollup {}: {}", file, config.name, e.getMessage(), e);
            metrics.incrementErrors();
            return;
        }

        try {
            GenericRecord record;
            while ((record = reader.read()) != null) {
                Object tsObj = record.get(timeBucketField);
                if (tsObj == null) continue;
                // A non-numeric timestamp throws ClassCastException, which ends reading of this
                // file through the catch below.
                long timestamp = ((Number) tsObj).longValue();

                // The window is half-open. Records before the watermark went into an earlier tick,
                // and records at or after the cutoff belong to a bucket that is still open.
                if (timestamp < lastWatermark || timestamp >= cutoff) continue;

                // Truncates down to the bucket start: with 60000 ms buckets, 125000 becomes 120000
                // and 59999 becomes 0.
                long targetBucket = (timestamp / granularityMillis) * granularityMillis;

                String[] dims = new String[config.groupBy.size()];
                for (int i = 0; i < config.groupBy.size(); i++) {
                    CGigaContextConfig.GroupByConfig gb = config.groupBy.get(i);
                    Object val = record.get(gb.sourceField);
                    // A missing dimension becomes the empty string here, so it groups together
                    // with any record whose field is literally empty.
                    dims[i] = val != null ? val.toString() : "";
                }

                RollupKey key = new RollupKey(targetBucket, dims);
                // New accumulators start at zero, except min slots, which start at Long.MAX_VALUE
                // so that the first value replaces them.
                long[] acc = buckets.computeIfAbsent(key, k -> {
                    long[] newAcc = new long[config.metrics.size()];
                    for (int j = 0; j < config.metrics.size(); j++) {
                        if (config.metrics.get(j).operation == CGigaContextConfig.AggregateOperation.min) {
                            newAcc[j] = Long.MAX_VALUE;
                        }
                    }
                    return newAcc;
                });

                for (int i = 0; i < config.metrics.size(); i++) {
                    CGigaContextConfig.MetricConfig mc = config.metrics.get(i);
                    Object val = record.get(mc.sourceField);
                    // Missing or non-numeric metric values count as 0, and fractional values are
                    // truncated by longValue.
                    long numVal = val instanceof Number ? ((Number) val).longValue() : 0L;
                    switch (mc.operation) {
                        case sum -> acc[i] += numVal;
                        // count adds the source field's value rather than 1, so it behaves like
                        // sum over a field that already holds counts.
                        case count -> acc[i] += numVal;
                        case min -> acc[i] = Math.min(acc[i], numVal);
                        case max -> acc[i] = Math.max(acc[i], numVal);
                    }
                }
                // Counted once for each record that landed in a bucket, not for each record read.
                metrics.incrementOffered();
            }
        } catch (Exception e) {
            log.error("Error reading source file {} for rollup {}: {}", file, config.name, e.getMessage(), e);
            metrics.incrementErrors();
        } finally {
            try { reader.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Turns one bucket into a record built from the writer's schema. Dimension and metric slots
     * are matched to config.groupBy and config.metrics by index, in the same order used when
     * accumulating.
     */
    private GenericRecord buildRecord(RollupKey key, long[] acc) {
        GenericRecord record = writer.newRecord();

        // Write truncated time bucket on the same field as source
        record.put(timeBucketField, key.timeBucket);

        // Write groupBy dimensions
        for (int i = 0; i < config.groupBy.size(); i++) {
            CGigaContextConfig.GroupByConfig gb = config.groupBy.get(i);
            // outputField renames the dimension; when it is absent, the source field name is
            // reused.
            String outputName = gb.outputField != null ? gb.outputField : gb.sourceField;
            record.put(outputName, key.dimensions[i]);
        }

        // Write aggregated metrics
        for (int i = 0; i < config.metrics.size(); i++) {
            long val = acc[i];
            // A min slot still holding its Long.MAX_VALUE starting value is written as 0.
            if (config.metrics.get(i).operation == CGigaContextConfig.AggregateOperation.min
                    && val == Long.MAX_VALUE) {
                val = 0L;
            }
            // Metrics are written under the metric name, although they were read from sourceField.
            record.put(config.metrics.get(i).name, val);
        }

        return record;
    }

    /**
     * Reads source files and accumulates bidirectional metric pairs.
     * For each metric (e.g., Bytes), reads {@code {name}1To2} and {@code {name}2To1}
     * from the source record and accumulates them independently.
     */
    private void readAndAccumulateBidir(Path file, Map<RollupKey, BidirAccumulator> buckets, long cutoff) {
        // Besides the metric pairs, this path takes FirstSeenTime as a minimum and LastSeenTime as
        // a maximum over each bucket. It builds dimensions through extractDimension, so a missing
        // dimension is null here rather than the empty string used by readAndAccumulate.
        LocalInputFile inputFile = new LocalInputFile(file.toFile());
        ParquetReader<GenericRecord> reader;
        try {
            reader = AvroParquetReader.<GenericRecord>builder(inputFile)
                    .withDataModel(GenericData.get())
                    .build();
        } catch (Exception e) {
            inputFile.closeOnBuildFailure();
            log.error("Error reading source file {} for rollup {}: {}", file, config.name, e.getMessage(), e);
            metrics.incrementErrors();
            return;
        }

        try {
            GenericRecord record;
            while ((record = reader.read()) != null) {
                Object tsObj = record.get(timeBucketField);
                if (tsObj == null) continue;
                long timestamp = ((Number) tsObj).longValue();

                // Same half-open [lastWatermark, cutoff) window as the single-direction path.
                if (timestamp < lastWatermark || timestamp >= cutoff) continue;

                long targetBucket = (timestamp / granularityMillis) * granularityMillis;

                String[] dims = new String[config.groupBy.size()];
                for (int i = 0; i < config.groupBy.size(); i++) {
                    dims[i] = extractDimension(record, config.groupBy.get(i));
                }

                RollupKey key = new RollupKey(targetBucket, dims);
                BidirAccumulator acc = buckets.computeIfAbsent(key, k -> {
                    BidirAccumulator newAcc = new BidirAccumulator(config.metrics.size());
                    for (int j = 0; j < config.metrics.size(); j++) {
                        if (config.metrics.get(j).operation == CGigaContextConfig.AggregateOperation.min) {
                            newAcc.values1to2[j] = Long.MAX_VALUE;
                            newAcc.values2to1[j] = Long.MAX_VALUE;
                        }
                    }
                    return newAcc;
                });

                for (int i = 0; i < config.metrics.size(); i++) {
                    CGigaContextConfig.MetricConfig mc = config.metrics.get(i);
                    // Values come from the metric name plus a direction suffix, not from
                    // sourceField; each direction uses 0 when its field is missing or non-numeric.
                    Object v1 = record.get(mc.name + "1To2");
                    Object v2 = record.get(mc.name + "2To1");
                    long n1 = v1 instanceof Number ? ((Number) v1).longValue() : 0L;
                    long n2 = v2 instanceof Number ? ((Number) v2).longValue() : 0L;
                    switch (mc.operation) {
                        // sum and count both add the raw values, separately for each direction.
                        case sum, count -> {
                            acc.values1to2[i] += n1;
                            acc.values2to1[i] += n2;
                        }
                        case min -> {
                            acc.values1to2[i] = Math.min(acc.values1to2[i], n1);
                            acc.values2to1[i] = Math.min(acc.values2to1[i], n2);
                        }
                        case max -> {
                            acc.values1to2[i] = Math.max(acc.values1to2[i], n1);
                            acc.values2to1[i] = Math.max(acc.values2to1[i], n2);
                        }
                    }
                }

                // Pass through conversation-scoped aggregates
                Object tst = record.get("FirstSeenTime");
                Object et = record.get("LastSeenTime");
                if (tst instanceof Number) {
                    // trueStartTime starts at Long.MAX_VALUE and endTime at 0, so the first
                    // numeric value sets each; records without these fields leave them unchanged.
                    acc.trueStartTime = Math.min(acc.trueStartTime, ((Number) tst).longValue());
                }
                if (et instanceof Number) {
                    acc.endTime = Math.max(acc.endTime, ((Number) et).longValue());
                }

                metrics.incrementOffered();
            }
        } catch (Exception e) {
            log.error("Error reading source file {} for rollup {}: {}", file, config.name, e.getMessage(), e);
            metrics.incrementErrors();
        } finally {
            try { reader.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Builds an Avro record from a bidirectional accumulator.
     * Metric fields are written as {@code {name}1To2} and {@code {name}2To1}.
     */
    private GenericRecord buildBidirRecord(RollupKey key, BidirAccumulator acc) {
        GenericRecord record = writer.newRecord();

        record.put(timeBucketField, key.timeBucket);

        for (int i = 0; i < config.groupBy.size(); i++) {
            CGigaContextConfig.GroupByConfig gb = config.groupBy.get(i);
            String out = gb.outputField != null ? gb.outputField : gb.sourceField;
            String dim = key.dimensions[i];
            var t = gb.type;
            // ip_address keys are split back into two columns: a v4: key fills _v4 and nulls _v6.
            // Any other non-null key is taken as v6: form, and the hex after its three-character
            // prefix is decoded into _v6.
            if (t == CGigaContextConfig.FieldType.ip_address) {
                if (dim == null) {
                    record.put(out + "_v4", null);
                    record.put(out + "_v6", null);
                } else if (dim.startsWith("v4:")) {
                    // Reverses extractDimension's unsigned decimal form: v4:167772161 parses to
                    // 167772161 before being passed to uint32ToV4Bytes.
                    record.put(out + "_v4", CGigaContextFieldExtractor.uint32ToV4Bytes(Long.parseUnsignedLong(dim.substring(3))));
                    record.put(out + "_v6", null);
                } else {
                    record.put(out + "_v4", null);
                    record.put(out + "_v6", ByteBuffer.wrap(hexToBytes(dim.substring(3))));
                }
            } else if (t == CGigaContextConfig.FieldType.uint32 || t == CGigaContextConfig.FieldType.uint16
                    || t == CGigaContextConfig.FieldType.uint8) {
                // uint32, uint16 and uint8 keys go back out as Integer, and int64, uint64 and
                // mac_address keys as Long, each parsed from the decimal string held in the key;
                // any other type is written as the string itself.
                record.put(out, dim != null ? Integer.parseInt(dim) : null);
            } else if (t == CGigaContextConfig.FieldType.int64 || t == CGigaContextConfig.FieldType.uint64
                    || t == CGigaContextConfig.FieldType.mac_address) {
                record.put(out, dim != null ? Long.parseLong(dim) : null);
            } else {
                record.put(out, dim);
            }
        }

        for (int i = 0; i < config.metrics.size(); i++) {
            String name = config.metrics.get(i).name;
            long v1to2 = acc.values1to2[i];
            long v2to1 = acc.values2to1[i];
            if (config.metrics.get(i).operation == CGigaContextConfig.AggregateOperation.min) {
                if (v1to2 == Long.MAX_VALUE) v1to2 = 0L;
                if (v2to1 == Long.MAX_VALUE) v2to1 = 0L;
            }
            record.put(name + "1To2", v1to2);
            record.put(name + "2To1", v2to1);
        }

        // Conversation-scoped aggregates
        record.put("FirstSeenTime", acc.trueStartTime == Long.MAX_VALUE ? 0L : acc.trueStartTime);
        record.put("LastSeenTime", acc.endTime);

        return record;
    }

    /**
     * Turns a group-by field into the string stored in RollupKey. For ip_address, the _v4 and _v6
     * columns merge into one prefixed key, and _v4 wins when both are set; null means neither
     * column had a value.
     */
    private String extractDimension(GenericRecord record, CGigaContextConfig.GroupByConfig gb) {
        if (gb.type == CGigaContextConfig.FieldType.ip_address) {
            Object v4 = record.get(gb.sourceField + "_v4");
            Object v6 = record.get(gb.sourceField + "_v6");
            if (v4 != null) {
                // duplicate() reads from a copy of the position, so the record's own buffer is not
                // consumed. getInt reads the first four bytes big-endian, so bytes 0A 00 00 01
                // give v4:167772161.
                ByteBuffer bb = v4 instanceof ByteBuffer ? ((ByteBuffer) v4).duplicate() : ByteBuffer.wrap((byte[]) v4);
                return "v4:" + Integer.toUnsignedString(bb.getInt());
            } else if (v6 != null) {
                byte[] bytes;
                if (v6 instanceof ByteBuffer) {
                    ByteBuffer bb = ((ByteBuffer) v6).duplicate();
                    bytes = new byte[bb.remaining()];
                    bb.get(bytes);
                } else {
                    bytes = (byte[]) v6;
                }
                // Lowercase hex with two digits per byte, so a 16-byte value becomes 32 characters
                // after the prefix.
                return "v6:" + bytesToHex(bytes);
            }
            return null;
        }
        Object val = record.get(gb.sourceField);
        // Other fields use toString; for example, a Long 443 becomes 443, which buildBidirRecord
        // parses back according to the field type.
        return val != null ? val.toString() : null;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // %02x on a negative byte still prints two digits, because Formatter treats it as
        // unsigned: -1 formats as ff.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        // Each pair of characters becomes one byte, as the inverse of bytesToHex: ff01 gives the
        // bytes -1 and 1.
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return out;
    }

    /**
     * Finds source stream Parquet files that may contain data after the given timestamp.
     * Scans partition directories from the watermark date to the current date.
     */
    private List<Path> findSourceFiles(Path sourceDir, long fromTimestamp) throws IOException {
        // Negative watermarks are clamped to the epoch. The scan starts at UTC midnight of the
        // watermark's day, so files from that day holding records just after the watermark are
        // included; a watermark of 0 starts from the epoch's day.
        ZonedDateTime startDate = Instant.ofEpochMilli(Math.max(fromTimestamp, 0))
                .atZone(ZoneOffset.UTC)
                .toLocalDate()
                .atStartOfDay(ZoneOffset.UTC);
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);

        List<Path> files = new ArrayList<>();
        ZonedDateTime date = startDate;
        // Includes today: the loop visits each UTC day directory from startDate to now, so a
        // watermark late on one day and a now early the next day scans both days. Files are chosen
        // only by day directory; window limits are applied per record when the files are read.
        while (!date.isAfter(now)) {
            String year = String.format("year=%04d", date.getYear());
            String month = String.format("month=%02d", date.getMonthValue());
            String day = String.format("day=%02d", date.getDayOfMonth());

            // Directory names are zero-padded as year=YYYY, month=MM and day=DD by the format
            // strings above.
            Path dayDir = sourceDir.resolve(year).resolve(month).resolve(day);
            if (Files.exists(dayDir)) {
                // The day directory is walked recursively, so .parquet files in any subdirectory
                // beneath it are picked up too.
                Files.walkFileTree(dayDir, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                            throws IOException {
                        if (file.toString().endsWith(".parquet")) {
                            files.add(file);
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
            date = date.plusDays(1);
        }
        return files;
    }

    /**
     * A missing file gives 0, and so does unreadable or non-numeric content, which is logged
     * rather than thrown so that construction does not fail on it.
     */
    private long loadWatermark() {
        try {
            if (!Files.exists(watermarkFile)) {
                return 0L;
            }
            String content = Files.readString(watermarkFile).trim();
            return Long.parseLong(content);
        } catch (Exception e) {
            log.warn("Could not load watermark for {}: {}", config.name, e.getMessage());
            return 0L;
        }
    }

    private void saveWatermark(long watermark) throws IOException {
        Files.createDirectories(watermarkFile.getParent());
        // Writing a sibling temp file and then moving it over the target means a reader never sees
        // a partly written number.
        Path tmp = watermarkFile.resolveSibling(".rollup_watermark.tmp");
        Files.writeString(tmp, Long.toString(watermark));
        try {
            Files.move(tmp, watermarkFile, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // If the file system refuses an atomic move, a plain replacing move is used instead.
            Files.move(tmp, watermarkFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Composite key for grouping rollup records.
     */
    static class RollupKey {
        final long timeBucket;
        final String[] dimensions;
        /**
         * The hash is computed once, at construction. The dimensions array is stored as given, so
         * it must not change after the key goes into a map.
         */
        private final int hash;

        RollupKey(long timeBucket, String[] dimensions) {
            this.timeBucket = timeBucket;
            this.dimensions = dimensions;
            // Arrays.hashCode accepts null elements, so keys with null dimensions hash and compare
            // normally.
            this.hash = 31 * Long.hashCode(timeBucket) + Arrays.hashCode(dimensions);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RollupKey that)) return false;
            // Equality compares the bucket and every dimension in order by value, so records with
            // the same bucket and group values share one accumulator.
            return timeBucket == that.timeBucket && Arrays.equals(dimensions, that.dimensions);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Accumulator for bidirectional rollup metrics.
     * Tracks independent values for 1To2 and 2To1 directions.
     */
    static class BidirAccumulator {
        final long[] values1to2;
        final long[] values2to1;
        /**
         * Starting values let the first FirstSeenTime lower trueStartTime and the first
         * non-negative LastSeenTime raise endTime.
         */
        long trueStartTime = Long.MAX_VALUE;
        long endTime = 0L;

        /**
         * Both arrays are indexed like config.metrics; entries start at zero, and the caller
         * resets the min slots.
         */
        BidirAccumulator(int metricCount) {
            this.values1to2 = new long[metricCount];
            this.values2to1 = new long[metricCount];
        }
    }

    /**
     * Local file implementation of Parquet's InputFile interface.
     * Tracks the opened stream so callers can clean up if the reader build fails.
     */
    static class LocalInputFile implements InputFile {
        private final File file;
        /**
         * Holds the most recent stream from newStream; closeOnBuildFailure closes only that one.
         */
        private LocalSeekableInputStream openedStream;

        LocalInputFile(File file) {
            this.file = file;
        }

        @Override
        public long getLength() throws IOException {
            return file.length();
        }

        @Override
        public SeekableInputStream newStream() throws IOException {
            // Each call opens a new RandomAccessFile and replaces the tracked stream.
            openedStream = new LocalSeekableInputStream(file);
            return openedStream;
        }

        /**
         * Called only when the reader builder throws; after a successful build, the read methods
         * close the reader instead.
         */
        void closeOnBuildFailure() {
            if (openedStream != null) {
                try {
                    openedStream.close();
                } catch (IOException ignored) {
                }
                openedStream = null;
            }
        }
    }

    /**
     * RandomAccessFile wrapper implementing Parquet's SeekableInputStream.
     */
    static class LocalSeekableInputStream extends SeekableInputStream {
        private final RandomAccessFile raf;

        LocalSeekableInputStream(File file) throws IOException {
            this.raf = new RandomAccessFile(file, "r");
        }

        @Override
        public long getPos() throws IOException {
            return raf.getFilePointer();
        }

        @Override
        public void seek(long newPos) throws IOException {
            raf.seek(newPos);
        }

        @Override
        public void readFully(byte[] bytes) throws IOException {
            raf.readFully(bytes);
        }

        @Override
        public void readFully(byte[] bytes, int start, int len) throws IOException {
            raf.readFully(bytes, start, len);
        }

        @Override
        public int read(ByteBuffer buf) throws IOException {
            // Copies through a temporary array sized to the buffer's remaining space; at end of
            // file n is -1 and the buffer is left unchanged.
            byte[] temp = new byte[buf.remaining()];
            int n = raf.read(temp);
            if (n > 0) {
                buf.put(temp, 0, n);
            }
            return n;
        }

        @Override
        public void readFully(ByteBuffer buf) throws IOException {
            byte[] temp = new byte[buf.remaining()];
            // RandomAccessFile.readFully throws EOFException if the file ends before the array is
            // full, so buf is filled only on success.
            raf.readFully(temp);
            buf.put(temp);
        }

        @Override
        public int read() throws IOException {
            return raf.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return raf.read(b, off, len);
        }

        @Override
        public void close() throws IOException {
            raf.close();
        }
    }

    /**
     * Exposes the bucket width resolved from config at construction.
     */
    public long getGranularityMillis() {
        return granularityMillis;
    }

    public String getName() {
        return config.name;
    }

    public CGigaContextParquetWriter getWriter() {
        return writer;
    }
}
