package com.cisco.sensor.reporting.hpm;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Mock events per second for the dev profile: a random count below 1000
 */
public class MockHPMEventsPerSec extends HPMEventsPerSec {

	@Override
	protected Long fetchFieldValue() {
		return ThreadLocalRandom.current().nextLong(1000);
	}
}
