// Stand-in for the reporting framework's MatchAllErrorEngineDispatcher: the last dispatcher, for unknown targets.
package com.cisco.smx.reporting.dispatcher;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class MatchAllErrorEngineDispatcher extends QueryRequestDispatcher {
	public static final String MSG_UNKNOWN_TARGET = "Unknown request target";

	public MatchAllErrorEngineDispatcher(EventServerResponseManager responseManager) {
		super("", responseManager);
	}

	@Override
	public void handleRequest(String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		_responseManager.okResponse(target, false, "error", MSG_UNKNOWN_TARGET + ": " + target, response);
	}
}
