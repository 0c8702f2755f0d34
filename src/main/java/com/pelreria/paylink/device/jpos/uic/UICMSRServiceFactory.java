package com.pelreria.paylink.device.jpos.uic;

import java.lang.reflect.Constructor;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>UICMSRServiceFactory</code> class implements the
 * <code>JposServiceInstanceFactory</code> interface and returns an instance
 * of the service class named by the entry's <code>serviceClass</code> property.
 */
public class UICMSRServiceFactory implements JposServiceInstanceFactory {

    private static final Logger LOG = LoggerFactory.getLogger(UICMSRServiceFactory.class);
    @Override
    public jpos.loader.JposServiceInstance createInstance(String string, JposEntry jposEntry) throws JposException {
        LOG.debug("JPOS UIC Create instance");
        // Checked up front so a missing property gives a clear 104 error instead of a failure
        // later inside reflection.
        if (!jposEntry.hasPropertyWithName("serviceClass")) {
            throw new JposException(104, "The JposEntry does not contain the 'serviceClass' property");
        }
        JposServiceInstance serviceInstance = null;
        try {
            LOG.debug("Get service class");
            String serviceClassName = (String) jposEntry.getPropertyValue("serviceClass");
            // load the configured service class
            Class serviceClass = Class.forName(serviceClassName);
            Class cs[] = new Class[1];
            // the service class takes only the JposEntry in its constructor.
            cs[0] = JposEntry.class;
            //get the fitting constructor
            Constructor ctor = serviceClass.getConstructor(cs);
            // store the jposEntry as the parameter
            Object ps[] = new Object[1];
            ps[0] = jposEntry;
            // create the new instance of the service class
            serviceInstance = (JposServiceInstance) ctor.newInstance(ps);
        } catch (Exception ex) {
            ex.printStackTrace();
            LOG.error("JPOS error getting service class", ex);
            // Every reflection failure is wrapped as error code 104 with the cause attached, so
            // callers see one error kind.
            throw new JposException(104, "Could not create the service instance!", ex);
        }
        LOG.debug("end create instance JPOS");
        return serviceInstance;
    }
}
