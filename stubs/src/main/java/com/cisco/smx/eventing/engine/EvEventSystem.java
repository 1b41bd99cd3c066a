// Stand-in for the eventing framework's EvEventSystem: the engine's components, config objects and event flow.
package com.cisco.smx.eventing.engine;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.engine.component.EvSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.engine.realtime.RealTimeManager;
import com.cisco.smx.eventing.engine.sharedbuffer.DeviceEventSharedBuffer;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.eventing.event.capture.EventCaptureServer;
import com.cisco.smx.eventing.event.capture.EventReceiver;
import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.query.QueryManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Components are registered by type, config objects by name. Once started, one thread per capture
 * server and per event receiver moves their events to the shared buffer and to the report engine
 * manager.
 */
public class EvEventSystem implements EvSystem {
	private static final String clazz = EvEventSystem.class.getName();
	private static final int SHARED_BUFFER_SIZE = 10000;
	private static final EvEventSystem instance = new EvEventSystem();

	private final Map<EvSystemComponent, Object> components = new EnumMap<EvSystemComponent, Object>(EvSystemComponent.class);
	private final Map<String, Object> configObjects = new ConcurrentHashMap<String, Object>();
	private final List<EventCaptureServer> captureServers = new ArrayList<EventCaptureServer>();
	private final List<EventReceiver> receivers = new ArrayList<EventReceiver>();
	private final List<Thread> threads = new ArrayList<Thread>();
	private volatile RealTimeManager realTimeManager;
	private volatile DeviceEventSharedBuffer sharedBuffer;
	private volatile boolean running = false;

	public static EvEventSystem getInstance() {
		return instance;
	}

	public synchronized Object getComponent(EvSystemComponent component) {
		return components.get(component);
	}

	public Object getConfigObject(String name) {
		return configObjects.get(name);
	}

	public DeviceEventSharedBuffer getSharedBuffer() {
		return sharedBuffer;
	}

	public RealTimeManager getRealTimeManager() {
		return realTimeManager;
	}

	/**
	 * Keeps the object as a config object under its name, and as the component its type makes it.
	 */
	public synchronized void register(String name, Object object) {
		configObjects.put(name, object);
		if (object instanceof VirtualFieldPopulator) {
			components.put(EvSystemComponent.VIRTUAL_FIELD_POPULATOR, object);
		} else if (object instanceof QueryManager) {
			components.put(EvSystemComponent.REPORT_QUERY_MANAGER, object);
		} else if (object instanceof ReportEngineManager) {
			components.put(EvSystemComponent.REPORT_ENGINE_MANAGER, object);
		} else if (object instanceof RealTimeManager) {
			realTimeManager = (RealTimeManager) object;
		} else if (object instanceof EventCaptureServer) {
			captureServers.add((EventCaptureServer) object);
		} else if (object instanceof EventReceiver) {
			receivers.add((EventReceiver) object);
		}
	}

	/** Starts the shared buffer, the capture servers and the threads that move their events. */
	public synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		sharedBuffer = new DeviceEventSharedBuffer(SHARED_BUFFER_SIZE);
		sharedBuffer.start();
		for (final EventCaptureServer server : captureServers) {
			server.start();
			startThread("capture-" + server.getComponentName(), new Runnable() {
				public void run() {
					try {
						while (running) {
							deliver(server.getQueue().take());
						}
					} catch (InterruptedException e) {
						LogUtil.info(clazz, "stopped moving events of " + server.getComponentName());
					}
				}
			});
		}
		for (final EventReceiver receiver : receivers) {
			receiver.connect();
			startThread("receiver-" + receiver.getClass().getSimpleName(), new Runnable() {
				public void run() {
					while (running) {
						try {
							Event event = receiver.getNextEvent();
							if (event != null) {
								deliver(event);
							}
						} catch (Exception e) {
							if (running) {
								LogUtil.error(clazz, "Failed to receive an event", e);
							}
						}
					}
				}
			});
		}
		LogUtil.info(clazz, "Event system started: " + captureServers.size() + " capture server(s), "
				+ receivers.size() + " event receiver(s)");
	}

	public synchronized void stop() {
		if (!running) {
			return;
		}
		running = false;
		for (EventReceiver receiver : receivers) {
			receiver.disconnect();
		}
		for (EventCaptureServer server : captureServers) {
			server.stop();
		}
		for (Thread t : threads) {
			t.interrupt();
		}
		threads.clear();
		sharedBuffer.stop();
		sharedBuffer = null;
		LogUtil.info(clazz, "Event system stopped");
	}

	private void deliver(Event event) {
		DeviceEventSharedBuffer buffer = sharedBuffer;
		if (buffer != null) {
			buffer.add(event);
		}
		ReportEngineManager reportEngineManager = (ReportEngineManager) getComponent(EvSystemComponent.REPORT_ENGINE_MANAGER);
		if (reportEngineManager != null) {
			reportEngineManager.processEvent(event);
		}
	}

	private void startThread(String name, Runnable runnable) {
		Thread t = new Thread(runnable, name);
		t.setDaemon(true);
		threads.add(t);
		t.start();
	}
}
