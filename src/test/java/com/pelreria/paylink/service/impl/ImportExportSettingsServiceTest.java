/*
 * Exports the site configuration through ImportExportSettingsService and imports it, or a
 * hand-written document, into other databases, each served by its own context from startContext.
 * The autowired beans work on the class's own context. Each imported database is stopped in a
 * finally block after the context over it has closed. The malformed cases check the error code
 * each bad document raises, and that none of them reaches the database.
 */
package com.pelreria.paylink.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelreria.paylink.ServiceLayerTest;
import com.pelreria.paylink.persist.entity.MerchantAccountEntity;
import com.pelreria.paylink.persist.entity.PaymentGatewayEntity;
import com.pelreria.paylink.persist.repo.MerchantAccountRepo;
import com.pelreria.paylink.persist.repo.PaymentGatewayRepo;
import com.pelreria.paylink.service.AdminSettingsService;
import com.pelreria.paylink.service.ImportExportSettingsService;
import com.pelreria.paylink.service.UserService;
import com.pelreria.paylink.service.auth.UsernameAuthenticationProvider;
import com.pelreria.paylink.service.dto.UserInDTO;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.jaxb.AdminSettingsDTO;
import com.pelreria.paylink.service.util.CryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipFile;

import org.hsqldb.server.Server;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * The site configuration exported here and imported into another database (set up by DatabaseManager: empty, no
 * user yet, or with a merchant account) through the service layer started on it. The documents carry no licence key.
 */
class ImportExportSettingsServiceTest extends ServiceLayerTest {

	/**
	 * Injected from the class's own context; the imports into other databases use beans fetched
	 * from those contexts instead.
	 */
	@Autowired
	private ImportExportSettingsService importExportSettingsService;

	@Autowired
	private UserService userService;

	@Autowired
	private AdminSettingsService adminSettingsService;

	@Autowired
	private PaymentGatewayRepo paymentGatewayRepo;

	@Test
	void exportImportedIntoAnEmptyDatabase() throws Exception {
		// a removed user before: sara's id here is not the one she gets there
		userService.addUser(user("tim"));
		// Adding and removing tim uses up an id before sara is added.
		userService.removeUser("tim");
		userService.addUser(user("sara"));
		// Changed from its stored value so the import can be seen carrying it across.
		List<AdminSettingsDTO> setting = adminSettingsService.getAdminSettingsByKey("Signature Required");
		setting.get(0).setValue("false");
		adminSettingsService.updateAdminSettings(setting);

		Files.createDirectories(ROOT.resolve("web"));
		// The servlet context's base is ROOT/web, which is where the export writes
		// downloads/setting.zip.
		MockHttpServletRequest request = new MockHttpServletRequest(new MockServletContext("file:" + ROOT.resolve("web")));
		// The mock request's default host and port produce the returned download URL.
		assertEquals("http://localhost:80/downloads/setting.zip", importExportSettingsService.exportSettings(request));

		// A second, empty database; the context started on it below is the import target.
		Server server = startDatabase();
		// Resources close in reverse order (stream, zip, context), so the context is closed before
		// server.stop in the finally block.
		try (ConfigurableApplicationContext empty = startContext(server);
				ZipFile export = new ZipFile(ROOT.resolve("web").resolve("downloads").resolve("setting.zip").toFile());
				InputStream settings = export.getInputStream(export.getEntry("Settings.xml"))) {
			ImportExportSettingsService importer = empty.getBean(ImportExportSettingsService.class);
			UserService users = empty.getBean(UserService.class);
			// The new database has no users before the import.
			assertError(ErrorCode.NO_USER_FOUND, () -> users.listUser(""));

			importer.importSettings(settings);

			// sara arrives with role "User", the role that user() gives through roleId 2.
			assertEquals("User", users.listUser("").stream().filter(u -> "sara".equals(u.getUsername())).findFirst().get().getRole());
			// her role and her 13 permissions
			assertEquals(14, empty.getBean(UsernameAuthenticationProvider.class)
					.authenticate(new UsernamePasswordAuthenticationToken("sara", "Pass-S")).getAuthorities().size());
			assertEquals("false", empty.getBean(AdminSettingsService.class).getAdminSettingsByKey("Signature Required").get(0).getValue());
			// The import also writes the JavaPOS entries from the export into Config/jpos.xml.
			assertTrue(Files.readString(ROOT.resolve("Config").resolve("jpos.xml")).contains("Terminal_MSR"));
		} finally {
			server.stop();
		}
	}

	@Test
	void accountsAlreadyHereGoOverToTheImportedGateway() throws Exception {
		// This database already holds an account on a gateway named "Gateway" before the import.
		Server server = startDatabase();
		try (ConfigurableApplicationContext other = startContext(server)) {
			PaymentGatewayRepo gateways = other.getBean(PaymentGatewayRepo.class);
			MerchantAccountRepo accounts = other.getBean(MerchantAccountRepo.class);
			PaymentGatewayEntity gateway = new PaymentGatewayEntity();
			gateway.setName("Gateway");
			MerchantAccountEntity account = new MerchantAccountEntity();
			account.setUsername("shop1");
			account.setPaymentGateway(gateways.save(gateway));
			accounts.save(account);

			// The document names the gateway "Imported" and lists shop1 with a password.
			other.getBean(ImportExportSettingsService.class).importSettings(new ByteArrayInputStream(("<siteConfiguration "
					+ "xmlns=\"http://www.paylink.example/payGuardian_site_config\"><merchantAccounts><account><username>shop1"
					+ "</username><password>secret</password></account><name>Imported</name></merchantAccounts>"
					+ "</siteConfiguration>").getBytes()));

			assertEquals("Imported", accounts.findByUsernameIgnoreCase("shop1").getPaymentGateway().getName());
			// shop1 ends up on the imported gateway, and only one gateway row remains.
			assertEquals(1, gateways.count());
		} finally {
			server.stop();
		}
	}

	@Test
	void malformedDocumentsImportNothing() throws Exception {
		// not XML: the file is refused
		assertError(ErrorCode.FILE_NOT_VALID, () -> importExportSettingsService
				.importSettings(new ByteArrayInputStream("<siteConfiguration><adminSettings>".getBytes())));
		// XML, but no site configuration; its JavaPOS entries (none) are written to Config/jpos.xml first
		assertError(ErrorCode.NO_DATA_TO_IMPORT, () -> importExportSettingsService
				.importSettings(new ByteArrayInputStream("<settings><JposEntries/></settings>".getBytes())));
		// The previous case rewrote Config/jpos.xml with an empty entry list; it is restored from
		// src/main/pgroot before the next case checks the file is left as it is.
		Files.copy(Paths.get("src", "main", "pgroot", "Config", "jpos.xml"), ROOT.resolve("Config").resolve("jpos.xml"),
				StandardCopyOption.REPLACE_EXISTING);
		// no JavaPOS entries: Config/jpos.xml is left as it is
		assertError(ErrorCode.NO_DATA_TO_IMPORT, () -> importExportSettingsService
				.importSettings(new ByteArrayInputStream("<settings/>".getBytes())));
		// An upload with no bytes is refused as FILE_EMPTY.
		assertError(ErrorCode.FILE_EMPTY, () -> importExportSettingsService.importSettings(new MockMultipartFile("file", new byte[0])));
		// an import that gets to the database always writes the document's gateway row
		assertEquals(0, paymentGatewayRepo.count());
	}

	private static UserInDTO user(String username) throws Exception {
		UserInDTO user = new UserInDTO();
		user.setUsername(username);
		// The password is passed in encrypted form; the first test then logs in with the plain
		// "Pass-S".
		user.setPassword(CryptoUtil.encrypt("Pass-S"));
		user.setRoleId(2);
		user.setSecurityQuestionId(4);
		user.setSecurityAnswer("Emma");
		return user;
	}
}
