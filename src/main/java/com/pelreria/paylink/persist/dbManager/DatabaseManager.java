/*
 * Prepares an HSQLDB database for the application by creating a login user, the PAYLINK schema and
 * that user's default schema, then applying Liquibase changelogs. Each DDL helper opens its own
 * Statement, logs any SQLException instead of throwing it, and closes the statement in finally
 * through closeStatementConnection, so callers cannot tell whether it worked.
 * updateSchemaAndLiquibase chains the helpers only when PAYLINK is missing. main connects first as
 * SA to add the user, then reconnects as that user to run that chain; if the SA connection is
 * null, it runs only the Liquibase update as the given user.
 */
package com.pelreria.paylink.persist.dbManager;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.CompositeResourceAccessor;
import liquibase.resource.FileSystemResourceAccessor;
import liquibase.resource.ResourceAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseManager {
	private static final Logger LOG = LoggerFactory.getLogger(DatabaseManager.class);
	// A changelog path is read relative to the working directory, or else from the class path,
	// which also holds the XML schemas the changelog names.
	private ResourceAccessor resourceAccessor = new CompositeResourceAccessor(
			new FileSystemResourceAccessor(new File(".")), new ClassLoaderResourceAccessor());

	/**
	 * Replaces the default lookup; it only affects later updateLiquibase calls, because the
	 * accessor is read when the Liquibase object is built.
	 */
	public void setResourceAccessor(ResourceAccessor ra) {
		this.resourceAccessor = ra;
	}

	public void createSchema(Connection connection) {
		
		Statement statementConnection = null;
		
		try {
			statementConnection = connection.createStatement();
			statementConnection.execute("CREATE SCHEMA PAYLINK AUTHORIZATION DBA");
			LOG.info("Create schema successfully");
		} catch (SQLException e) {
			LOG.error("SQL Exception occured while creating schema: "+e);
		}finally {
			closeStatementConnection(statementConnection);
		}
	}
	
	public void alterSchema(String user, Connection connection) {
		
		Statement statementConnection = null;
		
		try {
			statementConnection = connection.createStatement();
			// The name is double-quoted so its case is kept, and any quote inside it is doubled,
			// e.g. ab"c becomes "ab""c"; String.valueOf turns a null user into the name null.
			statementConnection.execute("ALTER USER \""+String.valueOf(user).replace("\"", "\"\"")+"\" SET INITIAL SCHEMA PAYLINK");
		} catch (SQLException e) {
			LOG.error("SQL Exception occured while setting intial schema to user: "+e);
		}finally {
			closeStatementConnection(statementConnection);
		}
	}


	/**
	 * Returns true as soon as the query yields a row; a missing schema and a SQL error both give
	 * false, and the finally block still closes the statement and result set on the early return.
	 */
	public boolean isSchemaAlreadyExists(String schemaName, Connection connection) {
		
		PreparedStatement statementConnection = null;
		ResultSet rs = null;
		
		try {
			statementConnection = connection.prepareStatement("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?");
			statementConnection.setString(1, schemaName);
			rs = statementConnection.executeQuery();
			
			if(rs.next()) {
				return true;
			}
		} catch (SQLException e) {
			LOG.error("Problem occured: "+e.getMessage());
		}finally {
			try {
				// Under JDBC, closing the statement also closes its result set, which is why the
				// result set is checked with isClosed before its own close.
				closeStatementConnection(statementConnection);
				if(rs!=null && rs.isClosed() == false)
					rs.close();
			} catch (SQLException e) {
				LOG.error("SQL Exception occured while dropping database user: "+e);
			}
		}
		
		return false;
	}


	public void dropSchema(Connection connection) {
		
		Statement statementConnection = null;
		
		try {
			statementConnection = connection.createStatement();
			// CASCADE drops every object in the schema along with it.
			statementConnection.execute("DROP SCHEMA PAYLINK CASCADE");
			LOG.info("Dropped schema successfully");
		} catch (SQLException e) {
			LOG.error("SQL Exception occured while dropping schema: "+e.getMessage());
		}finally {
			closeStatementConnection(statementConnection);
		}
	}

	/**
	 * ADMIN gives the new user administrator rights; the password literal is single-quoted with
	 * its quotes doubled, e.g. it's becomes 'it''s'.
	 */
	public void addDatabaseUser(String user,String password, Connection connection) {
		
		Statement statementConnection = null;
		
		try {
			statementConnection = connection.createStatement();
			// DDL cannot be parameterized, so quotes inside the identifier and literal are escaped
			statementConnection.execute("CREATE USER \""+String.valueOf(user).replace("\"", "\"\"")+"\" PASSWORD '"+String.valueOf(password).replace("'", "''")+"' ADMIN");
			LOG.info("New database user added successfully");
		} catch (SQLException e) {
			LOG.error("SQL Exception occured while adding new database user: "+e);
		}finally {
			closeStatementConnection(statementConnection);
		}
		
	}
	
	public void dropDatabaseUser(String user, Connection connection) {
		
		Statement statementConnection = null;
		
		try {
			statementConnection = connection.createStatement();
			statementConnection.execute("DROP USER \""+String.valueOf(user).replace("\"", "\"\"")+"\"");
			LOG.info("Database user removed successfully");
		} catch (SQLException e) {
			LOG.error("SQL Exception occured while dropping database user: "+e);
		}finally {
			closeStatementConnection(statementConnection);
		}
	}
	
	/**
	 * Accepts a null or already closed statement, so it can run from finally blocks where
	 * createStatement may have failed.
	 */
	public void closeStatementConnection(Statement statementConnection) {
		try {
			if(statementConnection!=null && statementConnection.isClosed() == false)
				statementConnection.close();
		} catch (SQLException e) {
			LOG.error("SQL Exception occured while dropping database user: "+e);
		}
	}
	
	public void updateLiquibase(String changeLogFilePath, Connection connection) {
		
		try {
			
			LOG.debug("updateLiquibase");
			
			// Liquibase picks its database dialect from the live connection.
			Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
			// Objects the changesets leave unqualified go to catalog PUBLIC and schema PAYLINK.
			database.setDefaultCatalogName("PUBLIC");
			database.setDefaultSchemaName("PAYLINK");
			Liquibase liquibase = new Liquibase(changeLogFilePath, this.resourceAccessor, database);
			// Clears any changelog lock left by an earlier run that stopped midway, so update does
			// not wait on it.
			liquibase.forceReleaseLocks();
			// Only changesets with no context or with the production context run.
			liquibase.update("production");
			
		} catch (Exception e) {
			LOG.error("Liquibase Exception occured while updating liquibase: "+e);
		}
		
	}

	/**
	 * Nothing happens once PAYLINK exists, so this path runs Liquibase only on first setup; the
	 * schema must exist before alterSchema points the user at it and before Liquibase writes into
	 * it.
	 */
	public void updateSchemaAndLiquibase(String user,String password,String changeLogFilePath, Connection connection) {
		
		try {
			
			if(!isSchemaAlreadyExists("PAYLINK", connection)) {
				dropDatabaseUser("SA", connection);
				createSchema(connection);
				alterSchema(user, connection);
				updateLiquibase(changeLogFilePath, connection);
				
			}
		} catch (Exception e) {
			LOG.error("Problem occured : "+e);
			LOG.error("OHH NO!",e);
			e.printStackTrace();
		}
		
	}
	public static void main(String[] args)  {

		String databaseUrl = "jdbc:hsqldb:hsql://localhost:9001/paylink";
		String user = "SA";
		String password = "";
		String changeLogFilePath = "C:/Source/PayGuardian/persistence-jpa/src/test/resources/liquibase/master.xml";
		
		// Optional arguments: port, user, password, changelog path
		if(args.length > 0) {
			if(!args[0].isEmpty() && args[0] != null)
				databaseUrl = databaseUrl.replace("9001", args[0]);
			if(args.length > 1 && !args[1].isEmpty() && args[1] != null)
				user = args[1];
			if(args.length > 2 && !args[2].isEmpty() && args[2] != null)
				password = args[2];
			if(args.length > 3 && !args[3].isEmpty() && args[3] != null)
				changeLogFilePath = args[3];	
		}
		
		
		DatabaseManager databaseManager = new DatabaseManager();
				
		// The first connection always uses SA with an empty password, whatever user the arguments
		// give.
		Connection connection = DatabaseConnector.getDBConnection(databaseUrl,"SA","");
		
		if(connection!=null) {
			databaseManager.addDatabaseUser(user,password,connection);
			DatabaseConnector.closeDBConnection(connection);
			connection = DatabaseConnector.getDBConnection(databaseUrl,user,password);
			databaseManager.updateSchemaAndLiquibase(user,password,changeLogFilePath, connection);
			DatabaseConnector.closeDBConnection(connection);
		}else {
			connection = DatabaseConnector.getDBConnection(databaseUrl,user,password);
			databaseManager.updateLiquibase(changeLogFilePath, connection);
			DatabaseConnector.closeDBConnection(connection);
		}
		
	}
	
}
