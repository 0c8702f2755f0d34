/*
 * Contract for gateway calls: a parameterless payment step, gateway info, a request/response
 * exchange through DTOs, and a connection test by gateway id.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.service.dto.PaymentGatewayInfoDTO;
import com.pelreria.paylink.service.dto.PaymentGatewayRequestDTO;
import com.pelreria.paylink.service.dto.PaymentGatewayResponseDTO;

public interface PaymentGatewayService {

    void processPayment();

    PaymentGatewayInfoDTO getPaymentGatewayInfo();

    PaymentGatewayResponseDTO GetInfo(PaymentGatewayRequestDTO paymentGatewayRequestDTO);

    String testConnection(Integer paymentGatewayId);

}
