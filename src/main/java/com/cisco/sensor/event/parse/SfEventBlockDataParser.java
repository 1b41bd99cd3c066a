/*
 * Decodes binary sensor event blocks against a block definition: the header fields are read first,
 * then a run of records that all share one field layout, with each field moving a running byte
 * offset forward by its own byte count. parseEventBlockData turns each record into a map of
 * display strings. parseEventBlockDataAsEvents builds one Event per record instead, copies the
 * shared header values into every event, adds computed fields chosen by block type, and finally
 * runs a revision-to-UUID pass over the whole list. parseEvent wraps that path for a raw
 * ByteBuffer. The single shared instance also shares one RevisionToUuidFieldConverter across all
 * calls.
 */
package com.cisco.sensor.event.parse;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.codec.CodecManager;
import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.IntEvField;
import com.cisco.smx.eventing.event.fields.IpAddressEvField;
import com.cisco.smx.eventing.event.fields.LongEvField;
import com.cisco.smx.eventing.event.fields.NumericField;
import com.cisco.smx.eventing.event.fields.StringEvField;
import com.cisco.smx.eventing.event.typecatalog.XMLEventTypeCatalog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SfEventBlockDataParser 
{
    
    /**
     * Event type name looked up in the virtual field populator's XML catalog when a connection
     * event is turned into a security intelligence event.
     */
    private static final String SI_EVENT = "Security Intelligence";

    protected static final String clazz = SfEventBlockDataParser.class.getName();
    
    /**
     * Block type numbers compared with eventBlockDef.getBlockType() to pick the computed fields
     * added to each event.
     */
    private static final int CONNECTION_EVENT_TYPE = 210;

    private static final int CONNECTION_START_EVENT_TYPE = 200;

    private static final int IPS_EVENT_TYPE = 400;

    private static final int FILELOG_EVENT_TYPE = 500;

    private static final int MALWARE_FILELOG_EVENT_TYPE = 502;

    private static final long MIN_SECURITY_INTELLIGENCE_VALUE = 0x80000000L;

    /**
     * Formats gid then sid, so gid 1 and sid 2000 give "1-2000".
     */
    private static final String THREAT_IDENTIFIER = "%s-%s";
    
    // Singleton
    private static SfEventBlockDataParser instance
        = new SfEventBlockDataParser();


    /**
     * Used per connection event to add firewall rule UUID fields, and once per block over the
     * whole event list.
     */
    private RevisionToUuidFieldConverter revisionToUuidFieldConverter = new RevisionToUuidFieldConverter();
    
    // Prevent instantiation
    private SfEventBlockDataParser()
    {

    }
    
    // Access to singleton instance
    public static SfEventBlockDataParser getInstance()
    {
        return instance;
    }

    // Get EvEvent type ID for given event block definition
    public long getEvTypeId( SfDefEventBlock eventBlockDef )
    {
        int evEventType = eventBlockDef.getEvEventType();
        // The type ID joins the SENSOR_EVENT category with the definition's event type, so every
        // record of a block gets the same ID unless it is changed later.
        return EvTypeIdUtils.getEvTypeId( EvType.SENSOR_EVENT, evEventType );
    }
    
    /**
     * Returns the header values plus one map per record from field name to display string. A null
     * or ignored definition gives a result with both collections empty. eventBlockData must be
     * non-null even then, because the log messages read its block types.
     */
    public EventBlockParseResult parseEventBlockData(
            SfEventBlockData eventBlockData,
            SfDefEventBlock eventBlockDef)
        throws InvalidDataFormatException
    {
        Map<String,Object> headerFieldsMap = new HashMap<String,Object>();
        List<Map<String,Object>> resultList = new ArrayList<Map<String,Object>>();
        if (eventBlockDef == null)
        {
            LogUtil.error( clazz, "Failed to find event block definition"
                    + ", blockType=" + eventBlockData.getBlockType()
                    + ", serialBlockType=" + eventBlockData.getSerialBlockType() );
            // The result carries the null definition as it came in.
            return new EventBlockParseResult(headerFieldsMap, resultList, eventBlockDef);
        }
        if (eventBlockDef.isIgnoredByParser())
        {
            if (Logger.getLogger( clazz ).isLoggable(LogUtil.DEBUG))
            {
                LogUtil.debug( clazz, "Event type is ignored by parser"
                        + ", blockType=" + eventBlockData.getBlockType()
                        + ", serialBlockType=" + eventBlockData.getSerialBlockType() );
            }
            return new EventBlockParseResult(headerFieldsMap, resultList, eventBlockDef);
        }
        // parse and store event block header fields first
        int startOffset = parseHeaderFields(eventBlockData, eventBlockDef, headerFieldsMap);
        // records follow each other, so the offset carries over between them
        int eventValueOffset = startOffset;

        // Offsets from the block data's start offset index into this array, which includes the
        // headers.
        byte[] bytes = eventBlockData.getDataWithHeaders();
        int recordCount = eventBlockData.getRecordCount();

        // Records are read back to back with the same field definitions, so a wrong byte count in
        // one field shifts every later field and record.
        for (int eventIdx = 0; eventIdx < recordCount; eventIdx++) {
            // Parse and store event fields
            Map<String,Object> resultMap = new HashMap<String,Object>();
            for (SfDefEventField fieldDef : eventBlockDef.getFieldDefs())
            {
                // The value is read before the offset moves. getByteCount also reads from the
                // bytes at this same offset, so fields whose length depends on their content are
                // handled.
                String dispStr = fieldDef.getDisplayString( bytes, eventValueOffset );
                eventValueOffset += fieldDef.getByteCount( bytes, eventValueOffset );
                // If two field definitions share a name, the later value replaces the earlier one
                // in this record's map.
                resultMap.put( fieldDef.getFieldName(), dispStr );
            }
            resultList.add(resultMap);
        }
        return new EventBlockParseResult(headerFieldsMap, resultList, eventBlockDef);
    }
    

    /**
     * Walks the header field definitions from the block's start offset and stores each typed value
     * by field name. A stored value may be null. Returns the offset just past the last header,
     * which is where the first record begins. Also hands the filled map to
     * eventBlockData.initHeaderFields, so the block data knows its header values from this point
     * on.
     */
    private int parseHeaderFields(SfEventBlockData eventBlockData,
            SfDefEventBlock eventBlockDef, Map<String, Object> headerFieldsMap)
            throws InvalidDataFormatException
    {
        // Parse and store header fields
        byte[] bytes = eventBlockData.getDataWithHeaders();
        int startOffset = eventBlockData.getStartOffset();
        int headerOffset = startOffset;
        for (SfDefEventHeaderField headerFieldDef : eventBlockDef
                .getHeaderFieldDefs())
        {
            // Put TypedValue object into map
            // WARNING: Null is valid value for represent undefined
            //          Map::get() can cause problem
            Object value = headerFieldDef.getTypedValue(bytes, headerOffset);
            headerFieldsMap.put(headerFieldDef.getFieldName(), value);
        
            // Moves past this header field so the next definition reads the bytes that follow it.
            headerOffset += headerFieldDef.getByteCount(bytes, headerOffset);
        }
        eventBlockData.initHeaderFields(headerFieldsMap, eventBlockDef);
        return headerOffset;
    }
    
    /**
     * Returns an empty list when the definition is null, is ignored by the parser, or has a
     * non-positive event type. Otherwise it returns one Event per record, in record order.
     */
    public List<Event> parseEventBlockDataAsEvents(
            SfEventBlockData eventBlockData,
            SfDefEventBlock eventBlockDef,
            EvFieldCatalog catalog)
        throws InvalidDataFormatException
    {
        List<Event> events = new ArrayList<Event>();

        if (eventBlockDef == null) {
            LogUtil.error(clazz, "Failed to find event block definition"
                    + ", blockType=" + eventBlockData.getBlockType()
                    + ", serialBlockType="
                    + eventBlockData.getSerialBlockType());
            return events;
        }

        if (eventBlockDef.isIgnoredByParser()) {
            if (Logger.getLogger(clazz).isLoggable(LogUtil.DEBUG)) {
                LogUtil.debug(clazz, "Event type is ignored by parser"
                        + ", blockType=" + eventBlockData.getBlockType()
                        + ", serialBlockType="
                        + eventBlockData.getSerialBlockType());
            }
            return events;
        }

        // parse and store event block header fields first
        Map<String, Object> headerFieldsMap = new HashMap<String, Object>();
        // Parse and store header fields
        int startOffset = parseHeaderFields(eventBlockData, eventBlockDef, headerFieldsMap);

        // Without a positive event type there is no valid type ID for the events, so no events are
        // built.
        if (eventBlockDef.getEvEventType() <= 0) {
            LogUtil.error(clazz, "Failed to find EvEvent ID definition for"
                    + " SF block type " + eventBlockData.getBlockType());
            return events;
        }

        byte[] bytes = eventBlockData.getDataWithHeaders();
        int recordCount = eventBlockData.getRecordCount();

        // records follow each other, so the offset carries over between them
        int eventValueOffset = startOffset;

        for (int eventIdx = 0; eventIdx < recordCount; eventIdx++) {
            
            // Every record gets a fresh Event on the same catalog. The header fields are added to
            // each record's event again from the shared map.
            Event event = new Event(
                    catalog,
                    CodecManager.ObjectType.EV_OBJECT);

            // checkForSecurityIntelligence may later replace this ID on a connection event.
            long evEventTypeId = getEvTypeId(eventBlockDef);
            event.setEventTypeId(evEventTypeId);            
            
            // update event with header fields
            addEventHeaderFields(event, eventBlockDef, catalog, headerFieldsMap);

            // Parse and store event fields
            for (SfDefEventField fieldDef : eventBlockDef.getFieldDefs()) {
                // The offset moves forward even when the decoder returns no field, so the fields
                // after it stay aligned.
                addEventField(event, fieldDef, catalog, bytes, eventValueOffset);
                eventValueOffset += fieldDef.getByteCount(bytes, eventValueOffset);
            }

            // Connection start and end blocks (200, 210) run the security intelligence check
            // first, because it can rewrite the firewall rule ID and the event type before the
            // counts and the firewall rule UUID fields are added. Block types not listed here get
            // no computed fields.
            if (CONNECTION_EVENT_TYPE == eventBlockDef.getBlockType()
                    || CONNECTION_START_EVENT_TYPE == eventBlockDef.getBlockType()) {
                checkForSecurityIntelligence(event, catalog);
                addUserSourceIpField(event, catalog);
                addConnectionCountEvents(event, catalog);
            } else if (FILELOG_EVENT_TYPE == eventBlockDef.getBlockType()) {
                addFilelogCountEvents(event, catalog);
            } else if (IPS_EVENT_TYPE == eventBlockDef.getBlockType()) {
                addIPSCountEvents(event, catalog);
            } else if (MALWARE_FILELOG_EVENT_TYPE == eventBlockDef.getBlockType()) {
                addMalwareCountEvents(event, catalog);            
                addUserSourceIpField(event, catalog);
                addMalwareReportFields(event, catalog);
            }
            events.add(event);
        }        
        // Runs once after all records are built, so it sees the complete list.
        revisionToUuidFieldConverter.replaceRevisionUuidFields(events, catalog);

        return events;
    }

    /**
     * Parses the one block the buffer holds, found by its block and serial block type, into an
     * Event; returns null when the block yields no event.
     */
    public Event parseEvent(ByteBuffer buffer, EvFieldCatalog catalog)
        throws InvalidDataFormatException
    {
        // Copies everything from the current position to the limit, which leaves the buffer fully
        // consumed.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        // Input shorter than 12 bytes is rejected as an incomplete block header before any block
        // data object is built.
        if (bytes.length < 12)
        {
            throw new InvalidDataFormatException("Incomplete block header, length=" + bytes.length);
        }
        SfEventBlockData eventBlockData = new SfEventBlockData(bytes);
        SfDefEventBlock eventBlockDef = SfEventDefProvider.getInstance().getEventBlockDef(
                eventBlockData.getBlockType(), eventBlockData.getSerialBlockType());
        List<Event> events = parseEventBlockDataAsEvents(eventBlockData, eventBlockDef, catalog);
        // Only the first record's event is returned. Any further records in the block are dropped.
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * When both the file rule action (30247) and the disposition (30098) are present, adds string
     * field 30303 as "action|disposition", for example "Block|Malware". Otherwise it logs which of
     * the two is missing. Both fields are cast to IntEvField.
     */
    public void addMalwareReportFields(Event event, EvFieldCatalog catalog) {

        IntEvField malwareActionField = (IntEvField)event.getField(30247L); // file rule action
        IntEvField malwareDispositionField = (IntEvField)event.getField(30098L); // file disposition

        if (malwareActionField != null && malwareDispositionField != null) {
            EvFieldDef synthFieldDef = catalog.getEvFieldDef(30303);
            String actionDispositionConcat = malwareActionField.getDisplayString() + "|" + malwareDispositionField.getDisplayString();
            EvField actionDispositionField = new StringEvField(synthFieldDef.getId(), actionDispositionConcat);
            event.addField(actionDispositionField);
        } else if (malwareActionField == null && malwareDispositionField == null) {            
            LogUtil.error(clazz, "could not add synthetic field SF_Malware_Action_Disposition" +
                    " as both SF_File_Rule_Action and SF_Disposition are empty");
        } else if (malwareActionField != null && malwareDispositionField == null) {
            LogUtil.error(clazz, "could not add synthetic field SF_Malware_Action_Disposition" +
                    " as SF_Disposition is empty, where SF_File_Rule_Action is : " + malwareActionField.toString());
        } else {
            LogUtil.error(clazz, "could not add synthetic field SF_Malware_Action_Disposition" +
                    " as SF_File_Rule_Action is empty, where SF_Disposition is : " + malwareDispositionField.toString());
        }
    }
    
    public void addMalwareCountEvents(Event event, EvFieldCatalog catalog) {

        EvFieldDef malwareCountEvFieldDef = catalog.getEvFieldDef(30165);
        // Count field 30165 is built through the catalog type's own factory, with a value of 1 per
        // malware event.
        EvField malwareCountField = 
            malwareCountEvFieldDef
                .getType()
                .getInstance( malwareCountEvFieldDef.getId(), new Integer(1));
        event.addField(malwareCountField);
        
    }

    public void addFilelogCountEvents(Event event, EvFieldCatalog catalog) {

        // ADD COUNT2
        EvFieldDef fileCountEvFieldDef = catalog.getEvFieldDef(30162);
        // Count field 30162 is set to 1 for each file log event.
        EvField fileCountField = 
            fileCountEvFieldDef
                .getType()
                .getInstance( fileCountEvFieldDef.getId(), new Integer(1));
        event.addField(fileCountField);
        
    }

    /**
     * Adds string field 30299 as "userId|sourceIp". The source IP comes from 30013, or from 30125
     * when 30013 is absent. Only a warning is logged if either the user ID or both IP fields are
     * missing.
     */
    public void addUserSourceIpField(Event event, EvFieldCatalog catalog) {

        LongEvField userIdField = (LongEvField)event.getField(30032L);
        IpAddressEvField sourceIpField = (IpAddressEvField)event.getField(30013L);
        if (sourceIpField == null) {
            sourceIpField = (IpAddressEvField)event.getField(30125L);
        }

        if (userIdField != null && sourceIpField != null) {

            EvFieldDef synthFieldDef = catalog.getEvFieldDef(30299);
            String userSourceIpConcat = userIdField.getDisplayString() + "|" + sourceIpField.getDisplayString();
            EvField sourceIpUserIdField = new StringEvField(synthFieldDef.getId(), userSourceIpConcat);
            event.addField(sourceIpUserIdField);

        } else {
            LogUtil.warn(clazz, "could not add synthetic field SF_User_Identifier as one of the userid/sourceip is empty");
        }
    }

    /**
     * Adds count field 30161 set to 1, then the threat identifier built from sid and gid.
     */
    public void addIPSCountEvents(Event event, EvFieldCatalog catalog) {
        // ADD COUNT2
        EvFieldDef ipsCountEvFieldDef = catalog.getEvFieldDef(30161);
        EvField ipsCountField = 
            ipsCountEvFieldDef
                .getType()
                .getInstance( ipsCountEvFieldDef.getId(), new Integer(1));
        event.addField(ipsCountField);
        addThreatIdentifierField(event, catalog);
    }

    /**
     * Reads sid (30061) and gid (30062) and adds string field 30297 in gid-sid order, for example
     * gid 1 and sid 2000 give "1-2000". A warning is logged if either one is missing.
     */
    private void addThreatIdentifierField(Event event, EvFieldCatalog catalog) {
        LongEvField sid = (LongEvField)event.getField(30061L);
        LongEvField gid = (LongEvField)event.getField(30062L);

        if (sid != null && gid != null) {

            long sidValue = sid.getLongValue();
            long gidValue = gid.getLongValue();

            EvFieldDef synthFieldDef = catalog.getEvFieldDef(30297);
            String sidGidConcat = String.format(THREAT_IDENTIFIER, gidValue, sidValue);
            EvField threatIdentifierField = new StringEvField(synthFieldDef.getId(), sidGidConcat, true);
            event.addField(threatIdentifierField);
        } else {
            LogUtil.warn(clazz, "could not add synthetic field SF_Threat_Identifier as one of the sid/gid is empty");
        }
    }

    /**
     * Adds allowed (30123) and denied (30124) counts, both starting at 0, and keeps the event out
     * of reports unless the action (30017) marks it as counted. A block-type action sets denied to
     * 1. ALLOW or TRUST set allowed to 1 only when field 30027 is nonzero. For example, ALLOW with
     * 30027 equal to 0 leaves both counts at 0 and the event stays excluded. Firewall rule UUID
     * fields are added in every case.
     */
    public void addConnectionCountEvents(Event event, EvFieldCatalog catalog) {

        // ADD COUNT2
        EvFieldDef allowedEvFieldDef = catalog.getEvFieldDef(30123);
        EvField allowedCountField = 
            allowedEvFieldDef
                .getType()
                .getInstance( allowedEvFieldDef.getId(), new Integer(0)); // default count of 0
        event.addField(allowedCountField);

        // ADD COUNT3
        EvFieldDef deniedEvFieldDef = catalog.getEvFieldDef(30124);
        EvField deniedCountField = 
            deniedEvFieldDef
                .getType()
                .getInstance( deniedEvFieldDef.getId(), new Integer(0)); // default count of 0
        event.addField(deniedCountField);

        // filter out the allowed block events that did not receive an end of block event
        event.setIncludeInReport(false);

        // set count3 to 1 for denied, and 0 for allowed
        EvFieldDef actionEvFieldDef = catalog.getEvFieldDef(30017);
        EvField actionField = event.getField(actionEvFieldDef.getId());

        if (actionField != null) {
            // The stored action value is read as an Integer and mapped to
            // SfSensorConnectionAction.
            int actionFieldVal = (Integer)actionField.getValue();
            SfSensorConnectionAction connectionAction = SfSensorConnectionAction.getEnumByValue(actionFieldVal);


            switch (connectionAction) {
                case BLOCK:
                case BLOCK_WITH_RESET:
                case INTERACTIVE_BLOCK:
                case INTERACTIVE_BLOCK_WITH_RESET:
                case DOMAIN_NOT_FOUND:
                case SINKHOLE:
                    ((NumericField)deniedCountField).setValue(1L);
                    event.setIncludeInReport(true);
                    break;
                case ALLOW:
                case TRUST:

                    // Field 30027 must be present and nonzero for an allowed or trusted connection
                    // to count.
                    EvFieldDef lastPktSecondEvFieldDef = catalog.getEvFieldDef(30027);
                    EvField lastPktSecondField = event.getField(lastPktSecondEvFieldDef.getId());

                    // need this field to continue
                    if (lastPktSecondField != null 
                            && ((Long)lastPktSecondField.getValue()) != 0) {
                        ((NumericField)allowedCountField).setValue(1L);
                        event.setIncludeInReport(true);
                    }

                    break;
                // Any other action leaves both counts at 0 and the event excluded.
                default:
                    break;
            }
        }

        // Add Firewall Rule UUID Fields
        revisionToUuidFieldConverter.addFirewallRuleUuidFields(event, catalog);

    }

    /**
     * When field 30271 is present and nonzero, its value overwrites field 30080, and the event is
     * retyped as a security intelligence event through the virtual field populator's catalog. In
     * that case field 30080 is expected to be present already.
     */
    private void checkForSecurityIntelligence(Event event, EvFieldCatalog catalog) {
        EvFieldDef fwRuleIdEvFieldDef = catalog.getEvFieldDef(30080);
        LongEvField fwRuleIdEvField = (LongEvField)event.getField(fwRuleIdEvFieldDef.getId());
        
        EvFieldDef siCategory0EvFieldDef = catalog.getEvFieldDef(30271);
        LongEvField siCategory0EvField = (LongEvField)event.getField(siCategory0EvFieldDef.getId());

        if (siCategory0EvField != null) {
            Long siCategory0Value = siCategory0EvField.getLongValue();
            // A value of 0 in 30271 is treated as no category, so the event keeps its firewall
            // rule ID and type.
            if (siCategory0Value != 0) {
                fwRuleIdEvField.setValue(siCategory0Value);
                
                VirtualFieldPopulator virtualFieldPopulator = (VirtualFieldPopulator) 
                        EvEventSystem.getInstance().getComponent(EvSystemComponent.VIRTUAL_FIELD_POPULATOR);

                if (virtualFieldPopulator != null) {
                    XMLEventTypeCatalog xmlEventTypeCatalog = virtualFieldPopulator.getCatalog();
                    long eventTypeId = xmlEventTypeCatalog.getFalconEventTypeId(SI_EVENT);
                    event.setEventTypeId(eventTypeId);  
                } else {
                    // Without the populator, the rule ID has already been replaced but the event
                    // type stays as the sensor type.
                    LogUtil.warn(clazz, "No VirtualFieldPopulator for security intelligence event");
                }
            }
        }

    }

    /**
     * Turns each stored header value back into an EvField through the decoder. A header that
     * decodes to null adds nothing.
     */
    private void addEventHeaderFields(Event event,
            SfDefEventBlock eventBlockDef, EvFieldCatalog catalog, 
            Map<String, Object> headerFieldsMap)
    {
        // need to add fields on SfDefEventHeaderField which has a
        // SfDefEventField underneath it.
        for (SfDefEventHeaderField headerFieldDef : eventBlockDef.getHeaderFieldDefs())
        {
            // Looked up by field name, the same key parseHeaderFields used. A null here may be a
            // stored null value rather than a missing entry.
            Object value = headerFieldsMap.get(headerFieldDef.getFieldName());
            EvField evField = EvFieldDecoder.getEvField(headerFieldDef, catalog, value);
            if (evField != null)
            {
                event.addField(evField);
            }
        }
    }
    
    /**
     * Decodes one field at the given offset and adds it only when the decoder returns a field.
     * Moving the offset forward is left to the caller.
     */
    private void addEventField(Event event, SfDefEventField sfFieldDef, EvFieldCatalog catalog, byte[] bytes, int offset)
            throws InvalidDataFormatException
    {
        EvField evField = EvFieldDecoder.getEvField(sfFieldDef, catalog, bytes, offset);
        if (evField != null)
        {
            event.addField(evField);
        }
    }


}
