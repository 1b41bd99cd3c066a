// Stand-in for the eventing framework's event type families.
package com.cisco.smx.eventing.event;

public enum EvType {
	SENSOR_EVENT(1), HPM_EVENT(2);

	private final int code;

	EvType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
