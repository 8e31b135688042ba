/*
 * Holds one Preferences object for the whole program behind a static instance; getPreferences
 * returns null until setPreferences has run.
 */
package com.selsavio.cordage.config;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the program's preferences, set once at startup.
 */
public class PreferencesProvider
{
	@NotNull
	private static final PreferencesProvider instance = new PreferencesProvider();

	/**
	 * Volatile, so a value set on one thread is seen by readers on other threads.
	 */
	private volatile Preferences preferences;

	@NotNull
	public static PreferencesProvider getInstance()
	{
		return instance;
	}

	public Preferences getPreferences()
	{
		return preferences;
	}

	public void setPreferences(@NotNull Preferences preferences)
	{
		this.preferences = preferences;
	}
}
