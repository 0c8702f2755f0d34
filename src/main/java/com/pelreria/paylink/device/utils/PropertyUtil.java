/*
 * Loads paylink.properties from the classpath once, when the class initialises, into a single
 * shared Properties object that device code reads through getInstance().getProperties().
 */
package com.pelreria.paylink.device.utils;

import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyUtil {

	private Properties deviceProperties = new Properties();
	private static PropertyUtil singleton = new PropertyUtil();
	private static final String DEVICE_PROPERTIES_FILE_NAME = "paylink.properties";

	/**
	 * A read or close failure becomes a BadRequestException carrying FAIL_TO_LOAD_PROPERTY_FILE;
	 * because it is thrown during static initialisation, the class then fails to initialise.
	 */
	private PropertyUtil() {
		InputStream is = getClass().getClassLoader().getResourceAsStream(DEVICE_PROPERTIES_FILE_NAME);

		try {
			deviceProperties.load(is);
		} catch (IOException e) {
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage
					.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.FAIL_TO_LOAD_PROPERTY_FILE, ""));
			throw new BadRequestException(errorMessage);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					ErrorMessage errorMessage = new ErrorMessage();
					errorMessage.addError(
							new com.pelreria.paylink.service.exception.Error(ErrorCode.FAIL_TO_LOAD_PROPERTY_FILE, ""));
					throw new BadRequestException(errorMessage);
				}
			}
		}

	}

	public static PropertyUtil getInstance() {
		return singleton;
	}

	/**
	 * Returns the shared live object rather than a copy, so any change a caller makes is seen by
	 * every other caller.
	 */
	public Properties getProperties() {
		return deviceProperties;
	}
}
