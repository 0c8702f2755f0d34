/*
 * Contract that turns a command id string into a HardwareOutDTO.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.service.dto.HardwareOutDTO;

public interface HardwareRequestService {

    public HardwareOutDTO processHWCommand(String commandId);
}
