package com.selsavio.cordage.transactions;

/**
 * Thrown when no tracking or transaction number can be had.
 */
public class NoTrackingNumberException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NoTrackingNumberException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public NoTrackingNumberException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
