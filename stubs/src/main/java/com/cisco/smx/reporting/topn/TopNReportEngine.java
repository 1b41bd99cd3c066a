// Stand-in for the framework's TopNReportEngine: counts the records of its event types that are included in
// reports, grouped by its group-by fields, summing its count fields, in the open bucket the rotator takes away.
// A record that has none of the engine's count fields (when it has some), or that the report's filter does not
// match, is not counted.
package com.cisco.smx.reporting.topn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.constraint.ConstraintHelper;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;
import com.cisco.smx.reporting.config.XmlReportConfig;
import com.cisco.smx.reporting.query.PagenateQuery;

public class TopNReportEngine {
	/** Item key of the number of records an item counts. */
	public static final String RECORD_COUNT = "count";

	private final String name;
	private final Set<Long> eventTypeIds = new HashSet<Long>();
	private final List<String> groupBy;
	private final List<String> countFields;
	private final FieldConstraints filter;
	private volatile boolean disabled;
	private Map<List<String>, Map<String, Object>> bucket = new LinkedHashMap<List<String>, Map<String, Object>>();

	public TopNReportEngine(XmlReportConfig config) {
		this.name = config.name;
		for (String type : config.eventTypes) {
			String[] parts = type.trim().split(":");
			eventTypeIds.add(EvTypeIdUtils.getEvTypeId(EvType.valueOf(parts[0]), Integer.parseInt(parts[1])));
		}
		this.groupBy = new ArrayList<String>(config.groupBy);
		this.countFields = new ArrayList<String>(config.countFields);
		this.filter = config.filter == null ? null : ConstraintHelper.getFilter(config.filter, false);
	}

	public String getName() {
		return name;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	/** The fields the top-N order is driven by: the summed fields, largest first. */
	public Collection<? extends PagenateQuery.SortByField> getDrivingFields() {
		List<PagenateQuery.SortByField> fields = new ArrayList<PagenateQuery.SortByField>();
		for (String f : countFields) {
			fields.add(new PagenateQuery.SortByField(f, true));
		}
		fields.add(new PagenateQuery.SortByField(RECORD_COUNT, true));
		return fields;
	}

	/** Counts the record when it is of this engine's types, included in reports and has every group-by field. */
	public void process(QueryRecord record) {
		if (disabled || !record.isIncludeInReport() || !eventTypeIds.contains(record.getEventTypeId())) {
			return;
		}
		EvFieldCatalog catalog = EvFieldCatalog.getInstance();
		long[] counts = new long[countFields.size()];
		boolean adds = countFields.isEmpty();
		for (int i = 0; i < counts.length; i++) {
			EvField field = field(catalog, record, countFields.get(i));
			if (field != null && field.getValue() instanceof Number) {
				counts[i] = ((Number) field.getValue()).longValue();
				adds = true;
			}
		}
		if (!adds || (filter != null && !filter.matches(record))) {
			return;
		}
		List<String> key = new ArrayList<String>(groupBy.size());
		for (String f : groupBy) {
			EvField field = field(catalog, record, f);
			if (field == null || field.getValue() == null) {
				return;
			}
			key.add(field.getDisplayString());
		}
		synchronized (this) {
			Map<String, Object> item = bucket.get(key);
			if (item == null) {
				item = new LinkedHashMap<String, Object>();
				for (int i = 0; i < groupBy.size(); i++) {
					item.put(groupBy.get(i), key.get(i));
				}
				for (String f : countFields) {
					item.put(f, 0L);
				}
				item.put(RECORD_COUNT, 0L);
				bucket.put(key, item);
			}
			for (int i = 0; i < counts.length; i++) {
				item.put(countFields.get(i), (Long) item.get(countFields.get(i)) + counts[i]);
			}
			item.put(RECORD_COUNT, (Long) item.get(RECORD_COUNT) + 1);
		}
	}

	private static EvField field(EvFieldCatalog catalog, QueryRecord record, String fieldName) {
		EvFieldDef def = catalog.getEvFieldDefByName(fieldName);
		return def == null ? null : record.getField(def.getId());
	}

	/** Takes the open bucket's items away and opens an empty bucket. */
	public synchronized List<Map<String, Object>> rotateBucket() {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(bucket.values());
		bucket = new LinkedHashMap<List<String>, Map<String, Object>>();
		return items;
	}

	/** Copies of the open bucket's items. */
	public synchronized List<Map<String, Object>> getBucketItems() {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> item : bucket.values()) {
			items.add(new LinkedHashMap<String, Object>(item));
		}
		return items;
	}
}
