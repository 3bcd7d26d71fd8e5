/*
 * Matches a flow when its source or destination MAC lies in one of the ranges parsed as hex from
 * value; the type is fixed at 10.
 */
package ros.profiler;

import ros.servers.CFlowRecord;

// Flow object type 10: the flow's source or destination MAC is in the value list (items a, a-b).
public class CProfileMatcherMAC extends CProfileBase {
	public CProfileMatcherMAC(int id, String name, String description, String value, boolean negate) {
		super(id, name, description, 10, value, negate, MAC);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		return contains(flowRecord.macsrc) || contains(flowRecord.macdst);
	}
}
