// Stand-in for the UI framework's ReportDataProvider: builds a dashboard page's or one report's queries from the
// report descriptors and the request's parameters.
package com.cisco.smx.ui.report;

import java.util.LinkedHashMap;
import java.util.Map;

import com.cisco.smx.ui.report.descriptor.ReportDescriptor;
import com.cisco.smx.ui.report.descriptor.ReportDescriptorProvider;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;

public class ReportDataProvider {
	/** Items per report when neither the descriptor nor the request sets a size. */
	public static final int DEFAULT_SIZE = 10;

	/** The queries of the page's reports; null when there is no descriptor of that id. */
	public CompositePageData getCompositePageData(String pageId, Map<String, String> params) {
		ReportDescriptorProvider provider = ReportDescriptorProvider.getInstance();
		ReportDescriptor page = pageId == null ? null : provider.getReportDescriptor(pageId);
		if (page == null) {
			return null;
		}
		Map<String, ReportDescriptor> descriptorMap = new LinkedHashMap<String, ReportDescriptor>();
		page.constructDescriptorMap(page, descriptorMap, provider);
		return new CompositePageData(page.getFormattedQueryParams(descriptorMap, params, "json", 0, DEFAULT_SIZE, true),
				descriptorMap);
	}

	/** The query of one report; null when there is no report descriptor of that id. */
	public CompositeReportQueryData getCompositeReportQueryData(String reportId, Map<String, String> params) {
		ReportDescriptorProvider provider = ReportDescriptorProvider.getInstance();
		ReportDescriptor report = reportId == null ? null : provider.getReportDescriptor(reportId);
		if (report == null) {
			return null;
		}
		Map<String, ReportDescriptor> descriptorMap = new LinkedHashMap<String, ReportDescriptor>();
		report.constructDescriptorMap(report, descriptorMap, provider);
		return report.getFormattedQueryParams(descriptorMap, params, "json", 0, DEFAULT_SIZE, true).get(reportId);
	}
}
