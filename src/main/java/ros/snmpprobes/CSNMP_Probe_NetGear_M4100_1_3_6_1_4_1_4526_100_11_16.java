/*
 * Reads the dot1qTpFdbPort table, decodes each row's index into a MAC, and stores the results as
 * CAM entries on the device. Entries are gathered first, then counted per interface, then added
 * one by one with a "vlan:ifindex:mac" key, and finally entries older than 48 hours are cleared.
 * getCompleteCAM returns the number of table rows, or -1 when the fetch returns null.
 */
package ros.snmpprobes;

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
import ros.CROSUtils;
import ros.CSNMPUtils;
import ros.MyVector;
import ros.ROS;

public class CSNMP_Probe_NetGear_M4100_1_3_6_1_4_1_4526_100_11_16 extends CiscoProbes {
	private static final Logger log=Logger.getLogger( "CSNMP_Probe_NetGear_M4100_1_3_6_1_4_1_4526_100_11_16" );


	public  long 	getCompleteCAM(CDevice thisDevice, long now)
	{
		long ret=-1;
		ConcurrentHashMap<Integer,Integer> vlans=new ConcurrentHashMap<Integer,Integer>();;

		OID[] oids={CSNMPUtils.dot1qTpFdbPort};
	    Vector <CCAM> CamsToAdd=new Vector <CCAM>();
		// The window comes from getModTime with CAMStoragePeriod; it names the saved table and is
		// passed to each addCAM.
		long thisTimewindow=CROSUtils.getModTime(now, ROS.CAMStoragePeriod);



		// On Postgres the table name gains customer and window, e.g. customer 7 and window 1000
		// give "cams_7_1000"; otherwise it is plain "cams".
		MyVector m=CCustomerData.ros.databaseManager.getSavedTable("cams"+(ROS.isPostgres?"_"+thisDevice.customerData.customerid+"_"+thisTimewindow:""),null,false,24*3600*1000).myvector;

		List list = CSNMPUtils.getTable(thisDevice, oids);
		if (list != null) {
			// Counts every returned row, including rows skipped below.
			ret=list.size();
    		Iterator <TableEvent> tableEventIter = list.iterator();
    		while (tableEventIter.hasNext()) {
    		    TableEvent tableEvent = tableEventIter.next();
    		    if(tableEvent==null)continue;
    		    if(tableEvent.getColumns()==null)continue;
    		    if(tableEvent.getColumns()[0]==null)continue;

    		    int ifIndex=tableEvent.getColumns()[0].getVariable().toInt();
    		    // The MAC is decoded from the row index starting at position 1; position 0 becomes
    		    // CCAM's third argument.
    		    long mac=CSNMPUtils.IndexToMAC(tableEvent.getIndex(),1);
    		    if(mac!=0)
    		    {
    		    	CCAM thisCam=new CCAM(mac,thisDevice,tableEvent.getIndex().get(0),ifIndex,now,now);
    		    	CamsToAdd.add(thisCam);
    		    }
    		    else
    		    	log.warn("mac=0 ifindex:"+ifIndex+" "+tableEvent.getIndex().toString()+" "+mac);
    		}
    		// Counts are computed over the whole batch before any add, so each entry gets its
    		// interface's full count.
    		HashMap<Integer,Integer>intCamCount=getIntCamCount(CamsToAdd);
    		for(Iterator<CCAM> it=CamsToAdd.iterator();it.hasNext() ;)
    		{
    			CCAM thisCam=it.next();
    			thisDevice.addCAM(m,(thisCam.vlanid+":"+thisCam.ifindex+":"+thisCam.mac),thisCam, now, thisTimewindow,intCamCount.get(thisCam.ifindex));
    		}
    		CamsToAdd.clear();

			// The cutoff is now minus 172,800,000 ms (48 hours).
			thisDevice.clearOldCams(now-(48L*3600*1000));


		}
		return ret;
	}

	public  long    getVLANs(CDevice thisDevice, long now)
	{
	    return -1;
	}
}
