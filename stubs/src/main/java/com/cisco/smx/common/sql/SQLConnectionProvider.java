// Stand-in for the framework's SQL connection provider: a new JDBC connection per call (DriverManager).
package com.cisco.smx.common.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class SQLConnectionProvider implements ISQLConnectionProvider {
	private final String jdbcUrl;
	private final String user;
	private final String password;
	private final boolean readOnly;

	/**
	 * Loads the driver class; each getConnection opens a connection to jdbcUrl as user, read-only when asked.
	 */
	public SQLConnectionProvider(String driverClass, String jdbcUrl, String user, String password, boolean readOnly) {
		try {
			Class.forName(driverClass);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("JDBC driver not found: " + driverClass, e);
		}
		this.jdbcUrl = jdbcUrl;
		this.user = user;
		this.password = password;
		this.readOnly = readOnly;
	}

	@Override
	public Connection getConnection() throws SQLException {
		Connection conn = DriverManager.getConnection(jdbcUrl, user, password);
		conn.setReadOnly(readOnly);
		return conn;
	}
}
