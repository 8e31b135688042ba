package com.selsavio.cordage.xml;

/**
 * An XML response has no node at the path that was to become its root.
 */
public class MissingRootException extends Exception {
	/**
	 * Fixed, so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public MissingRootException(String message) {
		super(message);
	}
}
