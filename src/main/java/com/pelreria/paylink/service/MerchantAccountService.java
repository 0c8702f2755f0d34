/*
 * Contract for merchant accounts keyed by integer id: read, create, update, delete, list, set
 * default, validate and change password; most of these calls take the acting user's id or name.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.service.dto.DefaultMerchantAccountOut;
import com.pelreria.paylink.service.dto.MerchantAccountInDTO;
import com.pelreria.paylink.service.dto.MerchantAccountOutDTO;
import com.pelreria.paylink.service.jaxb.MACustomFieldDTO;

import java.util.List;

public interface MerchantAccountService {

    MerchantAccountOutDTO getAccount(Integer accountId, String type);

    MerchantAccountOutDTO addAccount(MerchantAccountInDTO merchantAccountInDTO, String userId);

    MerchantAccountOutDTO updateAccount(MerchantAccountInDTO paramsDTO, Integer accountId, String userName);

    /**
     * Returns a DefaultMerchantAccountOut rather than the account DTO.
     */
    DefaultMerchantAccountOut deleteAccount(Integer accountId);

    /**
     * Paged by page number and filtered by a category id string.
     */
    List<MerchantAccountOutDTO> listAccount(Integer pageNumber, String categoryId);

    MerchantAccountOutDTO setAccountAsDefault(Integer accountId, String userId);

    MerchantAccountOutDTO validateAccount(Integer accountId, String userId);

    List<MACustomFieldDTO> add(String userId, Integer accountId);

    MerchantAccountOutDTO changeAccountPassword(MerchantAccountInDTO account, Integer accountID, String userId);

    /**
     * Takes no arguments and returns nothing.
     */
    void checkPasswordEncrypted();

}
