/*
 * Checks XmlParserUtil in both directions: a sample site-configuration document is unmarshalled
 * into PayLinkSettings, read through its getters, then marshalled and reparsed. The tests also
 * cover a malformed document, lookup of single tag values in raw reply text, and text bound
 * through CdataAdapter. Each test is independent, and the only shared state is the constant
 * document text.
 */
package com.pelreria.paylink.service.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelreria.paylink.service.dto.CdataAdapter;
import com.pelreria.paylink.service.exception.ServerErrorException;
import com.pelreria.paylink.service.jaxb.Account;
import com.pelreria.paylink.service.jaxb.PayLinkSettings;
import com.pelreria.paylink.service.jaxb.User;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.junit.jupiter.api.Test;

/**
 * The site-configuration document read through XmlParserUtil, and written back; a value bound with the CDATA adapter.
 */
class XmlParserUtilTest {

	/**
	 * One entry per list keeps every index at 0; the URL and name elements sit inside
	 * merchantAccounts, and UserPermission sits directly under the root, which is where the
	 * getters used below expect them.
	 */
	private static final String SITE_CONFIGURATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<siteConfiguration xmlns=\"http://www.paylink.example/payGuardian_site_config\">\n"
			+ "  <adminSettings>\n"
			+ "    <adminSetting><adminSettingId>3</adminSettingId><category>BCPG_General</category>"
			+ "<key>Pin Bypass Enabled</key><value>true</value></adminSetting>\n"
			+ "  </adminSettings>\n"
			+ "  <hardwareConfig>\n"
			+ "    <hardware><id>1</id><name>Terminal</name><category>PinPad</category><isSelected>true</isSelected>"
			+ "<logicalName>Terminal_PP</logicalName></hardware>\n"
			+ "  </hardwareConfig>\n"
			+ "  <hardwareSettings>\n"
			+ "    <hardwareSetting><hardwareSettingId>2</hardwareSettingId><hardwareId>1</hardwareId>"
			+ "<key>deviceBus</key><value>RS232</value><isSelected>false</isSelected></hardwareSetting>\n"
			+ "  </hardwareSettings>\n"
			+ "  <merchantAccounts>\n"
			+ "    <account><username>shop1</username><password>secret</password><token>DEFAULT</token>"
			+ "<isDefault>true</isDefault><customFields><customField><mACustomFieldName>MerchantCode</mACustomFieldName>"
			+ "<mACustomFieldValue>M100</mACustomFieldValue></customField></customFields></account>\n"
			+ "    <name>Gateway</name><PRIMARY_URL>http://localhost:20900/gateway</PRIMARY_URL>\n"
			+ "  </merchantAccounts>\n"
			+ "  <tenderTypes><tenderType><tenderTypeId>1</tenderTypeId><isEnable>false</isEnable></tenderType></tenderTypes>\n"
			+ "  <userAccounts>\n"
			+ "    <user><username>clerk</username><securityQuestionId>2</securityQuestionId><roleId>1</roleId>"
			+ "<isActive>true</isActive></user>\n"
			+ "  </userAccounts>\n"
			+ "  <UserPermission><userPermissionId>5</userPermissionId><userId>7</userId><permissionId>3</permissionId></UserPermission>\n"
			+ "</siteConfiguration>\n";

	@Test
	void siteConfigurationIsReadAndWrittenBack() {
		// The document declares a default namespace, so the parse only succeeds if the JAXB types
		// bind their elements in that namespace.
		PayLinkSettings settings = XmlParserUtil.parseXmlResponse(SITE_CONFIGURATION, PayLinkSettings.class);

		assertEquals("Pin Bypass Enabled", settings.getAdminSettings().getAdminSetting().get(0).getKey());
		assertEquals(Integer.valueOf(3), settings.getAdminSettings().getAdminSetting().get(0).getAdminSettingId());
		assertEquals("Terminal_PP", settings.getHardwareTab().getHardware().get(0).getLogicalName());
		assertEquals(Integer.valueOf(1), settings.getHardwareSettings().gethardwareSetting().get(0).getHardwareId());
		// A nested customFields list, checked through getMaCustomFields, shows that account
		// children deeper than one level are bound.
		Account account = settings.getMerchantAccounts().getAccount().get(0);
		assertTrue(account.isDefault());
		assertEquals("M100", account.getMaCustomFields().getCustomField().get(0).getmACustomFieldValue());
		assertEquals("http://localhost:20900/gateway", settings.getMerchantAccounts().getPrimaryUrl());
		assertEquals(Boolean.FALSE, settings.getTenderTypes().getTenderType().get(0).getIsEnable());
		User user = settings.getUserAccounts().getUser().get(0);
		assertEquals(Integer.valueOf(1), user.getRoleId());
		assertEquals(Integer.valueOf(2), user.getSecurityQuestionId());
		assertEquals(Integer.valueOf(3), settings.getUserPermissions().get(0).getPermissionId());

		// The written root must keep the same namespace declaration; the message argument prints
		// the whole output when the check fails.
		String written = XmlParserUtil.generateXML(settings);
		assertTrue(written.contains("siteConfiguration xmlns=\"http://www.paylink.example/payGuardian_site_config\""), written);
		// Writing, reparsing and writing again must give the identical string, so no value the
		// second parse reads is lost or changed between the two writes.
		assertEquals(written, XmlParserUtil.generateXML(XmlParserUtil.parseXmlResponse(written, PayLinkSettings.class)));
	}

	@Test
	void malformedDocumentIsAServerError() {
		// An unclosed root element cannot be parsed, and the failure must reach the caller as
		// ServerErrorException.
		assertThrows(ServerErrorException.class, () -> XmlParserUtil.parseXmlResponse("<siteConfiguration>", PayLinkSettings.class));
	}

	@Test
	void tagsAreLookedUp() {
		// The reply has a namespaced root, an element with text, and an empty self-closing
		// element, and the lookup works on the raw text.
		String reply = "<ErrorResponse xmlns=\"x\"><ResponseCode>23</ResponseCode><ResponseDescription/></ErrorResponse>";
		assertEquals("23", XmlParserUtil.retrieveFromXMLTag(reply, "ResponseCode", null));
		// A self-closing element yields "" rather than null, which keeps it distinct from a tag
		// that is absent.
		assertEquals("", XmlParserUtil.retrieveFromXMLTag(reply, "ResponseDescription", null));
		// Asking for the enclosing element returns its inner markup, starting at the first child.
		assertTrue(XmlParserUtil.retrieveFromXMLTag(reply, "ErrorResponse", null).startsWith("<ResponseCode>"));
		assertNull(XmlParserUtil.retrieveFromXMLTag(reply, "Auth", null));
	}

	/**
	 * A minimal root type lets CdataAdapter be tested apart from the site-configuration binding.
	 */
	@XmlRootElement(name = "note")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Note {
		@XmlJavaTypeAdapter(CdataAdapter.class)
		String text;
	}

	@Test
	void cdataTextIsReadAsItIsAndWrittenInCdataMarkers() throws Exception {
		// Inside a CDATA section "a<b" needs no escaping, and the parsed field holds the bare text
		// without the markers.
		assertEquals("a<b", XmlParserUtil.parseXmlResponse("<note><text><![CDATA[a<b]]></text></note>", Note.class).text);
		assertEquals("<![CDATA[a<b]]>", new CdataAdapter().marshal("a<b"));
	}
}
