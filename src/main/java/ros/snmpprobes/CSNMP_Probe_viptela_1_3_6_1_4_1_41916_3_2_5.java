/*
 * Reads one SNMP table of ARP data and records each entry on the device and in a time-windowed
 * "arps" saved table. For each row it derives the interface name from the column OID, the VLAN
 * from sub-id 11, the IP from the last four sub-ids and the MAC from the value, and looks up the
 * user for that IP. A new row is written when the entry is first seen, when the window has
 * changed, or when the user changed; otherwise the stored row's lastseen is updated through a
 * queued prepared statement. getVLANs only makes sure VLAN 0 "local" exists and returns 1.
 */
package ros.snmpprobes;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;
import org.snmp4j.util.TableEvent;

import ros.CCustomerData;
import ros.CDevice;
import ros.CMACAddress;
import ros.CROSUtils;
import ros.CSNMPUtils;
import ros.CVLAN;
import ros.MyVector;
import ros.ROS;

public class CSNMP_Probe_viptela_1_3_6_1_4_1_41916_3_2_5 extends CiscoProbes {
	private static final Logger log=Logger.getLogger( "CSNMP_Probe_viptela_1_3_6_1_4_1_41916_3_2_5" );




	public  long 	getArp(CDevice thisDevice, int thisvlan, long now)
	{
		long ret=-1;


		//.1.3.6.1.4.1.41916.12.1.1.4

		OID[] oids={new OID(".1.3.6.1.4.1.41916.12.1.1.4")};

		List list = CSNMPUtils.getTable(thisDevice, oids);
		if (list != null) {
			ret=0;
			Iterator <TableEvent> tableEventIter = list.iterator();

			long thisArpTimewindow=CROSUtils.getModTime(now, ROS.ARPStoragePeriod);
			// The table name uses a fixed 0 instead of a customer id, e.g. "arps_0_<window>" on
			// Postgres.
			MyVector m=CCustomerData.ros.databaseManager.getSavedTable("arps"+(ROS.isPostgres?"_"+0+"_"+thisArpTimewindow:""),null,false,24*3600*1000).myvector;

			String ud[]=new String[2];
			int udhash=0;

    		while (tableEventIter.hasNext())
    		{
    		    TableEvent tableEvent = tableEventIter.next();
    		    if(tableEvent==null)
    		    	continue;
    		    if(tableEvent.getColumns()==null)
    		    	continue;
    		    // Counts rows that have columns; there is no try here, so an exception in any row
    		    // leaves getArp and skips the rest.
    		    ret++;

    			OID t=tableEvent.getColumns()[0].getOid();
    			String interfaceName=getInterfaceNameFromOID(thisDevice, t);
    			int index=thisDevice.getInterfaceIndexByNames(interfaceName);
    			// The VLAN parameter is replaced by sub-id 11 of the column OID.
    			thisvlan=t.get(11);
    			String ip=t.get(t.size()-4)+"."+t.get(t.size()-3)+"."+t.get(t.size()-2)+"."+t.get(t.size()-1);


    			// Normalises the MAC text, e.g. "AA-BB-CC-DD-EE-FF" becomes "aa:bb:cc:dd:ee:ff"
    			// before it is converted to a long.
    			String macaddress=tableEvent.getColumns()[0].getVariable().toString().toLowerCase().replaceAll("-", ":").replaceAll(" ", ":");

    			long macaslong=CROSUtils.macToLong(macaddress);

    			CMACAddress.CMACSeenEntry arp=thisDevice.addArp(index,macaslong,CROSUtils.inet_atob(ip),now);

    			ud=thisDevice.customerData.getUserForIP(arp.ip);
    			// The hash of both user fields is what detects a change of user for the same ARP
    			// entry.
    			udhash=ud[0].hashCode()+ud[1].hashCode();

    			thisDevice.addVLAN(1, index,thisvlan,""+thisvlan ,1, now);

    			if(arp.arpfirstseen==0)
    			{
    				// On first sighting a row is written with firstseen and lastseen both set to
    				// now.
    				arp.lastseenuserhash=udhash;

    				arp.arpfirstseen=now;
    				arp.arplastseen=now;
    				// The row is nine tab-separated fields ending in a newline; when addLimited
    				// refuses it, a system alert reports dropped rows.
    				if(!m.addLimited((thisDevice.customerData.customerid+"\t"+thisDevice.ip+"\t"+arp.ip+"\t"+macaslong+"\t"+ud[0]+"\t"+ud[1]+"\t"+index+"\t"+now+"\t"+now+"\n").getBytes()))
    					ROS.customerData.systemAlert("Dropping rows on table arps"+(ROS.isPostgres?"_"+0+"_"+thisArpTimewindow:""));
    			}
    			else if( CROSUtils.getModTime(arp.arpfirstseen,  ROS.ARPStoragePeriod)==thisArpTimewindow && arp.lastseenuserhash==udhash)
    			{
    				// Same window and same user: only lastseen is updated, keyed on the stored
    				// firstseen.
    				arp.arplastseen=now;
    				CCustomerData.ros.databaseManager.preparedRunner.addPrepared("update arps"+(ROS.isPostgres?"_"+0+"_"+thisArpTimewindow:"")+" set lastseen=? where mac=? and device=? and ip=? and ifindex=? and firstseen=?", new Object[]{now, macaslong, arp.deviceip, arp.ip,arp.index ,arp.arpfirstseen});
    			}
    			else
    			{
    				// A new window or a new user starts a fresh row from now.
    				arp.arpfirstseen=now;
    				arp.lastseenuserhash=udhash;

    				if(!m.addLimited((thisDevice.customerData.customerid+"\t"+thisDevice.ip+"\t"+arp.ip+"\t"+macaslong+"\t"+ud[0]+"\t"+ud[1]+"\t"+index+"\t"+now+"\t"+now+"\n").getBytes()))
    					ROS.customerData.systemAlert("Dropping rows on table arps"+(ROS.isPostgres?"_"+0+"_"+thisArpTimewindow:""));
    			}

    			// lastseen becomes now on every branch.
    			arp.arplastseen=now;
    		}
    		// The stat is the device's total ARP count, not just the rows read in this call.
    		thisDevice.addStat("Arp Entries", thisDevice.arps.size());

    		list.clear();
		}

		return ret;
	}

	public  long    getVLANs(CDevice thisDevice, long now)
	{
		if(!thisDevice.vlans.containsKey(0))
			thisDevice.vlans.put(0,new CVLAN(0,0,0,"local",1,1,now));
		return 1;

	}

}
