/*
 * Runs blocks built by BlockBytes through the SfEventBlockDataParser singleton, both at block
 * level (header map and records) and as Events whose fields are read by catalog id. The tests
 * cover connection, intrusion and malware blocks, how connection actions count as allowed or
 * denied and whether the event goes into reports, and the fallback lookup of block definitions.
 */
package com.cisco.sensor.event.parse;

import static org.junit.Assert.*;

import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;

import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.Test;

public class SfEventBlockDataParserTest {
  private final SfEventBlockDataParser parser = SfEventBlockDataParser.getInstance();
  private final EvFieldCatalog catalog = EvFieldCatalog.getInstance();

  /**
   * Returns null for a block type that has no definition, as the last test shows.
   */
  private Event parse(byte[] block) throws Exception {
    return parser.parseEvent(ByteBuffer.wrap(block), catalog);
  }

  /**
   * Returns null for a field the event lacks, instead of throwing, so absent fields can be
   * compared with null.
   */
  private Object value(Event event, long id) {
    return event.getField(id) == null ? null : event.getField(id).getValue();
  }

  @Test
  public void connectionBlockBecomesEventWithHeaderCountsAndUserIdentifier() throws Exception {
    byte[] block = BlockBytes.connection(210, SfSensorConnectionAction.ALLOW.getValue(), 1005);
    SfEventBlockData blockData = new SfEventBlockData(block);
    EventBlockParseResult result = parser.parseEventBlockData(blockData,
        SfEventDefProvider.getInstance().getEventBlockDef(210, 0));
    Map<String, Object> header = result.getHeaderFieldsMap();
    assertEquals(210, header.get("BlockType"));
    // DataByteCount leaves out the 8-byte type and length header, just as the length BlockBytes
    // writes does.
    assertEquals(block.length - 8, header.get("DataByteCount"));
    assertEquals(0, header.get("SerialBlockType"));
    assertEquals("10.0.0.2", result.getRecords().next().get("ResponderIP"));

    Event event = parse(block);
    // The event type id joins SENSOR_EVENT with 1 for a connection block; an intrusion block gets
    // 2.
    assertEquals(EvTypeIdUtils.getEvTypeId(EvType.SENSOR_EVENT, 1), event.getEventTypeId());
    assertEquals(1000000L, value(event, 30501));   // seconds kept as milliseconds
    assertEquals(2, value(event, 30017));
    assertEquals(1005L, value(event, 30027));
    assertEquals("7|10.0.0.1", value(event, 30299));
    // The counters are compared through Number so the test does not depend on their boxed type.
    assertEquals(1L, ((Number)value(event, 30123)).longValue());
    assertEquals(0L, ((Number)value(event, 30124)).longValue());
    assertTrue(event.isIncludeInReport());
    assertEquals(BlockBytes.Z1 + "|" + BlockBytes.Z2, value(event, 30301));
    // no configuration service here: the rule UUID falls back to "<revision>-<rule id>"
    assertEquals(BlockBytes.P + "-42", value(event, 30160));
    assertEquals(BlockBytes.ZERO, value(event, 30296));
    // Joining the three values into one string makes a mismatch show all of them at once.
    assertEquals("6,10,20", value(event, 30601) + "," + value(event, 30602) + "," + value(event, 30507));
  }

  @Test
  public void connectionActionsCountAsAllowedOrDenied() throws Exception {
    // A blocked connection counts as denied and goes into reports even when its last packet second
    // is 0.
    Event blocked = parse(BlockBytes.connection(210, SfSensorConnectionAction.BLOCK.getValue(), 0));
    assertEquals(1L, ((Number)value(blocked, 30124)).longValue());
    assertEquals(0L, ((Number)value(blocked, 30123)).longValue());
    assertTrue(blocked.isIncludeInReport());

    // an allowed connection without its last packet (connection start) stays out of reports
    Event started = parse(BlockBytes.connection(200, SfSensorConnectionAction.TRUST.getValue(), 0));
    assertEquals(0L, ((Number)value(started, 30123)).longValue());
    assertFalse(started.isIncludeInReport());

    // MONITOR counts as neither allowed nor denied and stays out of reports, even when the
    // connection has ended.
    Event monitored = parse(BlockBytes.connection(210, SfSensorConnectionAction.MONITOR.getValue(), 1005));
    assertEquals(0L, ((Number)value(monitored, 30123)).longValue());
    assertEquals(0L, ((Number)value(monitored, 30124)).longValue());
    assertFalse(monitored.isIncludeInReport());
  }

  @Test
  public void intrusionBlockGetsThreatIdentifierGidDashSid() throws Exception {
    Event event = parse(BlockBytes.intrusion(2000));
    assertEquals(EvTypeIdUtils.getEvTypeId(EvType.SENSOR_EVENT, 2), event.getEventTypeId());
    // The threat identifier is the generator 1, a dash, then signature 2000.
    assertEquals("1-2000", value(event, 30297));
    assertEquals(1L, ((Number)value(event, 30161)).longValue());
  }

  @Test
  public void malwareBlockGetsActionDispositionAndSenderAsUserIdentifier() throws Exception {
    Event event = parse(new BlockBytes(502, 0).u32(1000).ip4(192, 168, 1, 5).ip4(10, 0, 0, 2).u32(9)
        .u16(3).u8(2).text("invoice.pdf").bytes());
    // The u16 and the u8 are joined with '|', in the order they were written.
    assertEquals("3|2", value(event, 30303));
    assertEquals("9|192.168.1.5", value(event, 30299));
    assertEquals("invoice.pdf", value(event, 30505));
    assertEquals(1L, ((Number)value(event, 30165)).longValue());
  }

  @Test
  public void definitionFallsBackToSerialTypeMinusOne() throws Exception {
    // Serial type 77 has no definition of its own, so the definition for serial type -1 is
    // returned.
    SfDefEventBlock def = SfEventDefProvider.getInstance().getEventBlockDef(210, 77);
    assertEquals("ConnectionEnd", def.getName());
    assertEquals(-1, def.getSerialBlockType());
    assertNull(SfEventDefProvider.getInstance().getEventBlockDef(999, -1));
    // An unknown block type gives neither a definition nor an event.
    assertNull(parse(new BlockBytes(999, 0).u32(1).bytes()));

    SfDefEventBlock withSerial = new SfDefEventBlock("x", true, 210, 5, 1, def.getHeaderFieldDefs(), def.getFieldDefs());
    // A serial type set explicitly must survive the round trip through the XML definition.
    assertEquals(5, XmlSensorEventBlockDef.fromSfDefEventBlock(withSerial).toSfDefEventBlock().getSerialBlockType());
  }
}
