/*
 * Builds the JavaPOS service object for a configured device. createInstance requires the entry's
 * serviceClass property and refreshes the tracer setting from the JavaPOS properties. It then
 * loads the named class reflectively and calls its public constructor that takes a single
 * JposEntry. Any failure in loading, lookup, construction or the cast is rethrown as a
 * JposException with code 104 and the original cause.
 */
package com.evlalio.jpos;

import java.lang.reflect.Constructor;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.util.DefaultProperties;
import jpos.util.JposProperties;
import jpos.util.tracing.Tracer;

//This class creates the service instance named by the 'serviceClass' property of a JposEntry.
public class IDTECHJposServiceInstanceFactory
        implements JposServiceInstanceFactory {

    public IDTECHJposServiceInstanceFactory() {
    }

    public JposServiceInstance createInstance(String logicalName,
            JposEntry entry)
            throws JposException {
        if (!entry.hasPropertyWithName("serviceClass"))
            throw new JposException(
                    104,
                    "The JposEntry does not contain the 'serviceClass' property");

        JposServiceInstance serviceInstance = null;
        // init the tracer singleton
        initTracer();

        // create the service
        try {
            String serviceClassName = (String) entry.getPropertyValue("serviceClass");
            Class serviceClass = Class.forName(serviceClassName);
            Class[] cs = new Class[1];
            cs[0] = JposEntry.class;
            // getConstructor finds only a public constructor whose single parameter type is
            // exactly JposEntry.
            Constructor ctor = serviceClass.getConstructor(cs);
            Object[] ps = new Object[1];
            ps[0] = entry;
            // A class that does not implement JposServiceInstance fails with a ClassCastException,
            // which the catch below wraps.
            serviceInstance = (JposServiceInstance) ctor.newInstance(ps);
        } catch (Exception e) {
            System.err.print(e);
            throw new JposException(
                    104,
                    "Could not create the service instance!", e);
        }
        return serviceInstance;
    }

    private void initTracer() {
        // first load the JavaPOS properties
        JposProperties props = new DefaultProperties();
        props.loadJposProperties();
        // When the property is missing, tracing is turned off. A defined value other than ON or
        // TRUE in any case, such as "off", leaves the tracer's current state unchanged.
        if (!props.isPropertyDefined("jpos.util.tracing")) {
            Tracer.getInstance().setOn(false);
        } else {
            String tracingPropValue = props.getPropertyString("jpos.util.tracing");
            if (tracingPropValue.equalsIgnoreCase("ON")
                    || tracingPropValue.equalsIgnoreCase("TRUE"))
                Tracer.getInstance().setOn(true);
        }
    }
}
