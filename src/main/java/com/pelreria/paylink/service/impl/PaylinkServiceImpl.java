/*
 * Reports product and update information from the stored gateway row, refreshes branding, and
 * installs the gateway certificate. The update checks read the row at LICENCE_SERVER_ROW_INDEX and
 * ask the license server for version information. They compare the stored version ID with the
 * server's current version as integers, and return a DTO only when a newer version has a download
 * URL. Every other case throws BadRequestException after an audit entry, so a returned
 * ProductUpdateDTO always has its update flag set.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.PaymentGatewayEntity;
import com.pelreria.paylink.persist.repo.PaymentGatewayRepo;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.PaylinkService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dto.LicenseOutDTO;
import com.pelreria.paylink.service.dto.ProductInfoDTO;
import com.pelreria.paylink.service.dto.ProductUpdateDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.Error;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.util.BrandManagerUtil;
import com.pelreria.paylink.service.util.CertificateUtil;
import com.pelreria.paylink.service.util.Constants;
import com.pelreria.paylink.service.util.LicenseServiceUtil;
import com.pelreria.paylink.service.util.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BusinessService
public class PaylinkServiceImpl implements PaylinkService {

    private static final Logger      LOG = LoggerFactory.getLogger(PaylinkServiceImpl.class);

    @Autowired
    private PaymentGatewayRepo paymentGatewayRepo;
    @Autowired
    private AuditLogService auditLogService;

    @Override
	public ProductUpdateDTO checkForUpdate() {
		LOG.debug("check for paylink update  request");
		// The product ID is sent as a string built by concatenation, with an empty second
		// argument, to fetch the server's version information.
		PaymentGatewayEntity paymentGatewayEntity = paymentGatewayRepo.findAll().get(Constants.LICENCE_SERVER_ROW_INDEX);
		LicenseServiceUtil serviceUtil = new LicenseServiceUtil();
		LicenseOutDTO licenseOutDTO = serviceUtil.getLicenseVersionInfo(paymentGatewayEntity.getProductId()+"", "");
		if (licenseOutDTO != null) {
			ProductUpdateDTO productUpdateDTO = new ProductUpdateDTO();
			productUpdateDTO.setCurrentProductVersion(licenseOutDTO.getCurrentProductVersionID());
			productUpdateDTO.setCurrentProductVersionDownloadUrl(licenseOutDTO.getCurrentProductVersionDownloadUrl());
			productUpdateDTO.setProductVersion(paymentGatewayEntity.getProductVersionId());
			// Both version IDs are parsed as integers, so non-numeric values throw
			// NumberFormatException. For example, stored 3 and current 5 give 3 < 5, an update;
			// stored 5 and current 5 give no update.
			if(licenseOutDTO.getProductVersionId()!=null && (Integer.parseInt(paymentGatewayEntity.getProductVersionId())<Integer.parseInt(licenseOutDTO.getCurrentProductVersionID())) && licenseOutDTO.getCurrentProductVersionDownloadUrl()!=null){
				LOG.debug("check for paylink update Available");
				productUpdateDTO.setIsUpdate(true);
				auditLogService.logAuditInfo(PaylinkServiceImpl.class,"Successful request for checking updates",Constants.EVENT.SEARCH.toString());
			}else{
				LOG.debug("check for paylink  no update  Available");
				ErrorMessage errorMessage = new ErrorMessage();
				errorMessage.addError(new Error(ErrorCode.NO_UPDATES_AVAILABLE));
				auditLogService.logAuditInfo(PaylinkServiceImpl.class,errorMessage.getCompleteMessage(),Constants.EVENT.SEARCH.toString());
				// "No newer version" is reported by throwing NO_UPDATES_AVAILABLE, not by
				// returning a DTO with the flag false.
				throw new BadRequestException(errorMessage);
			}
			return productUpdateDTO;
		}else{
			LOG.debug("No paylink update found error");
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new Error(ErrorCode.LICENSE_NOT_FOUND));
			auditLogService.logAuditInfo(PaylinkServiceImpl.class,errorMessage.getCompleteMessage(),Constants.EVENT.SEARCH.toString());
			throw new BadRequestException(errorMessage);
		}
	}

    @Override
    public ProductUpdateDTO getUpdate() {
        PaymentGatewayEntity paymentGatewayEntity = paymentGatewayRepo.findAll().get(Constants.LICENCE_SERVER_ROW_INDEX);
        LicenseServiceUtil serviceUtil = new LicenseServiceUtil();
        // Unlike checkForUpdate, this fetches version data by validating the stored license key,
        // product ID and version ID.
        LicenseOutDTO licenseOutDTO = serviceUtil.validateLicense(paymentGatewayEntity.getLicenseKey(),paymentGatewayEntity.getProductId(),paymentGatewayEntity.getProductVersionId());
        if (licenseOutDTO != null) {
            ProductUpdateDTO productUpdateDTO = new ProductUpdateDTO();
            productUpdateDTO.setCurrentProductVersion(licenseOutDTO.getCurrentProductVersionID());
            productUpdateDTO.setCurrentProductVersionDownloadUrl(licenseOutDTO.getCurrentProductVersionDownloadUrl());
            productUpdateDTO.setProductVersion(paymentGatewayEntity.getProductVersionId());
            // This uses the same integer comparison and download-URL requirement as
            // checkForUpdate, with its own audit text.
            if(licenseOutDTO.getProductVersionId()!=null && (Integer.parseInt(paymentGatewayEntity.getProductVersionId())<Integer.parseInt(licenseOutDTO.getCurrentProductVersionID())) && licenseOutDTO.getCurrentProductVersionDownloadUrl()!=null){
                LOG.debug("get  paylink update Available");
                productUpdateDTO.setIsUpdate(true);
                auditLogService.logAuditInfo(PaylinkServiceImpl.class,"Successful request",Constants.EVENT.SEARCH.toString());
            }else{
                LOG.debug("error while updating product.");
                ErrorMessage errorMessage = new ErrorMessage();
                errorMessage.addError(new Error(ErrorCode.NO_UPDATES_AVAILABLE));
                auditLogService.logAuditInfo(PaylinkServiceImpl.class,errorMessage.getCompleteMessage(),Constants.EVENT.SEARCH.toString());
                throw new BadRequestException(errorMessage);
            }
            return productUpdateDTO;
        }else{
            LOG.debug("No paylink update found error");
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new Error(ErrorCode.LICENSE_NOT_FOUND));
            auditLogService.logAuditInfo(PaylinkServiceImpl.class,errorMessage.getCompleteMessage(),Constants.EVENT.SEARCH.toString());
            throw new BadRequestException(errorMessage);
        }
    }

    @Override
    public ProductInfoDTO getProductInfo() throws BadRequestException {
        // The count check runs first, so an unlicensed install gets LICENSE_NOT_FOUND instead of
        // an index error from get().
        if (paymentGatewayRepo.count() >0){
            LOG.debug("about paylink request");
            ProductInfoDTO productInfoDTO = new ProductInfoDTO();
            PaymentGatewayEntity paymentGatewayEntity = paymentGatewayRepo.findAll().get(Constants.LICENCE_SERVER_ROW_INDEX);
            productInfoDTO.setLicenseKey(paymentGatewayEntity.getLicenseKey());
            productInfoDTO.setProductVersionID(paymentGatewayEntity.getProductVersionId());
            // The version name comes from the running application, not from the stored row.
            productInfoDTO.setProductVersionName(Version.getVersion());
            // String concatenation turns a null last-modified time into the text "null" rather
            // than throwing.
            String parsedDate=paymentGatewayEntity.getLastModifiedTime() +"";
            productInfoDTO.setOsUpdateDate(parsedDate);
            auditLogService.logAuditInfo(PaylinkServiceImpl.class,"Successful got the product information",Constants.EVENT.SEARCH.toString());
            return productInfoDTO;
        }else{
            LOG.debug("No paylink update found error");
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new Error(ErrorCode.LICENSE_NOT_FOUND));
            auditLogService.logAuditInfo(PaylinkServiceImpl.class,errorMessage.getCompleteMessage(),Constants.EVENT.SEARCH.toString());
            throw new BadRequestException(errorMessage);
        }

    }

	@Override
	public boolean updateBranding(String brandingServiceUrl, String brandingLocation) {
		// This returns whatever BrandManagerUtil.updateBrand reports; the license service ignores
		// this result.
		if (BrandManagerUtil.updateBrand(brandingServiceUrl, brandingLocation)) {

			return true;
		} else {
			return false;
		}

	}

	@Override
	public boolean installCertificate(String gatewayUrl) {
		// if webstart then don't store certificate
		if ("true".equalsIgnoreCase(System.getProperty("jnlp.pg.web"))) {
			return true;

		} else {

			if (CertificateUtil.retrieveAndStoreInJavaCerts(gatewayUrl)) {

				return true;
			} else {

				ErrorMessage errorMessage = new ErrorMessage();
				// A failed certificate fetch or store is raised with a fixed error code and
				// message rather than returning false.
				errorMessage.addError(new Error("E2201", "Payment server could not process the request.", "Error"));
				throw new BadRequestException(errorMessage);
			}

		}
	}
}
