/*
 * Gathers the shared constants for the PayLink device layer: the text charset and timing values,
 * device and form name strings, PinPad command byte values, and enums that pair each constant with
 * a display or property string. Classes that implement the interface can use these names
 * unqualified. Apart from the enum constructors and getters, the only logic is EmvCardBin.get,
 * which maps an application identifier to an issuer name. Nothing here holds mutable state beyond
 * the command arrays.
 */
package com.pelreria.paylink.device.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Constants for all PayLinkDevice
 */
public interface DeviceServiceConstants {

	/**
	 * Interface fields are implicitly public, static and final, so the explicit modifiers written
	 * further down change nothing.
	 */
	Charset charSet = StandardCharsets.UTF_8;
	/**
	 * Boxed Integer rather than int, so callers that need an int rely on auto-unboxing.
	 */
	Integer claimTimeout = 1000;

	long SLEEPTIME = 10;
	int WIDTH = 495;
	int HEIGHT = 150;
	
	public static final String PINPAD_ENCYPTION_TYPE = "DUKPT";
	public static final String SOLRALIO_MX_FORM_SERVICE = "VF_Mx870_FS";
	public static final String SYVIVIA_MINI_MICR = "MTMiniMICR_MICR";
	public static final String MIDEAL_MICR = "MIDEAL_MICR";
	public static final String IDTECH_SIGN_PAY_SC = "IDTechSP_SC";
	public static final String INGENICO_ISC350 = "iSC350";
	/**
	 * These prefixes cover a family of names rather than one device; for example "iSC350" and
	 * "iSC350_LD" both begin with "iSC", and "VF_Mx870_FS" begins with "VF_".
	 */
	public static final String INGENICO_iSC_PREFIX = "iSC";
	public static final String SOLRALIO_MX_PERFIX = "VF_";
	public static final String SIG_TYPE_BASIC = "Basic";
	public static final String SIG_TYPE_TEXT = "Text";
	public static final String SIG_TYPE_QUESTION = "QuestionYesNo";
	public static final String DEFAULT = "default";
	/**
	 * Result codes are held as strings, so a numeric result must be turned into text, or these
	 * parsed, before comparing.
	 */
	public static final String HW_SUCCESS_CODE = "0";
	public static final String HW_ERROR_CODE = "-1";
	public static final String INGENICO_ISC350_LD = "iSC350_LD";

	public static final String SIGNATURE = "Signature";
	public static final String IDTECH_SIGNPAY_MSR = "IDTechSP_MSR";
	public static final String IDTECH_SIGNPAY_PP = "IDTechSP_PP";
	public static final String SIG_BASIC_FORM = "BASIC";
	public static final String SIG_BASIC_FORM_TXT = "TEXT";
	public static final String SIG_FORM_JPOS_KEY = "sigform";
	public static final String ING_350_SC = "iSC350_SC";
	public static final String ISC_350_SIG_TXT = "SIGSC350TXT.K3Z";

	/**
		*  These are the commands used for getting and setting the PinPad properties
	*/
	public static final int HealthCheck = 0x0D;
	public static final int ManualEntry = 0xA1;
	/**
	 * These three commands are one-element int arrays, while the other command constants are plain
	 * ints.
	 */
	public static final int read[] = {0x01};
	public static final int write[] = {0x00};
	public static final int Display[] = {0x08};
	public static final int runFileCmd = 0x92;
	/**
	 * Holds the same value, 0xA1, as ManualEntry, so the number alone cannot tell the two apart.
	 */
	public static final int setVariableCmd = 0xA1;	
	public static final int lineDisplay = 0x32;
	
	/**
	 * Each serial-port setting maps to the property key returned by getPropertyName, for example
	 * BAUD_RATE gives "baudRate".
	 */
	public static enum COM_PORT {
		PORT_NAME("portName"),
		DATA_BITS("dataBits"),
		PARITY("parity"),
		STOP_BITS("stopBits"),
		BAUD_RATE("baudRate");
		
		private String property;
		
		COM_PORT(String property){
			this.property = property;
		}
		
		public String getPropertyName(){
			return this.property;
		}
	}

	/**
	 * Carries no fields; callers can use only the constant name and ordinal.
	 */
	public static enum STATUS {
		SUCCESS,
		ERROR,
		BAD_READ,
		DATA_PARSE_ERROR,
		DIRECT_IO_ERROR,
		DEVICE_LINE_DISPLAY_ERROR,
		DEVICE_NOT_CONFIGURED,
		DEVICE_FORM_PROMT_ERROR,
		DEVICE_FORM_PATH_NOTFOUND,
		DEVICE_FORM_PUSH_ERROR,
		DEVICE_SIG_CAP_USER_CANCELLED,
		DEVICE_SIG_CAP_USER_IGNORED;
	}
	
	/**
	 * getCategory returns a label that differs from the constant name, for example PIN gives
	 * "PinPad" and MSR gives "Card Reader".
	 */
	public static enum DEVICE_CATEGORY {
		MSR("Card Reader"),
		MICR("MICR Reader"),
		SIGN("SigCap"),
		PIN("PinPad"),
		MANUAL("ManualCard"),
		PRINT("Printer");

		private String category;

		DEVICE_CATEGORY(String category) {
			this.category = category;
		}

		public String getCategory() {
			return this.category;
		}
	}

	public static enum OnScreenGraphic {

		Blank,
		CashBack,
		Custom,
		Credit,
		EBTType,
		LineDisplay,
		PleaseWait,
		Wait,
		RxRelation,
		RxRelation1,
		RxYesNo,
		GetTip,
		RxCounsel,
		SetCustomScreen,
		SigCap,
		SigCapText,
		SigCapTextYesNo,
		Swipe,
		Tender,
		Unknown,
		Approve,
		Decline,
		Insert,
		EMVInsert;
	}
	
	/**
	 * Each constant pairs with the text returned by getRxRelation, which may contain spaces, for
	 * example CAREGIVER gives "Care Giver".
	 */
	public static enum RxRelation {
		
		SPOUSE("Spouse"),
		CHILD("Child"),
		OTHER("Other"), 
		CAREGIVER("Care Giver"), 
		PATIENT("Patient"), 
		PARENT("Parent"), 
		POWEROFATTORNEY("Power of Attorney");
		
		private String relation;

		RxRelation(String relation) {
			this.relation = relation;
		}

		public String getRxRelation() {
			return this.relation;
		}
		
	}
	
	public static enum YesNo {
		
		YES("Yes"),
		NO("No");
		
		private String yesNo;

		YesNo(String yesNo) {
			this.yesNo = yesNo;
		}

		/**
		 * Returns "Yes" or "No" even though the getter name carries an Rx prefix.
		 */
		public String getRxYesNo() {
			return this.yesNo;
		}
	}
	
	public static enum RxCounsel {
		
		BACK("Back"),
		NEXT("Next"),
		SKIP("Skip"),
		HOWTO("HowTo"),
		COMMONUSE("CommonUse"),
		WARNINGS("Warnings"),
		SIDEEFFECTS("SideEffects"),
		PHARAMICST("Pharmacist");
		
		private String rxCounsel;

		RxCounsel(String rxCounsel) {
			this.rxCounsel = rxCounsel;
		}

		public String getRxCounsel() {
			return this.rxCounsel;
		}
	}
	
	public static enum Tender {
		Credit,
		Debit,
		Gift,
		EBT,
		Unknown
	}
	
	public static enum EBTType {
		Cash,
		Food;
	}

	/**
	 * Each constant maps to the key string returned by getPropertyName; most keys begin with "T"
	 * and a few with "D".
	 */
	public static enum EmvTag {
		APPLICATION_ID("T4F"),
		APPLICATION_LABEL("T50"),
		TRACK_2_DATA("T57"),
		ACCOUNT_NUMBER("T5A"),
		CARD_HODLER_NAME("T5F20"),
		EXPIRATION_DATE("T5F24"),
		ISSUER_COUNTRY_CODE("T5F28"),
		LANGUAGE("T5F2D"),
		SERVICE_CODE("T5F30"),
		ACCSEQ_NUMBER("T5F34"),
		TERMINAL_COUNTRY_CODE("T9F1A"),
		DEVICE_SERIAL_NUM("T9F1E"),
		APP_INTER_CHANGE_PROFILE("T82"),
		FILE_NAME("T84"),
		TERMINAL_RESULTS("T95"),
		TRANS_DATE("T9A"),
		TRANS_INFO_STATUS("T9B"),
		TRANS_TYPE("T9C"),
		TRANS_CURR_CODE("T5F2A"),
		AMOUNT("T9F02"),
		AID_TERMINAL("T9F06"),
		APP_VERSION_NUMBER("T9F09"),
		ISSURE_APPDATA("T9F10"),
		APP_CRYPTOGRAM("T9F26"),
		CRYPTO_INFO("T9F27"),
		TERMINAL_CAP("T9F33"),
		CVM("T9F34"),
		TERMINAL_TYPE("T9F35"),
		APP_TRANS_COUNTER("T9F36"),
		UN_PREDICT_NUMBER("T9F37"),
		TRANS_SEQ_COUNTER("T9F41"),
		NON_EMVTRANS_TYPE("D1005"),
		NON_EMV_PAY_TYPE("D9000"),
		NON_EMV_CARD_ENTRY_MODE("D9001"),
		AUTH_RESPONSE_CODE("T8A"),
		CVM_LIST("T8E"),
		OTHER_AMOUNT("T9F03"),
		APP_USAGE_CTRL("T9F07"),
		ALT_APP_VERSION_NUMBER("T9F08"),
		ISSURE_ACTION_CODE_DEFAULT("T9F0D"),
		ISSURE_ACTION_CODE_DENIAL("T9F0E"),
		ISSURE_ACTION_CODE_ONLINE("T9F0F"),
		TRANSACTION_TIME("T9F21"),
		TRANS_CATEGORY_CODE("T9F53"),
		NON_EMV_CONFIRMATION_RESCODE("D1003"),
		NON_EMV_LANGUAGE("D100E"),
		ERROR_CODE("D1010"),
		TRACK3("TFF21"),
		TRACK3X("DFF21"),
		EMVCON("T9F6E");
		private String emvTag;

		EmvTag(String emvTag) {
			this.emvTag = emvTag;
		}

		public String getPropertyName() {
			return this.emvTag;
		}
	}
	
	/**
	 * Pairs an issuer name with an application identifier string, and several identifiers share
	 * one issuer, for example three entries map to "Visa".
	 */
	public static enum EmvCardBin {
		VISA_D_C("Visa", "A0000000031010"),
		VISA_ELECTRON("Visa", "A0000000032010"),
		VISA_PLUS("Visa", "A0000000038010"),
		MASTERCARD_D_C("MasterCard", "A0000000041010"),
		MASTERCARD_MAESTRO("MasterCard", "A0000000043060"),
		MASTERCARD_CIRRUS("MasterCard", "A0000000046000"),
		AMERICAN_EXPRESS("AmericanExpress", "A00000002501"),
		INTERAC("Interac", "A0000002771010"),
		DISCOVER("Discover", "A0000001523010");
		
		String issuer;
		String range;
		
		EmvCardBin(String issuer, String range) {
			this.issuer = issuer;
			this.range = range;
		}
		
		/**
		 * Scans every constant with a case-insensitive match and does not break, so the last match
		 * would win. It returns an empty string when nothing matches or the argument is null,
		 * since equalsIgnoreCase(null) is false. For example, "a0000000032010" matches
		 * VISA_ELECTRON and yields "Visa".
		 */
		public static String get(String range) {
			String issuer = "";
			for (EmvCardBin emvCardBin : EmvCardBin.values()) {
				if (emvCardBin.range.equalsIgnoreCase(range)) {
					issuer = emvCardBin.issuer;
				}
			}
			return issuer;
		}
	}
	
	/**
	 * The constant name is the short error code, and getErrorCode returns the human-readable
	 * message rather than the code. CABLK and APBLK return the same text.
	 */
	public static enum EMV_ERROR_CODE {
		ARSF("Authorization Request Sent Failed."),
		ARRT("Authorization Response Received Timeout."),
		CRSF("Confirmation Response Sent Failed."),
		CAN("Transaction cancelled."),
		CDIV("Card Data Invalid."),
		CDIVN("Card Data Invalid but EMV fallback not permitted for Interac transaction."),
		CABLK("Card/Application Blocked."),
		APBLK("Card/Application Blocked."), 
		T2CF("Track 2 Consistency Check Failed."),
		FATAL("Fatal Error."),
		UITMO("User Interface Timeout."),
		CRPRE("Card Removed Prematurely."),
		CNSUP("Card Not Supported."),
		TPSF("Transaction Preparation Sent Failed."),
		TXLE("Contactless Transaction Limit Exceeded"),
		COLLIS("Contactless Collision. Please present one contactless card only."),
		CRNS("Application not supported."), 
		CAF("Contactless Authentication Failed."),
		/**
		 * The comma before the semicolon is legal Java and adds no constant.
		 */
		AIDMM("Tender Type not found on card."),;

		private String errorCode;
		
		EMV_ERROR_CODE(String errorCode) {
			this.errorCode = errorCode;
		}
		
		public String getErrorCode() {
			return this.errorCode;
		}
	}

}
