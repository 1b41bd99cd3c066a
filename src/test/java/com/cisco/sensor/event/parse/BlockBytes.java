package com.cisco.sensor.event.parse;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Builds the bytes of one event block for tests: "int32 blockType, int32 length", then the serial
 * block type and the values added, big-endian.
 */
public class BlockBytes {
  private final ByteBuffer data = ByteBuffer.allocate(1024);
  private final int blockType;

  public BlockBytes(int blockType, int serialBlockType) {
    this.blockType = blockType;
    data.putInt(serialBlockType);
  }

  public BlockBytes u8(int v) { data.put((byte)v); return this; }
  public BlockBytes u16(int v) { data.putShort((short)v); return this; }
  public BlockBytes u32(long v) { data.putInt((int)v); return this; }
  public BlockBytes text(String s) { byte[] b = s.getBytes(StandardCharsets.UTF_8); data.putInt(b.length).put(b); return this; }

  /** An IPv4 address in IPv4-mapped form. */
  public BlockBytes ip4(int a, int b, int c, int d) {
    data.put(new byte[10]).put((byte)0xFF).put((byte)0xFF).put(new byte[] {(byte)a, (byte)b, (byte)c, (byte)d});
    return this;
  }

  public BlockBytes uuid(String s) {
    UUID u = UUID.fromString(s);
    data.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
    return this;
  }

  public byte[] bytes() {
    return ByteBuffer.allocate(8 + data.position()).putInt(blockType).putInt(data.position())
        .put(data.array(), 0, data.position()).array();
  }

  /**
   * A connection block (200/210) as the shipped definition lays it out: seconds 1000 to last,
   * 10.0.0.1 to 10.0.0.2, zones Z1/Z2, policy revision P, rule 42, no tunnel rule, the action,
   * user 7, no SSL policy, no security intelligence category, protocol 6, URL reputation score 10, sensor 20.
   */
  public static byte[] connection(int blockType, int action, long lastPacketSecond) {
    return new BlockBytes(blockType, 0).u32(1000).u32(lastPacketSecond).ip4(10, 0, 0, 1).ip4(10, 0, 0, 2)
        .uuid(Z1).uuid(Z2).uuid(P).u32(42).u32(0).u8(action).u32(7).uuid(ZERO).u32(0).u32(0)
        .u8(6).u32(10).u32(20).bytes();
  }

  /** An intrusion block (400): second 1000, generator 1, the signature, 10.0.0.1 to 10.0.0.2, zones Z1/Z2. */
  public static byte[] intrusion(long signatureId) {
    return new BlockBytes(400, 0).u32(1000).u32(1).u32(signatureId).ip4(10, 0, 0, 1).ip4(10, 0, 0, 2)
        .uuid(Z1).uuid(Z2).bytes();
  }

  public static final String Z1 = "11111111-2222-3333-4444-555555555555";
  public static final String Z2 = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee";
  public static final String P = "01234567-89ab-cdef-0123-456789abcdef";
  public static final String ZERO = "00000000-0000-0000-0000-000000000000";
}
