/*
 * Contract returning all card-BIN range types as CardBinRangeTypeDTO.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.service.dto.CardBinRangeTypeDTO;

import java.util.List;

public interface CardBinRangeTypeService {

    List<CardBinRangeTypeDTO> getAllCardBinRangeTypeInfo();
}
