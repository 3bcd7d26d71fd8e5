/*
 * Runs one stream's ingest loop on its own thread. Each pass takes up to 1000 flow records from
 * the buffer, or waits up to 100 ms for a single record when none are ready. It turns each record
 * into a GenericRecord following the stream's schema and hands the batch to the writer in one
 * call. When dependent aggregators are registered, the same raw extracted values go to each of
 * them, keyed by field name and by source field. stop(), or three write failures with no success
 * between them, clears the running flag. The loop then finishes its current pass, processes
 * whatever is left in the buffer, flushes and closes the writer.
 */
package ros.gigacontext;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.generic.GenericRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ros.servers.CFlowRecord;

/**
 * Per-stream pipeline: polls flow records from its buffer, extracts fields,
 * batch-writes them through its writer, and manages its own lifecycle.
 */
public class CGigaContextPipeline implements Runnable {
    private static final Logger log = LogManager.getLogger(CGigaContextPipeline.class);

    /**
     * Upper bound on records drained in one loop pass; the shutdown drain ignores it and takes
     * everything left.
     */
    private static final int BATCH_SIZE = 1000;
    /**
     * How long an idle pass waits for a single record before it checks the running flag and the
     * writer's flush condition again.
     */
    private static final long POLL_TIMEOUT_MS = 100;

    private final CGigaContextConfig.StreamConfig config;
    private final CGigaContextBuffer buffer;
    private final GigaContextWriter writer;
    private final CGigaContextFieldExtractor fieldExtractor;
    private final CGigaContextMetrics metrics;
    /**
     * Read without locking by processBatch on the pipeline thread; while it is empty, no
     * extracted-value map is built for any record.
     */
    private final List<CGigaContextAggregator> dependentAggregators = new ArrayList<>();
    /**
     * Volatile so that a stop() from another thread is seen by the loop; processBatch also clears
     * it after repeated write failures.
     */
    private volatile boolean running = true;
    /**
     * Reset to 0 by every successful batch write, so only failures with no success between them
     * count toward MAX_CONSECUTIVE_FAILURES.
     */
    private volatile int consecutiveWriteFailures = 0;
    private static final int MAX_CONSECUTIVE_FAILURES = 3;

    public CGigaContextPipeline(CGigaContextConfig.StreamConfig config, CGigaContextBuffer buffer,
                                GigaContextWriter writer, CGigaContextFieldExtractor fieldExtractor,
                                CGigaContextMetrics metrics) {
        this.config = config;
        this.buffer = buffer;
        this.writer = writer;
        this.fieldExtractor = fieldExtractor;
        this.metrics = metrics;
    }

    /**
     * Register an aggregator that depends on this pipeline's stream.
     */
    public void addDependentAggregator(CGigaContextAggregator aggregator) {
        dependentAggregators.add(aggregator);
    }

    @Override
    public void run() {
        // Putting the stream name in the thread name lets log lines show which stream produced
        // them.
        Thread.currentThread().setName("GigaContext-" + config.name);
        log.info("GigaContext pipeline '{}' started", config.name);

        List<CFlowRecord> batch = new ArrayList<>(BATCH_SIZE);

        // The flag is checked once per pass, so a stop takes effect only after the current batch
        // and flush check have finished.
        while (running) {
            try {
                // The same list is reused on every pass; without clearing it, the previous pass's
                // records would be written again.
                batch.clear();

                // Drain available records
                int drained = buffer.drainTo(batch, BATCH_SIZE);

                // The loop blocks only when the drain returned nothing; a record returned by poll
                // is then processed as a batch of one.
                if (drained == 0) {
                    // Nothing to do — block briefly for new data (avoids busy-spinning)
                    CFlowRecord record = buffer.poll(POLL_TIMEOUT_MS);
                    if (record != null) {
                        batch.add(record);
                    }
                }

                if (!batch.isEmpty()) {
                    processBatch(batch);
                }

                // Let writer decide if it wants to flush
                if (writer.shouldFlush()) {
                    writer.flush();
                }

            } catch (InterruptedException e) {
                // Restores the interrupt flag and leaves the loop; the shutdown drain and the
                // close below still run.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other exception is logged and counted, and the loop goes on to its next
                // pass.
                log.error("Error in pipeline '{}': {}", config.name, e.getMessage(), e);
                metrics.incrementErrors();
            }
        }

        // Drain remaining buffer on shutdown
        try {
            batch.clear();
            // Integer.MAX_VALUE takes every remaining record; failures here are only logged and
            // are not counted in metrics.
            buffer.drainTo(batch, Integer.MAX_VALUE);
            if (!batch.isEmpty()) {
                processBatch(batch);
            }
            writer.flush();
        } catch (Exception e) {
            log.error("Error during pipeline '{}' shutdown drain: {}", config.name, e.getMessage());
        }

        // Always close writer cleanly
        try {
            // Kept in a separate try so the writer is closed even when the shutdown drain or flush
            // threw.
            writer.close();
        } catch (IOException e) {
            log.error("Error closing writer for pipeline '{}': {}", config.name, e.getMessage());
        }

        log.info("GigaContext pipeline '{}' stopped. Metrics: {}", config.name, metrics.toJSON());
    }

    /**
     * Builds the output records for one batch and writes them with a single writeBatch call. A
     * record whose extraction throws is dropped and counted as an error, without affecting the
     * other records in the batch.
     */
    private void processBatch(List<CFlowRecord> batch) {
        // ── Flow splitting (Avro only) ───────────────────────────────
        // For the Avro writer, each flow is expanded by the flow splitter;
        // additional records produced are counted as offered.
        List<CFlowRecord> expanded;
        if (writer instanceof CGigaContextAvroWriter) {
            expanded = new ArrayList<>(batch.size());
            for (CFlowRecord fr : batch) {
                expanded.addAll(CGigaContextFlowSplitter.split(fr));
            }
            // Example: 10 input flows that split into 13 records give extra = 3, which is added to
            // offered; if splitting gives fewer records, nothing is subtracted.
            int extra = expanded.size() - batch.size();
            if (extra > 0) {
                metrics.addOffered(extra);
            }
        } else {
            // Other writers get the original list, with no splitting and no copy.
            expanded = batch;
        }

        List<GenericRecord> outputRecords = new ArrayList<>(expanded.size());

        for (CFlowRecord flowRecord : expanded) {
            try {
                GenericRecord record = writer.newRecord();

                // Map accumulates extracted field values for aggregation.
                // Keyed by both field name and source field
                // so aggregation keys can reference either.
                Map<String, Object> extractedValues = null;
                if (!dependentAggregators.isEmpty()) {
                    extractedValues = new HashMap<>();
                }

                for (CGigaContextConfig.FieldConfig field : config.schema) {
                    // IP fields never go through convertForParquet and are written to the two
                    // columns name_v4 and name_v6 instead of a column called name.
                    if (field.type == CGigaContextConfig.FieldType.ip_address) {
                        // Split IP into _v4 and _v6 columns
                        Object rawValue = fieldExtractor.extractBySource(flowRecord, field.getSourceField());
                        // Any other value, including null, writes null to both columns.
                        if (rawValue instanceof BigInteger) {
                            BigInteger ip = (BigInteger) rawValue;
                            // v4 column: ByteBuffer or null
                            ByteBuffer v4 = CGigaContextFieldExtractor.ipToV4Bytes(ip);
                            // v6 column: wrapped bytes or null
                            byte[] v6 = CGigaContextFieldExtractor.ipToV6Bytes(ip);
                            record.put(field.name + "_v4", v4);
                            record.put(field.name + "_v6", v6 != null ? ByteBuffer.wrap(v6) : null);
                        } else {
                            record.put(field.name + "_v4", null);
                            record.put(field.name + "_v6", null);
                        }
                        // Track extracted value for aggregator key building
                        if (extractedValues != null) {
                            extractedValues.put(field.name, rawValue);
                            // When the name equals the source field, only one key is stored; if
                            // one field's name equals another field's source field, the later put
                            // wins.
                            if (!field.name.equals(field.getSourceField())) {
                                extractedValues.put(field.getSourceField(), rawValue);
                            }
                        }
                        continue;
                    }

                    Object rawValue = fieldExtractor.extractBySource(flowRecord, field.getSourceField());
                    // The schema column receives the converted value, while aggregators receive
                    // rawValue.
                    Object value = CGigaContextFieldExtractor.convertForParquet(rawValue, field.type);

                    // Parquet byte[] → ByteBuffer for Avro bytes type
                    if (value instanceof byte[]) {
                        // Avro generic records hold bytes fields as ByteBuffer, so raw arrays are
                        // wrapped first.
                        record.put(field.name, ByteBuffer.wrap((byte[]) value));
                    } else {
                        record.put(field.name, value);
                    }

                    // Track extracted value for aggregator key building
                    if (extractedValues != null) {
                        extractedValues.put(field.name, rawValue);
                        if (!field.name.equals(field.getSourceField())) {
                            extractedValues.put(field.getSourceField(), rawValue);
                        }
                    }
                }

                // A record is kept only after every schema field was put; an exception partway
                // through drops it, and the aggregators never see its values.
                outputRecords.add(record);

                // Feed extracted values to dependent aggregators
                if (extractedValues != null) {
                    for (CGigaContextAggregator agg : dependentAggregators) {
                        // Every aggregator receives the same map instance for a given record.
                        agg.accumulate(extractedValues);
                    }
                }

            } catch (Exception e) {
                log.debug("Error extracting fields for pipeline '{}': {}", config.name, e.getMessage());
                metrics.incrementErrors();
            }
        }

        // Write batch
        if (!outputRecords.isEmpty()) {
            try {
                writer.writeBatch(outputRecords);
                // A success clears the failure streak, so two failures, then a success, then two
                // more failures never reach the limit.
                consecutiveWriteFailures = 0;
            } catch (IOException e) {
                consecutiveWriteFailures++;
                log.error("Write failure #{} for pipeline '{}': {}",
                        consecutiveWriteFailures, config.name, e.getMessage());
                metrics.incrementErrors();
                // Example: the first and second failures only log; the third sets running to
                // false, and run leaves its loop after the current pass.
                if (consecutiveWriteFailures >= MAX_CONSECUTIVE_FAILURES) {
                    log.error("Pipeline '{}' disabled after {} consecutive write failures",
                            config.name, MAX_CONSECUTIVE_FAILURES);
                    running = false;
                }
                // Close the writer to release any partial file handles
                try { writer.close(); } catch (IOException ignored) {}
            }
        }
    }

    public void stop() {
        // Only clears the flag; run notices it at the start of its next pass and then performs the
        // shutdown drain.
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public CGigaContextMetrics getMetrics() {
        return metrics;
    }

    public CGigaContextConfig.StreamConfig getConfig() {
        return config;
    }

    public CGigaContextBuffer getBuffer() {
        return buffer;
    }
}
