/*
 * Matches a flow whose source MAC lies in one of the ranges parsed as hex from value; the type is
 * fixed at 8.
 */
package ros.profiler;

import ros.servers.CFlowRecord;

// Flow object type 8: the flow's source MAC is in the value list (items a, a-b).
public class CProfileMatcherMACSrc extends CProfileBase {
	public CProfileMatcherMACSrc(int id, String name, String description, String value, boolean negate) {
		super(id, name, description, 8, value, negate, MAC);
	}

	@Override
	boolean test(CFlowRecord flowRecord) {
		return contains(flowRecord.macsrc);
	}
}
