/*
 * Sends requests to a SensorQueryServerRequestHandler built without an authentication handler and
 * reads its JSON answers. The tests check that the filter validation target answers either valid
 * or an error, and that an unknown target gives an error naming it.
 */
package com.cisco.sensor.reporting.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cisco.sensor.eventing.engine.realtime.RealTimeQueryTest;
import com.cisco.smx.reporting.dispatcher.MatchAllErrorEngineDispatcher;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** Requests through the service's handler: filter validation and an unknown target. */
public class RequestDispatchTest {

	/**
	 * A new handler is built and initialised for each request, so no state is carried between
	 * calls.
	 */
	private static JsonObject handle(String uri, Map<String, String[]> parameters) throws Exception {
		SensorQueryServerRequestHandler handler = new SensorQueryServerRequestHandler();
		handler.init();
		StringWriter out = new StringWriter();
		handler.handle(uri, null, RealTimeQueryTest.request("", parameters), RealTimeQueryTest.response(out));
		return JsonParser.parseString(out.toString()).getAsJsonObject();
	}

	@Test
	public void filterValidationAnswersValidOrTheReason() throws Exception {
		String uri = "/eventing/api/analyze/events/Filtering/isvalid/EventViewer.json";
		assertTrue(handle(uri, Collections.singletonMap("filter", new String[] {"SF_Action = 1"})).get("valid").getAsBoolean());
		// The trailing OR leaves the expression incomplete; the error text begins with what the
		// parser expected next.
		JsonObject bad = handle(uri, Collections.singletonMap("filter", new String[] {"SF_Action = 1 OR"}));
		assertFalse(bad.get("valid").getAsBoolean());
		assertTrue(bad.get("error").getAsString().startsWith("Expected AND"));
	}

	@Test
	public void unknownTargetAnswersTheMatchAllError() throws Exception {
		JsonObject answer = handle("/no/such/target", Collections.<String, String[]>emptyMap());
		assertFalse(answer.get("valid").getAsBoolean());
		// The error is the fixed unknown-target message, followed by ": " and the full target
		// path.
		assertEquals(MatchAllErrorEngineDispatcher.MSG_UNKNOWN_TARGET + ": /no/such/target", answer.get("error").getAsString());
	}
}
