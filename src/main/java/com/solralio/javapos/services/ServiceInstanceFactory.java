package com.solralio.javapos.services;

import com.syvivia.jpos.CommonServiceInstanceFactory;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;

/**
 * Creates the library's services for the JavaPOS loader: an instance of the entry's
 * "serviceClass", given its entry.
 */
public class ServiceInstanceFactory extends CommonServiceInstanceFactory {

    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
        // The cast means every serviceClass this factory creates must extend DeviceService, or a
        // ClassCastException reaches the loader.
        DeviceService service = (DeviceService) super.createInstance(logicalName, entry);
        // The service gets its entry only here, after construction.
        service.m_jposEntry = entry;
        return service;
    }
}
