/*
 * Holds one gateway reply bound by JAXB to a Response root element. Each child element is mapped
 * through the @XmlElement on a public getter, and JAXB calls the matching setter when filling the
 * object. No XmlAccessorType is declared, so JAXB uses its default public-member access: the
 * private fields are reached only through these getter and setter pairs, and renaming an accessor
 * changes the binding. Every value except Result is kept as unparsed text, and equality and
 * hashing come from reflection over all instance fields.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A DTO for the Payment Gateway Response Data.
 */
@XmlRootElement(name = "Response")
public class PaymentGatewayResponseDTO implements Serializable {

    /**
     * Fixed stream version for Java serialization; changing it makes previously serialized
     * instances fail to deserialize. Being static, it is skipped by the reflective equals and
     * hashCode.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The only numerically typed value: JAXB converts the Result element text to an Integer, and
     * the field stays null when the element is absent.
     */
    private Integer result;
    
    private String respMSG;

    private String message;

    private String message1;

    private String message2;

    private String authCode;

    private String pNRef;

    private String hostCode;

    private String hostURL;

    private String receiptURL;

    private String getAVSResult;

    private String getAVSResultTXT;

    private String getStreetMatchTXT;

    private String getZipMatchTXT;

    private String getCVResult;

    private String getCVResultTXT;

    private String getGetOrigResult;

    private String getCommercialCard;

    private String workingKey;

    private String keyPointer;

    private String extData;

    /**
     * The annotation on the getter gives the element its capitalized name, and JAXB needs the
     * matching setResult setter to store the value during unmarshalling.
     */
    @XmlElement(name = "Result")
    public Integer getResult() {
        return result;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    @XmlElement(name = "RespMSG")
    public String getRespMSG() {
        return respMSG;
    }

    public void setRespMSG(String respMSG) {
        this.respMSG = respMSG;
    }

    @XmlElement(name = "Message")
    public String getMessage(){
        return message;
    }

    public void setMessage(String message){
        this.message = message;
    }

    @XmlElement(name = "Message1")
    public String getMessage1(){
        return message1;
    }

    public void setMessage1(String message1){
        this.message1= message1;
    }

    @XmlElement(name = "Message2")
    public String getMessage2(){
        return message2;
    }

    public void setMessage2(String message2){
        this.message2= message2;
    }

    @XmlElement(name = "AuthCode")
    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * The accessor pair is named getpNRef and setpNRef, so the bean property is pNRef and the
     * annotation supplies the PNRef element name. Renaming only one of the two methods breaks the
     * pairing JAXB binds to.
     */
    @XmlElement(name = "PNRef")
    public String getpNRef() {
        return pNRef;
    }

    public void setpNRef(String pnref) {
        this.pNRef = pnref;
    }

    @XmlElement(name = "HostCode")
    public String getHostCode() {
        return hostCode;
    }

    public void setHostCode(String hostCode) {
        this.hostCode = hostCode;
    }

    @XmlElement(name = "HostURL")
    public String getHostURL() {
        return hostURL;
    }

    public void setHostURL(String hostURL) {
        this.hostURL = hostURL;
    }

    @XmlElement(name = "ReceiptURL")
    public String getReceiptURL() {
        return receiptURL;
    }

    public void setReceiptURL(String receiptURL) {
        this.receiptURL = receiptURL;
    }

    /**
     * The annotation fixes the element name, so the doubled get in the accessor name never reaches
     * the XML; only the getter and setter names must keep matching.
     */
    @XmlElement(name = "GetAVSResult")
    public String getGetAVSResult() {
        return getAVSResult;
    }

    public void setGetAVSResult(String getAVSResult) {
        this.getAVSResult = getAVSResult;
    }

    @XmlElement(name = "GetAVSResultTXT")
    public String getGetAVSResultTXT() {
        return getAVSResultTXT;
    }

    public void setGetAVSResultTXT(String getAVSResultTXT) {
        this.getAVSResultTXT = getAVSResultTXT;
    }

    @XmlElement(name = "GetStreetMatchTXT")
    public String getGetStreetMatchTXT() {
        return getStreetMatchTXT;
    }

    public void setGetStreetMatchTXT(String getStreetMatchTXT) {
        this.getStreetMatchTXT = getStreetMatchTXT;
    }

    @XmlElement(name = "GetZipMatchTXT")
    public String getGetZipMatchTXT() {
        return getZipMatchTXT;
    }

    public void setGetZipMatchTXT(String getZipMatchTXT) {
        this.getZipMatchTXT = getZipMatchTXT;
    }

    @XmlElement(name = "GetCVResult")
    public String getGetCVResult() {
        return getCVResult;
    }

    public void setGetCVResult(String getCVResult) {
        this.getCVResult = getCVResult;
    }

    @XmlElement(name = "GetCVResultTXT")
    public String getGetCVResultTXT() {
        return getCVResultTXT;
    }

    public void setGetCVResultTXT(String getCVResultTXT) {
        this.getCVResultTXT = getCVResultTXT;
    }

    @XmlElement(name = "GetGetOrigResult")
    public String getGetGetOrigResult() {
        return getGetOrigResult;
    }

    public void setGetGetOrigResult(String getGetOrigResult) {
        this.getGetOrigResult = getGetOrigResult;
    }

    @XmlElement(name = "GetCommercialCard")
    public String getGetCommercialCard() {
        return getCommercialCard;
    }

    public void setGetCommercialCard(String getCommercialCard) {
        this.getCommercialCard = getCommercialCard;
    }

    @XmlElement(name = "WorkingKey")
    public String getWorkingKey() {
        return workingKey;
    }

    public void setWorkingKey(String workingKey) {
        this.workingKey = workingKey;
    }

    @XmlElement(name = "KeyPointer")
    public String getKeyPointer() {
        return keyPointer;
    }

    public void setKeyPointer(String keyPointer) {
        this.keyPointer = keyPointer;
    }

    @XmlElement(name = "ExtData")
    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    /**
     * Compares every non-static, non-transient field of both objects by reflection through Commons
     * Lang. A null or unrelated-class argument yields false, and two responses whose fields are
     * all null are equal.
     */
    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    /**
     * Built from the same reflected fields as equals, so equal responses always hash alike.
     * Because the fields are mutable, changing one after the object is placed in a hash-based
     * collection leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
