package com.selsavio.cordage.updater;

/**
 * Thrown when it can't be found out whether an update is needed.
 */
public class UpdateCheckException extends Exception
{
	/**
	 * Thrown by UpdateTask.needUpdate when the check itself cannot be done.
	 */
	public UpdateCheckException(String message)
	{
		super(message);
	}
}
