/*
 * Decodes NetFlow v9 datagrams and, through the ipfix flag, IPFIX ones. processSets walks the
 * sets. Template sets become CNetFlowTemplate objects kept in the device's tables under a key
 * built from the source id and template id. Data sets look up their template the same way and go
 * to the NSEL decoder, decodeOptions or decodeRecords. Each record is built in the inherited
 * flowRecord and handed to the device in finishRecord. sequence, sourceId, sysStartTime and
 * unixSecs hold only the current datagram's header values.
 */
package ros.servers;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CDevice;
import ros.CPENManager;
import ros.CROSUtils;
import ros.ROS;

/**
 * NetFlow v9 export (RFC 3954): a 20-byte header, then template, options template and data
 * flowsets. Templates are kept per exporter and source id; NSEL templates (firewall events) are
 * decoded by CNetflowNSEL, options data names the exporter's applications.
 */
public class CNetflowV9_2 extends CNetflow {

	private static final Logger log = Logger.getLogger("CNetflowV9_2");

	/**
	 * Event records: a template holding all fields of eventTypesFields[i] (or, for "Unknown", a
	 * template without a source address) carries events of type i, raised as the trigger
	 * "Netflow &lt;name&gt;" when eventTypesScript[i] and stored as flows when eventTypesStore[i].
	 */
	public static String[] eventTypes = { "Unknown", "TCA", "Route Change", "Immitigable", "Bandwidth", "Egress Measurement", "Ingress Measurement" };
	/**
	 * While a list is empty its event type is never chosen, so with these defaults only type 0 can
	 * apply.
	 */
	public static int[][] eventTypesFields = { {}, {}, {}, {}, {}, {}, {} };
	public static boolean[] eventTypesStore = { true, true, true, true, true, true, true };
	public static boolean[] eventTypesScript = { false, false, false, false, false, false, false };

	final boolean ipfix;
	CNetflowNSEL nsel;
	long sequence;
	long sourceId;
	long sysStartTime;
	long unixSecs;

	CNetflowV9_2(int modder, ROS ros) {
		this(modder, ros, 9);
	}

	CNetflowV9_2(int modder, ROS ros, int version) {
		super(modder, ros, version);
		ipfix = version == 10;
	}

	HashMap<Long, CNetFlowTemplate> templates(CDevice dev, boolean options) {
		if (ipfix) {
			return dev.v10decoders;
		}
		return options ? dev.optionsdecoders : dev.v9decoders;
	}

	@Override
	void process(int address, int srcport, byte[] buffer, long now, CDevice dev) {
		sysStartTime = now - CROSUtils.toUInt(buffer, 4);
		unixSecs = CROSUtils.toUInt(buffer, 8);
		sequence = CROSUtils.toUInt(buffer, 12);
		sourceId = CROSUtils.toUInt(buffer, 16);
		dev.systStart = sysStartTime;
		dev.V9sysStartTime = sysStartTime;
		processSets(srcport, buffer, 20, now, dev);
	}

	/**
	 * Walks the sets from off to the end of the datagram. Set ids: v9 0/1 and IPFIX 2/3 are
	 * (options) templates, 256 and above are data.
	 */
	void processSets(int srcport, byte[] b, int off, long now, CDevice dev) {
		while (off + 4 <= b.length) {
			int setId = CROSUtils.toUShort(b, off);
			int setLen = CROSUtils.toUShort(b, off + 2);
			// A length below the 4-byte set header is invalid, and a length of 0 would never
			// advance off, so the walk ends.
			if (setLen < 4) {
				return;
			}
			int end = Math.min(off + setLen, b.length);
			if (setId == (ipfix ? 2 : 0)) {
				readTemplates(b, off + 4, end, false, now, dev);
			} else if (setId == (ipfix ? 3 : 1)) {
				readTemplates(b, off + 4, end, true, now, dev);
			} else if (setId >= 256) {
				decodeDataSet(srcport, setId, setLen, b, off, end, now, dev);
			}
			off += setLen;
		}
	}

	void readTemplates(byte[] b, int p, int end, boolean options, long now, CDevice dev) {
		for (CNetFlowTemplate t : CNetFlowTemplate.parseSet(b, p, end, options, ipfix)) {
			// Example: source id 1 and template 256 give (1 << 16) | 256 = 65792, so equal
			// template ids from different source ids don't collide.
			long key = (sourceId << 16) | t.id;
			if (t.fields.isEmpty()) {
				templates(dev, options).remove(key);
				continue;
			}
			if (!options) {
				t.eventType = eventType(t);
				// A v9 data template with a firewall event field is also kept in nseldecoders and
				// switches the device to NSEL. Any other v9 data template drops a stale NSEL entry
				// under that key.
				if (!ipfix && t.isNSEL()) {
					dev.useNSEL = true;
					dev.nseldecoders.put(key, t);
				} else if (!ipfix) {
					dev.nseldecoders.remove(key);
				}
			}
			if (!ipfix) {
				// In v9 a key lives in only one of the data and options tables, so the other
				// table's entry for it is removed.
				templates(dev, !options).remove(key);
			}
			templates(dev, options).put(key, t);
			dev.lastTemplateUpdatedTime = now;
		}
	}

	static int eventType(CNetFlowTemplate t) {
		for (int i = 1; i < eventTypesFields.length; i++) {
			if (eventTypesFields[i].length > 0 && hasAll(t, eventTypesFields[i])) {
				return i;
			}
		}
		// If no event list matched, a template with a source address (type 8 or 27) is a plain
		// flow template (-1), and anything else is event type 0.
		return hasAll(t, new int[] { 8 }) || hasAll(t, new int[] { 27 }) ? -1 : 0;
	}

	static boolean hasAll(CNetFlowTemplate t, int[] types) {
		for (int type : types) {
			boolean found = false;
			for (int[] f : t.fields) {
				found |= f[2] == type && f[3] == 0;
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	void decodeDataSet(int srcport, int setId, int setLen, byte[] b, int off, int end, long now, CDevice dev) {
		long key = (sourceId << 16) | setId;
		CNetFlowTemplate t = templates(dev, false).get(key);
		// v9 data sets may refer to an options template, so the options table is tried next; for
		// IPFIX one table holds both kinds.
		if (t == null && !ipfix) {
			t = dev.optionsdecoders.get(key);
		}
		if (t == null) {
			log.debug("No template " + setId + " source " + sourceId + " from " + dev);
			return;
		}
		if (t.options) {
			decodeOptions(t, b, off + 4, end, dev);
			return;
		}
		if (!ipfix && t.isNSEL()) {
			if (nsel == null) {
				nsel = new CNetflowNSEL(modderid, ros);
			}
			// An NSEL template with no byte counters but with a flow id and an observation time is
			// decoded as flow starts; other NSEL templates go through decodeFlowSet.
			if (t.bytes[0] < 0 && t.bytesTotal[0] < 0 && t.flowid[0] > -1 && t.observationTime[0] > -1) {
				nsel.decodeFlowSetStarts(srcport, sequence, sourceId, end, b, off + 4, t, now, dev, now);
			} else {
				nsel.decodeFlowSet(setId, sequence, sourceId, setLen, b, off + 4, t, sysStartTime, dev, now, unixSecs, 0);
			}
			return;
		}
		decodeRecords(t, b, off + 4, end, now, dev);
	}

	/**
	 * Decodes the records of one data set through the shared field decoder and the vendor field
	 * definitions, then hands each to the device. Returns the number of records.
	 */
	int decodeRecords(CNetFlowTemplate t, byte[] b, int off, int end, long now, CDevice dev) {
		int count = 0;
		// A record needs at least the template's fixed length, and the max with 1 keeps a
		// zero-length template from looping without end.
		while (off + Math.max(t.length, 1) <= end) {
			resetRecordFields(now, dev);
			JSONObject event = t.eventType > -1 && eventTypesScript[t.eventType] ? new JSONObject() : null;
			for (int[] f : t.fields) {
				int flen = CNetFlowTemplate.fieldLength(b, off, f);
				// A record cut short by the set end is dropped without being finished, and the set
				// ends there.
				if (off + flen > end) {
					return count;
				}
				// Standard fields go to the shared decoder, and so does field 204 even when it
				// carries an enterprise number; vendor fields are added to meta.
				if (f[3] == 0 || f[2] == 204) {
					decodeStandardV9Fields(f, now, b, off, t, dev);
				}
				if (f[3] != 0) {
					CPENManager.addMeta(flowRecord.meta, b, off, f, sequence, dev);
				}
				if (event != null && flen <= 8) {
					event.put(CNetFlowTemplate.templateFieldIDNameForStorage(f[2], f[3]), CNetFlowTemplate.readUnsigned(b, off, flen));
				}
				off += flen;
			}
			finishRecord(t, event, now, dev);
			count++;
		}
		return count;
	}

	void finishRecord(CNetFlowTemplate t, JSONObject event, long now, CDevice dev) {
		if (flowRecord.starttime == 0) {
			flowRecord.starttime = now;
		}
		if (flowRecord.endtime > flowRecord.starttime) {
			flowRecord.duration = flowRecord.endtime - flowRecord.starttime;
		}
		// Counters are scaled once the whole record is read, using the record's final samplerate.
		// Example: 10 packets at rate 100 are stored as 1000.
		flowRecord.bytes *= flowRecord.samplerate;
		flowRecord.packets *= flowRecord.samplerate;
		// An event record raises a trigger only when scripting is on for its type, with the
		// trigger id looked up by name and 27 used when it is missing. It is stored as a flow only
		// when eventTypesStore allows.
		if (t.eventType > -1) {
			if (event != null && ROS.customerData != null && ROS.customerData.eventRunnerManager != null) {
				event.put("device", dev.getIP()).put("template", t.id).put("eventType", eventTypes[t.eventType]);
				ROS.customerData.eventRunnerManager.addTrigger(now, ROS.triggertypesByName.getOrDefault("Netflow " + eventTypes[t.eventType], 27), event);
			}
			if (!eventTypesStore[t.eventType]) {
				return;
			}
		}
		if (!dosave) {
			return;
		}
		dev.process(flowRecord);
		// The same record object is processed a second time after reverse(flowRecord) has run on
		// it.
		if (reverse) {
			reverse(flowRecord);
			dev.process(flowRecord);
		}
	}

	/**
	 * Options data naming applications: application id (95, or the vendor id 57590) with its name
	 * (96). The id is read the way the data decoder reads field 95.
	 */
	void decodeOptions(CNetFlowTemplate t, byte[] b, int off, int end, CDevice dev) {
		while (off + Math.max(t.length, 1) <= end) {
			long appid = -1;
			int vendorid = -1;
			String name = null;
			for (int[] f : t.fields) {
				int flen = CNetFlowTemplate.fieldLength(b, off, f);
				if (off + flen > end) {
					return;
				}
				if (f[3] == 0 && f[2] == 95) {
					// For an id longer than eight bytes, the read starts eight bytes before the
					// field end. Otherwise it starts at the field start, as a long for more than
					// four bytes and as an int for four or fewer.
					appid = flen > 4 ? CROSUtils.toLong(b, off + (flen > 8 ? flen - 8 : 0)) : CROSUtils.toInt(b, off);
				} else if (f[3] == 0 && f[2] == 57590) {
					vendorid = getFieldValue(b, off, flen);
				} else if (f[3] == 0 && f[2] == 96) {
					name = f[1] == CNetFlowTemplate.VARIABLE ? CNetflowIPFIX.getVariableLengthText(b, off, f) : new String(b, off, flen);
					name = name.replaceAll("\0", "").trim();
				}
				off += flen;
			}
			// A record without a name registers nothing; a named record with both ids is
			// registered under each.
			if (name != null && !name.isEmpty()) {
				if (appid > -1) {
					dev.addNBARAppIDForFWEvent(appid, name);
				}
				if (vendorid > -1) {
					CPackets.appids.put(vendorid, name);
				}
			}
		}
	}
}
