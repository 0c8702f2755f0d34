/*
 * Maps one custom field of a merchant account to and from XML through JAXB field access: its id,
 * name and value. The field can be built empty from a BridgeCommField, with only its name filled.
 */
package com.pelreria.paylink.service.jaxb;

import com.pelreria.paylink.service.util.BridgeCommField;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One custom field of a merchant account.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "customField")
public class MACustomFieldDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer mACustomFieldId;
	private String mACustomFieldName;
	private String mACustomFieldValue;

	/**
	 * JAXB needs this no-argument constructor to create instances while reading XML.
	 */
	public MACustomFieldDTO() {
	}

	/**
	 * An empty custom field of the given name.
	 */
	public MACustomFieldDTO(BridgeCommField field) {
		// Only the name is copied, so the id and value stay null until they are set.
		this.mACustomFieldName = field.getName();
	}

	/**
	 * The getters keep the fields' lowercase m. Under FIELD access the XML element names come from
	 * the fields, not from these accessors.
	 */
	public Integer getmACustomFieldId() {
		return mACustomFieldId;
	}

	public void setmACustomFieldId(Integer mACustomFieldId) {
		this.mACustomFieldId = mACustomFieldId;
	}

	public String getmACustomFieldName() {
		return mACustomFieldName;
	}

	public void setmACustomFieldName(String mACustomFieldName) {
		this.mACustomFieldName = mACustomFieldName;
	}

	public String getmACustomFieldValue() {
		return mACustomFieldValue;
	}

	public void setmACustomFieldValue(String mACustomFieldValue) {
		this.mACustomFieldValue = mACustomFieldValue;
	}
}
