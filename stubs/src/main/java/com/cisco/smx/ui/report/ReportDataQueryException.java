// Stand-in for the framework's ReportDataQueryException: a report query that can't be answered.
package com.cisco.smx.ui.report;

public class ReportDataQueryException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReportDataQueryException(String message) {
		super(message);
	}
}
