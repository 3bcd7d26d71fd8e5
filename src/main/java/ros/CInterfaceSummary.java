/*
 * Counts the flows into and out of one interface in memory. updateIn takes a whole flow record and
 * updateOut takes just packets and bytes. save queues one insert with the totals.
 */
package ros;

import ros.servers.CFlowRecord;

// Per-minute byte, packet and flow totals of one device interface from flows (table summaryinterfaces).
public class CInterfaceSummary {
	public CDevice device;
	public int ifindex;
	public long time;
	public long bytesin, bytesout, pktsin, pktsout, flowsin, flowsout;

	public CInterfaceSummary(CDevice device, int ifindex, long time) {
		this.device = device;
		this.ifindex = ifindex;
		this.time = time;
	}

	public void updateIn(CFlowRecord flowRecord) {
		bytesin += flowRecord.bytes;
		pktsin += flowRecord.packets;
		flowsin++;
	}

	public void updateOut(long packets, long bytes) {
		bytesout += bytes;
		pktsout += packets;
		flowsout++;
	}

	public void save(CDatabaseManager db) {
		// On Postgres the row goes to a per-period table whose suffix is the time reduced by
		// getModTime to ROS.summaryReportPeriod; otherwise it goes to summaryinterfaces itself.
		db.preparedRunner.addPrepared("insert into summaryinterfaces" + (ROS.isPostgres ? "_" + CROSUtils.getModTime(time, ROS.summaryReportPeriod) : "")
				+ " (device,ifindex,firstseen,bytesin,bytesout,pktsin,pktsout,flowsin,flowsout) values (?,?,?,?,?,?,?,?,?)",
				new Object[]{device.ip, ifindex, time, bytesin, bytesout, pktsin, pktsout, flowsin, flowsout});
	}
}
