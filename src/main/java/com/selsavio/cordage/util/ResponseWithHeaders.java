package com.selsavio.cordage.util;

import org.apache.http.Header;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The body of an HTTP response as text, with the response's headers.
 */
public class ResponseWithHeaders {
	@NotNull
	private final String webString;
	@NotNull
	private final Header[] headers;

	/**
	 * The headers array is kept as given, not copied, so later changes to it show here.
	 */
	public ResponseWithHeaders(@NotNull String webString, @NotNull Header[] headers) {
		this.webString = webString;
		this.headers = headers;
	}

	/** The body of the response. */
	@NotNull
	public String getWebString() {
		return webString;
	}

	/** The value of the first header with the given name (any case), or null when there is none. */
	@Nullable
	public String getHeaderValue(@NotNull String name) {
		// HTTP header names are case-insensitive, hence equalsIgnoreCase. With repeated headers,
		// only the first one counts.
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				return header.getValue();
			}
		}
		return null;
	}
}
