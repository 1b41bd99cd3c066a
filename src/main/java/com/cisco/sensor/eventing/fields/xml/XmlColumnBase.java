/*
 * JAXB holder for a column's name and columnType attributes; columnType defaults to "Object" when
 * the attribute is absent.
 */
package com.cisco.sensor.eventing.fields.xml;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlColumnBase
{
    @XmlAttribute(name="name")
    public String name = null;
    
    @XmlAttribute(name="columnType")
    public String columnType = Object.class.getSimpleName();

    public XmlColumnBase()
    {
    }

}
