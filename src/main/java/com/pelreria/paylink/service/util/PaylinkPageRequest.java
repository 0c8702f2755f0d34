/*
 * Turns one-based page numbers into Spring Data's zero-based index, so page 1 becomes 0; a
 * sortOrder of "DESC" in any case sorts descending, and any other value sorts ascending.
 */
package com.pelreria.paylink.service.util;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

public class PaylinkPageRequest extends PageRequest{

	private static final long serialVersionUID = 1L;

	public PaylinkPageRequest(int page, int size) {
		super(page -1, size, Sort.unsorted());
	}
	
	public PaylinkPageRequest(int page, int size, String sortOrder, String... properties) {
		super(page - 1, size, Sort.by("DESC".equalsIgnoreCase(sortOrder) ? Sort.Direction.DESC : Sort.Direction.ASC, properties));		
	}
}
