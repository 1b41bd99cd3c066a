// Stand-in for the reporting framework's QueryRequestDispatcher: handles the targets under its prefix.
package com.cisco.smx.reporting.dispatcher;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public abstract class QueryRequestDispatcher {
	protected final String _queryString;
	protected EventServerResponseManager _responseManager;

	/**
	 * @param queryString the target prefix this dispatcher handles
	 */
	public QueryRequestDispatcher(String queryString, EventServerResponseManager responseManager) {
		this._queryString = queryString;
		this._responseManager = responseManager;
	}

	public String getQueryString() {
		return _queryString;
	}

	/**
	 * @param target the request target without this dispatcher's prefix
	 */
	public abstract void handleRequest(String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException;
}
