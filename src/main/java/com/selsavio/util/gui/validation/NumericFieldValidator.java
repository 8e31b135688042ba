/*
 * Checks that a string parses as a number via commons-lang NumberUtils.createNumber and, when a
 * target Number class is given, that the parsed value fits it. Null or empty input is valid.
 */
package com.selsavio.util.gui.validation;

import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NumericFieldValidator implements IFieldValidator<String> {

	private final Class<? extends Number> numberType;
	private final String errorMessage;

	public NumericFieldValidator(String errorMessage, Class<? extends Number> numberType) {
		this.errorMessage = errorMessage;
		this.numberType = numberType;
	}

	public NumericFieldValidator(String errorMessage) {
		// A null type skips matchesType, so any parseable number is accepted.
		this(errorMessage, null);
	}

	@Override
	@NotNull
	public ValidationResult validate(@Nullable String valueToValidate) {
		if(valueToValidate != null && !valueToValidate.isEmpty()) {
			try {
				final Number num = NumberUtils.createNumber(valueToValidate);
				// createNumber picks the smallest fitting type, so a narrower result is accepted
				// for Long.class and Double.class.
				if(numberType != null && !matchesType(num))
					throw new NumberFormatException();
			} catch(NumberFormatException e) {
				return new ValidationResult(this, ValidationResultStatus.ERROR, errorMessage);
			}
		}
		return IS_VALID;
	}

	private boolean matchesType(Number num) {
		// With Long.class, "12" parses to Integer, fails isInstance and passes the Long branch.
		// With Integer.class, "1.5" matches no branch and returns false.
		if(numberType.isInstance(num))
			return true;
		if(numberType == Long.class)
			return num instanceof Integer;
		if(numberType == Double.class)
			return num instanceof Float || num instanceof Integer || num instanceof Long;
		return false;
	}
}
