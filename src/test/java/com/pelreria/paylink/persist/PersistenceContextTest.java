/*
 * Starts one HSQLDB server for the whole class, runs the set-up job on it, and then boots a Spring
 * context without a web layer, pointed at that server with the static user. The server and the
 * context live in static fields that every test shares, so rows saved by one test stay visible to
 * the others. Each test fetches a repository from the context, saves a few rows, and runs them
 * through one specification factory. It reduces each page of results to a list of strings, so the
 * content and the order of the rows are checked in one assertion.
 */
package com.pelreria.paylink.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelreria.paylink.persist.dbManager.DatabaseManager;
import com.pelreria.paylink.persist.entity.AuditTrailEntity;
import com.pelreria.paylink.persist.entity.TransactionHistoryEntity;
import com.pelreria.paylink.persist.repo.AuditTrailRepo;
import com.pelreria.paylink.persist.repo.TransactionHistoryRepo;
import com.pelreria.paylink.persist.specification.AuditLogHistorySpecification;
import com.pelreria.paylink.persist.specification.TransactionHistorySpecification;
import com.pelreria.paylink.persist.util.PersistenceConstants;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.hsqldb.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * A JPA context on the schema the set-up job makes: Hibernate validates every entity against its
 * table, Spring Data builds every derived and @Query method of every repository.
 */
class PersistenceContextTest {

	/**
	 * An empty class whose annotations are the whole configuration: auto-configuration plus entity
	 * scanning and repository creation, each limited to its own package.
	 */
	@Configuration
	@EnableAutoConfiguration
	@EntityScan("com.pelreria.paylink.persist.entity")
	@EnableJpaRepositories("com.pelreria.paylink.persist.repo")
	static class Persistence {
	}

	private static Server server;
	private static ConfigurableApplicationContext context;

	@BeforeAll
	static void start() throws Exception {
		// The server must be running and the set-up job must have built the schema before the
		// context starts, because ddl-auto=validate only checks tables that already exist, and
		// Liquibase is switched off, so Spring creates none.
		server = TestDatabase.startServer();
		DatabaseManager.main(TestDatabase.setupArguments(server));
		// arguments, so that they win over application.properties
		context = new SpringApplicationBuilder(Persistence.class).web(WebApplicationType.NONE).run(
				"--spring.datasource.url=" + TestDatabase.url(server),
				"--spring.datasource.username=" + PersistenceConstants.STATIC_USER,
				"--spring.datasource.password=" + PersistenceConstants.STATIC_PASSWORD,
				"--spring.jpa.hibernate.ddl-auto=validate", "--spring.liquibase.enabled=false");
	}

	@AfterAll
	static void stop() {
		// The context closes first, so its data source gives up its connections while the server
		// can still answer.
		context.close();
		server.stop();
	}

	@Test
	void everyRepositoryStartsOnTheSchema() {
		// One bean for each repository interface in the scanned package, so adding or removing a
		// repository changes this count.
		assertEquals(20, context.getBeansOfType(JpaRepository.class).size());
	}

	@Test
	void transactionHistorySpecificationFiltersRows() {
		TransactionHistoryRepo repo = context.getBean(TransactionHistoryRepo.class);
		// Three rows: A1 is a CREDIT SALE on 1 March, A2 is a CREDIT REFUND on 5 March, and A3 is
		// a DEBIT SALE on 9 March.
		repo.save(transaction("CREDIT", "SALE", "A1", "2024-03-01 10:00:00"));
		repo.save(transaction("CREDIT", "REFUND", "A2", "2024-03-05 10:00:00"));
		repo.save(transaction("DEBIT", "SALE", "A3", "2024-03-09 10:00:00"));

		// "ALL" switches off the transaction-type filter, so only the tender type applies.
		assertEquals(List.of("A1", "A2"), authCodes(repo, "CREDIT", "ALL", null, null, null));
		// The lower-case "all" is also taken as no tender-type filter, so the check for "all"
		// ignores case.
		assertEquals(List.of("A1", "A3"), authCodes(repo, "all", "SALE", null, null, null));
		// Only the authorization code filters here; the row has to match it exactly.
		assertEquals(List.of("A3"), authCodes(repo, "ALL", "ALL", null, null, "A3"));
		// the end day is included
		assertEquals(List.of("A2", "A3"), authCodes(repo, "ALL", "ALL", date(2024, 3, 2), date(2024, 3, 9), null));
		// The filters are combined: A1 falls before 2 March and A3 is DEBIT, so only A2 is left.
		assertEquals(List.of("A2"), authCodes(repo, "CREDIT", "ALL", date(2024, 3, 2), date(2024, 3, 9), null));
	}

	@Test
	void auditLogHistorySpecificationFiltersRows() {
		AuditTrailRepo repo = context.getBean(AuditTrailRepo.class);
		// Anna's second row is at 23:00 on 9 March, late on the last day of the range that the
		// later checks use.
		repo.save(audit("anna", "Logger", LocalDateTime.of(2024, 3, 1, 10, 0)));
		repo.save(audit("ben", "Database", LocalDateTime.of(2024, 3, 5, 10, 0)));
		repo.save(audit("anna", "Database", LocalDateTime.of(2024, 3, 9, 23, 0)));

		assertEquals(List.of("anna/Logger", "anna/Database"), audits(repo, "anna", null, null, null));
		// An empty modifiedBy counts as no filter, the same as null, so only the category filters
		// here.
		assertEquals(List.of("ben/Database", "anna/Database"), audits(repo, "", null, null, "Database"));
		// The end bound is midnight of 9 March, yet the 23:00 row on that day is returned, so the
		// whole end day is inside the range.
		assertEquals(List.of("ben/Database", "anna/Database"), audits(repo, null, date(2024, 3, 2), date(2024, 3, 9), null));
		// All three filters at once: the date range drops anna's 1 March row, and the category
		// keeps her Database row.
		assertEquals(List.of("anna/Database"), audits(repo, "anna", date(2024, 3, 2), date(2024, 3, 9), "Database"));
		// With every filter null, nothing is excluded and all three rows come back.
		assertEquals(3, audits(repo, null, null, null, null).size());
	}

	/**
	 * Passes null for the three filters these tests don't use, and asks for the first page of 10,
	 * which holds every saved row.
	 */
	private static List<String> authCodes(TransactionHistoryRepo repo, String tenderType, String transactionType, Date from,
			Date to, String authCode) {
		return repo.findAll(TransactionHistorySpecification.filterTransactionHistory(tenderType, transactionType, from, to,
				null, authCode, null, null), PageRequest.of(0, 10)).stream()
				.map(TransactionHistoryEntity::getAuthorizationCode).collect(Collectors.toList());
	}

	/**
	 * Each row becomes "modifiedBy/category", so one string checks both fields.
	 */
	private static List<String> audits(AuditTrailRepo repo, String modifiedBy, Date from, Date to, String category) {
		return repo.findAll(AuditLogHistorySpecification.filterAuditLogHistory(modifiedBy, from, to, category), PageRequest.of(0, 10))
				.stream().map(a -> a.getModifiedBy() + "/" + a.getCategory()).collect(Collectors.toList());
	}

	/**
	 * Sets only the four fields the filters are tested on; the other fields stay unset.
	 */
	private static TransactionHistoryEntity transaction(String tenderType, String transactionType, String authCode, String isoDate) {
		TransactionHistoryEntity entity = new TransactionHistoryEntity();
		entity.setTenderType(tenderType);
		entity.setTransactionType(transactionType);
		entity.setAuthorizationCode(authCode);
		entity.setIsoTransactionDate(isoDate);
		return entity;
	}

	/**
	 * The entity name and id are fixed values, the same for every row.
	 */
	private static AuditTrailEntity audit(String modifiedBy, String category, LocalDateTime modifiedTime) {
		AuditTrailEntity entity = new AuditTrailEntity();
		entity.setModifiedBy(modifiedBy);
		entity.setCategory(category);
		entity.setModifiedTime(modifiedTime);
		entity.setEntityName("UserEntity");
		entity.setEntityId(1);
		return entity;
	}

	/**
	 * Midnight at the start of the given day in the JVM's default time zone, as the Date type the
	 * specification factories take.
	 */
	private static Date date(int year, int month, int day) {
		return Date.from(LocalDateTime.of(year, month, day, 0, 0).atZone(ZoneId.systemDefault()).toInstant());
	}
}
