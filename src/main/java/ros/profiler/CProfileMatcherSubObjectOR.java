/*
 * A composite rule resolved by populate in its constructor. test passes as soon as one child
 * matches. With no children it always fails, so only negate can make an empty OR match.
 */
package ros.profiler;

import java.util.Hashtable;

import ros.CCustomerData;
import ros.servers.CFlowRecord;

// Flow object type 899: value lists the ids of other flow objects, and a flow must match at least one of them.
public class CProfileMatcherSubObjectOR extends CProfileBase {
	public CProfileMatcherSubObjectOR(Hashtable<Integer, CProfileBase> flowObjects, CCustomerData customerData, int id, String name,
			String description, String value, boolean negate) {
		super(id, name, description, 899, value, negate, NONE);
		populate(flowObjects);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		for (CProfileBase p : children)
			if (p.match(flowRecord))
				return true;
		return false;
	}
}
