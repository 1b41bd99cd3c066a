package com.cisco.sensor.eventing.fields.cache;

import java.util.HashMap;

/**
 * This interface provides the demographic region mapping on NGFW
 * 
 *
 */
public interface NgfwGeolocationCacheIntf
{

    /**
     * Component name for the implementation, following the other cache interfaces.
     */
    public static final String COMPONENT_NAME = "ngfwGeolocationCacheMap";

    public HashMap<Integer,String> getDemographicRegionMap();
}
