package com.pelreria.paylink.service.auth;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Logins are checked by UsernameAuthenticationProvider, and by it alone (it counts a failed login, so a second
 * manager that holds it, such as Spring's global one, would count each failure twice); a failed form login goes to
 * PaylinkAuthenticationFailureHandler.
 */
@Configuration
@EnableWebSecurity
public class SecurityConfiguration {

	@Bean
	public PaylinkAuthenticationFailureHandler authenticationFailureHandler() {
		PaylinkAuthenticationFailureHandler failureHandler = new PaylinkAuthenticationFailureHandler();
		// A failed login goes back to the login page with an error flag that the page can test.
		failureHandler.setDefaultFailureUrl("/login?error");
		return failureHandler;
	}

	@Bean
	public SecurityFilterChain securityFilterChain(HttpSecurity http, UsernameAuthenticationProvider authenticationProvider,
			PaylinkAuthenticationFailureHandler failureHandler) throws Exception {
		// This chain uses its own manager holding only this provider and no parent, so each
		// failure is checked, and counted, exactly once.
		http.authenticationManager(new ProviderManager(authenticationProvider)).formLogin().failureHandler(failureHandler);
		return http.build();
	}
}
