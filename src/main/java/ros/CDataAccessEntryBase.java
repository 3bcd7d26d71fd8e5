/*
 * Holds one immutable member record: the owning group id, a type code and an id.
 */
package ros;

/**
 * One member of a data access group: type says what id names (1 = traffic group).
 */
public class CDataAccessEntryBase {
	public final int dagid;
	public final int type;
	public final int id;

	public CDataAccessEntryBase(int dagid, int type, int id) {
		this.dagid = dagid;
		this.type = type;
		this.id = id;
	}
}
