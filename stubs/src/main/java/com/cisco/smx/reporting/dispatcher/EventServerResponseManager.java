// Stand-in for the reporting framework's EventServerResponseManager: writes the JSON answers (Gson).
package com.cisco.smx.reporting.dispatcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Answers are HTTP 200 with a JSON object: {@code target}, {@code valid}, {@code message} and either
 * {@code error} or {@code data}.
 */
public class EventServerResponseManager {
	private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	public void okResponse(String target, boolean valid, String message, String error, HttpServletResponse response)
			throws IOException {
		Map<String, Object> answer = answer(target, valid, message);
		answer.put("error", error);
		okResponse(gson.toJson(answer), response);
	}

	public void okResponse(String target, boolean valid, String message, Map<String, Object> data,
			HttpServletResponse response) throws IOException {
		Map<String, Object> answer = answer(target, valid, message);
		answer.put("data", data);
		okResponse(gson.toJson(answer), response);
	}

	public void okResponse(String json, HttpServletResponse response) throws IOException {
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(json);
		response.getWriter().flush();
	}

	private static Map<String, Object> answer(String target, boolean valid, String message) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("target", target);
		answer.put("valid", valid);
		answer.put("message", message);
		return answer;
	}
}
