package com.pelreria.paylink.persist.aspect;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * The id and name of the user behind the current Spring Security principal. A call made with no
 * authentication in the security context (outside a request) gets null for both.
 */
@Component
public class SessionUserHolder {

	public Integer getUserId() {
		Object userId = getPrincipalProperty("userId");
		// A userId of another type, such as Long or String, gives null, not a conversion.
		return userId instanceof Integer ? (Integer) userId : null;
	}

	public String getUsername() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// A plain principal is the user name itself; a user principal carries it as a property.
		if (authentication != null && authentication.getPrincipal() instanceof String) {
			return (String) authentication.getPrincipal();
		}
		Object username = getPrincipalProperty("username");
		// Any non-null value is turned into text.
		return username == null ? null : username.toString();
	}

	private Object getPrincipalProperty(String property) {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication == null || authentication.getPrincipal() == null) {
			return null;
		}
		// The property is read through its getter, so a principal without one gives null, not an
		// error.
		BeanWrapperImpl principal = new BeanWrapperImpl(authentication.getPrincipal());
		// The check keeps an unknown property from throwing NotReadablePropertyException.
		return principal.isReadableProperty(property) ? principal.getPropertyValue(property) : null;
	}
}
