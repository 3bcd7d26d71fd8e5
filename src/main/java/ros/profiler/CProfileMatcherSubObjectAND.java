/*
 * A composite rule whose value names other flow objects by id. The constructor resolves them at
 * once through populate, and test requires every child to match, each child applying its own
 * negate. With no children, test always fails. The package-private constructor lets a subclass
 * reuse this logic under another type code.
 */
package ros.profiler;

import java.util.Hashtable;

import ros.CCustomerData;
import ros.servers.CFlowRecord;

// Flow object type 898: value lists the ids of other flow objects, and a flow must match all of them.
public class CProfileMatcherSubObjectAND extends CProfileBase {
	public CProfileMatcherSubObjectAND(Hashtable<Integer, CProfileBase> flowObjects, CCustomerData customerData, int id, String name,
			String description, String value, boolean negate) {
		this(flowObjects, id, name, description, 898, value, negate);
	}

	CProfileMatcherSubObjectAND(Hashtable<Integer, CProfileBase> flowObjects, int id, String name, String description, int type, String value,
			boolean negate) {
		super(id, name, description, type, value, negate, NONE);
		populate(flowObjects);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		if (children.isEmpty())
			return false;
		for (CProfileBase p : children)
			if (!p.match(flowRecord))
				return false;
		return true;
	}
}
