/*
 * Spring singleton of user-account helpers. It caches the security question and role lists, reads
 * the current user from the Spring Security context, and delegates password encryption and
 * matching to CryptoUtil. It also grants a new user a fixed set of permissions and checks a new
 * password against earlier ones recorded in the audit trail. The two cached lists are instance
 * fields shared by every caller of the bean.
 */
package com.pelreria.paylink.service.util;

import com.pelreria.paylink.persist.entity.AuditTrailEntity;
import com.pelreria.paylink.persist.entity.PermissionEntity;
import com.pelreria.paylink.persist.entity.UserEntity;
import com.pelreria.paylink.persist.entity.UserPermissionEntity;
import com.pelreria.paylink.persist.repo.AuditTrailRepo;
import com.pelreria.paylink.persist.repo.PermissionRepo;
import com.pelreria.paylink.persist.repo.UserPermissionRepo;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.RolesService;
import com.pelreria.paylink.service.SecurityQuestionService;
import com.pelreria.paylink.service.UserService;
import com.pelreria.paylink.service.auth.UserPrincipal;
import com.pelreria.paylink.service.dto.RoleDTO;
import com.pelreria.paylink.service.dto.SecurityQuestionDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class UserUtil {

	@Autowired
	private SecurityQuestionService securityQuestionService;
	
	@Autowired
	private RolesService rolesService;
	
	@Autowired
	private UserPermissionRepo userPermissionRepo;
	
	@Autowired
	private PermissionRepo permissionRepo;
	
	@Autowired
	private AuditTrailRepo auditTrailRepo;
	
	@Autowired
	private UserService userService;
	
	@Autowired
	private AuditLogService auditLogService;

	/**
	 * Filled on first use. Once non-empty it is returned as is, without calling the service again.
	 */
	private List<SecurityQuestionDTO> securityQuestionsList;
	
	private List<RoleDTO> rolesList;
	
	private static final String CHANGE_PWD_ENTITY_NAME = "UserEntity";
	private static final String JSON_PASSWORD_PREFIX =  "\"password\":\"";
	private static final String JSON_PASSWORD_SUFFIX =  "\",\"securityAnswer\"";
	
	public List<SecurityQuestionDTO> getSecurityQuestionList() {
		// Null and empty both trigger a fetch, so an empty result from the service is fetched
		// again on every call.
		if(securityQuestionsList == null || securityQuestionsList.size() == 0){
			securityQuestionsList  = securityQuestionService.getSecurityQuestions();
		}
		return securityQuestionsList;
	}
	
	/**
	 * Same lazy caching as the security question list, applied to roles.
	 */
	public List<RoleDTO> getRolesList() {
		if(rolesList == null || rolesList.size() == 0){
			rolesList  = rolesService.getAllRoles();
		}
		return rolesList;
	}
	
	/**
	 * Returns the username for a UsernamePasswordAuthenticationToken, whose principal must be a
	 * UserPrincipal or the cast throws. For any other authentication with a principal, it returns
	 * that principal cast to String. With no authentication, it returns a fixed system name.
	 */
	public String getCurrentLoggedUser() {
		final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

		if (authentication instanceof UsernamePasswordAuthenticationToken) {
			final UserPrincipal user = (UserPrincipal) authentication.getPrincipal();
			return user.getUsername();
		} else if (authentication != null && authentication.getPrincipal() != null) {
			return (String) authentication.getPrincipal();
		}

		return "PaylinkSystem";
	}
	
	/**
	 * Both conversions delegate straight to CryptoUtil and let NoSuchAlgorithmException propagate
	 * to the caller.
	 */
	public String encryptPassword(String originalPassword)  throws NoSuchAlgorithmException{
		String generatedSecuredPasswordHash = CryptoUtil.encrypt(originalPassword);
		return generatedSecuredPasswordHash;
	}
	
	public String decryptPassword(String originalPassword)  throws NoSuchAlgorithmException{
		String generatedSecuredPasswordHash = CryptoUtil.decrypt(originalPassword);
		return generatedSecuredPasswordHash;
	}

	/**
	 * Compares a plain password with a stored encrypted value; isPasswordSameAsLastThree uses it
	 * for each earlier password.
	 */
	public boolean isPasswordMatch(String password, String encrptedPassword) throws NoSuchAlgorithmException{
		return CryptoUtil.matches(password, encrptedPassword);
	}
	
	
	/**
	 * Grants permission ids 2 through 14, thirteen in all. A missing id throws
	 * USER_PERMISSION_NOT_ADDED before anything is saved. saveAll must return exactly thirteen
	 * rows, or the same error is thrown.
	 */
	public void addPermissionToUser(UserEntity userEntity) {
		final List<UserPermissionEntity> userPermissionEntities = new ArrayList<UserPermissionEntity>();
		for (int permissionId = 2; permissionId <= 14; permissionId++) {
			PermissionEntity permissionEntity = permissionRepo.findByPermissionId(permissionId);
			if (permissionEntity == null) {
				final ErrorMessage errorMessage = new ErrorMessage();
				errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.USER_PERMISSION_NOT_ADDED));
				throw new BadRequestException(errorMessage);
			}
			userPermissionEntities.add(new UserPermissionEntity(permissionEntity, userEntity));
		}
		List<UserPermissionEntity> userPermissionEntitiesFromDb = userPermissionRepo.saveAll(userPermissionEntities);
		if (userPermissionEntitiesFromDb == null || userPermissionEntitiesFromDb.isEmpty()
				|| userPermissionEntitiesFromDb.size() != userPermissionEntities.size()) {
			final ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.USER_PERMISSION_NOT_ADDED));
			throw new BadRequestException(errorMessage);
		}
	}

	/**
	 * Reads the user's UserEntity audit rows newest first and pulls the encrypted password out of
	 * each old value. It collects up to four distinct ones, then returns true as soon as the new
	 * password matches any of them.
	 */
	public boolean isPasswordSameAsLastThree(Integer userId, String newPassword) throws NoSuchAlgorithmException {
		List<String> alreadyUsedPasswords = new ArrayList<String>();
		List<AuditTrailEntity> auditTrailEntities = auditTrailRepo.findByEntityNameAndEntityIdOrderByAuditTrailIdDesc(CHANGE_PWD_ENTITY_NAME, userId);
		if(!auditTrailEntities.isEmpty()){
			for(AuditTrailEntity auditTrailEntity : auditTrailEntities){
				String entityValue = auditTrailEntity.getOldValue();
				if(StringUtils.isNotEmpty(entityValue)){
					// For an old value containing ,"password":"abc","securityAnswer":..., the
					// substring runs from the password key up to the securityAnswer key, giving
					// "password":"abc. Removing the prefix then leaves abc. If either key is
					// absent, indexOf returns -1 and substring throws.
					String usedPasswordJson = entityValue.substring(entityValue.indexOf(JSON_PASSWORD_PREFIX), entityValue.indexOf(JSON_PASSWORD_SUFFIX));
					String usedEcryptPassword = usedPasswordJson.replace(JSON_PASSWORD_PREFIX, "").replace(JSON_PASSWORD_SUFFIX, "");
					if(!alreadyUsedPasswords.contains(usedEcryptPassword)){
						alreadyUsedPasswords.add(usedEcryptPassword);
					}
				}else{
					continue;
				}
				// Duplicates are skipped, so four distinct passwords are needed before the scan
				// stops early.
				if(alreadyUsedPasswords.size() == 4){
					break;
				}
			}
			for(String alreadyUsedPassword : alreadyUsedPasswords){
				if(isPasswordMatch(newPassword, alreadyUsedPassword)){
					return true;
				}
			}
		}else{
			// No audit rows means there is no earlier password to clash with.
			return false;
		}
		return false;
	}
	
	/**
	 * Unlike getCurrentLoggedUser, this returns null for any authentication that is not a
	 * UsernamePasswordAuthenticationToken instead of falling back to a name.
	 */
	public UserPrincipal getCurrentlyLoggedUserDetails() {
		final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

		if (authentication instanceof UsernamePasswordAuthenticationToken) {
			final UserPrincipal user = (UserPrincipal) authentication.getPrincipal();
			return user;
		}
		return null;
	}
}
