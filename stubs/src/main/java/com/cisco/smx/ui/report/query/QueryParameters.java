// Stand-in for the UI framework's QueryParameters: the parsed parameters of one report query.
package com.cisco.smx.ui.report.query;

import java.util.List;

import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

public class QueryParameters {
	private final String reportName;
	private final int includeRealtime;
	private final long startTime;
	private final long endTime;
	private final FieldConstraints constraints;
	private final List<String> groupedBy;
	private final boolean includeTotals;
	private final String reportType;
	private final String sortFieldsIds;
	private final int size;

	public QueryParameters(String reportName, int includeRealtime, long startTime, long endTime,
			FieldConstraints constraints, List<String> groupedBy, boolean includeTotals, String reportType,
			String sortFieldsIds, int size) {
		this.reportName = reportName;
		this.includeRealtime = includeRealtime;
		this.startTime = startTime;
		this.endTime = endTime;
		this.constraints = constraints;
		this.groupedBy = groupedBy;
		this.includeTotals = includeTotals;
		this.reportType = reportType;
		this.sortFieldsIds = sortFieldsIds;
		this.size = size;
	}

	public String getReportName() {
		return reportName;
	}

	public int getIncludeRealtime() {
		return includeRealtime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	/** The parsed filter; null when the filter did not parse. */
	public FieldConstraints getConstraints() {
		return constraints;
	}

	public List<String> getGroupedBy() {
		return groupedBy;
	}

	public boolean isIncludeTotals() {
		return includeTotals;
	}

	public String getReportType() {
		return reportType;
	}

	/** Comma-separated field names to sort by, "-" before a name for largest first. */
	public String getSortFieldsIds() {
		return sortFieldsIds;
	}

	public int getSize() {
		return size;
	}
}
