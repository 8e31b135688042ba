/*
 * Requires a string of at least requiredLength characters; null and empty strings always fail.
 */
package com.selsavio.util.gui.validation;

public class PasswordFieldValidator implements IFieldValidator<String> {

	private int requiredLength;

	public PasswordFieldValidator(int requiredLength) {
		this.requiredLength = requiredLength;
	}

	@Override
	public ValidationResult validate(String valueToValidate) {
		// With requiredLength 8, a 7-character value fails and an 8-character one passes. A zero
		// or negative length still rejects empty input.
		if(valueToValidate == null || valueToValidate.isEmpty() || valueToValidate.length() < requiredLength)  {
			return new ValidationResult(this, ValidationResultStatus.ERROR, String.format("Ensure your Password contains more then %d", requiredLength));
		}
		return IS_VALID;
	}
}
