/*
 * Builds a map from the names CustomerCopyTemplate and MerchantCopyTemplate to receipt template
 * file paths. With no hardware, both entries come from ConverterUtil.getTemplatePath applied to
 * the default file names. Otherwise each hardware setting with one of those keys goes through
 * HardwareUtil.getTemplatePath, and the value of the setting it returns is stored.
 */
package com.pelreria.paylink.service.util;

import com.pelreria.paylink.service.dto.HardwareDTO;
import com.pelreria.paylink.service.dto.HardwareSettingDTO;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the FilePath for the customer and merchant receipt template files.
 * 
 */
public class TemplateUtil {
	private static final Logger LOG = LoggerFactory.getLogger(TemplateUtil.class.getName());

	/**
	 * Both defaults begin with the platform's file separator, for example
	 * "/MerchReceipt-Template.txt" on Unix-like systems.
	 */
	public static final String DEFAULT_PATH_MERCHANT = File.separator +"MerchReceipt-Template.txt";
	public static final String DEFAULT_PATH_CUSTOMER = File.separator+"CustReceipt-Template.txt";

	
	public static Map<String, String> getfilesPath(HardwareDTO hardwareDTO) {
		LOG.info("Searching for template files path");
		Map<String, String> filePath = new HashMap<>();
		// A null hardware object always yields both entries, built from the defaults.
		if (hardwareDTO == null) {
			filePath.put("CustomerCopyTemplate", ConverterUtil.getTemplatePath(DEFAULT_PATH_CUSTOMER));
			filePath.put("MerchantCopyTemplate", ConverterUtil.getTemplatePath(DEFAULT_PATH_MERCHANT));
		} else {
			// With hardware present, a name appears in the result only if some setting carries
			// that key. The map may therefore hold two, one or no entries, and no default is
			// filled in.
			List<HardwareSettingDTO> hardwareSettingDTOs = hardwareDTO.getHardwareSetting();
			for (HardwareSettingDTO hardwareSettingDTO : hardwareSettingDTOs) {
				// Keys are compared exactly; if two settings share a key, the later one's path
				// overwrites the earlier.
				if (hardwareSettingDTO.getKey().equals("CustomerCopyTemplate")) {
					HardwareSettingDTO filePathHarSetDTO = HardwareUtil.getTemplatePath(hardwareSettingDTO);
					filePath.put("CustomerCopyTemplate", filePathHarSetDTO.getValue());
				}
				if (hardwareSettingDTO.getKey().equals("MerchantCopyTemplate")) {
					HardwareSettingDTO filePathHarSetDTO = HardwareUtil.getTemplatePath(hardwareSettingDTO);
					filePath.put("MerchantCopyTemplate", filePathHarSetDTO.getValue());
				}
			}
		}
		return filePath;
	}
 
	
	}
