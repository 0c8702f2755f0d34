package com.syvivia.jpos;

import com.syvivia.Config;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**	Instatiates individual serice objects per the specifications
	of JposSerivceLoader.
	
	This class looks for the proprerty	named 'serviceClass' in the JposEntry
	and uses this to create the service object.
*/
public class CommonServiceInstanceFactory implements JposServiceInstanceFactory
{
	/// Interface methods
	public JposServiceInstance createInstance(String logicalName,
										JposEntry jposEntry)
		throws JposException
	{
		Object obj = null;
	
		// Without a serviceClass property there is nothing to instantiate, so fail with
		// JPOS_E_NOSERVICE before attempting any reflection.
		if (!jposEntry.hasPropertyWithName("serviceClass"))
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
									 Config.getString("SIFactory.noServiceClass"));

		String serviceClassName =
			(String)jposEntry.getPropertyValue("serviceClass");
		try
		{
			// The named class must be on the classpath and have a public no-argument constructor;
			// any reflective failure is reported as JPOS_E_NOSERVICE naming the class.
			obj = Class.forName(serviceClassName).newInstance();
		}
		catch (Exception e)
		{
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                    Config.getString("SIFactory.createFailure", serviceClassName));
		}
		
		// Throws ClassCastException if the loaded class does not implement JposServiceInstance.
		return (JposServiceInstance)obj;
	}
}
