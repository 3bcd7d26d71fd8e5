/*
 * Calls CKSpaceSaving with a null table, so save writes nothing, and with type 0.
 */
package ros;

/**
 * In-memory space-saving counter of the busiest servers a device sees (server discovery); nothing is saved.
 */
public class CKSpaceSavingServers extends CKSpaceSaving {

	CKSpaceSavingServers(int capacity, int topN) {
		super(null, null, null, null, capacity, topN, 0);
	}
}
