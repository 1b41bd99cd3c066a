package com.cisco.sensor.eventing.fields.cache;

/**
 * This interface facilitates translations to application-name & application-id on NGFW
 * 
 *
 */
public interface NgfwApplicationInfoCacheIntf
{

    /**
     * Not-found results differ per method: names, categories and tags give an empty String, the
     * indices give null, and getAppIdFromName gives -1. Callers must test the sentinel that
     * matches the method. Results may change between calls, because the application list can be
     * refreshed.
     */
    public static final String COMPONENT_NAME = "ngfwApplicationInfoCacheMap";

    /**
     * To get application name associated with an
     * application id, Warning user of this API will need to keep in mind that
     * Application list can be dynamically refresh. In case of application not found,
     * implementation will return an empty String
     * 
     * @param applicationId
     * @return Application name or empty String in case if appId not found in cache
     */
    public String getApplicationNameFromAppId(Long applicationId);

    /**
     * To get risk index associated with an
     * application id, Warning user of this API will need to keep in mind that
     * Application list can be dynamically refresh. In case of application not found,
     * implementation will return a null Integer
     * 
     * @param applicationId
     * @return Risk index if found associated application name or null if not found appId operated on
     * Application Info cache.
     */
    public Integer getRiskIndexFromAppId(Long applicationId);

    /**
     * To get productivity index associated with an
     * application id, Warning user of this API will need to keep in mind that
     * Application list can be dynamically refresh. In case of application not found,
     * implementation will return a null Integer
     * 
     * @param applicationId
     * @return productivity index if found associated application name or null if not found appId operated on
     * Application Info cache.
     */
    public Integer getProductivityIndexFromAppId(Long applicationId);

    /**
     * To get associated application categories with an application id.
     * Warning user of this API will need to keep in mind that Application list
     * can be dynamically refresh. In case of application not found, implementation
     * will return an empty String
     * 
     * @param applicationId
     * @return Application categories or empty String in case if appId not found in cache
     */
    public String getApplicationCategoriesFromAppId(Long applicationId);

    /**
     * To get associated application tags with an application id.
     * Warning user of this API will need to keep in mind that Application list
     * can be dynamically refresh. In case of application not found, implementation
     * will return an empty String
     * 
     * @param applicationId
     * @return Application tags or empty String in case if appId not found in cache
     */
    public String getApplicationTagsFromAppId(Long applicationId);

    /**
     * To get the application id associated with
     * name. Warning user of this API will need to keep in mind that Application
     * list can be dynamically refresh. In case of application not found,
     * implementation will return -1.
     * 
     * @param applicationName
     * @return Application id or -1 in case if appId not found in cache.
     */
    public Long getAppIdFromName(String applicationName);
}
