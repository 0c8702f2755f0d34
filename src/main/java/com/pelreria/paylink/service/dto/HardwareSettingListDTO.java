/*
 * Carries the settings of one hardware device: connection values, timeouts, receipt printing
 * choices and flags, together with a map of HardwareSettingDTO lists under string keys. Every
 * field is plain data, stored and returned by its getter and setter without checks or conversion.
 * No field has a starting value, so each reads null until set.
 */
package com.pelreria.paylink.service.dto;

import java.util.List;
import java.util.Map;

public class HardwareSettingListDTO {

	/**
	 * Held as a String, like every other non-flag value here, including port, rate and timeout
	 * values; nothing parses them, so any numeric conversion or range check falls to the code that
	 * reads them.
	 */
	private String hardwareId;

	private String deviceType;

	private String deviceName;

	/**
	 * ipAddress, compPort and port are independent fields; nothing here requires any one of them
	 * to be set or keeps them consistent with each other.
	 */
	private String ipAddress;

	private String compPort;

	private String port;

	private String baudRate;

	private String parityRate;

	private String dataBits;

	private String stopBits;

	private String pinTimeout;

	private String readTimeout;

	private String selectPrinter;

	/**
	 * Customer and merchant copies each have their own template and copy count; the counts are
	 * text, so a value such as "2" must be parsed by whoever reads it.
	 */
	private String customerCopyTemplate;

	private String customerTemplateCopies;

	private String merchantCopyTemplate;

	private String merchantTemplateCopies;

	/**
	 * The five flags from here down are boxed Booleans, so null stays distinct from false as not
	 * set, and unboxing a null flag to boolean throws NullPointerException.
	 */
	private Boolean printOnDecline;

	private Boolean printOnApproval;

	private Boolean printOnCheckOnly;

	private Boolean emvEnable;

	private Boolean rfid;

	/**
	 * Unlike the map in HardwareListDTO this one is not created up front, so getHardwareSettingMap
	 * returns null until a map is set.
	 */
	private Map<String, List<HardwareSettingDTO>> hardwareSettingMap;

	public String getHardwareId() {
		return hardwareId;
	}

	public void setHardwareId(String hardwareId) {
		this.hardwareId = hardwareId;
	}

	public String getCompPort() {
		return compPort;
	}

	public void setCompPort(String compPort) {
		this.compPort = compPort;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(String baudRate) {
		this.baudRate = baudRate;
	}

	public String getParityRate() {
		return parityRate;
	}

	public void setParityRate(String parityRate) {
		this.parityRate = parityRate;
	}

	public String getDataBits() {
		return dataBits;
	}

	public void setDataBits(String dataBits) {
		this.dataBits = dataBits;
	}

	public String getStopBits() {
		return stopBits;
	}

	public void setStopBits(String stopBits) {
		this.stopBits = stopBits;
	}

	public String getPinTimeout() {
		return pinTimeout;
	}

	public void setPinTimeout(String pinTimeout) {
		this.pinTimeout = pinTimeout;
	}

	public String getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(String readTimeout) {
		this.readTimeout = readTimeout;
	}

	public String getSelectPrinter() {
		return selectPrinter;
	}

	public void setSelectPrinter(String selectPrinter) {
		this.selectPrinter = selectPrinter;
	}

	public String getCustomerCopyTemplate() {
		return customerCopyTemplate;
	}

	public void setCustomerCopyTemplate(String customerCopyTemplate) {
		this.customerCopyTemplate = customerCopyTemplate;
	}

	public String getCustomerTemplateCopies() {
		return customerTemplateCopies;
	}

	public void setCustomerTemplateCopies(String customerTemplateCopies) {
		this.customerTemplateCopies = customerTemplateCopies;
	}

	public String getMerchantCopyTemplate() {
		return merchantCopyTemplate;
	}

	public void setMerchantCopyTemplate(String merchantCopyTemplate) {
		this.merchantCopyTemplate = merchantCopyTemplate;
	}

	public String getMerchantTemplateCopies() {
		return merchantTemplateCopies;
	}

	public void setMerchantTemplateCopies(String merchantTemplateCopies) {
		this.merchantTemplateCopies = merchantTemplateCopies;
	}

	public Boolean getPrintOnDecline() {
		return printOnDecline;
	}

	public void setPrintOnDecline(Boolean printOnDecline) {
		this.printOnDecline = printOnDecline;
	}

	public Boolean getPrintOnApproval() {
		return printOnApproval;
	}

	public void setPrintOnApproval(Boolean printOnApproval) {
		this.printOnApproval = printOnApproval;
	}

	public Boolean getPrintOnCheckOnly() {
		return printOnCheckOnly;
	}

	public void setPrintOnCheckOnly(Boolean printOnCheckOnly) {
		this.printOnCheckOnly = printOnCheckOnly;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * Returns the stored map itself, so changes made through it affect this object.
	 */
	public Map<String, List<HardwareSettingDTO>> getHardwareSettingMap() {
		return hardwareSettingMap;
	}

	public void setHardwareSettingMap(Map<String, List<HardwareSettingDTO>> hardwareSettingMap) {
		this.hardwareSettingMap = hardwareSettingMap;
	}

	public Boolean getEmvEnable() {
		return emvEnable;
	}

	public void setEmvEnable(Boolean emvEnable) {
		this.emvEnable = emvEnable;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public Boolean getRfid() {
		return rfid;
	}

	public void setRfid(Boolean rfid) {
		this.rfid = rfid;
	}

}
