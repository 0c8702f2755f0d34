/*
 * Parses hex-encoded EMV BER-TLV data into maps keyed by uppercase hex tag, one holding values and
 * one holding raw encoded lengths, and derives card fields from the request data. The constructor
 * decodes and parses the request string, and only when parsing ends without an exception does it
 * extract the account number, entry mode, application name, track 2, expiry-based accessory and
 * cardholder name. Response data is optional; setResponseEmvData parses it later into separate
 * maps. getReceiptTagData combines selected tags from both sides into one semicolon-separated
 * string.
 */
package com.pelreria.paylink.device.service.impl;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import unipay.emvparser.emv.EMVTags;
import unipay.emvparser.iso7816.BERTLV;
import unipay.emvparser.iso7816.TLVUtil;
import unipay.emvparser.util.Util;

public class EmvHelper {
	
	private Map<String, String> emvRequestDataMap;
	private Map<String, String> emvRequestLengthMap;
	private Map<String, String> emvResponseDataMap;
	private Map<String, String> emvResponseLengthMap;
	private String requestEmvData;
	private String responseEmvData;

	private String accountNumber;
	private String accountNumberMasked;
	private String accountNumberLast4;
	
	private String track2Data;
	private String trackData;
	private String accountAccessory;
	private String holderName;
	
	private String cardEntryMode;
	private String cardApplicationName;
	private boolean isTrack2DataPresent;
	private boolean isRequestEmvValid;

	public EmvHelper(String emvData) {
		requestEmvData = emvData;
		emvRequestDataMap = new HashMap<String, String>();
		emvRequestLengthMap = new HashMap<String, String>();
		parseRequestAppRecordToMap(Util.fromHexString(requestEmvData));
		if(isRequestEmvValid) {
		accountNumber = emvRequestDataMap.get("5A");
		cardEntryMode = emvRequestDataMap.get("9F39");
		// The preferred name (9F12) wins over the label (50); if neither tag is present,
		// cardApplicationName stays null.
		if (emvRequestDataMap.get("9F12") != null) {
			cardApplicationName = Util.getSafePrintChars(Util
					.fromHexString(emvRequestDataMap
							.get("9F12")));
		} else if (emvRequestDataMap.get("50") != null) {
			cardApplicationName = Util.getSafePrintChars(Util
					.fromHexString(emvRequestDataMap
							.get("50")));
		}
		// Holds the 5A value as stored, captured before track 2 can replace accountNumber below.
		accountNumberMasked = accountNumber;
		// Takes the final four characters; a shorter or absent value leaves accountNumberLast4
		// null.
		if (accountNumber != null && accountNumber.length() >= 4) {
			accountNumberLast4 = accountNumber.substring(
					accountNumber.length() - 4, accountNumber.length());
		}
		if (emvRequestDataMap.get("57") != null) {
			// Maps the separator nibble D to '=' and padding F to '?', with a leading ';'. The
			// value must contain a D, or the substring calls below throw from the constructor.
			track2Data = ";"
					+ emvRequestDataMap.get("57")
							.replace("D", "=").replace("F", "?");
			// Swaps the two pairs after '=': for ";1234=2512..." '=' is at index 5, so
			// substring(8,10)+substring(6,8) gives "12"+"25" = "1225".
			accountAccessory = track2Data.substring(track2Data.indexOf("=") + 3,
					track2Data.indexOf("=") + 5)
					+ track2Data.substring(track2Data.indexOf("=") + 1,
							track2Data.indexOf("=") + 3);
			// When tag 57 is present, the account number from track 2 replaces the 5A value.
			accountNumber = track2Data.substring(1, track2Data.indexOf("="));
		}

		
		isTrack2DataPresent = track2Data != null;
		trackData = isTrack2DataPresent ? track2Data : null;

		if (emvRequestDataMap.get("5F20") != null) {
			// A '/' in the name, as in "DOE/JOHN", becomes a space: "DOE JOHN".
			holderName = Util.getSafePrintChars(Util.fromHexString(emvRequestDataMap.get("5F20")))
					.replace("/", " ");
		}
		}
	}

	private void parseRequestAppRecordToMap(byte[] data) {
		BERTLV tlv = null;
		ByteArrayInputStream recordBaos = new ByteArrayInputStream(data);
		isRequestEmvValid = true;
		try {
			// Stops once fewer than 2 bytes remain, so a trailing single byte is ignored. A parse
			// exception ends the loop, keeping the tags already read but marking the request
			// invalid; a repeated tag overwrites the earlier value.
			while (recordBaos.available() >= 2) {
				tlv = TLVUtil.getNextTLV(recordBaos);

				// The expiry date is stored through byteArrayToHexString rather than
				// prettyPrintHex, so its value format can differ from that of the other tags.
				if (tlv.getTag().equals(EMVTags.APP_EXPIRATION_DATE)) {
					emvRequestDataMap.put(
							Util.byteArrayToHexString(
									tlv.getTag().getTagBytes()).toUpperCase(),
							Util.byteArrayToHexString(tlv.getValueBytes())
									.toUpperCase());
				} else {
					putIntoMapHex(emvRequestDataMap, tlv);
				}
				putIntoMapLength(emvRequestLengthMap, tlv);
			}
		} catch (Exception e) {
			isRequestEmvValid = false;
		}
	}

	/**
	 * Each call replaces any earlier response maps. Parse errors are swallowed, so tags read
	 * before a failure remain.
	 */
	public void setResponseEmvData(String emvData) {
		responseEmvData = emvData;
		emvResponseDataMap = new HashMap<String, String>();
		emvResponseLengthMap = new HashMap<String, String>();
		parseResponseAppRecordToMap(Util.fromHexString(responseEmvData));
	}

	private void parseResponseAppRecordToMap(byte[] data) {
		BERTLV tlv = null;
		ByteArrayInputStream recordBaos = new ByteArrayInputStream(data);
		try {
			while (recordBaos.available() >= 2) {
				tlv = TLVUtil.getNextTLV(recordBaos);
				putIntoMapHex(emvResponseDataMap, tlv);
				putIntoMapLength(emvResponseLengthMap, tlv);
			}
		} catch (Exception e) {
			// Eat to the exceptions
		}
	}

	/**
	 * Request tags 4F, 95, 9F10 and 9B are copied as stored hex, while response tags 91 and 8A are
	 * decoded to printable characters. An absent tag yields an empty value, as in "95:;", and the
	 * last entry has no trailing semicolon.
	 */
	public String getReceiptTagData() {
		StringBuilder builder = new StringBuilder(128);
		builder.append("4F:" + ((emvRequestDataMap.get("4F") == null) ? "" : emvRequestDataMap.get("4F")) + ";");
		builder.append("95:" + ((emvRequestDataMap.get("95") == null) ? "" : emvRequestDataMap.get("95")) + ";");
		builder.append("9F10:" + ((emvRequestDataMap.get("9F10") == null) ? "" : emvRequestDataMap.get("9F10")) + ";");
		builder.append("9B:" + ((emvRequestDataMap.get("9B") == null) ? "" : emvRequestDataMap.get("9B")) + ";");
		// Checking responseEmvData first avoids touching emvResponseDataMap, which is null until
		// setResponseEmvData runs.
		builder.append("91:" + ((responseEmvData == null || emvResponseDataMap.get("91") == null) ? "" : Util.getSafePrintChars(Util.fromHexString(emvResponseDataMap.get("91")))) + ";");
		builder.append("8A:" + ((responseEmvData == null || emvResponseDataMap.get("8A") == null) ? "" : Util.getSafePrintChars(Util.fromHexString(emvResponseDataMap.get("8A")))));
		return builder.toString();
	}
	
	/**
	 * Returns the live map rather than a copy, so changes made by the caller affect this object.
	 */
	public Map<String, String> getRequestEmvDataMap() {
		return emvRequestDataMap;
	}

	public Map<String, String> getRequestEmvLengthMap() {
		return emvRequestLengthMap;
	}
	
	public Map<String, String> getResponseEmvDataMap() {
		return emvResponseDataMap;
	}

	public Map<String, String> getResponseEmvLengthMap() {
		return emvResponseLengthMap;
	}

	public String getRequestEmvData() {
		return requestEmvData;
	}

	public String getResponseEmvData() {
		return responseEmvData;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getAccountNumberMasked() {
		return accountNumberMasked;
	}

	public String getAccountNumberLast4() {
		return accountNumberLast4;
	}

	public String getAccountAccessory() {
		return accountAccessory;
	}

	public String getCardApplicationName() {
		return cardApplicationName;
	}

	public String getCardEntryMode() {
		return cardEntryMode;
	}

	public String getTrack2Data() {
		return track2Data;
	}

	public String getTrackData() {
		return trackData;
	}

	public String getHolderName() {
		return holderName;
	}

	public String getRequestTagValue(String tagName) {
		return emvRequestDataMap.get(tagName);
	}

	public String getRequestTagLength(String tagName) {
		return emvRequestLengthMap.get(tagName);
	}

	public String getResponseTagValue(String tagName) {
		return emvResponseDataMap.get(tagName);
	}

	public String getResponseTagLength(String tagName) {
		return emvResponseLengthMap.get(tagName);
	}

	/**
	 * Also true when parsing failed on the very first tag.
	 */
	public boolean isRequestEmvDataEmpty() {
		return emvRequestDataMap.isEmpty();
	}

	private void putIntoMapHex(Map<String, String> map, BERTLV tlv) {
		map.put(Util.byteArrayToHexString(tlv.getTag().getTagBytes())
				.toUpperCase(), Util.prettyPrintHex(tlv.getValueBytes())
				.toUpperCase());
	}

	/**
	 * Records the raw encoded length bytes as uppercase hex under the same tag key used in the
	 * value map.
	 */
	private static void putIntoMapLength(Map<String, String> map, BERTLV tlv) {
		map.put(Util.byteArrayToHexString(tlv.getTag().getTagBytes())
				.toUpperCase(), Util.byteArrayToHexString(
				tlv.getRawEncodedLengthBytes()).toUpperCase());
	}
}
