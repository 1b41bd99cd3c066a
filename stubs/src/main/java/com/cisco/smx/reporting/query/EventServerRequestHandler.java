// Stand-in for the reporting framework's EventServerRequestHandler: hands each request to the dispatcher of its prefix.
package com.cisco.smx.reporting.query;

import com.cisco.smx.reporting.dispatcher.EventServerResponseManager;
import com.cisco.smx.reporting.dispatcher.QueryRequestDispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * The first dispatcher whose prefix starts the target gets the target without the prefix.
 */
public class EventServerRequestHandler {
	protected EventServerResponseManager responseManager = new EventServerResponseManager();
	protected List<QueryRequestDispatcher> _dispatchers = new ArrayList<QueryRequestDispatcher>();

	public EventServerRequestHandler() {
	}

	protected void init() {
		initNonDefaultDispatchers(responseManager);
	}

	/** The base handler has no dispatchers of its own; subclasses add theirs. */
	protected void initNonDefaultDispatchers(EventServerResponseManager responseManager) {
	}

	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		for (QueryRequestDispatcher dispatcher : _dispatchers) {
			String prefix = dispatcher.getQueryString();
			if (target.startsWith(prefix)) {
				dispatcher.handleRequest(target.substring(prefix.length()), baseRequest, request, response);
				return;
			}
		}
		responseManager.okResponse(target, false, "error", "No dispatcher for " + target, response);
	}
}
