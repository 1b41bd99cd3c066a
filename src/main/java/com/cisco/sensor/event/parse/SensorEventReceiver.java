package com.cisco.sensor.event.parse;

import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.capture.EventReceiver;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;

import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event receiver for Sensor events
 *
 */
public class SensorEventReceiver extends EventReceiver{
	private static Logger logger = LoggerFactory.getLogger(SensorEventReceiver.class);
	private static final String clazz = SensorEventReceiver.class.getName();
	private static final String DEFAULT_CONN_STRING = "ipc:///var/sf/run/EventHandler_OnboxEventing.sock";
	
	/**
	 * Default constructor.  A default connection string is set for receiving Sensor events
	 */
	public SensorEventReceiver() {
		this(DEFAULT_CONN_STRING);
	}

	/**
	 * 
	 * @param connString connection string to receive Sensor events from
	 */
	public SensorEventReceiver(String connString) {
		connectionString = connString;
	}
	

	/**
	 * Get next deserialized Sensor event
	 * 
	 * @return Event Initialized event or NULL
	 */
	@Override
	public Event getNextEvent() throws IllegalAccessException, 
		InstantiationException, UnknownHostException {
		Event event = null;
		byte [] bytes;
		if (getServerStatus() && client != null) {
			// recv(0) blocks until a message arrives. The message is read before waitForToken() is
			// checked, so when that returns false this message is discarded and null is returned.
			bytes = client.recv(0);
			if(waitForToken()) {
				try {
					event = SfEventBlockDataParser.getInstance().parseEvent(
							ByteBuffer.wrap(bytes), EvFieldCatalog.getInstance());
				} catch (InvalidDataFormatException e) {
					// A message that fails to parse is only logged and yields null, so callers
					// must treat null as "no event this time".
					logger.error("{}: {}", clazz, e.getMessage());
				}
			}
		}
		return event;
	}	
}
