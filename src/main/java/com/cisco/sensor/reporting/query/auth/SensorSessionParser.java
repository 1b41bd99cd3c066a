package com.cisco.sensor.reporting.query.auth;

import com.cisco.smx.common.util.LogUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Date;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SensorSessionParser 
{
	public static final char LEFT_BRACE = '{';
	public static final char RIGHT_BRACE = '}';
	
	public static final String EQ_GT = "=>";
	public static final String COLON = ":";
	
	public static final String KEY_SESSION_ID = "_SESSION_ID";
	public static final String KEY_USER_NAME = "username";
	public static final String KEY_LAST_ACCESS_TIME = "_SESSION_ATIME";
	public static final String KEY_SESSION_EXPIRE_CHECK = "session_expire_check";
	public static final String KEY_SESSION_EXPIRE_LIST = "_SESSION_EXPIRE_LIST";
	public static final String KEY_SF_ACTION_ID = "sf_action_id";
	
	public static final Pattern PATTERN_SESSION_ID = Pattern.compile("'_SESSION_ID'\\s*:\\s*'(\\w*)'");
	public static final Pattern PATTERN_USER_NAME = Pattern.compile("'username'\\s*:\\s*'([^']*)'");
	public static final Pattern PATTERN_LAST_ACCESS_TIME = Pattern.compile("'_SESSION_ATIME'\\s*:\\s*(\\d*)");
	public static final Pattern PATTERN_SESSION_EXPIRE_CHECK = Pattern.compile("'_SESSION_EXPIRE_LIST'\\s*:\\s*\\{'session_expire_check'\\s*:\\s*(\\d*)");
	public static final Pattern PATTERN_SF_ACTION_ID = Pattern.compile("'sf_action_id'\\s*:\\s*'(\\w*)'");

	public UserSession parseSessionStr(String sessionStr)
	{
		// the original sessionStr is a hash dump like this:
		// {'_SESSION_ID' => '...', 'username' => '...', '_SESSION_ATIME' => 1234567890,
		//  '_SESSION_EXPIRE_LIST' => {'session_expire_check' => 259200, ...}, 'sf_action_id' => '...', ...}
		
		// we need to strip off everything in front of the first left brace and after the last right brace
		int startIdx = sessionStr.indexOf(LEFT_BRACE);
		int endIdx = sessionStr.lastIndexOf(RIGHT_BRACE);
		
		String stripped = sessionStr.substring(startIdx, endIdx+1);
		stripped = stripped.replace(EQ_GT, COLON); // the original string has "=>"
		
		JsonElement jsonElem = null;
		JsonParser jsonParser = new JsonParser();
		try 
		{
			jsonElem = jsonParser.parse(stripped);
		}
		catch (JsonParseException e) 
		{
			Logger logger = Logger.getLogger(this.getClass().getName());
			if (logger.isLoggable(LogUtil.DEBUG)) {
				LogUtil.debug(getClass().getName(),	"Failed to parse session string as json");
			}
			// try parsing it as simple string and use regex to find the key info we need from it
			return parseAsString(stripped);
		}
		catch (Exception parseExp) 
		{
			LogUtil.error(getClass().getName(), "Failed to parse session string", parseExp);
			return null;
		}
		
		if (jsonElem == null || !jsonElem.isJsonObject())
		{
			LogUtil.error(getClass().getName(), "Failed to get JsonObject from session string");
			return null;
		}
		else
		{
			// get all the key data from this session string
			UserSession session = null;
			
			try 
			{
				session = fromJsonObject(jsonElem.getAsJsonObject());
			} 
			catch (Exception e) 
			{
				LogUtil.error(getClass().getName(), "Failed to construct UserSession object from Json object", e);
			}
			
			return session;
		}
	}
	
	private UserSession fromJsonObject(JsonObject jsonObj)
	{
		JsonPrimitive sessionIdJson = null;
		JsonPrimitive userNameJson = null;
		JsonPrimitive lastAccessTimeJson = null;
		JsonObject sessionExpireListObj = null;
		JsonPrimitive sessionTimeoutJson = null;
		JsonPrimitive sfActionIdJson = null;
		
		try 
		{
			sessionIdJson = jsonObj.getAsJsonPrimitive(KEY_SESSION_ID);
			userNameJson = jsonObj.getAsJsonPrimitive(KEY_USER_NAME);
			lastAccessTimeJson = jsonObj.getAsJsonPrimitive(KEY_LAST_ACCESS_TIME);
			sfActionIdJson = jsonObj.getAsJsonPrimitive(KEY_SF_ACTION_ID);
			
			sessionExpireListObj = jsonObj.getAsJsonObject(KEY_SESSION_EXPIRE_LIST);
			
			sessionTimeoutJson = sessionExpireListObj == null ? null : sessionExpireListObj.getAsJsonPrimitive(KEY_SESSION_EXPIRE_CHECK);
		}
		catch (Exception ex) 
		{
			LogUtil.error(getClass().getName(), "Failed to find top-level members from json object", ex);
			return null;
		}
		
		if (sessionIdJson == null || userNameJson == null || lastAccessTimeJson == null || sfActionIdJson == null)
		{
			LogUtil.error(getClass().getName(), "Following fields are not all found: sessionId, userName, lastAccessTime, sfActionId in json object");
			return null;
		}
		else
		{
			String sfActionId = sfActionIdJson.getAsString();
			String sessionId = sessionIdJson.getAsString();
			String userName = userNameJson.getAsString();
			// the last access time needs to be converted from second to milliseconds
			long lastAccessTimeSecs = lastAccessTimeJson.getAsLong();
			
			if (lastAccessTimeSecs <= 0)
			{
				LogUtil.error(getClass().getName(), "Failed to find last-access-time from json object");
				return null;
			}
			
			long sessionTimeoutSecs = Long.MAX_VALUE / 1000; // set the default to a very large number
			
			if (sessionTimeoutJson != null)
			{
				sessionTimeoutSecs = sessionTimeoutJson.getAsLong();
			}
			
			return new UserSession(sessionId, userName, new Date(lastAccessTimeSecs * 1000), sessionTimeoutSecs * 1000, sfActionId);
		}
	}
	
	private UserSession parseAsString(String strippedSessionString)
	{
		String sessionId = null;
		String username = null;
		long lastAccessTimeSecs = -1;
		String sfActionId = null;
		
		Matcher sessionIdMatcher = PATTERN_SESSION_ID.matcher(strippedSessionString);
		if (sessionIdMatcher.find()) // look for the first occurrence because we should have the same session ID all over the entire table 
		{
			sessionId = sessionIdMatcher.group(1);
		}
		
		Matcher usernameMatcher = PATTERN_USER_NAME.matcher(strippedSessionString);
		if (usernameMatcher.find()) // look for the first occurrence
		{
			username = usernameMatcher.group(1);
		}
		
		Matcher lastAccessTimeMatcher = PATTERN_LAST_ACCESS_TIME.matcher(strippedSessionString);
		if (lastAccessTimeMatcher.find()) // look for the first occurrence
		{
			// make sure the value here needs to be converted from second to milliseconds
			lastAccessTimeSecs = Long.parseLong(lastAccessTimeMatcher.group(1));
		}
		
		Matcher sfActionIdMatcher = PATTERN_SF_ACTION_ID.matcher(strippedSessionString);
		if (sfActionIdMatcher.find()) // look for the first occurrence
		{
			sfActionId = sfActionIdMatcher.group(1);
		}
		
		if (sessionId == null || username == null || sfActionId == null)
		{
			LogUtil.error(getClass().getName(), "Following fields are not all found: sessionId, userName, sfActionId in stripped session string");
			return null;
		}
		else
		{
			if (lastAccessTimeSecs <= 0)
			{
				LogUtil.error(getClass().getName(), "Failed to find last-access-time from stripped session string");
				return null;
			}
			
			long sessionTimeoutSecs = Long.MAX_VALUE / 1000; // set the default to a very large number
			Matcher sessionExpireCheckMatcher = PATTERN_SESSION_EXPIRE_CHECK.matcher(strippedSessionString);
			if (sessionExpireCheckMatcher.find()) 
			{
				sessionTimeoutSecs = Long.parseLong(sessionExpireCheckMatcher.group(1));
			}
			else
			{
				Logger logger = Logger.getLogger(this.getClass().getName());
				if (logger.isLoggable(LogUtil.DEBUG)) {
					LogUtil.debug(getClass().getName(),	"Failed to find session timeout secs from stripped session string");
				}
			}
			
			return new UserSession(sessionId, username, new Date(lastAccessTimeSecs * 1000), sessionTimeoutSecs * 1000, sfActionId);
		}
	}
}
