/*
 * Creates and indexes the event field caches described in an XML configuration file. The
 * constructor parses the file and asks each map definition to build its cache with the given SQL
 * connection provider. Each cache is then filed under every translator name it serves and under
 * its own cache name, in the maps and name list inherited from the base manager. The main method
 * is a manual check: it wires a JDBC connection from classpath properties, starts the caches and
 * prints a few sample translations.
 */
package com.cisco.sensor.eventing.fields.cache;

import com.cisco.sensor.eventing.fields.xml.XmlEventIdFieldMap;
import com.cisco.sensor.eventing.fields.xml.XmlEventIdFieldMapConfigs;
import com.cisco.smx.common.sql.ISQLConnectionProvider;
import com.cisco.smx.common.sql.SQLConnectionProvider;
import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.fields.cache.EventIdFieldCache;
import com.cisco.smx.eventing.event.fields.cache.EventIdFieldCacheManagerBase;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.bind.JAXBException;

public class EventIdFieldCacheManager extends EventIdFieldCacheManagerBase implements IEventIdFieldCacheManager {
    /**
     * The provider is only handed to each XML definition when its cache is created; this class
     * runs no queries with it.
     */
    private ISQLConnectionProvider sqlConnProvider = null;

    public EventIdFieldCacheManager(final String cacheConfigFile, ISQLConnectionProvider sqlConnProvider)
            throws JAXBException {
        super();
        this.sqlConnProvider = sqlConnProvider;
        LogUtil.info(getClass().getName(), "Initializing with config file: " + cacheConfigFile);
        // A parse failure escapes as a JAXBException from the constructor, so no manager is built
        // from an unreadable file.
        XmlEventIdFieldMapConfigs configs = XmlEventIdFieldMapConfigs.loadEventIdFieldMapConfigs(cacheConfigFile);
        populateCacheMap(configs);
        LogUtil.info(getClass().getName(), "Finished initialization");
    }

    private void populateCacheMap(XmlEventIdFieldMapConfigs configs) {

        LogUtil.info(getClass().getName(), "Start populating cache map");
        for (XmlEventIdFieldMap xmlMap : configs.eventIdFieldMaps) {
            EventIdFieldCache cacheObj = xmlMap.createEventIdFieldCache(sqlConnProvider);
            // When a definition returns null, it is logged as fatal and skipped, and the remaining
            // definitions are still processed.
            if (cacheObj != null) {
                // Translators with and without reverse maps are registered the same way, so a
                // lookup by translator name finds the cache in either case.
                Iterator<String> itr = cacheObj.getTranslatorNamesWithoutReverseMap();
                while (itr.hasNext()) {
                    translatorNameToCacheMap.put(itr.next(), cacheObj);
                }
                itr = cacheObj.getTranslatorNamesWithReverseMap();
                while (itr.hasNext()) {
                    translatorNameToCacheMap.put(itr.next(), cacheObj);
                }
                // The cache is also indexed by its own name, and that name is added to cacheNames.
                cacheNameToCacheMap.put(cacheObj.getName(), cacheObj);
                cacheNames.add(cacheObj.getName());
            } else {
                LogUtil.fatal(getClass().getName(),
                        "Failed to create cache instance from XML definition. name=" + xmlMap.name, null);
            }
        }
        LogUtil.info(getClass().getName(), "End populating cache map");
    }

    // Just for testing.
    public static void main(String[] args) throws Exception {
        Properties prop = new Properties();
        // The JDBC driver class and URL come from a properties file on the classpath. The resource
        // must exist, because Properties.load fails on a null stream.
        InputStream inputStream = EventIdFieldCacheManager.class.getClassLoader()
                .getResourceAsStream("sensor-eventing-jdbc.properties");
        prop.load(inputStream);

        SQLConnectionProvider sqlConnProvider = new SQLConnectionProvider(prop.getProperty("jdbc.driver.class"),
                prop.getProperty("jdbc.url"), "barnyard", "<db-password>", false);

        EventIdFieldCacheManager cacheMgr = new EventIdFieldCacheManager("catalog/SensorFieldMapConfigs.xml",
                sqlConnProvider);
        // startUpCaches runs before any lookup. Each lookup below uses the same string both to
        // fetch the cache and as the translator name.
        cacheMgr.startUpCaches();

        System.out.println("riskIndex: 1=" + cacheMgr.getEventIdFieldCache("riskIndex").getMappedValue("riskIndex", 1));
        System.out.println("ruleAction: 1="
                + cacheMgr.getEventIdFieldCache("ruleAction").getMappedValue("ruleAction", 1));
        System.out.println("appIdToAppName: 99="
                + cacheMgr.getEventIdFieldCache("appIdToAppName").getMappedValue("appIdToAppName", 99));
        System.out.println("appIdToRiskIndex: 99="
                + cacheMgr.getEventIdFieldCache("appIdToRiskIndex").getMappedValue("appIdToRiskIndex", 99));
        System.out.println("appIdToProductivityIndex: 99="
                + cacheMgr.getEventIdFieldCache("appIdToProductivityIndex")
                        .getMappedValue("appIdToProductivityIndex", 99));
        System.out.println("appIdToCategoryNames: 99="
                + cacheMgr.getEventIdFieldCache("appIdToCategoryNames").getMappedValue("appIdToCategoryNames", 99));
        System.out.println("appIdToTagName: 99="
                + cacheMgr.getEventIdFieldCache("appIdToTagName").getMappedValue("appIdToTagName", 99));
        System.out.println("appIdToTagName: 200="
                + cacheMgr.getEventIdFieldCache("appIdToTagName").getMappedValue("appIdToTagName", 200));

        System.out
                .println("protocol: 13=" + cacheMgr.getEventIdFieldCache("protocol").getMappedValue("protocol", 13));
    }

}
