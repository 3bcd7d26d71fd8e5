/*
 * Static helpers shared across the server: IPv4/IPv6 text to and from BigInteger numbers with
 * subnet ranges, MAC parsing and vendor lookup, big-endian byte reads, time text in the configured
 * zone, servlet parameters kept in a Hashtable, protocol and report tables, host and file
 * listings, AES-GCM values and timed codes, and Azure and AWS client builders. IPv4 addresses
 * travel as signed ints widened to BigInteger, so inet_atob, maskOf, getIPRange, invertBigInteger
 * and isPrivateAddressing all keep that form, and comparisons between addresses and range bounds
 * line up; IPv6 values are unsigned 128-bit numbers. The zone, the server id and the cloud
 * endpoint overrides are read from ROS on every call, so those helpers follow the running settings
 * once ROS is up. The name tables are filled once by the class initializer.
 */
package ros;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.servers.CFlowRecord;
import com.azure.core.credential.TokenCredential;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.Ec2ClientBuilder;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;

// Shared static helpers: addresses, bytes, time, request parameters, name tables, host, cipher and cloud clients.
public class CROSUtils {
	private static final Logger log = Logger.getLogger("CROSUtils");

	/**
	 * The kinds getCertificateFormat can report; it returns null for a file it cannot read.
	 */
	public enum CertificateFormat { PEM, PKCS12, DER }

	/**
	 * 5 * 60 * 1000 = 300000 ms. It is also the shortest window forensicsPeriod returns.
	 */
	public static final long minute5MS = 5 * 60 * 1000L;
	/**
	 * 2^32-1 = 4294967295: all 32 bits set. It masks IPv4 values and is the bound below which a
	 * number is taken to be IPv4 rather than IPv6.
	 */
	private static final BigInteger MAX_V4 = BigInteger.ONE.shiftLeft(32).subtract(BigInteger.ONE);
	private static final BigInteger MAX_V6 = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE);
	/**
	 * One shared generator for the GCM IVs and the generated passwords.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * The cast to the com.sun interface works only on JVMs whose platform bean implements it; on
	 * any other JVM the ClassCastException stops this class from initializing.
	 */
	public static final com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	/**
	 * Locale.US keeps the month abbreviations in English whatever the default locale is.
	 */
	public static final SimpleDateFormat formatterSyslog = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US);

	// prefix length in hex digits -> (MAC with the rest zeroed -> vendor name)
	public static final ConcurrentSkipListMap<Integer, HashMap<Long, String>> macVendorsprefixed = new ConcurrentSkipListMap<>();

	/**
	 * A TreeMap, so iteration runs in protocol-number order.
	 */
	public static final Map<Integer, String> protocolNames = new TreeMap<>();
	/**
	 * Keys are upper case; getProtocolNumber upper-cases its input before the lookup.
	 */
	public static final Map<String, Integer> protocolNumbers = new HashMap<>();
	static {
		// Each {number, name} pair is put into both maps, so the two directions stay in step.
		Object[][] p = { { 0, "HOPOPT" }, { 1, "ICMP" }, { 2, "IGMP" }, { 4, "IPIP" }, { 6, "TCP" }, { 8, "EGP" }, { 9, "IGP" }, { 17, "UDP" },
				{ 41, "IPV6" }, { 46, "RSVP" }, { 47, "GRE" }, { 50, "ESP" }, { 51, "AH" }, { 58, "ICMPV6" }, { 88, "EIGRP" }, { 89, "OSPF" },
				{ 103, "PIM" }, { 112, "VRRP" }, { 115, "L2TP" }, { 132, "SCTP" }, { 137, "MPLS-IN-IP" } };
		for (Object[] e : p) {
			protocolNames.put((Integer) e[0], (String) e[1]);
			protocolNumbers.put((String) e[1], (Integer) e[0]);
		}
		// These aliases go only into the name-to-number map, so getProtocolName(58) still gives
		// "ICMPV6".
		protocolNumbers.put("ICMP6", 58);
		protocolNumbers.put("IPV6-ICMP", 58);
	}

	// {table, key column, report name}: the summary tables with a bytes column that CReports turns into summary reports
	public static final String[][] summaryReportDef = {
			{ "summarydscp", "tos", "Summary Class of Service" },
			{ "summarydscp", "device", "Summary Class of Service Devices" } };

	// {table, columns (plain or "expr as name"), report name}: the forensics reports CReports builds from the netflow table
	public static final Object[][] forensicsReportDef = {
			{ "netflow", new String[] { "dstas" }, "ASs By Dest" },
			{ "netflow", new String[] { "srcas" }, "ASs By Source" },
			{ "netflow", new String[] { "srcas", "dstas" }, "ASs Pairs" },
			{ "netflow", new String[] { "dstadd", "nexthop" }, "Address Next Hop" },
			{ "netflow", new String[] { "srcadd", "dstadd" }, "Address Pairs" },
			{ "netflow", new String[] { "srcadd", "dstadd", "nexthop" }, "Address Pairs With Next Hop" },
			{ "netflow", new String[] { "dstadd" }, "Addresses By Dest" },
			{ "netflow", new String[] { "nexthop" }, "Addresses By Next Hop" },
			{ "netflow", new String[] { "srcadd" }, "Addresses By Source" },
			{ "netflow", new String[] { "srcadd", "dstadd", "nexthop", "(tos&252)>>2 as dscp" }, "Addressing With DSCP" },
			{ "netflow", new String[] { "srcadd", "dstadd", "appid" }, "Application Flows" },
			{ "netflow", new String[] { "appid" }, "Applications" },
			{ "netflow", new String[] { "tos&255 as tosbyte" }, "Class of Service" },
			{ "netflow", new String[] { "(tos&252)>>2 as dscp" }, "DSCP" },
			{ "netflow", new String[] { "tos&256 as direction" }, "Direction" },
			{ "netflow", new String[] { "fwevent" }, "FW Event" },
			{ "netflow", new String[] { "srcadd", "dstadd", "fwevent" }, "FW Event Flows" },
			{ "netflow", new String[] { "fwextcode" }, "FW Ext Code" },
			{ "netflow", new String[] { "srcadd", "dstadd", "fwextcode" }, "FW Ext Code Flows" },
			{ "netflow", new String[] { "device||'_'||inif as difin", "device||'_'||outif as difout" }, "Interface Pairs" },
			{ "netflow", new String[] { "device||'_'||outif as difout" }, "Interfaces By Dest" },
			{ "netflow", new String[] { "device||'_'||inif as difin" }, "Interfaces By Source" },
			{ "netflow", new String[] { "srcmac", "dstmac" }, "MAC Address Pairs" },
			{ "netflow", new String[] { "dstmac" }, "MAC Addresses By Dest" },
			{ "netflow", new String[] { "srcmac" }, "MAC Addresses By Source" },
			{ "netflow", new String[] { "dstport" }, "Ports By Dest" },
			{ "netflow", new String[] { "srcport" }, "Ports By Source" },
			{ "netflow", new String[] { "postureid" }, "Posture" },
			{ "netflow", new String[] { "(tos&224)>>5 as precedence" }, "Precedence" },
			{ "netflow", new String[] { "proto" }, "Protocols" },
			{ "netflow", new String[] { "sessionid" }, "Sessions" },
			{ "netflow", new String[] { "sessionid", "srcadd", "dstadd", "srcport", "dstport", "proto" }, "Sessions Flows" },
			{ "netflow", new String[] { "sessionid", "device||'_'||inif as difin", "device||'_'||outif as difout" }, "Sessions With Ints" },
			{ "netflow", new String[] { "engineid as tgdst" }, "Sites By Dest" },
			{ "netflow", new String[] { "customerid as tgsrc" }, "Sites By Source" },
			{ "netflow", new String[] { "customerid as tgsrc", "engineid as tgdst" }, "Sites Pairs" },
			{ "netflow", new String[] { "dstadd-modulus(dstadd,16777216) as dstsubneta" }, "Subnet Class A By Dest" },
			{ "netflow", new String[] { "srcadd-modulus(srcadd,16777216) as srcsubneta" }, "Subnet Class A By Source" },
			{ "netflow", new String[] { "dstadd-modulus(dstadd,65536) as dstsubnetb" }, "Subnet Class B By Dest" },
			{ "netflow", new String[] { "srcadd-modulus(srcadd,65536) as srcsubnetb" }, "Subnet Class B By Source" },
			{ "netflow", new String[] { "dstadd-modulus(dstadd,256) as dstsubnetc" }, "Subnet Class C By Dest" },
			{ "netflow", new String[] { "srcadd-modulus(srcadd,256) as srcsubnetc" }, "Subnet Class C By Source" },
			{ "netflow", new String[] { "srcadd-modulus(srcadd,256) as srcsubnetc", "dstadd-modulus(dstadd,256) as dstsubnetc" }, "Subnet Pairs SD Class C" },
			{ "netflow", new String[] { "flags" }, "TCP Flags" },
			{ "netflow", new String[] { "url" }, "URLs" },
			{ "netflow", new String[] { "userid" }, "Users" } };

	/**
	 * Both check methods return without throwing, so an SSL context built with this manager
	 * accepts any certificate chain; no issuers are advertised.
	 */
	public static final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
		public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		public void checkClientTrusted(X509Certificate[] certs, String authType) { }
		public void checkServerTrusted(X509Certificate[] certs, String authType) { }
	} };
	/**
	 * Returns true for every host name, so no name check is made on connections that use it.
	 */
	public static final HostnameVerifier allHostsValid = (hostname, session) -> true;

	// ---------- addresses ----------

	/** Address text (IPv4 dotted or IPv6) to its number; text that is no address gives zero. */
	public static BigInteger inet_atob(String s) {
		// Null and text that does not parse both give zero, so callers cannot tell "no address"
		// from 0.0.0.0.
		if (s == null) return BigInteger.ZERO;
		s = s.trim();
		try {
			if (isIPV4(s)) {
				long v = 0;
				for (String o : s.split("\\.")) v = (v << 8) | Integer.parseInt(o);
				// a signed int, as the flow decoders store IPv4 (BigInteger.valueOf((int) ...))
				return BigInteger.valueOf((int) v);
			}
			// Brackets and a %zone suffix are removed before parsing. The sign argument 1 makes
			// the 16 bytes an unsigned number.
			if (isIPV6(s)) return new BigInteger(1, InetAddress.getByName(stripV6(s)).getAddress());
		} catch (Exception e) {
			log.debug("inet_atob " + s + " " + e);
		}
		return BigInteger.ZERO;
	}

	/**
	 * z > 0 means a '%' in first position is left alone; only a zone after some address text is
	 * cut.
	 */
	private static String stripV6(String s) {
		if (s.startsWith("[") && s.endsWith("]")) s = s.substring(1, s.length() - 1);
		int z = s.indexOf('%');
		return z > 0 ? s.substring(0, z) : s;
	}

	/** A number up to 2^32-1, or a signed int as the flow decoders store IPv4, prints as IPv4; others as IPv6. */
	public static String inet_btoa(BigInteger b) {
		if (b == null) return "";
		try {
			// bitLength < 32 covers every signed int, including negative IPv4 values, and the
			// second test covers the unsigned form up to MAX_V4. Example: -939459069 and
			// 3355508227 both print as 200.1.2.3.
			if (b.bitLength() < 32 || (b.signum() >= 0 && b.compareTo(MAX_V4) <= 0)) return inet_itoa(b.intValue());
			// and(MAX_V6) maps a negative number to its 128-bit two's-complement form. toByteArray
			// can return 17 bytes (a sign byte) or fewer than 16, so the last n bytes are
			// right-aligned into a 16-byte array.
			byte[] raw = b.and(MAX_V6).toByteArray();
			byte[] a = new byte[16];
			int n = Math.min(16, raw.length);
			System.arraycopy(raw, raw.length - n, a, 16 - n, n);
			return InetAddress.getByAddress(a).getHostAddress();
		} catch (Exception e) {
			// If InetAddress rejects the bytes, the decimal number is returned instead.
			return b.toString();
		}
	}

	/**
	 * Any fraction is dropped by toBigInteger before the conversion.
	 */
	public static String inet_btoa(BigDecimal b) {
		return b == null ? "" : inet_btoa(b.toBigInteger());
	}

	/**
	 * intValue keeps the low 32 bits, which is the same signed int inet_atob gives for IPv4 text.
	 */
	public static int inet_atoi(String s) {
		return inet_atob(s).intValue();
	}

	/**
	 * The unsigned shifts and the 0xFF masks make negative ints print octets above 127 correctly,
	 * e.g. -939459069 gives 200.1.2.3.
	 */
	public static String inet_itoa(int i) {
		return ((i >>> 24) & 0xFF) + "." + ((i >>> 16) & 0xFF) + "." + ((i >>> 8) & 0xFF) + "." + (i & 0xFF);
	}

	/** Mask text for a prefix length: dotted IPv4 up to 32 bits, IPv6 beyond. */
	public static String inet_makeMaskFromBitLength(int bits) {
		if (bits <= 32) return inet_btoa(MAX_V4.shiftLeft(32 - Math.max(bits, 0)).and(MAX_V4));
		return inet_btoa(MAX_V6.shiftLeft(128 - Math.min(bits, 128)).and(MAX_V6));
	}

	/**
	 * A dotted or colon mask is parsed as an address. Otherwise the text must be 1 to 3 digits;
	 * anything else means a full host mask. Bits are clamped to 0..width.
	 */
	private static BigInteger maskOf(String ip, String mask) {
		if (mask.contains(".") || mask.contains(":")) return inet_atob(mask);
		int width = isIPV6(ip) ? 128 : 32;
		int bits = mask.trim().matches("\\d{1,3}") ? Integer.parseInt(mask.trim()) : width;
		BigInteger all = width == 32 ? MAX_V4 : MAX_V6;
		BigInteger m = all.shiftLeft(width - Math.min(Math.max(bits, 0), width)).and(all);
		return width == 32 ? BigInteger.valueOf(m.intValue()) : m;
	}

	/** {first, last} address of "ip","bits" (or "ip","dotted mask"). */
	public static BigInteger[] getIPRange(String[] ipAndMask) {
		String ip = ipAndMask[0].trim();
		// With no mask, the range is the single address.
		String mask = ipAndMask.length > 1 ? ipAndMask[1].trim() : (isIPV6(ip) ? "128" : "32");
		BigInteger m = maskOf(ip, mask);
		// A zero mask (prefix 0, or a mask text that parses to zero) covers the whole space. For
		// IPv4 that is the signed int range -2^31..2^31-1, which holds every value inet_atob gives
		// for IPv4 text.
		if (m.signum() == 0) return isIPV6(ip) ? new BigInteger[] { BigInteger.ZERO, MAX_V6 } : new BigInteger[] { BigInteger.valueOf(Integer.MIN_VALUE), BigInteger.valueOf(Integer.MAX_VALUE) };
		BigInteger start = inet_atob(ip).and(m);
		return new BigInteger[] { start, start.or(invertBigInteger(m)) };
	}

	public static BigInteger getStartIPRange(String ip, String mask) {
		return getIPRange(new String[] { ip, mask })[0];
	}

	public static BigInteger getEndIPRange(String ip, String mask) {
		return getIPRange(new String[] { ip, mask })[1];
	}

	public static boolean isIPInSubnet(String ip, String subnet, String mask) {
		// The address and the range bounds come from the same conversions, so IPv4 values compare
		// in the same signed form.
		BigInteger[] r = getIPRange(new String[] { subnet, mask });
		BigInteger v = inet_atob(ip);
		return v.compareTo(r[0]) >= 0 && v.compareTo(r[1]) <= 0;
	}

	/** The host bits of a mask: IPv4 masks (signed ints) invert within 32 bits, IPv6 masks within 128. */
	public static BigInteger invertBigInteger(BigInteger mask) {
		// Every non-zero IPv4 prefix mask has the top bit set, so as a signed int it is negative,
		// and not() gives its host bits (e.g. -256 gives 255). A non-negative mask up to MAX_V4 is
		// inverted within 32 bits; a larger one within 128 bits.
		if (mask.signum() < 0) return mask.not();
		return mask.compareTo(MAX_V4) <= 0 ? mask.xor(MAX_V4) : mask.xor(MAX_V6);
	}

	public static boolean isIPV4(String s) {
		if (s == null || !s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
		for (String o : s.split("\\.")) if (Integer.parseInt(o) > 255) return false;
		return true;
	}

	public static boolean isIPV6(String s) {
		// Text with no colon is never IPv6, so IPv4 text cannot pass here. The character check
		// comes first; after it, InetAddress must still parse the literal.
		if (s == null || !s.contains(":")) return false;
		String t = stripV6(s.trim());
		if (!t.matches("[0-9A-Fa-f:.]+")) return false;
		try {
			InetAddress.getByName(t);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isIP(String s) {
		return isIPV4(s) || isIPV6(s);
	}

	/** RFC1918, loopback, link-local, carrier-grade NAT, and IPv6 unique-local/link-local/loopback. */
	public static boolean isPrivateAddressing(BigInteger ip) {
		if (ip == null) return false;
		if (ip.compareTo(MAX_V4) <= 0) {
			String[][] nets = { { "10.0.0.0", "8" }, { "172.16.0.0", "12" }, { "192.168.0.0", "16" }, { "127.0.0.0", "8" }, { "169.254.0.0", "16" }, { "100.64.0.0", "10" } };
			for (String[] n : nets) {
				BigInteger[] r = getIPRange(n);
				if (ip.compareTo(r[0]) >= 0 && ip.compareTo(r[1]) <= 0) return true;
			}
			return false;
		}
		// The top 16 of the 128 bits. fc00::/7 matches when (top & 0xFE00) == 0xFC00, and
		// fe80::/10 when (top & 0xFFC0) == 0xFE80. For example, fe80::1 has top 0xFE80.
		int top = ip.shiftRight(112).intValue();
		return (top & 0xFE00) == 0xFC00 || (top & 0xFFC0) == 0xFE80;
	}

	/** True when one of the configured private subnets holds the address. */
	public static boolean hasPrivateSubnet(BigInteger ip) {
		if (ip == null) return false;
		// The subnets are read from ROS on each call; an empty list gives false.
		for (CSubnet s : ROS.privateSubnets) if (s.contains(ip)) return true;
		return false;
	}

	// ---------- MAC ----------

	public static long macToLong(String mac) {
		if (mac == null) return 0;
		// Colons, dashes, dots and whitespace are removed. Example: "00-0D-3A-1B-2C-3D" becomes
		// "000D3A1B2C3D" = 0x000D3A1B2C3D. Other characters, or more than 12 hex digits, give 0,
		// the same value as null.
		String hex = mac.trim().replaceAll("[:\\-.\\s]", "");
		if (!hex.matches("[0-9A-Fa-f]{1,12}")) return 0;
		return Long.parseLong(hex, 16);
	}

	/** A MAC without separators, as Azure writes it (e.g. 000D3A1B2C3D). */
	public static long macSmallToLong(String mac) {
		return macToLong(mac);
	}

	public static String longToMac(long mac) {
		StringBuilder sb = new StringBuilder();
		for (int i = 5; i >= 0; i--) {
			// Only the low 48 bits are printed, six lower-case octets from high to low. Example:
			// 0x000D3A1B2C3D gives 00:0d:3a:1b:2c:3d.
			sb.append(String.format("%02x", (mac >>> (i * 8)) & 0xFF));
			if (i > 0) sb.append(':');
		}
		return sb.toString();
	}

	public static boolean isMACAddress(String s) {
		if (s == null) return false;
		s = s.trim();
		// Accepts six pairs joined by ':' or '-' (each separator is matched on its own) or three
		// dotted groups of four.
		return s.matches("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}") || s.matches("([0-9A-Fa-f]{4}\\.){2}[0-9A-Fa-f]{4}");
	}

	/** Vendor of the longest known prefix, or "Unknown". */
	public static String getMacVendor(long mac) {
		// Keys run from the longest prefix down, so the most specific vendor wins. A prefix of len
		// hex digits zeroes the low 12-len digits: len 6 gives value 16^6 = 16777216, so
		// 0x000D3A1B2C3D is looked up as 0x000D3A000000.
		for (Integer len : macVendorsprefixed.descendingKeySet()) {
			long value = (long) Math.pow(16, 12 - len);
			String name = macVendorsprefixed.get(len).get(mac - (mac % value));
			if (name != null) return name;
		}
		return "Unknown";
	}

	// ---------- bytes (big-endian) ----------

	public static int unsignedByteToInt(byte b) {
		return b & 0xFF;
	}

	public static short toShort(byte[] b, int o) {
		return CZMQFileanalyzer.getShort(b, o);
	}

	public static int toUShort(byte[] b, int o) {
		return CZMQFileanalyzer.getShortInt(b, o);
	}

	public static int toInt(byte[] b, int o) {
		return CZMQFileanalyzer.toInt(b, o);
	}

	public static long toUInt(byte[] b, int o) {
		return CZMQFileanalyzer.getUInt(b, o);
	}

	public static long toLong(byte[] b, int o) {
		return toLong(b, o, 8);
	}

	/** An unsigned big-endian number of len bytes (the last 8 when longer). */
	public static long toLong(byte[] b, int o, int len) {
		long v = 0;
		// When len is over 8, the loop starts at len-8 so only the last 8 bytes are kept. Example:
		// {0x01,0x02,0x03} with len 3 gives 0x010203 = 66051. Reading past the end of b throws
		// ArrayIndexOutOfBoundsException.
		for (int i = Math.max(0, len - 8); i < len; i++) v = (v << 8) | (b[o + i] & 0xFF);
		return v;
	}

	public static byte[] longToByte(long l) {
		// ByteBuffer writes big-endian by default, the same order toLong reads.
		return ByteBuffer.allocate(8).putLong(l).array();
	}

	/**
	 * Resetting first discards anything left in the caller's digest. Each value adds 8 big-endian
	 * bytes, and the algorithm is whatever md was created with.
	 */
	public static byte[] md5(MessageDigest md, long[] values) {
		md.reset();
		for (long v : values) md.update(longToByte(v));
		return md.digest();
	}

	public static String bytesToHex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		// The Formatter turns a negative byte into its unsigned value, so 0xAB prints as "ab" and
		// not as a sign-extended int.
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	public static String toHex(byte[] b) {
		return bytesToHex(b);
	}

	// ---------- time ----------

	public static long now() {
		return System.currentTimeMillis();
	}

	/** The start of the window of length period that holds t. */
	public static long getModTime(long t, long period) {
		// Example: t = 1000123, period 300000 gives remainder 100123, so the window starts at
		// 900000. Java's % keeps the sign of t, so a negative t rounds toward zero; a period of 0
		// throws ArithmeticException.
		return t - (t % period);
	}

	/**
	 * ROS.timezone is read on every call, so a changed setting takes effect at once. An unknown id
	 * is logged and the system zone is used.
	 */
	private static ZoneId zone() {
		try {
			if (ROS.timezone != null && !ROS.timezone.isEmpty()) return ZoneId.of(ROS.timezone);
		} catch (Exception e) {
			log.debug("timezone " + ROS.timezone + " " + e);
		}
		return ZoneId.systemDefault();
	}

	private static String format(long t, String pattern) {
		return DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochMilli(t).atZone(zone()));
	}

	public static String getDate() {
		return getDate(System.currentTimeMillis());
	}

	public static String getDate(long t) {
		return format(t, "yyyy-MM-dd HH:mm:ss");
	}

	public static String getDateLong(long t) {
		return format(t, "yyyy-MM-dd HH:mm:ss.SSS");
	}

	public static String getDateTimeOnly(long t) {
		return format(t, "HH:mm:ss");
	}

	public static JSONObject getZone() {
		ZoneId z = zone();
		// The offset is in milliseconds for the current instant, so it includes daylight saving
		// when that is in force.
		return new JSONObject().put("name", z.getId()).put("offset", TimeZone.getTimeZone(z).getOffset(System.currentTimeMillis()));
	}

	/** Azure blob date path for the hour of t: y=YYYY/m=MM/d=DD/h=HH/m=00. */
	public static String getUTCAzure(long t) {
		// Always in UTC, whatever ROS.timezone says, and the minute field is fixed at 00 so every
		// time in the hour maps to the same path.
		return DateTimeFormatter.ofPattern("'y='yyyy'/m='MM'/d='dd'/h='HH'/m=00'").format(Instant.ofEpochMilli(t).atZone(ZoneOffset.UTC));
	}

	/** AWS flow log key time, e.g. 20180620T0520Z, to ms; 0 when it does not parse. */
	public static long stringToUTC(String s) {
		try {
			// The key time carries no zone, so it is read as UTC. Null or malformed text throws
			// inside the try and gives 0.
			return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmm'Z'")).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (Exception e) {
			log.debug("stringToUTC " + s + " " + e);
			return 0;
		}
	}

	/**
	 * Example: 3725000 ms gives s = 3725, then "1h 2m 5s"; 90061000 gives "1d 1h 1m 1s". Anything
	 * under a second, negatives included, prints as plain ms.
	 */
	public static String getTimeDiff(long ms) {
		if (ms < 1000) return ms + "ms";
		long s = ms / 1000;
		StringBuilder sb = new StringBuilder();
		if (s >= 86400) sb.append(s / 86400).append("d ");
		if (s >= 3600) sb.append((s % 86400) / 3600).append("h ");
		if (s >= 60) sb.append((s % 3600) / 60).append("m ");
		return sb.append(s % 60).append("s").toString();
	}

	/** Forensics table window for a device's flow rate: the busier the device, the shorter the window. */
	public static long forensicsPeriod(int flowsPerSecond) {
		// Thresholds: under 1000 flows/s gives 14400000 ms (4 h), under 5000 gives 1 h, under
		// 20000 gives 15 min, and anything higher gives 5 min. Example: 3000 gives 3600000.
		if (flowsPerSecond < 1000) return 4 * 3600000L;
		if (flowsPerSecond < 5000) return 3600000L;
		if (flowsPerSecond < 20000) return 15 * 60000L;
		return minute5MS;
	}

	// ---------- request parameters ----------

	public static Hashtable getmodifiablemap(Map m) {
		// The copy is shallow. Entries with a null key or value are skipped, since Hashtable
		// rejects nulls.
		Hashtable h = new Hashtable();
		for (Object k : m.keySet()) if (k != null && m.get(k) != null) h.put(k, m.get(k));
		return h;
	}

	private static String[] values(Hashtable params, String key) {
		// A String[] as the servlet gives it is returned as is; any other value is wrapped from
		// its toString.
		Object o = params == null || key == null ? null : params.get(key);
		if (o instanceof String[]) return (String[]) o;
		if (o != null) return new String[] { o.toString() };
		return null;
	}

	public static String getParamValue(Hashtable params, String key, String adefault) {
		String[] v = values(params, key);
		// Only the first value counts. A missing key, an empty array or a null first value gives
		// the default.
		return v == null || v.length == 0 || v[0] == null ? adefault : v[0];
	}

	public static int getParamValueInt(Hashtable params, String key, int adefault) {
		try {
			// The default is passed in as text, so a missing key parses back to the default.
			// Example: " 42 " gives 42, and "abc" gives the default.
			return Integer.parseInt(getParamValue(params, key, "" + adefault).trim());
		} catch (NumberFormatException e) {
			return adefault;
		}
	}

	public static long getParamValueLong(Hashtable params, String key, long adefault) {
		try {
			return Long.parseLong(getParamValue(params, key, "" + adefault).trim());
		} catch (NumberFormatException e) {
			return adefault;
		}
	}

	/** All values of a key joined with commas. */
	public static String getParamValues(Hashtable params, String key, String adefault) {
		String[] v = values(params, key);
		// Example: {"a","b"} gives "a,b".
		return v == null || v.length == 0 ? adefault : String.join(",", v);
	}

	public static String[] getParams(Hashtable params, String key) {
		String[] v = values(params, key);
		return v == null ? new String[0] : v;
	}

	public static boolean hashtableHasKeys(Hashtable params, String[] keys) {
		// Only presence is checked; a key whose value is empty still counts.
		for (String k : keys) if (!params.containsKey(k)) return false;
		return true;
	}

	/** False for text that names a secret (password, passphrase, key, token, one-time code). */
	public static boolean allowedParam(String s) {
		if (s == null) return true;
		String l = s.toLowerCase();
		// Case-insensitive substring match, so keys such as "newPassword" or "accessToken" are
		// masked too.
		for (String w : new String[] { "pass", "secret", "api_key", "apikey", "token", "privatekey", "otp" }) if (l.contains(w)) return false;
		return true;
	}

	/** The parameters as [{key:value}], secret values masked, for logging and the audit trail. */
	public static JSONArray getParamsRequest(Hashtable params) {
		JSONArray jsa = new JSONArray();
		// The TreeMap sorts the keys so the output order is stable. The keys must be mutually
		// comparable, as String keys are.
		for (Object k : new TreeMap<Object, Object>(params).keySet()) {
			String key = k.toString();
			jsa.put(new JSONObject().put(key, allowedParam(key) ? getParamValues(params, key, "") : "*****"));
		}
		return jsa;
	}

	/** Copies URL parameters into a JSON request where the request does not already hold them. */
	public static void populateJSONRequest(JSONObject json, Hashtable params) {
		for (Object k : params.keySet()) {
			String key = k.toString();
			// Values already in the JSON win over URL parameters. The jsonRequest parameter itself
			// is not copied.
			if (key.equals("jsonRequest") || json.has(key)) continue;
			String[] v = getParams(params, key);
			// A single value goes in as a string; zero or several go in as an array.
			if (v.length == 1) json.put(key, v[0]);
			else json.put(key, new JSONArray(v));
		}
	}

	public static String getCurrentIP(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	/** The client address a proxy reports (X-Forwarded-For), else the connection's. */
	public static String getReportedIP(HttpServletRequest request) {
		String f = request.getHeader("X-Forwarded-For");
		// Only the first entry of a comma-separated chain is used, e.g. "client, proxy" gives
		// "client".
		return f == null || f.isEmpty() ? request.getRemoteAddr() : f.split(",")[0].trim();
	}

	/** Sends a ros.log* file from the working folder as text. */
	public static void showFile(HttpServletResponse response, String name, Hashtable params) throws IOException {
		// The name must start with "ros.log" and may hold only word characters, dots and dashes,
		// so no path separator can appear. It is resolved against the working folder.
		if (!name.matches("ros\\.log[\\w.\\-]*")) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		File f = new File(name);
		if (!f.isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("text/plain; charset=UTF-8");
		// Both streams are closed by try-with-resources, and the file is copied until its end.
		try (InputStream in = Files.newInputStream(f.toPath()); OutputStream out = response.getOutputStream()) {
			in.transferTo(out);
		}
	}

	// ---------- text ----------

	public static String cleanText(String s) {
		// Control characters are removed, tabs excepted, then the text is trimmed. Example: "a\nb
		// " gives "ab".
		return s == null ? "" : s.replaceAll("[\\p{Cntrl}&&[^\\t]]", "").trim();
	}

	/** Keeps only the characters of a column or table name. */
	public static String cleanPostgresField(String s) {
		// Example: "bytes; x" gives "bytesx"; dots stay, so "schema.table" is kept whole.
		return s == null ? "" : s.replaceAll("[^A-Za-z0-9_.]", "");
	}

	/** Drops statement separators and comment markers from a user filter. */
	public static String cleanDirectFilter(String s) {
		if (s == null) return "";
		String prev;
		// Repeats until a pass changes nothing, because removing one marker can join characters
		// into another. Example: "-\-" loses the backslash and becomes "--", which the next pass
		// removes.
		do {
			prev = s;
			s = s.replace(";", "").replace("--", "").replace("/*", "").replace("*/", "").replace("\\", "");
		} while (!s.equals(prev));
		return s;
	}

	/**
	 * Null, whitespace, decimals and values outside the int range all give false.
	 */
	public static boolean isANumber(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean getTruth(String s) {
		if (s == null) return false;
		String l = s.trim().toLowerCase();
		// Only true, 1, yes and on, in any case, give true; everything else, including empty text,
		// gives false.
		return l.equals("true") || l.equals("1") || l.equals("yes") || l.equals("on");
	}

	public static boolean ArrayHas(String[] a, String s) {
		if (a == null) return false;
		// The match is exact and case-sensitive.
		for (String x : a) if (x.equals(s)) return true;
		return false;
	}

	public static String arrayToString(String[] a) {
		return a == null ? "" : String.join(",", a);
	}

	public static String toTabString(String[] a) {
		return a == null ? "" : String.join("\t", a);
	}

	public static int[] toIntArray(String[] a) {
		if (a == null) return new int[0];
		ArrayList<Integer> l = new ArrayList<>();
		// Each item is trimmed, and items that are not ints are skipped. Example: {"1"," 2","x"}
		// gives [1,2].
		for (String s : a) if (isANumber(s.trim())) l.add(Integer.parseInt(s.trim()));
		int[] r = new int[l.size()];
		for (int i = 0; i < r.length; i++) r[i] = l.get(i);
		return r;
	}

	/** An SQL in-list body of the array's integers; items that are not numbers are left out. */
	public static String getJSONArrayAsIntList(JSONArray jsa) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < jsa.length(); i++) {
			String v = jsa.get(i).toString().trim();
			// Only an optional minus followed by digits passes. Example: [3,"x",-7] gives "3,-7",
			// and "1.5" is dropped.
			if (!v.matches("-?\\d+")) continue;
			if (sb.length() > 0) sb.append(',');
			sb.append(v);
		}
		return sb.toString();
	}

	/** An SQL in-list body of quoted strings, quotes doubled. */
	public static String getJSONArrayAsStringList(JSONArray jsa) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < jsa.length(); i++) {
			if (i > 0) sb.append(',');
			// Single quotes are doubled inside each item. Example: ["a","O'Neil"] gives
			// 'a','O''Neil'.
			sb.append('\'').append(jsa.get(i).toString().replace("'", "''")).append('\'');
		}
		return sb.toString();
	}

	/** A map that keeps only its newest max entries. */
	public static <K, V> Map<K, V> getLimitedLinkedList(int max) {
		// Entries stay in insertion order, and the eldest is dropped after each put that exceeds
		// max. Example: with max 3, putting a, b, c, d leaves b, c, d. Iterating the synchronized
		// wrapper still needs a block synchronized on it.
		return Collections.synchronizedMap(new LinkedHashMap<K, V>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > max;
			}
		});
	}

	// ---------- names ----------

	public static String getProtocolName(int p) {
		String n = protocolNames.get(p);
		// A number not in the table comes back as its decimal text, e.g. 253 gives "253".
		return n == null ? "" + p : n;
	}

	/** A protocol name (any case) or number to its number; -1 when unknown. */
	public static int getProtocolNumber(String s) {
		if (s == null) return -1;
		s = s.trim();
		// Numeric text is returned as is, even when it is not in the table. Examples: "tcp" gives
		// 6, "icmp6" gives 58, and "foo" gives -1.
		if (isANumber(s)) return Integer.parseInt(s);
		Integer n = protocolNumbers.get(s.toUpperCase());
		return n == null ? -1 : n;
	}

	public static String getTCPFlags(int f) {
		String[] names = { "FIN", "SYN", "RST", "PSH", "ACK", "URG", "ECE", "CWR" };
		StringBuilder sb = new StringBuilder();
		// Bit i holds names[i] (FIN = 1 up to CWR = 128), listed from the highest bit down.
		// Example: 18 = 16 + 2 gives "ACK SYN". Bits above 7 are ignored.
		for (int i = names.length - 1; i >= 0; i--) if ((f & (1 << i)) != 0) sb.append(sb.length() > 0 ? " " : "").append(names[i]);
		return sb.toString();
	}

	/** A forwarding event as the UI sends it, "name (id)" or "id", to the id text. */
	public static String decodeFWEventString(String s) {
		if (s == null) return "";
		s = s.trim();
		int a = s.lastIndexOf('('), b = s.lastIndexOf(')');
		// lastIndexOf makes the final bracket pair the id, so "Denied (x) (5)" gives "5". Text
		// without a proper pair is returned trimmed.
		return a >= 0 && b > a ? s.substring(a + 1, b).trim() : s;
	}

	private static String partAfter(String[] parts, String key) {
		// The loop stops before the last part because a key needs a following value. A missing key
		// gives "".
		for (int i = 0; i < parts.length - 1; i++) if (parts[i].equalsIgnoreCase(key)) return parts[i + 1];
		return "";
	}

	/** SUB_RG_NSG from an NSG flow log blob name (parts split by '/' or, in file names, by '_'). */
	public static String getNSGHistogramName(String blobName) {
		// Example: ".../SUBSCRIPTIONS/S1/RESOURCEGROUPS/RG/.../NETWORKSECURITYGROUPS/NSG1/..."
		// gives "S1_RG_NSG1". A part that is missing leaves an empty slot between the underscores.
		String[] p = blobName.split(blobName.contains("/") ? "/" : "_");
		return partAfter(p, "SUBSCRIPTIONS") + "_" + partAfter(p, "RESOURCEGROUPS") + "_" + partAfter(p, "NETWORKSECURITYGROUPS");
	}

	/** The flow log resource part of a VNET flow log blob name, before its date, joined by '_'. */
	public static String getVNETHistogramName(String blobName) {
		// Example: "flowLogResourceID=/A/B/C/y=…" loses the prefix to "A/B/C/y=…", is cut before
		// "y=" to "A/B/C/", drops the trailing separators, and ends as "A_B_C".
		String s = blobName.replaceFirst("^flowLogResourceID=[/_]?", "");
		int d = s.indexOf("y=");
		if (d > 0) s = s.substring(0, d);
		return s.replaceAll("[/_]+$", "").replace('/', '_');
	}

	public static String showFlow(CFlowRecord f) {
		if (f == null) return "null";
		return inet_btoa(f.srcadd) + ":" + f.srcport + " -> " + inet_btoa(f.dstadd) + ":" + f.dstport + " proto:" + f.proto + " bytes:" + f.bytes + " pkts:" + f.packets;
	}

	/** Text like 100M, 1.5G, 10k or a plain number to bits per second. */
	public static long TextToSpeed(String s) {
		if (s == null) return 0;
		// Unit letters are stripped first. Example: "1.5 Gbps" becomes "1.5 G", which gives
		// multiplier 1e9 and 1500000000. A trailing B is removed without any bytes-to-bits
		// conversion.
		s = s.trim().toUpperCase().replace("BPS", "").replace("B", "").trim();
		long mult = 1;
		if (s.endsWith("K")) mult = 1000L;
		else if (s.endsWith("M")) mult = 1000000L;
		else if (s.endsWith("G")) mult = 1000000000L;
		else if (s.endsWith("T")) mult = 1000000000000L;
		if (mult > 1) s = s.substring(0, s.length() - 1).trim();
		try {
			// The product is a double; the cast truncates any fraction. Text that does not parse
			// gives 0.
			return (long) (Double.parseDouble(s) * mult);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String scaled(double v, double base, String[] units) {
		int i = 0;
		// Divides until the value is below base or the last unit is reached. Example:
		// toGMKBits(1500000) gives "1.50 Mb", and bytesToHuman(1536) gives "1.50 KB". Values left
		// unscaled print with no decimals, e.g. "999 b".
		while (Math.abs(v) >= base && i < units.length - 1) {
			v /= base;
			i++;
		}
		return String.format(Locale.US, i == 0 ? "%.0f %s" : "%.2f %s", v, units[i]);
	}

	public static String toGMKBits(long bits) {
		return scaled(bits, 1000, new String[] { "b", "Kb", "Mb", "Gb", "Tb", "Pb" });
	}

	public static String bytesToHuman(long bytes) {
		return scaled(bytes, 1024, new String[] { "B", "KB", "MB", "GB", "TB", "PB" });
	}

	// ---------- host and files ----------

	public static String getOsName() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
	}

	public static long memoryUsed(Runtime r) {
		return r.totalMemory() - r.freeMemory();
	}

	public static double memoryUsedPCT(Runtime r) {
		// The share is of the maximum heap, not of the heap allocated so far.
		return 100.0 * memoryUsed(r) / r.maxMemory();
	}

	public static long getDiskSpaceGB(String path) {
		File f = new File(path == null || path.isEmpty() ? "." : path);
		// Whole gigabytes, rounded down. A null or empty path means the working folder.
		return f.getUsableSpace() / (1024L * 1024L * 1024L);
	}

	public static void createFolders(String purpose, String path) {
		if (path == null || path.isEmpty()) return;
		File f = new File(path);
		// An existing folder is left alone. A failed create is only logged; no exception reaches
		// the caller.
		if (!f.exists() && !f.mkdirs()) log.warn("createFolders " + purpose + " could not create " + path);
	}

	/** [files, folders] of a folder, each entry {name, size, modified}; the files of each folder are listed in files too, with their "folder". */
	public static ArrayList<JSONArray> getFileListing(String path) {
		JSONArray files = new JSONArray(), dirs = new JSONArray();
		// listFiles gives null when the path is not a readable folder, and then both arrays are
		// empty.
		File[] list = new File(path).listFiles();
		if (list != null) for (File f : list) {
			(f.isDirectory() ? dirs : files).put(new JSONObject().put("name", f.getName()).put("size", f.length()).put("modified", f.lastModified()));
			File[] inner = f.isDirectory() ? f.listFiles() : null;
			// Only one level down: a sub-folder's direct files are added with their "folder", and
			// deeper folders are not read.
			if (inner != null) for (File g : inner) if (g.isFile()) files.put(new JSONObject().put("name", g.getName()).put("folder", f.getName()).put("size", g.length()).put("modified", g.lastModified()));
		}
		ArrayList<JSONArray> r = new ArrayList<>();
		r.add(files);
		r.add(dirs);
		return r;
	}

	public static ArrayList<String> getFileList(String path) {
		ArrayList<String> r = new ArrayList<>();
		File[] list = new File(path).listFiles();
		// Only plain files, by name, sorted; sub-folders are skipped.
		if (list != null) for (File f : list) if (f.isFile()) r.add(f.getName());
		Collections.sort(r);
		return r;
	}

	/** The host's network interfaces: {name, displayName, mac, up, addresses}. */
	public static JSONArray findInterfaces() {
		JSONArray jsa = new JSONArray();
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e != null && e.hasMoreElements()) {
				NetworkInterface ni = e.nextElement();
				JSONArray adds = new JSONArray();
				// stripV6 removes the %scope suffix that interface-bound IPv6 addresses carry.
				for (InetAddress a : Collections.list(ni.getInetAddresses())) adds.put(a instanceof Inet4Address ? a.getHostAddress() : stripV6(a.getHostAddress()));
				byte[] mac = ni.getHardwareAddress();
				jsa.put(new JSONObject().put("name", ni.getName()).put("displayName", ni.getDisplayName()).put("up", ni.isUp())
						.put("mac", mac == null ? "" : longToMac(new BigInteger(1, mac).longValue())).put("addresses", adds));
			}
		} catch (Exception ex) {
			// On failure, the interfaces gathered so far are still returned.
			log.warn("findInterfaces " + ex);
		}
		return jsa;
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	public static String generateSecurePassword(int length) {
		// The alphabet leaves out look-alike characters (I, O, l, o, 0, 1). Each position is drawn
		// from the shared SecureRandom; length 0 gives "".
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789!@#$%^&*";
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	/** PEM by its text header, DER when the bytes hold one X.509 certificate, PKCS12 for other DER; null when unreadable. */
	public static CertificateFormat getCertificateFormat(String path) {
		try {
			byte[] b = Files.readAllBytes(new File(path).toPath());
			// Only the first 64 bytes are checked for the PEM header. Binary ASN.1 DER starts with
			// a SEQUENCE tag (0x30); anything else, or an empty file, gives null.
			if (new String(b, 0, Math.min(b.length, 64), StandardCharsets.US_ASCII).trim().startsWith("-----BEGIN")) return CertificateFormat.PEM;
			if (b.length == 0 || b[0] != 0x30) return null;
			try {
				CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(b));
				return CertificateFormat.DER;
			} catch (Exception notCert) {
				// Any 0x30 file that does not parse as one X.509 certificate is reported as PKCS12
				// without being read as a keystore.
				return CertificateFormat.PKCS12;
			}
		} catch (IOException e) {
			log.warn("getCertificateFormat " + path + " " + e);
			return null;
		}
	}

	// ---------- security ----------

	private static SecretKeySpec keyFor(String key) throws GeneralSecurityException {
		// SHA-256 of the key text gives 32 bytes, an AES-256 key, and null counts as empty text.
		// The same text always gives the same key, so decrypt needs the exact text encrypt used.
		byte[] k = MessageDigest.getInstance("SHA-256").digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(k, "AES");
	}

	/** AES-GCM under a key derived from the key text; Base64 of iv followed by ciphertext. */
	public static String encrypt(String value, String key) throws GeneralSecurityException, UnsupportedEncodingException {
		// A fresh random 12-byte IV per call, so the same value encrypts differently each time.
		byte[] iv = new byte[12];
		random.nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, keyFor(key), new GCMParameterSpec(128, iv));
		// doFinal appends the 16-byte tag, so the layout is IV(12) | ciphertext | tag(16).
		byte[] enc = c.doFinal(value.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array());
	}

	public static String decrypt(String value, String key) throws GeneralSecurityException, IOException {
		byte[] all;
		try {
			all = Base64.getDecoder().decode(value.trim());
		} catch (IllegalArgumentException e) {
			throw new IOException("not an encrypted value", e);
		}
		// Shorter input cannot hold an IV and any data. Input under 28 bytes has no room for a
		// full tag and fails in doFinal instead.
		if (all.length < 13) throw new IOException("not an encrypted value");
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		// The IV is read from the first 12 bytes. A wrong key or altered bytes make doFinal throw
		// AEADBadTagException.
		c.init(Cipher.DECRYPT_MODE, keyFor(key), new GCMParameterSpec(128, all, 0, 12));
		return new String(c.doFinal(all, 12, all.length - 12), "UTF-8");
	}

	/** A value kept under this server's id; empty when it does not read back. */
	public static String decrypt(String value) {
		try {
			// Every failure, wrong key included, gives "", so callers cannot tell a failed read
			// from an empty value.
			return decrypt(value, runningArg("serverid"));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The licence JSON. No licence key ships with this build, so a licence string cannot be read here:
	 * any string gives a licence that grants nothing (AdvancedRTU "Disabled", no expiry, duration or limit).
	 */
	public static JSONObject decryptLicense(String s) {
		if (s != null && !s.isEmpty()) log.debug("decryptLicense: no licence key available, licence not read");
		return new JSONObject().put("AdvancedRTU", "Disabled");
	}

	public static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bytes) throws GeneralSecurityException {
		// The key length is asked for in bits; HMAC-SHA1 is the PRF.
		PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bytes * 8);
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
	}

	/**
	 * Checks a time-windowed one-time code: hex SHA-256 of secret, email, ip and the window number
	 * (time / step), accepted for every window within the last validity ms.
	 */
	public static boolean getShaTimed(String otp, String secret, String email, String ip, long validity, long step) {
		if (otp == null || otp.isEmpty()) return false;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Windows are counted back from now. Example: step 30000 and validity 300000 check the
			// current window and the 10 before it (11 in all). step must be positive; 0 throws
			// ArithmeticException, which is not caught here.
			long w = System.currentTimeMillis() / step;
			for (long i = w; i >= w - validity / step; i--) {
				// digest resets the digest after each call, so one instance serves the whole loop.
				// Only the email is lower-cased.
				byte[] d = md.digest((secret + ":" + email.toLowerCase() + ":" + ip + ":" + i).getBytes(StandardCharsets.UTF_8));
				// The code is trimmed and lower-cased to match the lower-case hex.
				// MessageDigest.isEqual does not stop at the first differing byte.
				if (MessageDigest.isEqual(bytesToHex(d).getBytes(StandardCharsets.UTF_8), otp.trim().toLowerCase().getBytes(StandardCharsets.UTF_8))) return true;
			}
		} catch (GeneralSecurityException e) {
			log.warn("getShaTimed " + e);
		}
		return false;
	}

	private static String runningArg(String arg) {
		// Before ROS has an instance, every running arg reads as "".
		ROS r = ROS.getInstance();
		return r == null ? "" : r.getRunningArg(arg, "");
	}

	// ---------- Azure ----------

	/** The account's sign-in; the running arg "azureendpoint" points it (and azureProfile) at a local Azure AD and resource manager. */
	public static TokenCredential azureCredential(JSONObject settings) {
		// getString throws JSONException when clientid, clientsecret or tenantid is missing.
		ClientSecretCredentialBuilder b = new ClientSecretCredentialBuilder().clientId(settings.getString("clientid"))
				.clientSecret(settings.getString("clientsecret")).tenantId(settings.getString("tenantid"));
		// Instance discovery is turned off so the library does not check the override host against
		// the public cloud's authority list.
		if (!runningArg("azureendpoint").isEmpty()) b.authorityHost(runningArg("azureendpoint")).disableInstanceDiscovery();
		return b.build();
	}

	public static AzureProfile azureProfile() {
		String e = runningArg("azureendpoint");
		if (e.isEmpty()) return new AzureProfile(AzureEnvironment.AZURE);
		// A copy of the public cloud's endpoints with the manager and directory URLs replaced.
		// Tenant and subscription are left null.
		Map<String, String> m = new HashMap<>(AzureEnvironment.AZURE.getEndpoints());
		m.put("resourceManagerEndpointUrl", e + "/");
		m.put("managementEndpointUrl", e + "/");
		m.put("activeDirectoryEndpointUrl", e + "/");
		return new AzureProfile(null, null, new AzureEnvironment(m));
	}

	/** A storage account's blob service; the running arg "azureblobendpoint" (with that server's account key "azureblobkey") points it at a local Blob server. */
	public static BlobServiceClient azureBlobClient(String storageAccountName, TokenCredential credential) {
		String e = runningArg("azureblobendpoint");
		// Without the override, the token credential signs requests to the account's public host.
		// With it, the given credential is not used: the shared key from "azureblobkey" signs
		// requests to endpoint/account.
		if (e.isEmpty()) return new BlobServiceClientBuilder().credential(credential).endpoint("https://" + storageAccountName + ".blob.core.windows.net").buildClient();
		return new BlobServiceClientBuilder().credential(new StorageSharedKeyCredential(storageAccountName, runningArg("azureblobkey")))
				.endpoint(e + "/" + storageAccountName).buildClient();
	}

	// ---------- AWS (SDK v2) ----------

	/** The running arg "awsendpoint", when set, points every client at that endpoint (e.g. a local S3 server); "awsec2endpoint" the EC2 clients. */
	private static URI endpoint(String arg) {
		ROS r = ROS.getInstance();
		// The named arg falls back to "awsendpoint", so EC2 clients follow "awsendpoint" unless
		// "awsec2endpoint" is set. Empty text gives null, which keeps the SDK's own endpoints.
		String e = r == null ? "" : r.getRunningArg(arg, r.getRunningArg("awsendpoint", ""));
		return e.isEmpty() ? null : URI.create(e);
	}

	public static AwsCredentialsProvider getCredentialsProvider() {
		// A new provider on each call, built from the SDK's default chain.
		return DefaultCredentialsProvider.builder().build();
	}

	private static AwsCredentialsProvider roleProvider(String region, String roleArn) {
		// STS is called in the same region with the default-chain credentials.
		StsClient sts = StsClient.builder().region(Region.of(region)).credentialsProvider(getCredentialsProvider()).build();
		return StsAssumeRoleCredentialsProvider.builder().stsClient(sts)
				.refreshRequest(() -> AssumeRoleRequest.builder().roleArn(roleArn).roleSessionName("ros_" + System.currentTimeMillis()).durationSeconds(3600).build())
				.asyncCredentialUpdateEnabled(true).build();
	}

	private static S3Client s3(String region, AwsCredentialsProvider p) {
		S3ClientBuilder b = S3Client.builder().region(Region.of(region)).credentialsProvider(p);
		URI e = endpoint("awsendpoint");
		// Path style puts the bucket in the URL path (endpoint/bucket/key), so the override host
		// needs no per-bucket host names.
		if (e != null) b.endpointOverride(e).forcePathStyle(true);
		return b.build();
	}

	private static Ec2Client ec2(String region, AwsCredentialsProvider p) {
		Ec2ClientBuilder b = Ec2Client.builder().region(Region.of(region)).credentialsProvider(p);
		URI e = endpoint("awsec2endpoint");
		if (e != null) b.endpointOverride(e);
		return b.build();
	}

	public static S3Client awsS3Client(String apiKey, String apiSecret, String region) {
		// A fixed key pair; nothing refreshes it.
		return s3(region, StaticCredentialsProvider.create(AwsBasicCredentials.create(apiKey, apiSecret)));
	}

	public static S3Client awsRoleS3Client(String region, String roleArn) {
		return s3(region, roleProvider(region, roleArn));
	}

	public static Ec2Client awsEC2Client(String apiKey, String apiSecret, String region) {
		return ec2(region, StaticCredentialsProvider.create(AwsBasicCredentials.create(apiKey, apiSecret)));
	}

	public static Ec2Client awsRoleEC2Client(String region, String roleArn) {
		return ec2(region, roleProvider(region, roleArn));
	}

	/** Every object of the bucket modified after since (ms), following continuation tokens. */
	public static List<S3Object> s3ListAllObjectsSince(S3Client s3, String bucket, long since) {
		List<S3Object> r = new ArrayList<>();
		String token = null;
		do {
			// A null token asks for the first page; after that, each response's token fetches the
			// next.
			ListObjectsV2Response resp = s3.listObjectsV2(ListObjectsV2Request.builder().bucket(bucket).continuationToken(token).build());
			// Only objects modified strictly after since are kept; since 0 keeps every object with
			// a timestamp. All matches are held in memory.
			for (S3Object o : resp.contents()) if (o.lastModified() != null && o.lastModified().toEpochMilli() > since) r.add(o);
			// The loop ends when the listing is no longer truncated.
			token = resp.isTruncated() ? resp.nextContinuationToken() : null;
		} while (token != null);
		return r;
	}
}
