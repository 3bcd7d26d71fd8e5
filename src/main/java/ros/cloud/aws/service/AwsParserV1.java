/*
 * Turns one S3-stored VPC flow log file into CFlowRecord objects and queues each one, wrapped with
 * the bucket statistic, on the shared AwsCFlowRecordProcessor. The constructor reads the header
 * line and records the column position of every known field name, keeping any other name as a
 * metadata column. parse then reads lines from the given reader, splits each on single spaces and
 * hands it to awsS3Parse. awsS3Parse resolves the reporting device and interfaces through either a
 * transit-gateway path or an instance/interface path, fills ports, counters, TCP flags and
 * forensic slots, and may queue an extra NAT record. Server roles learned from TCP flags are kept
 * in the connection's serverDiscovery maps, which later lines with no flags consult.
 */
package ros.cloud.aws.service;

import java.io.BufferedReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CCustomerData;
import ros.CDeviceManager;
import ros.CInterface;
import ros.CROSUtils;
import ros.ROS;
import ros.cloud.CCloudConnections;
import ros.cloud.CCloudInterface;
import ros.cloud.aws.bean.AwsBucketStatistic;
import ros.cloud.aws.bean.AwsRecordWrapper;
import ros.cloud.aws.bean.AwsS3Context;
import ros.cloud.aws.bean.caches.CacheDevice;
import ros.cloud.aws.bean.maps.AwsConnMapCacheHolder;
import ros.cloud.aws.workers.AwsCFlowRecordProcessor;
import ros.servers.CFlowRecord;
import ros.servers.CNetflow;

import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.s3.model.S3Object;

public class AwsParserV1 {

	private static final Logger log = Logger.getLogger(AwsParserV1.class);
	/**
	 * Placeholder device name used when a line has no usable instance id;
	 * getNormalInstanceAndInterface later renames such a device to its interface id.
	 */
	public final static String emptyInstanceID = "empty-instanceId";
	public final static String emptyInterfaceID = "empty-interfaceId";
	/**
	 * Value a flow log column holds when it has no data; lines whose srcaddr or dstaddr equal it
	 * are dropped.
	 */
	private static final String UNSET = "-";
	private static final String MISSING_PATH = "-";
	
	public AwsS3Context ctx;
	public String firstLine;
	public Ec2Client ec2Client;
	
	/**
	 * Keeps callers from building a parser without a header line, since every column index comes
	 * from that line.
	 */
	private AwsParserV1() {
	}

	public CDeviceManager cDeviceManager = null;
	public CCustomerData customerData = null;
	public AwsCFlowRecordProcessor awsCFlowRecordProcessor = null;
	public AwsBucketStatistic bucketStat;
	S3Object objectSummary;

	private static final String awsS3VPCLogIPV4 = "IPv4";
	/**
	 * Fails with a RuntimeException when the context lacks a device manager or customer data, or
	 * when the header line is null or empty. Otherwise it copies those references and parses the
	 * header, so the column indexes are set before parse or awsS3Parse can run.
	 */
	public AwsParserV1(AwsBucketStatistic bcktStat,
			AwsS3Context ctx, String firstLine, S3Object objectSummary) {
		this.objectSummary = objectSummary;
		if (ctx.cDeviceManager == null) {
			throw new RuntimeException("CDeviceManager is null");
		}
		
		if (ctx.customerData == null) {
			throw new RuntimeException("CCustomerData is null");
		}
		if (StringUtils.isEmpty(firstLine)) {
			throw new RuntimeException("The VPC log first line is empty");
		}
		
		this.ctx = ctx;
		this.awsCFlowRecordProcessor = AwsCFlowRecordProcessor.getInstance();
		this.bucketStat = bcktStat;
		this.firstLine = firstLine;
		this.cDeviceManager = ctx.cDeviceManager;
		this.customerData = ctx.customerData;
		setFieldsIndexes(firstLine);
	}

	private static final int awsS3VPCLogIPV4Hash = awsS3VPCLogIPV4.hashCode();
	
	// <account-id>_vpcflowlogs_<region>_<flow-log-id>_<timestamp>_<hash>.log
	// items are counted from the end of the "_" separated key

	String getFlowLogElement(int item) {
		// Works on the S3 object key, counting parts from the end because a path prefix may add
		// extra underscores. For a key "p/A_vpcflowlogs_R_F_T_H.log" the split gives 6 parts: item
		// 6 is "p/A", cut at the last '/' to "A"; item 4 is "R"; item 3 is "F"; item 2 is "T".
		// Keys with 5 or fewer parts give "Unknown".
		String[] s = objectSummary.key().split("_");
		if (s.length > 5) {
			if(item == logFileItemAccount){
				String[] a = s[s.length-item].split("/");
				return a[a.length - 1];
			} else {
			return s[s.length-item];
		}}
		else {
			return "Unknown";
		}
	}

	/**
	 * Positions counted from the end of the underscore-split key, as read by getFlowLogElement.
	 */
	static int logFileItemAccount = 6;
	static int logFileItemRegion = 4;
	static int logFileItemFlowLogId = 3;
	static int logFileItemTimestamp = 2;
	static int logFileItemFlowID = 1;

	private static final String awsS3VPCLogFlowDirectionEgress = "egress";
	private static final String awsS3VPCLogInternalInterface = "Internal";
	private static final int awsS3VPCLogFlowDirectionEgressHash = awsS3VPCLogFlowDirectionEgress.hashCode();
	private static final BigInteger awsDefaultDevice = CROSUtils.inet_atob("127.0.0.10"); 

	String[] awsS3VPCLogKnownFields = {"instance-id","start","end","account-id","interface-id","flow-direction",
			"srcaddr","dstaddr","srcport","dstport","protocol","packets", "bytes","tcp-flags","action","type"};

	public boolean haveeniintfields = false;

	/**
	 * Sentinel meaning "column absent from the header"; every IDX > UNSET_IDX test below therefore
	 * means the column exists in this file.
	 */
	private int UNSET_IDX = -1;
	private int INSTANCE_ID_IDX = UNSET_IDX;
	private int START_IDX = UNSET_IDX;
	private int END_IDX = UNSET_IDX;
	private int ACCOUNT_ID_IDX = UNSET_IDX;
	private int INTERFACE_ID_IDX = UNSET_IDX;
	private int FLOW_DIRECTION_IDX = UNSET_IDX;
	private int SRC_ADDR_IDX = UNSET_IDX;
	private int DST_ADDR_IDX = UNSET_IDX;
	private int SRC_PORT_IDX = UNSET_IDX;
	private int DST_PORT_IDX = UNSET_IDX;
	private int PROTOCOL_IDX = UNSET_IDX;
	private int PACKETS_IDX = UNSET_IDX;
	private int BYTES_IDX = UNSET_IDX;
	private int TCP_FLAGS_IDX = UNSET_IDX;
	private int ACTION_IDX = UNSET_IDX;
	private int TYPE_IDX = UNSET_IDX;
	private int REGION_IDX = UNSET_IDX;
	private int TRAFFIC_PATH_IDX = UNSET_IDX;
	private int SUBNET_ID_IDX = UNSET_IDX;
	private int VPC_ID_IDX = UNSET_IDX;
	private int PKT_SRCADDR_IDX = UNSET_IDX;
	private int PKT_DSTADDR_IDX = UNSET_IDX;
	private int AZ_ID_IDX = UNSET_IDX;
	private int SUBLOCATION_TYPE_IDX = UNSET_IDX;
	private int SUBLOCATION_ID_IDX = UNSET_IDX;
	private int PKT_SRC_AWS_SERVICE_IDX = UNSET_IDX;
	private int PKT_DST_AWS_SERVICE_IDX = UNSET_IDX;
	private int TGW_SRC_VPC_ACCOUNT_ID_IDX = UNSET_IDX;
	private int TGW_DST_VPC_ACCOUNT_ID_IDX = UNSET_IDX;
	private int TGW_SRC_VPC_ID_IDX = UNSET_IDX;
	private int TGW_DST_VPC_ID_IDX = UNSET_IDX;
	private int TGW_SRC_SUBNET_ID_IDX = UNSET_IDX;
	private int TGW_DST_SUBNET_ID_IDX = UNSET_IDX;
	private int TGW_SRC_ENI_IDX = UNSET_IDX;
	private int TGW_DST_ENI_IDX = UNSET_IDX;
	private int TGW_ID_IDX = UNSET_IDX;
	private int TGW_SRC_AZ_ID_IDX = UNSET_IDX;


	private final String INSTANCE_ID_FIELD = "instance-id";
	private final String START_FIELD = "start";
	private final String END_FIELD = "end";
	private final String INTERFACE_ID_FIELD = "interface-id";
	private final String FLOW_DIRECTION_FIELD = "flow-direction";
	private final String SRC_ADDR_FIELD = "srcaddr";
	private final String DST_ADDR_FIELD = "dstaddr";
	private final String SRC_PORT_FIELD = "srcport";
	private final String DST_PORT_FIELD = "dstport";
	private final String PROTOCOL_FIELD = "protocol";
	private final String PACKETS_FIELD = "packets";
	private final String BYTES_FIELD = "bytes";
	private final String TCP_FLAGS_FIELD = "tcp-flags";
	private final String ACTION_FIELD = "action";
	private final String TYPE_FIELD = "type";
	private final String REGION_FIELD = "region";
	private final String ACCOUNT_ID_FIELD = "account-id";
	private final String TRAFFIC_PATH_FIELD = "traffic-path";
	private final String SUBNET_ID_FIELD = "subnet-id";
	private final String VPC_ID_FIELD = "vpc-id";
	private final String PKT_SRCADDR_FIELD = "pkt-srcaddr";
	private final String PKT_DSTADDR_FIELD = "pkt-dstaddr";
	private final String AZ_ID_FIELD = "az-id";
	private final String SUBLOCATION_TYPE_FIELD = "sublocation-type";
	private final String SUBLOCATION_ID_FIELD = "sublocation-id";
	private final String PKT_SRC_AWS_SERVICE_FIELD = "pkt-src-aws-service";
	private final String PKT_DST_AWS_SERVICE_FIELD = "pkt-dst-aws-service";
	private final String TGW_SRC_VPC_ACCOUNT_ID_FIELD = "tgw-src-vpc-account-id";
	private final String TGW_DST_VPC_ACCOUNT_ID_FIELD = "tgw-dst-vpc-account-id";
	private final String TGW_SRC_VPC_ID_FIELD = "tgw-src-vpc-id";
	private final String TGW_DST_VPC_ID_FIELD = "tgw-dst-vpc-id";
	private final String TGW_SRC_SUBNET_ID_FIELD = "tgw-src-subnet-id";
	private final String TGW_DST_SUBNET_ID_FIELD = "tgw-dst-subnet-id";
	private final String TGW_SRC_ENI_FIELD = "tgw-src-eni";
	private final String TGW_DST_ENI_FIELD = "tgw-dst-eni";
    private final String TGW_SRC_AZ_ID_FIELD = "tgw-src-az-id";
    private final String TGW_ID_FIELD = "tgw-id";
	

	private final String dash = "-";
	/**
	 * Byte 1 is written to forensic slot 5 for every record.
	 */
	private final Byte dataType = Integer.valueOf(1).byteValue();
	/**
	 * Written to forensic slot 6 when the traffic-path column holds "-".
	 */
	private final Byte dashTrafficPath = (byte) 0;

	/**
	 * Column position to header name for every header field not matched in setFieldsIndexes; these
	 * values are copied into the record's JSON meta.
	 */
	private Map<Integer, String> metaFields = new HashMap<>();

	/**
	 * Bit masks tested against the tcp-flags value: 0x10 is the ACK bit and 0x02 the SYN bit.
	 */
	static final int ackset = 0x10;
	static final int synonlyset = 0x02;
	/**
	 * Scratch holder reused by awsS3Parse for the parsed traffic-path number; it is instance
	 * state, so one parser should not be used from several threads.
	 */
	Integer tempInt;

	/**
	 * Parses one log line into a CFlowRecord and queues it for processing
	 * @param seenfields all the log line fields
	 * @param now
	 * @return true if the record was queued
	 */
	public boolean awsS3Parse(String[] seenfields, long now) {

		// Stays true when the file has no flow-direction column; otherwise it is true only when
		// that column equals "egress", checked by comparing hash codes.
		boolean egress = true;
		try {
			CFlowRecord s = new CFlowRecord();

			s.flowSource = 3;  //flowsource

			if(FLOW_DIRECTION_IDX > UNSET_IDX) {
				if (seenfields[FLOW_DIRECTION_IDX].hashCode() == awsS3VPCLogFlowDirectionEgressHash)
					egress = true;
				else
					egress = false;
			}

			// A line without a source or destination address cannot form a record, so a missing
			// column or a "-" value makes the method return false before any device lookup.
			if (SRC_ADDR_IDX > UNSET_IDX) {
				if (seenfields[SRC_ADDR_IDX].equals(UNSET)) {
					return false;
				}
				s.srcadd = CROSUtils.inet_atob(seenfields[SRC_ADDR_IDX]);
			} else {
				return false;
			}

			if (DST_ADDR_IDX > UNSET_IDX) {
				if (seenfields[DST_ADDR_IDX].equals(UNSET)) {
					return false;
				}
				s.dstadd = CROSUtils.inet_atob(seenfields[DST_ADDR_IDX]);
			} else {
				return false;
			}

			s.meta = new JSONObject();
			s.now = now;

			// Start and end are read as seconds and stored as milliseconds. For start 100 and end
			// 160, starttime is 100000 and duration is 60000. Without both columns the record gets
			// the processing time and a duration of 1.
			if(START_IDX >-1 && END_IDX >-1) {
				s.starttime = Long.parseLong(seenfields[START_IDX]) * 1000;
				s.duration = ((Long.parseLong(seenfields[END_IDX]) * 1000) - s.starttime);
			} else {
				s.starttime = now;
				s.duration = 1L; //there is no duration
			}

			// Sets s.device plus inif and outif; later steps such as the NAT branch depend on
			// s.device, and lines whose device cannot be resolved or is inactive are dropped here.
			if (! getInstanceAndinterface (s, egress, seenfields, now)) {
				return false;
			}

			s.newForensicsObject[5].value = dataType; //AWS raw data type

			s.newForensicsObject[7].value = Boolean.FALSE; //AWS plaintext
			
			// Each numeric column is parsed only when present and not "-", so the record keeps its
			// default for absent values; a non-numeric value throws and is handled by the catch
			// below.
			if (SRC_PORT_IDX > UNSET_IDX) {
				if (!seenfields[SRC_PORT_IDX].equals(UNSET)) {
					s.srcport = Integer.parseInt(seenfields[SRC_PORT_IDX]);
				}
			}

			if (DST_PORT_IDX > UNSET_IDX) {
				if (!seenfields[DST_PORT_IDX].equals(UNSET)) {
					s.dstport = Integer.parseInt(seenfields[DST_PORT_IDX]);
				}
			}

			if (PROTOCOL_IDX > UNSET_IDX) {
				if (!seenfields[PROTOCOL_IDX].equals(UNSET)) {
					s.proto = Integer.parseInt(seenfields[PROTOCOL_IDX]);
				}
			}

			if (PACKETS_IDX > UNSET_IDX) {
				if (!seenfields[PACKETS_IDX].equals(UNSET)) {
					s.packets = Long.parseLong(seenfields[PACKETS_IDX]);
				}
			}
			
			
			if (BYTES_IDX > UNSET_IDX) {
				if (!seenfields[BYTES_IDX].equals(UNSET)) {
					s.bytes = Long.parseLong(seenfields[BYTES_IDX]);
				}
			}
			
			// Must run after the protocol parse above, because the zero-flags branch only consults
			// server discovery for protocol 6 (TCP).
			if (TCP_FLAGS_IDX > UNSET_IDX) {
				if (!seenfields[TCP_FLAGS_IDX].equals(UNSET)) {
					s.flags = Integer.parseInt(seenfields[TCP_FLAGS_IDX]);
					if (s.flags == 0) {
						// See if this connection is in the discovered server list
						if(s.proto == 6) {
							discoverServer(s);
						}
					} else {
						// Learn server ports from ACK packets
						if ((s.flags & ackset) == ackset) {
							s.server = 1;
							ctx.awsConnection.serverDiscovery.discoveredServerSources.put(s.srcadd + " " + s.srcport, new long[]{System.currentTimeMillis(), s.flags, 1});
						} else if ((s.flags & synonlyset) == synonlyset) {
							s.server = 2;
							ctx.awsConnection.serverDiscovery.discoveredServerDests.put(s.dstadd + " " + s.dstport, new long[]{System.currentTimeMillis(), s.flags, 1});
						}
					}
				}
			}
			

			if (ACTION_IDX > UNSET_IDX) {
				if (!seenfields[ACTION_IDX].equals(UNSET)) {
					// The action text is handed to customerData, and the value it returns is
					// stored as the record's firewall event.
					s.fwevent = customerData.addFWEvent(seenfields[ACTION_IDX]);
				}
			}
			
			//forensic data
			if (REGION_IDX > UNSET_IDX) {
				s.newForensicsObject[2].value = seenfields[REGION_IDX];
			}
			
			// Account id goes to slot 3 for egress and slot 4 for ingress. This runs after
			// getInstanceAndinterface, so a present account-id column overwrites any
			// transit-gateway account id written to those slots; the same holds for slots 8, 9, 10
			// and 14 below.
			if (ACCOUNT_ID_IDX > UNSET_IDX) {
				if (egress) {
					s.newForensicsObject[3].value = seenfields[ACCOUNT_ID_IDX];
				} else {
					s.newForensicsObject[4].value = seenfields[ACCOUNT_ID_IDX];
				}
			}
			
			if (TRAFFIC_PATH_IDX > UNSET_IDX) {
				// "-" maps to 0; any other value must be an integer and is narrowed to a byte.
				if (seenfields[TRAFFIC_PATH_IDX].equals(UNSET)) {
					
					s.newForensicsObject[6].value = dashTrafficPath;
				} else {
					tempInt = Integer.parseInt(seenfields[TRAFFIC_PATH_IDX]);
					s.newForensicsObject[6].value = tempInt.byteValue();
				}
			}
			
			// traffic path 99 when either address is outside a private subnet
			if (!CROSUtils.hasPrivateSubnet(s.srcadd) || !CROSUtils.hasPrivateSubnet(s.dstadd)) {
				s.newForensicsObject[6].value = (byte) 99;
			}
			
			if (SUBNET_ID_IDX > UNSET_IDX) {
				s.newForensicsObject[10].value = seenfields[SUBNET_ID_IDX];
			}
			
			if (VPC_ID_IDX > UNSET_IDX) {
				if (egress) {
					s.newForensicsObject[8].value = seenfields[VPC_ID_IDX];
				} else {
					s.newForensicsObject[9].value = seenfields[VPC_ID_IDX];
				}
			}
			
			if (PKT_SRCADDR_IDX > UNSET_IDX) {
				// An absent or empty packet-level address is stored as zero; a non-private one
				// forces traffic path 99 just like the outer addresses above.
				if (seenfields[PKT_SRCADDR_IDX].equals(UNSET) || seenfields[PKT_SRCADDR_IDX].isEmpty()) {
					s.newForensicsObject[12].value = BigInteger.ZERO;
				} else {
					s.newForensicsObject[12].value = CROSUtils.inet_atob(seenfields[PKT_SRCADDR_IDX]);
					if (!CROSUtils.hasPrivateSubnet(CROSUtils.inet_atob(seenfields[PKT_SRCADDR_IDX]))) {
						s.newForensicsObject[6].value = (byte) 99;
					}
				}
			}
			
			if (PKT_DSTADDR_IDX > UNSET_IDX) {
				if (seenfields[PKT_DSTADDR_IDX].equals(UNSET) || seenfields[PKT_DSTADDR_IDX].isEmpty()) {
					s.newForensicsObject[13].value = BigInteger.ZERO;
				} else {
					s.newForensicsObject[13].value = CROSUtils.inet_atob(seenfields[PKT_DSTADDR_IDX]);
					if (!CROSUtils.hasPrivateSubnet(CROSUtils.inet_atob(seenfields[PKT_DSTADDR_IDX]))) {
						s.newForensicsObject[6].value = (byte) 99;
					}
				}	
			}
			
			if (AZ_ID_IDX > UNSET_IDX) {
				s.newForensicsObject[14].value = seenfields[AZ_ID_IDX];
			}
			
			if (SUBLOCATION_TYPE_IDX > UNSET_IDX) {
				s.newForensicsObject[15].value = seenfields[SUBLOCATION_TYPE_IDX];
			}
			
			if (SUBLOCATION_ID_IDX > UNSET_IDX) {
				s.newForensicsObject[16].value = seenfields[SUBLOCATION_ID_IDX];
			}
			
			if (PKT_SRC_AWS_SERVICE_IDX > UNSET_IDX) {
				s.newForensicsObject[17].value = seenfields[PKT_SRC_AWS_SERVICE_IDX];
			}
			
			if (PKT_DST_AWS_SERVICE_IDX > UNSET_IDX) {
				s.newForensicsObject[18].value = seenfields[PKT_DST_AWS_SERVICE_IDX];
			}
			
            // should be done last
			if (!metaFields.isEmpty()) {
				// Each metadata column is stored under its header name, giving one JSON key per
				// unmatched header field.
				s.meta = new JSONObject();
				for (Integer metaIdx : metaFields.keySet()) {
					s.meta.put(metaFields.get(metaIdx), seenfields[metaIdx]);
				}
			}
			// Adds the last path segment of the S3 key as "s3file", so every record names the file
			// it came from.
			String[] t = objectSummary.key().split("/");
			s.meta.put("s3file", t[t.length-1]);

			// When both packet-level addresses are present and not "-", the device is marked as
			// doing NAT and CNetflow.doNat builds a second record from those addresses and the
			// original ports. That record, if not null, is queued before the original one.
			if (PKT_SRCADDR_IDX > UNSET_IDX && PKT_DSTADDR_IDX > UNSET_IDX &&
					!seenfields[PKT_SRCADDR_IDX].equals(UNSET) && !seenfields[PKT_DSTADDR_IDX].equals(UNSET)) {
						BigInteger sip =  CROSUtils.inet_atob(seenfields[PKT_SRCADDR_IDX]);
						BigInteger dip = CROSUtils.inet_atob(seenfields[PKT_DSTADDR_IDX]);
						int sp = s.srcport;
						int dp = s.dstport;
						s.device.setNat();
						CFlowRecord n = CNetflow.doNat(s.device, s, sip, dip, sp, dp, 3);
						if (n != null) {
							AwsRecordWrapper awsRecordWrapper = new AwsRecordWrapper(bucketStat, n);
							this.awsCFlowRecordProcessor.addRecordForProcessing(awsRecordWrapper);
						}
			}
			// The original record is always queued once the line reaches this point, whether or
			// not a NAT record was added.
			AwsRecordWrapper awsRecordWrapper = new AwsRecordWrapper(bucketStat, s);
			this.awsCFlowRecordProcessor.addRecordForProcessing(awsRecordWrapper);
			
		}catch(Exception e){
			log.warn("Error Setting newForensicsObject:");
			log.warn(e, e.fillInStackTrace());
			return false;
		}
		return true;
	}

	/**
	 * Find out the instance and interface for a line in the VPC flowlog
	 * @param s the CFlowRecord that is to be parsed
	 * @param egress if this is egress traffic
	 * @param seenfields the array of fields in the line
	 * @param now current time
	 * @return true if the device and interfaces were resolved
	 */
	private boolean getInstanceAndinterface(CFlowRecord s, boolean egress, String[] seenfields, long now) {
		// The transit-gateway path is chosen only when tgw-id, tgw-src-eni and tgw-dst-eni are all
		// in the header; otherwise interface-id or instance-id decides. A file with none of these
		// yields false for every line.
		if (TGW_ID_IDX > -1 && TGW_SRC_ENI_IDX > -1 && TGW_DST_ENI_IDX > -1) {
			return getTGWInstanceAndInterface(s, egress, seenfields, now);
		} else if(INTERFACE_ID_IDX > -1 || INSTANCE_ID_IDX > -1) {
			return getNormalInstanceAndInterface(s, egress, seenfields, now);
		}
		return false;
	}
	
	/**
	 * Resolves the device by the tgw-id value and maps the source and destination ENIs onto that
	 * device's input and output interfaces. Any of the three key columns holding "-" rejects the
	 * line. Interfaces are looked up by the raw hashCode of the ENI name, and their names are set
	 * only when not manually named.
	 */
	private boolean getTGWInstanceAndInterface(CFlowRecord s, boolean egress, String[]seenfields, long now) {
		AwsDeviceHelperService awsDeviceHelper = AwsDeviceHelperService.getInstance();

		String instanceId =  TGW_ID_IDX > -1 ? seenfields[TGW_ID_IDX] : null;
		String interfaceSrcId = TGW_SRC_ENI_IDX > -1 ? seenfields[TGW_SRC_ENI_IDX] : null;
		String interfaceDstId = TGW_DST_ENI_IDX > -1 ? seenfields[TGW_DST_ENI_IDX] : null;
		
		if (instanceId == null || instanceId.equals(UNSET) || 
		interfaceSrcId == null || interfaceSrcId.equals(UNSET) ||
		interfaceDstId == null || interfaceDstId.equals(UNSET)) {
			return false;
		}
		CacheDevice cacheDevice = 
			awsDeviceHelper.cacheGetRegisteredDevice(instanceId, this.ctx, s, egress, FLOW_DIRECTION_IDX > UNSET_IDX);
		if (cacheDevice == null) {
			log.warn(String.format("Could not create a CDevice;  instanceId [%s], ignoreUnknownDevices [%s]", 
					instanceId, this.ctx.awsConnection.ignoreUnknownDevices));
			return false;
		}
		s.device = cacheDevice.updateLastUse().value;
		s.newForensicsObject[11].value = seenfields[TGW_ID_IDX];
		// Records for devices whose state is not "active" are discarded; instance id slot 11 has
		// already been set at this point.
		if (!"active".equals(s.device.getDeviceState())) {
			log.debug(String.format("Device sysOID [%s] is not active; Ignoring CFlowRecord", s.device.getSysOID()));
			return false;
		}

		if (TGW_SRC_VPC_ACCOUNT_ID_IDX > UNSET_IDX) {
			s.newForensicsObject[3].value = seenfields[TGW_SRC_VPC_ACCOUNT_ID_IDX];
		}
		if (TGW_DST_VPC_ACCOUNT_ID_IDX > UNSET_IDX) {
			s.newForensicsObject[4].value = seenfields[TGW_DST_VPC_ACCOUNT_ID_IDX];
		}
		if (TGW_SRC_VPC_ID_IDX > UNSET_IDX) {
			s.newForensicsObject[8].value = seenfields[TGW_SRC_VPC_ID_IDX];
		}
		if (TGW_DST_VPC_ID_IDX > UNSET_IDX) {
			s.newForensicsObject[9].value  = seenfields[TGW_DST_VPC_ID_IDX];
		}
		if (TGW_DST_SUBNET_ID_IDX > UNSET_IDX) {
			s.newForensicsObject[10].value = seenfields[TGW_DST_SUBNET_ID_IDX];
		}
		if (TGW_SRC_SUBNET_ID_IDX > UNSET_IDX) { //source subnet overwrites dest subnet
			s.newForensicsObject[10].value = seenfields[TGW_SRC_SUBNET_ID_IDX];
		}
		if (TGW_SRC_ENI_IDX > UNSET_IDX) {
			int hash = seenfields[TGW_SRC_ENI_IDX].hashCode();
			CInterface inter1 = s.device.getInterface(hash);
			s.inif = inter1.ifindex;
			if (!inter1.manualname) inter1.setIfName(seenfields[TGW_SRC_ENI_IDX], true);			
		}
		if (TGW_DST_ENI_IDX > UNSET_IDX) {
			int hash = seenfields[TGW_DST_ENI_IDX].hashCode();
			CInterface inter1 = s.device.getInterface(hash);
			s.outif = inter1.ifindex;
			if (!inter1.manualname) inter1.setIfName(seenfields[TGW_DST_ENI_IDX], true);
		}
		if (TGW_SRC_AZ_ID_IDX > UNSET_IDX) {
			s.newForensicsObject[14].value = seenfields[TGW_SRC_AZ_ID_IDX];
		}
		return true;
	}

	/**
	 * Resolves the device from instance id and/or interface id, then sets inif and outif from the
	 * interface's ifindex. When there is no flow-direction column, it chooses the direction by
	 * comparing the device IP with the source address.
	 */
	private boolean getNormalInstanceAndInterface(CFlowRecord s, boolean egress, String[] seenfields, long now) { 
		AwsDeviceHelperService awsDeviceHelper = AwsDeviceHelperService.getInstance();

		String instanceId = INSTANCE_ID_IDX > -1 ? seenfields[INSTANCE_ID_IDX] : null;
		String interfaceId = INTERFACE_ID_IDX > -1 ? seenfields[INTERFACE_ID_IDX] : null;
		// With no interface-id column but an instance id, the interface id is taken from the
		// context map keyed by the instance id, refreshing that entry's last-use time.
		if (interfaceId == null && instanceId != null) {
			interfaceId = this.ctx.interfaceIdToInstanceIdMap.get(instanceId).updateLastUse().value;
		}
		boolean isenddevice = true;
		// Lines without an instance id are marked as not coming from an end device and first get
		// the placeholder name. Each AWS connection's interface-to-device cache is then searched,
		// and if several match, the last match's device name wins.
		if (instanceId == null || instanceId.equals(UNSET)) {
			isenddevice = false;
			instanceId = emptyInstanceID;
			// TODO - Does it really necessary to go over all connections?
			// TODO - Why not to use the local context? Is there a corner case where we won't have the interface in our cache?
			for (CCloudConnections connection: ROS.getInstance().getAwsmanager().getConnections().values()) {
				Map<String, CacheDevice> interfaceToDevice = AwsConnMapCacheHolder.getInstance().getInterfaceIdToCDeviceMap(connection.getName());
				if (interfaceId != null && interfaceToDevice.get(interfaceId) != null
						&& interfaceToDevice.get(interfaceId).getValue() != null) {
					instanceId = interfaceToDevice.get(interfaceId).getValue().getName();
				}
			}
		} else {
			s.newForensicsObject[11].value = instanceId;
		}
		if(interfaceId == null){
			interfaceId = emptyInterfaceID;
		}

		// Passes both ids and the presence of a flow-direction column; null means the device could
		// not be obtained, so the line is dropped.
		CacheDevice cacheDevice = awsDeviceHelper.cacheGetRegisteredDevice(instanceId, interfaceId,  this.ctx, s, egress, FLOW_DIRECTION_IDX > UNSET_IDX);
		if (cacheDevice == null) {
			log.warn(String.format("Could not create a CDevice; interfaceId [%s], instanceId [%s], ignoreUnknownDevices [%s]", 
					interfaceId, instanceId, this.ctx.awsConnection.ignoreUnknownDevices));
			return false;
		}
		cacheDevice.value.isenddevice = isenddevice;

		s.device = cacheDevice.updateLastUse().value;

		if (!"active".equals(s.device.getDeviceState())) {
			log.debug(String.format("Device sysOID [%s] is not active; Ignoring CFlowRecord", s.device.getSysOID()));
			log.debug("!AwsS3Constants.DEVICE_STATE_ACTIVE.equals(s.device.getDeviceState())");
			return false;
		}
		
		if (interfaceId != null) {
			// The interface key is the absolute hashCode of the interface id, so the same
			// interface id always maps to the same CInterface on the device.
			int hash = Math.abs(interfaceId.hashCode());
			CInterface inter1 = s.device.getInterface(hash);
			// A device created under the placeholder name is renamed to the interface id, so later
			// lines find it under a real name.
			if (cacheDevice.value.name.equals(emptyInstanceID)) {
				cacheDevice.value.setName(interfaceId);
			}
			if (FLOW_DIRECTION_IDX > UNSET_IDX) {
				// Egress marks the record with tos 0x100 and uses the interface as output; ingress
				// uses it as input. The value 0 fills the other side in both cases.
				if (egress){
					s.tos = 0x100;
					s.inif = 0;
					s.outif = inter1.ifindex;
					inter1.setIfName(interfaceId, true);
				}	
				else{
					egress = false;
					s.inif = inter1.ifindex;
					s.outif = 0;
					inter1.setIfName(interfaceId, true);
				}	
			} else {
				// With no direction column, traffic whose source equals the device IP is treated
				// as leaving through the interface; anything else is treated as arriving on it.
				if (s.device.getIp().equals(s.srcadd)) {
					s.inif = 0;
					s.outif = inter1.ifindex;
				} else {
					s.inif = inter1.ifindex;
					s.outif = 0;
				}
				inter1.setIfName(interfaceId, true);
			}

		}
		return true;
	}

	/**
	 * Used for TCP lines whose flags are 0. It checks the source key first and the destination key
	 * second, so a source match wins. On a hit it refreshes the stored time, copies the stored
	 * flags into the record, increments the hit count and sets server to 1 or 2 to match the map
	 * it hit.
	 */
	private void discoverServer(CFlowRecord s) {
		String key = s.srcadd + " " + s.srcport;
		if(this.ctx.awsConnection.serverDiscovery.discoveredServerSources.containsKey(key)){
			long[] v = this.ctx.awsConnection.serverDiscovery.discoveredServerSources.get(key);
			v[0] = System.currentTimeMillis();
			s.flags = (int) v[1];						
			v[2]++;
			s.server = 1;
		} else {
			key = s.dstadd + " " + s.dstport;
			if(this.ctx.awsConnection.serverDiscovery.discoveredServerDests.containsKey(key)){
				long[] v = this.ctx.awsConnection.serverDiscovery.discoveredServerDests.get(key);
				v[0] = System.currentTimeMillis();
				s.flags = (int) v[1];							
				v[2]++;
				s.server = 2;
			}
		}
	}
	
	/**
	 * Reads the first line of the VPC flowlog and populates the appropriate IDX variables
	 * @param firstLine the first line of the VPC flowlog
	 */
	private void setFieldsIndexes(String firstLine) {
		// Every index is reset to -1 first, so a header that lacks a field leaves its index absent
		// instead of keeping an older value.
		TGW_SRC_AZ_ID_IDX = -1;
		UNSET_IDX =-1;
		TGW_ID_IDX =-1;
		TGW_DST_ENI_IDX =-1;
		TGW_SRC_ENI_IDX =-1;
		TGW_DST_SUBNET_ID_IDX =-1;
		TGW_SRC_SUBNET_ID_IDX =-1;
		TGW_DST_VPC_ID_IDX =-1;
		TGW_SRC_VPC_ID_IDX =-1;
		TGW_DST_VPC_ACCOUNT_ID_IDX =-1;
		TGW_SRC_VPC_ACCOUNT_ID_IDX =-1;
		PKT_DST_AWS_SERVICE_IDX =-1;
		PKT_SRC_AWS_SERVICE_IDX =-1;
		SUBLOCATION_ID_IDX =-1;
		SUBLOCATION_TYPE_IDX =-1;
		AZ_ID_IDX =-1;
		PKT_DSTADDR_IDX =-1;
		PKT_SRCADDR_IDX =-1;
		VPC_ID_IDX =-1;
		SUBNET_ID_IDX =-1;
		TRAFFIC_PATH_IDX =-1;
		REGION_IDX =-1;
		UNSET_IDX = -1;
		TYPE_IDX =-1;
		ACTION_IDX =-1;
		TCP_FLAGS_IDX =-1;
		BYTES_IDX =-1;
		PACKETS_IDX =-1;
		PROTOCOL_IDX =-1;
		DST_PORT_IDX =-1;
		SRC_PORT_IDX =-1;
		DST_ADDR_IDX =-1;
		SRC_ADDR_IDX =-1;
		FLOW_DIRECTION_IDX =-1;
		INTERFACE_ID_IDX =-1;
		ACCOUNT_ID_IDX =-1;
		END_IDX =-1;
		START_IDX =-1;
		INSTANCE_ID_IDX = UNSET_IDX;
		// The header is split on single spaces, the same way parse splits data lines, so positions
		// line up. For "version account-id interface-id srcaddr dstaddr", ACCOUNT_ID_IDX becomes
		// 1, INTERFACE_ID_IDX 2, SRC_ADDR_IDX 3 and DST_ADDR_IDX 4, and 0 maps to "version" in
		// metaFields.
		String[] fields = firstLine.split(" ");
		String fieldName = null;
		
		for (int i=0; i < fields.length; i++) {
			fieldName = fields[i];
			if (INSTANCE_ID_FIELD.equals(fieldName)) {
				INSTANCE_ID_IDX = i;
			
			}else if (START_FIELD.equals(fieldName)) {
				START_IDX = i;
				
			} else if (END_FIELD.equals(fieldName)) {
				END_IDX = i;
				
			} else if ("account-id".equals(fieldName)) {
				ACCOUNT_ID_IDX = i;
		
			} else if (INTERFACE_ID_FIELD.equals(fieldName)) {
				INTERFACE_ID_IDX = i;
		
			} else if (FLOW_DIRECTION_FIELD.equals(fieldName)) {
				FLOW_DIRECTION_IDX = i;
			
			} else if (SRC_ADDR_FIELD.equals(fieldName)) {
				SRC_ADDR_IDX = i;
			
			} else if (DST_ADDR_FIELD.equals(fieldName)) {
				DST_ADDR_IDX = i;
			
			} else if (SRC_PORT_FIELD.equals(fieldName)) {
				SRC_PORT_IDX = i;
			
			} else if (DST_PORT_FIELD.equals(fieldName)) {
				DST_PORT_IDX = i;
			
			} else if (PROTOCOL_FIELD.equals(fieldName)) {
				PROTOCOL_IDX = i;
			
			} else if (PACKETS_FIELD.equals(fieldName)) {
				PACKETS_IDX = i;
				
			} else if (BYTES_FIELD.equals(fieldName)) {
				BYTES_IDX = i;
				
			} else if (TCP_FLAGS_FIELD.equals(fieldName)) {
				TCP_FLAGS_IDX = i;
			 
			} else if (ACTION_FIELD.equals(fieldName)) {
				ACTION_IDX = i;
			
			} else if (TYPE_FIELD.equals(fieldName)) {
				TYPE_IDX = i;
			
			} else if (REGION_FIELD.equals(fieldName)) {
				REGION_IDX = i;
			
			} else if (TRAFFIC_PATH_FIELD.equals(fieldName)) {
				TRAFFIC_PATH_IDX = i;
			
			} else if (SUBNET_ID_FIELD.equals(fieldName)) {
				SUBNET_ID_IDX = i;
			
			} else if (VPC_ID_FIELD.equals(fieldName)) {
				VPC_ID_IDX = i;
			
			} else if (PKT_SRCADDR_FIELD.equals(fieldName)) {
				PKT_SRCADDR_IDX = i;
			
			} else if (PKT_DSTADDR_FIELD.equals(fieldName)) {
				PKT_DSTADDR_IDX = i;
			
			} else if (AZ_ID_FIELD.equals(fieldName)) {
				AZ_ID_IDX = i;
			
			} else if (SUBLOCATION_TYPE_FIELD.equals(fieldName)) {
				SUBLOCATION_TYPE_IDX = i;
			
			} else if (SUBLOCATION_ID_FIELD.equals(fieldName)) {
				SUBLOCATION_ID_IDX = i;
			
			} else if (PKT_SRC_AWS_SERVICE_FIELD.equals(fieldName)) {
				PKT_SRC_AWS_SERVICE_IDX = i;
			
			} else if (PKT_DST_AWS_SERVICE_FIELD.equals(fieldName)) {
				PKT_DST_AWS_SERVICE_IDX = i;
			
			} else if (TGW_SRC_VPC_ACCOUNT_ID_FIELD.equals(fieldName)) {
				TGW_SRC_VPC_ACCOUNT_ID_IDX = i;
			
			} else if (TGW_DST_VPC_ACCOUNT_ID_FIELD.equals(fieldName)) {
				TGW_DST_VPC_ACCOUNT_ID_IDX = i;
			
			} else if (TGW_SRC_VPC_ID_FIELD.equals(fieldName)) {				
				TGW_SRC_VPC_ID_IDX = i;
			
			} else if (TGW_DST_VPC_ID_FIELD.equals(fieldName)) {
				TGW_DST_VPC_ID_IDX = i;
			
			} else if (TGW_SRC_SUBNET_ID_FIELD.equals(fieldName)) {
				TGW_SRC_SUBNET_ID_IDX = i;
			
			} else if (TGW_DST_SUBNET_ID_FIELD.equals(fieldName)) {
				TGW_DST_SUBNET_ID_IDX = i;
			
			} else if (TGW_SRC_ENI_FIELD.equals(fieldName)) {
				TGW_SRC_ENI_IDX = i;
				
			} else if (TGW_DST_ENI_FIELD.equals(fieldName)) {
				TGW_DST_ENI_IDX = i;
				
			} else if (TGW_ID_FIELD.equals(fieldName)) {
				TGW_ID_IDX = i;
			
			} else if (TGW_SRC_AZ_ID_FIELD.equals(fieldName)) {
				TGW_SRC_AZ_ID_IDX = i;
				
			}
			else{ //meta fields
				metaFields.put(i, fieldName);
			}
		}
		
		// parse reads data lines only when this is true: the header must have an ENI column
		// (tgw-src-eni or interface-id) as well as both srcaddr and dstaddr.
		haveeniintfields = ((TGW_SRC_ENI_IDX > -1 || INTERFACE_ID_IDX > -1) && SRC_ADDR_IDX > -1 && DST_ADDR_IDX  > -1);
	}

	ArrayList<String[]> tempHolder = new ArrayList<>();
	HashMap<String, HashMap<String, Long>> enifinder = new HashMap<>();



	private void discoverENIs(HashMap<String, HashMap<String, Long>> enifinder){

		long now = System.currentTimeMillis();

		for (Map.Entry<String, HashMap<String, Long>> enis: enifinder.entrySet()){
			String highestIP = null;
			long highestcountl = 0;
			for (Map.Entry<String, Long> ips: enis.getValue().entrySet()){
				if (highestIP == null || highestcountl <= ips.getValue()) {
					highestIP = ips.getKey();
					highestcountl = ips.getValue();
				}
			}
			if (highestcountl > 2) {
				CCloudInterface c = ROS.discoveredInterfaces.get(enis.getKey());
				if (c == null) {
					c = new CCloudInterface(enis.getKey(),highestIP, now);
					ROS.discoveredInterfaces.put(c.name, c);
				} else {
					c.update(highestIP, now);
				}
			}

		}
	}

	/**
	 * Counts, per interface id, how often each source and destination address appears, skipping
	 * "-" values; Long::sum adds 1 to any existing count.
	 */
	private void populateENIIP(String[] d, HashMap<String, HashMap<String, Long>> map){
		if (! d[INTERFACE_ID_IDX].equals("-")){
			HashMap<String, Long> eni =	map.get(d[INTERFACE_ID_IDX]);
			if (eni == null){
				eni = new HashMap<>();
				map.put(d[INTERFACE_ID_IDX], eni);
			}
			if (! d[SRC_ADDR_IDX].equals("-")){
				eni.merge(d[SRC_ADDR_IDX],1L,Long::sum);
			}
			if (! d[DST_ADDR_IDX].equals("-")){
				eni.merge(d[DST_ADDR_IDX],1L,Long::sum);
			}
		}
	}	

	public int parse(BufferedReader in, long now){
		
		// The file timestamp and the histogram name both come from the S3 key; the name joins
		// account, region and flow log id with underscores.
		long filetime = CROSUtils.stringToUTC(getFlowLogElement(logFileItemTimestamp));
		String hashname = getFlowLogElement(logFileItemAccount) + "_" + getFlowLogElement(logFileItemRegion)
			+ "_" + getFlowLogElement(logFileItemFlowLogId);
		long anow = System.currentTimeMillis();
		int count = 0;

		// Without the required columns no line is read and the method reports 0; an I/O or other
		// failure stops reading but keeps the count so far.
		if (haveeniintfields) {

			try {

				String contentStr;
				while ((contentStr = in.readLine()) != null) { //line by line
					count++;
					// Count includes every line read, whether or not awsS3Parse accepted it.
					if (!awsS3Parse(contentStr.split(" "), now)) { // result is not used
					}
				} //while

			} catch (Exception e) {
				log.warn(e, e.fillInStackTrace());
			}
		}
		
		try {
			// Records the delay between processing start and the file timestamp, weighted by the
			// number of lines read; failures here are only logged.
			ROS.addHistogram("AWS VPC Flowlog Flow Delay", hashname, ROS.deviceHistogramSettings)
	            .offer(anow - filetime, count);
		} catch (Exception e) {
			log.warn(e, e.fillInStackTrace());
		}
		return count;
	} //parse
	
}
