/*
 * Tracks disk usage of one device's netflow tables and drops the oldest ones while usage exceeds
 * the allowed gigabytes. The constructor compiles a name pattern containing the customer id and
 * the device's unique id. getStats() scans the database manager's netflowTables map (table name to
 * size), summing sizes, counting matching tables and taking the smallest timestamp from the fifth
 * underscore-separated name field. check() runs cleanDisk(), which repeatedly drops all tables
 * carrying that oldest timestamp and recomputes the stats.
 */
package ros;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CDeviceStoragePeriod {
	private static final Logger log = Logger.getLogger("CDeviceStoragePeriod");
	@Override
	public String toString() {
		return name + " Flows/min:" + flowsPerMin + " Total Disk GB:" + getGig()+ " Duration:" + duration + " forensicsWindow:" + forensicsWindow;
	}

	public CDeviceStoragePeriod(CDevice device) {
		this.device=device;
		p=Pattern.compile("netflow.*_"+device.customerData.customerid+"_.+?_"+device.uniquedeviceid+"_.+?");
   }
	public long getMegCount() {
		return megCount;
	}
	public long getGigCount() {
		// Integer division: a megCount of 3071 gives 2.
		return megCount/1024;
	}
	public long getRowCount() {
		return rowCount;
	}
	public String getName() {
		return name;
	}
	public int getFlowsPerMin() {
		return flowsPerMin;
	}
	public long getDuration() {
		return duration;
	}
	public String getDurationH() {
		return CROSUtils.getTimeDiff(duration);
	}
	public int getGig() {
		// -1 means no per-period limit, falling back to the global deviceDiskSpace.
		if(gigsallowed >-1) {
			return gigsallowed;
		} else {
			return device.customerData.ros.deviceDiskSpace;
		}
	}
	public int getTables() {
		return tables;
	}
	public long getForensicsWindow() {
		return forensicsWindow;
	}
	long megCount = 0;
	long rowCount = 0;
	String name = "Default";
	int flowsPerMin = 0;
	/**
	 * 21 days in milliseconds; forensicsWindow below is 4 hours in milliseconds.
	 */
	long duration = 21l * 24l * 60l * 60l * 1000l;
	int gigsallowed = -1;
	int tables = 0;
	long forensicsWindow = 4l * 60l * 60l * 1000l;
	private long oldest;
	CDevice device;
	Pattern p;
	void check(long now) {
		long start = System.currentTimeMillis();
		cleanDisk(start);		
	}
	private boolean tooOld(long now,long parseLong) 
	{
		return parseLong<now-duration;
	}
	private void cleanDisk(long now) {
		getStats();
		if(tables>0) {
			// A zero oldest with tables present means no usable timestamp was found, and the drop
			// loop below relies on that timestamp to select tables.
			if(oldest==0) {
				log.warn("Problem Removing 0 time  "+ device.getDeviceNameDisplay());
				return;
			}
			long t=0;
			// Each pass drops every matching table stamped with the current oldest, then
			// getStats() recomputes usage and the next oldest. For example, with a 10 GB limit, 12
			// GB used and 3 GB in the oldest tables, one pass leaves 9 GB and the loop ends.
			while(megCount/1024>getGig()) {
				for (Iterator<Map.Entry<String, Long>> it = device.customerData.ros.databaseManager.netflowTables.entrySet().iterator(); it.hasNext();){
					Map.Entry<String, Long> v =it.next();
					if(p.matcher(v.getKey()).matches()) {
						String[] d =v.getKey().split("_");
						if(Long.parseLong(d[4])==oldest) {
							t=System.currentTimeMillis();
							log.debug("Removing due to disk storage megCount:"+megCount+" "+megCount/1024+">"+getGig()+ " "+v.getKey()+" "+device.getDeviceNameDisplay());
							device.customerData.ros.databaseManager.dropNetflowTable("cleanDisk", v.getKey());
							if(System.currentTimeMillis()-t>ROS.allowedDeleteTime) {
								log.warn("Slow Remove due to disk storage megCount:"+megCount+" "+megCount/1024+">"+getGig()+ " "+v.getKey()+" "+device.getDeviceNameDisplay()+" took:"+(System.currentTimeMillis()-t));
							}
							// Removing through the iterator keeps the shared map consistent for
							// the next getStats() and avoids ConcurrentModificationException.
							it.remove();
						}
					}
				}
				getStats();
			}
		}
	}

	public long getOldest() {
		return oldest;
	}
	public String getOldestH() {
		return CROSUtils.getDate(oldest);
	}
	
	/**
	 * Divides each row's size (index 1) by 1024 before adding, so remainders are dropped per row.
	 * Stores the summed row counts (index 2) into rowCount as a side effect.
	 */
	public long getUsedSpaceMB(Vector<Object[]> v) {
		long s=0;
		long r =0;
		for(Object[] o:v) {
			s+=(Long)o[1]/1024;
			r+=(Long)o[2];
		}
		rowCount=r;
		return s;		
	}
	public void getStats() {
		long t=0;
		long s=0;
		int tablecount=0;
		int count=0;
		for (Iterator<Map.Entry<String, Long>> it = device.customerData.ros.databaseManager.netflowTables.entrySet().iterator(); it.hasNext();){
			Map.Entry<String, Long> v = it.next();
			if(p.matcher(v.getKey()).matches()) {
				count++;
				if(p.matcher(v.getKey()).matches()) {
					tablecount++;
					String[] d = v.getKey().split("_");
					// t == 0 seeds the first timestamp; afterwards, only smaller values replace
					// it.
					if(t==0||t>Long.parseLong(d[4])) {
						t = Long.parseLong(d[4]);
					}
					// Each table's size is divided before summing, so a table of 1500 adds 1 to
					// megCount.
					s+=v.getValue()/1024;
				}
			}
		}
		megCount=s;
		this.oldest=t;
		this.tables=count;
		if(count==0) {
			log.debug("no flow tables tablecount=="+ tablecount +"tables=="+tables+" oldest:"+oldest+ " tables:"+
					(device.customerData.ros.databaseManager.netflowTables.size())+" netflow_"+device.customerData.customerid+"_.+?_"+device.uniquedeviceid+"_.+?");
		} else {
			if(t==0) {
				log.warn("tablecount=="+ tablecount +"tables=="+tables+" oldest:"+oldest+ " tables:"+
						(device.customerData.ros.databaseManager.netflowTables.size())+" netflow_"+device.customerData.customerid+"_.+?_"+device.uniquedeviceid+"_.+?");	
			}
		}
	}

}
