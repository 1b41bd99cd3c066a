package com.cisco.sensor.reporting.hpm;

import java.util.List;

/**
 * Holds the fields that make up one HPM event
 */
public class HPMEventEngine {
	private List<HPMEventField> eventFields;

	/**
	 * 
	 * @param eventFields fields fetched for every HPM event
	 */
	public HPMEventEngine(List<HPMEventField> eventFields) {
		this.eventFields = eventFields;
	}

	public List<HPMEventField> getEventFields() {
		return eventFields;
	}
}
