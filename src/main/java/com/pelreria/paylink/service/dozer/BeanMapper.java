package com.pelreria.paylink.service.dozer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dozer.DozerBeanMapper;
import org.springframework.stereotype.Component;

/**
 * Bean mapping over Dozer, configured by the class path resource dozer-mapping.xml (the field pairs
 * whose names differ, the converters, and the types copied by reference). A null source maps to
 * null.
 */
@Component
public class BeanMapper implements IBeanMapper {

	/**
	 * The field is static, so every BeanMapper instance shares this one mapper and its mapping
	 * file.
	 */
	private static final DozerBeanMapper MAPPER = new DozerBeanMapper(Collections.singletonList("dozer-mapping.xml"));

	@Override
	public <F, T> T map(final F source, Class<T> destinationClass) {
		return source == null ? null : MAPPER.map(source, destinationClass);
	}

	@Override
	public <F, T> List<T> map(final List<F> source, Class<T> destinationClass) {
		// A null list maps to null, not to an empty list.
		if (source == null) {
			return null;
		}
		List<T> destination = new ArrayList<>();
		// A null element maps to a null element, so the size and order are kept: [a, null, b]
		// gives [A, null, B].
		for (F element : source) {
			destination.add(map(element, destinationClass));
		}
		return destination;
	}

	@Override
	public <F, T> void map(F source, T destination) {
		// A null source leaves the destination untouched.
		if (source != null) {
			MAPPER.map(source, destination);
		}
	}

	/**
	 * Maps each source element into the destination element at the same index.
	 */
	@Override
	public <F, T> void map(List<F> source, List<T> destination) {
		// The source must not be null, and the destination must be at least as long as it. Any
		// extra destination elements are left as they are.
		for (int index = 0; index < source.size(); index++) {
			map(source.get(index), destination.get(index));
		}
	}

	@Override
	public <F, T> T map(F source, Class<T> destinationClass, String mapId) {
		// mapId selects a named mapping in dozer-mapping.xml.
		return source == null ? null : MAPPER.map(source, destinationClass, mapId);
	}
}
