package ros.gigacontext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.PositionOutputStream;

/**
 * Writes Avro GenericRecords to rotated Parquet files in the directory layout:
 * <pre>
 * {dataPath}/{nodeId}/{streamName}/year=Y/month=M/day=D/{YYYYMMDD_HHmm}_{startHex}_{endHex}.parquet
 * </pre>
 */
public class CGigaContextParquetWriter implements GigaContextWriter {

    /**
     * Writer state is held in plain fields and only the callback is volatile. write, flush and
     * close must therefore be called from one thread or under external synchronisation.
     */
    private static final Logger log = LogManager.getLogger(CGigaContextParquetWriter.class);

    private static final Schema AVRO_TIMESTAMP_MILLIS =
            LogicalTypes.timestampMillis().addToSchema(Schema.create(Schema.Type.LONG));

    private final String dataPath;
    private final String nodeId;
    private final String streamName;
    private final Schema avroSchema;
    private final CGigaContextConfig.StorageConfig storageConfig;
    private final CGigaContextMetrics metrics;
    private final Set<String> uint64Columns;
    private final Set<String> uint16Columns;
    private final Set<String> uuidColumns;

    private ParquetWriter<GenericRecord> currentWriter;
    private Path currentTmpPath;
    private long currentRecordCount;
    private long currentFileStartTime;
    private String currentFileWallClockBase; // "YYYYMMDD_HHmm" — the file-open (clock) time
    /**
     * This is also the min/max fallback when no record supplied a Long value in the tracked time
     * fields.
     */
    private long currentFileOpenEpochSec;   // epoch-second fallback for empty files
    // Actual epoch-second range of time-indexed data in this file (not wall-clock).
    // Initialised to MAX/MIN so min/max work correctly.
    private long currentDataMinTimeSec = Long.MAX_VALUE;
    private long currentDataMaxTimeSec = Long.MIN_VALUE;
    // Which Avro long fields (epoch-ms) to inspect for data time range (null = don't track)
    private String dataStartTimeField;
    private String dataEndTimeField;

    /**
     * The field is volatile so the callback can be swapped from another thread. It is read once
     * into a local before invocation.
     */
    private volatile FileFinalisedCallback onFileFinalised;

    /**
     * Callback invoked after each Parquet file is finalised (rename complete).
     */
    @FunctionalInterface
    public interface FileFinalisedCallback {
        /**
         * startMs and endMs are epoch seconds multiplied by 1000, so sub-second precision is lost.
         * sizeBytes is measured after any footer annotation.
         */
        void accept(Path path, long startMs, long endMs, long sizeBytes);
    }

    public void setOnFileFinalised(FileFinalisedCallback cb) {
        this.onFileFinalised = cb;
    }

    /**
     * Configure which Avro record fields contain the start/end timestamps (epoch-ms)
     * used to compute the actual data time range for the filename.
     */
    public void setDataTimeFields(String startField, String endField) {
        // Either field may be null to disable tracking of that bound independently.
        this.dataStartTimeField = startField;
        this.dataEndTimeField = endField;
    }

    public CGigaContextParquetWriter(String dataPath, String nodeId, String streamName,
                                      List<CGigaContextConfig.FieldConfig> fields,
                                      CGigaContextConfig.StorageConfig storageConfig,
                                      CGigaContextMetrics metrics) {
        this.dataPath = dataPath;
        this.nodeId = nodeId;
        this.streamName = streamName;
        this.storageConfig = storageConfig;
        this.metrics = metrics;
        this.avroSchema = buildSchema(streamName, fields);
        this.uint64Columns = computeUint64Columns(this.avroSchema);
        this.uint16Columns = computeUint16Columns(this.avroSchema);
        this.uuidColumns = computeUuidColumns(this.avroSchema);
    }

    /**
     * Constructor that accepts a pre-built Avro schema directly.
     */
    public CGigaContextParquetWriter(String dataPath, String nodeId, String streamName,
                                      Schema avroSchema,
                                      CGigaContextConfig.StorageConfig storageConfig,
                                      CGigaContextMetrics metrics) {
        this.dataPath = dataPath;
        this.nodeId = nodeId;
        this.streamName = streamName;
        this.storageConfig = storageConfig;
        this.metrics = metrics;
        this.avroSchema = avroSchema;
        this.uint64Columns = computeUint64Columns(this.avroSchema);
        this.uint16Columns = computeUint16Columns(this.avroSchema);
        this.uuidColumns = computeUuidColumns(this.avroSchema);
    }

    /**
     * Identify columns that should be INT64/UINT_64: fields ending in "1To2" or "2To1".
     */
    private static Set<String> computeUint64Columns(Schema schema) {
        // Matching is by name suffix only, so the 1To2/2To1 metric columns from the rollup and
        // composite schemas are picked up automatically.
        Set<String> cols = new HashSet<>();
        for (Schema.Field f : schema.getFields()) {
            String n = f.name();
            if (n.endsWith("1To2") || n.endsWith("2To1")) {
                cols.add(n);
            }
        }
        return cols;
    }

    /**
     * Identify columns that should be INT32/UINT_16: proto and IpProtoType.
     */
    private static Set<String> computeUint16Columns(Schema schema) {
        Set<String> cols = new HashSet<>();
        for (Schema.Field f : schema.getFields()) {
            String n = f.name();
            // Matching is by exact, case-sensitive name.
            if (n.equals("proto") || n.equals("IpProtoType")) {
                cols.add(n);
            }
        }
        return cols;
    }

    /**
     * Identify columns that should be FIXED_LEN_BYTE_ARRAY(16)/UUID:
     * optional fields (union schema) containing a fixed(16) type.
     * Always applied when any UUID columns exist.
     */
    private static Set<String> computeUuidColumns(Schema schema) {
        Set<String> cols = new HashSet<>();
        for (Schema.Field f : schema.getFields()) {
            Schema fieldSchema = f.schema();
            // Only nullable (union) fixed(16) fields qualify; a non-union fixed(16) field is not
            // annotated.
            if (fieldSchema.getType() == Schema.Type.UNION) {
                for (Schema s : fieldSchema.getTypes()) {
                    if (s.getType() == Schema.Type.FIXED && s.getFixedSize() == 16) {
                        cols.add(f.name());
                        break;
                    }
                }
            }
        }
        return cols;
    }

    private static SchemaBuilder.FieldAssembler<Schema> addTypedField(
            SchemaBuilder.FieldAssembler<Schema> assembler,
            String name, CGigaContextConfig.FieldType type) {
        return switch (type) {
            // MAC addresses are stored as a long, not as a string.
            case int64, uint64, mac_address ->
                assembler.name(name).type().nullable().longType().noDefault();
            case uint32, uint16, uint8 ->
                assembler.name(name).type().nullable().intType().noDefault();
            // No column with the plain name is produced. Records must populate name_v4 and/or
            // name_v6 instead.
            case ip_address -> {
                // Split into two nullable bytes fields: name_v4 (IPv4) and name_v6 (IPv6).
                SchemaBuilder.FieldAssembler<Schema> a =
                        assembler.name(name + "_v4").type().nullable().bytesType().noDefault();
                yield a.name(name + "_v6").type().nullable().bytesType().noDefault();
            }
            // Every other field type, including string, becomes a nullable string.
            default -> assembler.name(name).type().nullable().stringType().noDefault();
        };
    }

    /**
     * Build an Avro schema dynamically from CGigaContextConfig field definitions.
     * All fields are nullable (optional) to tolerate missing columns.
     */
    public static Schema buildSchema(String name, List<CGigaContextConfig.FieldConfig> fields) {
        // Avro record names allow only letters, digits and underscores, e.g. "a-b.c" becomes
        // "a_b_c".
        SchemaBuilder.FieldAssembler<Schema> assembler =
                SchemaBuilder.record(name.replaceAll("[^a-zA-Z0-9_]", "_"))
                        .namespace("ros.gigacontext")
                        .fields();

        for (CGigaContextConfig.FieldConfig field : fields) {
            assembler = addTypedField(assembler, field.name, field.type);
        }

        return assembler.endRecord();
    }

    /**
     * Build an Avro schema for aggregate views.
     * Contains a time bucket column, all group-by columns and metric columns.
     */
    public static Schema buildAggregateSchema(String name,
                                               List<CGigaContextConfig.GroupByConfig> groupBy,
                                               List<CGigaContextConfig.MetricConfig> metricConfigs,
                                               String timeBucketField) {
        SchemaBuilder.FieldAssembler<Schema> assembler =
                SchemaBuilder.record(name.replaceAll("[^a-zA-Z0-9_]", "_"))
                        .namespace("ros.gigacontext")
                        .fields();

        // Time bucket column
        assembler = assembler.name(timeBucketField != null ? timeBucketField : "ts")
                .type().longType().noDefault();

        // Group-by columns — always string-typed for aggregates
        for (CGigaContextConfig.GroupByConfig gb : groupBy) {
            String outputName = gb.outputField != null ? gb.outputField : gb.sourceField;
            assembler = assembler.name(outputName).type().nullable().stringType().noDefault();
        }

        // Metric columns — always long for aggregates
        for (CGigaContextConfig.MetricConfig m : metricConfigs) {
            // Metric columns are non-nullable, so writing a record with a null metric fails. They
            // also lack the 1To2/2To1 suffix and are not annotated unsigned.
            assembler = assembler.name(m.name).type().longType().noDefault();
        }

        return assembler.endRecord();
    }

    /**
     * Build schema for bidirectional periodic rollup views.
     * Group-by columns keep their configured types; metrics split into 1To2 / 2To1 pairs;
     * timestamps are proper timestamp-millis.
     */
    public static Schema buildBidirectionalRollupSchema(String name,
                                                         List<CGigaContextConfig.GroupByConfig> groupBy,
                                                         List<CGigaContextConfig.MetricConfig> metricConfigs,
                                                         String timeBucketField) {
        SchemaBuilder.FieldAssembler<Schema> assembler =
                SchemaBuilder.record(name.replaceAll("[^a-zA-Z0-9_]", "_"))
                        .namespace("ros.gigacontext")
                        .fields();

        // Time bucket column (timestamp-millis)
        assembler = assembler.name(timeBucketField != null ? timeBucketField : "ts")
                .type(AVRO_TIMESTAMP_MILLIS).noDefault();

        // Group-by columns — use configured type (IP addresses → bytes, etc.)
        for (CGigaContextConfig.GroupByConfig gb : groupBy) {
            String out = gb.outputField != null ? gb.outputField : gb.sourceField;
            assembler = addTypedField(assembler, out,
                    gb.type != null ? gb.type : CGigaContextConfig.FieldType.string);
        }

        // Metric columns — split into direction pairs
        for (CGigaContextConfig.MetricConfig m : metricConfigs) {
            // For example, metric "bytes" becomes "bytes1To2" and "bytes2To1". These suffixes make
            // the writer annotate the columns as UINT_64.
            assembler = assembler.name(m.name + "1To2").type().longType().noDefault();
            assembler = assembler.name(m.name + "2To1").type().longType().noDefault();
        }

        // Bidirectional flow timing
        assembler = assembler.name("FirstSeenTime").type(AVRO_TIMESTAMP_MILLIS).noDefault();
        assembler = assembler.name("LastSeenTime").type(AVRO_TIMESTAMP_MILLIS).noDefault();

        return assembler.endRecord();
    }

    /**
     * Build schema for composite rollup Parquet tracking.
     * Key fields use their configured types (uint32→int, uint16→int, uint8→int).
     * Metrics split into 1To2/2To1 pairs as longs.
     */
    public static Schema buildCompositeSchema(String name,
                                               List<CGigaContextConfig.CompositeKeyFieldConfig> keyFields,
                                               List<CGigaContextConfig.MetricConfig> metrics) {
        return buildCompositeSchema(name, keyFields, metrics, false);
    }

    public static Schema buildCompositeSchema(String name,
                                               List<CGigaContextConfig.CompositeKeyFieldConfig> keyFields,
                                               List<CGigaContextConfig.MetricConfig> metrics,
                                               boolean includeSessionUUID) {
        SchemaBuilder.FieldAssembler<Schema> assembler =
                SchemaBuilder.record(name.replaceAll("[^a-zA-Z0-9_]", "_"))
                        .namespace("ros.gigacontext")
                        .fields();

        // Timestamp bucket
        assembler = assembler.name("ts")
                .type(AVRO_TIMESTAMP_MILLIS).noDefault();

        // Key fields by their configured type
        for (CGigaContextConfig.CompositeKeyFieldConfig kf : keyFields) {
            assembler = addTypedField(assembler, kf.name, kf.type);
        }

        // Metrics as bidirectional pairs
        for (CGigaContextConfig.MetricConfig mc : metrics) {
            assembler = assembler.name(mc.name + "1To2").type().longType().noDefault();
            assembler = assembler.name(mc.name + "2To1").type().longType().noDefault();
        }

        // Timing
        assembler = assembler.name("FirstSeenTime").type(AVRO_TIMESTAMP_MILLIS).noDefault();
        assembler = assembler.name("LastSeenTime").type(AVRO_TIMESTAMP_MILLIS).noDefault();

        // Conditionally add SessionUUID: nullable fixed 16 bytes
        if (includeSessionUUID) {
            // A nullable fixed(16) field is exactly what computeUuidColumns detects, so this
            // column gets the UUID annotation.
            assembler = assembler.name("SessionUUID").type().nullable().fixed("SessionUUID").size(16).noDefault();
        }

        return assembler.endRecord();
    }

    @Override
    public void write(GenericRecord record) throws IOException {
        // The file is opened lazily, so its directory and name base come from the wall-clock time
        // of the first write, not of the data.
        ensureWriter();
        currentWriter.write(record);
        currentRecordCount++;
        metrics.incrementWritten();
        trackDataTime(record);
    }

    @Override
    public void writeBatch(List<GenericRecord> records) throws IOException {
        // An empty batch opens no file, so it never creates an empty Parquet file.
        if (records.isEmpty()) return;
        ensureWriter();
        for (GenericRecord record : records) {
            currentWriter.write(record);
            currentRecordCount++;
            trackDataTime(record);
        }
        // Metrics are updated only after the whole batch is written; if a write throws midway, the
        // records already written are not counted.
        metrics.addWritten(records.size());
    }

    private void trackDataTime(GenericRecord record) {
        if (dataStartTimeField != null) {
            Object sv = record.get(dataStartTimeField);
            // Only Long values count; null or other types are ignored.
            if (sv instanceof Long) {
                // Truncating division: 5_999 ms becomes 5 s.
                long sec = (Long) sv / 1000L;
                if (sec < currentDataMinTimeSec) currentDataMinTimeSec = sec;
            }
        }
        if (dataEndTimeField != null) {
            Object ev = record.get(dataEndTimeField);
            if (ev instanceof Long) {
                long sec = (Long) ev / 1000L;
                if (sec > currentDataMaxTimeSec) currentDataMaxTimeSec = sec;
            }
        }
    }

    @Override
    public boolean shouldFlush() {
        // Without an open file there is nothing to flush, so idle intervals produce no files.
        if (currentWriter == null) return false;
        if (currentRecordCount >= storageConfig.maxBufferRecords) return true;
        // Age is measured from when the file was opened, not from the last write.
        long elapsed = System.currentTimeMillis() - currentFileStartTime;
        return elapsed >= storageConfig.flushIntervalSeconds * 1000L;
    }

    @Override
    public void flush() throws IOException {
        if (currentWriter != null) {
            // flush counts a flush in metrics, but close does not.
            closeCurrentFile();
            metrics.incrementFlushes();
        }
    }

    @Override
    public void close() throws IOException {
        if (currentWriter != null) {
            closeCurrentFile();
        }
    }

    /**
     * Write a zero-record placeholder Parquet file for an interval that had no data.
     *
     * @param startMs interval start (epoch-ms)
     * @param endMs   interval end   (epoch-ms) — used for the filename epoch range
     */
    @Override
    public void writeEmptyFile(long startMs, long endMs) throws IOException {
        // Open a new file using the normal machinery (uses current wall-clock for the directory path)
        openNewFile();
        // Override the filename epoch-range to reflect the intended time period
        ZonedDateTime dataStart = Instant.ofEpochMilli(startMs).atZone(ZoneOffset.UTC);
        // Only the name base and range come from the interval. The year/month/day directory still
        // reflects the current wall-clock time.
        currentFileWallClockBase = DateTimeFormatter.ofPattern("yyyyMMdd_HHmm").format(dataStart);
        currentDataMinTimeSec = startMs / 1000L;
        // For example, startMs 120_000 and endMs 179_999 give the hex range 78_b3 in the filename.
        currentDataMaxTimeSec = endMs   / 1000L;
        // Immediately close — no records are written, but the file + directory are created
        closeCurrentFile();
    }

    private void ensureWriter() throws IOException {
        if (currentWriter == null) {
            openNewFile();
        }
    }

    private void openNewFile() throws IOException {
        // Partitions are based on UTC wall-clock time, independent of the data timestamps.
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        String year = String.format("%04d", now.getYear());
        String month = String.format("%02d", now.getMonthValue());
        String day = String.format("%02d", now.getDayOfMonth());

        Path dir = Path.of(dataPath, nodeId, streamName,
                "year=" + year, "month=" + month, "day=" + day);
        Files.createDirectories(dir);

        currentFileWallClockBase = DateTimeFormatter.ofPattern("yyyyMMdd_HHmm").format(now);
        currentFileOpenEpochSec = now.toEpochSecond();
        // Write to a .tmp file; closeCurrentFile() renames to the final name
        // once the actual data time range is known.
        currentTmpPath = dir.resolve(currentFileWallClockBase + ".parquet.tmp");
        // The range is reset per file so bounds never leak from the previous file.
        currentDataMinTimeSec = Long.MAX_VALUE;
        currentDataMaxTimeSec = Long.MIN_VALUE;

        // ZSTD is the default for any unrecognised or null compression setting.
        CompressionCodecName codec = CompressionCodecName.ZSTD;
        if ("snappy".equalsIgnoreCase(storageConfig.compression)) {
            codec = CompressionCodecName.SNAPPY;
        } else if ("gzip".equalsIgnoreCase(storageConfig.compression)) {
            codec = CompressionCodecName.GZIP;
        } else if ("none".equalsIgnoreCase(storageConfig.compression)) {
            codec = CompressionCodecName.UNCOMPRESSED;
        }

        OutputFile outputFile = new LocalOutputFile(currentTmpPath.toFile());

        ParquetWriter<GenericRecord> tmp = null;
        try {
            tmp = AvroParquetWriter.<GenericRecord>builder(outputFile)
                    .withSchema(avroSchema)
                    .withCompressionCodec(codec)
                    .config("parquet.compression.codec.zstd.level", String.valueOf(storageConfig.compressionLevel))
                    .withRowGroupSize(storageConfig.rowGroupSize)
                    .withPageSize(storageConfig.pageSize)
                    .withDataModel(GenericData.get())
                    .build();
            currentWriter = tmp;
            currentRecordCount = 0;
            currentFileStartTime = System.currentTimeMillis();
        } catch (IOException e) {
            if (tmp != null) {
                try { tmp.close(); } catch (Exception ex) { e.addSuppressed(ex); }
            }
            // The partial .tmp file is removed, and currentTmpPath is cleared so closeCurrentFile
            // will not try to rename it. currentWriter keeps its prior value.
            try { Files.deleteIfExists(currentTmpPath); } catch (Exception ignored) {}
            currentTmpPath = null;
            throw e;
        }
    }

    private void closeCurrentFile() throws IOException {
        if (currentWriter == null) return;
        try {
            currentWriter.close();
        } finally {
            // The writer is cleared even if close throws, so the next write opens a fresh file. If
            // close throws, the exception propagates and the .tmp file is left unrenamed.
            currentWriter = null;
        }

        // Rename .parquet.tmp → .parquet now that we know the real time range.
        // The timestamps in the filename are EPOCH SECONDS in hex (lowercase).
        // Format: {YYYYMMDD_HHmm}_{minHex}_{maxHex}.parquet
        if (currentTmpPath != null && Files.exists(currentTmpPath)) {
            // If no time-field data was seen, fall back to wall-clock epoch-seconds
            long minSec = (currentDataMinTimeSec != Long.MAX_VALUE)
                    ? currentDataMinTimeSec : currentFileOpenEpochSec;
            // If one bound is missing, only that bound falls back to the open time. The other
            // keeps its data value.
            long maxSec = (currentDataMaxTimeSec != Long.MIN_VALUE)
                    ? currentDataMaxTimeSec : currentFileOpenEpochSec;
            // For example, minSec 4096 and maxSec 4351 give "..._1000_10ff.parquet".
            String finalName = currentFileWallClockBase + "_"
                    + Long.toHexString(minSec) + "_"
                    + Long.toHexString(maxSec);
            Path finalPath = currentTmpPath.getParent().resolve(finalName + ".parquet");
            // A file finalised earlier with the same name keeps its name; this one gets a numeric suffix.
            for (int n = 1; Files.exists(finalPath); n++) {
                finalPath = currentTmpPath.getParent().resolve(finalName + "_" + n + ".parquet");
            }
            try {
                // The move stays within one directory. The fallback overwrites an existing file
                // with the same name.
                Files.move(currentTmpPath, finalPath, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFail) {
                // Fallback: replace_existing (not atomic but functional)
                Files.move(currentTmpPath, finalPath, StandardCopyOption.REPLACE_EXISTING);
            }
            currentTmpPath = null;

            // Post-close: rewrite the Parquet footer to add unsigned and UUID
            // annotations to the matching columns.
            if (!uint64Columns.isEmpty() || !uint16Columns.isEmpty() || !uuidColumns.isEmpty()) {
                Path annotatingTmp = finalPath.getParent().resolve(finalPath.getFileName() + ".annotating");
                try {
                    // The whole file is loaded into memory to rewrite its footer.
                    byte[] bytes = Files.readAllBytes(finalPath);
                    bytes = ParquetFooterInjector.annotateUnsignedColumns(bytes, uint64Columns, uint16Columns, uuidColumns);
                    Files.write(annotatingTmp, bytes);
                    try {
                        Files.move(annotatingTmp, finalPath, StandardCopyOption.ATOMIC_MOVE);
                    } catch (IOException ignored) {
                        Files.move(annotatingTmp, finalPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException annErr) {
                    // An annotation failure is not fatal. The unannotated file stays in place and
                    // is still reported to the callback.
                    log.warn("Failed to annotate unsigned columns in {}: {}", finalPath, annErr.getMessage());
                    try { Files.deleteIfExists(annotatingTmp); } catch (IOException ignored) {}
                }
            }

            // The size is taken after annotation, so it reflects the bytes actually on disk.
            long actualSize = Files.size(finalPath);
            FileFinalisedCallback cb = onFileFinalised;
            if (cb != null) {
                cb.accept(finalPath, minSec * 1000L, maxSec * 1000L, actualSize);
            }
        } else {
            // This path is reached when no file was ever created or it has already disappeared; no
            // callback fires.
            currentTmpPath = null;
        }
    }

    @Override
    public Schema getSchema() {
        return avroSchema;
    }

    @Override
    public GenericRecord newRecord() {
        return new GenericData.Record(avroSchema);
    }

    /**
     * Local filesystem OutputFile for parquet-avro.
     */
    static class LocalOutputFile implements OutputFile {
        private final File file;

        LocalOutputFile(File file) {
            this.file = file;
        }

        @Override
        public PositionOutputStream create(long blockSizeHint) throws IOException {
            // The default FileOutputStream constructor truncates, so create and createOrOverwrite
            // behave the same.
            return new LocalPositionOutputStream(new FileOutputStream(file));
        }

        @Override
        public PositionOutputStream createOrOverwrite(long blockSizeHint) throws IOException {
            return new LocalPositionOutputStream(new FileOutputStream(file, false));
        }

        @Override
        public boolean supportsBlockSize() {
            // Block-size hints are ignored on the local filesystem.
            return false;
        }

        @Override
        public long defaultBlockSize() {
            return 0;
        }
    }

    /**
     * Local filesystem PositionOutputStream with position tracking.
     */
    static class LocalPositionOutputStream extends PositionOutputStream {
        private final OutputStream fos;
        /**
         * This counts bytes handed to the buffer, not bytes flushed. Parquet records these
         * positions as footer offsets, so every write path must advance it exactly.
         */
        private long pos = 0;

        LocalPositionOutputStream(FileOutputStream fos) {
            // A 64 KiB buffer batches Parquet's many small writes.
            this.fos = new BufferedOutputStream(fos, 65536);
        }

        @Override
        public long getPos() {
            return pos;
        }

        @Override
        public void write(int b) throws IOException {
            fos.write(b);
            pos++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            fos.write(b, off, len);
            pos += len;
        }

        @Override
        public void flush() throws IOException {
            fos.flush();
        }

        @Override
        public void close() throws IOException {
            // Closing the buffered stream flushes remaining bytes before closing the file.
            fos.close();
        }
    }
}
