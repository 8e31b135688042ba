/*
 * Holds one upload reply: the server's message, its success flag and the HTTP status code. The
 * JSON constructor reads the "message" and "success" keys and throws JSONException if either is
 * absent.
 */
package com.selsavio.plugins.modules.readyreturns;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersUploadResponse {
	@NotNull
	private String message;
	private boolean success;
	private int code;

	public OrdersUploadResponse(@NotNull JSONObject json, int code) throws JSONException {
		this(json.getString("message"), json.getBoolean("success"), code);
	}

	public OrdersUploadResponse(@NotNull String message, boolean success, int code) {
		this.message = message;
		this.success = success;
		this.code = code;
	}

	@NotNull
	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getCode() {
		return code;
	}
}
