/*
 * Matches a flow whose tos value, masked to its low eight bits, lies in one of the decimal ranges;
 * the type is fixed at 12.
 */
package ros.profiler;

import ros.servers.CFlowRecord;

// Flow object type 12: the flow's ToS byte is in the value list (items a, a-b).
public class CProfileMatcherTOS extends CProfileBase {
	public CProfileMatcherTOS(int id, String name, String description, String value, boolean negate) {
		super(id, name, description, 12, value, negate, NUMBER);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		return contains(flowRecord.tos & 255);
	}
}
