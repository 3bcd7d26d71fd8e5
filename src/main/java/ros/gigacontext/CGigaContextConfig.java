/*
 * Reads a YAML file into a tree of objects with public fields that describe a node (enabled flag,
 * node id, data path) and a list of streams, and checks that tree before use. load parses with a
 * Jackson YAML mapper and then calls validate, while loadUnchecked stops after parsing. validate
 * makes three passes over the streams: structural checks that throw on the first problem, range
 * checks whose messages are gathered and thrown together, and a depth-first cycle check over each
 * stream's single source link. getStreamsInOrder follows the same source links to list sources
 * ahead of the streams that read them, and caches that list on the instance.
 */
package ros.gigacontext;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * YAML configuration model for GigaContext streams.
 */
public class CGigaContextConfig
{
  private static final Logger log = LogManager.getLogger (CGigaContextConfig.class);

  /**
   * Entries are lowercase and the stream's compression is lowercased before the lookup, so "ZSTD"
   * and "zstd" are both accepted.
   */
  private static final Set <String> VALID_PARQUET_COMPRESSION =
      Set.of ("zstd", "snappy", "gzip", "none");

  // ========== Root ==========

  private GigaContextRoot gigacontext;
  /**
   * Each entry may name another stream in its source field, so the list forms a graph in which
   * every node has at most one outgoing edge.
   */
  private List <StreamConfig> streams;

  /**
   * Loads and validates config from the given file path.
   */
  public static CGigaContextConfig load (String configPath) throws Exception
  {
    // Validation runs only after the whole file has mapped. A mapping failure, such as an unknown
    // enum constant, therefore surfaces as a Jackson exception and never as a
    // ConfigValidationException.
    CGigaContextConfig config = parseYaml (configPath);
    config.validate ();
    return config;
  }

  /**
   * Loads config without validation.
   */
  static CGigaContextConfig loadUnchecked (String configPath) throws Exception
  {
    // The returned config has not been validated, so callers must expect null sections, missing
    // stream types and dangling sources.
    return parseYaml (configPath);
  }

  private static CGigaContextConfig parseYaml (String configPath) throws Exception
  {
    ObjectMapper mapper = new ObjectMapper (new YAMLFactory ());
    // Registers any Jackson modules found on the classpath through the service loader.
    mapper.findAndRegisterModules ();
    // The root class has no ignoreUnknown annotation, so under Jackson's default an unknown
    // top-level key fails the read. The nested classes tolerate unknown keys.
    return mapper.readValue (new File (configPath), CGigaContextConfig.class);
  }

  /**
   * Validates the entire config. Throws on errors that prevent startup.
   */
  public void validate () throws ConfigValidationException
  {
    // This check comes before the enabled check because that check dereferences gigacontext.
    if (gigacontext == null)
      throw new ConfigValidationException ("Missing 'gigacontext' section");

    // A disabled root skips every check, including the check for streams and the cycle check, so a
    // config with no streams still loads.
    if (! gigacontext.enabled)
      return; // skip validation when disabled

    if (gigacontext.dataPath == null || gigacontext.dataPath.isEmpty ())
      throw new ConfigValidationException ("gigacontext.data_path is required");

    // An empty list is rejected as firmly as a missing one.
    if (streams == null || streams.isEmpty ())
      throw new ConfigValidationException ("At least one stream is required");

    // Build stream name lookup and validate uniqueness
    Set <String> streamNames = new HashSet <> ();
    Map <String, StreamConfig> streamMap = new HashMap <> ();
    // This pass covers disabled streams too. Every stream needs a unique name and a type, and
    // disabled streams stay in streamMap, where they can serve as sources and take part in the
    // cycle check.
    for (StreamConfig s : streams)
    {
      if (s.name == null || s.name.isEmpty ())
        throw new ConfigValidationException ("Stream name is required");
      if (! streamNames.add (s.name))
        throw new ConfigValidationException ("Duplicate stream name: " + s.name);
      // Type is mandatory and has no default — fail fast when omitted.
      if (s.type == null)
        throw new ConfigValidationException ("Stream type is required for: " + s.name);
      streamMap.put (s.name, s);
    }

    // Validate each stream
    for (StreamConfig s : streams)
    {
      // Disabled streams skip the type-specific checks and the range checks.
      if (! s.enabled) continue;

      // The first pass guarantees that type is non-null here, so the final else branch handles
      // only raw streams.
      if (s.type == StreamType.aggregate)
      {
        // Aggregate streams require source, group_by, metrics, time_bucket
        if (s.source == null || s.source.isEmpty ())
          throw new ConfigValidationException ("Aggregate stream '" + s.name + "' requires a source");
        // The source only has to exist. It is not required to be enabled or of any particular
        // type.
        if (! streamNames.contains (s.source))
          throw new ConfigValidationException ("Aggregate stream '" + s.name + "' references unknown source: " + s.source);
        if (s.groupBy == null || s.groupBy.isEmpty ())
          throw new ConfigValidationException ("Aggregate stream '" + s.name + "' requires group_by");
        if (s.metrics == null || s.metrics.isEmpty ())
          throw new ConfigValidationException ("Aggregate stream '" + s.name + "' requires metrics");
        if (s.timeBucket == null)
          throw new ConfigValidationException ("Aggregate stream '" + s.name + "' requires time_bucket");
      }
      else if (s.type == StreamType.composite)
      {
        // Composite streams group by a list of typed key fields.
        if (s.timeBucket == null)
          throw new ConfigValidationException ("Composite stream '" + s.name + "' requires time_bucket");
        // Key fields are required only for composite streams. Their group_by and source are not
        // consulted here.
        if (s.keyFields == null || s.keyFields.isEmpty ())
          throw new ConfigValidationException ("Composite stream '" + s.name + "' requires key_fields");
        for (CompositeKeyFieldConfig kf : s.keyFields)
        {
          if (kf.source == null || kf.source.isEmpty ())
            throw new ConfigValidationException ("Composite stream '" + s.name + "' key_field requires source");
          if (kf.name == null || kf.name.isEmpty ())
            throw new ConfigValidationException ("Composite stream '" + s.name + "' key_field requires name");
          if (kf.type == null)
            throw new ConfigValidationException ("Composite stream '" + s.name + "' key_field '" + kf.name + "' requires type");
        }
        if (s.metrics == null || s.metrics.isEmpty ())
          throw new ConfigValidationException ("Composite stream '" + s.name + "' requires metrics");
        for (MetricConfig mc : s.metrics)
        {
          if (mc.name == null || mc.name.isEmpty ())
            throw new ConfigValidationException ("Composite stream '" + s.name + "' metric requires name");
          if (mc.operation == null)
            throw new ConfigValidationException ("Composite stream '" + s.name + "' metric '" + mc.name + "' requires operation");
          // Only count may omit source_field, because counting needs no input value. Sum, min and
          // max all require one.
          if (mc.operation != AggregateOperation.count && (mc.sourceField == null || mc.sourceField.isEmpty ()))
            throw new ConfigValidationException ("Composite stream '" + s.name + "' metric '" + mc.name
                                                 + "' requires source_field for operation " + mc.operation);
        }
      }
      else if (s.type == StreamType.rollup)
      {
        // Rollup streams aggregate from an aggregate, rollup or composite source stream
        if (s.source == null || s.source.isEmpty ())
          throw new ConfigValidationException ("Rollup stream '" + s.name + "' requires a source");
        if (! streamNames.contains (s.source))
          throw new ConfigValidationException ("Rollup stream '" + s.name + "' references unknown source: " + s.source);
        // The name check above guarantees this lookup finds a stream.
        StreamConfig sourceStream = streamMap.get (s.source);
        // A raw stream cannot be the source of a rollup. It must read already bucketed output.
        if (sourceStream.type != StreamType.aggregate && sourceStream.type != StreamType.rollup && sourceStream.type != StreamType.composite)
          throw new ConfigValidationException ("Rollup stream '" + s.name + "' source must be an aggregate, rollup, or composite stream");
        if (s.groupBy == null || s.groupBy.isEmpty ())
          throw new ConfigValidationException ("Rollup stream '" + s.name + "' requires group_by");
        if (s.metrics == null || s.metrics.isEmpty ())
          throw new ConfigValidationException ("Rollup stream '" + s.name + "' requires metrics");
        if (s.timeBucket == null)
          throw new ConfigValidationException ("Rollup stream '" + s.name + "' requires time_bucket");
        // When the rollup chain descends from a composite, require explicit group_by type.
        if (hasCompositeAncestor (s, streamMap))
        {
          // The walk in hasCompositeAncestor crosses any number of rollups or aggregates. A rollup
          // three links below a composite still needs a type on every group_by entry.
          for (GroupByConfig gb : s.groupBy)
          {
            if (gb.type == null)
              throw new ConfigValidationException ("Rollup stream '" + s.name
                                                   + "' group_by field '" + gb.sourceField
                                                   + "' requires type when source chain includes a composite");
          }
        }
      }
      else
      {
        // Raw streams require schema
        if (s.schema == null || s.schema.isEmpty ())
          throw new ConfigValidationException ("Raw stream '" + s.name + "' requires schema");
      }
    }

    // Collect all errors first, then report them together
    List <String> errors = new ArrayList <> ();

    // From here on, problems are gathered so one run reports them all. This pass runs only after
    // the structural pass has succeeded.
    for (StreamConfig s : streams)
    {
      if (! s.enabled) continue;

      if (s.timeBucket != null)
      {
        // getGranularityMillis substitutes one minute for unsupported suffixes and non-positive
        // results. The raw number is therefore checked separately below.
        long granMillis = s.timeBucket.getGranularityMillis ();
        if (granMillis <= 0)
          errors.add ("Stream '" + s.name + "' has invalid granularity (must be > 0)");
        // Validate numeric portion
        if (s.timeBucket.granularity != null)
        {
          String g = s.timeBucket.granularity.trim ().toLowerCase ();
          try
          {
            // Drops the last character as the unit. "0m" gives 0 and "-5s" gives -5, and both are
            // reported. "m" leaves an empty string, so parseLong throws, and "" makes substring
            // throw. Both exceptions are caught and ignored.
            String numPart = g.substring (0, g.length () - 1);
            long num = Long.parseLong (numPart);
            if (num <= 0)
              errors.add ("Stream '" + s.name + "' granularity must be positive, got: " + s.timeBucket.granularity);
          }
          catch (NumberFormatException | StringIndexOutOfBoundsException e)
          {
            // Unparseable numeric portion is not reported here
          }
        }
      }

      // storage defaults to a StorageConfig, so these checks run unless the YAML sets storage to
      // null explicitly.
      if (s.storage != null)
      {
        if (s.storage.rowGroupSize <= 0)
          errors.add ("Stream '" + s.name + "' row_group_size must be > 0");
        if (s.storage.maxBufferRecords <= 0)
          errors.add ("Stream '" + s.name + "' max_buffer_records must be > 0");
        // The defaults of 60 seconds for flush and 120 seconds for grace sit exactly on the edges
        // of their allowed ranges.
        if (s.storage.flushIntervalSeconds < 60 || s.storage.flushIntervalSeconds > 3600)
          errors.add ("Stream '" + s.name + "' flush_interval_seconds must be between 60 and 3600, got " + s.storage.flushIntervalSeconds);
        if (s.storage.gracePeriodSeconds < 0 || s.storage.gracePeriodSeconds > 120)
          errors.add ("Stream '" + s.name + "' grace_period_seconds must be between 0 and 120, got " + s.storage.gracePeriodSeconds);
        // Zero is allowed here, unlike for row_group_size and max_buffer_records.
        if (s.storage.maxCacheEntries < 0 || s.storage.maxCacheEntries > 1000000)
          errors.add ("Stream '" + s.name + "' max_cache_entries must be between 0 and 1000000, got " + s.storage.maxCacheEntries);
        if (s.storage.compactionWindowMinutes < 1)
          errors.add ("Stream '" + s.name + "' compaction_window_minutes must be >= 1");
        // A null compression is reported with the text "null" in the message.
        if (s.storage.compression == null || ! VALID_PARQUET_COMPRESSION.contains (s.storage.compression.toLowerCase ()))
          errors.add ("Stream '" + s.name + "' compression '" + s.storage.compression
                      + "' is not supported; accepted: " + VALID_PARQUET_COMPRESSION);
      }

      // Retention is checked even when storage is null. Zero is within range.
      if (s.retentionDays < 0 || s.retentionDays > 365)
        errors.add ("Stream '" + s.name + "' retention_days must be between 0 and 365, got " + s.retentionDays);
    }

    // All messages are joined with newlines into a single exception.
    if (! errors.isEmpty ())
      throw new ConfigValidationException (String.join ("\n", errors));

    // Cycle detection across all streams
    detectCircularDependencies (streamMap);
  }

  /**
   * DFS-based circular dependency detection among streams.
   */
  private void detectCircularDependencies (Map <String, StreamConfig> streamMap) throws ConfigValidationException
  {
    // 0 = unvisited, 1 = in-progress, 2 = done
    Map <String, Integer> state = new HashMap <> ();
    // Every stream is keyed by name, including disabled ones. Names are unique because duplicates
    // were rejected in the first pass.
    for (String name : streamMap.keySet ())
      state.put (name, 0);

    for (String name : streamMap.keySet ())
    {
      // Streams already finished in an earlier walk are not revisited, so each stream is expanded
      // at most once.
      if (state.get (name) == 0)
      {
        // The stream named in the message is where the walk began, which may lead into the cycle
        // rather than lie on it.
        if (hasCycle (name, streamMap, state))
          throw new ConfigValidationException ("Circular dependency detected involving stream: " + name);
      }
    }
  }

  /**
   * Follows the chain of source links from name. A neighbour still marked in-progress (1) means
   * the walk has looped. For example, with A sourcing B and B sourcing A, the call for A marks A
   * as 1, recurses into B, marks B as 1, then finds A at 1 and returns true.
   */
  private boolean hasCycle (String name, Map <String, StreamConfig> streamMap, Map <String, Integer> state)
  {
    state.put (name, 1); // in-progress

    StreamConfig s = streamMap.get (name);
    // A source naming no known stream ends the chain without error. This case cannot arise after
    // validation but is tolerated here.
    if (s != null && s.source != null && streamMap.containsKey (s.source))
    {
      // The containsKey check above means the source is always in state, so the default of 2 is
      // never used.
      int depState = state.getOrDefault (s.source, 2);
      if (depState == 1)
        return true; // back edge = cycle
      if (depState == 0 && hasCycle (s.source, streamMap, state))
        return true;
    }

    // A stream is marked done only after its whole chain has been checked, so later walks stop at
    // it.
    state.put (name, 2); // done
    return false;
  }

  /**
   * Walks the source chain looking for a composite-typed ancestor.
   */
  private boolean hasCompositeAncestor (StreamConfig stream, Map <String, StreamConfig> streamMap)
  {
    // Starts at the stream's source, not the stream itself. A composite stream with no source
    // therefore returns false.
    String current = stream.source;
    Set <String> seen = new HashSet <> ();
    // seen stops the walk on a loop in the source links, because this runs before the cycle check.
    while (current != null && seen.add (current))
    {
      // For rollup R with source aggregate A, and A with source composite C, the walk moves from A
      // to C and returns true at C.
      StreamConfig s = streamMap.get (current);
      if (s == null) return false;
      if (s.type == StreamType.composite) return true;
      current = s.source;
    }
    return false;
  }

  /**
   * Returns streams in dependency order (sources before dependents).
   * Cached after first call.
   */
  private transient List <StreamConfig> cachedStreamsInOrder;

  /**
   * Later calls return the same list without rebuilding it, so changes made through setStreams
   * after the first call are not reflected.
   */
  public List <StreamConfig> getStreamsInOrder ()
  {
    if (cachedStreamsInOrder != null) return cachedStreamsInOrder;

    // This result is not cached, so a later call after setStreams can still build the real order.
    if (streams == null) return Collections.emptyList ();

    // Build name-to-stream lookup
    Map <String, StreamConfig> streamMap = new HashMap <> ();
    // Disabled streams are included, and they appear in the ordered output as well.
    for (StreamConfig s : streams)
      streamMap.put (s.name, s);

    // Simple topological sort: each source is emitted before the streams that read from it
    List <StreamConfig> ordered = new ArrayList <> ();
    Set <String> visited = new HashSet <> ();

    // Keeps the YAML order except where a source must come earlier. For the list [agg (source
    // raw1), raw1], visiting agg first emits raw1 and then agg.
    for (StreamConfig s : streams)
      topoVisit (s, streamMap, visited, ordered);

    // Callers receive a read-only view and cannot reorder or remove streams.
    cachedStreamsInOrder = Collections.unmodifiableList (ordered);
    return cachedStreamsInOrder;
  }

  private void topoVisit (StreamConfig s, Map <String, StreamConfig> map,
                          Set <String> visited, List <StreamConfig> ordered)
  {
    // A name is marked before its source is visited, so even a loop of sources terminates. Each
    // stream is emitted once.
    if (visited.contains (s.name)) return;
    visited.add (s.name);

    // A source that names no listed stream is skipped, and the stream is emitted without it.
    if (s.source != null && map.containsKey (s.source))
      topoVisit (map.get (s.source), map, visited, ordered);

    // Appending after the recursion places the source ahead of the stream that reads it.
    ordered.add (s);
  }

  // ========== Getters ==========

  public GigaContextRoot getGigacontext () { return gigacontext; }
  public List <StreamConfig> getStreams () { return streams; }

  public void setGigacontext (GigaContextRoot gigacontext) { this.gigacontext = gigacontext; }
  /**
   * Once the ordered list is cached, this setter does not clear it.
   */
  public void setStreams (List <StreamConfig> streams) { this.streams = streams; }


  // ========== Root POJO ==========

  @com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
  public static class GigaContextRoot
  {
    /**
     * Defaults to true, so omitting the key turns on all validation.
     */
    public boolean enabled = true;
    @JsonProperty ("node_id")
    public String nodeId = "";
    @JsonProperty ("data_path")
    public String dataPath = "";

    public boolean isEnabled () { return enabled; }
    public String getNodeId () { return nodeId; }
    public String getDataPath () { return dataPath; }
  }

  // ========== Stream POJO ==========

  public enum StreamType { raw, aggregate, composite, rollup }
  /**
   * Jackson matches YAML values to these lowercase constant names, so "string" maps but "String"
   * fails the read.
   */
  public enum FieldType
  {
    int64, uint64, uint32, uint16, uint8,
    ip_address, mac_address,
    string, json
  }
  public enum FieldRole { timestamp, dimension, metric }
  public enum AggregateOperation { sum, count, min, max }

  @com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
  public static class StreamConfig
  {
    public boolean enabled = true;
    public String name;
    public String guid;
    /**
     * There is no default. A missing value stays null and is rejected by validate.
     */
    public StreamType type;
    /**
     * Read for every stream type by the cycle check, the ordering and the composite-ancestor walk,
     * but required only for aggregate and rollup streams.
     */
    public String source; // for aggregate and rollup: source stream name
    public List <FieldConfig> schema;
    /**
     * Present by default, so range validation and storage settings apply even when the YAML has no
     * storage block.
     */
    public StorageConfig storage = new StorageConfig ();
    @JsonProperty ("retention_days")
    public int retentionDays = 30;
    public ConsolidationConfig consolidation;
    // Aggregate-specific fields
    @JsonProperty ("time_bucket")
    public TimeBucketConfig timeBucket;
    @JsonProperty ("group_by")
    public List <GroupByConfig> groupBy;
    public List <MetricConfig> metrics;
    // Composite-specific field: the typed fields that make up the grouping key.
    @JsonProperty ("key_fields")
    public List <CompositeKeyFieldConfig> keyFields;
    @JsonProperty ("skip_null_keys")
    public boolean skipNullKeys = false;
    @JsonProperty ("rolling_retention")
    public boolean rollingRetention = false;
    @JsonProperty ("generate_session_uuid")
    public boolean generateSessionUUID = false;

    public String getName () { return name; }
    public String getGuid () { return guid; }
    public StreamType getType () { return type; }
    public String getSource () { return source; }
    public List <FieldConfig> getSchema () { return schema; }
    public StorageConfig getStorage () { return storage; }
    public int getRetentionDays () { return retentionDays; }
    public ConsolidationConfig getConsolidation () { return consolidation; }
    public TimeBucketConfig getTimeBucket () { return timeBucket; }
    public List <GroupByConfig> getGroupBy () { return groupBy; }
    public List <MetricConfig> getMetrics () { return metrics; }
    public List <CompositeKeyFieldConfig> getKeyFields () { return keyFields; }
    public boolean isEnabled () { return enabled; }
    public boolean isSkipNullKeys () { return skipNullKeys; }
    public boolean isRollingRetention () { return rollingRetention; }
    public boolean isGenerateSessionUUID () { return generateSessionUUID; }
  }

  // ========== Composite KeyField POJO ==========

  @com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
  public static class CompositeKeyFieldConfig
  {
    /**
     * Required when the stream is a composite. validate rejects a null or empty value.
     */
    public String source;
    public String name;
    /**
     * Required by validate. The rollup group_by type for a stream downstream of a composite is
     * chosen from the same enum.
     */
    public FieldType type;

    public String getSource () { return source; }
    public String getName () { return name; }
    public FieldType getType () { return type; }
  }

  // ========== Field POJO ==========

  @com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
  public static class FieldConfig
  {
    /**
     * Defaults to 0 when absent, because it is a primitive int.
     */
    public int tfid;
    public String name;
    public FieldType type;
    public FieldRole role;
    /**
     * getSourceField treats null and empty alike and falls back to name.
     */
    public String source; // optional source field name to map from

    public int getTfid () { return tfid; }
    public String getName () { return name; }
    public FieldType getType () { return type; }
    public FieldRole getRole () { return role; }

    /** Returns the source field name (falls back to field name). */
    public String getSourceField () { return source != null && ! source.isEmpty () ? source : name; }
  }

  // ========== Storage POJO ==========

  @com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
  public static class StorageConfig
  {
    /**
     * Compared case-insensitively with the accepted set in validate. Other storage values are
     * checked only by range, and some are not checked at all.
     */
    public String compression = "zstd";
    @JsonProperty ("compression_level")
    public int compressionLevel = 3;
    @JsonProperty ("row_group_size")
    public int rowGroupSize = 10000;
    @JsonProperty ("max_buffer_records")
    public int maxBufferRecords = 100000;
    @JsonProperty ("max_buffer_size_mb")
    public int maxBufferSizeMb = 256;
    @JsonProperty ("flush_interval_seconds")
    public int flushIntervalSeconds = 60;
    /**
     * The default of 120 sits at the upper bound that validate allows.
     */
    @JsonProperty ("grace_period_seconds")
    public int gracePeriodSeconds = 120;
    /**
     * validate allows a range from 0 to 1000000.
     */
    @JsonProperty ("max_cache_entries")
    public int maxCacheEntries = 500000;
    @JsonProperty ("page_size")
    public int pageSize = 1048576;
    @JsonProperty ("avro_intermediate")
    public boolean avroIntermediate = false;
    @JsonProperty ("avro_compression")
    public String avroCompression = "snappy";
    /**
     * validate requires at least 1.
     */
    @JsonProperty ("compaction_window_minutes")
    public int compactionWindowMinutes = 10;

    public String getCompression () { return compression; }
    public int getCompressionLevel () { return compressionLevel; }
    public int getRowGroupSize () { return rowGroupSize; }
    public int getMaxBufferRecords () { return maxBufferRecords; }
    public int getMaxBufferSizeMb () { return maxBufferSizeMb; }
    public int getFlushIntervalSeconds () { return flushIntervalSeconds; }
    public int getGracePeriodSeconds () { return gracePeriodSeconds; }
    public int getMaxCacheEntries () { return maxCacheEntries; }
    public int getPageSize () { return pageSize; }
    public boolean isAvroIntermediate () { return avroIntermediate; }
    public String getAvroCompression () { return avroCompression; }
    public int getCompactionWindowMinutes () { return compactionWindowMinutes; }
  }

  // ========== Consolidation POJO ==========

  @com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
  public static class ConsolidationConfig
  {
    public boolean enabled = false;
    @JsonProperty ("interval_minutes")
    public int intervalMinutes = 10;

    public boolean isEnabled () { return enabled; }
    public int getIntervalMinutes () { return intervalMinutes; }
  }

  // ========== TimeBucket POJO ==========

  @com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
  public static class TimeBucketConfig
  {
    @JsonProperty ("source_field")
    public String sourceField;
    /**
     * The YAML may still set this to null, which getGranularityMillis treats as one minute.
     */
    public String granularity = "1m";

    public String getSourceField () { return sourceField; }
    public String getGranularity () { return granularity; }

    /**
     * Parses granularity string to milliseconds.
     * Supports: "30s", "1m" (1 minute), "5m", "1h", "1d", etc.
     */
    public long getGranularityMillis ()
    {
      // "5m" trims and lowercases to "5m", then 5 * 60_000 gives 300000. "1H" gives 3600000. A
      // number part that is not a whole number, such as in "1.5h", makes Long.parseLong throw
      // NumberFormatException.
      if (granularity == null) return 60_000; // default 1 minute
      String g = granularity.trim ().toLowerCase ();
      long result;
      // The suffix alone selects the unit, and the number part is taken by dropping the final
      // character.
      if (g.endsWith ("s"))
        result = Long.parseLong (g.substring (0, g.length () - 1)) * 1000;
      else if (g.endsWith ("m"))
        result = Long.parseLong (g.substring (0, g.length () - 1)) * 60_000;
      else if (g.endsWith ("h"))
        result = Long.parseLong (g.substring (0, g.length () - 1)) * 3_600_000;
      else if (g.endsWith ("d"))
        result = Long.parseLong (g.substring (0, g.length () - 1)) * 86_400_000;
      else
        return 60_000; // default 1 minute
      // Fall back to 1 minute if result is zero or negative
      return result > 0 ? result : 60_000;
    }
  }

  // ========== GroupBy POJO ==========

  @com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
  public static class GroupByConfig
  {
    /**
     * Names the field read from the source stream. The same value appears in the validation
     * message when the type is missing.
     */
    @JsonProperty ("source_field")
    public String sourceField;
    @JsonProperty ("output_field")
    public String outputField;
    // Required for rollups whose source chain includes a composite.
    public FieldType type;

    public String getSourceField () { return sourceField; }
    public String getOutputField () { return outputField; }
    public FieldType getType () { return type; }
  }

  // ========== Metric POJO ==========

  @com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
  public static class MetricConfig
  {
    public String name;
    @JsonProperty ("source_field")
    public String sourceField;
    /**
     * Only count may omit source_field in a composite stream, according to validate.
     */
    public AggregateOperation operation;

    public String getName () { return name; }
    public String getSourceField () { return sourceField; }
    public AggregateOperation getOperation () { return operation; }
  }

  // ========== Validation Exception ==========

  public static class ConfigValidationException extends Exception
  {
    public ConfigValidationException (String message)
    {
      // The message can hold several problems separated by newlines when it comes from the
      // range-check pass.
      super (message);
    }
  }
}
