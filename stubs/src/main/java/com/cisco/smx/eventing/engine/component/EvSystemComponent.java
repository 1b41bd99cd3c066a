// Stand-in for the eventing framework's EvSystemComponent: the components the event system holds.
package com.cisco.smx.eventing.engine.component;

public enum EvSystemComponent {
	VIRTUAL_FIELD_POPULATOR,
	REPORT_QUERY_MANAGER,
	REPORT_ENGINE_MANAGER
}
