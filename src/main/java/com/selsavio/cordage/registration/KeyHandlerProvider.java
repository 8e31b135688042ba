/*
 * Holds one shared key handler for the whole application. setKeyHandler must run before any
 * getKeyHandler call, because the getter throws IllegalStateException while no handler is set.
 */
package com.selsavio.cordage.registration;

import com.selsavio.cordage.config.CoreKeyHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the key handler that the application sets at start.
 */
public class KeyHandlerProvider {

	@NotNull
	private static final KeyHandlerProvider instance = new KeyHandlerProvider();

	private CoreKeyHandler keyHandler;

	@NotNull
	public static KeyHandlerProvider getInstance() {
		return instance;
	}

	public CoreKeyHandler getKeyHandler() {
		if (keyHandler == null) {
			throw new IllegalStateException("No key handler set.");
		}
		return keyHandler;
	}

	/**
	 * Setting null clears the handler, so later gets throw again.
	 */
	public void setKeyHandler(CoreKeyHandler keyHandler) {
		this.keyHandler = keyHandler;
	}
}
