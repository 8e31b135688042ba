package com.selsavio.cordage.odbc;

/**
 * Thrown when an ODBC source can't be reached or read.
 */
public class OdbcSourceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public OdbcSourceException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, for the log.
	 */
	public OdbcSourceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
