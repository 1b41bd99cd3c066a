package com.cisco.sensor.reporting.hpm;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Mock memory usage for the dev profile: a random percentage
 */
public class MockHPMMemoryUsage extends HPMMemoryUsage {

	@Override
	protected Integer fetchFieldValue() {
		return ThreadLocalRandom.current().nextInt(101);
	}
}
