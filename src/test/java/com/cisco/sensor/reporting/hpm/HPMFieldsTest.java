/*
 * Serves canned health monitor answers from a JDK HttpServer on a free loopback port, one JSON
 * body per request path taken from replies. Each HPM field object is pointed at this server by
 * setting its private hpmBaseUrl through reflection. The tests check how CPU, memory and
 * throughput values are derived from the items of those answers, and that a monitor which cannot
 * be reached gives 0 or an empty map. They also check how HPMEventTaskScheduler takes its period
 * from the HPM_EVENT_TIMER system property. Replies can be changed between calls, since the
 * handler looks them up on each request.
 */
package com.cisco.sensor.reporting.hpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The HPM fields against a health monitor on a free local port, and the task scheduler's timer. */
public class HPMFieldsTest {
	private HttpServer server;
	private final Map<String, String> replies = new HashMap<String, String>();

	@Before
	public void startMonitor() throws Exception {
		// Port 0 lets the system pick a free port, which pointed reads back from the server's
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A path with no entry in replies throws NullPointerException here, so a test must put
			// a reply for every path the field under test asks for.
			byte[] body = replies.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopMonitor() {
		server.stop(0);
	}

	/**
	 * The field must be declared by the object's own class, because getDeclaredField does not
	 * search superclasses.
	 */
	private <T> T pointed(T field) throws Exception {
		Field url = field.getClass().getDeclaredField("hpmBaseUrl");
		url.setAccessible(true);
		url.set(field, "http://127.0.0.1:" + server.getAddress().getPort());
		return field;
	}

	/**
	 * Wraps item objects as the monitor's answer; no arguments give an empty items array.
	 */
	private static String items(String... fields) {
		return "{\"items\":[" + String.join(",", fields) + "]}";
	}

	@Test
	public void cpuIsTheRoundedMeanOfTheItems() throws Exception {
		HPMCPUUsage cpu = pointed(new HPMCPUUsage());
		// Usage values may be strings or numbers: (30 + 45 + 50) / 3 = 41.67, rounded to 42.
		replies.put("/cpu", items("{\"fields\":{\"usage\":\"30\"}}", "{\"fields\":{\"usage\":45}}", "{\"fields\":{\"usage\":\"50\"}}"));
		assertEquals(Integer.valueOf(42), cpu.fetchFieldValue());
		assertEquals("Cpu_Usage", cpu.getFieldName());
		replies.put("/cpu", items());
		assertEquals(Integer.valueOf(0), cpu.fetchFieldValue());
	}

	@Test
	public void memoryIsUsedOverTotalSummedOverTheItems() throws Exception {
		HPMMemoryUsage mem = pointed(new HPMMemoryUsage());
		// Used and total are summed over the items first: (3 + 1) / (8 + 8) = 25 percent.
		replies.put("/mem", items("{\"fields\":{\"total\":\"8\",\"used\":\"3\"}}", "{\"fields\":{\"total\":8,\"used\":1}}"));
		assertEquals(Integer.valueOf(25), mem.fetchFieldValue());
		assertEquals("Memory_Usage", mem.getFieldName());
		replies.put("/mem", items());
		assertEquals(Integer.valueOf(0), mem.fetchFieldValue());
	}

	@Test
	public void aStoppedMonitorGivesZero() throws Exception {
		HPMCPUUsage cpu = pointed(new HPMCPUUsage());
		HPMThroughput throughput = pointed(new HPMThroughput());
		// The server is stopped before any request, so both fields fail to connect.
		server.stop(0);
		assertEquals(Integer.valueOf(0), cpu.fetchFieldValue());
		assertTrue(throughput.getThroughPutEventFieldMap().isEmpty());
	}

	@Test
	public void throughputIsTheCounterGrowthPerSecond() throws Exception {
		HPMThroughput throughput = pointed(new HPMThroughput());
		replies.put("/interfaces", items("{\"fields\":{\"name\":\"eth0\",\"rxBytes\":\"1000\",\"txBytes\":\"0\"}}"));
		// The first reading only records the counters, so no rate is known yet.
		assertTrue(throughput.getThroughPutEventFieldMap().isEmpty());
		Thread.sleep(100);
		// eth0 grows by 500 received plus 500 sent bytes, while eth1 is seen for the first time
		// and so has no rate.
		replies.put("/interfaces", items("{\"fields\":{\"name\":\"eth0\",\"rxBytes\":\"1500\",\"txBytes\":\"500\"}}",
				"{\"fields\":{\"name\":\"eth1\",\"rxBytes\":\"1\",\"txBytes\":\"1\"}}"));
		Map<String, Long> rates = throughput.getThroughPutEventFieldMap();
		assertEquals(1, rates.size());
		// 1000 more bytes in at least 100 ms
		assertTrue(rates.get("eth0") > 0 && rates.get("eth0") <= 10000);
		// A counter lower than the last reading gives no rate for eth0.
		replies.put("/interfaces", items("{\"fields\":{\"name\":\"eth0\",\"rxBytes\":\"10\",\"txBytes\":\"0\"}}"));
		assertTrue(throughput.getThroughPutEventFieldMap().isEmpty());
	}

	/**
	 * Counts runs of the scheduler's task for 300 ms with HPM_EVENT_TIMER set to timer. The task's
	 * connect does nothing and its run only counts, so no monitor is needed. The finally block
	 * stops the scheduler and clears the property even when scheduling throws, so later tests see
	 * neither.
	 */
	private static int runsWithTimer(String timer) throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		HPMEventTaskScheduler scheduler = new HPMEventTaskScheduler();
		scheduler.hpmEventTask = new HPMEventTask() {
			@Override
			public void run() {
				runs.incrementAndGet();
			}

			@Override
			public void connect() {
			}
		};
		System.setProperty("HPM_EVENT_TIMER", timer);
		try {
			scheduler.scheduleHPMEventTask();
			Thread.sleep(300);
		} finally {
			scheduler.setStop();
			System.clearProperty("HPM_EVENT_TIMER");
		}
		return runs.get();
	}

	@Test
	public void schedulerTakesItsPeriodFromHpmEventTimer() throws Exception {
		// A period of 20 ms would give about 15 runs in 300 ms; requiring at least 5 leaves room
		// for scheduling delays.
		assertTrue(runsWithTimer("20") >= 5);
		// not a number: the 60 s default, so only the first run comes at once
		assertEquals(1, runsWithTimer("fast"));
	}
}
