/*
 * A standard MBean contract: each getter appears as a read-only attribute named without get.
 */
package ros;

// JMX view of the server's state (registered as ros:name=ros.CValletiaStatus).
public interface CValletiaStatusMBean {
	String getVersion();

	long getUptime();

	int getDevices();

	long getFlowsPerSecond();

	long getMemoryUsed();
}
