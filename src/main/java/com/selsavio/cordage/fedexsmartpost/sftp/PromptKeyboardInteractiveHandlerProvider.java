package com.selsavio.cordage.fedexsmartpost.sftp;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the handler that asks the user the SFTP server's keyboard-interactive questions, set when
 * the program starts.
 */
public class PromptKeyboardInteractiveHandlerProvider {

	@NotNull
	private static final PromptKeyboardInteractiveHandlerProvider instance = new PromptKeyboardInteractiveHandlerProvider();

	/**
	 * This is volatile so that a handler set on one thread at startup is seen by getHandler on
	 * other threads, such as the SFTP login.
	 */
	@Nullable
	private volatile PromptKeyboardInteractiveHandler handler;

	private PromptKeyboardInteractiveHandlerProvider() {
	}

	@NotNull
	public static PromptKeyboardInteractiveHandlerProvider getInstance() {
		return instance;
	}

	public void setHandler(@Nullable PromptKeyboardInteractiveHandler handler) {
		this.handler = handler;
	}

	/**
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public PromptKeyboardInteractiveHandler getHandler() {
		// The field is read once into a local, so a concurrent setHandler(null) cannot slip
		// between the check and the return.
		PromptKeyboardInteractiveHandler value = handler;
		if (value == null) {
			throw new IllegalStateException("No handler has been set.");
		}
		return value;
	}
}
