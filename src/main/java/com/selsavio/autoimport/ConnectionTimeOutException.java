/*
 * A checked exception for connection failures. AutoImportConfiguration.handleException recognizes
 * it and retries in 15 minutes instead of turning auto-import off.
 */
package com.selsavio.autoimport;

public class ConnectionTimeOutException extends Exception {
	private static final long serialVersionUID = 4694371507113318371L;

	public ConnectionTimeOutException() {
		super("ReadyShipper encountered a connection error and was unable to process your request");
	}

	public ConnectionTimeOutException(String Message) {
		super(Message);
	}

	public ConnectionTimeOutException(Throwable ex) {
		super(ex);
	}
}
