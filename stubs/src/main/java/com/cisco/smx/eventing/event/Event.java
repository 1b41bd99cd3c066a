// Stand-in for the eventing framework's Event: header values plus catalog fields kept by field id.
package com.cisco.smx.eventing.event;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.cisco.smx.eventing.codec.CodecManager;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.fields.EvField;

public class Event implements QueryRecord {
	private final Map<Long, EvField> fields = new LinkedHashMap<Long, EvField>();
	private long eventTypeId;
	private byte severity;
	private long recvTime;
	private long id;
	private long eventSrcId;
	private boolean includeInReport = true;

	public Event() {
	}

	/** Field names resolve through the catalog singleton, so the arguments only mark how the event was built. */
	public Event(EvFieldCatalog catalog, CodecManager.ObjectType objectType) {
	}

	public long getEventTypeId() {
		return eventTypeId;
	}

	public void setEventTypeId(long eventTypeId) {
		this.eventTypeId = eventTypeId;
	}

	public byte getSeverity() {
		return severity;
	}

	public void setSeverity(byte severity) {
		this.severity = severity;
	}

	public long getRecvTime() {
		return recvTime;
	}

	public void setRecvTime(long recvTime) {
		this.recvTime = recvTime;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getEventSrcId() {
		return eventSrcId;
	}

	public void setEventSrcId(long eventSrcId) {
		this.eventSrcId = eventSrcId;
	}

	public boolean isIncludeInReport() {
		return includeInReport;
	}

	public void setIncludeInReport(boolean includeInReport) {
		this.includeInReport = includeInReport;
	}

	public synchronized void addField(EvField field) {
		fields.put((long) field.getId(), field);
	}

	public synchronized EvField getField(long id) {
		return fields.get(id);
	}

	public synchronized Collection<EvField> getFields() {
		return Collections.unmodifiableCollection(new java.util.ArrayList<EvField>(fields.values()));
	}

	@Override
	public synchronized String toString() {
		return "Event[id=" + id + ", type=" + eventTypeId + ", severity=" + severity + ", recvTime=" + recvTime
				+ ", src=" + eventSrcId + ", fields=" + fields.values() + "]";
	}
}
