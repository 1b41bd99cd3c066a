// Stand-in for the eventing framework's RealTimeManager: answers real-time queries from the shared buffer.
package com.cisco.smx.eventing.engine.realtime;

import com.cisco.smx.eventing.engine.component.EvSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.engine.sharedbuffer.DeviceEventSharedBuffer;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

import java.util.List;

/**
 * A real-time query registers a reader with the shared buffer; the reader lives at most purgeTimeInMs,
 * or until it holds the request size of matching events, and is then purged.
 */
public class RealTimeManager {
	protected final int purgeTimeInMs;
	protected final EvSystem _system;
	private volatile boolean stop = false;

	public RealTimeManager(int purgeTimeInMs, EvSystem system) {
		this.purgeTimeInMs = purgeTimeInMs;
		this._system = system;
	}

	public DeviceEventSharedBuffer getSharedBuffer() {
		return stop ? null : _system.getSharedBuffer();
	}

	public void setStop() {
		stop = true;
	}

	protected SharedBufferRealTimeReader createSharedBufferRealTimeReader(String name, Integer defaultRequestSize,
			Integer queueSize, FieldConstraints constraintList, boolean includeSavedEvents) {
		return new SharedBufferRealTimeReader(name, defaultRequestSize, queueSize, constraintList);
	}

	/**
	 * @return up to requestSize matching events (saved ones first, when the reader has them), with
	 *         their virtual fields
	 * @throws IllegalStateException when the shared buffer is not running
	 */
	public List<QueryRecord> readEvents(String name, int requestSize, int queueSize, FieldConstraints constraints)
			throws InterruptedException {
		DeviceEventSharedBuffer buffer = getSharedBuffer();
		SharedBufferRealTimeReader reader = createSharedBufferRealTimeReader(name, requestSize, queueSize, constraints, true);
		if (buffer == null || !buffer.addRealTimeReader(reader)) {
			throw new IllegalStateException("The real-time event buffer is not running");
		}
		try {
			List<QueryRecord> records = reader.getEvents(purgeTimeInMs);
			VirtualFieldPopulator populator = (VirtualFieldPopulator) _system.getComponent(EvSystemComponent.VIRTUAL_FIELD_POPULATOR);
			if (populator != null) {
				for (QueryRecord record : records) {
					populator.populateVirtualFields(record);
				}
			}
			return records;
		} finally {
			buffer.removeRealTimeReader(reader);
			reader.setStop();
		}
	}
}
