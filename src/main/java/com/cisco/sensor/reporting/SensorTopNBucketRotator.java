package com.cisco.sensor.reporting;

import com.cisco.smx.eventing.engine.store.Partition;
import com.cisco.smx.reporting.BucketRotator;
import com.cisco.smx.reporting.store.ReportStore;

import java.io.IOException;

/**
 * The sensor's bucket rotator. A partition is only marked reportCompleted=true once every report
 * engine's bucket has been written to it, so report queries never read a partition half written.
 * The store is then told to drop what it cached about that partition.
 */
public class SensorTopNBucketRotator extends BucketRotator {

	public SensorTopNBucketRotator(SensorReportEngineManager manager, BucketRotator.Params params) {
		super(manager, params);
	}

	@Override
	protected void partitionWritten(ReportStore store, Partition partition) throws IOException {
		partition.setProperty("reportCompleted", "true");
		if (store instanceof SensorReportStore) {
			String[] dayAndTimeDir = Partition.getDayAndTimeDir(partition.getPartitionTimeStamp());
			((SensorReportStore) store).updateCacheForPartition(dayAndTimeDir[0], dayAndTimeDir[1]);
		}
	}
}
