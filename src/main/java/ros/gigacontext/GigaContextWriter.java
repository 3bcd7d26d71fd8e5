package ros.gigacontext;

import java.io.IOException;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;

/**
 * Output writer used by GigaContext streams.
 */
public interface GigaContextWriter {

    void write(GenericRecord record) throws IOException;

    void writeBatch(List<GenericRecord> records) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;

    /**
     * Writes an empty file for the given interval. Does nothing by default.
     */
    default void writeEmptyFile(long intervalStartMs, long intervalEndMs) throws IOException {
    }

    /**
     * Callers decide from this when to call flush.
     */
    boolean shouldFlush();

    GenericRecord newRecord();

    Schema getSchema();
}
