package ros;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.profiler.CProfileBase;
import ros.servers.CFlowRecord;

public class CCustomerData
{
	public  ConcurrentHashMap<BigInteger, CDevice> devices;
	public ConcurrentHashMap<BigInteger, CIPAddress> allIPs;

	public static ROS ros;
	private static final Logger log = Logger.getLogger("CCustomerData");

    public Vector<CProfiler> profilers;
	public Vector<CDefinedApplication> definedApplications;

	public Vector<CDefinedServers> definedServers;

    /**
     * Both bounds apply to firstseen and form a half-open window [start, end). Rows are grouped so
     * each device/ip/mac/user/interface appears once, with its earliest first seen and latest last
     * seen.
     */
    void searchARP(CUser thisUser, String search, JSONArray v, CTimeWindow tw)
    {
		Vector<Object[]> ress = ros.databaseManager.getVectorFromDBprepared("select device,ip,mac,userid,domain,ifindex,min(firstseen),max(lastseen) from arps "
			+ "where firstseen>=? and firstseen<? and ip = ?  "
			+ "group by device,ip,mac,userid,domain,ifindex",
			new Object[] {tw.getSearchStartime(), tw.getEndtime(), CROSUtils.inet_atob(search)});

		log.debug("arp:select device,ip,mac,userid,domain,ifindex,min(firstseen),max(lastseen) from arps "
			+ "where firstseen>=" + tw.getSearchStartime() + " "
			+ "and firstseen<" + tw.getEndtime() + " "
			+ "and ip = " + CROSUtils.inet_atob(search) + "  "
			+ "group by device,ip,mac,userid,domain,ifindex count:" + ress.size());
		// entry device,ip,mac,userid,domain,ifindex,min(firstseen),max(lastseen)
		ress.forEach(o ->
		{
			BigInteger ip = ((BigDecimal) o[1]).toBigInteger();
			BigInteger deviceip = ((BigDecimal) o[0]).toBigInteger();

			// A row with a user name adds a separate userToIP entry in addition to the arp entry
			// below. A row whose ip is zero yields only that user entry.
			if (((String) o[3]) != null && ((String) o[3]).length() > 0)
			{
				JSONObject jso = new JSONObject();
				jso.put("ip", CROSUtils.inet_btoa(ip));
				jso.put("firstseen", ((Long)o[6]).longValue());
				jso.put("lastseen", ((Long)o[7]).longValue());
				jso.put("name", (String) o[3]);
				jso.put("domain", (String) o[4]);
				jso.put("type", "userToIP");
				jso.put("starttime", tw.getSearchStartime());
				jso.put("endtime", tw.getEndtime());

				v.put(new JSONObject().put("type", "userToIP").put("search", search).put("user", jso));
			}

			if (!ip.equals(BigInteger.ZERO))
			{
				// entry
				// device,ip,mac,userid,domain,ifindex,min(firstseen),max(lastseen)
				JSONObject jso = new JSONObject().put("type", "arp").put("search", search);
				jso.put("starttime", tw.getSearchStartime());
				jso.put("endtime", tw.getEndtime());
				jso.put("ip", CROSUtils.inet_btoa(ip));
				jso.put("l3mac", CROSUtils.longToMac(((Long)o[2]).longValue()));

				if (((String) o[3]) != null && ((String) o[3]).length() > 0)
				{
					jso.put("user", (String) o[3]);
					jso.put("domain", (String) o[4]);
				}
				jso.put("l3macvendor", CROSUtils.getMacVendor(((Long)o[2]).longValue()));

				// A zero device gives an arp entry with no l3device or l3ifindex. An unknown
				// device still reports the raw ifindex and device ip.
				if (!deviceip.equals(BigInteger.ZERO))
				{
					if (devices.containsKey(deviceip))
					{
						CDevice dev = devices.get(deviceip);
						jso.put("l3device", dev.toJSONShort());
						if (dev.interfaces.containsKey(((Number) o[5]).intValue()))
							jso.put("l3ifindex",
									dev.interfaces.get(((Number) o[5]).intValue()).toJSON(false));
						else
							jso.put("l3ifindex", new JSONObject().put("ifindex", ((Number) o[5]).intValue()));
					}
					else
					{
						jso.put("l3ifindex", new JSONObject().put("ifindex", ((Number) o[5]).intValue()));
						jso.put("l3device",
								new JSONObject().put("ip", CROSUtils.inet_btoa(deviceip)));
					}

				}

				v.put(jso);
			}
		});

	}

	void searchARPForMAC(String search, JSONArray v, CTimeWindow tw)
	{
		long macAddress = CROSUtils.macToLong(search);
		// A search that macToLong turns into 0 returns no results at all, neither from the
		// database nor from memory.
		if (macAddress == 0)
		{
			return;
		}

		// The row_number filter keeps only the latest row per device, interface, mac and ip inside
		// the window.
		Vector<Object[]> entries = ros.databaseManager.getVectorFromDBprepared("select device,ifindex,lastseen,mac,ip from (SELECT *, "
				+ "row_number() over (partition by device,ifindex,mac,ip order by lastseen desc) r "
				+ "FROM arps a  where firstseen>=? and firstseen<? and mac=?"
				+ ") b WHERE r=1 ", new Object[] {tw.getSearchStartime(), tw.getEndtime(), macAddress});
		log.debug("searchARPForMAC select device,ifindex,lastseen,mac,ip from (SELECT *,"
			+ " row_number() over (partition by device,ifindex,mac,ip order by lastseen desc) r "
			+ "FROM arps a  where firstseen>=" + tw.getSearchStartime() + " and firstseen<" + tw.getEndtime() + " and mac=" + macAddress
			+ ") b WHERE r=1 count:" + entries.size());
		for (Object[] o : entries)
		{// device, ifindex, lastseen, mac, ip,
			BigInteger l3device = ((BigDecimal) o[0]).toBigInteger();

			JSONObject jso = new JSONObject().put("type", "arp").put("search", search);

			jso.put("ip", CROSUtils.inet_btoa(((BigDecimal) o[4]).toBigInteger()));
			jso.put("l3mac", CROSUtils.longToMac(macAddress));

			jso.put("l3macvendor", CROSUtils.getMacVendor(macAddress));
			jso.put("starttime", tw.getSearchStartime());
			jso.put("endtime", tw.getEndtime());

			if (l3device != null && !l3device.equals(BigInteger.ZERO))
			{
				if (devices.containsKey(l3device))
				{
					CDevice dev = devices.get(l3device);
					jso.put("l3device", dev.toJSONShort());
					if (dev.interfaces.containsKey(((Number) o[1]).intValue()))
						jso.put("l3ifindex", dev.interfaces.get(((Number) o[1]).intValue()).toJSON(false));
					else
						jso.put("l3ifindex", new JSONObject().put("ifindex", ((Number) o[1]).intValue()));
				}
				else
				{
					jso.put("l3ifindex", new JSONObject().put("ifindex", ((Number) o[1]).intValue()));
					jso.put("l3device", new JSONObject().put("ip", CROSUtils.inet_btoa(l3device)));
				}

			}

			v.put(jso);
		}

		// In-memory matches are appended after the database rows without removing duplicates, so
		// the same ip may appear twice. These entries carry no starttime or endtime.
		for (CIPAddress thisip : allIPs.values())
		{
			if (((CIPAddress) thisip).lastSeenL3MAC == macAddress)
			{
				JSONObject jso = new JSONObject().put("type", "arp").put("search", search);
				jso.put("ip", thisip.toH());
				jso.put("l3mac", CROSUtils.longToMac(thisip.lastSeenL3MAC));
				jso.put("l3macvendor", CROSUtils.getMacVendor(thisip.lastSeenL3MAC));

				if (thisip.lastSeenL3Device != null && !thisip.lastSeenL3Device.equals(BigInteger.ZERO))
				{
					if (devices.containsKey(thisip.lastSeenL3Device))
					{
						CDevice dev = devices.get(thisip.lastSeenL3Device);
						jso.put("l3device", dev.toJSONShort());
						if (dev.interfaces.containsKey(thisip.lastSeenL3Int))
							jso.put("l3ifindex", dev.interfaces.get(thisip.lastSeenL3Int).toJSON(false));
						else
							jso.put("l3ifindex", new JSONObject().put("ifindex", thisip.lastSeenL3Int));
					}
					else
					{
						jso.put("l3ifindex", new JSONObject().put("ifindex", thisip.lastSeenL3Int));
						jso.put("l3device",
								new JSONObject().put("ip", CROSUtils.inet_btoa(thisip.lastSeenL3Device)));
					}
				}

				v.put(jso);
			}
		}
	}

	/**
	 * Unlike searchARPForMAC, a MAC that parses to 0 is still queried. Each device, vlan,
	 * interface and mac keeps only its latest row. vlanid is always set, even when the device is
	 * unknown.
	 */
	void searchCAM(String search, JSONArray v, CTimeWindow tw)
	{
		long macAddress = CROSUtils.macToLong(search);

		Vector<Object[]> entries;
		entries = ros.databaseManager.getVectorFromDBprepared("select device,vlan,ifindex,lastseen,mac from "
				+ "(SELECT *, row_number() over (partition by device,vlan,ifindex,mac order by lastseen desc) r "
				+ "FROM cams a  where firstseen>=? and firstseen<? and mac=?) b WHERE r=1 ",
				new Object[] {tw.getSearchStartime(), tw.getEndtime(), macAddress});
		log.debug("searchCAM:select device,vlan,ifindex,lastseen,mac from (SELECT *,"
			+ " row_number() over (partition by device,vlan,ifindex,mac order by lastseen desc) r "
			+ "FROM cams a  where firstseen>=" + tw.getSearchStartime() + " and firstseen<" + tw.getEndtime() + " and mac=" + macAddress
			+ ") b WHERE r=1 count:" + entries.size());
		for (Object[] o : entries)
		{
			JSONObject jso = new JSONObject().put("type", "cam").put("search", search);
			jso.put("mac", CROSUtils.longToMac(macAddress));
			jso.put("macvendor", CROSUtils.getMacVendor(macAddress));
			jso.put("starttime", tw.getSearchStartime());
			jso.put("endtime", tw.getEndtime());

			if (devices.containsKey(((BigDecimal) o[0]).toBigInteger()))
			{
				CDevice dev = devices.get(((BigDecimal) o[0]).toBigInteger());
				jso.put("l2device", dev.toJSONShort());
				jso.put("l2vlan", new JSONObject().put("vlanid", ((Number) o[1]).intValue()));

				if (dev.interfaces.containsKey(((Number) o[2]).intValue()))
					jso.put("l2ifindex", dev.interfaces.get(((Number) o[2]).intValue()).toJSON(false));
				else
					jso.put("l2ifindex", new JSONObject().put("ifindex", ((Number) o[2]).intValue()));
			}
			else
			{
				jso.put("l2ifindex", new JSONObject().put("ifindex", ((Number) o[2]).intValue()));
				jso.put("l2vlan", new JSONObject().put("vlanid", ((Number) o[1]).intValue()));
				jso.put("l2device",
						new JSONObject().put("ip", CROSUtils.inet_btoa(((BigDecimal) o[0]).toBigInteger())));
			}

			v.put(jso);
		}
	}

	public void logProfilers()
	{
		for (int i = 0; i < profilers.size(); i++)
		{
			log.debug("Profile:" + i + " " + profilers.get(i));
		}
	}

	/**
	 * Rank is the list index, so every row is rewritten to make the stored order match the
	 * in-memory order. Example: [A,B,C] stores A=0, B=1, C=2.
	 */
	public void saveProfilers()
	{
		for (int i = 0; i < profilers.size(); i++)
		{
			log.debug("saveProfilers:" + i + " " + profilers.get(i));

			ros.databaseManager.executePrepared(
				"update profilers set rank=? where id=? ",
				new Object[] {Integer.valueOf(i), Integer.valueOf(profilers.get(i).id)});
		}
	}

	/**
	 * Moves the profiler one step toward the front. If the id is missing or already first, nothing
	 * is swapped or saved; only the log runs.
	 */
	public void swapRaiseProfiler(int id)
	{

		log.debug("swapRaiseProfiler before");
		logProfilers();

		for (int i = 0; i < profilers.size(); i++)
		{
			if (profilers.get(i).id == id)
			{
				log.debug("swapRaiseProfiler found:" + i + " profilers.get(i):" + profilers.get(i) + " id:" + id);
				if (i > 0)
				{
					Collections.swap(profilers, i, i - 1);
					logProfilers();
					saveProfilers();
					return;
				}
			}
		}

		log.debug("swapRaiseProfiler after");
		logProfilers();
	}

	/**
	 * Moves the profiler one step toward the back. If the id is missing or already last, nothing
	 * is swapped or saved.
	 */
	public void swapLowerProfiler(int id)
	{
		log.debug("swapLowerProfiler before");
		logProfilers();

		for (int i = 0; i < profilers.size(); i++)
		{
			if (profilers.get(i).id == id)
			{
				log.debug("swapLowerProfiler found:" + i + " profilers.get(i):" + profilers.get(i) + " id:" + id);
				if (i < profilers.size() - 1)
				{
					Collections.swap(profilers, i + 1, i);
					logProfilers();
					saveProfilers();
					return;
				}
			}
		}

		log.debug("swapLowerProfiler after");
		logProfilers();
	}

	public void raiseProfile(int paramValueInt)
	{
		swapRaiseProfiler(paramValueInt);
	}

	public void lowerProfile(int paramValueInt)
	{
		swapLowerProfiler(paramValueInt);
	}

	/**
	 * Remove then insert at 0 shifts everything before it down by one. Example: [A,B,C] with C
	 * raised becomes [C,A,B], and all three ranks are rewritten.
	 */
	public void raiseProfileToTop(int paramValueInt)
	{
		log.debug("raiseProfileToTop before");
		logProfilers();

		for (int i = 0; i < profilers.size(); i++)
		{
			if (profilers.get(i).id == paramValueInt)
			{
				log.debug("raiseProfileToTop found:" + i + " profilers.get(i):" + profilers.get(i) + " id:" + paramValueInt);
				if (i > 0)
				{
					CProfiler p = profilers.remove(i);
					profilers.add(0, p);
					logProfilers();
					saveProfilers();
					return;
				}
			}
		}

		log.debug("raiseProfileToTop after");
		logProfilers();
	}

	/**
	 * Remove then append shifts everything after it up by one. Example: [A,B,C] with A lowered
	 * becomes [B,C,A].
	 */
	public void lowerProfileToBottom(int paramValueInt)
	{
		log.debug("lowerProfileToBottom before");
		logProfilers();

		for (int i = 0; i < profilers.size(); i++)
		{
			if (profilers.get(i).id == paramValueInt)
			{
				log.debug("lowerProfileToBottom found:" + i + " profilers.get(i):" + profilers.get(i) + " id:" + paramValueInt);
				if (i < profilers.size() - 1)
				{
					CProfiler p = profilers.remove(i);
					profilers.add(p);
					logProfilers();
					saveProfilers();
					return;
				}
			}
		}

		log.debug("lowerProfileToBottom after");
		logProfilers();
	}

	public Vector<CDefinedApplication> getDefinedApplications()
	{
		return definedApplications;
	}

	public Vector<CDefinedServers> getDefinedServers()
	{
		return definedServers;
	}

	/**
	 * First match wins: profilers are tried in list order (the rank saved by saveProfilers), and
	 * the first entry profile that matches ends the search. A flow matched by a profiler but
	 * refused by its allowed profiles returns null, even if a later profiler would accept it.
	 */
	CProfiler profile(CFlowRecord flowRecord)
	{
		for (CProfiler profiler: profilers)
		{
			for (CProfileBase p: profiler.entryProfiles)
			{
				if (p.match(flowRecord))
				{
					// keep at most 32 sample clients per profiler
					if (profiler.clients.size() < 32)
					{
						profiler.clients.add(flowRecord.srcadd);
					}

					if (profiler.matchAllowedProfiles(flowRecord))
					{
						profiler.hits += 1;
						profiler.hitspersist += 1;
						return profiler;
					}
					else
					{
						profiler.addException(flowRecord);
						return null;
					}
				}
			}
		}
		return null;
	}

}
