/*
 * Looks up the stored session text for an ID, reading the first column of the first matching row
 * through a prepared statement, and hands that text to the parser to build a UserSession. Null
 * comes back for a blank ID, a missing row, a logged SQL error, or text the parser rejects.
 */
package com.cisco.sensor.reporting.query.auth;

import com.cisco.smx.common.sql.ISQLConnectionProvider;
import com.cisco.smx.common.util.LogUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SensorSessionsTableHandler
{
	
	protected ISQLConnectionProvider sqlConnProvider = null;
	protected SensorSessionParser sessionParser = null;
	
	public final static String QUERY_SQL = "select a_session from sessions where id = ?";
	
	public SensorSessionsTableHandler(ISQLConnectionProvider sqlConnProvider, SensorSessionParser sessionParser)
	{
		this.sqlConnProvider = sqlConnProvider;
		this.sessionParser = sessionParser;
	}
	
	public UserSession getUserSessionFromDbTable(String sessionId)
	{
		// get the session from the sessions DB, parse it and return it
		if (sessionId == null || sessionId.trim().isEmpty())
		{
			// Blank or whitespace-only IDs skip the database round trip entirely.
			return null;
		}
		else
		{
			// get the session object as a string from the database
			String sessionStr = getSessionObjFromDb(sessionId);
			
			// Null here means either no matching row or a SQLException, which getSessionObjFromDb
			// logs instead of throwing.
			if (sessionStr == null)
			{
				return null;
			}
			else
			{
				return sessionParser.parseSessionStr(sessionStr);
			}
		}
	}
	
	private String getSessionObjFromDb(String sessionId)
	{
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;

		String sessionStr = null;

		try {
			connection = sqlConnProvider.getConnection(); 
			statement = connection.prepareStatement(QUERY_SQL);
			statement.setString(1, sessionId);

			rs = statement.executeQuery();

			// If several rows share the ID, only the first one is used.
			if (rs.next()) {
				sessionStr = rs.getString(1);
			}
			
		} catch (SQLException e) {
			LogUtil.error(this.getClass().getName(),
					"Error query sessions DB",
					e);
		} finally {
			// Resources close in reverse order of opening, each in its own try, so one failed
			// close still lets the rest close.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					LogUtil.error(this.getClass().getName(),
							"Got exception", e);
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					LogUtil.error(this.getClass().getName(),
							"Got exception", e);
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					LogUtil.error(this.getClass().getName(),
							"Got exception", e);
				}
			}
		}

		return sessionStr;
	}
}
