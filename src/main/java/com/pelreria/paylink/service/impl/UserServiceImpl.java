/*
 * Manages user accounts: creating a user with one role and default flags, resetting and changing
 * passwords with history checks, editing the security question and answer, listing, soft-removing,
 * locking, checking password age, and replacing a user's permission settings. Almost every method
 * loads a UserEntity by case-insensitive username or by numeric id through UserRepo, changes
 * fields, saves, and maps the result to a DTO with BeanMapper. Failures build an ErrorMessage
 * holding one ErrorCode, usually write an audit entry, and throw BadRequestException. Password
 * checks compare the plain new password with stored data through UserUtil before it is encrypted,
 * so that order must be kept.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.PermissionEntity;
import com.pelreria.paylink.persist.entity.SecurityQuestionEntity;
import com.pelreria.paylink.persist.entity.UserEntity;
import com.pelreria.paylink.persist.entity.UserPermissionEntity;
import com.pelreria.paylink.persist.entity.UserRoleEntity;
import com.pelreria.paylink.persist.repo.PermissionRepo;
import com.pelreria.paylink.persist.repo.UserPermissionRepo;
import com.pelreria.paylink.persist.repo.UserRepo;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.RolesService;
import com.pelreria.paylink.service.UserService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.ActiveUserOutDTO;
import com.pelreria.paylink.service.dto.ChangePasswordDTO;
import com.pelreria.paylink.service.dto.EditUserDTO;
import com.pelreria.paylink.service.dto.ResetPasswordDTO;
import com.pelreria.paylink.service.dto.UserDTO;
import com.pelreria.paylink.service.dto.UserInDTO;
import com.pelreria.paylink.service.dto.UserPermissionDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.Error;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.util.Constants;
import com.pelreria.paylink.service.util.UserUtil;

import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

@BusinessService
public class UserServiceImpl implements UserService {

	private static final Logger LOG = LoggerFactory.getLogger(UserServiceImpl.class);

	@Autowired
	private UserRepo userRepo;

	@Autowired
	private RolesService rolesService;

	@Autowired
	private BeanMapper beanMapper;

	@Autowired
	private UserUtil userUtil;

	@Autowired
	private UserPermissionRepo userPermissionRepo;

	@Autowired
	private PermissionRepo permissionRepo;

	@Autowired
	private AuditLogService auditLogService;

	@Override
	public UserDTO addUser(UserInDTO userInDTO) {
		UserEntity userEntity = new UserEntity();
		// The mapped entity replaces the instance created on the line above, so every field set
		// after this line overrides whatever the mapper filled in.
		userEntity = beanMapper.map(userInDTO, UserEntity.class);

		// Only the question id is given to the new SecurityQuestionEntity; the user row just
		// refers to that question.
		userEntity.setSecurityQuestion(new SecurityQuestionEntity(userInDTO.getSecurityQuestionId()));
		userEntity.setLastModifiedTime(LocalDateTime.now());
		String modifiedBy = userUtil.getCurrentLoggedUser();

		// When the logged-in user is the "PaylinkSystem" literal, the new user's own username is
		// recorded as the modifier; any other logged-in user is recorded as themselves.
		if (userUtil.getCurrentLoggedUser().equals("PaylinkSystem")) {
			userEntity.setLastModifiedBy(userInDTO.getUsername());
		} else {
			userEntity.setLastModifiedBy(modifiedBy);
		}
		// New accounts start with zero failed attempts, unlocked and active.
		userEntity.setFailAttempts(0);
		userEntity.setIsLocked(Boolean.FALSE);
		userEntity.setIsActive(Boolean.TRUE);
		userEntity.setLastPasswordChangeTime(LocalDateTime.now());
		userEntity.setLastLoginAttemptTime(LocalDateTime.now());
		// User type 0 is the value listUser filters on, so users saved with another type never
		// appear in that list.
		userEntity.setUserType(0);

		// Exactly one role is attached here; addUser, listUser and the permission update all read
		// the role name from getUserRoles().get(0).
		List<UserRoleEntity> userRoleEntities = new ArrayList<UserRoleEntity>();
		userRoleEntities.add(new UserRoleEntity(rolesService.getRole(userInDTO.getRoleId()), userEntity));
		userEntity.setUserRoles(userRoleEntities);
		// saveAndFlush writes the row at once, so it exists in the database before permissions are
		// added for it below.
		UserEntity userEntityFromDb = userRepo.saveAndFlush(userEntity);
		String msg = "User " + userEntity.getUsername() + " added successfully";

		LOG.debug(msg);
		// The success audit entry is written before the null check, so it is recorded ahead of the
		// outcome of that check.
		auditLogService.logAuditInfo(UserServiceImpl.class, msg, Constants.EVENT.SAVE.toString());

		if (userEntityFromDb != null) {

			// Default permissions are granted through UserUtil, using the saved entity rather than
			// the unsaved one.
			userUtil.addPermissionToUser(userEntityFromDb);
			UserDTO userDTO = beanMapper.map(userEntityFromDb, UserDTO.class);
			userDTO.setRole(userEntityFromDb.getUserRoles().get(0).getRole().getName());
			return userDTO;
		}
		// Reached only when saveAndFlush returned null.
		ErrorMessage errorMessage = new ErrorMessage();
		errorMessage.addError(new Error(ErrorCode.NEW_USER_NOT_ADDED));
		auditLogService.logAuditInfo(UserServiceImpl.class, ErrorCode.NEW_USER_NOT_ADDED.getMessage(),
				Constants.EVENT.SAVE.toString());
		throw new BadRequestException(errorMessage);

	}

	/**
	 * Order of checks: the user must exist, the new password must differ from the current one, and
	 * it must not match any of the last three; only then is it encrypted and saved. No security
	 * answer is needed here, unlike changePassword.
	 */
	@Override
	public UserDTO resetPassword(String username, ResetPasswordDTO resetPasswordDTO) throws NoSuchAlgorithmException {
		UserEntity userEntity = userRepo.findByUsernameIgnoreCase(username);
		if (userEntity == null) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.NOT_A_VALID_USER));
			auditLogService.logAuditInfo(UserServiceImpl.class, ErrorCode.NOT_A_VALID_USER.getMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		String currentPassword = userEntity.getPassword();
		String newPassword = resetPasswordDTO.getPassword();
		// The plain new password is compared with the stored value, which is why encryption
		// happens only later at the setPassword step.
		if (userUtil.isPasswordMatch(newPassword, currentPassword)) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.PWD_SAME_AS_CURRENT_PWD));
			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		if (userUtil.isPasswordSameAsLastThree(userEntity.getUserId(), newPassword)) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.PWD_SAME_AS_LAST_3_PWD));
			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		// The encrypted value is written back into the caller's DTO and then copied to the entity,
		// so after this call the DTO no longer holds the plain password.
		resetPasswordDTO.setPassword(userUtil.encryptPassword(resetPasswordDTO.getPassword()));
		userEntity.setPassword(resetPasswordDTO.getPassword());
		userEntity.setLastModifiedTime(LocalDateTime.now());
		// The modifier is always the logged-in user here, with no special case for the system
		// account.
		userEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
		// lastModifiedTime is also reset above, and that field is what checkPasswordExpiration
		// measures, so a reset restarts the 90-day count.
		userEntity.setLastPasswordChangeTime(LocalDateTime.now());
		UserEntity userEntityFromDb = userRepo.saveAndFlush(userEntity);
		if (userEntityFromDb == null) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.RESET_PWD_FAILED));
			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		auditLogService.logAuditInfo(UserServiceImpl.class, "Password updated/resetted successfully",
				Constants.EVENT.UPDATE.toString());
		UserDTO userDTO = beanMapper.map(userEntityFromDb, UserDTO.class);
		return userDTO;
	}

	/**
	 * Like resetPassword, but the stored security answer must also match before any password check
	 * runs, and the system-account rule for the modifier applies.
	 */
	@Override
	public UserDTO changePassword(String username, ChangePasswordDTO changePasswordDTO) throws NoSuchAlgorithmException {
		UserEntity userEntity = userRepo.findByUsernameIgnoreCase(username);
		if (userEntity == null) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.NOT_A_VALID_USER));

			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		// String.equals makes the answer check exact: case, spaces and punctuation must all match
		// the stored answer.
		if (!userEntity.getSecurityAnswer().equals(changePasswordDTO.getSecurityAnswer())) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.INCORRECT_SCRTY_ANSWER));
			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		// The current-password and history checks use the plain password from the DTO; it is
		// encrypted only after both pass.
		if (userUtil.isPasswordMatch(changePasswordDTO.getPassword(), userEntity.getPassword())) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.PWD_SAME_AS_CURRENT_PWD));
			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}

		if (userUtil.isPasswordSameAsLastThree(userEntity.getUserId(), changePasswordDTO.getPassword())) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.PWD_SAME_AS_LAST_3_PWD));
			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		userUtil.isPasswordSameAsLastThree(userEntity.getUserId(), changePasswordDTO.getPassword());
		changePasswordDTO.setPassword(userUtil.encryptPassword(changePasswordDTO.getPassword()));
		userEntity.setPassword(changePasswordDTO.getPassword());
		userEntity.setLastModifiedTime(LocalDateTime.now());
		String modifiedBy = userUtil.getCurrentLoggedUser();

		// Same rule as in addUser: under the system account the target username is recorded as
		// modifier, otherwise the logged-in user.
		if (userUtil.getCurrentLoggedUser().equals("PaylinkSystem")) {
			userEntity.setLastModifiedBy(username);
		} else {
			userEntity.setLastModifiedBy(modifiedBy);
		}

		userEntity.setLastPasswordChangeTime(LocalDateTime.now());
		UserEntity userEntityFromDb = userRepo.saveAndFlush(userEntity);
		if (userEntityFromDb == null) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.CHANGE_PWD__FAILED));
			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		auditLogService.logAuditInfo(UserServiceImpl.class, "Successfully updated password",
				Constants.EVENT.UPDATE.toString());
		UserDTO userDTO = beanMapper.map(userEntityFromDb, UserDTO.class);
		return userDTO;
	}

	/**
	 * Replaces the security question and answer; a new answer equal to the stored one is refused
	 * with SCRTY_ANSWER_SAME_AS_OLD_ONE.
	 */
	@Override
	public UserDTO editUser(String username, EditUserDTO editUserDTO) {
		UserEntity userEntity = userRepo.findByUsernameIgnoreCase(username);
		if (userEntity == null) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.NOT_A_VALID_USER));
			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		// The comparison is exact, so an answer differing only in case counts as a new answer and
		// is accepted.
		if (editUserDTO.getSecurityAnswer().equals(userEntity.getSecurityAnswer())) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.SCRTY_ANSWER_SAME_AS_OLD_ONE));
			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		userEntity.setSecurityAnswer(editUserDTO.getSecurityAnswer());
		userEntity.setSecurityQuestion(new SecurityQuestionEntity(editUserDTO.getSecurityQuestionId()));
		userEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
		// lastModifiedTime is not touched here, so this edit does not restart the password-age
		// count in checkPasswordExpiration.
		userEntity.setLastLoginAttemptTime(LocalDateTime.now());
		UserEntity userEntityFromDb = userRepo.saveAndFlush(userEntity);
		if (userEntityFromDb == null) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.EDIT_USER_CHANGES_NOT_SAVED));
			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		auditLogService.logAuditInfo(UserServiceImpl.class, "Successfully updated user " + username,
				Constants.EVENT.UPDATE.toString());

		UserDTO userDTO = beanMapper.map(userEntityFromDb, UserDTO.class);
		return userDTO;
	}

	/**
	 * isActive is a text filter: null or empty returns every user of type 0, "true" only active
	 * ones, "false" only inactive ones.
	 */
	@Override
	public List<UserDTO> listUser(String isActive) {
		List<UserEntity> userEntities = userRepo.findByUserType(0);
		// The unfiltered query runs first in every case, so with no users at all NO_USER_FOUND is
		// thrown before the filter is looked at.
		if (userEntities.isEmpty()) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.NO_USER_FOUND));
			throw new BadRequestException(errorMessage);
		}

		List<UserDTO> userDTOs = null;
		if (isActive != null && !isActive.equals("")) {
			if (isActive.equals("true")) {
				// The list from the first query is replaced by the filtered one, and the loop
				// below runs over this replacement.
				userEntities = userRepo.findByIsActiveAndUserType(true, 0);
				if (userEntities.isEmpty()) {
					ErrorMessage errorMessage = new ErrorMessage();
					errorMessage.addError(new Error(ErrorCode.NO_ACTIVE_USER));
					throw new BadRequestException(errorMessage);
				}
				userDTOs = beanMapper.map(userEntities, UserDTO.class);
			} else if (isActive.equals("false")) {
				userEntities = userRepo.findByIsActiveAndUserType(false,0);
				if (userEntities.isEmpty()) {
					ErrorMessage errorMessage = new ErrorMessage();
					errorMessage.addError(new Error(ErrorCode.NO_INACTIVE_USER_FOUND));
					// Only the inactive-empty case writes an audit entry; the other two empty
					// cases throw without one.
					auditLogService.logAuditInfo(UserServiceImpl.class,
							ErrorCode.NO_INACTIVE_USER_FOUND.getMessage(), Constants.EVENT.LIST.toString());
					throw new BadRequestException(errorMessage);
				}
				userDTOs = beanMapper.map(userEntities, UserDTO.class);
			}
		} else {
			userDTOs = beanMapper.map(userEntities, UserDTO.class);
		}
		// Entities and DTOs are walked by the same index, which relies on the mapper keeping order
		// and size; each DTO gets the name of its user's first role.
		for (int userIndex = 0; userIndex < userEntities.size(); userIndex++) {
			userDTOs.get(userIndex).setRole(userEntities.get(userIndex).getUserRoles().get(0).getRole().getName());
		}
		auditLogService.logAuditInfo(UserServiceImpl.class, "Successfully returned user list.",
				Constants.EVENT.LIST.toString());
		return userDTOs;
	}

	/**
	 * Soft removal: the row stays and only isActive becomes false, so the user is still found by
	 * username lookups and appears in listUser with "false".
	 */
	@Override
	public void removeUser(String username) {
		UserEntity userEntity = userRepo.findByUsernameIgnoreCase(username);
		if (userEntity == null) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.NOT_A_VALID_USER));
			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.DELETE.toString());
			throw new BadRequestException(errorMessage);
		}
		userEntity.setIsActive(false);
		userEntity.setLastModifiedTime(LocalDateTime.now());
		userEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
		userRepo.saveAndFlush(userEntity);
		auditLogService.logAuditInfo(UserServiceImpl.class, "Successfully removed user " + username,
				Constants.EVENT.DELETE.toString());

	}

	/**
	 * Returns null for an unknown username instead of throwing, unlike most methods here.
	 */
	@Override
	public UserDTO getUser(String username) {
		UserEntity userEntity = userRepo.findByUsernameIgnoreCase(username);
		if (userEntity != null) {
			return beanMapper.map(userRepo.findByUsernameIgnoreCase(username), UserDTO.class);
		}
		return null;
	}

	@Override
	public UserDTO validateUserSecurityAnswer(String username, String securityAnswer) {
		// The username is trimmed before lookup, so "  alice " finds "alice"; a null username
		// would fail on trim().
		UserEntity userEntity = userRepo.findByUsernameIgnoreCase(username.trim());
		if (userEntity == null) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.NOT_A_VALID_USER));
			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.VALIDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		// Exact String.equals comparison, the same rule changePassword uses for the answer.
		if (!userEntity.getSecurityAnswer().equals(securityAnswer)) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.INCORRECT_SCRTY_ANSWER));
			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.VALIDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		auditLogService.logAuditInfo(UserServiceImpl.class, "Security question answer validated successfully.",
				Constants.EVENT.VALIDATE.toString());
		UserDTO userDTO = beanMapper.map(userEntity, UserDTO.class);
		return userDTO;
	}

	/**
	 * Looks the user up by numeric id and returns that user's permission rows mapped to DTOs; an
	 * unknown id throws NOT_A_VALID_USER.
	 */
	@Override
	public List<UserPermissionDTO> getPaylinkVTUserPreference(Integer userId) {
		UserEntity userEntity = userRepo.findByUserId(userId);
		if (userEntity == null) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.NOT_A_VALID_USER));
			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.SEARCH.toString());
			throw new BadRequestException(errorMessage);
		}
		List<UserPermissionDTO> userPermissionDTOs = beanMapper
				.map(userPermissionRepo.findByUser(userEntity), UserPermissionDTO.class);
		return userPermissionDTOs;
	}

	/**
	 * Replaces the user's permission set: every existing row is deleted, one new row is built for
	 * each given permission id, and all are saved together. On success the current security
	 * context is rebuilt so its authorities match the stored set.
	 */
	@Override
	public List<UserPermissionDTO> updatePaylinkVTUserPreference(Integer userId, Integer[] settingsPermissionIdList) {
		UserEntity userEntity = userRepo.findByUserId(userId);
		if (userEntity == null) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.NOT_A_VALID_USER));
			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		List<UserPermissionEntity> existingUserPermissionEntities = userPermissionRepo.findByUser(userEntity);
		// Rows are deleted one by one before the new ones are saved, so the old set is gone even
		// if the branch below then throws.
		for (UserPermissionEntity userPermissionEntity : existingUserPermissionEntities) {
			userPermissionRepo.delete(userPermissionEntity);
		}
		List<UserPermissionEntity> userPermissionEntities = new ArrayList<>();
		for (Integer permissionId : settingsPermissionIdList) {
			PermissionEntity permissionEntity = permissionRepo.findByPermissionId(permissionId);
			UserPermissionEntity userPermissionEntity = new UserPermissionEntity(permissionEntity, userEntity);
			userPermissionEntities.add(userPermissionEntity);
		}
		List<UserPermissionDTO> userPermissionDTOs = beanMapper
				.map(userPermissionRepo.saveAll(userPermissionEntities), UserPermissionDTO.class);
		// An empty id array saves nothing, so the old rows are deleted and the NOT_SAVED_PROPERLY
		// branch is taken.
		if (userPermissionDTOs != null && !userPermissionDTOs.isEmpty()) {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			// Re-reads the stored permissions so the authority list reflects what is now in the
			// database, not only what was passed in.
			List<UserPermissionDTO> newUserPermissionDTOs = getPaylinkVTUserPreference(userId);
			// Slot 0 holds the role name and the permission names follow; for example a role and
			// two permissions give an array of three authorities.
			String[] permissions = new String[newUserPermissionDTOs.size() + 1];
			permissions[0] = userEntity.getUserRoles().get(0).getRole().getName();
			for (int i = 0; i < newUserPermissionDTOs.size(); i++) {
				permissions[i + 1] = newUserPermissionDTOs.get(i).getPermissionName();
			}
			Collection<? extends GrantedAuthority> authorities = AuthorityUtils.createAuthorityList(permissions);
			// The current principal and credentials are kept and only the authority list is
			// replaced.
			Authentication newAuth = new UsernamePasswordAuthenticationToken(auth.getPrincipal(), auth.getCredentials(),
					authorities);
			SecurityContextHolder.getContext().setAuthentication(newAuth);
			auditLogService.logAuditInfo(UserServiceImpl.class,
					"Successfully updated the VT settings for user " + userId, Constants.EVENT.UPDATE.toString());
			return userPermissionDTOs;
		}
		ErrorMessage errorMessage = new ErrorMessage();
		errorMessage.addError(new Error(ErrorCode.NOT_SAVED_PROPERLY));
		auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
				Constants.EVENT.UPDATE.toString());
		throw new BadRequestException(errorMessage);
	}

	/**
	 * Returns the raw entity rather than a DTO, or null when the username is unknown.
	 */
	@Override
	public UserEntity getUserEntity(String username) {
		UserEntity userEntity = userRepo.findByUsernameIgnoreCase(username);
		if (userEntity != null) {
			return userEntity;
		}
		return null;
	}

	/**
	 * Sets isLocked to the given flag; isLock is unboxed in the condition, so it must not be null.
	 */
	@Override
	public UserDTO lockUser(String username, Boolean isLock) {
		UserEntity userEntity = userRepo.findByUsernameIgnoreCase(username);
		if (userEntity == null) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.NOT_A_VALID_USER));
			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		if (isLock) {
			userEntity.setIsLocked(Boolean.TRUE);
		} else {
			userEntity.setIsLocked(Boolean.FALSE);
		}
		// Uses save rather than saveAndFlush, so the write may only reach the database when the
		// persistence context flushes.
		userEntity = userRepo.save(userEntity);
		if (userEntity == null) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.USER_NOT_REMOVED));
			auditLogService.logAuditInfo(UserServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		auditLogService.logAuditInfo(UserServiceImpl.class, "Successfully locked user " + username,
				Constants.EVENT.UPDATE.toString());
		return beanMapper.map(userEntity, UserDTO.class);

	}

	/**
	 * Reports a password as expired when lastModifiedTime is 90 or more whole days old. Unknown
	 * users throw without an audit entry.
	 */
	@Override
	public ActiveUserOutDTO checkPasswordExpiration(String username) {
		ActiveUserOutDTO userOutDTO = new ActiveUserOutDTO();
		userOutDTO.setExpired(Boolean.FALSE);
		UserEntity userEntity = userRepo.findByUsernameIgnoreCase(username);
		if (userEntity == null) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.NOT_A_VALID_USER));
			throw new BadRequestException(errorMessage);
		}
		LocalDateTime lastAttemptTime = userEntity.getLastModifiedTime();
		LocalDateTime tempDateTime = LocalDateTime.from( lastAttemptTime );
		// ChronoUnit.DAYS counts whole days and drops the remainder; for example 89 days and 23
		// hours gives 89, which is not expired.
		long days = tempDateTime.until( LocalDateTime.now(), ChronoUnit.DAYS );
		if (days >= 90) {
			userOutDTO.setExpired(Boolean.TRUE);
		}
		return userOutDTO;
	}

}
