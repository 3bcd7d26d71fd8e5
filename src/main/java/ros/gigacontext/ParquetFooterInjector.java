package ros.gigacontext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.parquet.format.ConvertedType;
import org.apache.parquet.format.FileMetaData;
import org.apache.parquet.format.IntType;
import org.apache.parquet.format.KeyValue;
import org.apache.parquet.format.LogicalType;
import org.apache.parquet.format.SchemaElement;
import org.apache.parquet.format.UUIDType;
import org.apache.parquet.format.Util;

/**
 * Injects custom key-value metadata into an existing parquet file's footer.
 *
 * Approach: read the existing parquet bytes, parse the FileMetaData via
 * Util.readFileMetaData, modify it, and rewrite the file with the new
 * footer.
 *
 * Storage format per parquet spec: footer = [metadata bytes] [4-byte
 * little-endian length] [PAR1].  We replicate that here without
 * touching the columnar data or recomputing row-group statistics.
 */
public class ParquetFooterInjector {

    /**
     * Parquet files begin and end with these four ASCII bytes.
     */
    private static final byte[] PARQUET_MAGIC = new byte[]{'P', 'A', 'R', '1'};

    /** Read {@code parquetBytes}, parse its footer, add the given key-value
     *  pairs, and return a new parquet file as bytes.  Throws IOException
     *  if the input isn't a valid parquet file. */
    public static byte[] injectMetadata(byte[] parquetBytes, Map<String, String> kvPairs) throws IOException {
        // Validate trailing magic.
        int len = parquetBytes.length;
        // The smallest file accepted is 12 bytes: 4 leading magic, 4 length and 4 trailing magic.
        // Anything shorter cannot hold a footer.
        if (len < 12) {
            throw new IOException("Not a valid parquet file: too small (" + len + " bytes)");
        }
        for (int i = 0; i < 4; i++) {
            if (parquetBytes[len - 4 + i] != PARQUET_MAGIC[i]) {
                throw new IOException("Missing trailing PAR1 magic");
            }
        }
        // Footer length stored as 4-byte little-endian just before the magic.
        int footerLength = ByteBuffer.wrap(parquetBytes, len - 8, 4)
                .order(ByteOrder.LITTLE_ENDIAN).getInt();
        // Footer bytes span from (len - 8 - footerLength) to (len - 8).
        int footerStart = len - 8 - footerLength;
        // The footer must not reach into the first 4 bytes, where the leading magic sits, and a
        // negative length is rejected. For example, a 1000-byte file with footerLength 200 gives
        // footerStart 792.
        if (footerLength < 0 || footerStart < 4) {
            throw new IOException("Invalid parquet footer length: " + footerLength);
        }

        // Deserialize the parquet.format.FileMetaData thrift struct.
        FileMetaData meta = Util.readFileMetaData(
                new ByteArrayInputStream(parquetBytes, footerStart, footerLength));

        // Append our entries to any existing key-value metadata.
        if (meta.key_value_metadata == null) {
            // Existing entries are kept and new ones are appended. A key that is already present
            // ends up listed twice rather than replaced.
            meta.key_value_metadata = new ArrayList<KeyValue>();
        }
        for (Map.Entry<String, String> entry : kvPairs.entrySet()) {
            KeyValue kv = new KeyValue(entry.getKey());
            kv.setValue(entry.getValue());
            meta.key_value_metadata.add(kv);
        }
        // Record-count shortcut so readers don't need to sum row-group counts.
        KeyValue recordCount = new KeyValue("record_count");
        // num_rows is the file-level total taken from the parsed footer. This entry is added after
        // the caller's pairs, so a caller key "record_count" would also appear twice.
        recordCount.setValue(String.valueOf(meta.num_rows));
        meta.key_value_metadata.add(recordCount);

        // Re-serialize the footer.
        ByteArrayOutputStream newFooterOut = new ByteArrayOutputStream(footerLength + 256);
        // The new footer may differ in size from the old one. The length written below always
        // comes from these re-serialized bytes, never from the old footerLength.
        Util.writeFileMetaData(meta, newFooterOut);
        byte[] newFooter = newFooterOut.toByteArray();
        int newFooterLen = newFooter.length;

        // Assemble final file: columnar bytes + new footer + new length-prefix + magic.
        ByteArrayOutputStream result = new ByteArrayOutputStream(footerStart + newFooterLen + 8);
        // Everything before footerStart, including the leading magic and the row groups, is copied
        // byte for byte. This keeps the offsets recorded in the metadata pointing at the same
        // data.
        result.write(parquetBytes, 0, footerStart);
        result.write(newFooter);
        // 4-byte little-endian length.
        result.write((newFooterLen) & 0xFF);
        result.write((newFooterLen >> 8) & 0xFF);
        result.write((newFooterLen >> 16) & 0xFF);
        result.write((newFooterLen >> 24) & 0xFF);
        result.write(PARQUET_MAGIC);
        return result.toByteArray();
    }

    /** Rewrite {@code parquetBytes}'s schema to annotate {@code uint64Cols}
     *  with {@code ConvertedType.UINT_64} and {@code uint16Cols} with
     *  {@code UINT_16}, plus the matching unsigned INTEGER logical type.
     *  Parses + re-serializes the entire footer.
     *
     *  Parquet has no native unsigned-integer physical types, so the
     *  data is written as INT64 / INT32 and the schema element is
     *  annotated so readers reconstruct them as the unsigned variant. */
    public static byte[] annotateUnsignedColumns(byte[] parquetBytes,
                                                  Set<String> uint64Cols,
                                                  Set<String> uint16Cols) throws IOException {
        // An empty UUID set means only the unsigned annotations are applied.
        return annotateUnsignedColumns(parquetBytes, uint64Cols, uint16Cols, Collections.emptySet());
    }

    /** Same as above plus a {@code uuidCols} set that gets
     *  {@code LogicalType{UUID=UUIDType{}}} applied.  A column listed in
     *  several sets gets only the first matching annotation, checked in
     *  the order uint64, uint16, uuid. */
    public static byte[] annotateUnsignedColumns(byte[] parquetBytes,
                                                  Set<String> uint64Cols,
                                                  Set<String> uint16Cols,
                                                  Set<String> uuidCols) throws IOException {
        int len = parquetBytes.length;
        if (len < 12) {
            throw new IOException("Not a valid parquet file: too small (" + len + " bytes)");
        }
        for (int i = 0; i < 4; i++) {
            if (parquetBytes[len - 4 + i] != PARQUET_MAGIC[i]) {
                throw new IOException("Missing trailing PAR1 magic");
            }
        }
        int footerLength = ByteBuffer.wrap(parquetBytes, len - 8, 4)
                .order(ByteOrder.LITTLE_ENDIAN).getInt();
        int footerStart = len - 8 - footerLength;
        if (footerLength < 0 || footerStart < 4) {
            throw new IOException("Invalid parquet footer length: " + footerLength);
        }

        FileMetaData meta = Util.readFileMetaData(
                new ByteArrayInputStream(parquetBytes, footerStart, footerLength));

        // Walk the schema elements and annotate the ones whose name matches.
        for (SchemaElement element : meta.schema) {
            // An element without a name cannot match any set, so it is left as parsed.
            if (element.name == null) continue;
            // A fresh LogicalType is created per element, so no two schema elements share one
            // instance.
            LogicalType lt = new LogicalType();
            // Matching uses the element's own name only, so nested fields with a listed name are
            // annotated too.
            if (uint64Cols.contains(element.name)) {
                element.converted_type = ConvertedType.UINT_64;
                lt.setINTEGER(new IntType((byte) 64, false));
                element.logicalType = lt;
            } else if (uint16Cols.contains(element.name)) {
                element.converted_type = ConvertedType.UINT_16;
                lt.setINTEGER(new IntType((byte) 16, false));
                element.logicalType = lt;
            } else if (uuidCols.contains(element.name)) {
                // UUID sets only the logical type; converted_type is left as parsed.
                lt.setUUID(new UUIDType());
                element.logicalType = lt;
            }
        }

        ByteArrayOutputStream newFooterOut = new ByteArrayOutputStream(footerLength + 64);
        Util.writeFileMetaData(meta, newFooterOut);
        byte[] newFooter = newFooterOut.toByteArray();
        int newFooterLen = newFooter.length;

        // The output has the same layout as in injectMetadata: original data, then the new footer,
        // the 4-byte little-endian length and the trailing magic.
        ByteArrayOutputStream result = new ByteArrayOutputStream(footerStart + newFooterLen + 8);
        result.write(parquetBytes, 0, footerStart);
        result.write(newFooter);
        result.write((newFooterLen) & 0xFF);
        result.write((newFooterLen >> 8) & 0xFF);
        result.write((newFooterLen >> 16) & 0xFF);
        result.write((newFooterLen >> 24) & 0xFF);
        result.write(PARQUET_MAGIC);
        return result.toByteArray();
    }
}
