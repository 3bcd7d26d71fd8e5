/*
 * Matches a flow when its customerid or engineid field lies in one of the decimal ranges parsed
 * from value; the type is fixed at 812.
 */
package ros.profiler;

import ros.servers.CFlowRecord;

// Flow object type 812: the flow's source or destination traffic group id is in the value list (items a, a-b).
public class CProfileMatcherTG extends CProfileBase {
	public CProfileMatcherTG(int id, String name, String description, String value, boolean negate) {
		super(id, name, description, 812, value, negate, NUMBER);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		return contains(flowRecord.customerid) || contains(flowRecord.engineid);
	}
}
