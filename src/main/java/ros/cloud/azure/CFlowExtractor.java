package ros.cloud.azure;

import java.time.Instant;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CROSUtils;
import ros.ROS;
import ros.servers.CFlowRecord;
import ros.stats.CHistogram;

/**
 * Turns NSG flow log text blocks into CFlowRecord entries on CAzureDevice objects. Devices are
 * keyed by MAC. Each record's arrival delay goes into a per-file histogram.
 */
public class CFlowExtractor
	{
	private static final Logger log				= Logger.getLogger("CFlowExtractor");

	// Parse each record
	// For each flow create a CFlowRecord
 
	public static long processBlock(CAzureAccount cAzureAccount,String block,String filename)
		{
		// Accepts three block shapes: a single record object, the same object preceded by a comma
		// (a follow-on element of a records array), or a whole {"records":[...]} document. Returns
		// the number of flow tuples counted, or 0 for an unrecognised shape.
		long lines = 0;

		String histogramname = CROSUtils.getNSGHistogramName(filename);
		log.debug("getNSGLog processBlock " + histogramname + " size:" + block.length() + " " + filename);

		CHistogram histo = ROS.addHistogram("Azure NSG Block Flow Delay", histogramname, ROS.deviceHistogramSettings);

		if (block.startsWith("{\"time\":") && block.endsWith("}"))
			{
			JSONObject json = new JSONObject(block);
			lines += processJSON(cAzureAccount, json, filename, histo);
			} else if (block.startsWith(",{\"time\":") && block.endsWith("}"))
			{
			// Dropping the leading comma leaves one object that JSONObject can parse.
			JSONObject json = new JSONObject(block.substring(1));
			lines += processJSON(cAzureAccount, json, filename, histo);
			} else if (block.startsWith("{\"records\":[{\"time\":") && block.endsWith("\"]}]}]}}]}"))
			{
			// The whole-document form is only taken when the block ends with exactly that bracket
			// sequence; any other tail falls through to the unknown branch.
			JSONObject json = new JSONObject(block);
			JSONArray jsa = json.getJSONArray("records");
			// The cast assumes every element of "records" is a JSONObject.
			for (JSONObject j : (Iterable<JSONObject>) (Iterable<?>) jsa)
				{
				lines += processJSON(cAzureAccount, j, filename, histo);
				}
			} else
			{
			// Unknown block type, only logged
			if (block.length() > 200)
				{
				// The length check above keeps both substrings in range: the first 200 and the
				// last 20 characters are logged.
				log.warn("getNSGLog Unknown block type start:" + block.substring(0, 200) + " " + filename);
				log.warn("getNSGLog Unknown block type end:" + block.substring(block.length() - 20, block.length()) + " " + filename);
				} else
				log.warn("getNSGLog Unknown block type too short:" + block.length() + " " + filename);
			}
		return lines;
		}

	private static long processJSON(CAzureAccount cAzureAccount,JSONObject json,String filename,CHistogram histo)
		{
		// Handles one record and returns its tuple count. Records not strictly after ROS.startTime
		// return 0 and add no histogram sample.
		long lines = 0;
		String time = json.getString("time");

		long now = System.currentTimeMillis();
		// "time" must be an ISO-8601 instant; otherwise DateTimeParseException propagates to the
		// caller.
		long timeutc = Instant.parse(time).toEpochMilli();
		
		if(timeutc>ROS.startTime)
			{
			// Only records newer than the start time are processed
			JSONObject properties = json.getJSONObject("properties");
			String networkName = "";
			String accountid = "";
			String region = "";
			String subnet = "";
			String accountidTop = "";
			String NSG = "";
			String resourceGroup = "";

			CFlowRecord flowRecord = null;
			if (json.has("resourceId"))
				{
				// A resourceId such as
				// "/SUBSCRIPTIONS/S/RESOURCEGROUPS/G/PROVIDERS/MICROSOFT.NETWORK/NETWORKSECURITYGROUPS/N"
				// splits with an empty first part. That gives [2]=S, [4]=G and [8]=N. Fewer than 9
				// parts throws ArrayIndexOutOfBoundsException.
				String[] parts = json.getString("resourceId").split("/");
				accountidTop = parts[2].toLowerCase();
				NSG = parts[8];
				resourceGroup = parts[4];
				}
			if (properties.getInt("Version") == 2)
				{
				JSONArray flowsOuter = properties.getJSONArray("flows");
				for (int i = 0; i < flowsOuter.length(); i++)
					{
					JSONObject jsoinner = flowsOuter.getJSONObject(i);
					String rule = jsoinner.getString("rule");
					JSONArray flowsInner = jsoinner.getJSONArray("flows");
					for (JSONObject j : (Iterable<JSONObject>) (Iterable<?>) flowsInner)
						{
						// This is the first bit in our Azure logs where we take a block of data from
						// Azure and start to break it up
						// So far we have just parsed out the individual events that need to be
						// processed.
						long mac = CROSUtils.macSmallToLong(j.getString("mac"));
						try
							{
							// A known MAC takes all five fields from the lookup. An unknown MAC
							// falls back to the account from resourceId and clears resourceGroup.
							// Both branches reset the values carried over from the previous MAC.
							if (cAzureAccount.macToNetworkInfo.containsKey(mac))
								{
								JSONObject thisone = cAzureAccount.macToNetworkInfo.get(mac);
								accountid = thisone.getString("accountid");
								region = thisone.getString("region");
								networkName = thisone.getString("networkName");
								subnet = thisone.getString("subnetName");
								resourceGroup = thisone.getString("resourceGroup");
								} else
								{
								networkName = "";
								accountid = accountidTop;
								region = "";
								subnet = "";
								resourceGroup = "";
								}
							} catch (Exception e)
							{
							// resourceGroup is not reset on this path, so it keeps its previous
							// value.
							log.warn(e, e.fillInStackTrace());
							networkName = "";
							accountid = accountidTop;
							region = "";
							subnet = "";
							}
						// With ignoreUnknown set, a MAC missing from macToPrimaryMac is skipped
						// entirely and its tuples are not counted.
						if (cAzureAccount.ignoreUnknown && !cAzureAccount.macToPrimaryMac.containsKey(mac))
							{
							log.debug("Skipping unknown mac " + CROSUtils.longToMac(mac) + " " + filename);
							} else
							{
							// dev is null the first time a MAC is seen; it is then created below
							// from the first tuple.
							CAzureDevice dev = cAzureAccount.getDeviceByMAC(mac);
							JSONObject jdata = cAzureAccount.primaryMacToInstanceInfo.get(mac);

							// Get/create the device based on IP
							JSONArray flowsTupples = j.getJSONArray("flowTuples");
							// An empty flowTuples array neither creates a device nor counts lines.
							if (flowsTupples.length() > 0)
								{
								if (dev == null)
									{
									String[] ft = flowsTupples.getString(0).split(",");
									// if the first packet direction is out then the src, if incoming then the dest.
									if (ft[6].equals("I"))
										// Use the first packets dest ip
										dev = new CAzureDevice(mac, cAzureAccount.ros_2.deviceManager.getDevice(CROSUtils.inet_atob(ft[2]), 5), cAzureAccount);
										else
										// Use the first packets src ip
										dev = new CAzureDevice(mac, cAzureAccount.ros_2.deviceManager.getDevice(CROSUtils.inet_atob(ft[1]), 5), cAzureAccount);
									// When setInfo returns false, the device is named by its MAC
									// address instead.
									if (!dev.setInfo(jdata))
										{
										// If we did not have any info name the device by its MAC address
										dev.device.setName(CROSUtils.longToMac(mac));
										}
									// Add each device to the cAzureAccount
									cAzureAccount.macToDevice.put(mac, dev);
									} else
									{
									// Update the info if it has changed
									dev.setInfo(jdata);
									}								

								// Create one or more CFlowRecord based on which version and CE or B
								for (String t : (Iterable<String>) (Iterable<?>) flowsTupples)
									{
									// 13 fields are parsed as CE and 9 fields as B. Any other
									// count is only logged.
									String[] ft = t.split(",");
									/*
									 * Version 2 has two records. -B- for packets only record
									 * For B use parseB
									 * <ul>
									 * <li> <em>time</em> "the epoch timestamp (in seconds) representing the time
									 * when a flow was captured"
									 * <li> <em>srcIp</em> "source IP address involved in flow"
									 * <li> <em>destIP</em> "target IP address involved in flow"
									 * <li> <em>srcPort</em>
									 * <li> <em>destPort</em>
									 * <li> <em>L7Protocol</em> "L7 protocol of the flow, can be HTTP, HTTPS, etc.
									 * If it
									 * could not be determined, this will appear as "-"."
									 * <li> <em>flowDirection/flowState</em> I|O = Incoming/OutGoing, B =
									 * Begin(don't use due to UDP return traffic", C = Continuing, E = End.
									 * </ul>
									 * 
									 *
									 * ---CE--- for records with flow and statistics "fields: the epoch timestamp
									 * (in
									 * seconds) representing the time when the flow occurred; source IP; destination
									 * IP;
									 * source port; destination port; transport protocol; flow_direction [I|O];
									 * flow_state [B|C|E|D]; packets sent source to destination; bytes sent from
									 * source to destination; packets received from destination to source;; bytes
									 * received from destination to source
									 * 
									 */

									// For ?-CE- records with packet and byte flow statistics
									// flow_pack_stats_srcToDest, flow_pack_stats_destToSrc,
									// flow_byte_stats_srcToDest, flow_byte_stats_destToSrc
									if (ft.length == 13) // -CE-
										flowRecord = parseCE(cAzureAccount, ft, mac, dev, rule, accountid, region, networkName, subnet, resourceGroup, NSG);
										// For ?-B- records with no packet or byte flow statistics
									else if (ft.length == 9) // -B-
										flowRecord = parseB(cAzureAccount, ft, mac, dev, rule, accountid, region, networkName, subnet, resourceGroup, NSG);
									else
										{
										// We don't know what this is, but its bad
										flowRecord = null;
										log.warn("Unknown format:" + filename + " " + json.toString().substring(0, 200));
										}
									// Every tuple is counted, including those of unknown format.
									lines++;
									} // End of scan all flow records in the flow block
								}
							} // End for each mac in the flows
						} // End of for each flows array
					}
				} else
				{
				log.warn("Unknown flow version " + properties.getInt("Version") + " " + filename);
				}
			// One sample per record: the delay in ms between now and the record time, weighted by
			// the tuple count. For example, a record 90 s old with 40 tuples offers (90000, 40). A
			// record whose version is not 2 still offers a sample, with a count of 0.
			histo.offer((now - timeutc), (long) lines);
			}
					
		return lines;
		}

	/**
	 * Builds a CE record on dev and returns what addCE returns. Seconds become ms, e.g. 1565725880
	 * → 1565725880000. "T" maps to protocol 6 (TCP) and anything else to 17 (UDP). Counters above
	 * Integer.MAX_VALUE throw NumberFormatException.
	 */
	private static CFlowRecord parseCE(CAzureAccount cAzureAccount,String[] fields,long macaddress, CAzureDevice dev,String rule,String accountid, String region,String networkName,String subnet,String resourceGroup,String NSG)
		{
		/*
		 * For ?-CE- records with packet and byte flow statistics
		 * flow_pack_stats_srcToDest, flow_pack_stats_destToSrc,
		 * flow_byte_stats_srcToDest, flow_byte_stats_destToSrc
		 * 
		 * ---CE--- for records with flow and statistics "fields: the epoch timestamp
		 * (in
		 * seconds) representing the time when the flow occurred; source IP; destination IP;
		 * source port; destination port; transport protocol; flow_direction [I|O];
		 * flow_state [B|C|E|D]; packets sent source to destination; bytes sent from
		 * source to destination; packets received from destination to source;; bytes
		 * received from destination to source ", ex: "1565725880,203.0.113.5,10.7.0.5,3
		 * 8888,22,T,O,C,6,290,3,196" ” ”
		 * <ul>
		 * <li> <em>time</em> "the epoch timestamp (in seconds) representing the time
		 * when a flow was captured"
		 * <li> <em>srcIp</em> "source IP address involved in flow"
		 * <li> <em>destIP</em> "target IP address involved in flow"
		 * <li> <em>srcPort</em>
		 * <li> <em>destPort</em>
		 * <li> <em>L7Protocol</em> "L7 protocol of the flow, can be HTTP, HTTPS, etc. I
		 * f it
		 * could not be determined, this will appear as "-"."
		 * <li> <em>flowDirection/flowState</em> I|O = Incoming/OutGoing, B = Begin
		 * ( don't use due to UDP return traffic", C = Continuing, E = End.
		 * <li> initPackets source to Dest
		 * <li> initbytes source to Dest
		 * <li> returnpackets Dest to source
		 * <li> returnbytes DestToSource
		 * </ul>
		 * 
		 *
		 * Records are added to CDevice
		 */
		return dev.addCE(Long.parseLong(fields[0]) * 1000, // timeMS
				CROSUtils.inet_atob(fields[1]), // addrSrc
				CROSUtils.inet_atob(fields[2]), // addrDst
				Integer.parseInt(fields[3]), // srcport
				Integer.parseInt(fields[4]), // destport
				fields[5].equals("T") ? 6 : 17, // protocol
				fields[6].equals("I"), // flowDirection boolean
				fields[7].equals("A"), // flowState boolean
				fields[8].equals("E"), // flowEvent boolean
				Integer.parseInt(fields[9]), // initPackets
				Integer.parseInt(fields[10]), // initbytes
				Integer.parseInt(fields[11]), // returnpackets
				Integer.parseInt(fields[12]), // returnbytes
				macaddress, // macaddress
				NSG + " " + rule, // resource
				accountid, // accountid
				region,
				networkName, // networkName
				cAzureAccount.firstrun, // firstrun
				subnet, // subnet
				resourceGroup,
				NSG);
		}

	/**
	 * Builds a B record with the same conversions as parseCE but without the four packet and byte
	 * counters. The resource group is attached to dev on every call, before addB.
	 */
	private static CFlowRecord parseB(CAzureAccount cAzureAccount,String[] fields,long macaddress, CAzureDevice dev, String rule,String accountid, String region,String networkName,String subnet,String resourceGroup,String NSG)
		{
		/*
		 * 
		 * ---B------ for records only containing traffic initial traffic (begin)
		 * Here no packet or byte information
		 * "fields: the epoch timestamp (in seconds) representing the time when the flow
		 * occurred; source IP; destination IP; source port; destination port;
		 * transport protocol; flow_direction [I|O];" Don't use "; flow_state [B|C|E|D]"
		 * ", ex: "1484786795,203.0.113.117,10.0.0.5,61956,22,T,I,B"
		 * 
		 * <ul>
		 * <li> <em>time</em> "the epoch timestamp (in seconds) representing the time
		 * when a flow was captured"
		 * <li> <em>srcIp</em> "source IP address involved in flow"
		 * <li> <em>destIP</em> "target IP address involved in flow"
		 * <li> <em>srcPort</em>
		 * <li> <em>destPort</em>
		 * <li> <em>L7Protocol</em> "L7 protocol of the flow, can be HTTP, HTTPS, etc. I
		 * f it
		 * could not be determined, this will appear as "-"."
		 * <li> <em>flowDirection/flowState</em> I|O = Incoming/OutGoing, B = Begin
		 * ( don't use due to UDP return traffic", C = Continuing, E = End.
		 * </ul>
		 */
		dev.addField31(new JSONObject().put("resourceGroup", resourceGroup));

		return dev.addB(Long.parseLong(fields[0]) * 1000, // timeMS
				CROSUtils.inet_atob(fields[1]), // addrSrc
				CROSUtils.inet_atob(fields[2]), // addrDst
				Integer.parseInt(fields[3]), // srcport
				Integer.parseInt(fields[4]), // destport
				fields[5].equals("T") ? 6 : 17, // protocol
				fields[6].equals("I"), // flowDirection
				fields[7].equals("A"), // flowState boolean
				macaddress, // macaddress
				NSG + " " + rule, // resource
				accountid, // accountid
				region,
				networkName, // networkName
				cAzureAccount.firstrun, // firstrun
				subnet, // subnet
				resourceGroup,
				NSG);
		}

	}
