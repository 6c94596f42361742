package com.ralnelix.platform.db;

import java.sql.Connection;
import java.sql.SQLException;

public class DbConnection180 extends DbConnection {

	@Override
	public Connection getConnection() throws SQLException {
		return conn != null ? conn : super.getConnection();
	}

	@Override
	public void closeConnection(Connection conn) {
		; //Do Nothing
	}
	
	
}
