package com.pelreria.paylink.device.domain;

/**
 * The status of a signature capture; the signature itself goes to the caller's HardwareOutDTO.
 */
public class SignatureCaptureData extends BasicCardData {
	/**
	 * Adds no fields; it carries only what BasicCardData holds.
	 */
	private static final long serialVersionUID = 1L;
}
