/*
 * Turns exceptions raised while handling a web request into error responses. Each handler picks an
 * HTTP status and a response body, logs at debug or error level, and passes both to the inherited
 * handleExceptionInternal together with the request and the servlet response. Bad-request and
 * not-found exceptions supply their own error message. Unreadable messages, argument-validation
 * failures, type mismatches and missing JPA entities get a new ErrorMessage built from text.
 * Handlers share no state apart from the logger.
 */
package com.pelreria.paylink.service.exception;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

@ControllerAdvice
public class PaylinkExceptionHandlerAdvice extends PaylinkExceptionHandler {
	
	private static final String PACKAGE_ROOT = "com.pelreria.paylink";
	
	/**
	 * The logger is named after the runtime class, so a subclass logs under its own name.
	 */
	private Logger log = LoggerFactory.getLogger(this.getClass());
		
	/**
	 * The exception's own ErrorMessage becomes the body unchanged, with status 400 and empty
	 * headers.
	 */
	@ExceptionHandler(BadRequestException.class)
	public ModelAndView handleBadRequest(BadRequestException ex, WebRequest request, HttpServletResponse response) {
		log.debug("bad request: {}", ex.getErrorMessage());
		return handleExceptionInternal(ex, ex.getErrorMessage(), new HttpHeaders(), HttpStatus.BAD_REQUEST, request, response);
	}
	
	/**
	 * The incoming status argument is ignored and 400 is always sent. The supplied headers are
	 * passed on.
	 */
	@Override
	protected ModelAndView handleHttpMessageNotReadable(HttpMessageNotReadableException ex, 
			HttpHeaders headers, HttpStatus status, WebRequest request, HttpServletResponse response) {

		StringBuilder bodyOfResponse = new StringBuilder("HTTP message is not readable.");
		
		// Both Jackson types extend JsonProcessingException, so the cast below cannot fail inside
		// this branch.
		if((ex.getCause() instanceof JsonMappingException) || (ex.getCause() instanceof JsonParseException)) {
			bodyOfResponse.append(System.lineSeparator()).append("Could not parse JSON");
			JsonProcessingException jsonException = (JsonProcessingException) ex.getCause();
			JsonLocation jsonLocation = jsonException.getLocation();
			if(jsonLocation !=null) {
				bodyOfResponse.append(System.lineSeparator()).append("on line: "+jsonLocation.getLineNr() + " column: "+ jsonLocation.getColumnNr());
				bodyOfResponse.append(System.lineSeparator()).append(jsonException.getOriginalMessage());
			}
		} else if(ex.getCause() instanceof IOException) {
			bodyOfResponse.append(ex.getClass().getSimpleName()).append(ex.getMessage());
		}
		// The collected lines, separated by the platform line separator, become one BAD_REQUEST
		// ErrorMessage.
		ErrorMessage errorResponse = new ErrorMessage(HttpStatus.BAD_REQUEST, bodyOfResponse.toString());
		log.debug("message not readable: {}", ex.getLocalizedMessage());
		 
		return handleExceptionInternal(ex, errorResponse, headers, HttpStatus.BAD_REQUEST, request, response);
	}
	
	@Override
	protected ModelAndView handleMethodArgumentNotValid(MethodArgumentNotValidException ex, HttpHeaders headers,
			HttpStatus status, WebRequest request, HttpServletResponse response) {

		// The client only gets fixed text. The field-level validation details go only to the debug
		// log.
		ErrorMessage bodyOfResponse = new ErrorMessage(HttpStatus.BAD_REQUEST, "HTTP method not valid.");
		log.debug("HTTP method not valid: {}", ex.getMessage());
		return handleExceptionInternal(ex, bodyOfResponse, headers, HttpStatus.BAD_REQUEST, request, response);
	}

	@Override
	protected ModelAndView handleTypeMismatch(TypeMismatchException ex, HttpHeaders headers, HttpStatus status,
			WebRequest request, HttpServletResponse response) {

		// Example of the body: "Type mismatch", then the exception message, then "failing value:
		// abc" when the rejected value was the string abc.
		StringBuilder bodyOfResponse = new StringBuilder("Type mismatch");
		bodyOfResponse.append(System.lineSeparator()).append(ex.getMessage());
		bodyOfResponse.append(System.lineSeparator()).append("failing value: ").append(ex.getValue().toString());
		// Only the error code is logged here, while the full text goes into the response.
		log.debug("Type mismatch: {}", ex.getErrorCode());
		ErrorMessage errorMessage = new ErrorMessage(HttpStatus.BAD_REQUEST, bodyOfResponse.toString());
		
		return handleExceptionInternal(ex, errorMessage, headers, HttpStatus.BAD_REQUEST, request, response);
	}
	
	/**
	 * Not-found exceptions are mapped to 404 and carry their own ErrorMessage as the body.
	 */
	@ExceptionHandler(NotFoundException.class)
	public ModelAndView handleNotFound(NotFoundException ex, WebRequest request, HttpServletResponse response) {
		log.debug("Not found: {}", ex.getErrorMessage());
		return handleExceptionInternal(ex, ex.getErrorMessage(), new HttpHeaders(), HttpStatus.NOT_FOUND, request, response);
	}
	
	/**
	 * Overloads the handler above for JPA's missing-entity exception. The body is a fixed 404 text
	 * and the exception message only reaches the debug log.
	 */
	@ExceptionHandler(javax.persistence.EntityNotFoundException.class)
	protected ModelAndView handleNotFound(
			javax.persistence.EntityNotFoundException ex, WebRequest request, HttpServletResponse response) {

		ErrorMessage bodyOfResponse = new ErrorMessage(HttpStatus.NOT_FOUND, "Entity not found.");
		log.debug("Entity not found: {}", ex.getMessage());
		return handleExceptionInternal(ex, bodyOfResponse, new HttpHeaders(), HttpStatus.NOT_FOUND, request, response);
	}

	
	/**
	 * Handles a RuntimeException not caught by a more specific handler. The client sees a generic
	 * 500 text, and the full exception with its stack trace is logged at error level.
	 */
	@ExceptionHandler(RuntimeException.class)
	public ModelAndView handleInternal(RuntimeException ex, WebRequest request, HttpServletResponse response) {
		ErrorMessage errorMessage = new ErrorMessage(HttpStatus.INTERNAL_SERVER_ERROR, "Internal server error.");
		log.error("Internal server error.", ex);
		return handleExceptionInternal(ex, errorMessage, new HttpHeaders(), HttpStatus.INTERNAL_SERVER_ERROR, request, response);
	}
	
	private void getExceptionDetails(RuntimeException ex, StringBuilder bodyOfResponse, StackTraceElement[] stackTrace) {
		bodyOfResponse.append(System.lineSeparator()).append(ex.getClass().getSimpleName());
		bodyOfResponse.append(System.lineSeparator()).append(ex.getMessage());
		
		for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause()) {
			bodyOfResponse.append(System.lineSeparator()).append(cause.getMessage());
		}
		
		bodyOfResponse.append(System.lineSeparator()).append(stackTrace[0].toString());
		// only frames from the application's own packages
		for (int i = 1; i < stackTrace.length; i++) {
			String stackTraceLine = stackTrace[i].toString();
			if(stackTraceLine.startsWith(PACKAGE_ROOT)) {
				bodyOfResponse.append(System.lineSeparator()).append(stackTraceLine);
			}
		}
	}
}
