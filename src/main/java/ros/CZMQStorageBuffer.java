/*
 * A plain holder with no behaviour: the constructor sets all four fields, and callers read them
 * directly.
 */
package ros;

// One spooled ZeroMQ file, zeromq_<created>_<compressionRatio>_<entries>.compressed, of size bytes on disk.
public class CZMQStorageBuffer {
	public long created;
	public long entries;
	public long size;
	public long compressionRatio;

	public CZMQStorageBuffer(long created, long entries, long size, long compressionRatio) {
		this.created = created;
		this.entries = entries;
		this.size = size;
		this.compressionRatio = compressionRatio;
	}
}
