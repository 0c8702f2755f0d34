/*
 * Creates a JavaPOS service object for the loader. It reads the class name from the entry's
 * serviceClass property, loads that class by reflection and constructs it with the logical name
 * and the entry. A missing or non-String property fails before any class is loaded, and every
 * failure during construction is logged and rethrown as JPOS_E_NOSERVICE.
 */
package com.alnolix.jpos.services;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

import org.apache.log4j.Logger;

public final class IngenicoServiceInstanceFactory implements JposServiceInstanceFactory
{
	private static Logger s_Logger=Logger.getLogger(IngenicoServiceInstanceFactory.class);

	public JposServiceInstance createInstance(String logicalName, JposEntry entry)
		throws JposException
	{
		/*
		*  Check that JposEntry contains property "serviceClass".  This
		*  property must be present for JPOS Loader.
		*/

		if (!entry.hasPropertyWithName("serviceClass")) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "The JposEntry does not contain the 'serviceClass' property");
		}

		String sServiceClass;
		try {
			// A non-String value throws ClassCastException here, which ends as JPOS_E_FAILURE
			// rather than JPOS_E_NOSERVICE.
			sServiceClass = (String)entry.getPropertyValue("serviceClass");
		}
		catch (java.lang.Exception ex)
		{
			s_Logger.fatal(ex.getMessage(), ex);
			throw new JposException(JposConst.JPOS_E_FAILURE, (String)entry.getPropertyValue("serviceClass") + " does not exist: ", ex);
		}

		Class c = null;
		Class parmList[] = null;
		try {

			c = Class.forName(sServiceClass);
			// A declared constructor with two parameters is preferred, otherwise the first one;
			// its parameter list is used to look up a public constructor.
			Constructor ctor = c.getDeclaredConstructors()[0];
			for (Constructor cand : c.getDeclaredConstructors())
				if (cand.getParameterTypes().length == 2) ctor = cand;

			parmList = ctor.getParameterTypes();
			// getConstructor finds only a public constructor, so a non-public match ends in
			// NoSuchMethodException.
			ctor = c.getConstructor(parmList);

			// A constructor with another parameter count fails here, and exceptions thrown by the
			// constructor arrive wrapped. Both are caught below.
			JposServiceInstance impl = (JposServiceInstance)ctor.newInstance(logicalName, entry);

			s_Logger.debug("Returning service instance.");

			if (parmList.length != 2)
				throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not find service object with proper parameter length");
			return impl;
		}
		catch ( JposException jposEx )
		{
			// A JposException raised inside the try is rewrapped, so callers see JPOS_E_NOSERVICE
			// with the original exception as the cause.
			s_Logger.fatal(jposEx.getMessage(), jposEx);
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Caught JposException: Could not create the service instance! ", jposEx);
		} 
		catch (java.lang.Exception ex)
		{
			s_Logger.fatal(ex.getMessage(), ex);
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service instance! ", ex);
		}
	} // end createInstance()

} // end class IngenicoServiceInstanceFactory
