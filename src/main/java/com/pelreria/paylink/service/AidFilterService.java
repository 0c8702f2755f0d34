/*
 * Contract exposing every AID filter as a list of AidFilterDTO.
 */
package com.pelreria.paylink.service;

import com.pelreria.paylink.service.jaxb.AidFilterDTO;

import java.util.List;

public interface AidFilterService {

    List<AidFilterDTO> getAllAidFilters();

}
