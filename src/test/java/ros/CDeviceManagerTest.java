/*
 * Checks that oidOfProbeClass turns a probe class name's trailing digit groups into a dotted OID
 * (null without them), and that getOIDPoller, after loadProbeClasses, maps a sysObjectID to a
 * probe class. A leading dot is accepted, an OID of the 1.3.6.1.4.1.9 tree not matched exactly
 * goes to CiscoProbes, and others fall back to CSNMPProbeBase, even 41916.3.2.55, which only
 * begins like a known OID.
 */
package ros;

import static org.junit.Assert.*;

import org.junit.Test;

public class CDeviceManagerTest {

	@Test
	public void probeClassIsPickedBySysObjectID() {
		assertEquals("1.3.6.1.4.1.4526.100.11.16", CDeviceManager.oidOfProbeClass("CSNMP_Probe_NetGear_M4100_1_3_6_1_4_1_4526_100_11_16"));
		assertNull(CDeviceManager.oidOfProbeClass("CSNMP_Probe_none"));
		CDeviceManager m = CDeviceManager.getInstance();
		m.loadProbeClasses();
		assertEquals("ros.snmpprobes.CSNMP_Probe_SG200_1_3_6_1_4_1_9_6_1_88_26_1", m.getOIDPoller(".1.3.6.1.4.1.9.6.1.88.26.1"));
		assertEquals("ros.snmpprobes.CSNMP_Probe_viptela_1_3_6_1_4_1_41916_3_2_5", m.getOIDPoller("1.3.6.1.4.1.41916.3.2.5"));
		assertEquals("ros.snmpprobes.CiscoProbes", m.getOIDPoller("1.3.6.1.4.1.9.1.1208"));
		assertEquals("ros.snmpprobes.CSNMPProbeBase", m.getOIDPoller("1.3.6.1.4.1.99.1"));
		assertEquals("ros.snmpprobes.CSNMPProbeBase", m.getOIDPoller("1.3.6.1.4.1.41916.3.2.55"));
	}
}
