/*
 * Matches a flow whose destination MAC lies in one of the ranges parsed as hex from value; the
 * type is fixed at 9.
 */
package ros.profiler;

import ros.servers.CFlowRecord;

// Flow object type 9: the flow's destination MAC is in the value list (items a, a-b).
public class CProfileMatcherMACDst extends CProfileBase {
	public CProfileMatcherMACDst(int id, String name, String description, String value, boolean negate) {
		super(id, name, description, 9, value, negate, MAC);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		return contains(flowRecord.macdst);
	}
}
