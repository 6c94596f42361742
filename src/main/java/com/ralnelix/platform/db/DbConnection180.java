/*
 * Shares one connection that is opened on first use. getConnection is synchronized so only one is
 * ever created, and closeConnection keeps it open, rolling back uncommitted work and restoring
 * auto-commit for the next user.
 */
package com.ralnelix.platform.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbConnection180 extends DbConnection {
	private static Logger logger = Logger.getLogger(DbConnection180.class);

	@Override
	public synchronized Connection getConnection() throws SQLException {
		if (conn == null) {
			conn = super.getConnection();
		}
		return conn;
	}

	@Override
	public void closeConnection(Connection conn) {
		//连接保持打开，撤销未提交的操作并恢复自动提交
		try {
			if (conn != null && !conn.getAutoCommit()) {
				conn.rollback();
				conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			logger.error("closeConnection", e);
		}
	}
	
	
}
