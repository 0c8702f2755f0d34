package com.pelreria.paylink.service.util;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for TenderType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="TenderType"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="CREDIT"/&gt;
 *     &lt;enumeration value="DEBIT"/&gt;
 *     &lt;enumeration value="GIFT"/&gt;
 *     &lt;enumeration value="CHECK"/&gt;
 *     &lt;enumeration value="EBT_FOODSTAMP"/&gt;
 *     &lt;enumeration value="EBT_CASHBENEFIT"/&gt;
 *     &lt;enumeration value="EBT_FOOD"/&gt;
 *     &lt;enumeration value="EBT_CASH"/&gt;
 *     &lt;enumeration value="LOYALTY"/&gt;
 *     &lt;enumeration value="CASH"/&gt;
 *     &lt;enumeration value="END_OF_DAY"/&gt;
 *     &lt;enumeration value="UNKNOWN"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "TenderType")
@XmlEnum
public enum TenderType {

    /**
     * Order defines ordinal values; adding constants anywhere but the end shifts ordinals of those
     * after.
     */
    CREDIT,
    DEBIT,
    GIFT,
    CHECK,
    EBT_FOODSTAMP,
    EBT_CASHBENEFIT,
    EBT_FOOD,
    EBT_CASH,
    LOYALTY,
    CASH,
    END_OF_DAY,
    UNKNOWN;

 

}
