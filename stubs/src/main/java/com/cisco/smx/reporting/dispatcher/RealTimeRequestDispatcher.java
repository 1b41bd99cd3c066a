// Stand-in for the reporting framework's RealTimeRequestDispatcher: answers a real-time query from the recent events.
package com.cisco.smx.reporting.dispatcher;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.realtime.RealTimeManager;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.constraint.ConstraintHelper;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * Parameters: {@code filter} (see ConstraintHelper), {@code pagesize} (events to return, default
 * {@value #DEFAULT_PAGE_SIZE}) and {@code queuesize} (events the reader keeps, default the page size).
 * The answer's data holds {@code events} (each the event type id and its fields' display strings by
 * field name) and {@code count}.
 */
public class RealTimeRequestDispatcher extends QueryRequestDispatcher {
	private static final String clazz = RealTimeRequestDispatcher.class.getName();
	public static final int DEFAULT_PAGE_SIZE = 25;

	public RealTimeRequestDispatcher(String queryString, EventServerResponseManager responseManager) {
		super(queryString, responseManager);
	}

	protected String getCondition(HttpServletRequest request) throws IOException {
		return request.getParameter("filter");
	}

	protected String getPageSize(HttpServletRequest request) {
		return request.getParameter("pagesize");
	}

	protected String getQueueSize(HttpServletRequest request) {
		return request.getParameter("queuesize");
	}

	@Override
	public void handleRequest(String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		// the condition first: a subclass may read all parameters while getting it
		String condition = getCondition(request);
		String pageSizeText = getPageSize(request);
		String queueSizeText = getQueueSize(request);
		FieldConstraints constraints;
		int pageSize;
		int queueSize;
		try {
			constraints = ConstraintHelper.getFilter(condition, false);
			pageSize = pageSizeText == null ? DEFAULT_PAGE_SIZE : Integer.parseInt(pageSizeText.trim());
			queueSize = queueSizeText == null ? pageSize : Integer.parseInt(queueSizeText.trim());
			if (pageSize <= 0 || queueSize < pageSize) {
				throw new IllegalArgumentException("Invalid page size " + pageSize + " or queue size " + queueSize);
			}
		} catch (IllegalArgumentException e) {
			_responseManager.okResponse(target, false, "error", e.getMessage(), response);
			return;
		}
		RealTimeManager realTimeManager = EvEventSystem.getInstance().getRealTimeManager();
		List<QueryRecord> records;
		try {
			if (realTimeManager == null) {
				throw new IllegalStateException("No real-time manager is running");
			}
			records = realTimeManager.readEvents("RealTimeQuery", pageSize, queueSize, constraints);
		} catch (IllegalStateException e) {
			LogUtil.error(clazz, e.getMessage());
			_responseManager.okResponse(target, false, "error", e.getMessage(), response);
			return;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServletException(e);
		}
		List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
		for (QueryRecord record : records) {
			Map<String, Object> event = new LinkedHashMap<String, Object>();
			event.put("eventTypeId", record.getEventTypeId());
			for (EvField field : record.getFields()) {
				event.put(field.getFieldName() != null ? field.getFieldName() : String.valueOf(field.getId()),
						field.getDisplayString());
			}
			events.add(event);
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("events", events);
		data.put("count", events.size());
		_responseManager.okResponse(target, true, "has data", data, response);
	}
}
