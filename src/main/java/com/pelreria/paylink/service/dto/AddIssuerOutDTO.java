/*
 * Serializable result that pairs one issuer with a list of range types. The only declared
 * constructor takes both values, so callers must supply them when creating it, while the setters
 * let either be replaced later.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;
import java.util.List;

public class AddIssuerOutDTO implements Serializable {
	private static final long serialVersionUID = 15L;
	
	private CardBinIssuerDTO cardBinIssuerDTO;
	private List<CardBinRangeTypeDTO> cardBinRangeTypeDTOs;
	
	public AddIssuerOutDTO(CardBinIssuerDTO cardBinIssuerDTO, List<CardBinRangeTypeDTO> cardBinRangeTypeDTOs) {
		super();
		this.cardBinIssuerDTO = cardBinIssuerDTO;
		this.cardBinRangeTypeDTOs = cardBinRangeTypeDTOs;
	}
	
	public CardBinIssuerDTO getCardBinIssuerDTO() {
		return cardBinIssuerDTO;
	}
	
	public void setCardBinIssuerDTO(CardBinIssuerDTO cardBinIssuerDTO) {
		this.cardBinIssuerDTO = cardBinIssuerDTO;
	}
	
	public List<CardBinRangeTypeDTO> getCardBinRangeTypeDTOs() {
		return cardBinRangeTypeDTOs;
	}
	
	public void setCardBinRangeTypeDTOs(List<CardBinRangeTypeDTO> cardBinRangeTypeDTOs) {
		this.cardBinRangeTypeDTOs = cardBinRangeTypeDTOs;
	}
	
}
