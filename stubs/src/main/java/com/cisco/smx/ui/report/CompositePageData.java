// Stand-in for the UI framework's CompositePageData: the queries of a dashboard page's reports and their descriptors, by report id.
package com.cisco.smx.ui.report;

import java.util.Map;

import com.cisco.smx.ui.report.descriptor.ReportDescriptor;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;

public class CompositePageData {
	private final Map<String, CompositeReportQueryData> compositeQueryDataMap;
	private final Map<String, ReportDescriptor> descriptorMap;

	public CompositePageData(Map<String, CompositeReportQueryData> compositeQueryDataMap,
			Map<String, ReportDescriptor> descriptorMap) {
		this.compositeQueryDataMap = compositeQueryDataMap;
		this.descriptorMap = descriptorMap;
	}

	public Map<String, CompositeReportQueryData> getCompositeQueryDataMap() {
		return compositeQueryDataMap;
	}

	public Map<String, ReportDescriptor> getDescriptorMap() {
		return descriptorMap;
	}
}
