/*
 * Sends a payment request to a SOAP gateway and returns the gateway's decoded reply.
 * convertAndSend turns a PayloadRequestHeader into XML, strips some empty amount tags,
 * Base64-encodes the result and hands it to one of two senders. Each sender wraps the text in a
 * ProcessRequest envelope, posts it to a URL read from the first stored gateway record, and pulls
 * the reply text out of the response body. The repository is kept in a static field set by the
 * Spring constructor, so the static methods only work after the bean has been created.
 */
package com.pelreria.paylink.payment.service;

import com.pelreria.paylink.persist.entity.PaymentGatewayEntity;
import com.pelreria.paylink.persist.repo.PaymentGatewayRepo;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.util.ConverterUtil;
import com.pelreria.paylink.service.util.PropertyUtil;
import com.pelreria.paylink.service.util.XmlParserUtil;

import java.security.SecureRandom;
import java.util.List;
import java.util.Properties;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

@Component
public class SOAPMessenger {

    private static final Logger LOG = LoggerFactory.getLogger(SOAPMessenger.class);

    /**
     * Static so the static send methods can reach it, and null until Spring runs the constructor.
     */
    private static PaymentGatewayRepo paymentGatewayRepo;

    static final String NAMESPACE = "http://bridgepaynetsecuretx.com/requesthandler";
    static final String PREFIX = "req";

    /**
     * Both values are read once, when the class loads; convertAndSend checks isDev against "true",
     * ignoring case.
     */
    private final static Properties property = PropertyUtil.getInstance().getProperties();
    private final static String isDev = property.getProperty("IsDev");

    @Autowired
    public SOAPMessenger(PaymentGatewayRepo paymentGatewayRepo) {
        SOAPMessenger.paymentGatewayRepo = paymentGatewayRepo;
    }

    /**
     * Sends a SOAP request to the payment gateway.
     *
     * @param msg the encoded request message
     * @return the text content of the response
     */
    public static String sendMessage(String msg) {

        String response = null;
        try {
            SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
            SOAPConnection soapConnection = soapConnectionFactory.createConnection();
            SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();

            MimeHeaders header = soapMessage.getMimeHeaders();
            // The SOAPAction header is the namespace plus "/IRequestHandler/ProcessRequest".
            header.addHeader("SOAPAction", NAMESPACE + "/IRequestHandler/ProcessRequest");
            SOAPPart soapPart = soapMessage.getSOAPPart();

            // SOAP Envelope
            SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
            // Declares the "req" prefix so ProcessRequest and requestMsg can be built in the
            // gateway namespace.
            soapEnvelope.addNamespaceDeclaration(PREFIX, NAMESPACE);

            // SOAP Body
            SOAPBody soapBody = soapEnvelope.getBody();
            Name bodyName = soapEnvelope.createName("ProcessRequest", PREFIX, NAMESPACE);
            SOAPBodyElement bodyElement = soapBody.addBodyElement(bodyName);

            Name requestMsg = soapEnvelope.createName("requestMsg", PREFIX, NAMESPACE);
            SOAPElement soapElement = bodyElement.addChildElement(requestMsg);
            // The message is sent as plain text content of requestMsg; convertAndSend passes it
            // already Base64-encoded.
            soapElement.addTextNode(msg);
            // Applies the header and body changes to the message before it is sent.
            soapMessage.saveChanges();

            // Looked up on every call. If there is no gateway record or URL, this throws a
            // BadRequestException, which is not a SOAPException and so passes straight through the
            // catch below.
            String paymentGatewayUrl = getPaymentGatewayUrl();

            SOAPMessage reply = soapConnection.call(soapMessage, paymentGatewayUrl);
            SOAPBody responseBody = reply.getSOAPBody();
            Document dom = responseBody.extractContentAsDocument();

            // Reads the text of the first child of the first child of the body content's root, so
            // the reply must nest its result text two elements below that root.
            response = dom.getFirstChild().getFirstChild().getFirstChild().getNodeValue();

            // Close the connection
            soapConnection.close();
        } catch (SOAPException e) {
            LOG.error("Could not process a SOAP request.", e);
            // Keeps everything after the first colon. "Server: timeout" gives " timeout"; with no
            // colon, indexOf returns -1, so the whole message is kept.
            String errorMsg = e.getMessage().substring(e.getMessage().indexOf(":") +1);
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new com.pelreria.paylink.service.exception.Error("E2201", "Payment server could not process the request." + errorMsg, "Error"));
            throw new BadRequestException(errorMessage);
        }

        return response;
    }

    /**
     * Builds and sends the same envelope as sendMessage; convertAndSend calls this one only when
     * IsDev is "true".
     */
    public static String sendMessageTrustCerts(String msg) {

        String response = null;
        try {

            SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
            SOAPConnection soapConnection = soapConnectionFactory.createConnection();
            SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();

            MimeHeaders header = soapMessage.getMimeHeaders();
            header.addHeader("SOAPAction", NAMESPACE + "/IRequestHandler/ProcessRequest");
            SOAPPart soapPart = soapMessage.getSOAPPart();

            // SOAP Envelope
            SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
            soapEnvelope.addNamespaceDeclaration(PREFIX, NAMESPACE);

            // SOAP Body
            SOAPBody soapBody = soapEnvelope.getBody();
            Name bodyName = soapEnvelope.createName("ProcessRequest", PREFIX, NAMESPACE);
            SOAPBodyElement bodyElement = soapBody.addBodyElement(bodyName);

            Name requestMsg = soapEnvelope.createName("requestMsg", PREFIX, NAMESPACE);
            SOAPElement soapElement = bodyElement.addChildElement(requestMsg);
            soapElement.addTextNode(msg);
            soapMessage.saveChanges();

            String paymentGatewayUrl = getPaymentGatewayUrl();

            SOAPMessage reply = soapConnection.call(soapMessage, paymentGatewayUrl);
            SOAPBody responseBody = reply.getSOAPBody();
            Document dom = responseBody.extractContentAsDocument();

            response = dom.getFirstChild().getFirstChild().getFirstChild().getNodeValue();

            // Close the connection
            soapConnection.close();
        } catch (SOAPException e) {
            LOG.error("Could not process a SOAP request.", e);
            String errorMsg = e.getMessage().substring(e.getMessage().indexOf(":") +1);
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new com.pelreria.paylink.service.exception.Error("E2201", "Payment server could not process the request." + errorMsg, "Error"));
            throw new BadRequestException(errorMessage);
        }

        return response;
    }

    private static String payloadCleanup(String payloadXML) {
    	
        // Each of these three exact tag forms is removed, along with its value.
        payloadXML = payloadXML.replace("<CashBackAmount></CashBackAmount>", "");
        payloadXML = payloadXML.replace("<CashBackAmount>0.00</CashBackAmount>", "");
        payloadXML = payloadXML.replace("<ShippingAmount></ShippingAmount>", "");

        // Replaces every "%M" anywhere in the XML with "%B", not only inside one element.
        payloadXML = payloadXML.replace("%M", "%B");

        return payloadXML;
    }

    public static String convertAndSend(Object input) {
        String wrongMicr = null;
        String rightMicr = null;
        // The input must be a PayloadRequestHeader, or this cast throws ClassCastException.
        PayloadRequestHeader payload = (PayloadRequestHeader) input;
        PayloadRequestMessage request = payload.getRequestMessage();

        // Where the XML holds the MICR with its "&lt;" as "<", the original value is put back afterwards
        if (request.getMICR() != null && !request.getMICR().isEmpty()){
            rightMicr = request.getMICR();
            // wrongMicr is the MICR with each "&lt;" turned into "<". For "12&lt;34", wrongMicr is
            // "12<34" and rightMicr stays "12&lt;34".
            wrongMicr = request.getMICR().replace("&lt;", "<");
        }
        String payloadXML = XmlParserUtil.generateXML(input);
        LOG.debug("TimeLine Send Bc");
        payloadXML = payloadCleanup(payloadXML);

        if (wrongMicr != null){
            // Where the generated XML holds the MICR in its "<" form, this swaps the stored
            // original back in, for example "12<34" back to "12&lt;34".
            payloadXML = payloadXML.replace(wrongMicr, rightMicr);
        }

        String soapResponseMsg = "";
        // The whole XML is Base64-encoded, and it is decoded again from the reply below.
        String encodedMessage = ConverterUtil.encodeBase64(payloadXML);
        if (StringUtils.equalsIgnoreCase(isDev, "true")) {
            soapResponseMsg = sendMessageTrustCerts(encodedMessage);
        }else {
            soapResponseMsg = sendMessage(encodedMessage);
        }

        // The gateway's reply text is Base64 and is decoded here.
        String decodedMsg = ConverterUtil.decodeBase64(soapResponseMsg);

        // Turns escaped angle brackets back into real ones so the caller receives readable XML.
        decodedMsg = decodedMsg.replace("&lt;", "<");
        decodedMsg = decodedMsg.replace("&gt;", ">");

        LOG.info("BC Response = " + decodedMsg);
        LOG.debug("TimeLine Response Bc");

        return decodedMsg;
    }

    private static String getPaymentGatewayUrl() {
        // Uses the first record returned by findAll, and both an empty table and a null primary
        // URL raise LICENSE_NOT_FOUND.
        List<PaymentGatewayEntity> paymentGatewayEntities = paymentGatewayRepo.findAll();
        if(paymentGatewayEntities.isEmpty()) {
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.LICENSE_NOT_FOUND));
            throw new BadRequestException(errorMessage);
        }
        String gatewayUrl = paymentGatewayEntities.get(0).getPrimaryUrl();
        if (null == gatewayUrl) {
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.LICENSE_NOT_FOUND));
            throw new BadRequestException(errorMessage);
        }
        return gatewayUrl;
    }
}
