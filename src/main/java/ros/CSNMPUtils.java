/*
 * Reads system, interface, address and bridge data from SNMP devices, and answers single gets and
 * table walks for other code. Every call opens a Session from a profile, sends one GET or walks
 * columns with TableUtils, and closes the session again, so nothing is kept between calls. The
 * CDevice overloads use the device's stored profile, count each outcome in snmpFails or
 * snmpSuccesses, and record failures on the device. The ip/port overloads build a profile from
 * plain arguments. Timeouts, error statuses and exceptions come back as null, false or the
 * caller's default rather than being thrown.
 */
package ros;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * SNMP access (snmp4j) for devices and ad-hoc queries. A profile is the snmpcommunity JSON:
 * {version:1|2, string:base64 community} or {version:3, user, pass, privpass, context (base64), auth, priv},
 * with optional retries and timeout.
 */
public class CSNMPUtils {
	private static final Logger log = Logger.getLogger("CSNMPUtils");

	/**
	 * Scalars carry the .0 instance so that a single GET can fetch them.
	 */
	public static final OID sysDescr = new OID("1.3.6.1.2.1.1.1.0");
	public static final OID sysObjectID = new OID("1.3.6.1.2.1.1.2.0");
	public static final OID sysUpTime = new OID("1.3.6.1.2.1.1.3.0");
	public static final OID sysName = new OID("1.3.6.1.2.1.1.5.0");
	public static final OID sysLocation = new OID("1.3.6.1.2.1.1.6.0");

	/**
	 * Column OIDs carry no instance and are walked with getTable; the row index comes back in each
	 * TableEvent.
	 */
	public static final OID ifIndex = new OID("1.3.6.1.2.1.2.2.1.1");
	public static final OID ifDescr = new OID("1.3.6.1.2.1.2.2.1.2");
	public static final OID ifType = new OID("1.3.6.1.2.1.2.2.1.3");
	public static final OID ifSpeed = new OID("1.3.6.1.2.1.2.2.1.5");
	public static final OID ifPhysAddress = new OID("1.3.6.1.2.1.2.2.1.6");
	public static final OID ifAdminStatus = new OID("1.3.6.1.2.1.2.2.1.7");
	public static final OID ifOperStatus = new OID("1.3.6.1.2.1.2.2.1.8");
	public static final OID ifLastChange = new OID("1.3.6.1.2.1.2.2.1.9");
	public static final OID ifInOctets = new OID("1.3.6.1.2.1.2.2.1.10");
	public static final OID ifInUcastPkts = new OID("1.3.6.1.2.1.2.2.1.11");
	public static final OID ifInErrors = new OID("1.3.6.1.2.1.2.2.1.14");
	public static final OID ifOutOctets = new OID("1.3.6.1.2.1.2.2.1.16");
	public static final OID ifOutUcastPkts = new OID("1.3.6.1.2.1.2.2.1.17");
	public static final OID ifOutErrors = new OID("1.3.6.1.2.1.2.2.1.20");
	public static final OID ifName = new OID("1.3.6.1.2.1.31.1.1.1.1");
	public static final OID ifHCInOctets = new OID("1.3.6.1.2.1.31.1.1.1.6");
	public static final OID ifHCOutOctets = new OID("1.3.6.1.2.1.31.1.1.1.10");
	public static final OID ifHighSpeed = new OID("1.3.6.1.2.1.31.1.1.1.15");
	public static final OID ifAlias = new OID("1.3.6.1.2.1.31.1.1.1.18");

	public static final OID ipAdEntAddr = new OID("1.3.6.1.2.1.4.20.1.1");
	public static final OID ipAdEntIfIndex = new OID("1.3.6.1.2.1.4.20.1.2");
	public static final OID ipAdEntNetMask = new OID("1.3.6.1.2.1.4.20.1.3");
	public static final OID ipNetToMediaIndex = new OID("1.3.6.1.2.1.4.22.1.1");
	public static final OID ipNetToMediaPhysAddress = new OID("1.3.6.1.2.1.4.22.1.2");
	public static final OID ipNetToMediaNetAddress = new OID("1.3.6.1.2.1.4.22.1.3");

	// BRIDGE-MIB and Q-BRIDGE-MIB
	public static final OID dot1dBasePortIfIndex = new OID("1.3.6.1.2.1.17.1.4.1.2");
	public static final OID dot1dTpFdbAddress = new OID("1.3.6.1.2.1.17.4.3.1.1");
	public static final OID dot1dTpFdbPort = new OID("1.3.6.1.2.1.17.4.3.1.2");
	public static final OID dot1qTpFdbPort = new OID("1.3.6.1.2.1.17.7.1.2.2.1.2");
	// forwarding table indexed by vlan.mac, and static VLAN names indexed by vlan, as the SG200 probe reads them
	public static final OID ciscoSB200VlanTable = dot1qTpFdbPort;
	public static final OID rldot1qVlanStaticName = new OID("1.3.6.1.2.1.17.7.1.4.3.1.1");
	// CISCO-VTP-MIB vtpVlanTable columns of management domain 1, so the row index is the VLAN id
	public static final OID vtpVlanState = new OID("1.3.6.1.4.1.9.9.46.1.3.1.1.2.1");
	public static final OID vtpVlanType = new OID("1.3.6.1.4.1.9.9.46.1.3.1.1.3.1");
	public static final OID vtpVlanName = new OID("1.3.6.1.4.1.9.9.46.1.3.1.1.4.1");
	public static final OID vtpVlanIfIndex = new OID("1.3.6.1.4.1.9.9.46.1.3.1.1.18.1");

	/**
	 * Tries the device's own profile first, then each customer profile, with a sysObjectID get. The
	 * first that answers becomes the device's profile (keeping its settingSNMPIP). snmpOK tells
	 * whether any answered.
	 */
	public static boolean findCommunity(CDevice dev, JSONArray communities) {
		// The device's own profile goes first, so a working setting is kept without probing the
		// customer profiles. If the device has no versioned profile and there are no customer
		// profiles, nothing is tried and the method reports failure.
		List<JSONObject> tries = new ArrayList<>();
		if (dev.snmpCommunity != null && dev.snmpCommunity.has("version")) tries.add(dev.snmpCommunity);
		for (int i = 0; i < communities.length(); i++) tries.add(communities.getJSONObject(i));
		for (JSONObject c : tries) {
			VariableBinding[] vb = get(dev.getSNMPIP(), dev.getSNMPPort(), c, null, new OID[]{sysObjectID});
			// Success needs a reply with no error status and a sysObjectID that is present and not
			// an SNMP exception value.
			if (vb != null && vb[0].getVariable() != null && !vb[0].getVariable().isException()) {
				// Identity comparison: when the device's own profile answered, nothing is
				// replaced.
				if (c != dev.snmpCommunity) {
					// A copy is stored, so putting settingSNMPIP on it leaves the shared customer
					// entry in communities unchanged.
					JSONObject n = new JSONObject(c.toString());
					if (dev.snmpCommunity != null && dev.snmpCommunity.has("settingSNMPIP")) n.put("settingSNMPIP", dev.snmpCommunity.get("settingSNMPIP"));
					dev.setSnmpCommunity(n);
				}
				dev.snmpOK = true;
				dev.snmpSuccesses++;
				return true;
			}
		}
		log.debug("findCommunity no answer from " + dev.getSNMPIP() + " with " + tries.size() + " profiles");
		dev.snmpOK = false;
		dev.snmpFails++;
		return false;
	}

	public static boolean getSystemDetails(CDevice dev) {
		long start = System.currentTimeMillis();
		VariableBinding[] vb = get(dev, new OID[]{sysDescr, sysObjectID, sysUpTime, sysName, sysLocation});
		// The timing is recorded even on failure, with -1 as the count. Otherwise the count is the
		// number of bindings returned.
		dev.addSNMPTiming(start, System.currentTimeMillis() - start, "getSystemDetails", vb == null ? -1 : vb.length);
		if (vb == null) return false;
		// Bindings come back in request order: 0 descr, 1 object id, 2 uptime, 3 name, 4 location.
		// An exception uptime becomes 0, and an exception object id leaves the object id unset.
		dev.setsysDescr(vb[0].getVariable().toString());
		dev.getsysUpTime(vb[2].getVariable().isException() ? 0 : vb[2].getVariable().toLong());
		dev.setsysName(vb[3].getVariable().toString());
		dev.setsysLocation(vb[4].getVariable().toString());
		if (!vb[1].getVariable().isException()) dev.setsysObjectid(vb[1].getVariable().toString());
		return true;
	}

	/**
	 * Reads ifTable and ifXTable and adds or refreshes each interface. The speed is ifHighSpeed
	 * (Mbit/s) when set, else ifSpeed. Returns false when the device does not answer.
	 */
	public static boolean getInterfaceDetails(CDevice dev) {
		long start = System.currentTimeMillis();
		// Only a failed ifTable walk fails the method. A failed ifXTable walk just leaves name,
		// alias and high speed empty or zero.
		List<TableEvent> l = getTable(dev, new OID[]{ifIndex, ifDescr, ifType, ifSpeed, ifPhysAddress, ifAdminStatus, ifOperStatus, ifLastChange});
		dev.addSNMPTiming(start, System.currentTimeMillis() - start, "getInterfaceDetails", l == null ? -1 : l.size());
		if (l == null) return false;
		HashMap<String, TableEvent> x = new HashMap<>();
		List<TableEvent> lx = getTable(dev, new OID[]{ifName, ifHighSpeed, ifAlias});
		// ifXTable rows are keyed by their row index string so each ifTable row can find its
		// partner, for example index 3 in both tables.
		if (lx != null) for (TableEvent e : lx) if (e.getIndex() != null) x.put(e.getIndex().toString(), e);
		for (TableEvent e : l) {
			// Rows without an ifIndex value are skipped.
			if (e.getColumns() == null || e.getColumns()[0] == null) continue;
			VariableBinding[] c = e.getColumns();
			TableEvent ex = x.get(e.getIndex().toString());
			long speed = toLong(c[3]);
			long high = ex == null ? 0 : toLong(ex.getColumns()[1]);
			// ifHighSpeed counts Mbit/s, so 10000 becomes 10000000000 and replaces ifSpeed. When
			// it is 0 or missing, ifSpeed is used as read.
			if (high > 0) speed = high * 1000000L;
			// Missing columns read as 0 or empty text through toLong and text. A missing physical
			// address gives MAC 0. The same speed is passed for both speed arguments.
			dev.addInterfaceFromSNMP(c[0].getVariable().toInt(), text(c[1]), ex == null ? "" : text(ex.getColumns()[2]), ex == null ? "" : text(ex.getColumns()[0]),
					(int) toLong(c[2]), (int) toLong(c[5]), (int) toLong(c[6]), speed, speed, c[4] == null ? 0 : CROSUtils.macToLong(c[4].getVariable().toString()), toLong(c[7]), false);
		}
		return true;
	}

	public static boolean getInterfaceIPs(CDevice dev) {
		long start = System.currentTimeMillis();
		List<TableEvent> l = getTable(dev, new OID[]{ipAdEntAddr, ipAdEntIfIndex, ipAdEntNetMask});
		dev.addSNMPTiming(start, System.currentTimeMillis() - start, "getInterfaceIPs", l == null ? -1 : l.size());
		if (l == null) return false;
		for (TableEvent e : l) {
			VariableBinding[] c = e.getColumns();
			// Rows lacking the address or the ifIndex are skipped. A missing mask is passed as
			// zero.
			if (c == null || c[0] == null || c[1] == null) continue;
			BigInteger mask = c[2] == null ? BigInteger.ZERO : CROSUtils.inet_atob(c[2].getVariable().toString());
			dev.addInterfaceIPFromSNMP(CROSUtils.inet_atob(c[0].getVariable().toString()), mask, c[1].getVariable().toInt());
		}
		return true;
	}

	public static void getIPNetToMedia(CDevice dev, long now) {
		ros.snmpprobes.CiscoProbes.getIPNetToMedia(dev, now);
	}

	public static List<TableEvent> getTable(CDevice dev, OID[] oids) {
		// A null indexed walks the device's default instance, not a VLAN one.
		return getTable(dev, oids, null);
	}

	/**
	 * Walks the columns on the device. indexed (a VLAN number, "-1" for none) reads the VLAN's own
	 * bridge instance: community@vlan for v1/v2c, context vlan-<n> for v3. A failed walk is counted
	 * on the device and gives null.
	 */
	public static List<TableEvent> getTable(CDevice dev, OID[] oids, String indexed) {
		// A failure is recorded on the device with the walked OIDs joined by commas. Any result,
		// even an empty list, counts as a success.
		List<TableEvent> l = getTable(dev.getSNMPIP(), dev.getSNMPPort(), dev.snmpCommunity, oids, indexed);
		if (l == null) {
			dev.snmpFails++;
			dev.addSNMPFail(System.currentTimeMillis(), "table", oidsToString(oids));
		} else {
			dev.snmpSuccesses++;
		}
		return l;
	}

	public static List<TableEvent> getTable(String ip, int port, int version, int retries, int timeout, String community, OID[] oids, String indexed) {
		// profile base64-encodes the plain community so that Session can decode it like a stored
		// profile.
		return getTable(ip, port, profile(version, retries, timeout, community), oids, indexed);
	}

	public static Long getLong(String ip, int port, JSONObject community, OID oid, long adefault) {
		VariableBinding[] vb = get(ip, port, community, null, new OID[]{oid});
		// No answer, an exception value, or a variable whose toLong is unsupported all give
		// adefault.
		if (vb == null || vb[0].getVariable().isException()) return adefault;
		try {
			return vb[0].getVariable().toLong();
		} catch (UnsupportedOperationException e) {
			return adefault;
		}
	}

	public static Long getLong(String ip, int port, int version, int retries, int timeout, String community, OID oid, long adefault) {
		return getLong(ip, port, profile(version, retries, timeout, community), oid, adefault);
	}

	public static String getText(String ip, int port, JSONObject community, OID oid, String adefault) {
		VariableBinding[] vb = get(ip, port, community, null, new OID[]{oid});
		// No answer or an exception value gives adefault. Otherwise the value is formatted as in
		// text.
		if (vb == null || vb[0].getVariable().isException()) return adefault;
		return text(vb[0]);
	}

	public static String getText(String ip, int port, int version, int retries, int timeout, String community, OID oid, String adefault) {
		return getText(ip, port, profile(version, retries, timeout, community), oid, adefault);
	}

	// Six sub-identifiers of an index from position start, as a MAC address.
	public static long IndexToMAC(OID index, int start) {
		// Needs six sub-identifiers from start, otherwise the result is 0. Each is masked to a
		// byte and shifted in; for example, index 1.0.17.34.51.68.85 with start 1 gives
		// 0x001122334455.
		if (index == null || index.size() < start + 6) return 0;
		long mac = 0;
		for (int i = start; i < start + 6; i++) mac = (mac << 8) | (index.get(i) & 0xff);
		return mac;
	}

	static JSONObject profile(int version, int retries, int timeout, String community) {
		// retries and timeout are always put, so Session's defaults never apply to these profiles.
		return new JSONObject().put("version", version).put("retries", retries).put("timeout", timeout)
				.put("string", Base64.encodeBase64String(community.getBytes()));
	}

	static String oidsToString(OID[] oids) {
		StringBuilder sb = new StringBuilder();
		// Used to name the OIDs in the failure records.
		for (OID o : oids) sb.append(sb.length() > 0 ? "," : "").append(o);
		return sb.toString();
	}

	private static long toLong(VariableBinding vb) {
		// Missing bindings, exception values and non-numeric types all read as 0, so a gap in a
		// table row never throws.
		if (vb == null || vb.getVariable() == null || vb.getVariable().isException()) return 0;
		try {
			return vb.getVariable().toLong();
		} catch (UnsupportedOperationException e) {
			return 0;
		}
	}

	// Printable octet strings as text, others (MACs, binary) in snmp4j's hex form.
	static String text(VariableBinding vb) {
		if (vb == null || vb.getVariable() == null) return "";
		Variable v = vb.getVariable();
		// isPrintable chooses between the raw text and snmp4j's hex toString, so a MAC address
		// comes out as hex digits rather than raw bytes.
		if (v instanceof OctetString && ((OctetString) v).isPrintable()) return new String(((OctetString) v).getValue());
		return v.toString();
	}

	private static String decode(JSONObject c, String key) {
		// A missing key decodes to an empty string, which Session treats as no password.
		return new String(Base64.decodeBase64(c.optString(key, "")));
	}

	private static VariableBinding[] get(CDevice dev, OID[] oids) {
		// Counted on the device the same way as getTable(CDevice, ...), with "get" as the failure
		// kind.
		VariableBinding[] vb = get(dev.getSNMPIP(), dev.getSNMPPort(), dev.snmpCommunity, null, oids);
		if (vb == null) {
			dev.snmpFails++;
			dev.addSNMPFail(System.currentTimeMillis(), "get", oidsToString(oids));
		} else {
			dev.snmpSuccesses++;
		}
		return vb;
	}

	private static VariableBinding[] get(String ip, int port, JSONObject c, String indexed, OID[] oids) {
		// A profile without a version fails at once, before any socket is opened.
		if (c == null || !c.has("version")) return null;
		// try-with-resources closes the session on every path, including the early null return.
		try (Session s = new Session(ip, port, c, indexed)) {
			PDU pdu = s.factory.createPDU(s.target);
			pdu.setType(PDU.GET);
			for (OID o : oids) pdu.add(new VariableBinding(o));
			ResponseEvent<UdpAddress> r = s.snmp.send(pdu, s.target);
			// A null response means no reply came within the retries and timeout. A non-zero error
			// status rejects the whole request.
			if (r == null || r.getResponse() == null || r.getResponse().getErrorStatus() != PDU.noError) return null;
			return r.getResponse().getVariableBindings().toArray(new VariableBinding[0]);
		} catch (Exception e) {
			log.debug("get " + ip + " " + e);
			return null;
		}
	}

	private static List<TableEvent> getTable(String ip, int port, JSONObject c, OID[] oids, String indexed) {
		if (c == null || !c.has("version")) return null;
		try (Session s = new Session(ip, port, c, indexed)) {
			// Null lower and upper bounds walk each column to its end.
			List<TableEvent> l = new TableUtils(s.snmp, s.factory).getTable(s.target, oids, null, null);
			List<TableEvent> ret = new ArrayList<>(l.size());
			for (TableEvent e : l) {
				if (e.isError()) {
					// A timeout anywhere gives null, and so does an error that is the only event.
					// Other error events are skipped and the good rows kept, so rows, rows, error
					// gives two rows.
					if (e.getStatus() == TableEvent.STATUS_TIMEOUT || ret.isEmpty() && l.size() == 1) return null;
					continue;
				}
				ret.add(e);
			}
			return ret;
		} catch (Exception e) {
			log.debug("getTable " + ip + " " + e);
			return null;
		}
	}

	// One SNMP session for a profile, with its own USM for v3.
	private static class Session implements AutoCloseable {
		final Snmp snmp;
		final AbstractTarget<UdpAddress> target;
		final DefaultPDUFactory factory;

		/**
		 * Builds its own dispatcher and transport, plus, for v3, a USM with a fresh local engine
		 * ID, so sessions share no state. The caller must close it.
		 */
		Session(String ip, int port, JSONObject c, String indexed) throws IOException {
			int version = c.getInt("version");
			// indexed counts only when it is non-empty and not -1. For example, indexed 10 appends
			// @10 to the community for v1/v2c, or uses context vlan-10 for v3.
			boolean vlan = indexed != null && !indexed.isEmpty() && !indexed.equals("-1");
			MessageDispatcherImpl md = new MessageDispatcherImpl();
			// The v1 and v2c models are always registered. v3 is added only for version 3 because
			// it needs the USM.
			md.addMessageProcessingModel(new MPv1());
			md.addMessageProcessingModel(new MPv2c());
			USM usm = null;
			if (version == 3) {
				usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), new OctetString(MPv3.createLocalEngineID()), 0);
				md.addMessageProcessingModel(new MPv3(usm));
			}
			snmp = new Snmp(md, new DefaultUdpTransportMapping());
			UdpAddress address = new UdpAddress(ip + "/" + port);
			if (version == 3) {
				OctetString user = new OctetString(decode(c, "user"));
				String pass = decode(c, "pass"), privpass = decode(c, "privpass");
				// An empty pass means no authentication, and privacy needs both a privpass and
				// authentication. So no pass gives NOAUTH_NOPRIV, pass only gives AUTH_NOPRIV, and
				// both give AUTH_PRIV.
				OID auth = pass.isEmpty() ? null : authProtocol(c.optString("auth", ""));
				OID priv = privpass.isEmpty() || auth == null ? null : privProtocol(c.optString("priv", ""));
				usm.addUser(user, new UsmUser(user, auth, auth == null ? null : new OctetString(pass), priv, priv == null ? null : new OctetString(privpass)));
				UserTarget<UdpAddress> t = new UserTarget<>();
				t.setSecurityName(user);
				t.setSecurityModel(SecurityModel.SECURITY_MODEL_USM);
				t.setSecurityLevel(priv != null ? SecurityLevel.AUTH_PRIV : auth != null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV);
				t.setVersion(SnmpConstants.version3);
				target = t;
				String context = vlan ? "vlan-" + indexed : decode(c, "context");
				// The context engine ID is left empty, and the context name comes from the profile
				// unless a VLAN is asked for.
				factory = new DefaultPDUFactory(PDU.GETBULK, new OctetString(), new OctetString(context));
			} else {
				String community = decode(c, "string") + (vlan ? "@" + indexed : "");
				CommunityTarget<UdpAddress> t = new CommunityTarget<>(address, new OctetString(community));
				t.setVersion(version == 1 ? SnmpConstants.version1 : SnmpConstants.version2c);
				target = t;
				// v1 has no GETBULK, so its walks use GETNEXT.
				factory = new DefaultPDUFactory(version == 1 ? PDU.GETNEXT : PDU.GETBULK);
			}
			target.setAddress(address);
			// When the profile omits them, the defaults are 1 retry and ROS.snmpTimeout
			// milliseconds.
			target.setRetries(c.optInt("retries", 1));
			target.setTimeout(c.optInt("timeout", ROS.snmpTimeout));
			// listen starts the transport so that replies can be received. Without it no response
			// arrives.
			snmp.listen();
		}

		@Override
		public void close() throws IOException {
			snmp.close();
		}
	}

	static OID authProtocol(String name) {
		// Matching ignores case and hyphens, so sha-256 selects SHA256. Any other name, including
		// an empty one, falls back to SHA.
		switch (name.toUpperCase().replace("-", "")) {
			case "MD5": return AuthMD5.ID;
			case "SHA224": return AuthHMAC128SHA224.ID;
			case "SHA256": return AuthHMAC192SHA256.ID;
			case "SHA384": return AuthHMAC256SHA384.ID;
			case "SHA512": return AuthHMAC384SHA512.ID;
			default: return AuthSHA.ID;
		}
	}

	static OID privProtocol(String name) {
		// Same matching as authProtocol. Unknown or empty names fall back to AES128.
		switch (name.toUpperCase().replace("-", "")) {
			case "DES": return PrivDES.ID;
			case "3DES": return Priv3DES.ID;
			case "AES192": return PrivAES192.ID;
			case "AES256": return PrivAES256.ID;
			default: return PrivAES128.ID;
		}
	}
}
