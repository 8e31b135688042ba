/*
 * Constructing the handler registers a launcher startup listener that hands a document parameter
 * to the plugins controller's openModules method, found by reflection.
 */
package com.selsavio.util;

import com.exe4j.Controller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Registers an exe4j startup listener that opens documents passed to the launcher.
 */
public class NativeOpenDocHandler {
	
	public NativeOpenDocHandler() {
		Controller.registerStartupListener(new Controller.StartupListener() {
	        public void startupPerformed(String parameter) {
	        	// Null parameters and those under three characters are ignored. Longer ones lose
	        	// their first and last characters, so a quoted "C:\a.mod" loses its quotes.
	        	if (parameter != null && parameter.length() > 2) {
		        	parameter = parameter.substring(1, parameter.length()-1);
		        	try {
		        		@SuppressWarnings("rawtypes")
		        		Class c;
		        		c = Class.forName("com.selsavio.ui.plugins.PluginsController");
		        		Method m = c.getMethod("openModules", new Class[] { String[].class } );
		        		m.invoke(null, new Object[] { new String[] { parameter } });
		        		return;
		        	} catch (InvocationTargetException e) {
		        		// error invoking openModules
		        		AssertionError ie = new AssertionError();
		        		ie.initCause(e.getCause());
		        		throw ie;
		        	} catch (Exception e) {
		        		throw new AssertionError("Unable to access com.selsavio.ui.plugins.PluginsController.");
		        	}
		        }
	        }
	    });}
	
}
