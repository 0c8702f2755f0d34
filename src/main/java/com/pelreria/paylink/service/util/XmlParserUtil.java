package com.pelreria.paylink.service.util;

import com.pelreria.paylink.payment.service.PayloadRequestLodgingItem;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.exception.ServerErrorException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the XML of remote replies and requests through JAXB, and reads single tags.
 */
public class XmlParserUtil {
	private static final Logger LOG = LoggerFactory.getLogger(XmlParserUtil.class);

	/**
	 * Binds the document to the given JAXB class, whatever the name of its root element. A
	 * document that does not bind is a server error.
	 */
	public static <T> T parseXmlResponse(String xml, Class<T> type) {
		try {
			// Unmarshalling with the declared type binds any root element name. trim drops leading
			// whitespace, which may not come before an XML declaration.
			return JAXBContext.newInstance(type).createUnmarshaller()
					.unmarshal(new StreamSource(new StringReader(xml.trim())), type).getValue();
		} catch (JAXBException e) {
			LOG.error("Cannot read the reply as " + type.getSimpleName(), e);
			throw serverError(e);
		}
	}

	/**
	 * The XML of a JAXB object with a root element.
	 */
	public static String generateXML(Object object) {
		try {
			StringWriter xml = new StringWriter();
			// The object's class must be a root element; a JAXB type without one fails here and
			// becomes a server error.
			JAXBContext.newInstance(object.getClass()).createMarshaller().marshal(object, xml);
			return xml.toString();
		} catch (JAXBException e) {
			LOG.error("Cannot write " + object.getClass().getSimpleName() + " as XML", e);
			throw serverError(e);
		}
	}

	/**
	 * The content of the first element of that name, "" for an empty one, or defaultValue when
	 * there is none.
	 */
	public static String retrieveFromXMLTag(String xml, String tag, String defaultValue) {
		String name = Pattern.quote(tag);
		// The match is non-greedy, so the first closing tag ends it: "<a><a>x</a></a>" gives
		// "<a>x". Attributes are allowed, "<TagX>" does not match "Tag", and DOTALL lets content
		// span lines. Content is returned raw, with entities left as written.
		Matcher element = Pattern.compile("<" + name + "(\\s[^>]*)?>(.*?)</" + name + "\\s*>", Pattern.DOTALL)
				.matcher(xml);
		if (element.find()) {
			return element.group(2);
		}
		// This is tried only when no open and close pair exists, so "<Tag/>" gives "" and an
		// absent tag gives defaultValue.
		return Pattern.compile("<" + name + "(\\s[^>]*)?/>").matcher(xml).find() ? "" : defaultValue;
	}

	/**
	 * Fills the lodging item from the tags of one LodgingItem element.
	 */
	public static PayloadRequestLodgingItem mapLodgingItem(String xml, PayloadRequestLodgingItem lodgingItem) {
		// A null default leaves the field null when its tag is absent.
		lodgingItem.setLodgingItemCode(retrieveFromXMLTag(xml, "LodgingItemCode", null));
		lodgingItem.setLodgingItemType(retrieveFromXMLTag(xml, "LodgingItemType", null));
		lodgingItem.setLodgingItemAmount(retrieveFromXMLTag(xml, "LodgingItemAmount", null));
		return lodgingItem;
	}

	private static ServerErrorException serverError(JAXBException cause) {
		ErrorMessage errorMessage = new ErrorMessage();
		errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.SERVER_ERROR));
		return new ServerErrorException(errorMessage, cause);
	}
}
