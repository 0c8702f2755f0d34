/*
 * Configures the inherited line display for Tetra terminals once it is opened. It reads
 * EnableAddNewLine and EnablePowerReporting from the configuration entry. A power reporting value
 * of 1 is raised to 10 and written back to the entry. Screen size is set by terminal model, with
 * cases only for 5000 and 7000; any other model leaves the geometry fields unchanged. Enabling
 * sets character set and brightness, and disabling resets the window state.
 */
package com.alnolix.jpos.services.tetra;

import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

public class LineDisplayService extends com.alnolix.jpos.services.telium.LineDisplayService
{
	private static Logger		s_Logger	= Logger.getLogger(LineDisplayService.class);

	public LineDisplayService(String str, JposEntry entry)
			throws JposException
	{
		super(str, entry);
	}

	@Override
	protected  void afterOpen() throws JposException
	{
		m_nNumofwins = 4;
		
		if (__m_JposEntry.hasPropertyWithName("EnableAddNewLine"))
		{
			// The property must hold a Boolean or the cast throws ClassCastException.
			m_bEnableAddNewLine = ((Boolean)__m_JposEntry.getPropertyValue("EnableAddNewLine")).booleanValue();
			s_Logger.info("Configuration file has property EnableAddNewLine value set to " + m_bEnableAddNewLine);
		}
		else
			m_bEnableAddNewLine = false;

		// Stays 0 when the entry has no EnablePowerReporting property.
		__m_nCapPowerReporting = 0;
		
		if (__m_JposEntry.hasPropertyWithName("EnablePowerReporting"))
		{
			__m_nCapPowerReporting = ((Integer)__m_JposEntry.getPropertyValue("EnablePowerReporting")).intValue();
			s_Logger.info("Configuration file has property EnablePowerReporting value set to " + __m_nCapPowerReporting);
			if (__m_nCapPowerReporting == 1)
			{
				// Written back to the entry so later readers of the property also see 10.
				__m_JposEntry.addProperty("EnablePowerReporting", new Integer(10));
				s_Logger.debug("Overwrite the power status report capability to use level 10");
				__m_nCapPowerReporting = 10;
			}
		}		
		
		// screen geometry is fixed per terminal model
		switch (__m_MessageHandler.getTerminalModel())
		{
			// A 480 by 272 pixel screen holding 13 rows of 47 columns, listed as screen mode
			// 13x47.
			case 5000: 
				m_sWindow0 = "BLANK480272.K3Z";
				
				__m_nDeviceColumns 					= 47;
				__m_nColumns 						= 47;
				__m_nDeviceRows 					= 13;
				__m_nRows 							= 13;
				__m_nMaximumX						= 480;
				__m_nMaximumY						= 272;
				__m_sScreenModeList						= "13x47";

				break;
			
			case 7000: 
				m_sWindow0 = "BLANK800480.K3Z";
				
				__m_nDeviceColumns 					= 77;
				__m_nColumns 						= 77;
				__m_nDeviceRows 					= 20;
				__m_nRows 							= 20;
				__m_nMaximumX						= 800;
				__m_nMaximumY						= 480;
				__m_sScreenModeList						= "20x77";

				break;
		}
		
		// Screen mode 1 is set after the switch, for every model.
		__m_nScreenMode = 1;

	}

	@Override
	public void after_setDeviceEnable(boolean flag)  throws JposException
	{
		if (flag)
		{
			__m_nCharacterSet = 850;
			__m_nDeviceBrightness = 100;
		}
		else
		{
			__m_nCurrentWindow = 0;
			m_nNumofwins = 0;
		}
	}

}
