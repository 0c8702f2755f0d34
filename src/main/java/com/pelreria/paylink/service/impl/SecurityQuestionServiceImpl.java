/*
 * Lists stored security questions and adds new ones, converting between SecurityQuestionDTO and
 * SecurityQuestionEntity with BeanMapper around each repository call.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.SecurityQuestionEntity;
import com.pelreria.paylink.persist.repo.SecurityQuestionRepo;
import com.pelreria.paylink.service.SecurityQuestionService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.SecurityQuestionDTO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BusinessService
public class SecurityQuestionServiceImpl implements SecurityQuestionService {

    private static final Logger LOG = LoggerFactory.getLogger(SecurityQuestionServiceImpl.class);

    @Autowired
    private SecurityQuestionRepo userSecurityQuestionRepo;

    @Autowired
    private BeanMapper beanMapper;

    @Override
    public List<SecurityQuestionDTO> getSecurityQuestions() {
        // No check is made for an empty table; the mapped result is returned as is, unlike the RMS
        // setting lookups that treat empty as an error.
        List<SecurityQuestionEntity> userSecurityQuestionEntities = userSecurityQuestionRepo.findAll();

        List<SecurityQuestionDTO> securityQuestions = beanMapper.map(userSecurityQuestionEntities, SecurityQuestionDTO.class);

        return securityQuestions;
    }

    @Override
    public boolean addSecurityQuestion(SecurityQuestionDTO securityQuestion) {
        SecurityQuestionEntity securityQuestionEntity = beanMapper.map(securityQuestion, SecurityQuestionEntity.class);
        // The entity returned by save is kept, so the id it carries afterwards decides the result:
        // true when the id is set, false when it is null.
        securityQuestionEntity = userSecurityQuestionRepo.save(securityQuestionEntity);
        return securityQuestionEntity.getSecurityQuestionId() != null;
    }
}
