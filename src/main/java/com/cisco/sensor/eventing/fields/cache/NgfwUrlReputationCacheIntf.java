/*
 * Declares the component name and two lookups that turn a URL reputation index or score into a
 * name.
 */
package com.cisco.sensor.eventing.fields.cache;

public interface NgfwUrlReputationCacheIntf {
    
    public static final String COMPONENT_NAME = "ngfwUrlReputationCacheMap";
    
    public String getURLReputationNameFromIndex(Integer urlReputationIndex);
    
    public String getURLReputationNameFromScore(Integer urlReputationScore);

}
