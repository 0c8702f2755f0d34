/*
 * Extends BasicCardData with the raw text of a check's MICR line, its check and transit numbers,
 * and front and back images, all held as Strings. Each setter only stores its argument and nothing
 * is parsed from rawData, so checkNumber and transitNumber have to be set separately.
 */
package com.pelreria.paylink.device.domain;

public class MICRData extends BasicCardData {
	private static final long serialVersionUID = 1L;

	private String rawData;
	private String checkNumber;
	private String transitNumber;

	private String checkImageFront;
	private String checkImageBack;

	public String getCheckNumber() {
		return checkNumber;
	}

	public void setCheckNumber(String checkNumber) {
		this.checkNumber = checkNumber;
	}

	public String getRawData() {
		return rawData;
	}

	public void setRawData(String rawData) {
		this.rawData = rawData;
	}

	public String getTransitNumber() {
		return transitNumber;
	}

	public void setTransitNumber(String transitNumber) {
		this.transitNumber = transitNumber;
	}

	public String getCheckImageFront() {
		return checkImageFront;
	}

	public void setCheckImageFront(String checkImageFront) {
		this.checkImageFront = checkImageFront;
	}

	public String getCheckImageBack() {
		return checkImageBack;
	}

	public void setCheckImageBack(String backImage) {
		this.checkImageBack = backImage;
	}

}
