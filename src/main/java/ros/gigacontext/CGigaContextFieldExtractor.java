package ros.gigacontext;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

import ros.CDataFieldType;
import ros.ROS;
import ros.servers.CFlowRecord;

/**
 * Extracts field values from CFlowRecord for GigaContext export.
 *
 * This class maps source field names to accessor functions, handling:
 * - Convenience fields (direct access to CFlowRecord fields)
 * - METADATA fields (from JSON meta object)
 * - Forensics fields (from newForensicsObject array)
 */
public class CGigaContextFieldExtractor {

    private static final Logger log = LogManager.getLogger(CGigaContextFieldExtractor.class);

    /**
     * ThreadLocal MessageDigest for SHA-1 UUID computation.
     * Reused via reset() instead of creating a new instance per call.
     */
    private static final ThreadLocal<MessageDigest> SHA1;
    static {
        // MessageDigest instances are not thread-safe, so each thread gets its own.
        SHA1 = ThreadLocal.withInitial(() -> {
            try {
                return MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("SHA-1 not available", e);
            }
        });
    }

    /**
     * Map of convenience field names to CFlowRecord accessor functions.
     * These are fields that are always present in the flow record.
     */
    private static final Map<String, Function<CFlowRecord, Object>> EXTRACTORS = new HashMap<>();

    /**
     * This map is per instance and built from ROS.newForensicsFields at construction; later
     * changes to that registry are not reflected here.
     */
    private final Map<String, Function<CFlowRecord, Object>> forensicsExtractors = new HashMap<>();

    static {
        // Core identification
        EXTRACTORS.put("customerid", r -> (long) r.customerid);
        // The (long) casts box these values as Long, which convertForParquet passes through for
        // int64/uint64 and narrows with intValue() for the smaller unsigned types.
        EXTRACTORS.put("version", r -> (long) r.version);
        EXTRACTORS.put("now", r -> r.now);
        EXTRACTORS.put("engineid", r -> (long) r.engineid);

        // IP Addresses
        EXTRACTORS.put("srcadd", r -> r.srcadd);
        EXTRACTORS.put("dstadd", r -> r.dstadd);
        EXTRACTORS.put("nexthop", r -> r.nexthop);

        // Sampling and interfaces
        EXTRACTORS.put("samplerate", r -> r.samplerate);
        EXTRACTORS.put("inif", r -> (long) r.inif);
        EXTRACTORS.put("outif", r -> (long) r.outif);

        // Traffic counters
        EXTRACTORS.put("packets", r -> r.packets);
        EXTRACTORS.put("bytes", r -> r.bytes);
        EXTRACTORS.put("packets_reverse", r -> r.packets_reverse);
        EXTRACTORS.put("bytes_reverse", r -> r.bytes_reverse);

        // Timing
        EXTRACTORS.put("starttime", r -> r.starttime);
        EXTRACTORS.put("endtime", r -> r.endtime);
        EXTRACTORS.put("duration", r -> r.duration);

        // Ports and protocol
        EXTRACTORS.put("srcport", r -> (long) r.srcport);
        EXTRACTORS.put("dstport", r -> (long) r.dstport);
        EXTRACTORS.put("flags", r -> (long) r.flags);
        EXTRACTORS.put("proto", r -> (long) r.proto);
        EXTRACTORS.put("tos", r -> (long) r.tos);

        // Application
        EXTRACTORS.put("appid", r -> (long) r.appid);
        EXTRACTORS.put("definedappid", r -> (long) r.definedappid);
        EXTRACTORS.put("appname", r -> {
            // Resolve application ID to name via customer data
            if (ROS.customerData != null && r.appid != 0) {
                String name = ROS.customerData.getApplicationName(r.appid, false);
                return name != null ? name : "";
            }
            return "";
        });

        // AS numbers
        EXTRACTORS.put("srcas", r -> (long) r.srcas);
        EXTRACTORS.put("dstas", r -> (long) r.dstas);

        // Identity
        EXTRACTORS.put("user", r -> r.user);
        EXTRACTORS.put("domain", r -> r.domain);
        EXTRACTORS.put("macsrc", r -> r.macsrc);
        EXTRACTORS.put("macdst", r -> r.macdst);

        // Other
        EXTRACTORS.put("posture", r -> (long) r.posture);
        EXTRACTORS.put("spare", r -> (long) r.spare);
        EXTRACTORS.put("url", r -> r.url);

        // Firewall
        EXTRACTORS.put("fwextcode", r -> (long) r.fwextcode);
        EXTRACTORS.put("fwevent", r -> (long) r.fwevent);

        // Session ID
        EXTRACTORS.put("sessionid", r -> r.sessionid);

        // Flow source
        EXTRACTORS.put("flowSource", r -> (long) r.flowSource);

        // Server direction
        EXTRACTORS.put("server", r -> (long) r.server);

        // Full metadata JSON
        EXTRACTORS.put("meta", r -> r.meta != null ? r.meta.toString() : null);

        // Device derived data
        EXTRACTORS.put("device", r -> r.device != null ? r.device.ip : null);

        // Client port — resolves server/client role into a client port number
        EXTRACTORS.put("clientport", r -> {
            // With server == 1 the client is the destination side, so srcport 443 and dstport
            // 51000 give 51000. Any server value other than 1 or 2 gives null.
            if (r.server == 1) return (long) r.dstport;
            if (r.server == 2) return (long) r.srcport;
            return null;
        });
    }

    /**
     * Creates extractors for forensics fields based on ROS.newForensicsFields registry.
     * Field order matches CFlowRecord.newForensicsObject[] array indices.
     */
    public CGigaContextFieldExtractor() {
        // Initialize forensics extractors based on current ROS.newForensicsFields order
        initForensicsExtractors();
    }

    private void initForensicsExtractors() {
        for (int i = 0; i < ROS.newForensicsFields.size(); i++) {
            CDataFieldType dft = ROS.newForensicsFields.get(i);
            int index = i; // Effectively final for lambda
            // If two registry entries share a columnname, the later index overwrites the earlier
            // key.
            String key = "forensics." + dft.columnname;
            forensicsExtractors.put(key, r -> {
                // A record whose array is shorter than the registry yields null instead of
                // throwing.
                if (r.newForensicsObject != null && index < r.newForensicsObject.length
                        && r.newForensicsObject[index] != null) {
                    return r.newForensicsObject[index].getValue();
                }
                return null;
            });
        }
    }

    /**
     * Gets the extraction function for a given source field name.
     * Supports:
     * - Convenience field names (e.g., "srcadd", "proto")
     * - "forensics.{columnname}" for forensics fields
     * - "meta.{key}" for metadata JSON fields
     *
     * @param sourceField the source field specification
     * @return extraction function or null if not found
     */
    public Function<CFlowRecord, Object> getExtractor(String sourceField) {
        // Check convenience fields first
        Function<CFlowRecord, Object> extractor = EXTRACTORS.get(sourceField);
        // Convenience names are checked first and therefore shadow any forensics or meta key with
        // the same name. A null sourceField ends in a NullPointerException at startsWith below.
        if (extractor != null) {
            return extractor;
        }

        // Check forensics fields
        extractor = forensicsExtractors.get(sourceField);
        if (extractor != null) {
            return extractor;
        }

        // Check meta.* fields
        if (sourceField.startsWith("meta.")) {
            String jsonKey = sourceField.substring(5); // Remove "meta."
            // A new lambda is built on every call. A key absent from the record's meta gives null,
            // the same as an explicit JSON null.
            return r -> {
                if (r.meta == null) return null;
                Object val = r.meta.opt(jsonKey);
                return val == JSONObject.NULL ? null : val;
            };
        }

        return null;
    }

    /**
     * Extracts a field value from a flow record based on the field configuration.
     *
     * @param record the flow record
     * @param field  the field configuration
     * @return the extracted value (may be null)
     */
    public Object extract(CFlowRecord record, CGigaContextConfig.FieldConfig field) {
        Function<CFlowRecord, Object> extractor = getExtractor(field.getSourceField());
        if (extractor == null) {
            return null;
        }

        try {
            Object value = extractor.apply(record);
            // Exceptions from the accessor or from the conversion become null and are logged only
            // at debug level.
            return convertForParquet(value, field.type);
        } catch (Exception e) {
            log.debug("Extraction error for field {}: {}", field.name, e.getMessage());
            return null;
        }
    }

    /**
     * Extracts a raw field value by source field name, without type conversion.
     *
     * @param record      the flow record
     * @param sourceField the source field name
     * @return the extracted value (may be null)
     */
    public Object extractBySource(CFlowRecord record, String sourceField) {
        Function<CFlowRecord, Object> extractor = getExtractor(sourceField);
        if (extractor == null) {
            return null;
        }

        try {
            // Unlike extract(), failures are swallowed without logging.
            return extractor.apply(record);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts an extracted value to the appropriate Parquet-compatible type.
     * Handles BigInteger to byte[] conversion for IP addresses.
     *
     * @param value the raw extracted value
     * @param type  the target field type
     * @return Parquet-compatible value
     */
    public static Object convertForParquet(Object value, CGigaContextConfig.FieldType type) {
        if (value == null) {
            return null;
        }

        switch (type) {
            case ip_address:
                if (value instanceof BigInteger) {
                    return bigIntegerToIpBytes((BigInteger) value);
                }
                // Any value other than a BigInteger is dropped to null.
                return null;

            case mac_address:
                // MAC addresses stored as long
                if (value instanceof Long) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                return null;

            case int64:
            case uint64:
                if (value instanceof Long) return value;
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                return null;

            case uint32:
            case uint16:
            case uint8:
                if (value instanceof Integer) return value;
                if (value instanceof Number) {
                    // Longs at or above 2^31 wrap: 3000000000 becomes -1294967296.
                    return ((Number) value).intValue();
                }
                return null;

            case string:
            case json:
                return value.toString();

            default:
                return value;
        }
    }

    /**
     * Converts a BigInteger IP address to a byte array: 4 bytes for IPv4
     * (value fits in 32 bits), 16 bytes otherwise.
     *
     * @param ip the IP address as BigInteger (IPv4: 32-bit value, IPv6: 128-bit value)
     * @return 4- or 16-byte big-endian array; 4 zero bytes for null/zero
     */
    public static byte[] bigIntegerToIpBytes(BigInteger ip) {
        if (ip == null || ip.equals(BigInteger.ZERO)) {
            return new byte[4];  // Default to IPv4 zero for null/zero
        }

        byte[] raw = ip.toByteArray();

        // Check if this is IPv4 (value fits in 32 bits)
        boolean isIPv4 = ip.bitLength() <= 32;

        if (isIPv4) {
            // IPv4 stored as 4 bytes unsigned — handle BigInteger sign bit by
            // copying the low 4 bytes (or zero-padding if the value is small).
            byte[] result = new byte[4];
            int srcPos = Math.max(0, raw.length - 4);
            int dstPos = Math.max(0, 4 - raw.length);
            System.arraycopy(raw, srcPos, result, dstPos, Math.min(raw.length, 4));
            return result;
        } else {
            // IPv6 - preserve full 16-byte representation
            byte[] result = new byte[16];
            // A 128-bit value with its top bit set yields 17 bytes; the leading sign byte is
            // dropped the same way.
            int srcPos = Math.max(0, raw.length - 16);
            int dstPos = Math.max(0, 16 - raw.length);
            System.arraycopy(raw, srcPos, result, dstPos, Math.min(raw.length, 16));
            return result;
        }
    }

    /**
     * Check if a BigInteger IP address is IPv4.
     * IPv4 addresses fit in 32 bits; null and zero count as IPv4.
     *
     * @param ip the IP address as BigInteger
     * @return true if this is an IPv4 address
     */
    public static boolean isIPv4(BigInteger ip) {
        return ip == null || ip.equals(BigInteger.ZERO) || ip.bitLength() <= 32;
    }

    /**
     * Convert IPv4 BigInteger to a signed int holding the same 32 bits.
     *
     * @param ip IPv4 address (0 to 4294967295)
     * @return signed int representation (negative for >= 2^31), 0 for null/zero,
     *         or null if the address is not IPv4
     */
    public static Integer ipToV4Int(BigInteger ip) {
        if (ip == null || ip.equals(BigInteger.ZERO)) return 0;
        if (ip.bitLength() > 32) {
            return null;  // Not IPv4
        }
        // Preserve raw bits as signed int.
        return ip.intValue();
    }

    /**
     * Convert IPv4 BigInteger to a 4-byte big-endian ByteBuffer.
     * Returns null for null or non-IPv4 input.
     */
    public static java.nio.ByteBuffer ipToV4Bytes(BigInteger ip) {
        // Zero is accepted here and gives four zero bytes, but null gives null rather than the
        // zero bytes bigIntegerToIpBytes returns.
        if (ip == null || ip.bitLength() > 32) return null;
        int v = ip.intValue();
        return java.nio.ByteBuffer.wrap(new byte[]{
                (byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v
        });
    }

    /**
     * Converts an unsigned 32-bit long value to a 4-byte big-endian ByteBuffer
     * (the low 32 bits of the value).
     */
    public static ByteBuffer uint32ToV4Bytes(long uint32) {
        // Bits above 32 are discarded, so 0xC0A80001 yields C0 A8 00 01 whatever the upper half
        // holds.
        return ByteBuffer.wrap(new byte[]{(byte)(uint32 >> 24), (byte)(uint32 >> 16),
                (byte)(uint32 >> 8), (byte) uint32});
    }

    /**
     * Converts IPv6 BigInteger to a 16-byte big-endian array.
     * Returns null for null, zero or IPv4 input (bitLength <= 32).
     */
    public static byte[] ipToV6Bytes(BigInteger ip) {
        if (ip == null || ip.equals(BigInteger.ZERO)) return null;
        if (ip.bitLength() <= 32) return null;  // IPv4
        byte[] raw = ip.toByteArray();
        byte[] result = new byte[16];
        int srcPos = Math.max(0, raw.length - 16);
        int dstPos = Math.max(0, 16 - raw.length);
        System.arraycopy(raw, srcPos, result, dstPos, Math.min(raw.length, 16));
        return result;
    }

    /**
     * Generate session UUID as 16-byte array from binary session key.
     * Uses SHA-1 with UUID version 5 and RFC 4122 variant bits.
     *
     * @param keyBytes binary session key (any length)
     * @return 16-byte UUID array
     */
    public static byte[] generateSessionUUID(byte[] keyBytes) {
        // Reuse ThreadLocal digest to avoid per-call allocation
        MessageDigest sha1 = SHA1.get();
        sha1.reset();
        // The key is hashed alone, with no namespace prepended. The 20-byte SHA-1 output is cut to
        // 16 bytes below.
        byte[] hash = sha1.digest(keyBytes);

        // Set UUID version to 5 (high nibble of byte 6)
        hash[6] = (byte) ((hash[6] & 0x0f) | 0x50);
        // Set UUID variant to RFC 4122 (bits 6-7 of byte 8 = 10)
        hash[8] = (byte) ((hash[8] & 0x3f) | 0x80);

        // Return first 16 bytes as the UUID byte array
        return Arrays.copyOf(hash, 16);
    }

    /**
     * Checks if an extractor exists for the given field name.
     */
    public boolean hasExtractor(String sourceField) {
        // Any "meta." name counts as present even if the key never appears in a record's meta. A
        // null name throws at startsWith, as in getExtractor.
        return EXTRACTORS.containsKey(sourceField)
                || forensicsExtractors.containsKey(sourceField)
                || sourceField.startsWith("meta.");
    }
}
