package com.pelreria.paylink.service.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * POJO for the hardware request
 */
@XmlRootElement(name = "PayLINKHWReq")
@XmlAccessorType(XmlAccessType.FIELD)
public class HardwareInDTO {
	
	/**
	 * Hardware command to process
	 */
	@XmlElement(name = "Command")
	protected String command;
	
	/**
	 * Input parameters required
	 */
	@XmlElement(name = "Input")
	protected List<HardWareInInputTypeDTO> input;
	
	/**
	 * The auth Token
	 */
	@XmlElement(name = "AuthToken")
	private String authToken;
	
	/**
	 * Gets the value of the command property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCommand() {
		return command;
	}
	
	/**
	 * Sets the value of the command property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCommand(String value) {
		this.command = value;
	}
	
	/**
	 * Gets the value of the input property.
	 * 
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the input property.
	 * 
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getInput().add(newItem);
	 * </pre>
	 * 
	 * 
	 * Objects of the following type(s) are allowed in the list
	 * {@link HardWareInInputTypeDTO }
	 * 
	 * 
	 */
	public List<HardWareInInputTypeDTO> getInput() {
		// Creates the list lazily, so callers always get a non-null list. The returned list is the
		// live one held by this object.
		if (input == null) {
			input = new ArrayList<HardWareInInputTypeDTO>();
		}
		return this.input;
	}
	
	/**
	 * Carries the AuthToken element value exactly as received.
	 */
	public String getAuthToken() {
		return authToken;
	}
	
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	
}
