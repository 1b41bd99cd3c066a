package com.cisco.sensor.reporting.query.auth;

import java.util.Date;

/**
 * Session data used by Sensor to find out the session and username of a request
 *
 */
public class UserSession
{
	private String sessionId;
	private String userName;
	private Date lastAccessTime;
	private long sessionTimeoutMiliSecs;
	private String sfActionId; // action ID found in the session string
	
	public UserSession(String sessionId, String userName, Date lastAccessTime, long sessionTimeoutMiliSecs, String sfActionId)
	{
		this.sessionId = sessionId;
		this.userName = userName;
		this.lastAccessTime = lastAccessTime;
		this.sessionTimeoutMiliSecs = sessionTimeoutMiliSecs;
		this.sfActionId = sfActionId;
	}
	
	public String getSessionId()
	{
		return this.sessionId;
	}
	
	public String getUserName()
	{
		return this.userName;
	}
	
	public Date getLastAccessTime()
	{
		return this.lastAccessTime;
	}
	
	public long getSessionTimeoutMiliSecs()
	{
		return this.sessionTimeoutMiliSecs;
	}
	
	public void setLastAccessTime(Date t)
	{
		this.lastAccessTime = t;
	}
	
	public String getSfActionId()
	{
		return this.sfActionId;
	}
}
