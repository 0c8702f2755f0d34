/*
 * Contract for license activation, validation and update; activation accepts a LicenseInDTO or a
 * MerchantLicense, and the changing calls take a login name.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.service.dto.LicenseInDTO;
import com.pelreria.paylink.service.dto.LicenseOutDTO;
import com.pelreria.paylink.service.jaxb.MerchantLicense;

public interface LicenseService {

    LicenseOutDTO activateLicense(LicenseInDTO license, String loginName);

    LicenseOutDTO activateLicense(MerchantLicense license, String loginName);

    LicenseOutDTO validateLicense();

    LicenseOutDTO updateLicense(LicenseInDTO license, String loginName);
}
