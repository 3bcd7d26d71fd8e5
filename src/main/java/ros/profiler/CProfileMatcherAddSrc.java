/*
 * Matches a flow whose source address lies in one of the address ranges parsed from value; the
 * constructor fixes the type at 1.
 */
package ros.profiler;

import ros.servers.CFlowRecord;

// Flow object type 1: the flow's source address is in the value list (items a, a-b, net/len).
public class CProfileMatcherAddSrc extends CProfileBase {
	public CProfileMatcherAddSrc(int id, String name, String description, String value, boolean negate) {
		super(id, name, description, 1, value, negate, ADDRESS);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		return contains(flowRecord.srcadd);
	}
}
