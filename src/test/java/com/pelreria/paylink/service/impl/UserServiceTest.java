/*
 * Runs the user services against the seeded roles and security questions: adding, editing, locking
 * and deactivating a user, the password history rules on change and reset, refusal of unknown and
 * duplicate users, and role and question lookups. Each test uses its own username, so the users
 * they add do not meet. The user helper gives every user role 2, security question 1 and the
 * answer Rex, and change sends that same answer, so the security-answer check passes unless a test
 * sets another answer.
 */
package com.pelreria.paylink.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelreria.paylink.ServiceLayerTest;
import com.pelreria.paylink.persist.repo.UserRepo;
import com.pelreria.paylink.service.RolesService;
import com.pelreria.paylink.service.SecurityQuestionService;
import com.pelreria.paylink.service.UserService;
import com.pelreria.paylink.service.dto.ChangePasswordDTO;
import com.pelreria.paylink.service.dto.EditUserDTO;
import com.pelreria.paylink.service.dto.ResetPasswordDTO;
import com.pelreria.paylink.service.dto.RoleDTO;
import com.pelreria.paylink.service.dto.SecurityQuestionDTO;
import com.pelreria.paylink.service.dto.UserDTO;
import com.pelreria.paylink.service.dto.UserInDTO;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.util.CryptoUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;

class UserServiceTest extends ServiceLayerTest {

	@Autowired
	private UserService userService;

	@Autowired
	private UserRepo userRepo;

	@Autowired
	private RolesService rolesService;

	@Autowired
	private SecurityQuestionService securityQuestionService;

	@Test
	void addListEditLockAndRemoveAUser() throws Exception {
		UserDTO added = userService.addUser(user("mona", "Pass-1"));
		assertEquals("User", added.getRole());
		// A new user gets thirteen preference rows.
		assertEquals(13, userService.getPaylinkVTUserPreference(added.getUserId()).size());
		// listUser("true") lists active users along with their role names.
		assertTrue(userService.listUser("true").stream().anyMatch(u -> "mona".equals(u.getUsername()) && "User".equals(u.getRole())));

		EditUserDTO edit = new EditUserDTO();
		edit.setSecurityQuestionId(3);
		edit.setSecurityAnswer("Oak School");
		// Sets security question 3 and a new answer, after which the old answer Rex is rejected.
		userService.editUser("mona", edit);
		assertEquals("mona", userService.validateUserSecurityAnswer("mona", "Oak School").getUsername());
		assertError(ErrorCode.INCORRECT_SCRTY_ANSWER, () -> userService.validateUserSecurityAnswer("mona", "Rex"));

		assertTrue(userService.lockUser("mona", true).getIsLocked());
		assertFalse(userService.lockUser("mona", false).getIsLocked());

		// removeUser deactivates rather than deletes: getUser still finds mona, inactive, and
		// listUser("false") lists her.
		userService.removeUser("mona");
		assertFalse(userService.getUser("mona").getIsActive());
		assertTrue(userService.listUser("false").stream().anyMatch(u -> "mona".equals(u.getUsername())));
	}

	@Test
	void aNewPasswordIsNeitherTheCurrentNorOneOfTheLastThree() throws Exception {
		userService.addUser(user("otto", "Pass-A"));
		// The new password goes in as plain text, unlike the encrypted one that user() stores.
		userService.changePassword("otto", change("Pass-B"));
		// the passwords before are read back from the audit trail
		assertError(ErrorCode.PWD_SAME_AS_LAST_3_PWD, () -> userService.changePassword("otto", change("Pass-A")));
		assertError(ErrorCode.PWD_SAME_AS_CURRENT_PWD, () -> userService.changePassword("otto", change("Pass-B")));
		ChangePasswordDTO wrongAnswer = change("Pass-C");
		wrongAnswer.setSecurityAnswer("Tom");
		assertError(ErrorCode.INCORRECT_SCRTY_ANSWER, () -> userService.changePassword("otto", wrongAnswer));

		ResetPasswordDTO reset = new ResetPasswordDTO();
		reset.setPassword("Pass-C");
		// A reset takes no security answer, and the stored value then matches Pass-C through
		// CryptoUtil.
		userService.resetPassword("otto", reset);
		assertTrue(CryptoUtil.matches("Pass-C", userRepo.findByUsernameIgnoreCase("otto").getPassword()));
		ResetPasswordDTO again = new ResetPasswordDTO();
		again.setPassword("Pass-A");
		// A reset applies the same history rule as a change.
		assertError(ErrorCode.PWD_SAME_AS_LAST_3_PWD, () -> userService.resetPassword("otto", again));
	}

	@Test
	void unknownAndDuplicateUsersAreRefused() throws Exception {
		assertError(ErrorCode.NOT_A_VALID_USER, () -> userService.lockUser("nobody", true));
		assertError(ErrorCode.NOT_A_VALID_USER, () -> userService.removeUser("nobody"));
		assertError(ErrorCode.NOT_A_VALID_USER, () -> userService.resetPassword("nobody", new ResetPasswordDTO()));

		userService.addUser(user("paul", "Pass-1"));
		// The second add with the same name fails in the database layer and leaves one row for
		// paul.
		assertThrows(DataIntegrityViolationException.class, () -> userService.addUser(user("paul", "Pass-2")));
		assertEquals(1, userService.listUser("").stream().filter(u -> "paul".equals(u.getUsername())).count());
	}

	@Test
	void rolesAndSecurityQuestions() {
		// Roles come back as Admin then User, and id 2, used by user(), is User.
		assertEquals(List.of("Admin", "User"), rolesService.getAllRoles().stream().map(RoleDTO::getName).collect(Collectors.toList()));
		assertEquals("User", rolesService.getRoleName(2));
		assertEquals("In what city were you born?", securityQuestionService.getSecurityQuestions().get(1).getQuestion());
		SecurityQuestionDTO question = new SecurityQuestionDTO();
		question.setQuestion("What was your first car?");
		// The added question comes back last of five.
		assertTrue(securityQuestionService.addSecurityQuestion(question));
		List<SecurityQuestionDTO> questions = securityQuestionService.getSecurityQuestions();
		assertEquals(5, questions.size());
		assertEquals("What was your first car?", questions.get(4).getQuestion());
	}

	/** A new user as entered: the password goes in encrypted, as it is stored (the service stores it as given). */
	private static UserInDTO user(String username, String password) throws Exception {
		UserInDTO user = new UserInDTO();
		user.setUsername(username);
		user.setPassword(CryptoUtil.encrypt(password));
		user.setRoleId(2);
		user.setSecurityQuestionId(1);
		user.setSecurityAnswer("Rex");
		return user;
	}

	private static ChangePasswordDTO change(String password) {
		ChangePasswordDTO change = new ChangePasswordDTO();
		change.setSecurityAnswer("Rex");
		change.setPassword(password);
		return change;
	}
}
