/*
 * Holds what parsing one event block produced: header values keyed by field name, one map per
 * record keyed the same way, and the block definition that names those fields. It only offers
 * access and a readable dump, whose field order follows the definition.
 */
package com.cisco.sensor.event.parse;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventBlockParseResult {  
  private Map<String,Object> headerFieldsMap = null;
  private List<Map<String,Object>> records = null;
  private SfDefEventBlock blockDef = null;
  
  public EventBlockParseResult(Map<String, Object> headerFieldsMap, List<Map<String, Object>> records, SfDefEventBlock blockDef) {
    this.headerFieldsMap = headerFieldsMap;
    this.records = records;
    this.blockDef = blockDef;
  }

  public SfDefEventBlock getBlockDef() {
    return blockDef;
  }
  
  public Map<String, Object> getHeaderFieldsMap() {
    return headerFieldsMap;
  }

  /**
   * Each call returns a new iterator over the same list, so the records can be walked more than
   * once.
   */
  public Iterator<Map<String, Object>> getRecords() {
    return records.iterator();
  }
  
  @Override
  public String toString() {
    StringBuffer headerSb = new StringBuffer();
    if (headerFieldsMap == null) {
      headerSb.append("NULL");
    }
    else {
      headerSb.append("[");
      // Only header fields named in the block definition are printed, in definition order. Extra
      // map keys are left out and missing ones print as null.
      for (SfDefEventHeaderField headerFieldDef : blockDef.getHeaderFieldDefs()) {
        headerSb.append(String.format("%s:%s, ", headerFieldDef.getFieldName(), headerFieldsMap.get(headerFieldDef.getFieldName())));        
      }
      headerSb.append("]");
    }
    
    StringBuffer sb = new StringBuffer();
    sb.append("\n    ").append(blockDef.getName()).append("(header-fields: ").append(headerSb.toString()).append("):\n");
    if (records != null) {
      // Records are numbered from 0 in list order. Each record prints every data field of the
      // definition, whether or not the record map holds it.
      int i = 0;
      for (Map<String, Object> record : records) {
        sb.append("      Record - ").append(i).append("\n");        
        for (SfDefEventField fieldDef : blockDef.getFieldDefs()) {
          sb.append("        ").append(fieldDef.getFieldName()).append(":").append(record.get(fieldDef.getFieldName())).append("\n");
        }
        i++;
      }
    }
    return sb.toString();
  }
}
