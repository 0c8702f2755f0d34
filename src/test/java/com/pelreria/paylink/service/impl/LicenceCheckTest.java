package com.pelreria.paylink.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelreria.paylink.ServiceLayerTest;
import com.pelreria.paylink.persist.repo.PaymentGatewayRepo;
import com.pelreria.paylink.service.LicenseService;
import com.pelreria.paylink.service.PaylinkService;
import com.pelreria.paylink.service.PaymentGatewayService;
import com.pelreria.paylink.service.dto.LicenseInDTO;
import com.pelreria.paylink.service.dto.PaymentGatewayRequestDTO;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ServerErrorException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Without a licence (no gateway row, which only an activation the licence server agrees to writes) the gated calls
 * answer as the code says.
 */
class LicenceCheckTest extends ServiceLayerTest {

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private PaymentGatewayService paymentGatewayService;

	@Autowired
	private PaylinkService paylinkService;

	@Autowired
	private PaymentGatewayRepo paymentGatewayRepo;

	@Test
	void gatedCallsWithoutALicence() {
		assertError(ErrorCode.LICENSE_NOT_FOUND, () -> licenseService.validateLicense());
		assertError(ErrorCode.LICENSE_NOT_FOUND, () -> paymentGatewayService.getPaymentGatewayInfo());
		assertError(ErrorCode.LICENSE_NOT_FOUND, () -> paylinkService.getProductInfo());
		assertThrows(IndexOutOfBoundsException.class, () -> paymentGatewayService.GetInfo(new PaymentGatewayRequestDTO()));
		assertThrows(IndexOutOfBoundsException.class, () -> paylinkService.checkForUpdate());
		assertThrows(IndexOutOfBoundsException.class, () -> licenseService.updateLicense(new LicenseInDTO(), null));

		// no licence server answers at RegURL here: the activation fails and stores nothing
		LicenseInDTO licence = new LicenseInDTO();
		licence.setLicenseKey("NOT-A-KEY");
		ServerErrorException refused = assertThrows(ServerErrorException.class, () -> licenseService.activateLicense(licence, null));
		assertEquals(ErrorCode.SERVER_ERROR.getCode(), refused.getErrorMessage().getErrors().get(0).getCode());
		assertEquals(0, paymentGatewayRepo.count());
	}
}
