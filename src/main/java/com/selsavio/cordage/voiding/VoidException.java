package com.selsavio.cordage.voiding;

/**
 * Thrown when a carrier refuses or fails to void a shipment.
 */
public class VoidException extends Exception
{
	/**
	 * Fixed, so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public VoidException(String message)
	{
		super(message);
	}

	public VoidException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
