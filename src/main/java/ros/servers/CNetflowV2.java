/*
 * Adds nothing to CNetflowV1 except passing 2 as its version.
 */
package ros.servers;

import ros.ROS;

/**
 * Datagrams whose version word is 2, read as v1's: a 16-byte header and 48-byte records.
 */
public class CNetflowV2 extends CNetflowV1 {

	CNetflowV2(int modder, ROS ros) {
		super(modder, ros, 2);
	}
}
