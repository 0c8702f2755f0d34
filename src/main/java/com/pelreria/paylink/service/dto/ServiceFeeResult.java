/*
 * Binds a ServiceFeeResult XML element to ten string fields through JAXB field access. The private
 * fields themselves carry the element names, and the accessors are only for Java callers. Every
 * value, amounts and result codes included, is held as the raw element text, and an element absent
 * from the XML leaves its field null.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * POJO class for the service fee result structure.
 */
@XmlRootElement(name = "ServiceFeeResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceFeeResult implements Serializable {

    @XmlElement(name = "ServiceFeeID")
    private String serviceFeeID;

    @XmlElement(name = "AuthorizationCode")
    private String authorizationCode;

    /**
     * The AuthorizedAmount element maps to a field named sfAuthorizedAmount, so Java code calls
     * getSfAuthorizedAmount while the XML keeps the shorter name; the annotation, not the field
     * name, decides the element.
     */
    @XmlElement(name = "AuthorizedAmount")
    private String sfAuthorizedAmount;

    /**
     * Kept as text like AuthorizedAmount, so both amounts must be parsed before they are compared,
     * since string comparison orders them character by character.
     */
    @XmlElement(name = "OriginalAmount")
    private String originalAmount;

    @XmlElement(name = "GatewayTransID")
    private String gatewayTransID;

    @XmlElement(name = "GatewayMessage")
    private String gatewayMessage;

    @XmlElement(name = "InternalMessage")
    private String internalMessage;

    /**
     * The provider code and message arrive as separate elements and are bound independently, so
     * either may be null while the other is set.
     */
    @XmlElement(name = "ProviderResponseCode")
    private String providerResponseCode;

    @XmlElement(name = "ProviderResponseMessage")
    private String providerResponseMessage;

    /**
     * GatewayResult is text, unlike the Integer Result in PaymentGatewayResponseDTO, so callers
     * must compare it as a string.
     */
    @XmlElement(name = "GatewayResult")
    private String gatewayResult;

    public String getServiceFeeID() {
        return serviceFeeID;
    }

    public void setServiceFeeID(String serviceFeeID) {
        this.serviceFeeID = serviceFeeID;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getSfAuthorizedAmount() {
        return sfAuthorizedAmount;
    }

    public void setSfAuthorizedAmount(String sfAuthorizedAmount) {
        this.sfAuthorizedAmount = sfAuthorizedAmount;
    }

    public String getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(String originalAmount) {
        this.originalAmount = originalAmount;
    }

    public String getGatewayTransID() {
        return gatewayTransID;
    }

    public void setGatewayTransID(String gatewayTransID) {
        this.gatewayTransID = gatewayTransID;
    }

    public String getGatewayMessage() {
        return gatewayMessage;
    }

    public void setGatewayMessage(String gatewayMessage) {
        this.gatewayMessage = gatewayMessage;
    }

    public String getInternalMessage() {
        return internalMessage;
    }

    public void setInternalMessage(String internalMessage) {
        this.internalMessage = internalMessage;
    }

    public String getProviderResponseCode() {
        return providerResponseCode;
    }

    public void setProviderResponseCode(String providerResponseCode) {
        this.providerResponseCode = providerResponseCode;
    }

    public String getProviderResponseMessage() {
        return providerResponseMessage;
    }

    public void setProviderResponseMessage(String providerResponseMessage) {
        this.providerResponseMessage = providerResponseMessage;
    }

    public String getGatewayResult() {
        return gatewayResult;
    }

    public void setGatewayResult(String gatewayResult) {
        this.gatewayResult = gatewayResult;
    }
}
