package com.cisco.sensor.reporting.query.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * Checks the session of the requests and keeps the user sessions found
 */
public interface IAuthenticationHandler
{
	/**
	 * Pass the request when its target needs no session or its session is valid
	 * 
	 * @throws AuthFailedException when the request is not authenticated
	 */
	public void authenticateRequest(String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws AuthFailedException;
	
	/**
	 * @return the cached session of the request, or null
	 */
	public UserSession getSession(HttpServletRequest request);
	
	/**
	 * Remove a session from the cache
	 */
	public void removeSession(String sessionId);
	
	public static class AuthFailedException extends Exception
	{
		private static final long serialVersionUID = 1L;
		
		public AuthFailedException(String message)
		{
			super(message);
		}
	}
}
