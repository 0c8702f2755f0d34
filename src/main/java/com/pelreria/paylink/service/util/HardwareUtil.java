/*
 * Builds lists of selectable options for a hardware device's settings and edits entries in the
 * JavaPOS registry. getSystemValuesForHardware reads the device's stored settings, queries
 * installed print services and serial ports, and returns candidate settings whose values the
 * stored list does not already hold. getTemplatePath rewrites known relative receipt-template
 * paths into absolute ones under the directory named by the "pg.root" system property.
 * updateJPOSEntry writes properties into one registry entry, mirrors them into linked entries for
 * some name prefixes, saves after each key and reloads the registry after a successful save.
 */
package com.pelreria.paylink.service.util;

import com.pelreria.paylink.service.dto.HardwareDTO;
import com.pelreria.paylink.service.dto.HardwareSettingDTO;
import com.pelreria.paylink.service.exception.BadRequestException;

import gnu.io.CommPortIdentifier;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardwareUtil {

	private final static Logger LOGGER = LoggerFactory.getLogger(HardwareUtil.class);

	/**
	 * Relative template paths as they appear in stored settings; getTemplatePath compares setting
	 * values to these, ignoring case, to decide whether to rewrite them.
	 */
	private static final String DB_CUST_TEMP_PATH = "Config/CustReceipt-Template.txt";
	private static final String DB_MERC_TEMP_PATH = "Config/MerchReceipt-Template.txt";

	/**
	 * The same template files built with the platform separator, appended to the resolved root
	 * directory.
	 */
	private static final String DEFAULT_TEMPLATE_PATH = "Config" +File.separator;
	private static final String CUST_TEMPLATE = DEFAULT_TEMPLATE_PATH + "CustReceipt-Template.txt";
	private static final String MERCHANT_TEMPLATE = DEFAULT_TEMPLATE_PATH + "MerchReceipt-Template.txt";
	
	/**
	 * Name of the system property whose value is the template root, not a path itself.
	 */
	private static final String USER_DIR = "pg.root";
	private static final String APPLICATION_NAME = "paylink";
	
	private static final String DEFAULT ="default";
	
	private static final String DEV_FILE_PATH = "lib" + File.separator + "dll";
	private static final String PROD_FILE_PATH = "resources" + File.separator + DEV_FILE_PATH; 
	private static final String OS = System.getProperty("os.name").toLowerCase();
		
	/**
	 * Entry to which settings of any device whose name starts with "VF_" are also written in
	 * updateJPOSEntry.
	 */
	public static final String SOLRALIO_MX_FORM_SERVICE = "VF_Mx870_FS";
	public static final String SOLRALIO_MX_PERFIX = "VF_";
	
	/**
	 * Names starting with either prefix have their settings mirrored into the entry named by the
	 * first underscore-separated token plus "_LD".
	 */
	public static final String INGENICO_ISC_PREFIX = "iSC";
	public static final String INGENICO_IPP_PREFIX = "iPP";
	public static final String INGENICO_ISC480_LD_SERVICE = INGENICO_ISC_PREFIX+"480_LD";
	

	/**
	 * Candidates are printer names for a "Printer" category device and serial port names for each
	 * port setting; each is unselected and copies the id and audit fields of the stored setting it
	 * relates to.
	 */
	public static List<HardwareSettingDTO> getSystemValuesForHardware(HardwareDTO hardware) throws BadRequestException {
		List<HardwareSettingDTO> defaultHardwareSettingList = new ArrayList<>();
		Integer hardwareId = hardware.getId();
		
		if("Printer".equalsIgnoreCase(hardware.getCategory())){
			boolean isAvailable =false;
			int hwSettingId =0;
			String lastModifiedBy ="";
			LocalDateTime lastModifiedTime = null;
			String existingPrinterValue="";
			// If several "Select Printer" settings exist, the last one supplies the id, value and
			// audit fields.
			for (HardwareSettingDTO hwSet : hardware.getHardwareSetting()) {
				if("Select Printer".equalsIgnoreCase(hwSet.getKey())){
					hwSettingId = hwSet.getId();
					existingPrinterValue = hwSet.getValue();
					lastModifiedBy = hwSet.getLastModifiedBy();
					lastModifiedTime = hwSet.getLastModifiedTime();
					if(DEFAULT.equalsIgnoreCase(existingPrinterValue)){
						isAvailable=true;
					}
				}
			}
			LOGGER.info("Get Installed Printer From the System");
			PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
			if(printServices.length==0){
				LOGGER.warn("No Printer Installed In The System");
			}else{
				LOGGER.debug("Found "+printServices.length+" In The System");
				for(PrintService printer:printServices){
					// The stored printer is skipped because it is already in the stored list.
					if(!printer.getName().equalsIgnoreCase(existingPrinterValue)){
						
					HardwareSettingDTO hwSetting = new HardwareSettingDTO();
					hwSetting.setKey("Select Printer");
					hwSetting.setValue(printer.getName());
					hwSetting.setId(hwSettingId);
					hwSetting.setIsSelected(false);
					hwSetting.setHardwareId(hardwareId);
					hwSetting.setLastModifiedBy(lastModifiedBy);
					hwSetting.setLastModifiedTime(lastModifiedTime);
					defaultHardwareSettingList.add(hwSetting);
					}
				}
			}
			// A "default" option is added unless the stored printer value already is "default".
			if (!isAvailable) {
				HardwareSettingDTO hwSetting = new HardwareSettingDTO();
				hwSetting.setKey("Select Printer");
				hwSetting.setValue(DEFAULT);
				hwSetting.setIsSelected(false);
				hwSetting.setId(hwSettingId);
				hwSetting.setHardwareId(hardwareId);
				hwSetting.setLastModifiedBy(lastModifiedBy);
				hwSetting.setLastModifiedTime(lastModifiedTime);
				defaultHardwareSettingList.add(hwSetting);
			}
		}

		// Declared outside the loop, so once an empty stored port value is seen it stays true for
		// every later port setting.
		boolean isDefaultComportAvailable = false;
		List<HardwareSettingDTO> portHwSettinsList = new ArrayList<>();
		for (HardwareSettingDTO hwSettingDto : hardware.getHardwareSetting()) {
			String existingPortValue = "";
			// Ports are enumerated once per setting keyed "portName" or "Port", so each such
			// setting gets its own candidates under its own key.
			if ("portName".equalsIgnoreCase(hwSettingDto.getKey())
					||"Port".equalsIgnoreCase(hwSettingDto.getKey())) {
				existingPortValue = hwSettingDto.getValue();
				if (hwSettingDto.getValue().equals("")) {
					isDefaultComportAvailable = true;
				}

				Enumeration<CommPortIdentifier> pList = CommPortIdentifier.getPortIdentifiers();
				while (pList.hasMoreElements()) {
					CommPortIdentifier portId = pList.nextElement();

					// Only serial ports become options; other port types are ignored.
					if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
						if (!existingPortValue.equals(portId.getName())) {
							HardwareSettingDTO hwSetting = new HardwareSettingDTO();
							hwSetting.setKey(hwSettingDto.getKey());
							hwSetting.setValue(portId.getName());
							hwSetting.setId(hwSettingDto.getId());
							hwSetting.setIsSelected(false);
							hwSetting.setLastModifiedBy(hwSettingDto.getLastModifiedBy());
							hwSetting.setLastModifiedTime(hwSettingDto.getLastModifiedTime());
							portHwSettinsList.add(hwSetting);
						}
					}

				}
				// Adds an empty-value option standing for no port, unless an empty value has
				// already been stored.
				if (!isDefaultComportAvailable) {
					HardwareSettingDTO hwSetting = new HardwareSettingDTO();
					hwSetting.setKey(hwSettingDto.getKey());
					hwSetting.setValue("");
					hwSetting.setId(hwSettingDto.getId());
					hwSetting.setIsSelected(false);
					hwSetting.setId(hwSettingDto.getId());
					hwSetting.setLastModifiedBy(hwSettingDto.getLastModifiedBy());
					hwSetting.setLastModifiedTime(hwSettingDto.getLastModifiedTime());
					portHwSettinsList.add(hwSetting);
				}
			}
		}
		// Drops candidates whose value matches any stored port setting; with stored "COM1" and
		// ports COM1 and COM3, only COM3 and the empty option remain.
		for(HardwareSettingDTO settingDTO : portHwSettinsList){
			boolean isAlreadyExist =false;
			for(HardwareSettingDTO hwSettingDTO: hardware.getHardwareSetting()){
				if(("portName".equalsIgnoreCase(hwSettingDTO.getKey())
						||"Port".equalsIgnoreCase(hwSettingDTO.getKey())) && 
						hwSettingDTO.getValue().equals(settingDTO.getValue())){
					isAlreadyExist=true;	
				}
			}
			if(!isAlreadyExist){
				defaultHardwareSettingList.add(settingDTO);
			}
		}
		return defaultHardwareSettingList;
	}
	/**
	 * Resolves the root: if the "pg.root" directory exists it is used with a trailing separator,
	 * otherwise the path is cut one character past the last "paylink", so "/opt/paylink/bin"
	 * becomes "/opt/paylink/".
	 */
	public static HardwareSettingDTO getTemplatePath(HardwareSettingDTO hardwareSettingDTO) {
		
		String workingDir = System.getProperty(USER_DIR);
		String fileName="";
		String tempWorkingDir =workingDir;
		String prodFilePath = tempWorkingDir + File.separator ;
		File folderExists = new File(prodFilePath);
		
		if(folderExists.exists()) {
			workingDir= prodFilePath; 
		}else {
			workingDir=workingDir.substring(0, workingDir.lastIndexOf(APPLICATION_NAME) + APPLICATION_NAME.length()+1);
		}
		LOGGER.info("Current Directory for Template: "+workingDir);
		// Only the two known relative values are rewritten; any other value passes through, and
		// the same DTO is mutated and returned.
		if("CustomerCopyTemplate".equals(hardwareSettingDTO.getKey())&& DB_CUST_TEMP_PATH.equalsIgnoreCase(hardwareSettingDTO.getValue())){
			fileName = workingDir+CUST_TEMPLATE;
			hardwareSettingDTO.setValue(fileName);
		}else if("MerchantCopyTemplate".equals(hardwareSettingDTO.getKey()) && DB_MERC_TEMP_PATH.equalsIgnoreCase(hardwareSettingDTO.getValue())){
			fileName = workingDir+MERCHANT_TEMPLATE;
			hardwareSettingDTO.setValue(fileName);
		}
		return hardwareSettingDTO;
	}

	/**
	 * Returns true when the entry is absent; the flag is reset per key, so the result reflects
	 * only the last key's save, and empty properties give false.
	 */
	public static boolean updateJPOSEntry(String logicalName, Hashtable<String, String> deviceProperties) {
		boolean isUpdateSuccess = false; 
		LOGGER.debug("Update JPOS Entry");
		LOGGER.debug("JPOS reg file is: " + System.getProperty("jpos.config.populatorFile"));
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		JposEntry jposEntry = registry.getJposEntry(logicalName);

		if (jposEntry == null) {
			LOGGER.warn("JPOS entry not found for Device: " + logicalName);
			return true;
		}
		// port and ipaddress keys are always stored in lowercase
		Map<String, String> devicePropertiesCopy = new HashMap<>();
		// Keys other than port and ipaddress keep their original case.
		deviceProperties.entrySet().forEach(x->{
			if(x.getKey().equalsIgnoreCase("port") || x.getKey().equalsIgnoreCase("ipaddress")){
				devicePropertiesCopy.put(x.getKey().toLowerCase(), x.getValue());
			}else{
				devicePropertiesCopy.put(x.getKey(), x.getValue());
			}
		});
		Set<String> keys = devicePropertiesCopy.keySet();
		for (String key : keys) {
			isUpdateSuccess = false;
			jposEntry.modifyPropertyValue(key, devicePropertiesCopy.get(key));			
			
			// Solralio devices share settings with the form-service entry, which must exist or
			// this throws.
			if (logicalName.startsWith(SOLRALIO_MX_PERFIX)) {
				JposEntry jposUpdate = registry.getJposEntry(SOLRALIO_MX_FORM_SERVICE);
				jposUpdate.modifyPropertyValue(key, devicePropertiesCopy.get(key));			
			  }
			if (logicalName.startsWith(INGENICO_ISC_PREFIX) || logicalName.startsWith(INGENICO_IPP_PREFIX)) {
				// For example "iSC480_MSR" splits to "iSC480", so its settings are also written to
				// "iSC480_LD".
				String[] name  = logicalName.split("_");
				JposEntry jposUpdate = registry.getJposEntry(name[0]+"_LD");
				jposUpdate.modifyPropertyValue(key, devicePropertiesCopy.get(key));			
			  }
			// The value is kept as given and also stored as integer 1 or 0 under lowercase "emv";
			// parseBoolean treats only "true" in any case as true, so "yes" gives 0.
			if ("Emv".equalsIgnoreCase(key)) {
				Boolean emvFlag = Boolean.parseBoolean(devicePropertiesCopy.get(key));
						if(emvFlag){
						   jposEntry.modifyPropertyValue("emv", 1);
						}else{
						   jposEntry.modifyPropertyValue("emv", 0);
						}
			}if ("rfid".equalsIgnoreCase(key)) {
				Boolean rfidFlag = Boolean.parseBoolean(devicePropertiesCopy.get(key));
						if(rfidFlag){
						   jposEntry.modifyPropertyValue("rfid", 1);
						}else{
						   jposEntry.modifyPropertyValue("rfid", 0);
						}
			}
			
			// Saving inside the loop writes the registry once per key, so earlier keys persist
			// even if a later save fails.
			try {
				registry.save();
				isUpdateSuccess = true;
			}catch (Exception e) {
				isUpdateSuccess = false;
				LOGGER.error("Error in Saving the JPOS Xml for ["+logicalName+"], the error follows: "+e);
			}
	
		
		}
		// Reloading only after a successful last save keeps the in-memory registry in step with
		// what was written.
		if(isUpdateSuccess){
		 LOGGER.debug("jPOS Updated Sucessfully");
        registry.load();
		}else{
			// For iSC or iPP names ending in "_MSR", a failed or empty update is still reported as
			// success.
			if(logicalName.startsWith(INGENICO_ISC_PREFIX)||logicalName.startsWith(INGENICO_IPP_PREFIX) ){
				if(logicalName.endsWith("_MSR")){
					LOGGER.warn("JPOS entry not found for Device: " + logicalName);
					isUpdateSuccess = true;
				}
			}
		}
		return isUpdateSuccess;

		
	}
	/**
	 * True when the system reports a default print service.
	 */
	public static boolean isDefaultPrinterAvailable(){
		return PrintServiceLookup.lookupDefaultPrintService() != null;
	}
	
	/**
	 * Returns null when no entry has that logical name, the same case updateJPOSEntry checks
	 * before modifying.
	 */
	public static JposEntry getJposEntry(String logicalName) {
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		return registry.getJposEntry(logicalName);
	}
}
