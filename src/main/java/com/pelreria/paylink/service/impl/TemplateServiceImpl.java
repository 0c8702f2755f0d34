/*
 * Builds customer and merchant receipt text from two template files by filling `<Tag>`
 * placeholders with property values from a payment response. getTemplates resolves the template
 * paths and works out the display amounts. It may swap the response for one mapped from stored
 * transaction history, then picks a tag group. It then runs three passes over each template in a
 * fixed order: removeOtherGroupTags drops tags belonging to other groups along with their labels,
 * replaceTemplateContent substitutes property values by reflection, and removeEmptyTag strips
 * whatever tags remain.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.payment.service.PayloadResponseEntity;
import com.pelreria.paylink.persist.entity.TransactionHistoryEntity;
import com.pelreria.paylink.persist.repo.TransactionHistoryRepo;
import com.pelreria.paylink.service.TemplateService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.ReceiptTemplateDTO;
import com.pelreria.paylink.service.dto.ServiceFeeResult;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.util.ExceptionUtil;
import com.pelreria.paylink.service.util.FileUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BusinessService
public class TemplateServiceImpl implements TemplateService {

	private static final Logger LOG = LoggerFactory.getLogger(TemplateServiceImpl.class.getName());
	
	@Autowired
	private TransactionHistoryRepo transactionHistoryRepo;
	
	@Autowired
	private BeanMapper beanMapper;
	
	public static enum TagsGroup {
		UNKNOWN,
		CARD,
		CHECK,
		REFUND_VOID
	}
	
	/**
	 * Each constant ties a literal template tag name to one group. Several names appear in two
	 * groups: OriginalAmount, TipAmount, TaxAmount, ZipCode and Street are in CHECK and CARD, and
	 * RemainingAmount is in CARD and REFUND_VOID. removeOtherGroupTags keeps such a name for
	 * either group, so adding a constant under an existing name changes what survives removal.
	 */
	public static enum ReceiptTemplateTags {
		RELEASE_TYPE(TagsGroup.CHECK, "CheckDataReleaseType"),
		PRODUCT_CODE(TagsGroup.CHECK, "CheckDataProductCode"),
		NAME_ON_CHECK(TagsGroup.CHECK, "NameOnCheck"),
		DRIVER_LICENCE(TagsGroup.CHECK, "DriverLicence"),
		PHONE_NUMBER(TagsGroup.CHECK, "PhoneNumber"),
		DATE_OF_BIRTH(TagsGroup.CHECK, "DateOfBirth"),
		STATE_CODE(TagsGroup.CHECK, "StateCode"),
		ORIGINAL_AMOUNT_CHECK(TagsGroup.CHECK, "OriginalAmount"),
		TIP_AMOUNT_CHECK(TagsGroup.CHECK, "TipAmount"),
		TAX_AMOUNT_CHECH(TagsGroup.CHECK, "TaxAmount"),
		ZIP_CODE_CHECK(TagsGroup.CHECK, "ZipCode"),
		STREET_CHECK(TagsGroup.CHECK, "Street"),
		CARD_TYPE(TagsGroup.CARD, "CardType"),
		MASKED_PAN(TagsGroup.CARD, "MaskedPan"),
		CASHBACK_AMT(TagsGroup.CARD, "CashBackAmt"),
		TRANSACTION_DATE(TagsGroup.CARD, "TransactionDate"),
		TRANS_TYPE(TagsGroup.CARD, "TransType"),
		CLERK_ID(TagsGroup.CARD, "ClerkID"),
		INVOICE_NUMBER(TagsGroup.CARD, "InvNum"),
		PL_ZIP(TagsGroup.CARD, "PLZip"),
		STREET_MATCH_MESSAGE(TagsGroup.CARD, "StreetMatchMessage"),
		REFERENCE_NUMBER(TagsGroup.CARD, "ReferenceNumber"),
		HOST_CODE(TagsGroup.CARD, "HostCode"),
		AUTHORIZATION_CODE(TagsGroup.CARD, "AuthorizationCode"),
		AVS_MESSAGE(TagsGroup.CARD, "AVSMessage"),
		CV_MESSAGE(TagsGroup.CARD, "CVMessage"),
		PL_ENTRY_MODE(TagsGroup.CARD, "PLEntryMode"),
		GATEWAY_TRANS_ID(TagsGroup.CARD, "GatewayTransID"),
		VAL_CODE(TagsGroup.CARD, "Val_Code"),
		NETWORK_TERMINAL_ID(TagsGroup.CARD, "NetworkTerminalId"),
		NETWORK_MERCHANT_ID(TagsGroup.CARD, "NetworkMerchantId"),
		DENIAL_REC_NUM(TagsGroup.CARD, "DenialRecNum"),
		RETURNED_CHECK_NOTE(TagsGroup.CARD, "ReturnedCheckNote"),
		RETURNED_CHECK_FEE(TagsGroup.CARD, "ReturnedCheckFee"),
		ORIGINAL_AMOUNT(TagsGroup.CARD, "OriginalAmount"),
		TIP_AMOUNT(TagsGroup.CARD, "TipAmount"),
		TAX_AMOUNT(TagsGroup.CARD, "TaxAmount"),
		Authorized_Amount(TagsGroup.CARD, "AuthorizedAmount"),
		EBT_Balance(TagsGroup.CARD, "EBTBalance"),
		ZIP_CODE(TagsGroup.CARD, "ZipCode"),
		STREET(TagsGroup.CARD, "Street"),
		REMAINING_AMOUNT2(TagsGroup.CARD, "RemainingAmount"),
		REMAINING_AMOUNT(TagsGroup.REFUND_VOID, "RemainingAmount");
		
		private TagsGroup groupName;
		private String tagName;
		
		private ReceiptTemplateTags(TagsGroup groupName, String tagName) {
			this.groupName = groupName;
			this.tagName = tagName;
		}

		public TagsGroup getGroupName() {
			return this.groupName;
		}

		public String getTagName() {
			return this.tagName;
		}
		
	}
	
	@Override
	public ReceiptTemplateDTO getTemplates(Map<String, String> filePath, PayloadResponseEntity payloadResponseEntity) {
		
		// The id goes through Integer.parseInt, so a non-numeric id fails with
		// NumberFormatException before any template work; a null or empty id skips the history
		// lookup.
		String historyId = payloadResponseEntity.getTransactionHistoryID();
		TransactionHistoryEntity transactionHistoryEntity = null;
		
		if(!StringUtils.isEmpty(historyId)) {
			transactionHistoryEntity = transactionHistoryRepo.findByTransactionHistoryID(Integer.parseInt(historyId));
		}

		ReceiptTemplateDTO templateDTO = new ReceiptTemplateDTO();

		// compute with a function that returns the existing value leaves the map unchanged and
		// acts as a lookup, yielding null for an absent key.
		String custReceiptFilePath = filePath.compute("CustomerCopyTemplate",(key, value)-> value);
		String merchReceiptFilePath = filePath.compute("MerchantCopyTemplate",(key, value)-> value);

		if(custReceiptFilePath == null || merchReceiptFilePath == null) {
			LOG.error("Template files path not found");
			ExceptionUtil.throwBadReqExp(ErrorCode.TEMPLATE_FILES_PATH_NOT_FOUND);
		}

		File custReceiptFile = new File(custReceiptFilePath);
		File merchReceiptFile = new File(merchReceiptFilePath);

		if(!custReceiptFile.exists() || !merchReceiptFile.exists()) {
			LOG.error("Template files not found");
			ExceptionUtil.throwBadReqExp(ErrorCode.TEMPLATE_NOT_FOUNT);
		}

		StringBuilder custRecFileCont = null;
		StringBuilder merchRecFileCont = null;
		 ServiceFeeResult sfr = payloadResponseEntity.getserviceFeeResult() ;
		 // The total starts as the original amount and is overwritten below only when the fee
		 // arithmetic succeeds or the transaction is an adjustment.
		 String TotalAmount = payloadResponseEntity.getOriginalAmount();
		 if(sfr != null) {

			 try{
				 // The service fee is read as hundredths and divided by 100, while the authorized
				 // amount is added as is: a fee of "250" with "10.00" authorized gives a total of
				 // "12.50" and rewrites the fee as "2.50". Any failure here is swallowed, leaving
				 // both the total and the fee unchanged.
				 BigDecimal tmp = new BigDecimal(Double.valueOf(sfr.getSfAuthorizedAmount()) / 100);

				 DecimalFormat nf = new DecimalFormat("0.00");
				 BigDecimal tmp2 = new BigDecimal(Double.valueOf(payloadResponseEntity.getAuthorizedAmount()));
				 tmp2 = tmp2.add(tmp);
				 TotalAmount = nf.format((tmp2));
				 sfr.setSfAuthorizedAmount(nf.format(tmp));
			 }catch(Exception e){

			 }

		 }

		 // For adjustments the authorized amount replaces any total computed above, including the
		 // service-fee sum.
		 if(!org.springframework.util.StringUtils.isEmpty(payloadResponseEntity.getAuthorizedAmount())
				 && payloadResponseEntity.getTransType().toUpperCase().equals("ADJUSTMENT") ){
			 TotalAmount = new String(payloadResponseEntity.getAuthorizedAmount());
		 }

		String convenienceFeeFormatted = null;
		 if(!org.springframework.util.StringUtils.isEmpty(payloadResponseEntity.getConvenienceFee())){
			try {
				// Same hundredths conversion, so "150" becomes "1.50"; on failure the formatted
				// fee stays null, and that null is later set on the response.
				BigDecimal tmp = new BigDecimal(Double.valueOf(payloadResponseEntity.getConvenienceFee())/ 100);
				DecimalFormat nf = new DecimalFormat("0.00");
				convenienceFeeFormatted =  nf.format(tmp);
			}catch(Exception e){
			}
		 }

		try {

			String tagsGroup = null;

			// With history present the response is replaced by a new object mapped from the stored
			// entity; the fee, convenience fee and total computed from the incoming response are
			// therefore copied onto it below, and skipping that step would lose them.
			if(transactionHistoryEntity != null) {
				payloadResponseEntity = beanMapper.map(transactionHistoryEntity, PayloadResponseEntity.class);
				tagsGroup = getTemplateGroup(payloadResponseEntity);
			}
			else {
				tagsGroup = getTemplateGroup(payloadResponseEntity);
			}

			// The check rule runs after the debit rule, so a check tender ends up as "Check" even
			// when the card type was "undefined". The group was chosen before this normalization.
			if("undefined".equalsIgnoreCase(payloadResponseEntity.getCardType()) ||
					"debit".equalsIgnoreCase(payloadResponseEntity.getTenderType()))
				payloadResponseEntity.setCardType("Debit");

			if("check".equalsIgnoreCase(payloadResponseEntity.getTenderType()))
				payloadResponseEntity.setCardType("Check");

			payloadResponseEntity.setserviceFeeResult(sfr);
			payloadResponseEntity.setConvenienceFee(convenienceFeeFormatted);
			payloadResponseEntity.setTotalAmt(TotalAmount);
			if(sfr != null){
				payloadResponseEntity.setAuthorizedAmount(TotalAmount);
				payloadResponseEntity.setTotalAmt(TotalAmount);
			}
			// This is rewritten before substitution so the date tag receives the formatted text
			// rather than the raw value.
			payloadResponseEntity.setIsoTransactionDate(getTransactionDateAsString(payloadResponseEntity.getIsoTransactionDate()));
			custRecFileCont = FileUtils.fileToString(custReceiptFile);
			merchRecFileCont = FileUtils.fileToString(merchReceiptFile);

			// Removal must come before substitution so other groups' tags and their labels go
			// away. removeEmptyTag must come last, to strip tags whose value was null or that
			// match no property.
			removeOtherGroupTags(custRecFileCont, tagsGroup);
			removeOtherGroupTags(merchRecFileCont, tagsGroup);
			
			replaceTemplateContent(custRecFileCont,payloadResponseEntity, null);
			replaceTemplateContent(merchRecFileCont,payloadResponseEntity, null);

			removeEmptyTag(custRecFileCont);
			removeEmptyTag(merchRecFileCont);

			String merchantReceipt = merchRecFileCont.toString();
			// The signature line is removed by exact text match, and only from the merchant copy.
			if("Ok".equalsIgnoreCase(payloadResponseEntity.getPinVerified())) {
				merchantReceipt = merchantReceipt.replace("Signature X..............................<br />", "");
			}

			templateDTO.setCustReceipt(custRecFileCont.toString());
			templateDTO.setMerchReceipt(merchantReceipt);

		} catch (FileNotFoundException exception) {
			LOG.error("Template files not found"+exception);
			ExceptionUtil.throwBadReqExp(ErrorCode.TEMPLATE_NOT_FOUNT);
		}

		return templateDTO;
	}

	/**
	 * Precedence is: a non-empty check type means CHECK, then a non-empty card type means CARD,
	 * then a description of exactly "refund" or "void" means REFUND_VOID, and anything else is
	 * UNKNOWN.
	 */
	private String getTemplateGroup(PayloadResponseEntity payloadResponseEntity) {

		String currentTrans = null;

		if(!org.springframework.util.StringUtils.isEmpty(payloadResponseEntity.getCheckType()))
			currentTrans = TagsGroup.CHECK.toString();
		else if(!org.springframework.util.StringUtils.isEmpty(payloadResponseEntity.getCardType()))
			currentTrans = TagsGroup.CARD.toString();
		else if("refund".equals(payloadResponseEntity.getResponseTypeDescription()) ||
				"void".equals(payloadResponseEntity.getResponseTypeDescription()))
			currentTrans = TagsGroup.REFUND_VOID.toString();
		else
			currentTrans = TagsGroup.UNKNOWN.toString();

		return currentTrans;
	}

	private void removeOtherGroupTags(StringBuilder custRecFileCont, String tagsGroup) {

		// For UNKNOWN the template is left whole.
		if(!TagsGroup.UNKNOWN.toString().equals(tagsGroup)) {

			List<String> currentTransTags = new ArrayList<String>();

			for(ReceiptTemplateTags tags : ReceiptTemplateTags.values()) {
				if(tags.getGroupName().toString().equals(tagsGroup))
					currentTransTags.add(tags.getTagName());
			}

			// A tag sharing its name with the current group is kept. For CHECK, "ZipCode" stays
			// even though ZIP_CODE is a CARD constant, while "MaskedPan" is removed.
			for(ReceiptTemplateTags tags : ReceiptTemplateTags.values()) {

				if(!tags.getGroupName().toString().equals(tagsGroup) && !currentTransTags.contains(tags.getTagName())) {
					String tag = "<" + tags.getTagName() + ">";

					// Only the first occurrence of each tag is removed by this pass.
					int start = custRecFileCont.indexOf(tag);

					if(start != -1) {

						int end = custRecFileCont.indexOf(tag) + tag.length();

						// A directly following line break is removed too, so the dropped line
						// leaves no blank break.
						if(end + "<br />".length() <= custRecFileCont.length()
								&& custRecFileCont.substring(end, end + "<br />".length()).equals("<br />")) {
							end = end + "<br />".length();
						}

						// walk back to the end of the preceding tag so the label text is removed too
						while(!">".equals(Character.toString(custRecFileCont.charAt(start)))) {
							start--;
						}

						// Adding one keeps the preceding '>' itself: "<br />Card: <MaskedPan><br
						// />X" becomes "<br />X".
						start = start + 1;

						custRecFileCont.replace(start, end, "");
					}
				}
			}
		}
	}



	// removes every tag left unreplaced, keeping the line breaks
	private void removeEmptyTag(StringBuilder fileCont) {

		// "A<Foo><br />B<Bar>" ends as "A<br />B": each bracket pair other than an exact "<br />"
		// is deleted.
		int startIndex = fileCont.indexOf("<");
		int endIndex = fileCont.indexOf(">");

		while(startIndex != -1) {

			if(!"<br />".equals(fileCont.substring(startIndex, endIndex + 1))) {
				fileCont.replace(startIndex, endIndex + 1, "");
				// After a deletion the index does not move, so the next search starts where the
				// removed tag was and catches a tag that shifted into that spot.
				startIndex = startIndex + "".length();
			}
			else {
				startIndex = startIndex + "<br />".length();
			}

			startIndex = fileCont.indexOf("<",startIndex);
			endIndex = fileCont.indexOf(">",startIndex);
		}
	}

	private void replaceTemplateContent(StringBuilder fileCont, Object bean, String beanFieldName) {

		BeanInfo beanInfo = null;

		try {
			// Using Object as the stop class keeps getClass out of the property list.
			beanInfo = Introspector.getBeanInfo(bean.getClass(),Object.class);
			PropertyDescriptor[] propDescriptors = beanInfo.getPropertyDescriptors();

			for(PropertyDescriptor proDes : propDescriptors) {
				String fieldName = proDes.getName();
				Method getterMet = proDes.getReadMethod();
				Class<?> fieldType = proDes.getPropertyType();
				Object value = getterMet.invoke(bean);

				// Only boxed numbers, Character and String are treated as values; every other
				// property type, primitives included, is recursed into as a nested bean.
				if(fieldType.equals(Byte.class) || fieldType.equals(Short.class) || fieldType.equals(Integer.class)
						|| fieldType.equals(Long.class) || fieldType.equals(Float.class) || fieldType.equals(Double.class)
						|| fieldType.equals(Character.class) || fieldType.equals(Character.class) || fieldType.equals(String.class)) {

					String tagNameToReplace = null;
					if(beanFieldName == null ) {
						// A property "amount" fills "<Amount>"; inside a nested property "fee" it
						// fills "<Fee.Amount>". Only the immediate parent name is used, so deeper
						// levels still carry a single prefix.
						tagNameToReplace = "<" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1) + ">";
					}
					else {
						tagNameToReplace = "<" + Character.toUpperCase(beanFieldName.charAt(0)) + beanFieldName.substring(1) + "." + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1) + ">";
					}
					// A null value fails the instanceof test, which leaves the tag for
					// removeEmptyTag. Otherwise every occurrence is replaced.
					while(fileCont.indexOf(tagNameToReplace) != -1 && value instanceof Object) {
						fileCont.replace(fileCont.indexOf(tagNameToReplace), fileCont.indexOf(tagNameToReplace) + tagNameToReplace.length(), value.toString());
					}
				}
				else {
					replaceTemplateContent(fileCont,getterMet.invoke(bean),fieldName);
				}
			}
		}
		catch(NullPointerException ex) {
			LOG.error("Null Pointer Exception: {}", ex.getMessage());
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException exception) {
			LOG.error("Error while replacing value to template"+exception);
			ExceptionUtil.throwBadReqExp(ErrorCode.TEMPLATE_PARSING_ERROR);
		} catch (IntrospectionException exception) {
			LOG.error("Error while replacing value to template"+exception);
			ExceptionUtil.throwBadReqExp(ErrorCode.TEMPLATE_PARSING_ERROR);
		}
	}
	/**
	 * Text in the "yyyy-MM-dd HH:mm:ss.SSS" layout is rewritten as day-month-year with a 12-hour
	 * clock and dots between the time fields. Null gives the current time in that layout, and text
	 * that fails to parse is returned unchanged.
	 */
	private String getTransactionDateAsString(String iosDate){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh.mm.ss");
		try {
			if(iosDate != null) {
				Date tranDate = sdf.parse(iosDate);
				iosDate = formatter.format(tranDate);
				return iosDate;
			}else {
				return formatter.format(new Date());
			}
		} catch (ParseException e) {
			return iosDate;
		}
		
	}
}
