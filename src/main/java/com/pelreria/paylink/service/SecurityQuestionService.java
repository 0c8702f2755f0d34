/*
 * Contract for listing security questions and adding one, with the add returning a boolean.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.service.dto.SecurityQuestionDTO;

import java.util.List;

public interface SecurityQuestionService {

    List<SecurityQuestionDTO> getSecurityQuestions();

    boolean addSecurityQuestion(SecurityQuestionDTO securityQuestionDTO);
}
