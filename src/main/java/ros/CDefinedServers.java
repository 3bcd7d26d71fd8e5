/*
 * Holds one configured server definition (protocol, IP list, port list) and classifies flow
 * records against it. The constructor stores the raw strings and calls update(), which gets an
 * appid from the customer data for the name, then parses the IP text into single addresses, ranges
 * and masked subnets, the port text into single ports and ranges, and the protocol into an IP
 * protocol number. match() checks these against a flow, records itself into the matcher and counts
 * hits. save() writes only the raw strings back, inserting or updating by id.
 */
package ros;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

import ros.servers.CFlowRecord;

public class CDefinedServers {
	private static Logger log = Logger.getLogger("CDefinedServers");
	int id;
	public int appid;
	int rank;
	String name;
	String description;
	CCustomerData customerData;
	String ips;
	String ports;
	String protocol;
	/**
	 * Incremented only by match() on a successful match; save() does not persist it.
	 */
	long hits = 0;
	/**
	 * @return the hits
	 */
	public long getHits() {
		return hits;
	}
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	/**
	 * @return the rank
	 */
	public int getRank() {
		return rank;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @return the customerData
	 */
	public CCustomerData getCustomerData() {
		return customerData;
	}
	/**
	 * @return the ips
	 */
	public String getIps() {
		return ips;
	}
	/**
	 * @return the ports
	 */
	public String getPorts() {
		return ports;
	}
	/**
	 * @return the protocol
	 */
	public String getProtocol() {
		return protocol;
	}
	/**
	 * @return the appid
	 */
	public int getAppid() {
		return appid;
	}
	public CDefinedServers(CCustomerData customerData,int id, int rank, String name, String description, String ips,
			String ports, String protocol) {
		super();
		this.customerData=customerData;
		this.id = id;
		this.rank = rank;
		this.name = name;
		this.ips = ips;
		this.ports = ports;
		this.description = description;
		this.protocol = protocol;
		// Must run last because update() reads name, ips, ports and protocol; a null ips, ports or
		// protocol throws NullPointerException here, from isEmpty() or the string switch.
		update();
	}

	void update() {
		appid = customerData.addFWEventToAppid(name);
		updateIPs();
		updatePorts();
		updateProtocol();
	}
	/**
	 * -1 acts as a wildcard in matchProtocol(); 6 and 17 are the IP protocol numbers for TCP and
	 * UDP. Only exact lowercase "tcp" and "udp" are recognised, so "TCP" or an empty string
	 * matches every protocol.
	 */
	int theProtocol=-1;
	private void updateProtocol() {
		switch(protocol) {
		case "tcp":
			theProtocol =6;
			break;
		case "udp":
			theProtocol =17;
			break;
		default:
			theProtocol =-1;
			break;
		}
	}
		
	/**
	 * With both IPs and ports set, the IP and the port must match on the same side: an IP matching
	 * the source (1) with a port matching the destination (2) returns 0. Port-only definitions
	 * fill the matcher's serverPort slot and IP-only ones fill serverIP. When both lists are
	 * empty, nothing matches even if the protocol does.
	 */
	public int match(CFlowRecord flowRecord,CDefinedServerMatcher matcher) {
		/* 0 False
		 * 1-> source match
		 * 2-> dest match
		 */
		if(matchProtocol(flowRecord)) {
			if(!ports.isEmpty()) {
				if(!ips.isEmpty()) {
					int ipsi = matchIP(flowRecord);
					int portsi = matchPort(flowRecord);
					if(ipsi == portsi && ipsi != 0) {
						hits++;
						matcher.serverIPPort=this;
						matcher.serverIPPortPos=ipsi;
						return ipsi;
					} else {
						return 0;
					}
				} else {
					int t =matchPort(flowRecord); 
					if(t >0) {
						hits++;
						matcher.serverPort = this;
						matcher.serverPortPos =t;
						return t;
					}
				}
			} else {
				if(!ips.isEmpty()) {
					int t =matchIP(flowRecord);
					if(t >0) {
						matcher.serverIP = this;
						matcher.serverIPPos=t;
						hits++;
						return t;
					}
				}
			}
		}
		return 0;
	}
	
	public boolean matchProtocol(CFlowRecord flowRecord) {
		if(theProtocol ==-1 || flowRecord.proto == theProtocol ) {
			return true;
		}
		return false;
	}

	/**
	 * Single ports are checked source then destination before any range, so source wins when both
	 * sides match. Within ranges, bounds are inclusive and the first range hitting either side
	 * decides: for range 1000-2000 and srcport 1500, the result is 1.
	 */
	public int matchPort(CFlowRecord flowRecord) {
		if(individualsPorts.contains(flowRecord.srcport)) {
			return 1;
		} else {
			if(individualsPorts.contains(flowRecord.dstport)) {
				return 2;
			} else {
				for (Integer[] d:rangesPorts) {
					if(flowRecord.srcport>=d[0] && flowRecord.srcport<=d[1]) {
						return 1;
					} else if(flowRecord.dstport>=d[0] && flowRecord.dstport<=d[1]) {
						return 2;
					}
				}
			}
		}
		return 0;
	}
	/**
	 * Checks single addresses, then inclusive ranges, then subnets, each source before
	 * destination. A subnet matches when the address ANDed with the stored mask d[1] equals the
	 * stored network d[0], which updateIPs() pre-masked.
	 */
	public int matchIP(CFlowRecord flowRecord) {
		if(individualIPs.contains(flowRecord.srcadd)) {
			return 1;
		} else {
			if(individualIPs.contains(flowRecord.dstadd)) {
				return 2;
			} else {
				for(BigInteger[] d:rangesIPs) {
					if(flowRecord.srcadd.compareTo(d[0])>-1 && flowRecord.srcadd.compareTo(d[1])<1){
						return 1;
					}
					if(flowRecord.dstadd.compareTo(d[0])>-1 && flowRecord.dstadd.compareTo(d[1])<1){
						return 2;
					}
				}
				for(BigInteger[] d:subnetsIPs) {
					if(flowRecord.srcadd.and(d[1]).equals(d[0])) {
						return 1;
					} else {
						if(flowRecord.dstadd.and(d[1]).equals(d[0])) {
							return 2;
						}
					}
				}
			}
		}
		return 0;
	}
	/**
	 * Builds a one-line summary: protocol number, then IPs ("I:" single, "R:" range, "S:"
	 * network/mask, each rendered back to address form), then ports reusing the same "I:" and "R:"
	 * prefixes.
	 */
	public String details() {
		StringBuilder sb = new StringBuilder();
		sb.append ( "p:"+theProtocol+" ");
		Iterator<BigInteger> it = individualIPs.iterator();
		while(it.hasNext()) {
			sb.append( " I:"+CROSUtils.inet_btoa(it.next())+" ");
		}
		for(int i=0;i<rangesIPs.size();++i) {
			BigInteger[] t= rangesIPs.get(i);
			sb.append( " R:"+CROSUtils.inet_btoa(t[0])+"-"+CROSUtils.inet_btoa(t[1]));
		}
		for(int i=0;i<subnetsIPs.size();++i) {
			BigInteger[] t= subnetsIPs.get(i);
			sb.append( " S:"+CROSUtils.inet_btoa(t[0])+"/"+CROSUtils.inet_btoa(t[1]));
		}
		Iterator<Integer> itp = individualsPorts.iterator();
		while(itp.hasNext()) {
			sb.append( " I:"+String.valueOf(itp.next())+" ");
		}
		for(int i=0;i<rangesPorts.size();++i) {
			Integer[] r = rangesPorts.get(i);
			sb.append( " R:"+r[0] +"-"+r[1]);
		}
		return sb.toString();
	}
	private void updatePorts() {
		HashSet<Integer> newindividuals = new HashSet<>();
		ArrayList<Integer[]> newranges= new ArrayList<>();
		if(!ports.isEmpty()) {
			// Commas split the list; spaces inside each piece are then turned into commas, so "80
			// 443,1000-2000" yields 80, 443 and the range 1000-2000.
			for(String s:ports.split(",")) {
				s= s.replaceAll("  ", " ");
				s= s.replaceAll(" ", ",");
				for(String d:s.split(",")) {
					// spaces next to commas leave empty tokens
					if(d.isEmpty()) {
						continue;
					}
					if(d.contains("-")) {
						String[] r = d.split("-");
						int leftin = Integer.parseInt(r[0]);
						int rightin = Integer.parseInt(r[1]);
						// "80-80" collapses to the single port 80, and a reversed "2000-1000" is
						// stored as {1000,2000}, so matchPort() can assume low <= high.
						if(leftin==rightin) {
							newindividuals.add(leftin);
						} else {
							if (leftin<rightin)
								newranges.add(new Integer[] {leftin,rightin});
							else
								newranges.add(new Integer[] {rightin,leftin});
						}
					} else {
						newindividuals.add(Integer.parseInt(d));
					}
				}
			}
		}
		// The sets are built locally and swapped in only at the end, so a NumberFormatException
		// from a bad token leaves the previous sets in place.
		individualsPorts = newindividuals;
		rangesPorts=newranges;		
	}
	/**
	 * Field initializers run after super() and before the constructor body, so update() replaces
	 * these empty collections rather than being overwritten by them.
	 */
	HashSet<Integer> individualsPorts = new HashSet<>();
	ArrayList<Integer[]> rangesPorts = new ArrayList<>();

	HashSet<BigInteger> individualIPs = new HashSet<>(); 
	ArrayList<BigInteger[]> rangesIPs = new ArrayList<>();
	ArrayList<BigInteger[]> subnetsIPs = new ArrayList<>();

	private void updateIPs() {
		HashSet<BigInteger> newindividuals = new HashSet<>(); 
		ArrayList<BigInteger[]> newranges = new ArrayList<>();
		ArrayList<BigInteger[]> newsubnets = new ArrayList<>();
		if(!ips.isEmpty()) {
			for(String s:ips.split(",")) {
				s=s.replaceAll("  ", " ");
				s= s.replaceAll(" ", ",");
				for(String d:s.split(",")) {
					// spaces next to commas leave empty tokens
					if(d.isEmpty()) {
						continue;
					}
					if(d.contains("-")) {
						String[] r = d.split("-");
						BigInteger leftin = CROSUtils.inet_atob(r[0]);
						BigInteger rightin = CROSUtils.inet_atob(r[1]);
						// BigInteger.compareTo returns exactly -1, 0 or 1, so the three cases
						// cover every result: ordered range, single address, or reversed range
						// swapped to {low, high}.
						switch(leftin.compareTo(rightin)) {
						case -1:
							newranges.add(new BigInteger[] {leftin,rightin});
							break;
						case 0:
							newindividuals.add(leftin);
							break;
						default:
							newranges.add(new BigInteger[] {rightin,leftin});
							break;
						}
					} else 	if(d.contains("/")) {
						String[] r =d.split("/");
						// A mask part longer than two characters is read as an address-form mask;
						// otherwise it is a prefix length converted to a mask. In both cases the
						// network is stored already ANDed with the mask.
						if(r[1].length()>2) {
							newsubnets.add(new BigInteger[] { CROSUtils.inet_atob(r[0]).and(CROSUtils.inet_atob(r[1])),CROSUtils.inet_atob(r[1]) });
						} else {
							newsubnets.add(new BigInteger[] {CROSUtils.inet_atob(r[0]).and(CROSUtils.inet_atob( CROSUtils.inet_makeMaskFromBitLength(Integer.parseInt(r[1])))) , CROSUtils.inet_atob( CROSUtils.inet_makeMaskFromBitLength(Integer.parseInt(r[1])))});
						}
					} else {
						log.warn(d);
						newindividuals.add(CROSUtils.inet_atob(d));
					}
				}
			}
		}
		individualIPs = newindividuals;
		rangesIPs =newranges;
		subnetsIPs =newsubnets;
	}
	/**
	 * Looks up the row count for the id, then inserts or updates. Parsed forms, appid and hits are
	 * not stored.
	 */
	void save(CDatabaseManager databaseManager) {
		if (databaseManager.getLongFromDB("select count(*)::bigint from definedservers where id=? ",new Object [] {id},0l)==0) {
			databaseManager.executePrepared("insert into definedservers (id,rank,name,descr,ips,ports,protocol) values (?,?,?,?,?,?,?)",
					new Object [] {id,rank,name,description,ips,ports,protocol});
		} else {
			databaseManager.executePrepared("update definedservers set name=?, descr=? , rank=? ,ips=?, ports=? , protocol=? Where id=?",
					new Object [] {name,description,rank,ips,ports,protocol,id});
		}
	}
}
