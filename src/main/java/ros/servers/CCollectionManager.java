/*
 * init runs one pass immediately. run repeats the pass after each sleep until ROS.keepRunning
 * turns false or the thread is interrupted.
 */
package ros.servers;

import org.apache.log4j.Logger;

import ros.CCustomerData;
import ros.CDevice;
import ros.ROS;

/**
 * Periodic housekeeping of flow collection: once a minute every device checks its forensics disk
 * budget (CDevice.checkDSP, itself limited to one check per 30 minutes).
 */
public class CCollectionManager implements Runnable {

	private static final Logger log = Logger.getLogger("CCollectionManager");
	static final long period = 60 * 1000L;
	ROS ros;

	public CCollectionManager(ROS ros) {
		this.ros = ros;
	}

	/**
	 * First pass at startup, for the devices already loaded.
	 */
	public void init() {
		check(System.currentTimeMillis());
	}

	void check(long now) {
		CCustomerData cd = ROS.customerData;
		// Before customer data or its device table exists, the pass is skipped and tried again on
		// the next cycle.
		if (cd == null || cd.devices == null) {
			return;
		}
		for (CDevice dev : cd.devices.values()) {
			dev.checkDSP(now);
		}
	}

	@Override
	public void run() {
		while (ROS.keepRunning) {
			try {
				Thread.sleep(period);
				check(System.currentTimeMillis());
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				log.warn(e, e.fillInStackTrace());
			}
		}
	}
}
