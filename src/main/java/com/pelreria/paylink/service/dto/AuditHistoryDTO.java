package com.pelreria.paylink.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the audit history: the page asked for, the number of rows matching the filter on all
 * pages, and the rows of this page.
 */
public class AuditHistoryDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private int page;
	/**
	 * The total counts rows on all pages, so 45 rows at 10 a page give 5 pages, the last holding
	 * 5.
	 */
	private long total;
	private List<AuditLogDTO> auditLogs;

	/**
	 * The list is held as given, not copied.
	 */
	public AuditHistoryDTO(int page, long total, List<AuditLogDTO> auditLogs) {
		this.page = page;
		this.total = total;
		this.auditLogs = auditLogs;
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

	public List<AuditLogDTO> getAuditLogs() {
		return auditLogs;
	}

	public void setAuditLogs(List<AuditLogDTO> auditLogs) {
		this.auditLogs = auditLogs;
	}
}
