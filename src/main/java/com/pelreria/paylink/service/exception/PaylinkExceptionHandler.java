package com.pelreria.paylink.service.exception;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Base of the REST error advice: handles the Spring MVC exceptions of a request that cannot be read
 * or bound, each through a method a subclass may override, and writes every answer the same way:
 * the status, the headers and the body as JSON, straight to the response.
 */
public abstract class PaylinkExceptionHandler {

	/**
	 * Built here, so only its default settings shape the JSON written.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Only these three types reach this method, so the final cast to TypeMismatchException cannot
	 * fail; a type added here needs its own branch.
	 */
	@ExceptionHandler({ HttpMessageNotReadableException.class, MethodArgumentNotValidException.class,
			TypeMismatchException.class })
	public final ModelAndView handleException(Exception ex, WebRequest request, HttpServletResponse response) {
		// Starts empty; overrides may add to it before handleExceptionInternal copies it to the
		// response.
		HttpHeaders headers = new HttpHeaders();
		if (ex instanceof HttpMessageNotReadableException) {
			return handleHttpMessageNotReadable((HttpMessageNotReadableException) ex, headers, HttpStatus.BAD_REQUEST,
					request, response);
		} else if (ex instanceof MethodArgumentNotValidException) {
			return handleMethodArgumentNotValid((MethodArgumentNotValidException) ex, headers, HttpStatus.BAD_REQUEST,
					request, response);
		}
		return handleTypeMismatch((TypeMismatchException) ex, headers, HttpStatus.BAD_REQUEST, request, response);
	}

	/**
	 * Passes a null body, so by default only the 400 status is written; override to supply a body.
	 */
	protected ModelAndView handleHttpMessageNotReadable(HttpMessageNotReadableException ex, HttpHeaders headers,
			HttpStatus status, WebRequest request, HttpServletResponse response) {
		return handleExceptionInternal(ex, null, headers, status, request, response);
	}

	protected ModelAndView handleMethodArgumentNotValid(MethodArgumentNotValidException ex, HttpHeaders headers,
			HttpStatus status, WebRequest request, HttpServletResponse response) {
		return handleExceptionInternal(ex, null, headers, status, request, response);
	}

	protected ModelAndView handleTypeMismatch(TypeMismatchException ex, HttpHeaders headers, HttpStatus status,
			WebRequest request, HttpServletResponse response) {
		return handleExceptionInternal(ex, null, headers, status, request, response);
	}

	/**
	 * Writes the answer and returns an empty view, so nothing else is rendered.
	 */
	protected ModelAndView handleExceptionInternal(Exception ex, Object body, HttpHeaders headers, HttpStatus status,
			WebRequest request, HttpServletResponse response) {
		response.setStatus(status.value());
		// addHeader, so a name with several values sends each of them.
		headers.forEach((name, values) -> values.forEach(value -> response.addHeader(name, value)));
		// With a null body neither a content type nor a body is written.
		if (body != null) {
			response.setContentType(MediaType.APPLICATION_JSON_VALUE);
			try {
				objectMapper.writeValue(response.getOutputStream(), body);
			} catch (IOException e) {
				// Unchecked, so the handler signatures need no throws clause.
				throw new IllegalStateException("Cannot write the error answer", e);
			}
		}
		return new ModelAndView();
	}
}
