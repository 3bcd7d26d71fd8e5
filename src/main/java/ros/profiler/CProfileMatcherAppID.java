/*
 * Matches a flow whose appid field lies in one of the decimal ranges parsed from value; the type
 * is fixed at 801.
 */
package ros.profiler;

import ros.servers.CFlowRecord;

// Flow object type 801: the flow's application id is in the value list (items a, a-b).
public class CProfileMatcherAppID extends CProfileBase {
	public CProfileMatcherAppID(int id, String name, String description, String value, boolean negate) {
		super(id, name, description, 801, value, negate, NUMBER);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		return contains(flowRecord.appid);
	}
}
