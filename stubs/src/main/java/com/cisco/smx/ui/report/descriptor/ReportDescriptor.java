// Stand-in for the UI framework's ReportDescriptor: a report of the UI (a top-N report engine's name, its grouping,
// order and size) or a page of such reports (children).
package com.cisco.smx.ui.report.descriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.cisco.smx.ui.report.query.CompositeReportQueryData;
import com.cisco.smx.ui.report.query.ReportQueryData;

public class ReportDescriptor {
	/** The report engine's name for a report, the page's name for a page. */
	String id;
	String label;
	List<String> groupBy = new ArrayList<String>();
	/** Comma-separated sort field names, "-" before a name for largest first. */
	String sort;
	int size;
	List<String> children = new ArrayList<String>();

	/** Adds the reports of the descriptor (itself, or its children's, for a page) to the map, by id. */
	public void constructDescriptorMap(ReportDescriptor descriptor, Map<String, ReportDescriptor> descriptorMap,
			ReportDescriptorProvider provider) {
		if (descriptor.children == null || descriptor.children.isEmpty()) {
			descriptorMap.put(descriptor.id, descriptor);
			return;
		}
		for (String child : descriptor.children) {
			ReportDescriptor d = provider.getReportDescriptor(child);
			if (d != null) {
				constructDescriptorMap(d, descriptorMap, provider);
			}
		}
	}

	/**
	 * One query per report of the map, with the request's parameters; its one sub-report takes the request's
	 * size (else the report's, else defaultSize) and sort (else the report's).
	 *
	 * @param format only "json" is produced
	 * @param offset the first item is always the top one
	 */
	public Map<String, CompositeReportQueryData> getFormattedQueryParams(Map<String, ReportDescriptor> descriptorMap,
			Map<String, String> params, String format, int offset, int defaultSize, boolean includeTotals) {
		Map<String, CompositeReportQueryData> result = new LinkedHashMap<String, CompositeReportQueryData>();
		for (ReportDescriptor d : descriptorMap.values()) {
			CompositeReportQueryData data = new CompositeReportQueryData(d.id, d.groupBy, params, includeTotals);
			int size = params.get("size") != null ? Integer.parseInt(params.get("size").trim()) : d.size > 0 ? d.size : defaultSize;
			data.getSubReports().put(d.id, new ReportQueryData(d.id, params.get("sort") != null ? params.get("sort") : d.sort, size));
			result.put(d.id, data);
		}
		return result;
	}

	/** The report's data for the UI: id, label, items, time range and totals. */
	public Map<String, Object> getJsonFormattedData(Map<String, Object> data) {
		Map<String, Object> out = new HashMap<String, Object>(data);
		out.put("items", out.remove(id));
		out.put("reportId", id);
		out.put("label", label);
		return out;
	}
}
