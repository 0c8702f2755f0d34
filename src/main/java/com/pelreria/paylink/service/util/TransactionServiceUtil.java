/*
 * Posts form-encoded requests to a payment gateway over HttpURLConnection and turns the XML reply
 * into a response DTO. GetInfo builds name/value parameters from the request DTO, invoke sends
 * them and reads the body back as text, and XmlParserUtil maps it onto PaymentGatewayResponseDTO.
 * Encoding and I/O failures are both rethrown as ServerErrorException carrying SERVER_ERROR.
 */
package com.pelreria.paylink.service.util;

import com.pelreria.paylink.service.dto.PaymentGatewayRequestDTO;
import com.pelreria.paylink.service.dto.PaymentGatewayResponseDTO;
import com.pelreria.paylink.service.dto.ext.NameValuePair;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.exception.ServerErrorException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionServiceUtil {
	private static final Logger LOG = LoggerFactory.getLogger(TransactionServiceUtil.class);

	public PaymentGatewayResponseDTO GetInfo(String getInfoUrl, PaymentGatewayRequestDTO paymentGatewayRequestDTO) {

		// Four parameters in fixed order: UserName, Password, TransType and ExtData.
		// HttpConnectionUtil.getQuery turns them into the string that becomes the POST body.
		List<NameValuePair> params = new ArrayList<>();

		params.add(new NameValuePair("UserName", paymentGatewayRequestDTO.getUserName()));

		params.add(new NameValuePair("Password", paymentGatewayRequestDTO.getPassword()));
		params.add(new NameValuePair("TransType", paymentGatewayRequestDTO.getTransType()));
		params.add(new NameValuePair("ExtData", paymentGatewayRequestDTO.getExtData()));

		String responseData = "";
		String responseData2 = "";
		try {
			responseData = invoke(getInfoUrl, HttpConnectionUtil.getQuery(params));
			// Removes one fixed default-namespace declaration from the reply before parsing. A
			// reply that declares any other namespace passes through unchanged.
			responseData2 = responseData.replace("xmlns=\"http://TPISoft.com/SmartPayments/\"", "");

			return XmlParserUtil.parseXmlResponse(responseData2, PaymentGatewayResponseDTO.class);
		} catch (UnsupportedEncodingException e) {
			LOG.error("license activate internal server error" + e.getMessage());
			final ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.SERVER_ERROR));
			throw new ServerErrorException(errorMessage);
		}
	}

	public String invoke(String requestUrl, String requestInput) {
		// The URL is trimmed before opening. A null connection from the helper aborts with a
		// RuntimeException before any request is sent.
		HttpURLConnection connection = HttpConnectionUtil.getHttpURLConnection(requestUrl.trim());
		if (connection == null) {
			throw new RuntimeException("Couldn't establish connection to the URL:" + requestUrl);
		}

		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
			wr.write(requestInput);
			wr.flush();

			InputStream inputStream = connection.getInputStream();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuffer response = new StringBuffer();
			String line;
			// Each line is followed by a carriage return instead of its original line ending, so a
			// non-empty body always ends in '\r' and an empty body yields an empty string.
			while ((line = bufferedReader.readLine()) != null) {
				response.append(line);
				response.append('\r');
			}
			bufferedReader.close();
			System.out.println("Gateway respone:\t" + response.toString());
			return response.toString();
		} catch (IOException e) {
			LOG.error("Error" + e.getMessage());
			final ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.SERVER_ERROR));
			throw new ServerErrorException(errorMessage);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

	}
}
