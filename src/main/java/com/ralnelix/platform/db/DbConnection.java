/*
 * Opens JDBC connections from a map of string parameters. Every entry, including driver and url,
 * is copied into the connection Properties, the driver class named by "driver" is loaded, and
 * DriverManager connects to "url". Each getConnection call opens a new connection, which
 * closeConnection closes; the protected conn field is not used here.
 */
package com.ralnelix.platform.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class DbConnection {
	private static Logger logger = Logger.getLogger(DbConnection.class);

	protected Map<String, String> parameters = new HashMap<String, String>();
	protected Connection conn = null;

	public Connection getConnection() throws SQLException {
		//每次调用各自取得连接，不经共享的属性传递
		Connection conn = null;
		try {
			Properties prop = new Properties();
			Set<Map.Entry<String, String>> items = this.parameters.entrySet();
			Iterator<Map.Entry<String, String>> iter = items.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> item = iter.next();
				prop.setProperty(item.getKey(), item.getValue());
			}
			Class.forName(parameters.get("driver"));
			conn = DriverManager.getConnection(
					parameters.get("url"), prop);
		} catch (ClassNotFoundException e) {
			logger.error("加载数据库驱动失败! --> " + e.getMessage());
			throw new SQLException(e);
		} catch (SQLException e) {
			logger.error("获取数据库连接失败! --> " + e.getMessage());
			throw e;
		}
		return conn;
	}

	public void closeConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
				logger.error("关闭数据库连接失败! --> " + e.getMessage());
			}
		}
	}

	/**
	 * Replaces the map by reference, so later changes the caller makes to it affect the next
	 * getConnection.
	 */
	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public String getParameter(String key) {
		if (parameters == null) {
			return null;
		} else {
			return parameters.get(key);
		}
	}

}
