/*
 * Loads the setting rows stored for one hardware id, compares an edited settings form against
 * them, saves the changed rows and pushes the changed key/value pairs to the jPOS configuration.
 * getHardwareSettingByHardwareId turns the rows into flat form fields plus a map of rows grouped
 * by setting key. updateHardwareSetting edits the row objects inside that map in place through
 * makeChanges and makeChangesCheckBox, which also record each jPOS change in a shared key/value
 * map. The required order is: load, compare and edit, save every row, update jPOS, then reload
 * with system values added.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.HardwareEntity;
import com.pelreria.paylink.persist.entity.HardwareSettingEntity;
import com.pelreria.paylink.persist.repo.HardwareSettingRepo;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.HardwareService;
import com.pelreria.paylink.service.HardwareSettingService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.HardwareDTO;
import com.pelreria.paylink.service.dto.HardwareResDTO;
import com.pelreria.paylink.service.dto.HardwareSettingDTO;
import com.pelreria.paylink.service.dto.HardwareSettingListDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.util.Constants;
import com.pelreria.paylink.service.util.HardwareUtil;
import com.pelreria.paylink.service.util.UserUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Apart from its injected collaborators the class holds no state, so each update reads the stored
 * rows afresh and works only on local objects.
 */
@BusinessService
public class HardwareSettingServiceImpl implements HardwareSettingService {

	private static final Logger LOGGER = LoggerFactory.getLogger(HardwareSettingServiceImpl.class);

	/**
	 * Read twice per update: once through getHardwareSettingByHardwareId, and once more to reach
	 * the parent hardware entity before saveAll.
	 */
	@Autowired
	private HardwareSettingRepo hardwareSettingRepo;

	/**
	 * Used only by makeChangesCheckBox, which needs the hardware category to decide whether a
	 * checkbox change applies.
	 */
	@Autowired
	private HardwareService hardwareService;

	/**
	 * Maps entities to DTOs when loading and maps the edited DTO list back to entities for saving.
	 */
	@Autowired
	private BeanMapper beanMapper;

	/**
	 * Supplies the name stamped into lastModifiedBy on every row a user change selects or
	 * rewrites.
	 */
	@Autowired
	private UserUtil user;
	
	/**
	 * Each outcome, whether a failure or a success, is recorded here before the method throws or
	 * returns.
	 */
	@Autowired
	private AuditLogService auditLogService;

	/**
	 * Tells makeChanges to pick one option row by its numeric id within a key's list, selecting it
	 * and clearing the previous one.
	 */
	private static final String SELECT = "select";
	/**
	 * Tells makeChanges to write the incoming text into every row of the key's list.
	 */
	private static final String TEXT = "text";

	/**
	 * Form values for select fields are row ids as strings, and text fields carry raw values. A
	 * field counts as changed when it is non-empty and differs, ignoring case, from the stored
	 * value. The stored value must then be non-null, because it is dereferenced for the
	 * comparison. If no field changes, the method audits and throws NO_CHANGES without saving.
	 * Otherwise it saves every row of the hardware, whether changed or not, updates jPOS under the
	 * hardware's logical name, and returns a fresh reload.
	 */
	@Override
	public HardwareSettingListDTO updateHardwareSetting(HardwareSettingListDTO hwSettingOutList) {
		LOGGER.info("Update HardwareSetting");
		// The id arrives as a string and must be numeric; a null or non-numeric value throws
		// NumberFormatException before anything is read.
		Integer hardwareId = Integer.parseInt(hwSettingOutList.getHardwareId());
		// The reload passes false so that only stored rows end up in the map. Every row in that
		// map is saved later, so system values must not be mixed in.
		HardwareSettingListDTO dbHardwareSettingOut = getHardwareSettingByHardwareId(hardwareId, false);
		// A Hashtable rejects null keys and values. Any row key or value put here must therefore
		// be non-null, or the put throws NullPointerException.
		Hashtable<String, String> updatedMap = new Hashtable<>();
		LOGGER.info("====== HARDWARE SETTING MAP IN POST ======");
		LOGGER.info("Hardware id String: " + hwSettingOutList.getHardwareId());

		boolean isValueChange = false;

		// Example: stored deviceType "3" and incoming "5" differ, so makeChanges selects the
		// deviceBus row with id 5 and clears the row with id 3.
		if (hwSettingOutList.getDeviceType() != null && !hwSettingOutList.getDeviceType().isEmpty()
				&& !dbHardwareSettingOut.getDeviceType().equalsIgnoreCase(hwSettingOutList.getDeviceType())) {
			isValueChange = true;
			// The map is scanned so that the key matches regardless of case. The lookups by get
			// further down match only the exact case of the key.
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("deviceBus".equalsIgnoreCase(k)) {
					makeChanges(v, hwSettingOutList.getDeviceType(), dbHardwareSettingOut.getDeviceType(), SELECT,
							updatedMap);
				}
			});
		}

		if (hwSettingOutList.getDeviceName() != null && !hwSettingOutList.getDeviceName().isEmpty()
				&& !dbHardwareSettingOut.getDeviceName().equalsIgnoreCase(hwSettingOutList.getDeviceName())) {
			isValueChange = true;
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("deviceName".equalsIgnoreCase(k)) {
					makeChanges(v, hwSettingOutList.getDeviceName(), dbHardwareSettingOut.getDeviceName(), SELECT,
							updatedMap);
				}
			});
		}
		
		// Adding IP Address Impact
		
		if(false == StringUtils.isEmpty(hwSettingOutList.getIpAddress()))
		{
			// Unlike the other fields, any non-empty IP address counts as a change, even one equal
			// to the stored address. Sending it therefore always avoids the NO_CHANGES error.
			isValueChange = true;
			List<HardwareSettingDTO> list = dbHardwareSettingOut.getHardwareSettingMap().get("ipAddress");
			
				if(list != null)
				{
					// A null stored value is harmless here, because the text path never reads it.
					// Every ipAddress row receives the new address.
					makeChanges(list, hwSettingOutList.getIpAddress(), null, TEXT, updatedMap);
				}
		}
		// The selected deviceBus entry is looked up by the incoming deviceType id, or by the stored
		// one when none is sent. A sent deviceType must therefore be a numeric string.
		List<HardwareSettingDTO> tempValues = dbHardwareSettingOut.getHardwareSettingMap().get("deviceBus");
		// Stays true unless the selected bus is ethernet. When it is false, the comp port
		// comparison below is skipped entirely.
		boolean changeCommPort = true;
		String deviceTypeId = StringUtils.isEmpty(hwSettingOutList.getDeviceType()) ? dbHardwareSettingOut.getDeviceType()
				: hwSettingOutList.getDeviceType();
		if(tempValues!=null && !tempValues.isEmpty() && deviceTypeId != null)
		{
			// Integer.parseInt runs once for each row in the stream, so a non-numeric deviceType
			// throws here even when the earlier deviceType branch did not run.
			Optional<HardwareSettingDTO> tempValue = tempValues.stream().filter(x -> x.getId().intValue() == Integer.parseInt(deviceTypeId)).findFirst();
			String deviceBusValue = tempValue.isPresent() ? tempValue.get().getValue() : null;
			// Ethernet devices are addressed by IP instead of a comm port
			if(deviceBusValue!= null && deviceBusValue.equalsIgnoreCase("ethernet"))
			{
				changeCommPort = false;
				updatedMap.put("portName", "IP_" + hwSettingOutList.getIpAddress());  
			}
		}

		// The check is for null only, so an empty incoming comp port still counts as a change when
		// the stored one is non-empty.
		if (changeCommPort && hwSettingOutList.getCompPort() != null
				&& !dbHardwareSettingOut.getCompPort().equalsIgnoreCase(hwSettingOutList.getCompPort())) {
			isValueChange = true;
			List<HardwareSettingDTO> list = dbHardwareSettingOut.getHardwareSettingMap().get("portName");
			
				if(list != null)
				{
					makeChanges(list, hwSettingOutList.getCompPort(), dbHardwareSettingOut.getCompPort(), TEXT,
							updatedMap);
				}
		}

		// The Port value is free text, so makeChanges overwrites the value of the row instead of
		// selecting a row by id.
		if (hwSettingOutList.getPort() != null && !StringUtils.isBlank(hwSettingOutList.getPort())
				&& !dbHardwareSettingOut.getPort().equalsIgnoreCase(hwSettingOutList.getPort())) {
			isValueChange = true;
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("Port".equalsIgnoreCase(k)) {
					makeChanges(v, hwSettingOutList.getPort(), dbHardwareSettingOut.getPort(), TEXT, updatedMap);
				}
			});
		}

		// Baud rate, parity, data bits and stop bits follow the same pattern. The form sends the
		// id of the chosen option row, and the SELECT path moves the selection to that row.
		if (hwSettingOutList.getBaudRate() != null && !hwSettingOutList.getBaudRate().isEmpty()
				&& !dbHardwareSettingOut.getBaudRate().equalsIgnoreCase(hwSettingOutList.getBaudRate())) {
			isValueChange = true;
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("baudRate".equalsIgnoreCase(k)) {
					makeChanges(v, hwSettingOutList.getBaudRate(), dbHardwareSettingOut.getBaudRate(), SELECT,
							updatedMap);
				}
			});
		}

		if (hwSettingOutList.getParityRate() != null && !hwSettingOutList.getParityRate().isEmpty()
				&& !dbHardwareSettingOut.getParityRate().equalsIgnoreCase(hwSettingOutList.getParityRate())) {
			isValueChange = true;
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("Parity".equalsIgnoreCase(k)) {
					makeChanges(v, hwSettingOutList.getParityRate(), dbHardwareSettingOut.getParityRate(), SELECT,
							updatedMap);
				}
			});
		}

		if (hwSettingOutList.getDataBits() != null && !hwSettingOutList.getDataBits().isEmpty()
				&& !dbHardwareSettingOut.getDataBits().equalsIgnoreCase(hwSettingOutList.getDataBits())) {
			isValueChange = true;
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("DataBits".equalsIgnoreCase(k)) {
					makeChanges(v, hwSettingOutList.getDataBits(), dbHardwareSettingOut.getDataBits(), SELECT,
							updatedMap);
				}
			});
		}

		if (hwSettingOutList.getStopBits() != null && !hwSettingOutList.getStopBits().isEmpty()
				&& !dbHardwareSettingOut.getStopBits().equalsIgnoreCase(hwSettingOutList.getStopBits())) {
			isValueChange = true;
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("stopBits".equalsIgnoreCase(k)) {
					makeChanges(v, hwSettingOutList.getStopBits(), dbHardwareSettingOut.getStopBits(), SELECT,
							updatedMap);
				}
			});
		}

		// The two timeouts are text fields. Their whole list under the key is overwritten with the
		// incoming value.
		if (hwSettingOutList.getPinTimeout() != null && !hwSettingOutList.getPinTimeout().isEmpty()
				&& !dbHardwareSettingOut.getPinTimeout().equalsIgnoreCase(hwSettingOutList.getPinTimeout())) {
			isValueChange = true;
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("pinTimeout".equalsIgnoreCase(k)) {
					makeChanges(v, hwSettingOutList.getPinTimeout(), dbHardwareSettingOut.getPinTimeout(), TEXT,
							updatedMap);
				}
			});
		}

		if (hwSettingOutList.getReadTimeout() != null && !hwSettingOutList.getReadTimeout().isEmpty()
				&& !dbHardwareSettingOut.getReadTimeout().equalsIgnoreCase(hwSettingOutList.getReadTimeout())) {
			isValueChange = true;
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("ReadTimeout".equalsIgnoreCase(k)) {
					makeChanges(v, hwSettingOutList.getReadTimeout(), dbHardwareSettingOut.getReadTimeout(), TEXT,
							updatedMap);
				}
			});
		}

		LOGGER.info("HWSTT OUT get select printer: " + hwSettingOutList.getSelectPrinter());
		LOGGER.info("HWSTT db setting: " + dbHardwareSettingOut.getSelectPrinter());
		LOGGER.info("Hardware Setting Map Size: " + dbHardwareSettingOut.getHardwareSettingMap().size());

		// The stored select printer value may not be set yet
		if (StringUtils.isEmpty(dbHardwareSettingOut.getSelectPrinter())) {
			LOGGER.info("SELECTED PRINTER IS NOT SET OR NULL");
		}
		// The incoming value is on the left of the comparison, so a null stored printer does not
		// throw. A null stored printer always counts as different from a non-empty incoming one.
		if (hwSettingOutList.getSelectPrinter() != null && !hwSettingOutList.getSelectPrinter().isEmpty() &&
				!hwSettingOutList.getSelectPrinter().equalsIgnoreCase(dbHardwareSettingOut.getSelectPrinter())) {
			LOGGER.info("PRINTER VALUE CHANGED");
			isValueChange = true;
			LOGGER.info("CHECKING FOR SELECT PRINTER");
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				LOGGER.info("MAP KEY IS: " + k);
				if ("Select Printer".equalsIgnoreCase(k)) {
					LOGGER.info("CALLING MAKE CHANGES FOR PRINTER");
					makeChanges(v, hwSettingOutList.getSelectPrinter(), dbHardwareSettingOut.getSelectPrinter(), TEXT,
							updatedMap);
				}
			});
		}
		// Checkbox fields are compared only when the stored and incoming values are non-null. A
		// stored null means that field is never updated.
		if (hwSettingOutList.getPrintOnDecline() != null && dbHardwareSettingOut.getPrintOnDecline() != null && !dbHardwareSettingOut.getPrintOnDecline()
				.equals(hwSettingOutList.getPrintOnDecline())) {
			// makeChangesCheckBox may leave the rows unchanged when the hardware category does not
			// match. isValueChange is already true by then, so the rows are still saved.
			isValueChange = true;
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("Print on Decline".equalsIgnoreCase(k)) {
					makeChangesCheckBox(v, hwSettingOutList.getPrintOnDecline(), dbHardwareSettingOut.getPrintOnDecline(),
							hardwareId, updatedMap);
				}
			});
		}

		if (hwSettingOutList.getPrintOnApproval() != null && dbHardwareSettingOut.getPrintOnApproval() != null && !dbHardwareSettingOut.getPrintOnApproval()
				.equals(hwSettingOutList.getPrintOnApproval())) {
			isValueChange = true;
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("Print on Approval".equalsIgnoreCase(k)) {
					makeChangesCheckBox(v, hwSettingOutList.getPrintOnApproval(), dbHardwareSettingOut.getPrintOnApproval(),
							hardwareId, updatedMap);
				}
			});
		}

		if (hwSettingOutList.getPrintOnCheckOnly() != null && dbHardwareSettingOut.getPrintOnCheckOnly() != null && !dbHardwareSettingOut.getPrintOnCheckOnly()
				.equals(hwSettingOutList.getPrintOnCheckOnly())) {
			isValueChange = true;
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("Print on Checks Only".equalsIgnoreCase(k)) {
					makeChangesCheckBox(v, hwSettingOutList.getPrintOnCheckOnly(), dbHardwareSettingOut.getPrintOnCheckOnly(),
							hardwareId, updatedMap);
				}
			});
		}

		// Unlike the serial fields, the templates also need a non-null stored value before they
		// are compared, so a missing stored template is never updated.
		if (hwSettingOutList.getMerchantCopyTemplate() != null && !hwSettingOutList.getMerchantCopyTemplate().isEmpty()
				&& dbHardwareSettingOut.getMerchantCopyTemplate() != null && !dbHardwareSettingOut.getMerchantCopyTemplate()
				.equalsIgnoreCase(hwSettingOutList.getMerchantCopyTemplate())) {
			// The stored template value compared here is the path resolved by
			// HardwareUtil.getTemplatePath during the load, not the raw column value.
			isValueChange = true;
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("MerchantCopyTemplate".equalsIgnoreCase(k)) {
					makeChanges(v, hwSettingOutList.getMerchantCopyTemplate(), dbHardwareSettingOut.getMerchantCopyTemplate(),
							TEXT, updatedMap);
				}
			});
		}

		if (hwSettingOutList.getMerchantTemplateCopies() != null && !hwSettingOutList.getMerchantTemplateCopies().isEmpty()
				&& dbHardwareSettingOut.getMerchantTemplateCopies() != null && !dbHardwareSettingOut.getMerchantTemplateCopies()
				.equalsIgnoreCase(hwSettingOutList.getMerchantTemplateCopies())) {
			// The copy counts are option rows, so the SELECT path is used with the id of the
			// chosen row.
			isValueChange = true;
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("MerchantTemplateCopies".equalsIgnoreCase(k)) {
					makeChanges(v, hwSettingOutList.getMerchantTemplateCopies(), dbHardwareSettingOut.getMerchantTemplateCopies(),
							SELECT, updatedMap);
				}
			});
		}

		if (hwSettingOutList.getCustomerCopyTemplate() != null && !hwSettingOutList.getCustomerCopyTemplate().isEmpty()
				&& dbHardwareSettingOut.getCustomerCopyTemplate() != null && !dbHardwareSettingOut.getCustomerCopyTemplate()
				.equalsIgnoreCase(hwSettingOutList.getCustomerCopyTemplate())) {
			isValueChange = true;
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("CustomerCopyTemplate".equalsIgnoreCase(k)) {
					makeChanges(v, hwSettingOutList.getCustomerCopyTemplate(), dbHardwareSettingOut.getCustomerCopyTemplate(),
							TEXT, updatedMap);
				}
			});
		}

		if (hwSettingOutList.getCustomerTemplateCopies() != null && !hwSettingOutList.getCustomerTemplateCopies().isEmpty()
				&& dbHardwareSettingOut.getCustomerTemplateCopies() != null && !dbHardwareSettingOut.getCustomerTemplateCopies()
				.equalsIgnoreCase(hwSettingOutList.getCustomerTemplateCopies())) {
			isValueChange = true;
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("CustomerTemplateCopies".equalsIgnoreCase(k)) {
					makeChanges(v, hwSettingOutList.getCustomerTemplateCopies(), dbHardwareSettingOut.getCustomerTemplateCopies(),
							SELECT, updatedMap);
				}
			});
		}
		if (hwSettingOutList.getEmvEnable() != null && dbHardwareSettingOut.getEmvEnable() != null && !dbHardwareSettingOut.getEmvEnable()
				.equals(hwSettingOutList.getEmvEnable())) {
			// EMV and RFID reuse the checkbox path, so they change only for Printer or Card Reader
			// hardware.
			isValueChange = true;
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("Emv".equalsIgnoreCase(k)) {
					makeChangesCheckBox(v, hwSettingOutList.getEmvEnable(), dbHardwareSettingOut.getEmvEnable(), hardwareId,
							updatedMap);
				}
			});
		}
		if (hwSettingOutList.getRfid() != null && dbHardwareSettingOut.getRfid() != null && !dbHardwareSettingOut.getRfid()
				.equals(hwSettingOutList.getRfid())) {
			isValueChange = true;
			dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
				if ("rfid".equalsIgnoreCase(k)) {
					makeChangesCheckBox(v, hwSettingOutList.getRfid(), dbHardwareSettingOut.getRfid(), hardwareId,
							updatedMap);
				}
			});
		}
		// Nothing has been written at this point, so throwing here leaves both the database and
		// jPOS untouched.
		if (!isValueChange) {
			LOGGER.warn("No Values Changed");
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.NO_CHANGES));
			auditLogService.logAuditInfo(HardwareSettingServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		}

		// Every row of every key is collected, changed or not, because saveAll writes back the
		// full set for the hardware.
		List<HardwareSettingDTO> updatedhardwareSettingList = new ArrayList<>();
		dbHardwareSettingOut.getHardwareSettingMap().forEach((k, v) -> {
			v.forEach(h -> {
				updatedhardwareSettingList.add(h);
			});
		});
		LOGGER.debug("Values Changed, Need Updation");
		// The entities are read again only to reach the parent hardware entity. All rows share
		// that entity, so the first row is enough.
		List<HardwareSettingEntity> hardwareSettingEntity = hardwareSettingRepo
				.findHardwareSettingByHardwareId(hardwareId);
		List<HardwareSettingEntity> updatedSettingEntities = beanMapper
				.map(updatedhardwareSettingList, HardwareSettingEntity.class);
		// The load earlier in the method already required at least one row, so next() has an
		// element here.
		HardwareEntity hardwareEntity = hardwareSettingEntity.iterator().next().getHardware();
		// The mapped hardware supplies the logical name that selects which jPOS entry is updated.
		HardwareDTO hardwareDTO = beanMapper.map(hardwareEntity, HardwareDTO.class);
		// The back-reference to the hardware is set explicitly on every mapped entity before
		// saving.
		updatedSettingEntities.forEach(h -> h.setHardware(hardwareEntity));
		if (hardwareSettingRepo.saveAll(updatedSettingEntities) == null) {
			LOGGER.error("No Values Changed");
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.FAILED_TO_UPDATE_HARDWARE_SETTING_CHAGES));
			auditLogService.logAuditInfo(HardwareSettingServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.UPDATE.toString());
			throw new BadRequestException(errorMessage);
		} else {
			LOGGER.debug("Hardware Setting Changes Updated Sucessfully");
			// Logs every key/value pair that will be sent to jPOS.
			for (String key : updatedMap.keySet()) {
				LOGGER.info("Key: " + key + " Value: " + updatedMap.get(key));
			}
			// The deviceBus value decides portName. HID maps to "HID0" and RS232 maps to the
			// incoming comp port, or the stored one when none is sent. If both values appear, the later one in Hashtable iteration
			// order wins. This overrides any portName set earlier, including the ethernet one.
			Map<String, String> portNameMap = null;
			// Every updated value is tested, whatever its key. Any value equal to HID or RS232
			// ignoring case triggers the portName override, even one that came from a text field.
			for (String value : updatedMap.values()) {
				if (value.equalsIgnoreCase("HID")) {
					portNameMap = new HashMap<>();	
					portNameMap.put("portName", "HID0");
				} 
				else if (value.equalsIgnoreCase("RS232"))
				{
					String compPort = hwSettingOutList.getCompPort() != null ? hwSettingOutList.getCompPort()
							: dbHardwareSettingOut.getCompPort();
					if (compPort != null) {
						portNameMap = new HashMap<>();	
						portNameMap.put("portName", compPort);
					}
				}
			}
			
			// The portName override is applied only when a HID or RS232 value was found.
			if(portNameMap != null)
				updatedMap.putAll(portNameMap);
			
			// The jPOS update runs only after saveAll. A false result audits the failure and
			// throws FAILED_TO_UPDATE_JPOS_CHANGES.
			if (!HardwareUtil.updateJPOSEntry(hardwareDTO.getLogicalName(), updatedMap)) {
				LOGGER.error("jPOS Not Updated");
				ErrorMessage errorMessage = new ErrorMessage();
				errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.FAILED_TO_UPDATE_JPOS_CHANGES));
				auditLogService.logAuditInfo(HardwareSettingServiceImpl.class, errorMessage.getCompleteMessage(),
						Constants.EVENT.UPDATE.toString());
				throw new BadRequestException(errorMessage);
			} else {
				auditLogService.logAuditInfo(HardwareSettingServiceImpl.class,
						"Successfully updated hardware settings", Constants.EVENT.UPDATE.toString());
				// The reload passes true, so the returned object also carries the system values
				// that were left out of the save.
				return getHardwareSettingByHardwareId(hardwareId, true);
			}
		}
	}

	/**
	 * Sets a boolean option on the rows of one key. Only rows whose current isSelected equals the
	 * stored value are flipped to the incoming value, and each flipped row is recorded as "true"
	 * or "false" under its key. Example: stored false and incoming true flips every false row to
	 * true and records key → "true". Hardware whose category is neither Printer nor Card Reader is
	 * left unchanged.
	 */
	private void makeChangesCheckBox(List<HardwareSettingDTO> hwSetting, Boolean updatedValue, Boolean dbValue,
			Integer hardwareId, Map<String, String> updatedMap) {
		// The hardware is fetched on every call, so one update with several checkbox changes makes
		// several lookups.
		HardwareResDTO hardwareOutDTO = hardwareService.getHardwareById(hardwareId);

		// Both category branches apply the same edit, so the category only decides whether the
		// edit happens at all.
		if ("Printer".equalsIgnoreCase(hardwareOutDTO.getHardwareDTO().getCategory())) {
			hwSetting.forEach(h -> {
				// getIsSelected is dereferenced for the comparison, so every row under the key
				// needs a non-null isSelected.
				if (h.getIsSelected().equals(dbValue)) {
					h.setIsSelected(updatedValue);
					h.setLastModifiedBy(user.getCurrentLoggedUser());
					h.setLastModifiedTime(LocalDateTime.now());
					updatedMap.put(h.getKey(), h.getIsSelected().toString());
				}
			});
		} else if ("Card Reader".equalsIgnoreCase(hardwareOutDTO.getHardwareDTO().getCategory())) {
			hwSetting.forEach(h -> {
				if (h.getIsSelected().equals(dbValue)) {
					h.setIsSelected(updatedValue);
					h.setLastModifiedBy(user.getCurrentLoggedUser());
					h.setLastModifiedTime(LocalDateTime.now());
					updatedMap.put(h.getKey(), h.getIsSelected().toString());
				}
			});
		}
	}

	/**
	 * Applies one field change to the rows of a single key and records it for jPOS. With SELECT,
	 * updatedValue and dbValue are row ids. Example: updatedValue "5" and dbValue "3" select row
	 * 5, record its key and value, and clear row 3. Rows matching neither id are left unchanged.
	 * With TEXT, every row in the list gets the new value and is recorded, so the last row wins in
	 * updatedMap.
	 */
	private void makeChanges(List<HardwareSettingDTO> hwSetting, String updatedValue, String dbValue, String type,
			Map<String, String> updatedMap) {
		hwSetting.forEach(h -> {
			if (SELECT.equalsIgnoreCase(type)) {
				// updatedValue is parsed once per row, so a non-numeric value throws on the first
				// row checked.
				if (h.getId() == Integer.parseInt(updatedValue)) {
					h.setIsSelected(true);
					h.setLastModifiedBy(user.getCurrentLoggedUser());
					h.setLastModifiedTime(LocalDateTime.now());
					updatedMap.put(h.getKey(), h.getValue());
				} else if (dbValue != null && (h.getId() == Integer.parseInt(dbValue))) {
					h.setIsSelected(false);
					h.setLastModifiedBy("Paylink System");
					h.setLastModifiedTime(LocalDateTime.now());
				}
			}
			// This is a separate check and not an else branch, but the two type constants differ,
			// so at most one of the two branches runs for a call.
			if (TEXT.equalsIgnoreCase(type)) {
				LOGGER.info("Key is: " + h.getKey());
				LOGGER.info("MAKE CHANGES: Updated text type to: " + updatedValue);
				h.setIsSelected(true);
				h.setValue(updatedValue);
				h.setLastModifiedBy(user.getCurrentLoggedUser());
				h.setLastModifiedTime(LocalDateTime.now());
				updatedMap.put(h.getKey(), h.getValue());
			}
		});
	}

	/**
	 * A null id audits and throws NO_DATA_AVILABLE_HARDWARE_SETTING. Otherwise the rows are
	 * loaded, optional system values are appended, and the rows are grouped by exact key. Each row
	 * then fills the flat form fields: select fields take the id of the selected row, text fields
	 * take the row value, and checkbox fields take isSelected. The grouped map is kept on the
	 * result, so updateHardwareSetting edits the same row objects it later saves.
	 */
	@Override
	public HardwareSettingListDTO getHardwareSettingByHardwareId(Integer hardwareId,
			boolean isSystemHardareValuesNeeded) {
		if (hardwareId == null) {
			LOGGER.error("No Values Changed");
			ErrorMessage errorMessage = new ErrorMessage();
			errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.NO_DATA_AVILABLE_HARDWARE_SETTING));
			auditLogService.logAuditInfo(HardwareServiceImpl.class, errorMessage.getCompleteMessage(),
					Constants.EVENT.LIST.toString());
			throw new BadRequestException(errorMessage);
		} else {
			LOGGER.info("Find hardwareSetting By " + hardwareId);
			List<HardwareSettingEntity> hardwareSettingEntity = hardwareSettingRepo
					.findHardwareSettingByHardwareId(hardwareId);
			// iterator().next() needs at least one stored row; an id with no rows throws
			// NoSuchElementException here.
			HardwareDTO hardware = beanMapper.map(hardwareSettingEntity.iterator().next().getHardware(),
					HardwareDTO.class);
			List<HardwareSettingDTO> hwSettingList = beanMapper.map(hardwareSettingEntity, HardwareSettingDTO.class);
			if (isSystemHardareValuesNeeded) {
				// System values are appended only on request. In the update path they come back
				// only in the final reload.
				List<HardwareSettingDTO> systemHardwareSettingList = HardwareUtil.getSystemValuesForHardware(hardware);
				if (!systemHardwareSettingList.isEmpty()) {
					systemHardwareSettingList.forEach(h -> hwSettingList.add(h));
				}
			}
			hwSettingList.sort((hs1, hs2) -> hs1.getKey().compareTo(hs2.getKey()));
			// Grouping uses the key exactly as stored, so two keys that differ only in case form
			// separate groups.
			Map<String, List<HardwareSettingDTO>> hwSettingByKey = hwSettingList.stream()
					.collect(Collectors.groupingBy(HardwareSettingDTO::getKey));
			HardwareSettingListDTO hardwareSettingListDTO = new HardwareSettingListDTO();

			hwSettingByKey.forEach((k, v) -> {
				v.forEach(hwSetting -> {
					hardwareSettingListDTO.setHardwareId(hardwareId.toString());
					// If several rows under a key are selected, the one reached last in the
					// iteration sets the field.
					if ("deviceBus".equalsIgnoreCase(hwSetting.getKey()) && hwSetting.getIsSelected()) {
						hardwareSettingListDTO.setDeviceType(hwSetting.getId().toString());
					}
					if ("deviceName".equalsIgnoreCase(hwSetting.getKey()) && hwSetting.getIsSelected()) {
						hardwareSettingListDTO.setDeviceName(hwSetting.getId().toString());
					}
					if ("portName".equalsIgnoreCase(hwSetting.getKey()) && hwSetting.getIsSelected()) {
						hardwareSettingListDTO.setCompPort(hwSetting.getValue());
					}
					if ("Port".equalsIgnoreCase(hwSetting.getKey()) && hwSetting.getIsSelected()) {
						hardwareSettingListDTO.setPort(hwSetting.getValue());
					}
					if ("baudRate".equalsIgnoreCase(hwSetting.getKey()) && hwSetting.getIsSelected()) {
						hardwareSettingListDTO.setBaudRate(hwSetting.getId().toString());
					}
					if ("Parity".equalsIgnoreCase(hwSetting.getKey()) && hwSetting.getIsSelected()) {
						hardwareSettingListDTO.setParityRate(hwSetting.getId().toString());
					}
					if ("DataBits".equalsIgnoreCase(hwSetting.getKey()) && hwSetting.getIsSelected()) {
						hardwareSettingListDTO.setDataBits(hwSetting.getId().toString());
					}
					if ("stopBits".equalsIgnoreCase(hwSetting.getKey()) && hwSetting.getIsSelected()) {
						hardwareSettingListDTO.setStopBits(hwSetting.getId().toString());
					}
					// The timeouts take the value without checking isSelected, so with several
					// rows the last one reached wins.
					if ("pinTimeout".equalsIgnoreCase(hwSetting.getKey())) {
						hardwareSettingListDTO.setPinTimeout(hwSetting.getValue());
					}
					if ("ReadTimeout".equalsIgnoreCase(hwSetting.getKey())) {
						hardwareSettingListDTO.setReadTimeout(hwSetting.getValue());
					}
					if ("Select Printer".equalsIgnoreCase(hwSetting.getKey()) && hwSetting.getIsSelected()) {
						hardwareSettingListDTO.setSelectPrinter(hwSetting.getValue());
					}
					if ("CustomerCopyTemplate".equalsIgnoreCase(hwSetting.getKey())) {
						// The row value itself is replaced by the resolved template path. Because
						// the update saves every row in this map, that resolved path is what gets
						// written back.
						hwSetting.setValue(HardwareUtil.getTemplatePath(hwSetting).getValue());
						hardwareSettingListDTO.setCustomerCopyTemplate(hwSetting.getValue());
					}
					if ("CustomerTemplateCopies".equalsIgnoreCase(hwSetting.getKey()) && hwSetting.getIsSelected()) {
						hardwareSettingListDTO.setCustomerTemplateCopies(hwSetting.getId().toString());
					}
					if ("MerchantCopyTemplate".equalsIgnoreCase(hwSetting.getKey())) {
						hwSetting.setValue(HardwareUtil.getTemplatePath(hwSetting).getValue());
						hardwareSettingListDTO.setMerchantCopyTemplate(hwSetting.getValue());
					}
					if ("MerchantTemplateCopies".equalsIgnoreCase(hwSetting.getKey()) && hwSetting.getIsSelected()) {
						hardwareSettingListDTO.setMerchantTemplateCopies(hwSetting.getId().toString());
					}
					// The checkbox fields copy isSelected as a Boolean, so a null in the row gives
					// a null field, and the update then never compares that field.
					if ("Print on Decline".equalsIgnoreCase(hwSetting.getKey())) {
						hardwareSettingListDTO.setPrintOnDecline(hwSetting.getIsSelected());
					}
					if ("Print on Approval".equalsIgnoreCase(hwSetting.getKey())) {
						hardwareSettingListDTO.setPrintOnApproval(hwSetting.getIsSelected());
					}
					if ("Print on Checks Only".equalsIgnoreCase(hwSetting.getKey())) {
						hardwareSettingListDTO.setPrintOnCheckOnly(hwSetting.getIsSelected());
					}
					if ("Emv".equalsIgnoreCase(hwSetting.getKey())) {
						hardwareSettingListDTO.setEmvEnable(hwSetting.getIsSelected());
					}
					if ("rfid".equalsIgnoreCase(hwSetting.getKey())) {
						hardwareSettingListDTO.setRfid(hwSetting.getIsSelected());
					}
					if ("ipAddress".equalsIgnoreCase(hwSetting.getKey())) {
						hardwareSettingListDTO.setIpAddress(hwSetting.getValue());
					}
				});
			});
			// The map holds the same DTO objects that were read above, including the rewritten
			// template values.
			hardwareSettingListDTO.setHardwareSettingMap(hwSettingByKey);
			auditLogService.logAuditInfo(HardwareServiceImpl.class,
					"Successfully find the hardware settings for ID " + hardwareId,
					Constants.EVENT.LIST.toString());
			return hardwareSettingListDTO;
		}
	}

}
