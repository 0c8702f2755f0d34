/*
 * Wraps a list of TenderTypeDTO entries in one mutable bean; the list is stored and returned as
 * given and stays null until it is set.
 */
package com.pelreria.paylink.service.dto;

import com.pelreria.paylink.service.jaxb.TenderTypeDTO;

import java.util.List;

public class TenderTypeListDTO {

    private List<TenderTypeDTO> tenderTypes;

    public List<TenderTypeDTO> getTenderTypes() {
        return tenderTypes;
    }

    public void setTenderTypes(List<TenderTypeDTO> tenderTypes) {
        this.tenderTypes = tenderTypes;
    }
}
