/*
 * Parses Azure VNET flow log text into per-device flow records and reports the delay between each
 * record's time and now. processBlock picks the block shape by its prefix and suffix: a single
 * record, a single record with a leading comma, or a "records" array. It passes each record to
 * processJSON, which only handles records newer than ROS.startTime with flowLogVersion 4.
 * processJSON walks flows, then flowGroups, then flowTuples, finds or creates the CAzureDevice for
 * the record's MAC, and hands each tuple to parseCE or parseB by its state letter. Tuple counts
 * flow back up as the return value and are also offered to the block's histogram.
 */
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

public class CVNETFlowExtractor
{
	private final static Logger log = Logger.getLogger("CVNETFlowExtractor");
	
	/**
	 * Returns the number of flow tuples counted over all records in s, or zero when the shape is
	 * not recognised; the shape is decided only from the start and end of the text, before any
	 * JSON parse.
	 */
	public static long processBlock(CAzureAccount cAzureAccount,String s, String filename)
	{
		long lines = 0;
		
		String histogramname = CROSUtils.getVNETHistogramName(filename);
		
		log.debug("getVNETLog processBlock "+histogramname+" size:"+s.length()+" "+filename);
		
		// The histogram is keyed by a name derived from the file name, so every record in this
		// block reports its delay into the same histogram.
		CHistogram histo = ROS.addHistogram("Azure VNET Block Flow Delay",histogramname,ROS.deviceHistogramSettings);

		if ((s.startsWith("{\"time\":")) && (s.endsWith("}")))
		{	
			lines += processJSON(cAzureAccount,new JSONObject(s),filename,histo);
		}
		else if ((s.startsWith(",{\"time\":")) && (s.endsWith("}")))
		{
			// substring(1) drops the leading comma, so ",{\"time\":...}" parses as
			// "{\"time\":...}".
			lines += processJSON(cAzureAccount,new JSONObject(s.substring(1)),filename,histo);
		}
		else if ((s.startsWith("{\"records\":[{\"time\":")) && (s.endsWith("\"]}]}]}}]}")))
		{
			JSONArray jsa = new JSONObject(s).getJSONArray("records");
			// The double cast lets the JSONArray's Object iteration be used as JSONObject; an
			// element that is not an object throws ClassCastException.
			for (JSONObject j:(Iterable<JSONObject>) (Iterable<?>) jsa)
			{
				lines += processJSON(cAzureAccount,j,filename,histo);
			}
		}
		else if (s.length()>200)
		{
			log.warn("VNET processBlock Unknown block type start:"+s.substring(0,200)+" "+filename);
			log.warn("VNET processBlock Unknown block type end:"+s.substring(s.length()-20,s.length())+" "+filename);
		}
		else
		{
			log.warn("VNET processBlock Unknown block type too short:"+s.length()+" "+filename);
		}
		
		return(lines);
	}
	
	/**
	 * Returns the tuples counted for one record; a record at or before ROS.startTime returns zero
	 * and adds nothing to the histogram.
	 */
	private static long processJSON(CAzureAccount cAzureAccount,JSONObject json,String filename, CHistogram histo)
	{
		long lines = 0;
		
		String time = json.getString("time");
		long now = System.currentTimeMillis();
		// Instant.parse needs an ISO-8601 instant such as "2024-01-01T00:00:00Z"; anything else
		// throws DateTimeParseException to the caller.
		long timeutc = Instant.parse(time).toEpochMilli();
		
		if (timeutc>ROS.startTime)
		{	
			JSONObject flowRecords = json.getJSONObject("flowRecords");
			int version = json.getInt("flowLogVersion");
			
			String networkName = "";
			String accountid = "";
			String region = "";
			String subnet = "";
			String accountidTop = "";
			String VNET = "";
			String resourceGroup = "";
			CFlowRecord flowRecord = null;
			
			if (json.has("targetResourceID"))
			{
				// Splitting on '/' with a leading slash leaves d[0] empty, so
				// "/subscriptions/abc/resourceGroups/rg/x/vn" gives d[2]="abc", d[4]="rg" and a
				// last element of "vn".
				String[] d = json.getString("targetResourceID").split("/");
				accountidTop = d[2].toLowerCase();
				VNET = d[d.length-1];
				resourceGroup = d[4];
			}
			
			if (version == 4)
			{
				// The MAC is read once per record, so every flow group and tuple in this record is
				// attributed to it.
				long mac = CROSUtils.macSmallToLong(json.getString("macAddress"));
				
				JSONArray flowsOuter = flowRecords.getJSONArray("flows");
				for (int i = 0; i<flowsOuter.length(); i++)
				{
					JSONObject jsoinner = flowsOuter.getJSONObject(i);
					
					JSONArray flowsInner = jsoinner.getJSONArray("flowGroups");
					// Each flow group is labelled by its own rule.
					for (JSONObject j:(Iterable<JSONObject>) (Iterable<?>) flowsInner)
					{
						String rule = j.getString("rule");
						try
						{
							// For each group the network fields are refilled from the account's
							// MAC map; otherwise they are cleared and accountid falls back to the
							// value from targetResourceID.
							if (cAzureAccount.macToNetworkInfo.containsKey(mac))
							{
								JSONObject thisone = cAzureAccount.macToNetworkInfo.get(mac);
								
								accountid = thisone.getString("accountid");
								region = thisone.getString("region");
								networkName = thisone.getString("networkName");
								subnet = thisone.getString("subnetName");
								resourceGroup = thisone.getString("resourceGroup");
							}
							else
							{
								networkName = "";
								accountid = accountidTop;
								region = "";
								subnet = "";
								resourceGroup = "";
							}
						}
						catch (Exception e)
						{
							log.warn(e,e.fillInStackTrace());
							networkName = "";
							accountid = accountidTop;
							region = "";
							subnet = "";
						}
						// With ignoreUnknown set, only MACs present in macToPrimaryMac are
						// processed; the rest are logged at debug level and skipped.
						if ((cAzureAccount.ignoreUnknown==false) || (cAzureAccount.macToPrimaryMac.containsKey(mac)))
						{
							CAzureDevice dev = cAzureAccount.getDeviceByMAC(mac);
							JSONObject jdata = cAzureAccount.primaryMacToInstanceInfo.get(mac);
							
							JSONArray flowsTupples = j.getJSONArray("flowTuples");
							// A device is only created when the group has at least one tuple,
							// because its address is taken from the first tuple.
							if (flowsTupples.length()>0)
							{
								if (dev==null)
								{
									// For an inbound tuple ("I") the local address is the
									// destination ft[2]; otherwise it is the source ft[1].
									String[] ft =	flowsTupples.getString(0).split(",");
									// the device is identified by the local address of the first tuple
									if (ft[6].equals("I"))
									{
										dev = new CAzureDevice(mac,cAzureAccount.ros_2.deviceManager.getDevice(CROSUtils.inet_atob(ft[2]), 5),cAzureAccount);
									}
									else
									{
										dev = new CAzureDevice(mac,cAzureAccount.ros_2.deviceManager.getDevice(CROSUtils.inet_atob(ft[1]), 5),cAzureAccount);
									}
												
									// When setInfo returns false, the device is named by its MAC
									// text instead.
									if (dev.setInfo(jdata)==false)
									{
										dev.device.setName(CROSUtils.longToMac(mac));
									}
									// Stored in macToDevice so the device can be found for later
									// groups and records with the same MAC.
									cAzureAccount.macToDevice.put(mac, dev);
								}
								else
								{
									// An existing device has its instance info refreshed for every
									// flow group.
									dev.setInfo(jdata);
								}
								for (String t:(Iterable<String>) (Iterable<?>) flowsTupples)
								{	
									String[] ft =	t.split(",");
									log.debug("Flow:"+t);
									//ft[7] = Decision B=Begin C=Continuing D=Denied E=End
									// ft[6] Direction I=In O=Out
									if ((ft[7].equals("C")) || (ft[7].equals("E")) || (ft[7].equals("D")))
									{
										flowRecord = parseCE(cAzureAccount,ft,mac, dev, rule, accountid, region, networkName,subnet,resourceGroup,VNET);
									}	
									else if (ft[7].equals("B"))
									{
										flowRecord = parseB(cAzureAccount,ft,mac, dev, rule, accountid, region, networkName,subnet,resourceGroup,VNET);
									}
									else
									{
										flowRecord = null;
										log.warn("Unknown format:"+filename+" "+json.toString().substring(0,200));
									}
									
									// Every tuple is counted, including those with an unknown
									// state letter.
									lines++;
								}
							}
						}
						else
						{
							log.debug("Skipping unknown mac "+CROSUtils.longToMac(mac)+" "+filename);
						}
					}		
				}
			}
			else
			{
				log.warn("Unknown flow version "+version+" "+filename);
			}
	
			// The delay is in milliseconds (now minus record time) and is passed together with the
			// tuple count; a record with a version other than 4 still offers its delay with a
			// count of zero.
			histo.offer(now-timeutc,lines);
		}
		
		return(lines);
	}
	
	// tuple fields: time,src,dst,src_port,dst_port,protocol,direction,state,...
	
	private static CFlowRecord parseCE(CAzureAccount cAzureAccount,String[] s, long macaddress, CAzureDevice dev, String rule , String accountid, String region, String networkName, String subnet, String resourceGroup, String VNET)
	{		
		log.debug("parseCE "+s.toString());
		
		dev.addField31(new JSONObject().put("resourceGroup", resourceGroup).put("flowState", s[8]));
		
		return dev.addCE(Long.parseLong(s[0]),CROSUtils.inet_atob(s[1]),CROSUtils.inet_atob(s[2]),Integer.parseInt(s[3]),Integer.parseInt(s[4]),
							Integer.parseInt(s[5]),s[6].equals("I")==true,(s[7].equals("D")==false)?true:false,s[7].equals("E")==true,
							Integer.parseInt(s[9]),Integer.parseInt(s[10]),Integer.parseInt(s[11]),Integer.parseInt(s[12]),
							macaddress,VNET+" "+rule, accountid, region, networkName, cAzureAccount.firstrun,subnet,resourceGroup,VNET);
		
			
	}
	
	/**
	 * Same as parseCE but for begin tuples: only fields 0 to 8 are read, with no end flag and no
	 * integer counters, so a tuple needs at least 9 fields.
	 */
	private static CFlowRecord parseB(CAzureAccount cAzureAccount,String[] s, long macaddress,CAzureDevice dev, String rule, String accountid, String region, String networkName, String subnet, String resourceGroup, String VNET)
	{		
		log.debug("parseB "+s.toString());
		dev.addField31(new JSONObject().put("resourceGroup", resourceGroup).put("flowState", s[8]));
		
		return dev.addB(Long.parseLong(s[0]),CROSUtils.inet_atob(s[1]),CROSUtils.inet_atob(s[2]),Integer.parseInt(s[3]),Integer.parseInt(s[4]),
				Integer.parseInt(s[5]),s[6].equals("I")==true,(s[7].equals("D")==false)?true:false,
				macaddress,VNET+" "+rule, accountid, region, networkName, cAzureAccount.firstrun,subnet,resourceGroup,VNET);			    
	}
}
