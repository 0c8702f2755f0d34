package com.pelreria.paylink.service.exception;

import com.pelreria.paylink.service.dto.ext.Errors;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResponseErrorHandler;

/**
 * Spring's default decides what counts as an error (4xx and 5xx), and every such response is
 * turned into a BadRequestException.
 */
public class RestTemplateErrorHandler implements ResponseErrorHandler{
	
	private ResponseErrorHandler errorHandler = new DefaultResponseErrorHandler();
		
	@Override
	public boolean hasError(ClientHttpResponse response) throws IOException {
		return errorHandler.hasError(response);
	}

	@Override
	public void handleError(ClientHttpResponse response) throws IOException {
		
		String responseString = IOUtils.toString(response.getBody());
		
		ObjectMapper objectMapper = new ObjectMapper();
		// Unknown properties in the remote error JSON are ignored rather than failing the parse.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);		
		com.pelreria.paylink.service.dto.ext.ErrorMessage errorMessage = null;
		try {
			errorMessage = objectMapper.readValue(responseString,
					com.pelreria.paylink.service.dto.ext.ErrorMessage.class);
		} catch (IOException e) {
			// The body is not usable JSON; the status code and status text are used below.
		}
		com.pelreria.paylink.service.dto.ext.Error errorsDto = errorMessage == null ? null : errorMessage.getError();
		// Only the first listed error is kept. An empty list, or a body without an error object,
		// falls back to the HTTP status code and the response message.
		Errors errorDto = errorsDto == null || errorsDto.getErrors() == null || errorsDto.getErrors().isEmpty()
				? null : (Errors) errorsDto.getErrors().get(0);
		
		Error error = null;
		
		if (errorDto != null) {
			error = new Error(errorDto.getCode(), errorDto.getCause(), errorDto.getField());	
		} else {
			error = new Error(response.getStatusCode().toString(),
					errorsDto != null ? errorsDto.getResposneMessage() : response.getStatusText());
		}		
		
		ErrorMessage message = new ErrorMessage();
		message.addError(error);
		throw new BadRequestException(message);
	}

}
