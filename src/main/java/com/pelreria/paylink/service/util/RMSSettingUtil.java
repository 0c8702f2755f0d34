/*
 * Converts between a list of key/value RMS setting rows and an RMSSettingForm with typed fields.
 * getFormData reads each row's string value into the matching form field, parsing yes/no keys as
 * booleans and the two numeric keys as truncated integers. getUpdatedRmsData goes the other way:
 * it writes form values back into the same rows and returns just the rows it changed. Both
 * dispatch on the same key constants, matched exactly, and skip rows whose key is not among them.
 * The three udpateDTO overloads hold the change-detection rules and are chosen by the static type
 * of each form getter.
 */
package com.pelreria.paylink.service.util;

import com.pelreria.paylink.service.dto.RMSSettingDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.form.RMSSettingForm;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To provide a utility Java class for RMS settings.
 *
 */
public class RMSSettingUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(RMSSettingUtil.class);

	/**
	 * Keys as stored in each row; they must match exactly, so a row keyed "credit" falls to the
	 * default branch and is skipped.
	 */
	private static final String CREDIT = "Credit";
	private static final String DEBIT = "Debit";
	private static final String EBT = "EBT";
	private static final String GIFT = "Gift";
	private static final String CHECK = "Check";
	private static final String IMPORT_TENDERS = "Import Tenders";
	private static final String USE_CREDIT_CARD = "Use Credit Card";
	private static final String AMERICAN_EXPRESS = "American Express";
	private static final String DISCOVER = "Discover";
	private static final String VISA = "Visa";
	private static final String MASTERCARD = "Mastercard";
	private static final String COMBINED_VISA_OR_MC = "Combined Visa or MC";
	private static final String SESSION_DATA = "Session Data";
	private static final String CARD_BALANCE_DATA = "Card Balance Data";
	private static final String DISABLE_APPROVED_PROMPT = "Disable Approved prompt";
	private static final String AUTO_POPULATE_AVS = "Auto Populate AVS";
	private static final String RESTART_SERVICE_BUTTON = "Restart service Button";
	private static final String SIGNATURE_ONLY_PROCESSING = "Signature Only Processing";
	private static final String ACT_NAME = "Act Name";
	private static final String AUTHORIZE_QUOTES = "Authorize Quotes";
	private static final String INIT_TRANS = "InitTrans";
	private static final String TENDER_END = "TenderEnd";
	private static final String PRINT_RECEIPT = "PrintReceipt";

	/**
	 * To prepare the RMSSettingForm.
	 * 
	 * @param rmsSettingDTOList
	 * @return RMSSettingForm
	 * @throws BadRequestException
	 */
	public static RMSSettingForm getFormData(List<RMSSettingDTO> rmsSettingDTOList) throws BadRequestException {
		// First we will validate the rmsSettingDTOList
		if (rmsSettingDTOList == null || rmsSettingDTOList.size() == 0) {
			// A null or empty list is rejected with an exception instead of returning a form with
			// no fields set.
			LOGGER.error("Invalid input to generate the form data");
			throw ExceptionUtil.createBadReqExp(ErrorCode.RMS_INVALID_INPUT_GETFORM);
		}

		// Fields whose key is absent from the list keep whatever default RMSSettingForm gives
		// them.
		RMSSettingForm rmsSettingForm = new RMSSettingForm();

		// Rows are applied in list order, so if a key appears twice the later row's value wins.
		for (RMSSettingDTO rmsSetDTO : rmsSettingDTOList) {

			// A switch on a String compares with equals, so matching is case-sensitive, and a row
			// with a null key makes the switch throw NullPointerException.
			switch (rmsSetDTO.getKey()) {
			case CREDIT:
				// parseBoolean yields true only for "true" in any case, so "TRUE" gives true while
				// "yes" or "1" give false.
				rmsSettingForm.setCredit(Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()));
				break;

			case DEBIT:
				rmsSettingForm.setDebit(Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()));
				break;

			case EBT:
				rmsSettingForm.setEbt(Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()));
				break;

			case GIFT:
				rmsSettingForm.setGift(Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()));
				break;

			case CHECK:
				rmsSettingForm.setCheck(Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()));
				break;

			case IMPORT_TENDERS:
				rmsSettingForm.setImportTenders(Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()));
				break;

			case USE_CREDIT_CARD:
				rmsSettingForm.setUseCreditCard(Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()));
				break;

			case AMERICAN_EXPRESS:
				rmsSettingForm.setAmericanExpress(Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()));
				break;

			case DISCOVER:
				rmsSettingForm.setDiscover(Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()));
				break;

			case VISA:
				rmsSettingForm.setVisa(Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()));
				break;

			case MASTERCARD:
				rmsSettingForm.setMastercard(Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()));
				break;

			case COMBINED_VISA_OR_MC:
				rmsSettingForm.setCombinedVisaOrMC(Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()));
				break;

			case SESSION_DATA:
				// Parsed as a double and then cast, so "30.0" becomes 30 and "30.9" also becomes
				// 30 because the cast truncates toward zero; text that is not a number throws
				// NumberFormatException.
				rmsSettingForm.setSessionData((int) Double.parseDouble(rmsSetDTO.getValue()));
				break;

			case CARD_BALANCE_DATA:
				rmsSettingForm.setCardBalanceData((int) Double.parseDouble(rmsSetDTO.getValue()));
				break;

			case DISABLE_APPROVED_PROMPT:
				rmsSettingForm.setDisableApprovedprompt(Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()));
				break;

			case AUTO_POPULATE_AVS:
				rmsSettingForm.setAutoPopulateAVS(Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()));
				break;

			case RESTART_SERVICE_BUTTON:
				rmsSettingForm.setRestartServiceButton(Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()));
				break;

			case SIGNATURE_ONLY_PROCESSING:
				rmsSettingForm
						.setSignatureOnlyProcessing(Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()));
				break;

			// ActName, InitTrans, TenderEnd and PrintReceipt are copied as raw strings with no
			// conversion.
			case ACT_NAME:
				rmsSettingForm.setActName(rmsSetDTO.getValue());
				break;

			case AUTHORIZE_QUOTES:
				rmsSettingForm.setAuthorizeQuotes(Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()));
				break;

			case INIT_TRANS:
				rmsSettingForm.setInitTrans(rmsSetDTO.getValue());
				break;

			case TENDER_END:
				rmsSettingForm.setTenderEnd(rmsSetDTO.getValue());
				break;

			case PRINT_RECEIPT:
				rmsSettingForm.setPrintReceipt(rmsSetDTO.getValue());
				break;

			default:
				break;
			}
		}

		return rmsSettingForm;
	}

	/**
	 * Compare the values of RMSSetting form and DB. If any changes present
	 * update the DTO value and return
	 * 
	 * @param rmsSettingForm
	 * @param rmsSettingDTOList
	 * @return DTO List
	 */
	public static List<RMSSettingDTO> getUpdatedRmsData(RMSSettingForm rmsSettingForm,
			List<RMSSettingDTO> rmsSettingDTOList) {
		// First we will validate the rmsSettingForm and rmsSettingDTOList
		if (CollectionUtils.isEmpty(rmsSettingDTOList) || rmsSettingForm == null) {
			// A null form or a null or empty list is rejected with its own error code, distinct
			// from getFormData's.
			LOGGER.error("Invalid input to generate the updated RMS setting data");
			throw ExceptionUtil.createBadReqExp(ErrorCode.RMS_INVALID_INPUT_GET_UPDATED_DATA);
		}

		// Holds only the rows whose value was changed. They are the same objects as in the input
		// list and are modified in place, so the input list reflects every change too.
		List<RMSSettingDTO> updatedDTOList = new ArrayList<>();

		for (RMSSettingDTO rmsSetDTO : rmsSettingDTOList) {

			// Uses the same exact key matching as getFormData; rows with unmatched keys are
			// neither changed nor returned.
			switch (rmsSetDTO.getKey()) {
			case CREDIT:
				// Which udpateDTO overload runs depends on the declared return type of the form
				// getter, so changing a getter's type changes the comparison rule applied to that
				// key.
				if (udpateDTO(rmsSettingForm.getCredit(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case DEBIT:
				if (udpateDTO(rmsSettingForm.getDebit(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case EBT:
				if (udpateDTO(rmsSettingForm.getEbt(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case GIFT:
				if (udpateDTO(rmsSettingForm.getGift(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case CHECK:
				if (udpateDTO(rmsSettingForm.getCheck(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case IMPORT_TENDERS:
				if (udpateDTO(rmsSettingForm.getImportTenders(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case USE_CREDIT_CARD:
				if (udpateDTO(rmsSettingForm.getUseCreditCard(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case AMERICAN_EXPRESS:
				if (udpateDTO(rmsSettingForm.getAmericanExpress(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case DISCOVER:
				if (udpateDTO(rmsSettingForm.getDiscover(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case VISA:
				if (udpateDTO(rmsSettingForm.getVisa(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case MASTERCARD:
				if (udpateDTO(rmsSettingForm.getMastercard(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case COMBINED_VISA_OR_MC:
				if (udpateDTO(rmsSettingForm.getCombinedVisaOrMC(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case SESSION_DATA:
				// For numeric keys, a stored "30.0" and a form value of 30 compare equal and the
				// row keeps "30.0"; a form value of 31 rewrites it as "31".
				if (udpateDTO(rmsSettingForm.getSessionData(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case CARD_BALANCE_DATA:
				if (udpateDTO(rmsSettingForm.getCardBalanceData(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case DISABLE_APPROVED_PROMPT:
				if (udpateDTO(rmsSettingForm.getDisableApprovedprompt(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case AUTO_POPULATE_AVS:
				if (udpateDTO(rmsSettingForm.getAutoPopulateAVS(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case RESTART_SERVICE_BUTTON:
				if (udpateDTO(rmsSettingForm.getRestartServiceButton(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case SIGNATURE_ONLY_PROCESSING:
				if (udpateDTO(rmsSettingForm.getSignatureOnlyProcessing(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case ACT_NAME:
				if (udpateDTO(rmsSettingForm.getActName(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case AUTHORIZE_QUOTES:
				if (udpateDTO(rmsSettingForm.getAuthorizeQuotes(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case INIT_TRANS:
				if (udpateDTO(rmsSettingForm.getInitTrans(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case TENDER_END:
				if (udpateDTO(rmsSettingForm.getTenderEnd(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			case PRINT_RECEIPT:
				if (udpateDTO(rmsSettingForm.getPrintReceipt(), rmsSetDTO)) {
					updatedDTOList.add(rmsSetDTO);
				}
				break;

			default:
				break;
			}
		}
		return updatedDTOList;
	}

	/**
	 * Update the RMSSetting DTO value with the form value if it differs.
	 * 
	 * @param formVal
	 * @param rmsSetDTO
	 * @return true if the DTO was modified
	 */
	private static boolean udpateDTO(String formVal, RMSSettingDTO rmsSetDTO) {
		// A null form value means "leave unchanged". A null stored value is always replaced by a
		// non-null form value. Otherwise the strings must match exactly, case included, for the
		// row to stay untouched.
		boolean isModified = false;

		if (formVal == null) {
			isModified = false;
		} else if (rmsSetDTO.getValue() == null) {
			isModified = true;
		} else if (!formVal.equals(rmsSetDTO.getValue()))
			isModified = true;

		if (isModified) {
			rmsSetDTO.setValue(formVal.toString());
		}

		return isModified;
	}

	private static boolean udpateDTO(Integer formVal, RMSSettingDTO rmsSetDTO) {
		// The Integer is unboxed, so values are compared, not references. The stored text is
		// parsed as a double and truncated first, so stored "30.9" with form 30 counts as equal
		// and is not rewritten. Stored text that is not numeric throws NumberFormatException.
		boolean isModified = false;

		if (formVal == null) {
			isModified = false;
		} else if (rmsSetDTO.getValue() == null) {
			isModified = true;
		} else if (formVal != (int) Double.parseDouble(rmsSetDTO.getValue()))
			isModified = true;

		if (isModified) {
			rmsSetDTO.setValue(formVal.toString());
		}

		return isModified;
	}

	private static boolean udpateDTO(Boolean formVal, RMSSettingDTO rmsSetDTO) {
		// The Boolean is unboxed, so values are compared. The stored text counts as true only if
		// it reads "true" in any case. So stored "TRUE" matches form true, and stored "yes"
		// matches form false but is rewritten when the form holds true.
		boolean isModified = false;

		if (formVal == null) {
			isModified = false;
		} else if (rmsSetDTO.getValue() == null) {
			isModified = true;
		} else if (formVal != Boolean.parseBoolean(rmsSetDTO.getValue().toLowerCase()))
			isModified = true;

		// Written back as "true" or "false" in lower case, whatever case the stored text had.
		if (isModified) {
			rmsSetDTO.setValue(formVal.toString());
		}

		return isModified;
	}
}
