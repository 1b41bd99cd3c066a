// Stand-in for the framework's QueryManager: runs report queries on a thread pool against the report store and keeps them by context id.
package com.cisco.smx.reporting.query;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.cisco.smx.reporting.store.ReportStore;

public class QueryManager {
	private final ReportStore store;
	private final int maxBufferSize;
	private final ExecutorService executor;
	private final Map<String, QueryTask> tasks = new ConcurrentHashMap<String, QueryTask>();

	public QueryManager(ReportStore store, int maxBufferSize, int threads) {
		this.store = store;
		this.maxBufferSize = maxBufferSize;
		this.executor = Executors.newFixedThreadPool(threads, r -> {
			Thread t = new Thread(r, "report-query");
			t.setDaemon(true);
			return t;
		});
	}

	/** Keeps the query under its context id and runs it. */
	public Future<?> executeQuery(PagenateQuery query) {
		query.store = store;
		tasks.put(query.getContextId(), query);
		return executor.submit(query);
	}

	public int getMaxBufferSize() {
		return maxBufferSize;
	}

	/** The task kept under this context id, or null. */
	public Object getTask(String contextId) {
		return tasks.get(contextId);
	}

	public void unmanageTask(String contextId) {
		tasks.remove(contextId);
	}
}
