package com.cisco.sensor.event.parse;

import com.cisco.smx.eventing.event.fields.IpAddressEvField;
import com.cisco.smx.eventing.event.fields.UUIDEvField;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Definition of one field of a sensor event block: its name, the catalog field it feeds, and how
 * its bytes are laid out. Numbers are big-endian.
 */
public class SfDefEventField {

  /**
   * Byte layouts: unsigned 8/16/32-bit and signed 64-bit numbers, 16-byte IP addresses, 16-byte
   * UUIDs, and text that has a 32-bit length prefix unless the field has a fixed length.
   */
  public enum RawType { Uint8, Uint16, Uint32, Int64, IpAddress, Uuid, Text }

  /**
   * How the raw value is turned into the catalog value; TimestampSeconds marks seconds that the
   * catalog keeps in milliseconds.
   */
  public enum FieldTransformMode { None, TimestampSeconds }

  private String fieldName = null;
  private String catalogFieldName = null;
  private int fixedLength = 0;
  private RawType rawType = null;
  private FieldTransformMode transformMode = FieldTransformMode.None;

  public SfDefEventField(String fieldName, String catalogFieldName, int fixedLength, RawType rawType, FieldTransformMode transformMode) {
    this.fieldName = fieldName;
    this.catalogFieldName = catalogFieldName;
    this.fixedLength = fixedLength;
    this.rawType = rawType;
    this.transformMode = transformMode;
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getCatalogFieldName() {
    return catalogFieldName;
  }

  public int getFixedLength() {
    return fixedLength;
  }

  public RawType getRawType() {
    return rawType;
  }

  public FieldTransformMode getTransformMode() {
    return transformMode;
  }

  /**
   * Number of bytes the field takes at offset; for prefixed text that is 4 plus the prefix value.
   */
  public int getByteCount(byte[] bytes, int offset) throws InvalidDataFormatException {
    switch (rawType) {
      case Uint8: return 1;
      case Uint16: return 2;
      case Uint32: return 4;
      case Int64: return 8;
      case IpAddress:
      case Uuid: return 16;
      default:
        return (fixedLength > 0) ? fixedLength : 4 + getTextLength(bytes, offset);
    }
  }

  /**
   * The value at offset: Integer for 8/16-bit, Long for 32/64-bit numbers, the 16 bytes for
   * addresses and UUIDs, String for text.
   */
  public Object getTypedValue(byte[] bytes, int offset) throws InvalidDataFormatException {
    checkLength(bytes, offset, getByteCount(bytes, offset));
    switch (rawType) {
      case Uint8: return Integer.valueOf(bytes[offset] & 0xFF);
      case Uint16: return Integer.valueOf(((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF));
      case Uint32: return Long.valueOf(NumberDecoder.getSignedInt32(bytes, offset, true) & 0xFFFFFFFFL);
      case Int64: return Long.valueOf(ByteBuffer.wrap(bytes, offset, 8).getLong());
      case IpAddress:
      case Uuid: return Arrays.copyOfRange(bytes, offset, offset + 16);
      default:
        if (fixedLength > 0) {
          String text = new String(bytes, offset, fixedLength, StandardCharsets.UTF_8);
          // fixed-length text is padded with NUL bytes
          int end = text.indexOf('\0');
          return (end < 0) ? text : text.substring(0, end);
        }
        return new String(bytes, offset + 4, getTextLength(bytes, offset), StandardCharsets.UTF_8);
    }
  }

  /**
   * Text form of the value at offset: numbers in decimal, IPv4 addresses dotted, other addresses
   * in IPv6 form, UUIDs as 8-4-4-4-12 hex.
   */
  public String getDisplayString(byte[] bytes, int offset) throws InvalidDataFormatException {
    Object value = getTypedValue(bytes, offset);
    if (rawType == RawType.IpAddress) {
      return IpAddressEvField.getAddressStringFromBytes((byte[])value);
    }
    if (rawType == RawType.Uuid) {
      return UUIDEvField.getUUIDStringFromBytes((byte[])value);
    }
    return String.valueOf(value);
  }

  /**
   * One XML element, in the form XmlSensorDataFieldDef reads.
   */
  public String[] getXmlLines() {
    return new String[] { String.format("<SensorDataFieldDef %s/>", getXmlAttributes()) };
  }

  protected String getXmlAttributes() {
    return String.format("fieldName=\"%s\" catalogFieldName=\"%s\" rawType=\"%s\" transformMode=\"%s\" fixedLength=\"%d\"",
        fieldName, (catalogFieldName == null) ? "" : catalogFieldName, rawType.name(), transformMode.name(), fixedLength);
  }

  private int getTextLength(byte[] bytes, int offset) throws InvalidDataFormatException {
    checkLength(bytes, offset, 4);
    int length = NumberDecoder.getSignedInt32(bytes, offset, true);
    if (length < 0) {
      throw new InvalidDataFormatException("Invalid length " + length + " of field " + fieldName);
    }
    return length;
  }

  /**
   * Throws unless count bytes follow offset in bytes.
   */
  static void checkLength(byte[] bytes, int offset, int count) throws InvalidDataFormatException {
    if (offset < 0 || (long)offset + count > bytes.length) {
      throw new InvalidDataFormatException("Field of " + count + " bytes at offset " + offset
          + " exceeds data length " + bytes.length);
    }
  }
}
