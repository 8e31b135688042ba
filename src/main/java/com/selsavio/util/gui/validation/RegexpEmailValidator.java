package com.selsavio.util.gui.validation;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks an email address against the usual form name@domain.tld. Empty input is valid; pair
 * with NonEmptyFieldValidator to require a value.
 */
public class RegexpEmailValidator implements IFieldValidator<String> {

	private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

	@NotNull
	@Override
	public ValidationResult validate(@Nullable String valueToValidate) {
		// The match runs on trimmed text, so surrounding blanks pass. The message shows the value
		// as typed.
		if (valueToValidate != null && !valueToValidate.isEmpty() && !EMAIL.matcher(valueToValidate.trim()).matches()) {
			return new ValidationResult(this, ValidationResultStatus.ERROR, String.format("Email address \"%s\" is not valid", valueToValidate));
		}
		return IS_VALID;
	}
}
