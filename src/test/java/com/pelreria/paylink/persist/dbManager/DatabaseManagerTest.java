/*
 * Each test gets its own in-memory HSQLDB server on a free port and stops it afterwards, so no
 * schema carries over between tests. The test runs the set-up job's main method with the changelog
 * that ships. It then checks over JDBC the static user's schema, the table count and a sample of
 * the seeded rows. Finally it runs the job a second time and compares the row count of every table
 * before and after.
 */
package com.pelreria.paylink.persist.dbManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelreria.paylink.persist.TestDatabase;
import com.pelreria.paylink.persist.util.PersistenceConstants;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.hsqldb.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatabaseManagerTest {

	private Server server;

	@BeforeEach
	void startServer() throws Exception {
		server = TestDatabase.startServer();
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	@Test
	void setsUpUserSchemaTablesAndSeedRowsAndASecondRunChangesNothing() throws Exception {
		DatabaseManager.main(TestDatabase.setupArguments(server));

		String url = TestDatabase.url(server);
		// The default SA account with an empty password gets null back instead of a connection,
		// which shows the job removed that login.
		assertNull(DatabaseConnector.getDBConnection(url, "SA", ""), "SA is dropped");
		List<String> first;
		try (Connection connection = connect(url)) {
			// The static user's initial schema is PAYLINK, so the unqualified table names in the
			// queries below resolve there.
			assertEquals("PAYLINK", single(connection,
					"SELECT INITIAL_SCHEMA FROM INFORMATION_SCHEMA.SYSTEM_USERS WHERE USER_NAME = '" + PersistenceConstants.STATIC_USER + "'"));
			// the 20 entity tables and Liquibase's two
			assertEquals("22", single(connection, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PAYLINK'"));
			// Ids from 2 to 14 give 14 - 2 + 1 = 13 values, and the 13 rows fill that span with no
			// gaps.
			assertEquals("2,14,13", single(connection, "SELECT MIN(PERMISSION_ID) || ',' || MAX(PERMISSION_ID) || ',' || COUNT(*) FROM PERMISSION"));
			assertEquals("true", single(connection,
					"SELECT SETTING_VALUE FROM ADMIN_SETTING WHERE CATEGORY = 'Settings_General' AND SETTING_KEY = 'Save Signature BMP'"));
			// Six different hardware categories each have at least one selected device.
			assertEquals("6", single(connection, "SELECT COUNT(DISTINCT CATEGORY) FROM HARDWARE WHERE IS_SELECTED"));
			assertEquals("115200", single(connection,
					"SELECT s.SETTING_VALUE FROM HARDWARE_SETTING s JOIN HARDWARE h ON h.HARDWARE_ID = s.HARDWARE_ID"
							+ " WHERE h.CATEGORY = 'Card Reader' AND s.SETTING_KEY = 'baudRate' AND s.IS_SELECTED"));
			// Snapshot taken before the second run, for comparison below.
			first = rowCounts(connection);
		}

		DatabaseManager.main(TestDatabase.setupArguments(server));

		try (Connection connection = connect(url)) {
			// Equal lists, including Liquibase's history tables, show that the second run neither
			// repeated a changeset nor added a seed row.
			assertEquals(first, rowCounts(connection));
		}
	}

	private static Connection connect(String url) {
		return DatabaseConnector.getDBConnection(url, PersistenceConstants.STATIC_USER, PersistenceConstants.STATIC_PASSWORD);
	}

	/**
	 * Returns the first column of the first row and assumes the query returns at least one row;
	 * the result of next() is not checked.
	 */
	private static String single(Connection connection, String sql) throws SQLException {
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}

	/** Row count of every table of the schema, changelog history included. */
	private static List<String> rowCounts(Connection connection) throws SQLException {
		List<String> tables = new ArrayList<>();
		// Sorting by name makes two snapshots line up table by table.
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(
				"SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PAYLINK' ORDER BY TABLE_NAME")) {
			while (rs.next()) {
				tables.add(rs.getString(1));
			}
		}
		List<String> counts = new ArrayList<>();
		for (String table : tables) {
			// The name is quoted exactly as INFORMATION_SCHEMA gives it, so its case is kept and
			// no table is missed.
			counts.add(table + "=" + single(connection, "SELECT COUNT(*) FROM PAYLINK.\"" + table + "\""));
		}
		return counts;
	}
}
