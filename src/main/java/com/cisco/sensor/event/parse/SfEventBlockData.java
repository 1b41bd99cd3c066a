/*
 * Wraps a byte buffer that holds one block with its header, reading block type, data byte count
 * and serial block type as 32-bit signed integers from the start offset. initHeaderFields can
 * later overwrite these from a parsed header map and set the record count, which otherwise stays
 * 1.
 */
package com.cisco.sensor.event.parse;

import java.util.Map;

public class SfEventBlockData {  
  private int blockType = -1;
  private int serialBlockType = -1;
  private int dataByteCount = -1;
  private byte[] dataWithHeaders = null;
  private int startOffset = 0;
  private int recordCount = 1;

  public int getRecordCount() {
    return recordCount;
  }

  public SfEventBlockData(byte[] dataWithHeaders) {
    this(dataWithHeaders, 0);
  }
  
  public SfEventBlockData(byte[] dataWithHeaders, int startOffset) {
    this.startOffset = startOffset;
    // The header is read at startOffset: block type at +0, byte count at +4 and serial type at +8,
    // so 12 bytes are read.
    blockType = NumberDecoder.getSignedInt32(dataWithHeaders, startOffset, true);
    dataByteCount = NumberDecoder.getSignedInt32(dataWithHeaders, startOffset + 4, true);
    serialBlockType = NumberDecoder.getSignedInt32(dataWithHeaders, startOffset + 8, true);
    this.dataWithHeaders = dataWithHeaders;
  }

  public int getBlockType() {
    return blockType;
  }

  public int getSerialBlockType() {
    return serialBlockType;
  }

  public int getDataByteCount() {
    return dataByteCount;
  }

  public byte[] getDataWithHeaders() {
    return dataWithHeaders;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public void initHeaderFields(Map<String,Object> headerFieldsMap, SfDefEventBlock eventBlockDef) {
    // Resets the count to 1 first, so a single-entry block, or a header without a RecordCount
    // field, reports one record even on repeated calls.
    recordCount = 1;
    for (SfDefEventHeaderField headerFieldDef : eventBlockDef.getHeaderFieldDefs()) {
      Object fieldVal = headerFieldsMap.get(headerFieldDef.getFieldName());
      
      switch (headerFieldDef.getHeaderFieldType()) {
        case BlockType:
          // The cast needs an Integer in the map for each header type handled here.
          this.blockType = (Integer)fieldVal;
          break;
        case SerialBlockType:
          this.serialBlockType = (Integer)fieldVal;
          break;
        case DataByteCount:
          this.dataByteCount = (Integer)fieldVal;
          break;
        case RecordCount:
          // RecordCount is ignored for single-entry blocks. For example, a value of 5 still leaves
          // the count at 1.
          if (!eventBlockDef.isSingleEntryBlock()) {
            this.recordCount = (Integer)fieldVal;
          }
          break;
        default:
          break;
      }
    }
  }
}
