/*
 * Merges flow records into one composite record per time bucket and conversation key. The
 * constructor takes the first CFlowRecord, sets the client and server sides from flowRecord.server
 * and from whether an end device reported outif 0, copies attributes from fixed slots of
 * newForensicsObject, aligns startTime to a ROS.ZEROMQExpireDuration bucket, and computes hash
 * once. update then adds each record's counters to the client-to-server (1to2) or server-to-client
 * (2to1) totals and widens the time span. hashCode and equals compare the bucket and key fields,
 * so records with the same key in one bucket count as equal.
 */
package ros;

import java.math.BigInteger;
import java.util.Objects;

import ros.servers.CFlowRecord;

public class CCompositeFlowRecordZeroMQ {
	/**
	 * Copied from the reporting device; it plays no part in hash or equals.
	 */
	public BigInteger device;
	/**
	 * The constructor leaves every counter at zero, so a record's traffic is counted only when
	 * that record is passed to update.
	 */
	public int flows1to2;
	public int flows2to1;
	public long bytes1to2;
	public long bytes2to1;
	public long packets1to2;
	public long packets2to1;
	public long duration1to2;
	public long duration2to1;
	/**
	 * Sum of the positive flowRecord.spare values; dividing by responseCount gives the mean, e.g.
	 * spares 30 and 50 give 80 over 2, so 40.
	 */
	public int response1to2;
	public int responseCount1to2;
	public int response2to1;
	public int responseCount2to1;
	/**
	 * Fixed once in the constructor; update never recomputes it.
	 */
	public int hash;
	public BigInteger clientadd;
	public BigInteger serveradd;
	public int port;
	public int server;
	public int tos;
	public int srcas;
	public int dstas;
	public String appname;
	public String definedappname;
	public int flags;
	public int clientif;
	public int serverif;
	public long macsrc;
	public long macdst;
	public int proto;
	public String user;
	public String domain;
	public String url;
	public String fwextcode;
	public String fwevent;
	public String region;
	public String clientaccountid;
	public String serveraccountid;
	public String clientnetwork;
	public String servernetwork;
	public byte sourcetype;
	public byte trafficpath;
	public short clientvlan;
	public short servervlan;
	public String subnetid;
	public String instanceid;
	public BigInteger pktclientaddr;
	public BigInteger pktserveraddr;
	public String azid;
	public String sublocationtype;
	public String sublocationid;
	public String pktclientservice;
	public String pktserverservice;
	public String sessiondid;
	public byte nattype;

	@Override
	public String toString() {
		// Prints the precomputed hash and the bucketed start time, not truestartTime.
		return hashCode() + " " + startTime + " device:" + CROSUtils.inet_btoa(device) + " clientadd:" + CROSUtils.inet_btoa(clientadd) + " serveradd:"
				+ CROSUtils.inet_btoa(serveradd) + " port:" + port + " sessiondid:" + sessiondid + " nattype:" + nattype;
	}

	/**
	 * Latest end time seen; update only ever raises it.
	 */
	long endTime;

	/**
	 * A record with server == 1 was sent by the server side, so its traffic goes into the 2to1
	 * totals; any other value goes into 1to2.
	 */
	void update(CFlowRecord flowRecord) {
		if (flowRecord.endtime > endTime)
			endTime = flowRecord.endtime;
		if (flowRecord.starttime < truestartTime)
			this.truestartTime = flowRecord.starttime;
		if (flowRecord.server == 1) {
			bytes2to1 += flowRecord.bytes;
			packets2to1 += flowRecord.packets;
			flows2to1++;
			duration2to1 += flowRecord.duration;
			if (flowRecord.spare > 0) {
				response2to1 += flowRecord.spare;
				responseCount2to1++;
			}
		} else {
			bytes1to2 += flowRecord.bytes;
			packets1to2 += flowRecord.packets;
			flows1to2++;
			duration1to2 += flowRecord.duration;
			if (flowRecord.spare > 0) {
				response1to2 += flowRecord.spare;
				responseCount1to2++;
			}
		}
		// Keep the longest user name seen for this flow
		if ((flowRecord.user != null) && ((this.user == null) || (flowRecord.user.length() > this.user.length()))) {
			// A longer name replaces the current one and a name of equal length does not; the
			// domain is taken with it so that the two stay paired.
			this.user = flowRecord.user;
			this.domain = flowRecord.domain;
		}
		// Looked up the same way as in the constructor, a code of 0 too. Unknown codes map
		// to "".
		fwevent = flowRecord.device.customerData.fwEventCodes.getOrDefault(flowRecord.fwevent, "");
		fwextcode = flowRecord.device.customerData.fwExitCodes.getOrDefault(flowRecord.fwextcode, "");
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Start of the bucket, which is part of the key.
	 */
	public long startTime;

	public long getTruestartTime() {
		return truestartTime;
	}

	/**
	 * Earliest real start time; update only ever lowers it.
	 */
	public long truestartTime;

	public CCompositeFlowRecordZeroMQ(CFlowRecord flowRecord) {
		this.device = flowRecord.device.ip;
		this.truestartTime = flowRecord.starttime;
		this.endTime = flowRecord.endtime;
		// Align the start time to the expiry bucket
		this.startTime = flowRecord.starttime - (flowRecord.starttime % ROS.ZEROMQExpireDuration);
		this.server = flowRecord.server;
		// Source is the server here, so port comes from srcport. Interface, AS and MAC pairs keep
		// their order for an end device with outif 0 and are swapped otherwise; the other branch
		// does the reverse.
		if (flowRecord.server == 1) {
			this.serveradd = flowRecord.srcadd;
			this.port = flowRecord.srcport;
			this.clientadd = flowRecord.dstadd;
			if (flowRecord.device.isenddevice && (flowRecord.outif == 0)) {
				this.srcas = flowRecord.srcas;
				this.dstas = flowRecord.dstas;
				this.clientif = flowRecord.inif;
				this.serverif = flowRecord.outif;
				this.macsrc = flowRecord.macsrc;
				this.macdst = flowRecord.macdst;
			} else {
				this.clientif = flowRecord.outif;
				this.serverif = flowRecord.inif;
				this.srcas = flowRecord.dstas;
				this.dstas = flowRecord.srcas;
				this.macsrc = flowRecord.macdst;
				this.macdst = flowRecord.macsrc;
			}
			// Server-sent records leave user empty and let update supply it.
			this.user = "";
			// In each forensic pair (17/18, 12/13, 0/1, 3/4, 8/9) the first slot belongs to the
			// record's source side, so which slot fills the server field depends on direction.
			this.pktserverservice = (String) flowRecord.newForensicsObject[17].getValue();
			this.pktclientservice = (String) flowRecord.newForensicsObject[18].getValue();
			this.pktserveraddr = (BigInteger) flowRecord.newForensicsObject[12].getValue();
			this.pktclientaddr = (BigInteger) flowRecord.newForensicsObject[13].getValue();
			// Casting an Object to short unboxes it, so slot 0 must hold a Short or a
			// ClassCastException is thrown.
			this.servervlan = (short) flowRecord.newForensicsObject[0].getValue();
			this.clientvlan = (short) flowRecord.newForensicsObject[1].getValue();
			this.serveraccountid = (String) flowRecord.newForensicsObject[3].getValue();
			this.clientaccountid = (String) flowRecord.newForensicsObject[4].getValue();
			this.servernetwork = (String) flowRecord.newForensicsObject[8].getValue();
			this.clientnetwork = (String) flowRecord.newForensicsObject[9].getValue();
			// A null session id is stored as "" so that the hash and equals can use it without a
			// null check.
			this.sessiondid = flowRecord.sessionid == null ? "" : flowRecord.sessionid;
			this.nattype = flowRecord.nattype;
		} else {
			if (flowRecord.device.isenddevice && (flowRecord.outif == 0)) {
				this.clientif = flowRecord.outif;
				this.serverif = flowRecord.inif;

				this.srcas = flowRecord.dstas;
				this.dstas = flowRecord.srcas;
				this.macsrc = flowRecord.macdst;
				this.macdst = flowRecord.macsrc;
			} else {
				this.srcas = flowRecord.srcas;
				this.dstas = flowRecord.dstas;
				this.clientif = flowRecord.inif;
				this.serverif = flowRecord.outif;
				this.macsrc = flowRecord.macsrc;
				this.macdst = flowRecord.macdst;
			}
			this.port = flowRecord.dstport;
			this.clientadd = flowRecord.srcadd;

			this.serveradd = flowRecord.dstadd;
			this.user = flowRecord.user;
			this.pktclientservice = (String) flowRecord.newForensicsObject[17].getValue();
			this.pktserverservice = (String) flowRecord.newForensicsObject[18].getValue();
			this.pktclientaddr = (BigInteger) flowRecord.newForensicsObject[12].getValue();
			this.pktserveraddr = (BigInteger) flowRecord.newForensicsObject[13].getValue();
			this.clientvlan = (short) flowRecord.newForensicsObject[0].getValue();
			this.servervlan = (short) flowRecord.newForensicsObject[1].getValue();
			this.clientaccountid = (String) flowRecord.newForensicsObject[3].getValue();
			this.serveraccountid = (String) flowRecord.newForensicsObject[4].getValue();
			this.clientnetwork = (String) flowRecord.newForensicsObject[8].getValue();
			this.servernetwork = (String) flowRecord.newForensicsObject[9].getValue();
			this.sessiondid = flowRecord.sessionid == null ? "" : flowRecord.sessionid;
			this.nattype = flowRecord.nattype;
		}

		this.proto = flowRecord.proto;
		// The mask keeps tos in 0 to 255, e.g. a byte value of -1 becomes 255.
		this.tos = (flowRecord.tos & 255);
		this.flags = flowRecord.flags;
		this.url = flowRecord.url;
		this.domain = flowRecord.domain;
		this.fwevent = flowRecord.device.customerData.fwEventCodes.getOrDefault(flowRecord.fwevent, "");
		this.fwextcode = flowRecord.device.customerData.fwExitCodes.getOrDefault(flowRecord.fwextcode, "");

		// Application names come from the static ROS.customerData, while the firewall codes come
		// from the device's own customerData.
		this.appname = ROS.customerData.getApplicationName(flowRecord.appid, false);
		this.definedappname = ROS.customerData.getApplicationName(flowRecord.definedappid, false);

		this.region = (String) flowRecord.newForensicsObject[2].getValue();
		// Slots 5 and 6 must hold Byte objects for these unboxing casts.
		this.sourcetype = (byte) flowRecord.newForensicsObject[5].getValue();
		this.trafficpath = (byte) flowRecord.newForensicsObject[6].getValue();

		this.subnetid = (String) flowRecord.newForensicsObject[10].getValue();

		// Only an end device supplies an instance id; other devices store "".
		if (flowRecord.device.isenddevice)
			this.instanceid = (String) flowRecord.newForensicsObject[11].getValue();
		else
			this.instanceid = "";
		this.azid = (String) flowRecord.newForensicsObject[14].getValue();
		this.sublocationtype = (String) flowRecord.newForensicsObject[15].getValue();
		this.sublocationid = (String) flowRecord.newForensicsObject[16].getValue();

		// The sum wraps on int overflow and uses the raw firewall codes, not their mapped strings.
		// clientadd, serveradd, the account ids, region, instanceid and sessiondid must be
		// non-null here. Because addition ignores order, swapped values collide: clientif 1 with
		// serverif 2 gives the same hash as 2 with 1, and equals then tells them apart.
		this.hash = (int) startTime + clientadd.hashCode() + srcas + dstas + serveradd.hashCode() + (int) macsrc + (int) macdst + proto
				+ port + tos + flags + clientif + serverif + clientvlan + servervlan + flowRecord.fwevent + flowRecord.fwextcode
				+ clientaccountid.hashCode() + serveraccountid.hashCode() + region.hashCode() + instanceid.hashCode() + trafficpath
				+ sessiondid.hashCode();
	}

	public long getFlows1to2() {
		return flows1to2;
	}

	public long getFlows2to1() {
		return flows2to1;
	}

	public long getBytes1to2() {
		return bytes1to2;
	}

	public long getBytes2to1() {
		return bytes2to1;
	}

	public long getPackets1to2() {
		return packets1to2;
	}

	public long getPackets2to1() {
		return packets2to1;
	}

	public long getDuration1to2() {
		return duration1to2;
	}

	public long getDuration2to1() {
		return duration2to1;
	}

	public long getResponse1to2() {
		return response1to2;
	}

	public long getResponseCount1to2() {
		return responseCount1to2;
	}

	public long getResponse2to1() {
		return response2to1;
	}

	public long getResponseCount2to1() {
		return responseCount2to1;
	}

	public int getHash() {
		return hash;
	}

	public BigInteger getClientadd() {
		return clientadd;
	}

	public BigInteger getServeradd() {
		return serveradd;
	}

	public int getPort() {
		return port;
	}

	public int getTos() {
		return tos;
	}

	public int getFlags() {
		return flags;
	}

	public int getClientif() {
		return clientif;
	}

	public int getServerif() {
		return serverif;
	}

	public long getMacsrc() {
		return macsrc;
	}

	public int getSrcas() {
		return srcas;
	}

	public int getDstas() {
		return dstas;
	}

	public long getMacdst() {
		return macdst;
	}

	public int getProto() {
		return proto;
	}

	public String getUser() {
		return user;
	}

	public String getDomain() {
		return domain;
	}

	public String getUrl() {
		return url;
	}

	public String getFwextcode() {
		return fwextcode;
	}

	public String getFwevent() {
		return fwevent;
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object other) {

		if (this == other)
			return true;
		if (other == null || getClass() != other.getClass())
			return false;

		CCompositeFlowRecordZeroMQ that = (CCompositeFlowRecordZeroMQ) other;
		if (startTime != that.startTime)
			return false;
		if (!clientadd.equals(that.clientadd))
			return false;

		if (!serveradd.equals(that.serveradd))
			return false;
		// this.tos is already masked at construction; the mask on the other side keeps the
		// comparison within 0 to 255.
		if (tos != (that.tos & 0xFF))
			return false;
		if ((clientif != that.clientif) || flags != that.flags)
			return false;
		if (serverif != that.serverif || (srcas != that.srcas))
			return false;
		if ((dstas != that.dstas) || (servervlan != that.servervlan))
			return false;
		if (clientvlan != that.clientvlan)
			return false;
		if (!Objects.equals(fwevent, that.fwevent))
			return false;
		if (!Objects.equals(fwextcode, that.fwextcode))
			return false;
		if (!region.equals(that.region))
			return false;
		if (!serveraccountid.equals(that.serveraccountid))
			return false;
		if (!clientaccountid.equals(that.clientaccountid))
			return false;
		if ((macsrc != that.macsrc) || proto != that.proto || port != that.port)
			return false;
		if (trafficpath != that.trafficpath)
			return false;
		// Both constructor branches set sessiondid to a non-null value, so this check normally
		// runs.
		if (sessiondid != null && that.sessiondid != null) {
			if (!sessiondid.equals(that.sessiondid))
				return false;
		}
		return true;
	}
}
