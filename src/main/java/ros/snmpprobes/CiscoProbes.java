/*
 * Polls a switch or router over SNMP and turns its ARP, VLAN and bridge forwarding tables into
 * per-device state and queued database rows. ARP rows go through the device's ARP entries and
 * either append a tab-separated row to a saved "arps" table or queue an update of its lastseen
 * column. CAM collection runs in a fixed order: refresh VLANs, then for each usable VLAN refresh
 * the bridge-port maps held on the device, then read the forwarding table. The gathered entries
 * are counted per interface and handed to the device with those counts, and entries older than two
 * days are then cleared. Every table read returns null on failure, and each method then reports -1
 * or does nothing.
 */
package ros.snmpprobes;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;
import org.snmp4j.util.TableEvent;

import ros.CCAM;
import ros.CCustomerData;
import ros.CDevice;
import ros.CMACAddress;
import ros.CROSUtils;
import ros.CSNMPUtils;
import ros.CVLAN;
import ros.MyVector;
import ros.ROS;

/**
 * SNMP probe implementation whose methods share no instance state; all state lives on the CDevice
 * passed in.
 */
public class CiscoProbes extends CSNMPProbeBase {
	
    private static final Logger log = Logger.getLogger("CiscoProbes");

	/**
	 * Reads sub-identifiers from position 13 up to four before the end, stopping early at a value
	 * of 4, and casts each to a char. For example, sub-ids 101,116,104,48 in that range give
	 * "eth0".
	 */
	public static String getInterfaceNameFromOID(CDevice thisDevice,OID oid) {
		StringBuilder sb=new StringBuilder();
		for(int i=13;(i<(oid.size()-4)) && (oid.get(i)!=4);i++) {
			sb.append((char)oid.get(i));
		}
		return sb.toString();
	}


	/**
	 * Returns -1 if the table read fails; otherwise it returns the number of rows that had
	 * columns, even rows that produced no new database row.
	 */
	@Override
	public long getArp(CDevice thisDevice, int vlan, long now) {
		long ret=-1;
		OID[] oids=null;
		// A vlan of -1 reads the whole table; any other value is appended as an extra
		// sub-identifier to each column OID.
		if (vlan==-1) {
			oids=new OID[3];
			oids[0] = new OID(".1.3.6.1.2.1.3.1.1.1");
			oids[1] = new OID(".1.3.6.1.2.1.3.1.1.2");
			oids[2] = new OID(".1.3.6.1.2.1.3.1.1.3");
		} else {
			oids=new OID[3];
			oids[0] = new OID(".1.3.6.1.2.1.3.1.1.1."+vlan);
			oids[1] = new OID(".1.3.6.1.2.1.3.1.1.2."+vlan);
			oids[2] = new OID(".1.3.6.1.2.1.3.1.1.3."+vlan);
		}
		List list=CSNMPUtils.getTable(thisDevice, oids);
		if (list!=null) {
			ret=0;
			Iterator tableEventIter=list.iterator();
			// Rows are bucketed into storage windows of ROS.ARPStoragePeriod; with Postgres the
			// table name carries the window, so each window writes to its own "arps_0_<window>"
			// table.
			final long thisArpTimewindow=CROSUtils.getModTime(now,ROS.ARPStoragePeriod);
			// The last argument works out to 86,400,000 ms, one day.
			MyVector m=thisDevice.customerData.ros.databaseManager.getSavedTable("arps"+(ROS.isPostgres ? "_0_"+thisArpTimewindow : ""),null,false, 1000*60*60*24).myvector;

			int index;
			String macaddress;
			long macaslong;
			String[] ud=new String[2]; // is table {userID and interface }
			int udhash=0;
			CMACAddress.CMACSeenEntry arp;
			while(tableEventIter.hasNext()) {
				TableEvent tableEvent=(TableEvent)tableEventIter.next();
				if ((tableEvent!=null) && (tableEvent.getColumns()!=null)) {
					ret++;
					index=tableEvent.getColumns()[0].getVariable().toInt();
					macaddress=tableEvent.getColumns()[1].getVariable().toString().toLowerCase();
					macaddress=macaddress.replaceAll("-",":");
					macaddress=macaddress.replaceAll(" ",":");
					// Separators are normalised to colons before conversion so that dash- or
					// space-separated MAC strings convert the same way.
					macaslong=CROSUtils.macToLong(macaddress);
					// The third column's hashCode, as a BigInteger, is the IP key stored both on
					// the entry and in the row.
					arp=thisDevice.addArp(index,macaslong,BigInteger.valueOf(tableEvent.getColumns()[2].getVariable().hashCode()),now);
					ud=thisDevice.customerData.getUserForIP(arp.ip);
					// Folds the user and interface into one number so a change of either between
					// polls starts a new row.
					udhash=ud[0].hashCode()+ud[1].hashCode();
					if (arp.arpfirstseen==0) { // this is a new arp entry
						arp.lastseenuserhash=udhash;
						arp.arpfirstseen=now;
						arp.arplastseen=now;
						// Row fields are customer id, device ip, ip key, mac, user, interface,
						// index, firstseen and lastseen, tab-separated; a false return from
						// addLimited means the row was not kept, and an alert is raised.
						if (!m.addLimited((thisDevice.customerData.customerid+"\t"+thisDevice.ip+"\t"+BigInteger.valueOf(tableEvent.getColumns()[2].getVariable().hashCode()).toString()+"\t"+macaslong+"\t"+ud[0]+"\t"+ud[1]+"\t"+index+"\t"+now+"\t"+now+"\n").getBytes()))
							ROS.customerData.systemAlert("Dropping rows on table arps"+(ROS.isPostgres ? "_0_"+thisArpTimewindow : ""));
					} else { // existing arp entry
						// The update matches on the stored firstseen, so it only reaches the row
						// inserted earlier in this same window for this same user hash.
						if ((CROSUtils.getModTime(arp.arpfirstseen,ROS.ARPStoragePeriod)==thisArpTimewindow)&&(arp.lastseenuserhash==udhash)) {// last seen was in the same period and WAS the same guy - just modify the lastseen field
							arp.arplastseen=now;
							CCustomerData.ros.databaseManager.preparedRunner.addPrepared("update arps"+(ROS.isPostgres ? "_0_"+thisArpTimewindow : "")+" set lastseen=? where mac=? and device=? and ip=? and ifindex=? and firstseen=?", new Object[]{now,macaslong,arp.deviceip,arp.ip,arp.index,arp.arpfirstseen});
						} else { // a different guy has become active in this timewindow -new time window and different guy = primary key conflict; must increment firstseen; or a new time window began so we need a new entry.
							// Resetting firstseen to now gives the new row a distinct key from the
							// earlier row for this mac, device and ip.
							arp.arpfirstseen=now;
							arp.lastseenuserhash=udhash;
							if (!m.addLimited((thisDevice.customerData.customerid+"\t"+thisDevice.ip+"\t"+BigInteger.valueOf(tableEvent.getColumns()[2].getVariable().hashCode()).toString()+"\t"+macaslong+"\t"+ud[0]+"\t"+ud[1]+"\t"+index+"\t"+now+"\t"+now+"\n").getBytes()))
								ROS.customerData.systemAlert("Dropping rows on table arps"+(ROS.isPostgres ? "_0_"+thisArpTimewindow : ""));
						}
					}
					// Set on every branch, so the in-memory entry always reflects the latest poll.
					arp.arplastseen=now;
				}
			}
			thisDevice.addStat("Arp Entries",thisDevice.arps.size());
			list.clear();
			}
		return ret;
	}

	/**
	 * Returns -1 if the VTP table read fails; otherwise it returns the count of rows that have an
	 * index.
	 */
	@Override
	public long getVLANs(CDevice thisDevice,long now) {
		long ret=-1;
		
		// getCompleteCAM relies on this entry: its name "local" makes it read the forwarding table
		// with vlan -1.
		if (!thisDevice.vlans.containsKey(0)) {
			thisDevice.vlans.put(0,new CVLAN(0,0,0,"local",1,1,now)); // pseudo-VLAN for the default (non-VLAN) bridge table
		}
		
		OID[] oids=null;
		oids=new OID[4];
		oids[0] = CSNMPUtils.vtpVlanState;
		oids[1] = CSNMPUtils.vtpVlanName;
		oids[2] = CSNMPUtils.vtpVlanType;
		oids[3] = CSNMPUtils.vtpVlanIfIndex;
		List list=CSNMPUtils.getTable(thisDevice, oids);
		if (list!=null) {
			ret=0;
			Iterator tableEventIter=list.iterator();
			while(tableEventIter.hasNext()) {
				TableEvent tableEvent=(TableEvent)tableEventIter.next();
				if (tableEvent!=null) {
					if (tableEvent.getIndex()!=null) {
					  ret++;
					  // The row index is parsed as a single integer VLAN id; a missing column
					  // falls back to state 1, type 1, the id as name and the id as ifindex.
					  int vlanid=Integer.parseInt(tableEvent.getIndex().toString());
					  int state=1;
					  if (tableEvent.getColumns()[0]!=null) 
						state=tableEvent.getColumns()[0].getVariable().toInt();
					  String name;
					  if (tableEvent.getColumns()[1]!=null) 
							name=tableEvent.getColumns()[1].getVariable().toString();
					  else
						name=""+vlanid; // if we don't have a name - save it as the number
					  int type=1;
					  if (tableEvent.getColumns()[2]!=null) 
						type=tableEvent.getColumns()[2].getVariable().toInt();
					  int ifindex=vlanid;
					  if (tableEvent.getColumns()[3]!=null) 
						  ifindex=tableEvent.getColumns()[3].getVariable().toInt();
					  thisDevice.addVLAN(type,ifindex,vlanid,name,state,now);
					}
				} else {
					if (log.isDebugEnabled()) {
					}
				}
			}
			// Uses the raw list size, which also counts null events, so it can differ from the
			// returned count.
			thisDevice.addStat("VLAN Entries",list.size());
			list.clear();
		}
		return ret;
	}

	/**
	 * Returns the number of CAM entries gathered, or -1 if an exception is thrown before they are
	 * stored; exceptions are logged, not rethrown.
	 */
	@Override
	public long getCompleteCAM(CDevice thisDevice,long now) {
		long ret=-1;
		final long startTime=System.currentTimeMillis();
		int camcount=0;
		Vector<CCAM> CamsToAdd=new Vector<CCAM>();
		try {
			// Refreshing first means VLANs added on the device since the last poll are walked in
			// the loop below.
			getVLANs(thisDevice,now); // get a fresh list
			String vlanName;
			CVLAN vlan;
			for (Enumeration<CVLAN> e=thisDevice.vlans.elements();e.hasMoreElements();) {
				vlan=e.nextElement();
				// Only VLANs of type 1 that pass Ok() are read; others contribute no CAM entries.
				if ((vlan.type==1)&&(vlan.Ok())) { // unknown and disabled vlans should be skipped, vlan.type==1==ethernet!!
					vlanName=vlan.name;
					if (vlanName.equals("local")) {
						camcount+=getIndexedCAM(CamsToAdd,thisDevice, -1, now);
					} else {
						camcount+=getIndexedCAM(CamsToAdd,thisDevice,vlan.vlanid,now); // returns the total number of entries (should not have duplicates)
					}
				}
					
			}
			
			// Built from the same vector that is iterated below, so every lookup by ifindex finds
			// a count of at least 1.
			final HashMap<Integer,Integer> intCamCount=getIntCamCount(CamsToAdd); // number of CAM entries per ifindex
			thisDevice.addStat("CAM Entries",camcount);
			Iterator<CCAM> it=CamsToAdd.iterator();
			CCAM thisCam;
			final long thisTimewindow=CROSUtils.getModTime(now,ROS.CAMStoragePeriod);
			MyVector m=thisDevice.customerData.ros.databaseManager.getSavedTable("cams"+(ROS.isPostgres ? "_"+thisDevice.customerData.customerid+"_"+thisTimewindow : ""),null,false,1000*60*60*24).myvector;
			while(it.hasNext()) {
				thisCam=it.next();
				// The key "vlanid:ifindex:mac" lets the same MAC appear separately per VLAN and
				// port.
				thisDevice.addCAM(m,thisCam.vlanid+":"+thisCam.ifindex+":"+thisCam.mac,thisCam,now,thisTimewindow,intCamCount.get(thisCam.ifindex));
			}
			ret=CamsToAdd.size();
			CamsToAdd.clear();
			// 1000L*60*60*24*2 is 172,800,000 ms; the long literal keeps the product in long
			// arithmetic.
			thisDevice.clearOldCams(now-(1000L*60*60*24*2)); // flush CAM entries older than 2 days
		} catch (Exception e) {log.warn("getCompleteCAM "+thisDevice,e.fillInStackTrace());}
	
		return ret;
	}
	
	/**
	 * Both bridge maps on the device are refreshed for this vlan before the forwarding table is
	 * read, because each forwarding row is resolved to an ifIndex through the device. On later
	 * polls fresh results are merged into the existing maps, so ports that vanished keep their old
	 * entries.
	 */
	public int getIndexedCAM(Vector CamsToAdd,CDevice thisDevice, int vlan, long now) {
		if (!thisDevice.bridgePortNumbers.containsKey(vlan)) {
			thisDevice.bridgePortNumbers.put(vlan,getBridgeToPortNumbers(thisDevice,vlan,now));
		} else {
			updateHash(thisDevice.bridgePortNumbers.get(vlan),getBridgeToPortNumbers(thisDevice,vlan,now));
		}
		if (!thisDevice.bridgePortNumbersToIFIndex.containsKey(vlan)) {
			thisDevice.bridgePortNumbersToIFIndex.put(vlan,getPortToIfIndex(thisDevice,vlan));
		} else {
			updateHash(thisDevice.bridgePortNumbersToIFIndex.get(vlan),getPortToIfIndex(thisDevice,vlan));
		}
		return getbridgeForwardingTable(CamsToAdd,thisDevice,vlan,now);
	}
	
	/**
	 * Maps each bridge port number, the row index as a string, to its ifIndex value as a string.
	 * On an exception it logs and returns whatever was collected, possibly an empty map.
	 */
	public static ConcurrentHashMap getPortToIfIndex(CDevice thisDevice,int vlan) {
		final ConcurrentHashMap hash=new ConcurrentHashMap();
		try {
			OID[] oids=null;
			oids=new OID[1];
			oids[0] = CSNMPUtils.dot1dBasePortIfIndex;
			// The vlan is passed as an extra string to the table read, so -1 is sent as "-1".
			List list=CSNMPUtils.getTable(thisDevice, oids,""+vlan);
			if (list!=null) {
				Iterator tableEventIter=list.iterator();
				while(tableEventIter.hasNext()) {
					TableEvent tableEvent=(TableEvent)tableEventIter.next();
					if ((tableEvent!=null)&&(tableEvent.getColumns()!=null)) {
						if (tableEvent.getColumns()[0]!=null) {
							final String name=tableEvent.getColumns()[0].getVariable().toString();
							hash.put(tableEvent.getIndex().toString(),name);
						}
					}
				}
		
			}
		}
		catch (Exception e) {log.warn("done getPortToIfIndex "+thisDevice,e.fillInStackTrace());}
		return hash;
	}
		
	/**
	 * Appends one CCAM per forwarding row whose MAC is present, resolves to an ifIndex other than
	 * -1 and converts to a non-zero long; returns how many were appended.
	 */
	public int getbridgeForwardingTable(Vector CamsToAdd,CDevice thisDevice,int vlan, long now) {
		int ret=0;
		try {
		OID[] oids=null;
		oids=new OID[1];
		oids[0] = CSNMPUtils.dot1dTpFdbAddress;
		String macs;
		List list=CSNMPUtils.getTable(thisDevice, oids,""+vlan);
		if (list!=null) {
			Iterator tableEventIter=list.iterator();
			while(tableEventIter.hasNext()) {
				TableEvent tableEvent=(TableEvent)tableEventIter.next();
				if ((tableEvent!=null)&&(tableEvent.getColumns()!=null)&&(tableEvent.getColumns()[0]!=null)&&(tableEvent.getColumns()[0].getVariable()!=null)) {
					macs=tableEvent.getColumns()[0].getVariable().toString();
					final String eventIndex=tableEvent.getIndex().toString();
					int ifIndex=thisDevice.getIfIndexFromCAM(vlan,eventIndex);
					if (ifIndex!=-1) {
						final long mac=CROSUtils.macToLong(macs.toLowerCase());
							if (mac!=0) {
								ret++;
								// Entries read without a VLAN (-1) are stored under VLAN 0, the
								// same id as the "local" pseudo-VLAN.
								if (vlan==-1) {
									CamsToAdd.add(new CCAM(mac, thisDevice,0,ifIndex,now,now));
								} else {
									CamsToAdd.add(new CCAM(mac, thisDevice,vlan,ifIndex,now,now));
								}
							}
					}
				}
			}
			list.clear();
		}
		} catch (Exception e) {log.warn(e,e.fillInStackTrace());}
		return ret;
	}
	
	/**
	 * Copies every key of source into target, overwriting on duplicates; keys only in target are
	 * left as they are.
	 */
	public static void updateHash(ConcurrentHashMap target, ConcurrentHashMap source) {
		String key;
		for (Enumeration<String> e=source.keys();e.hasMoreElements();) {
			key=e.nextElement();
			target.put(key, source.get(key));
		}
	}

	/**
	 * Maps each forwarding-table row index to its bridge port number, both as strings. Unlike
	 * getPortToIfIndex it has no exception handling, and a failed read yields an empty map.
	 */
	public static ConcurrentHashMap<String,String> getBridgeToPortNumbers(CDevice thisDevice,int vlan, long now) {
		final ConcurrentHashMap<String,String> hash=new ConcurrentHashMap<String,String>();
		OID[] oids=null;
		oids=new OID[1];
		oids[0] = CSNMPUtils.dot1dTpFdbPort;
		List list=CSNMPUtils.getTable(thisDevice, oids,""+vlan);
		if (list!=null) {
			Iterator tableEventIter=list.iterator();
			while(tableEventIter.hasNext()) {
				TableEvent tableEvent=(TableEvent)tableEventIter.next();
				if ((tableEvent!=null)&&(tableEvent.getColumns()!=null)) {
					if (tableEvent.getColumns()[0]!=null) {
						final String name=tableEvent.getColumns()[0].getVariable().toString();
						hash.put(tableEvent.getIndex().toString(),name);
					}
				}
			}
		}
		return hash;
	}
	
	/**
	 * Does the same ARP bookkeeping as getArp, but over the ipNetToMedia columns and without
	 * returning a count. Rows lacking columns are skipped with a debug log, and a MAC that
	 * converts to 0 is ignored.
	 */
	public static void getIPNetToMedia(CDevice thisDevice,long now) {
		OID[] oids=null;
		oids=new OID[3];
		oids[0] = CSNMPUtils.ipNetToMediaIndex;
		oids[1] = CSNMPUtils.ipNetToMediaPhysAddress;
		oids[2] = CSNMPUtils.ipNetToMediaNetAddress;
		List list=CSNMPUtils.getTable(thisDevice, oids);
		if (list!=null) {
			Iterator tableEventIter=list.iterator();
			int index;
			String macaddress;
			long macaslong;
			CMACAddress.CMACSeenEntry arp;
			String[] ud=new String[2]; // is table {userID and interface }
			int udhash=0;
			final long thisArpTimewindow=CROSUtils.getModTime(now,ROS.ARPStoragePeriod);
			MyVector m=thisDevice.customerData.ros.databaseManager.getSavedTable("arps"+(ROS.isPostgres ? "_0_"+thisArpTimewindow : ""),null,false, 1000*60*60*24).myvector;
			while(tableEventIter.hasNext()) {
			   TableEvent tableEvent=(TableEvent)tableEventIter.next();
			   if (tableEvent!=null) {
			           if (tableEvent.getColumns()==null) {
					if (log.isDebugEnabled()) {
			        		log.debug("getIPNetToMedia tableEvent.getColumns()==null getArp on:"+thisDevice);
					}
			                continue;
			           }
			           index=tableEvent.getColumns()[0].getVariable().toInt();
			           macaddress=tableEvent.getColumns()[1].getVariable().toString().toLowerCase();
			           macaddress=macaddress.replaceAll("-",":");
			           macaddress=macaddress.replaceAll(" ",":");
			           macaslong=CROSUtils.macToLong(macaddress);
			           CROSUtils.inet_atob(tableEvent.getColumns()[2].getVariable().toString());
					if (macaslong!=0) {
						arp=thisDevice.addArp(index,macaslong,BigInteger.valueOf(tableEvent.getColumns()[2].getVariable().hashCode()),now);
						ud=thisDevice.customerData.getUserForIP(arp.ip);
						udhash=ud[0].hashCode()+ud[1].hashCode();
						if (arp.arpfirstseen==0) { // this is a new arp entry
							arp.lastseenuserhash=udhash;
							arp.arpfirstseen=now;
							arp.arplastseen=now;
							if (!m.addLimited((thisDevice.customerData.customerid+"\t"+thisDevice.ip+"\t"+BigInteger.valueOf(tableEvent.getColumns()[2].getVariable().hashCode()).toString()+"\t"+macaslong+"\t"+ud[0]+"\t"+ud[1]+"\t"+index+"\t"+now+"\t"+now+"\n").getBytes()))
								ROS.customerData.systemAlert("Dropping rows on table arps"+(ROS.isPostgres ? "_0_"+thisArpTimewindow : ""));
						} else { // existing arp entry
							// Same rule as in getArp: an update only within the same window and
							// for the same user hash, otherwise a new row keyed by a fresh
							// firstseen.
							if ((CROSUtils.getModTime(arp.arpfirstseen,ROS.ARPStoragePeriod)==thisArpTimewindow)&&(arp.lastseenuserhash==udhash)) {// last seen was in the same period and WAS the same guy - just modify the lastseen field
								arp.arplastseen=now;
								CCustomerData.ros.databaseManager.preparedRunner.addPrepared("update arps"+(ROS.isPostgres ? "_0_"+thisArpTimewindow : "")+" set lastseen=? where mac=? and device=? and ip=? and ifindex=? and firstseen=?", new Object[]{now,macaslong,arp.deviceip,arp.ip,arp.index,arp.arpfirstseen});
							} else { // a different guy has become active in this timewindow -new time window and different guy = primary key conflict; must increment firstseen; or a new time window began so we need a new entry.
								arp.arpfirstseen=now;
								arp.lastseenuserhash=udhash;
								if (!m.addLimited((thisDevice.customerData.customerid+"\t"+thisDevice.ip+"\t"+BigInteger.valueOf(tableEvent.getColumns()[2].getVariable().hashCode()).toString()+"\t"+macaslong+"\t"+ud[0]+"\t"+ud[1]+"\t"+index+"\t"+now+"\t"+now+"\n").getBytes()))
									ROS.customerData.systemAlert("Dropping rows on table arps"+(ROS.isPostgres ? "_0_"+thisArpTimewindow : ""));
							}
						}
						arp.arplastseen=now;
						}
			    }
			}
			thisDevice.addStat("Arp Entries",thisDevice.arps.size());
			list.clear();
		}
	}
	
	/**
	 * Counts CAM entries per ifindex; for entries on ifindex 5, 5 and 7 it returns {5=2, 7=1}, and
	 * an empty vector gives an empty map.
	 */
	public static HashMap getIntCamCount(Vector<CCAM> CamsToAdd) {
		HashMap<Integer,Integer> ret=new HashMap<Integer,Integer>();
		Iterator<CCAM> it=CamsToAdd.iterator();
		CCAM thisCam;
		while(it.hasNext()) {
			thisCam=it.next();
			if (!ret.containsKey(thisCam.ifindex)) {
				ret.put(thisCam.ifindex,1);
			} else {
				ret.put(thisCam.ifindex,ret.get(thisCam.ifindex)+1);
			}
		}
		return ret;
	}

}
