/*
 * JAXB settings for a bit-vector SQL cache: the statement text, key columns in document order and
 * the value column, all passed as given to SQLResultBitVectorCache.
 */
package com.cisco.sensor.eventing.fields.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class XmlSQLResultBitVectorCache
{
    @XmlElement(name="SQLStatement")
    public String sqlStatement = null;
    
    @XmlElement(name="KeyColumn")
    public List<XmlKeyColumn> keyColumns = new ArrayList<XmlKeyColumn>();
    
    @XmlElement(name="ValueColumn")
    public XmlValueColumn valueColumn = null;
    
    public XmlSQLResultBitVectorCache()
    {
        
    }
}
