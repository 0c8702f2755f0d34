package com.pelreria.paylink.persist;

import com.pelreria.paylink.persist.util.PersistenceConstants;

import java.io.IOException;
import java.net.ServerSocket;

import org.hsqldb.server.Server;

/**
 * An in-process HSQLDB server for the tests: database "paylink" in memory, on a free port.
 */
public class TestDatabase {

	/**
	 * Binding port 0 makes the OS pick a free port. The socket is closed again so the server can
	 * bind that port.
	 */
	public static Server startServer() throws IOException {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Server server = new Server();
		// Null writers together with silent mode keep server output out of the test log.
		server.setLogWriter(null);
		server.setErrWriter(null);
		server.setDatabaseName(0, "paylink");
		// The port is part of the in-memory name, so every server has its own empty database.
		server.setDatabasePath(0, "mem:paylink" + port);
		server.setPort(port);
		server.setSilent(true);
		server.start();
		return server;
	}

	public static String url(Server server) {
		return "jdbc:hsqldb:hsql://localhost:" + server.getPort() + "/paylink";
	}

	/** The set-up job's arguments: port, user, password and the changelog that ships. */
	public static String[] setupArguments(Server server) {
		return new String[] { String.valueOf(server.getPort()), PersistenceConstants.STATIC_USER,
				PersistenceConstants.STATIC_PASSWORD, "src/main/resources/liquibase/master.xml" };
	}
}
