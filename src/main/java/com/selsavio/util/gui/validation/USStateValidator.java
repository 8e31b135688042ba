/*
 * Accepts null, empty, or any value for which USStates returns a non-null abbreviation or state
 * name, so either form passes. Otherwise the error quotes the rejected value.
 */
package com.selsavio.util.gui.validation;

import com.selsavio.cordage.shipping.USStates;

import org.jetbrains.annotations.Nullable;

public class USStateValidator implements IFieldValidator<String> {
	@Override
	public ValidationResult validate(@Nullable String valueToValidate) {
		if(valueToValidate != null && !valueToValidate.isEmpty() && USStates.getAbbreviation(valueToValidate) == null && USStates.getStateName(valueToValidate) == null) {
			return new ValidationResult(this, ValidationResultStatus.ERROR, String.format("%s is neither valid US state name nor abbreviation", valueToValidate));
		}
		return IS_VALID;
	}
}
