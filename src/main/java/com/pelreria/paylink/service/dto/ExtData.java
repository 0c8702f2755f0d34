/*
 * JAXB-mapped block of extended transaction data with ExtData as its root element, each field
 * written as the child element named in its annotation. Field access means JAXB reads and writes
 * the fields directly, so the XML names come from the annotations and not from the Java names or
 * accessors. Every amount, date and count is held as a String, so nothing is parsed or formatted
 * here. The fields cover a signature response, healthcare amounts, lodging details, an industry
 * type and receipt data.
 */
package com.pelreria.paylink.service.dto;

import com.pelreria.paylink.payment.service.PayloadRequestLodgingItem;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Being a root element lets this class be marshalled or unmarshalled on its own as well as nested
 * inside another payload.
 */
@XmlRootElement(name = "ExtData")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExtData implements Serializable {
	/**
	 * The nested SignatureResponse is written according to that class's own JAXB annotations.
	 */
	@XmlElement(name = "SignatureResponse")
	private SignatureResponse signatureResponse;

	/**
	 * JAXB leaves out a null field by default, so only the amounts that were set appear in the
	 * output.
	 */
	@XmlElement(name = "HealthCareAmt")
	private String healthCareAmt;

	@XmlElement(name = "TransitAmt")
	private String transitAmt;

	@XmlElement(name = "PrescriptionAmt")
	private String prescriptionAmt;

	@XmlElement(name = "VisionAmt")
	private String visionAmt;

	@XmlElement(name = "DentalAmt")
	private String dentalAmt;

	@XmlElement(name = "ClinicAmt")
	private String clinicAmt;

	/**
	 * Held as text like the rest, so any flag value is passed through exactly as given.
	 */
	@XmlElement(name = "IsQualifiedIIAS")
	private String isQualifiedIIAS;

	@XmlElement(name = "RoomNumber")
	private String roomNumber;

	@XmlElement(name = "FolioNumber")
	private String folioNumber;

	@XmlElement(name = "RoomRateAmount")
	private String roomRateAmount;

	@XmlElement(name = "RoomTaxAmount")
	private String roomTaxAmount;

	@XmlElement(name = "LodgingChargeType")
	private String lodgingChargeType;

	/**
	 * Check-out and check-in dates are plain strings, so their format is whatever the caller
	 * supplies.
	 */
	@XmlElement(name = "CheckOutDate")
	private String checkOutDate;

	@XmlElement(name = "StayDuration")
	private String stayDuration;

	@XmlElement(name = "DepartureAdjAmount")
	private String departureAdjAmount;

	@XmlElement(name = "SpecialProgramType")
	private String specialProgramType;

	/**
	 * This count is stored separately from the lodgingItem list and is not derived from the list's
	 * size, so callers must keep the two consistent.
	 */
	@XmlElement(name = "LodgingItemCount")
	private String lodgingItemCount;

	@XmlElement(name = "CheckInDate")
	private String checkInDate;

	/**
	 * With no wrapper annotation, each list entry is written as its own repeated LodgingItem
	 * element, and unmarshalling fills the list in document order.
	 */
	@XmlElement(name = "LodgingItem")
	private List<PayloadRequestLodgingItem> lodgingItem;

	@XmlElement(name = "TransIndustryType")
	private String transIndustryType;

	/**
	 * The XML element is Receipt_Info even though the Java field is named receiptTagData; renaming
	 * the field leaves the XML unchanged.
	 */
	@XmlElement(name = "Receipt_Info")
	private ReceiptTagData receiptTagData;

	public SignatureResponse getSignatureResponse() {
		return signatureResponse;
	}

	public void setSignatureResponse(SignatureResponse signatureResponse) {
		this.signatureResponse = signatureResponse;
	}

	public String getHealthCareAmt() {
		return healthCareAmt;
	}

	public void setHealthCareAmt(String healthCareAmt) {
		this.healthCareAmt = healthCareAmt;
	}

	public String getTransIndustryType() {
		return transIndustryType;
	}

	public void setTransIndustryType(String transIndustryType) {
		this.transIndustryType = transIndustryType;
	}

	public String getTransitAmt() {
		return transitAmt;
	}

	public void setTransitAmt(String transitAmt) {
		this.transitAmt = transitAmt;
	}

	public String getPrescriptionAmt() {
		return prescriptionAmt;
	}

	public void setPrescriptionAmt(String prescriptionAmt) {
		this.prescriptionAmt = prescriptionAmt;
	}

	public String getVisionAmt() {
		return visionAmt;
	}

	public void setVisionAmt(String visionAmt) {
		this.visionAmt = visionAmt;
	}

	public String getDentalAmt() {
		return dentalAmt;
	}

	public void setDentalAmt(String dentalAmt) {
		this.dentalAmt = dentalAmt;
	}

	public String getClinicAmt() {
		return clinicAmt;
	}

	public void setClinicAmt(String clinicAmt) {
		this.clinicAmt = clinicAmt;
	}

	public String getIsQualifiedIIAS() {
		return isQualifiedIIAS;
	}

	public void setIsQualifiedIIAS(String isQualifiedIIAS) {
		this.isQualifiedIIAS = isQualifiedIIAS;
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}

	public String getFolioNumber() {
		return folioNumber;
	}

	public void setFolioNumber(String folioNumber) {
		this.folioNumber = folioNumber;
	}

	public String getRoomRateAmount() {
		return roomRateAmount;
	}

	public void setRoomRateAmount(String roomRateAmount) {
		this.roomRateAmount = roomRateAmount;
	}

	public String getRoomTaxAmount() {
		return roomTaxAmount;
	}

	public void setRoomTaxAmount(String roomTaxAmount) {
		this.roomTaxAmount = roomTaxAmount;
	}

	public String getLodgingChargeType() {
		return lodgingChargeType;
	}

	public void setLodgingChargeType(String lodgingChargeType) {
		this.lodgingChargeType = lodgingChargeType;
	}

	public String getCheckOutDate() {
		return checkOutDate;
	}

	public void setCheckOutDate(String checkOutDate) {
		this.checkOutDate = checkOutDate;
	}

	public String getStayDuration() {
		return stayDuration;
	}

	public void setStayDuration(String stayDuration) {
		this.stayDuration = stayDuration;
	}

	public String getDepartureAdjAmount() {
		return departureAdjAmount;
	}

	public void setDepartureAdjAmount(String departureAdjAmount) {
		this.departureAdjAmount = departureAdjAmount;
	}

	public String getSpecialProgramType() {
		return specialProgramType;
	}

	public void setSpecialProgramType(String specialProgramType) {
		this.specialProgramType = specialProgramType;
	}

	public String getLodgingItemCount() {
		return lodgingItemCount;
	}

	public void setLodgingItemCount(String lodgingItemCount) {
		this.lodgingItemCount = lodgingItemCount;
	}

	public String getCheckInDate() {
		return checkInDate;
	}

	public void setCheckInDate(String checkInDate) {
		this.checkInDate = checkInDate;
	}

	/**
	 * Returns the stored list reference, which is null until set, and changes made through it show
	 * up in this object.
	 */
	public List<PayloadRequestLodgingItem> getLodgingItem() {
		return lodgingItem;
	}

	public void setLodgingItem(List<PayloadRequestLodgingItem> lodgingItem) {
		this.lodgingItem = lodgingItem;
	}

	public ReceiptTagData getReceiptTagData() {
		return receiptTagData;
	}

	public void setReceiptTagData(ReceiptTagData receiptTagData) {
		this.receiptTagData = receiptTagData;
	}
}
