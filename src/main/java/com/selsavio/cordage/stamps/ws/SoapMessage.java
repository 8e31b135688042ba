package com.selsavio.cordage.stamps.ws;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the body of a SOAP request to the Stamps.com web service.
 */
class SoapMessage {
	@NotNull
	private final StringBuilder body = new StringBuilder();

	@NotNull
	SoapMessage open(@NotNull String name) {
		body.append('<').append(name).append('>');
		return this;
	}

	@NotNull
	SoapMessage close(@NotNull String name) {
		body.append("</").append(name).append('>');
		return this;
	}

	/** Adds an element with text; an empty or null value gives no element. */
	@NotNull
	SoapMessage element(@NotNull String name, @Nullable String value) {
		// Null and empty values both give no element, so optional fields can be passed without
		// checks.
		if (value != null && !value.isEmpty())
			open(name).text(value).close(name);
		return this;
	}

	@NotNull
	private SoapMessage text(@NotNull String value) {
		// All five XML special characters are escaped in values. Names passed to open and close
		// are written unescaped, and the caller must keep them balanced.
		for (char c : value.toCharArray()) {
			switch (c) {
				case '<': body.append("&lt;"); break;
				case '>': body.append("&gt;"); break;
				case '&': body.append("&amp;"); break;
				case '"': body.append("&quot;"); break;
				case '\'': body.append("&apos;"); break;
				default: body.append(c);
			}
		}
		return this;
	}

	/** @return the whole SOAP envelope around the body, the body's elements in the namespace */
	@NotNull
	String envelope(@NotNull String operation, @NotNull String namespace) {
		// Body elements carry no prefix, so they inherit the namespace declared on the operation
		// element.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><" + operation + " xmlns=\"" + namespace + "\">"
				+ body
				+ "</" + operation + "></soap:Body></soap:Envelope>";
	}
}
