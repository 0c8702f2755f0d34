/*
 * Looks up strings in the com.syvivia.config resource bundle for the default or a given locale,
 * filling in arguments with MessageFormat when any are supplied. Every overload funnels into the
 * four-argument getString, which fetches the bundle on each call and returns the given default
 * when the bundle or key is missing.
 */
package com.syvivia;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Config {
    public static final String	CONFIG_BUNDLE_NAME = "com.syvivia.config";
    
    public static String getString(String key)
    {
		return Config.getString(key, (Object[])null);
    }

    public static String getString(String key, Object arg)
    {
		return Config.getString(key, new Object[] { arg });
    }

    public static String getString(String key, Object arg1, Object arg2)
    {
		return Config.getString(key, new Object[] { arg1, arg2 });
    }

    public static String getString(String key,
			       Object arg1, Object arg2, Object arg3)
    {
		return Config.getString(key, new Object[] { arg1, arg2, arg3 });
    }
    
    public static String getString(String key, Object[] args)
    {	
		return Config.getString(Locale.getDefault(), key, args);
    }
   
    public static String getString(Locale locale, String key, Object[] args)
    {		
    	// Uses the key itself as the default, so a missing entry comes back as its own key name.
    	return Config.getString(locale, key, args, key);
    }

    public static String getString(Locale locale, String key,
			       Object[] args, String dflt)
    {		
		try {
	    	// A null key throws IllegalArgumentException, which the catch below does not handle,
	    	// so it reaches the caller.
	    	if (key == null)
				throw new IllegalArgumentException("getString: null key");
		
	    		ResourceBundle bundle =
				ResourceBundle.getBundle(CONFIG_BUNDLE_NAME, locale);
		
	    	String format = bundle.getString(key);
		
	    	return Config.formatMessage(format, args);
            
		} catch (MissingResourceException e) {
	    		System.out.println("Config: " + e);
	    		return dflt;
		}
    }

   
    public static String getConfigString(String key, String dflt)
    {	
		return Config.getString(Locale.getDefault(), key, null, dflt);

    }
    
    private static String formatMessage(String format, Object[] args)
    {
		// Null args skip MessageFormat and return the text verbatim; with args, "Port {0}" and
		// "COM1" give "Port COM1".
		if (args == null)
	    	return format;
	    
		return MessageFormat.format(format, args);
    }
}
