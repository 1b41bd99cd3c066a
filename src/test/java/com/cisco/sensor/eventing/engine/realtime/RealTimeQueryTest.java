/*
 * The singleton event system is started with a virtual field populator over an empty type catalog
 * and a SensorRealTimeManager. The background-reader properties are set beforehand and cleared
 * afterwards. Events added to the shared buffer are saved by the background reader. Queries are
 * posted through SensorRealTimeRequestDispatcher using servlet request and response objects made
 * with Proxy, and the JSON answers are checked. Filters are also tested directly through
 * ConstraintHelper, and one test checks that stopping the manager before its buffer is ready
 * starts no reader thread.
 */
package com.cisco.sensor.eventing.engine.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cisco.sensor.eventing.query.SensorRealTimeRequestDispatcher;
import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.sharedbuffer.DeviceEventSharedBuffer;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.constraint.ConstraintHelper;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;
import com.cisco.smx.eventing.event.fields.translators.FieldTranslator;
import com.cisco.smx.eventing.event.fields.translators.FieldTranslatorFactory;
import com.cisco.smx.eventing.event.typecatalog.XMLEventTypeCatalog;
import com.cisco.smx.reporting.dispatcher.EventServerResponseManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Real-time queries: parameters from the POST body, filters, and the events the background reader saved. */
public class RealTimeQueryTest {
	private EvEventSystem system;
	private SensorRealTimeManager manager;
	private File emptyTypeCatalog;

	/**
	 * The event holds only the signature and initiator IP fields, each built by its catalog type.
	 */
	static Event event(long signatureId, String initiatorIp) {
		EvFieldCatalog catalog = EvFieldCatalog.getInstance();
		Event event = new Event();
		EvFieldDef sid = catalog.getEvFieldDefByName("SF_Signature_Id");
		EvFieldDef ip = catalog.getEvFieldDefByName("SF_Initiator_IP");
		event.addField(sid.getType().getInstance(sid.getId(), signatureId));
		event.addField(ip.getType().getInstance(ip.getId(), initiatorIp));
		return event;
	}

	/** A request with this body and these query parameters. */
	public static HttpServletRequest request(String body, Map<String, String[]> parameters) {
		// The proxy implements only getReader, getParameterMap and getParameter; every other
		// method returns null. A method with a primitive return type would therefore throw a
		// NullPointerException from the proxy.
		return (HttpServletRequest) Proxy.newProxyInstance(RealTimeQueryTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
					switch (m.getName()) {
					case "getReader": return new BufferedReader(new StringReader(body));
					case "getParameterMap": return parameters;
					// Returns the first value for a known name and null otherwise.
					case "getParameter": return parameters.containsKey(a[0]) ? parameters.get(a[0])[0] : null;
					default: return null;
					}
				});
	}

	/** A response whose body goes to out. */
	public static HttpServletResponse response(StringWriter out) {
		// A PrintWriter built on a Writer adds no buffer of its own, so everything the dispatcher
		// writes is already in out when the answer is read.
		PrintWriter writer = new PrintWriter(out);
		return (HttpServletResponse) Proxy.newProxyInstance(RealTimeQueryTest.class.getClassLoader(),
				new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> m.getName().equals("getWriter") ? writer : null);
	}

	private JsonObject query(String body) throws Exception {
		StringWriter out = new StringWriter();
		// The request is given no query parameters, so the dispatcher has to take its parameters
		// from the POST body. The base request is null.
		new SensorRealTimeRequestDispatcher("", new EventServerResponseManager()).handleRequest(
				"analyze/events/Eventquery/query.json", null, request(body, Collections.<String, String[]>emptyMap()), response(out));
		return JsonParser.parseString(out.toString()).getAsJsonObject();
	}

	/**
	 * Polls every 10 ms for up to 5 s and then asserts, so a condition that never holds fails the
	 * test instead of hanging it.
	 */
	private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Before
	public void startSystem() throws Exception {
		// These are set before the system and manager are created and started, and cleared in
		// stopSystem so they do not leak into other tests.
		System.setProperty("ALL_EVENT_CONDITION", "*");
		System.setProperty("BACKGROUND_READER_QUEUE_SIZE", "10");
		System.setProperty("BACKGROUND_READER_MAX_RETRIES", "50");
		System.setProperty("BACKGROUND_READER_RETRY_WAIT_TIME_MILLIS", "20");
		emptyTypeCatalog = File.createTempFile("types", ".xml");
		// An empty catalog gives the populator no event types to work with.
		Files.write(emptyTypeCatalog.toPath(), "<EventTypeCatalog/>".getBytes());
		system = EvEventSystem.getInstance();
		system.register("virtualFieldPopulator", new VirtualFieldPopulator(new XMLEventTypeCatalog(emptyTypeCatalog.getPath()),
				new FieldTranslatorFactory(Collections.<String, FieldTranslator>emptyMap())));
		manager = new SensorRealTimeManager(300, system);
		system.register("realTimeManager", manager);
		system.start();
	}

	@After
	public void stopSystem() {
		// The manager is stopped before the system it reads from.
		manager.setStop();
		system.stop();
		emptyTypeCatalog.delete();
		for (String p : new String[] {"ALL_EVENT_CONDITION", "BACKGROUND_READER_QUEUE_SIZE", "BACKGROUND_READER_MAX_RETRIES",
				"BACKGROUND_READER_RETRY_WAIT_TIME_MILLIS"}) {
			System.clearProperty(p);
		}
	}

	@Test
	public void postedQueryServesSavedEventsThatMatchItsFilter() throws Exception {
		manager.startBGReader();
		// The reader thread is created asynchronously, so the test waits for it before adding
		// events.
		await(() -> manager.backgroundReaderThread != null);
		for (int sid = 1001; sid <= 1003; sid++) {
			system.getSharedBuffer().add(event(sid, "10.0.0." + sid % 10));
		}
		// The queries run only once all three events are saved, so every answer sees the same set.
		await(() -> manager.backgroundReader.getSavedEvents().size() == 3);

		// Only 1002 and 1003 match, and they come back in the order they were added.
		JsonObject answer = query("filter=SF_Signature_Id >= 1002&pagesize=5&queuesize=10");
		assertTrue(answer.get("valid").getAsBoolean());
		JsonArray events = answer.getAsJsonObject("data").getAsJsonArray("events");
		assertEquals(2, events.size());
		assertEquals("1002", events.get(0).getAsJsonObject().get("SF_Signature_Id").getAsString());
		assertEquals("10.0.0.3", events.get(1).getAsJsonObject().get("SF_Initiator_IP").getAsString());

		// Three events match, but pagesize=1 caps the count at 1.
		assertEquals(1, query("filter=SF_Signature_Id > 1000&pagesize=1").getAsJsonObject("data").get("count").getAsInt());
		// an encoded '&' stays in the filter's value
		assertEquals(3, query("filter=SF_Initiator_IP != \"a%26b\"&pagesize=5").getAsJsonObject("data").get("count").getAsInt());
		// None of the test events has SF_Action, so the filter matches nothing.
		assertEquals(0, query("filter=SF_Action > 0&pagesize=5").getAsJsonObject("data").get("count").getAsInt());
	}

	@Test
	public void stopWhileTheBufferIsNotReadyStartsNoReader() throws Exception {
		// This buffer is not started yet, so the overriding manager's reader finds it not ready
		// and keeps retrying.
		final DeviceEventSharedBuffer notReady = new DeviceEventSharedBuffer(10);
		final SensorRealTimeManager stopped = new SensorRealTimeManager(300, system) {
			@Override
			public DeviceEventSharedBuffer getSharedBuffer() {
				return notReady;
			}
		};
		stopped.startBGReader();
		// Stopping only after the reader object exists, and starting the buffer only after the
		// stop, checks that the stop flag wins over a buffer that has just become ready.
		await(() -> stopped.backgroundReader != null);
		stopped.setStop();
		notReady.start();
		try {
			// many retry waits (20 ms) for a reader thread to appear
			Thread.sleep(300);
			assertNull(stopped.backgroundReaderThread);
		} finally {
			// The buffer is stopped in finally so it does not outlive the test.
			notReady.stop();
		}
	}

	@Test
	public void badFilterIsAnsweredAsNotValid() throws Exception {
		// A comparison with no value makes the answer invalid, with an error that begins "Invalid
		// filter".
		JsonObject answer = query("filter=SF_Signature_Id >&pagesize=5");
		assertFalse(answer.get("valid").getAsBoolean());
		assertTrue(answer.get("error").getAsString().startsWith("Invalid filter"));
		// A field missing from the catalog gives an error that begins "Unknown field".
		assertTrue(query("filter=No_Such_Field > 1&pagesize=5").get("error").getAsString().startsWith("Unknown field"));
	}

	@Test
	public void filterTermsJoinedByAndMustAllHold() {
		FieldConstraints filter = ConstraintHelper.getFilter("SF_Signature_Id >= 1002 and SF_Initiator_IP = \"10.0.0.2\"", false);
		assertTrue(filter.matches(event(1002, "10.0.0.2")));
		// Each term joined by "and" must hold, so failing either the address or the signature
		// check fails the match.
		assertFalse(filter.matches(event(1002, "10.0.0.3")));
		assertFalse(filter.matches(event(1001, "10.0.0.2")));
		// An unquoted address value is accepted as well.
		assertTrue(ConstraintHelper.getFilter("SF_Initiator_IP != 10.0.0.3", false).matches(event(1, "10.0.0.2")));
		// "*" matches even an event with no fields.
		assertTrue(ConstraintHelper.getFilter("*", false).matches(new Event()));
	}
}
