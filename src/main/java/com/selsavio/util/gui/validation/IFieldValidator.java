/*
 * Defines the validator contract, where validate maps a value to a ValidationResult holding a
 * status, a message, the producing validator, child results and per-control error flags. Results
 * combine into a tree whose status is the worst of the children added through addChildResult.
 * Validators return the shared IS_VALID when nothing is wrong.
 */
package com.selsavio.util.gui.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public interface IFieldValidator<ValueType> {

	enum ValidationResultStatus {
		OK, WARNING, ERROR;

		private boolean lessThan(@NotNull final ValidationResultStatus status) {
			// Severity follows declaration order, OK < WARNING < ERROR, so reordering the
			// constants changes how results combine.
			return ordinal() < status.ordinal();
		}
	}

	class ValidationResult {

		private ValidationResultStatus status;

		private String message;

		private IFieldValidator<?> validator;

		private Control control;

		private Collection<ValidationResult> childValidationResults;

		// mark widgets explicitly as valid/error. Contains only those widgets that
		// are explicitly marked as valid/error (with setFieldError). Don't enumerate
		// all available widgets here.
		private Map<Control, Boolean> fieldsValidation;

		public ValidationResult(final ValidationResultStatus status) {
			// Leaves the validator null and the message empty.
			this(null, status, "");
		}

		public ValidationResult(final IFieldValidator<?> validator, final ValidationResultStatus status, final String message) {
			this.validator = validator;
			this.status = status;
			this.message = message;
			childValidationResults = new ArrayList<ValidationResult>();
			fieldsValidation = new HashMap<Control, Boolean>();
		}

		public IFieldValidator<?> getValidator() {
			return validator;
		}

		public ValidationResultStatus getStatus() {
			return status;
		}

		public String getMessage() {
			return message;
		}

		public void addChildResult(@NotNull final ValidationResult result) {
			// Status only rises: an OK parent given a WARNING child becomes WARNING, then stays
			// WARNING after an OK child.
			if(getStatus().lessThan(result.getStatus())) {
				status = result.getStatus();
			}
			childValidationResults.add(result);
		}

		public Collection<ValidationResult> getChildren() {
			// Returns the live list, so additions made through it bypass the status update in
			// addChildResult.
			return childValidationResults;
		}

		public boolean isOk() {
			return ValidationResultStatus.OK.equals(getStatus());
		}

		public boolean isError() {
			return ValidationResultStatus.ERROR.equals(getStatus());
		}

		public boolean isWarning() {
			return ValidationResultStatus.WARNING.equals(getStatus());
		}

		public Control getControl() {
			return control;
		}

		protected void setControl(final Control control) {
			this.control = control;
		}

		public Map<Control, Boolean> getFieldsValidation() {
			return fieldsValidation;
		}

		public void setFieldError(final Control control, final Boolean isError) {
			// Either adding new entry or update existing entry from "valid" state (false); an existing error (true) is kept
			if(!fieldsValidation.containsKey(control) || !fieldsValidation.get(control)) {
				fieldsValidation.put(control, isError);
			}
		}
	}

	/**
	 * One instance is shared by all validators, so children or field marks added to it are seen by
	 * every caller that receives it.
	 */
	ValidationResult IS_VALID = new ValidationResult(ValidationResultStatus.OK);

	ValidationResult validate(ValueType valueToValidate);
}
