package ValleTia.Interfaces;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FlatBuffers table for one device interface sent to Apex: device ip bytes, ifindex, type, speeds
 * and the descr, name and alias strings. Same layout rules as ValleTia.Data.GFRecord.
 */
@SuppressWarnings("unused")
public final class GFInterfaceRecord extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_23_5_26(); }
  public static GFInterfaceRecord getRootAsGFInterfaceRecord(ByteBuffer _bb) { return getRootAsGFInterfaceRecord(_bb, new GFInterfaceRecord()); }
  public static GFInterfaceRecord getRootAsGFInterfaceRecord(ByteBuffer _bb, GFInterfaceRecord obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public GFInterfaceRecord __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public int devIp(int j) { int o = __offset(4); return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0; }
  public int devIpLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
  public int ifindex() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int type() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public long speedIn() { int o = __offset(10); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long speedOut() { int o = __offset(12); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public String descr() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }
  public String name() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }
  public String alias() { int o = __offset(18); return o != 0 ? __string(o + bb_pos) : null; }

  public static int createGFInterfaceRecord(FlatBufferBuilder builder,
      int devIpOffset,
      int ifindex,
      int type,
      long speedIn,
      long speedOut,
      int descrOffset,
      int nameOffset,
      int aliasOffset) {
    builder.startTable(8);
    GFInterfaceRecord.addSpeedOut(builder, speedOut);
    GFInterfaceRecord.addSpeedIn(builder, speedIn);
    GFInterfaceRecord.addAlias(builder, aliasOffset);
    GFInterfaceRecord.addName(builder, nameOffset);
    GFInterfaceRecord.addDescr(builder, descrOffset);
    GFInterfaceRecord.addType(builder, type);
    GFInterfaceRecord.addIfindex(builder, ifindex);
    GFInterfaceRecord.addDevIp(builder, devIpOffset);
    return builder.endTable();
  }

  public static void addDevIp(FlatBufferBuilder builder, int devIpOffset) { builder.addOffset(0, devIpOffset, 0); }
  public static void addIfindex(FlatBufferBuilder builder, int ifindex) { builder.addInt(1, ifindex, 0); }
  public static void addType(FlatBufferBuilder builder, int type) { builder.addInt(2, type, 0); }
  public static void addSpeedIn(FlatBufferBuilder builder, long speedIn) { builder.addLong(3, speedIn, 0L); }
  public static void addSpeedOut(FlatBufferBuilder builder, long speedOut) { builder.addLong(4, speedOut, 0L); }
  public static void addDescr(FlatBufferBuilder builder, int descrOffset) { builder.addOffset(5, descrOffset, 0); }
  public static void addName(FlatBufferBuilder builder, int nameOffset) { builder.addOffset(6, nameOffset, 0); }
  public static void addAlias(FlatBufferBuilder builder, int aliasOffset) { builder.addOffset(7, aliasOffset, 0); }
}
