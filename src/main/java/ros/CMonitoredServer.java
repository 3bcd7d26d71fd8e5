/*
 * Holds, for one server IP seen by a device, one CMonitoredApplication per watched port, and
 * routes each flow record to the application for the port on the server's side. A record whose
 * port is not watched is ignored and yields 0.
 */
package ros;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;

import ros.servers.CFlowRecord;

/**
 * A server that a device watches for first-packet-response times, with one CMonitoredApplication per watched port.
 */
public class CMonitoredServer {

	public BigInteger ipAddress;
	public CDevice device;
	public ConcurrentHashMap<Integer, CMonitoredApplication> ports = new ConcurrentHashMap<>();

	CMonitoredServer(BigInteger ipAddress, CDevice device) {
		this.ipAddress = ipAddress;
		this.device = device;
	}

	void addPort(int port) {
		// computeIfAbsent means that adding a port twice keeps the first application and its
		// state.
		ports.computeIfAbsent(port, p -> new CMonitoredApplication(p, this));
	}

	/**
	 * The server sent the flow, so the watched port is its source port. Returns the response time in ms, or 0.
	 */
	int addSourceRecord(BigInteger deviceip, CFlowRecord flowRecord) {
		CMonitoredApplication app = ports.get(flowRecord.srcport);
		return app == null ? 0 : app.addSourceRecord(deviceip, flowRecord);
	}

	/**
	 * The server received the flow, so the watched port is its destination port.
	 */
	int addDestRecord(BigInteger deviceip, CFlowRecord flowRecord) {
		// As in addSourceRecord, returns 0 when the destination port is not watched.
		CMonitoredApplication app = ports.get(flowRecord.dstport);
		return app == null ? 0 : app.addDestRecord(deviceip, flowRecord);
	}

	public String getIpAddressH() {
		return CROSUtils.inet_btoa(ipAddress);
	}

	public ConcurrentHashMap<Integer, CMonitoredApplication> getPorts() {
		return ports;
	}
}
