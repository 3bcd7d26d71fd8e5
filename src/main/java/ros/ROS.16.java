package ros;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.postgresql.jdbc.PgArray;

public class ROS {

	public boolean hasApexSites = false;

	public static CCustomerData customerData;

	public CDatabaseManager databaseManager;

	public StringBuffer loadingMessages = new StringBuffer();

	/**
	 * Returns every group deployed on the device whose interface set covers ifindex.
	 */
	public ArrayList<CTrafficGroup> trafficGroupsUsingInterfaces(BigInteger device, int ifindex) {
		ArrayList<CTrafficGroup> ret = new ArrayList<>();

		for(CTrafficGroup group:masterTrafficGroups.allTrafficGroups) {
			if (group.devices.containsKey (device)) {
				HashSet<Integer> h = group.devices.get (device);
				// an empty interface set or -1 means every interface of the device
				if ( h.isEmpty() || h.contains(ifindex) || h.contains(-1)) {
					ret.add(group);
				}
			}
		}
		return ret;
    }

	public void removeTrafficGroup(int id) {
		masterTrafficGroups.remove(id, databaseManager);
	}

	public CTrafficGroups getMasterTrafficGroups() {
		return masterTrafficGroups;
	}

	public static String getTrafficGroupName(Integer findid) {
		return masterTrafficGroups.getTrafficGroupName(findid);
    }

	public static int getTrafficGroupID(String value) {
		return  masterTrafficGroups.getTrafficGroupID(value);
  	}

	public static CTrafficGroup getTrafficGroupByID(int parseInt) {
		return masterTrafficGroups.getTrafficGroupByID(parseInt);
    }

	public static boolean trafficGroupExists(String name) {
		return getTrafficGroupByName(name)!=null;
  	}

	public static CTrafficGroup getTrafficGroupByName(String name) {
		return  masterTrafficGroups.getTrafficGroup(name);
	}

	public static CTrafficGroups masterTrafficGroups;

	private static final Logger log = Logger
			.getLogger(ROS.class.getSimpleName());


	public void addDevicetoTrafficGroup(CUser thisUser, int tgid, String device, int ifindex) {
		// An id of 0 is always treated as unknown, without a lookup.
		if (tgid==0) {
			log.warn("Unknown traffic group:"+tgid);
		} else {
			CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);

			if (tg!=null) {
				tg.addDevice (device, ifindex, this);
			}else{
				log.warn("Unknown traffic group:"+tgid);
			}
		}
  	}

	public void addTrafficGroupBulk(CUser thisUser, String paramValue) {
		String[] lines = paramValue.split("\n");
		for (String line : lines) {
			if (!line.startsWith("//")) {
				String[] fields = line.split(",");
				BigInteger start = BigInteger.ZERO;
				BigInteger end = BigInteger.ZERO;
				String name = fields[0].trim();
				String desc = fields[1].trim();
				int pos = 3;
				if (fields[2].contains("/")) {
					String[] parts = fields[2].trim().split("/");
					if (parts.length == 2) {
						// short suffix is a bit length, long suffix is a dotted mask
						if (parts[1].trim().length() < 3) {
							start = CROSUtils.getStartIPRange(parts[0].trim(), CROSUtils.inet_makeMaskFromBitLength(Integer.parseInt(parts[1].trim())));
							end = CROSUtils.getEndIPRange(parts[0].trim(), CROSUtils.inet_makeMaskFromBitLength(Integer.parseInt(parts[1].trim())));
						} else if (parts[1].trim().length() > 6) {
							start = CROSUtils.getStartIPRange(parts[0].trim(), parts[1].trim());
							end = CROSUtils.getEndIPRange(parts[0].trim(), parts[1].trim());
						} else {
							log.warn("not enough fields:" + parts.length + " " + parts[1].trim().length() + " " + parts[0] + " " + parts[1] + " " + line);
						}
					}
				} else {
					// start and end address given as separate fields
					pos = 4;
					start = CROSUtils.inet_atob(fields[2].trim());
					end = CROSUtils.inet_atob(fields[3].trim());
				}
				if (fields.length > pos) {
					addTrafficGroup(System.currentTimeMillis(), thisUser.email, name, desc, new BigInteger[][]{{start, end}}, false, CROSUtils.inet_atob(fields[pos + 1]), CROSUtils.getTruth(fields[pos]), -1);
				} else {
					addTrafficGroup(System.currentTimeMillis(), thisUser.email, name, desc, new BigInteger[][]{{start, end}}, false, false);
				}
				if (fields.length < 5) {
					addTrafficGroup(System.currentTimeMillis(), thisUser.email, name, desc, new BigInteger[][]{{start, end}}, false, false);
				} else {
					log.warn("not enough fields:" + fields.length + " " + line);
				}
			}
		}
	}

	/**
	 * With null devices the group is created without deployment. Otherwise there is one call per
	 * device, and calls after the first only add their device.
	 */
	public void addTrafficGroupFromUI(long created, String userid, String name, String description, BigInteger startip, BigInteger endip, boolean loading, String[] devices, boolean natted) {
		if (devices == null) {
			addTrafficGroup(created, userid, name, description, new BigInteger[][]{{startip, endip}}, loading, null, natted, -1);
		} else {
			for (String device : devices) {
				addTrafficGroup(created, userid, name, description, new BigInteger[][]{{startip, endip}}, loading, CROSUtils.inet_atob(device), natted, -1);
			}
		}
	}

	/**
	 * Each entry needs name and description plus either startip and endip, or subnet with natted.
	 * One group is added per listed device, and the first call creates the group. Messages are
	 * printed with commas between entries.
	 */
	private void processAddTrafficGroup(PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw) {
		if (request.has("groups")) {
			JSONArray jsa = request.getJSONArray("groups");
			for(int i = 0; i < jsa.length(); i++){
				JSONObject group = jsa.getJSONObject(i);
				boolean natted = false;
				if (group.has("natted"))
					natted = group.getBoolean("natted");
				if (group.has("name") && group.has("description") && group.has("startip") && group.has("endip")) {
					if (group.has("devices")) {
						JSONArray devs = group.getJSONArray("devices");
						for(int d = 0; d < devs.length(); d++){
							addTrafficGroup(System.currentTimeMillis(), thisUser.email, group.getString("name"),
									group.getString("description"), new BigInteger[][] {{CROSUtils.inet_atob(group.getString("startip")),
																						 CROSUtils.inet_atob(group.getString("endip"))}}, false,
									CROSUtils.inet_atob(devs.getString(d)), natted, -1);
						}
					}else{
						addTrafficGroup(System.currentTimeMillis(), thisUser.email, group.getString("name"),
								group.getString("description"), new BigInteger[][] {{CROSUtils.inet_atob(group.getString("startip")),
																					 CROSUtils.inet_atob(group.getString("endip"))}}, false,
								null, natted, -1);
					}
					p.println("{'error':false,'message':'added "+i+"'}");
				} else if (group.has("name") && group.has("description") && group.has("subnet") && group.has("natted")) {
					if ( group.getString("subnet").contains("/")) {
						BigInteger[] range = CROSUtils.getIPRange(group.getString("subnet").split("/"));
						if (group.has("devices")) {
							JSONArray devs = group.getJSONArray("devices");
							for (int d = 0; d < devs.length(); d++) {
								addTrafficGroup(System.currentTimeMillis(), thisUser.email, group.getString("name"),
										group.getString("description"), new BigInteger[][]{{range[0], range[1]}}, false,
										CROSUtils.inet_atob(devs.getString(d)), natted, -1);
							}
						} else {
							addTrafficGroup(System.currentTimeMillis(), thisUser.email, group.getString("name"),
									group.getString("description"), new BigInteger[][]{{range[0], range[1]}}, false,
									null, natted, -1);
						}
						p.println("{'error':false,'message':'added " + i + "'}");
					}
				} else {
					p.println("{'error':true,'message':'incorrect fields name,description,startip,endip,devices(options)'}");
				}
				if (i<jsa.length()-1)
					p.println(",");
			}
		}
	}

	public void addTrafficGroup(long created, String userid, String name, String description, BigInteger[][] startipEndip, boolean loading, boolean natted) {
		addTrafficGroup( created,  userid,  name,  description,  startipEndip, loading, null, natted, -1);
	}

	/**
	 * Creates the group on first use of its name, otherwise merges the given ranges and device
	 * into the existing group. The database key is always name.hashCode(), so rows for a group are
	 * found by name rather than by a stored counter. With loading true, memory is updated but
	 * nothing is written back.
	 */
	public CTrafficGroup addTrafficGroup(long created, String userid, String name, String description, BigInteger[][] subnetStartEnd, boolean loading, BigInteger adevice, boolean natted, int ifindex) {
		// Any group owned by a user id starting with "Apex-" marks this instance as having Apex
		// sites.
		if (userid !=null && userid.startsWith("Apex-"))
			hasApexSites = true;

		CTrafficGroup tg;

		if (!trafficGroupExists(name)) {
			tg = new CTrafficGroup(name, description, created, userid, adevice, customerData, natted, ifindex);

			for (int i = 0; i < subnetStartEnd.length; i++) {
				CTrafficGroupEntry temp = new CTrafficGroupEntry(tg, subnetStartEnd[i][0], subnetStartEnd[i][1]);
				tg.addSubnetEntry(temp);
			}

			masterTrafficGroups.addTrafficGroup(tg);

			if (!loading) {
				for (int i = 0; i < subnetStartEnd.length; i++) {
					// trafficgroups holds one row per group, so with several ranges each pass
					// overwrites it and the last range's start and end remain there. All ranges
					// are also kept in trafficgroupsubnets.
					if (customerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from trafficgroups where id=?", new Object[]{name.hashCode()}, 0L) == 0) {
						databaseManager.executePrepared("insert into trafficgroups values (?,?,?,?,?,?,?,?)", new Object[]{name.hashCode(), created, userid, name, description, subnetStartEnd[i][0], subnetStartEnd[i][1],natted});
					} else {
						customerData.ros_2.databaseManager.executePrepared("UPDATE trafficgroups SET created=?,userid=?,name=?,description=?,startip=?,endip=?,natted=? where id=?", new Object[]{created, userid, name, description, subnetStartEnd[i][0], subnetStartEnd[i][1],natted, name.hashCode()});
					}
					// Each range is inserted only if missing, so repeating a request leaves no
					// duplicate subnet rows.
					if (customerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from trafficgroupsubnets where id=? and startip=? and endip=? ", new Object[]{name.hashCode(), subnetStartEnd[i][0], subnetStartEnd[i][1]}, 0L) == 0)
						databaseManager.executePrepared("insert into trafficgroupsubnets values (?,?,?)", new Object[]{name.hashCode(), subnetStartEnd[i][0], subnetStartEnd[i][1]});
				}
				// The device is recorded only when one is given. An ifindex of -1 is stored as is
				// and means every interface.
				if (adevice!=null && customerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from trafficgroupsdeployed where id=? and device=? and ifindex=?", new Object[]{name.hashCode(), adevice, ifindex},0L)==0) {
					customerData.ros_2.databaseManager.executePrepared("insert into trafficgroupsdeployed (id,device,created,ifindex) values (?,?,?,?)", new Object[]{name.hashCode(), adevice, System.currentTimeMillis(),ifindex});
				}
			}
		}else{
			// For an existing name, description, natted and created are left unchanged; only
			// ranges and the device are added.
			tg = masterTrafficGroups.getTrafficGroup(name);

			for (int i = 0; i < subnetStartEnd.length; i++) {
				CTrafficGroupEntry temp = new CTrafficGroupEntry(tg, subnetStartEnd[i][0], subnetStartEnd[i][1]);
				tg.addSubnetEntry(temp);
			}

			// Runs again after new entries are added so the master collection picks up the extra
			// ranges.
			masterTrafficGroups.addTrafficGroup(tg);

			if (!loading) {
				for (int i = 0; i < subnetStartEnd.length; i++) {

					if (customerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from trafficgroupsubnets where id=? and startip=? and endip=? ", new Object[]{name.hashCode(), subnetStartEnd[i][0], subnetStartEnd[i][1]}, 0L) == 0)
						databaseManager.executePrepared("insert into trafficgroupsubnets values (?,?,?)", new Object[]{name.hashCode(), subnetStartEnd[i][0], subnetStartEnd[i][1]});
				}
			}

			if (adevice!=null) {
				// The device is converted back to text because addDevice takes the address string.
				tg.addDevice(CROSUtils.inet_btoa(adevice), ifindex, this);
				if (!loading && customerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from trafficgroupsdeployed where id=? and device=? and ifindex=?", new Object[]{name.hashCode(), adevice, ifindex},0L)==0) {
					customerData.ros_2.databaseManager.executePrepared("insert into trafficgroupsdeployed (id,device,created,ifindex) values (?,?,?,?)", new Object[]{name.hashCode(), adevice, System.currentTimeMillis(),ifindex});
				}
			}
		}
		return tg;
	}

	public void updateTrafficGroup(long created, String userid, int tgid, String description, boolean loading, String[] devices, boolean natted) {
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg!=null) {
			tg.update(created, this, description, loading, devices, natted);
		}else
			log.warn("Traffic group id doesnt exist:"+tgid);
  	}

	public void removeTrafficGroupInterface(long created, String userid, int tgid, String device) {
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg!=null) {
			tg.removeInterface(device);
		}else
			log.warn("Traffic group id doesnt exist:"+tgid);
  	}

	public void addIPRangetoSite(long currentTimeMillis, String email, int tgid, String startip, String endip) {
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg!=null) {
			CTrafficGroupEntry temp = new CTrafficGroupEntry(tg, CROSUtils.inet_atob(startip), CROSUtils.inet_atob(endip));
			tg.addSubnetEntry(temp);
			// The master collection is refreshed so lookups by address see the new range. The
			// database row is written only if that range is not already stored.
			masterTrafficGroups.addTrafficGroupEntries(tg);
			if (customerData.ros_2.databaseManager.getLongFromDB("select count(*)::bigint from trafficgroupsubnets where id=? and startip=? and endip=? ", new Object[]{tg.id, CROSUtils.inet_atob(startip), CROSUtils.inet_atob(endip)}, 0L) == 0)
				customerData.ros_2.databaseManager.executePrepared("insert into trafficgroupsubnets (id,startip,endip) values (?,?,?)", new Object[]{tg.id, CROSUtils.inet_atob(startip), CROSUtils.inet_atob(endip)});
		}else
			log.warn("Traffic group id doesnt exist:"+tgid);
	}

	public void removeTrafficGroupEntryFromUI(long currentTimeMillis, String email, int tgid, BigInteger startip, BigInteger endip) {
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg!=null)
			tg.removeIPRange(startip, endip, customerData.ros_2);
		else
			log.warn("Traffic group id doesnt exist:"+tgid);
	}

	public void updateTrafficGroupDescription(long created, String userid, int tgid, String description) {
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg!=null) {
			// The value in memory is changed first and then saved; the database key is the group
			// id.
			tg.desc= description;
			customerData.ros_2.databaseManager.executePrepared("update trafficgroups set description=? where id=?", new Object[]{description, tg.id});
		}else
			log.warn("Traffic group id doesnt exist:"+tgid);
	}

	public void updateTrafficGroupNatted(long created, String userid, int tgid, boolean natted) {
		CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(tgid);
		if (tg!=null) {
			tg.natted= natted;
			customerData.ros_2.databaseManager.executePrepared("update trafficgroups set natted=? where id=?", new Object[]{natted, tg.id});
		}else
			log.warn("Traffic group id doesnt exist:"+tgid);
	}


	private void processRemoveTrafficGroup(PrintWriter p, JSONObject request, CUser thisUser, CTimeWindow tw) {
		if (request.has("groups")) {
			JSONArray jsa = request.getJSONArray("groups");
			for(int i = 0; i < jsa.length(); i++){
				// Group ids are name hashes, so a list of names is enough to remove groups.
				removeTrafficGroup(jsa.getString(i).hashCode());
			}
		}
	}

	private void loadTrafficGroups() {
		log.warn("startup loadTrafficGroups Add ");
		// The left joins yield one row per deployed device, and a group with no deployment yields
		// a single row with a null device. The first row for a group creates it and later rows
		// only add their device. A group with no subnets has null in column 4, which throws here,
		// so that group is logged and skipped.
		Vector v =  databaseManager.getVectorFromDBKW2("select trafficgroups.created,userid,name,description,a.subnets,device,trafficgroups.id,natted,ifindex from trafficgroups left outer join  trafficgroupsdeployed on trafficgroups.id=trafficgroupsdeployed.id left outer join  ( select id,array_agg(array[startip,endip]) as subnets from trafficgroupsubnets group by id ) as a on trafficgroups.id=a.id order by device;");

		log.warn("startup loadTrafficGroups Adding "+v.size());

		int howmany = 100;

		if (v.size() == 0)
			hasApexSites = false;

		loadingMessages.insert(0,CROSUtils.getDate()+":Loading loadTrafficGroups size:"+v.size()+"<br>");

		int pct=-1;

		for (int i=0;i<v.size();i++) {
			// Each row is caught on its own so one bad row does not stop the whole load.
			try{
				Object[] o = (Object[])v.elementAt(i);
				BigDecimal[][] subnets = (BigDecimal[][]) ((PgArray) o[4]).getArray();
				BigInteger[][] newsubnets = new BigInteger[subnets.length][2];
				for (int j=0; j< subnets.length; j++) {
					newsubnets[j] = new BigInteger[]{subnets[j][0].toBigInteger(), subnets[j][1].toBigInteger()};
				}
				if (newsubnets.length>100)
					log.warn("startup loadTrafficGroups Adding "+v.size()+" newsubnets:"+newsubnets.length+" to "+ (String) o[1]+":"+ (String) o[2]+":"+ (String) o[3]);
				// No deployment gives a group with no device. A null ifindex is loaded as -1,
				// which matches every interface.
				if (o[5]==null) {
					addTrafficGroup((Long) o[0], (String) o[1], (String) o[2], (String) o[3], newsubnets, true, ((Boolean) o[7]).booleanValue());
				}
				else {
					if (o[8]==null)
						addTrafficGroup((Long) o[0], (String) o[1], (String) o[2], (String) o[3], newsubnets, true,  ((BigDecimal)o[5]).toBigInteger(), ((Boolean) o[7]).booleanValue(), -1);
					else {
						addTrafficGroup((Long) o[0], (String) o[1], (String) o[2], (String) o[3], newsubnets, true,  ((BigDecimal)o[5]).toBigInteger(), ((Boolean) o[7]).booleanValue(), ((Number)o[8]).intValue());
					}
				}
			}catch(Exception e){
				log.warn(i+" "+e,e.fillInStackTrace());
			}
			// The progress message is written at most every 10 rows and only when the whole
			// percent changes. For example, with 2000 rows, i=0 writes 0% (pct starts at -1), and
			// the next message is 1% at i=20.
			if (i%10 == 0) {
				if (pct != ((int)(100f*((float)i / (float)v.size())))) {
					pct = ((int)(100f*((float)i / (float)v.size())));
					loadingMessages.insert(0,CROSUtils.getDate()+":Loading loadTrafficGroups at " + i + " of :" + v.size() + " " + pct + "%<br>");
				}
			}

		}
		loadingMessages.insert(0,CROSUtils.getDate()+":startup loadTrafficGroups Added "+masterTrafficGroups.subnetsList.size()+" traffic groups<br>");

		log.warn("startup loadTrafficGroups Added "+masterTrafficGroups.subnetsList.size()+" traffic groups");
		log.warn("startup loadTrafficGroups Added "+masterTrafficGroups.subnetsList.size()+" traffic groups, subnets:"+masterTrafficGroups.getSubnetCount());

		loadTrafficGroupHistoric();
		loadDataAccessGroups();
		showTrafficProfileConfiguration();
	}

	private void loadTrafficGroupHistoric() {

		log.warn("startup loadTrafficGroupHistoric maxtime ");

		// latest summary within the last 48 hours
		long maxtime = databaseManager.getLongFromDB("select max(firstseen) from summarytrafficgroups where firstseen >" + CROSUtils.getModTime(System.currentTimeMillis() - (3600000L * 48), 3600 * 1000L),System.currentTimeMillis() - (3600000L * 48));

		// maxtime falls back to 48 hours ago (3600000 * 48 = 172800000 ms) when no summary is that
		// recent.
		log.warn("startup loadTrafficGroupHistoric Add "+maxtime);

		Vector v =  databaseManager.getVectorFromDBKW2("select tgid,srcsyn,dstsyn,srcflows,dstflows,srcpkts,dstpkts,srcbytes,dstbytes,firstseen from summarytrafficgroups where firstseen = "+maxtime);

		log.warn("startup loadTrafficGroupHistoric Adding "+v.size());

		for(int i =0; i<v.size(); i++){
			Object[] o = (Object[])v.elementAt(i);
			// Rows for ids with no loaded group are ignored. The casts expect bigint counters.
			CTrafficGroup tg = masterTrafficGroups.getTrafficGroupByID(((Number)o[0]).intValue());
			if (tg != null){
				tg.last_srcSynCount = (Long)o[1];
				tg.last_dstSynCount = (Long)o[2];
				tg.last_srcFlowCount = (Long)o[3];
				tg.last_dstFlowCount = (Long)o[4];
				tg.last_srcPktCount = (Long)o[5];
				tg.last_dstPktCount = (Long)o[6];
				tg.last_srcByteCount = (Long)o[7];
				tg.last_dstByteCount = (Long)o[8];
				// Hits are the flow counts in both directions added together.
				tg.last_hits = tg.last_dstFlowCount + tg.last_srcFlowCount;
			}
		}

		log.warn("startup loadTrafficGroupHistoric Added "+v.size());
	}

}
