/*
 * Implements the hardware command service by ignoring the XML request and returning a newly
 * constructed HardwareOutDTO on every call.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.service.HardwareRequestService;
import com.pelreria.paylink.service.dto.HardwareOutDTO;

public class HardwareRequestServiceImpl implements HardwareRequestService {

	@Override
	public HardwareOutDTO processHWCommand(String xmlRequest) {
		return new HardwareOutDTO();
	}

}
