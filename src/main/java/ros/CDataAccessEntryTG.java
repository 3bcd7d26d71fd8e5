/*
 * Makes a type-1 member from a traffic group's id.
 */
package ros;

/**
 * A traffic group member (type 1) of a data access group.
 */
public class CDataAccessEntryTG extends CDataAccessEntryBase {
	public CDataAccessEntryTG(int dagid, CTrafficGroup trafficGroup) {
		super(dagid, 1, trafficGroup.id);
	}
}
