// Stand-in for the framework's ReportEngineManager: one TopNReportEngine per report of its report config XML, fed
// with every record, and the bucket rotator that writes their buckets to the report stores.
package com.cisco.smx.reporting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.eventing.event.capture.EventReceiver;
import com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType;
import com.cisco.smx.reporting.config.XmlReportConfig;
import com.cisco.smx.reporting.store.ReportStore;
import com.cisco.smx.reporting.topn.TopNReportEngine;

public class ReportEngineManager {
	private static final String clazz = ReportEngineManager.class.getName();

	protected volatile boolean stop = false;
	protected BucketRotator.Params _rotatorParams;
	protected Map<String, TopNReportEngine> _reportEngines = new LinkedHashMap<String, TopNReportEngine>();
	protected List<XmlReportConfig> _reportConfigs;
	private final VirtualFieldPopulator virtualFieldPopulator;
	/** The virtual fields the reports group by or count. */
	private final List<EventVirtualFieldType> usedVirtualFields = new ArrayList<EventVirtualFieldType>();
	private final BucketRotator rotator;

	public ReportEngineManager(String name, List<ReportStore> stores, List<Long> intervals, List<Long> delays,
			boolean autoGC, ReportEngineParameters params, String reportConfigXml, VirtualFieldPopulator virtualFieldPopulator) {
		this(name, stores, intervals, delays, autoGC, params, reportConfigXml, virtualFieldPopulator, null);
	}

	/**
	 * Reads the report configs and starts the rotator. The event receiver's events reach processEvent through
	 * the event system, which reads every receiver it holds.
	 *
	 * @param intervals the first entry is the rotation interval (ms); delays the first is the delay after it (ms)
	 */
	public ReportEngineManager(String name, List<ReportStore> stores, List<Long> intervals, List<Long> delays,
			boolean autoGC, ReportEngineParameters params, String reportConfigXml, VirtualFieldPopulator virtualFieldPopulator,
			EventReceiver eventReceiver) {
		try {
			_reportConfigs = XmlReportConfig.Configs.load(reportConfigXml).reports;
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not read the report config " + reportConfigXml, e);
		}
		Set<String> used = new HashSet<String>();
		for (XmlReportConfig config : _reportConfigs) {
			_reportEngines.put(config.name, new TopNReportEngine(config));
			used.addAll(config.groupBy);
			used.addAll(config.countFields);
		}
		this.virtualFieldPopulator = virtualFieldPopulator;
		if (virtualFieldPopulator != null) {
			for (EventVirtualFieldType v : virtualFieldPopulator.getCatalog().getVirtualFieldTypes()) {
				if (used.contains(v.getName())) {
					usedVirtualFields.add(v);
				}
			}
		}
		_rotatorParams = new BucketRotator.Params(stores, intervals.get(0), delays.get(0));
		rotator = createTopNBucketRotator();
		rotator.start();
		LogUtil.info(clazz, name + ": " + _reportEngines.size() + " report engines from " + reportConfigXml);
	}

	protected BucketRotator createTopNBucketRotator() {
		return new BucketRotator(this, _rotatorParams);
	}

	/** Gives the record to every engine (a disabled one skips it), after adding the virtual fields the reports use. */
	public void processEvent(QueryRecord record) {
		if (!usedVirtualFields.isEmpty()) {
			virtualFieldPopulator.populateVirtualFields(record, usedVirtualFields);
		}
		for (TopNReportEngine engine : _reportEngines.values()) {
			engine.process(record);
		}
	}

	public void setStop() {
		stop = true;
		rotator.stop();
	}

	/** The rotation interval in milliseconds. */
	public long getRotationInterval() {
		return _rotatorParams.interval;
	}

	/** The engine of this report, or null. */
	public TopNReportEngine getTopNReportEngine(String reportName) {
		return _reportEngines.get(reportName);
	}
}
