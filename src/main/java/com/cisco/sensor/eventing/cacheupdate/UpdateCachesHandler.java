/*
 * Listens on an event bus and refreshes the field caches tied to each change event. The event's
 * source is a String key into a static table of cache-name lists, and the matching list is passed
 * to EventAdminRequestDispatcher.updateAllFieldCaches.
 */
package com.cisco.sensor.eventing.cacheupdate;

import com.cisco.sensor.reporting.query.EventAdminRequestDispatcher;
import com.cisco.smx.common.util.LogUtil;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.ChangeEvent;

import org.springframework.stereotype.Component;

@Component
public class UpdateCachesHandler {
    private final static String clazz = UpdateCachesHandler.class.getName(); 

    private static final String DEPLOYMENT_COMPLETE = "ngfw.deploy.complete";
	private static final String SRU_INSTALL_COMPLETE = "ngfw.sru.install.complete";
	private static final String GEODB_INSTALL_COMPLETE = "ngfw.geodb.install.complete";
	public static final String USERS_IMPORT_COMPLETE = "ngfw.users.import.complete";
	public static final String VDB_INSTALL_COMPLETE = "ngfw.vdb.install.complete";

	/**
	 * Filled once in the static block and only read after that; keys are event source strings and
	 * values are the names of the caches to refresh.
	 */
	private static Map<String, String[]> eventToCachesMap = new HashMap<String, String[]>();
	static {
		eventToCachesMap.put(DEPLOYMENT_COMPLETE, 
				new String[]{
					"FirewallPolicyRule", 
					"InterfaceUUID", 
					"ZoneUUID", 
					"PolicyUUID", 
					"FirewallPolicyUUID", 
					"ContextUUID", 
					"FileAnalysisStatus", 
					"FileType", 
					"FileTypeCategory",
					"IDSEventMessageMap",
					"IDSEventClassMap",
					"SSLPolicyRule",
					"IntrusionPolicyUUID",
					"InterfaceUUID",
					"CloudCategory",
					});
		eventToCachesMap.put(SRU_INSTALL_COMPLETE,
				new String[]{"IDSEventMessageMap", "IDSEventClassMap"});
		eventToCachesMap.put(GEODB_INSTALL_COMPLETE, 
				new String[]{"CountryCodeMap"});
		eventToCachesMap.put(UpdateCachesHandler.USERS_IMPORT_COMPLETE,
		        new String[] {"UserIdentities"});
		// Registered with no caches, so this event counts as known and passes an empty list
		// instead of being logged as unknown.
		eventToCachesMap.put(VDB_INSTALL_COMPLETE,
		        new String[] {});
	}

	@Subscribe
	public void recordChange(ChangeEvent e) {
		// The source must be a String; any other type throws ClassCastException here.
		String eventSource = (String) e.getSource();
		if (eventToCachesMap.containsKey(eventSource)) {
		    LogUtil.info(clazz, "Received change event, refreshing caches");
		    EventAdminRequestDispatcher.updateAllFieldCaches(eventToCachesMap.get(eventSource));
		} else {
		    LogUtil.error(clazz, String.format("Unknown source %s, ignoring event", eventSource));
		}		
	}

}
