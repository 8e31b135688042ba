/*
 * One shared holder of the progress dialog factory; getsProgressDialogFactory throws
 * IllegalStateException until setsProgressDialogFactory has run.
 */
package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the factory of progress dialogs, set once at startup.
 */
public class SProgressDialogFactoryProvider
{
	@NotNull
	private static final SProgressDialogFactoryProvider instance = new SProgressDialogFactoryProvider();

	/**
	 * Null until set; volatile, so a factory stored on one thread is seen by the others.
	 */
	private volatile SProgressDialogFactory sProgressDialogFactory;

	@NotNull
	public static SProgressDialogFactoryProvider getInstance()
	{
		return instance;
	}

	@NotNull
	public SProgressDialogFactory getsProgressDialogFactory()
	{
		// Copied to a local so the null check and the return use one read.
		SProgressDialogFactory value = sProgressDialogFactory;
		if (value == null)
			throw new IllegalStateException("SProgressDialogFactory is not set yet.");
		return value;
	}

	public void setsProgressDialogFactory(@NotNull SProgressDialogFactory sProgressDialogFactory)
	{
		this.sProgressDialogFactory = sProgressDialogFactory;
	}
}
