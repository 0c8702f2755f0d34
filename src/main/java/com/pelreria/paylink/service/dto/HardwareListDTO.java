/*
 * Carries hardware grouped into lists of HardwareDTO under string keys, together with six Integer
 * counters, through plain getters and setters that store and return values without checks.
 */
package com.pelreria.paylink.service.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HardwareListDTO {

	/**
	 * Starts as an empty HashMap, so callers can add entries straight away; setHardwareMap
	 * replaces it and can leave it null.
	 */
	private Map<String, List<HardwareDTO>> hardwareMap = new HashMap<>();
	/**
	 * Each counter starts at 0 rather than null, but every setter accepts null, and unboxing a
	 * null counter to int throws NullPointerException.
	 */
	private Integer pinpad = 0;
	private Integer cardReader = 0;
	private Integer printer = 0;
	private Integer sigCap = 0;
	private Integer manualCard = 0;
	private Integer micrReader = 0;

	public Integer getPinpad() {
		return pinpad;
	}

	public void setPinpad(Integer pinpad) {
		this.pinpad = pinpad;
	}

	public Integer getCardReader() {
		return cardReader;
	}

	public void setCardReader(Integer cardReader) {
		this.cardReader = cardReader;
	}

	public Integer getPrinter() {
		return printer;
	}

	public void setPrinter(Integer printer) {
		this.printer = printer;
	}

	public Integer getSigCap() {
		return sigCap;
	}

	public void setSigCap(Integer sigCap) {
		this.sigCap = sigCap;
	}

	public Integer getManualCard() {
		return manualCard;
	}

	public void setManualCard(Integer manualCard) {
		this.manualCard = manualCard;
	}

	public Integer getMicrReader() {
		return micrReader;
	}

	public void setMicrReader(Integer micrReader) {
		this.micrReader = micrReader;
	}

	public Map<String, List<HardwareDTO>> getHardwareMap() {
		return hardwareMap;
	}

	public void setHardwareMap(Map<String, List<HardwareDTO>> hardwareMap) {
		this.hardwareMap = hardwareMap;
	}

}
