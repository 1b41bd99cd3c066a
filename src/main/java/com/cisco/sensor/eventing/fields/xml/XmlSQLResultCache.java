/*
 * Holds the settings of an SQLResultCache element. When SingleRowQuery is present,
 * XmlEventIdFieldMap builds a single-row cache from it and maxSingleRowCount, and
 * realoadCacheOnMiss and defaultUnknownValue are ignored. Otherwise those two are used and the
 * single-row settings are ignored.
 */
package com.cisco.sensor.eventing.fields.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class XmlSQLResultCache
{
    @XmlElement(name="SQLStatement")
    public String sqlStatement = null;
    
    @XmlElement(name="SingleRowQuery")
	public String singleRowQuery = null;
	
    @XmlElement(name="KeyColumn")
    public List<XmlKeyColumn> keyColumns = new ArrayList<XmlKeyColumn>();
    
    @XmlElement(name="ValueColumn")
    public XmlValueColumn valueColumn = null;
    
    /**
     * Stays -1 when the attribute is absent, and it is read only together with SingleRowQuery.
     */
    @XmlAttribute(name="maxSingleRowCount")
    public int maxSingleRowCount = -1;

    /**
     * Whether the cache should be reloaded when a lookup misses.
     */
    @XmlAttribute(name="realoadCacheOnMiss")
    public boolean realoadCacheOnMiss = false; 
    
    /**
     * Default value to use for unknown names.
     */
    @XmlAttribute(name="defaultUnknownValue")
    public String defaultUnknownValue = null;

    public XmlSQLResultCache()
    {
        
    }
}
