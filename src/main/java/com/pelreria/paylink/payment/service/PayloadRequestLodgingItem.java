/*
 * Models one lodging item as a serializable JAXB root element named LodgingItem. Its three String
 * children hold a code, a type and an amount, each read and written through plain accessors.
 */
package com.pelreria.paylink.payment.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "LodgingItem")
public class PayloadRequestLodgingItem implements Serializable {

    /**
     * A fixed serialVersionUID stops Java serialization from computing a new one whenever the
     * class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "LodgingItemCode")
    private String lodgingItemCode;

    @XmlElement(name = "LodgingItemType")
    private String lodgingItemType;

    @XmlElement(name = "LodgingItemAmount")
    private String lodgingItemAmount;

    public String getLodgingItemCode() {
        return lodgingItemCode;
    }

    public void setLodgingItemCode(String lodgingItemCode) {
        this.lodgingItemCode = lodgingItemCode;
    }

    public String getLodgingItemType() {
        return lodgingItemType;
    }

    public void setLodgingItemType(String lodgingItemType) {
        this.lodgingItemType = lodgingItemType;
    }

    public String getLodgingItemAmount() {
        return lodgingItemAmount;
    }

    public void setLodgingItemAmount(String lodgingItemAmount) {
        this.lodgingItemAmount = lodgingItemAmount;
    }

}
