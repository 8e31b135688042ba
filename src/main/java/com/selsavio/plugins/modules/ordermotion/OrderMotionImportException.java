/*
 * Checked exception whose message is HTML naming the record type, its ID and a problem
 * description; two constants give standard descriptions.
 */
package com.selsavio.plugins.modules.ordermotion;

import org.jetbrains.annotations.NotNull;

public class OrderMotionImportException extends Exception {

	public static final String NOT_FOUND = "The record could not be found.";
	public static final String INVALID_ADDRESS = "The address information is invalid.";

	private String recordID;
	private String recordType;
	private String errorDesc;

	public OrderMotionImportException(String record, String recordType, String errorType) {
		this.recordID = record;
		this.recordType = recordType;
		this.errorDesc = errorType;
	}

	@Override
	@NotNull
	public String getMessage() {
		// Example: type "Order", record "123" and NOT_FOUND give a blue header naming Order 123,
		// followed by a blockquote holding the description.
		return "<font color='blue'>OrderMotion " + recordType + " <b>" + recordID + "</b> could not be imported because it has the following problems:</font><blockquote>" + errorDesc + "</blockquote>";
	}
}
