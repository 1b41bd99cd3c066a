/*
 * Production-profile counterpart of the dev configuration, with the same bean types and names. It
 * is backed by the real HPM disk, CPU, memory, events-per-second and throughput classes and by the
 * production startup handler. The engine is built from the four named field beans once @DependsOn
 * has forced them to exist. The scheduler is stopped through setStop on context shutdown.
 */
package com.cisco.sensor.configurations;

import com.cisco.sensor.event.engine.EventEngineStartupIf;
import com.cisco.sensor.event.engine.EventEngineStartupImpl;
import com.cisco.sensor.eventing.fields.cache.NgfwEventUuidCacheAdapter;
import com.cisco.sensor.reporting.hpm.HPMCPUUsage;
import com.cisco.sensor.reporting.hpm.HPMDiskUsage;
import com.cisco.sensor.reporting.hpm.HPMEventEngine;
import com.cisco.sensor.reporting.hpm.HPMEventField;
import com.cisco.sensor.reporting.hpm.HPMEventTaskScheduler;
import com.cisco.sensor.reporting.hpm.HPMEventsPerSec;
import com.cisco.sensor.reporting.hpm.HPMMemoryUsage;
import com.cisco.sensor.reporting.hpm.HPMThroughput;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Profile;

/**
 * Bean definitions for production mode
 *
 */
@Configuration
@Profile("production")
public class EventingProductionConfiguration {

	@Bean(name="HPMDiskUsage")
    public HPMDiskUsage getProductionDiskUsageBean(){
			return new HPMDiskUsage();
    }
	
	@Bean(name="HPMCPUUsage")
    public HPMCPUUsage getCPUUsageBean() {
		return new HPMCPUUsage();
	}
	
	@Bean(name="HPMMemoryUsage")
	public HPMMemoryUsage getMemoryUsageBean() {
		return new HPMMemoryUsage();
	}
	
	@Bean(name="HPMEventsPerSec")
	public HPMEventsPerSec getEPSBean() {
		return new HPMEventsPerSec();
	}
	
	@Bean
	@DependsOn({"HPMDiskUsage", "HPMCPUUsage", "HPMMemoryUsage", "HPMEventsPerSec"})
	public HPMEventEngine getEventEngine(HPMDiskUsage hpmDiskUsage, HPMCPUUsage hpmCpuUsage, HPMMemoryUsage hpmMemoryUsage, HPMEventsPerSec hpmEventsPerSec) {
		// Same field order as the dev configuration, and throughput stays outside the engine.
		List<HPMEventField> evFields = new ArrayList<HPMEventField>();
		evFields.add(hpmDiskUsage);
		evFields.add(hpmCpuUsage);
		evFields.add(hpmMemoryUsage);
		evFields.add(hpmEventsPerSec);
		return new HPMEventEngine(evFields);
	}
	
	@Bean(destroyMethod="setStop")
	public HPMEventTaskScheduler getHpmEventTaskScheduler() {
		return new HPMEventTaskScheduler();
	}
	
	@Bean
	public HPMThroughput getHPMThroughputBean() {
		return new HPMThroughput();
	}

	@Bean
	public NgfwEventUuidCacheAdapter getNgfwEventUuidCacheAdapter() {
		// Registers the object from getInstance rather than a new adapter.
		return NgfwEventUuidCacheAdapter.getInstance();
	}

	@Bean
	public EventEngineStartupIf getEventEngineStartupHandler()
	{
		// Uses the production startup implementation where the dev configuration uses
		// EventEngineStartupDevImpl.
		return new EventEngineStartupImpl();
	}	
}
