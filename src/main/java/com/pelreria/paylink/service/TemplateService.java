/*
 * Contract that builds a ReceiptTemplateDTO from a string map and a PayloadResponseEntity.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.payment.service.PayloadResponseEntity;
import com.pelreria.paylink.service.dto.ReceiptTemplateDTO;

import java.util.Map;

public interface TemplateService {
    ReceiptTemplateDTO getTemplates(Map<String,String> map, PayloadResponseEntity reeiptPrint);
}
