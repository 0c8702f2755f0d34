/*
 * Contract for card-BIN issuers as CardBinIssuerDTO: listing, adds, deletion by id, and lookups by
 * name or integer.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.service.dto.CardBinIssuerDTO;

import java.util.List;

public interface CardBinIssuerService {

    List<CardBinIssuerDTO> getAllCardBinIssers();

    /**
     * Overloaded add: this one takes only a name, the next one a full DTO.
     */
    CardBinIssuerDTO addCardBinIssuer(String CardBinIssuerName);

    CardBinIssuerDTO addCardBinIssuer(CardBinIssuerDTO cardBinIssuerDTO);

    List<CardBinIssuerDTO> addCardBinIssuers(List<CardBinIssuerDTO> cardBinIssuers);

    void deleteCardBinIssuer(Integer cardBinIssuerId);

    void validateAndUpdateCardBinIssuer();

    void updateCardBinIssuer();

    CardBinIssuerDTO getCardBinIssuer(String issuerName);

    boolean isIssuerExist(String issuerName);

    CardBinIssuerDTO getCardbinIsserByRange(Integer i);
}
