package com.selsavio.cordage.odbc;

/**
 * Thrown when the ODBC driver can't be loaded.
 */
public class OdbcDriverException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps only a message; no cause is attached.
	 */
	public OdbcDriverException(String message)
	{
		super(message);
	}
}
