package com.pelreria.paylink.service.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

/**
 * String conversions used by the services and the payment code.
 */
public class ConverterUtil {

	/**
	 * The text after the first delimiter, or the whole text when it holds none: "Settings_General"
	 * gives "General", "General" gives "General".
	 */
	public static String parseString(String text, String delimiter) {
		// Only the first delimiter counts, so "A_B_C" with "_" gives "B_C". An empty delimiter is
		// found at index 0, so the whole text is returned.
		int index = text.indexOf(delimiter);
		return index < 0 ? text : text.substring(index + delimiter.length());
	}

	/**
	 * A stored enum name as words: "SALE_AUTH" gives "Sale Auth".
	 */
	public static String convertToReadableFormat(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder readable = new StringBuilder();
		// Each word is lowercased before capitalize, so "SALE__AUTH" keeps the empty word between
		// the underscores and gives "Sale  Auth" with two spaces. Trailing underscores are dropped
		// by split.
		for (String word : text.toLowerCase().split("_")) {
			if (readable.length() > 0) {
				readable.append(' ');
			}
			readable.append(StringUtils.capitalize(word));
		}
		return readable.toString();
	}

	/**
	 * Drops the fraction of a second: "2024-01-01 12:30:45.123" gives "2024-01-01 12:30:45".
	 */
	public static String removeMilliSecFromDate(String date) {
		if (date == null || date.indexOf('.') < 0) {
			return date;
		}
		// Cuts at the last dot, so any text after the final dot goes, wherever that dot is.
		return date.substring(0, date.lastIndexOf('.'));
	}

	/**
	 * A path under the installation root (system property pg.root): the root followed by the given
	 * relative path, which starts with a separator.
	 */
	public static String getTemplatePath(String relativePath) {
		// When pg.root is not set, the result starts with "null".
		return System.getProperty("pg.root") + relativePath;
	}

	public static String replaceString(String text, String search, String replacement) {
		return StringUtils.replace(text, search, replacement);
	}

	public static String encodeBase64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodeBase64(String text) {
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
		// wrapped text decodes too.
		return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
