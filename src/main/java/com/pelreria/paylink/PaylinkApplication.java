package com.pelreria.paylink;

import com.pelreria.paylink.persist.util.PersistenceConstants;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Starts the service layer: the services, the JPA repositories and entities, the audit aspect and
 * the security configuration, against the database of application.properties. The services are
 * called as beans of the started context.
 */
@SpringBootApplication(scanBasePackages = { "com.pelreria.paylink.service", "com.pelreria.paylink.persist",
		"com.pelreria.paylink.payment" })
@EnableJpaRepositories("com.pelreria.paylink.persist.repo")
@EntityScan("com.pelreria.paylink.persist.entity")
public class PaylinkApplication {

	// Only the three listed packages are scanned, so beans elsewhere under com.pelreria.paylink
	// are not found.
	public static void main(String[] args) {
		SpringApplication.run(PaylinkApplication.class, args);
	}

	/**
	 * The database of application.properties (spring.datasource), as the user the set-up job makes:
	 * the user and password of PersistenceConstants unless the settings name others.
	 */
	@Bean
	@Primary
	@ConfigurationProperties("spring.datasource")
	public DataSourceProperties dataSourceProperties() {
		// Binding of spring.datasource happens after this method returns. So a username or
		// password in the settings replaces these, and the rest, like the URL, comes only from the
		// settings.
		DataSourceProperties properties = new DataSourceProperties();
		properties.setUsername(PersistenceConstants.STATIC_USER);
		// @Primary makes this the DataSourceProperties that gets injected when Spring Boot's own
		// is also present.
		properties.setPassword(PersistenceConstants.STATIC_PASSWORD);
		return properties;
	}
}
