/*
 * A KeyColumn element, carrying the name and columnType attributes of XmlColumnBase unchanged.
 */
package com.cisco.sensor.eventing.fields.xml;

public class XmlKeyColumn extends XmlColumnBase
{
    public XmlKeyColumn()
    {
        
    }
}
