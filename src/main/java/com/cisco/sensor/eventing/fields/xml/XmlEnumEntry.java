/*
 * Holds one EnumEntry element's id and value attributes; each stays null when its attribute is
 * missing.
 */
package com.cisco.sensor.eventing.fields.xml;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlEnumEntry
{
    @XmlAttribute(name="id")
    public String id = null;
    
    @XmlAttribute(name="value")
    public String value = null;
    
    public XmlEnumEntry()
    {
        
    }
}
