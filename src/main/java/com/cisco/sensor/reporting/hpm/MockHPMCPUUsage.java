package com.cisco.sensor.reporting.hpm;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Mock CPU usage for the dev profile: a random percentage
 */
public class MockHPMCPUUsage extends HPMCPUUsage {

	@Override
	protected Integer fetchFieldValue() {
		return ThreadLocalRandom.current().nextInt(101);
	}
}
