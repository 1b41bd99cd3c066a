/*
 * Wires the reporting classes the way the report tests need them and gives those tests short
 * helpers for events and requests. store and manager take one interval, and the manager is handed
 * the store it writes into. event builds events from catalog field names, and awaitRotation polls
 * the store's directory tree for partitions whose properties say reportCompleted=true. request
 * turns name and value pairs into servlet parameters, runs them through a ReportsUIDispatcher with
 * the request and response from RealTimeQueryTest, and parses what was written as a JSON object.
 */
package com.cisco.sensor.reporting;

import com.cisco.sensor.eventing.engine.realtime.RealTimeQueryTest;
import com.cisco.sensor.reporting.query.ReportsUIDispatcher;
import com.cisco.smx.common.util.SystemCommand;
import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.reporting.ReportEngineParameters;
import com.cisco.smx.reporting.dispatcher.EventServerResponseManager;
import com.cisco.smx.ui.report.ReportDataProvider;
import com.cisco.smx.ui.report.ReportingRequestHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/** Builds the report classes as the engine configuration joins them, events, and requests to ReportsUIDispatcher. */
class ReportTestSupport {

	/**
	 * Callers pass the same interval here and to manager; ReportQueriesTest uses 1000 for both.
	 */
	static SensorReportStore store(File dir, long interval) {
		return new SensorReportStore("reports", dir.getPath(), new SystemCommand(), false, QueryRecord.Type.REPORT,
				new Vector<Long>(Arrays.asList(interval)), new Vector<Long>(Arrays.asList(0L)), false);
	}

	static SensorReportEngineManager manager(SensorReportStore store, long interval) {
		return new SensorReportEngineManager("reportEngineManager", Arrays.asList(store), Arrays.asList(interval),
				Arrays.asList(0L), false, new ReportEngineParameters(), "reports/ReportConfig.xml", null);
	}

	static File tempDir() throws Exception {
		return Files.createTempDirectory("reports-test").toFile();
	}

	/**
	 * Deletes depth first because File.delete fails on a non-empty directory. listFiles gives null
	 * for a plain file, which is then simply deleted itself. The result of each delete is not
	 * checked.
	 */
	static void delete(File f) {
		File[] children = f.listFiles();
		for (File c : children == null ? new File[0] : children) {
			delete(c);
		}
		f.delete();
	}

	/** An event of the type with catalog fields given as name, value pairs. */
	static Event event(EvType type, int subType, Object... nameValues) {
		Event e = new Event();
		e.setEventTypeId(EvTypeIdUtils.getEvTypeId(type, subType));
		// Names and values alternate, so an odd number of arguments throws
		// ArrayIndexOutOfBoundsException at the last name, and every name must be a String.
		for (int i = 0; i < nameValues.length; i += 2) {
			EvFieldDef def = EvFieldCatalog.getInstance().getEvFieldDefByName((String) nameValues[i]);
			// The catalog definition for the name gives the field id and the type that builds the
			// field from the raw value.
			e.addField(def.getType().getInstance(def.getId(), nameValues[i + 1]));
		}
		return e;
	}

	/** Waits until the store holds one more completed partition than now. */
	static void awaitRotation(File dir) throws Exception {
		// Any change in the count ends the wait. The count is polled every 20 ms for up to 10 s,
		// after which an AssertionError fails the caller.
		int before = completedPartitions(dir);
		long deadline = System.currentTimeMillis() + 10000;
		while (completedPartitions(dir) == before) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("no rotation");
			}
			Thread.sleep(20);
		}
	}

	private static int completedPartitions(File dir) throws Exception {
		int n = 0;
		// Expects day directories holding time directories under dir. A plain file directly under
		// dir makes listFiles return null, and the inner loop then throws NullPointerException.
		for (File day : dir.listFiles()) {
			for (File time : day.listFiles()) {
				File props = new File(time, "partition.properties");
				// A partition counts only once its partition.properties exists and contains
				// reportCompleted=true anywhere in its text.
				n += props.isFile() && new String(Files.readAllBytes(props.toPath())).contains("reportCompleted=true") ? 1 : 0;
			}
		}
		return n;
	}

	static ReportsUIDispatcher dispatcher() {
		return new ReportsUIDispatcher("/api/", new EventServerResponseManager(),
				new ReportingRequestHandler(new ReportDataProvider(), null), null);
	}

	/** The JSON answer of the dispatcher to a target with parameters given as name, value pairs. */
	static JsonObject request(ReportsUIDispatcher dispatcher, String target, String... nameValues) throws Exception {
		// Each parameter gets a one-element array, and a name given twice keeps its last value.
		final Map<String, String[]> params = new HashMap<String, String[]>();
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put(nameValues[i], new String[] { nameValues[i + 1] });
		}
		StringWriter out = new StringWriter();
		dispatcher.handleRequest(target, null, RealTimeQueryTest.request("", params), RealTimeQueryTest.response(out));
		// The whole response body must be one JSON object, or getAsJsonObject throws
		// IllegalStateException.
		return JsonParser.parseString(out.toString()).getAsJsonObject();
	}
}
