package com.selsavio.cordage.plugins;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What checking an address found: corrections to apply, errors, warnings, and whether the user
 * should review the address.
 */
public class OrderAddressValidationResult {

	/**
	 * Set when the address needs the user's review before shipping.
	 */
	public boolean hasAddressToReview;

	@NotNull
	private final List<OrderAddressCorrection> corrections = new ArrayList<OrderAddressCorrection>();
	@NotNull
	private final List<OrderAddressVerifyError> errors = new ArrayList<OrderAddressVerifyError>();
	@NotNull
	private final List<String> warnings = new ArrayList<String>();

	@NotNull
	public List<OrderAddressCorrection> getCorrections() {
		return corrections;
	}

	@NotNull
	public List<OrderAddressVerifyError> getErrors() {
		return errors;
	}

	@NotNull
	public List<String> getWarnings() {
		return warnings;
	}

	public void addCorrection(@NotNull OrderAddressCorrection correction) {
		corrections.add(correction);
	}

	public void addError(@NotNull OrderAddressVerifyError error) {
		errors.add(error);
		// One error that needs review is enough to mark the whole result.
		if (error.isReviewNeeded()) {
			hasAddressToReview = true;
		}
	}

	public void addWarning(@NotNull String warning) {
		warnings.add(warning);
	}
}
