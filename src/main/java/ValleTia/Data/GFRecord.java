package ValleTia.Data;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.ByteVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class GFRecord extends Table {
  /**
   * Calling this constant method ties the class to a runtime library that defines it. Run against
   * a runtime without it, the call fails with a linkage error instead of misreading buffers later.
   */
  public static void ValidateVersion() { Constants.FLATBUFFERS_23_5_26(); }
  /**
   * Allocates a new accessor per call. Hot read loops should pass one in through the two-argument
   * overload.
   */
  public static GFRecord getRootAsGFRecord(ByteBuffer _bb) { return getRootAsGFRecord(_bb, new GFRecord()); }
  /**
   * Switches the caller's buffer to little-endian as a side effect, because every FlatBuffers
   * scalar is stored that way. The root table offset is read relative to the buffer's current
   * position, not index 0, so a size-prefixed buffer must first be advanced past its 4-byte
   * prefix.
   */
  public static GFRecord getRootAsGFRecord(ByteBuffer _bb, GFRecord obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  /**
   * Reuses this instance for another table. Any earlier result from this object then reads the new
   * table.
   */
  public GFRecord __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Each accessor looks up its vtable slot at 4 + 2 * field id, here id 0 gives 4. A missing slot
   * yields the schema default, so an absent field and a stored 0 read the same.
   */
  public long recordId() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  /**
   * Device
   */
  public int devIp(int j) { int o = __offset(6); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  /**
   * Returns 0 both for an absent vector and for an empty one. Indexes passed to devIp(j) should
   * stay in [0, devIpLength()).
   */
  public int devIpLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
  public ByteVector devIpVector() { return devIpVector(new ByteVector()); }
  /**
   * Unlike the length accessor, this returns null when the field is absent, so callers must check
   * for null before use.
   */
  public ByteVector devIpVector(ByteVector obj) { int o = __offset(6); return o != 0 ? obj.__assign(__vector(o), bb) : null; }
  /**
   * Views the bytes in place without copying, and yields null when the field is absent. Element
   * size 1 matches the ubyte vector.
   */
  public ByteBuffer devIpAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer devIpInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  /**
   * Masking with 0xFF returns each byte unsigned, 0..255, so a stored 0xC0 reads as 192, not -64.
   */
  public int clientAddr(int j) { int o = __offset(8); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int clientAddrLength() { int o = __offset(8); return o != 0 ? __vector_len(o) : 0; }
  public ByteVector clientAddrVector() { return clientAddrVector(new ByteVector()); }
  public ByteVector clientAddrVector(ByteVector obj) { int o = __offset(8); return o != 0 ? obj.__assign(__vector(o), bb) : null; }
  public ByteBuffer clientAddrAsByteBuffer() { return __vector_as_bytebuffer(8, 1); }
  public ByteBuffer clientAddrInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 8, 1); }
  /**
   * Server
   */
  public int serverAddr(int j) { int o = __offset(10); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  /**
   * Same contract as devIpLength: 0 covers both absent and empty.
   */
  public int serverAddrLength() { int o = __offset(10); return o != 0 ? __vector_len(o) : 0; }
  public ByteVector serverAddrVector() { return serverAddrVector(new ByteVector()); }
  public ByteVector serverAddrVector(ByteVector obj) { int o = __offset(10); return o != 0 ? obj.__assign(__vector(o), bb) : null; }
  public ByteBuffer serverAddrAsByteBuffer() { return __vector_as_bytebuffer(10, 1); }
  public ByteBuffer serverAddrInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 10, 1); }
  /**
   * Interfaces
   */
  public int inif() { int o = __offset(12); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int outif() { int o = __offset(14); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public long packets1to2() { int o = __offset(16); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long bytes1to2() { int o = __offset(18); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long duration1to2() { int o = __offset(20); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long packets2to1() { int o = __offset(22); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long bytes2to1() { int o = __offset(24); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long duration2to1() { int o = __offset(26); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public int port() { int o = __offset(28); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int flags() { int o = __offset(30); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int proto() { int o = __offset(32); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int tos() { int o = __offset(34); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  /**
   * Extra fields
   */
  public String user() { int o = __offset(36); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Gives the raw encoded bytes of the string without decoding. Returns null when the field is
   * absent.
   */
  public ByteBuffer userAsByteBuffer() { return __vector_as_bytebuffer(36, 1); }
  public ByteBuffer userInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 36, 1); }
  public String domain() { int o = __offset(38); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer domainAsByteBuffer() { return __vector_as_bytebuffer(38, 1); }
  public ByteBuffer domainInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 38, 1); }
  public long macsrc() { int o = __offset(40); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long macdst() { int o = __offset(42); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public int response1to2() { int o = __offset(44); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int responseCount1to2() { int o = __offset(46); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int flows1to2() { int o = __offset(48); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int response2to1() { int o = __offset(50); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int responseCount2to1() { int o = __offset(52); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int flows2to1() { int o = __offset(54); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public String url() { int o = __offset(56); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer urlAsByteBuffer() { return __vector_as_bytebuffer(56, 1); }
  public ByteBuffer urlInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 56, 1); }
  public String fwevent() { int o = __offset(58); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer fweventAsByteBuffer() { return __vector_as_bytebuffer(58, 1); }
  public ByteBuffer fweventInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 58, 1); }
  public String fwextcode() { int o = __offset(60); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer fwextcodeAsByteBuffer() { return __vector_as_bytebuffer(60, 1); }
  public ByteBuffer fwextcodeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 60, 1); }
  public long startTime() { int o = __offset(62); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long trueStartTime() { int o = __offset(64); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long endTime() { int o = __offset(66); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public int srcas() { int o = __offset(68); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int dstas() { int o = __offset(70); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public String appName() { int o = __offset(72); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer appNameAsByteBuffer() { return __vector_as_bytebuffer(72, 1); }
  public ByteBuffer appNameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 72, 1); }
  public String l4Name() { int o = __offset(74); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer l4NameAsByteBuffer() { return __vector_as_bytebuffer(74, 1); }
  public ByteBuffer l4NameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 74, 1); }
  public String region() { int o = __offset(76); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer regionAsByteBuffer() { return __vector_as_bytebuffer(76, 1); }
  public ByteBuffer regionInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 76, 1); }
  public String clientaccountid() { int o = __offset(78); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer clientaccountidAsByteBuffer() { return __vector_as_bytebuffer(78, 1); }
  public ByteBuffer clientaccountidInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 78, 1); }
  public String serveraccountid() { int o = __offset(80); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer serveraccountidAsByteBuffer() { return __vector_as_bytebuffer(80, 1); }
  public ByteBuffer serveraccountidInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 80, 1); }
  public String clientnetwork() { int o = __offset(82); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer clientnetworkAsByteBuffer() { return __vector_as_bytebuffer(82, 1); }
  public ByteBuffer clientnetworkInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 82, 1); }
  public String servernetwork() { int o = __offset(84); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer servernetworkAsByteBuffer() { return __vector_as_bytebuffer(84, 1); }
  public ByteBuffer servernetworkInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 84, 1); }
  /**
   * Read as a signed Java byte, so stored values 128..255 come back as -128..-1.
   */
  public byte sourcetype() { int o = __offset(86); return o != 0 ? bb.get(o + bb_pos) : 0; }
  public byte trafficpath() { int o = __offset(88); return o != 0 ? bb.get(o + bb_pos) : 0; }
  /**
   * Signed 16-bit. VLAN ids up to 4095 fit without sign issues.
   */
  public short clientvlan() { int o = __offset(90); return o != 0 ? bb.getShort(o + bb_pos) : 0; }
  public short servervlan() { int o = __offset(92); return o != 0 ? bb.getShort(o + bb_pos) : 0; }
  public String subnetid() { int o = __offset(94); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer subnetidAsByteBuffer() { return __vector_as_bytebuffer(94, 1); }
  public ByteBuffer subnetidInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 94, 1); }
  public String instanceid() { int o = __offset(96); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer instanceidAsByteBuffer() { return __vector_as_bytebuffer(96, 1); }
  public ByteBuffer instanceidInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 96, 1); }
  /**
   * Same unsigned, unchecked-index rules as devIp, but reads field id 47 at slot 98.
   */
  public int pktclientaddr(int j) { int o = __offset(98); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int pktclientaddrLength() { int o = __offset(98); return o != 0 ? __vector_len(o) : 0; }
  public ByteVector pktclientaddrVector() { return pktclientaddrVector(new ByteVector()); }
  public ByteVector pktclientaddrVector(ByteVector obj) { int o = __offset(98); return o != 0 ? obj.__assign(__vector(o), bb) : null; }
  public ByteBuffer pktclientaddrAsByteBuffer() { return __vector_as_bytebuffer(98, 1); }
  public ByteBuffer pktclientaddrInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 98, 1); }
  public int pktserveraddr(int j) { int o = __offset(100); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int pktserveraddrLength() { int o = __offset(100); return o != 0 ? __vector_len(o) : 0; }
  public ByteVector pktserveraddrVector() { return pktserveraddrVector(new ByteVector()); }
  public ByteVector pktserveraddrVector(ByteVector obj) { int o = __offset(100); return o != 0 ? obj.__assign(__vector(o), bb) : null; }
  public ByteBuffer pktserveraddrAsByteBuffer() { return __vector_as_bytebuffer(100, 1); }
  public ByteBuffer pktserveraddrInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 100, 1); }
  public String azid() { int o = __offset(102); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer azidAsByteBuffer() { return __vector_as_bytebuffer(102, 1); }
  public ByteBuffer azidInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 102, 1); }
  public String sublocationtype() { int o = __offset(104); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer sublocationtypeAsByteBuffer() { return __vector_as_bytebuffer(104, 1); }
  public ByteBuffer sublocationtypeInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 104, 1); }
  public String sublocationid() { int o = __offset(106); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer sublocationidAsByteBuffer() { return __vector_as_bytebuffer(106, 1); }
  public ByteBuffer sublocationidInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 106, 1); }
  public String pktclientservice() { int o = __offset(108); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer pktclientserviceAsByteBuffer() { return __vector_as_bytebuffer(108, 1); }
  public ByteBuffer pktclientserviceInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 108, 1); }
  public String pktserverservice() { int o = __offset(110); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer pktserverserviceAsByteBuffer() { return __vector_as_bytebuffer(110, 1); }
  public ByteBuffer pktserverserviceInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 110, 1); }
  public String sessionid() { int o = __offset(112); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer sessionidAsByteBuffer() { return __vector_as_bytebuffer(112, 1); }
  public ByteBuffer sessionidInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 112, 1); }
  /**
   * Offset 114 is the last slot: field id 55, since 4 + 2 * 55 = 114. It matches the 56 passed to
   * startTable.
   */
  public byte nattype() { int o = __offset(114); return o != 0 ? bb.get(o + bb_pos) : 0; }

  /**
   * Every Offset parameter must already be built in the same builder, for example with
   * createString or create...Vector, before this call. The builder rejects creating strings or
   * vectors while a table is open. Pass 0 for an offset to leave that field absent.
   */
  public static int createGFRecord(FlatBufferBuilder builder,
      long recordId,
      int devIpOffset,
      int clientAddrOffset,
      int serverAddrOffset,
      int inif,
      int outif,
      long packets1to2,
      long bytes1to2,
      long duration1to2,
      long packets2to1,
      long bytes2to1,
      long duration2to1,
      int port,
      int flags,
      int proto,
      int tos,
      int userOffset,
      int domainOffset,
      long macsrc,
      long macdst,
      int response1to2,
      int responseCount1to2,
      int flows1to2,
      int response2to1,
      int responseCount2to1,
      int flows2to1,
      int urlOffset,
      int fweventOffset,
      int fwextcodeOffset,
      long startTime,
      long trueStartTime,
      long endTime,
      int srcas,
      int dstas,
      int appNameOffset,
      int l4NameOffset,
      int regionOffset,
      int clientaccountidOffset,
      int serveraccountidOffset,
      int clientnetworkOffset,
      int servernetworkOffset,
      byte sourcetype,
      byte trafficpath,
      short clientvlan,
      short servervlan,
      int subnetidOffset,
      int instanceidOffset,
      int pktclientaddrOffset,
      int pktserveraddrOffset,
      int azidOffset,
      int sublocationtypeOffset,
      int sublocationidOffset,
      int pktclientserviceOffset,
      int pktserverserviceOffset,
      int sessionidOffset,
      byte nattype) {
    // 56 is the field count, ids 0..55. A new field needs id 56, and both startTable calls must be
    // raised to 57.
    builder.startTable(56);
    // Fields go in by descending size: 8-byte longs, then 4-byte ints and offsets, then 2-byte
    // shorts, then single bytes. This keeps alignment padding inside the table to a minimum.
    // Reordering changes only layout, not what readers see.
    GFRecord.addEndTime(builder, endTime);
    GFRecord.addTrueStartTime(builder, trueStartTime);
    GFRecord.addStartTime(builder, startTime);
    GFRecord.addMacdst(builder, macdst);
    GFRecord.addMacsrc(builder, macsrc);
    GFRecord.addDuration2to1(builder, duration2to1);
    GFRecord.addBytes2to1(builder, bytes2to1);
    GFRecord.addPackets2to1(builder, packets2to1);
    GFRecord.addDuration1to2(builder, duration1to2);
    GFRecord.addBytes1to2(builder, bytes1to2);
    GFRecord.addPackets1to2(builder, packets1to2);
    GFRecord.addRecordId(builder, recordId);
    // Offsets are 4 bytes, so they sit in the same group as the ints.
    GFRecord.addSessionid(builder, sessionidOffset);
    GFRecord.addPktserverservice(builder, pktserverserviceOffset);
    GFRecord.addPktclientservice(builder, pktclientserviceOffset);
    GFRecord.addSublocationid(builder, sublocationidOffset);
    GFRecord.addSublocationtype(builder, sublocationtypeOffset);
    GFRecord.addAzid(builder, azidOffset);
    GFRecord.addPktserveraddr(builder, pktserveraddrOffset);
    GFRecord.addPktclientaddr(builder, pktclientaddrOffset);
    GFRecord.addInstanceid(builder, instanceidOffset);
    GFRecord.addSubnetid(builder, subnetidOffset);
    GFRecord.addServernetwork(builder, servernetworkOffset);
    GFRecord.addClientnetwork(builder, clientnetworkOffset);
    GFRecord.addServeraccountid(builder, serveraccountidOffset);
    GFRecord.addClientaccountid(builder, clientaccountidOffset);
    GFRecord.addRegion(builder, regionOffset);
    GFRecord.addL4Name(builder, l4NameOffset);
    GFRecord.addAppName(builder, appNameOffset);
    GFRecord.addDstas(builder, dstas);
    GFRecord.addSrcas(builder, srcas);
    GFRecord.addFwextcode(builder, fwextcodeOffset);
    GFRecord.addFwevent(builder, fweventOffset);
    GFRecord.addUrl(builder, urlOffset);
    GFRecord.addFlows2to1(builder, flows2to1);
    GFRecord.addResponseCount2to1(builder, responseCount2to1);
    GFRecord.addResponse2to1(builder, response2to1);
    GFRecord.addFlows1to2(builder, flows1to2);
    GFRecord.addResponseCount1to2(builder, responseCount1to2);
    GFRecord.addResponse1to2(builder, response1to2);
    GFRecord.addDomain(builder, domainOffset);
    GFRecord.addUser(builder, userOffset);
    GFRecord.addTos(builder, tos);
    GFRecord.addProto(builder, proto);
    GFRecord.addFlags(builder, flags);
    GFRecord.addPort(builder, port);
    GFRecord.addOutif(builder, outif);
    GFRecord.addInif(builder, inif);
    GFRecord.addServerAddr(builder, serverAddrOffset);
    GFRecord.addClientAddr(builder, clientAddrOffset);
    GFRecord.addDevIp(builder, devIpOffset);
    // The 2-byte shorts come after every 4-byte value so no padding is needed between them.
    GFRecord.addServervlan(builder, servervlan);
    GFRecord.addClientvlan(builder, clientvlan);
    // Single bytes go last, where alignment never forces padding.
    GFRecord.addNattype(builder, nattype);
    GFRecord.addTrafficpath(builder, trafficpath);
    GFRecord.addSourcetype(builder, sourcetype);
    return GFRecord.endGFRecord(builder);
  }

  /**
   * For incremental building. It must be followed by add calls and then endGFRecord, with no other
   * table, string or vector started in between.
   */
  public static void startGFRecord(FlatBufferBuilder builder) { builder.startTable(56); }
  /**
   * Every add passes 0 as the default. The builder skips a value equal to its default unless
   * forceDefaults is set, so zeros take no space and read back as 0.
   */
  public static void addRecordId(FlatBufferBuilder builder, long recordId) { builder.addLong(0, recordId, 0L); }
  /**
   * A devIpOffset of 0 equals the default, so the field is simply not written and reads back as
   * absent.
   */
  public static void addDevIp(FlatBufferBuilder builder, int devIpOffset) { builder.addOffset(1, devIpOffset, 0); }
  /**
   * Copies the whole array into the builder. The returned offset is what addDevIp expects.
   */
  public static int createDevIpVector(FlatBufferBuilder builder, byte[] data) { return builder.createByteVector(data); }
  public static int createDevIpVector(FlatBufferBuilder builder, ByteBuffer data) { return builder.createByteVector(data); }
  /**
   * Begins a byte vector with element size 1 and alignment 1. The caller then adds numElems bytes,
   * last element first, and closes it with endVector before starting the table.
   */
  public static void startDevIpVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addClientAddr(FlatBufferBuilder builder, int clientAddrOffset) { builder.addOffset(2, clientAddrOffset, 0); }
  public static int createClientAddrVector(FlatBufferBuilder builder, byte[] data) { return builder.createByteVector(data); }
  public static int createClientAddrVector(FlatBufferBuilder builder, ByteBuffer data) { return builder.createByteVector(data); }
  public static void startClientAddrVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addServerAddr(FlatBufferBuilder builder, int serverAddrOffset) { builder.addOffset(3, serverAddrOffset, 0); }
  public static int createServerAddrVector(FlatBufferBuilder builder, byte[] data) { return builder.createByteVector(data); }
  public static int createServerAddrVector(FlatBufferBuilder builder, ByteBuffer data) { return builder.createByteVector(data); }
  public static void startServerAddrVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  /**
   * Offset 12 in the accessor is field id 4 here. Ids and slots must stay in step: slot = 4 + 2 *
   * id.
   */
  public static void addInif(FlatBufferBuilder builder, int inif) { builder.addInt(4, inif, 0); }
  public static void addOutif(FlatBufferBuilder builder, int outif) { builder.addInt(5, outif, 0); }
  public static void addPackets1to2(FlatBufferBuilder builder, long packets1to2) { builder.addLong(6, packets1to2, 0L); }
  public static void addBytes1to2(FlatBufferBuilder builder, long bytes1to2) { builder.addLong(7, bytes1to2, 0L); }
  public static void addDuration1to2(FlatBufferBuilder builder, long duration1to2) { builder.addLong(8, duration1to2, 0L); }
  public static void addPackets2to1(FlatBufferBuilder builder, long packets2to1) { builder.addLong(9, packets2to1, 0L); }
  public static void addBytes2to1(FlatBufferBuilder builder, long bytes2to1) { builder.addLong(10, bytes2to1, 0L); }
  public static void addDuration2to1(FlatBufferBuilder builder, long duration2to1) { builder.addLong(11, duration2to1, 0L); }
  public static void addPort(FlatBufferBuilder builder, int port) { builder.addInt(12, port, 0); }
  public static void addFlags(FlatBufferBuilder builder, int flags) { builder.addInt(13, flags, 0); }
  public static void addProto(FlatBufferBuilder builder, int proto) { builder.addInt(14, proto, 0); }
  public static void addTos(FlatBufferBuilder builder, int tos) { builder.addInt(15, tos, 0); }
  public static void addUser(FlatBufferBuilder builder, int userOffset) { builder.addOffset(16, userOffset, 0); }
  public static void addDomain(FlatBufferBuilder builder, int domainOffset) { builder.addOffset(17, domainOffset, 0); }
  public static void addMacsrc(FlatBufferBuilder builder, long macsrc) { builder.addLong(18, macsrc, 0L); }
  public static void addMacdst(FlatBufferBuilder builder, long macdst) { builder.addLong(19, macdst, 0L); }
  public static void addResponse1to2(FlatBufferBuilder builder, int response1to2) { builder.addInt(20, response1to2, 0); }
  public static void addResponseCount1to2(FlatBufferBuilder builder, int responseCount1to2) { builder.addInt(21, responseCount1to2, 0); }
  public static void addFlows1to2(FlatBufferBuilder builder, int flows1to2) { builder.addInt(22, flows1to2, 0); }
  public static void addResponse2to1(FlatBufferBuilder builder, int response2to1) { builder.addInt(23, response2to1, 0); }
  public static void addResponseCount2to1(FlatBufferBuilder builder, int responseCount2to1) { builder.addInt(24, responseCount2to1, 0); }
  public static void addFlows2to1(FlatBufferBuilder builder, int flows2to1) { builder.addInt(25, flows2to1, 0); }
  public static void addUrl(FlatBufferBuilder builder, int urlOffset) { builder.addOffset(26, urlOffset, 0); }
  public static void addFwevent(FlatBufferBuilder builder, int fweventOffset) { builder.addOffset(27, fweventOffset, 0); }
  public static void addFwextcode(FlatBufferBuilder builder, int fwextcodeOffset) { builder.addOffset(28, fwextcodeOffset, 0); }
  public static void addStartTime(FlatBufferBuilder builder, long startTime) { builder.addLong(29, startTime, 0L); }
  public static void addTrueStartTime(FlatBufferBuilder builder, long trueStartTime) { builder.addLong(30, trueStartTime, 0L); }
  public static void addEndTime(FlatBufferBuilder builder, long endTime) { builder.addLong(31, endTime, 0L); }
  public static void addSrcas(FlatBufferBuilder builder, int srcas) { builder.addInt(32, srcas, 0); }
  public static void addDstas(FlatBufferBuilder builder, int dstas) { builder.addInt(33, dstas, 0); }
  public static void addAppName(FlatBufferBuilder builder, int appNameOffset) { builder.addOffset(34, appNameOffset, 0); }
  public static void addL4Name(FlatBufferBuilder builder, int l4NameOffset) { builder.addOffset(35, l4NameOffset, 0); }
  public static void addRegion(FlatBufferBuilder builder, int regionOffset) { builder.addOffset(36, regionOffset, 0); }
  public static void addClientaccountid(FlatBufferBuilder builder, int clientaccountidOffset) { builder.addOffset(37, clientaccountidOffset, 0); }
  public static void addServeraccountid(FlatBufferBuilder builder, int serveraccountidOffset) { builder.addOffset(38, serveraccountidOffset, 0); }
  public static void addClientnetwork(FlatBufferBuilder builder, int clientnetworkOffset) { builder.addOffset(39, clientnetworkOffset, 0); }
  public static void addServernetwork(FlatBufferBuilder builder, int servernetworkOffset) { builder.addOffset(40, servernetworkOffset, 0); }
  /**
   * Values go in as signed bytes. A byte of 0 is the default and is never stored.
   */
  public static void addSourcetype(FlatBufferBuilder builder, byte sourcetype) { builder.addByte(41, sourcetype, 0); }
  public static void addTrafficpath(FlatBufferBuilder builder, byte trafficpath) { builder.addByte(42, trafficpath, 0); }
  /**
   * A VLAN of 0 equals the default, so it is left out and reads as absent.
   */
  public static void addClientvlan(FlatBufferBuilder builder, short clientvlan) { builder.addShort(43, clientvlan, 0); }
  public static void addServervlan(FlatBufferBuilder builder, short servervlan) { builder.addShort(44, servervlan, 0); }
  public static void addSubnetid(FlatBufferBuilder builder, int subnetidOffset) { builder.addOffset(45, subnetidOffset, 0); }
  public static void addInstanceid(FlatBufferBuilder builder, int instanceidOffset) { builder.addOffset(46, instanceidOffset, 0); }
  public static void addPktclientaddr(FlatBufferBuilder builder, int pktclientaddrOffset) { builder.addOffset(47, pktclientaddrOffset, 0); }
  public static int createPktclientaddrVector(FlatBufferBuilder builder, byte[] data) { return builder.createByteVector(data); }
  public static int createPktclientaddrVector(FlatBufferBuilder builder, ByteBuffer data) { return builder.createByteVector(data); }
  public static void startPktclientaddrVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addPktserveraddr(FlatBufferBuilder builder, int pktserveraddrOffset) { builder.addOffset(48, pktserveraddrOffset, 0); }
  public static int createPktserveraddrVector(FlatBufferBuilder builder, byte[] data) { return builder.createByteVector(data); }
  public static int createPktserveraddrVector(FlatBufferBuilder builder, ByteBuffer data) { return builder.createByteVector(data); }
  public static void startPktserveraddrVector(FlatBufferBuilder builder, int numElems) { builder.startVector(1, numElems, 1); }
  public static void addAzid(FlatBufferBuilder builder, int azidOffset) { builder.addOffset(49, azidOffset, 0); }
  public static void addSublocationtype(FlatBufferBuilder builder, int sublocationtypeOffset) { builder.addOffset(50, sublocationtypeOffset, 0); }
  public static void addSublocationid(FlatBufferBuilder builder, int sublocationidOffset) { builder.addOffset(51, sublocationidOffset, 0); }
  public static void addPktclientservice(FlatBufferBuilder builder, int pktclientserviceOffset) { builder.addOffset(52, pktclientserviceOffset, 0); }
  public static void addPktserverservice(FlatBufferBuilder builder, int pktserverserviceOffset) { builder.addOffset(53, pktserverserviceOffset, 0); }
  public static void addSessionid(FlatBufferBuilder builder, int sessionidOffset) { builder.addOffset(54, sessionidOffset, 0); }
  /**
   * Id 55 is the highest. startTable(56) leaves no spare slot for it.
   */
  public static void addNattype(FlatBufferBuilder builder, byte nattype) { builder.addByte(55, nattype, 0); }
  /**
   * Closes the table and writes or shares its vtable. The returned offset is valid only in this
   * builder and only until it is reset.
   */
  public static int endGFRecord(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  /**
   * Writes the root offset so getRootAsGFRecord can find the table. It must be called exactly
   * once, after the root table is ended.
   */
  public static void finishGFRecordBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
  /**
   * Adds a 4-byte length before the root offset. Readers must step past it before calling
   * getRootAsGFRecord.
   */
  public static void finishSizePrefixedGFRecordBuffer(FlatBufferBuilder builder, int offset) { builder.finishSizePrefixed(offset); }

  /**
   * Reads a vector of GFRecord tables. Each element is a 4-byte relative offset to a table, not
   * the table itself.
   */
  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    /**
     * Creates a new accessor on every call. Use the two-argument form to reuse one object across
     * elements.
     */
    public GFRecord get(int j) { return get(new GFRecord(), j); }
    /**
     * __indirect follows the element's relative offset to the table start. The index j is not
     * checked against the vector length.
     */
    public GFRecord get(GFRecord obj, int j) {  return obj.__assign(GFRecord.__indirect(__element(j), bb), bb); }
  }
}
