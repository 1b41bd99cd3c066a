/*
 * Describes one kind of sensor event block: its name, whether it holds a single entry, its block
 * type numbers, event type, header and data field definitions, and whether the parser skips it.
 * All values are set through the constructors, and no setters exist. writeXmlLines prints the
 * definition as an XML element with the fields' own lines nested inside.
 */
package com.cisco.sensor.event.parse;

import java.io.PrintStream;

public class SfDefEventBlock {
  private String name = null;
  private boolean singleEntryBlock = true;
  private int blockType = -1;
  private int serialBlockType = -1;
  private int evEventType = -1;
  private SfDefEventHeaderField[] headerFieldDefs = null;
  private SfDefEventField[] fieldDefs = null;
  private boolean ignoredByParser = false;
  
  public SfDefEventBlock(String name, boolean singleEntryBlock, int blockType, int serialBlockType, int evEventType, SfDefEventHeaderField[] headerFieldDefs, SfDefEventField[] fieldDefs, boolean ignoredByParser) {
    this.name = name;
    this.singleEntryBlock = singleEntryBlock;
    this.blockType = blockType;
    this.serialBlockType = serialBlockType;
    this.evEventType = evEventType;
    this.headerFieldDefs = headerFieldDefs;
    this.fieldDefs = fieldDefs;
    this.ignoredByParser = ignoredByParser;
  }
  
  /**
   * Shorthand for a block the parser does not ignore.
   */
  public SfDefEventBlock(String name, boolean singleEntryBlock, int blockType, int serialBlockType, int evEventType, SfDefEventHeaderField[] headerFieldDefs, SfDefEventField[] fieldDefs) {
    this(name, singleEntryBlock, blockType, serialBlockType, evEventType, headerFieldDefs, fieldDefs, false);
  }

  public String getName() {
    return name;
  }

  public boolean isSingleEntryBlock() {
    return singleEntryBlock;
  }

  public int getBlockType() {
    return blockType;
  }

  public int getSerialBlockType() {
    return serialBlockType;
  }

  public int getEvEventType() {
    return evEventType;
  }

  public SfDefEventHeaderField[] getHeaderFieldDefs() {
    return headerFieldDefs;
  }

  public SfDefEventField[] getFieldDefs() {
    return fieldDefs;
  }

  public boolean isIgnoredByParser() {
    return ignoredByParser;
  }

  /**
   * Writes the opening tag with only the name and single-entry flag, then all header field lines
   * before all data field lines, each indented four spaces deeper than the element. Type numbers
   * and the ignore flag are not written. Both field arrays are iterated directly, so they must be
   * non-null.
   */
  public void writeXmlLines(int numIndentSpaces, PrintStream ps) {
    StringBuilder spaceSb = new StringBuilder();
    // A count of zero or less gives no indent.
    for (int i=0; i < numIndentSpaces; i++) { spaceSb.append(" "); }
    String spaces = spaceSb.toString();
    
    ps.println(String.format("%s<SensorEventBlockDef name=\"%s\" isSingleEntryBlock=\"%s\">", spaces, name, String.valueOf(singleEntryBlock)));

    String[] lines = null;
    for (SfDefEventHeaderField headerField : headerFieldDefs) {
      lines = headerField.getXmlLines();
      for (String line : lines) {
        ps.println(String.format("%s%s%s", spaces,"    ", line));
      }
    }
    
    for (SfDefEventField dataField : fieldDefs) {
      lines = dataField.getXmlLines();
      for (String line : lines) {
        ps.println(String.format("%s%s%s", spaces,"    ", line));
      }
    }
    
    ps.println(String.format("%s</SensorEventBlockDef>", spaces));        
  }
}
