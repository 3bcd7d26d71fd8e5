/*
 * A top-level rule of type 900 that keeps the inherited rule that every child must match, and owns
 * its children. add, getExisting and removeField keep one child per field type. Removing a child
 * also drops it from the shared flowObjects table and deletes its flowobjects row for this
 * customer. value reflects changes to children only after updateValue.
 */
package ros.profiler;

import java.util.Hashtable;

import org.apache.log4j.Logger;

import ros.CCustomerData;
import ros.CDatabaseManager;

// Flow object type 900, the named object of the UI: one child per field, value holds the child ids, and a flow must match every field.
public class CProfileMatcherAnd extends CProfileMatcherSubObjectAND {
	private static final Logger log = Logger.getLogger("CProfileMatcherAnd");

	private final Hashtable<Integer, CProfileBase> flowObjects;
	private final CCustomerData customerData;

	public CProfileMatcherAnd(Hashtable<Integer, CProfileBase> flowObjects, CCustomerData customerData, int id, String name,
			String description, String value, boolean negate) {
		// The parent constructor already runs populate on value, so children is filled before the
		// fields below are assigned.
		super(flowObjects, id, name, description, 900, value, negate);
		this.flowObjects = flowObjects;
		this.customerData = customerData;
	}

	/** A child of the same id or field type is replaced, so each field appears once. */
	public void add(CProfileBase child) {
		for (int i = 0; i < children.size(); i++) {
			// A child that matches on either id or type is replaced in place, keeping its position
			// and leaving no second entry for that field.
			if (children.get(i).id == child.id || children.get(i).type == child.type) {
				children.set(i, child);
				return;
			}
		}
		children.add(child);
	}

	public CProfileBase getExisting(Integer fieldType) {
		for (CProfileBase p : children)
			if (fieldType != null && p.type == fieldType)
				return p;
		return null;
	}

	/** Drops the child of that field type and deletes it, since it belongs to this object alone. */
	public void removeField(Integer fieldType) {
		CProfileBase p = getExisting(fieldType);
		if (p == null)
			return;
		children.remove(p);
		flowObjects.remove(p.id);
		// This uses the global CCustomerData.ros database manager, while removeChildren uses the
		// manager passed to it.
		CCustomerData.ros.databaseManager.executePrepared("delete from flowobjects where customerid=? and id=?",
				new Object[] { customerData.customerid, p.id });
		log.debug("removeField " + fieldType + " from " + id + ": " + p);
	}

	/** value becomes the comma separated ids of the children. */
	public void updateValue() {
		StringBuilder sb = new StringBuilder();
		for (CProfileBase p : children)
			sb.append(sb.length() == 0 ? "" : ",").append(p.id);
		value = sb.toString();
	}

	@Override
	public void removeChildren(CDatabaseManager databaseManager) {
		for (CProfileBase p : children) {
			flowObjects.remove(p.id);
			databaseManager.executePrepared("delete from flowobjects where customerid=? and id=?", new Object[] { customerData.customerid, p.id });
		}
		children.clear();
	}
}
