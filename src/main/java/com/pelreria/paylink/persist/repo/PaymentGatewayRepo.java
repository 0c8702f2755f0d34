package com.pelreria.paylink.persist.repo;

import com.pelreria.paylink.persist.entity.PaymentGatewayEntity;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 *
 * This interface provides all the interfaces related to payment gateways.
 */
public interface PaymentGatewayRepo extends JpaRepository<PaymentGatewayEntity, Integer>{
    
    /**
     * Exact, case-sensitive lookup by gateway name.
     */
    PaymentGatewayEntity findByName(String name);
    
}
