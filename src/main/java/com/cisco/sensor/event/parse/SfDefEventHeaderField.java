package com.cisco.sensor.event.parse;

/**
 * A field of the block header. Its value is an Integer, which the block data takes as its type,
 * byte count, serial type or record count.
 */
public class SfDefEventHeaderField extends SfDefEventField {

  public enum SfHeaderFieldType { BlockType, SerialBlockType, DataByteCount, RecordCount }

  private SfHeaderFieldType headerFieldType = null;

  public SfDefEventHeaderField(String fieldName, String catalogFieldName, int fixedLength, RawType rawType, SfDefEventField.FieldTransformMode transformMode, SfHeaderFieldType headerFieldType) {
    super(fieldName, catalogFieldName, fixedLength, rawType, transformMode);
    this.headerFieldType = headerFieldType;
  }

  public SfHeaderFieldType getHeaderFieldType() {
    return headerFieldType;
  }

  @Override
  public Object getTypedValue(byte[] bytes, int offset) throws InvalidDataFormatException {
    return Integer.valueOf(((Number)super.getTypedValue(bytes, offset)).intValue());
  }

  @Override
  public String[] getXmlLines() {
    return new String[] { String.format("<SensorHeaderFieldDef %s headerFieldType=\"%s\"/>", getXmlAttributes(), headerFieldType.name()) };
  }
}
