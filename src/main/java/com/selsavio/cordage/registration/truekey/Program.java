/*
 * Holds the program and edition the key server reports for a licence key, and converts it to and
 * from the server's JSON, where a missing field stays null both ways.
 */
package com.selsavio.cordage.registration.truekey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The program and edition a licence key is for, as the key server describes it.
 */
public class Program {

	@Nullable
	public final String editionCode;
	@Nullable
	public final String editionName;
	@Nullable
	public final String sku;
	@Nullable
	public final String programName;
	@Nullable
	public final String version;

	public Program(@Nullable String editionCode, @Nullable String editionName, @Nullable String sku, @Nullable String programName, @Nullable String version) {
		this.editionCode = editionCode;
		this.editionName = editionName;
		this.sku = sku;
		this.programName = programName;
		this.version = version;
	}

	/**
	 * The comparison ignores case, so "PRO" counts; a null edition code gives false.
	 */
	public boolean isProEdition() {
		return "pro".equalsIgnoreCase(editionCode);
	}

	public boolean isExpressEdition() {
		return "express".equalsIgnoreCase(editionCode);
	}

	@NotNull
	JSONObject toJSONObject() throws JSONException {
		// putOpt leaves out null fields, so no "edition" entry is written when editionCode is
		// null.
		return new JSONObject()
				.putOpt("edition", editionCode)
				.putOpt("edition_name", editionName)
				.putOpt("sku", sku)
				.putOpt("program_name", programName)
				.putOpt("version", version);
	}

	@NotNull
	static Program fromJSONObject(@NotNull JSONObject json) {
		// A missing field becomes null, not an empty string, so both edition checks give false for
		// it.
		return new Program(json.optString("edition", null), json.optString("edition_name", null), json.optString("sku", null),
				json.optString("program_name", null), json.optString("version", null));
	}
}
