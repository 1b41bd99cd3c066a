/*
 * Registers the dev and cloudmgr profile beans, using mock implementations of the disk, CPU,
 * memory, events-per-second and throughput HPM beans. It also registers the event engine, task
 * scheduler, UUID cache adapter and dev startup handler. The engine bean is assembled from the
 * four named field beans, so those names must stay in step with the @DependsOn list. The bean set
 * has the same types and names as the production configuration, so code that injects these types
 * works under either profile.
 */
package com.cisco.sensor.configurations;

import com.cisco.sensor.event.engine.EventEngineStartupDevImpl;
import com.cisco.sensor.event.engine.EventEngineStartupIf;
import com.cisco.sensor.eventing.fields.cache.NgfwEventUuidCacheAdapter;
import com.cisco.sensor.reporting.hpm.HPMCPUUsage;
import com.cisco.sensor.reporting.hpm.HPMDiskUsage;
import com.cisco.sensor.reporting.hpm.HPMEventEngine;
import com.cisco.sensor.reporting.hpm.HPMEventField;
import com.cisco.sensor.reporting.hpm.HPMEventTaskScheduler;
import com.cisco.sensor.reporting.hpm.HPMEventsPerSec;
import com.cisco.sensor.reporting.hpm.HPMMemoryUsage;
import com.cisco.sensor.reporting.hpm.HPMThroughput;
import com.cisco.sensor.reporting.hpm.MockHPMCPUUsage;
import com.cisco.sensor.reporting.hpm.MockHPMDiskUsage;
import com.cisco.sensor.reporting.hpm.MockHPMEventsPerSec;
import com.cisco.sensor.reporting.hpm.MockHPMMemoryUsage;
import com.cisco.sensor.reporting.hpm.MockHPMThroughput;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Profile;

/**
 * Bean definitions for the dev and cloudmgr profiles, backed by mock HPM components.
 *
 */
@Configuration
@Profile({"dev", "cloudmgr"})
public class EventingDevConfiguration {

	// The explicit bean names are what @DependsOn on the engine bean refers to, so renaming one
	// here breaks that reference.
	@Bean(name="HPMDiskUsage")
    public HPMDiskUsage getDevDiskUsageBean(){
		return new MockHPMDiskUsage(); 
    }
	
	@Bean(name="HPMCPUUsage")
    public HPMCPUUsage getCPUUsageBean() {
		return new MockHPMCPUUsage();
	}
	
	@Bean(name="HPMMemoryUsage")
	public HPMMemoryUsage getMemoryUsageBean() {
		return new MockHPMMemoryUsage(); 
	}
	
	@Bean(name="HPMEventsPerSec")
	public HPMEventsPerSec getEPSBean() {
		return new MockHPMEventsPerSec();
	}
	
	@Bean	
	@DependsOn({"HPMDiskUsage", "HPMCPUUsage", "HPMMemoryUsage", "HPMEventsPerSec"})
	public HPMEventEngine getEventEngine(HPMDiskUsage hpmDiskUsage, HPMCPUUsage hpmCpuUsage, HPMMemoryUsage hpmMemoryUsage, HPMEventsPerSec hpmEventsPerSec) {
		// The list order (disk, CPU, memory, events per second) is the order in which the engine
		// receives its fields. The throughput bean is not part of it.
		List<HPMEventField> evFields = new ArrayList<HPMEventField>();
		evFields.add(hpmDiskUsage);
		evFields.add(hpmCpuUsage);
		evFields.add(hpmMemoryUsage);
		evFields.add(hpmEventsPerSec);
		return new HPMEventEngine(evFields);
	}
	
	// Spring calls setStop on the scheduler when the context closes.
	@Bean(destroyMethod="setStop")
	public HPMEventTaskScheduler getHpmEventTaskScheduler() {
		return new HPMEventTaskScheduler();
	}
	
	@Bean
	public HPMThroughput getHPMThroughputBean() {
		return new MockHPMThroughput();
	}

	@Bean
	public NgfwEventUuidCacheAdapter getNgfwEventUuidCacheAdapter() {
		// Exposes the object returned by getInstance as a bean rather than constructing a new
		// adapter.
		return NgfwEventUuidCacheAdapter.getInstance();
	}

	@Bean
	public EventEngineStartupIf getEventEngineStartupHandler()
	{
		return new EventEngineStartupDevImpl();
	}
}
