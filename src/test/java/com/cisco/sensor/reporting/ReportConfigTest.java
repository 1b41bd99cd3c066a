/*
 * Tests report configuration through the dispatcher's requests: disabling reports, saving the list
 * to report.conf in a temp dir, listing enabled, disabled and never-disable reports, and keeping
 * the list across a restart. Each test gets a fresh temp dir and manager. System properties point
 * at the conf file and name the reports that can never be disabled, and tearDown clears them.
 * start() registers the manager with the event system and a static application context, then
 * applies the disabled list read from the conf.
 */
package com.cisco.sensor.reporting;

import static com.cisco.sensor.reporting.ReportTestSupport.event;
import static com.cisco.sensor.reporting.ReportTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cisco.sensor.event.engine.SensorEventManager;
import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.reporting.query.QueryManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

/** Report configuration through ReportsUIDispatcher: list, disable (saved to report.conf), restart. */
public class ReportConfigTest {
	private File dir;
	private File conf;
	private SensorReportEngineManager manager;

	@Before
	public void setUp() throws Exception {
		dir = ReportTestSupport.tempDir();
		conf = new File(dir, "report.conf");
		System.setProperty("report.conf.file", conf.getPath());
		// The blank entry between the commas does not count, which leaves two never-disable
		// reports.
		System.setProperty("never.disable.reports", "CpuUsage, ,MemoryUsage");
		manager = start();
	}

	@After
	public void tearDown() {
		manager.setStop();
		System.clearProperty("report.conf.file");
		System.clearProperty("never.disable.reports");
		ReportTestSupport.delete(dir);
	}

	/** A manager in the web context, as SensorEventManager.init() leaves it. */
	private SensorReportEngineManager start() {
		SensorReportStore store = ReportTestSupport.store(new File(dir, "store"), 3600000);
		SensorReportEngineManager m = ReportTestSupport.manager(store, 3600000);
		EvEventSystem.getInstance().register("reportEngineManager", m);
		EvEventSystem.getInstance().register("queryManager", new QueryManager(store, 1000, 1));
		StaticApplicationContext context = new StaticApplicationContext();
		context.getBeanFactory().registerSingleton("reportEngineManager", m);
		new SensorEventManager().setApplicationContext(context);
		// Applies the list saved in report.conf, which is how a restarted manager gets
		// TopAccessRules disabled again.
		m.disableReportEnginesFromConfig();
		return m;
	}

	private static TreeSet<String> names(JsonArray reports, boolean canDisable) {
		TreeSet<String> names = new TreeSet<String>();
		for (JsonElement e : reports) {
			// Keeps only the entries whose canDisable flag equals the argument, and the TreeSet
			// sorts the names so their string form is stable.
			if (e.getAsJsonObject().get("canDisable").getAsBoolean() == canDisable) {
				names.add(e.getAsJsonObject().get("name").getAsString());
			}
		}
		return names;
	}

	/** Items of the report's open bucket, through a detail data query that includes it. */
	private static int openItems(String report) throws Exception {
		return request(ReportTestSupport.dispatcher(), "dashboard/detaildata", "reportId", report, "includeRealtime", "1")
				.getAsJsonObject("data").getAsJsonArray("items").size();
	}

	@Test
	public void disabledReportsAreSavedCountNothingAndStayDisabledAfterRestart() throws Exception {
		// CpuUsage is in never.disable.reports, so only TopAccessRules ends up disabled. The saved
		// property still holds the request string exactly as given.
		JsonObject answer = request(ReportTestSupport.dispatcher(), "analyze/events/disableReports", "reports",
				"TopAccessRules, CpuUsage");
		assertTrue(answer.get("valid").getAsBoolean());
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(conf)) {
			saved.load(in);
		}
		assertEquals("TopAccessRules, CpuUsage", saved.getProperty("disable.report.engines"));

		JsonObject data = request(ReportTestSupport.dispatcher(), "analyze/events/getReportConfigs").getAsJsonObject("data");
		assertEquals("[TopAccessRules]", names(data.getAsJsonArray("disabledReports"), true).toString());
		assertEquals("[CpuUsage, MemoryUsage]", names(data.getAsJsonArray("enabledReports"), false).toString());
		// Besides the two never-disable reports, five enabled reports can be disabled.
		assertEquals(5, names(data.getAsJsonArray("enabledReports"), true).size());
		assertEquals(2, data.getAsJsonArray("neverDisableReports").size());

		// One allowed connection: the disabled TopAccessRules counts nothing, while
		// TopSourceAddresses holds it in its open bucket.
		manager.processEvent(event(EvType.SENSOR_EVENT, 1, "SF_Firewall_Rule_Id", 7L, "SF_Rule_Name", "P -> r7",
				"SF_Initiator_IP", "10.0.0.1", "SF_User_Name", "alice", "SF_User_Id", 7L, "SF_Allowed_Connection_Count", 1L));
		assertEquals(0, openItems("TopAccessRules"));
		assertEquals(1, openItems("TopSourceAddresses"));
		// Without includeRealtime the open bucket is left out, so the same report shows no items.
		assertEquals("not in a partition yet", 0, request(ReportTestSupport.dispatcher(), "dashboard/detaildata", "reportId",
				"TopSourceAddresses").getAsJsonObject("data").getAsJsonArray("items").size());

		// The new manager reads report.conf again in start().
		manager.setStop();
		manager = start();
		assertTrue(manager.getTopNReportEngine("TopAccessRules").isDisabled());
		assertFalse(manager.getTopNReportEngine("CpuUsage").isDisabled());
	}

	@Test
	public void disablingAnEmptyListEnablesAllButKeepsNeverDisableReportsEnabled() {
		// MemoryUsage is a never-disable report and stays enabled, and the unknown name is ignored
		// without an error.
		manager.disableReportEngines("TopAccessRules,MemoryUsage,NoSuchReport");
		assertTrue(manager.getTopNReportEngine("TopAccessRules").isDisabled());
		assertFalse(manager.getTopNReportEngine("MemoryUsage").isDisabled());
		// A null list disables nothing, so every report is enabled again.
		manager.disableReportEngines((String) null);
		assertFalse(manager.getTopNReportEngine("TopAccessRules").isDisabled());
	}
}
