/*
 * Maps a SignatureResponse XML element to four string fields through JAXB field access, pairing a
 * result code and message with the signature data in SigFile and SigBytes.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A DTO for the transferring the signature data.
 */
@XmlRootElement(name = "SignatureResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class SignatureResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Result is text here, unlike the Integer Result in PaymentGatewayResponseDTO, so values from
     * the two must be converted before they are compared.
     */
    @XmlElement(name = "Result")
    private String result;

    @XmlElement(name = "RespMSG")
    private String respMSG;

    @XmlElement(name = "SigFile")
    private String sigFile;

    /**
     * SigBytes is held as a String, so however the XML encodes the signature bytes, they stay as
     * text here and the caller must decode them.
     */
    @XmlElement(name = "SigBytes")
    private String sigBytes;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getRespMSG() {
        return respMSG;
    }

    public void setRespMSG(String respMSG) {
        this.respMSG = respMSG;
    }

    public String getSigFile() {
        return sigFile;
    }

    public void setSigFile(String sigFile) {
        this.sigFile = sigFile;
    }

    public String getSigBytes() {
        return sigBytes;
    }

    public void setSigBytes(String sigBytes) {
        this.sigBytes = sigBytes;
    }
}
