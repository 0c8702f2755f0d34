package com.pelreria.paylink.service.util;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TransIndustryType.
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="TransIndustryType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="RETAIL"/>
 *     &lt;enumeration value="RESTAURANT"/>
 *     &lt;enumeration value="ECOMMERCE"/>
 *     &lt;enumeration value="LODGING"/>
 *     &lt;enumeration value="HEALTHCARE"/>
 *     &lt;enumeration value="DIRECT_MARKETING"/>
 *     &lt;enumeration value="CAR_RENTAL"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "TransIndustryType")
@XmlEnum
public enum TransIndustryType {

    RETAIL,
    RESTAURANT,
    ECOMMERCE,
    LODGING,
    HEALTHCARE,
    DIRECT_MARKETING,
    CAR_RENTAL;
}
