/*
 * Computes each attribute when a JMX client reads it; nothing is cached, and the device and flow
 * totals walk every customer on each read.
 */
package ros;

// The JMX MBean ROS registers at startup.
public class CValletiaStatus implements CValletiaStatusMBean {
	final ROS ros;

	public CValletiaStatus(ROS ros) {
		this.ros = ros;
	}

	@Override
	public String getVersion() {
		return ros.versionMajor + "." + ros.versionMinor;
	}

	@Override
	public long getUptime() {
		return System.currentTimeMillis() - ROS.startTime;
	}

	@Override
	public int getDevices() {
		int n = 0;
		for (CCustomerData c : ros.customers.values()) n += c.devices.size();
		return n;
	}

	@Override
	public long getFlowsPerSecond() {
		long n = 0;
		for (CCustomerData c : ros.customers.values()) for (CDevice d : c.devices.values()) n += d.flowsPerSecond();
		return n;
	}

	@Override
	public long getMemoryUsed() {
		Runtime r = Runtime.getRuntime();
		// The heap currently allocated minus its free part, so the value moves with garbage
		// collection.
		return r.totalMemory() - r.freeMemory();
	}
}
