/*
 * Builds a BeanMapper with new, outside any Spring context, so it loads its own mapping
 * configuration. Each test builds small entity, DTO or JAXB object graphs in memory, maps them one
 * way and often back, and checks the fields that change name, the nested collections, and the ids
 * taken from associated objects. No database takes part. The card-BIN test also checks that a flat
 * list of ranges becomes a map of lists keyed by range type, and that mapping back rebuilds the
 * list.
 */
package com.pelreria.paylink.service.dozer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.pelreria.paylink.persist.entity.CardbinIssuerEntity;
import com.pelreria.paylink.persist.entity.CardbinRangeEntity;
import com.pelreria.paylink.persist.entity.CardbinRangeTypeEntity;
import com.pelreria.paylink.persist.entity.HardwareEntity;
import com.pelreria.paylink.persist.entity.HardwareSettingEntity;
import com.pelreria.paylink.persist.entity.MACustomFieldEntity;
import com.pelreria.paylink.persist.entity.MerchantAccountEntity;
import com.pelreria.paylink.persist.entity.PaymentGatewayEntity;
import com.pelreria.paylink.persist.entity.PermissionEntity;
import com.pelreria.paylink.persist.entity.RoleEntity;
import com.pelreria.paylink.persist.entity.SecurityQuestionEntity;
import com.pelreria.paylink.persist.entity.TransactionHistoryEntity;
import com.pelreria.paylink.persist.entity.UserEntity;
import com.pelreria.paylink.persist.entity.UserPermissionEntity;
import com.pelreria.paylink.persist.entity.UserRoleEntity;
import com.pelreria.paylink.service.dto.CardBinIssuerDTO;
import com.pelreria.paylink.service.dto.CardBinRangeDTO;
import com.pelreria.paylink.service.dto.HardwareDTO;
import com.pelreria.paylink.service.dto.HardwareSettingDTO;
import com.pelreria.paylink.service.dto.LicenseOutDTO;
import com.pelreria.paylink.service.dto.TransactionHistoryDTO;
import com.pelreria.paylink.service.dto.UserPermissionDTO;
import com.pelreria.paylink.service.jaxb.Account;
import com.pelreria.paylink.service.jaxb.User;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The mappings of dozer-mapping.xml: the field pairs whose names differ on the two sides, the
 * card-BIN range converter, and LocalDateTime.
 */
class BeanMapperTest {

	/**
	 * JUnit creates a new test instance for each test method by default, so each test gets a fresh
	 * mapper.
	 */
	private final BeanMapper beanMapper = new BeanMapper();

	@Test
	void licenceReplyUrlsBecomeTheGatewayUrls() {
		LicenseOutDTO reply = new LicenseOutDTO();
		reply.setLicenseKey("KEY-1");
		// liveUrl1 becomes primaryUrl and liveUrl2 becomes failOverUrl; the license key has the
		// same name on both sides.
		reply.setLiveUrl1("http://localhost:20901/primary");
		reply.setLiveUrl2("http://localhost:20902/failover");

		PaymentGatewayEntity gateway = beanMapper.map(reply, PaymentGatewayEntity.class);

		assertEquals("KEY-1", gateway.getLicenseKey());
		assertEquals("http://localhost:20901/primary", gateway.getPrimaryUrl());
		assertEquals("http://localhost:20902/failover", gateway.getFailOverUrl());
	}

	@Test
	void transactionTypeMapsBothWays() {
		TransactionHistoryEntity entity = new TransactionHistoryEntity();
		entity.setTransactionType("SALE");

		TransactionHistoryDTO dto = beanMapper.map(entity, TransactionHistoryDTO.class);
		// transactionType on the entity becomes transType on the DTO, and the second mapping below
		// reverses it.
		assertEquals("SALE", dto.getTransType());

		dto.setTransType("REFUND");
		assertEquals("REFUND", beanMapper.map(dto, TransactionHistoryEntity.class).getTransactionType());
		// A null source gives null instead of an empty DTO or an exception; the cast to Object
		// picks the map overload.
		assertNull(beanMapper.map((Object) null, TransactionHistoryDTO.class));
	}

	@Test
	void issuerRangesAreGroupedByRangeType() {
		CardbinIssuerEntity issuer = new CardbinIssuerEntity();
		issuer.setCardbinIssuerId(4);
		issuer.setName("Visa");
		// Two Credit Card ranges and one Debit Card range, in this order; the numbers only mark
		// which range ends up where.
		issuer.setCardbinRanges(Arrays.asList(range(issuer, "Credit Card", 400000, 499999),
				range(issuer, "Debit Card", 450000, 450099), range(issuer, "Credit Card", 410000, 410999)));

		CardBinIssuerDTO dto = beanMapper.map(issuer, CardBinIssuerDTO.class);

		// The map is keyed by range-type name. Each list keeps the order of the source list, so
		// the 400000–499999 range comes before the 410000–410999 one.
		List<CardBinRangeDTO> credit = dto.getCardBinRanges().get("Credit Card");
		assertEquals(2, credit.size());
		assertEquals(Integer.valueOf(400000), credit.get(0).getMin());
		assertEquals(Integer.valueOf(499999), credit.get(0).getMax());
		// The issuer id 4 is copied from the parent issuer into each range DTO.
		assertEquals(Integer.valueOf(4), credit.get(0).getCardbinIssuerId());
		assertEquals(Integer.valueOf(450099), dto.getCardBinRanges().get("Debit Card").get(0).getMax());

		CardbinIssuerEntity back = beanMapper.map(dto, CardbinIssuerEntity.class);
		// Mapping back flattens the map into one list of all 3 ranges, and each range points again
		// to an issuer carrying id 4.
		assertEquals(3, back.getCardbinRanges().size());
		assertEquals(Integer.valueOf(4), back.getCardbinRanges().get(0).getCardbinIssuer().getCardbinIssuerId());
	}

	@Test
	void permissionNameHardwareSettingIdsAndTimes() {
		PermissionEntity permission = new PermissionEntity();
		permission.setName("SALE");
		// The DTO's permissionName comes from the name of the nested PermissionEntity.
		assertEquals("SALE", beanMapper.map(new UserPermissionEntity(permission, new UserEntity()), UserPermissionDTO.class)
				.getPermissionName());

		LocalDateTime modified = LocalDateTime.of(2024, 5, 1, 10, 30);
		HardwareEntity hardware = new HardwareEntity();
		hardware.setId(6);
		hardware.setLastModifiedTime(modified);
		HardwareSettingEntity setting = new HardwareSettingEntity();
		setting.setHardwareSettingId(17);
		setting.setHardware(hardware);
		setting.setKey("baudRate");
		hardware.setHardwareSetting(Collections.singletonList(setting));

		HardwareDTO hardwareDTO = beanMapper.map(hardware, HardwareDTO.class);
		// assertSame shows that the mapper passes the same LocalDateTime instance through rather
		// than a new one.
		assertSame(modified, hardwareDTO.getLastModifiedTime());
		HardwareSettingDTO dto = hardwareDTO.getHardwareSetting().get(0);
		// hardwareSettingId becomes id, and the parent hardware's id 6 becomes hardwareId.
		assertEquals(Integer.valueOf(17), dto.getId());
		assertEquals(Integer.valueOf(6), dto.getHardwareId());
		// The reverse mapping puts the DTO's id back into hardwareSettingId.
		assertEquals(Integer.valueOf(17), beanMapper.map(dto, HardwareSettingEntity.class).getHardwareSettingId());
	}

	@Test
	void siteConfigurationUserAndAccountMapBothWays() {
		RoleEntity role = new RoleEntity();
		role.setRoleId(2);
		UserEntity user = new UserEntity();
		user.setUsername("clerk");
		user.setSecurityQuestion(new SecurityQuestionEntity(3));
		user.setUserRoles(Collections.singletonList(new UserRoleEntity(role, user)));

		// The role id 2 and the security question id 3 are read from associated objects and
		// flattened into plain fields of the JAXB User.
		User exported = beanMapper.map(user, User.class);
		assertEquals(Integer.valueOf(2), exported.getRoleId());
		assertEquals(Integer.valueOf(3), exported.getSecurityQuestionId());
		UserEntity imported = beanMapper.map(exported, UserEntity.class);
		// Importing builds a new UserRole and a new SecurityQuestion from the flat ids, so the ids
		// survive the round trip.
		assertEquals(Integer.valueOf(2), imported.getUserRoles().get(0).getRole().getRoleId());
		assertEquals(Integer.valueOf(3), imported.getSecurityQuestion().getSecurityQuestionId());

		MerchantAccountEntity account = new MerchantAccountEntity();
		account.setUsername("shop1");
		account.setDefault(true);
		MACustomFieldEntity field = new MACustomFieldEntity();
		field.setmACustomFieldName("MerchantCode");
		field.setmACustomFieldValue("M100");
		field.setMerchantAccount(account);
		account.setMaCustomFields(Collections.singletonList(field));

		// The entity's list of custom fields goes into a wrapper object on the JAXB side, which
		// holds the list under getCustomField.
		Account exportedAccount = beanMapper.map(account, Account.class);
		assertEquals("M100", exportedAccount.getMaCustomFields().getCustomField().get(0).getmACustomFieldValue());
		MerchantAccountEntity importedAccount = beanMapper.map(exportedAccount, MerchantAccountEntity.class);
		assertEquals("MerchantCode", importedAccount.getMaCustomFields().get(0).getmACustomFieldName());
		// The default flag, which uses isDefault rather than a get-prefixed getter, survives the
		// round trip.
		assertEquals(true, importedAccount.isDefault());
	}

	/**
	 * Each call creates a new range-type object carrying only its name. The two Credit Card ranges
	 * therefore have different type objects with equal names, so the grouping must go by name.
	 */
	private static CardbinRangeEntity range(CardbinIssuerEntity issuer, String type, int min, int max) {
		CardbinRangeTypeEntity rangeType = new CardbinRangeTypeEntity();
		rangeType.setRangeType(type);
		CardbinRangeEntity range = new CardbinRangeEntity();
		range.setCardbinIssuer(issuer);
		range.setCardbinRangeType(rangeType);
		range.setMinRange(min);
		range.setMaxRange(max);
		return range;
	}
}
