/*
 * Activates, validates and replaces the product license, and deletes merchant accounts. Activation
 * and update send the license input to the license server through LicenseServiceUtil. On an OK
 * reply, the server's answer is mapped into a PaymentGatewayEntity and saved, and branding may
 * then be refreshed through PaylinkService. Validation reads the stored gateway row and asks the
 * server to check its key, product ID and version ID. Each outcome is written to the audit log;
 * most failures are thrown as BadRequestException carrying an ErrorMessage.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.MerchantAccountEntity;
import com.pelreria.paylink.persist.entity.PaymentGatewayEntity;
import com.pelreria.paylink.persist.repo.MACustomFieldRepo;
import com.pelreria.paylink.persist.repo.MerchantAccountRepo;
import com.pelreria.paylink.persist.repo.PaymentGatewayRepo;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.LicenseService;
import com.pelreria.paylink.service.PaylinkService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.DefaultMerchantAccountOut;
import com.pelreria.paylink.service.dto.LicenseInDTO;
import com.pelreria.paylink.service.dto.LicenseOutDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.Error;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.jaxb.MerchantLicense;
import com.pelreria.paylink.service.util.Constants;
import com.pelreria.paylink.service.util.LicenseServiceUtil;
import com.pelreria.paylink.service.util.Version;

import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BusinessService
public class LicenseServiceImpl implements LicenseService {
	private static final Logger LOG = LoggerFactory.getLogger(LicenseServiceImpl.class);

	/**
	 * Activation and update compare the server's result code to this value ignoring case; only a
	 * match takes the success path.
	 */
	public static final String RESULT_SUCCESS = "OK";
	public static final String RESULT_ACCEPTED = "ACCEPTED";
	public static final String RESULT_REJECTED = "REJECTED";
	@Autowired
	private PaymentGatewayRepo paymentGatewayRepo;
	@Autowired
	private BeanMapper beanMapper;
	@Autowired
	private PaylinkService paylinkService;
	@Autowired
	private AuditLogService auditLogService;
	@Autowired
	private LicenseServiceUtil licenseServiceUtil;
	@Autowired
	private MerchantAccountRepo merchantAccountRepo;
	@Autowired
	private MACustomFieldRepo maCustomFieldRepo;

	@Override
	public LicenseOutDTO activateLicense(MerchantLicense licenseIn, String brandingLocation) {
		// The bean mapper turns the incoming license object into a LicenseInDTO, so both
		// activateLicense overloads share one path.
		LicenseInDTO in = null;
		in = beanMapper.map(licenseIn, LicenseInDTO.class);
		return activateLicense(in, brandingLocation);
	}

	/**
	 * This method used to activate available license from the end user
	 *
	 * @param licenseInDTO
	 * @return
	 * @see com.pelreria.paylink.service.LicenseService#activateLicense(LicenseInDTO, java.lang.String)
	 */
	@Override
	public LicenseOutDTO activateLicense(LicenseInDTO licenseInDTO, String brandingLocation) {
		LOG.info("License activation request");
		// The license server's reply decides the outcome; a null result code falls into the error
		// branch below.
		LicenseOutDTO licenseOutDTO = licenseServiceUtil.activateLicense(licenseInDTO);
		if (licenseOutDTO.getResultCode() != null && licenseOutDTO.getResultCode().equalsIgnoreCase(RESULT_SUCCESS)) {
			// A successful reply whose product name contains the rejected marker is refused with
			// GATEWAY_NOT_SUPPORTED before anything is saved.
			if (licenseOutDTO.getProductName() != null && licenseOutDTO.getProductName().contains("TGate")) {
				ErrorMessage errorMessage = new ErrorMessage();
				errorMessage.addError(new Error(ErrorCode.GATEWAY_NOT_SUPPORTED));
				auditLogService.logAuditInfo(LicenseServiceImpl.class, errorMessage.getCompleteMessage(),
						Constants.EVENT.ACTIVATE.toString());
				throw new BadRequestException(errorMessage);
			}

			// The saved gateway row is built from the server reply, not from the request, and is
			// stamped as created and modified by the system user.
			PaymentGatewayEntity paymentGatewayEntity = beanMapper.map(licenseOutDTO, PaymentGatewayEntity.class);
			paymentGatewayEntity.setLastModifiedBy("PaylinkSystem");
			paymentGatewayEntity.setLastModifiedTime(LocalDateTime.now());
			paymentGatewayEntity.setCreatedBy("PaylinkSystem");
			paymentGatewayEntity.setCreatedTime(LocalDateTime.now());
			// set default values
			if (paymentGatewayEntity.getName() == null) {
				// When the reply carries no name, a fixed default name is stored instead.
				paymentGatewayEntity.setName("Bridgecomm Gateway");
			}

			// The row is saved before branding runs, and the boolean that updateBranding returns
			// is ignored, so a branding failure does not undo the activation.
			paymentGatewayEntity = paymentGatewayRepo.save(paymentGatewayEntity);
			// Branding is refreshed only when the third live URL has more than one character;
			// null, empty or one-character values skip it.
			if (licenseOutDTO.getLiveUrl3() != null && licenseOutDTO.getLiveUrl3().length() > 1) {
				paylinkService.updateBranding(licenseOutDTO.getLiveUrl3(), brandingLocation);
			}
			auditLogService.logAuditInfo(LicenseServiceImpl.class,
					"License " + licenseInDTO.getLicenseKey() + " activated Successfully.",
					Constants.EVENT.ACTIVATE.toString());
			return licenseOutDTO;
		} else {
			// On a failed activation the server reply is returned as is rather than thrown, so the
			// caller must check its result code.
			LOG.debug("License activation request error");
			ErrorMessage errorMessage = new ErrorMessage();
			auditLogService.logAuditInfo(LicenseServiceImpl.class, "License activation request error",
					Constants.EVENT.ACTIVATE.toString());
			errorMessage.addError(new Error(ErrorCode.LICENSE_SERVER_ERROR, licenseOutDTO.getResultMsg(),
					licenseOutDTO.getResultCode()));
			return licenseOutDTO;
		}
	}

	@Override
	public LicenseOutDTO validateLicense() {
		LOG.debug("License validate request");

		// isActive is true when at least one gateway row exists; with none, the call fails with
		// LICENSE_NOT_FOUND.
		if (!isActive()) {
			LOG.debug("No license information found.");
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.LICENSE_NOT_FOUND));
			auditLogService.logAuditInfo(LicenseServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.VALIDATE.toString());
			throw new BadRequestException(errorMessage);
		} else {
			// The stored key, product ID and version ID from the row at LICENCE_SERVER_ROW_INDEX
			// are sent to the server for validation, and its reply is returned directly.
			PaymentGatewayEntity paymentGatewayEntity = paymentGatewayRepo.findAll()
					.get(Constants.LICENCE_SERVER_ROW_INDEX);
			LicenseServiceUtil serviceUtil = new LicenseServiceUtil();
			return serviceUtil.validateLicense(paymentGatewayEntity.getLicenseKey(),
					paymentGatewayEntity.getProductId(), paymentGatewayEntity.getProductVersionId());
		}
	}

	/**
	 * This method check is any license key already activated in PayLink.
	 *
	 * @return
	 */
	private boolean isActive() {
		// True for any non-zero row count.
		return !(paymentGatewayRepo.count() == 0);
	}

	public DefaultMerchantAccountOut deleteAccount(Integer merchantAccountId) {
		LOG.debug("delete account service ");
		DefaultMerchantAccountOut defaultMerchantAccountOut = new DefaultMerchantAccountOut();
		// getOne gives a JPA reference; when its ID reads back null the call fails with
		// ACCOUNT_NOT_FOUND before any delete.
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

		merchantAccountRepo.delete(merchantAccountEntity);
		auditLogService.logAuditInfo(MerchantAccountServiceImpl.class,
				"Deleted Successfully Merchant account ID " + merchantAccountId, Constants.EVENT.DELETE.toString());
		// the deleted account was the default one, so promote another account
		if (merchantAccountEntity.getToken().equalsIgnoreCase("DEFAULT") && merchantAccountRepo.count() != 0) {
			List<MerchantAccountEntity> merchantAccountEntities = merchantAccountRepo
					.findByLastModifiedTimeBefore(LocalDateTime.now());
			if (merchantAccountEntities.size() > 0) {
				merchantAccountEntity = merchantAccountEntities.get(0);
				merchantAccountEntity.setDefault(true);
				merchantAccountEntity.setToken("DEFAULT");
				merchantAccountEntity.setLastModifiedTime(LocalDateTime.now());
				merchantAccountEntity = merchantAccountRepo.save(merchantAccountEntity);

				defaultMerchantAccountOut.setMerchantAccountId(merchantAccountEntity.getMerchantAccountId());
				defaultMerchantAccountOut.setUsername(merchantAccountEntity.getUsername());
				defaultMerchantAccountOut.setMessage(
						"Successfully Deleted,New Default Account is " + merchantAccountEntity.getUsername() + ".");
				auditLogService.logAuditInfo(MerchantAccountServiceImpl.class,
						"Successfully Deleted,New Default Account is " + merchantAccountEntity.getUsername(),
						Constants.EVENT.DELETE.toString());
			}
		}

		// The result stays empty unless a new default account was promoted.
		return defaultMerchantAccountOut;
	}

	@Override
	public LicenseOutDTO updateLicense(LicenseInDTO licenseInDTO, String brandingLocation) {
		// findAll().get(0) throws when the gateway table is empty, so an update needs an earlier
		// activation.
		PaymentGatewayEntity old = paymentGatewayRepo.findAll().get(0);
		old.getPaymentGatewayId().intValue();
		// The product ID and version ID are copied out first, because the deletes below remove the
		// row they come from.
		int productId = old.getProductId();
		String productVersionId = old.getProductVersionId();
		old = null;
		try {
			// Custom fields, merchant accounts and gateway rows are cleared in that order. Each
			// delete sits in its own try, so a failure is only logged and the next delete still
			// runs. This happens before the server is called, so a rejected update throws after
			// the tables are already empty.
			maCustomFieldRepo.deleteAllInBatch();
			maCustomFieldRepo.flush();
		} catch (Exception ex) {
			LOG.error("updateLicense", ex);
		}
		try {

			merchantAccountRepo.deleteAllInBatch();
			merchantAccountRepo.flush();
		} catch (Exception ex) {
			LOG.error("updateLicense", ex);
		}
		try {
			paymentGatewayRepo.deleteAllInBatch();
			paymentGatewayRepo.flush();
		} catch (Exception ex) {
			LOG.error("updateLicense", ex);
		}

		// If the server answers with product ID -1, the same input is sent again as a fresh
		// activation.
		LicenseOutDTO licenseOutDTO = licenseServiceUtil.updateLicense(licenseInDTO, productId, productVersionId, "0");
		if (licenseOutDTO.getProductId().intValue() == -1) {
			licenseOutDTO = licenseServiceUtil.activateLicense(licenseInDTO);
		}

		// The constant is placed first, so a null result code goes to the error branch instead of
		// throwing.
		if (RESULT_SUCCESS.equalsIgnoreCase(licenseOutDTO.getResultCode())) {

			try {
				// Unlike activation, the new row also records the running application's version
				// name.
				PaymentGatewayEntity newOne = beanMapper.map(licenseOutDTO, PaymentGatewayEntity.class);
				newOne.setLastModifiedBy("PaylinkSystem");
				newOne.setLastModifiedTime(LocalDateTime.now());
				newOne.setCreatedBy("PaylinkSystem");
				newOne.setCreatedTime(LocalDateTime.now());
				newOne.setProductVersionName(Version.getVersion());
				// set default values
				if (newOne.getName() == null) {
					newOne.setName("Bridgecomm Gateway");
				}
				// A failure to save is logged and swallowed, so the caller still receives the
				// successful reply.
				paymentGatewayRepo.saveAndFlush(newOne);
			} catch (Exception ex) {
				LOG.error("updateLicense", ex);
			}

			if (licenseOutDTO.getLiveUrl3() != null && licenseOutDTO.getLiveUrl3().length() > 1) {
				paylinkService.updateBranding(licenseOutDTO.getLiveUrl3(), brandingLocation);
			}

			return licenseOutDTO;
		} else {
			LOG.debug("License update request error");
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.LICENSE_SERVER_ERROR, licenseOutDTO.getResultMsg(),
					licenseOutDTO.getResultCode()));
			auditLogService.logAuditInfo(LicenseServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			// The server's message and result code are carried in the LICENSE_SERVER_ERROR that is
			// thrown.
			throw new BadRequestException(errorMessage);
		}
	}

}
