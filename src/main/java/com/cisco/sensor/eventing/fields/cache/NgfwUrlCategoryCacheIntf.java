package com.cisco.sensor.eventing.fields.cache;

import java.util.HashMap;

public interface NgfwUrlCategoryCacheIntf  {
    
    /**
     * Constant naming this component; it differs from the other caches' names.
     */
    public static final String COMPONENT_NAME = "ngfwUrlCategoryCacheMap";
    
    /**
     * May be used to get the URL category names by category id.
     * 
     * @return map of URL category id to category name
     */
    HashMap<Integer, String> getUrlCategoryMap();

}
