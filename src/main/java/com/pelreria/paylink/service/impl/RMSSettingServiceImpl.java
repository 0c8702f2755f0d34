/*
 * Stores RMS settings in the database and installs or removes this application's hooks in the
 * Windows registry under REG_PATH, then records in the database which registry slot each hook
 * uses. Plain setting reads and updates go through the repository and BeanMapper. updateRMSHooks
 * drives the registry work: it reads the Count value, scans the thirty numbered slots with the
 * find helpers, writes or clears slot values with setRMSHooksvalue, and keeps the RMS_HOOKS
 * category rows in step through updateRMS or a bulk reset. Its error paths write an audit entry
 * and throw a BadRequestException.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.RMSSettingEntity;
import com.pelreria.paylink.persist.repo.RMSSettingRepo;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.RMSSettingService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.RMSSettingDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.util.Constants;
import com.pelreria.paylink.service.util.ExceptionUtil;
import com.pelreria.paylink.service.util.UserUtil;
import com.pelreria.paylink.service.util.WinRegistry;

import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BusinessService
public class RMSSettingServiceImpl implements RMSSettingService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RMSSettingServiceImpl.class);
    private static final int HKEY_LOCAL_MACHINE = 0x80000002;
    private static final String COUNT = "Count";
    private static final String APP_NAME = "PayGuardian4RMS";
    private static final String OBJECT_NAME = "ObjectName";
    private static final String INIT_TRANS = "InitTrans";
    private static final String TENDER_END = "TenderEnd";
    private static final String PRINT_RECEIPT = "PrintReceipt";
    private static final String RMS_HOOKS = "RMSHooks";
    private static final String CAPTION = "Caption";
    private static final String DESCRIPTION = "Description";
    private static final String HOOK_TYPE = "HookType";
    private static final String PARAMETER = "Parameter";
    /**
     * ZEROS and ZERO pad slot numbers into three-digit key names; ZERO is also written as HookType
     * and Parameter when a slot is cleared.
     */
    private static final String ZERO = "0";
    private static final String ZEROS = "00";
    private static final String EMPTY = "";
    private static final String ONE = "1";
    private static final String SIX = "6";
    private static final String FIFTEEN = "15";
    /**
     * Value every RMS_HOOKS row is reset to when the hooks are removed.
     */
    private static final String SLOT = "slot###";
    private static final String DOT = ".";


    @Autowired
    private RMSSettingRepo rmsSettingRepo;

    @Autowired
    private UserUtil userUtil;

    @Autowired
    private BeanMapper beanMapper;

    @Autowired
    private AuditLogService auditLogService;

    /**
     * The trailing backslash lets a slot name such as "007" be appended to form that slot's key;
     * used alone, the path is the Hooks key that holds Count. It is not final because the static
     * block may replace it.
     */
    private static String REG_PATH = "SOFTWARE\\Microsoft\\Retail Management System\\Store Operations\\Hooks\\";

    static {
        // os.arch values such as "amd64" end in "64" and switch the path to the Wow6432Node
        // branch; this runs once, when the class loads.
        if(System.getProperty("os.arch").endsWith("64"))
            REG_PATH = "SOFTWARE\\Wow6432Node\\Microsoft\\Retail Management System\\Store Operations\\Hooks\\";
    }


    /**
     * An empty table is reported as RMS_DB_RECORD_NOTFOUND rather than returned as an empty list,
     * and an empty mapping result is also an error.
     */
    @Override
    public List<RMSSettingDTO> getRMSSettings() throws BadRequestException {
        List<RMSSettingEntity> rmsSettingEntities = rmsSettingRepo.findAll();
        if (CollectionUtils.isEmpty(rmsSettingEntities)) {
            throw createErrorResponse("Could not able to find the RMS setting record from DataBase.", Constants.EVENT.LIST,
                    ErrorCode.RMS_DB_RECORD_NOTFOUND);
        }

        List<RMSSettingDTO> rmsSettingDTOList = beanMapper.map(rmsSettingEntities,
                RMSSettingDTO.class);
        if (CollectionUtils.isEmpty(rmsSettingDTOList)) {
            throw createErrorResponse("Invalid data from BeanMapper - RMS setting.",
                    Constants.EVENT.LIST, ErrorCode.BEAN_MAPPER_INVALID_DATA);
        }
        return rmsSettingDTOList;
    }

    /**
     * Empty input is rejected before anything is mapped or saved; each mapped entity is stamped
     * with the current user and time, saved in one saveAll, and the saved entities are mapped back
     * for the caller.
     */
    @Override
    public List<RMSSettingDTO> updateRMSSettings(List<RMSSettingDTO> updatedRMSSetDTOList) throws BadRequestException {
        if (CollectionUtils.isEmpty(updatedRMSSetDTOList)) {
            throw createErrorResponse("Invalid data to update RMS settings.", Constants.EVENT.UPDATE,
                    ErrorCode.RMS_UPDATE_INVALD_DATA);
        }

        List<RMSSettingEntity> rmsSettingEntities = beanMapper.map(updatedRMSSetDTOList,
                RMSSettingEntity.class);
        if (CollectionUtils.isEmpty(rmsSettingEntities)) {
            throw createErrorResponse("Invalid data from BeanMapper - RMS setting update.",
                    Constants.EVENT.UPDATE, ErrorCode.BEAN_MAPPER_INVALID_DATA);
        }

        //set data for updated record
        for (RMSSettingEntity rmsSettingEntity : rmsSettingEntities) {
            rmsSettingEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
            rmsSettingEntity.setLastModifiedTime(LocalDateTime.now());
        }

        List<RMSSettingEntity> updatedEntities = rmsSettingRepo.saveAll(rmsSettingEntities);

        if (CollectionUtils.isEmpty(updatedEntities)) {
            throw createErrorResponse("Failed to Update RMS setting.",
                    Constants.EVENT.UPDATE, ErrorCode.RMS_UPDATE_FAILED);
        }

        List<RMSSettingDTO> updatedRmsSettingDTOs = beanMapper.map(updatedEntities, RMSSettingDTO.class);
        if (CollectionUtils.isEmpty(updatedRmsSettingDTOs)) {
            throw createErrorResponse("Invalid data from BeanMapper - RMS setting update.",
                    Constants.EVENT.UPDATE, ErrorCode.BEAN_MAPPER_INVALID_DATA);
        }

        return updatedRmsSettingDTOs;
    }

    /**
     * Returns the exception instead of throwing it so callers can write throw
     * createErrorResponse(...); the message is logged and audited under this class with the
     * event's name first.
     */
    private BadRequestException createErrorResponse(String errorMsg, Constants.EVENT event, ErrorCode errorCode) {
        LOGGER.error(errorMsg);
        auditLogService.logAuditInfo(RMSSettingServiceImpl.class, errorMsg, event.toString());
        return ExceptionUtil.createBadReqExp(errorCode);
    }

    /**
     * set must not be null, because unboxing it in the if throws NullPointerException. True
     * installs or rewrites the InitTrans, TenderEnd and PrintReceipt hooks; false clears owned
     * slots. Both paths end by returning the current RMS_HOOKS rows.
     */
    @Override
    public List<RMSSettingDTO> updateRMSHooks(Boolean set) {
        if (set) {
            Integer hookCount = getRMSHooksCount();
            // A Count below 0 or above 30 stops the install before any registry write, e.g. a
            // stored "31" is rejected with RMS_REGISRTY_NO_SLOT.
            if (hookCount < 0 || hookCount > 30) {
                ErrorMessage errorMessage = new ErrorMessage();
                errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.RMS_REGISRTY_NO_SLOT));
                auditLogService.logAuditInfo(HardwareServiceImpl.class, errorMessage.getCompleteMessage(), Constants.EVENT.SEARCH.toString());
                throw new BadRequestException(errorMessage);
            } else {
                boolean addInitialize = true, addTendEnd = true, addPrintReceipt = true;
                LOGGER.info("Regitry Path" + REG_PATH);
                // Only when at least one owned slot exists are the object names of the first three
                // owned slots joined into one string, so each hook name can be tested with
                // contains. For example, if two owned slots hold PayGuardian4RMS.InitTrans and
                // PayGuardian4RMS.TenderEnd, only addPrintReceipt stays true.
                if (findTGHook(0).length() > 0) {
                    String value = getRMSHooksObjectName((REG_PATH + findTGHook(0)));
                    value += getRMSHooksObjectName(REG_PATH + findTGHook(1));
                    value += getRMSHooksObjectName(REG_PATH + findTGHook(2));
                    if (value.contains(INIT_TRANS))
                        addInitialize = false;
                    if (value.contains(TENDER_END))
                        addTendEnd = false;
                    if (value.contains(PRINT_RECEIPT))
                        addPrintReceipt = false;
                }
                // A new hook takes the first empty slot. Because setRMSHooksvalue writes
                // ObjectName before the next findEmptyHook runs, the next new hook lands in a
                // different slot.
                if (addInitialize) {
                    hookCount = hookCount + 1;
                    String hookSlot = findEmptyHook();
                    setRMSHooksvalue(hookSlot, true, APP_NAME, APP_NAME + DOT + INIT_TRANS, SIX, ONE);
                    updateRMS(hookSlot, INIT_TRANS);
                } else {
                    // A hook that already exists is rewritten at the slot where it was found.
                    String hookSlot = findOwnedHook(INIT_TRANS);
                    setRMSHooksvalue(hookSlot, true, APP_NAME, APP_NAME + DOT + INIT_TRANS, SIX, ONE);
                    updateRMS(hookSlot, INIT_TRANS);
                }
                if (addTendEnd) {
                    hookCount = hookCount + 1;
                    String hookSlot = findEmptyHook();
                    setRMSHooksvalue(hookSlot, true, APP_NAME, APP_NAME + DOT + TENDER_END, FIFTEEN, ONE);
                    updateRMS(hookSlot, TENDER_END);
                } else {
                    String hookSlot = findOwnedHook(TENDER_END);
                    setRMSHooksvalue(hookSlot, true, APP_NAME, APP_NAME + DOT + TENDER_END, FIFTEEN, ONE);
                    updateRMS(hookSlot, TENDER_END);
                }
                if (addPrintReceipt) {
                    hookCount = hookCount + 1;
                    String hookSlot = findEmptyHook();
                    setRMSHooksvalue(hookSlot, true, APP_NAME, APP_NAME + DOT + PRINT_RECEIPT, ONE, ONE);
                    updateRMS(hookSlot, PRINT_RECEIPT);
                } else {
                    String hookSlot = findOwnedHook(PRINT_RECEIPT);
                    setRMSHooksvalue(hookSlot, true, APP_NAME, APP_NAME + DOT + PRINT_RECEIPT, ONE, ONE);
                    updateRMS(hookSlot, PRINT_RECEIPT);
                }
                // Count is written only when all three hooks were newly added, e.g. 5 becomes 8;
                // if any hook already existed, the registry Count is left as it was.
                if ((addInitialize && addTendEnd && addPrintReceipt))
                    setRMSHooksvalue(hookCount.toString());
            }
        } else {
            // Clearing a slot empties its ObjectName, so each later findTGHook(0) finds the next
            // owned slot. Each slot found lowers the count by one; e.g. Count 8 with three owned
            // slots ends at 5.
            Integer hookCount = getRMSHooksCount();
            String hookSlot = "";
            hookSlot = findTGHook(0);
            if (hookSlot != "") {
                hookCount = hookCount - 1;
                setRMSHooksvalue(hookSlot, false, null, null, null, null);
            }
            hookSlot = findTGHook(0);
            if (hookSlot != "") {
                hookCount = hookCount - 1;
                setRMSHooksvalue(hookSlot, false, null, null, null, null);
            }
            hookSlot = findTGHook(0);
            if (hookSlot != "") {
                hookCount = hookCount - 1;
                setRMSHooksvalue(hookSlot, false, null, null, null, null);
            }
            // Count is written even when no owned slot was found, in which case the value read
            // earlier is written back.
            setRMSHooksvalue(hookCount.toString());

            // The registry has already been changed by this point, so a missing RMS_HOOKS row
            // fails only after the slots were cleared.
            List<RMSSettingEntity> rmsSettingEntityList = rmsSettingRepo.findByCategory(RMS_HOOKS);
            if (CollectionUtils.isEmpty(rmsSettingEntityList)) {
                throw createErrorResponse("Invalid data to update RMS settings.", Constants.EVENT.UPDATE,
                        ErrorCode.RMS_UPDATE_INVALD_DATA);
            }

            //set data for updated record
            for (RMSSettingEntity rmsSettingEntity : rmsSettingEntityList) {
                // Each RMS_HOOKS row is reset, whether or not its hook's slot was found above.
                rmsSettingEntity.setValue(SLOT);
                rmsSettingEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
                rmsSettingEntity.setLastModifiedTime(LocalDateTime.now());
            }

            rmsSettingRepo.saveAll(rmsSettingEntityList);
        }
        // Both branches reread the RMS_HOOKS rows, so the caller sees the slot values as stored
        // after this call.
        List<RMSSettingEntity> rmsSettingEntityList = rmsSettingRepo.findByCategory(RMS_HOOKS);
        if (CollectionUtils.isEmpty(rmsSettingEntityList)) {
            throw createErrorResponse("Invalid data to update RMS settings.", Constants.EVENT.UPDATE,
                    ErrorCode.RMS_UPDATE_INVALD_DATA);
        }

        List<RMSSettingDTO> rmsSettingDTOList = beanMapper.map(rmsSettingEntityList,
                RMSSettingDTO.class);
        if (CollectionUtils.isEmpty(rmsSettingDTOList)) {
            throw createErrorResponse("Invalid data from BeanMapper - RMS setting update.",
                    Constants.EVENT.UPDATE, ErrorCode.BEAN_MAPPER_INVALID_DATA);
        }

        return rmsSettingDTOList;
    }

    /**
     * Replaces only the value of the row found by key, without stamping the modifier and time as
     * the list update does. An unknown key is reported with the BEAN_MAPPER_INVALID_DATA code.
     */
    @Override
    public void updateRMSSettings(RMSSettingDTO rmsSettingDTO) {
        RMSSettingEntity rmsSettingEntity = rmsSettingRepo.findByKey(rmsSettingDTO.getKey());
        if (rmsSettingEntity == null) {
            throw createErrorResponse("Invalid data from BeanMapper - RMS setting update.",
                    Constants.EVENT.UPDATE, ErrorCode.BEAN_MAPPER_INVALID_DATA);
        }
        rmsSettingEntity.setValue(rmsSettingDTO.getValue());
        rmsSettingRepo.save(rmsSettingEntity);
    }

    /**
     * A null or non-numeric Count makes parseInt throw NumberFormatException. That is a subclass
     * of IllegalArgumentException, so it is caught and reported as RMS_REGISRTY_UPDATE.
     */
    private Integer getRMSHooksCount() {
        Integer count = 0;
        try {
            count = Integer.parseInt((WinRegistry.readString(HKEY_LOCAL_MACHINE, REG_PATH, COUNT)));
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            LOGGER.error("getRMSHooksCount", e);
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.RMS_REGISRTY_UPDATE));
            auditLogService.logAuditInfo(HardwareServiceImpl.class, errorMessage.getCompleteMessage(), Constants.EVENT.SEARCH.toString());
            throw new BadRequestException(errorMessage);
        }
        return count;
    }

    /**
     * The find helpers call this once per slot, so a read failure on any slot aborts the whole
     * scan with SERVER_ERROR.
     */
    private String getRMSHooksObjectName(String regPath) {

        String value = EMPTY;
        try {
            value = WinRegistry.readString(HKEY_LOCAL_MACHINE, regPath, OBJECT_NAME);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw createErrorResponse("Error in reading the registry value " + e.getMessage(), Constants.EVENT.LIST,
                    ErrorCode.SERVER_ERROR);
        }
        return value;
    }

    /**
     * With toSet true, caption is written as both Caption and Description. With false, ObjectName
     * is emptied, which makes the slot look free to findEmptyHook and unowned to findTGHook and
     * findOwnedHook.
     */
    private void setRMSHooksvalue(String hookSlot, Boolean toSet, String caption, String objName, String hookType, String parameter) {
        try {
            if (toSet) {
                WinRegistry.writeStringValue(HKEY_LOCAL_MACHINE, REG_PATH + hookSlot, CAPTION, caption);
                WinRegistry.writeStringValue(HKEY_LOCAL_MACHINE, REG_PATH + hookSlot, DESCRIPTION, caption);
                WinRegistry.writeStringValue(HKEY_LOCAL_MACHINE, REG_PATH + hookSlot, OBJECT_NAME, objName);
                WinRegistry.writeStringValue(HKEY_LOCAL_MACHINE, REG_PATH + hookSlot, HOOK_TYPE, hookType);
                WinRegistry.writeStringValue(HKEY_LOCAL_MACHINE, REG_PATH + hookSlot, PARAMETER, parameter);
            } else {
                WinRegistry.writeStringValue(HKEY_LOCAL_MACHINE, REG_PATH + hookSlot, CAPTION, EMPTY);
                WinRegistry.writeStringValue(HKEY_LOCAL_MACHINE, REG_PATH + hookSlot, DESCRIPTION, EMPTY);
                WinRegistry.writeStringValue(HKEY_LOCAL_MACHINE, REG_PATH + hookSlot, OBJECT_NAME, EMPTY);
                WinRegistry.writeStringValue(HKEY_LOCAL_MACHINE, REG_PATH + hookSlot, HOOK_TYPE, ZERO);
                WinRegistry.writeStringValue(HKEY_LOCAL_MACHINE, REG_PATH + hookSlot, PARAMETER, ZERO);
            }
        }catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.RMS_REGISRTY_UPDATE));
            auditLogService.logAuditInfo(HardwareServiceImpl.class, errorMessage.getCompleteMessage(), Constants.EVENT.UPDATE.toString());
            throw new BadRequestException(errorMessage);
        }
    }

    /**
     * Writes Count on the Hooks key itself rather than on a slot; a failure maps to
     * RMS_REGISRTY_UPDATE.
     */
    private void setRMSHooksvalue(String hooksCount) {
        try {
            WinRegistry.writeStringValue(HKEY_LOCAL_MACHINE, REG_PATH, COUNT, hooksCount);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw createErrorResponse("Error in reading the registry value " + e.getMessage(), Constants.EVENT.UPDATE,
                    ErrorCode.RMS_REGISRTY_UPDATE);
        }
    }

    /**
     * Stores the slot name in the RMS_HOOKS row keyed by the hook name, e.g. key TenderEnd gets
     * "012". Callers run this after the registry write, so a missing row fails with the slot
     * already written.
     */
    private void updateRMS(String hookSlot, String key) {

        RMSSettingEntity rmsSettingEntity = rmsSettingRepo.findByCategoryAndKey(RMS_HOOKS, key);
        if (rmsSettingEntity == null) {
            throw createErrorResponse("Could not able to find the RMS setting record from DataBase.", Constants.EVENT.LIST,
                    ErrorCode.RMS_DB_RECORD_NOTFOUND);
        }
        rmsSettingEntity.setValue(hookSlot);
        rmsSettingEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
        rmsSettingEntity.setLastModifiedTime(LocalDateTime.now());
        rmsSettingRepo.save(rmsSettingEntity);
    }

    // Returns the first slot owned by this application whose ObjectName contains the given hook name.
    private String findOwnedHook(String hookName) {
        for (int hooksCount = 0; hooksCount < 30; hooksCount++) {
            // Slot names run from 000 to 029: below ten, "00" is prefixed (7 gives "007"),
            // otherwise "0" (12 gives "012").
            String hook = hooksCount < 10 ? ZEROS + String.valueOf(hooksCount) : ZERO + String.valueOf(hooksCount);
            String objName = getRMSHooksObjectName(REG_PATH + hook);
            // Both names must appear, so a slot holding another application's object with the same
            // hook name is passed over.
            if (objName.contains(APP_NAME) && objName.contains(hookName)) {
                return hook;
            }
        }
        return EMPTY;
    }

    // Returns the slot of the (skip + 1)-th hook owned by this application, or empty if there is none.
    private String findTGHook(int skip) {
        for (int hooksCount = 0; hooksCount < 30; hooksCount++) {
            String hook;
            hook = hooksCount < 10 ? ZEROS + String.valueOf(hooksCount) : ZERO + String.valueOf(hooksCount);
            if (getRMSHooksObjectName(REG_PATH + hook).contains(APP_NAME)) {
                // With skip 2 and owned slots 003, 010 and 021, the first two lower skip to 0 and
                // 021 is returned.
                if (skip <= 0) {
                    return hook;
                } else {
                    skip--;
                }
            }
        }
        return EMPTY;
    }

    /**
     * Returns the first of the thirty slots whose ObjectName is null or empty under
     * StringUtils.isEmpty, or EMPTY when every slot holds a name.
     */
    private String findEmptyHook() {
        for (int hooksCount = 0; hooksCount < 30; hooksCount++) {
            String hook;
            hook = hooksCount < 10 ? ZEROS + String.valueOf(hooksCount) : ZERO + String.valueOf(hooksCount);
            if (StringUtils.isEmpty(getRMSHooksObjectName(REG_PATH + hook))) {
                return hook;
            }
        }
        return EMPTY;
    }
}
