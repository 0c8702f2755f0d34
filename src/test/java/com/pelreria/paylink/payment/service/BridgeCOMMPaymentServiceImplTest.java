/*
 * Runs payment and licensed service calls against a live Spring context over a database started
 * for this class alone, and over an HTTP payment gateway from the sim package that keeps
 * merchants, transactions and balances in memory. Set-up starts the gateway, the licence server,
 * the database and the context in that order, saves the gateway row pointing at the gateway's
 * port, then adds the merchant account through the merchant-account service. Every test then sends
 * PayloadRequestEntity objects through IPaylinkPaymentService and checks the response, and often
 * the raw request text the gateway wrote to gatewayLog. The gateway's transactions and the stored
 * password persist across tests, so tests read the current password from the database and pass
 * reference numbers from their own earlier responses.
 */
package com.pelreria.paylink.payment.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelreria.paylink.ServiceLayerTest;
import com.pelreria.paylink.persist.entity.MerchantAccountEntity;
import com.pelreria.paylink.persist.entity.PaymentGatewayEntity;
import com.pelreria.paylink.persist.repo.MACustomFieldRepo;
import com.pelreria.paylink.persist.repo.MerchantAccountRepo;
import com.pelreria.paylink.persist.repo.PaymentGatewayRepo;
import com.pelreria.paylink.service.LicenseService;
import com.pelreria.paylink.service.MerchantAccountService;
import com.pelreria.paylink.service.PaylinkService;
import com.pelreria.paylink.service.dto.MerchantAccountInDTO;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.PaylinkException;
import com.pelreria.paylink.service.util.BridgeCommField;
import com.pelreria.paylink.service.util.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.hsqldb.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import sim.LicenceServer;
import sim.PaymentGateway;

/**
 * The payment and licensed jobs tried from behind the licence check: the service layer started on a scratch database
 * of its own, into which this set-up puts the gateway row an activated licence would have written (the address of the
 * gateway stand-in, no licence key). The merchant account is added through the merchant-account service, which asks
 * the gateway for the merchant's codes; every payment then goes from a PayloadRequestEntity through the payment
 * service to the gateway stand-in and back.
 */
class BridgeCOMMPaymentServiceImplTest extends ServiceLayerTest {

	/**
	 * Only the swiped track data built by card() uses this number; the masked PAN asserted on
	 * sales is its first six and last four digits.
	 */
	private static final String CARD = "4111111111111111";

	/**
	 * Receives whatever the gateway prints, through an auto-flushing PrintStream; tests reset it
	 * just before a call and then search it for the XML elements of the request the gateway read.
	 */
	private static final ByteArrayOutputStream gatewayLog = new ByteArrayOutputStream();

	/**
	 * Shared by every test, so sales, refunds and voids accumulate on the same gateway for the
	 * whole class.
	 */
	private static PaymentGateway gateway;

	private static LicenceServer licenceServer;

	private static Server database;

	/**
	 * The context started over the scratch database; closed in stop() before the database it uses.
	 */
	private static ConfigurableApplicationContext licensed;

	private static IPaylinkPaymentService payments;

	/**
	 * Kept so the two tests that point the gateway row at a dead port can restore it in their
	 * finally blocks.
	 */
	private static String gatewayUrl;

	/**
	 * Id of the account added in set-up, which the password-change test passes to validateAccount
	 * and changeAccountPassword.
	 */
	private static int accountId;

	@BeforeAll
	static void behindTheLicenceCheck() throws Exception {
		// Port 0 asks for any free port; start returns the bound one, which goes into the URL.
		gateway = new PaymentGateway(new PrintStream(gatewayLog, true, StandardCharsets.UTF_8));
		// The gateway holds merchant "corner" with password Secret-1, the name returned by
		// merchant info, and the two codes 1001 and 2002 that the account fields and outgoing
		// requests must carry.
		gateway.addMerchant("corner", "Secret-1", "Corner Store", 1001, 2002);
		gatewayUrl = "http://localhost:" + gateway.start(0) + "/";
		// The licence server, database and context start only after the gateway, because the
		// gateway URL is needed for the row saved below.
		licenceServer = startLicenceServer();
		database = startDatabase();
		licensed = startContext(database);
		payments = licensed.getBean(IPaylinkPaymentService.class);

		// Written straight through the repository, without a licence key, so the payment service
		// finds a gateway to call without going through licence activation.
		PaymentGatewayEntity row = new PaymentGatewayEntity();
		row.setName("Gateway");
		row.setPrimaryUrl(gatewayUrl);
		row.setProductId(1);
		row.setProductVersionId("1");
		row.setProductVersionName("1.0");
		row.setCreatedBy("PaylinkSystem");
		row.setLastModifiedBy("PaylinkSystem");
		licensed.getBean(PaymentGatewayRepo.class).save(row);

		// Must come after the row is saved: addAccount is given the gateway name "Gateway", and
		// the test expects the merchant codes in the custom fields after this call.
		accountId = licensed.getBean(MerchantAccountService.class).addAccount(account("Secret-1", null), "Gateway")
				.getMerchantAccountId();
	}

	@AfterAll
	static void stop() {
		licensed.close();
		database.stop();
		gateway.stop();
		licenceServer.stop();
	}

	/**
	 * Runs before every test rather than once, so a context started elsewhere in the same JVM
	 * after set-up cannot leave the messenger reading another database's gateway table.
	 */
	@BeforeEach
	void gatewayOfThisDatabase() {
		// SOAPMessenger keeps the gateway table of the context started last in a static field; here, the scratch one's
		new SOAPMessenger(licensed.getBean(PaymentGatewayRepo.class));
	}

	@Test
	void merchantAccountAddedValidatedAndItsPasswordChanged() throws Exception {
		// added as the default account, with the codes the gateway keeps for that merchant
		MerchantAccountRepo accounts = licensed.getBean(MerchantAccountRepo.class);
		// The account from set-up; addAccount stored the gateway's codes as custom fields, which
		// the next assertions read.
		MerchantAccountEntity stored = accounts.findByUsernameIgnoreCase("corner");
		assertEquals("DEFAULT", stored.getToken());
		MACustomFieldRepo fields = licensed.getBean(MACustomFieldRepo.class);
		assertEquals("1001", fields.findByMerchantAccountAndMACustomFieldName(stored, BridgeCommField.BCMA_MERCHANTCODE.getName())
				.getmACustomFieldValue());
		assertEquals("2002", fields.findByMerchantAccountAndMACustomFieldName(stored, BridgeCommField.BCMA_MERCHANTACCOUNT_CODE.getName())
				.getmACustomFieldValue());
		MerchantAccountService service = licensed.getBean(MerchantAccountService.class);
		assertEquals("corner", service.validateAccount(accountId, "Gateway").getUsername());

		// The stored password is encrypted; it is decrypted here because the DTO and the gateway
		// both take the plain value.
		String password = CryptoUtil.decrypt(accounts.findByUsernameIgnoreCase("corner").getPassword());
		String next = password + "x";
		// account() sets both the new and the confirm password to next, so the change passes any
		// match check and is applied at the gateway and in the database.
		service.changeAccountPassword(account(password, next), accountId, "Gateway");
		assertEquals(next, CryptoUtil.decrypt(accounts.findByUsernameIgnoreCase("corner").getPassword()));
		// the gateway no longer takes the old one: its ErrorResponse, as the merchant-info call returns it
		PayloadResponse refused = payments.processMerchantInfo(merchantInfo(password));
		// The gateway refuses the old password with code 10, and processMerchantInfo hands that
		// back as a normal response rather than throwing.
		assertEquals(10, refused.getResponseCode());
		assertEquals("Invalid user name or password", refused.getResponseDescription());
		// Using the old password again fails as INVALID_ACCOUNT, because the account now holds
		// next.
		PaylinkException invalid = Assertions.assertThrows(PaylinkException.class,
				() -> service.changeAccountPassword(account(password, password + "y"), accountId, "Gateway"));
		assertEquals(ErrorCode.INVALID_ACCOUNT.getCode(), invalid.getErrorMessage().getErrors().get(0).getCode());
	}

	@Test
	void merchantInfo() {
		// currentPassword() reads the database, so this still works when the password-change test
		// has already run.
		PayloadResponse info = payments.processMerchantInfo(merchantInfo(currentPassword()));
		assertEquals(0, info.getResponseCode());
		assertEquals("Corner Store", info.getResponseMessage().getMerchantName());
		assertEquals("1001", info.getResponseMessage().getMerchantCode());
		assertEquals("2002", info.getResponseMessage().getMerchantAccountCode());
	}

	@Test
	void creditSaleRefundAndVoid() {
		// Cleared so only this sale's request is in the log when it is searched below.
		gatewayLog.reset();
		PayloadResponseEntity sale = payments.processCreditCard(card("CREDIT", "SALE", "12.50"));
		assertEquals(0, sale.getResponseCode());
		assertTrue(sale.getAuthorizationCode().matches("\\d{6}"));
		assertEquals("12.50", sale.getAuthorizedAmount());
		assertEquals("411111******1111", sale.getMaskedPan());
		assertEquals("Visa", sale.getCardType());
		// the request the payment service built from the entity, as the gateway read it
		String request = gatewayLog.toString(StandardCharsets.UTF_8);
		// The amount goes out in cents: "12.50" becomes 1250, while the response gives it back in
		// dollars as "12.50".
		assertTrue(request.contains("<Amount>1250</Amount>"), request);
		assertTrue(request.contains("<MerchantAccountCode>2002</MerchantAccountCode><MerchantCode>1001</MerchantCode>"), request);
		assertTrue(request.contains("<TransactionType>sale</TransactionType>"), request);
		assertTrue(request.contains("<User>corner</User>"), request);

		// A refund is tied to the sale through the gateway transaction id copied into PnRefNum.
		PayloadRequestEntity refund = card("CREDIT", "REFUND", "5.00");
		refund.setPnRefNum(sale.getGatewayTransID());
		PayloadResponseEntity refunded = payments.processCreditCard(refund);
		assertEquals(0, refunded.getResponseCode());
		assertEquals("5.00", refunded.getAuthorizedAmount());
		// Remaining is the sale minus refunds so far: 12.50 - 5.00 = 7.50.
		assertEquals("7.50", refunded.getRemainingAmount());

		// 8.00 is more than the 7.50 left, so the gateway declines with code 12 instead of
		// returning an error reply.
		PayloadRequestEntity tooMuch = card("CREDIT", "REFUND", "8.00");
		tooMuch.setPnRefNum(sale.getGatewayTransID());
		PayloadResponseEntity declined = payments.processCreditCard(tooMuch);
		assertEquals(12, declined.getResponseCode());
		assertEquals("Decline", declined.getResponseDescription());
		assertEquals("Refund exceeds what is left of the original", declined.getGatewayMessage());

		// A fresh sale is voided so the refunds above do not affect it; the void amount "0" is not
		// checked against the sale.
		PayloadResponseEntity second = payments.processCreditCard(card("CREDIT", "SALE", "3.00"));
		PayloadRequestEntity voiding = card("CREDIT", "VOID", "0");
		voiding.setPnRefNum(second.getGatewayTransID());
		assertEquals(0, payments.processCreditCard(voiding).getResponseCode());
		// A second void on the same reference is refused, and the gateway's message comes back in
		// getGatewayMessage.
		PayloadRequestEntity again = card("CREDIT", "VOID", "0");
		again.setPnRefNum(second.getGatewayTransID());
		assertEquals("Already voided", payments.processCreditCard(again).getGatewayMessage());
	}

	@Test
	void convenienceFeeComesBackInDollars() {
		PayloadRequestEntity sale = card("CREDIT", "SALE", "10.00");
		sale.setConvenienceFee("1.50");
		PayloadResponseEntity paid = payments.processCreditCard(sale);
		assertEquals(0, paid.getResponseCode());
		// The fee goes out with the sale and comes back in the same dollar form as it was set.
		assertEquals("1.50", paid.getConvenienceFee());
	}

	@Test
	void smartCardSaleTheGatewayDidNotAnswerLeavesNoChipTagsBehind() throws Exception {
		PaymentGatewayRepo rows = licensed.getBean(PaymentGatewayRepo.class);
		// The one gateway row from set-up; its URL is changed here and restored in the finally
		// block.
		PaymentGatewayEntity row = rows.findAll().get(0);
		// The socket is closed when this block ends, leaving a port that had just been free with
		// nothing listening, so the call below cannot connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			row.setPrimaryUrl("http://localhost:" + closed.getLocalPort() + "/");
		}
		rows.save(row);
		try {
			PayloadRequestEntity chip = card("CREDIT", "SALE", "2.00");
			// The EMV tags exist only on this failed chip sale; the plain sale afterwards must not
			// carry anything derived from them.
			chip.setEmvTags("9F2608C1C2C3C4C5C6C7C8");
			Assertions.assertThrows(PaylinkException.class, () -> payments.processSmartCard(chip));
		} finally {
			// Restored even when the assertion fails, so later tests reach the gateway again.
			row.setPrimaryUrl(gatewayUrl);
			rows.save(row);
		}
		gatewayLog.reset();
		assertEquals(0, payments.processCreditCard(card("CREDIT", "SALE", "2.00")).getResponseCode());
		String request = gatewayLog.toString(StandardCharsets.UTF_8);
		// The request for the later swiped sale must not contain a ChipDecline element left over
		// from the failed chip sale.
		assertTrue(!request.contains("ChipDecline"), request);
	}

	@Test
	void errorResponseReply() {
		PayloadRequestEntity refund = card("CREDIT", "REFUND", "1.00");
		// A reference the gateway never issued makes it answer with an ErrorResponse rather than a
		// decline.
		refund.setPnRefNum("999");
		PayloadResponseEntity error = payments.processCreditCard(refund);
		// Code 20 and the gateway's text come back in the response fields, and no authorization
		// code is set.
		assertEquals(20, error.getResponseCode());
		assertEquals("Unknown reference number 999", error.getResponseDescription());
		assertNull(error.getAuthorizationCode());
	}

	@Test
	void debitSaleWithCashBack() {
		gatewayLog.reset();
		PayloadRequestEntity debit = card("DEBIT", "SALE", "20.00");
		debit.setCashBackAmt("5.00");
		// PIN block and key go through unchanged; the assertion below finds the PIN as given in
		// the request.
		debit.setPin("041225EEEEEEEEEE");
		debit.setPinKey("FFFF9876543210E00001");
		PayloadResponseEntity sale = payments.processDebitCard(debit);
		assertEquals(0, sale.getResponseCode());
		assertEquals("20.00", sale.getAuthorizedAmount());
		assertEquals("5.00", sale.getCashBackAmt());
		String request = gatewayLog.toString(StandardCharsets.UTF_8);
		// Cash back is also sent in cents: "5.00" becomes 500, while the authorized amount stays
		// the purchase amount 20.00.
		assertTrue(request.contains("<CashBackAmount>500</CashBackAmount>") && request.contains("<PINCode>041225EEEEEEEEEE</PINCode>"), request);
	}

	@Test
	void ebtSale() {
		gatewayLog.reset();
		PayloadResponseEntity sale = payments.processEBTFood(card("EBT", "SALE", "7.25"));
		assertEquals(0, sale.getResponseCode());
		assertEquals("7.25", sale.getAuthorizedAmount());
		// The EBT food call sends account type F to the gateway.
		assertTrue(gatewayLog.toString(StandardCharsets.UTF_8).contains("<AcctType>F</AcctType>"));
	}

	@Test
	void giftCardActivationBalanceAndSale() {
		// Activation loads 25.00, which is both the authorized and the remaining amount.
		PayloadResponseEntity activated = payments.processGiftCard(gift("ACTIVATE", "25.00"));
		assertEquals(0, activated.getResponseCode());
		assertEquals("25.00", activated.getAuthorizedAmount());
		assertEquals("25.00", activated.getRemainingAmount());

		assertEquals(0, payments.processGiftCard(gift("SALE", "10.00")).getResponseCode());
		PayloadResponseEntity balance = payments.processGiftCard(gift("BALANCE", null));
		assertEquals(0, balance.getResponseCode());
		// Balance after the 10.00 sale: 25.00 - 10.00 = 15.00; the balance request carries no
		// amount.
		assertEquals("15.00", balance.getRemainingAmount());
	}

	@Test
	void checkSale() {
		gatewayLog.reset();
		// The check fields are sent as given: name as AccountHolderName, transit number as
		// RoutingNum, account number as BankAccountNum.
		PayloadResponseEntity sale = payments.processCheck(check());
		assertEquals(0, sale.getResponseCode());
		assertEquals("12.00", sale.getAuthorizedAmount());
		String request = gatewayLog.toString(StandardCharsets.UTF_8);
		assertTrue(request.contains("<AccountHolderName>JOHN DOE</AccountHolderName>") && request.contains("<RoutingNum>021000021</RoutingNum>")
				&& request.contains("<BankAccountNum>000123456789</BankAccountNum>"), request);
	}

	@Test
	void markupInAFieldGoesOutAsText() {
		gatewayLog.reset();
		PayloadRequestEntity check = check();
		// The name contains markup, which must reach the gateway as escaped text inside the
		// element, not as child elements.
		check.setNameOnCheck("JOHN <B>DOE</B>");
		assertEquals(0, payments.processCheck(check).getResponseCode());
		String request = gatewayLog.toString(StandardCharsets.UTF_8);
		assertTrue(request.contains("<AccountHolderName>JOHN &lt;B&gt;DOE&lt;/B&gt;</AccountHolderName>"), request);
	}

	@Test
	void anAmountThatIsNotANumberIsRefused() {
		gatewayLog.reset();
		PaylinkException error = Assertions.assertThrows(PaylinkException.class,
				() -> payments.processCreditCard(card("CREDIT", "SALE", "$12.50")));
		// A leading dollar sign makes the amount unparseable; the call fails with E1809, and the
		// empty log shows no request reached the gateway.
		assertEquals("E1809", error.getErrorMessage().getErrors().get(0).getCode());
		assertEquals(0, gatewayLog.size());
	}

	@Test
	void settlementOfWhatWasApproved() {
		// Settles whatever earlier tests left approved, so the totals below count only this test's
		// three transactions.
		payments.processSettlement(settlement());
		payments.processCreditCard(card("CREDIT", "SALE", "20.00"));
		PayloadResponseEntity sale = payments.processCreditCard(card("CREDIT", "SALE", "4.00"));
		PayloadRequestEntity refund = card("CREDIT", "REFUND", "1.50");
		refund.setPnRefNum(sale.getGatewayTransID());
		payments.processCreditCard(refund);

		PayloadResponseEntity settled = payments.processSettlement(settlement());
		assertEquals(0, settled.getResponseCode());
		// Net settled: 20.00 + 4.00 - 1.50 = 22.50, from two sales and one refund.
		assertEquals("22.50", settled.getAuthorizedAmount());
		assertEquals("3 transactions settled", settled.getInternalMessage());
	}

	@Test
	void cardVaultTokenPaysInPlaceOfTheCard() {
		PayloadRequestEntity add = new PayloadRequestEntity();
		add.setTenderType("CREDIT");
		add.setTransType("TOKENADD");
		// Adding a token needs the card number and expiry; the returned token ends in the card's
		// last four digits.
		add.setCardNum("5454545454545454");
		add.setExpDate("1230");
		PayloadResponseEntity token = payments.generateCardVault(add);
		assertEquals(0, token.getResponseCode());
		assertTrue(token.getToken().endsWith("5454"));
		assertEquals("1230", token.getExpirationDate());

		PayloadRequestEntity modify = new PayloadRequestEntity();
		modify.setTenderType("CREDIT");
		modify.setTransType("TOKENMOD");
		modify.setToken(token.getToken());
		modify.setExpDate("0631");
		// Modifying the token changes only its expiry, and the response returns the new value.
		assertEquals("0631", payments.manageCardVault(modify).getExpirationDate());

		PayloadRequestEntity sale = card("CREDIT", "SALE", "9.99");
		// Track data is removed so the card can only come from the token; the masked PAN then
		// shows the tokenized card, not CARD.
		sale.setTrack2(null);
		sale.setToken(token.getToken());
		PayloadResponseEntity paid = payments.processCreditCard(sale);
		assertEquals(0, paid.getResponseCode());
		assertEquals("545454******5454", paid.getMaskedPan());
	}

	@Test
	void gatewayThatDoesNotAnswer() throws Exception {
		PaymentGatewayRepo rows = licensed.getBean(PaymentGatewayRepo.class);
		PaymentGatewayEntity row = rows.findAll().get(0);
		// Same dead-port set-up as the smart-card test, but checking the error code.
		try (ServerSocket closed = new ServerSocket(0)) {
			row.setPrimaryUrl("http://localhost:" + closed.getLocalPort() + "/");
		}
		rows.save(row);
		try {
			PaylinkException error = Assertions.assertThrows(PaylinkException.class,
					() -> payments.processCreditCard(card("CREDIT", "SALE", "1.00")));
			// E2201 is the code the payment service raises when the gateway cannot be reached.
			assertEquals("E2201", error.getErrorMessage().getErrors().get(0).getCode());
		} finally {
			row.setPrimaryUrl(gatewayUrl);
			rows.save(row);
		}
	}

	@Test
	void licenceAndProductCallsTheLicenceServerRefuses() {
		// The licence server started in set-up refuses validation, yet the product info and the
		// update checks below still return.
		assertEquals("REJECTED", licensed.getBean(LicenseService.class).validateLicense().getResultCode());
		PaylinkService paylink = licensed.getBean(PaylinkService.class);
		// Matches the ProductVersionId "1" written into the gateway row in set-up.
		assertEquals("1", paylink.getProductInfo().getProductVersionID());
		assertError(ErrorCode.NO_UPDATES_AVAILABLE, paylink::checkForUpdate);
		assertError(ErrorCode.NO_UPDATES_AVAILABLE, paylink::getUpdate);
	}

	@Test
	void brandingFetchedFromTheGatewayAndUnpacked() throws Exception {
		// One brand folder is laid out as blue/css/brand.css; the gateway serves it under brands/
		// as blue.zip.
		Path brands = Files.createTempDirectory("brands");
		Files.createDirectories(brands.resolve("blue").resolve("css"));
		Files.writeString(brands.resolve("blue").resolve("css").resolve("brand.css"), "body { color: blue; }");
		gateway.serveBrands(brands);
		Path location = Files.createTempDirectory("branding");

		licensed.getBean(PaylinkService.class).updateBranding(gatewayUrl + "brands/blue.zip", location.toString());

		// After unpacking, the file sits at css/brand.css directly under the target folder,
		// without the blue folder.
		assertEquals("body { color: blue; }", Files.readString(location.resolve("css").resolve("brand.css")));
	}

	@Test
	void certificateOfTheGatewaysTlsPortInstalled() throws Exception {
		int tlsPort = gateway.startTls(0);
		// A copy of the JDK's cacerts, so installing writes to this temporary file and leaves the
		// JDK's store unchanged.
		Path trustStore = Files.createTempFile("cacerts", "");
		Files.copy(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts"), trustStore,
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The previous value is kept so the property can be restored, or removed if it was unset,
		// once the install is done.
		String before = System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
		try {
			assertTrue(licensed.getBean(PaylinkService.class).installCertificate("https://localhost:" + tlsPort + "/"));
		} finally {
			if (before == null) {
				System.clearProperty("javax.net.ssl.trustStore");
			} else {
				System.setProperty("javax.net.ssl.trustStore", before);
			}
		}
		// The copy is reloaded from disk to confirm the certificate was actually written to the
		// file.
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = Files.newInputStream(trustStore)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		// The gateway's certificate is stored under the host name of the URL it was fetched from.
		assertTrue(keyStore.isCertificateEntry("localhost"));
	}

	/**
	 * With newPassword null this only carries the login, as for addAccount; otherwise the same
	 * value fills both the new and confirm fields.
	 */
	private static MerchantAccountInDTO account(String password, String newPassword) {
		MerchantAccountInDTO account = new MerchantAccountInDTO();
		account.setUsername("corner");
		account.setPassword(password);
		account.setNewPassword(newPassword);
		account.setConfirmPassword(newPassword);
		return account;
	}

	/**
	 * Wraps the checked exception from decrypt so the call can be used inside an expression.
	 */
	private static String currentPassword() {
		try {
			return CryptoUtil.decrypt(licensed.getBean(MerchantAccountRepo.class).findByUsernameIgnoreCase("corner").getPassword());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Merchant info sends the username and password it is given rather than relying on the stored
	 * account.
	 */
	private static PayloadRequestEntity merchantInfo(String password) {
		PayloadRequestEntity request = new PayloadRequestEntity();
		request.setUsername("corner");
		request.setPassword(password);
		request.setTransType("MERCHANT_INFO");
		return request;
	}

	/**
	 * Builds a swiped card request from CARD with no merchant credentials; callers add a reference
	 * number, fee, token or PIN data as each test needs.
	 */
	private static PayloadRequestEntity card(String tenderType, String transType, String amount) {
		PayloadRequestEntity request = new PayloadRequestEntity();
		request.setTenderType(tenderType);
		request.setTransType(transType);
		request.setAmount(amount);
		request.setTrack2(";" + CARD + "=29121010000?");
		request.setEntryMode("MAGNETICSWIPE");
		return request;
	}

	/**
	 * Every gift call uses the same card number, so activation, sale and balance all work on one
	 * card at the gateway.
	 */
	private static PayloadRequestEntity gift(String transType, String amount) {
		PayloadRequestEntity request = new PayloadRequestEntity();
		request.setTenderType("GIFT");
		request.setTransType(transType);
		request.setAmount(amount);
		request.setCardNum("6006491234567890");
		return request;
	}

	/**
	 * Returns a fresh checking-account sale of 12.00 each time, so a test can change a field
	 * without affecting the others.
	 */
	private static PayloadRequestEntity check() {
		PayloadRequestEntity request = new PayloadRequestEntity();
		request.setTenderType("CHECK");
		request.setTransType("SALE");
		request.setAmount("12.00");
		request.setAccountNum("000123456789");
		request.setTransitNum("021000021");
		request.setCheckNum("1001");
		request.setCheckAccountType("CHECKING");
		request.setNameOnCheck("JOHN DOE");
		return request;
	}

	/**
	 * Settles all approved credit transactions; it takes no amount.
	 */
	private static PayloadRequestEntity settlement() {
		PayloadRequestEntity request = new PayloadRequestEntity();
		request.setTenderType("CREDIT");
		request.setTransType("CAPTURE_ALL");
		return request;
	}
}
