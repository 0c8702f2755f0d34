/*
 * Holder that bundles a transaction response, a transaction request and hardware output into one
 * object. Unlike several DTOs here it does not implement Serializable, and all three fields stay
 * null until set.
 */
package com.pelreria.paylink.service.dto;

public class FDSResponseDTO {
	
	private TransactionResponseDTO transactionResponseDTO;
	private TransactionRequestDTO transactionRequestDTO;
	private HardwareOutDTO hardwareOutDTO;
	
	public TransactionResponseDTO getTransactionResponseDTO() {
		return transactionResponseDTO;
	}
	
	public void setTransactionResponseDTO(TransactionResponseDTO transactionResponseDTO) {
		this.transactionResponseDTO = transactionResponseDTO;
	}
	
	public TransactionRequestDTO getTransactionRequestDTO() {
		return transactionRequestDTO;
	}
	
	public void setTransactionRequestDTO(TransactionRequestDTO transactionRequestDTO) {
		this.transactionRequestDTO = transactionRequestDTO;
	}
	
	public HardwareOutDTO getHardwareOutDTO() {
		return hardwareOutDTO;
	}
	
	public void setHardwareOutDTO(HardwareOutDTO hardwareOutDTO) {
		this.hardwareOutDTO = hardwareOutDTO;
	}
	
}
