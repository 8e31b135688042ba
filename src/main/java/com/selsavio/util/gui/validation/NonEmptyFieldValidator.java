/*
 * Fails any null or zero-length string with a fixed message; whitespace-only text passes because
 * no trimming is done.
 */
package com.selsavio.util.gui.validation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NonEmptyFieldValidator implements IFieldValidator<String> {

	@Override
	@NotNull
	public ValidationResult validate(@Nullable String valueToValidate) {
		if(valueToValidate == null || valueToValidate.isEmpty()) {
			return new ValidationResult(this, ValidationResultStatus.ERROR, "Value should be non-empty!");
		}
		return IS_VALID;
	}
}
