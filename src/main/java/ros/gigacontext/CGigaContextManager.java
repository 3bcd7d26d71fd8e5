/*
 * Loads gigacontext.yaml from a resource location, builds one set of objects per enabled stream,
 * starts them and then feeds incoming flow records to them. Raw streams become buffered pipelines
 * that write through an Avro or Parquet writer, each on its own pool thread. Aggregates attach to
 * their raw source pipeline, and compositors receive each record directly. A single scheduler
 * thread drives aggregate and compositor flushes, rollups, Avro compaction and consolidation, and
 * retention. Parquet files of the session_events stream are tracked in a time-keyed in-memory
 * index, filled from disk at startup and from the writer's finalise callback. dispatch does
 * nothing until init succeeds, and shutdown stops intake before the final flush.
 */
package ros.gigacontext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.avro.Schema;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CCustomerData;
import ros.servers.CFlowRecord;

/**
 * Top-level GigaContext orchestrator. Initializes all pipelines, scheduled executors,
 * and the compactor.
 * */
public class CGigaContextManager {

    /**
     * Index entry for a session_events Parquet file and the data time range it covers.
     * */
    public static final class BidirFileEntry {
        /**
         * Location of the Parquet file; all four fields are set once in the constructor.
         */
        public final Path path;
        /**
         * Comes from the writer's finalise callback for live files, or is parsed from the filename
         * at startup, where a parse failure leaves 0.
         */
        public final long dataStartTimeMs;
        /**
         * Used as the key of bidirFlowsIndex, so time-window queries select files by when their
         * data ends.
         */
        public final long dataEndTimeMs;
        /**
         * Stays 0 for startup entries whose size could not be read.
         */
        public final long fileSizeBytes;

        BidirFileEntry(Path path, long dataStartTimeMs, long dataEndTimeMs, long fileSizeBytes) {
            this.path             = path;
            this.dataStartTimeMs  = dataStartTimeMs;
            this.dataEndTimeMs    = dataEndTimeMs;
            this.fileSizeBytes    = fileSizeBytes;
        }
    }

    private static final Logger log = LogManager.getLogger(CGigaContextManager.class);

    /**
     * Remains null until doInit loads a file, which is why the query methods below return empty or
     * default results when it is null.
     */
    private CGigaContextConfig config;
    /**
     * One instance, shared by every raw pipeline and every compositor built in buildPipelines.
     */
    private CGigaContextFieldExtractor fieldExtractor;

    // Built components
    private final List<CGigaContextPipeline> rawPipelines = new ArrayList<>();
    /**
     * Keyed by stream name and kept in build order; the key appears in scheduled-flush error logs.
     */
    private final Map<String, CGigaContextAggregator> aggregators = new LinkedHashMap<>();
    /**
     * Holds only raw pipelines, so an aggregate can find its source here only if that source is
     * raw.
     */
    private final Map<String, CGigaContextPipeline> pipelinesByName = new LinkedHashMap<>();
    private final List<CGigaContextCompositor> compositors = new ArrayList<>();
    private final List<CGigaContextRollupEngine> rollupEngines = new ArrayList<>();
    private final List<CGigaContextAvroWriter> avroWriters = new ArrayList<>();
    /**
     * Filled only for streams written through Avro; it supplies the schemas used by the compactor
     * and the consolidator.
     */
    private final Map<String, CGigaContextCompactor.SchemaAndCompression> compactorSchemas = new LinkedHashMap<>();
    /**
     * Stays null when no configured stream has a positive retention_days.
     */
    private CGigaContextRetentionManager retentionManager;
    // Parquet writer for the session_events stream
    private CGigaContextParquetWriter bidirFlowsWriter;
    /**
     * dataEndTimeMs → BidirFileEntry for each session_events file, held in memory.
     * Pre-populated from on-disk filenames on startup; live entries added via setOnFileFinalised callback.
     * */
    private final NavigableMap<Long, BidirFileEntry> bidirFlowsIndex = new TreeMap<>();
    /**
     * Zero disables the hourly index pruning and also removes the age cutoff from the startup
     * index load.
     */
    private int bidirFlowsRetentionDays = 0;
    /**
     * Starting at 0 makes the first getBidirFilesAfter call prune straight away.
     */
    private long lastIndexPruneMs = 0;
    private static final long INDEX_PRUNE_INTERVAL_MS = 3_600_000; // 1 hour

    // Thread management
    private final List<CGigaContextMetrics> allMetrics = new ArrayList<>();
    /**
     * Stays null when no raw stream is enabled.
     */
    private ExecutorService pipelineExecutor;
    private ScheduledExecutorService scheduledExecutor;
    /**
     * Written by init and shutdown and read by dispatch on other threads, hence volatile.
     */
    private volatile boolean initialized = false;

    /**
     * Initialize GigaContext from config file with validation.
     * Returns false if disabled, config missing, invalid or initialization fails.
     * */
    public boolean init(String resourceLocation) {
        return doInit(resourceLocation, true);
    }

    /** Skips validation — allows loading broken configs for rebuild/API recovery. */
    boolean initUnchecked(String resourceLocation) {
        // Differs from init only in passing validate=false through to the config loader.
        return doInit(resourceLocation, false);
    }

    private boolean doInit(String resourceLocation, boolean validate) {
        // With resourceLocation "/opt/app/res" on Unix this resolves to
        // "/opt/app/res/prepos/gigacontext.yaml"; a missing file counts as a normal disabled state
        // rather than an error.
        String configPath = resourceLocation + File.separator + "prepos" + File.separator + "gigacontext.yaml";
        File configFile = new File(configPath);
        if (!configFile.exists()) {
            log.info("GigaContext config not found at {}, skipping", configPath);
            return false;
        }

        try {
            // Validation failures are caught separately so they log the message alone; any other
            // load error also logs its stack trace.
            config = validate ? CGigaContextConfig.load(configPath) : CGigaContextConfig.loadUnchecked(configPath);
        } catch (CGigaContextConfig.ConfigValidationException cve) {
            log.error("GigaContext config validation failed: {}", cve.getMessage());
            return false;
        } catch (Exception e) {
            log.error("Failed to load GigaContext config: {}", e.getMessage(), e);
            return false;
        }

        if (!config.getGigacontext().enabled) {
            log.info("GigaContext is disabled in config");
            return false;
        }

        // If node_id is absent from the config, default to the server's own ID
        if (config.getGigacontext().nodeId == null || config.getGigacontext().nodeId.isEmpty()) {
            // A missing global customer object is handled like an empty server ID, so init fails
            // unless node_id is given explicitly.
            String serverId = (CCustomerData.ros_2 != null)
                    ? CCustomerData.ros_2.databaseManager.serverid : "";
            if (serverId == null || serverId.isEmpty()) {
                log.error("GigaContext node_id is not set and server ID is unavailable; set node_id in gigacontext.yaml");
                return false;
            }
            // Changes only the in-memory config; every writer and path built later reads nodeId
            // from here.
            config.getGigacontext().nodeId = serverId;
            log.info("GigaContext node_id defaulting to server ID: {}", serverId);
        }

        // Resolve relative data_path against the install root (parent of the resource location)
        String dataPath = config.getGigacontext().dataPath;
        // For example, resource "/opt/app/res" with data_path "data" becomes "/opt/app/data". If
        // the resource location has no parent, the path is left relative.
        if (dataPath != null && !new File(dataPath).isAbsolute()) {
            File installRoot = new File(resourceLocation).getParentFile();
            if (installRoot != null) {
                config.getGigacontext().dataPath =
                        installRoot.getAbsolutePath() + File.separator + dataPath;
                log.info("GigaContext data_path resolved to: {}", config.getGigacontext().dataPath);
            }
        }

        try {
            fieldExtractor = new CGigaContextFieldExtractor();
            // The order matters: startPipelines creates scheduledExecutor, and both startCompactor
            // and startRetentionManager schedule tasks on it.
            buildPipelines();
            startPipelines();
            startCompactor();
            startRetentionManager();
            // Set only after everything has started, so dispatch ignores records during a partial
            // init.
            initialized = true;
            log.warn("GigaContext initialized with {} raw, {} aggregate, {} composite, and {} rollup pipelines",
                    rawPipelines.size(), aggregators.size(), compositors.size(), rollupEngines.size());
            return true;
        } catch (Exception e) {
            log.error("Failed to initialize GigaContext: {}", e.getMessage(), e);
            // Forces executors down at once before shutdown() waits on them, so a failed init does
            // not block for the 30-second grace periods.
            if (pipelineExecutor != null) pipelineExecutor.shutdownNow();
            if (scheduledExecutor != null) scheduledExecutor.shutdownNow();
            shutdown();
            return false;
        }
    }

    private void buildPipelines() {
        // Every writer, compactor and query below places files under dataPath/nodeId/streamName.
        String dataPath = config.getGigacontext().dataPath;
        String nodeId = config.getGigacontext().nodeId;
        // In build order a source must come before the streams that use it, because an aggregate
        // looks up its source in pipelinesByName as that map is filled.
        List<CGigaContextConfig.StreamConfig> ordered = config.getStreamsInOrder();
        Map<String, CGigaContextConfig.StreamConfig> streamMap = new LinkedHashMap<>();
        // Holds every configured stream, disabled ones included, for the ancestry walk in
        // isRollupBidirectional.
        for (CGigaContextConfig.StreamConfig s : config.getStreams()) streamMap.put(s.name, s);

        for (CGigaContextConfig.StreamConfig streamConfig : ordered) {
            if (!streamConfig.enabled) {
                log.info("GigaContext stream '{}' is disabled, skipping", streamConfig.name);
                continue;
            }

            // One metrics object per enabled stream, named after the stream; getStorageStatsJSON
            // later matches on that name.
            CGigaContextMetrics metrics = new CGigaContextMetrics(streamConfig.name);
            allMetrics.add(metrics);

            if (streamConfig.type == CGigaContextConfig.StreamType.raw) {
                // A missing or non-positive max_buffer_records falls back to 100000.
                int bufferSize = streamConfig.storage.maxBufferRecords > 0
                        ? streamConfig.storage.maxBufferRecords : 100000;
                CGigaContextBuffer buffer = new CGigaContextBuffer(bufferSize, metrics);
                // Takes the first schema field whose role is timestamp; with no such field the
                // name "timestamp" is used.
                String tsField = streamConfig.schema.stream()
                        .filter(f -> f.role == CGigaContextConfig.FieldRole.timestamp)
                        .map(f -> f.name).findFirst().orElse("timestamp");
                GigaContextWriter pipelineWriter;
                // In Avro mode the same schema is also registered with the compactor, together
                // with the Parquet compression setting to use when it converts the files.
                if (streamConfig.storage.avroIntermediate) {
                    Schema rawSchema = CGigaContextParquetWriter.buildSchema(streamConfig.name, streamConfig.schema);
                    CGigaContextAvroWriter avroWriter = new CGigaContextAvroWriter(
                            dataPath, nodeId, streamConfig.name, rawSchema,
                            streamConfig.storage.avroCompression, tsField, metrics);
                    avroWriters.add(avroWriter);
                    compactorSchemas.put(streamConfig.name,
                            new CGigaContextCompactor.SchemaAndCompression(rawSchema, streamConfig.storage.compression));
                    pipelineWriter = avroWriter;
                } else {
                    pipelineWriter = new CGigaContextParquetWriter(
                            dataPath, nodeId, streamConfig.name, streamConfig.schema,
                            streamConfig.storage, metrics);
                }
                // The pipeline owns its buffer, and dispatch later offers records into it through
                // getBuffer().
                CGigaContextPipeline pipeline = new CGigaContextPipeline(
                        streamConfig, buffer, pipelineWriter, fieldExtractor, metrics);
                rawPipelines.add(pipeline);
                pipelinesByName.put(streamConfig.name, pipeline);

            } else if (streamConfig.type == CGigaContextConfig.StreamType.aggregate) {
                // The time bucket's source field is passed to the schema builder together with
                // group-by fields and metrics.
                Schema aggSchema = CGigaContextParquetWriter.buildAggregateSchema(
                        streamConfig.name, streamConfig.groupBy, streamConfig.metrics,
                        streamConfig.timeBucket.sourceField);
                CGigaContextParquetWriter writer = new CGigaContextParquetWriter(
                        dataPath, nodeId, streamConfig.name, aggSchema,
                        streamConfig.storage, metrics);
                CGigaContextAggregator aggregator = new CGigaContextAggregator(streamConfig, writer, metrics);
                aggregators.put(streamConfig.name, aggregator);
                String sourceName = streamConfig.source;
                // Finds only raw pipelines built earlier in this loop. Otherwise a warning is
                // logged, but the aggregator stays registered and its flush is still scheduled.
                CGigaContextPipeline sourcePipeline = pipelinesByName.get(sourceName);
                if (sourcePipeline != null) {
                    sourcePipeline.addDependentAggregator(aggregator);
                } else {
                    log.warn("Aggregate '{}' references source '{}' which is not a raw pipeline",
                            streamConfig.name, sourceName);
                }

            } else if (streamConfig.type == CGigaContextConfig.StreamType.composite) {
                Schema compositeSchema = CGigaContextParquetWriter.buildCompositeSchema(
                        streamConfig.name, streamConfig.keyFields,
                        streamConfig.metrics, streamConfig.generateSessionUUID);
                GigaContextWriter compositeWriter;
                if (streamConfig.storage.avroIntermediate) {
                    // Composite Avro files use the fixed timestamp field "ts" rather than one
                    // taken from the schema.
                    CGigaContextAvroWriter avroWriter = new CGigaContextAvroWriter(
                            dataPath, nodeId, streamConfig.name, compositeSchema,
                            streamConfig.storage.avroCompression, "ts", metrics);
                    avroWriters.add(avroWriter);
                    compactorSchemas.put(streamConfig.name,
                            new CGigaContextCompactor.SchemaAndCompression(compositeSchema,
                                    streamConfig.storage.compression));
                    compositeWriter = avroWriter;
                } else {
                    CGigaContextParquetWriter parquetWriter = new CGigaContextParquetWriter(
                            dataPath, nodeId, streamConfig.name, compositeSchema,
                            streamConfig.storage, metrics);
                    // Only a Parquet-written session_events stream gets the file index; with
                    // avro_intermediate the index stays empty.
                    if ("session_events".equals(streamConfig.name)) {
                        bidirFlowsWriter      = parquetWriter;
                        bidirFlowsRetentionDays = streamConfig.retentionDays; // save for index pruning
                        bidirFlowsWriter.setDataTimeFields("FirstSeenTime", "LastSeenTime");
                        // Used only to estimate end times for filenames that carry no end epoch.
                        long flushIntervalMs  = streamConfig.storage.getFlushIntervalSeconds() * 1000L;
                        // Callback fires when a file is finalised — adds it to the in-memory index.
                        bidirFlowsWriter.setOnFileFinalised((path, dataStartMs, dataEndMs, size) -> {
                            synchronized (bidirFlowsIndex) {
                                bidirFlowsIndex.put(dataEndMs, new BidirFileEntry(path, dataStartMs, dataEndMs, size));
                            }
                        });
                        // Pre-populate from existing on-disk files so history is queryable immediately.
                        loadBidirFlowsIndex(dataPath, nodeId, streamConfig.name, bidirFlowsRetentionDays,
                                flushIntervalMs);
                    }
                    compositeWriter = parquetWriter;
                }
                CGigaContextCompositor compositor = new CGigaContextCompositor(
                        streamConfig, compositeWriter, fieldExtractor, metrics);
                compositors.add(compositor);
                // Applied to session_events in either storage mode.
                if ("session_events".equals(streamConfig.name)) {
                    compositor.setEmptyFilesEnabled(true);
                }

            } else if (streamConfig.type == CGigaContextConfig.StreamType.rollup) {
                // A rollup whose ancestry includes a composite stream gets the bidirectional
                // schema; all others reuse the aggregate schema.
                boolean bidir = isRollupBidirectional(streamConfig, streamMap);
                Schema rollupSchema = bidir
                        ? CGigaContextParquetWriter.buildBidirectionalRollupSchema(
                                streamConfig.name, streamConfig.groupBy,
                                streamConfig.metrics, streamConfig.timeBucket.sourceField)
                        : CGigaContextParquetWriter.buildAggregateSchema(
                                streamConfig.name, streamConfig.groupBy,
                                streamConfig.metrics, streamConfig.timeBucket.sourceField);
                CGigaContextParquetWriter writer = new CGigaContextParquetWriter(
                        dataPath, nodeId, streamConfig.name, rollupSchema,
                        streamConfig.storage, metrics);
                // Unlike the other stream types, the engine receives dataPath and nodeId, which
                // lets it locate input files on disk.
                CGigaContextRollupEngine rollup = new CGigaContextRollupEngine(
                        streamConfig, dataPath, nodeId, writer, metrics, bidir);
                rollupEngines.add(rollup);
            }
        }
    }

    private void startPipelines() {
        // Start raw pipelines in thread pool
        if (!rawPipelines.isEmpty()) {
            // One daemon thread per raw pipeline, and each pipeline is submitted once as a
            // long-running task; daemon threads do not keep the JVM alive.
            pipelineExecutor = Executors.newFixedThreadPool(rawPipelines.size(), r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            for (CGigaContextPipeline pipeline : rawPipelines) {
                pipelineExecutor.submit(pipeline);
            }
        }

        // Schedule aggregate flush timers and compositor eviction
        scheduledExecutor = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.setName("GigaContext-Scheduler");
            return t;
        });
        for (Map.Entry<String, CGigaContextAggregator> entry : aggregators.entrySet()) {
            CGigaContextAggregator agg = entry.getValue();
            // With a granularity of 60000 ms, the first flush runs after 60 s and then every 60 s.
            long intervalMs = agg.getGranularityMillis();
            scheduledExecutor.scheduleAtFixedRate(() -> {
                // Catching here matters because an exception escaping a scheduleAtFixedRate task
                // cancels all its later runs.
                try {
                    agg.flushCompletedBuckets();
                } catch (Exception e) {
                    log.error("Scheduled flush error for '{}': {}", entry.getKey(), e.getMessage());
                }
            }, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
        }

        // Schedule compositor eviction at each compositor's granularity
        for (CGigaContextCompositor compositor : compositors) {
            long intervalMs = compositor.getGranularityMillis();
            scheduledExecutor.scheduleAtFixedRate(() -> {
                try {
                    compositor.flushCompletedBuckets();
                } catch (Exception e) {
                    log.error("Scheduled compositor flush error: {}", e.getMessage());
                }
            }, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
        }

        // Schedule rollup engines (run at the tier's granularity with 2x interval delay)
        for (CGigaContextRollupEngine rollup : rollupEngines) {
            long intervalMs = rollup.getGranularityMillis();
            // With a 300000 ms tier, the first run comes at 600000 ms and then every 300000 ms.
            long initialDelayMs = intervalMs + intervalMs;
            scheduledExecutor.scheduleAtFixedRate(() -> {
                try {
                    rollup.run();
                } catch (Exception e) {
                    log.error("Scheduled rollup error for '{}': {}", rollup.getName(), e.getMessage());
                }
            }, initialDelayMs, intervalMs, TimeUnit.MILLISECONDS);
        }
    }

    private void startCompactor() {
        // A null stream list means neither compaction nor consolidation is scheduled.
        if (config.getStreams() == null) return;

        // Schedule Avro-to-Parquet compaction (if any Avro writers exist)
        if (!compactorSchemas.isEmpty()) {
            // Find smallest compaction window among Avro streams
            int compactionWindow = Integer.MAX_VALUE;
            // Covers every configured stream, disabled ones included; for example, windows of 15
            // and 5 minutes give 5.
            for (CGigaContextConfig.StreamConfig s : config.getStreams()) {
                if (s.storage.avroIntermediate) {
                    compactionWindow = Math.min(compactionWindow, s.storage.compactionWindowMinutes);
                }
            }

            CGigaContextCompactor compactor = new CGigaContextCompactor(
                    config.getGigacontext().dataPath,
                    config.getGigacontext().nodeId,
                    compactorSchemas,
                    compactionWindow);
            // The first run waits one compaction window; after that the compactor runs every
            // minute.
            scheduledExecutor.scheduleAtFixedRate(
                    compactor, compactionWindow, 1, TimeUnit.MINUTES);
        }

        // Schedule consolidation for Avro streams that have it enabled
        Map<String, CGigaContextCompactor.SchemaAndCompression> consolidatorSchemas = new LinkedHashMap<>();
        // Stays at Integer.MAX_VALUE only when no stream qualifies, and in that case nothing is
        // scheduled.
        int consolidationInterval = Integer.MAX_VALUE;
        for (CGigaContextConfig.StreamConfig s : config.getStreams()) {
            CGigaContextConfig.ConsolidationConfig cc = s.getConsolidation();
            // A stream qualifies only if it writes through Avro, has consolidation enabled and has
            // a compactor schema. That last test excludes disabled streams, because buildPipelines
            // skips them.
            if (s.storage.avroIntermediate && cc != null && cc.isEnabled()
                    && compactorSchemas.containsKey(s.name)) {
                consolidatorSchemas.put(s.name, compactorSchemas.get(s.name));
                consolidationInterval = Math.min(consolidationInterval, cc.getIntervalMinutes());
            }
        }
        if (!consolidatorSchemas.isEmpty()) {
            CGigaContextConsolidator consolidator = new CGigaContextConsolidator(
                    config.getGigacontext().dataPath,
                    config.getGigacontext().nodeId,
                    consolidatorSchemas,
                    consolidationInterval);
            // Every qualifying stream shares the smallest configured interval, used as both the
            // initial delay and the period.
            scheduledExecutor.scheduleAtFixedRate(
                    consolidator, consolidationInterval, consolidationInterval, TimeUnit.MINUTES);
        }
    }

    private void startRetentionManager() {
        if (config.getStreams() == null) return;

        List<CGigaContextConfig.StreamConfig> retentionStreams = new ArrayList<>();
        for (CGigaContextConfig.StreamConfig s : config.getStreams()) {
            // Disabled streams with a positive retention_days are included too.
            if (s.retentionDays > 0) retentionStreams.add(s);
        }
        if (!retentionStreams.isEmpty()) {
            retentionManager = new CGigaContextRetentionManager(
                    config.getGigacontext().dataPath,
                    config.getGigacontext().nodeId,
                    retentionStreams);
            // Runs hourly, with the first run an hour after start.
            scheduledExecutor.scheduleAtFixedRate(
                    retentionManager, 60, 60, TimeUnit.MINUTES);
        }
    }

    /**
     * Dispatch a flow record to matching raw pipelines and compositors.
     * Each pipeline receives a clone to prevent cross-pipeline threading issues.
     * */
    public void dispatch(CFlowRecord flowRecord) {
        // Drops records silently before init succeeds and after shutdown starts.
        if (!initialized) return;

        // Each pipeline gets its own clone — sharing a ref across pipelines on different
        // threads causes race conditions when one pipeline enriches the record.
        for (int i = 0; i < rawPipelines.size(); i++) {
            CGigaContextPipeline pipeline = rawPipelines.get(i);
            if (pipeline.isRunning()) {
                // Pipelines that report they are not running are skipped, so their buffers receive
                // nothing.
                pipeline.getBuffer().offer(flowRecord.getClone());
            }
        }
        for (int i = 0; i < compositors.size(); i++) {
            // Compositors run on the caller's thread inside dispatch, each with its own clone.
            compositors.get(i).composite(flowRecord.getClone());
        }
    }

    /**
     * Graceful shutdown of all pipelines and executors.
     * */
    public void shutdown() {
        log.warn("GigaContext shutting down");
        // Cleared first so that dispatch stops feeding buffers while the rest shuts down.
        initialized = false;

        // Stop raw pipelines
        for (CGigaContextPipeline pipeline : rawPipelines) {
            pipeline.stop();
        }

        // Shutdown executors
        if (scheduledExecutor != null) {
            // Shutting down first cancels the periodic tasks. The call waits up to 30 s for a
            // running task, then interrupts it.
            scheduledExecutor.shutdown();
            try {
                if (!scheduledExecutor.awaitTermination(30, TimeUnit.SECONDS)) {
                    log.warn("GigaContext: scheduled executor did not terminate in 30s, forcing shutdown");
                    scheduledExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the remaining steps still run.
                Thread.currentThread().interrupt();
            }
        }

        if (pipelineExecutor != null) {
            // Runs after the pipelines were told to stop, so their tasks can exit within the
            // 30-second wait.
            pipelineExecutor.shutdown();
            try {
                if (!pipelineExecutor.awaitTermination(30, TimeUnit.SECONDS)) {
                    log.warn("GigaContext: pipeline executor did not terminate in 30s, forcing shutdown");
                    pipelineExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Flush remaining aggregate/composite data
        for (CGigaContextAggregator agg : aggregators.values()) {
            try {
                // Runs after both executors are down, so this final flush happens after the
                // scheduled flushes have been asked to stop. Each failure is logged and the loop
                // moves on.
                agg.flushAll();
            } catch (Exception e) {
                log.error("Error flushing aggregator during shutdown: {}", e.getMessage());
            }
        }
        for (CGigaContextCompositor compositor : compositors) {
            try {
                compositor.flushAll();
            } catch (Exception e) {
                log.error("Error flushing compositor during shutdown: {}", e.getMessage());
            }
        }

        // Close Avro writers
        for (CGigaContextAvroWriter aw : avroWriters) {
            try {
                // Avro writers are closed after the compositor flush, because composite Avro
                // streams write through them.
                aw.close();
            } catch (Exception e) {
                log.error("Error closing Avro writer during shutdown: {}", e.getMessage());
            }
        }

        // Close rollup writers
        for (CGigaContextRollupEngine rollup : rollupEngines) {
            try {
                // Each rollup engine's writer is closed separately, and one failure does not stop
                // the others.
                rollup.getWriter().close();
            } catch (Exception e) {
                log.error("Error closing rollup writer for {} during shutdown: {}", rollup.getName(), e.getMessage());
            }
        }

        log.warn("GigaContext shutdown complete");
    }

    /**
     * Get metrics for all pipelines as a JSONObject.
     * */
    public JSONObject getMetricsJSON() {
        JSONObject result = new JSONObject();
        result.put("initialized", initialized);
        JSONArray pipelinesArray = new JSONArray();
        // One entry per enabled stream, in build order.
        for (CGigaContextMetrics m : allMetrics) {
            pipelinesArray.put(m.toJSON());
        }
        result.put("pipelines", pipelinesArray);
        return result;
    }

    /**
     * Walks the GigaContext data directory and returns per-stream storage statistics.
     *
     * @param sinceMs Only count Parquet files last modified at or after this epoch-millis timestamp.
     *                Pass 0 to include all files. Lets callers compute size deltas between two polls.
     *                Row count comes from pipeline metrics and pending Avro files are always counted.
     * */
    public JSONObject getStorageStatsJSON(long sinceMs) {
        // Returns an empty object before any config has loaded.
        JSONObject result = new JSONObject();
        if (config == null) {
            return result;
        }

        String dataPath = config.getGigacontext().dataPath;
        String nodeId = config.getGigacontext().nodeId;

        // Index pipeline metrics by stream name for row count lookup
        Map<String, CGigaContextMetrics> metricsByStream = new LinkedHashMap<>();
        // Metrics are created with the stream name, so this map links each configured stream to
        // its written-row count.
        for (CGigaContextMetrics m : allMetrics) {
            metricsByStream.put(m.getPipelineName(), m);
        }

        long totalBytes = 0;
        long totalFiles = 0;
        JSONArray streams = new JSONArray();

        for (CGigaContextConfig.StreamConfig stream : config.getStreams()) {
            // Uses the same dataPath/nodeId/streamName layout as the writers.
            Path streamDir = Path.of(dataPath, nodeId, stream.name);
            long streamBytes = 0;
            long streamFiles = 0;
            long pendingAvroFiles = 0;
            long pendingAvroBytes = 0;

            // Row count from pipeline metrics (0 if the stream has no metrics, e.g. disabled)
            CGigaContextMetrics sm = metricsByStream.get(stream.name);
            // This is a running count from metrics and is not affected by sinceMs.
            long streamRows = (sm != null) ? sm.getWritten() : 0;

            if (Files.exists(streamDir)) {
                try (Stream<Path> walk = Files.walk(streamDir)) {
                    // Walks subdirectories recursively; an IO failure ends the walk for this
                    // stream only, and the bytes counted so far are kept.
                    for (Path p : (Iterable<Path>) walk::iterator) {
                        String pStr = p.toString();
                        if (pStr.endsWith(".parquet")) {
                            try {
                                // Only count file size if modified at or after the requested window
                                if (Files.getLastModifiedTime(p).toMillis() >= sinceMs) {
                                    streamBytes += Files.size(p);
                                    streamFiles++;
                                }
                            } catch (IOException ignored) {}
                        } else if (pStr.endsWith(".avro") && !pStr.endsWith(".avro.tmp")) {
                            // Finalized .avro file on disk, not yet compacted into Parquet; counted separately.
                            try {
                                // The file is counted before its size is read, so a size failure
                                // still raises the count without adding bytes.
                                pendingAvroFiles++;
                                pendingAvroBytes += Files.size(p);
                            } catch (IOException ignored) {}
                        }
                        // .avro.tmp files (in-progress writes) are skipped
                    }
                } catch (IOException ignored) {}
            }

            // Every configured stream is listed, including disabled ones, which show 0 rows.
            JSONObject streamObj = new JSONObject()
                    .put("name", stream.name)
                    .put("type", stream.type.name())
                    .put("size_bytes", streamBytes)
                    .put("file_count", streamFiles)
                    .put("row_count", streamRows)
                    .put("retention_days", stream.retentionDays);
            // The pending Avro keys are added only when at least one such file exists.
            if (pendingAvroFiles > 0) {
                streamObj.put("pending_avro_files", pendingAvroFiles);
                streamObj.put("pending_avro_bytes", pendingAvroBytes);
            }
            streams.put(streamObj);
            totalBytes += streamBytes;
            totalFiles += streamFiles;
        }

        // Sum row count across all streams for the total
        long totalRows = 0;
        // Adds up the per-stream values already placed in the JSON.
        for (int i = 0; i < streams.length(); i++) {
            totalRows += streams.getJSONObject(i).optLong("row_count", 0);
        }

        // Joined with "/" whatever the platform separator.
        result.put("data_path", dataPath + "/" + nodeId);
        result.put("streams", streams);
        result.put("total_bytes", totalBytes);
        result.put("total_files", totalFiles);
        result.put("total_rows", totalRows);
        return result;
    }

    public boolean isInitialized() { return initialized; }
    public CGigaContextConfig getConfig() { return config; }
    /**
     * Return the live list of per-stream pipeline metrics.
     * */
    public List<CGigaContextMetrics> getAllMetrics() { return allMetrics; }
    /**
     * Get raw pipeline instances.
     * */
    public List<CGigaContextPipeline> getRawPipelines() { return rawPipelines; }
    /**
     * Get aggregator instances.
     * */
    public Map<String, CGigaContextAggregator> getAggregators() { return aggregators; }
    /**
     * Get compositor instances.
     * */
    public List<CGigaContextCompositor> getCompositors() { return compositors; }
    /**
     * Get retention manager.
     * */
    public CGigaContextRetentionManager getRetentionManager() { return retentionManager; }

    /**
     * Get rollup engines.
     * */
    public List<CGigaContextRollupEngine> getRollupEngines() { return rollupEngines; }

    /**
     * Get the gigacontext global settings (storage path, node ID, etc.).
     * */
    public CGigaContextConfig.GigaContextRoot getGigaContextRoot() {
        // Returns null before a config has loaded.
        return config != null ? config.getGigacontext() : null;
    }

    /**
     * Get all enabled stream configs in topological order.
     * */
    public List<CGigaContextConfig.StreamConfig> getStreamConfigs() {
        if (config == null) return Collections.emptyList();
        // Keeps the loader's stream order and removes disabled streams.
        return config.getStreamsInOrder().stream()
                .filter(s -> s.enabled)
                .collect(Collectors.toList());
    }

    /**
     * Get enabled streams of a specific type.
     * Type name is case-sensitive: "raw", "aggregate", "composite", "rollup"
     * */
    public List<CGigaContextConfig.StreamConfig> getStreamsByType(String typeName) {
        List<CGigaContextConfig.StreamConfig> result = new ArrayList<>();
        if (config == null) return result;
        CGigaContextConfig.StreamType target;
        try {
            // An unknown name returns an empty list; a null name makes valueOf throw
            // NullPointerException.
            target = CGigaContextConfig.StreamType.valueOf(typeName);
        } catch (IllegalArgumentException e) {
            return result;
        }
        for (CGigaContextConfig.StreamConfig s : config.getStreamsInOrder()) {
            if (s.type == target && s.enabled) result.add(s);
        }
        return result;
    }

    /**
     * Return the source chain ancestry for a given stream name.
     * The list goes from the root stream to the named stream (inclusive).
     * Returns a single-element list for streams without a source.
     * Cycle-safe: stops at already-visited names.
     * */
    public List<String> getRollupChain(String streamName) {
        // For example, with rollup_1h sourced from rollup_5m, which is sourced from raw, the
        // result for rollup_1h is [raw, rollup_5m, rollup_1h].
        if (config == null) return Collections.emptyList();
        Map<String, CGigaContextConfig.StreamConfig> streamMap = new LinkedHashMap<>();
        // Includes disabled streams, so the chain can pass through them.
        for (CGigaContextConfig.StreamConfig s : config.getStreams()) streamMap.put(s.name, s);
        List<String> chain = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        String current = streamName;
        // A name with no config entry ends the walk after it is added. For a cycle a→b→a, the
        // result is [b, a].
        while (current != null && seen.add(current)) {
            chain.add(current);
            CGigaContextConfig.StreamConfig s = streamMap.get(current);
            current = (s != null) ? s.source : null;
        }
        Collections.reverse(chain);
        return chain;
    }

    /** Returns true if this rollup stream has a composite stream anywhere in its ancestry. */
    private boolean isRollupBidirectional(CGigaContextConfig.StreamConfig stream,
                                           Map<String, CGigaContextConfig.StreamConfig> streamMap) {
        // The walk starts at the source, so the stream itself is not checked. For a rollup sourced
        // from an aggregate, the loop looks at the aggregate and then that aggregate's own source.
        String current = stream.source;
        Set<String> seen = new HashSet<>();
        while (current != null && seen.add(current)) {
            CGigaContextConfig.StreamConfig s = streamMap.get(current);
            // An unknown source name ends the search with false.
            if (s == null) return false;
            if (s.type == CGigaContextConfig.StreamType.composite) return true;
            current = s.source;
        }
        return false;
    }

    /**
     * Return the configured flush interval in milliseconds for a named stream (60s if unknown).
     * */
    public long getFlushIntervalMillis(String streamName) {
        if (config == null) return 60_000L;
        List<CGigaContextConfig.StreamConfig> streams = config.getStreams();
        if (streams == null) return 60_000L;
        for (CGigaContextConfig.StreamConfig s : streams) {
            // Looks for an exact name match; a null streamName throws here once any stream exists.
            if (streamName.equals(s.name)) return s.storage.getFlushIntervalSeconds() * 1000L;
        }
        return 60_000L;
    }

    /**
     * Parses the start epoch (hex seconds) from an underscore-separated Parquet filename:
     * the second-to-last segment when there are 4+ segments, otherwise the last. Returns 0 on failure.
     * */
    private static long parseStartTimeMs(String filename) {
        // Removes the 8-character ".parquet" suffix before splitting on underscores.
        String noExt = filename.endsWith(".parquet") ? filename.substring(0, filename.length() - 8) : filename;
        String[] parts = noExt.split("_");
        if (parts.length < 3) return 0;
        // For "x_y_3C_78.parquet" the four parts give index 2, "3C", which is 60 s or 60000 ms.
        // For "x_y_3C" the last part is used.
        int idx = parts.length >= 4 ? parts.length - 2 : parts.length - 1;
        // The segment is hex seconds, and it is multiplied by 1000 to give milliseconds.
        try { return Long.parseLong(parts[idx], 16) * 1000L; } catch (NumberFormatException e) { return 0; }
    }

    /** Parses the end epoch (hex seconds, last segment) from a Parquet filename. Returns 0 if fewer than 4 segments. */
    private static long parseEndTimeMs(String filename) {
        String noExt = filename.endsWith(".parquet") ? filename.substring(0, filename.length() - 8) : filename;
        String[] parts = noExt.split("_");
        // Only names with four or more segments carry an end epoch. For "x_y_3C_78", the value is
        // 0x78 = 120 s, or 120000 ms.
        if (parts.length < 4) return 0;
        try { return Long.parseLong(parts[parts.length - 1], 16) * 1000L; } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Loads all existing .parquet files of the stream into bidirFlowsIndex at startup,
     * taking the data time range from the filename. Files older than the retention cutoff are skipped.
     * */
    private void loadBidirFlowsIndex(String dataPath, String nodeId, String streamName,
                                      int retentionDays, long flushIntervalMs) {
        // Same directory layout as the writer, and it is walked recursively below.
        Path streamDir = Path.of(dataPath, nodeId, streamName);
        if (!Files.exists(streamDir)) return;
        // With retention 7 days the cutoff is now minus 604800000 ms; with 0 every file is loaded.
        long cutoffMs = retentionDays > 0
                ? System.currentTimeMillis() - retentionDays * 86_400_000L : 0;
        try (Stream<Path> walk = Files.walk(streamDir)) {
            // Selects files by name only and never opens them.
            walk.filter(p -> p.getFileName().toString().endsWith(".parquet"))
                .forEach(p -> {
                    String fname = p.getFileName().toString();
                    long startMs = parseStartTimeMs(fname);
                    long endMs   = parseEndTimeMs(fname);
                    // Filenames without an end epoch: estimate dataEndTimeMs as start + one flush interval.
                    if (endMs == 0) endMs = startMs + flushIntervalMs;
                    // Keeps a file whose data ends at or after the cutoff, matching the pruning
                    // rule in getBidirFilesAfter.
                    if (endMs >= cutoffMs) {
                        long size = 0;
                        try { size = Files.size(p); } catch (IOException ignored) {}
                        // Files that share an end time share a key, so only the last one visited
                        // stays in the index.
                        bidirFlowsIndex.put(endMs, new BidirFileEntry(p, startMs, endMs, size));
                    }
                });
        } catch (IOException e) {
            log.warn("bidirFlowsIndex initial scan failed: {}", e.getMessage());
        }
        // Reports the whole index size once the scan is done.
        log.warn("bidirFlowsIndex loaded: {} files for stream '{}'",
                bidirFlowsIndex.size(), streamName);
    }

    /**
     * Returns indexed Parquet files whose dataEndTimeMs lies in [afterMs, beforeMs], sorted ascending,
     * limited to maxResults and to files still present on disk. Uses the in-memory index.
     * */
    public List<BidirFileEntry> getBidirFilesAfter(long afterMs, long beforeMs, int maxResults) {
        // The index lock is held only while pruning and copying; the disk checks happen outside
        // it.
        List<BidirFileEntry> result;
        synchronized (bidirFlowsIndex) {
            // Prune stale entries lazily — at most once per hour
            long now = System.currentTimeMillis();
            // Prunes only when retention is set and at least an hour has passed since the last
            // prune.
            if (bidirFlowsRetentionDays > 0 && (now - lastIndexPruneMs) >= INDEX_PRUNE_INTERVAL_MS) {
                // headMap with false removes entries whose end time is strictly before the cutoff.
                bidirFlowsIndex.headMap(now - bidirFlowsRetentionDays * 86_400_000L, false).clear();
                lastIndexPruneMs = now;
            }
            // Window lookup: inclusive on both ends
            NavigableMap<Long, BidirFileEntry> slice =
                    bidirFlowsIndex.subMap(afterMs, true, beforeMs, true);
            result = new ArrayList<>(slice.values());
        }
        // Cap to the caller's limit
        if (result.size() > maxResults) result = new ArrayList<>(result.subList(0, maxResults));
        // Remove files that no longer exist on disk
        result.removeIf(e -> !Files.exists(e.path));
        return result;
    }

    /**
     * Update compositor settings at runtime without restart.
     * */
    public void updateCompositorSettings(String name, int gracePeriodSeconds, int maxCacheEntries) {
        // Only the first compositor with a matching name is updated.
        for (CGigaContextCompositor compositor : compositors) {
            if (compositor.getName().equals(name)) {
                compositor.setGracePeriodSeconds(gracePeriodSeconds);
                compositor.setMaxCacheEntries(maxCacheEntries);
                return;
            }
        }
        // An unknown name changes nothing beyond this warning.
        log.warn("Compositor not found for settings update: {}", name);
    }

    /**
     * Apply runtime overrides stored in CCustomerData to all live compositors.
     * Invalid or empty stored values are ignored.
     * */
    public void applyStoredCompositorSettings(CCustomerData customerData) {
        for (CGigaContextCompositor comp : compositors) {
            // Settings are looked up per compositor name, and an empty default means the setting
            // is absent.
            String graceVal = customerData.getSettingSingle("gigacontext_grace_period_" + comp.getName(), "");
            String cacheVal = customerData.getSettingSingle("gigacontext_max_cache_" + comp.getName(), "");
            // An empty value is skipped, and a non-numeric value is dropped silently, leaving the
            // current grace period unchanged.
            if (!graceVal.isEmpty()) {
                try { comp.setGracePeriodSeconds(Integer.parseInt(graceVal)); }
                catch (NumberFormatException ignored) {}
            }
            if (!cacheVal.isEmpty()) {
                // A non-numeric cache limit is ignored in the same way, leaving the compositor's
                // current limit.
                try { comp.setMaxCacheEntries(Integer.parseInt(cacheVal)); }
                catch (NumberFormatException ignored) {}
            }
        }
    }
}
