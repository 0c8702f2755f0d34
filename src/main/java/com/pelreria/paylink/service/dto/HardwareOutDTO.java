/*
 * Maps the PayLINKHWXMLResp XML document to Java and back through JAXB with field access, so
 * fields are bound directly and getters play no part in binding. A response carries a result code,
 * a message and a list of OutPut entries, each described by the nested OutPut class as child
 * elements plus a Source attribute. Under field access the unannotated pointArray and rawData
 * fields are bound too, under their own field names.
 */
package com.pelreria.paylink.service.dto;

import com.pelreria.paylink.service.domain.Points;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response of a hardware request, bound to the PayLINKHWXMLResp root element.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "PayLINKHWXMLResp")
public class HardwareOutDTO {

	@XmlElement(name = "ResultCode")
	private String resultCode;

	@XmlElement(name = "Message")
	private String message;

	/**
	 * Has no setter: callers fill it through the live list that getOutPut returns, and JAXB fills
	 * the field directly when unmarshalling.
	 */
	@XmlElement(name = "OutPut")
	protected List<OutPut> outPut;

	private List<Points> pointArray;

	/**
	 * The setter keeps the caller's array itself, so later changes to that array show in this
	 * object.
	 */
	private byte[] rawData;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<OutPut> getOutPut() {
		// Creates the list on first access so callers never get null, even for a response with no
		// OutPut elements.
		if (outPut == null) {
			outPut = new ArrayList<OutPut>();
		}
		return this.outPut;
	}

	public List<Points> getPointArray() {
		return pointArray;
	}

	public void setPointArray(List<Points> pointArray) {
		this.pointArray = pointArray;
	}

	public byte[] getRawData() {
		return rawData;
	}

	public void setRawData(byte[] rawData) {
		this.rawData = rawData;
	}

	/**
	 * One OutPut entry of the response, with its Source attribute.
	 */

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class OutPut {

		@XmlElement(name = "Filename")
		protected String filename;

		@XmlElement(name = "AnswerData")
		protected String answerData;

		/**
		 * Read from and written to an attribute of the OutPut element, not a child element.
		 */
		@XmlAttribute(name = "Source")
		protected String source;

		@XmlElement(name = "Selected")
		protected String selected;

		@XmlElement(name = "Text")
		protected String text;

		public String getFilename() {
			return filename;
		}

		/**
		 * Sets the value of the filename property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setFilename(String value) {
			this.filename = value;
		}

		public String getSource() {
			return source;
		}

		/**
		 * Sets the value of the source property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setSource(String value) {
			this.source = value;
		}

		public String getAnswerData() {
			return answerData;
		}

		public String getSelected() {
			return selected;
		}

		public void setSelected(String selected) {
			this.selected = selected;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setAnswerData(String answerData) {
			this.answerData = answerData;
		}

	}
}
