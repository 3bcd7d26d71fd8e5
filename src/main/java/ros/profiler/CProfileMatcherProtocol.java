/*
 * Matches a flow whose protocol number lies in one of the decimal ranges parsed from value; the
 * type is fixed at 7.
 */
package ros.profiler;

import ros.servers.CFlowRecord;

// Flow object type 7: the flow's IP protocol number is in the value list (items a, a-b).
public class CProfileMatcherProtocol extends CProfileBase {
	public CProfileMatcherProtocol(int id, String name, String description, String value, boolean negate) {
		super(id, name, description, 7, value, negate, NUMBER);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		return contains(flowRecord.proto);
	}
}
