/*
 * Manager that ignores its constructor arguments and holds no caches: every lookup returns null,
 * the translator-name iterator is empty and startUpCaches does nothing.
 */
package com.cisco.sensor.eventing.fields.cache;

import com.cisco.smx.common.sql.ISQLConnectionProvider;
import com.cisco.smx.eventing.event.fields.cache.EventIdFieldCache;

import java.util.Collections;
import java.util.Iterator;

public class MockEventIdFieldCacheManager implements IEventIdFieldCacheManager
{

    public MockEventIdFieldCacheManager(String cacheConfigFile, ISQLConnectionProvider sqlConnProvider)
    {
    }

    @Override
    public EventIdFieldCache getEventIdFieldCache(String ruleTranslatorName)
    {
        // Callers must handle null, since no translator has a cache here.
        return null;
    }

    @Override
    public Iterator<String> getAllTranslatorNames()
    {
        return Collections.<String>emptyIterator();
    }

    @Override
    public void startUpCaches()
    {
    }
}
