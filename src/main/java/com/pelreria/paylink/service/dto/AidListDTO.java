/*
 * Wrapper around a list of AID filter entries; the list stays null until setAidFilters is called.
 */
package com.pelreria.paylink.service.dto;

import com.pelreria.paylink.service.jaxb.AidFilterDTO;

import java.util.List;

public class AidListDTO {

    private List<AidFilterDTO> aidFilters;

    public List<AidFilterDTO> getAidFilters() {
        return aidFilters;
    }

    public void setAidFilters(List<AidFilterDTO> aidFilters) {
        this.aidFilters = aidFilters;
    }

}
