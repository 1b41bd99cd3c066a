/*
 * Adds a header-field type, kept as the enum constant's name, to the XML data-field definition and
 * converts to and from SfDefEventHeaderField.
 */
package com.cisco.sensor.event.parse;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlSensorHeaderFieldDef extends XmlSensorDataFieldDef {
            
    @XmlAttribute(name = "headerFieldType")
    public String headerFieldType = null;
    
    /**
     * valueOf needs the exact constant name, so an unknown name throws IllegalArgumentException
     * and a missing attribute throws NullPointerException.
     */
    public SfDefEventHeaderField.SfHeaderFieldType getHeaderFieldTypeEnum() {
        return SfDefEventHeaderField.SfHeaderFieldType.valueOf(headerFieldType);
    }
    
    public SfDefEventHeaderField toSfDefEventHeaderField() {
        return new SfDefEventHeaderField(fieldName,
                catalogFieldName, fixedLength,
                getRawTypeEnum(),
                getTransformModeEnum(),
                getHeaderFieldTypeEnum());
    }
    
    /**
     * Enum values are stored with name(), so the matching valueOf calls in the get...Enum methods
     * restore the same constants.
     */
    public static XmlSensorHeaderFieldDef fromSfDefEventHeaderField(SfDefEventHeaderField headerFieldDef) {
        XmlSensorHeaderFieldDef xmlHeaderField = new XmlSensorHeaderFieldDef();
        xmlHeaderField.fieldName = headerFieldDef.getFieldName();
        xmlHeaderField.catalogFieldName = headerFieldDef.getCatalogFieldName();
        xmlHeaderField.rawType = headerFieldDef.getRawType().name();
        xmlHeaderField.transformMode = headerFieldDef.getTransformMode().name();
        xmlHeaderField.fixedLength = headerFieldDef.getFixedLength();
        xmlHeaderField.headerFieldType = headerFieldDef.getHeaderFieldType().name();
        return xmlHeaderField;
    }
    
}
