package com.cisco.sensor.reporting.hpm;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Mock disk usage for the dev profile: a random percentage
 */
public class MockHPMDiskUsage extends HPMDiskUsage {

	@Override
	protected Integer fetchFieldValue() {
		return ThreadLocalRandom.current().nextInt(101);
	}
}
