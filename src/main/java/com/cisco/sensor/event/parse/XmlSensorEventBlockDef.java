/*
 * Defines the JAXB form of an event block definition, with attributes for its identity and flags
 * and repeated child elements for header and data fields. It converts to and from SfDefEventBlock
 * field by field, keeping the order of the field lists.
 */
package com.cisco.sensor.event.parse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class XmlSensorEventBlockDef {
     
    /**
     * Used when the serialBlockType attribute is absent, so blocks without a serial type carry -1.
     */
    public static final int SERIAL_BLOCK_TYPE_DEFAULT_VALUE = -1;
    
    @XmlAttribute(name = "name")
    public String name = null;
    
    @XmlAttribute(name = "isSingleEntryBlock")
    public boolean isSingleEntryBlock = false;
    
    @XmlAttribute(name = "blockType")
    public int blockType = 0;
    
    @XmlAttribute(name = "serialBlockType")
    public int serialBlockType = SERIAL_BLOCK_TYPE_DEFAULT_VALUE;
    
    @XmlAttribute(name = "evEventType")
    public int evEventType = 0;
    
    @XmlAttribute(name = "ignoredByParser")
    public boolean ignoredByParser = false;
    
    @XmlElement(name = "SensorHeaderFieldDef")
    public List<XmlSensorHeaderFieldDef> sensorHeaderFieldDefs = new ArrayList<XmlSensorHeaderFieldDef>(); 
    
    @XmlElement(name = "SensorDataFieldDef")
    public List<XmlSensorDataFieldDef> sensorDataFieldDefs = new ArrayList<XmlSensorDataFieldDef>();
    
    /**
     * Sizes each array to its list and fills it in list order. Empty lists give zero-length
     * arrays, not null.
     */
    public SfDefEventBlock toSfDefEventBlock() {
        SfDefEventHeaderField[] headerFieldDefs = new SfDefEventHeaderField[this.sensorHeaderFieldDefs.size()];
        
        int i = 0;
        for (XmlSensorHeaderFieldDef xmlHeader : this.sensorHeaderFieldDefs) {
            headerFieldDefs[i++] = xmlHeader.toSfDefEventHeaderField();
        }
        
        SfDefEventField[] fieldDefs = new SfDefEventField[this.sensorDataFieldDefs.size()];
        i = 0;
        for (XmlSensorDataFieldDef xmlData : this.sensorDataFieldDefs) {
            fieldDefs[i++] = xmlData.toSfDefEventField();
        }
        return new SfDefEventBlock(name, isSingleEntryBlock,
                blockType, serialBlockType, evEventType, headerFieldDefs,
                fieldDefs, ignoredByParser);
    }
    
    /**
     * A null header or field array in the source leaves the matching list empty, so converting
     * back gives a zero-length array in its place.
     */
    public static XmlSensorEventBlockDef fromSfDefEventBlock(SfDefEventBlock blockDef) {
        XmlSensorEventBlockDef xmlBlock = new XmlSensorEventBlockDef();
        xmlBlock.name = blockDef.getName();
        xmlBlock.isSingleEntryBlock = blockDef.isSingleEntryBlock();
        xmlBlock.blockType = blockDef.getBlockType();
        xmlBlock.serialBlockType = blockDef.getSerialBlockType();
        xmlBlock.evEventType = blockDef.getEvEventType();
        xmlBlock.ignoredByParser = blockDef.isIgnoredByParser();
        //headerFieldDefs
        if (blockDef.getHeaderFieldDefs() != null) {
            for(SfDefEventHeaderField headerField : blockDef.getHeaderFieldDefs()) {
                xmlBlock.sensorHeaderFieldDefs.add(XmlSensorHeaderFieldDef.fromSfDefEventHeaderField(headerField));
            }
        }
        //dataFieldDefs
        if (blockDef.getFieldDefs() != null) {
            for(SfDefEventField dataField : blockDef.getFieldDefs()) {
                xmlBlock.sensorDataFieldDefs.add(XmlSensorDataFieldDef.fromSfDefEventField(dataField));
            }
        }
        
        return xmlBlock;
    }
    
}
