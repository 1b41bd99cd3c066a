/*
 * Maps one field definition between its XML attribute form and SfDefEventField: unmarshalling
 * fills the public fields, toSfDefEventField turns the stored names back into enums, and
 * fromSfDefEventField writes enums out by name().
 */
package com.cisco.sensor.event.parse;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * JAXB-bound form of a data field definition. Enums are stored by name(); a missing
 * transformMode means None.
 */
public class XmlSensorDataFieldDef {

    @XmlAttribute(name = "fieldName")
    public String fieldName = null;

    @XmlAttribute(name = "catalogFieldName")
    public String catalogFieldName = null;

    @XmlAttribute(name = "rawType")
    public String rawType = null;

    @XmlAttribute(name = "transformMode")
    public String transformMode = null;

    /**
     * A missing attribute leaves 0, which for Text means the value carries a 4-byte length prefix
     * instead of a fixed size.
     */
    @XmlAttribute(name = "fixedLength")
    public int fixedLength = 0;

    public SfDefEventField.RawType getRawTypeEnum() {
        // Only transformMode has a default, so a missing or unknown rawType name makes valueOf
        // throw.
        return SfDefEventField.RawType.valueOf(rawType);
    }

    public SfDefEventField.FieldTransformMode getTransformModeEnum() {
        return (transformMode == null) ? SfDefEventField.FieldTransformMode.None : SfDefEventField.FieldTransformMode.valueOf(transformMode);
    }

    public SfDefEventField toSfDefEventField() {
        return new SfDefEventField(fieldName, catalogFieldName, fixedLength, getRawTypeEnum(), getTransformModeEnum());
    }

    public static XmlSensorDataFieldDef fromSfDefEventField(SfDefEventField fieldDef) {
        XmlSensorDataFieldDef xmlField = new XmlSensorDataFieldDef();
        xmlField.fieldName = fieldDef.getFieldName();
        xmlField.catalogFieldName = fieldDef.getCatalogFieldName();
        xmlField.rawType = fieldDef.getRawType().name();
        // name() here pairs with valueOf in getTransformModeEnum, so a definition survives the
        // round trip unchanged.
        xmlField.transformMode = fieldDef.getTransformMode().name();
        xmlField.fixedLength = fieldDef.getFixedLength();
        return xmlField;
    }
}
