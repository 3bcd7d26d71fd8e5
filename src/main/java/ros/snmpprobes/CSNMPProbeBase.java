/*
 * Base SNMP probe that polls per-interface counter tables and hands each row to the device;
 * subclasses override the CAM, ARP and VLAN methods. getIfOctets, getIfPackets, getIfErrors and
 * getIfState each pick a three-column OID set (ifIndex, an "in" column, an "out" column) and three
 * update flags, then call getIfStats. getIfStats fetches the table, records how long the fetch
 * took, and passes each row's in/out pair to device.updateIfStats with one shared timestamp.
 * getArp, getCompleteCAM and getVLANs return -1 here; getArp only writes a debug line first.
 */
package ros.snmpprobes;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;
import org.snmp4j.util.TableEvent;

import ros.CCollectionEntry;
import ros.CDevice;
import ros.CSNMPUtils;

public class CSNMPProbeBase {
	private static final Logger log=Logger.getLogger( "CSNMPProbeBase" );








	public  long 	getArp(CDevice thisDevice, int thisvlan, long now)
	{
		log.debug("getArp "+thisDevice+" vlan:"+thisvlan);
		return -1;

	}


	public void getIfStats(CDevice device, String statname, long now, OID[] oids, boolean updatediff, boolean conditional, boolean compensatecounterwrap, CCollectionEntry thisc)
	{
		long starttime=System.currentTimeMillis();
		List list = CSNMPUtils.getTable(device, oids);
		// The timing entry carries the row count, or -1 when getTable returned null.
		device.addSNMPTiming(starttime,System.currentTimeMillis()-starttime,"getIfStats:"+statname,list!=null?list.size():-1);

		// Taken once after the fetch, so every row in this poll is stored with the same timestamp.
		long timestamp=System.currentTimeMillis();

		if (list != null) 
		{
    		Iterator <TableEvent> tableEventIter = list.iterator();
    		while (tableEventIter.hasNext()) {
    		    TableEvent tableEvent = tableEventIter.next();
				// Any exception in one row is logged and the loop goes on to the next row.
				try
				{
				    // Rows missing the event, the column array or any of the three columns are
				    // skipped.
				    if (tableEvent == null) continue;
					if (tableEvent.getColumns()==null) continue;
					if (tableEvent.getColumns()[0]==null) continue;
					if (tableEvent.getColumns()[1]==null) continue;
					if (tableEvent.getColumns()[2]==null) continue;


		    		// Column positions follow the oids array: 0 is the interface index, 1 the
		    		// inbound value, 2 the outbound value.
		    		int index=tableEvent.getColumns()[0].getVariable().toInt();
		    		long inoctets=tableEvent.getColumns()[1].getVariable().toLong();
		    		long outoctets=tableEvent.getColumns()[2].getVariable().toLong();

		    		//Octet counters are converted to bits
		    		if(oids[1].equals(CSNMPUtils.ifHCInOctets)||oids[1].equals(CSNMPUtils.ifInOctets))
		    		{
		    			// Only octet columns are scaled, e.g. 1500 octets becomes 12000 bits;
		    			// packet, error and status values pass through unchanged.
		    			inoctets*=8;
		    			outoctets*=8;
		    		}
		    		// The three flags are passed through as given by the caller.
		    		device.updateIfStats(index,statname,updatediff,conditional,compensatecounterwrap, timestamp, new long[]{inoctets,outoctets}, thisc);
				}catch (Exception e) {log.warn(e,e.fillInStackTrace());}
    		}		
		}
	}

	public void getIfOctets(CDevice device, long now, CCollectionEntry thisc)
	{
		if(device.getSnmpVersion()>1)
		{
			// SNMP versions above 1 read the ifHC octet columns; version 1 or lower reads
			// ifInOctets and ifOutOctets.
			getIfStats(device, "ifOctets", now, new OID[]{CSNMPUtils.ifIndex,CSNMPUtils.ifHCInOctets,CSNMPUtils.ifHCOutOctets},true,true,true, thisc);
		}
		else
		{
			getIfStats(device, "ifOctets", now, new OID[]{CSNMPUtils.ifIndex,CSNMPUtils.ifInOctets,CSNMPUtils.ifOutOctets},true,true,true, thisc);
		}
	}
	public void getIfPackets(CDevice device, long now, CCollectionEntry thisc)
	{

		if(device.getSnmpVersion()>1)
		{
			getIfStats(device, "ifUcastPkts", now, new OID[]{CSNMPUtils.ifIndex,CSNMPUtils.ifInUcastPkts,CSNMPUtils.ifOutUcastPkts},true,true,true, thisc);
		}
		else
		{
			getIfStats(device, "ifUcastPkts", now, new OID[]{CSNMPUtils.ifIndex,CSNMPUtils.ifInUcastPkts,CSNMPUtils.ifOutUcastPkts},true,true,true, thisc);
		}
	}
	public void getIfErrors(CDevice device, long now, CCollectionEntry thisc)
	{
		if(device.getSnmpVersion()>1)
		{
			// Errors differ from octets and packets only in passing conditional=false.
			getIfStats(device, "ifErrors", now, new OID[]{CSNMPUtils.ifIndex,CSNMPUtils.ifInErrors,CSNMPUtils.ifOutErrors},true,false,true, thisc);
		}
		else
		{
			getIfStats(device, "ifErrors", now, new OID[]{CSNMPUtils.ifIndex,CSNMPUtils.ifInErrors,CSNMPUtils.ifOutErrors},true,false,true, thisc);
		}
	}

	public void getIfState(CDevice device, long now, CCollectionEntry thisc)
	{
		if(device.getSnmpVersion()>1)
		{
			// Status columns are passed with all three flags false.
			getIfStats(device, "ifState", now, new OID[]{CSNMPUtils.ifIndex,CSNMPUtils.ifAdminStatus,CSNMPUtils.ifOperStatus},false,false,false, thisc);
		}
		else
		{
			getIfStats(device, "ifState", now, new OID[]{CSNMPUtils.ifIndex,CSNMPUtils.ifAdminStatus,CSNMPUtils.ifOperStatus},false,false,false, thisc);
		}
	}


	public  long 	getCompleteCAM(CDevice thisDevice, long now)
	{
		return -1;

	}

    public  long    getVLANs(CDevice thisDevice, long now)
    {
    return -1;
}

}
