package ros.gigacontext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ros.servers.CFlowRecord;

/**
 * Per-stream composite engine that aggregates flow records into time-bucketed composite records.
 * Entries are kept in a ConcurrentHashMap keyed by (time bucket, key field values).
 * Periodically flushes completed buckets (older than grace period) to the writer.
 * Each composite stream gets its own Compositor instance.
 *
 * Thread safety: The ConcurrentHashMap (buckets) supports concurrent adds/removes.
 * Individual BidirectionalMetrics accumulators are updated and snapshotted inside
 * synchronized blocks on the accumulator itself.
 */
public class CGigaContextCompositor {

    private static final Logger log = LogManager.getLogger(CGigaContextCompositor.class);

    /** Thread-local reusable buffer for SessionUUID computation to avoid per-record allocation. */
    private static final ThreadLocal<ByteArrayOutputStream> KEY_BUF =
            ThreadLocal.withInitial(() -> new ByteArrayOutputStream(128));

    private final CGigaContextConfig.StreamConfig config;
    private final GigaContextWriter writer;
    private final CGigaContextMetrics metrics;
    private final long granularityMillis;
    private final String timeBucketSourceField;
    private volatile long gracePeriodMillis;
    private volatile int maxCacheEntries;
    private volatile boolean emptyFilesEnabled = false;

    /** Extractors for each key field. */
    private final List<CompositeKeyExtractor> keyExtractors;
    /** Metric configurations and their extractors. */
    private final List<CGigaContextConfig.MetricConfig> metricConfigs;
    private final Function<CFlowRecord, Object>[] metricExtractors;
    /** Cached flag: true if metric at index i uses 'min' operation (avoids enum comparison in hot loop). */
    private final boolean[] isMinMetric;

    // Key: time bucket + key field values
    private final ConcurrentHashMap<CompositeKey, BidirectionalMetrics> buckets = new ConcurrentHashMap<>();

    /**
     * Normalization mapping: compatibility key → [server1 field, server2 field].
     * Defines which flow fields correspond to server1 vs server2 for a given composite key source.
     */
    private static final Map<String, String[]> NORMALIZATION_MAP = new HashMap<>();

    /** Symmetric fields — same value regardless of which endpoint is server1 vs server2. */
    private static final Set<String> SYMMETRIC_FIELDS;

    static {
        // Index 0 is the field read when server=1, and index 1 is read otherwise. For example,
        // clientadd reads dstadd for server=1 and srcadd for server=2; port follows the server
        // side.
        NORMALIZATION_MAP.put("clientadd", new String[]{"dstadd", "srcadd"});
        NORMALIZATION_MAP.put("serveradd", new String[]{"srcadd", "dstadd"});
        NORMALIZATION_MAP.put("clientport", new String[]{"dstport", "srcport"});
        NORMALIZATION_MAP.put("serverport", new String[]{"srcport", "dstport"});
        NORMALIZATION_MAP.put("port", new String[]{"srcport", "dstport"});
        NORMALIZATION_MAP.put("clientif", new String[]{"outif", "inif"});
        NORMALIZATION_MAP.put("serverif", new String[]{"inif", "outif"});
        NORMALIZATION_MAP.put("clientmac", new String[]{"macdst", "macsrc"});
        NORMALIZATION_MAP.put("servermac", new String[]{"macsrc", "macdst"});
        NORMALIZATION_MAP.put("clientas", new String[]{"dstas", "srcas"});
        NORMALIZATION_MAP.put("serveras", new String[]{"srcas", "dstas"});

        // Symmetric fields — same value on both sides of the conversation
        SYMMETRIC_FIELDS = new HashSet<>(Arrays.asList(
            "proto", "tos", "flags", "device",
            "appid", "definedappid", "appname", "engineid", "customerid",
            "samplerate"
        ));
    }

    public CGigaContextCompositor(
            CGigaContextConfig.StreamConfig config,
            GigaContextWriter writer,
            CGigaContextFieldExtractor fieldExtractor,
            CGigaContextMetrics metrics) {
        this.config = config;
        this.writer = writer;
        this.metrics = metrics;
        this.granularityMillis = config.timeBucket.getGranularityMillis();
        this.timeBucketSourceField = config.timeBucket.sourceField;
        this.gracePeriodMillis = config.storage.gracePeriodSeconds * 1000L;
        this.maxCacheEntries = config.storage.maxCacheEntries;

        // Build key extractors — resolves normalization map inline when constructing extractors
        this.keyExtractors = new ArrayList<>();
        for (CGigaContextConfig.CompositeKeyFieldConfig kf : config.keyFields) {
            keyExtractors.add(buildKeyExtractor(kf, fieldExtractor));
        }

        // Build metric extractors and cache min-metric flags for hot-loop optimization
        this.metricConfigs = config.metrics;
        @SuppressWarnings("unchecked")
        Function<CFlowRecord, Object>[] extractors = new Function[metricConfigs.size()];
        this.isMinMetric = new boolean[metricConfigs.size()];
        for (int i = 0; i < metricConfigs.size(); i++) {
            CGigaContextConfig.MetricConfig mc = metricConfigs.get(i);
            // A count metric has no source field, so its extractor stays null. compositeSegment
            // never calls extractLong for count.
            if (mc.operation == CGigaContextConfig.AggregateOperation.count) {
                extractors[i] = null; // count doesn't need a source field
            } else {
                extractors[i] = fieldExtractor.getExtractor(mc.sourceField);
            }
            // This flag must line up index for index with metricConfigs, since
            // BidirectionalMetrics uses it to seed min slots.
            isMinMetric[i] = (mc.operation == CGigaContextConfig.AggregateOperation.min);
        }
        this.metricExtractors = extractors;
    }

    private CompositeKeyExtractor buildKeyExtractor(
            CGigaContextConfig.CompositeKeyFieldConfig kf,
            CGigaContextFieldExtractor fieldExtractor) {
        String source = kf.source;
        String[] mapping = NORMALIZATION_MAP.get(source);
        if (mapping != null) {
            Function<CFlowRecord, Object> server1Extractor = fieldExtractor.getExtractor(mapping[0]);
            Function<CFlowRecord, Object> server2Extractor = fieldExtractor.getExtractor(mapping[1]);
            return new CompositeKeyExtractor(kf, server1Extractor, server2Extractor, true);
        } else {
            // No mapping — use the field directly
            Function<CFlowRecord, Object> extractor = fieldExtractor.getExtractor(source);
            // The same extractor is passed for both positions, and directional=false makes extract
            // ignore the server side.
            return new CompositeKeyExtractor(kf, extractor, extractor, false);
        }
    }

    /**
     * Add a flow record to this compositor — splits into clean time segments
     * and processes each segment independently.
     */
    public void composite(CFlowRecord record) {
        // Both counters rise once per incoming record, before splitting, so they do not count
        // segments.
        metrics.incrementOfferedRaw();
        metrics.incrementOffered();

        // A record can yield several segments, and each one is bucketed by its own start time.
        List<CFlowRecord> segments = CGigaContextFlowSplitter.split(record);
        for (CFlowRecord seg : segments) {
            compositeSegment(seg);
        }
    }

    /**
     * Process a single clean time segment through the compositor,
     * accumulating its metrics and time range into the matching bucket entry.
     */
    private void compositeSegment(CFlowRecord record) {
        long timestamp = record.starttime;

        if (timestamp <= 0) {
            metrics.incrementErrors();
            return;
        }

        // Time bucket: floor to granularity
        long bucket = (timestamp / granularityMillis) * granularityMillis;

        // Determine server-1 vs server-2
        int server = record.server;
        // Any value other than 1 or 2 means the position is unset. It is then derived so both
        // directions of a conversation settle on the same side. When the ports are equal and
        // either address is null, the record falls to server=2.
        if (server != 1 && server != 2) {
            // Server position not set: derive it from the ports
            // server=1 if srcport < dstport, server=2 otherwise
            if (record.srcport == record.dstport) {
                // Equal ports: break tie by comparing addresses
                server = (record.srcadd != null && record.dstadd != null
                        && record.srcadd.compareTo(record.dstadd) <= 0) ? 1 : 2;
            } else {
                server = (record.srcport < record.dstport) ? 1 : 2;
            }
        }

        // Build composite key with normalized (server1, server2) field extraction
        Object[] keyValues = new Object[keyExtractors.size()];
        for (int i = 0; i < keyExtractors.size(); i++) {
            CompositeKeyExtractor ext = keyExtractors.get(i);
            Object value = ext.extract(record, server);
            keyValues[i] = normalizeKeyValue(value, ext.config.type);
        }
        // Empty strings count as missing keys here, just like null. ip_address keys are exempt and
        // may stay null; they are written as null _v4 and _v6 columns.
        if (config.skipNullKeys) {
            for (int i = 0; i < keyValues.length; i++) {
                // Skip null check for ip_address type — null ip_address keys are allowed
                if (keyExtractors.get(i).config.type == CGigaContextConfig.FieldType.ip_address) {
                    continue;
                }
                Object kv = keyValues[i];
                if (kv == null || (kv instanceof String && ((String) kv).isEmpty())) {
                    metrics.incrementErrors();
                    log.debug("Compositor '{}': skipped record with null key field '{}'",
                            config.name, keyExtractors.get(i).config.name);
                    return;
                }
            }
        }
        // The hash is computed once in the constructor, so keyValues must not be changed after
        // this point or lookups in buckets break.
        CompositeKey key = new CompositeKey(bucket, keyValues);

        // Accumulate into bucket — synchronized on bidir for atomic min/max/sum updates
        int metricCount = metricConfigs.size();
        // computeIfAbsent creates one accumulator per key even under concurrent adds. New
        // accumulators start min slots at Long.MAX_VALUE.
        BidirectionalMetrics bidir = buckets.computeIfAbsent(key, k -> new BidirectionalMetrics(
            metricCount, isMinMetric
        ));
        // A server=2 record accumulates into values1to2 and every other record into values2to1.
        // The arrays are chosen per record, so one entry holds both directions of the key.
        boolean isClientToServer = (server == 2);
        // Updates and the flush snapshot both lock the accumulator itself, so a snapshot never
        // sees half of one record's metrics.
        synchronized (bidir) {
            // An accumulator already removed by a flush is not updated; the segment goes to the
            // accumulator that is current for the key.
            if (buckets.get(key) != bidir) {
                compositeSegment(record);
                return;
            }
            long[] dirValues = isClientToServer ? bidir.values1to2 : bidir.values2to1;
            for (int i = 0; i < metricCount; i++) {
                CGigaContextConfig.MetricConfig mc = metricConfigs.get(i);
                switch (mc.operation) {
                    // extractLong yields 0 for a missing or non-numeric value. So a sum adds 0, a
                    // max compares against 0, and a min can drop to 0.
                    case count -> dirValues[i]++;
                    case sum -> {
                        long val = extractLong(metricExtractors[i], record);
                        dirValues[i] += val;
                    }
                    case max -> {
                        long val = extractLong(metricExtractors[i], record);
                        dirValues[i] = Math.max(dirValues[i], val);
                    }
                    case min -> {
                        long val = extractLong(metricExtractors[i], record);
                        dirValues[i] = Math.min(dirValues[i], val);
                    }
                    default -> { }
                }
            }
            // Track earliest starttime and latest endtime for each key
            if (bidir.trueStartTime == 0 || record.starttime < bidir.trueStartTime) {
                bidir.trueStartTime = record.starttime;
            }
            // When endtime is unset, the end is derived from the duration. For example, a start of
            // 1000 with a duration of 500 gives an end of 1500.
            long recordEnd = (record.endtime > 0) ? record.endtime : (record.starttime + record.duration);
            if (recordEnd > bidir.endTime) {
                bidir.endTime = recordEnd;
            }
        }
    }

    /**
     * Normalize a composite key field value for canonical grouping.
     * IP addresses pass through; MACs and numeric types are normalized to long.
     */
    private Object normalizeKeyValue(Object value, CGigaContextConfig.FieldType type) {
        // Numeric keys are widened to Long because Arrays.deepEquals treats Integer 5 and Long 5
        // as different. Without this, the same value could land in two entries.
        if (value == null) return null;
        switch (type) {
            case ip_address:
                // IP addresses are pre-converted to BigInteger by field extractors — pass through
                if (value instanceof BigInteger) return value;
                return value;
            case mac_address:
                // MAC addresses already converted to long from byte[] by field extractors
                if (value instanceof Long) return value;
                if (value instanceof Number) return ((Number) value).longValue();
                return value;
            case uint32:
            case uint16:
            case uint8:
                if (value instanceof Number) return ((Number) value).longValue();
                return value;
            case int64:
            case uint64:
                // Canonicalize to long so Integer and Long values produce equal keys
                if (value instanceof Number) return ((Number) value).longValue();
                return value;
            default:
                return value;
        }
    }

    /**
     * Flush completed buckets (older than grace period) and write them to parquet.
     * When the adaptive cache limit is exceeded, the grace period is temporarily
     * shortened to evict buckets faster and make room for new data.
     */
    public void flushCompletedBuckets() {
        long now = System.currentTimeMillis();
        long currentBucket = (now / granularityMillis) * granularityMillis;

        // Adaptive cache eviction: if cache is over max, flush more aggressively
        // by using a shorter effective grace period
        long effectiveGrace = gracePeriodMillis;
        int maxCache = maxCacheEntries;
        int cacheSize = buckets.size();
        // A non-positive limit turns adaptive eviction off. Above the limit, the grace period is
        // halved until enough entries are flushable. Integer halving always reaches 0, so the loop
        // ends, and at 0 every completed bucket is flushed.
        if (cacheSize > maxCache && maxCache > 0) {
            // Halve the grace period until enough entries become flushable
            while (effectiveGrace > 0 && estimateFlushable(currentBucket, effectiveGrace) < (cacheSize - maxCache)) {
                effectiveGrace /= 2;
            }
            if (effectiveGrace > 0) {
                log.info("Cache pressure: {} entries > max {}, reduced grace period to {}s for stream {}",
                        cacheSize, maxCache, effectiveGrace / 1000, config.name);
            } else {
                log.warn("Cache pressure: {} entries > max {}, flushing all completed buckets for stream {}",
                        cacheSize, maxCache, config.name);
            }
        }

        // The threshold is measured from the start of the current bucket, not from now. So a
        // bucket is held for at least the grace period after the wall-clock bucket it belongs to
        // has begun.
        long flushThreshold = currentBucket - effectiveGrace;

        List<GenericRecord> records = new ArrayList<>();

        Iterator<Map.Entry<CompositeKey, BidirectionalMetrics>> it = buckets.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<CompositeKey, BidirectionalMetrics> entry = it.next();
            CompositeKey key = entry.getKey();
            // A bucket is complete once its end is at or before the flush threshold
            if (key.timeBucket + granularityMillis <= flushThreshold) {
                BidirectionalMetrics bidir = entry.getValue();
                // The entry is removed before the snapshot, so new records for this key create a
                // fresh accumulator instead of changing the one being written.
                // Snapshot inside synchronized so the GenericRecord sees consistent metric values
                BidirectionalMetrics snapshot;
                synchronized (bidir) {
                    it.remove();
                    snapshot = bidir.snapshot();
                }
                records.add(buildRecord(key, snapshot));
            }
        }

        if (records.isEmpty()) {
            // No completed buckets — write empty file for this interval if enabled
            if (emptyFilesEnabled) {
                // The empty file covers the one granularity interval that ends at the flush
                // threshold.
                writeEmptyFile(flushThreshold - granularityMillis, flushThreshold);
            }
        } else {
            writeRecords(records);
        }

        metrics.setCacheSize(buckets.size());
    }

    /** Estimate how many buckets would be flushed with a given effective grace period. */
    private int estimateFlushable(long currentBucket, long grace) {
        long threshold = currentBucket - grace;
        int count = 0;
        for (CompositeKey key : buckets.keySet()) {
            if (key.timeBucket + granularityMillis <= threshold) count++;
        }
        return count;
    }

    /**
     * Flush all remaining buckets (used during shutdown).
     */
    public void flushAll() {
        // This always closes the writer, even when there is nothing to write or the write fails.
        // No later write can follow through this writer.
        List<GenericRecord> records = new ArrayList<>();
        for (Map.Entry<CompositeKey, BidirectionalMetrics> entry : buckets.entrySet()) {
            // Snapshot inside synchronized block to ensure consistent metric values
            BidirectionalMetrics bidir;
            synchronized (entry.getValue()) {
                bidir = entry.getValue().snapshot();
            }
            records.add(buildRecord(entry.getKey(), bidir));
        }
        buckets.clear();
        metrics.setCacheSize(0L);

        try {
            if (!records.isEmpty()) {
                writer.writeBatch(records);
                writer.flush();
                metrics.incrementFlushes();
            }
        } catch (IOException e) {
            log.error("Failed to flush all composite buckets for {}: {}", config.name, e.getMessage());
            metrics.incrementErrors();
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                log.error("Error closing composite writer for {}: {}", config.name, e.getMessage());
            }
        }
    }

    public int getCacheSize() {
        return buckets.size();
    }

    public String getName() {
        return config.name;
    }

    /** Get the current grace period in seconds. */
    public long getGracePeriodSeconds() {
        return gracePeriodMillis / 1000;
    }

    /** Get the max cache entries limit. */
    public int getMaxCacheEntries() {
        return maxCacheEntries;
    }

    /**
     * Hot-reload the grace period for this compositor.
     * Takes effect on the next flush cycle.
     */
    public void setGracePeriodSeconds(int seconds) {
        // Multiplying by 1000L keeps the product in long range. An int product would overflow
        // above about 2.1 million seconds.
        this.gracePeriodMillis = seconds * 1000L;
        log.warn("Updated grace period for {} to {}s", config.name, seconds);
    }

    /**
     * Hot-reload the max cache entries for this compositor.
     * Takes effect on the next flush cycle.
     */
    public void setMaxCacheEntries(int max) {
        this.maxCacheEntries = max;
        log.warn("Updated max cache entries for {} to {}", config.name, max);
    }

    /**
     * Enable or disable empty files.
     * When enabled, a parquet file with 0 rows is written for every flush interval
     * that has no data, preserving the time continuity of the file series.
     */
    public void setEmptyFilesEnabled(boolean enabled) {
        this.emptyFilesEnabled = enabled;
        log.info("Empty files {} for stream {}", enabled ? "enabled" : "disabled", config.name);
    }

    /**
     * Write an empty parquet file for the given time interval.
     * This preserves the continuity of the time-series file set.
     */
    private void writeEmptyFile(long startMs, long endMs) {
        try {
            writer.writeEmptyFile(startMs, endMs);
            metrics.incrementFlushes();
        } catch (IOException e) {
            log.error("Failed to write empty parquet file for {}: {}", config.name, e.getMessage());
            metrics.incrementErrors();
        }
    }

    /** Write all records; on failure the writer is closed. */
    private void writeRecords(List<GenericRecord> records) {
        if (records.isEmpty()) return;
        try {
            writer.writeBatch(records);
            writer.flush();
            metrics.incrementFlushes();
        } catch (IOException e) {
            log.error("Failed to flush composite bucket for {}: {}", config.name, e.getMessage());
            metrics.incrementErrors();
            try {
                writer.close();
            } catch (IOException ignored) {}
        }
    }

    private long extractLong(Function<CFlowRecord, Object> extractor, CFlowRecord record) {
        // A null extractor, as used for count metrics, reads as 0.
        if (extractor == null) return 0L;
        Object val = extractor.apply(record);
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        return 0L;
    }

    private GenericRecord buildRecord(CompositeKey key, BidirectionalMetrics bidir) {
        GenericRecord record = writer.newRecord();

        // TimeBucket
        record.put("ts", key.timeBucket);

        // Key fields
        for (int i = 0; i < keyExtractors.size(); i++) {
            CompositeKeyExtractor ext = keyExtractors.get(i);
            Object value = key.keyValues[i];

            // IP address: write two columns (_v4 and _v6) instead of one
            if (ext.config.type == CGigaContextConfig.FieldType.ip_address) {
                if (value instanceof BigInteger) {
                    BigInteger ip = (BigInteger) value;
                    ByteBuffer v4 = CGigaContextFieldExtractor.ipToV4Bytes(ip);
                    byte[] v6 = CGigaContextFieldExtractor.ipToV6Bytes(ip);
                    record.put(ext.config.name + "_v4", v4);
                    record.put(ext.config.name + "_v6", (v6 != null) ? ByteBuffer.wrap(v6) : null);
                } else {
                    record.put(ext.config.name + "_v4", null);
                    record.put(ext.config.name + "_v6", null);
                }
            } else {
                record.put(ext.config.name, convertForParquet(value, ext.config.type));
            }
        }

        // Metrics (1To2 and 2To1 directional columns)
        for (int i = 0; i < metricConfigs.size(); i++) {
            String metricName = metricConfigs.get(i).name;
            long v1to2 = bidir.values1to2[i];
            long v2to1 = bidir.values2to1[i];
            // Min sentinel: convert Long.MAX_VALUE back to 0 for output
            if (metricConfigs.get(i).operation == CGigaContextConfig.AggregateOperation.min) {
                if (v1to2 == Long.MAX_VALUE) v1to2 = 0;
                if (v2to1 == Long.MAX_VALUE) v2to1 = 0;
            }
            record.put(metricName + "1To2", v1to2);
            record.put(metricName + "2To1", v2to1);
        }

        // FirstSeenTime and LastSeenTime — earliest start and latest end of the key
        record.put("FirstSeenTime", bidir.trueStartTime);
        record.put("LastSeenTime", bidir.endTime);

        // SessionUUID — deterministic binary UUID from composite key fields + time bucket
        if (config.generateSessionUUID) {
            byte[] uuidBytes = computeSessionUUID(key);
            if (uuidBytes != null) {
                // Get the fixed schema for SessionUUID from the record schema
                Schema uuidFieldSchema = record.getSchema()
                    .getField("SessionUUID").schema();
                // The union is [null, fixed], get the fixed branch
                Schema fixedSchema = uuidFieldSchema.getTypes().get(1);
                record.put("SessionUUID", new GenericData.Fixed(fixedSchema, uuidBytes));
            } else {
                record.put("SessionUUID", null);
            }
        }

        return record;
    }

    /**
     * Compute a deterministic 128-bit session UUID from composite key values + time bucket.
     * Uses a reusable ThreadLocal buffer to avoid per-record ByteArrayOutputStream allocation on the hot path.
     */
    private byte[] computeSessionUUID(CompositeKey key) {
        // The buffer is shared per thread and reset on every call, so it must not be used by
        // another computation on the same thread until toByteArray has copied it.
        ByteArrayOutputStream bos = KEY_BUF.get();
        bos.reset();

        // Include timeBucket in the hash to ensure uniqueness across time buckets
        writeSessionLong(bos, key.timeBucket);

        // Hash each key field value in a type-aware manner
        for (int i = 0; i < key.keyValues.length; i++) {
            Object val = key.keyValues[i];
            CGigaContextConfig.FieldType type = keyExtractors.get(i).config.type;
            // A null key is written as a single zero byte, so null still occupies a slot in the
            // hashed sequence.
            if (val == null) {
                bos.write(0);
            } else if (type == CGigaContextConfig.FieldType.ip_address) {
                // IP keys are always written as exactly 16 bytes, so IPv4 and IPv6 values take
                // equal width.
                byte[] ip = bigIntTo16Bytes((BigInteger) val);
                bos.write(ip, 0, ip.length);
            } else if (type == CGigaContextConfig.FieldType.string
                    || type == CGigaContextConfig.FieldType.mac_address
                    || type == CGigaContextConfig.FieldType.json) {
                // String-like types: hash the toString() representation
                byte[] sb = val.toString().getBytes(StandardCharsets.UTF_8);
                bos.write(sb, 0, sb.length);
            } else {
                // Numeric types (uint8, uint16, uint32, uint64, int64): hash as 8-byte long
                long longVal = (Long) val;
                // The cast relies on normalizeKeyValue having turned numeric keys into Long. A
                // value that was not a Number would fail here.
                writeSessionLong(bos, longVal);
            }
        }

        return CGigaContextFieldExtractor.generateSessionUUID(bos.toByteArray());
    }

    /** Write a long as 8 big-endian bytes to a reusable ByteArrayOutputStream. */
    private static void writeSessionLong(ByteArrayOutputStream bos, long v) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so these shifts emit big-endian
        // bytes. For example, 1 becomes seven zero bytes followed by 0x01.
        bos.write((int) (v >> 56));
        bos.write((int) (v >> 48));
        bos.write((int) (v >> 40));
        bos.write((int) (v >> 32));
        bos.write((int) (v >> 24));
        bos.write((int) (v >> 16));
        bos.write((int) (v >> 8));
        bos.write((int) v);
    }

    /**
     * toByteArray can add a leading sign byte, e.g. 17 bytes for a 128-bit value with its top bit
     * set. Only the last 16 bytes are kept, and shorter arrays are left-padded with zeros. A
     * 4-byte IPv4 value lands in bytes 12 to 15.
     */
    private static byte[] bigIntTo16Bytes(BigInteger ip) {
        byte[] result = new byte[16];
        byte[] raw = ip.toByteArray();
        int srcPos = Math.max(0, raw.length - 16);
        int dstPos = Math.max(0, 16 - raw.length);
        System.arraycopy(raw, srcPos, result, dstPos, Math.min(raw.length, 16));
        return result;
    }

    /**
     * Convert key value to Parquet-compatible type based on FieldType.
     * IP addresses are pre-converted to BigInteger by the field extractor — pass through as-is.
     */
    private Object convertForParquet(Object value, CGigaContextConfig.FieldType type) {
        if (value == null) return null;
        switch (type) {
            case ip_address:
                // Already converted to BigInteger by CGigaContextFieldExtractor at extraction time
                return value;
            case mac_address:
                // Already converted to long from byte[] by CGigaContextFieldExtractor
                if (value instanceof Long) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                // A mac_address value that is not a Number is written as null, even though it
                // stays in the key as-is.
                return null;
            case uint32:
            case uint16:
            case uint8:
                if (value instanceof Number) {
                    // The uint types are written as int, while keys and the session hash keep them
                    // as long.
                    return ((Number) value).intValue();
                }
                return null;
            case int64:
            case uint64:
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                return null;
            case string:
            case json:
                return value.toString();
            default:
                return value;
        }
    }

    /** Expose the configured granularity. */
    public long getGranularityMillis() {
        return granularityMillis;
    }

    // --- Inner classes ---

    static class CompositeKeyExtractor {
        final CGigaContextConfig.CompositeKeyFieldConfig config;
        final Function<CFlowRecord, Object> server1Extractor;
        final Function<CFlowRecord, Object> server2Extractor;
        /** If true, this key uses different extractors based on server position. */
        final boolean directional;

        CompositeKeyExtractor(CGigaContextConfig.CompositeKeyFieldConfig config,
                              Function<CFlowRecord, Object> server1Extractor,
                              Function<CFlowRecord, Object> server2Extractor,
                              boolean directional) {
            this.config = config;
            this.server1Extractor = server1Extractor;
            this.server2Extractor = server2Extractor;
            this.directional = directional;
        }

        /** Extract the key value, using the correct extractor based on server position. */
        Object extract(CFlowRecord record, int server) {
            // A directional key whose server-1 extractor is null falls through to the
            // non-directional path and yields null.
            if (directional && server1Extractor != null) {
                // Directional key: use server-1 extractor for server=1, server-2 otherwise
                return (server == 1) ? server1Extractor.apply(record) : server2Extractor.apply(record);
            }
            // Non-directional: always use server1 extractor (the original field)
            return (server1Extractor != null) ? server1Extractor.apply(record) : null;
        }
    }

    static class CompositeKey {
        final long timeBucket;
        final Object[] keyValues;
        private final int hash;

        CompositeKey(long timeBucket, Object[] keyValues) {
            this.timeBucket = timeBucket;
            this.keyValues = keyValues;
            // The time bucket is mixed into the hash, so equal key values in different buckets
            // usually hash apart. equals still compares both.
            this.hash = 31 * Long.hashCode(timeBucket) + Arrays.deepHashCode(keyValues);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CompositeKey)) return false;
            CompositeKey that = (CompositeKey) o;
            return timeBucket == that.timeBucket && Arrays.deepEquals(keyValues, that.keyValues);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Directional metric accumulator tracking 2 counters per metric:
     * one for server-1-to-server-2 direction, one for server-2-to-server-1.
     * Also tracks earliest start time and latest end time.
     */
    static class BidirectionalMetrics {
        final long[] values1to2; // metric values for server-1 → server-2
        final long[] values2to1; // metric values for server-2 → server-1
        long trueStartTime; // earliest starttime
        long endTime; // latest end time (endtime, or starttime + duration when endtime is unset)

        /**
         * Create with sentinels for min metrics.
         * @param metricCount number of metrics
         * @param isMin cached flag per metric indicating if operation is 'min' (true = initialize to Long.MAX_VALUE)
         */
        BidirectionalMetrics(int metricCount, boolean[] isMin) {
            this.values1to2 = new long[metricCount];
            this.values2to1 = new long[metricCount];
            // Initialize min accumulators to Long.MAX_VALUE so first min comparison always takes the new value
            for (int i = 0; i < metricCount; i++) {
                if (isMin[i]) {
                    values1to2[i] = Long.MAX_VALUE;
                    values2to1[i] = Long.MAX_VALUE;
                }
            }
        }

        /** Create a copy of this accumulator for writing. */
        BidirectionalMetrics snapshot() {
            // The all-false flags only size the arrays, which are then overwritten. Any
            // Long.MAX_VALUE seeds are copied over as they stand.
            BidirectionalMetrics copy = new BidirectionalMetrics(values1to2.length, new boolean[values1to2.length]);
            System.arraycopy(values1to2, 0, copy.values1to2, 0, values1to2.length);
            System.arraycopy(values2to1, 0, copy.values2to1, 0, values2to1.length);
            copy.trueStartTime = this.trueStartTime;
            copy.endTime = this.endTime;
            return copy;
        }
    }
}
