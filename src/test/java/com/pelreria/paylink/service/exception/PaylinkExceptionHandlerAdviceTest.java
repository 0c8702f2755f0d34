/*
 * Each case makes a real service method throw, or throws an exception directly. It then asks
 * Spring MVC's ExceptionHandlerMethodResolver which method of the advice class handles that
 * exception. The test calls that method by reflection on the advice bean with a mock request and
 * response, and compares the status and the JSON body written to the response. So the tests cover
 * both which handler is chosen and what it writes.
 */
package com.pelreria.paylink.service.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelreria.paylink.ServiceLayerTest;
import com.pelreria.paylink.service.PaymentGatewayService;
import com.pelreria.paylink.service.UserService;
import com.pelreria.paylink.service.dto.PaymentGatewayRequestDTO;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.annotation.ExceptionHandlerMethodResolver;

/**
 * Exceptions of the services answered by the advice: the handler Spring MVC picks for the exception writes the
 * status and the ErrorMessage as JSON.
 */
class PaylinkExceptionHandlerAdviceTest extends ServiceLayerTest {

	@Autowired
	private PaylinkExceptionHandlerAdvice advice;

	@Autowired
	private UserService userService;

	@Autowired
	private PaymentGatewayService paymentGatewayService;

	@Test
	void exceptionsBecomeStatusAndErrorMessage() throws Exception {
		// Locking an unknown user gives 400 with code E1313. Here status and message stay null in
		// the JSON, the cause sits in the errors list, and completeMessage repeats it.
		MockHttpServletResponse badRequest = answer(() -> userService.lockUser("nobody", true));
		assertEquals(400, badRequest.getStatus());
		assertEquals("application/json", badRequest.getContentType());
		assertEquals("{\"status\":null,\"message\":null,\"errors\":[{\"code\":\"E1313\",\"cause\":\"Not a valid user. This user doesn't exist.\","
				+ "\"field\":null}],\"completeMessage\":\"Not a valid user. This user doesn't exist.\"}", badRequest.getContentAsString());

		// the merchant account 1 does not exist
		MockHttpServletResponse entityNotFound = answer(() -> paymentGatewayService.testConnection(1));
		// An entity that can't be found gives 404 with a fixed message and an empty errors list.
		assertEquals(404, entityNotFound.getStatus());
		assertEquals("{\"status\":\"NOT_FOUND\",\"message\":\"Entity not found.\",\"errors\":[],\"completeMessage\":\"Entity not found.\"}",
				entityNotFound.getContentAsString());

		MockHttpServletResponse notFound = answer(() -> {
			// A NotFoundException carrying its own ErrorMessage; only the 404 status is checked.
			throw new NotFoundException(new ErrorMessage(HttpStatus.NOT_FOUND, "No such receipt"));
		});
		assertEquals(404, notFound.getStatus());

		// no gateway row: an index error, whose detail stays in the log
		MockHttpServletResponse internal = answer(() -> paymentGatewayService.GetInfo(new PaymentGatewayRequestDTO()));
		// The generic 500 body contains no detail of the original exception.
		assertEquals(500, internal.getStatus());
		assertEquals("{\"status\":\"INTERNAL_SERVER_ERROR\",\"message\":\"Internal server error.\",\"errors\":[],"
				+ "\"completeMessage\":\"Internal server error.\"}", internal.getContentAsString());
	}

	private MockHttpServletResponse answer(Executable call) throws Exception {
		// Only unchecked exceptions are accepted, and the call must throw, or the test fails here.
		Exception exception = assertThrows(RuntimeException.class, call);
		// The resolver picks the handler whose declared exception type is closest to the thrown
		// one.
		Method handler = new ExceptionHandlerMethodResolver(PaylinkExceptionHandlerAdvice.class).resolveMethod(exception);
		// setAccessible allows the reflective call whatever the method's visibility.
		handler.setAccessible(true);
		MockHttpServletRequest request = new MockHttpServletRequest();
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Every handler this resolves to must take exactly the exception, the web request and the
		// response, in this order.
		handler.invoke(advice, exception, new ServletWebRequest(request, response), response);
		return response;
	}
}
