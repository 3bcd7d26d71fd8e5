/*
 * Matches a flow whose device ip lies in one of the parsed address ranges. A flow without a device
 * never passes test, though negate can still make it match.
 */
package ros.profiler;

import ros.servers.CFlowRecord;

// Flow object type 11: the flow's address of the exporting device is in the value list (items a, a-b, net/len).
public class CProfileMatcherDevice extends CProfileBase {
	public CProfileMatcherDevice(int id, String name, String description, String value, boolean negate) {
		super(id, name, description, 11, value, negate, ADDRESS);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		return flowRecord.device != null && contains(flowRecord.device.ip);
	}
}
