package ros;

import java.math.BigInteger;
import java.util.Objects;

import org.json.JSONObject;

import ros.servers.CFlowRecord;

/**
 * The Kafka aggregate: flow records of one PTCExpireDuration bucket that share the client, server,
 * port, protocol, ToS, interfaces, AS numbers and MACs, with per-direction totals ("1to2" is client
 * to server). getRecord writes it as one JSON message.
 */
public class CCompositeFlowRecordPTC {
	public long startTime;
	public long truestartTime;
	long endTime;
	public int flows1to2;
	public int flows2to1;
	long bytes1to2;
	long bytes2to1;
	long packets1to2;
	long packets2to1;
	long duration1to2;
	long duration2to1;
	BigInteger clientadd;
	BigInteger serveradd;
	int port;
	int proto;
	int tos;
	int clientif;
	int serverif;
	int srcas;
	int dstas;
	long macsrc;
	long macdst;
	int appid;
	String user;
	String domain;
	String url;
	int hash;

	public CCompositeFlowRecordPTC(CFlowRecord flowRecord) {
		this.truestartTime = flowRecord.starttime;
		this.endTime = flowRecord.endtime;
		this.startTime = CROSUtils.getModTime(flowRecord.starttime, CCustomerData.ros_2.PTCExpireDuration);
		// A server value of 1 means the source is the server, so the record is turned round.
		boolean reversed = flowRecord.server == 1;
		this.clientadd = reversed ? flowRecord.dstadd : flowRecord.srcadd;
		this.serveradd = reversed ? flowRecord.srcadd : flowRecord.dstadd;
		this.port = reversed ? flowRecord.srcport : flowRecord.dstport;
		this.clientif = reversed ? flowRecord.outif : flowRecord.inif;
		this.serverif = reversed ? flowRecord.inif : flowRecord.outif;
		this.srcas = reversed ? flowRecord.dstas : flowRecord.srcas;
		this.dstas = reversed ? flowRecord.srcas : flowRecord.dstas;
		this.macsrc = reversed ? flowRecord.macdst : flowRecord.macsrc;
		this.macdst = reversed ? flowRecord.macsrc : flowRecord.macdst;
		this.user = reversed || flowRecord.user == null ? "" : flowRecord.user;
		this.domain = flowRecord.domain;
		this.url = flowRecord.url;
		this.proto = flowRecord.proto;
		this.tos = flowRecord.tos & 255;
		this.appid = flowRecord.appid;
		this.hash = Objects.hash(startTime, clientadd, serveradd, port, proto, tos, clientif, serverif, srcas, dstas, macsrc, macdst);
	}

	public void update(CFlowRecord flowRecord) {
		if (flowRecord.endtime > endTime)
			endTime = flowRecord.endtime;
		if (flowRecord.starttime < truestartTime)
			truestartTime = flowRecord.starttime;
		if (flowRecord.server == 1) {
			flows2to1++;
			bytes2to1 += flowRecord.bytes;
			packets2to1 += flowRecord.packets;
			duration2to1 += flowRecord.duration;
		} else {
			flows1to2++;
			bytes1to2 += flowRecord.bytes;
			packets1to2 += flowRecord.packets;
			duration1to2 += flowRecord.duration;
		}
		// Keep the longest user name seen for this flow
		if (flowRecord.user != null && flowRecord.user.length() > user.length()) {
			user = flowRecord.user;
			domain = flowRecord.domain;
		}
	}

	/** Appends the aggregate, as seen by the device at ip, as one JSON object. */
	public void getRecord(StringBuffer sb, BigInteger ip) {
		sb.append(new JSONObject().put("device", CROSUtils.inet_btoa(ip)).put("starttime", startTime).put("truestarttime", truestartTime)
				.put("endtime", endTime).put("client", CROSUtils.inet_btoa(clientadd)).put("server", CROSUtils.inet_btoa(serveradd))
				.put("port", port).put("proto", proto).put("tos", tos).put("clientif", clientif).put("serverif", serverif)
				.put("srcas", srcas).put("dstas", dstas).put("macsrc", macsrc).put("macdst", macdst).put("appid", appid)
				.put("appname", ROS.customerData.getApplicationName(appid, false)).put("user", user).put("domain", domain).put("url", url)
				.put("flows1to2", flows1to2).put("bytes1to2", bytes1to2).put("packets1to2", packets1to2).put("duration1to2", duration1to2)
				.put("flows2to1", flows2to1).put("bytes2to1", bytes2to1).put("packets2to1", packets2to1).put("duration2to1", duration2to1)
				.toString());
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
		CCompositeFlowRecordPTC that = (CCompositeFlowRecordPTC) other;
		return startTime == that.startTime && port == that.port && proto == that.proto && tos == that.tos && clientif == that.clientif
				&& serverif == that.serverif && srcas == that.srcas && dstas == that.dstas && macsrc == that.macsrc && macdst == that.macdst
				&& Objects.equals(clientadd, that.clientadd) && Objects.equals(serveradd, that.serveradd);
	}
}
