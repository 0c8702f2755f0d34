package com.misanor.jpos;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.util.DefaultProperties;
import jpos.util.JposProperties;
import jpos.util.tracing.Tracer;

/**
 * This class is called by JavaPOS Manager to create the MSR Service
 * instance.
 *
 */
public class MSRJposServiceInstanceFactory implements JposServiceInstanceFactory {

	/**
	 * This method is called when JavaPOS Manager needs to create an instance of
	 * the MSR service.
	 *
	 * @param logicalName
	 *            The name that is provided by the application to create the
	 *            Control instance
	 * @param entry
	 *            The JposEntry that holds the service instance properties for
	 *            the desired logical device
	 *
	 * @return The JposServiceInstance of the MSR service
	 *
	 * @exception JposException
	 *                If the entry has no 'serviceClass' property or the
	 *                service instance cannot be created.
	 */
	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
		// Fails before the tracer is set up or any reflection is done, so a missing property is
		// reported as JPOS_E_NOSERVICE.
		if (!entry.hasPropertyWithName("serviceClass")) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "The JposEntry does not contain the 'serviceClass' property");
		}

		JposServiceInstance serviceInstance = null;

		initTracer();
		try {
			// The service class must have a public constructor that takes exactly one JposEntry;
			// any reflection or cast failure becomes JPOS_E_NOSERVICE with the cause attached.
			String serviceClassName = (String) entry.getPropertyValue("serviceClass");
			Class serviceClass = Class.forName(serviceClassName);
			Class[] cs = new Class[1];
			cs[0] = JposEntry.class;
			Constructor ctor = serviceClass.getConstructor(cs);
			Object[] ps = new Object[1];
			ps[0] = entry;
			serviceInstance = (JposServiceInstance) ctor.newInstance(ps);
			return serviceInstance;
		} catch (Exception e) {
			System.err.print(e);
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service instance!", e);
		}
	}

	/**
	 * Tracing is switched on only for the values ON or TRUE, in any case. An undefined property
	 * switches it off, and any other value leaves the tracer's current state alone.
	 */
	private void initTracer() {
		JposProperties props = new DefaultProperties();
		props.loadJposProperties();

		if (!props.isPropertyDefined("jpos.util.tracing")) {
			Tracer.getInstance().setOn(false);
		} else {
			String tracingPropValue = props.getPropertyString("jpos.util.tracing");
			if (tracingPropValue.equalsIgnoreCase("ON") || tracingPropValue.equalsIgnoreCase("TRUE")) {
				Tracer.getInstance().setOn(true);
			}
		}
	}
}
