package com.cisco.sensor.reporting;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.query.IncludeRealTimeResult;
import com.cisco.smx.reporting.query.PagenateQuery;
import com.cisco.smx.reporting.query.QueryManager;
import com.cisco.smx.reporting.query.RealTimeResultParam;
import com.cisco.smx.reporting.query.SummarizePagenateQuery;
import com.cisco.smx.reporting.topn.TopNReportEngine;
import com.cisco.smx.reporting.topn.itemset.ItemSetDescriptor;
import com.cisco.smx.ui.report.descriptor.ReportDescriptor;
import com.cisco.smx.ui.report.descriptor.ReportDescriptorProvider;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;
import com.cisco.smx.ui.report.query.QueryParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Handles trending report queries
 * 
 */
public class TrendingReportHandler {

	/**
	 * Both collaborators are looked up once, when the handler is created. The setters below can
	 * replace them.
	 */
	private QueryManager reportQueryManager = (QueryManager) EvEventSystem.getInstance()
			.getComponent(EvSystemComponent.REPORT_QUERY_MANAGER);
	private ReportEngineManager reportEngineManager = (ReportEngineManager) EvEventSystem.getInstance()
			.getComponent(EvSystemComponent.REPORT_ENGINE_MANAGER);
	/**
	 * volatile, for the double-checked lazy load in getReportDescriptorProvider.
	 */
	private volatile ReportDescriptorProvider reportDescriptorProvider = null;

	/**
	 * Runs a trending report query and returns its trend data
	 *
	 * @param reportName
	 *            the name of the trending report
	 * @param trendField
	 *            the trending field
	 * @param queryParams
	 *            map of query parameters
	 * @return List of records
	 */
	public List<Map<String, String>> getTrendingReport(String reportName, String trendField,
			Map<String, String> queryParams) {

		try {
			// Blank names count as missing. The query map must be non-null because
			// getCompositeReportQueryData writes into it.
			if (reportName == null || reportName.trim().equals("") || trendField == null
					|| trendField.trim().equals("") || queryParams == null) {
				LogUtil.error(this.getClass().getSimpleName(),
						"Report name, trend field and query parameters cannot be null");
				throw new ApplicationException("GENERAL.unknownError", new String[] {});
			}
			// query created by createQuery
			PagenateQuery query;
			// use the query queue processing mechanism to fetch the result of
			// the query execution
			Future<?> future;
			// instance of SummarizePaginateQuery to fetch trend data from the
			// query
			SummarizePagenateQuery summaryPageQuery;

			CompositeReportQueryData compositeReportQueryData = getCompositeReportQueryData(reportName, queryParams);

			query = createQuery(compositeReportQueryData, trendField);

			future = postQueryToManager(query);
			// The cast relies on createQuery returning a SummarizePagenateQuery.
			summaryPageQuery = (SummarizePagenateQuery) query;

			// fetch and return the trend data
			return fetchResult(future, summaryPageQuery, trendField);
		} catch (ExecutionException e) {
			LogUtil.error(this.getClass().getSimpleName(), "Execution exception occurred while trying to fetch the result");
		} catch (InterruptedException e) {
			LogUtil.error(this.getClass().getSimpleName(), "Interrupted exception occurred while trying to fetch the result");
		}

		// Both exceptions are logged and turned into the same ApplicationException; the cause is
		// not passed on.
		throw new ApplicationException("GENERAL.unknownError", new String[] {});
	}

	/**
	 * Fetches result from the query queue
	 *
	 * @param future
	 *            future of the posted query
	 * @param summaryPageQuery
	 *            query holding the trend data
	 * @param trendField
	 *            the trending field
	 * @return trend records
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	protected List<Map<String, String>> fetchResult(Future<?> future, SummarizePagenateQuery summaryPageQuery,
			String trendField) throws InterruptedException, ExecutionException {
		// Blocks until the query has run, since the trend data is filled by that run.
		future.get();
		return summaryPageQuery.getTrendData(trendField);
	}

	/**
	 * Posts query to query queue
	 *
	 * @param query
	 *            the query to execute
	 * @return future of the query execution
	 */
	protected Future<?> postQueryToManager(PagenateQuery query) {
		return reportQueryManager.executeQuery(query);
	}

	/**
	 * create a Query
	 *
	 * @param compositeReportQueryData
	 *            query data of the report
	 * @param trendField
	 *            the trending field
	 * @return the trend query
	 */
	protected PagenateQuery createQuery(CompositeReportQueryData compositeReportQueryData, String trendField) {

		QueryParameters queryParameters = compositeReportQueryData.prepareQueryParams();
		List<String> reportNames = new ArrayList<>();
		reportNames.add(queryParameters.getReportName());

		// get sort fields
		List<TopNReportEngine> engines = getReportEngine(queryParameters.getReportName());
		// driving fields as sort fields
		List<PagenateQuery.SortByField> sortFields = new ArrayList<>();
		// The engines' driving fields become the sort fields.
		for (TopNReportEngine engine : engines) {
			sortFields.addAll(engine.getDrivingFields());
		}
		RealTimeResultParam realTimeResultParam = new RealTimeResultParam(
				IncludeRealTimeResult.getById(queryParameters.getIncludeRealtime()), engines,
				getReportEngineManager().getRotationInterval());
		SummarizePagenateQuery query = new SummarizePagenateQuery(queryParameters.getStartTime(),
				queryParameters.getEndTime(), queryParameters.getConstraints(), reportQueryManager.getMaxBufferSize(),
				ItemSetDescriptor.mustOccurFields(queryParameters.getGroupedBy()), sortFields, reportNames, true,
				queryParameters.isIncludeTotals(), false, realTimeResultParam);

		// Asks for trend data on only the requested field.
		query.setQueryTrendData(true);
		query.setEvFieldsForTrend(new String[] { trendField });
		return query;
	}

	protected List<TopNReportEngine> getReportEngine(String reportName) {
		TopNReportEngine engine = getReportEngineManager().getTopNReportEngine(reportName);
		// An unknown report name fails here rather than running with no engines.
		if (engine == null) {
			LogUtil.error(this.getClass().getSimpleName(), String.format("Report engine is not found for report %s", reportName));
			throw new ApplicationException("GENERAL.unknownError", new String[] {});
		}
		List<TopNReportEngine> engines = new ArrayList<>();
		engines.add(engine);
		return engines;
	}

	protected ReportEngineManager getReportEngineManager() {
		return reportEngineManager;
	}

	/**
	 * Builds the composite query data of the report from the query parameters
	 *
	 * @param reportName
	 *            the name of the report
	 * @param queryParams
	 *            map of query parameters
	 * @return query data of the report
	 */
	protected CompositeReportQueryData getCompositeReportQueryData(String reportName,
			Map<String, String> queryParams) {
		ReportDescriptor reportDescriptor = getReportDescriptorProvider().getReportDescriptor(reportName);
		if (reportDescriptor == null) {
			LogUtil.error(this.getClass().getSimpleName(), "Cannot find report descriptor for trending report");
			throw new ApplicationException("GENERAL.unknownError", new String[] {});
		}
		// Writes reportId into the caller's map.
		queryParams.put("reportId", reportName);
		Map<String, ReportDescriptor> descriptorMap = new HashMap<>();
		// Uses the field directly; it is non-null here only because getReportDescriptorProvider
		// ran on the line above.
		reportDescriptor.constructDescriptorMap(reportDescriptor, descriptorMap, reportDescriptorProvider);
		Map<String, CompositeReportQueryData> compositeReportQueryDataMap = reportDescriptor
				.getFormattedQueryParams(descriptorMap, queryParams, "json", 0, 100, true);
		// Null if the formatted map has no entry under reportName.
		return compositeReportQueryDataMap.get(reportName);
	}

	private ReportDescriptorProvider getReportDescriptorProvider() {
		// Checked twice so only one thread calls getInstance; the second check sees a value set
		// while waiting for the lock.
		if (reportDescriptorProvider == null) {
			synchronized (this) {
				if (reportDescriptorProvider == null) {
					reportDescriptorProvider = ReportDescriptorProvider.getInstance();
				}
			}
		}
		return reportDescriptorProvider;
	}

	protected void setReportQueryManager(QueryManager reportQueryManager) {
		this.reportQueryManager = reportQueryManager;
	}

	protected void setReportEngineManager(ReportEngineManager reportEngineManager) {
		this.reportEngineManager = reportEngineManager;
	}

	protected void setReportDescriptorProvider(ReportDescriptorProvider reportDescriptorProvider) {
		this.reportDescriptorProvider = reportDescriptorProvider;
	}

}
