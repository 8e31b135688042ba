/*
 * Accepts a string when it parses as an email address through JavaMail's InternetAddress. Null or
 * empty input counts as valid, so optional fields pass.
 */
package com.selsavio.util.gui.validation;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmailFieldValidator implements IFieldValidator<String> {

	@Override
	@NotNull
	public ValidationResult validate(@Nullable String valueToValidate) {
		if(valueToValidate != null && !valueToValidate.isEmpty()) {
			try {
				InternetAddress emailAddr = new InternetAddress(valueToValidate);
				// validate applies JavaMail's stricter syntax checks after parsing, and an
				// AddressException from either step yields an error that quotes the value.
				emailAddr.validate();
			} catch(AddressException ex) {
				return new ValidationResult(this, ValidationResultStatus.ERROR, String.format("Email address \"%s\" is not valid", valueToValidate));
			}
		}
		return IS_VALID;
	}
}
