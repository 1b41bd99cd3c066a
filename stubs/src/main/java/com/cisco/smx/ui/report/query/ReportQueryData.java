// Stand-in for the UI framework's ReportQueryData: what one (sub-)report asks of a query's result.
package com.cisco.smx.ui.report.query;

public class ReportQueryData {
	private final String reportName;
	private final String sortFieldsIds;
	private final int size;

	public ReportQueryData(String reportName, String sortFieldsIds, int size) {
		this.reportName = reportName;
		this.sortFieldsIds = sortFieldsIds;
		this.size = size;
	}

	/** The page parameters: report name, sort fields and size. */
	public QueryParameters prepareGetParams() {
		return new QueryParameters(reportName, 0, 0, 0, null, null, false, null, sortFieldsIds, size);
	}
}
