/*
 * Passes CKSpaceSaving its own table, the device ip and ifindex as the row prefix, and an owner
 * condition on both columns, so saving and reading back work per interface and direction.
 */
package ros;

/**
 * Space-saving top-N counter of one interface and direction, saved to summarytrafficinterfacein or summarytrafficinterfaceout.
 */
public class CKSpaceSavingInterface extends CKSpaceSaving {

	CKSpaceSavingInterface(CInterface anInterface, int capacity, int topN, int type, boolean in) {
		super(in ? "summarytrafficinterfacein" : "summarytrafficinterfaceout", anInterface.device.ip + "\t" + anInterface.ifindex + "\t",
				"device=? and ifindex=?", new Object[] { anInterface.device.ip, anInterface.ifindex }, capacity, topN, type);
	}
}
