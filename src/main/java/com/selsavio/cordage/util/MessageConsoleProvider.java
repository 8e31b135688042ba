package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the message console that shows errors and notices to the user, set once at startup.
 */
public class MessageConsoleProvider
{
	@NotNull
	private static final MessageConsoleProvider instance = new MessageConsoleProvider();

	/**
	 * volatile, so a console set at startup on one thread is seen by every other thread without
	 * locking.
	 */
	private volatile CoreMessageConsole messageConsole;

	@NotNull
	public static MessageConsoleProvider getInstance()
	{
		return instance;
	}

	@NotNull
	public CoreMessageConsole getMessageConsole()
	{
		// The field is read once into a local, so the null check and the return see the same
		// value.
		CoreMessageConsole value = messageConsole;
		if (value == null)
			throw new IllegalStateException("CoreMessageConsole is not set yet.");
		return value;
	}

	public void setMessageConsole(@NotNull CoreMessageConsole messageConsole)
	{
		this.messageConsole = messageConsole;
	}
}
