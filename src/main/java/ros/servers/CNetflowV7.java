/*
 * Reuses the v5 decoder with version 7 and a 52-byte record stride; process reads the interval
 * only for v5.
 */
package ros.servers;

import ros.ROS;

/**
 * NetFlow v7 (Catalyst switches): the v5 record layout extended to 52 bytes, no sampling field.
 */
public class CNetflowV7 extends CNetflowV5 {

	CNetflowV7(int modder, ROS ros) {
		super(modder, ros, 7);
		recordSize = 52;
	}
}
