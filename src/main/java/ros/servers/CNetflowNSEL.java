/*
 * Decodes NetFlow data records described by a template into the shared flowRecord and hands each
 * one to its CDevice through dev.process. decodeFlowSetStarts only caches each flow's observation
 * time and user in dev.NSELStarts, keyed by flow id. decodeFlowSet later uses that cache: a record
 * in flowset 263 whose id is cached takes its start time and user from the cache, and the entry is
 * then removed. cleanStartsForFlows bounds the cache. All these methods share the offlocal cursor
 * and the scratch fields below, which are instance fields rather than locals.
 */
package ros.servers;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

public class CNetflowNSEL extends CNetflow {

	CNetflowNSEL(int port, ROS ros) {
		super(port, ros, 19);
	}

	/**
	 * Upper bound on dev.NSELStarts; exceeding it triggers cleanStartsForFlows.
	 */
	private final int maxCachedFlows = 100000;
	private static final Logger log = Logger.getLogger("CNetflowNSEL");
	int offlocal;

	/**
	 * Returns the offset where decoding stopped, which is short of length if a decode throws. The
	 * loop compares the absolute cursor offlocal against length.
	 */
	public int decodeFlowSetStarts(int sourceport, long sequence, long sourceid, int length, byte[] buffer, int offset, CNetFlowTemplate template, long recievedAt, CDevice dev, long now) {
		offlocal = offset;
		Long observationTime;
		try {
			while (offlocal < length) {
				observationTime = (Long) CNetFlowTemplate.decodeValueToLong(template.observationTime, buffer, offlocal);
				// flowid is a long field, so this Integer is widened and the key is boxed as a
				// Long. That matches the Long keys read by cleanStartsForFlows and by containsKey
				// in decodeFlowSet; an Integer key would never equal a Long key.
				flowid = (Integer) CNetFlowTemplate.decodeValue(template.flowid, buffer, offlocal);
				// This also overwrites flowRecord.user as a side effect; NUL padding is stripped
				// and the name is lower-cased.
				flowRecord.user = ((String) CNetFlowTemplate.decodeValue(template.userid, buffer, offlocal)).replaceAll("\0", "").toLowerCase();
				Object[] start = {observationTime, flowRecord.user};
				dev.NSELStarts.put(flowid, start);
				if (dev.NSELStarts.size() > maxCachedFlows) {
					cleanStartsForFlows(dev.NSELStarts);
				}
				offlocal = offlocal + template.length();
			}
		} catch (Exception e) {
			// Any decode failure ends the whole flowset, and the entries cached so far are kept.
			log.warn(e, e.fillInStackTrace());
		}
		return offlocal;
	}

	/*
	 * Drops the cached flow starts that are older than the first third of the cached time range
	 */
	private void cleanStartsForFlows(Hashtable<Long, Object[]> nSELStarts) {
		// The first pass finds the oldest and newest cached times. The else-if is sufficient
		// because the first entry seeds both bounds.
		Enumeration e = nSELStarts.keys();
		long lowest = 0;
		long latest = 0;
		// count is shared with decodeFlowSet; here it counts removals for the log line.
		count = 0;
		boolean first = true;
		while (true) {
			if (e.hasMoreElements()) {
				Long key = (Long) e.nextElement();
				Object[] next = nSELStarts.get(key);
				long thistime = (Long) (next[0]);
				if (first) {
					lowest = thistime;
					latest = thistime;
					first = false;
					continue;
				}
				if (thistime < lowest) {
					lowest = thistime;
				} else if (latest < thistime) {
					latest = thistime;
				}
			} else {
				break;
			}
		}
		while (true) {
			// Entries older than one third of the way from lowest to latest are dropped. For
			// example, with lowest 0 and latest 900, the cut is 300. If the cache is still too
			// big, lowest becomes 301 and the next cut is 301 + 599/3 = 500. This repeats until
			// the size is at or below maxCachedFlows.
			long third = lowest + (latest - lowest) / 3;
			e = nSELStarts.keys();
			while (e.hasMoreElements()) {
				Long key = (Long) e.nextElement();
				Object[] next = nSELStarts.get(key);
				long thistime = (Long) (next[0]);
				if (thistime < third) {
					nSELStarts.remove(key);
					count++;
				}
			}
			lowest = third + 1;
			if (nSELStarts.size() <= maxCachedFlows) {
				log.warn("cleanStartsForFlows removed:" + count + " latest :" + CROSUtils.getDate(latest));
				return;
			}
		}
	}
	/**
	 * Scratch state reused across records and calls; count and flowid are also written by the
	 * methods above.
	 */
	int count = 0;
	int flowCount = 0;
	long flowid = -1;
	long endTime;
	long loops;
	String temp;
	String[] s;

	/*
	 * Decode the data records of a flowset and pass them to the device
	 */
	void decodeFlowSet(long flowsetid, long sequence, long sourceid, int length, byte[] buffer, int offset, CNetFlowTemplate template, long sysStartTime, CDevice dev, long now, long unix_secs, long unix_nsecs) {
		// Every byte and packet counter below is multiplied by this sample rate.
		flowRecord.samplerate = dev.sampleRate;
		offlocal = offset;
		count = 1;
		int end = offset + length - 4;
		// Rounds end up to a multiple of 4. For example, offset 20 and length 50 give 66, which
		// becomes 68.
		end = (end + 3) & ~3;
		try {
			flowCount = 0;
			// Stops when fewer than 4 bytes remain before end. No record is read if end is past
			// the buffer.
			while (offlocal + 3 < end && end <= buffer.length) {
				resetRecordFields(now, dev);
				endTime = 0;
				// Index 0 of a template descriptor is -1 when the field is absent. Index 1 selects
				// whether decodeValue yields an Integer (4) or a Long (8). An absent flowid leaves
				// the previous record's value in place.
				if (template.flowid[0] > -1) {
					if (template.flowid[1] == 4) {
						flowid = (Integer) CNetFlowTemplate.decodeValue(template.flowid, buffer, offlocal);
					} else {
						flowid = (Long) CNetFlowTemplate.decodeValue(template.flowid, buffer, offlocal);
					}
				}
				// When reverseFill is set, bytes holds the forward count and bytesTotal and
				// pktsTotal hold the reverse counts. Otherwise bytes falls back to bytesTotal, and
				// with neither present only the reverse counters are zeroed.
				if (template.reverseFill) {
					if (template.bytes[1] == 8) {
						flowRecord.bytes = (Long) CNetFlowTemplate.decodeValue(template.bytes, buffer, offlocal) * flowRecord.samplerate;
					} else {
						flowRecord.bytes = ((Integer) CNetFlowTemplate.decodeValue(template.bytes, buffer, offlocal)) * flowRecord.samplerate;
					}
					if (template.bytesTotal[1] == 8) {
						flowRecord.bytes_reverse = (Long) CNetFlowTemplate.decodeValue(template.bytesTotal, buffer, offlocal) * flowRecord.samplerate;
					} else {
						flowRecord.bytes_reverse = ((Integer) CNetFlowTemplate.decodeValue(template.bytesTotal, buffer, offlocal)) * flowRecord.samplerate;
					}
					if (template.pktsTotal[0] != -1) {
						if (template.pktsTotal[1] == 8) {
							flowRecord.packets_reverse = (Long) CNetFlowTemplate.decodeValue(template.pktsTotal, buffer, offlocal) * flowRecord.samplerate;
						} else {
							flowRecord.packets_reverse = ((Integer) CNetFlowTemplate.decodeValue(template.pktsTotal, buffer, offlocal)) * flowRecord.samplerate;
						}
					} else {
						flowRecord.packets_reverse = 0;
					}
				} else {
					//Forward stats
					if (template.bytes[0] > -1) {
						if (template.bytes[1] == 8) {
							flowRecord.bytes = (Long) CNetFlowTemplate.decodeValue(template.bytes, buffer, offlocal) * flowRecord.samplerate;
						} else {
							flowRecord.bytes = ((Integer) CNetFlowTemplate.decodeValue(template.bytes, buffer, offlocal)) * flowRecord.samplerate;
						}
					} else if (template.bytesTotal[0] > -1) {
						if (template.bytesTotal[1] == 8) {
							flowRecord.bytes = (Long) CNetFlowTemplate.decodeValue(template.bytesTotal, buffer, offlocal) * flowRecord.samplerate;
						} else {
							flowRecord.bytes = ((Integer) CNetFlowTemplate.decodeValue(template.bytesTotal, buffer, offlocal)) * flowRecord.samplerate;
						}
					} else {
						flowRecord.bytes_reverse = 0;
						flowRecord.packets_reverse = 0;
					}
				}
				// A flowset 263 record with a cached start is completed from the cache. Its
				// duration is its own observation time minus the cached one, and the entry is
				// removed so the cache shrinks as flows close.
				if (flowid > -1 && flowsetid == 263 && dev.NSELStarts.containsKey(flowid)) {
					Object[] o = (Object[]) dev.NSELStarts.get(flowid);
					flowRecord.starttime = (Long) o[0];
					endTime = (Long) CNetFlowTemplate.decodeValueToLong(template.observationTime, buffer, offlocal);
					flowRecord.duration = endTime - flowRecord.starttime;
					flowRecord.user = (String) o[1];
					dev.NSELStarts.remove(flowid);
				} else {
					//Not a NSEL Stop event 
					if (template.userid[0] > -1) {
						flowRecord.user = ((String) CNetFlowTemplate.decodeValue(template.userid, buffer, offlocal)).replaceAll("\0", "").toLowerCase();
						if (flowRecord.user.contains("\\")) {
							s = flowRecord.user.split("\\\\");
							if (s.length == 2) {
								flowRecord.user = s[1];
								flowRecord.domain = s[0];
							}
						}
						flowRecord.userset = true;
						flowRecord.forceAAUser = true;
					} else {
						flowRecord.user = "";
						flowRecord.domain = "";
						flowRecord.userset = false;
						flowRecord.forceAAUser = false;
					}
					if (template.doObservationTime) {
						//NSEL
						endTime = (Long) CNetFlowTemplate.decodeValueToLong(template.observationTime, buffer, offlocal);
						flowRecord.starttime = (Long) CNetFlowTemplate.decodeValueToLong(template.flowStart, buffer, offlocal);
						flowRecord.duration = endTime - flowRecord.starttime;
					} else if (template.doFirstLastseen) {
						// firstseen and lastseen are relative to sysStartTime. A zero firstseen
						// falls back to the receive time with zero duration.
						flowRecord.starttime = (Long) CNetFlowTemplate.decodeValueToLong(template.firstseen, buffer, offlocal);
						if (flowRecord.starttime == 0) {
							flowRecord.starttime = now;
							flowRecord.duration = 0;
						} else {
							flowRecord.starttime = flowRecord.starttime + sysStartTime;
							flowRecord.duration = sysStartTime + (Long) CNetFlowTemplate.decodeValueToLong(template.lastseen, buffer, offlocal) - flowRecord.starttime;
						}
					} else {
						flowRecord.starttime = System.currentTimeMillis();
						flowRecord.duration = 0;
					}
				}
				if (template.fwevent[0] != -1) {
					flowRecord.fwevent = (Integer) CNetFlowTemplate.decodeValue(template.fwevent, buffer, offlocal);
				} else {
					flowRecord.fwevent = 0;
				}
				if (template.fwextcode[0] != -1) {
					flowRecord.fwextcode = (Integer) CNetFlowTemplate.decodeValue(template.fwextcode, buffer, offlocal);
				} else {
					flowRecord.fwextcode = 0;
				}
				if (template.pkts[0] == -1) {
					// With no packet field, each record counts as one packet, not scaled by the
					// sample rate.
					flowRecord.packets = 1;
				} else if (template.pkts[1] == 4) {
					flowRecord.packets = (Integer) CNetFlowTemplate.decodeValue(template.pkts, buffer, offlocal) * flowRecord.samplerate;
				} else {
					flowRecord.packets = (Long) CNetFlowTemplate.decodeValue(template.pkts, buffer, offlocal) * flowRecord.samplerate;
				}
				if (template.appid[2] == 56701) {
					temp = ((String) CNetFlowTemplate.decodeValue(template.appid, buffer, offlocal)).replaceAll("\0", "").trim();
					flowRecord.appid = ROS.customerData.addFWEventToAppid(temp);
				}
				flowRecord.srcport = (Integer) CNetFlowTemplate.decodeValue(template.srcport, buffer, offlocal);
				flowRecord.dstport = (Integer) CNetFlowTemplate.decodeValue(template.dstport, buffer, offlocal);
				flowRecord.srcadd = CNetFlowTemplate.decodeValueBI(template.srcadd, buffer, offlocal);
				flowRecord.dstadd = CNetFlowTemplate.decodeValueBI(template.dstadd, buffer, offlocal);
				flowRecord.nexthop = CNetFlowTemplate.decodeValueBI(template.nexthop, buffer, offlocal);
				flowRecord.inif = (Integer) CNetFlowTemplate.decodeValue(template.inif, buffer, offlocal);
				flowRecord.outif = (Integer) CNetFlowTemplate.decodeValue(template.outif, buffer, offlocal);
				dev.getInterface(flowRecord.inif);
				dev.getInterface(flowRecord.outif);
				flowRecord.srcas = (Integer) CNetFlowTemplate.decodeValue(template.srcas, buffer, offlocal);
				flowRecord.dstas = (Integer) CNetFlowTemplate.decodeValue(template.dstas, buffer, offlocal);
				flowRecord.proto = (Integer) CNetFlowTemplate.decodeValue(template.proto, buffer, offlocal);
				flowRecord.tos = (Integer) CNetFlowTemplate.decodeValue(template.tos, buffer, offlocal);
				flowRecord.flags = (Integer) CNetFlowTemplate.decodeValue(template.flags, buffer, offlocal);
				flowCount++;
				//NAT info
				if (template.srcaddnat[0] != -1 && template.dstaddnat[0] != -1 && template.srcportnat[0] != -1 && template.dstportnat[0] != -1) {
					BigInteger sip = CNetFlowTemplate.decodeValueBI(template.srcaddnat, buffer, offlocal);
					BigInteger dip = CNetFlowTemplate.decodeValueBI(template.dstaddnat, buffer, offlocal);
					int sp = (Integer) CNetFlowTemplate.decodeValue(template.srcportnat, buffer, offlocal);
					int dp = (Integer) CNetFlowTemplate.decodeValue(template.dstportnat, buffer, offlocal);
					CFlowRecord n = doNat(dev, flowRecord, sip, dip, sp, dp, 0);
					if (n != null) {
						dev.process(n);
					}
				}
				dev.process(flowRecord);
				// Steps over one fixed-length record; count tracks records for this flowset.
				offlocal = offlocal + template.length;
				count++;
			}
		} catch (Exception e) {
			log.warn(e.toString() + "\tsequence:" + sequence + " Device:" + dev + "\tnh 0:" + template.nexthop[0] + " 1:" + template.nexthop[1] + " 2:" + template.nexthop[2] + "\t" + template, e.fillInStackTrace());
		}
	}

	@Override
	void process( int address, int srcport, byte[] buffer, long now, CDevice dev ) {
		// This class is driven through decodeFlowSet and decodeFlowSetStarts, not through this
		// entry point.
		throw new UnsupportedOperationException("Not supported yet." );
	}

}
