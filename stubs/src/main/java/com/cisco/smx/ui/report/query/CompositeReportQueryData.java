// Stand-in for the UI framework's CompositeReportQueryData: one report query (from a descriptor and the request's
// parameters) and the sub-reports read from its result.
package com.cisco.smx.ui.report.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.fields.constraint.ConstraintHelper;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

public class CompositeReportQueryData {
	private static final String clazz = CompositeReportQueryData.class.getName();
	private final String reportName;
	private final List<String> groupedBy;
	private final Map<String, String> params;
	private final boolean includeTotals;
	private final Map<String, ReportQueryData> subReports = new LinkedHashMap<String, ReportQueryData>();

	/**
	 * @param params the request's parameters: startTime and endTime (ms; default 0 and now), filter (default all),
	 *        includeRealtime (0 or 1), reportType
	 */
	public CompositeReportQueryData(String reportName, List<String> groupedBy, Map<String, String> params,
			boolean includeTotals) {
		this.reportName = reportName;
		this.groupedBy = groupedBy;
		this.params = params;
		this.includeTotals = includeTotals;
	}

	public Map<String, ReportQueryData> getSubReports() {
		return subReports;
	}

	/** The query's parameters; the constraints are null when the filter does not parse. */
	public QueryParameters prepareQueryParams() {
		FieldConstraints constraints = null;
		String filter = params.get("filter");
		try {
			constraints = ConstraintHelper.getFilter(filter, false);
		} catch (RuntimeException e) {
			LogUtil.error(clazz, "Invalid filter " + filter + ": " + e.getMessage());
		}
		long end = params.get("endTime") == null ? System.currentTimeMillis() : Long.parseLong(params.get("endTime").trim());
		long start = params.get("startTime") == null ? 0 : Long.parseLong(params.get("startTime").trim());
		int realtime = params.get("includeRealtime") == null ? 0 : Integer.parseInt(params.get("includeRealtime").trim());
		return new QueryParameters(reportName, realtime, start, end, constraints, groupedBy, includeTotals,
				params.get("reportType"), null, 0);
	}
}
