/*
 * Checks a confirmation entry against the current text of another SWT Text field, and reports an
 * error unless the two are equal and non-empty.
 */
package com.selsavio.util.gui.validation;

import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfirmPasswordFieldValidator implements IFieldValidator<String> {

	private Text confirmWithField;

	public ConfirmPasswordFieldValidator(Text confirmWithField) {
		this.confirmWithField = confirmWithField;
	}

	@Override
	@NotNull
	public ValidationResult validate(@Nullable String valueToValidate) {
		// The other field is read on each call, so later edits to it are seen. Null or empty input
		// fails even when the other field is also empty.
		if(valueToValidate == null || valueToValidate.isEmpty() || !valueToValidate.equals(confirmWithField.getText())) {
			return new ValidationResult(this, ValidationResultStatus.ERROR, "Confirm Password should match");
		}
		return IS_VALID;
	}
}
