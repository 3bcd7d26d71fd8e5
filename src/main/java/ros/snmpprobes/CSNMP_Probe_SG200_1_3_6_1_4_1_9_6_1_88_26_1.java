/*
 * Collects CAM and VLAN data from devices polled through this probe. getCompleteCAM first
 * refreshes the VLAN list with getVLANs, gathers CAM entries with getIndexedCAM, counts them per
 * interface, and stores each one in the time-windowed "cams" table before clearing entries older
 * than 48 hours. getbridgeForwardingTable reads dot1dTpFdbAddress, maps each row to an ifIndex
 * through the device, and tags it with a VLAN taken from the map built by getbridgeToVlan.
 * getVLANs registers each row of rldot1qVlanStaticName as a VLAN named by its column value.
 */
package ros.snmpprobes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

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

public class CSNMP_Probe_SG200_1_3_6_1_4_1_9_6_1_88_26_1 extends CiscoProbes {
	private static final Logger log=Logger.getLogger( "SG200_1_3_6_1_4_1_9_6_1_88_26_1" );


	/**
	 * Builds a map from the row index minus its first sub-id to that first sub-id; e.g. index
	 * "20.7" gives key "7" and value 20. A later row with the same key overwrites the earlier one,
	 * and on an exception the map built so far is returned.
	 */
	public static HashMap<String,Integer> getbridgeToVlan(CDevice thisDevice, long now)
	{
		HashMap<String,Integer> bridgeToVlan=new HashMap<String,Integer>();	
		try
		{
			OID[] oids={CSNMPUtils.ciscoSB200VlanTable};

			List list = CSNMPUtils.getTable(thisDevice, oids);
			if (list != null) {
	    		Iterator <TableEvent> tableEventIter = list.iterator();
	    		while (tableEventIter.hasNext()) {
	    		    TableEvent tableEvent = tableEventIter.next();
	    		    if(tableEvent==null)continue;
	    		    if(tableEvent.getColumns()==null)continue;
	    		    if(tableEvent.getColumns()[0]==null)continue;
	    		    if(tableEvent.getColumns()[0].getVariable()==null)continue;

	    		    OID bridgeport=new OID(tableEvent.getIndex().getValue(),1,tableEvent.getIndex().size()-1);
	    		    bridgeToVlan.put(bridgeport.toString(), tableEvent.getIndex().get(0));
	    		}
	    		list.clear();
			}

		}
		catch (Exception e) {log.warn(e,e.fillInStackTrace());}

		return bridgeToVlan;
	}
	
	public  long 	getCompleteCAM(CDevice thisDevice, long now)
	{
		long ret=-1;
		int camcount=0;
	    Vector <CCAM> CamsToAdd=new Vector <CCAM>();

	    try
		{

	    	//Refresh the VLAN list before reading the CAM table
			getVLANs( thisDevice, now);

    	    // Passes -1 as the VLAN; camcount adds whatever getIndexedCAM reports.
    	    camcount+=getIndexedCAM( CamsToAdd, thisDevice, -1, now);

    		// Per-interface counts are taken from the full batch before any entry is stored.
    		HashMap<Integer,Integer>intCamCount=getIntCamCount(CamsToAdd);
    		thisDevice.addStat("CAM Entries", camcount);

    		long thisTimewindow=CROSUtils.getModTime(now, ROS.CAMStoragePeriod);
    		MyVector m=CCustomerData.ros.databaseManager.getSavedTable("cams"+(ROS.isPostgres?"_"+thisDevice.customerData.customerid+"_"+thisTimewindow:""),null,false,24*3600*1000).myvector;

    		for(Iterator<CCAM> it=CamsToAdd.iterator();it.hasNext() ;)
    		{
    			CCAM thisCam=it.next();

    			thisDevice.addCAM(m,(thisCam.vlanid+":"+thisCam.ifindex+":"+thisCam.mac),thisCam, now, thisTimewindow,intCamCount.get(thisCam.ifindex));

    		}
    		CamsToAdd.clear();

    		thisDevice.clearOldCams(now-(48L*3600*1000));

    		
			// ret is set only after all steps finish; any exception leaves it at -1 and is logged
			// with the device.
			ret=camcount;
		} 
	    catch (Exception e) {log.warn("getCompleteCAM " + thisDevice, e.fillInStackTrace());}

	    return ret;
	}



		/**
		 * Returns how many entries it appended to CamsToAdd, which is cast to a Vector of CCAM
		 * when adding. Rows whose index gives no ifIndex (-1) or whose MAC converts to 0 are
		 * skipped. The VLAN is looked up by the full index string and defaults to -2 when absent.
		 */
		public  int 	getbridgeForwardingTable(Vector CamsToAdd, CDevice thisDevice, int thisvlan, long now)
		{
			int ret=0;
		    try 
			{
		    	HashMap<String,Integer> bridgeToVlan=getbridgeToVlan(thisDevice, now);
		    	
				OID[] oids={CSNMPUtils.dot1dTpFdbAddress};
				
				// The VLAN number is passed to getTable as text, e.g. 10 becomes "10".
				List list = CSNMPUtils.getTable(thisDevice, oids,""+thisvlan);
				if (list != null) {
		    		Iterator <TableEvent> tableEventIter = list.iterator();
		    		while (tableEventIter.hasNext()) {
		    		    TableEvent tableEvent = tableEventIter.next();
		    		    if(tableEvent==null)continue;
		    		    if(tableEvent.getColumns()==null)continue;
		    		    if(tableEvent.getColumns()[0]==null)continue;

		    		    if(tableEvent.getColumns()[0].getVariable()==null)continue;

		    		    String macs=tableEvent.getColumns()[0].getVariable().toString();

		    		    String eventIndex=tableEvent.getIndex().toString();

		    		    int ifIndex=thisDevice.getIfIndexFromCAM(thisvlan,eventIndex);
		    		    if(ifIndex!=-1)
		    		    {
		    		    	long mac=CROSUtils.macToLong(macs.toLowerCase());
		    		    	if(mac!=0)
		    		    	{
		    		    		ret++;
		    		    		((Vector <CCAM>)CamsToAdd).add(new CCAM(mac,thisDevice,bridgeToVlan.getOrDefault(tableEvent.getIndex().toString(),-2),ifIndex,now,now));
		    		    	}
		    		    }
		    		}
		    		list.clear();
				}
			}
		    catch (Exception e) {log.warn(e,e.fillInStackTrace());}
			return ret;
		}
	
	
	

	
	/**
	 * Returns -1 when the fetch returns null, otherwise the number of non-null rows seen.
	 */
	public  long    getVLANs(CDevice thisDevice, long now)
	{
	    long ret=-1;

		OID[] oids={CSNMPUtils.rldot1qVlanStaticName};

		List list = CSNMPUtils.getTable(thisDevice, oids);
		if (list != null) {
		    ret=0;
    		Iterator <TableEvent> tableEventIter = list.iterator();

    		try{
	    		while (tableEventIter.hasNext()) {
	    		    TableEvent tableEvent = tableEventIter.next();
	    		    if(tableEvent==null)
	    		    {
	    		    	if(log.isDebugEnabled())log.debug("getVLANs tableEvent null"+thisDevice);
	    		    	continue;
	    		    }

	    		    ret++;

	    		    if(tableEvent.getIndex()!=null)
	    		    {
	    		    	// The whole index must parse as one integer; a multi-part index throws,
	    		    	// ending the loop, but the stat and clear below still run.
	    		    	int vlanid=Integer.parseInt(tableEvent.getIndex().toString());
	    		    	log.debug("getVLANs   tableEvent.getIndex().toString()"+vlanid+"="+tableEvent.getColumns()[0].getVariable().toString());


	    		     	// The VLAN id is passed as both the second and third arguments, with the
	    		     	// name taken from column 0.
	    		     	thisDevice.addVLAN(1,vlanid,vlanid,tableEvent.getColumns()[0].getVariable().toString(), 1, now);
	    		    }
	    		}
    		}catch (Exception e) {log.warn(e,e.fillInStackTrace());}
    		// The stat counts every returned row, null rows included.
    		thisDevice.addStat("VLAN Entries", list.size());

    		list.clear();
		}
        return ret;
	}

}
