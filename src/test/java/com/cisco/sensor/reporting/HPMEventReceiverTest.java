/*
 * Tests the report engine manager's HPM receiver end to end over ZeroMQ. An HPMEventTask with
 * stubbed field sources pushes JSON, and the receiver turns it into HPM events whose fields are
 * named by the event field catalog. The manager counts events per second. The set helper writes
 * private fields by reflection, so the task gets a fixed engine, throughput source and push
 * socket. A separate test checks that setStop ends the HPM receiver thread when no message
 * arrives.
 */
package com.cisco.sensor.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cisco.sensor.event.parse.InvalidDataFormatException;
import com.cisco.sensor.reporting.hpm.HPMEventEngine;
import com.cisco.sensor.reporting.hpm.HPMEventField;
import com.cisco.sensor.reporting.hpm.HPMEventTask;
import com.cisco.sensor.reporting.hpm.HPMThroughput;
import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.capture.EventReceiver;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/** HPMEventTask's JSON pushes read by the report engine manager's HPM receiver, and the events-per-second count. */
public class HPMEventReceiverTest {

	/**
	 * Starts at the runtime class and climbs the superclasses, and the first class that declares
	 * the name gets the value.
	 */
	private static void set(Object target, String name, Object value) throws Exception {
		for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(target, value);
				return;
			} catch (NoSuchFieldException e) {
				// declared higher up
			}
		}
	}

	@Test(timeout = 20000)
	public void stoppedManagerEndsItsHpmReceiverWithoutANewMessage() throws Exception {
		SensorReportEngineManager manager = ReportTestSupport.manager(ReportTestSupport.store(ReportTestSupport.tempDir(), 60000), 60000);
		manager.initializeHPMThread();
		// hpmThread is private, so it is read by reflection in order to join it.
		Field thread = SensorReportEngineManager.class.getDeclaredField("hpmThread");
		thread.setAccessible(true);
		Thread hpm = (Thread) thread.get(manager);
		// The pause lets the receiver thread start before stop is requested. The join waits up to
		// 5 seconds, and the thread must have ended without any message being sent.
		Thread.sleep(200);
		manager.setStop();
		hpm.join(5000);
		assertFalse(hpm.isAlive());
	}

	/**
	 * An HPMEventField stub whose name and value are fixed.
	 */
	private static HPMEventField field(final String name, final Object value) {
		return new HPMEventField() {
			@Override
			public String getFieldName() {
				return name;
			}

			@Override
			protected Object fetchFieldValue() {
				return value;
			}
		};
	}

	private static Object value(Event event, String name) {
		long id = EvFieldCatalog.getInstance().getEvFieldDefByName(name).getId();
		return event.getField(id) == null ? null : event.getField(id).getValue();
	}

	@Test(timeout = 20000)
	public void pushedFieldsArriveAsAnHpmEventByCatalogName() throws Exception {
		SensorReportEngineManager manager = ReportTestSupport.manager(ReportTestSupport.store(ReportTestSupport.tempDir(), 60000), 60000);
		ZContext zmq = new ZContext();
		// Collects every record logged through the manager's logger, so the parse error can be
		// checked.
		final List<LogRecord> errors = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) {
				errors.add(r);
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger log = Logger.getLogger(SensorReportEngineManager.class.getName());
		log.addHandler(handler);
		try {
			final int port;
			// Port 0 lets the OS choose a free port, and the socket is closed at once so ZeroMQ
			// can bind that port.
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			HPMEventTask task = new HPMEventTask();
			set(task, "engine", new HPMEventEngine(Arrays.asList(field("Cpu_Usage", 42), field("Memory_Usage", 25), field("No_Such_Field", 7))));
			set(task, "hpmThroughput", new HPMThroughput() {
				@Override
				public Map<String, Long> getThroughPutEventFieldMap() {
					return Collections.singletonMap("eth0", 1234L);
				}
			});
			// An anonymous subclass of the inner receiver, whose initializer points it at the
			// chosen port.
			EventReceiver receiver = manager.new HPMEventReceiver() {
				{
					connectionString = "tcp://127.0.0.1:" + port;
				}
			};
			// Connected before the bind: jeromq at times stalls a connection made to a bound port at once.
			receiver.connect();
			ZMQ.Socket push = zmq.createSocket(SocketType.PUSH);
			push.bind("tcp://127.0.0.1:" + port);
			set(task, "client", push);
			// One run pushes two messages: the health fields, then the throughput map.
			task.run();

			Event health = receiver.getNextEvent();
			assertEquals(EvTypeIdUtils.getEvTypeId(EvType.HPM_EVENT, 1), health.getEventTypeId());
			assertEquals(42, value(health, "Cpu_Usage"));
			assertEquals(25, value(health, "Memory_Usage"));
			// No_Such_Field has no catalog entry and is dropped, which leaves two fields.
			assertEquals(2, health.getFields().size());
			Event throughput = receiver.getNextEvent();
			assertEquals("eth0", value(throughput, "Interface_Name"));
			assertEquals(1234L, value(throughput, "Device_Throughput"));

			// A value that is not a number leaves its field out and keeps the other field. It also
			// logs an InvalidDataFormatException on the manager's logger.
			push.send("{\"Memory_Usage\":\"30\",\"Cpu_Usage\":\"4x2\"}");
			Event bad = receiver.getNextEvent();
			assertEquals(30, value(bad, "Memory_Usage"));
			assertNull(value(bad, "Cpu_Usage"));
			assertTrue(errors.get(errors.size() - 1).getThrown() instanceof InvalidDataFormatException);
			receiver.disconnect();

			// Reading the count resets it, so this call clears anything counted before. The next
			// read gives exactly the two events processed here, and the read after that gives 0.
			SensorReportEngineManager.getTotalInstEps();
			manager.processEvent(health);
			manager.processEvent(throughput);
			assertEquals(2, SensorReportEngineManager.getTotalInstEps());
			assertEquals(0, SensorReportEngineManager.getTotalInstEps());
		} finally {
			// The handler comes off the shared logger, the ZeroMQ context is destroyed and the
			// manager is stopped, even if an assertion fails.
			log.removeHandler(handler);
			zmq.destroy();
			manager.setStop();
		}
	}
}
