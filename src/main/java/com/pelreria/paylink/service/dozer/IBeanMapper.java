/*
 * Declares bean mapping operations: one object or a list into new instances of a target class,
 * into existing destination objects or lists, or through a named mapping id.
 */
package com.pelreria.paylink.service.dozer;

import java.util.List;

public interface IBeanMapper {
	public <F, T> T map(final F source, Class<T> destinationClass);
	
	public <F, T> List<T> map(final List<F> source, Class<T> destinationClass);
	
	public <F, T> void map(F source, T destination);
	
	public <F, T> void map(List<F> source, List<T> destination);
	
	public <F, T> T map(F source, Class<T> destinationClass, String mapId);
}
