package com.ralnelix.platform.db;

import java.sql.Connection;

public class DbConnection180 extends DbConnection {

	@Override
	public Connection getConnection() {
		return conn;
	}

	@Override
	public void closeConnection(Connection conn) {
		; //Do Nothing
	}
	
	
}
