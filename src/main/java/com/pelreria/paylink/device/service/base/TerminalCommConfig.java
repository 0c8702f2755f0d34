/*
 * Mutable holder of terminal connection settings (address, port, key, name, transport and model)
 * plus feature flags, passed to DeviceServiceFactory and from there to the driver that is chosen.
 * Every field has a plain getter and setter, with no validation.
 */
package com.pelreria.paylink.device.service.base;

public class TerminalCommConfig {

	private String ipAddress;
    /**
     * Kept as text, not a number, so the holder does not parse or range-check it.
     */
    private String port;
	private String key;
    private String name;
    private CommType commType;
	/**
	 * The flags that follow are Boolean objects. EMV, debit and quick chip start off and tone
	 * starts on.
	 */
	private TerminalType terminalType;
	/**
	 * Does terminal support EMV?
	 */
	private Boolean emvEnabled = false;
	/**
	 * Does terminal support Debit?
	 */
	private Boolean debitEnabled = false;
	/**
	 * Does terminal support Tone indicator?
	 */
	private Boolean toneEnabled = true;
	/**
	 * Is quickChip enabled?
	 */
	private Boolean quickChipEnabled = false;

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public CommType getCommType() {
		return commType;
	}

	public void setCommType(CommType commType) {
		this.commType = commType;
	}

	public TerminalType getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(TerminalType terminalType) {
		this.terminalType = terminalType;
	}

	public Boolean getEmvEnabled() {
		return emvEnabled;
	}

	/**
	 * A null argument replaces the default, and code that unboxes the getter's result would then
	 * throw NullPointerException. The same holds for the other flag setters.
	 */
	public void setEmvEnabled(Boolean emvEnabled) {
		this.emvEnabled = emvEnabled;
	}

	public Boolean getDebitEnabled() {
		return debitEnabled;
	}

	public void setDebitEnabled(Boolean debitEnabled) {
		this.debitEnabled = debitEnabled;
	}

	public Boolean getToneEnabled() {
		return toneEnabled;
	}

	public void setToneEnabled(Boolean toneEnabled) {
		this.toneEnabled = toneEnabled;
	}

	public Boolean getQuickChipEnabled() {
		return quickChipEnabled;
	}

	public void setQuickChipEnabled(Boolean quickChipEnabled) {
		this.quickChipEnabled = quickChipEnabled;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * How the terminal is attached: USB CDC, USB HID or network.
	 */
	public enum CommType {
		CDC,
		HID,
		ETHERNET
	}

	/**
	 * The factory picks drivers from a profile string, not from this enum, so a value here does
	 * not by itself decide which driver is used.
	 */
	public enum TerminalType {
		iPP320,
		iPP350,
		iSC250,
		iSC350,
		iSC480,
		MSR213E,
		IDTechMSR_HID,
		iUP250,
		SYVIVIA_DYNAMAG,
		SYVIVIA_SURESWIPE,
		iCM122,
		iMP367,
	}

}
