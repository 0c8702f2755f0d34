/*
 * Manages merchant account records and keeps them in step with the remote payment service. Adding,
 * updating or changing a password first sends the submitted credentials through
 * IPaylinkPaymentService, and the entity is written only when the response code is 0. Passwords
 * are stored in the form produced by userUtil.encryptPassword; validateAccount decrypts them to
 * send them again. The token "DEFAULT" marks the default account: the first account added gets it,
 * setAccountAsDefault moves it, and deleteAccount passes it to another account when the default is
 * removed. Most outcomes are written to the audit log, and failures are raised as
 * BadRequestException carrying an ErrorMessage with an ErrorCode.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.payment.service.IPaylinkPaymentService;
import com.pelreria.paylink.payment.service.PayloadRequestEntity;
import com.pelreria.paylink.payment.service.PayloadResponse;
import com.pelreria.paylink.persist.entity.MACustomFieldEntity;
import com.pelreria.paylink.persist.entity.MerchantAccountEntity;
import com.pelreria.paylink.persist.repo.MACustomFieldRepo;
import com.pelreria.paylink.persist.repo.MerchantAccountRepo;
import com.pelreria.paylink.persist.repo.PaymentGatewayRepo;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.MerchantAccountService;
import com.pelreria.paylink.service.PaymentGatewayService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.DefaultMerchantAccountOut;
import com.pelreria.paylink.service.dto.MerchantAccountInDTO;
import com.pelreria.paylink.service.dto.MerchantAccountOutDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.Error;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.jaxb.MACustomFieldDTO;
import com.pelreria.paylink.service.util.BridgeCommField;
import com.pelreria.paylink.service.util.Constants;
import com.pelreria.paylink.service.util.UserUtil;

import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Business service for merchant accounts. Every public method reads from or writes to
 * merchantAccountRepo, and the methods that change credentials check them with the payment service
 * before any save.
 */
@BusinessService
public class MerchantAccountServiceImpl implements MerchantAccountService {
	private static final Logger LOG = LoggerFactory.getLogger(MerchantAccountServiceImpl.class);

	@Autowired
	private PaymentGatewayRepo paymentGatewayRepo;

	@Autowired
	private MerchantAccountRepo merchantAccountRepo;

	/**
	 * Stores the custom field rows that saveCustomFeilds builds from the merchant info response
	 * when an account is added.
	 */
	@Autowired
	private MACustomFieldRepo mACustomFieldRepo;
	
	/**
	 * Remote check of merchant credentials. Its response code decides whether add, update,
	 * validate and password change succeed, and 0 is the only accepted value.
	 */
	@Autowired
	private IPaylinkPaymentService paylinkPaymentService;

	/**
	 * Converts entities to DTOs and back; it is used both for single objects and for whole lists.
	 */
	@Autowired
	private BeanMapper beanMapper;

	/**
	 * Supplies password encryption, decryption and comparison, plus the current user name that is
	 * stamped on every saved row.
	 */
	@Autowired
	private UserUtil userUtil;

	@Autowired
	private AuditLogService auditLogService;

	@Autowired
	private PaymentGatewayService paymentGatewayService;

	/**
	 * Loads one account by id and maps it to a DTO. gatewayName is used only in the audit text.
	 */
	@Override
	public MerchantAccountOutDTO getAccount(Integer merchantAccountId, String gatewayName) {
		LOG.debug("Payment Server tab get Account details Request");

		// validate account id
		MerchantAccountEntity merchantAccountEntity = merchantAccountRepo.getOne(merchantAccountId);
		// An entity without an id is rejected with ACCOUNT_NOT_FOUND. This path throws without
		// writing an audit entry.
		if (merchantAccountEntity.getMerchantAccountId() == null) {
			LOG.debug("invalid account id");
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.ACCOUNT_NOT_FOUND));
			throw new BadRequestException(errorMessage);
		}
		auditLogService.logAuditInfo(MerchantAccountServiceImpl.class,
				"Successfully returned the merchant account for gateway " + gatewayName,
				Constants.EVENT.LIST.toString());

		return beanMapper.map(merchantAccountEntity, MerchantAccountOutDTO.class);
	}

	/**
	 * The order of steps matters: uniqueness check, remote credential check, saving the encrypted
	 * account, saving its custom fields, then reloading the account for the reply. A failure at
	 * any step before the save leaves the table unchanged.
	 */
	@Override
	public MerchantAccountOutDTO addAccount(MerchantAccountInDTO merchantAccountInDTO, String gatewayName) {
		LOG.info("Gateway name is: " + gatewayName);
		LOG.debug("Payment Server tab  Add Account Request");

		MerchantAccountEntity merchantAccountEntity = null;

		// The lookup ignores case, so "Shop" and "SHOP" count as the same username and the second
		// one is refused with ACCOUNT_NOT_UNIQUE.
		merchantAccountEntity = merchantAccountRepo.findByUsernameIgnoreCase(merchantAccountInDTO.getUsername());
		// if there is another account with the same username.
		if (merchantAccountEntity != null
				&& (merchantAccountEntity.getUsername().equalsIgnoreCase(merchantAccountInDTO.getUsername()))) {
			LOG.debug("Must enter a unique userid");
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.ACCOUNT_NOT_UNIQUE));
			auditLogService.logAuditInfo(MerchantAccountServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.SAVE.toString());
			throw new BadRequestException(errorMessage);
		}

		// The plain password from the request goes to the payment service. It is encrypted only
		// later, for storage.
		PayloadRequestEntity payloadRequestEntity = new PayloadRequestEntity();
		payloadRequestEntity.setUsername(merchantAccountInDTO.getUsername());
		payloadRequestEntity.setPassword(merchantAccountInDTO.getPassword());
		payloadRequestEntity.setTransType("MERCHANT_INFO");

		PayloadResponse payloadResponse = paylinkPaymentService.processMerchantInfo(payloadRequestEntity);
		// A null response code is treated as a failure, the same as any non-zero code. For
		// example, code 5 reaches the else branch, and both its description and the text "5" are
		// put into the error.
		if ((payloadResponse.getResponseCode() != null) && (payloadResponse.getResponseCode() == 0)) {

			// The mapped entity still holds the plain password at this point, so it is replaced
			// with the encrypted form before anything is saved.
			merchantAccountEntity = beanMapper.map(merchantAccountInDTO, MerchantAccountEntity.class);
			try {
				merchantAccountEntity.setPassword(userUtil.encryptPassword(merchantAccountInDTO.getPassword()));
			} catch (NoSuchAlgorithmException ex) {
				LOG.debug("Error: password encryption failed");
				ErrorMessage errorMessage = new ErrorMessage();
				errorMessage.addError(new Error(ErrorCode.INVALID_ENCRYPTED_INPUT));
				auditLogService.logAuditInfo(MerchantAccountServiceImpl.class,
						errorMessage.getCompleteMessage() + " [ " + ex.getMessage() + " ]",
						Constants.EVENT.SAVE.toString());
				throw new BadRequestException(errorMessage);
			}
			// The creator and the last modifier are the same user. The two timestamps come from
			// separate now() calls, so they may differ slightly.
			merchantAccountEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
			merchantAccountEntity.setLastModifiedTime(LocalDateTime.now());
			merchantAccountEntity.setCreatedBy(userUtil.getCurrentLoggedUser());
			merchantAccountEntity.setCreatedTime(LocalDateTime.now());

			// The count is taken before the new row is saved. An empty table therefore makes this
			// account the default with token "DEFAULT". Otherwise the token is built from the
			// upper-cased username; for example "shopkeeper" gives "SHOP" plus four digits.
			if (merchantAccountRepo.count() == 0) {
				merchantAccountEntity.setDefault(true);
				merchantAccountEntity.setToken("DEFAULT");
			} else {
				merchantAccountEntity.setDefault(false);
				merchantAccountEntity.setToken(generateToken(merchantAccountEntity.getUsername().toUpperCase()));
			}

			// The account is saved before its custom fields so that each field row can reference a
			// persisted account.
			merchantAccountEntity = merchantAccountRepo.save(merchantAccountEntity);
			auditLogService.logAuditInfo(MerchantAccountServiceImpl.class,
					"Successfully added Merchant Account " + merchantAccountEntity.getUsername(),
					Constants.EVENT.SAVE.toString());
			// The merchant name and the two code values are taken from the same merchant info
			// response that approved the credentials, keyed by BridgeCommField names.
			Map<String, String> customMap = new HashMap<>();
			customMap.put(BridgeCommField.BCMA_MERCHANT_NAME.getName(),
					payloadResponse.getResponseMessage().getMerchantName());
			customMap.put(BridgeCommField.BCMA_MERCHANTCODE.getName(),
					payloadResponse.getResponseMessage().getMerchantCode());
			customMap.put(BridgeCommField.BCMA_MERCHANTACCOUNT_CODE.getName(),
					payloadResponse.getResponseMessage().getMerchantAccountCode());

			saveCustomFeilds(customMap, merchantAccountEntity);
			merchantAccountEntity = merchantAccountRepo.getOne(merchantAccountEntity.getMerchantAccountId());
			MerchantAccountOutDTO merchantAccountOutDTO = beanMapper.map(merchantAccountEntity,
					MerchantAccountOutDTO.class);
			
			return merchantAccountOutDTO;
		} else {
			// The remote service refused the credentials. Nothing has been saved, and the remote
			// description and code go into the INVALID_ACCOUNT error.
			LOG.debug("add account service error");
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.INVALID_ACCOUNT, payloadResponse.getResponseDescription(),
					payloadResponse.getResponseCode() + ""));
			auditLogService.logAuditInfo(MerchantAccountServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.SAVE.toString());
			throw new BadRequestException(errorMessage);
		}
	}

	/**
	 * Skips the remote call and the write when neither the username nor the password differs from
	 * the stored account. Otherwise it verifies the new credentials remotely before saving them.
	 */
	@Override
	public MerchantAccountOutDTO updateAccount(MerchantAccountInDTO merchantAccountInDTO,
			Integer merchantAccountId, String gatewayName) {
		LOG.debug("update account service request");
		MerchantAccountEntity merchantAccountEntity = merchantAccountRepo.getOne(merchantAccountId);
		// If isPasswordMatch throws NoSuchAlgorithmException, the catch does nothing and
		// differentPass keeps its false value.
		boolean differentPass = false;
		try {
			differentPass = !userUtil.isPasswordMatch(merchantAccountInDTO.getPassword(),
					merchantAccountEntity.getPassword());
		} catch (NoSuchAlgorithmException e) {

		}
		// Both usernames are upper-cased before comparing, so a change of case only, such as
		// "shop" to "SHOP", counts as unchanged. With a matching password the stored account is
		// returned without being saved.
		if (merchantAccountEntity.getUsername().toUpperCase().equals(merchantAccountInDTO.getUsername().toUpperCase()) && !differentPass) {
			return beanMapper.map(merchantAccountEntity, MerchantAccountOutDTO.class);
		}

		// The remote check uses the new username and the plain new password from the request.
		PayloadRequestEntity payloadRequestEntity = new PayloadRequestEntity();
		payloadRequestEntity.setUsername(merchantAccountInDTO.getUsername());
		payloadRequestEntity.setPassword(merchantAccountInDTO.getPassword());
		payloadRequestEntity.setTransType("MERCHANT_INFO");

		PayloadResponse payloadResponse = paylinkPaymentService.processMerchantInfo(payloadRequestEntity);
		if ((payloadResponse.getResponseCode() != null) && (payloadResponse.getResponseCode() == 0)) {
			LOG.debug("update account service OK");
			// The username is stored exactly as submitted, including its case. The token, the
			// default flag and the creation fields are left as they were.
			merchantAccountEntity.setUsername(merchantAccountInDTO.getUsername());
			try {
				merchantAccountEntity.setPassword(userUtil.encryptPassword(merchantAccountInDTO.getPassword()));
			} catch (NoSuchAlgorithmException ex) {
				LOG.debug("Error: password encryption failed");
				ErrorMessage errorMessage = new ErrorMessage();
				errorMessage.addError(new Error(ErrorCode.INVALID_ENCRYPTED_INPUT));
				auditLogService.logAuditInfo(MerchantAccountServiceImpl.class,
						errorMessage.getCompleteMessage() + " [ " + ex.getMessage() + " ]",
						Constants.EVENT.SAVE.toString());
				throw new BadRequestException(errorMessage);
			}
			merchantAccountEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
			merchantAccountEntity.setLastModifiedTime(LocalDateTime.now());
			merchantAccountEntity = merchantAccountRepo.save(merchantAccountEntity);
			auditLogService.logAuditInfo(MerchantAccountServiceImpl.class, "Successfully Merchant account updated.",
					Constants.EVENT.UPDATE.toString());
			return beanMapper.map(merchantAccountEntity, MerchantAccountOutDTO.class);

		} else {
			// Failure path: the stored account is not changed, and the error is audited under
			// UPDATE rather than SAVE.
			LOG.debug("add account service error");
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.INVALID_ACCOUNT, payloadResponse.getResponseDescription(),
					payloadResponse.getResponseCode() + ""));
			auditLogService.logAuditInfo(MerchantAccountServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}
	}

	/**
	 * Deletes one account. If it held the "DEFAULT" token, another account is promoted to default.
	 * The returned object is filled only when such a promotion happens; otherwise it is empty.
	 */
	@Override
	public DefaultMerchantAccountOut deleteAccount(Integer merchantAccountId) {
		LOG.debug("delete account service ");

		DefaultMerchantAccountOut defaultMerchantAccountOut = new DefaultMerchantAccountOut();

		MerchantAccountEntity merchantAccountEntity = merchantAccountRepo.getOne(merchantAccountId);
		if (merchantAccountEntity.getMerchantAccountId() == null) {
			LOG.debug("invalid account id");
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.ACCOUNT_NOT_FOUND));
			auditLogService.logAuditInfo(MerchantAccountServiceImpl.class,
					"Problem in Deleteing Merchant account not found ID " + merchantAccountId,
					Constants.EVENT.DELETE.toString());
			throw new BadRequestException(errorMessage);
		}

		// After delete, the entity object is still read for its token to decide whether a new
		// default is needed.
		merchantAccountRepo.delete(merchantAccountEntity);
		auditLogService.logAuditInfo(MerchantAccountServiceImpl.class,
				"Deleted Successfully Merchant account ID " + merchantAccountId, Constants.EVENT.DELETE.toString());

		// The count is taken after the delete, so removing the last account skips promotion. The
		// token comparison ignores case.
		if (merchantAccountEntity.getToken().equalsIgnoreCase("DEFAULT") && merchantAccountRepo.count() != 0) {
			// The candidates are accounts last modified before now. The first entry of the
			// returned list becomes the new default.
			List<MerchantAccountEntity> merchantAccountEntities = merchantAccountRepo
					.findByLastModifiedTimeBefore(LocalDateTime.now());
			// When no candidate is found, no account carries the default flag afterwards, and the
			// empty result is returned.
			if (merchantAccountEntities.size() > 0) {
				merchantAccountEntity = merchantAccountEntities.get(0);
				merchantAccountEntity.setDefault(true);
				merchantAccountEntity.setToken("DEFAULT");
				merchantAccountEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
				merchantAccountEntity.setLastModifiedTime(LocalDateTime.now());

				merchantAccountEntity = merchantAccountRepo.save(merchantAccountEntity);

				// The output reports the id and username of the new default and a message naming
				// it.
				defaultMerchantAccountOut.setMerchantAccountId(merchantAccountEntity.getMerchantAccountId());
				defaultMerchantAccountOut.setUsername(merchantAccountEntity.getUsername());
				defaultMerchantAccountOut.setMessage(
						"Successfully Deleted,New Default Account is " + merchantAccountEntity.getUsername() + ".");
				auditLogService.logAuditInfo(MerchantAccountServiceImpl.class,
						"Successfully Deleted,New Default Account is " + merchantAccountEntity.getUsername(),
						Constants.EVENT.DELETE.toString());

			}
		}
		return defaultMerchantAccountOut;
	}

	/**
	 * Loads every merchant account and maps the list element by element to DTOs.
	 */
	@Override
	public List<MerchantAccountOutDTO> listAccount(Integer paymentGatewayId, String gatewayName) {
		LOG.debug("get all account details service request");
		List<MerchantAccountEntity> paymentGatewayAccountEntity = merchantAccountRepo.findAll();

		auditLogService.logAuditInfo(MerchantAccountServiceImpl.class, "Successfully listed Merchant Account.",
				Constants.EVENT.LINE_DISPLAY.toString());

		return beanMapper.map(paymentGatewayAccountEntity, MerchantAccountOutDTO.class);
	}

	/**
	 * Makes the given account the only one with the default flag and the token "DEFAULT". All
	 * other accounts are cleared and given fresh tokens. Each account is saved separately.
	 */
	@Override
	public MerchantAccountOutDTO setAccountAsDefault(Integer merchantAccountId,
			String gatewayName) {
		LOG.debug("set default account  service request");
		MerchantAccountEntity merchantAccountEntity = merchantAccountRepo.getOne(merchantAccountId);
		if (merchantAccountEntity.getMerchantAccountId() == null) {
			LOG.debug("invalid account id");
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.ACCOUNT_NOT_FOUND));
			auditLogService.logAuditInfo(MerchantAccountServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.SAVE.toString());
			throw new BadRequestException(errorMessage);
		}

		// get current list of user account
		List<MerchantAccountEntity> userAccountList = merchantAccountRepo.findAll();

		// Every other account gets a new random token on each call, even if it was already
		// non-default. With three accounts, for example, two tokens are regenerated, three saves
		// happen and three per-account audit entries are written.
		for (MerchantAccountEntity AccountEntity : userAccountList) {
			if (AccountEntity.getMerchantAccountId().equals(merchantAccountId)) {
				AccountEntity.setDefault(true);
				AccountEntity.setToken("DEFAULT");
				// The returned DTO is built from this modified list instance. If the id is not in
				// the list, the entity loaded above is mapped instead, unchanged.
				merchantAccountEntity = AccountEntity;
				auditLogService.logAuditInfo(MerchantAccountServiceImpl.class,
						"Successfully set the default merchant account " + AccountEntity.getUsername(),
						Constants.EVENT.SAVE.toString());

			} else {
				AccountEntity.setDefault(false);
				AccountEntity.setToken(generateToken(AccountEntity.getUsername().toUpperCase()));
				auditLogService.logAuditInfo(MerchantAccountServiceImpl.class,
						"Successfully not set as a default merchant account " + AccountEntity.getUsername(),
						Constants.EVENT.SAVE.toString());
			}
			// Each account in the list is stamped and saved, including the ones whose default flag
			// did not change.
			AccountEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
			AccountEntity.setLastModifiedTime(LocalDateTime.now());

			merchantAccountRepo.save(AccountEntity);
		}
		auditLogService.logAuditInfo(MerchantAccountServiceImpl.class, "Successfully updated merchant account",
				Constants.EVENT.SAVE.toString());
		return beanMapper.map(merchantAccountEntity, MerchantAccountOutDTO.class);
	}

	/**
	 * Checks that the stored credentials are still accepted by the payment service. Nothing is
	 * written in either outcome.
	 */
	@Override
	public MerchantAccountOutDTO validateAccount(Integer merchantAccountId, String gatewayName) {
		LOG.debug("validate account service request");
		MerchantAccountEntity merchantAccountEntity = merchantAccountRepo.getOne(merchantAccountId);
		if (merchantAccountEntity.getMerchantAccountId() == null) {
			LOG.debug("invalid account id");
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.ACCOUNT_NOT_FOUND));
			auditLogService.logAuditInfo(MerchantAccountServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.VALIDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		PayloadRequestEntity payloadRequestEntity = new PayloadRequestEntity();
		payloadRequestEntity.setUsername(merchantAccountEntity.getUsername());
		String plainPassword;
		try {
			// The stored password is decrypted so that the plain value can be sent. A
			// NoSuchAlgorithmException becomes INVALID_ENCRYPTED_INPUT, audited under VALIDATE.
			plainPassword = userUtil.decryptPassword(merchantAccountEntity.getPassword());
		} catch (NoSuchAlgorithmException ex) {
			LOG.debug("Error: password dencryption failed");
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.INVALID_ENCRYPTED_INPUT));
			auditLogService.logAuditInfo(MerchantAccountServiceImpl.class,
					errorMessage.getCompleteMessage() + " [ " + ex.getMessage() + " ]",
					Constants.EVENT.VALIDATE.toString());
			throw new BadRequestException(errorMessage);
		}
		payloadRequestEntity.setPassword(plainPassword);
		payloadRequestEntity.setTransType("MERCHANT_INFO");
		
		PayloadResponse payloadResponse = paylinkPaymentService.processMerchantInfo(payloadRequestEntity);
		// Response code 0 means the stored credentials were accepted, and the stored account is
		// returned as it is.
		if (payloadResponse.getResponseCode() == 0) {
			auditLogService.logAuditInfo(MerchantAccountServiceImpl.class, "Validated merchant account successfully " + merchantAccountEntity.getUsername(), Constants.EVENT.VALIDATE.toString());
			return beanMapper.map(merchantAccountEntity, MerchantAccountOutDTO.class);
		} else {
			LOG.debug("validate account service error");
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.INVALID_ACCOUNT, payloadResponse.getResponseDescription(),
					payloadResponse.getResponseCode() + ""));
			auditLogService.logAuditInfo(MerchantAccountServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.VALIDATE.toString());
			throw new BadRequestException(errorMessage);
		}
	}

	/*
	 * Builds an account token from the first four characters of the username
	 * followed by a random four-digit number.
	 */
	private String generateToken(String username) {
		String genToken = null;
		int min = 1000;
		int max = 9999;
		Random random = new Random();
		// nextInt(8999) returns 0 to 8998, so adding 1000 gives 1000 to 9998, which is always four
		// digits.
		int token = random.nextInt((max - min)) + min;
		// A username shorter than four characters is used whole. For example, "AB" with 4521 gives
		// "AB4521", while "MERCHANT" with 4521 gives "MERC4521".
		if (username.length() < 4) {
			genToken = username + token;
		} else {
			genToken = username.substring(0, 4) + token;
		}
		return genToken;
	}

	/**
	 * Builds one MACustomFieldDTO per BridgeCommField returned by BridgeCommField.get("User"), in
	 * list order. A null or empty list yields an empty result.
	 */
	@Override
	public List<MACustomFieldDTO> add(String gatewayName, Integer gatewayId) {
		List<MACustomFieldDTO> mACustomFieldDTOList = new ArrayList<>();
		List<BridgeCommField> BridgeCommFieldlist = BridgeCommField.get("User");
		if (BridgeCommFieldlist != null && !BridgeCommFieldlist.isEmpty()) {
			for (int index = 0; index < BridgeCommFieldlist.size(); index++) {
				mACustomFieldDTOList.add(new MACustomFieldDTO(BridgeCommFieldlist.get(index)));
			}
		}
		return mACustomFieldDTOList;
	}

	/**
	 * Turns each map entry into a field row linked to the given account, with the key as the name
	 * and the value as the value. All rows are written in one saveAll call. The account must
	 * already be saved, as addAccount ensures.
	 */
	private void saveCustomFeilds(Map<String, String> customFields, MerchantAccountEntity merchantAccountEntity) {
		List<MACustomFieldEntity> mACustomFieldEntityList = new ArrayList<>();

		// The rows follow the HashMap's iteration order, so their order is not the insertion
		// order.
		for (Iterator<Map.Entry<String, String>> iterator = customFields.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, String> mapEntry = iterator.next();
			MACustomFieldEntity mACustomFieldEntity = new MACustomFieldEntity();
			mACustomFieldEntity.setmACustomFieldName(mapEntry.getKey());
			mACustomFieldEntity.setmACustomFieldValue(mapEntry.getValue());
			mACustomFieldEntity.setMerchantAccount(merchantAccountEntity);
			mACustomFieldEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
			mACustomFieldEntity.setLastModifiedTime(LocalDateTime.now());
			mACustomFieldEntity.setCreatedBy(userUtil.getCurrentLoggedUser());
			mACustomFieldEntity.setCreatedTime(LocalDateTime.now());
			mACustomFieldEntityList.add(mACustomFieldEntity);
		}
		mACustomFieldRepo.saveAll(mACustomFieldEntityList);

	}

	/**
	 * Converts a count of seconds, given as text, into a label, truncating at each step. For
	 * example, "7200" gives "2 Hours", "3599" gives "0 Hours", "90000" is 25 hours and gives "1
	 * Day", and "172800" gives "2 Days".
	 */
	private static String convertsecondsRemaining(String secondsRemaining) {
		String remaing = "";
		// Integer.parseInt throws NumberFormatException on text that is not a whole number in int
		// range.
		long hours = TimeUnit.SECONDS.toHours(Integer.parseInt(secondsRemaining));
		if (hours >= 24) {
			int day = (int) TimeUnit.SECONDS.toDays(Integer.parseInt(secondsRemaining));
			if (day == 1) {
				remaing = day + " Day";
			} else {
				remaing = day + " Days";
			}
		} else {
			remaing = hours + " Hours";
		}
		return remaing;
	}

	/**
	 * Asks the payment service to change the password, sending the current, new and confirmation
	 * passwords together. Only on response code 0 is the encrypted new password stored locally.
	 */
	@Override
	public MerchantAccountOutDTO changeAccountPassword(MerchantAccountInDTO merchantAccountInDTO, Integer merchantAccountId, String gatewayName) {
		LOG.debug("update account password service request");
		MerchantAccountEntity merchantAccountEntity = merchantAccountRepo.getOne(merchantAccountId);
		PayloadRequestEntity payloadRequestEntity = new PayloadRequestEntity();
		// The username sent comes from the request, not from the stored account, and the stored
		// username is not changed here.
		payloadRequestEntity.setUsername(merchantAccountInDTO.getUsername());
		payloadRequestEntity.setPassword(merchantAccountInDTO.getPassword());
		payloadRequestEntity.setTransType("CHANGE_PASSWORD");
		payloadRequestEntity.setNewPassword(merchantAccountInDTO.getNewPassword());
		payloadRequestEntity.setConfirmPassword(merchantAccountInDTO.getConfirmPassword());
		
		PayloadResponse payloadResponse = paylinkPaymentService.processChangePassword(payloadRequestEntity);
		if ((payloadResponse.getResponseCode() != null) && (payloadResponse.getResponseCode() == 0)) {
			LOG.debug("update account service OK");
			try {
				// The new password, not the current one, is what gets encrypted and stored.
				merchantAccountEntity.setPassword(userUtil.encryptPassword(merchantAccountInDTO.getNewPassword()));
			}catch(NoSuchAlgorithmException ex) {
				LOG.debug("Error: password encryption failed");
				ErrorMessage errorMessage = new ErrorMessage();
				errorMessage.addError(new Error(ErrorCode.INVALID_ENCRYPTED_INPUT));
				auditLogService.logAuditInfo(MerchantAccountServiceImpl.class,
						errorMessage.getCompleteMessage() + " [ " + ex.getMessage() + " ]",
						Constants.EVENT.UPDATE.toString());
				throw new BadRequestException(errorMessage);
			}
			
			merchantAccountEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
			merchantAccountEntity.setLastModifiedTime(LocalDateTime.now());
			merchantAccountEntity = merchantAccountRepo.save(merchantAccountEntity);
			auditLogService.logAuditInfo(MerchantAccountServiceImpl.class, "Successfully updated merchant account password for ID " + merchantAccountId, Constants.EVENT.UPDATE.toString());
			return beanMapper.map(merchantAccountEntity, MerchantAccountOutDTO.class);

		} else {
			LOG.debug("add account service error");
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.INVALID_ACCOUNT, payloadResponse.getResponseDescription(),
					payloadResponse.getResponseCode() + ""));
			auditLogService.logAuditInfo(MerchantAccountServiceImpl.class, errorMessage.getCompleteMessage(), Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}
	}

	/**
	 * Ensures that every stored password is in encrypted form. Any exception from decryptPassword
	 * is taken to mean the value is plain text, and that value is encrypted and saved. Passwords
	 * that decrypt without error are left alone.
	 */
	@Override
	public void checkPasswordEncrypted() {
		auditLogService.logAuditInfo(MerchantAccountServiceImpl.class, "Response Check all MerchantAccount have password be encrypted", Constants.EVENT.UPDATE.toString());
		for(MerchantAccountEntity entity: merchantAccountRepo.findAll()) {
			String tempPassword = entity.getPassword();
			try {
				// The decrypted value is discarded; only whether decryptPassword throws matters.
				userUtil.decryptPassword(tempPassword);
			}catch(Exception e) {
				try {
					entity.setPassword(userUtil.encryptPassword(entity.getPassword()));
				} catch (NoSuchAlgorithmException ex) {
					auditLogService.logAuditInfo(MerchantAccountServiceImpl.class, "Response update encrypted password failed, the merchant account (" + entity.getUsername() + ") current password has problems, please check it", Constants.EVENT.UPDATE.toString());
					auditLogService.logAuditInfo(MerchantAccountServiceImpl.class, "Response error: " + ex.getMessage(), Constants.EVENT.UPDATE.toString());
					// Returns at once, so later accounts are not checked and the closing audit
					// entry is not written. Accounts already saved earlier in the loop stay
					// encrypted.
					return;
				}
				// Only accounts whose password was re-encrypted get new modification stamps and
				// are saved.
				entity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
				entity.setLastModifiedTime(LocalDateTime.now());
				entity = merchantAccountRepo.save(entity);
				auditLogService.logAuditInfo(MerchantAccountServiceImpl.class, "Response the password of the merchant account (" + entity.getUsername() + ") has been successfully encrypted", Constants.EVENT.UPDATE.toString());
			}
		}
		auditLogService.logAuditInfo(MerchantAccountServiceImpl.class, "Response Check all MerchantAccount have password be encrypted finished successfully", Constants.EVENT.UPDATE.toString());
	}

}
