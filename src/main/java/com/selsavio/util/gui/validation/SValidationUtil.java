package com.selsavio.util.gui.validation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Validates the text of input fields as the user edits them. A {@link ValidationContext} names
 * the validators of each field; once set up, every edit of one of its fields validates all of
 * them and hands the combined result to the context's callback.
 */
public class SValidationUtil {

	public static final IFieldValidator<String> NON_EMPTY = new NonEmptyFieldValidator();

	public static final IFieldValidator<String> EMAIL = new EmailFieldValidator();

	/**
	 * A phone number: digits, blanks and the signs + ( ) - . / with at least seven digits, and an
	 * optional extension ("x" or "ext"). Empty text is valid.
	 */
	public static final IFieldValidator<String> PHONE_NUMBER = new IFieldValidator<String>() {
		// The extension marker is case-insensitive, so "555-1234 X12" and "555-1234 Ext.12" both
		// match.
		private final Pattern format = Pattern.compile("\\+?[0-9 ()./-]+((x|ext\\.?) *[0-9]+)?", Pattern.CASE_INSENSITIVE);

		@Override
		public ValidationResult validate(@Nullable String value) {
			if (value == null || value.trim().isEmpty()) {
				return IS_VALID;
			}
			String v = value.trim();
			// Digits are counted after the extension is cut off. "555-1234 x99" counts seven and
			// passes, while "555-12 x99" counts five and fails.
			if (!format.matcher(v).matches() || v.replaceAll("(?i)(x|ext\\.?) *[0-9]+$", "").replaceAll("[^0-9]", "").length() < 7) {
				return new ValidationResult(this, ValidationResultStatus.ERROR, String.format("Phone number \"%s\" is not valid", value));
			}
			return IS_VALID;
		}
	};

	/**
	 * Receives the result of each validation of a context.
	 */
	public interface ValidationCallback {
		void validationDone(@NotNull IFieldValidator.ValidationResult result);
	}

	/**
	 * The fields of a form with their validators, and the callback that gets the results.
	 */
	public static class ValidationContext {
		@NotNull private final ValidationCallback callback;
		/**
		 * A LinkedHashMap keeps fields in setup order, so child results come out in that order.
		 */
		@NotNull private final Map<Control, List<IFieldValidator<?>>> validators = new LinkedHashMap<>();
		/**
		 * Non-null only while validation is set up. removeValidation uses it to detach the
		 * listener and then clears it.
		 */
		@Nullable private Listener listener;

		public ValidationContext(@NotNull ValidationCallback callback) {
			this.callback = callback;
		}

		/**
		 * Adds validators of the field; they run in the order given.
		 */
		public void setupField(@NotNull Control field, @NotNull IFieldValidator<?>... fieldValidators) {
			// A second call for the same field appends rather than replaces. A validator given
			// twice runs twice.
			List<IFieldValidator<?>> list = validators.get(field);
			if (list == null) {
				list = new ArrayList<>();
				validators.put(field, list);
			}
			for (IFieldValidator<?> v : fieldValidators) {
				list.add(v);
			}
		}

		/**
		 * Adds the validator to each of the fields.
		 */
		public void setupFields(@NotNull Control[] fields, @NotNull IFieldValidator<?> validator) {
			for (Control field : fields) {
				setupField(field, validator);
			}
		}

		/**
		 * Validates every field: the result has one child per field and validator, the worst of
		 * them as its status, and each field marked as in error or not.
		 */
		@NotNull
		@SuppressWarnings({ "unchecked", "rawtypes" })
		IFieldValidator.ValidationResult validate() {
			IFieldValidator.ValidationResult result = new IFieldValidator.ValidationResult(IFieldValidator.ValidationResultStatus.OK);
			for (Map.Entry<Control, List<IFieldValidator<?>>> e : validators.entrySet()) {
				Control field = e.getKey();
				// A disposed field adds no child result and no field error.
				if (field.isDisposed()) {
					continue;
				}
				// Null for controls other than Text, Combo and CCombo, and validators then receive
				// null.
				String text = getTextFromField(field);
				boolean error = false;
				for (IFieldValidator validator : e.getValue()) {
					IFieldValidator.ValidationResult r = validator.validate(text);
					// The result is rebuilt with the validator and the field attached, so the
					// callback can tell which field each message belongs to.
					IFieldValidator.ValidationResult child = new IFieldValidator.ValidationResult(validator, r.getStatus(), r.getMessage());
					child.setControl(field);
					result.addChildResult(child);
					// One erroring validator marks the field, but the later validators still run
					// and report.
					error |= child.isError();
				}
				result.setFieldError(field, error);
			}
			return result;
		}
	}

	/**
	 * Starts validating the fields of the context on every edit.
	 */
	public static void setup(@NotNull final ValidationContext context) {
		// Without this, setting up twice would attach a second listener and validate twice per
		// edit.
		removeValidation(context);
		Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				context.callback.validationDone(context.validate());
			}
		};
		context.listener = listener;
		// Only fields added before this call are listened to. Fields added later need setup again.
		for (Control field : context.validators.keySet()) {
			field.addListener(SWT.Modify, listener);
			// Picking a combo item from its list also fires Selection. Text fields get Modify
			// only.
			if (field instanceof Combo || field instanceof CCombo) {
				field.addListener(SWT.Selection, listener);
			}
		}
	}

	/**
	 * Validates one field with the validators on every edit.
	 */
	public static void setup(@NotNull Control field, @NotNull IFieldValidator<?>[] validators, @NotNull ValidationCallback callback) {
		ValidationContext context = new ValidationContext(callback);
		context.setupField(field, validators);
		setup(context);
	}

	/**
	 * Stops validating the fields of the context.
	 */
	public static void removeValidation(@NotNull ValidationContext context) {
		Listener listener = context.listener;
		if (listener == null) {
			return;
		}
		for (Control field : context.validators.keySet()) {
			// Calling removeListener on a disposed widget throws, and a disposed widget has
			// already dropped its listeners.
			if (!field.isDisposed()) {
				field.removeListener(SWT.Modify, listener);
				// Removed from every field. SWT ignores removing a listener that was never added.
				field.removeListener(SWT.Selection, listener);
			}
		}
		context.listener = null;
	}

	/**
	 * The text of a text field or combo; null for other controls.
	 */
	@Nullable
	public static String getTextFromField(@Nullable Control field) {
		if (field instanceof Text) {
			return ((Text) field).getText();
		}
		if (field instanceof Combo) {
			return ((Combo) field).getText();
		}
		if (field instanceof CCombo) {
			return ((CCombo) field).getText();
		}
		return null;
	}
}
