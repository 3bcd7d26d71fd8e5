/*
 * Tracks traffic on one port of a monitored server: clients keyed by remote address, the last flow
 * time per device, and per-second and per-minute flow statistics. Records enter through
 * addSourceRecord or addDestRecord, which find or create the CClient, add the flow and drop a
 * client left with no flows. Once the client count passes the customer's allowedFPRClients, they
 * prune stale clients. A positive result from the client feeds updateStats, which swaps two
 * CFPRStat objects on each new second, and updateMinutes, which writes a summary row when the
 * minute changes.
 */
package ros;

import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.servers.CFlowRecord;

public class CMonitoredApplication {
	/**
	 * Keyed by the far end's address: the destination for addSourceRecord and the source for
	 * addDestRecord.
	 */
	ConcurrentHashMap<BigInteger,CClient> clients =  new ConcurrentHashMap<BigInteger,CClient>();
	/**
	 * Device address mapped to the start time of its latest flow.
	 */
	ConcurrentHashMap<BigInteger,Long> devicesSeen =  new ConcurrentHashMap<BigInteger,Long>();
	int port;
	CMonitoredServer monitoredServer;
	private String name="";
	/**
	 * fprStat collects the current second; fprStatFull holds the last finished second, which
	 * toJSON reports.
	 */
	public CFPRStat fprStat;
	public CFPRStat fprStatFull;
	public long lastseen;
	
	public CFPRStat getFprStatFull() {
		return fprStatFull;
	}
	
	public String getName() {
		return name;
	}
	
	private static final Logger log = Logger.getLogger( "CMonitoredApplication" );

	CMonitoredApplication(int port, CMonitoredServer monitoredServer) {
		this.monitoredServer=monitoredServer;	
		this.port=port;
		this.name=""+port;
		
		fprStat = new CFPRStat( CROSUtils.getModTime(System.currentTimeMillis(),1000L), this);
		fprStatFull = new CFPRStat( CROSUtils.getModTime(System.currentTimeMillis(),1000L), this);
	}

	/**
	 * Passes the destination port to addDstFlow. Unlike addDestRecord, lastseen and devicesSeen
	 * are set before the call whatever its result.
	 */
	int addSourceRecord(BigInteger add, CFlowRecord cFlowRecord) {
		lastseen=cFlowRecord.starttime;
		devicesSeen.put(add, cFlowRecord.starttime);
		CClient client;
		if ( !clients.containsKey(cFlowRecord.dstadd) ) {
			client = new CClient(add,monitoredServer.ipAddress,cFlowRecord.dstadd,port,cFlowRecord.starttime);
			clients.put(cFlowRecord.dstadd, client);
		}
		else {
			client = clients.get(cFlowRecord.dstadd);
			client.lastSeen=cFlowRecord.starttime;
		}

		int res = client.addDstFlow(cFlowRecord.starttime,cFlowRecord.dstport);
		// Removing a client left with no flows keeps only clients that hold flows in the map.
		if (client.flows.isEmpty()) {
			clients.remove(cFlowRecord.dstadd);	
		}
		
		// With allowedFPRClients 1000, the 1001st client triggers clean with the record's now
		// minus 60 seconds as the cut-off passed to each client's tooOld.
		if (clients.size()>monitoredServer.device.customerData.allowedFPRClients) {
			clean(cFlowRecord.now-60000L);
		}
		
		if (res>0) {
			lastseen=cFlowRecord.starttime;
			devicesSeen.put(add, cFlowRecord.starttime);
			updateMinutes(res,CROSUtils.getModTime(cFlowRecord.now, 60000L));
			updateStats(res,lastseen);
		}
		
		return res;
	}
	

	/**
	 * Mirrors addSourceRecord, keyed by source address and source port; lastseen and devicesSeen
	 * change only when res is positive.
	 */
	int addDestRecord(BigInteger key, CFlowRecord cFlowRecord) {
		CClient client;
		if ( !clients.containsKey(cFlowRecord.srcadd) ) {
			client = new CClient(key,monitoredServer.ipAddress,cFlowRecord.srcadd,port,cFlowRecord.starttime);
			clients.put(cFlowRecord.srcadd, client);
		}
		else {
			client = clients.get(cFlowRecord.srcadd);
			client.lastSeen=cFlowRecord.starttime;
		}
		
		int res = client.addSrcFlow(cFlowRecord.starttime,cFlowRecord.srcport);
		if (client.flows.isEmpty()) {
			clients.remove(cFlowRecord.srcadd);	
		}

		
		if (clients.size()>monitoredServer.device.customerData.allowedFPRClients) {
			clean(cFlowRecord.now-60000L);
		}
		
		if (res>0) {
			lastseen=cFlowRecord.starttime;
			devicesSeen.put(key, cFlowRecord.starttime);
			updateMinutes(res,CROSUtils.getModTime(cFlowRecord.now, 60000L));
			updateStats(res,lastseen);
		}
		return res;
	}


	public ConcurrentHashMap<BigInteger, Long> getDevicesSeen() {
		return devicesSeen;
	}

	public ConcurrentHashMap<BigInteger, CClient> getClients() {
		return clients;
	}

	/**
	 * Walks the concurrent map without locking, so the total can miss clients added or removed
	 * during the walk.
	 */
	public int getClientFlowsSize() {
		int count=0;
		for (Map.Entry<BigInteger, CClient> p : clients.entrySet()) {
			count +=p.getValue().flows.size();
		}
		return count;
	}
	
	public int getPort() {
		return port;
	}

	public CMonitoredServer getMonitoredServer() {
		return monitoredServer;
	}

	@Override
	public String toString() {
		return "port:"+port+
				"\tclients:"+clients.size()+
				"\tflows:"+getClientFlowsSize()+
				"\tlastseen:"+lastseen;
	}
	
	/**
	 * Builds the JSON by hand; name is set only from the port in the constructor, so inserting it
	 * without escaping keeps the output valid.
	 */
	void processAPIGet(PrintWriter p, JSONObject request, CUser thisUser) {
		p.print("{");
			p.print("\"port\":"+port);
			p.print(",\"type\":\"monitoredApplication\"");
			p.print(",\"name\":\""+name+"\"");
			p.print(",\"clients\":"+clients.size());
			p.print(",\"flows\":"+getClientFlowsSize());
			p.print(",\"lastseen\":"+lastseen);
		p.print("}");
	}

	public long getLastseen() {
		return lastseen;
	}
	
	public String getLastseenH() {
		return CROSUtils.getDateLong(lastseen);
	}

	/**
	 * Deletes through the iterator so removal is safe while the walk is in progress; returns how
	 * many clients were dropped.
	 */
	int clean(long cleanPeriod) {
		int cleaned =0;	
		
		for (Iterator<Map.Entry<BigInteger, CClient>> c = clients.entrySet().iterator(); c.hasNext(); ) {
		    Map.Entry<BigInteger, CClient> client = c.next();
		    if (client.getValue().tooOld(cleanPeriod)) {
		    	c.remove();
		    	cleaned ++;
		    }
		}

		return cleaned;
	}
	
	/**
	 * The second comes from the wall clock, not the record time. On a new second, the current stat
	 * becomes fprStatFull with client and flow counts captured, and the old full object is reset
	 * through update and reused, so the two objects alternate.
	 */
	private void updateStats(int res, long lastseen) {
		
		long now = CROSUtils.getModTime(System.currentTimeMillis(), 1000L);
		
		if ( fprStat.time !=now) {
			CFPRStat old	= fprStatFull;
			fprStatFull 	= fprStat;
			fprStatFull.clients=clients.size();
			fprStatFull.flows = getClientFlowsSize();
			fprStat 		= old;
			fprStat.update(now, res);

		}
		else {
			fprStat.update(CROSUtils.getModTime(System.currentTimeMillis(), 1000L), res);
		}
		
	}

	public CFPRStat getFprStat() {
		return fprStat;
	}
	
	public JSONObject toJSON() {
		return (new JSONObject())
				.put("port",port)
				.put("clients",fprStatFull.clients)
				.put("type","monitoredApplication")
				.put("time",fprStatFull.time)
				.put("max",fprStatFull.max)	
				.put("min",fprStatFull.min)
				.put("avg",fprStatFull.avg())
				.put("count",fprStatFull.count)
				.put("flows",fprStatFull.flows);
				
	}

	//summary stats stuff
	
	long totalres=0;
	/**
	 * Per-minute accumulators; lastmin is the start of the minute being summed, in milliseconds.
	 */
	int updates=0;
	long min=0;
	long max=0;
	long lastmin=CROSUtils.getModTime(System.currentTimeMillis(), 60000L);
	
	/**
	 * Minutes come from the record's now rounded down to 60000 ms. For example, results 3, 7 and 5
	 * in one minute give min 3, max 7, total 15 and 3 updates, and the stored average is 5; the
	 * row is written only when a later minute arrives.
	 */
	private void updateMinutes(long res, long now) {
		if (now>lastmin) {
			if (updates>0) storeMinute(lastmin);
			updates=0;
			totalres=0;
			lastmin=now;
		}
		
		if (updates==0) {
			min = max = res;
		}
		else {
			if (min>res) {
				min=res;
			}
			else if (max<res) {
				max=res;
			}
		}
		updates ++;
		totalres +=res;
		
	}
	
	
	
	/**
	 * Appends one tab-separated line to the summaryfpr saved table; under Postgres the table name
	 * carries the minute rounded to summaryReportPeriod. The average uses integer division, a
	 * false return from addLimited raises a system alert about dropped rows, and exceptions are
	 * logged, not thrown.
	 */
	private void storeMinute(long now) {
		try {
			CCustomerData customerData = monitoredServer.device.customerData;
			if (!customerData.ros.databaseManager.getSavedTable(
					"summaryfpr" + (ROS.isPostgres?("_"+CROSUtils.getModTime(now, ROS.summaryReportPeriod)):"")
					, null, true, 0L).myvector.addLimited((
					monitoredServer.device.ip+"\t"+
					now+"\t"+
					monitoredServer.ipAddress+"\t"+
					port+"\t"+
					min+"\t"+
					max+"\t"+
					(int) (totalres/updates)+"\t"+
					clients.size()+"\t"+
					updates+"\n")
					.getBytes())) {
				ROS.customerData.systemAlert("Dropping rows on table summaryfpr_"+CROSUtils.getModTime(now, ROS.summaryReportPeriod));
			}
		}
		catch (Exception e){
			log.warn(e+"\n"+toJSON(),e.fillInStackTrace());
		}
	}
	
	
}
