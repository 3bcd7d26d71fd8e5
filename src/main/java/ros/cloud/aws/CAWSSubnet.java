/*
 * Holds one EC2 subnet's ids, region, CIDR, display name and the poll time it was last seen, plus
 * the network address and mask parsed from the CIDR for settings keys and subnet removal.
 */
package ros.cloud.aws;

import java.math.BigInteger;

import ros.CROSUtils;

public class CAWSSubnet {
	
	String subnetid;
	String vpcid;
	String region;
	String cidr;
	String name;
	long lastSeen;
	
	public String getName() {
		return name;
	}

	public long getLastSeen() {
		return lastSeen;
	}

	BigInteger ip;
	BigInteger mask;
	String api_key;
	
	
	/**
	 * ip and mask stay null when cidr has no "/" or parsing fails, because the exception is
	 * swallowed.
	 */
	public CAWSSubnet(String api_key,String subnetid, String vpcid, String region, String cidr, String name, long polltime) {
		this.api_key=api_key;
		this.subnetid = subnetid;
		this.vpcid = vpcid;
		this.region = region;
		this.cidr = cidr;
		this.name = name;
		this.lastSeen = polltime;
		if(cidr.contains("/")) {
			String[] d =  cidr.split("/");
			try {
				ip = CROSUtils.inet_atob(d[0]);
				mask = CROSUtils.inet_atob(CROSUtils.inet_makeMaskFromBitLength(Integer.parseInt(d[1])));
			}catch (Exception e) {}
		}
	}
	
	public String toString() {
		return "CAWS Subnet:"+subnetid+" "+vpcid+" "+cidr+" "+region+" "+lastSeen+" "+name;
	}

	public String getSubnetid() {
		return subnetid;
	}

	public String getVpcid() {
		return vpcid;
	}

	public String getRegion() {
		return region;
	}

	public String getCidr() {
		return cidr;
	}

	/**
	 * ip and mask are parsed again only when the CIDR text changes; a "/24" suffix builds its mask
	 * from bit length 24.
	 */
	public void update(String vpcId, String thisregion, String cidrBlock, String name, long polltime) {
		this.vpcid = vpcId;
		this.region = thisregion;
		this.lastSeen = polltime;
		this.name = name;
		if(!this.cidr.equals(cidrBlock)) {
			this.cidr = cidrBlock;
			if(cidr.contains("/")) {
				String[] d =  cidr.split("/");
				try {
					ip = CROSUtils.inet_atob(d[0]);
					mask = CROSUtils.inet_atob(CROSUtils.inet_makeMaskFromBitLength(Integer.parseInt(d[1])));
				}catch (Exception e) {}
			}
		}
	}
	
	
}
