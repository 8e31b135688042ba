package com.selsavio.plugins.modules.newegg.ws;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Newegg's answer to a shipment notice: processed when the request succeeded and every package of
 * it was accepted.
 */
public class ShipmentReply {
	private final boolean processed;
	@NotNull private final String errorMessage;

	public ShipmentReply(@NotNull JSONObject reply) {
		List<String> errors = new ArrayList<>();
		// A missing IsSuccess counts as failure. A rejected package below can only turn ok to
		// false, never back to true.
		boolean ok = reply.optBoolean("IsSuccess", false);
		JSONObject result = reply.optJSONObject("Result");
		JSONObject shipment = result != null ? result.optJSONObject("Shipment") : null;
		JSONArray packages = shipment != null ? shipment.optJSONArray("PackageList") : null;
		if (packages != null) {
			for (int i = 0; i < packages.length(); i++) {
				JSONObject p = packages.getJSONObject(i);
				// ProcessStatus must be the text "true", in any case; a missing status counts as a
				// rejected package.
				if (!"true".equalsIgnoreCase(p.optString("ProcessStatus"))) {
					ok = false;
					errors.add(p.optString("ProcessResult"));
				}
			}
		}
		JSONArray replyErrors = reply.optJSONArray("Errors");
		if (replyErrors != null) {
			for (int i = 0; i < replyErrors.length(); i++) {
				JSONObject e = replyErrors.getJSONObject(i);
				// Code and Message are joined by a space, and either may be empty.
				errors.add(e.optString("Code") + " " + e.optString("Message"));
			}
		}
		this.processed = ok;
		// A failed reply without any error text still gets a generic message, so a failure never
		// has an empty reason.
		this.errorMessage = errors.isEmpty() ? (ok ? "" : "Newegg did not accept the shipment.") : StringUtils.join(errors, "; ");
	}

	public boolean isProccessed() {
		return processed;
	}

	@NotNull
	public String getErrorMessage() {
		return errorMessage;
	}
}
