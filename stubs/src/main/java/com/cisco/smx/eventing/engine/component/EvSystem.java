// Stand-in for the eventing framework's EvSystem: what a component asks of the event system.
package com.cisco.smx.eventing.engine.component;

import com.cisco.smx.eventing.engine.sharedbuffer.DeviceEventSharedBuffer;

public interface EvSystem {
	Object getComponent(EvSystemComponent component);

	/** @return the buffer of recent events, null until the system has started */
	DeviceEventSharedBuffer getSharedBuffer();
}
