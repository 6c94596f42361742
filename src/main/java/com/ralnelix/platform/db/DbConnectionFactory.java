/*
 * Static holder for the process-wide DbConnection. setConnection must run first; until then
 * getConnection logs an error and returns null, and closeConnection does nothing. The installed
 * subclass decides whether each call gets a new connection or a shared one.
 */
package com.ralnelix.platform.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbConnectionFactory {
	private static Logger logger = Logger.getLogger(DbConnectionFactory.class);
	private static DbConnection connection = null;

	public DbConnectionFactory() {
	}

	public static Connection getConnection() throws SQLException {
		if (connection == null) {
			logger.error("DbConnection Not Correctly Created.");
			return null;
		} else {
			return connection.getConnection();
		}
	}

	public static void closeConnection(Connection conn) {
		if (connection != null) {
			connection.closeConnection(conn);
		}
	}

	public static void setConnection(DbConnection conn) {
		connection = conn;
	}

	public static String getParameter(String key) {
		if (connection == null) {
			return null;
		} else {
			return connection.getParameter(key);
		}
	}

}
