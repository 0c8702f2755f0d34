package com.solralio.javapos.services;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Creates the library's services for the JavaPOS loader: an instance of the entry's
 * "serviceClass", given its entry.
 */
public class ServiceInstanceFactory implements JposServiceInstanceFactory {

    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
        if (!entry.hasPropertyWithName("serviceClass")) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, logicalName + " has no serviceClass property.");
        }
        String serviceClass = (String) entry.getPropertyValue("serviceClass");
        try {
            DeviceService service = (DeviceService) Class.forName(serviceClass).getDeclaredConstructor().newInstance();
            service.m_jposEntry = entry;
            return service;
        } catch (Exception e) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create " + serviceClass + ".", e);
        }
    }
}
