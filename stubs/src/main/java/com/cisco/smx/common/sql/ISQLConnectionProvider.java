// Stand-in for the framework's SQL connection provider interface: hands out JDBC connections.
package com.cisco.smx.common.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface ISQLConnectionProvider {
	Connection getConnection() throws SQLException;
}
