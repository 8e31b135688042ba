/*
 * Module base that adds an on/off automation flag, kept in the IS_ENABLED setting, and requires
 * subclasses to supply a name and help text.
 */
package com.selsavio.importing;

import org.jetbrains.annotations.Nullable;

public abstract class ImportExportWithAutomationModule extends ImportExportModule {

	public static final String PREF_IS_ENABLED = "IS_ENABLED";
	
	@Override @Nullable
	public String getDebugName() {
		return null;
	}
	
	@Override
	public abstract String getName();
	
	public void setAutomatic(boolean automatic)
	{
		setSetting(PREF_IS_ENABLED, Boolean.toString(automatic));
	}
	

	public boolean isAutomatic() {
		// Boolean.valueOf gives false for an unset (null) setting and for any text other than
		// true, ignoring case.
		return Boolean.valueOf(getSetting(PREF_IS_ENABLED));
	}
	
	public abstract String getHelpText();
}
