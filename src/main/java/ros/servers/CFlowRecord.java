/*
 * Holds every field of one flow record in a single shape shared by all input formats, plus a row
 * of extra forensics fields described by ROS.newForensicsFields. The no-argument constructor
 * starts from the declared defaults and builds one CDataField per configured field. The long
 * constructor copies caller values and takes the forensics array as given. getClone makes an
 * independent copy of the forensics fields while sharing device, meta and the address BigIntegers.
 * toJSON and toString render the record, and both need device to be set first.
 */
package ros.servers;

import java.math.BigInteger;

import org.json.JSONObject;

import ros.CDataField;
import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

/**
 * A central class to simplify the processing of the large number of varied flow
 * formats.
 */
public class CFlowRecord {

    public boolean userset;
    public String sessionid = "";
    public byte nattype = 0;
    public String reverseSessionID = null;
    /**
     * These three constants are the values used for nattype.
     */
    public static final byte natNone = 0;
    public static final byte natOrig = 1;
    public static final byte natNatted = 2;
    public int flowSource = 0;
    long flowid;
    public int customerid;

    public int getCustomerid() {
        return customerid;
    }

    /**
     * Assigns each parameter to its field, overwriting declared defaults such as version 5,
     * packets 1, bytes 1000 and samplerate 1. endtime, device, userset, egress, forceAAUser and
     * flowid have no parameter and keep 0, null or false. newForensicsObject becomes the passed
     * array itself.
     */
    public CFlowRecord(int icustomerid, int iversion, long inow, int iengineid, BigInteger isrcaddr, BigInteger idstaddr,
            BigInteger inexthop, int iinif, int ioutif, long ipackets, long ibytes, long istarttime, long iduration, int isrport,
            int idstport, int iflags, int iproto, int itos, int iappid, int isrcas, int idstas, String iuser, String idomain,
            long imacsrc, long imacdst, int iposture, int ispare, String iurl, int ifwextcode, int ifwevent,
            long isamplerate, JSONObject meta, String sessionid, String reversesessionid, long ibytes_reverse, long ipackets_reverse, int idefinedappid, CDataField[] newForensicsobject, byte nattype, int server, int flowSource) {
        this.flowSource = flowSource;
        this.server = server;
        this.nattype = nattype;
        this.newForensicsObject = newForensicsobject;
        this.sessionid = sessionid;
        customerid = icustomerid;
        samplerate = isamplerate;
        version = iversion;
        now = inow;
        this.meta = meta;
        engineid = iengineid;
        srcadd = isrcaddr;
        dstadd = idstaddr;
        nexthop = inexthop;
        inif = iinif;
        outif = ioutif;
        packets = ipackets;
        bytes = ibytes;
        starttime = istarttime;
        duration = iduration;
        srcport = isrport;
        dstport = idstport;
        flags = iflags;
        proto = iproto;
        tos = itos;
        appid = iappid;
        definedappid = idefinedappid;
        srcas = isrcas;
        dstas = idstas;
        user = iuser;
        domain = idomain;
        macsrc = imacsrc;
        macdst = imacdst;
        posture = iposture;
        spare = ispare;
        url = iurl;
        fwextcode = ifwextcode;
        fwevent = ifwevent;
        this.reverseSessionID = reversesessionid;
        bytes_reverse = ibytes_reverse;
        packets_reverse = ipackets_reverse;
    }

    @Override
    public String toString() {
        // Dereferences device, so device must be set before this is called. The tgsrc and tgdest
        // labels print customerid and engineid, and server and appid appear twice.
        return device.getIP() + " server:" + server + "\tappid:" + appid + "\tsrc:" + CROSUtils.inet_btoa(srcadd) + "\tdst:" + CROSUtils.inet_btoa(dstadd) + "\tnattype:" + nattype + "\t" + sessionid + "\tmacsrc:" + macsrc + "\tmacdst:" + macdst + "\tserver:" + server + "\tappid:" + appid + "\tdefinedappid:" + definedappid + "\tproto:" + proto + "\tdstport:" + dstport + "\tsrcport:" + srcport + "\tbytes:" + bytes + "\tpkts:" + packets + "\ttgsrc:" + customerid + "\ttgdest:" + engineid + "\tinif:" + inif + "\toutif:" + outif;
    }

    public CDevice getDevice() {
        return device;
    }

    public int getVersion() {
        return version;
    }

    public long getNow() {
        return now;
    }

    public int getEngineid() {
        return engineid;
    }

    public BigInteger getSrcadd() {
        return srcadd;
    }

    public BigInteger getDstadd() {
        return dstadd;
    }

    public BigInteger getNexthop() {
        return nexthop;
    }

    public long getSamplerate() {
        return samplerate;
    }

    public int getInif() {
        return inif;
    }

    public int getOutif() {
        return outif;
    }

    public long getPackets() {
        return packets;
    }

    public long getBytes() {
        return bytes;
    }

    public long getStarttime() {
        return starttime;
    }

    public long getDuration() {
        return duration;
    }

    public int getSrcport() {
        return srcport;
    }

    public int getDstport() {
        return dstport;
    }

    public int getFlags() {
        return flags;
    }

    public int getProto() {
        return proto;
    }

    public int getTos() {
        return tos;
    }

    public int getAppid() {
        return appid;
    }

    public int getSrcas() {
        return srcas;
    }

    public int getDstas() {
        return dstas;
    }

    public String getUser() {
        return user;
    }

    public String getDomain() {
        return domain;
    }

    public long getMacsrc() {
        return macsrc;
    }

    public long getMacdst() {
        return macdst;
    }

    public int getPosture() {
        return posture;
    }

    public int getSpare() {
        return spare;
    }

    public String getUrl() {
        return url;
    }

    public int getFwextcode() {
        return fwextcode;
    }

    public int getFwevent() {
        return fwevent;
    }
    /**
     * These defaults matter only for records built with the no-argument constructor, because the
     * long constructor overwrites them.
     */
    public int version = 5;
    public long now;
    public int engineid;
    public BigInteger srcadd = BigInteger.ZERO;
    public BigInteger dstadd = BigInteger.ZERO;
    public BigInteger nexthop = BigInteger.ZERO;
    public long samplerate = 1;
    public int inif;
    public int outif;
    public long packets = 1;
    public long bytes = 1000;
    public long packets_reverse;
    public long bytes_reverse;
    public long starttime;
    public long endtime;
    public long duration;
    public int srcport;
    public int dstport;
    public int flags;
    public int proto;
    public int tos;
    public int appid;
    public int definedappid;
    public int srcas;
    public int dstas;
    public String user = "";
    public String domain = "";
    public long macsrc;
    public long macdst;
    public int posture;
    public int spare;
    public String url = "";
    public int fwextcode;
    public int fwevent;
    public CDevice device;
    /**
     * Sized from ROS.newForensicsFields at creation, so a record keeps that length if the list
     * changes later. The long constructor replaces this array with its argument.
     */
    public CDataField[] newForensicsObject = new CDataField[ROS.newForensicsFields.size()];
    public int server;
    public boolean egress = false;
    public boolean forceAAUser = false;
    public JSONObject meta;

    /**
     * Slot n gets a field built from entry n of ROS.newForensicsFields, so the array order follows
     * that list.
     */
    public CFlowRecord() {
        for (int n = 0; n < newForensicsObject.length; n++) {
            newForensicsObject[n] = new CDataField(ROS.newForensicsFields.get(n));
        }
    }

    /**
     * Each forensics field is rebuilt from its definition and given the original's value, so
     * setting a value on the clone's fields leaves the original's fields unchanged. endtime and
     * device are set after construction because the constructor has no parameter for them.
     * userset, egress, forceAAUser and flowid are not carried over and start at false or 0.
     */
    public CFlowRecord getClone() {
        CDataField newForensicsObject2[] = new CDataField[this.newForensicsObject.length];
        for (int n = 0; n < this.newForensicsObject.length; n++) {
            newForensicsObject2[n] = new CDataField(this.newForensicsObject[n].dft);
            newForensicsObject2[n].value = this.newForensicsObject[n].value;
        }

        CFlowRecord aclone = new CFlowRecord(this.customerid, this.version, this.now, this.engineid, this.srcadd,
                this.dstadd, this.nexthop, this.inif, this.outif, this.packets, this.bytes, this.starttime, this.duration,
                this.srcport, this.dstport, this.flags, this.proto, this.tos, this.appid, this.srcas, this.dstas, this.user,
                this.domain, this.macsrc, this.macdst, this.posture, this.spare, this.url,
                this.fwextcode, this.fwevent, this.samplerate, this.meta, this.sessionid, this.reverseSessionID,
                this.bytes_reverse, this.packets_reverse, this.definedappid, newForensicsObject2, this.nattype, this.server, this.flowSource);
        aclone.endtime = this.endtime;
        aclone.device = this.device;
        return aclone;
    }

    /**
     * device must be non-null. MAC values are turned from their long form into text by
     * CROSUtils.longToMac.
     */
    public JSONObject toJSON() {
        JSONObject ret = new JSONObject()
                .put("device", CROSUtils.inet_btoa(device.ip))
                .put("srcadd", CROSUtils.inet_btoa(srcadd))
                .put("dstadd", CROSUtils.inet_btoa(dstadd))
                .put("inif", inif)
                .put("outif", outif)
                .put("packets", packets)
                .put("bytes", bytes)
                .put("duration", duration)
                .put("flags", flags)
                .put("srcport", srcport)
                .put("dstport", dstport)
                .put("proto", proto)
                .put("tos", tos)
                .put("appid", appid)
                .put("user", user)
                .put("domain", domain)
                .put("macsrc", CROSUtils.longToMac(macsrc))
                .put("macdst", CROSUtils.longToMac(macdst))
                .put("fwevent", fwevent)
                .put("fwextcode", fwextcode);
        // Forensics fields are added after the fixed keys under their column names. A column name
        // equal to a fixed key, such as bytes, therefore replaces that key's value.
        for (int n = 0; n < newForensicsObject.length; n++) {
            ret.put(newForensicsObject[n].dft.columnname, newForensicsObject[n].getValue());
        }
        return ret;
    }

}
