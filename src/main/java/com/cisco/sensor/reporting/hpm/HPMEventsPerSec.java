package com.cisco.sensor.reporting.hpm;

import com.cisco.sensor.reporting.SensorReportEngineManager;

/**
 * A class for getting the events processed per second by the report engine manager
 */
public class HPMEventsPerSec extends HPMEventField {
	private static final String EPS_FIELD_NAME = "Events_Per_Sec";

	private long lastFetchTime = System.currentTimeMillis();

	@Override
	protected synchronized Long fetchFieldValue() {
		// getTotalInstEps() counts the events since its last call; it is spread over the time since
		// the last fetch (the first fetch: since this field was created).
		long events = SensorReportEngineManager.getTotalInstEps();
		long now = System.currentTimeMillis();
		long elapsed = Math.max(now - lastFetchTime, 1);
		lastFetchTime = now;
		return Math.round(events * 1000.0 / elapsed);
	}

	@Override
	public String getFieldName() {
		return EPS_FIELD_NAME;
	}
}
