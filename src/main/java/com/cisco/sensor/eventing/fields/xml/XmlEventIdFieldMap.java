/*
 * Describes one named field cache through JAXB binding and builds it. createEventIdFieldCache
 * first sorts the Translator elements into a name-to-key-maker map, reverse and non-reverse name
 * sets, and a name-to-invalid-values map. It then builds a single cache from whichever child
 * element is set, checking them in the order EnumCache, SQLResultCache, SQLResultBitVectorCache,
 * CustomCache. The invalid-values map is attached after construction. When no cache element is
 * set, or the custom class cannot be built, the result is null.
 */
package com.cisco.sensor.eventing.fields.xml;

import com.cisco.sensor.eventing.fields.cache.EnumMapCache;
import com.cisco.sensor.eventing.fields.cache.SQLResultBitVectorCache;
import com.cisco.sensor.eventing.fields.cache.SQLResultCache;
import com.cisco.sensor.eventing.fields.cache.SQLResultWithSingleRowsCache;
import com.cisco.smx.common.sql.ISQLConnectionProvider;
import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.fields.cache.EventIdFieldCache;
import com.cisco.smx.eventing.event.fields.cache.ICompositeKeyMaker;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class XmlEventIdFieldMap
{
    @XmlElement(name="Translator")
    public List<XmlTranslator> translators = new ArrayList<XmlTranslator>();

    @XmlElement(name="EnumCache")
    public XmlEnumCache enumCache = null;
    
    @XmlElement(name="SQLResultCache")
    public XmlSQLResultCache sqlResultCache = null;
    
    @XmlElement(name="SQLResultBitVectorCache")
    public XmlSQLResultBitVectorCache sqlResultBitVectorCache = null;
    
    /**
     * Class name loaded through this class's own class loader. The class needs one of the two
     * constructor signatures that createCustomCache looks for.
     */
    @XmlElement(name="CustomCache")
    public String customCacheClassName = null;
    
    /**
     * Passed as the first constructor argument of every cache kind.
     */
    @XmlAttribute(name="name")
    public String name = null;

    /**
     * Defaults to false and is passed unchanged as the second constructor argument.
     */
    @XmlAttribute(name="isLazy")
    public boolean isLazy = false;
    
    public XmlEventIdFieldMap()
    {
        
    }
    
    public EventIdFieldCache createEventIdFieldCache(ISQLConnectionProvider sqlConnProvider)
    {
        // set up a map which will contain the translator names
        Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap = new HashMap<>();
        
        // also contain the invalid values.
        Map<String, Set<String>> translatorNameToInvalidValuesMap = new HashMap<String, Set<String>>();
        
        // set up a list of translators which don't have reverse translations
        Set<String> translatorNamesWithoutReverse = new HashSet<String>();
        
        // set up a list of translators which have reverse translations
        Set<String> translatorNamesWithReverse = new HashSet<String>();
        
        // fill in names and sort reverse/non-reverse
        this.populateTranslatorNames(translatorNameToKeyMakerMap,translatorNamesWithoutReverse, translatorNamesWithReverse, translatorNameToInvalidValuesMap);
        
        // create the event cache based off of the type
        EventIdFieldCache resultCache = null;
        
        // The order of this chain sets the precedence. For example, with both EnumCache and
        // SQLResultCache present, only the enum cache is built.
        if (null != this.enumCache)
        {
            resultCache = createEnumMapCache(translatorNameToKeyMakerMap,translatorNamesWithoutReverse, translatorNamesWithReverse);
        }
        else if (null != this.sqlResultCache)
        {
            resultCache = createSQLResultCache(translatorNameToKeyMakerMap,translatorNamesWithoutReverse, translatorNamesWithReverse, sqlConnProvider);
        }
        else if (null != this.sqlResultBitVectorCache)
        {
            resultCache = createSQLResultBitVectorCache(translatorNameToKeyMakerMap,translatorNamesWithoutReverse, translatorNamesWithReverse, sqlConnProvider);
        }
        else if (null != this.customCacheClassName)
        {
            // Any failure is logged and leaves the result null, including a missing constructor or
            // a class that is not an EventIdFieldCache.
            try
            {
                resultCache = createCustomCache(translatorNameToKeyMakerMap,translatorNamesWithoutReverse, translatorNamesWithReverse, sqlConnProvider);
            }
            catch(Exception exp)
            {
                LogUtil.error(XmlEventIdFieldMap.class.getName(), "Failed to create cache instance with class: " + this.customCacheClassName, exp);
            }
        }
        
        // Invalid values are attached only to a cache that was actually built.
        if (null != resultCache) resultCache.setTranslatorNameToInvalidValuesMap(translatorNameToInvalidValuesMap);
        
        return resultCache;
    }
    
    /**
     * Maps each entry id to its value, and a later duplicate id overwrites an earlier one.
     */
    private EnumMapCache createEnumMapCache(Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap, Collection<String> translatorNamesWithoutReverse, Collection<String> translatorNamesWithReverse)
    {
        Map<Object, String> idToValueMap = new HashMap<Object, String>();
        
        for(XmlEnumEntry xmlEntry : this.enumCache.enumEntries)
        {
            Object id = xmlEntry.id;

            // An id such as "7" becomes the Integer 7, while "x7" or " 7" stays a String, so
            // lookups must use the matching key type. A null id also stays null, since parsing it
            // throws NumberFormatException.
            try
            {
                // try to convert the name to an integer
                id = new Integer(xmlEntry.id);
            }
            catch(NumberFormatException exp)
            {
                // if fail the key will be the string
            }

            idToValueMap.put(id, xmlEntry.value);
        }
        
        return new EnumMapCache(this.name, this.isLazy, translatorNameToKeyMakerMap,translatorNamesWithoutReverse, translatorNamesWithReverse,idToValueMap);
    }
    
    private SQLResultCache createSQLResultCache(Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap, Collection<String> translatorNamesWithoutReverse, Collection<String> translatorNamesWithReverse, ISQLConnectionProvider sqlConnProvider)
    {
    	 // Without SingleRowQuery, the plain cache gets the reload-on-miss flag and the default
    	 // unknown value. With it, the single-row cache gets the query and maxSingleRowCount
    	 // instead.
    	 if (this.sqlResultCache.singleRowQuery == null) {
             return new SQLResultCache(this.name, 
            		 				   this.isLazy, 
            		 				   translatorNameToKeyMakerMap, 
            		 				   translatorNamesWithoutReverse, 
            		 				   translatorNamesWithReverse, 
            		 				   this.sqlResultCache.sqlStatement, 
            		 				   this.sqlResultCache.keyColumns, 
            		 				   this.sqlResultCache.valueColumn,
            		 				   sqlConnProvider,
            		 				   this.sqlResultCache.realoadCacheOnMiss,
            		 				   this.sqlResultCache.defaultUnknownValue);
             
    	 } else {
             return new SQLResultWithSingleRowsCache(this.name, 
            		 								 this.isLazy, 
            		 								 translatorNameToKeyMakerMap, 
            		 								 translatorNamesWithoutReverse, 
            		 								 translatorNamesWithReverse, 
            		 								 this.sqlResultCache.sqlStatement, 
            		 								 this.sqlResultCache.keyColumns, 
            		 								 this.sqlResultCache.valueColumn, 
            		 								 sqlConnProvider,
            		 								 this.sqlResultCache.singleRowQuery,
            		 								 this.sqlResultCache.maxSingleRowCount);
    	 }
    	
    }
    
    private SQLResultCache createSQLResultBitVectorCache(Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap, Collection<String> translatorNamesWithoutReverse, Collection<String> translatorNamesWithReverse, ISQLConnectionProvider sqlConnProvider)
    {
        return new SQLResultBitVectorCache(this.name, this.isLazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverse, translatorNamesWithReverse, this.sqlResultBitVectorCache.sqlStatement, this.sqlResultBitVectorCache.keyColumns, this.sqlResultBitVectorCache.valueColumn, sqlConnProvider);
    }
    
    private EventIdFieldCache createCustomCache(Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap, Collection<String> translatorNamesWithoutReverse, Collection<String> translatorNamesWithReverse, ISQLConnectionProvider sqlConnProvider) throws ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException
    {
        // The custom class must be visible to this class's class loader.
        Class<?> customClass = this.getClass().getClassLoader().loadClass(this.customCacheClassName);
    
        Constructor<?> constructor = null;
        boolean needSql = false;
        
        try
        {
            // The six-argument constructor that takes an ISQLConnectionProvider is preferred, and
            // the five-argument one is tried if it is absent. If that one is also absent, its
            // NoSuchMethodException propagates to the caller.
            constructor = customClass.getConstructor(new Class[]{String.class, boolean.class, Map.class, Collection.class, Collection.class, ISQLConnectionProvider.class});
            needSql = true;
        }
        catch(NoSuchMethodException exp)
        {
            constructor = customClass.getConstructor(new Class[]{String.class, boolean.class, Map.class, Collection.class, Collection.class});
        }    
        
        Object obj = null;
        
        if (needSql)
        {
            // isLazy is boxed here, and reflection unwraps it to match the boolean parameter.
            obj = constructor.newInstance(new Object[] {this.name, this.isLazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverse, translatorNamesWithReverse, sqlConnProvider});
        }
        else
        {
            obj = constructor.newInstance(new Object[] {this.name, this.isLazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverse, translatorNamesWithReverse});
        }
        
        // A class that is not an EventIdFieldCache fails here with ClassCastException.
        return (EventIdFieldCache)obj;
    }

	/**
	 * Fills the collections that the caller passes in. Each translator name lands in exactly one
	 * of the two name sets. A key maker or invalid-value set is recorded only when non-null, and a
	 * repeated name overwrites earlier map entries.
	 */
	public void populateTranslatorNames(Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap, 
                                        Collection<String> translatorNamesWithoutReverse, 
                                        Collection<String> translatorNamesWithReverse,
                                        Map<String, Set<String>> translatorNameToInvalidValuesMap)
    {
        for (XmlTranslator xmlTrans : this.translators)
        {
            if (xmlTrans.hasReverseMap)
            {
                translatorNamesWithReverse.add(xmlTrans.name);
            }
            else
            {
                translatorNamesWithoutReverse.add(xmlTrans.name);
            }
            
            ICompositeKeyMaker keyMaker = xmlTrans.getKeyMaker();
            
            if (null != keyMaker)
            {
                translatorNameToKeyMakerMap.put(xmlTrans.name, keyMaker);
            }
            
            Set<String> invalidValues = xmlTrans.getInvalidValues();
            if (null != invalidValues)
            {
                translatorNameToInvalidValuesMap.put(xmlTrans.name, invalidValues);
            }
        }
    }

	
	
}
