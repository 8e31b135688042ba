/*
 * Accepts null, empty, or any string exactly five or nine characters long. Only the length is
 * checked, so "1234" fails and "12345" passes.
 */
package com.selsavio.util.gui.validation;

import org.jetbrains.annotations.Nullable;

public class USPostalCodeValidator implements IFieldValidator<String> {
	@Override
	public ValidationResult validate(@Nullable String valueToValidate) {
		if(valueToValidate != null && !valueToValidate.isEmpty() && valueToValidate.length() != 5 && valueToValidate.length() != 9) {
			return new ValidationResult(this, ValidationResultStatus.ERROR, "Invalid US postal code.");
		}
		return IS_VALID;
	}
}
