package com.cisco.sensor.eventing.fields.cache;

import com.cisco.smx.eventing.event.fields.cache.EventIdFieldCache;

import java.util.Iterator;

/**
 * Interface for the cache manager for the EventIdFieldCache. This manages all the data cache for disc
 * and active file translation (such as for ruleId to rule name, or user name to userId, etc.)
 *
 */
public interface IEventIdFieldCacheManager {

    /**
     * This method is to get the interface for the ruleTranslatorImpl that the system uses. The
     * interface will be returned which will contain cached information, which could be used for the
     * actual translation.
     * 
     * @see EventIdFieldCache
     * 
     * @param translatorName
     *            (i.e. the name of ruleTranslatorImpl). For example: for $ruleName(Zone) the
     *            translatorName would be "ruleName".
     * @return an event ID field cache for the specified translator or null if not found.
     */
    public EventIdFieldCache getEventIdFieldCache(String translatorName);

    /**
     * Get an iterator to the field cache identified by translator names
     * @return iterator for field cache translator names
     */
    public Iterator<String> getAllTranslatorNames();

    /**
     * This method can be called at system startup time, (e.g. in the servlet init), to load the data
     * cache.
     */
    public void startUpCaches();

}
