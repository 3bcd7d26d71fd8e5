/*
 * Keeps a registry of traffic groups and a flat list of their address ranges, and tags flow
 * records with the group that owns a source or destination address. addTrafficGroupEntries merges
 * each group's ranges into subnetsList, ordered by start address from highest to lowest and, for
 * equal starts, by end address from lowest to highest. mark, findTG and findEnd binary-search that
 * order, so ranges must be added through addTrafficGroupEntries. Writers build a copy and swap the
 * subnetsList reference, so a search still holding the previous list is not disturbed.
 */
package ros;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ros.servers.CFlowRecord;

public class CTrafficGroups
{
	private final static Logger				log		= Logger.getLogger("CTrafficGroups");

	public ArrayList<CTrafficGroupEntry> getSubnetsList()
	{
		return subnetsList;
	}

	public ArrayList<CTrafficGroup> getAllTrafficGroups()
	{
		return allTrafficGroups;
	}

	public ConcurrentHashMap<String, CTrafficGroupEntry> getDeviceinterfaces()
	{
		return deviceinterfaces;
	}
	
	ArrayList<CTrafficGroup>	allTrafficGroups	= new ArrayList<CTrafficGroup>();
	ArrayList<CTrafficGroupEntry> subnetsList		= new ArrayList<CTrafficGroupEntry>();
	ConcurrentHashMap<String, CTrafficGroupEntry> deviceinterfaces	= new ConcurrentHashMap<String, CTrafficGroupEntry>();

	@SuppressWarnings("unchecked")
	ArrayList<CTrafficGroup> clone(ArrayList<CTrafficGroup> current)
	{
		ArrayList<CTrafficGroup> clonedList = new ArrayList<CTrafficGroup>();
		for (CTrafficGroup d : current)
		{	clonedList.add(d);
		}
		return clonedList;
	}

	/**
	 * A group whose id is already registered is not added again, but its ranges are still merged.
	 */
	public void addTrafficGroup(CTrafficGroup tg)
	{
		if (getTrafficGroupByID(tg.id) == null)
		{	
			allTrafficGroups.add(tg);
		}
		addTrafficGroupEntries(tg);
	}
		
	/**
	 * Each new entry goes before the first existing entry with a lower start, or with the same
	 * start and a higher end; otherwise it is appended. Example: with starts [200, 100], an entry
	 * starting at 150 lands at index 1, giving [200, 150, 100].
	 */
	public void addTrafficGroupEntries(CTrafficGroup tg)
	{
		@SuppressWarnings("unchecked")
		ArrayList<CTrafficGroupEntry> cloned = (ArrayList<CTrafficGroupEntry>) subnetsList.clone();
		
		for (CTrafficGroupEntry against : tg.subnetlists)
		{
			boolean added = false;

			for (int i = 0; i < cloned.size(); i++)
			{
				CTrafficGroupEntry thisone = cloned.get(i);

				if (thisone.startEntry.compareTo(against.startEntry) == -1)
				{
					// shift everything down, insert
					cloned.add(i, against);
					added = true;
					break;
				} else if (thisone.startEntry.compareTo(against.startEntry) == 0)
				{
					// same start, find the position by end
					if (thisone.endEntry.compareTo(against.endEntry) == 0)
					{
						// same range: only add it when it belongs to a different group
						if (against.ownerGroup != thisone.ownerGroup)
						{cloned.add(i, against);}
						// added is set even when nothing is inserted, so a range already held with
						// the same owner object is dropped rather than appended.
						added = true;
						break;
					} else if (thisone.endEntry.compareTo(against.endEntry) == 1)
					{
						// insert it before this entry
						cloned.add(i, against);
						added = true;
						break;
					} else
					{
						// continue loop... its bigger!
					}
				} else
				{
					continue;
					
				}
			}
			if (!added)
			{
				cloned.add(against);
			}

		}
		{
			subnetsList = cloned;
		}
	}

	/**
	 * Linear scan returning the owner of the first entry whose inclusive range holds ip, which by
	 * list order is the containing range with the highest start; unlike findEnd it does no NAT
	 * check and updates no statistics.
	 */
	public CTrafficGroup get(BigInteger ip)
	{
		for (CTrafficGroupEntry check : subnetsList)
		{
			if (check.startEntry.compareTo(ip) < 1)
			{
				if (check.endEntry.compareTo(ip) > -1)
				{
					return check.ownerGroup;
				}
			}
		}
		return null;
	}

	/**
	 * Clears the id for the chosen direction first, so a flow with no matching group keeps 0, the
	 * id getTrafficGroupName reports as Other.
	 */
	CTrafficGroup mark(CDevice device, CFlowRecord flowRecord, boolean isSource )
	{
		if (isSource)
		{	flowRecord.customerid = 0;
			return findTG(device, flowRecord, flowRecord.srcadd, true);
		}
		else //isDest
		{	flowRecord.engineid = 0;
					
			return findTG(device, flowRecord, flowRecord.dstadd, false);
		}
	}
	
	final static BigInteger ipOfInterest = CROSUtils.inet_atob("1.1.5.20");
	
	boolean tocheckold(CFlowRecord flowRecord, boolean isSource)
	{
		return true;
	}
	
	boolean tocheck(CFlowRecord flowRecord, boolean isSource)
	{

		return false;
		
	}
	
	/**
	 * Reads subnetsList once, so the whole search runs on one list even if a writer swaps it
	 * meanwhile.
	 */
	CTrafficGroup findTG(CDevice device, CFlowRecord flowRecord, BigInteger ip, boolean isSource)
	{
		ArrayList<CTrafficGroupEntry> list = subnetsList;
		return findEnd(list, 0,list.size() - 1, ip, tocheck(flowRecord,isSource),flowRecord, isSource);
					
	}

	/**
	 * Recursive binary search over the descending order: ip below an entry's start sends the
	 * search to higher indexes, ip above its end to lower ones. Example: entries [100-199, 50-59]
	 * and ip 55; mid 0 holds 100-199, 55 is below 100, so the search moves to index 1, where 50-59
	 * matches.
	 */
	private CTrafficGroup findEnd(ArrayList<CTrafficGroupEntry> list, int low, int high, BigInteger ip, boolean tocheck, CFlowRecord flowRecord, boolean isSource)
	{	if (list.isEmpty())
		{return null;
		}
			
		int mid = (low + high) >>> 1;
		CTrafficGroupEntry check = list.get(mid);
		if (ip.compareTo(check.endEntry) < 1)
		{if (ip.compareTo(check.startEntry) > -1)
			{	mid = findFirst(list, mid, check);
				while (mid < list.size())
				{	check = list.get(mid);
					
					//NAT check that the device and interface is correct for this entry
					if (check.ownerGroup.natted == false || check.ownerGroup.hasInterface(flowRecord.device.ip,flowRecord.inif,flowRecord.outif, tocheck))
					{	check.ownerGroup.updateStats(flowRecord,isSource);
						if (isSource)
						{	flowRecord.customerid = check.ownerGroup.id;
						}else
						{	flowRecord.engineid = check.ownerGroup.id;
						}
						return check.ownerGroup;
					}else
					{	//multiple ifaces can have same ip, so try the next entry with the same start
						// Only entries sharing the matched start are candidates; if none passes
						// the NAT test the result is null and the id field keeps the 0 set by
						// mark.
						if (mid+1 < list.size())
						{
							if (list.get(mid+1).startEntry.equals(check.startEntry))
							{	mid++;
								continue;
							}else
							{	return null;
							}
						}else
						{	return null;
						}
					}
				}
				return null;
			}else
			{if (mid+1 > high)
				{	return null;
				}
				return findEnd(list, mid+1, high, ip, tocheck, flowRecord, isSource);
			}
		}else
		{if (mid == 0)
			{	return null;
			}
			return findEnd(list, low, mid-1, ip, tocheck, flowRecord, isSource);
		}
	}

	private int findFirst(ArrayList<CTrafficGroupEntry> list, int pos, CTrafficGroupEntry check)
	{
		if (pos == 0 )
		{	return pos;
		}else
		{	if (list.get(pos-1).startEntry.equals(check.startEntry))
			{	return findFirst(list, pos-1, check);
			}else
			{	return pos;
			}
		}
	}

	/**
	 * Iterative form of the same search, except that a NAT mismatch returns null at once instead
	 * of trying other entries with the same start, and the interface check uses the device
	 * argument's ip.
	 */
	CTrafficGroup findTGOld(CDevice device, CFlowRecord flowRecord, BigInteger ip, boolean isSource)
	{
	
		int low = 0;
		int high = subnetsList.size() - 1;

		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			CTrafficGroupEntry check = subnetsList.get(mid);

			if (ip.compareTo(check.endEntry) < 1)
			{if (ip.compareTo(check.startEntry) > -1)
				{
					// NAT check that the device and interface is correct for
					// this entry
					if (check.ownerGroup.natted == false || check.ownerGroup.hasInterface(device.ip, flowRecord.inif, flowRecord.outif, false))
					{
						check.ownerGroup.updateStats(flowRecord, isSource);

						if (isSource)
						{
							flowRecord.customerid = check.ownerGroup.id;
						} else
						{
							flowRecord.engineid = check.ownerGroup.id;
						}
						return check.ownerGroup;
					} else
					{
						return null;
					}
				} else
				{low = mid + 1;
				}
			} else
			{high = mid - 1;
			}

		}
		return null;
	}

	private int findMidStart(int mid, CTrafficGroupEntry check)
	{	while (mid > 0)
		{if (subnetsList.get(mid-1).startEntry.equals(check.startEntry))
			{
				mid--;
				
				log.warn("checkip :mid :" + mid + 
												" startEntry-1:" + CROSUtils.inet_btoa(subnetsList.get(mid-1).startEntry) + 
												" startEntry:" + CROSUtils.inet_btoa(check.startEntry) + 
												" endEntry:" + CROSUtils.inet_btoa(check.endEntry) + 
												" end match :\t" + check);

				check = subnetsList.get(mid);
			} else
			{
				return mid;
			}
		}
		return mid;
	}
	
	/**
	 * Works on a copy of subnetsList and swaps it in at the end; the database deletes run once per
	 * matching entry, and once more below for a registered group that had no entries in the list.
	 */
	void remove(int removeid, CDatabaseManager databaseManager)
	{	boolean notfound = true;
		@SuppressWarnings("unchecked")
		ArrayList<CTrafficGroupEntry> cloned = (ArrayList<CTrafficGroupEntry>) subnetsList.clone();
		Iterator<CTrafficGroupEntry> i = cloned.iterator();
		while (i.hasNext())
		{	CTrafficGroupEntry t = i.next();
			
			// An entry whose group's userid starts with Apex- clears notfound, including entries
			// about to be removed; if none is seen, hasApexSites is reset below.
			if (t.ownerGroup != null && t.ownerGroup.userid != null && t.ownerGroup.userid.startsWith("Apex-"))
			{	notfound = false;
			}
			
			if (t.ownerGroup.id == removeid)
			{	allTrafficGroups.remove(t.ownerGroup);
				//remove the traffic group from database
				databaseManager.executePrepared("delete from trafficgroups where id=?", new Object[]{removeid});
				databaseManager.ros_2.removeDataAccessGroupEntry(1, removeid);
				//remove all traffic group deployment entries that are now not used..
				databaseManager.executePrepared("delete from trafficgroupsdeployed where id=?", new Object[]{removeid});
				//remove all traffic group entries from sql db related to this id
				databaseManager.executePrepared("delete from trafficgroupsubnets where id=?", new Object[]{removeid});
				i.remove();
			}
		}
		subnetsList = cloned;
		
		CTrafficGroup empty = getTrafficGroupByID(removeid);
		if (empty != null)
		{	allTrafficGroups.remove(empty);
			databaseManager.executePrepared("delete from trafficgroups where id=?", new Object[]{removeid});
			databaseManager.ros_2.removeDataAccessGroupEntry(1, removeid);
			databaseManager.executePrepared("delete from trafficgroupsdeployed where id=?", new Object[]{removeid});
			databaseManager.executePrepared("delete from trafficgroupsubnets where id=?", new Object[]{removeid});
		}
		if (allTrafficGroups.size() == 0 || notfound)
		{	databaseManager.ros_2.hasApexSites = false;
		}
	}
	
	/**
	 * An unregistered id gives Unknown: followed by the id, for example Unknown:42.
	 */
	public String getTrafficGroupName(Integer findid)
	{	if (findid == 0)
		{	return "Other";
		}
		for (CTrafficGroup a : allTrafficGroups)
		{	if (a.id == findid)
			{	return a.name;
			}
		}
		return "Unknown:" + findid;
	}
	
	/**
	 * Numeric text is returned as an id without checking that such a group exists; other matches
	 * regardless of case, names match exactly, and -1 means no match.
	 */
	public int getTrafficGroupID(String value)
	{	if (CROSUtils.isANumber(value))
		{	return Integer.parseInt(value);
		}
		if (value.toLowerCase().equalsIgnoreCase("other"))
		{	return 0;
		}
		CTrafficGroup t = getTrafficGroup(value);
		if (t != null)
		{	return t.id;
		}
		return -1;
	}

	public List<CTrafficGroupEntry> getEntries()
	{return subnetsList;
	}

	

	public CTrafficGroup getTrafficGroupByID(int findid)
	{
		for (CTrafficGroup a : allTrafficGroups)
		{	if (a.id == findid)
			{	return a;
			}
		}
		return null;
	}
	
	/**
	 * Numeric text is looked up only by id, skipping the name search even when no group has that
	 * id; a parse failure is logged and falls through to the exact name match.
	 */
	public CTrafficGroup getTrafficGroup(String value)
	{
		if (CROSUtils.isANumber(value))
		{	try
			{
				return getTrafficGroupByID(Integer.parseInt(value));
				
			} catch (Exception e)
			{
				log.warn(e, e.fillInStackTrace() );
			}
			
		}

		for (CTrafficGroup a : allTrafficGroups)
		{	if (a.name.equals(value))
			{	return a;
			}
		}
		return null;
	}
	
	/**
	 * Matches only an entry covering exactly the interface's block, both start and end; an
	 * all-zero address returns null.
	 */
	CTrafficGroup findTrafficGroup(CDevice d, CInterfaceIP inip)
	{	if (inip.ip.equals(BigInteger.ZERO))
		{	return null;
		}
		Iterator<CTrafficGroupEntry> i = subnetsList.iterator();
		
		BigInteger start = inip.ip.and(inip.mask);
		BigInteger end = inip.ip.or(CROSUtils.invertBigInteger(inip.mask));
		
		while (i.hasNext())
		{	CTrafficGroupEntry t = i.next();
			if (t.startEntry.equals(start) && t.endEntry.equals(end))
			{	return t.ownerGroup;
			}
		}
		return null;
	}
	/**
	 * Counts ranges as listed in the groups, which can exceed the size of subnetsList because
	 * repeated ranges with the same owner are skipped on insertion.
	 */
	public int getSubnetCount()
	{	int count = 0;
		for (CTrafficGroup a : allTrafficGroups)
		{	count += a.subnetlists.size();
		}
		return count;
	}
}
