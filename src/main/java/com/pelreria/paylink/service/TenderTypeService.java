/*
 * Contract for reading all tender types and updating them as a list of TenderTypeDTO.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.service.jaxb.TenderTypeDTO;

import java.util.List;

public interface TenderTypeService {

    
    List<TenderTypeDTO> getAllTenderTypes();

    
    List<TenderTypeDTO> updateTenderTypes(List<TenderTypeDTO> tenderTypes);
}
