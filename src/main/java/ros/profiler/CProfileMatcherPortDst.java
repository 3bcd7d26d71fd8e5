/*
 * Matches a flow whose destination port lies in one of the decimal ranges parsed from value; the
 * type is fixed at 5.
 */
package ros.profiler;

import ros.servers.CFlowRecord;

// Flow object type 5: the flow's destination port is in the value list (items a, a-b).
public class CProfileMatcherPortDst extends CProfileBase {
	public CProfileMatcherPortDst(int id, String name, String description, String value, boolean negate) {
		super(id, name, description, 5, value, negate, NUMBER);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		return contains(flowRecord.dstport);
	}
}
