/*
 * Polls a device's CDP cache and LLDP remote tables over SNMP and hands each row to
 * CDevice.addLLDP as a CLLDPEntryBase, all stamped with one shared time. Each TableEvent holds the
 * requested columns in the order of the cdpCache or lldpRem array, so the column numbers passed to
 * text() follow that array order.
 */
package ros;

import java.math.BigInteger;
import java.util.List;

import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.util.TableEvent;

// Reads a device's neighbours from the CDP cache and the LLDP remote table over SNMP.
public class CLLDPManager {
	private static final Logger log = Logger.getLogger("CLLDPManager");

	// CISCO-CDP-MIB cdpCacheEntry columns: address, device id, device port, platform; index ifIndex.deviceIndex
	static final OID[] cdpCache = {new OID("1.3.6.1.4.1.9.9.23.1.2.1.1.4"), new OID("1.3.6.1.4.1.9.9.23.1.2.1.1.6"),
		new OID("1.3.6.1.4.1.9.9.23.1.2.1.1.7"), new OID("1.3.6.1.4.1.9.9.23.1.2.1.1.8")};
	// LLDP-MIB lldpRemEntry columns: port id, system name, system description; index timeMark.localPortNum.remIndex
	static final OID[] lldpRem = {new OID("1.0.8802.1.1.2.1.4.1.1.7"), new OID("1.0.8802.1.1.2.1.4.1.1.9"),
		new OID("1.0.8802.1.1.2.1.4.1.1.10")};

	ROS ros;

	public CLLDPManager(ROS ros) {
		this.ros = ros;
	}

	// Returns the number of neighbour rows read.
	public int getLLDP(CDevice dev) {
		long now = System.currentTimeMillis();
		int count = 0;
		List<TableEvent> l = CSNMPUtils.getTable(dev, cdpCache);
		if (l != null) {
			for (TableEvent e : l) {
				if (e == null || e.getColumns() == null || e.getIndex() == null) continue;
				// The first index part is the local ifIndex; columns 1, 2 and 3 give device id,
				// port and platform, and column 0 goes through cdpAddress.
				dev.addLLDP(new CLLDPEntryBase(dev, "cdp", e.getIndex().get(0), text(e, 1), cdpAddress(e), text(e, 2), text(e, 3), now));
				count++;
			}
		}
		l = CSNMPUtils.getTable(dev, lldpRem);
		if (l != null) {
			for (TableEvent e : l) {
				// Rows with fewer than two index parts are skipped, because the local port number
				// sits at index 1, after the time mark.
				if (e == null || e.getColumns() == null || e.getIndex() == null || e.getIndex().size() < 2) continue;
				// LLDP rows carry no address here, so peerAddress is empty and the local port
				// number is used as the ifindex.
				dev.addLLDP(new CLLDPEntryBase(dev, "lldp", e.getIndex().get(1), text(e, 1), "", text(e, 0), text(e, 2), now));
				count++;
			}
		}
		log.debug("getLLDP " + dev + " " + count);
		return count;
	}

	private static String text(TableEvent e, int col) {
		// A row shorter than the requested column yields an empty string instead of an exception.
		return e.getColumns().length <= col ? "" : CSNMPUtils.text(e.getColumns()[col]);
	}

	// cdpCacheAddress holds an IPv4 address as four octets.
	private static String cdpAddress(TableEvent e) {
		if (e.getColumns()[0] == null || !(e.getColumns()[0].getVariable() instanceof OctetString)) return "";
		byte[] b = ((OctetString) e.getColumns()[0].getVariable()).getValue();
		if (b.length != 4) return "";
		// Only four-octet values are converted, and the octets are read as an unsigned number:
		// 10,0,0,1 gives 167772161.
		return CROSUtils.inet_btoa(new BigInteger(1, b));
	}
}
