// Stand-in for the reporting framework's HistoricalRequestDispatcher: runs report queries through the QueryManager
// and reads pages of their results.
package com.cisco.smx.reporting.dispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;
import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.query.IncludeRealTimeResult;
import com.cisco.smx.reporting.query.PagenateQuery;
import com.cisco.smx.reporting.query.QueryManager;
import com.cisco.smx.reporting.query.RealTimeResultParam;
import com.cisco.smx.reporting.query.SummarizePagenateQuery;
import com.cisco.smx.reporting.topn.TopNReportEngine;
import com.cisco.smx.reporting.topn.itemset.ItemSetDescriptor;

public abstract class HistoricalRequestDispatcher extends QueryRequestDispatcher {
	private static final String clazz = HistoricalRequestDispatcher.class.getName();
	protected QueryManager _reportQueryManager;

	public HistoricalRequestDispatcher(String queryString, EventServerResponseManager responseManager) {
		super(queryString, responseManager);
	}

	/** The request's trendFields parameter (comma-separated field names), or null. */
	protected String[] getEvFieldsForTrend(HttpServletRequest request) {
		String fields = request.getParameter("trendFields");
		return fields == null || fields.trim().isEmpty() ? null : fields.trim().split("\\s*,\\s*");
	}

	/**
	 * Runs a query of the reports over [startTime, endTime] (ms) and waits for it.
	 *
	 * @param reportType and the last flag are taken as the callers pass them
	 * @return the query's context id, or null when it failed
	 */
	protected String createReportTask(List<String> reportNames, List<String> groupBy, List<PagenateQuery.SortByField> sortFields,
			String reportType, String[] evFieldsForTrend, IncludeRealTimeResult realTimeOption, long startTime, long endTime,
			FieldConstraints constraints, int maxBufferSize, boolean includeTotals, QueryManager queryManager,
			HttpServletResponse response, boolean flag) {
		List<TopNReportEngine> engines = new ArrayList<TopNReportEngine>();
		ReportEngineManager engineManager = (ReportEngineManager) EvEventSystem.getInstance()
				.getComponent(EvSystemComponent.REPORT_ENGINE_MANAGER);
		long interval = 0;
		if (engineManager != null) {
			interval = engineManager.getRotationInterval();
			for (String name : reportNames) {
				if (engineManager.getTopNReportEngine(name) != null) {
					engines.add(engineManager.getTopNReportEngine(name));
				}
			}
		}
		List<PagenateQuery.SortByField> querySort = new ArrayList<PagenateQuery.SortByField>(sortFields);
		if (querySort.isEmpty()) {
			for (TopNReportEngine engine : engines) {
				querySort.addAll(engine.getDrivingFields());
			}
		}
		SummarizePagenateQuery query = new SummarizePagenateQuery(startTime, endTime, constraints, maxBufferSize,
				ItemSetDescriptor.mustOccurFields(groupBy), querySort, reportNames, true, includeTotals, false,
				new RealTimeResultParam(engineManager == null ? IncludeRealTimeResult.NO : realTimeOption, engines, interval));
		if (evFieldsForTrend != null) {
			query.setQueryTrendData(true);
			query.setEvFieldsForTrend(evFieldsForTrend);
		}
		try {
			queryManager.executeQuery(query).get();
			return query.getContextId();
		} catch (Exception e) {
			LogUtil.error(clazz, "Report query of " + reportNames + " failed", e);
			queryManager.unmanageTask(query.getContextId());
			return null;
		}
	}

	/** Sort fields from comma-separated names, "-" before a name for largest first; null for none. */
	protected List<PagenateQuery.SortByField> parseSortFields(String sortIds) {
		if (sortIds == null || sortIds.trim().isEmpty()) {
			return null;
		}
		List<PagenateQuery.SortByField> fields = new ArrayList<PagenateQuery.SortByField>();
		for (String id : sortIds.trim().split("\\s*,\\s*")) {
			boolean desc = id.startsWith("-");
			fields.add(new PagenateQuery.SortByField(desc ? id.substring(1) : id, desc));
		}
		return fields;
	}

	/**
	 * One page of a query's result: the items under uiReportId, startTime, endTime, totals when asked and the trend
	 * of each trend field (a list of time and sum) under "trend".
	 *
	 * @param contextId, the request, the response and the two flags are taken as the callers pass them
	 */
	protected Map<String, Object> getReportData(PagenateQuery query, String contextId, HttpServletRequest request,
			HttpServletResponse response, PagenateQuery.GetParameters getParams, String uiReportId, boolean flag1,
			boolean flag2) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(uiReportId, query.getPage(getParams));
		data.put("startTime", query.getStartTime());
		data.put("endTime", query.getEndTime());
		if (getParams.includeTotals) {
			data.put("totals", query.getTotals());
		}
		if (query instanceof SummarizePagenateQuery && ((SummarizePagenateQuery) query).getEvFieldsForTrend().length > 0) {
			Map<String, Object> trend = new HashMap<String, Object>();
			for (String field : ((SummarizePagenateQuery) query).getEvFieldsForTrend()) {
				trend.put(field, ((SummarizePagenateQuery) query).getTrendData(field));
			}
			data.put("trend", trend);
		}
		return data;
	}
}
