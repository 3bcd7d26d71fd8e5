/*
 * Matches a flow whose engineid field lies in one of the decimal ranges parsed from value; the
 * constructor fixes the type at 811.
 */
package ros.profiler;

import ros.servers.CFlowRecord;

// Flow object type 811: the flow's destination traffic group id (set on the flow by CTrafficGroups.mark) is in the value list (items a, a-b).
public class CProfileMatcherTGDst extends CProfileBase {
	public CProfileMatcherTGDst(int id, String name, String description, String value, boolean negate) {
		super(id, name, description, 811, value, negate, NUMBER);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		return contains(flowRecord.engineid);
	}
}
