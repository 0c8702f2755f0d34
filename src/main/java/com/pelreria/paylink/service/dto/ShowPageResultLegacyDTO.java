/*
 * Binds the two children of a ShowPageResult XML element, a result code and a message, to string
 * fields through JAXB field access. The accessors serve only Java callers, and either value is
 * null when its element is absent.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ShowPageResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class ShowPageResultLegacyDTO implements Serializable {

    /**
     * The code is held as text, so any check against it is a string comparison.
     */
    @XmlElement(name = "ShowPageResultCode")
    private String showPageResultCode;

    @XmlElement(name = "ShowPageResultMsg")
    private String showPageResultMsg;

    public String getShowPageResultCode() {
        return showPageResultCode;
    }

    public void setShowPageResultCode(String showPageResultCode) {
        this.showPageResultCode = showPageResultCode;
    }

    public String getShowPageResultMsg() {
        return showPageResultMsg;
    }

    public void setShowPageResultMsg(String showPageResultMsg) {
        this.showPageResultMsg = showPageResultMsg;
    }
}
