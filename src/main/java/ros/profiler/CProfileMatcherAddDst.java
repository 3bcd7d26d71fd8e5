/*
 * Matches a flow whose destination address lies in one of the address ranges parsed from value;
 * the constructor fixes the type at 2.
 */
package ros.profiler;

import ros.servers.CFlowRecord;

// Flow object type 2: the flow's destination address is in the value list (items a, a-b, net/len).
public class CProfileMatcherAddDst extends CProfileBase {
	public CProfileMatcherAddDst(int id, String name, String description, String value, boolean negate) {
		super(id, name, description, 2, value, negate, ADDRESS);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		return contains(flowRecord.dstadd);
	}
}
