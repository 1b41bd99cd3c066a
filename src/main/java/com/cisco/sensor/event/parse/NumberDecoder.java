package com.cisco.sensor.event.parse;

/**
 * Reads fixed-size integers out of a byte array.
 */
public class NumberDecoder {

  /**
   * Reads the 4 bytes at offset as a two's complement int, most significant byte first when
   * bigEndian is true.
   */
  public static int getSignedInt32(byte[] bytes, int offset, boolean bigEndian) {
    int value = 0;
    for (int i = 0; i < 4; i++) {
      int b = bytes[bigEndian ? offset + i : offset + 3 - i] & 0xFF;
      value = (value << 8) | b;
    }
    return value;
  }
}
