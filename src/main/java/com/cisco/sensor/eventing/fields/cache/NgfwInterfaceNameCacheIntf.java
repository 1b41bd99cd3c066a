package com.cisco.sensor.eventing.fields.cache;

import java.util.HashMap;

/**
 * Manages device interface names, resolving interface UUIDs to interface names.
 */
public interface NgfwInterfaceNameCacheIntf {

    /**
     * Constant naming this component. Keep it distinct from the other caches' COMPONENT_NAME
     * values.
     */
    public static final String COMPONENT_NAME = "ngfwInterfaceNameCacheMap";

    /**
     * May be used to get all interface names and UUIDs.
     *
     * @return map of interface UUID to interface name
     */
    HashMap<String, String> getInterfaceUuidToNameMap();

    /**
     * Maps a policy revision UUID to an interface UUID.
     */
    String getInterfaceUuidFromRevisionId(String policyRevisionUuid);
}
