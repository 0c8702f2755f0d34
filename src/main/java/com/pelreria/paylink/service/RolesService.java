/*
 * Contract for roles, returned as RoleDTO or as RoleEntity and looked up by integer id.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.persist.entity.RoleEntity;
import com.pelreria.paylink.service.dto.RoleDTO;

import java.util.List;

public interface RolesService {

    List<RoleDTO> getAllRoles();

    List<RoleEntity> getAllRolesEntity();

	RoleEntity getRole(Integer roleId);

    String getRoleName(Integer roleId);

}
