/*
 * Matches a flow when either port lies in one of the decimal ranges, so "80" matches traffic to or
 * from port 80; the type is fixed at 6.
 */
package ros.profiler;

import ros.servers.CFlowRecord;

// Flow object type 6: the flow's source or destination port is in the value list (items a, a-b).
public class CProfileMatcherPort extends CProfileBase {
	public CProfileMatcherPort(int id, String name, String description, String value, boolean negate) {
		super(id, name, description, 6, value, negate, NUMBER);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		return contains(flowRecord.srcport) || contains(flowRecord.dstport);
	}
}
