// Stand-in for the eventing framework's EvComponentStatistics: counters of one engine component.
package com.cisco.smx.eventing.engine.stats;

import java.util.concurrent.atomic.AtomicLong;

public class EvComponentStatistics {
	private final String componentName;
	private final AtomicLong eventCountIn = new AtomicLong();

	public EvComponentStatistics(String componentName) {
		this.componentName = componentName;
	}

	public void setEventCountIn(EvStatistics.Op op, long count) {
		switch (op) {
		case ADD:
			eventCountIn.addAndGet(count);
			break;
		}
	}

	@Override
	public String toString() {
		return componentName + ": eventCountIn=" + eventCountIn.get();
	}
}
