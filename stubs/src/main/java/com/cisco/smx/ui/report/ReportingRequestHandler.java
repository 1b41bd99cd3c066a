// Stand-in for the UI framework's ReportingRequestHandler: turns a reports request into what ReportsUIDispatcher
// reads - a filter's validation, a dashboard page's queries or one report's detail query.
package com.cisco.smx.ui.report;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.springframework.context.ApplicationContext;

import com.cisco.smx.eventing.event.fields.constraint.ConstraintHelper;
import com.cisco.smx.ui.eventing.view.FilterValueValidationResponse;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;

public class ReportingRequestHandler {
	public static final String FILTER_VALIDATION_TARGET = "analyze/events/Filtering/isvalid/EventViewer.json";
	private final ReportDataProvider provider;

	/** @param context the web application's context; the reports need nothing of it */
	public ReportingRequestHandler(ReportDataProvider provider, ApplicationContext context) {
		this.provider = provider;
	}

	/**
	 * The filter validation target takes the parameter filter; dashboard/compositepagedata takes pageId,
	 * detaildata takes reportId; both take startTime, endTime (ms), filter, includeRealtime (0/1), size, sort.
	 *
	 * @return validationResponse, compositePageData or compositeReportQueryData; valid=false with an error when the
	 *         page or report is unknown; empty for any other target
	 */
	public Map<String, Object> handleRequest(String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) {
		Map<String, Object> data = new HashMap<String, Object>();
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
			params.put(e.getKey(), e.getValue()[0]);
		}
		if (FILTER_VALIDATION_TARGET.equalsIgnoreCase(target)) {
			String filter = params.get("filter");
			try {
				ConstraintHelper.getFilter(filter, false);
				data.put("validationResponse", new FilterValueValidationResponse(filter, true, null));
			} catch (RuntimeException e) {
				data.put("validationResponse", new FilterValueValidationResponse(filter, false, e.getMessage()));
			}
		} else if (target.contains("dashboard/compositepagedata")) {
			CompositePageData page = provider.getCompositePageData(params.get("pageId"), params);
			putOrInvalid(data, "compositePageData", page, "pageId", params);
		} else if (target.contains("detaildata")) {
			CompositeReportQueryData report = provider.getCompositeReportQueryData(params.get("reportId"), params);
			putOrInvalid(data, "compositeReportQueryData", report, "reportId", params);
			if (report != null) {
				data.put("reportId", params.get("reportId"));
			}
		}
		return data;
	}

	private static void putOrInvalid(Map<String, Object> data, String key, Object value, String idParam,
			Map<String, String> params) {
		if (value == null) {
			data.put("valid", false);
			data.put("error", System.getProperty("invalidDescriptorErrorMessage", "Unknown report") + ": " + idParam + "="
					+ params.get(idParam));
		} else {
			data.put(key, value);
		}
	}
}
