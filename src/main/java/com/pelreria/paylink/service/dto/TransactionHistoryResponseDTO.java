package com.pelreria.paylink.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the transaction history: the page asked for, the number of rows matching the filters on
 * all pages, and the rows of this page.
 */
public class TransactionHistoryResponseDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private int page;
	/**
	 * The total counts rows on all pages, so 25 rows at 10 a page give 3 pages, the last holding
	 * 5.
	 */
	private long total;
	private List<TransactionHistoryDTO> transactionHistory;

	/**
	 * The list is held as given, not copied; its size is the row count of this page only.
	 */
	public TransactionHistoryResponseDTO(int page, long total, List<TransactionHistoryDTO> transactionHistory) {
		this.page = page;
		this.total = total;
		this.transactionHistory = transactionHistory;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public List<TransactionHistoryDTO> getTransactionHistory() {
		return transactionHistory;
	}

	public void setTransactionHistory(List<TransactionHistoryDTO> transactionHistory) {
		this.transactionHistory = transactionHistory;
	}
}
