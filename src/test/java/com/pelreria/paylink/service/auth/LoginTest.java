/*
 * Runs in the service-layer Spring context from the ServiceLayerTest base class and drives the
 * real security filter chain with mock requests. Each login builds a POST to /login, puts a CSRF
 * token into the request's session and into the form, passes the request through the chain, and
 * returns the redirect URL. The session field keeps the last login's session, so the test can read
 * the SecurityContext that a successful login stored there. Failed attempts are counted on the
 * user row, which the test reads back through the repository.
 */
package com.pelreria.paylink.service.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelreria.paylink.ServiceLayerTest;
import com.pelreria.paylink.persist.repo.UserRepo;
import com.pelreria.paylink.service.UserService;
import com.pelreria.paylink.service.dto.UserInDTO;
import com.pelreria.paylink.service.util.CryptoUtil;

import javax.servlet.Filter;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository;

/**
 * Form logins through the security configuration's filter chain: UsernameAuthenticationProvider checks them,
 * PaylinkAuthenticationFailureHandler answers a failed one.
 */
class LoginTest extends ServiceLayerTest {

	/**
	 * The qualifier picks the whole security filter chain bean by name, so one doFilter call runs
	 * every security filter.
	 */
	@Autowired
	@Qualifier("springSecurityFilterChain")
	private Filter securityFilterChain;

	@Autowired
	private UserService userService;

	@Autowired
	private UserRepo userRepo;

	/** The session of the last login. */
	private HttpSession session;

	@Test
	void threeBadPasswordsLockTheUser() throws Exception {
		addUser("lena", "Good-1");
		// A successful login redirects to "/".
		assertEquals("/", login("lena", "Good-1"));
		// The chain stores the SecurityContext in the session under the standard attribute key,
		// where the session from the last login holds it.
		Authentication authentication = ((SecurityContext) session
				.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY)).getAuthentication();
		assertEquals("lena", ((UserPrincipal) authentication.getPrincipal()).getUsername());
		// the role and the 13 permissions a new user gets
		assertEquals("Admin", authentication.getAuthorities().iterator().next().getAuthority());
		// 14 authorities are the Admin role plus 13 permissions; the check above expects the role
		// to come first in iteration order.
		assertEquals(14, authentication.getAuthorities().size());
		for (int i = 1; i <= 3; i++) {
			// Each wrong password redirects with code E1001 and raises the fail count by one, so
			// after attempt i the count is i.
			assertEquals("/login?error=E1001", login("lena", "bad"), "attempt " + i);
			assertEquals(i, userRepo.findByUsernameIgnoreCase("lena").getFailAttempts());
		}
		// After three failures even the correct password is refused with E1004 and a t parameter,
		// and the user is stored as locked.
		assertTrue(login("lena", "Good-1").startsWith("/login?error=E1004&t="));
		assertTrue(userRepo.findByUsernameIgnoreCase("lena").getIsLocked());
	}

	private void addUser(String username, String password) throws Exception {
		UserInDTO user = new UserInDTO();
		user.setUsername(username);
		// The password is passed in encrypted with CryptoUtil, the form that addUser takes; the
		// form login below sends it in plain text.
		user.setPassword(CryptoUtil.encrypt(password));
		user.setRoleId(1);
		user.setSecurityQuestionId(1);
		user.setSecurityAnswer("Rex");
		userService.addUser(user);
	}

	/** Posts the login form; gives where the answer redirects to. */
	private String login(String username, String password) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login");
		// The servlet path is set by hand, so the chain's request matching sees /login.
		request.setServletPath("/login");
		MockHttpServletResponse response = new MockHttpServletResponse();
		HttpSessionCsrfTokenRepository tokens = new HttpSessionCsrfTokenRepository();
		// The token is saved in the request's session and also sent as a form parameter, so the
		// CSRF filter finds the two equal and lets the POST through.
		CsrfToken token = tokens.generateToken(request);
		tokens.saveToken(token, request, response);
		request.addParameter(token.getParameterName(), token.getToken());
		request.addParameter("username", username);
		request.addParameter("password", password);
		securityFilterChain.doFilter(request, response, new MockFilterChain());
		// Read after the chain has run, so this is the session that the chain left on the request.
		session = request.getSession();
		return response.getRedirectedUrl();
	}
}
