/*
 * Serializable holder for two independent lists: the available range types and the issuers, each
 * issuer carrying its own ranges grouped by type name. Both lists stay null until set.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;
import java.util.List;

public class CardBinDTO implements Serializable {
	
	private static final long serialVersionUID = 15L;
	
	private List<CardBinRangeTypeDTO> cardBinRangeTypeDTOs;
	private List<CardBinIssuerDTO> cardBinIssuerDTOs;
	
	public List<CardBinRangeTypeDTO> getCardBinRangeTypeDTOs() {
		return cardBinRangeTypeDTOs;
	}
	
	public void setCardBinRangeTypeDTOs(List<CardBinRangeTypeDTO> cardBinRangeTypeDTOs) {
		this.cardBinRangeTypeDTOs = cardBinRangeTypeDTOs;
	}
	
	public List<CardBinIssuerDTO> getCardBinIssuerDTOs() {
		return cardBinIssuerDTOs;
	}
	
	public void setCardBinIssuerDTOs(List<CardBinIssuerDTO> cardBinIssuerDTOs) {
		this.cardBinIssuerDTOs = cardBinIssuerDTOs;
	}
	
}
