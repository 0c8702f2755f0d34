/*
 * Runs the data services against the seeded test database: card-BIN issuers and ranges,
 * transaction history with its date and page filters, the audit trail written on saves and
 * deletes, and receipt templates filled from a payment response. Tests that add issuers, ranges or
 * transactions remove them again, so the seeded bins and an empty history hold for the others. The
 * audit test puts a user in the security context, and logOut clears it after every test. day turns
 * a LocalDate into a Date at midnight in the JVM's default zone, which one test shifts while it
 * runs.
 */
package com.pelreria.paylink.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelreria.paylink.ServiceLayerTest;
import com.pelreria.paylink.payment.service.PayloadResponseEntity;
import com.pelreria.paylink.persist.entity.AuditTrailEntity;
import com.pelreria.paylink.persist.repo.AuditTrailRepo;
import com.pelreria.paylink.persist.repo.CardBinRangeTypeRepo;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.CardBinIssuerService;
import com.pelreria.paylink.service.CardBinRangeService;
import com.pelreria.paylink.service.HardwareService;
import com.pelreria.paylink.service.TemplateService;
import com.pelreria.paylink.service.TransactionHistoryService;
import com.pelreria.paylink.service.auth.UserPrincipal;
import com.pelreria.paylink.service.dto.AuditHistoryDTO;
import com.pelreria.paylink.service.dto.CardBinIssuerDTO;
import com.pelreria.paylink.service.dto.CardBinRangeDTO;
import com.pelreria.paylink.service.dto.CardBinRangeTypeDTO;
import com.pelreria.paylink.service.dto.ReceiptTemplateDTO;
import com.pelreria.paylink.service.dto.TransactionHistoryDTO;
import com.pelreria.paylink.service.dto.TransactionHistoryResponseDTO;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.util.PaylinkPageRequest;
import com.pelreria.paylink.service.util.TemplateUtil;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class DataServiceTest extends ServiceLayerTest {

	@Autowired
	private CardBinIssuerService cardBinIssuerService;

	@Autowired
	private CardBinRangeService cardBinRangeService;

	@Autowired
	private CardBinRangeTypeRepo cardBinRangeTypeRepo;

	@Autowired
	private TransactionHistoryService transactionHistoryService;

	@Autowired
	private AuditLogService auditLogService;

	@Autowired
	private AuditTrailRepo auditTrailRepo;

	@Autowired
	private TemplateService templateService;

	@Autowired
	private HardwareService hardwareService;

	/**
	 * Runs after every test so an authentication set by one test does not carry into the next.
	 */
	@AfterEach
	void logOut() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void cardBinsLoadedAtStartFindTheIssuer() {
		List<CardBinIssuerDTO> issuers = cardBinIssuerService.getAllCardBinIssers();
		// Issuers come back sorted by name, and index 3 below relies on this order to pick Visa.
		assertEquals(List.of("American Express", "Discover", "MasterCard", "Visa"),
				issuers.stream().map(CardBinIssuerDTO::getName).collect(Collectors.toList()));
		// The Visa issuer's ranges are grouped by range type name, and the key order is asserted
		// too: Credit Card before Debit Card.
		assertEquals(List.of("Credit Card", "Debit Card"), List.copyOf(issuers.get(3).getCardBinRanges().keySet()));
		// A six-digit BIN resolves to the issuer whose seeded range holds it: 455555 to Visa and
		// 371234 to American Express, while 999999 lies in no range and fails with
		// ISSUER_NOT_EXISTS.
		assertEquals("Visa", cardBinIssuerService.getCardbinIsserByRange(455555).getName());
		assertEquals("American Express", cardBinIssuerService.getCardbinIsserByRange(371234).getName());
		assertError(ErrorCode.ISSUER_NOT_EXISTS, () -> cardBinIssuerService.getCardbinIsserByRange(999999));

		Integer id = cardBinIssuerService.addCardBinIssuer("Local Gift").getCardbinIssuerId();
		// The lookup by name ignores case: the issuer was added as Local Gift and is found as
		// local gift.
		assertTrue(cardBinIssuerService.isIssuerExist("local gift"));
		cardBinIssuerService.deleteCardBinIssuer(id);
		assertFalse(cardBinIssuerService.isIssuerExist("Local Gift"));
	}

	@Test
	void rangesOfAnIssuerLieInsideItsIssuerRange() {
		// A fresh issuer keeps this test's ranges apart from the seeded ones, so the cleanup can
		// pick them out by issuer id.
		Integer issuer = cardBinIssuerService.addCardBinIssuer("Range Bank").getCardbinIssuerId();
		try {
			// The Issuer Range row sets the bounds, 600000 to 600999, that later ranges of the
			// same issuer are checked against; 600100 to 600199 fits inside them.
			cardBinRangeService.addCardBingRange(range(issuer, "Issuer Range", 600000, 600999));
			cardBinRangeService.addCardBingRange(range(issuer, "Credit Card", 600100, 600199));
			// 600900 to 601100 starts inside the issuer range but ends past 600999, so the add is
			// refused.
			assertError(ErrorCode.ADD_RANGE_MIN_MAX_RANGE_BEYOND_ISSUER_RANGE,
					() -> cardBinRangeService.addCardBingRange(range(issuer, "Credit Card", 600900, 601100)));
		} finally {
			// Runs even when an assertion fails, dropping the issuer's ranges before the issuer
			// itself is deleted.
			cardBinRangeService.getAllCardBinRanges().stream().filter(r -> issuer.equals(r.getCardbinIssuerId()))
					.forEach(r -> cardBinRangeService.dropCardBinRange(r.getCardbinRangeId()));
			cardBinIssuerService.deleteCardBinIssuer(issuer);
		}
	}

	@Test
	void transactionStoredInTheHourAfterMidnightIsFoundByDate() {
		// The default zone is saved so the finally block can restore it; LocalDate.now and day
		// below both read the default zone.
		TimeZone zone = TimeZone.getDefault();
		// a zone whose clock reads 00:30 now
		int minutes = Math.floorMod(30 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60, 24 * 60);
		// Worked case: at 10:00 UTC, minutes is floorMod(30 - 600, 1440) = 870, and since that is
		// above 720 it becomes 870 - 1440 = -570, an offset of -09:30 where the clock reads 00:30.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((minutes > 12 * 60 ? minutes - 24 * 60 : minutes) * 60)));
		try {
			insert("CREDIT", "SALE", "A200", null);
			LocalDate today = LocalDate.now();
			// The range runs from yesterday's midnight to today's midnight in the shifted zone,
			// yet the row stored half an hour after today's midnight is counted.
			assertEquals(1, transactionHistoryService.getTransactionHistory(1, new PaylinkPageRequest(1, 10), "ALL", "ALL",
					day(today.minusDays(1)), day(today), null, "A200", null, null).getTotal());
		} finally {
			// The zone is restored before the cleanup and before anything else runs in this JVM.
			TimeZone.setDefault(zone);
			transactionHistoryService.deleteTransactionHistory();
		}
	}

	@Test
	void transactionHistory() {
		// The id of the first row is kept for the update and for the lookup after the delete.
		Integer id = insert("CREDIT", "SALE", "A100", "2024-03-01 10:00:00.123");
		insert("CREDIT", "REFUND", "A101", "2024-03-05 11:00:00.000");
		insert("DEBIT", "SALE", "A102", "2024-03-09 12:00:00.000");

		// Page 1 of size 10 with tender type CREDIT returns only A100 and A101.
		TransactionHistoryResponseDTO credit = transactionHistoryService.getTransactionHistory(1, new PaylinkPageRequest(1, 10),
				"CREDIT", "ALL", null, null, null, null, null, null);
		// Values come back reformatted: CREDIT as Credit, SALE as Sale, and dates without
		// milliseconds, so 10:00:00.123 becomes 10:00:00.
		assertEquals(List.of("A100 Credit Sale 2024-03-01 10:00:00", "A101 Credit Refund 2024-03-05 11:00:00"),
				credit.getTransactionHistory().stream().map(t -> t.getAuthorizationCode() + " " + t.getTenderType() + " "
						+ t.getTransType() + " " + t.getIsoTransactionDate()).collect(Collectors.toList()));
		// two in the days from March 2 to 9, one a page
		TransactionHistoryResponseDTO secondPage = transactionHistoryService.getTransactionHistory(2, new PaylinkPageRequest(2, 1),
				"ALL", "ALL", day(LocalDate.of(2024, 3, 2)), day(LocalDate.of(2024, 3, 9)), null, null, null, null);
		// A101 on March 5 and A102 at noon on March 9 both match even though the end Date is
		// midnight of March 9; getTotal counts both, while page 2 of size 1 holds one.
		assertEquals(2, secondPage.getTotal());
		assertEquals(1, secondPage.getTransactionHistory().size());

		TransactionHistoryDTO update = new TransactionHistoryDTO();
		update.setStatus("VOIDED");
		// Only the status is set in the DTO, and the asserts below show the stored transaction
		// type left as SALE.
		transactionHistoryService.updateTransactionHistory(id.toString(), update);
		assertEquals("VOIDED", transactionHistoryService.getTransactionHistoryById(id).getStatus());
		assertEquals("SALE", transactionHistoryService.getTransactionHistoryById(id).getTransType());

		transactionHistoryService.deleteTransactionHistory();
		assertError(ErrorCode.DATABASE_VALUE_NOT_FOUND, () -> transactionHistoryService.getTransactionHistoryById(id));
	}

	@Test
	void auditTrailOfSavesDeletesAndLoggedEvents() {
		UserPrincipal user = new UserPrincipal();
		user.setUserId(7);
		user.setUsername("auditor");
		// With this principal in the context, the audit rows and logged events carry auditor as
		// their modifier.
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, List.of()));

		Integer id = cardBinIssuerService.addCardBinIssuer("Audit Bank").getCardbinIssuerId();
		cardBinIssuerService.deleteCardBinIssuer(id);
		// Rows come newest first, so the DELETE row precedes the SAVE row for the same issuer id.
		List<AuditTrailEntity> rows = auditTrailRepo.findByEntityNameAndEntityIdOrderByAuditTrailIdDesc("CardbinIssuerEntity", id);
		assertEquals(List.of("DELETE", "SAVE"), rows.stream().map(AuditTrailEntity::getAction).collect(Collectors.toList()));
		// The SAVE row has an empty old value and the entity as JSON for its new value, and the
		// DELETE row's old value repeats that JSON.
		assertEquals("", rows.get(1).getOldValue());
		assertTrue(rows.get(1).getNewValue().contains("\"name\":\"Audit Bank\""), rows.get(1).getNewValue());
		assertEquals(rows.get(1).getNewValue(), rows.get(0).getOldValue());
		assertEquals("auditor", rows.get(0).getModifiedBy());
		// a list save: the card-BIN ranges loaded at start
		assertEquals("SAVE", auditTrailRepo.findByEntityNameAndEntityIdOrderByAuditTrailIdDesc("CardbinRangeEntity", 1).get(0).getAction());

		// the events the services log, by user and day
		Date today = day(LocalDate.now());
		// Using the same day as start and end returns today's events, so the end date takes in
		// that whole day.
		AuditHistoryDTO history = auditLogService.getAuditLogHistoryDTO(1, new PaylinkPageRequest(1, 10), today, today, "auditor");
		assertEquals(List.of("Successfully added Issuer Audit Bank", "Issuer deleted Successfully"),
				history.getAuditLogs().stream().map(a -> a.getNewValue()).collect(Collectors.toList()));
		assertEquals(0, auditLogService.getAuditLogHistoryDTO(1, new PaylinkPageRequest(1, 10), day(LocalDate.of(2024, 3, 1)), day(LocalDate.of(2024, 3, 2)),
				"auditor").getTotal());
	}

	@Test
	void receiptTemplatesFilledFromAPaymentResponse() {
		// Only the fields set here reach the template; the rest print empty, as Entry and
		// Reference show.
		PayloadResponseEntity response = new PayloadResponseEntity();
		response.setCardType("VISA");
		response.setMaskedPan("XXXXXXXXXXXX1111");
		response.setTransType("SALE");
		response.setOriginalAmount("12.50");
		response.setAuthorizationCode("A100");
		response.setIsoTransactionDate("2024-03-01 14:05:06.000");
		response.setPinVerified("Ok");
		// the printer's templates, Config/*-Template.txt under pg.root
		Map<String, String> templates = TemplateUtil.getfilesPath(hardwareService.getHardwareById(5).getHardwareDTO());

		ReceiptTemplateDTO receipt = templateService.getTemplates(templates, response);
		// The date 2024-03-01 14:05:06.000 prints as 01-03-2024 02.05.06: day first, a 12-hour
		// hour, and dots between the time parts.
		assertEquals("CUSTOMER COPY<br />Date: 01-03-2024 02.05.06<br />Type: SALE<br />Card: VISA<br />Account: XXXXXXXXXXXX1111<br />"
				+ "Entry: <br />Amount: 12.50<br />Auth Code: A100<br />Reference: <br />Remaining: <br />Result: <br />",
				receipt.getCustReceipt());
		// a verified PIN takes the signature line off the merchant copy
		assertTrue(receipt.getMerchReceipt().startsWith("MERCHANT COPY<br />"));
		assertFalse(receipt.getMerchReceipt().contains("Signature"));

		// The map from getfilesPath accepts put, and pointing the customer template at an absent
		// file makes the whole call fail.
		templates.put("CustomerCopyTemplate", ROOT.resolve("none.txt").toString());
		assertError(ErrorCode.TEMPLATE_NOT_FOUNT, () -> templateService.getTemplates(templates, response));
	}

	/**
	 * Returns the id the service gives the stored row; a null date is passed on as it is.
	 */
	private Integer insert(String tenderType, String transType, String authorizationCode, String date) {
		TransactionHistoryDTO transaction = new TransactionHistoryDTO();
		transaction.setTenderType(tenderType);
		transaction.setTransType(transType);
		transaction.setAuthorizationCode(authorizationCode);
		transaction.setIsoTransactionDate(date);
		return transactionHistoryService.insertTransactionHistory(transaction).getTransactionHistoryID();
	}

	/**
	 * The range type is looked up by name so that the DTO carries the seeded type's id.
	 */
	private CardBinRangeDTO range(Integer issuer, String type, int min, int max) {
		CardBinRangeTypeDTO rangeType = new CardBinRangeTypeDTO();
		rangeType.setCardbinRangeTypeId(cardBinRangeTypeRepo.findByRangeType(type).getCardbinRangeTypeId());
		rangeType.setRangeType(type);
		CardBinRangeDTO range = new CardBinRangeDTO();
		range.setCardbinIssuerId(issuer);
		range.setCardbinRangeType(rangeType);
		range.setMin(min);
		range.setMax(max);
		return range;
	}

	/**
	 * Gives midnight of the given day in the current default zone, so inside the zone test it
	 * follows the shifted zone.
	 */
	private static Date day(LocalDate day) {
		return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
