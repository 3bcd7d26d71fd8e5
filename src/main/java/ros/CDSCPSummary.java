/*
 * Keeps running totals of bytes, packets and flows for one interface pair and TOS value. The
 * constructor takes the interface pair and TOS from the first record and counts that record. Each
 * later record goes through update, and clear resets the totals.
 */
package ros;

import ros.servers.CFlowRecord;

// Per-minute totals of one device's flows for an in/out interface pair and TOS value (table summarydscp).
public class CDSCPSummary {
	public long time;
	public int inif;
	public int outif;
	public int tos;
	public long bytes;
	public long pkts;
	public long flows;

	public CDSCPSummary(CFlowRecord flowRecord, long time) {
		this.time = time;
		this.inif = flowRecord.inif;
		this.outif = flowRecord.outif;
		this.tos = flowRecord.tos;
		update(flowRecord);
	}

	/**
	 * Each call counts one flow, so flows equals the number of records added since construction or
	 * the last clear.
	 */
	public void update(CFlowRecord flowRecord) {
		bytes += flowRecord.bytes;
		pkts += flowRecord.packets;
		flows++;
	}

	// Starts a new minute with zero totals.
	public void clear(long time) {
		this.time = time;
		bytes = 0;
		pkts = 0;
		flows = 0;
	}
}
