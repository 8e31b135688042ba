/*
 * Compares a string with the text obtained from another control through SValidationUtil. It
 * reports the caller-supplied message only when both sides are non-empty and differ.
 */
package com.selsavio.util.gui.validation;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.Nullable;

public class FieldValuesMatchValidator implements IFieldValidator<String> {

	@Nullable
	private final Control otherTextControl;

	private final String errorMessage;

	public FieldValuesMatchValidator(@Nullable final Control otherTextControl, final String errorMessage) {
		// The field is annotated nullable, but the constructor rejects null, so validate passes it
		// on without a check.
		if(otherTextControl == null) {
			throw new IllegalArgumentException("Other control can't be null!");
		}
		this.otherTextControl = otherTextControl;
		this.errorMessage = errorMessage;
	}

	@Override
	public ValidationResult validate(final String valueToValidate) {

		final String otherControlValue = SValidationUtil.getTextFromField(otherTextControl);

		// Empty on either side passes. For example, "abc" against "" is valid, so a mismatch is
		// raised only once both fields are filled.
		if(valueToValidate != null && !valueToValidate.isEmpty() && otherControlValue != null && !otherControlValue.isEmpty() && !valueToValidate.equals(otherControlValue)) {
			return new ValidationResult(this, ValidationResultStatus.ERROR, this.errorMessage);
		}
		return IS_VALID;
	}
}
