// Stand-in for the framework's SummarizePagenateQuery: a PagenateQuery that can also keep trend data, the sums of
// fields per partition time.
package com.cisco.smx.reporting.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

public class SummarizePagenateQuery extends PagenateQuery {
	private boolean queryTrendData;
	private String[] evFieldsForTrend = new String[0];
	private final TreeMap<Long, Map<String, Long>> trend = new TreeMap<Long, Map<String, Long>>();

	/**
	 * @param summarize and realTimeOnly are taken as the callers pass them; the items are always merged over the
	 *        time range
	 */
	public SummarizePagenateQuery(long startTime, long endTime, FieldConstraints constraints, int maxBufferSize,
			List<String> mustOccurFields, List<PagenateQuery.SortByField> sortFields, List<String> reportNames,
			boolean summarize, boolean includeTotals, boolean realTimeOnly, RealTimeResultParam realTimeParam) {
		super(startTime, endTime, constraints, maxBufferSize, mustOccurFields, sortFields, reportNames, includeTotals,
				realTimeParam);
	}

	public void setQueryTrendData(boolean queryTrendData) {
		this.queryTrendData = queryTrendData;
	}

	public void setEvFieldsForTrend(String[] evFieldsForTrend) {
		this.evFieldsForTrend = evFieldsForTrend;
	}

	@Override
	protected synchronized void addPartitionItems(long partitionTime, List<Map<String, Object>> partItems) {
		if (!queryTrendData) {
			return;
		}
		Map<String, Long> sums = trend.get(partitionTime);
		if (sums == null) {
			sums = new LinkedHashMap<String, Long>();
			trend.put(partitionTime, sums);
		}
		for (Map<String, Object> item : partItems) {
			sumInto(sums, item);
		}
	}

	/** One entry per partition time, oldest first: "time" (ms) and the field's sum over that partition's items. */
	public synchronized List<Map<String, String>> getTrendData(String trendField) {
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		for (Map.Entry<Long, Map<String, Long>> e : trend.entrySet()) {
			Map<String, String> point = new LinkedHashMap<String, String>();
			point.put("time", String.valueOf(e.getKey()));
			Long v = e.getValue().get(trendField);
			point.put(trendField, String.valueOf(v == null ? 0L : v));
			data.add(point);
		}
		return data;
	}

	/** The fields trend data is kept for. */
	public String[] getEvFieldsForTrend() {
		return evFieldsForTrend;
	}
}
