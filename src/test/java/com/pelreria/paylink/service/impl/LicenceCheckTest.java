/*
 * Checks how the licence-gated services behave while the gateway table is empty and the licence
 * server started for the class refuses activation. Some calls fail with LICENSE_NOT_FOUND, some
 * with ACCOUNT_NOT_FOUND, and the rest throw IndexOutOfBoundsException, and each test pins which
 * outcome applies. One server in a static field serves both tests, and before each test a
 * SOAPMessenger is built on this context's PaymentGatewayRepo so the calls read this database's
 * gateway table.
 */
package com.pelreria.paylink.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelreria.paylink.ServiceLayerTest;
import com.pelreria.paylink.payment.service.IPaylinkPaymentService;
import com.pelreria.paylink.payment.service.PayloadRequestEntity;
import com.pelreria.paylink.payment.service.SOAPMessenger;
import com.pelreria.paylink.persist.repo.PaymentGatewayRepo;
import com.pelreria.paylink.service.LicenseService;
import com.pelreria.paylink.service.MerchantAccountService;
import com.pelreria.paylink.service.PaylinkService;
import com.pelreria.paylink.service.PaymentGatewayService;
import com.pelreria.paylink.service.dto.LicenseInDTO;
import com.pelreria.paylink.service.dto.LicenseOutDTO;
import com.pelreria.paylink.service.dto.MerchantAccountInDTO;
import com.pelreria.paylink.service.dto.PaymentGatewayRequestDTO;
import com.pelreria.paylink.service.exception.ErrorCode;

import java.io.IOException;

import javax.persistence.EntityNotFoundException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import sim.LicenceServer;

/**
 * Without a licence (no gateway row, which only an activation the licence server agrees to writes) the gated calls
 * answer as the code says. The licence server is its stand-in, on the port of RegURL: it refuses.
 */
class LicenceCheckTest extends ServiceLayerTest {

	private static LicenceServer licenceServer;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private PaymentGatewayService paymentGatewayService;

	@Autowired
	private PaylinkService paylinkService;

	@Autowired
	private MerchantAccountService merchantAccountService;

	@Autowired
	private IPaylinkPaymentService paymentService;

	@Autowired
	private PaymentGatewayRepo paymentGatewayRepo;

	@BeforeAll
	static void licenceServer() throws IOException {
		licenceServer = startLicenceServer();
	}

	@AfterAll
	static void stopLicenceServer() {
		licenceServer.stop();
	}

	/**
	 * The new object is discarded, since only the constructor's effect on the static field is
	 * wanted, and it must run before every test.
	 */
	@BeforeEach
	void gatewayOfThisDatabase() {
		// SOAPMessenger keeps the gateway table of the context started last in a static field; here, this one's
		new SOAPMessenger(paymentGatewayRepo);
	}

	@Test
	void gatedCallsWithoutALicence() {
		// These three report the missing licence as an error code.
		assertError(ErrorCode.LICENSE_NOT_FOUND, () -> licenseService.validateLicense());
		assertError(ErrorCode.LICENSE_NOT_FOUND, () -> paymentGatewayService.getPaymentGatewayInfo());
		assertError(ErrorCode.LICENSE_NOT_FOUND, () -> paylinkService.getProductInfo());
		// These four throw IndexOutOfBoundsException instead while the table is empty, and the
		// test pins that exception.
		assertThrows(IndexOutOfBoundsException.class, () -> paymentGatewayService.GetInfo(new PaymentGatewayRequestDTO()));
		assertThrows(IndexOutOfBoundsException.class, () -> paylinkService.checkForUpdate());
		assertThrows(IndexOutOfBoundsException.class, () -> paylinkService.getUpdate());
		assertThrows(IndexOutOfBoundsException.class, () -> licenseService.updateLicense(new LicenseInDTO(), null));

		// the licence server refuses the activation: its answer comes back and nothing is stored
		LicenseInDTO licence = new LicenseInDTO();
		licence.setLicenseKey("NOT-A-KEY");
		// The refusal's code and message come back as a result rather than as a thrown error.
		LicenseOutDTO refused = licenseService.activateLicense(licence, null);
		assertEquals("REJECTED", refused.getResultCode());
		assertEquals("Activate refused: this licence server activates no licence", refused.getResultMsg());
		// No gateway row is written, so a refused activation leaves both tests without a licence.
		assertEquals(0, paymentGatewayRepo.count());
	}

	@Test
	void merchantAccountsAndPaymentsWithoutALicence() {
		MerchantAccountInDTO account = new MerchantAccountInDTO();
		account.setUsername("store");
		account.setPassword("Secret-1");
		account.setNewPassword("Secret-2");
		account.setConfirmPassword("Secret-2");
		// Both account writes are refused on the licence check.
		assertError(ErrorCode.LICENSE_NOT_FOUND, () -> merchantAccountService.addAccount(account, "gateway"));
		assertError(ErrorCode.LICENSE_NOT_FOUND, () -> merchantAccountService.changeAccountPassword(account, 1, "gateway"));
		// no account can have been added
		assertThrows(EntityNotFoundException.class, () -> merchantAccountService.validateAccount(1, "gateway"));

		// These three requests fail with the licence error code.
		assertError(ErrorCode.LICENSE_NOT_FOUND, () -> paymentService.processMerchantInfo(request("CREDIT", "MERCHANT_INFO")));
		assertError(ErrorCode.LICENSE_NOT_FOUND, () -> paymentService.processChangePassword(request("CREDIT", "CHANGE_PASSWORD")));
		assertError(ErrorCode.LICENSE_NOT_FOUND, () -> paymentService.processPasswordExpiration(request("CREDIT", "PASSWORD_EXPIRATION")));
		// the payments read the licence key of the gateway row before they look for the gateway
		assertThrows(IndexOutOfBoundsException.class, () -> paymentService.processCreditCard(request("CREDIT", "SALE")));
		assertThrows(IndexOutOfBoundsException.class, () -> paymentService.processDebitCard(request("DEBIT", "SALE")));
		assertThrows(IndexOutOfBoundsException.class, () -> paymentService.processEBTCash(request("EBT", "SALE")));
		assertThrows(IndexOutOfBoundsException.class, () -> paymentService.processEBTFood(request("EBT", "SALE")));
		assertThrows(IndexOutOfBoundsException.class, () -> paymentService.processGiftCard(request("GIFT", "ACTIVATE")));
		assertThrows(IndexOutOfBoundsException.class, () -> paymentService.processCheck(request("CHECK", "SALE")));
		assertThrows(IndexOutOfBoundsException.class, () -> paymentService.processSmartCard(request("CREDIT", "SALE")));
		assertThrows(IndexOutOfBoundsException.class, () -> paymentService.manageCardVault(request("CREDIT", "TOKENMOD")));
		// these look for the default merchant account first
		assertError(ErrorCode.ACCOUNT_NOT_FOUND, () -> paymentService.processSettlement(request("CREDIT", "CAPTURE_ALL")));
		assertError(ErrorCode.ACCOUNT_NOT_FOUND, () -> paymentService.generateCardVault(request("CREDIT", "TOKENADD")));
	}

	/**
	 * Every call gets the same amount, track data and checking account type; only the tender and
	 * transaction type change.
	 */
	private static PayloadRequestEntity request(String tenderType, String transType) {
		PayloadRequestEntity request = new PayloadRequestEntity();
		request.setTenderType(tenderType);
		request.setTransType(transType);
		request.setAmount("12.50");
		request.setTrack2("4111111111111111=29121010000");
		request.setCheckAccountType("CHECKING");
		return request;
	}
}
