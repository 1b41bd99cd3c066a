package com.cisco.sensor.configurations;

import com.cisco.sensor.event.engine.EventEngineStartupDevImpl;
import com.cisco.sensor.event.engine.EventEngineStartupIf;
import com.cisco.sensor.eventing.fields.cache.NgfwEventUuidCacheAdapter;
import com.cisco.smx.eventing.event.hpmevent.HPMCPUUsage;
import com.cisco.smx.eventing.event.hpmevent.HPMDiskUsage;
import com.cisco.smx.eventing.event.hpmevent.HPMEventEngine;
import com.cisco.smx.eventing.event.hpmevent.HPMEventField;
import com.cisco.smx.eventing.event.hpmevent.HPMEventTaskScheduler;
import com.cisco.smx.eventing.event.hpmevent.HPMEventsPerSec;
import com.cisco.smx.eventing.event.hpmevent.HPMMemoryUsage;
import com.cisco.smx.eventing.event.hpmevent.HPMThroughput;
import com.cisco.smx.eventing.event.hpmevent.MockHPMCPUUsage;
import com.cisco.smx.eventing.event.hpmevent.MockHPMDiskUsage;
import com.cisco.smx.eventing.event.hpmevent.MockHPMEventsPerSec;
import com.cisco.smx.eventing.event.hpmevent.MockHPMMemoryUsage;
import com.cisco.smx.eventing.event.hpmevent.MockHPMThroughput;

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
	public HPMEventEngine getEventEngine(HPMCPUUsage hpmCpuUsage, HPMMemoryUsage hpmMemoryUsage, HPMEventsPerSec hpmEventsPerSec) {
		List<HPMEventField> evFields = new ArrayList<HPMEventField>();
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
		return new MockHPMThroughput();
	}

	@Bean
	public NgfwEventUuidCacheAdapter getNgfwEventUuidCacheAdapter() {
		return NgfwEventUuidCacheAdapter.getInstance();
	}

	@Bean
	public EventEngineStartupIf getEventEngineStartupHandler()
	{
		return new EventEngineStartupDevImpl();
	}
}
