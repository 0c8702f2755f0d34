/*
 * Wraps one error code in a single-error message inside a bad-request exception, which callers
 * either get back to throw themselves or have thrown for them.
 */
package com.pelreria.paylink.service.util;

import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.Error;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;

/**
 * Builds the bad-request exception for one error code.
 */
public class ExceptionUtil {

	public static BadRequestException createBadReqExp(ErrorCode errorCode) {
		ErrorMessage errorMessage = new ErrorMessage();
		errorMessage.addError(new Error(errorCode));
		return new BadRequestException(errorMessage);
	}

	/**
	 * Never returns normally, but the compiler cannot tell; where a branch must visibly end, write
	 * throw createBadReqExp(code) instead.
	 */
	public static void throwBadReqExp(ErrorCode errorCode) {
		throw createBadReqExp(errorCode);
	}
}
