/*
 * Matches a flow when either its source or its destination address falls in one of the address
 * ranges parsed from value; the type is fixed at 3.
 */
package ros.profiler;

import ros.servers.CFlowRecord;

// Flow object type 3: the flow's source or destination address is in the value list (items a, a-b, net/len).
public class CProfileMatcherAdd extends CProfileBase {
	public CProfileMatcherAdd(int id, String name, String description, String value, boolean negate) {
		super(id, name, description, 3, value, negate, ADDRESS);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		return contains(flowRecord.srcadd) || contains(flowRecord.dstadd);
	}
}
