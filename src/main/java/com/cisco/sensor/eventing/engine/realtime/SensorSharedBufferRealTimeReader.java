package com.cisco.sensor.eventing.engine.realtime;

import com.cisco.smx.eventing.engine.realtime.SharedBufferRealTimeReader;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Real-time reader that, when asked to, first serves the matching events the background reader has
 * saved, then the new ones. A saved event that reaches this reader again is not served twice.
 */
public class SensorSharedBufferRealTimeReader extends SharedBufferRealTimeReader {

	protected SharedBufferRealTimeReader backgroundReader = null;
	protected boolean includeSavedEvents = false;
	private final Set<QueryRecord> savedServed = Collections.newSetFromMap(new IdentityHashMap<QueryRecord, Boolean>());

	public SensorSharedBufferRealTimeReader(String name, Integer defaultRequestSize, Integer queueSize,
			FieldConstraints constraints) {
		super(name, defaultRequestSize, queueSize, constraints);
	}

	public void setBackgroundReader(SharedBufferRealTimeReader backgroundReader) {
		this.backgroundReader = backgroundReader;
	}

	public void setIncludeSavedEvents(boolean includeSavedEvents) {
		this.includeSavedEvents = includeSavedEvents;
	}

	@Override
	public List<QueryRecord> getEvents(long maxWaitMillis) throws InterruptedException {
		if (includeSavedEvents && backgroundReader != null) {
			// only once: the saved events go before any new one, the oldest first
			includeSavedEvents = false;
			List<QueryRecord> saved = backgroundReader.getSavedEvents();
			synchronized (events) {
				for (int i = saved.size() - 1; i >= 0 && events.size() < queueSize; i--) {
					QueryRecord record = saved.get(i);
					if (constraints.matches(record) && !events.contains(record)) {
						savedServed.add(record);
						events.addFirst(record);
					}
				}
			}
		}
		return super.getEvents(maxWaitMillis);
	}

	@Override
	protected boolean accept(QueryRecord record) {
		return !savedServed.contains(record) && super.accept(record);
	}
}
