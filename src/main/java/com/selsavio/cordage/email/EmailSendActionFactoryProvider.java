/*
 * Process-wide holder through which startup code hands out the e-mail send step factory;
 * setFactory must run before getFactory, which throws IllegalStateException until then.
 */
package com.selsavio.cordage.email;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the program's e-mail send action factory, set once at startup.
 */
public class EmailSendActionFactoryProvider
{
	@NotNull
	private static final EmailSendActionFactoryProvider instance = new EmailSendActionFactoryProvider();

	/**
	 * Volatile, so a factory set on one thread is seen by getFactory on any other.
	 */
	private volatile EmailSendActionFactory factory;

	@NotNull
	public static EmailSendActionFactoryProvider getInstance()
	{
		return instance;
	}

	public EmailSendActionFactory getFactory()
	{
		if (factory == null)
			throw new IllegalStateException("No e-mail send action factory is set.");
		return factory;
	}

	public void setFactory(@NotNull EmailSendActionFactory factory)
	{
		this.factory = factory;
	}
}
