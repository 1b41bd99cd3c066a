// Stand-in for the framework's BucketRotator: every rotation interval takes each engine's open bucket and writes
// them to every report store as one new partition.
package com.cisco.smx.reporting;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.engine.store.Partition;
import com.cisco.smx.reporting.store.ReportStore;
import com.cisco.smx.reporting.topn.TopNReportEngine;

public class BucketRotator {
	private static final String clazz = BucketRotator.class.getName();

	/** The stores written to, the rotation interval and the delay after each interval's end (ms). */
	public static class Params {
		final List<ReportStore> stores;
		final long interval;
		final long delay;

		public Params(List<ReportStore> stores, long interval, long delay) {
			this.stores = stores;
			this.interval = interval;
			this.delay = delay;
		}
	}

	protected final ReportEngineManager manager;
	protected final Params params;
	private long bucketStart = System.currentTimeMillis();
	private ScheduledExecutorService timer;

	public BucketRotator(ReportEngineManager manager, Params params) {
		this.manager = manager;
		this.params = params;
	}

	/** Rotates at the end of every interval (plus the delay), counted from the epoch. */
	public synchronized void start() {
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "bucket-rotator");
			t.setDaemon(true);
			return t;
		});
		long now = System.currentTimeMillis();
		timer.scheduleAtFixedRate(this::rotate, params.interval - now % params.interval + params.delay, params.interval,
				TimeUnit.MILLISECONDS);
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.shutdownNow();
			timer = null;
		}
	}

	/** Writes the buckets opened since the last rotation as partitions starting at that time. */
	public synchronized void rotate() {
		long partitionTime = bucketStart;
		bucketStart = Math.max(System.currentTimeMillis(), partitionTime + 1);
		Map<String, List<Map<String, Object>>> reports = new LinkedHashMap<String, List<Map<String, Object>>>();
		for (Map.Entry<String, TopNReportEngine> e : manager._reportEngines.entrySet()) {
			reports.put(e.getKey(), e.getValue().rotateBucket());
		}
		for (ReportStore store : params.stores) {
			try {
				partitionWritten(store, store.writePartition(partitionTime, reports));
			} catch (IOException | RuntimeException e) {
				LogUtil.error(clazz, "Could not write the report partition of " + partitionTime + " to " + store.getLocation(), e);
			}
		}
	}

	/** Called once every engine's bucket is in the partition. */
	protected void partitionWritten(ReportStore store, Partition partition) throws IOException {
	}
}
