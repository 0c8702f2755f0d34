/*
 * Turns a device profile string into a driver singleton by checking prefixes in a fixed order, and
 * hands the connection settings to the chosen driver.
 */
package com.pelreria.paylink.device.service.base;

import com.pelreria.paylink.device.service.idtech.IDTechDeviceService;
import com.pelreria.paylink.device.service.idtech.IDTechException;
import com.pelreria.paylink.device.service.rba.RBADeviceService;
import com.pelreria.paylink.device.service.rba.RBAException;
import com.pelreria.paylink.device.service.uia.UIADeviceService;
import com.pelreria.paylink.device.service.uia.UIAException;
import com.pelreria.paylink.device.service.uic.UICDeviceService;
import com.pelreria.paylink.device.service.uic.UICException;

import org.apache.commons.lang.StringUtils;

public class DeviceServiceFactory {

	public static DeviceService getDeviceService(String deviceProfile, TerminalCommConfig commConfig) throws
		UIAException, IDTechException, RBAException, UICException {
		// A null, empty or whitespace-only profile returns null instead of a driver, so callers
		// must check the result before using it.
		if (StringUtils.isBlank(deviceProfile)) {
			return null;
		}
		// This prefix is checked first, so a profile such as "BF-idtech" gets the RBA driver.
		if (StringUtils.startsWithIgnoreCase(deviceProfile, "bf")) {
			return RBADeviceService.getInstance(commConfig);
		}
		// Unlike the other tests, this one is case-sensitive, so "msr213e" falls through to the
		// UIA driver.
		if (StringUtils.startsWith(deviceProfile, "MSR213E")) {
			return UICDeviceService.getInstance(commConfig);
		}
		if (StringUtils.startsWithIgnoreCase(deviceProfile, "idtech")) {
			return IDTechDeviceService.getInstance(commConfig);
		}
		// Any profile not matched above, such as "iSC250", gets the UIA driver.
		return UIADeviceService.getInstance(commConfig);
	}

}
