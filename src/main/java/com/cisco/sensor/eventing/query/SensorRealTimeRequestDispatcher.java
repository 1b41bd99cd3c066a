package com.cisco.sensor.eventing.query;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.reporting.dispatcher.EventServerResponseManager;
import com.cisco.smx.reporting.dispatcher.RealTimeRequestDispatcher;
import com.cisco.smx.ui.report.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Parameters are parsed from the POST body, not the servlet query parameters, and are kept in an
 * instance map shared by the getters below.
 */
public class SensorRealTimeRequestDispatcher extends RealTimeRequestDispatcher {

	private Map<String, String> requestParameters = new HashMap<>();

	private Class<SensorRealTimeRequestDispatcher> clazz = SensorRealTimeRequestDispatcher.class;

	public SensorRealTimeRequestDispatcher(String queryString, EventServerResponseManager util) {
		super(queryString, util);
	}

	protected String getCondition(HttpServletRequest request) throws UnsupportedEncodingException, IOException {
		populateRequestParameters(request);
		return requestParameters.get("filter");
	}

	/**
	 * Reads the map filled by getCondition, so it returns null unless getCondition ran first for
	 * the same request.
	 */
	protected String getPageSize(HttpServletRequest request) {
		return requestParameters.get("pagesize");
	}

	protected String getQueueSize(HttpServletRequest request) {
		return requestParameters.get("queuesize");
	}

	/**
	 * The text before the first '&' is the main condition; the rest is split into name=value
	 * pairs. Without an '&' nothing is recorded. Values are decoded after the split, so an encoded
	 * '&' or '=' stays in its value.
	 */
	private void populateRequestParameters(HttpServletRequest request)
			throws UnsupportedEncodingException, IOException {
		String requestContent = Utils.getContentsFromPostRequest(request);

		// partition string into main condition and url parameters
		String postDataStr = requestContent;
		String urlParametersStr = "";
		if (requestContent.contains("&")) {
			postDataStr = requestContent.substring(0, requestContent.indexOf("&"));
			urlParametersStr = requestContent.substring(requestContent.indexOf("&") + 1, requestContent.length() - 1);
		}

		if (!urlParametersStr.isEmpty()) {
			String[] urlParametersList = urlParametersStr.split("&");
			for (String parameter : urlParametersList) {
				addParameters(parameter);
			}
			// add the post_data parameter
			addParameters(postDataStr);
		}

	}

	/**
	 * Split at the first '=' only, so a filter such as "SF_Action = 1" keeps its operator; a part
	 * without '=' is logged and dropped.
	 */
	private void addParameters(String parameter) throws UnsupportedEncodingException {
		String[] params = parameter.split("=", 2);
		if (params.length == 2) {
			String charset = Charset.defaultCharset().toString();
			requestParameters.put(URLDecoder.decode(params[0], charset), URLDecoder.decode(params[1], charset));
		} else
			LogUtil.error(clazz, "Invalid parameter in request: " + parameter);
	}
}
