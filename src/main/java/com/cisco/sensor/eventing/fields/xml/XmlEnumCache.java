/*
 * JAXB list of EnumEntry elements, which XmlEventIdFieldMap turns into the id-to-value map of an
 * EnumMapCache.
 */
package com.cisco.sensor.eventing.fields.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class XmlEnumCache
{
    @XmlElement(name="EnumEntry")
    public List<XmlEnumEntry> enumEntries = new ArrayList<XmlEnumEntry>();
    
    public XmlEnumCache()
    {
        
    }
}
