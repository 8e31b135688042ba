/*
 * Writes the exception with its stack trace to the log first, then posts a short text line to the
 * message console.
 */
package com.selsavio.cordage.base;

import com.selsavio.cordage.util.MessageConsoleProvider;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Logs every exception and adds it to the message console under the given title.
 */
public class ConsoleErrorMessageExceptionHandler implements ExceptionHandler
{
	private static final Logger log = Logger.getLogger(ConsoleErrorMessageExceptionHandler.class);

	@NotNull
	private final String messageTitle;

	public ConsoleErrorMessageExceptionHandler(@NotNull String messageTitle)
	{
		this.messageTitle = messageTitle;
	}

	public void handleException(@NotNull Throwable exception)
	{
		log.error(exception, exception);
		// getMessage() can be null, for example on a bare NullPointerException, so toString()
		// gives the class name instead, such as java.lang.NullPointerException, and the console
		// line is never empty.
		String message = exception.getMessage() != null ? exception.getMessage() : exception.toString();
		// The same fixed first argument is passed for every exception, while the title varies per
		// handler.
		MessageConsoleProvider.getInstance().getMessageConsole().addMessage("Other Messages", messageTitle, message, true);
	}
}
