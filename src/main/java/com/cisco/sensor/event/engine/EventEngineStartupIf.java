package com.cisco.sensor.event.engine;

/**
 * Startup hook of the eventing engine; the Spring configuration calls it once the context is up.
 */
public interface EventEngineStartupIf
{
	void onSystemStartup();
}
