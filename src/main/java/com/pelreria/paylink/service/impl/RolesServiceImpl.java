/*
 * Reads roles through RoleRepo, handing them out either as entities or as RoleDTO lists converted
 * by BeanMapper.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.RoleEntity;
import com.pelreria.paylink.persist.repo.RoleRepo;
import com.pelreria.paylink.service.RolesService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.RoleDTO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BusinessService
public class RolesServiceImpl implements RolesService {

    @Autowired
    private RoleRepo roleRepo;

    @Autowired
    private BeanMapper beanMapper;

    private static final Logger LOG = LoggerFactory.getLogger(RolesServiceImpl.class);

    @Override
    public List<RoleDTO> getAllRoles() {
        List<RoleDTO> roleDTOs = beanMapper.map(roleRepo.findAll(), RoleDTO.class);
        return roleDTOs;
    }

    @Override
    public RoleEntity getRole(Integer index) {
        // getOne gives a JPA reference for the id without querying; a missing id fails only when a
        // field is first read.
        RoleEntity roleEntity = roleRepo.getOne(index);
        return roleEntity;
    }

    @Override
    public String getRoleName(Integer index) {
        // Reading the name loads the row, so an unknown index fails here rather than at getOne.
        RoleEntity roles = roleRepo.getOne(index);
        return roles.getName();
    }

    @Override
    public List<RoleEntity> getAllRolesEntity() {
        return roleRepo.findAll();
    }
}
