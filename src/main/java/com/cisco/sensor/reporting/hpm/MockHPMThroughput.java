package com.cisco.sensor.reporting.hpm;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Mock throughput for the dev profile: two mock interfaces with random byte rates
 */
public class MockHPMThroughput extends HPMThroughput {

	@Override
	public Map<String, Long> getThroughPutEventFieldMap() {
		Map<String, Long> throughput = new HashMap<String, Long>();
		throughput.put("mock0", ThreadLocalRandom.current().nextLong(1000000));
		throughput.put("mock1", ThreadLocalRandom.current().nextLong(1000000));
		return throughput;
	}
}
