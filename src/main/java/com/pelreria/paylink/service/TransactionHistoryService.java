/*
 * Contract for transaction history: insert, update by string id, a paged filtered query, a
 * no-argument delete, and lookup by integer id.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.service.dto.TransactionHistoryDTO;
import com.pelreria.paylink.service.dto.TransactionHistoryResponseDTO;

import java.util.Date;

import org.springframework.data.domain.Pageable;

public interface TransactionHistoryService {

    TransactionHistoryDTO insertTransactionHistory(TransactionHistoryDTO transactionHistoryDTO);

    TransactionHistoryDTO updateTransactionHistory(String transactionId, TransactionHistoryDTO transactionHistoryDTO);

    /**
     * Takes a page number and a Pageable together; the other filters, including the sort flag,
     * arrive as strings or dates.
     */
    TransactionHistoryResponseDTO getTransactionHistory(int page, Pageable pageable, String paymentGatewayId, String applicationId, Date startDate,
	                                                    Date endDate, String voidStatus, String cardName, String search, String sortByDateDesc);

    void deleteTransactionHistory();

    TransactionHistoryDTO getTransactionHistoryById(Integer transactionId);
}
