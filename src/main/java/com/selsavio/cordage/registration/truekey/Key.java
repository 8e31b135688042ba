package com.selsavio.cordage.registration.truekey;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A licence key. A key made from its text alone carries nothing but the text: its owner, program,
 * expiry and status are known only from the key server's reply (see TrueKeyService.getKeys), and
 * only the server decides whether a key is good.
 */
public class Key {

	/**
	 * The status the key server gives a key that is in force.
	 */
	public static final int STATUS_ACTIVE = 1;

	/**
	 * The program of a key the key server hasn't described.
	 */
	@NotNull
	private static final Program UNKNOWN_PROGRAM = new Program("", "", "", "", "");

	/**
	 * Its text is empty, so isEmpty is true and isValid false.
	 */
	@NotNull
	public static final Key EMPTY_KEY = new Key("");

	public final int id;
	public final int userId;
	@NotNull
	public final String key;
	@Nullable
	public final Date expirationDate;
	@Nullable
	public final Program program;
	@Nullable
	public final String accountLink;
	public final int status;

	public Key(int id, int userId, @Nullable String key, @Nullable Date expirationDate, @Nullable Program program, @Nullable String accountLink, int status) {
		this.id = id;
		this.userId = userId;
		this.key = normalize(key);
		this.expirationDate = expirationDate;
		this.program = program;
		this.accountLink = accountLink;
		this.status = status;
	}

	/**
	 * A key known by its text only: no owner, no expiry, an unknown program and no status.
	 */
	public Key(@Nullable String key) {
		// Ids of -1 and status 0, so such a key never has STATUS_ACTIVE.
		this(-1, -1, key, null, UNKNOWN_PROGRAM, null, 0);
	}

	@NotNull
	private static String normalize(@Nullable String key) {
		// Trimmed and upper-cased, with dashes kept: " ab-cd " becomes "AB-CD".
		return key == null ? "" : key.trim().toUpperCase();
	}

	public boolean isEmpty() {
		return key.isEmpty();
	}

	/**
	 * Whether there is a key text to send to the key server. This says nothing of the licence: that
	 * is for the server alone to decide.
	 */
	public boolean isValid() {
		return !key.isEmpty();
	}

	/**
	 * Whether the text is the same key, whatever its case, dashes and surrounding spaces.
	 */
	public boolean keyEquals(@Nullable String otherKey) {
		// E.g. the key "AB-CD" equals " abcd ".
		return compact(key).equals(compact(normalize(otherKey)));
	}

	@NotNull
	private static String compact(@NotNull String key) {
		return key.replace("-", "");
	}

	/**
	 * The same key for another program.
	 */
	@NotNull
	public Key withProgram(@Nullable Program program) {
		// Keeps the id, owner, expiry, link and status.
		return new Key(id, userId, key, expirationDate, program, accountLink, status);
	}

	/**
	 * The key as shown to the user, or null for the empty key.
	 */
	@Nullable
	public String getDisplayKey() {
		return key.isEmpty() ? null : key;
	}

	@NotNull
	JSONObject toJSONObject() throws JSONException {
		// The expiry goes out as milliseconds since the epoch, which fromJSONObject reads back;
		// putOpt leaves out a null expiry, program or link.
		return new JSONObject()
				.put("id", id)
				.put("user_id", userId)
				.put("key", key)
				.putOpt("expiration_date", expirationDate != null ? expirationDate.getTime() : null)
				.putOpt("program", program != null ? program.toJSONObject() : null)
				.putOpt("account_link", accountLink)
				.put("status", status);
	}

	@NotNull
	static Key fromJSONObject(@NotNull JSONObject json) {
		JSONObject program = json.optJSONObject("program");
		// A missing program becomes UNKNOWN_PROGRAM, never null; missing ids read as -1 and a
		// missing status as 0.
		return new Key(json.optInt("id", -1), json.optInt("user_id", -1), json.optString("key", ""),
				json.has("expiration_date") ? new Date(json.optLong("expiration_date")) : null,
				program != null ? Program.fromJSONObject(program) : UNKNOWN_PROGRAM,
				json.optString("account_link", null), json.optInt("status", 0));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Key && keyEquals(((Key) o).key);
	}

	@Override
	public int hashCode() {
		// Hashes the same dash-free text that equals compares, so equal keys hash alike; change
		// both together.
		return compact(key).hashCode();
	}

	@Override
	public String toString() {
		return key;
	}
}
