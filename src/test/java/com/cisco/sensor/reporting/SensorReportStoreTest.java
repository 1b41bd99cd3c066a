/*
 * Writes empty partitions at whole minutes after a fixed time, sets their reportCompleted and
 * fieldCatalogVersion properties directly, and asks getPartitionInADay which of them it returns
 * for an include set that requires completion. Each test gets a new store in a new temporary
 * directory, which is removed afterwards. The first test shows that a change of catalog version is
 * seen only after updateCacheForPartition. The second shows that a partition marked completed
 * after it was written is found without that call.
 */
package com.cisco.sensor.reporting;

import static org.junit.Assert.assertEquals;

import com.cisco.smx.eventing.engine.store.Partition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SensorReportStore leaves out partitions not completed or of another field catalog version, with its caches. */
public class SensorReportStoreTest {
	/**
	 * Fixed base time in milliseconds. day is derived from it alone, so the partitions at minutes
	 * 0 to 2 must share its day directory.
	 */
	private static final long T0 = 1700000000000L;
	private java.io.File dir;
	private SensorReportStore store;
	private String day;

	@Before
	public void setUp() throws Exception {
		dir = ReportTestSupport.tempDir();
		store = ReportTestSupport.store(dir, 60000);
		day = Partition.getDayAndTimeDir(T0)[0];
	}

	@After
	public void tearDown() {
		ReportTestSupport.delete(dir);
	}

	private Partition write(int minute, boolean completed, String version) throws Exception {
		// minute * 60000L is long arithmetic, so minute 2 gives T0 + 120000.
		Partition p = store.writePartition(T0 + minute * 60000L, Collections.<String, List<Map<String, Object>>>emptyMap());
		if (completed) {
			p.setProperty("reportCompleted", "true");
		}
		if (version != null) {
			p.setProperty("fieldCatalogVersion", version);
		}
		return p;
	}

	/**
	 * Returns the minute offsets of completed partitions within the hour after T0; for example, a
	 * partition at T0 + 120000 gives 2.
	 */
	private List<Long> completed() {
		Properties include = new Properties();
		include.setProperty("reportCompleted", "true");
		List<Long> minutes = new ArrayList<Long>();
		for (Partition p : store.getPartitionInADay(day, include, T0, T0 + 3600000L)) {
			minutes.add((p.getPartitionTimeStamp() - T0) / 60000);
		}
		return minutes;
	}

	@Test
	public void onlyCompletedPartitionsOfTheCatalogVersionInUseAreQueried() throws Exception {
		write(0, true, null);
		write(1, false, null);
		Partition old = write(2, true, "99");
		// Minute 1 is not completed and minute 2 carries version 99, so only minute 0 is left; a
		// partition with no version property is kept.
		assertEquals("[0]", completed().toString());

		Properties any = new Properties();
		// With an empty include set neither completion nor version is checked, so all three
		// partitions come back.
		assertEquals(3, store.getPartitionInADay(day, any, T0, T0 + 3600000L).size());
		assertEquals("the two partitions touching minute 1", 2, store.getPartitionInADay(day, null, T0 + 60000, T0 + 60000).size());

		// Changing the property alone is not enough: the store keeps the version it read until
		// updateCacheForPartition is called for that day and time directory.
		old.setProperty("fieldCatalogVersion", "1");
		assertEquals("cached version", "[0]", completed().toString());
		String[] dayAndTime = Partition.getDayAndTimeDir(old.getPartitionTimeStamp());
		store.updateCacheForPartition(dayAndTime[0], dayAndTime[1]);
		assertEquals("[0, 2]", completed().toString());
	}

	@Test
	public void aPartitionMarkedCompletedLaterIsFound() throws Exception {
		Partition later = write(0, false, null);
		assertEquals("[]", completed().toString());
		// No cache refresh is needed for the completion property, unlike for the version.
		later.setProperty("reportCompleted", "true");
		assertEquals("[0]", completed().toString());
	}
}
