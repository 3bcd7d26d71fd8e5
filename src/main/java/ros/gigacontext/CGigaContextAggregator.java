/*
 * Rolls incoming records up into fixed time buckets per combination of group-by values, keeping
 * one long accumulator per configured metric, and writes the buckets as rows through the Parquet
 * writer. accumulate is called once per record and can run alongside flushing: the map is
 * concurrent, and each accumulator array is locked while it is updated or copied.
 * flushCompletedBuckets removes and writes only buckets that end before the current one, while
 * flushAll writes everything left and then closes the writer, so nothing should be accumulated
 * after it. Values are handled as longs, and missing or non-numeric metric values count as 0.
 */
package ros.gigacontext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.generic.GenericRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ros.gigacontext.CGigaContextConfig.AggregateOperation;
import ros.gigacontext.CGigaContextConfig.GroupByConfig;
import ros.gigacontext.CGigaContextConfig.MetricConfig;
import ros.gigacontext.CGigaContextConfig.StreamConfig;

/**
 * Aggregates data in-memory per time bucket and group key, then flushes
 * completed buckets as rows to the Parquet writer.
 */
public class CGigaContextAggregator {

    private static final Logger log = LogManager.getLogger(CGigaContextAggregator.class);

    private final StreamConfig config;
    private final CGigaContextParquetWriter writer;
    private final CGigaContextMetrics metrics;
    private final long granularityMillis;

    // Key: timeBucket + group values, Value: accumulated metric values
    private final ConcurrentHashMap<AggregateKey, long[]> buckets = new ConcurrentHashMap<>();
    private final int metricCount;

    public CGigaContextAggregator(StreamConfig config, CGigaContextParquetWriter writer, CGigaContextMetrics metrics) {
        this.config = config;
        this.writer = writer;
        this.metrics = metrics;
        // Every timestamp is divided by this value, so it must be positive or accumulate and flush
        // throw ArithmeticException.
        this.granularityMillis = config.timeBucket.getGranularityMillis();
        this.metricCount = config.metrics.size();
    }

    public void accumulate(Map<String, Object> fieldValues) {
        // A record is counted as offered before any checks, so rejected records appear in both
        // offered and errors.
        metrics.incrementOffered();

        // Extract time
        Object tsObj = fieldValues.get(config.timeBucket.sourceField);
        if (tsObj == null) {
            metrics.incrementErrors();
            return;
        }
        long timestamp;
        // Any Number is accepted, with fractions truncated by longValue; a string or other type is
        // an error and the record is dropped.
        if (tsObj instanceof Long) {
            timestamp = (Long) tsObj;
        } else if (tsObj instanceof Number) {
            timestamp = ((Number) tsObj).longValue();
        } else {
            metrics.incrementErrors();
            return;
        }
        // Rounds down to the bucket start: with 60000 ms granularity, 125000 becomes 120000. Java
        // division truncates toward zero, so -30000 lands in bucket 0.
        long bucket = (timestamp / granularityMillis) * granularityMillis;

        // Build group key
        String[] dims = new String[config.groupBy.size()];
        for (int i = 0; i < config.groupBy.size(); i++) {
            GroupByConfig gb = config.groupBy.get(i);
            Object val = fieldValues.get(gb.sourceField);
            // A missing or null group value becomes "", so it groups with any value whose string
            // form is "".
            dims[i] = val != null ? val.toString() : "";
        }
        // The key keeps this array and hashes it once in its constructor, so the array must not
        // change afterwards.
        AggregateKey key = new AggregateKey(bucket, dims);

        // Accumulate metrics
        long[] accumulators = buckets.computeIfAbsent(key, k -> {
            // min starts at the Long.MAX_VALUE sentinel and max at Long.MIN_VALUE so the first
            // value wins. All other operations start at 0.
            long[] acc = new long[metricCount];
            for (int m = 0; m < metricCount; m++) {
                if (config.metrics.get(m).operation == AggregateOperation.min) {
                    acc[m] = Long.MAX_VALUE;
                } else if (config.metrics.get(m).operation == AggregateOperation.max) {
                    acc[m] = Long.MIN_VALUE;
                }
            }
            return acc;
        });

        // Locking the array serializes updates to the same bucket and group; different keys update
        // in parallel.
        synchronized (accumulators) {
            for (int i = 0; i < metricCount; i++) {
                MetricConfig mc = config.metrics.get(i);
                Object val = fieldValues.get(mc.sourceField);
                // A missing or non-numeric value counts as 0: it adds nothing to a sum, can pull a
                // min down to 0, and count increments regardless of value.
                long numVal = 0;
                if (val instanceof Number) {
                    numVal = ((Number) val).longValue();
                }
                switch (mc.operation) {
                    case sum:
                        accumulators[i] += numVal;
                        break;
                    case count:
                        accumulators[i]++;
                        break;
                    case min:
                        accumulators[i] = Math.min(accumulators[i], numVal);
                        break;
                    case max:
                        accumulators[i] = Math.max(accumulators[i], numVal);
                        break;
                }
            }
        }
    }

    public void flushCompletedBuckets() {
        // With 60000 ms granularity and a current time of 185000, the current bucket is 180000;
        // buckets 120000 and earlier are flushed and 180000 is kept.
        long currentBucket = (System.currentTimeMillis() / granularityMillis) * granularityMillis;
        List<GenericRecord> records = new ArrayList<>();

        Iterator<Map.Entry<AggregateKey, long[]>> it = buckets.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<AggregateKey, long[]> entry = it.next();
            AggregateKey key = entry.getKey();

            // Only flush buckets that are complete (not the current bucket)
            if (key.timeBucket < currentBucket) {
                long[] acc = entry.getValue();
                // The entry is removed before its contents are copied, so a late record for an old
                // bucket starts a new accumulator and is written as a separate row by a later
                // flush.
                it.remove();

                // Replace the unset min sentinel (Long.MAX_VALUE) with 0
                long[] snapshot;
                synchronized (acc) {
                    snapshot = acc.clone();
                }
                for (int i = 0; i < metricCount; i++) {
                    if (config.metrics.get(i).operation == AggregateOperation.min && snapshot[i] == Long.MAX_VALUE) {
                        snapshot[i] = 0;
                    }
                }

                // Also replace the sentinel in the removed accumulator
                for (int i = 0; i < metricCount; i++) {
                    if (config.metrics.get(i).operation == AggregateOperation.min && acc[i] == Long.MAX_VALUE) {
                        acc[i] = 0;
                    }
                }

                // Fields are the time bucket under its source field name (or "ts"), each group
                // under outputField (or sourceField), and each metric under its name; the writer's
                // schema must contain all of them.
                GenericRecord record = writer.newRecord();

                // Set time bucket field
                String tbFieldName = config.timeBucket.sourceField;
                record.put(tbFieldName != null ? tbFieldName : "ts", key.timeBucket);

                // Set group by fields
                for (int i = 0; i < config.groupBy.size(); i++) {
                    GroupByConfig gb = config.groupBy.get(i);
                    String outputName = gb.outputField != null ? gb.outputField : gb.sourceField;
                    record.put(outputName, key.dimensions[i]);
                }

                // Set metric fields
                for (int i = 0; i < metricCount; i++) {
                    record.put(config.metrics.get(i).name, snapshot[i]);
                }

                records.add(record);
            }
        }

        // All completed buckets go out as one batch followed by a flush; if that throws
        // IOException, the removed buckets are not put back, and the error is logged and counted.
        if (!records.isEmpty()) {
            try {
                writer.writeBatch(records);
                writer.flush();
                metrics.incrementFlushes();
            } catch (IOException e) {
                log.error("Failed to flush aggregate bucket for {}: {}", config.name, e.getMessage());
                metrics.incrementErrors();
            }
        }
    }

    /**
     * Flush all remaining accumulated buckets regardless of completion status,
     * then close the writer.
     */
    public void flushAll() {
        List<GenericRecord> records = new ArrayList<>();
        // Entries are only read here, and clear() below drops all of them, including any added
        // during the loop, so accumulate must not run concurrently with flushAll.
        for (Map.Entry<AggregateKey, long[]> entry : buckets.entrySet()) {
            AggregateKey key = entry.getKey();
            long[] acc;
            synchronized (entry.getValue()) {
                acc = entry.getValue().clone();
            }

            // Replace the unset min sentinel (Long.MAX_VALUE) with 0
            for (int i = 0; i < metricCount; i++) {
                if (config.metrics.get(i).operation == AggregateOperation.min && acc[i] == Long.MAX_VALUE) {
                    acc[i] = 0;
                }
            }

            GenericRecord record = writer.newRecord();
            String tbFieldName = config.timeBucket.sourceField;
            record.put(tbFieldName != null ? tbFieldName : "ts", key.timeBucket);

            for (int i = 0; i < config.groupBy.size(); i++) {
                GroupByConfig gb = config.groupBy.get(i);
                String outputName = gb.outputField != null ? gb.outputField : gb.sourceField;
                record.put(outputName, key.dimensions[i]);
            }

            for (int i = 0; i < metricCount; i++) {
                record.put(config.metrics.get(i).name, acc[i]);
            }

            records.add(record);
        }
        buckets.clear();

        if (!records.isEmpty()) {
            try {
                writer.writeBatch(records);
                writer.flush();
            } catch (IOException e) {
                log.error("Failed to flush all aggregate buckets for {}: {}", config.name, e.getMessage());
                metrics.incrementErrors();
            } finally {
                try {
                    writer.close();
                } catch (IOException e) {
                    log.error("Error closing aggregate writer for {}: {}", config.name, e.getMessage());
                }
            }
        } else {
            try {
                writer.close();
            } catch (IOException e) {
                log.error("Error closing aggregate writer for {}: {}", config.name, e.getMessage());
            }
        }
    }

    public long getGranularityMillis() {
        return granularityMillis;
    }

    /**
     * The union of the time, group and metric source fields, with duplicates collapsed by the set;
     * a group or metric with a null sourceField adds null, which HashSet allows.
     */
    public Set<String> getRequiredSourceFields() {
        Set<String> fields = new HashSet<>();
        if (config.timeBucket != null && config.timeBucket.sourceField != null) {
            fields.add(config.timeBucket.sourceField);
        }
        if (config.groupBy != null) {
            for (GroupByConfig gb : config.groupBy) {
                fields.add(gb.sourceField);
            }
        }
        if (config.metrics != null) {
            for (MetricConfig mc : config.metrics) {
                fields.add(mc.sourceField);
            }
        }
        return fields;
    }

    /**
     * Composite key for the in-memory aggregate map.
     */
    static class AggregateKey {
        final long timeBucket;
        final String[] dimensions;
        private final int hashCode;

        AggregateKey(long timeBucket, String[] dimensions) {
            this.timeBucket = timeBucket;
            this.dimensions = dimensions;
            this.hashCode = 31 * Long.hashCode(timeBucket) + Arrays.hashCode(dimensions);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AggregateKey)) return false;
            AggregateKey that = (AggregateKey) o;
            return timeBucket == that.timeBucket
                && Arrays.equals(dimensions, that.dimensions);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }
}
