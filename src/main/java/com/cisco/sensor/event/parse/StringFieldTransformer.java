package com.cisco.sensor.event.parse;

/**
 * Text forms of the 16-byte address values in event blocks.
 */
public class StringFieldTransformer {

  /**
   * True when the 16 bytes at offset hold an IPv4 address, either IPv4-mapped (::ffff:a.b.c.d) or
   * IPv4-compatible (::a.b.c.d).
   */
  public static boolean isIpV4Address(byte[] bytes, int offset) throws InvalidDataFormatException {
    SfDefEventField.checkLength(bytes, offset, 16);
    for (int i = 0; i < 10; i++) {
      if (bytes[offset + i] != 0) {
        return false;
      }
    }
    int b10 = bytes[offset + 10] & 0xFF;
    int b11 = bytes[offset + 11] & 0xFF;
    return (b10 == 0xFF && b11 == 0xFF) || (b10 == 0 && b11 == 0);
  }

  /**
   * Dotted form of the last 4 of the 16 address bytes at offset, e.g. "10.1.2.3".
   */
  public static String getIpV4AddressStr(byte[] bytes, int offset) throws InvalidDataFormatException {
    SfDefEventField.checkLength(bytes, offset, 16);
    return (bytes[offset + 12] & 0xFF) + "." + (bytes[offset + 13] & 0xFF) + "."
        + (bytes[offset + 14] & 0xFF) + "." + (bytes[offset + 15] & 0xFF);
  }
}
