package com.pelreria.paylink.persist.dbManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens and closes the JDBC connections DatabaseManager works with; failures are logged, not
 * thrown.
 */
public class DatabaseConnector {
	private static final Logger LOG = LoggerFactory.getLogger(DatabaseConnector.class);

	/**
	 * Returns null when the connection cannot be made, e.g. a wrong user or password.
	 */
	public static Connection getDBConnection(String databaseUrl, String user, String password) {
		try {
			// The caller owns the connection and must close it, e.g. through closeDBConnection.
			return DriverManager.getConnection(databaseUrl, user, password);
		} catch (SQLException e) {
			// The message names the URL and user, not the password.
			LOG.error("SQL Exception occured while connecting to " + databaseUrl + " as " + user + ": " + e);
			return null;
		}
	}

	public static void closeDBConnection(Connection connection) {
		try {
			// Null and already closed connections are skipped, so a second call does nothing.
			if (connection != null && !connection.isClosed())
				connection.close();
		} catch (SQLException e) {
			LOG.error("SQL Exception occured while closing the connection: " + e);
		}
	}
}
