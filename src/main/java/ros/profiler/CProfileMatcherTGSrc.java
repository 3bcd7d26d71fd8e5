/*
 * Matches a flow whose customerid field lies in one of the decimal ranges parsed from value; the
 * constructor fixes the type at 810.
 */
package ros.profiler;

import ros.servers.CFlowRecord;

// Flow object type 810: the flow's source traffic group id (set on the flow by CTrafficGroups.mark) is in the value list (items a, a-b).
public class CProfileMatcherTGSrc extends CProfileBase {
	public CProfileMatcherTGSrc(int id, String name, String description, String value, boolean negate) {
		super(id, name, description, 810, value, negate, NUMBER);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		return contains(flowRecord.customerid);
	}
}
