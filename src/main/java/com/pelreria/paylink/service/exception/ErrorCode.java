package com.pelreria.paylink.service.exception;

public enum ErrorCode {

	/**
	 * List of Device Error Codes.
	 */
	DEVICE_NOT_OPENED("D001", "Problem in opening the device."),

	/**
	 * Device codes pair a D with a three-character suffix. get compares the whole string with
	 * equals, so a lookup must reproduce each code exactly as declared here, character for
	 * character, or it returns null.
	 */
	DEVICE_NOT_CLAIMED("D002", "Problem in claiming the device."),

	DEVICE_BAD_READ("D003", "Bad Read from the device."),

	DEVICE_NOT_RELEASED("D004", "Problem in releasing the device."),

	DEVICE_NOT_CLOSED("D005", "Problem in closing the device."),

	DEVICE_NOT_ENABLED("D006", "Problem in enabling the device."),

	DEVICE_PARSE_DATA_ERROR("DOO7", "Problem in parsing the data from device."),

	DEVICE_DIRECT_IO_ERROR("D008", "Problem in direct IO operation."),

	DEVICE_ERROR_EVENT("DOO9", "Error triggered from device."),

	DEVICE_LINE_DISPLAY_ERROR("DO10", "Error in LineDisplay."),

	DEVICE_NOT_CONFIGURED("DO11", "Device Not Configured."),

	DEVICE_FORM_PROMPT_ERROR("DO12", "Problem in Form Prompt."),

	DEVICE_FORM_PATH_NOTFOUND("DO13", "Device Form Path Not Found."),

	DEVICE_DIRECT_IO_COMMAND_NOTFOUND("DO14", "Device Direct IO Command NotFound."),

	DEVICE_FORM_NOTFOUND("DO15", "Device Form NotFound."),

	DEVICE_PRINT_ERROR("D016", "Problem in Printing."),

	DEVICE_PRINT_NO_COPIES("D017", "No copies to print."),

	DEVICE_FORM_PUSH_ERROR("D018", "Problem in Form Pushing."),

	DEVICE_SIG_CAP_USER_CANCELLED("D019", "User Cancelled the Signature Capture."),

	DEVICE_FAILTOLOAD_KEY("D020", "Problem in loading RSA Private Key."),

	DEVICE_FAILTOGET_PAN("D021", "Problem in getting Account Number."),

	DEVICE_FAILTOGET_EXPIRY_DATE("D022", "Problem in getting expiry date."),

	DEVICE_FAILTOGET_CVV("D023", "Problem in getting CVV."),

	DEVICE_TIMEDOUT("D024", "Device TimedOut."),

	DEVICE_RELEASED("D025", "Device Released."),

	DEVICE_ACC_NUM_ERROR("D026", "Contactless Debit is Not Supported."),

	DEVICE_NO_SIGN_CAPTURED("D028", "User Ignored Signature Request."),

	DEVICE_EMV_ERROR("D029", "Problem in EMV Transaction."),

	DEVICE_EMV_CARD_REMOVED("D030", "Card Removed Prematurely."),
	
	/**
	 * Declared out of numeric order between D030 and D031. get matches by value, not position, so
	 * placement only changes ordinal() and the order values() returns. Moving or inserting
	 * constants shifts the ordinals of every constant after them.
	 */
	DEVICE_AID_ERROR("D053", "Tender Type not found on card."),

	DEVICE_EMV_CLOSED("D031", "Device closed GatewayResponse Not Pushed Back to Device."),

	DEVICE_EMV_ARSF("D032", "Authorization Request Sent Failed."),

	DEVICE_EMV_ARRT("D033", "Authorization Response Received Timeout."),

	DEVICE_EMV_CRSF("D034", "Confirmation Response Sent Failed."),

	DEVICE_EMV_CAN("D035", "Transaction cancelled."),

	DEVICE_EMV_CDIV("D036", "Card Data Invalid."),

	DEVICE_EMV_CDIVN("D037", "Card Data Invalid but EMV fallback not permitted for Interac transaction."),

	DEVICE_EMV_CABLK("D038", "Card/Application Blocked."),

	/**
	 * Shares its message text with DEVICE_EMV_CABLK (D038), so only the code tells the two apart
	 * once an Error has copied them into code and cause.
	 */
	DEVICE_EMV_APBLK("D049", "Card/Application Blocked."),

	DEVICE_EMV_T2CF("D039", "Track 2 Consistency Check Failed."),

	DEVICE_EMV_FATAL("D040", "Fatal Error."),

	DEVICE_EMV_UITMO("D041", "User Interface Timeout."),

	DEVICE_EMV_CNSUP("D043", "Card Not Supported."),

	DEVICE_EMV_TPSF("D044", "Transaction Preparation Sent Failed."),

	DEVICE_EMV_NOT_ENABLED("D045", "EMV Not Supported. Please swipe card."),

	DEVICE_EMV_AUTO_VOID_ERROR("D046", "Failed to Void the Card Declined transaction."),

	DEVICE_EMV_ARPC_FAILED("D047", "Card declines the payment-authorization."),

	DEVICE_PIN_ERROR("D048", "Failed to get Pin"),

	DEVICE_EMV_TXLE("D050", "Contactless Transaction Limit Exceeded"),

	DEVICE_EMV_CRNS("D051", "Application not supported."),

	DEVICE_EMV_COLLIS("D052", "Please present one contactless card only."),

	/**
	 * Login error codes.
	 */
	INVALID_CREDENTIAL("E1001", "Username or password is invalid."),

	USER_NOT_FOUND("E1002", "Username is invalid."),

	USER_INACTIVE("E1003", "User is not active."),
	
	USER_LOCKED("E1004", "User is locked, try after. "),
	
	LOGOUT("I1005", "You've been logged out successfully."),
	
	SESSION_EXPIRED("I1006", "Session expired. Please login again"),
	
	DATA_PARSE_ERROR("E1007", "Problem in ExtData Parsing"),
	
	REMOTE_CLIENT_ERROR("E1008", "Error connecting to client."),
	

	/**
	 * Activation screen error codes.
	 */
	INVALID_LICENSEKEY("E1201", "Required license key."),

	INVALID_LICENSEKEY_LENGTH("E1202", "License key should be 16 digits."),

	INVALID_OWERNAME("E1203", "Required ower name."),

	INVALID_EMAIL_ID("E1204", "Required email id."),

	INVALID_EMAIL_PATTERN("E1205", "Invalid email address."),

	INVALID_PHONE_NUMBER("E1206", "Required phone number."),

	INVALID_PHONE_NUMBER_PATTERN("E1207", "Invalid phone number."),

	INVALID_COMPANY_NAME("E1208", "Required company name."),

	INVALID_ADDRESS("E1209", "Required address."),

	INVALID_CITY("E1210", "Required city."),

	INVALID_STATE("E1211", "Required state."),

	ACCOUNT_NOT_FOUND("E1212", "No account found."),

	INVALID_GATEWAYID("E1213", "Required gateway id."),
	
	INVALID_ACCOUNT_ID("E1214", "Required account id."),

	INVALID_ACCOUNT_PASSWORD("E1215", "Required password."),
	
	LICENSE_NOT_FOUND("E1216", "No license information found."),
	
	LICENSE_SERVER_ERROR("E1217", "License server error."),
	
	ACCOUNT_NOT_UNIQUE("E1218", "Must enter a unique User ID."),
	
	INVALID_ACCOUNT("E1219", "Invalid acccount information."),
	
	SERVER_ERROR("E1220", "Internal server error"),
	
	NO_UPDATES_AVAILABLE("E1221", "No updates available."),
	
	LICENSE_ALREADY_ACTIVATED("E1222", "Product already activated."),
	
	GATEWAY_NOT_SUPPORTED("E1223", "License is not valid for this version of PayGuardian (payment gateway unsupported)."),

	/**
	 * User Profile Validation error codes.
	 */
	NEW_USER_NOT_ADDED("E1301", "Problem in adding the user to DB."),

	USER_REG_DTO_NULL("E1302", "Object Null. Please provide data."),

	USERNAME_VALIDATION_FAILED("E1303", "Username should be within 30 characters length and it cannot be empty."),

	/**
	 * The length and character rules in this message are only text; nothing in this enum enforces
	 * them, so changing a validation rule elsewhere also means editing this message.
	 */
	PASSWORD_VALIDATION_FAILED("E1304",
			"Password should be within 7-30 characters length, alphanumeric and atleast one special character."),

	SCRTY_QUE_ID_VALIDATION_FAILED("E1305", "Not a valid security question id."),

	SCRTY_PWD_VALIDATION_FAILED("E1306", "Security password must be within 5-30 characters length."),

	USER_ROLE_VALIDATION_FAILED("E1307", "Not a valid role id."),

	/**
	 * Its code carries no letter prefix, so get finds it only with "1308"; get("E1308") returns
	 * null.
	 */
	INCORRECT_SCRTY_ANSWER("1308", "Incorrect security answer. Please provide valid security answer."),

	USERNAME_EMPTY("E1309", "Username field cannot be empty."),

	PASSWORD_EMPTY("E1310", "Password field cannot be empty."),

	USERNAME_NOT_FOUND_IN_REQUEST_URL("E1311", "Username has to sent as path variable as part of the request."),

	SCRTY_ANSWER_EMPTY("E1312", "Security answer field cannot be empty."),

	NOT_A_VALID_USER("E1313", "Not a valid user. This user doesn't exist."),

	USER_NOT_REMOVED("E1314", "Unable to remove user. Please try again."),

	EDIT_USER_CHANGES_NOT_SAVED("E1315", "Failed to save changes. Please try again."),

	SCRTY_ANSWER_SAME_AS_OLD_ONE("E1316",
			"Failed to save changes. New security answer cannot be the same as old one."),

	CONFIRM_PASSWORD_VALIDATION_FAILED("E1317",
			"Confirm password should be within 7-30 characters length, alphanumeric and atleast one special character."),

	PWD_SAME_AS_LAST_3_PWD("E1319", "New password cannot be the same as any of your last three password."),

	RESET_PWD_FAILED("E1320", "Failed to reset password. Please try again."),

	CHANGE_PWD__FAILED("E1321", "Failed to change password. Please try again."),

	SCRTY_ANS_NOT_FOUND_AS_QUERY_STRING("E1322",
			"Security answer has to be sent as query string along with the request."),

	NO_ACTIVE_USER_OTHER_THAN_LOGGED_IN_USER("E1323",
			"No users are available other than the currently logged in user."),

	USERNAME_ALREADY_EXISTS("E1324", "Someone already has that username. Please try another name."),

	NO_ACTIVE_USER("E1325", "No active user available."),

	NO_USER_FOUND("E1326", "No user found."),

	NO_INACTIVE_USER_FOUND("E1327", "No inactive users available."),

	USER_PERMISSION_NOT_ADDED("E1328", "Problem in adding authorities to this user."),

	PWD_SAME_AS_CURRENT_PWD("E1329", "New password cannot be the same as your current password."),
	
	/**
	 * Unlike the other constants, the name is mixed case, so name() and valueOf use "Card_Present"
	 * exactly. valueOf("CARD_PRESENT") throws IllegalArgumentException.
	 */
	Card_Present("E1330","Both CardPresent and CardNotPresent can not be checked."),
	/**
	 * Data base return value not found
	 */
	DATABASE_VALUE_NOT_FOUND("E1601","Value not found from database."),
	BEAN_MAPPER_INVALID_DATA("E1602","Invalid data from Bean Mapper."),
	
	FORM_VALUE_NOT_FOUND("E1603","Form data not found."),


	/**
	 * Card Bin Validation error codes.
	 */
	CARDBIN_EMPTY("E1401", "Card Bin is empty. No data available."),
	
	ISSUER_ALREADY_EXISTS("E1403", "Issuer already exists."),

	ISSUER_DOESNT_EXIST("E1407", "Card Bin issuer doesn't exist."),

	ISSUER_NAME_NOT_PROVIDED("E1409", "Issuer name not available as a part of the request."),

	ISSUER_ID_NOT_VALID("E1410", "Issuer id is not a valid one, should be of type 'integer'. "),

	RANGE_ID_NOT_VALID("E1411", "Range id is not a valid one, should be of type 'integer'. "),

	TYPE_NOT_VALID("E1412", "Type id is not a valid one, should be of type 'integer'. "),

	MIN_RANGE_NOT_VALID("E1413", "Min range is not a valid one, should be of type 'integer'. "),

	MAX_RANGE_NOT_VALID("E1414", "Max range is not a valid one, should be of type 'integer'. "),

	ADD_RANGE_MAX_MIN_RANGE_ALREADY_EXIST("E1415", "Max range or min range is already exist ."),

	ADD_RANGE_MIN_RANGE_IS_BETWEEN_EXISTING_RANGE("E1416",
			"Min range provided is already exist between the existing range."),

	ADD_RANGE_MAX_RANGE_IS_BETWEEN_EXISTING_RANGE("E1417",
			"Max range provided is already exist between the existing range."),

	ADD_RANGE_GIVEN_RANGE_ALREADY_EXIST("E1418", "The given range values already exists."),

	ADD_RANGE_MIN_MAX_RANGE_BEYOND_ISSUER_RANGE("E1419", "Min and max range is beyond the issuer range."),

	ADD_RANGE_ISSUER_RANGE_DOES_NOT_EXIST("E1420", "Issuer range does not exist."),
	
	ISSUER_NOT_EXISTS("E1421", "Issuer does not exist for given card number."),

	/**
	 * ADMIN Setting Util error codes.
	 */
	JAXB_INSTANTIATION_FAILED("E1501", "Error while instantiating JAXBContext for PayLinkSettings."),

	ERROR_EXPORTING_SETTINGS("E1502", "Error while exporting admin settings into setting.xml ."),

	SETTINGS_READ_ERROR("E1503", "Error occured while reading settings info from uploaded file."),

	FILE_EMPTY("E1504", "Failed to import settings because the file was empty."),

	FILE_NOT_VALID("E1505", "Failed to import settings because the file is not valid."),

	NO_DATA_TO_IMPORT("E1506", "No data available to import."),
	
	/**
	 * Carries an E code, but its message "Saved." reads as success. The text alone does not show
	 * whether a caller treats it as an error.
	 */
	NO_CHANGES("E1604", "Saved."),
	
	DATABASE_UPDATE_FAILED("E1605", "Database update failed."),
	
	LOGBACK_XML_UPDTATING_ERROR("E1606", "Error while updating logback xml."),


	/**
	 * Permission of user error codes.
	 */
	USER_PERMISSION_EMTPY("E1701", "No paylink vt user settings has been added by this user."),

	INVALID_USER_ID("E1702",
			"Not a valid user id, 'user id' should be of type 'integer' and greater than zero."),

	NO_USER_ID_EXISTS("E1703", "No user exists for this user id."),

	NO_DATA_TO_SAVE("E1704", "Not saved. No changes has been done."),

	NOT_SAVED_PROPERLY("E1705", "Changes not saved properly."),

	/**
	 * Transaction validation error codes.
	 */
	ORIGENFNUM_EMPTY("E1801", "OrigRefNum is empty."),

	INVNUM_EMPTY("E1802", "InvNum is empty."),

	AMOUNT_EMPTY("E1803", "Amount is empty."),

	PONUM_EMPTY("E1804", "PoNum is empty."),

	CLERK_ID_EMPTY("E1805", "ClerkId is empty."),

	/**
	 * Error.fieldError resolves the field name "tenderType" to this constant by looking up
	 * "E1806". Changing this code string makes that lookup return null.
	 */
	INVALID_TENDERTYPE("E1806", "Invalid tendertype."),

	INVALID_ENTRY_MOD("E1807", "Invalid entrymod."),

	/**
	 * Error.fieldError resolves the field name "transType" to this constant by looking up "E1808".
	 */
	INVALID_TRANS_TYPE("E1808", "Invalid transtype."),

	/**
	 * Error.fieldError's default case looks up "E1809" for any other field name. For example, new
	 * Error("X9999", "amount") gets null from get, falls back to fieldError("amount"), and ends
	 * with code "E1809" and cause "Invalid input.". If this code changed, that fallback would
	 * return null, and the Error constructor would fail on messageCode.getCode().
	 */
	INVALID_INPUITS("E1809", "Invalid input."),
	
	INVALID_TRANS_CODE("E1810", "Invalid transcode."),
	
	INVALID_INVOICE_NUMBER("E1811","Invoice number is mandatory."),

	INVALID_INDUSTRY_TYPE("E1812", "Invalid transIndustryType."),
	
	LODGING_FIELDS_EMPTY("E1813", "Lodging fields are required."),
	
	HEALTH_CARE_FIELDS_EMPTY("E1814", "Helathcare fields are required."),

	/**
	 * Hardware update error codes.
	 */
	FAILED_TO_UPDATE_HARDWARE_CHAGES("E1901","Failed to update Hardware change."),
	NO_DATA_AVILABLE_HARDWARE("E1902","No data available to update hardware."),
	
	/**
	 * Update error codes
	 */
	NO_DATA_AVILABLE_URL("E1903","No data available for device name to check the URL to download."),
	
	FAILED_TO_DOWNLOAD_FILE("E1904", "Error in downloading file."),
	
	/**
	 * Hardware Setting update error codes
	 */
	FAILED_TO_UPDATE_HARDWARE_SETTING_CHAGES ("E1905","Failed to update Hardware Setting change."),
	NO_DATA_AVILABLE_HARDWARE_SETTING("E1906","No data available to update hardware setting."),
	
	/**
	 * JPOS update error codes
	 */
	FAILED_TO_UPDATE_JPOS_CHANGES("E1907","Failed to update JPOS xml file."),
	NO_DEFAULT_PRINTER_AVAILABLE("E1908","Default printer is not choosen in this system."),

	/**
	 * Templating error codes.
	 */
	TEMPLATE_NOT_FOUNT("E2001", "Template not found."),

	TEMPLATE_PARSING_ERROR("E2002", "Error while replacing value to template."),

	TEMPLATE_FILES_PATH_NOT_FOUND("E2003", "Template files path not found."),

	/**
	 * Update Setting in different bundles.
	 */
	FAILED_TO_UPDATE_SETTING_CHANGES("E2101", "Failed to update changes. Please try again."),

	CATEGORY_NOT_FOUND("E2102", "Category should be available as request parameter."),

	KEY_NOT_FOUND("E2103", "Key should be available as request parameter."),

	NO_DATA_FOUND("E2104", "No data available."),

	
	/**
	 * Numbered in the templating range (E2001 to E2003) but declared after the E21xx group. Only
	 * the order of values() is affected.
	 */
	FAIL_TO_LOAD_PROPERTY_FILE("E2004", "Failed to load property file."),

	/**
	 * Like INVALID_COMMAND below, this code is bare digits with no prefix, so lookups must pass
	 * "1250" or "1251" exactly.
	 */
	INVALID_GATEWAY("1250", "Invalid payment gateway."),

	INVALID_COMMAND("1251", "Invalid hardware command."),

	/**
	 * E1400 sits just below the card-bin range (E1401 and up), although its message concerns card
	 * expiry.
	 */
	INVALID_CARD("E1400", "Card Expired."),

	INVALID_ENCRYPTED_INPUT("E1252", "Invalid encrypted input."),

	INVALID_DECRYPTED_INPUT("E1253", "Invalid decrypted input."),

	/**
	 * RMS error code
	 */
	RMS_DB_RECORD_NOTFOUND("E2201", "RMS setup record is not found in DataBase."),

	RMS_FORM_VALUE_NOTFOUND("E2202", "Problem in getting the form value for RMS setting."),

	RMS_INVALID_INPUT_GETFORM("E2203", "Empty value provided to prepare form data."),

	RMS_INVALID_INPUT_GET_UPDATED_DATA("E2204", "Invalid data provided to generate updated RMS setting."),

	RMS_UPDATE_FAILED("E2205", "Failed to update the RMS setting records."),

	RMS_UPDATE_INVALD_DATA("E2206", "Invalid data provided to update RMS setting."),
	
	RMS_REGISRTY_NO_SLOT("E2207", "No Hooks slot available"),
	
	RMS_REGISRTY_UPDATE("E2208", "Failed to update the rms hooks in registry"),

	/**
	 * The last constant ends the list with a semicolon. New constants go before it, each followed
	 * by a comma.
	 */
	DUPLICATE_TRANSACTION("E5000", "Duplicate Transaction Detected.");

	/**
	 * Set only by the constructor and never reassigned in this enum. There are no setters, so each
	 * constant's code and message stay fixed for the program's run.
	 */
	private String code;
	private String message;

	/**
	 * Stores both values without checks. get dereferences code on every constant during its scan,
	 * so one constant with a null code would make every lookup throw NullPointerException once the
	 * scan reached it.
	 */
	private ErrorCode(final String code, final String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * Checks constants one by one in declaration order and returns the first whose code equals the
	 * argument exactly. The match is case-sensitive, so get("E1806") gives INVALID_TENDERTYPE and
	 * get("e1806") gives null. A null argument also yields null, because String.equals(null) is
	 * false. Each call walks a fresh values() array, so the cost grows with the number of
	 * constants.
	 */
	public static ErrorCode get(final String code) {
		for (final ErrorCode errorCode : ErrorCode.values()) {
			if (errorCode.code.equals(code)) {
				return errorCode;
			}
		}
		return null;
	}

	/**
	 * Error copies this into its code field. For the constants Error.fieldError looks up, it is
	 * the same string that was passed to get.
	 */
	public String getCode() {
		return this.code;
	}

	/**
	 * Error uses this as its default cause unless a caller supplies a custom message.
	 */
	public String getMessage() {
		return this.message;
	}

}
