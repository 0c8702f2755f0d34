/*
 * Contract for product-level actions: update checks, product info, and branding and certificate
 * changes that report success as a boolean.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.service.dto.ProductInfoDTO;
import com.pelreria.paylink.service.dto.ProductUpdateDTO;

public interface PaylinkService {

    public ProductUpdateDTO checkForUpdate();

    public ProductUpdateDTO getUpdate();

    public ProductInfoDTO getProductInfo();

    public boolean updateBranding(String logo, String name);

    public boolean installCertificate(String file);
}
