/*
 * Matches a flow whose source port lies in one of the decimal ranges parsed from value; the type
 * is fixed at 4.
 */
package ros.profiler;

import ros.servers.CFlowRecord;

// Flow object type 4: the flow's source port is in the value list (items a, a-b).
public class CProfileMatcherPortSrc extends CProfileBase {
	public CProfileMatcherPortSrc(int id, String name, String description, String value, boolean negate) {
		super(id, name, description, 4, value, negate, NUMBER);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		return contains(flowRecord.srcport);
	}
}
