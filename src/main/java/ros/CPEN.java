/*
 * Holds the field definitions of one private enterprise number, keyed by field type id. addPen
 * creates an entry on the first line for an id and passes each later line for it to
 * CPENType.update.
 */
package ros;

import java.util.HashMap;

/**
 * One vendor (private enterprise number) and the field definitions loaded for it from its PEN file.
 */
public class CPEN {

	public enum decoderType {
		STRING, UNSIGNEDINT64, UNSIGNEDINT32, UNSIGNEDINT16, UNSIGNEDINT8, INT64, INT32, INT16, INT8, IPV4ADDRESS, IPV6ADDRESS, UNKNOWN
	}

	public final int id;
	public final String name;
	public final HashMap<Integer, CPENType> entries = new HashMap<>();

	public CPEN(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * A line "field---id---type---title---storage": a later line with the same id updates the entry.
	 */
	public void addPen(String field, int typeId, String type, String title, String storageField) {
		// The first line for an id fixes its typeId; later lines change only field, type, title
		// and storage.
		CPENType t = entries.get(typeId);
		if (t == null) {
			entries.put(typeId, new CPENType(typeId, field, type, title, storageField));
		} else {
			t.update(field, type, title, storageField);
		}
	}
}
