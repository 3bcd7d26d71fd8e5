package ros.servers;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CDevice;
import ros.CROSUtils;
import ros.MyPacketBuffer;
import ros.ROS;

public  abstract class CNetflow implements Runnable{

	boolean dosave = false;
	long reversebytes = 0;
	boolean reverse = false;
	int modderid;
	int allowedReceivedPackets = 20000;
	long received = 0;
	int max = 0;
	long maxwhen = 0;
	public long getMaxduration() {
		return maxduration;
	}

	long maxduration = 0;
	HashSet<Integer> seendevice = new HashSet();
	long ignored = 0;
	public Thread mythread;



	// builds the translated copy of a NAT'd flow, or returns null when no translation applies
	public static CFlowRecord doNat(CDevice dev, CFlowRecord flowRecord,final BigInteger sip,final BigInteger dip, int sp, int dp, final int sourceType )
	{

		flowRecord.flowSource=sourceType;
		if (sp==0) {
			sp=flowRecord.srcport;
		}
		if (dp==0) {
			dp=flowRecord.dstport;
		}
		if ((flowRecord.srcadd .equals(sip) && flowRecord.dstadd.equals(dip) && flowRecord.srcport == sp && flowRecord.dstport == dp) ||
				sip.compareTo(BigInteger.ZERO)==0 || dip.compareTo(BigInteger.ZERO)==0) {
			dev.noNatOp++;
			dev.flowCount++;
			dev.flowCountBySource[flowRecord.flowSource]++;
			dev.totalFlows++;
			dev.totalFlowsBySource[flowRecord.flowSource]++;
			flowRecord.nattype=0;
			return null;
		}


		// set the session id
		if (flowRecord.sessionid.isEmpty())
			flowRecord.sessionid=dev.addNatID(flowRecord.now, new long[] {flowRecord.srcadd .longValue(), flowRecord.dstadd.longValue(),flowRecord.srcport,flowRecord.dstport,flowRecord.proto,sip.longValue(),dip.longValue(),sp,dp,flowRecord.device.longVal});
		// if we have values on the reverse then this is the reverse session id

		if (flowRecord.bytes_reverse >0 || flowRecord.packets_reverse>0)
		{
			if (flowRecord.reverseSessionID==null || flowRecord.reverseSessionID.isEmpty())

				flowRecord.reverseSessionID=flowRecord.sessionid;
		}
		else {
			flowRecord.reverseSessionID="";
		}
		CFlowRecord flowRecordNat = flowRecord.getClone();




		if (flowRecord.srcadd.compareTo( sip)!=0 && flowRecord.dstadd.equals(dip))
		{
			flowRecord.nattype=1;
			flowRecordNat.nattype=2;
		} else 	if (flowRecord.srcadd .equals(sip) &&  flowRecord.dstadd.compareTo(dip)!=0)
		{
			flowRecord.nattype=2;
			flowRecordNat.nattype=1;
		}
		else if (flowRecord.srcadd .compareTo(sip)<1)
		{
			flowRecord.nattype=1;
			flowRecordNat.nattype=2;
		}
		else   {
			flowRecord.nattype=2;
			flowRecordNat.nattype=1;
		}
		if (!sip.equals(BigInteger.ZERO))
			flowRecordNat.srcadd =sip;
		if (!dip.equals(BigInteger.ZERO))
			flowRecordNat.dstadd =dip;
		flowRecordNat.srcport =sp;
		flowRecordNat.dstport =dp;
		flowRecordNat.bytes_reverse=flowRecord.bytes_reverse;

		flowRecordNat.starttime +=1 ;
		flowRecordNat.now+=1;

		return flowRecordNat;

	}




	public long getIgnored() {
		return ignored;
	}

	public String getMax() {
		return  max + " entries at " + CROSUtils.getDate(maxwhen) + ", took:" + maxduration;
	}

	public long getReceived() {
		return received;
	}
	public static HashSet<Integer>[] ignore = new HashSet[20];
	ROS ros;

	MyPacketBuffer<CReceivedPacketData> receivedPackets = new MyPacketBuffer<CReceivedPacketData>();
	long droppedReceiver;
	public HashSet myignored;
	public long getDroppedReceiver() {
		return droppedReceiver;
	}

	public int getModderid() {
		return modderid;
	}

	public int getAllowedReceivedPackets() {
		return allowedReceivedPackets;
	}

	public MyPacketBuffer getReceivedPackets() {
		return receivedPackets;
	}





	public void resetCounters()
	{

		seendevice.clear();
		received=0;
		max=0;
		maxwhen=0;
		droppedReceiver=0;
	}
	void push(int address, int srcport, byte[] buffer, long currentSysTime) {
		// queue the packet unless the sender is ignored or the queue is full
		if (myignored.contains(address))
		{
			ignored++;
			received++;
		}
		else
		{
			received++;
			seendevice.add(address);

			if ( receivedPackets.size()<allowedReceivedPackets)
			{
				receivedPackets.add(new CReceivedPacketData(address,srcport,buffer,currentSysTime));
			}
			else
			{
				CDevice dev=ros.deviceManager.getDevice(0, BigInteger.valueOf(address),5, System.currentTimeMillis());
				dev.droppedReceiver++;
				droppedReceiver++;
			}
		}


	}




	public HashSet<Integer> getSeendevice()
	{
		return seendevice;
	}
	JSONArray seendevice()
	{
		JSONArray ret = new JSONArray();

		for (int date:ArrayUtils.toPrimitive(seendevice.toArray(new Integer[seendevice.size()]))) {
			ret.put(CROSUtils.inet_itoa(date));
		}
		return ret;
	}


	public int[] listSeendevice() {
		return listSeendevice(0);
	}


	public int[] listSeendevice(int aversion) {

		return ArrayUtils.toPrimitive(seendevice.toArray(new Integer[seendevice.size()]));

	}



	int version=0;


	public long created=System.currentTimeMillis();
	CNetflow(int modderid, ROS ros, int version) {
		this.version=version;
		this.modderid=modderid;
		this.ros=ros;
		this.myignored= ignore[version];
		loadIgnored();
		created=System.currentTimeMillis();
	}

	public void loadIgnored() {
		Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select ip from netflowignores where version =" + version);
		for (Object o[] : v)
		{
			if (!myignored.contains(((Number)o[0]).intValue()))
				myignored.add(((Number)o[0]).intValue());
		}
		log.debug("ignoring " + myignored.size() + " " + this);
	}




	public int getVersion() {
		return version;
	}



	public HashSet<Integer> getIgnore() {

		return ignore[version];
	}
	public int[] getIgnoreArray() {

		return ArrayUtils.toPrimitive(ignore[version].toArray(new Integer[ignore[version].size()]));
	}





	void resetRecordFieldsSflow(long now, CDevice dev) {
		for(int i=0;i<flowRecord.newForensicsObject.length;i++) {
			flowRecord.newForensicsObject[i].value=null;
		}
		flowRecord.device=dev;
		flowRecord.sessionid = "";
		flowRecord.reverseSessionID = "";
		flowRecord.nattype=0;
		flowRecord.forceAAUser=false;
		flowRecord.packets_reverse=0;
		flowRecord.bytes_reverse=0;
		flowRecord.meta = new JSONObject();
		flowRecord.server=0;
		flowRecord.srcadd=BigInteger.ZERO;
		flowRecord.dstadd=BigInteger.ZERO;
		flowRecord.nexthop=BigInteger.ZERO;
		flowRecord.now=now;

		flowRecord.flags=0;
		flowRecord.tos=0;
		flowRecord.srcport=0;
		flowRecord.dstport=0;
		flowRecord.proto=0;

		dosave=false;
		flowRecord.starttime=0;
		flowRecord.endtime=0;
		flowRecord.duration=0;
		reversebytes=0;
		flowRecord.user = emptyString;
		flowRecord.domain =emptyString;
		flowRecord.userset=false;
		flowRecord.bytes=0;
		flowRecord.packets=0;
		flowRecord.url=emptyString;
		flowRecord.spare = -1;
		flowRecord.egress = false;
		flowRecord.appid=0;
		flowRecord.definedappid=0;
		flowRecord.samplerate=dev.sampleRate;
		flowRecord.fwevent=0;
		flowRecord.fwextcode=0;
		reverse=false;
	}



	void resetRecordFields(long now, CDevice dev) {
		for(int i=0;i<flowRecord.newForensicsObject.length;i++) {
			flowRecord.newForensicsObject[i].value=null;
		}
		flowRecord.device=dev;
		flowRecord.sessionid = "";
		flowRecord.reverseSessionID = "";
		flowRecord.nattype=0;
		flowRecord.forceAAUser=false;
		flowRecord.packets_reverse=0;
		flowRecord.bytes_reverse=0;
		flowRecord.meta = new JSONObject();
		flowRecord.server=0;
		flowRecord.srcadd=BigInteger.ZERO;
		flowRecord.dstadd=BigInteger.ZERO;
		flowRecord.nexthop=BigInteger.ZERO;
		flowRecord.now=now;
		flowRecord.inif=0;
		flowRecord.flags=0;
		flowRecord.tos=0;
		flowRecord.srcport=0;
		flowRecord.dstport=0;
		flowRecord.proto=0;
		flowRecord.outif=0;
		flowRecord.macsrc=0;
		flowRecord.macdst=0;
		dosave=false;
		flowRecord.starttime=0;
		flowRecord.endtime=0;
		flowRecord.duration=0;
		reversebytes=0;
		flowRecord.user = emptyString;
		flowRecord.domain =emptyString;
		flowRecord.userset=false;
		flowRecord.bytes=1000;
		flowRecord.packets=1;
		flowRecord.url=emptyString;
		flowRecord.spare=-1;
		flowRecord.egress=false;
		flowRecord.appid=0;
		flowRecord.definedappid=0;
		flowRecord.samplerate=dev.sampleRate;
		flowRecord.fwevent=0;
		flowRecord.fwextcode=0;
		reverse=false;
	}
	CFlowRecord flowRecord = new CFlowRecord();


	int tmpport;
	BigInteger tmpip;

	void reverse(CFlowRecord flowRecord)
	{
		// Swap direction
		tmpip=flowRecord.srcadd;
		flowRecord.srcadd=flowRecord.dstadd;
		flowRecord.dstadd=tmpip;
		tmpport=flowRecord.srcport;
		flowRecord.srcport=flowRecord.dstport;
		flowRecord.dstport=tmpport;
		flowRecord.bytes=reversebytes;
	}






	public static int getNullPosition(final byte[] buffer, final int start, final int max) {
		for (int i = 0; i < max; i++) {
			if (buffer[start + i] == 0) {
				return i;
			}
		}
		return max;
	}

	static int getFieldValue(final byte[] buffer, final int offset, final int length) {
		if (length==4)
			return (int) CROSUtils.toUInt(buffer,offset);
		return  CROSUtils.toUShort(buffer,offset);
	}



	long getLongFieldValue(final byte[] buffer, final int offset, final int length) {
		switch (length) {
		case 2:
			return (long) CROSUtils.toUShort(buffer,offset);
		case 4:
			return (long) CROSUtils.toUInt(buffer,offset);
		case 8:
			return (
					(buffer[offset] & 0xFFL) << 56 |
					(buffer[offset + 1] & 0xFFL) << 48 |
					(buffer[offset + 2] & 0xFFL) << 40 |
					(buffer[offset + 3] & 0xFFL) << 32 |
					(buffer[offset + 4] & 0xFFL) << 24 |
					(buffer[offset + 5] & 0xFFL) << 16 |
					(buffer[offset + 6] & 0xFFL) << 8  |
					(buffer[offset + 7] & 0xFFL));

		default:
			log.debug("getLongFieldValue " + offset + " length:" + length);
			return 0 ;
		}
	}



	void decodeStandardV9Fields(final int[] flowfield, final long now, final byte[] buffer,final int offset,  final CNetFlowTemplate template, CDevice dev) {

		switch (flowfield[2]) {

		case 12345:
			flowRecord.url= new String(buffer, offset+1, CROSUtils.unsignedByteToInt(buffer[offset])).trim();
			break;

		case 61:
			flowRecord.egress=CROSUtils.unsignedByteToInt(buffer[offset])==1;
			break;

		case 12333:
			flowRecord.user = new String(buffer, offset+1, CROSUtils.unsignedByteToInt(buffer[offset])).toLowerCase().replaceAll("\\u0000","").trim();
			if (flowRecord.user.contains("\\"))
			{
				String s[] = flowRecord.user.split("\\\\");
				if (s.length ==2)
				{
					flowRecord.user = s[1];
					flowRecord.domain  = s[0];
				}
			}
			flowRecord.userset=true;
			break;

		case 12346:
			flowRecord.bytes = CROSUtils.toLong(buffer,offset,flowfield[1]);
			break;

		case 371:
		case 40000:
		case 56702: //force AA
			flowRecord.user = new String(buffer, offset,flowfield[1]).toLowerCase().replaceAll("\\u0000","").trim();
			if (flowRecord.user.contains("\\"))
			{
				String s[] = flowRecord.user.split("\\\\");
				if (s.length ==2)
				{
					flowRecord.user = s[1];
					flowRecord.domain  = s[0];
				}
			}
			flowRecord.userset=true;
			flowRecord.forceAAUser=true;
			break;
		case 95:
			if (flowfield[1] >4 )
			{
				flowRecord.fwevent= dev.getAppIDNBAROptions(CROSUtils.toLong(buffer,offset+ ((flowfield[1] >8)?flowfield[1] - 8: 0)));
				if (ROS.populateAppIDFromFWEvent)
					flowRecord.appid=dev.fweventidtoappid.getOrDefault(CROSUtils.toLong(buffer,offset+ ((flowfield[1] >8)?flowfield[1] - 8: 0)),0);
			}
			else
			{
				flowRecord.fwevent= dev.getAppIDNBAROptions(CROSUtils.toInt(buffer,offset));
				if (ROS.populateAppIDFromFWEvent)
					flowRecord.appid=dev.fweventidtoappid.getOrDefault(CROSUtils.toInt(buffer,offset),0);
			}
			break;

		case 96:
			String appidstring;
			if (flowfield[1]==65535)
			{
				// variable length field: 255 announces a 2 byte length, otherwise the first byte is the length
				if (CROSUtils.unsignedByteToInt(buffer[offset])==255)
					appidstring = new String(buffer, offset+3, CROSUtils.toUShort(buffer, offset+1)).trim();
				else
					appidstring = new String(buffer, offset+1, CROSUtils.unsignedByteToInt(buffer[offset])).trim();
			}
			else
				appidstring = new String(buffer, offset, flowfield[1]).trim();
			int appid = appidstring.hashCode();
			if (!dev.nbarappids.containsKey(appid))
				dev.addNBARAppIDForFWEvent(appid, appidstring);
			flowRecord.appid=ROS.customerData.addFWEventToAppid(appidstring);
			flowRecord.fwevent=appid;
			break;

		case 56:
			flowRecord.macsrc=CROSUtils.toLong(buffer,offset,flowfield[1]);
			break;
		case 80:
			flowRecord.macdst=CROSUtils.toLong(buffer,offset,flowfield[1]);
			break;
		case 4:

			flowRecord.proto=CROSUtils.unsignedByteToInt(buffer[offset]) ;
			break;
		case 1:
		case 231:

			flowRecord.bytes=getLongFieldValue(buffer, offset, flowfield[1]);
			break;
		case 2:
		case 298:

			flowRecord.packets=getLongFieldValue(buffer, offset, flowfield[1]);
			break;
		case 10:
			flowRecord.inif=getFieldValue(buffer, offset,  flowfield[1]);
			break;

		case 58:
			flowRecord.inif=getFieldValue(buffer, offset,  flowfield[1]);
			break;
		case 14:
			flowRecord.outif=getFieldValue(buffer, offset,  flowfield[1]);
			break;

		case 59:
			flowRecord.outif=getFieldValue(buffer, offset,  flowfield[1]);
			break;

		case 8:
			BigInteger sa= new BigInteger(Arrays.copyOfRange(buffer, offset, offset+ 4 ));
			if (!sa.equals(BigInteger.ZERO))
				flowRecord.srcadd = sa;
			dosave=true;
			break;

		case 366:
			flowRecord.srcadd = new BigInteger(Arrays.copyOfRange(buffer, offset, offset+ 4));
			dosave=true;
			break;

		case 365:
			flowRecord.macsrc=CROSUtils.toLong(buffer,offset,flowfield[1]);
			template.stationMac=true;
			break;

		case 367:
			flowRecord.macdst=CROSUtils.toLong(buffer,offset,flowfield[1]);
			break;

		case 323:

			flowRecord.starttime=CROSUtils.toLong(buffer,offset, flowfield[1]);
			template.doObservationTime=true;
			break;

		case 23:
			if (ROS.allowPostFlowValues==1)
				flowRecord.bytes_reverse=getLongFieldValue(buffer, offset, flowfield[1]);
			break;
		case 24:
			if (ROS.allowPostFlowValues==1)
				flowRecord.packets_reverse=getLongFieldValue(buffer, offset, flowfield[1]);
			break;
		case 232:
			flowRecord.bytes_reverse=getLongFieldValue(buffer, offset, flowfield[1]);
			break;
		case 299:
			flowRecord.packets_reverse=getLongFieldValue(buffer, offset, flowfield[1]);
			break;
		case 12:
			BigInteger ta= new BigInteger(Arrays.copyOfRange(buffer, offset, offset+ 4));
			if (!ta.equals(BigInteger.ZERO))
				flowRecord.dstadd = ta;
			break;

		case 27:

			BigInteger sa27= new BigInteger(Arrays.copyOfRange(buffer, offset, offset+ 16));
			if (!sa27.equals(BigInteger.ZERO))
				flowRecord.srcadd = sa27;
			dosave=true;
			break;

		case 28:
			BigInteger ta28= new BigInteger(Arrays.copyOfRange(buffer, offset, offset+ 16));
			if (!ta28.equals(BigInteger.ZERO))
				flowRecord.dstadd = ta28;
			break;

		case 7:
		case 180:
			flowRecord.srcport=  CROSUtils.toUShort(buffer, offset);
			break;

		case 182:

			flowRecord.srcport=  CROSUtils.toUShort(buffer, offset);
			break;

		case 11:
		case 183:
			flowRecord.dstport=  CROSUtils.toUShort(buffer, offset);
			break;
		case 181:
			flowRecord.dstport=  CROSUtils.toUShort(buffer, offset);
			break;

		case 85:
			flowRecord.bytes=getLongFieldValue(buffer, offset, flowfield[1]);
			break;
		case 86:
			flowRecord.packets=getLongFieldValue(buffer, offset, flowfield[1]);
			break;
		case 6:
			if (flowfield[1]==2)
				flowRecord.flags=CROSUtils.toUShort(buffer,offset);
			else
				flowRecord.flags=CROSUtils.unsignedByteToInt(buffer[offset]);
			break;
		case 5:

			flowRecord.tos=CROSUtils.unsignedByteToInt(buffer[offset]);
			break;
		case 195:
			if (flowfield[1]==2)
				flowRecord.tos=  CROSUtils.toUShort(buffer,offset)<< 2;
			else
				flowRecord.tos=CROSUtils.unsignedByteToInt(buffer[offset]) << 2;

			break;

		case 148:
			flowRecord.flowid=getFieldValue(buffer,offset,flowfield[1]);
			break;

		case 17:
			flowRecord.dstas=getFieldValue(buffer, offset,flowfield[1]);
			break;

		case 16:
			flowRecord.srcas=getFieldValue(buffer, offset,flowfield[1]);
			break;

		case 15:
		case 18:
		case 63:
			flowRecord.nexthop=new BigInteger(Arrays.copyOfRange(buffer, offset, offset+ 4));
			break;

		case 21:

			flowRecord.endtime=CROSUtils.toUInt(buffer,offset)+dev.systStart;
			break;
		case 153:
			flowRecord.endtime=CROSUtils.toLong(buffer,offset,flowfield[1]);
			break;

		case 152:
			flowRecord.starttime=CROSUtils.toLong(buffer,offset,flowfield[1]);
			break;
		case 322:
			flowRecord.starttime=CROSUtils.toLong(buffer,offset,flowfield[1])*1000;
			break;

		case 161:
			flowRecord.endtime=flowRecord.starttime+CROSUtils.toLong(buffer,offset,flowfield[1]);
			break;
		case 22:

			flowRecord.starttime=CROSUtils.toUInt(buffer,offset)+dev.systStart;
			break;
		case 147:
			flowRecord.fwextcode=CROSUtils.toUShort(buffer,offset);
			break;
		case 233:
		case 40005:
			flowRecord.fwevent= CROSUtils.unsignedByteToInt(buffer[offset]);
			break;

		case 57590:
			flowRecord.appid=ROS.customerData.addFWEventToAppid(CPackets.appids.getOrDefault(getFieldValue(buffer,offset,flowfield[1]),"None"));
			break;

		case 56701:
			String temp = new String(buffer, offset,flowfield[1]).replaceAll("\0","").trim();
			flowRecord.appid=ROS.customerData.addFWEventToAppid(temp);

			break;

		case 33002:
			flowRecord.fwextcode=CROSUtils.toUShort(buffer,offset);
			break;

		case 12347:
			reversebytes=CROSUtils.toLong(buffer,offset, flowfield[1]);
			reverse=true;
			break;

		case 150:
			// seconds; fall back to the receive time when outside the last hour
			flowRecord.starttime=1000*CROSUtils.toLong(buffer,offset, flowfield[1]);
			if ((flowRecord.starttime>now) || (flowRecord.starttime < now - (60 * 60 * 1000))) {
				flowRecord.starttime=now;
			}
			break;

		case 151:
			flowRecord.endtime=1000*CROSUtils.toLong(buffer,offset, flowfield[1]);
			if ((flowRecord.endtime>now) || (flowRecord.endtime < now - (60 * 60 * 1000)))
				flowRecord.endtime=now;
			break;

		case 204:

			if (flowfield[3]==26866)
			{
				int strlen=getNullPosition(buffer, offset+1, CROSUtils.unsignedByteToInt(buffer[offset]));
				flowRecord.url= new String(buffer, offset + 1, strlen).trim();
			}
			break;

		default:
			break;

		}
	}

	abstract void process(final int address, final int srcport,  byte[] buffer, final long currentSysTime,  CDevice dev);

	boolean keepRunning = true;

	public long getExceptions() {
		return exceptions;
	}

	public  long getExceptiontime() {
		return exceptiontime;
	}
	public long exceptions = 0;
	public  long exceptiontime=0;
	public String getExceptionCause() {
		return exceptionCause;
	}

	public  String exceptionCause ="";
	static {
		for (int i=0;i<20;i++)
			ignore[i] = new HashSet<Integer>();
	}
	public static String emptyString = "";
	public final static UUID defaultUUID = UUID.fromString("0000000-0000-0000-0000-000000000000");
	private static final Logger log = Logger.getLogger(CNetflow.class.getSimpleName());

	public String toString() {
		return this.getClass().getName() + " receivedPackets:" + receivedPackets.size();
	}
	public void run() {


		int todo=0;
		boolean ismax = false;
		while (ROS.keepRunning && keepRunning) {

			try {
				todo = receivedPackets.size();
				if (todo> 0) {
					if (max < todo) {
						max = todo;
						maxwhen = System.currentTimeMillis();
						ismax = true;
					}



					CReceivedPacketData pd;
					CDevice dev;
					for (int done = 0; done < todo; done++) {



						pd=null;
						try{
							pd = (CReceivedPacketData) receivedPackets.get(done);
						}catch (Exception e)
						{
							log.warn(e,e.fillInStackTrace());
							pd=null;
							exceptions++;
							exceptiontime=System.currentTimeMillis();
							exceptionCause=e.getMessage();
						}
						if (pd!=null)
						{
							try
							{
								dev = ros.deviceManager.getDevice(0, BigInteger.valueOf(pd.address),5, System.currentTimeMillis());
								if (dev!=null && dev.storeForensics!=-2)
								{
									try
									{

										process(pd.address,pd.srcport,pd.buffer, pd.currentSysTime, dev);

									}
									catch (Exception e)
									{
										log.debug(e,e.fillInStackTrace());
										exceptions++;
										exceptiontime=System.currentTimeMillis();
										exceptionCause=e.getMessage();
									}

								}
							}
							catch (Exception e)
							{
								log.warn(e,e.fillInStackTrace());
								exceptions++;
								exceptiontime=System.currentTimeMillis();
								exceptionCause=e.getMessage();
							}
						}



					}
					try {
						receivedPackets.removeRange(0, todo);
					}
					catch (Exception e)
					{
						log.warn(e +  "\n receivedPackets.size():" + receivedPackets.size() + " todo:" + todo,e.fillInStackTrace());
						receivedPackets.clear();
						exceptions++;
						exceptiontime=System.currentTimeMillis();
						exceptionCause=e.getMessage();
					}
							

					if (ismax) {
						ismax = false;
						maxduration = System.currentTimeMillis() - maxwhen;
					}


					todo = 0;
				} else {
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex) {
						log.debug(ex,ex.fillInStackTrace());
					}
				}
			}
			catch (Exception ex) {
				log.warn(ex,ex.fillInStackTrace());
				exceptions++;
				exceptiontime=System.currentTimeMillis();
				exceptionCause=ex.getMessage();
			}



		}
		if (receivedPackets !=null)
			receivedPackets.clear();
		if (seendevice!=null)
			seendevice.clear();

		log.warn("Exiting " + this);
	}

	public void stop() {
		log.warn("Stopping " + this);
		keepRunning = false;
	}




}
