/*
 * Builds one report store in a temporary directory, drives two batches of connection, intrusion
 * and health events through the engine manager, and then reads the results back the way a client
 * of the reporting API would. The store, manager and dispatcher are static and built once in
 * rotateTwoBatches, so every test reads the same two completed partitions and none of them writes.
 * The manager and a QueryManager over the same store are registered by name in the EvEventSystem
 * singleton before the dispatcher is built. The tests reach the data only through the dispatcher's
 * JSON answers and TrendingReportHandler, and stop ends the manager and removes the directory once
 * all tests are done.
 */
package com.cisco.sensor.reporting;

import static com.cisco.sensor.reporting.ReportTestSupport.event;
import static com.cisco.sensor.reporting.ReportTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.sensor.eventing.fields.FieldsTestSupport;
import com.cisco.sensor.reporting.query.ReportsUIDispatcher;
import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.reporting.query.QueryManager;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Events go through SensorReportEngineManager, two rotations write them to a SensorReportStore, and the dashboard,
 * detail data and trend queries read them back.
 */
public class ReportQueriesTest {
	/**
	 * Shared by every test; set once in rotateTwoBatches and released in stop.
	 */
	private static File dir;
	private static SensorReportEngineManager manager;
	private static ReportsUIDispatcher dispatcher;

	@BeforeClass
	public static void rotateTwoBatches() throws Exception {
		dir = ReportTestSupport.tempDir();
		// Store and manager use the same interval of 1000, and awaitRotation gives up after 10 s,
		// so each rotation has to complete well inside that time.
		SensorReportStore store = ReportTestSupport.store(dir, 1000);
		manager = ReportTestSupport.manager(store, 1000);
		EvEventSystem.getInstance().register("reportEngineManager", manager);
		EvEventSystem.getInstance().register("queryManager", new QueryManager(store, 1000, 2));
		dispatcher = ReportTestSupport.dispatcher();

		// Waiting for one rotation before sending anything makes the first batch start just after
		// a partition was completed rather than partway through one, so each of the two later
		// waits closes one partition per batch.
		ReportTestSupport.awaitRotation(dir);
		for (int i = 0; i < 3; i++) {
			manager.processEvent(connection(7, "10.0.0.1", "10.0.0.9", 1, 0));
		}
		manager.processEvent(intrusion(1, 100, "Old message"));
		manager.processEvent(intrusion(1, 100, "Old message"));
		manager.processEvent(event(EvType.HPM_EVENT, 1, "Cpu_Usage", 40));
		manager.processEvent(event(EvType.HPM_EVENT, 1, "Interface_Name", "eth0", "Device_Throughput", 500L));
		ReportTestSupport.awaitRotation(dir);
		manager.processEvent(connection(9, "10.0.0.2", "10.0.0.9", 0, 1));
		manager.processEvent(connection(9, "10.0.0.2", "10.0.0.9", 0, 1));
		Event excluded = connection(9, "10.0.0.3", "10.0.0.9", 1, 0);
		excluded.setIncludeInReport(false);
		manager.processEvent(excluded);
		for (int i = 0; i < 3; i++) {
			manager.processEvent(intrusion(1, 100, "New message"));
		}
		manager.processEvent(event(EvType.HPM_EVENT, 1, "Cpu_Usage", 60));
		manager.processEvent(event(EvType.HPM_EVENT, 1, "Interface_Name", "eth0", "Device_Throughput", 700L));
		// This wait is what makes the second batch visible, since the queries read completed
		// partitions only.
		ReportTestSupport.awaitRotation(dir);
	}

	@AfterClass
	public static void stop() {
		// The manager is stopped before the directory it writes to is deleted.
		manager.setStop();
		ReportTestSupport.delete(dir);
	}

	/** With the names (virtual fields) that the engine manager's populator would add; user 7 is alice. */
	private static Event connection(long rule, String src, String dst, long allowed, long denied) {
		// The user id reuses the rule number, so rule 7 rows carry user 7 (alice) and rule 9 rows
		// carry user 9, named Unknown(9).
		return event(EvType.SENSOR_EVENT, 1, "SF_Firewall_Rule_Id", rule, "SF_Firewall_Rule_UUID", "r" + rule, "SF_Rule_Name",
				"P -> r" + rule, "SF_Initiator_IP", src, "SF_User_Id", rule, "SF_User_Name", rule == 7 ? "alice" : "Unknown(" + rule + ")",
				"SF_Responder_IP", dst, "SF_Zones", "in -> out", "SF_Protocol", 6, "SF_Protocol_Name", "tcp",
				"SF_Allowed_Connection_Count", allowed, "SF_Denied_Connection_Count", denied);
	}

	private static Event intrusion(long generator, long signature, String message) {
		// Intrusions use subtype 2 of SENSOR_EVENT, and connections use subtype 1.
		return event(EvType.SENSOR_EVENT, 2, "SF_Generator_Id", generator, "SF_Signature_Id", signature, "SF_Threat_Message", message);
	}

	/**
	 * Flattens a report's items into one string: the named fields of each item are joined by
	 * commas and closed by a semicolon, so two items over fields a and b give "a1,b1;a2,b2;", and
	 * no items give "". Every named field must exist in every item, because a missing member makes
	 * item.get return null and getAsString then throws.
	 */
	private static String items(JsonObject report, String... fields) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < report.getAsJsonArray("items").size(); i++) {
			JsonObject item = report.getAsJsonArray("items").get(i).getAsJsonObject();
			for (String f : fields) {
				sb.append(item.get(f).getAsString()).append(f == fields[fields.length - 1] ? ";" : ",");
			}
		}
		return sb.toString();
	}

	@Test
	public void dashboardShowsEachReportsTopItemsOfTheCompletedPartitions() throws Exception {
		// Asks for the whole security dashboard page in one request; its data object holds one
		// report per report id.
		JsonObject answer = request(dispatcher, "dashboard/compositepagedata", "pageId", "SecurityDashboard");
		assertTrue(answer.toString(), answer.get("valid").getAsBoolean());
		JsonObject data = answer.getAsJsonObject("data");
		// Rule 7 has 3 allowed and 0 denied over 3 events. Rule 9 has 0 allowed and 2 denied over
		// 2 events, because the excluded third event is not counted.
		assertEquals("7,P -> r7,3,0,3;9,P -> r9,0,2,2;", items(data.getAsJsonObject("TopAccessRules"), "SF_Firewall_Rule_Id",
				"SF_Rule_Name", "SF_Allowed_Connection_Count", "SF_Denied_Connection_Count", "count"));
		assertEquals("10.0.0.2,10.0.0.9,in -> out,tcp,2;", items(data.getAsJsonObject("DeniedConnections"), "SF_Initiator_IP",
				"SF_Responder_IP", "SF_Zones", "SF_Protocol_Name", "SF_Denied_Connection_Count"));
		// merged over both partitions by ids, with the latest message
		assertEquals("1,100,New message,5;", items(data.getAsJsonObject("IntrusionThreats"), "SF_Generator_Id",
				"SF_Signature_Id", "SF_Threat_Message", "count"));

		JsonObject health = request(dispatcher, "dashboard/compositepagedata", "pageId", "HealthDashboard")
				.getAsJsonObject("data");
		// 40 + 60 from the two CPU events, one per partition, summed with a count of 2.
		assertEquals("100,2;", items(health.getAsJsonObject("CpuUsage"), "Cpu_Usage", "count"));
		// 500 + 700, summed for the one interface.
		assertEquals("eth0,1200;", items(health.getAsJsonObject("DeviceThroughput"), "Interface_Name", "Device_Throughput"));

		// The filter narrows the page's reports; only rule 9 is left, with its 2 events.
		JsonObject filtered = request(dispatcher, "dashboard/compositepagedata", "pageId", "SecurityDashboard", "filter",
				"SF_Firewall_Rule_Id = 9").getAsJsonObject("data");
		assertEquals("9,2;", items(filtered.getAsJsonObject("TopAccessRules"), "SF_Firewall_Rule_Id", "count"));
		// An unknown page answers valid false rather than an empty page.
		assertFalse(request(dispatcher, "dashboard/compositepagedata", "pageId", "NoSuchPage").get("valid").getAsBoolean());
	}

	@Test
	public void detailDataShowsOneReportsItems() throws Exception {
		JsonObject data = request(dispatcher, "dashboard/detaildata", "reportId", "TopSourceAddresses", "size", "1")
				.getAsJsonObject("data");
		assertEquals("10.0.0.1,alice,3;", items(data, "SF_Initiator_IP", "SF_User_Name", "count"));

		// A time range of 0 to 1 lies before every partition written above, so no item matches.
		JsonObject inRange = request(dispatcher, "dashboard/detaildata", "reportId", "TopSourceAddresses", "startTime",
				"0", "endTime", "1").getAsJsonObject("data");
		assertEquals(0, inRange.getAsJsonArray("items").size());
	}

	@Test
	public void filterOnANameFindsTheItemsOfItsId() throws Exception {
		FieldsTestSupport.context();
		// connection gives user id 7 the name alice, so the name filter must select the rows of id
		// 7, which all come from 10.0.0.1.
		JsonObject data = request(dispatcher, "dashboard/detaildata", "reportId", "TopSourceAddresses", "filter",
				"SF_User_Name = alice").getAsJsonObject("data");
		assertEquals("10.0.0.1,alice,3;", items(data, "SF_Initiator_IP", "SF_User_Name", "count"));
		// A name that no user has makes the whole request invalid, not just empty.
		assertFalse(request(dispatcher, "dashboard/detaildata", "reportId", "TopSourceAddresses", "filter",
				"SF_User_Name = nosuchuser").get("valid").getAsBoolean());
	}

	@Test
	public void invalidFilterIsReportedWithItsReason() throws Exception {
		String target = "analyze/events/Filtering/isvalid/EventViewer.json";
		// The isvalid target only checks the filter, and it answers valid true for a known field.
		assertTrue(request(dispatcher, target, "filter", "SF_Signature_Id = 100").get("valid").getAsBoolean());
		JsonObject invalid = request(dispatcher, target, "filter", "SF_No_Such_Field = 1");
		assertFalse(invalid.get("valid").getAsBoolean());
		// The error text names the unknown field.
		assertTrue(invalid.get("error").getAsString().contains("SF_No_Such_Field"));

		// An operator with no value is rejected by a report query as well, not only by the isvalid
		// target.
		JsonObject query = request(dispatcher, "dashboard/detaildata", "reportId", "IntrusionThreats", "filter", "SF_Signature_Id >");
		assertFalse(query.get("valid").getAsBoolean());
	}

	@Test
	public void trendingReportCountsPerBucket() throws Exception {
		List<String> counts = new ArrayList<String>();
		// Buckets with no events report "0" and are dropped here, so what remains is the first
		// batch's 2 intrusions and then the second batch's 3.
		for (Map<String, String> point : new TrendingReportHandler().getTrendingReport("IntrusionThreats", "count",
				new HashMap<String, String>())) {
			if (!"0".equals(point.get("count"))) {
				counts.add(point.get("count"));
			}
		}
		assertEquals("[2, 3]", counts.toString());
		// A null or blank report name must throw ApplicationException. Any other exception fails
		// the test, and a call that throws nothing reaches fail.
		for (String name : new String[] { null, " " }) {
			try {
				new TrendingReportHandler().getTrendingReport(name, "count", new HashMap<String, String>());
				fail("no exception for report name " + name);
			} catch (ApplicationException expected) {
			}
		}
	}
}
