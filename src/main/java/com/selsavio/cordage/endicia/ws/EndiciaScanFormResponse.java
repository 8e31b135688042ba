package com.selsavio.cordage.endicia.ws;

import org.jetbrains.annotations.NotNull;

/**
 * The label server's answer to a SCAN form request: the form's id and the form itself, a PDF in
 * Base64.
 */
public class EndiciaScanFormResponse {

	@NotNull
	public final String formId;
	@NotNull
	public final String base64Image;

	/**
	 * Built from the reply's SubmissionID and SCANForm text; the form stays in Base64 here.
	 */
	public EndiciaScanFormResponse(@NotNull String formId, @NotNull String base64Image) {
		this.formId = formId;
		this.base64Image = base64Image;
	}
}
