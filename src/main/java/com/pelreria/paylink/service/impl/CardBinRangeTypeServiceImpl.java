/*
 * Lists every card BIN range type by reading all rows from the range type repository, logging how
 * many there are at debug level, and mapping the entities to DTOs through BeanMapper. No filter or
 * paging is applied, so the returned list holds one DTO for each stored type.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.CardbinRangeTypeEntity;
import com.pelreria.paylink.persist.repo.CardBinRangeTypeRepo;
import com.pelreria.paylink.service.CardBinRangeTypeService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.CardBinRangeTypeDTO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BusinessService
public class CardBinRangeTypeServiceImpl implements CardBinRangeTypeService {

	private final Logger LOG = LoggerFactory.getLogger(CardBinRangeTypeServiceImpl.class);
	
	@Autowired
	private CardBinRangeTypeRepo issuerTypeRepo;

	@Autowired
	private BeanMapper beanMapper;

	@Override
	public List<CardBinRangeTypeDTO> getAllCardBinRangeTypeInfo() {
		List<CardbinRangeTypeEntity> issuerTypeEntityList = issuerTypeRepo.findAll();
		LOG.debug("Number of available range type {}", issuerTypeEntityList.size());
		return beanMapper.map(issuerTypeEntityList, CardBinRangeTypeDTO.class);
	}

	
}
