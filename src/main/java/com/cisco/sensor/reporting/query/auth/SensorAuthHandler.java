package com.cisco.sensor.reporting.query.auth;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.mina.util.ExpiringMap;
import org.eclipse.jetty.server.Request;

public class SensorAuthHandler implements IAuthenticationHandler 
{
	public static final String SESSION_ID_COOKIE_NAME = "CGISESSID";
	public static final String KEY_USER_NAME = "userName";
	
	protected Map<String, UserSession> userSessions = null;
	
	protected int cachedSessionTimeToLiveSecs = 5*60;
	protected int cachedSessionExpireIntervalSecs = 100;
	
	protected SensorSessionsTableHandler sessionsTableHandler;
	
	public SensorAuthHandler(SensorSessionsTableHandler sessionsTableHandler, int cachedSessionTimeToLiveSecs, int cachedSessionExpireIntervalSecs)
	{
		this.cachedSessionTimeToLiveSecs = cachedSessionTimeToLiveSecs;
		this.cachedSessionExpireIntervalSecs = cachedSessionExpireIntervalSecs;
		
		userSessions = new ExpiringMap<String, UserSession>(cachedSessionTimeToLiveSecs, cachedSessionExpireIntervalSecs);
		
		this.sessionsTableHandler = sessionsTableHandler;
	}
	
	public UserSession getSession(HttpServletRequest request)
	{
		String sessionId = getSessionIdFromRequest(request);
		return sessionId == null ? null : userSessions.get(sessionId);
	}
	
	public synchronized void removeSession(String sessionId)
	{
		userSessions.remove(sessionId);
	}
	
	@Override
	public void authenticateRequest(String target,
			Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws AuthFailedException {
		
		if (null != target && target.startsWith("/eventing/"))
		{// authenticate the eventing request
			authEventingRequest(target, baseRequest, request, response);
		}
		else if (null != target && target.startsWith("/eventadmin/"))
		{
			return; // authentication is turned off for the eventadmin API
		}
		else
		{
			throw new AuthFailedException("Unknown URL: " + target);
		}
	}
	
	protected void authEventingRequest(String target,
			Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws AuthFailedException
	{
		// validate the session and set the username as a request attribute
		String sessionId = getSessionIdFromRequest(request);
		
		if (sessionId == null || sessionId.length() == 0)
		{
			throw new AuthFailedException("Failed to get session ID from the request!");
		}
		else
		{
			UserSession s = userSessions.get(sessionId);
			if (s != null)
			{
				// find the session object and check whether the session is expired already or not
				Date now = new Date();
				long milSecDiff = now.getTime() - s.getLastAccessTime().getTime();
				
				if (s.getSessionTimeoutMiliSecs() <= 0 || milSecDiff <= s.getSessionTimeoutMiliSecs())
				{// it is still a legal session
					request.setAttribute(KEY_USER_NAME, s.getUserName());
					s.setLastAccessTime(now);
					
					return; // the authentication is done here and return now
				}
			}
			
			// the cached session is null or expired, read from the database
			s = getUserSessionFromDB(sessionId);
			if (s == null)
			{
				removeSession(sessionId);
				throw new AuthFailedException("Not a valid session ID from database: " + sessionId);
			}
			else
			{
				// validate the session is timed out or not according to its timeout value
				Date now = new Date();
				long milSecDiff = now.getTime() - s.getLastAccessTime().getTime();
				if (s.getSessionTimeoutMiliSecs() < milSecDiff && s.getSessionTimeoutMiliSecs() > 0)
				{// this session is timed out
					throw new AuthFailedException("The session in DB has exceeded its own timeout value");
				}
				else
				{// save the session in the memory cache for later use
					request.setAttribute(KEY_USER_NAME, s.getUserName());
					s.setLastAccessTime(now);
					userSessions.put(sessionId, s);
				}
			}
		}
	}
	
	protected String getSessionIdFromRequest(HttpServletRequest request)
	{
		Cookie[] cookies = request.getCookies();
		if (cookies == null)
		{// no cookies (the session ID) in the request, return null here
			return null;
		}
		else
		{// get the session ID value from the cookies of the request
			for (Cookie cookie : cookies)
			{
				if (SESSION_ID_COOKIE_NAME.equalsIgnoreCase(cookie.getName()))
				{
					return cookie.getValue();
				}
			}
			return null;
		}
	}
	
	protected UserSession getUserSessionFromDB(String sessionId)
	{
		return sessionsTableHandler.getUserSessionFromDbTable(sessionId);
	}
}
