/*
 * Provides gateway details and a connection test, all based on the stored payment gateway row at
 * LICENCE_SERVER_ROW_INDEX. getPaymentGatewayInfo maps that row to a DTO once a license exists.
 * GetInfo posts a request to the row's primary URL through TransactionServiceUtil. testConnection
 * loads a merchant account's credentials and sends them through GetInfo.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.MerchantAccountEntity;
import com.pelreria.paylink.persist.entity.PaymentGatewayEntity;
import com.pelreria.paylink.persist.repo.MerchantAccountRepo;
import com.pelreria.paylink.persist.repo.PaymentGatewayRepo;
import com.pelreria.paylink.service.PaymentGatewayService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.PaymentGatewayInfoDTO;
import com.pelreria.paylink.service.dto.PaymentGatewayRequestDTO;
import com.pelreria.paylink.service.dto.PaymentGatewayResponseDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.Error;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.util.Constants;
import com.pelreria.paylink.service.util.TransactionServiceUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BusinessService
public class PaymentGatewayServiceImpl implements PaymentGatewayService {
    private static final Logger LOG = LoggerFactory.getLogger(PaymentGatewayServiceImpl.class);

    @Autowired
    private PaymentGatewayRepo paymentGatewayRepo;
    @Autowired
    private MerchantAccountRepo paymentGatewayAccountRepo;
    @Autowired
    private BeanMapper beanMapper;
    @Override
    public void processPayment(){
    }

    @Override
    public PaymentGatewayInfoDTO getPaymentGatewayInfo() {
        LOG.debug("Payment Gateway Deatils Request");

        // Checking the count first turns an empty table into LICENSE_NOT_FOUND instead of an index
        // exception.
        if(paymentGatewayRepo.count()!=0) {
            PaymentGatewayEntity paymentGatewayEntity = paymentGatewayRepo.findAll().get(Constants.LICENCE_SERVER_ROW_INDEX);
            return beanMapper.map(paymentGatewayEntity,PaymentGatewayInfoDTO.class);
        }else{
            LOG.debug("No license information found");
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new Error(ErrorCode.LICENSE_NOT_FOUND));
            throw new BadRequestException(errorMessage);
        }
    }

	@Override
	public PaymentGatewayResponseDTO GetInfo(PaymentGatewayRequestDTO paymentGatewayRequestDTO) {
		// This has no count guard, so with no stored row the get call throws instead of returning
		// a LicenseNotFound error.
		PaymentGatewayEntity paymentGatewayEntity = paymentGatewayRepo.findAll().get(Constants.LICENCE_SERVER_ROW_INDEX);
		// The endpoint is the primary URL with /GetInfo appended; a primary URL ending in /svc
		// becomes /svc/GetInfo.
		String getInfoUrl = paymentGatewayEntity.getPrimaryUrl() +"/GetInfo";
		TransactionServiceUtil transactionServiceUtil = new TransactionServiceUtil();
		PaymentGatewayResponseDTO paymentGatewayResponseDTO = transactionServiceUtil.GetInfo(getInfoUrl,
				paymentGatewayRequestDTO);
		return paymentGatewayResponseDTO;
	}

	@Override
	public String testConnection(Integer PymtGwUserId) {
		PaymentGatewayRequestDTO paymentGatewayRequestDTO = new PaymentGatewayRequestDTO();
		// getOne returns a lazy JPA reference, so an unknown ID surfaces only when the username is
		// first read.
		MerchantAccountEntity paymentGatewayAccountEntity = paymentGatewayAccountRepo.getOne(PymtGwUserId);
		paymentGatewayRequestDTO.setUserName(paymentGatewayAccountEntity.getUsername());
		paymentGatewayRequestDTO.setPassword(paymentGatewayAccountEntity.getPassword());
		// The Initialize transaction type makes this a connection check; only the response message
		// text is returned.
		paymentGatewayRequestDTO.setTransType("Initialize");

		PaymentGatewayResponseDTO paymentGatewayResponseDTO = GetInfo(paymentGatewayRequestDTO);
		return paymentGatewayResponseDTO.getRespMSG();
	}
}
