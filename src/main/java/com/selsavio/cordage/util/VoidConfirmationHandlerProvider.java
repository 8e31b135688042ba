package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the handler that asks the user to confirm voiding an insured package, set once at startup.
 */
public class VoidConfirmationHandlerProvider
{
	@NotNull
	private static final VoidConfirmationHandlerProvider instance = new VoidConfirmationHandlerProvider();

	/**
	 * volatile so the handler set at startup is seen by every thread that asks for a confirmation.
	 */
	private volatile VoidConfirmationHandler voidConfirmationHandler;

	@NotNull
	public static VoidConfirmationHandlerProvider getInstance()
	{
		return instance;
	}

	@NotNull
	public VoidConfirmationHandler getVoidConfirmationHandler()
	{
		// Read once into a local, so the null check and the return use one read of the field.
		VoidConfirmationHandler value = voidConfirmationHandler;
		if (value == null)
			throw new IllegalStateException("VoidConfirmationHandler is not set yet.");
		return value;
	}

	public void setVoidConfirmationHandler(@NotNull VoidConfirmationHandler voidConfirmationHandler)
	{
		this.voidConfirmationHandler = voidConfirmationHandler;
	}
}
