/*
 * Routes one SNMP poll result to the matching statistics series of an interface and creates that
 * series on first use. The series is chosen by the collection type string, and unknown types are
 * ignored.
 */
package ros;

// Routes the SNMP interface counters of one interface into its CStatsValues by collection type.
public class CIfStats {
	public CInterface inter;
	// poll period of the collection that last updated the interface, in ms
	public long duration;

	public CIfStats(CInterface inter) {
		this.inter = inter;
	}

	/**
	 * The series live on the interface passed in. dodiff, dopersecond, onlygreater, time and data
	 * are handed unchanged to CStatsValues.update.
	 */
	public void udpdate(CInterface inter, String type, boolean dodiff, boolean dopersecond, boolean onlygreater, long time, long[] data) {
		switch (type) {
			case "ifOctets":
				if (inter.ifStatsBps == null) inter.ifStatsBps = new CStatsValues();
				inter.ifStatsBps.update(dodiff, dopersecond, onlygreater, time, data);
				break;
			case "ifUcastPkts":
				if (inter.ifStatsPkts == null) inter.ifStatsPkts = new CStatsValues();
				inter.ifStatsPkts.update(dodiff, dopersecond, onlygreater, time, data);
				break;
			case "ifErrors":
				if (inter.ifStatsErrors == null) inter.ifStatsErrors = new CStatsValues();
				inter.ifStatsErrors.update(dodiff, dopersecond, onlygreater, time, data);
				break;
			case "ifState":
				if (inter.ifStatsState == null) inter.ifStatsState = new CStatsValues();
				inter.ifStatsState.update(dodiff, dopersecond, onlygreater, time, data);
				// the state poll (admin, oper) raises the interface's up/down events and keeps its status current
				inter.checkStateAndGenEvent((int) data[0], (int) data[1]);
				inter.setIfAdminStatus((int) data[0]);
				inter.setIfOperStatus((int) data[1]);
				break;
			default:
				break;
		}
	}
}
