// Stand-in for the framework's QueryTask: a report query the QueryManager runs and keeps under its context id.
package com.cisco.smx.reporting.query;

import java.util.UUID;

import com.cisco.smx.reporting.store.ReportStore;

public abstract class QueryTask implements Runnable {
	private final String contextId = UUID.randomUUID().toString();
	/** The store the manager runs the task against. */
	ReportStore store;

	public String getContextId() {
		return contextId;
	}
}
