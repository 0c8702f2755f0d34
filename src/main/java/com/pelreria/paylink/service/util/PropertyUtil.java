/*
 * Loads paylink.properties from the classpath once, when the class initializes, and hands that
 * single Properties object to every caller. A failure to read or close the stream becomes a
 * BadRequestException carrying FAIL_TO_LOAD_PROPERTY_FILE. Because this happens while the static
 * singleton is being built, the error surfaces as a failure to initialize the class rather than at
 * a getInstance call.
 */
package com.pelreria.paylink.service.util;

import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyUtil {
	/**
	 * getProperties returns this object itself, so any change one caller makes is seen by all
	 * later callers.
	 */
	private Properties deviceProperties = new Properties();
	/**
	 * Created eagerly in the static initializer, so the file is read on first use of the class and
	 * never again.
	 */
	private static PropertyUtil singleton = new PropertyUtil();
	private static final String DEVICE_PROPERTIES_FILE_NAME = "paylink.properties";
	/**
	 * load the properties in paylink.properties
	 */
	private PropertyUtil() {
		InputStream inputStream = getClass().getClassLoader().getResourceAsStream(DEVICE_PROPERTIES_FILE_NAME);
		try {
			deviceProperties.load(inputStream);
		} catch (IOException exception) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage
					.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.FAIL_TO_LOAD_PROPERTY_FILE,""));
			throw new BadRequestException(errorMessage);

		} finally {
			// The finally block runs on success and on failure, so the stream is closed either
			// way; a close failure throws the same error code even after a successful load.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					ErrorMessage errorMessage = new ErrorMessage();
					errorMessage
							.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.FAIL_TO_LOAD_PROPERTY_FILE,""));				
					throw new BadRequestException(errorMessage);
				}
			}
		}

	}
	/**
	 * ensures singleton
	 * @return the singleton instance
	 */
	public static PropertyUtil getInstance() {
		return singleton;
	}
	/**
	 * returns properties
	 * @return the loaded properties
	 */
	public Properties getProperties() {
		return deviceProperties;
	}
}
