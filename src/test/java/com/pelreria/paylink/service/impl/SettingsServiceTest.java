/*
 * Exercises the settings services on the seeded database and on stores outside it: admin settings
 * by category and key, the logging level and syslog target written into Config/logback.xml under
 * ROOT, hardware defaults, JavaPOS properties saved through the entry registry, tender types, AID
 * filters, and RMS hook slots in the Windows registry. Many writes are checked by a read along
 * another path (the file, the registry or another service call) to show the change landed there.
 * Saving values equal to the stored ones is refused with NO_CHANGES in both places this is tried.
 */
package com.pelreria.paylink.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelreria.paylink.ServiceLayerTest;
import com.pelreria.paylink.service.AdminSettingsService;
import com.pelreria.paylink.service.AidFilterService;
import com.pelreria.paylink.service.HardwareService;
import com.pelreria.paylink.service.HardwareSettingService;
import com.pelreria.paylink.service.RMSSettingService;
import com.pelreria.paylink.service.TenderTypeService;
import com.pelreria.paylink.service.dto.HardwareListDTO;
import com.pelreria.paylink.service.dto.HardwareSettingListDTO;
import com.pelreria.paylink.service.dto.RMSSettingDTO;
import com.pelreria.paylink.service.dto.SysLogDTO;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.jaxb.AdminSettingsDTO;
import com.pelreria.paylink.service.jaxb.TenderTypeDTO;
import com.pelreria.paylink.service.util.WinRegistry;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.xml.SimpleXmlRegPopulator;
import jpos.loader.JposServiceLoader;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SettingsServiceTest extends ServiceLayerTest {

	/**
	 * Windows' predefined handle value for HKEY_LOCAL_MACHINE, passed to WinRegistry as the hive.
	 */
	private static final int HKEY_LOCAL_MACHINE = 0x80000002;

	@Autowired
	private AdminSettingsService adminSettingsService;

	@Autowired
	private HardwareService hardwareService;

	@Autowired
	private HardwareSettingService hardwareSettingService;

	@Autowired
	private TenderTypeService tenderTypeService;

	@Autowired
	private AidFilterService aidFilterService;

	@Autowired
	private RMSSettingService rmsSettingService;

	@Test
	void adminSettingsByCategoryAndKey() {
		List<AdminSettingsDTO> settings = adminSettingsService.getAdminSettingsByKey("Quick Chip Enabled");
		assertEquals("Settings_General", settings.get(0).getCategory());
		settings.get(0).setValue("true");
		adminSettingsService.updateAdminSettings(settings);
		// The changed value is read back through the category lookup rather than the key lookup.
		assertEquals("true", adminSettingsService.getAdminSettingsByCategory("Settings_General").stream()
				.filter(s -> "Quick Chip Enabled".equals(s.getKey())).findFirst().get().getValue());
		// The Settings_General category is listed as General under the prefix Settings.
		assertEquals(List.of("General"), adminSettingsService.getPaylinkVTCategoryNames("Settings"));
		assertError(ErrorCode.DATABASE_VALUE_NOT_FOUND, () -> adminSettingsService.getAdminSettingsByCategory("None"));
	}

	@Test
	void loggingLevelAndSyslogLandInLogbackXml() throws Exception {
		assertEquals("INFO", adminSettingsService.getLoggingLevel().getLoggingLevel());
		// inRoot, from ServiceLayerTest, wraps the calls that read or write the config files.
		inRoot(() -> adminSettingsService.updateLoggingLevel("Debug"));
		// Debug was taken as DEBUG, so asking for DEBUG again counts as no change.
		assertError(ErrorCode.NO_CHANGES, () -> adminSettingsService.updateLoggingLevel("DEBUG"));

		SysLogDTO sysLog = new SysLogDTO();
		sysLog.setHost("127.0.0.1");
		sysLog.setPort("21514");
		inRoot(() -> adminSettingsService.updateConfigure(sysLog));
		// inRoot also returns the value of the call it wraps.
		assertEquals("127.0.0.1:21514", inRoot(() -> adminSettingsService.getConfigureDetails().getHost() + ":"
				+ adminSettingsService.getConfigureDetails().getPort()));

		// The file is read directly to confirm that the level, host and port were written into it.
		String logback = Files.readString(ROOT.resolve("Config").resolve("logback.xml"));
		assertTrue(logback.contains("<level value=\"DEBUG\" />"), logback);
		assertTrue(logback.contains("<syslogHost>127.0.0.1</syslogHost>") && logback.contains("<port>21514</port>"), logback);
	}

	@Test
	void hardwareSelection() {
		HardwareListDTO hardwares = hardwareService.getHardwares();
		// Six hardware entries are seeded, and the card reader default is id 2, whose logical name
		// is Terminal_MSR.
		assertEquals(6, hardwares.getHardwareMap().size());
		assertEquals(2, hardwares.getCardReader());
		assertEquals("Terminal_MSR", hardwareService.getDefaultHardwareByCategory("Card Reader").getLogicalName());

		hardwares.setMicrReader(0);
		// 0 is accepted as the MICR reader choice and returned as such, and afterwards five
		// defaults are listed.
		assertEquals(0, hardwareService.updateHardwares(hardwares, "SN-1", "1.2").getMicrReader());
		assertEquals(5, hardwareService.listDefaultHardwares().size());
		assertError(ErrorCode.LICENSE_NOT_FOUND, () -> hardwareService.getHardwareById(99));
	}

	@Test
	void hardwareSettingsReachTheJavaPosEntry() {
		// JposServiceLoader's registry is shared by the whole JVM, so it may come from an earlier
		// test class and lack Terminal_MSR.
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		if (registry.getJposEntry("Terminal_MSR") == null) {
			// the registry of a test class before: the entry is added to it as Config/jpos.xml holds it
			SimpleXmlRegPopulator installed = new SimpleXmlRegPopulator();
			// Config/jpos.xml is loaded into a separate populator only to copy the one entry
			// across.
			installed.load(ROOT.resolve("Config").resolve("jpos.xml").toString());
			for (Object entry : Collections.list(installed.getEntries())) {
				if ("Terminal_MSR".equals(((JposEntry) entry).getLogicalName())) {
					registry.addJposEntry((JposEntry) entry);
				}
			}
		}
		// Hardware id 2 is the card reader, Terminal_MSR, with a seeded port of 12000.
		HardwareSettingListDTO settings = hardwareSettingService.getHardwareSettingByHardwareId(2, false);
		assertEquals("12000", settings.getPort());
		settings.setPort("12001");
		// The baud rate is set as the string id of the option whose value is 9600, not as the rate
		// itself.
		settings.setBaudRate(settings.getHardwareSettingMap().get("baudRate").stream()
				.filter(s -> "9600".equals(s.getValue())).findFirst().get().getId().toString());
		hardwareSettingService.updateHardwareSetting(settings);

		assertEquals("12001", hardwareSettingService.getHardwareSettingByHardwareId(2, false).getPort());
		// saved to the registry's file and read back from it
		JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry("Terminal_MSR");
		assertEquals("12001", entry.getPropertyValue("port"));
		assertEquals("9600", entry.getPropertyValue("baudRate"));
		assertError(ErrorCode.NO_DATA_AVILABLE_HARDWARE_SETTING, () -> hardwareSettingService.getHardwareSettingByHardwareId(null, false));
	}

	@Test
	void tenderTypesAndAidFilters() {
		List<TenderTypeDTO> tenderTypes = tenderTypeService.getAllTenderTypes();
		// Index 3 is the last of the four tender types, and only it is disabled.
		tenderTypes.get(3).setIsEnable(false);
		assertEquals("true,true,true,false", tenderTypeService.updateTenderTypes(tenderTypes).stream()
				.map(t -> t.getIsEnable().toString()).collect(Collectors.joining(",")));
		// Saving the list just read, with no changes, is refused.
		assertError(ErrorCode.NO_CHANGES, () -> tenderTypeService.updateTenderTypes(tenderTypeService.getAllTenderTypes()));
		assertEquals(2, aidFilterService.getAllAidFilters().size());
	}

	@Test
	void rmsHooksAreWrittenToTheRegistry() throws Exception {
		// A 64-bit JVM reads the key under Wow6432Node, the 32-bit view of SOFTWARE.
		String hooks = (System.getProperty("os.arch").endsWith("64") ? "SOFTWARE\\Wow6432Node" : "SOFTWARE")
				+ "\\Microsoft\\Retail Management System\\Store Operations\\Hooks\\";
		// no RMS installed: no hook count to read
		assertError(ErrorCode.RMS_REGISRTY_UPDATE, () -> rmsSettingService.updateRMSHooks(true));

		// an installed RMS: thirty hook slots, the first taken by another program
		WinRegistry.writeStringValue(HKEY_LOCAL_MACHINE, hooks, "Count", "1");
		for (int slot = 0; slot < 30; slot++) {
			WinRegistry.writeStringValue(HKEY_LOCAL_MACHINE, hooks + String.format("%03d", slot), "ObjectName",
					slot == 0 ? "Other.Hook" : "");
		}
		// Enabling fills the first three empty slots in order, 001, 002 and 003, and raises Count
		// from 1 to 4.
		assertEquals(Map.of("InitTrans", "001", "TenderEnd", "002", "PrintReceipt", "003"), hookSlots(rmsSettingService.updateRMSHooks(true)));
		assertEquals("4", WinRegistry.readString(HKEY_LOCAL_MACHINE, hooks, "Count"));
		assertTrue(WinRegistry.readString(HKEY_LOCAL_MACHINE, hooks + "002", "ObjectName").endsWith(".TenderEnd"));

		// Disabling reports slot### for each hook, clears their slots and lowers Count back to 1,
		// leaving slot 000 as it was.
		assertEquals(Map.of("InitTrans", "slot###", "TenderEnd", "slot###", "PrintReceipt", "slot###"),
				hookSlots(rmsSettingService.updateRMSHooks(false)));
		assertEquals("1", WinRegistry.readString(HKEY_LOCAL_MACHINE, hooks, "Count"));
		assertEquals("", WinRegistry.readString(HKEY_LOCAL_MACHINE, hooks + "002", "ObjectName"));
		assertEquals("Other.Hook", WinRegistry.readString(HKEY_LOCAL_MACHINE, hooks + "000", "ObjectName"));

		// Only the Act Name setting is sent back, changed to Store 7.
		List<RMSSettingDTO> settings = rmsSettingService.getRMSSettings().stream().filter(s -> "Act Name".equals(s.getKey()))
				.collect(Collectors.toList());
		settings.get(0).setValue("Store 7");
		rmsSettingService.updateRMSSettings(settings);
		assertTrue(rmsSettingService.getRMSSettings().stream().anyMatch(s -> "Store 7".equals(s.getValue())));
	}

	/**
	 * Collectors.toMap throws IllegalStateException if two settings share a key.
	 */
	private static Map<String, String> hookSlots(List<RMSSettingDTO> settings) {
		return settings.stream().collect(Collectors.toMap(RMSSettingDTO::getKey, RMSSettingDTO::getValue));
	}
}
