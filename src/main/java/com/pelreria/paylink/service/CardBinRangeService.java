/*
 * Contract for card-BIN ranges as CardBinRangeDTO; removal takes either a DTO or an integer id.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.service.dto.CardBinRangeDTO;

import java.util.List;

public interface CardBinRangeService {

    List<CardBinRangeDTO> getAllCardBinRanges();

    CardBinRangeDTO addCardBingRange(CardBinRangeDTO cardBinRangeDTO);

    void dropCardBinRange(CardBinRangeDTO range);

    void dropCardBinRange(Integer id);
}
