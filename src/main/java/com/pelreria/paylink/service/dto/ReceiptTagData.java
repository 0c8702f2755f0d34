/*
 * Maps the children of a Receipt_Info XML element onto twelve string fields for JAXB. FIELD access
 * is declared, so JAXB reads and writes the private fields directly and the getters and setters
 * serve only Java callers; renaming an accessor leaves the binding unchanged. Every value stays as
 * the raw element text, and an element missing from the XML leaves its field null.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Receipt information mapped to the Receipt_Info XML element.
 */
@XmlRootElement(name = "Receipt_Info")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReceiptTagData implements Serializable {

    /**
     * Serialization version; changing it stops instances serialized under the old value from being
     * read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each field's element name is set explicitly, so renaming a field does not change the XML it
     * maps to; only the annotation's name does.
     */
    @XmlElement(name = "Masked_Card")
    private String maskedCard;

    @XmlElement(name = "Chip_Card_AID")
    private String chipCardAID;

    @XmlElement(name = "ATC")
    private String ATC;

    @XmlElement(name = "TC")
    private String TC;

    @XmlElement(name = "Invoice")
    private String invoice;

    @XmlElement(name = "SEQ")
    private String SEQ;

    @XmlElement(name = "Auth_Code")
    private String authCode;

    @XmlElement(name = "Entry_Method")
    private String entryMethod;

    /**
     * The amount is held as text exactly as received, so no numeric parsing or rounding happens
     * here, and callers that compute with it must parse it themselves.
     */
    @XmlElement(name = "Total_Amount")
    private String totalAmount;

    @XmlElement(name = "App_Label")
    private String appLabel;

    @XmlElement(name = "Pin_Verified")
    private String pinVerified;

    @XmlElement(name = "CVM")
    private String CVM;

    public String getMaskedCard() {
        return maskedCard;
    }

    public void setMaskedCard(String maskedCard) {
        this.maskedCard = maskedCard;
    }

    public String getChipCardAID() {
        return chipCardAID;
    }

    public void setChipCardAID(String chipCardAID) {
        this.chipCardAID = chipCardAID;
    }

    public String getATC() {
        return ATC;
    }

    public void setATC(String ATC) {
        this.ATC = ATC;
    }

    public String getTC() {
        return TC;
    }

    public void setTC(String TC) {
        this.TC = TC;
    }

    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getSEQ() {
        return SEQ;
    }

    public void setSEQ(String SEQ) {
        this.SEQ = SEQ;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getEntryMethod() {
        return entryMethod;
    }

    public void setEntryMethod(String entryMethod) {
        this.entryMethod = entryMethod;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public String getPinVerified() {
        return pinVerified;
    }

    public void setPinVerified(String pinVerified) {
        this.pinVerified = pinVerified;
    }

    public String getCVM() {
        return CVM;
    }

    public void setCVM(String CVM) {
        this.CVM = CVM;
    }
}
