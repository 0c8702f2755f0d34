package com.pelreria.paylink.service.util;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TransType.
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="TransType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="SALE"/>
 *     &lt;enumeration value="SALE_AUTH"/>
 *     &lt;enumeration value="REFUND"/>
 *     &lt;enumeration value="CREDIT"/>
 *     &lt;enumeration value="CREDIT_AUTH"/>
 *     &lt;enumeration value="AUTH"/>
 *     &lt;enumeration value="VOID"/>
 *     &lt;enumeration value="REVERSAL"/>
 *     &lt;enumeration value="CAPTURE"/>
 *     &lt;enumeration value="CAPTURE_ALL"/>
 *     &lt;enumeration value="TOKENADD"/>
 *     &lt;enumeration value="MERCHANT_INFO"/>
 *     &lt;enumeration value="TOKENMOD"/>
 *     &lt;enumeration value="INCREMENT"/>
 *     &lt;enumeration value="AUTOVOID"/>
 *     &lt;enumeration value="ADJUSTMENT"/>
 *     &lt;enumeration value="ACTIVATE"/>
 *     &lt;enumeration value="DEACTIVATE"/>
 *     &lt;enumeration value="REACTIVATE"/>
 *     &lt;enumeration value="BALANCEINQUIRY"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "TransType")
@XmlEnum(String.class)
public enum TransType {
	/**
	 * Constants map to and from XML text by name and match the schema list above. Renaming or
	 * removing one changes which values are accepted and written.
	 */
	SALE, SALE_AUTH, REFUND, CREDIT, CREDIT_AUTH, AUTH, VOID, REVERSAL, CAPTURE, CAPTURE_ALL, TOKENADD, MERCHANT_INFO,
	TOKENMOD, INCREMENT, AUTOVOID, ADJUSTMENT, ACTIVATE, DEACTIVATE, REACTIVATE, BALANCEINQUIRY;

}
