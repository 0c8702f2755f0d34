/*
 * Holds a license response that JAXB maps to and from the SoundLicResponse XML element, with
 * @XmlElement on each getter setting its element name. It carries the result code and message,
 * license and product details, activation counts, live and test URLs in groups of four, a status,
 * extra data and a CustomerInfoDTO. Values are stored and returned by plain accessors without
 * checks. equals and hashCode compare and hash every instance field by reflection, and the class
 * is Serializable, so instances can also pass through Java serialization.
 */
package com.pelreria.paylink.service.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@XmlRootElement(name = "SoundLicResponse")
public class LicenseOutDTO implements Serializable {

	/**
	 * Fixed version id for Java serialization; changing it makes data serialized before the change
	 * fail to deserialize into this class.
	 */
	private static final long serialVersionUID = 1L;

	private String resultCode;

	private String resultMsg;

	private String licenseKey;

	private String licenseType;

	/**
	 * productId, maxActivation and numActivation are boxed Integers that start null, and unboxing
	 * a null one to int throws NullPointerException.
	 */
	private Integer productId;

	private String productVersionId;

	private String productVersionName;

	private String partnerID;

	private String partnerProvideLevel1;

	/**
	 * Start and end dates are kept as the text received; nothing here parses or compares them.
	 */
	private String startDt;

	private String endDt;

	private Integer maxActivation;

	private Integer numActivation;

	/**
	 * A boxed Boolean, so a response without the flag leaves it null rather than false.
	 */
	private Boolean isRegistered;

	private String productName;

	private String currentProductVersionID;

	private String currentProductVersionName;

	private String currentProductVersionDesc;

	private String currentProductVersionDownloadUrl;

	/**
	 * Four live, four test, four live SigCap and four test SigCap URL fields follow, each bound to
	 * its own numbered element, such as LiveUrl1 through LiveUrl4.
	 */
	private String liveUrl1;

	private String liveUrl2;
	
	private String liveUrl3;
	
	private String liveUrl4;

	private String testUrl1;

	private String testUrl2;
	
	private String testUrl3;
	
	private String testUrl4;
	
	private String liveSigCapUrl1;
	
	private String liveSigCapUrl2;
	
	private String liveSigCapUrl3;
	
	private String liveSigCapUrl4;
	
	private String testSigCapUrl1;

	private String testSigCapUrl2;
	
	private String testSigCapUrl3;
	
	private String testSigCapUrl4;

	private String statusID;

	private String extData;

	/**
	 * Serializing an instance with a non-null value here needs CustomerInfoDTO to be Serializable
	 * as well, or ObjectOutputStream throws NotSerializableException.
	 */
	private CustomerInfoDTO customerInfoDTO;


	/**
	 * Annotations sit on the getters, not the fields, so the element name comes from the getter,
	 * here ResultCode for the resultCode property.
	 */
	@XmlElement(name = "ResultCode")
	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	/**
	 * Both the message and the result code are plain text; nothing here checks what value the code
	 * holds.
	 */
	@XmlElement(name = "ResultMsg")
	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	/**
	 * Bound to the element spelled LicneseKey, not LicenseKey, so the XML on either side must use
	 * that exact spelling.
	 */
	@XmlElement(name = "LicneseKey")
	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	@XmlElement(name = "LicenseType")
	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	@XmlElement(name = "ProductID")
	public Integer getProductId() {
		return productId;
	}

	public void setProductId(Integer productId) {
		this.productId = productId;
	}

	@XmlElement(name = "ProductVersionID")
	public String getProductVersionId() {
		return productVersionId;
	}

	public void setProductVersionId(String productVersionId) {
		this.productVersionId = productVersionId;
	}

	@XmlElement(name = "ProductVersionName")
	public String getProductVersionName() {
		return productVersionName;
	}

	public void setProductVersionName(String productVersionName) {
		this.productVersionName = productVersionName;
	}

	@XmlElement(name = "PartnerID")
	public String getPartnerID() {
		return partnerID;
	}

	public void setPartnerID(String partnerID) {
		this.partnerID = partnerID;
	}

	@XmlElement(name = "PartnerProvideLevel1")
	public String getPartnerProvideLevel1() {
		return partnerProvideLevel1;
	}

	public void setPartnerProvideLevel1(String partnerProvideLevel1) {
		this.partnerProvideLevel1 = partnerProvideLevel1;
	}

	@XmlElement(name = "StartDt")
	public String getStartDt() {
		return startDt;
	}

	public void setStartDt(String startDt) {
		this.startDt = startDt;
	}

	@XmlElement(name = "EndDt")
	public String getEndDt() {
		return endDt;
	}

	public void setEndDt(String endDt) {
		this.endDt = endDt;
	}

	@XmlElement(name = "MaxActivation")
	public Integer getMaxActivation() {
		return maxActivation;
	}

	public void setMaxActivation(Integer maxActivation) {
		this.maxActivation = maxActivation;
	}

	@XmlElement(name = "NumActivation")
	public Integer getNumActivation() {
		return numActivation;
	}

	public void setNumActivation(Integer numActivation) {
		this.numActivation = numActivation;
	}

	/**
	 * Unlike the other getters this one uses the is prefix while returning the boxed Boolean,
	 * which can be null.
	 */
	@XmlElement(name = "IsRegistered")
	public Boolean isRegistered() {
		return isRegistered;
	}

	public void setRegistered(Boolean isRegistered) {
		this.isRegistered = isRegistered;
	}

	@XmlElement(name = "ProductName")
	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	/**
	 * These current product version fields are separate from productVersionId and
	 * productVersionName; nothing here relates the two sets.
	 */
	@XmlElement(name = "CurrentProductVersionID")
	public String getCurrentProductVersionID() {
		return currentProductVersionID;
	}

	public void setCurrentProductVersionID(String currentProductVersionID) {
		this.currentProductVersionID = currentProductVersionID;
	}

	@XmlElement(name = "CurrentProductVersionName")
	public String getCurrentProductVersionName() {
		return currentProductVersionName;
	}

	public void setCurrentProductVersionName(String currentProductVersionName) {
		this.currentProductVersionName = currentProductVersionName;
	}

	@XmlElement(name = "CurrentProductVersionDesc")
	public String getCurrentProductVersionDesc() {
		return currentProductVersionDesc;
	}

	public void setCurrentProductVersionDesc(String currentProductVersionDesc) {
		this.currentProductVersionDesc = currentProductVersionDesc;
	}

	@XmlElement(name = "CurrentProductVersionDownloadUrl")
	public String getCurrentProductVersionDownloadUrl() {
		return currentProductVersionDownloadUrl;
	}

	public void setCurrentProductVersionDownloadUrl(String currentProductVersionDownloadUrl) {
		this.currentProductVersionDownloadUrl = currentProductVersionDownloadUrl;
	}

	@XmlElement(name = "LiveUrl1")
	public String getLiveUrl1() {
		return liveUrl1;
	}

	public void setLiveUrl1(String liveUrl1) {
		this.liveUrl1 = liveUrl1;
	}

	@XmlElement(name = "LiveUrl2")
	public String getLiveUrl2() {
		return liveUrl2;
	}

	public void setLiveUrl2(String liveUrl2) {
		this.liveUrl2 = liveUrl2;
	}

	@XmlElement(name = "LiveUrl3")
	public String getLiveUrl3() {
		return liveUrl3;
	}

	public void setLiveUrl3(String liveUrl3) {
		this.liveUrl3 = liveUrl3;
	}

	@XmlElement(name = "LiveUrl4")
	public String getLiveUrl4() {
		return liveUrl4;
	}

	public void setLiveUrl4(String liveUrl4) {
		this.liveUrl4 = liveUrl4;
	}

	@XmlElement(name = "TestUrl1")
	public String getTestUrl1() {
		return testUrl1;
	}

	public void setTestUrl1(String testUrl1) {
		this.testUrl1 = testUrl1;
	}

	@XmlElement(name = "TestUrl2")
	public String getTestUrl2() {
		return testUrl2;
	}

	public void setTestUrl2(String testUrl2) {
		this.testUrl2 = testUrl2;
	}

	@XmlElement(name = "TestUrl3")
	public String getTestUrl3() {
		return testUrl3;
	}

	public void setTestUrl3(String testUrl3) {
		this.testUrl3 = testUrl3;
	}

	@XmlElement(name = "TestUrl4")
	public String getTestUrl4() {
		return testUrl4;
	}

	public void setTestUrl4(String testUrl4) {
		this.testUrl4 = testUrl4;
	}

	@XmlElement(name = "LiveSigCapUrl1")
	public String getLiveSigCapUrl1() {
		return liveSigCapUrl1;
	}

	public void setLiveSigCapUrl1(String liveSigCapUrl1) {
		this.liveSigCapUrl1 = liveSigCapUrl1;
	}

	@XmlElement(name = "LiveSigCapUrl2")
	public String getLiveSigCapUrl2() {
		return liveSigCapUrl2;
	}

	public void setLiveSigCapUrl2(String liveSigCapUrl2) {
		this.liveSigCapUrl2 = liveSigCapUrl2;
	}

	@XmlElement(name = "LiveSigCapUrl3")
	public String getLiveSigCapUrl3() {
		return liveSigCapUrl3;
	}

	public void setLiveSigCapUrl3(String liveSigCapUrl3) {
		this.liveSigCapUrl3 = liveSigCapUrl3;
	}

	@XmlElement(name = "LiveSigCapUrl4")
	public String getLiveSigCapUrl4() {
		return liveSigCapUrl4;
	}

	public void setLiveSigCapUrl4(String liveSigCapUrl4) {
		this.liveSigCapUrl4 = liveSigCapUrl4;
	}

	@XmlElement(name = "TestSigCapUrl1")
	public String getTestSigCapUrl1() {
		return testSigCapUrl1;
	}

	public void setTestSigCapUrl1(String testSigCapUrl1) {
		this.testSigCapUrl1 = testSigCapUrl1;
	}

	@XmlElement(name = "TestSigCapUrl2")
	public String getTestSigCapUrl2() {
		return testSigCapUrl2;
	}

	public void setTestSigCapUrl2(String testSigCapUrl2) {
		this.testSigCapUrl2 = testSigCapUrl2;
	}

	@XmlElement(name = "TestSigCapUrl3")
	public String getTestSigCapUrl3() {
		return testSigCapUrl3;
	}

	public void setTestSigCapUrl3(String testSigCapUrl3) {
		this.testSigCapUrl3 = testSigCapUrl3;
	}

	@XmlElement(name = "TestSigCapUrl4")
	public String getTestSigCapUrl4() {
		return testSigCapUrl4;
	}

	public void setTestSigCapUrl4(String testSigCapUrl4) {
		this.testSigCapUrl4 = testSigCapUrl4;
	}

	@XmlElement(name = "StatusID")
	public String getStatusID() {
		return statusID;
	}

	public void setStatusID(String statusID) {
		this.statusID = statusID;
	}

	
	/**
	 * ExtData is carried as one string; any structure inside it is left to whoever reads it.
	 */
	@XmlElement(name = "ExtData")
	public String getExtData() {
		return extData;
	}

	public void setExtData(String extData) {
		this.extData = extData;
	}

	public CustomerInfoDTO getCustomerInfoDTO() {
		return customerInfoDTO;
	}

	public void setCustomerInfoDTO(CustomerInfoDTO customerInfoDTO) {
		this.customerInfoDTO = customerInfoDTO;
	}

	/**
	 * Compares every non-static, non-transient field of both objects by reflection, using each
	 * field's own equals: two responses with resultCode "0" and all else null are equal, while a
	 * difference in licenseKey alone makes them unequal. A null or unrelated argument gives false.
	 */
	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	/**
	 * Hashes the same fields that equals compares, so equal objects get equal hashes; every field
	 * is mutable, so a setter call changes the hash, and an instance altered while used as a
	 * HashMap key or HashSet member can no longer be found.
	 */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

}
