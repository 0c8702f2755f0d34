/*
 * Defines the payment service contract: every operation takes a single PayloadRequestEntity and
 * returns its result. Card vault management, each tender type, signature, settlement and smart
 * card calls all return PayloadResponseEntity.
 */
package com.pelreria.paylink.payment.service;

public interface IPaylinkPaymentService {
	PayloadResponseEntity manageCardVault(PayloadRequestEntity payloadRequestEntity);
	
	PayloadResponseEntity generateCardVault(PayloadRequestEntity payloadRequestEntity);
		
	PayloadResponseEntity processCreditCard(PayloadRequestEntity payloadRequestEntity);
	
	PayloadResponseEntity processDebitCard(PayloadRequestEntity payloadRequestEntity);
	
	PayloadResponseEntity processCheck(PayloadRequestEntity payloadRequestEntity);
	
	PayloadResponseEntity processEBTCash(PayloadRequestEntity payloadRequestEntity);
	
	PayloadResponseEntity processEBTFood(PayloadRequestEntity payloadRequestEntity);
	
	PayloadResponseEntity processGiftCard(PayloadRequestEntity payloadRequestEntity);
	
	PayloadResponseEntity processLoyaltyCard(PayloadRequestEntity payloadRequestEntity);
	
	PayloadResponseEntity processSignature(PayloadRequestEntity payloadRequestEntity);
	
	public PayloadResponseEntity processSettlement(PayloadRequestEntity payloadRequestEntity);

       /**
        * Merchant info and both password operations return PayloadResponse instead of
        * PayloadResponseEntity, so callers handle these three results through a different type.
        */
       PayloadResponse processMerchantInfo(PayloadRequestEntity requestData);

       PayloadResponse processChangePassword(PayloadRequestEntity changePasswordPayLoadEntity);

       PayloadResponse processPasswordExpiration(PayloadRequestEntity requestData);

	PayloadResponseEntity processSmartCard(PayloadRequestEntity payloadRequestEntity);
	
}
