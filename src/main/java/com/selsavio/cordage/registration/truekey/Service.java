package com.selsavio.cordage.registration.truekey;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service registered with a licence key on the key server (a carrier account, a sign-up, the
 * "meta" settings), with its settings.
 */
public class Service {

	/**
	 * The id of a service that the key server has not created yet.
	 */
	public static final int NO_ID = -1;

	public final int id;
	@NotNull
	public final String name;
	public final int keyId;
	@NotNull
	public final JSONObject settings;

	public Service(int id, @NotNull String name, int keyId, @NotNull JSONObject settings) {
		this.id = id;
		this.name = name;
		this.keyId = keyId;
		this.settings = settings;
	}

	/**
	 * A service to be created.
	 */
	public Service(@NotNull String name, int keyId, @NotNull JSONObject settings) {
		// The id stays NO_ID until the server's reply gives one.
		this(NO_ID, name, keyId, settings);
	}

	@NotNull
	public JSONObject toJSONObject() {
		try {
			return new JSONObject()
					.put("id", id)
					.put("name", name)
					.put("key_id", keyId)
					.put("settings", settings);
		} catch (JSONException e) {
			// The keys are fixed names, so put is not expected to fail; if it does, the failure is
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	@NotNull
	static Service fromJSONObject(@NotNull JSONObject json) {
		JSONObject settings = json.optJSONObject("settings");
		// A missing key id reads as -1 and missing settings as an empty object, never null.
		return new Service(json.optInt("id", NO_ID), json.optString("name", ""), json.optInt("key_id", -1),
				settings != null ? settings : new JSONObject());
	}
}
