package com.pelreria.paylink.service;

import com.pelreria.paylink.persist.entity.UserEntity;
import com.pelreria.paylink.service.dto.ActiveUserOutDTO;
import com.pelreria.paylink.service.dto.ChangePasswordDTO;
import com.pelreria.paylink.service.dto.EditUserDTO;
import com.pelreria.paylink.service.dto.ResetPasswordDTO;
import com.pelreria.paylink.service.dto.UserDTO;
import com.pelreria.paylink.service.dto.UserInDTO;
import com.pelreria.paylink.service.dto.UserPermissionDTO;

import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * 
 * User Service interface
 *
 */
public interface UserService {

	/**
	 * adds user
	 * 
	 * @param user
	 * @return UserDTO
	 */
	UserDTO addUser(UserInDTO user);

	/**
	 * list users
	 * 
	 * @param SessionUserName
	 * @return List of UserDTO
	 */
	List<UserDTO> listUser(String SessionUserName);

	/**
	 * removes user
	 * 
	 * @param userId
	 */
	void removeUser(String userId);

	/**
	 * user's password is reset
	 * 
	 * @param loginName
	 * @return UserDTO
	 */
	UserDTO resetPassword(String loginName, ResetPasswordDTO resetPasswordDTO) throws NoSuchAlgorithmException;

	/**
	 * user's password is changed
	 * 
	 * @param loginName
	 * @return UserDTO
	 */
	UserDTO changePassword(String loginName, ChangePasswordDTO changePasswordDTO) throws NoSuchAlgorithmException;

	/**
	 * fetch a UserDTO from the loginName
	 * 
	 * @param loginName
	 * @return UserDTO
	 */
	UserDTO getUser(String loginName);

	/**
	 * update the user details
	 * 
	 * @param loginName
	 * @param editUser
	 * @return UserDTO
	 */
	UserDTO editUser(String loginName, EditUserDTO editUser);

	/**
	 * Checks a security answer for the login and returns the user.
	 */
	UserDTO validateUserSecurityAnswer(String loginName, String securityAnswer);

	/**
	 * Users holding a given permission for PaylinkVT preferences.
	 */
	List<UserPermissionDTO> getPaylinkVTUserPreference(Integer permissionId);

	/**
	 * Assigns a permission to the listed users and returns the result.
	 */
	List<UserPermissionDTO> updatePaylinkVTUserPreference(Integer permissionId, Integer[] permissionUserId);

	/**
	 * Get the User Entity object
	 * 
	 * @param loginName as string
	 * @return object of user entity {@link UserEntity}
	 */
	UserEntity getUserEntity(String loginName);

	/**
	 * Lock/Unlock the user
	 * 
	 * @param loginName
	 * @param isLocked lock status
	 * @return object of {@link UserDTO}
	 */
	UserDTO lockUser(String loginName, Boolean isLocked);

	/**
	 * Checks whether the login's password has expired.
	 */
	ActiveUserOutDTO checkPasswordExpiration(String loginName);
}
