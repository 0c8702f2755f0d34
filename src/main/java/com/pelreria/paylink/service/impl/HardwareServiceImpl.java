/*
 * Serves hardware device records from the repository as DTOs and stores which device is selected
 * in each category. getHardwares loads every record, sorts them by name and groups them by
 * category, then puts the selected device id for six known categories into a HardwareListDTO.
 * updateHardwares calls getHardwares before saving to read the current selection and after saving
 * to return the new one. In between it sets isSelected flags, saves the whole list and may switch
 * the "Allow Select Tender" admin setting to FALSE. Audit entries are written on list, update and
 * error paths. The only state is the injected collaborators.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.HardwareEntity;
import com.pelreria.paylink.persist.repo.HardwareRepo;
import com.pelreria.paylink.service.AdminSettingsService;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.HardwareService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.HardwareDTO;
import com.pelreria.paylink.service.dto.HardwareListDTO;
import com.pelreria.paylink.service.dto.HardwareResDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.jaxb.AdminSettingsDTO;
import com.pelreria.paylink.service.util.Constants;
import com.pelreria.paylink.service.util.HardwareUtil;
import com.pelreria.paylink.service.util.UserUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A Class for Handling All Hardware Related Services
 *
 */
@BusinessService
public class HardwareServiceImpl implements HardwareService {
	/** LOGGER object **/
	private static final Logger LOGGER = LoggerFactory.getLogger(HardwareServiceImpl.class);

	/**
	 * Repository for hardware records; every query method reads from it, and only updateHardwares
	 * writes to it, through saveAll.
	 */
	@Autowired
	private HardwareRepo hardwareRepo;

	/**
	 * Used only by updateHardwares, to turn off the tender selection setting in the "Card Bin
	 * Management" category.
	 */
	@Autowired
	private AdminSettingsService adminSettingsService;

	/**
	 * Supplies the value stamped into lastModifiedBy on each record whose selection
	 * updateHardwares changes.
	 */
	@Autowired
	private UserUtil user;

	/**
	 * Converts between entities and DTOs in both directions, for single objects and for lists.
	 */
	@Autowired
	private BeanMapper beanMapper;

	/**
	 * Records audit entries for successful listings and updates and for the failure paths that
	 * throw.
	 */
	@Autowired
	private AuditLogService auditLogService;

	/*
	 * (non-Javadoc)
	 *
	 * @see com.pelreria.paylink.service.HardwareService#getHardwares()
	 */
	@Override
	public HardwareListDTO getHardwares() {
		LOGGER.debug("List All Hardwares");

		// Get List of Hardwares
		List<HardwareEntity> hardwareEntities = hardwareRepo.findAll();

		// Only a null result takes this path: it writes an audit SEARCH entry, then throws. An
		// empty list goes on and yields an empty map with no selected ids set.
		if (hardwareEntities == null) {

			LOGGER.debug("No Hardware's Found");

			// Create Error Message
			ErrorMessage errorMessage = new ErrorMessage();

			// Add Error.
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.LICENSE_NOT_FOUND));

			auditLogService.logAuditInfo(HardwareServiceImpl.class, errorMessage.getCompleteMessage(), Constants.EVENT.SEARCH.toString());
			// Throw Bad Request Exception
			throw new BadRequestException(errorMessage);
		}

		LOGGER.info("Found " + hardwareEntities.size() + " Result(s) For All Hardwares");

		// Map Hardware Entities to DTO
		List<HardwareDTO> hardwareList = beanMapper.map(hardwareEntities, HardwareDTO.class);

		// Sorting before grouping leaves each category's list in name order, because groupingBy
		// keeps encounter order. String compareTo is case-sensitive, so "Zeta" sorts before
		// "alpha".
		hardwareList.sort((h1, h2) -> h1.getName().compareTo(h2.getName()));

		// Add Hardware List To Hardware Map
		Map<String, List<HardwareDTO>> hardwareByCategory = hardwareList.stream()
				.collect(Collectors.groupingBy(HardwareDTO::getCategory));

		// Only selected records feed the per-category id fields; the map built above still holds
		// every record.
		List<HardwareDTO> filteredByIsSelectedhardwareDTO = hardwareList.stream().filter((h) -> h.getIsSelected())
				.collect(Collectors.toList());

		HardwareListDTO hardwareListDTO = new HardwareListDTO();

		// Categories are matched without regard to case, and each setter overwrites the last. If
		// PinPad records "A" (id 3) and "B" (id 7) are both selected, pinpad ends as 7. Categories
		// outside these six still appear in the map but set no id field.
		filteredByIsSelectedhardwareDTO.forEach(h -> {
			if ("PinPad".equalsIgnoreCase(h.getCategory())) {
				hardwareListDTO.setPinpad(h.getId());
			} else if ("Card Reader".equalsIgnoreCase(h.getCategory())) {
				hardwareListDTO.setCardReader(h.getId());
			} else if ("SigCap".equalsIgnoreCase(h.getCategory())) {
				hardwareListDTO.setSigCap(h.getId());
			} else if ("MICR Reader".equalsIgnoreCase(h.getCategory())) {
				hardwareListDTO.setMicrReader(h.getId());
			} else if ("Printer".equalsIgnoreCase(h.getCategory())) {
				hardwareListDTO.setPrinter(h.getId());
			} else if ("ManualCard".equalsIgnoreCase(h.getCategory())) {
				hardwareListDTO.setManualCard(h.getId());
			}
		});

		hardwareListDTO.setHardwareMap(hardwareByCategory);

		auditLogService.logAuditInfo(HardwareServiceImpl.class, "Successfully get the hardware list", Constants.EVENT.LIST.toString());

		return hardwareListDTO;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.pelreria.paylink.service.HardwareService#getHardwareById(java.lang.Integer)
	 */
	@Override
	public HardwareResDTO getHardwareById(Integer id) {

		// Get Hardware By Id
		HardwareEntity hardwareEntity = hardwareRepo.findById(id).orElse(null);

		// An unknown id throws without an audit entry, unlike the failure path in getHardwares.
		if (hardwareEntity == null) {

			LOGGER.error("Failed To Get HardwareDTO By Id: " + id);

			// Create Error Message
			ErrorMessage errorMessage = new ErrorMessage();

			// Add Error.
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.LICENSE_NOT_FOUND));

			// Throw Bad Request Exception
			throw new BadRequestException(errorMessage);
		}

		// Map to DTO
		HardwareDTO hardware = beanMapper.map(hardwareEntity, HardwareDTO.class);

		// Runs on the mapped DTO before its settings are sorted and their keys collected.
		HardwareUtil.getSystemValuesForHardware(hardware);

		// Sorts the DTO's own settings list in place by value, so the returned DTO carries that
		// order.
		hardware.getHardwareSetting().sort((h1, h2) -> h1.getValue().compareTo(h2.getValue()));

		HardwareResDTO hardwareOutDTO = new HardwareResDTO();

		// Collects each setting key once, in alphabetical order; keys [Port, Baud, Port] give
		// [Baud, Port].
		List<String> settingAttributes = hardware.getHardwareSetting().stream().map(hd -> hd.getKey()).distinct()
				.sorted().collect(Collectors.toList());

		hardwareOutDTO.setHardwareSettingAttributes(settingAttributes);

		hardwareOutDTO.setHardwareDTO(hardware);

		return hardwareOutDTO;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.pelreria.paylink.service.HardwareService#updateHardwares(com.pelreria.paylink.service.dto.HardwareListDTO, java.lang.String, java.lang.String)
	 */
	@Override
	public HardwareListDTO updateHardwares(HardwareListDTO updateHardwareDTO, String deviceSerial, String UIAVersion) {

		boolean isValueChange = false;

		// Works on a fresh read, not on the caller's DTO. Only the six selection ids are taken
		// from the request.
		HardwareListDTO dbHardwareListDTORes = getHardwares();

		List<HardwareDTO> dbHardwareDTOs = new ArrayList<>();
		// Flattens the category map back into one list, so every stored record is visited below
		// and saved.
		dbHardwareListDTORes.getHardwareMap().forEach((k, v) -> {
			dbHardwareDTOs.addAll(v);
		});

		// Check for pinpad
		if (!dbHardwareListDTORes.getPinpad().equals(updateHardwareDTO.getPinpad())) {
			isValueChange = true;
		}

		// Check for manual card
		if (!dbHardwareListDTORes.getManualCard().equals(updateHardwareDTO.getManualCard())) {
			isValueChange = true;
		}

		// Check for micr reader
		if (!dbHardwareListDTORes.getMicrReader().equals(updateHardwareDTO.getMicrReader())) {
			isValueChange = true;
		}

		// Check for printer
		if (!dbHardwareListDTORes.getPrinter().equals(updateHardwareDTO.getPrinter())) {
			isValueChange = true;

			LOGGER.info("START PRINTER CHECK");

			boolean tmp = HardwareUtil.isDefaultPrinterAvailable();

			LOGGER.info("IS DEFAULT AVAIL: " + tmp);

			// When no default printer is available, this only logs: it logs the settings of the
			// requested printer if that record is named "Windows Printer". No record is changed
			// here.
			if (!HardwareUtil.isDefaultPrinterAvailable()) {
				List<HardwareDTO> printerList = dbHardwareListDTORes.getHardwareMap()
						.get("Printer");

				printerList.forEach(h -> {

					LOGGER.info("Hardware DTO Name: " + h.getName());

					if (h.getId().equals(updateHardwareDTO.getPrinter())
							&& "Windows Printer".equalsIgnoreCase(h.getName())) {

						h.getHardwareSetting().forEach(hs -> {
							LOGGER.info("Hardware Setting Key/Value: " + hs.getKey() + "/" + hs.getValue());
						});
					}

				});
			}
		}

		// Check for sig cap
		if (!dbHardwareListDTORes.getSigCap().equals(updateHardwareDTO.getSigCap())) {
			isValueChange = true;
		}

		// Check for card reader
		if (!dbHardwareListDTORes.getCardReader().equals(updateHardwareDTO.getCardReader())) {
			isValueChange = true;
		}


		LOGGER.debug("Values Changed, Need Update");

		// fill the changed item
		List<HardwareDTO> updatedhardwareList = new ArrayList<>();

		// Update Hardware Entity List
		dbHardwareDTOs.stream().forEach((h) -> {
			// Each record is sorted into one of three cases. A record whose id matches any
			// requested id is selected. Otherwise, if it matches any previously selected id, it is
			// deselected. Anything else is kept as is. Example: stored pinpad 3 and requested
			// pinpad 5 leave record 5 selected and record 3 deselected, while a record requested
			// again stays selected. Both changed cases stamp the user, the time, firmware from
			// UIAVersion and the device serial.
			if (h.getId().intValue() == updateHardwareDTO.getSigCap().intValue()
					|| h.getId().intValue() == updateHardwareDTO.getCardReader().intValue()
					|| h.getId().intValue() == updateHardwareDTO.getPrinter().intValue()
					|| h.getId().intValue() == updateHardwareDTO.getMicrReader().intValue()
					|| h.getId().intValue() == updateHardwareDTO.getManualCard().intValue()
					|| h.getId().intValue() == updateHardwareDTO.getPinpad().intValue()) {

				h.setIsSelected(true);

				h.setLastModifiedBy(user.getCurrentLoggedUser());
				h.setLastModifiedTime(LocalDateTime.now());
				h.setFirmware(UIAVersion);
				h.setDeviceSerial(deviceSerial);
				updatedhardwareList.add(h);

			} else if (h.getId().intValue() == dbHardwareListDTORes.getSigCap().intValue()
					|| h.getId().intValue() == dbHardwareListDTORes.getCardReader().intValue()
					|| h.getId().intValue() == dbHardwareListDTORes.getPrinter().intValue()
					|| h.getId().intValue() == dbHardwareListDTORes.getMicrReader().intValue()
					|| h.getId().intValue() == dbHardwareListDTORes.getManualCard().intValue()
					|| h.getId().intValue() == dbHardwareListDTORes.getPinpad().intValue()) {

				h.setLastModifiedBy(user.getCurrentLoggedUser());
				h.setLastModifiedTime(LocalDateTime.now());
				h.setIsSelected(false);
				h.setFirmware(UIAVersion);
				h.setDeviceSerial(deviceSerial);
				updatedhardwareList.add(h);

			} else {
				// Untouched records are still added, so saveAll writes back the complete list.
				updatedhardwareList.add(h);
			}

		});

		// Map to Hardware Entities
		List<HardwareEntity> hardwareEntities = beanMapper.map(updatedhardwareList, HardwareEntity.class);

		// Save Hardware Entities
		hardwareEntities = hardwareRepo.saveAll(hardwareEntities);

		// Check if operation was failed
		if (hardwareEntities == null) {
			// A null result from saveAll writes an audit UPDATE entry with the error message and
			// then throws.
			LOGGER.error(ErrorCode.FAILED_TO_UPDATE_HARDWARE_CHAGES.getMessage());

			// Create Error Message
			ErrorMessage errorMessage = new ErrorMessage();

			// Add Error.
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.FAILED_TO_UPDATE_HARDWARE_CHAGES));

			auditLogService.logAuditInfo(HardwareServiceImpl.class, errorMessage.getCompleteMessage(), Constants.EVENT.UPDATE.toString());

			// Throw Exception
			throw new BadRequestException(errorMessage);
		}

		LOGGER.debug("Hardware Changes Updated Sucessfully");

		// Get Updated Hardware List
		HardwareListDTO hardwareListDTO = getHardwares();

		// Reset the AdminSetting
		if (hardwareListDTO.getSigCap() == 0 || hardwareListDTO.getPinpad() == 0
				|| hardwareListDTO.getCardReader() == 0) {
			// The check uses the re-read, saved state. If the signature capture, pinpad or card
			// reader id is 0, the "Card Bin Management" settings are loaded.
			List<AdminSettingsDTO> adminSettingsDTOList = adminSettingsService
					.getAdminSettingsByCategory("Card Bin Management");

			boolean isUpdated = false;

			// Only the first "Allow Select Tender" entry whose value is "true", in any case, is
			// changed to "FALSE". If no such entry exists, or it is already false, nothing is
			// saved.
			for (AdminSettingsDTO adminSettingDTO : adminSettingsDTOList) {
				if (adminSettingDTO.getKey().equalsIgnoreCase("Allow Select Tender")
						&& adminSettingDTO.getValue().equalsIgnoreCase("true")) {
					adminSettingDTO.setValue("FALSE");
					isUpdated = true;
					break;
				}
			}

			if (isUpdated) {

				LOGGER.debug("Need Update for AdminSetting for Card Bin Management");

				// The whole category list is sent back, including entries that did not change.
				adminSettingsService.updateAdminSettings(adminSettingsDTOList);
			}
		}

		auditLogService.logAuditInfo(HardwareServiceImpl.class, "Successfully updated hardware.", Constants.EVENT.UPDATE.toString());

		// Returns the state read after saving, not the request DTO.
		return hardwareListDTO;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.pelreria.paylink.service.HardwareService#listDefaultHardwares()
	 */
	@Override
	public List<HardwareDTO> listDefaultHardwares() {
		// The mapped list is returned as is, with no null or empty check and no audit entry.
		List<HardwareDTO> defaultHardwareList = null;
		List<HardwareEntity> hardwarelist = hardwareRepo
				.findByIsSelected(true);

		defaultHardwareList = beanMapper.map(hardwarelist, HardwareDTO.class);

		return defaultHardwareList;
	}
	/*
	 * (non-Javadoc)
	 *
	 * @see com.pelreria.paylink.service.HardwareService#getDefaultHardwareByCategory(java.lang.String)
	 */
	@Override
	public HardwareDTO getDefaultHardwareByCategory(final String category) {
		// Expects a single selected record for the category and maps it directly.
		HardwareEntity hardwareEntity = hardwareRepo.findByIsSelectedAndCategory(true, category);

		return beanMapper.map(hardwareEntity, HardwareDTO.class);
	}

	/**
	 * Fills the same six id fields as getHardwares, but only over selected records in the given
	 * categories. There is no name sort, so each category list keeps repository order.
	 */
	@Override
	public HardwareListDTO getDefaultHardwareByCategories(String[] categories) {
		List<HardwareEntity> hardwarelist = hardwareRepo.findByIsSelectedAndCategoryIn(true, categories);
		
		// Map Hardware Entities to DTO
		List<HardwareDTO> hardwareList = beanMapper.map(hardwarelist, HardwareDTO.class);
		
		Map<String, List<HardwareDTO>> hardwareByCategory = hardwareList.stream()
				.collect(Collectors.groupingBy(HardwareDTO::getCategory));
		
		HardwareListDTO hardwareListDTO = new HardwareListDTO();

		// Every record here was fetched as selected, so no filter is applied; a later record in
		// the same category overwrites an earlier id.
		hardwareList.forEach(h -> {
			if ("PinPad".equalsIgnoreCase(h.getCategory())) {
				hardwareListDTO.setPinpad(h.getId());
			} else if ("Card Reader".equalsIgnoreCase(h.getCategory())) {
				hardwareListDTO.setCardReader(h.getId());
			} else if ("SigCap".equalsIgnoreCase(h.getCategory())) {
				hardwareListDTO.setSigCap(h.getId());
			} else if ("MICR Reader".equalsIgnoreCase(h.getCategory())) {
				hardwareListDTO.setMicrReader(h.getId());
			} else if ("Printer".equalsIgnoreCase(h.getCategory())) {
				hardwareListDTO.setPrinter(h.getId());
			} else if ("ManualCard".equalsIgnoreCase(h.getCategory())) {
				hardwareListDTO.setManualCard(h.getId());
			}
		});
		
		// Unlike getHardwares, this map holds only the selected records of the requested
		// categories.
		hardwareListDTO.setHardwareMap(hardwareByCategory);
		auditLogService.logAuditInfo(HardwareServiceImpl.class, "Successfully list the default hardware category list", Constants.EVENT.LIST.toString());
		
		return hardwareListDTO;
	}

}
