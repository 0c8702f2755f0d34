package com.pelreria.paylink;

import com.pelreria.paylink.persist.TestDatabase;
import com.pelreria.paylink.persist.dbManager.DatabaseManager;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.PaylinkException;
import com.pelreria.paylink.service.util.PropertyUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.hsqldb.server.Server;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.function.Executable;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.TypeExcludeFilter;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;

import sim.LicenceServer;

/**
 * The service layer as its start gives it, for the tests: PaylinkApplication on an in-process HSQLDB server set up by
 * DatabaseManager with the changelog that ships, and an installation root (pg.root, the system preferences tree,
 * the JavaPOS registry unless a test before loaded one) copied from src/main/pgroot. The test classes that extend
 * this share one context and one database.
 */
@SpringBootTest(classes = PaylinkApplication.class, webEnvironment = WebEnvironment.NONE)
public abstract class ServiceLayerTest {

	/**
	 * Set up at class load, so pg.root and the preferences root exist before the Spring context
	 * starts.
	 */
	protected static final Path ROOT = installationRoot();

	private static Server server;

	@DynamicPropertySource
	static void database(DynamicPropertyRegistry registry) {
		// The registry is asked for each test context; the server starts only once, and later
		// contexts reuse its database.
		if (server == null) {
			server = startDatabase();
		}
		registry.add("spring.datasource.url", () -> TestDatabase.url(server));
	}

	/** A new in-process HSQLDB server, set up by DatabaseManager. */
	protected static Server startDatabase() {
		try {
			Server server = TestDatabase.startServer();
			// Sets up the schema on the new server from the changelog before any context connects.
			DatabaseManager.main(TestDatabase.setupArguments(server));
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The service layer started as PaylinkApplication on another database (the tests' shared context stays as it is).
	 * Its scan leaves out the configurations of test classes, as @SpringBootTest's does.
	 */
	protected static ConfigurableApplicationContext startContext(Server database) {
		return new SpringApplicationBuilder(PaylinkApplication.class).web(WebApplicationType.NONE)
				.initializers(context -> context.getBeanFactory().registerSingleton("testClassesFilter", new TypeExcludeFilter() {
					@Override
					public boolean match(MetadataReader reader, MetadataReaderFactory factory) {
						// Leaves out classes nested in a class whose name ends in Test, such as
						// test configurations.
						return reader.getClassMetadata().getEnclosingClassName() != null
								&& reader.getClassMetadata().getEnclosingClassName().endsWith("Test");
					}
				})).run("--spring.datasource.url=" + TestDatabase.url(database));
	}

	/** The licence server's stand-in (it refuses every call), started on the port RegURL names. */
	protected static LicenceServer startLicenceServer() throws IOException {
		LicenceServer server = new LicenceServer(System.out);
		server.start(URI.create(PropertyUtil.getInstance().getProperties().getProperty("RegURL")).getPort());
		return server;
	}

	/** Asserts that the call fails with the service error of that code. */
	protected static void assertError(ErrorCode expected, Executable call) {
		PaylinkException exception = Assertions.assertThrows(PaylinkException.class, call);
		// Only the first error of the response is checked.
		Assertions.assertEquals(expected.getCode(), exception.getErrorMessage().getErrors().get(0).getCode());
	}

	/** Runs the job with user.dir (where Config/logback.xml and tmpFiles are looked for) at the installation root. */
	protected static <T> T inRoot(java.util.concurrent.Callable<T> job) throws Exception {
		String userDir = System.getProperty("user.dir");
		// user.dir is put back in finally, so a failing job leaves the other tests' working
		// directory as it was.
		System.setProperty("user.dir", ROOT.toString());
		try {
			return job.call();
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}

	private static Path installationRoot() {
		try {
			Path root = Files.createTempDirectory("pgroot");
			FileSystemUtils.copyRecursively(Paths.get("src", "main", "pgroot"), root);
			// java.util.prefs on Unix keeps the system tree in a .systemPrefs folder under
			// systemRoot.
			Files.createDirectories(root.resolve(".systemPrefs"));
			System.setProperty("pg.root", root.toString());
			System.setProperty("java.util.prefs.systemRoot", root.toString());
			// A registry set by an earlier test is left in place.
			if (System.getProperty("jpos.config.populatorFile") == null) {
				System.setProperty("jpos.config.populatorFile", root.resolve("Config").resolve("jpos.xml").toString());
			}
			return root;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
