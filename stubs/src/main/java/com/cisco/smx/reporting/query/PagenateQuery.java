// Stand-in for the framework's PagenateQuery: merges one or more reports' items from the store's completed partitions in a
// time range (plus the open buckets where asked), keeps those the constraints match, and hands out sorted pages.
package com.cisco.smx.reporting.query;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.engine.store.Partition;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;
import com.cisco.smx.reporting.topn.TopNReportEngine;

public abstract class PagenateQuery extends QueryTask {
	private static final String clazz = PagenateQuery.class.getName();

	/** A field to sort by, largest first when descending. */
	public static class SortByField {
		private final String fieldName;
		private final boolean descending;

		public SortByField(String fieldName, boolean descending) {
			this.fieldName = fieldName;
			this.descending = descending;
		}

		public String getFieldName() {
			return fieldName;
		}

		public boolean isDescending() {
			return descending;
		}
	}

	/** What one page asks for. */
	public static class GetParameters {
		public int size;
		public boolean sizeFixed;
		public List<SortByField> sortByFields;
		public boolean includeTotals;
		public boolean excludeRecWithoutSortField = true;
	}

	protected final long startTime;
	protected final long endTime;
	protected final FieldConstraints constraints;
	protected final int maxBufferSize;
	protected final List<String> mustOccurFields;
	protected final List<SortByField> sortFields;
	protected final List<String> reportNames;
	protected final boolean includeTotals;
	protected final RealTimeResultParam realTimeParam;
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private final Map<String, Long> totals = new LinkedHashMap<String, Long>();

	protected PagenateQuery(long startTime, long endTime, FieldConstraints constraints, int maxBufferSize,
			List<String> mustOccurFields, List<SortByField> sortFields, List<String> reportNames, boolean includeTotals,
			RealTimeResultParam realTimeParam) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.constraints = constraints;
		this.maxBufferSize = maxBufferSize;
		this.mustOccurFields = mustOccurFields;
		this.sortFields = sortFields;
		this.reportNames = reportNames;
		this.includeTotals = includeTotals;
		this.realTimeParam = realTimeParam;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	@Override
	public void run() {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		Properties completed = new Properties();
		completed.setProperty("reportCompleted", "true");
		for (String report : reportNames) {
			for (String day : getDaysInRange()) {
				for (Partition p : store.getPartitionInADay(day, completed, startTime, endTime)) {
					List<Map<String, Object>> partItems = matching(store.readRecords(p, report));
					addPartitionItems(p.getPartitionTimeStamp(), partItems);
					all.addAll(partItems);
				}
			}
			if (realTimeParam != null && realTimeParam.option == IncludeRealTimeResult.YES) {
				long now = System.currentTimeMillis();
				long openStart = now - now % realTimeParam.rotationInterval;
				for (TopNReportEngine engine : realTimeParam.engines) {
					if (engine.getName().equals(report) && openStart <= endTime && now >= startTime) {
						List<Map<String, Object>> open = matching(engine.getBucketItems());
						addPartitionItems(openStart, open);
						all.addAll(open);
					}
				}
			}
		}
		List<Map<String, Object>> merged = merge(all);
		sort(merged, sortFields);
		synchronized (this) {
			items = merged.size() > maxBufferSize ? new ArrayList<Map<String, Object>>(merged.subList(0, maxBufferSize)) : merged;
			if (includeTotals) {
				for (Map<String, Object> item : merged) {
					sumInto(totals, item);
				}
			}
		}
		LogUtil.debug(clazz, "Query " + getContextId() + " of " + reportNames + ": " + merged.size() + " items");
	}

	/** Hook for each partition's (and open bucket's) matching items, by partition time. */
	protected void addPartitionItems(long partitionTime, List<Map<String, Object>> partItems) {
	}

	/** One page of the result, sorted by the page's fields or else the query's. */
	public synchronized List<Map<String, Object>> getPage(GetParameters params) {
		List<SortByField> by = params.sortByFields == null || params.sortByFields.isEmpty() ? sortFields : params.sortByFields;
		List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> item : items) {
			if (params.excludeRecWithoutSortField && !hasAll(item, by)) {
				continue;
			}
			page.add(item);
		}
		sort(page, by);
		return params.size > 0 && page.size() > params.size ? new ArrayList<Map<String, Object>>(page.subList(0, params.size)) : page;
	}

	/** The sums of the numeric fields over all items (filled when the query was asked to include totals). */
	public synchronized Map<String, Long> getTotals() {
		return new LinkedHashMap<String, Long>(totals);
	}

	private static boolean hasAll(Map<String, Object> item, List<SortByField> by) {
		for (SortByField f : by) {
			if (!item.containsKey(f.getFieldName())) {
				return false;
			}
		}
		return true;
	}

	/** The day directories of the store that the time range touches. */
	private List<String> getDaysInRange() {
		String first = Partition.getDayAndTimeDir(Math.max(0, startTime - store.getInterval()))[0];
		String last = Partition.getDayAndTimeDir(endTime)[0];
		List<String> days = new ArrayList<String>();
		String[] names = new File(store.getLocation()).list();
		if (names != null) {
			for (String day : names) {
				if (day.matches("\\d{8}") && day.compareTo(first) >= 0 && day.compareTo(last) <= 0) {
					days.add(day);
				}
			}
		}
		Collections.sort(days);
		return days;
	}

	private List<Map<String, Object>> matching(List<Map<String, Object>> in) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> item : in) {
			if (hasFields(item, mustOccurFields) && (constraints == null || constraints.matches(toRecord(item)))) {
				out.add(item);
			}
		}
		return out;
	}

	private static boolean hasFields(Map<String, Object> item, List<String> fields) {
		return fields == null || item.keySet().containsAll(fields);
	}

	/** The item as a record of catalog fields, for the constraints. */
	private static Event toRecord(Map<String, Object> item) {
		Event record = new Event();
		EvFieldCatalog catalog = EvFieldCatalog.getInstance();
		for (Map.Entry<String, Object> e : item.entrySet()) {
			EvFieldDef def = catalog.getEvFieldDefByName(e.getKey());
			if (def != null) {
				record.addField(def.getType().getInstance(def.getId(), e.getValue()));
			}
		}
		return record;
	}

	/**
	 * Items with the same values of the must-occur fields (of all text fields when there are none) become one,
	 * their numbers summed; their other fields (e.g. a rule id's name) come from the latest item.
	 */
	private List<Map<String, Object>> merge(List<Map<String, Object>> all) {
		Map<List<Object>, Map<String, Object>> byKey = new LinkedHashMap<List<Object>, Map<String, Object>>();
		for (Map<String, Object> item : all) {
			List<Object> key = new ArrayList<Object>();
			Map<String, Object> keyFields = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : item.entrySet()) {
				boolean keyField = mustOccurFields == null || mustOccurFields.isEmpty() ? !(e.getValue() instanceof Number)
						: mustOccurFields.contains(e.getKey());
				if (keyField) {
					key.add(e.getKey());
					key.add(e.getValue());
					keyFields.put(e.getKey(), e.getValue());
				}
			}
			Map<String, Object> target = byKey.get(key);
			if (target == null) {
				target = keyFields;
				byKey.put(key, target);
			}
			for (Map.Entry<String, Object> e : item.entrySet()) {
				if (e.getValue() instanceof Number) {
					Object old = target.get(e.getKey());
					target.put(e.getKey(), (old == null ? 0L : (Long) old) + ((Number) e.getValue()).longValue());
				} else {
					target.put(e.getKey(), e.getValue());
				}
			}
		}
		return new ArrayList<Map<String, Object>>(byKey.values());
	}

	protected static void sumInto(Map<String, Long> sums, Map<String, Object> item) {
		for (Map.Entry<String, Object> e : item.entrySet()) {
			if (e.getValue() instanceof Number) {
				Long old = sums.get(e.getKey());
				sums.put(e.getKey(), (old == null ? 0L : old) + ((Number) e.getValue()).longValue());
			}
		}
	}

	private static void sort(List<Map<String, Object>> list, final List<SortByField> by) {
		if (by == null || by.isEmpty()) {
			return;
		}
		Collections.sort(list, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				for (SortByField f : by) {
					Object va = a.get(f.getFieldName());
					Object vb = b.get(f.getFieldName());
					int c;
					if (va == null || vb == null) {
						c = va == vb ? 0 : (va == null ? 1 : -1);
					} else {
						c = va instanceof Number && vb instanceof Number
								? Long.compare(((Number) va).longValue(), ((Number) vb).longValue())
								: va.toString().compareTo(vb.toString());
						c = f.isDescending() ? -c : c;
					}
					if (c != 0) {
						return c;
					}
				}
				return 0;
			}
		});
	}
}
