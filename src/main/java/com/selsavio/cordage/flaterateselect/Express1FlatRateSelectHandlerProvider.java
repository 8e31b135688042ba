package com.selsavio.cordage.flaterateselect;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the handler that lets the user pick an Express1 flat rate box, set when the program starts.
 */
public class Express1FlatRateSelectHandlerProvider {

	@NotNull
	private static final Express1FlatRateSelectHandlerProvider instance = new Express1FlatRateSelectHandlerProvider();

	/**
	 * This is volatile so that a handler set on one thread at startup is seen by callers on any
	 * thread.
	 */
	@Nullable
	private volatile Express1FlatRateSelectHandler express1FlatRateSelectHandler;

	private Express1FlatRateSelectHandlerProvider() {
	}

	@NotNull
	public static Express1FlatRateSelectHandlerProvider getInstance() {
		return instance;
	}

	public void setExpress1FlatRateSelectHandler(@Nullable Express1FlatRateSelectHandler express1FlatRateSelectHandler) {
		this.express1FlatRateSelectHandler = express1FlatRateSelectHandler;
	}

	/**
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public Express1FlatRateSelectHandler getExpress1FlatRateSelectHandler() {
		// The field is read once into a local, so a concurrent set to null cannot slip between the
		// check and the return.
		Express1FlatRateSelectHandler value = express1FlatRateSelectHandler;
		if (value == null) {
			throw new IllegalStateException("No express1FlatRateSelectHandler has been set.");
		}
		return value;
	}
}
