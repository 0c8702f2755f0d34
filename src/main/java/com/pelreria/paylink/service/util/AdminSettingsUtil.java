/*
 * Maps between a flat list of key/value admin settings and a HardwareBehaviourDTO.
 * getHardwareBehaviorDTO reads three known keys into a new DTO. getUpdatedAdminSettingsDTOs writes
 * the DTO's values back into the same setting objects, copies every setting into a caller-supplied
 * list and reports whether any value changed. Both methods match keys by exact, case-sensitive
 * string equality against the private key constants and ignore any other key.
 */
package com.pelreria.paylink.service.util;

import com.pelreria.paylink.service.dto.HardwareBehaviourDTO;
import com.pelreria.paylink.service.jaxb.AdminSettingsDTO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminSettingsUtil {

    public static final Logger LOG = LoggerFactory.getLogger(AdminSettingsUtil.class);

    /**
     * Setting keys as returned by AdminSettingsDTO.getKey; a key that differs only in case or
     * spacing falls to the default branch and is ignored.
     */
    private static final String KEY_REPROMPT_AFTER_SWIPE = "Reprompt After Swipe";
    private static final String KEY_SIGNATURE_REQUIRED = "Signature Required";
    private static final String KEY_SKIP_BELOW_AMOUNT = "Skip Below Amount";
    public static final String CATEGORY_HARDWARE_BEHAVIOUR = "Hardware Behaviour";

    /**
     * 
     * Get Hardware Behavior DTO.
     * 
     * @param adminSettingsDTOs
     * @return
     */
    public static HardwareBehaviourDTO getHardwareBehaviorDTO(List<AdminSettingsDTO> adminSettingsDTOs) {
        HardwareBehaviourDTO hardwareBehaviourDTO = new HardwareBehaviourDTO();

        for (AdminSettingsDTO adminSettingsDTO : adminSettingsDTOs) {
            // A switch on a String throws NullPointerException when the key is null, and a matched
            // boolean key also needs a non-null value because toLowerCase is called on it.
            switch (adminSettingsDTO.getKey()) {
            case KEY_REPROMPT_AFTER_SWIPE:
                // parseBoolean gives true only for the text true in any case, so a stored value
                // such as yes or 1 becomes false.
                hardwareBehaviourDTO.setIsReprompt(Boolean.parseBoolean(adminSettingsDTO.getValue().toLowerCase()));
                break;

            case KEY_SIGNATURE_REQUIRED:
                hardwareBehaviourDTO
                        .setIsSignatureRequired(Boolean.parseBoolean(adminSettingsDTO.getValue().toLowerCase()));
                break;

            case KEY_SKIP_BELOW_AMOUNT:
                hardwareBehaviourDTO.setSkipBelowAmount(adminSettingsDTO.getValue());
                break;
            default:
                break;
            }
        }


        return hardwareBehaviourDTO;
    }

    /**
     * 
     * Get Updated Admin Settings DTO.
     * 
     * @param adminSettingsDTOs
     * @param updatedAdminSettingsDTOs
     * @param hardwareBehaviourResDTO
     * @return
     */
    public static Boolean getUpdatedAdminSettingsDTOs(List<AdminSettingsDTO> adminSettingsDTOs,
            List<AdminSettingsDTO> updatedAdminSettingsDTOs,
            HardwareBehaviourDTO hardwareBehaviourResDTO) {
        Boolean isModified = Boolean.FALSE;
        for (AdminSettingsDTO adminSettingsDTO : adminSettingsDTOs) {
            switch (adminSettingsDTO.getKey()) {

            case KEY_REPROMPT_AFTER_SWIPE:
                // The stored text is compared case-insensitively with the DTO's Boolean, so a
                // stored TRUE against Boolean.TRUE is not a change; when they differ, the
                // lowercase form is stored and the flag is set.
                if (!adminSettingsDTO.getValue().equalsIgnoreCase(hardwareBehaviourResDTO.getIsReprompt().toString())) {
                    adminSettingsDTO.setValue((hardwareBehaviourResDTO.getIsReprompt().toString().toLowerCase()));
                    isModified = Boolean.TRUE;
                }
                break;

            case KEY_SIGNATURE_REQUIRED:
                if (!adminSettingsDTO.getValue()
                        .equalsIgnoreCase(hardwareBehaviourResDTO.getIsSignatureRequired().toString())) {
                    adminSettingsDTO
                            .setValue((hardwareBehaviourResDTO.getIsSignatureRequired().toString().toLowerCase()));
                    isModified = Boolean.TRUE;
                }
                break;

            case KEY_SKIP_BELOW_AMOUNT:
                if (!adminSettingsDTO.getValue().equalsIgnoreCase(hardwareBehaviourResDTO.getSkipBelowAmount())) {
                    adminSettingsDTO.setValue((hardwareBehaviourResDTO.getSkipBelowAmount()));
                    isModified = Boolean.TRUE;
                }
                break;
            default:
                break;
            }
            
            // Every setting is appended whether it changed or not, and it is the same object that
            // was updated in place, so the output list keeps the input order.
            updatedAdminSettingsDTOs.add(adminSettingsDTO);
        }

        return isModified;
    }

    
}
