/*
 * Builds an SWT form that edits an OrderAddress in a five-column grid of labeled fields, with a
 * country combo, an optional residential checkbox, and title and website fields that appear only
 * when the target's class exposes matching getters. The constructor creates the controls,
 * registers validation, wires listeners, then loads the address and applies country rules.
 * setAddress fills the fields with programaticChange raised so the loading does not look like user
 * edits, and getAddress writes the field text back into the same target. Validation callbacks set
 * the validity flags, the first empty required field and the phone/email feedback. Country rules
 * change which fields count as required.
 */
package com.selsavio.util.gui;

import com.selsavio.cordage.shipping.ISOCountry;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.GeneralPropertyAccessor;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderAddressService;
import com.selsavio.util.gui.FeedbackLabel.FeedbackStatus;
import com.selsavio.util.gui.validation.IFieldValidator;
import com.selsavio.util.gui.validation.IFieldValidator.ValidationResult;
import com.selsavio.util.gui.validation.IFieldValidator.ValidationResultStatus;
import com.selsavio.util.gui.validation.SValidationUtil;
import com.selsavio.util.gui.validation.SValidationUtil.ValidationCallback;
import com.selsavio.util.gui.validation.SValidationUtil.ValidationContext;
import com.selsavio.util.gui.validation.USPostalCodeValidator;
import com.selsavio.util.gui.validation.USStateValidator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Child Modify, FocusOut and Selection events are re-fired from this composite, so callers can
 * listen on one widget. The public getters expose the inner controls for callers that need
 * field-level access.
 */
public class SwtAddress extends Composite {

	/**
	 * Width hint in pixels for the single-cell fields; the two address rows span four cells
	 * instead.
	 */
	private static final int FIELD_WIDTH = 125;

	/**
	 * setBounds clamps any wider request to this value.
	 */
	public static final int MAX_WIDTH = 650;

	/**
	 * Read only while createContent builds the controls, so changing these flags afterwards does
	 * not alter the form.
	 */
	public static class Options {

		/**
		 * When true the checkbox is never created, and setAddress and getAddress skip the
		 * residential value.
		 */
		public boolean hideResidential = false;

		/**
		 * When true the website label reads "Website:" and the address-2 row gets a blank label
		 * instead of "(optional)".
		 */
		public boolean hideRequiredAndOptionalHints = true;
	}
	/**
	 * The object the form reads from and writes into; getAddress mutates and returns this same
	 * instance. hasTitle and hasCompanyUrl inspect it during createContent, so a form built
	 * without a target never shows title or website fields.
	 */
	@Nullable
	private OrderAddress target;
	private final Options options;

	private boolean editable = true;
	// state
	private boolean programaticChange = false;
	/**
	 * Outcome of the main validation context; it starts true, so a form that has never been
	 * validated reports valid.
	 */
	private boolean isValidAddress = true;
	/**
	 * Set only by USRule's own validation context and reset to true when that rule is cancelled;
	 * isValidAddress() requires both flags.
	 */
	private boolean isValidAddressOverride = true;
	// controls
	private Composite contentWrapper;
	// custom
	private Button isResidentialButton;
	// text controls
	private Text companyField;
	private Text firstNameField;
	private Text lastNameField;
	private Text address1Field;
	private Text address2Field;
	private Text cityField;
	private Text stateField;
	private Text postalCodeField;
	private Combo countryField;
	private Text phoneField;
	private Text emailField;

	/**
	 * Feeds getFieldName and getInputFields. address2Field is mapped to the "Address:" label, so
	 * both address rows report the same name.
	 */
	private Map<Control, Label> control2label;
	/**
	 * The failed required field that comes earliest in tab order, for a caller to focus.
	 */
	@Nullable
	private Control firstEmptyRequiredField;
	/**
	 * The first format error message from the US state/postal validators, or null after a US
	 * callback with no such error.
	 */
	@Nullable
	private String specialRuleError;
	private FeedbackLabel phoneFeedbackLabel;
	private FeedbackLabel emailFeedbackLabel;
	private SwtCombo titleField;
	private SwtText companyUrlField;
	/**
	 * Controls whose NON_EMPTY failures are disregarded. It stays null until setIgnoreRequired
	 * gets a non-empty array, and the country rules add or remove the postal code field here.
	 */
	private Collection<Control> ignoreRequiredControls;
	/**
	 * Filled in the constructor before anything calls handleCountryChanged; list order decides
	 * which rule wins when several match.
	 */
	private final Collection<CountryRule> countryRules = new ArrayList<CountryRule>();

	/**
	 * No target is passed, so the title and website rows are omitted and an empty OrderAddress is
	 * loaded.
	 */
	public SwtAddress(Composite parent, int style) {
		this(parent, style, null, true, new Options());
	}

	/**
	 * target and options must be assigned before createContent, because they decide which controls
	 * exist. Validation and listeners need the controls to exist first.
	 */
	public SwtAddress(Composite parent, int style, @Nullable OrderAddress target, boolean editable, Options options) {
		super(parent, style);
		countryRules.add(new NoZipCodeRule());
		countryRules.add(new USRule());
		this.editable = editable;
		this.target = target;
		this.options = options;
		createContent();
		wireValidation();
		wireListeners();
		// A null target is replaced by an empty OrderAddress, so later getAddress calls have an
		// object to write into.
		setAddress(target != null ? target : new OrderAddress());
		setEditable(editable);
		handleCountryChanged();
	}

	/**
	 * Each row must fill exactly five cells (label, field, separator, label, field), or every
	 * later control shifts position. Optional controls are therefore paired with blank filler
	 * labels.
	 */
	private void createContent() {
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);

		// block content layout
		contentWrapper = new Composite(this, SWT.NONE);
		// Five columns: first label, first field, separator column, second label, second field.
		GridLayout contentLayout = new GridLayout(5, false);
		contentLayout.marginHeight = 0;
		contentLayout.marginWidth = 0;
		contentWrapper.setLayout(contentLayout);
		GridData contentGridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		contentWrapper.setLayoutData(contentGridData);

		{
			control2label = new HashMap<Control, Label>();

			// first row
			{
				Label lblCompany = new Label(contentWrapper, SWT.NONE);
				lblCompany.setText("Company:");
				lblCompany.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
				companyField = new SwtText(contentWrapper, SWT.BORDER);
				GridData gd_companyField = new GridData(SWT.FILL, SWT.CENTER, true, false);
				gd_companyField.widthHint = FIELD_WIDTH;
				companyField.setLayoutData(gd_companyField);
				control2label.put(companyField, lblCompany);
			}

			// first column separator
			addColumnSeparator();

			// optional columns
			{
				// With a website, the first row is full: Company label and field, separator,
				// Website label and field.
				if (hasCompanyUrl()) {
					Label lblCompanyUrl = new Label(contentWrapper, SWT.NONE);
					lblCompanyUrl.setText(options.hideRequiredAndOptionalHints ? "Website:" : "Website (optional):");
					lblCompanyUrl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
					companyUrlField = new SwtText(contentWrapper, SWT.BORDER);
					GridData gd_companyUrlField = new GridData(SWT.FILL, SWT.CENTER, true, false);
					gd_companyUrlField.widthHint = FIELD_WIDTH;
					companyUrlField.setLayoutData(gd_companyUrlField);
					control2label.put(companyUrlField, lblCompanyUrl);
				}
				// residential
				if (!options.hideResidential) {
					// This blank label takes the label cell, so the checkbox sits in a field
					// column.
					new Label(contentWrapper, SWT.NONE);
					isResidentialButton = new Button(contentWrapper, SWT.CHECK);
					isResidentialButton.setText("Residential");
					isResidentialButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
					if (hasCompanyUrl()) {
						// The website row is already full, so the checkbox starts a new row and
						// this filler spans the remaining three cells to keep it at five.
						new Label(contentWrapper, SWT.NONE)
								.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
					}
				} else if (!hasCompanyUrl()) {
					// With neither website nor checkbox, two blank labels fill cells four and five
					// of the first row.
					new Label(contentWrapper, SWT.NONE);
					new Label(contentWrapper, SWT.NONE);
				}
			}

			// title
			if (hasTitle()) {
				// The title row is label, combo, then a filler spanning the remaining three cells.
				Label lbltitle = new Label(contentWrapper, SWT.NONE);
				lbltitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
				lbltitle.setText("Title:");
				titleField = new SwtCombo(contentWrapper, SWT.BORDER);
				titleField.setItems(new String[] { "Mr.", "Mrs.", "Dr." });
				GridData gd_titleField = new GridData(SWT.LEFT, SWT.CENTER, false, false);
				gd_titleField.widthHint = 75;
				titleField.setLayoutData(gd_titleField);
				// This default selection is replaced when setAddress writes the target's title
				// into the combo.
				titleField.select(0);
				control2label.put(titleField, lbltitle);

				Label emptyLabel = new Label(contentWrapper, SWT.NONE);
				emptyLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
			}

		} // end of first row

		// second row: first name/last name
		{
			Label lblFirstName = new Label(contentWrapper, SWT.NONE);
			lblFirstName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			lblFirstName.setText("First Name:");
			firstNameField = new SwtText(contentWrapper, SWT.BORDER);
			GridData gd_firstNameField = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd_firstNameField.widthHint = FIELD_WIDTH;
			firstNameField.setLayoutData(gd_firstNameField);
			control2label.put(firstNameField, lblFirstName);
		}
		// first column separator
		addColumnSeparator();
		{
			Label lblLastName = new Label(contentWrapper, SWT.NONE);
			lblLastName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			lblLastName.setText("Last Name:");
			lastNameField = new SwtText(contentWrapper, SWT.BORDER);
			GridData gd_lastNameField = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd_lastNameField.widthHint = FIELD_WIDTH;
			lastNameField.setLayoutData(gd_lastNameField);
			control2label.put(lastNameField, lblLastName);
		} // end of second row

		// 3rd row: address 1
		Label lblAddress = new Label(contentWrapper, SWT.NONE);
		lblAddress.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lblAddress.setText("Address:");
		address1Field = new SwtText(contentWrapper, SWT.BORDER);
		// One label cell plus a four-cell span fills the whole row.
		address1Field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 4, 1));
		control2label.put(address1Field, lblAddress);
		// end of 3rd row

		// 4th row: address 2
		{
			// Either branch puts exactly one label into the first cell, keeping the row at five
			// cells.
			if (options.hideRequiredAndOptionalHints) {
				new Label(contentWrapper, SWT.NONE);
			} else {
				Label lblAddress2 = new Label(contentWrapper, SWT.NONE);
				lblAddress2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
				lblAddress2.setText("(optional)");
			}
			address2Field = new SwtText(contentWrapper, SWT.BORDER);
			GridData gd_address2Field = new GridData(SWT.FILL, SWT.CENTER, false, false, 4, 1);
			address2Field.setLayoutData(gd_address2Field);
			// Reuses the "Address:" label, so the name lookup for this field yields "Address".
			control2label.put(address2Field, lblAddress);
		} // end of 4th row

		// 5th row: city/state/postal code
		{
			// City, separator and State fill one row. Postal Code then takes cells one and two of
			// the next row, and the separator before Country fills cell three.
			Label lblCity = new Label(contentWrapper, SWT.NONE);
			lblCity.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			lblCity.setText("City:");
			cityField = new SwtText(contentWrapper, SWT.BORDER);
			GridData gd_cityField = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd_cityField.widthHint = FIELD_WIDTH;
			cityField.setLayoutData(gd_cityField);
			control2label.put(cityField, lblCity);
		}
		// first column separator
		addColumnSeparator();
		{
			Label lblStateprovince = new Label(contentWrapper, SWT.NONE);
			lblStateprovince.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			lblStateprovince.setText("State/Province:");
			stateField = new SwtText(contentWrapper, SWT.BORDER);
			GridData gd_stateField = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd_stateField.widthHint = FIELD_WIDTH;
			stateField.setLayoutData(gd_stateField);
			control2label.put(stateField, lblStateprovince);
		}
		{
			Label lblPostalCode = new Label(contentWrapper, SWT.NONE);
			lblPostalCode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			lblPostalCode.setText("Postal Code:");
			postalCodeField = new SwtText(contentWrapper, SWT.BORDER);
			GridData gd_postalCodeField = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd_postalCodeField.widthHint = FIELD_WIDTH;
			postalCodeField.setLayoutData(gd_postalCodeField);
			control2label.put(postalCodeField, lblPostalCode);
		} // end of 5th row

		// 6th row: Country/phone
		// first column separator
		addColumnSeparator();
		{
			Label lblCountry = new Label(contentWrapper, SWT.NONE);
			lblCountry.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			lblCountry.setText("Country:");
			// READ_ONLY keeps users from typing a country, so handleCountryChanged sees only
			// listed names.
			countryField = new SwtCombo(contentWrapper, SWT.BORDER | SWT.READ_ONLY);
			// The list is ordered with the important countries first, as ISOCountry supplies it.
			String[] countries = ISOCountry.getKnownCountries(ISOCountry.CountryOrder.IMPORTANT_FIRST);
			for (String country : countries) {
				countryField.add(country);
			}

			GridData gd_countryField = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd_countryField.widthHint = FIELD_WIDTH;
			countryField.setLayoutData(gd_countryField);
			control2label.put(countryField, lblCountry);
		}
		{
			// Phone and Email form the next row, with Phone in cells one and two.
			Label lblPhone = new Label(contentWrapper, SWT.NONE);
			lblPhone.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			lblPhone.setText("Phone:");
			phoneField = new SwtText(contentWrapper, SWT.BORDER);
			GridData gd_phoneField = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd_phoneField.widthHint = FIELD_WIDTH;
			phoneField.setLayoutData(gd_phoneField);
			control2label.put(phoneField, lblPhone);
		} // end of 6th row

		{
			addColumnSeparator();
			Label lblEmail = new Label(contentWrapper, SWT.NONE);
			lblEmail.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			lblEmail.setText("Email:");
			emailField = new SwtText(contentWrapper, SWT.BORDER);
			GridData gd_emailField = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd_emailField.widthHint = FIELD_WIDTH;
			emailField.setLayoutData(gd_emailField);
			control2label.put(emailField, lblEmail);
		}

		// 7th row: feedback labels
		{
			// Feedback row: blank, phone feedback, separator, blank, email feedback, so each
			// message lands under its field.
			new Label(contentWrapper, SWT.NONE);
			phoneFeedbackLabel = new FeedbackLabel(contentWrapper, SWT.READ_ONLY);
			GridData gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
			// A negative indent pulls the message up toward the field above it: -2 on Mac, -4
			// elsewhere.
			gd.verticalIndent = CoreUtil.isMac() ? -2 : -4;
			phoneFeedbackLabel.setLayoutData(gd);
		}

		addColumnSeparator();
		{
			new Label(contentWrapper, SWT.NONE);
			emailFeedbackLabel = new FeedbackLabel(contentWrapper, SWT.READ_ONLY);
			GridData gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
			gd.verticalIndent = CoreUtil.isMac() ? -2 : -4;
			emailFeedbackLabel.setLayoutData(gd);
		}

		// Optional controls that were not created are null and are skipped. getTabIndex relies on
		// this order to rank empty required fields.
		ArrayList<Control> tabList = new ArrayList<Control>();
		for (Control c : new Control[] { companyField, companyUrlField, isResidentialButton, titleField,
				firstNameField, lastNameField, address1Field, address2Field, cityField, stateField, postalCodeField,
				countryField, phoneField, emailField }) {
			if (c != null) {
				tabList.add(c);
			}
		}
		contentWrapper.setTabList(tabList.toArray(new Control[tabList.size()]));
		setEditable(editable);
	}

	/**
	 * Consumes exactly one grid cell, the middle column of a row.
	 */
	private void addColumnSeparator() {
		Label separator = new Label(contentWrapper, SWT.NONE);
		separator.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true));
	}

	private boolean hasTitle() {
		// The title row exists only when the target's class has a getTitle method that
		// GeneralPropertyAccessor finds.
		return target != null && GeneralPropertyAccessor.getMethod(target, "getTitle") != null;
	}

	private boolean hasCompanyUrl() {
		return target != null && GeneralPropertyAccessor.getMethod(target, "getCompanyUrl") != null;
	}

	/**
	 * The main context requires company, both names, address 1, city, postal code and country.
	 * Email and phone are also format-checked. State is checked only by USRule's context.
	 */
	private void wireValidation() {
		ValidationCallback showErrorCallback = new ValidationCallback() {

			@Override
			public void validationDone(@NotNull ValidationResult result) {
				handleValidationDone(result);
			}
		};

		SValidationUtil.ValidationContext shipFromValidationContext = new SValidationUtil.ValidationContext(showErrorCallback);
		shipFromValidationContext.setupFields(new Control[] { companyField, firstNameField, lastNameField,
				address1Field, cityField, postalCodeField, countryField }, SValidationUtil.NON_EMPTY);
		shipFromValidationContext.setupField(getEmailField(),
				new IFieldValidator[] { SValidationUtil.NON_EMPTY, SValidationUtil.EMAIL });
		shipFromValidationContext.setupField(getPhoneField(),
				new IFieldValidator[] { SValidationUtil.NON_EMPTY, SValidationUtil.PHONE_NUMBER });

		SValidationUtil.setup(shipFromValidationContext);
	}

	/**
	 * Deferring layout means the two feedback label updates cause one relayout; finally ends the
	 * deferral even if a step throws.
	 */
	private void handleValidationDone(@NotNull ValidationResult result) {
		setLayoutDeferred(true);
		try {
			isValidAddress = !ValidationResultStatus.ERROR.equals(result.getStatus());

			Collection<IFieldValidator<?>> validators = new ArrayList<IFieldValidator<?>>();

			// On an overall ERROR, validity is recomputed from the children, because a NON_EMPTY
			// failure on an ignored control does not count. Example: only the postal code is empty
			// and it is ignored, so isValidAddress ends true.
			if (!isValidAddress) {
				isValidAddress = true;
				firstEmptyRequiredField = null;

				for (ValidationResult childResult : result.getChildren()) {
					boolean shouldIgnoreRequired = ignoreRequiredControls != null
							&& ignoreRequiredControls.contains(childResult.getControl());
					boolean isNonEmptyValidator = childResult.getValidator() == SValidationUtil.NON_EMPTY;
					boolean isError = ValidationResultStatus.ERROR.equals(childResult.getStatus());
					// Ignoring applies only to NON_EMPTY failures; a format error on an ignored
					// control still counts.
					boolean childValidationError = isNonEmptyValidator ? !shouldIgnoreRequired && isError : isError;

					// Once a child has failed, validity stays false for the rest of the loop.
					if (isValidAddress) {
						isValidAddress = !childValidationError;
					}

					if (childValidationError) {
						if (isNonEmptyValidator) {
							// if a field is required and empty, store to focus
							// it later
							int currentFieldIndex = getTabIndex(childResult.getControl());

							if (firstEmptyRequiredField == null
									|| currentFieldIndex < getTabIndex(firstEmptyRequiredField)) {
								firstEmptyRequiredField = childResult.getControl();
							}
						} else {
							// Only format failures are collected, so an empty email is reported as
							// required rather than as "Invalid email."
							validators.add(childResult.getValidator());
						}
					}
				}
			}

			// email and phone feedback
			{
				// NONE with a null message is the default, so a passing run clears feedback left
				// from an earlier failure.
				FeedbackStatus emailStatus = FeedbackStatus.NONE;
				FeedbackStatus phoneStatus = FeedbackStatus.NONE;
				String emailMessage = null;
				String phoneMessage = null;

				for (IFieldValidator<?> validator : validators) {
					if (validator == SValidationUtil.EMAIL) {
						emailMessage = "Invalid email.";
						emailStatus = FeedbackStatus.ERROR;
					} else if (validator == SValidationUtil.PHONE_NUMBER) {
						phoneMessage = "Invalid phone number.";
						phoneStatus = FeedbackStatus.ERROR;
					}
				}

				emailFeedbackLabel.setFeedback(emailStatus, emailMessage);
				phoneFeedbackLabel.setFeedback(phoneStatus, phoneMessage);
			}
		} finally {
			setLayoutDeferred(false);
		}
	}

	/**
	 * Covers only the children created so far, labels and separators included. A Text or Combo
	 * edit reaches callers twice: once as the forwarded child event and once as a fresh Modify
	 * event from handleEdit.
	 */
	private void wireListeners() {
		for (Control ctrl : contentWrapper.getChildren()) {
			ctrl.addListener(SWT.Modify, new Listener() {

				@Override
				public void handleEvent(@NotNull Event e) {
					SwtAddress.this.handleEvent(e);
				}
			});
			ctrl.addListener(SWT.FocusOut, new Listener() {

				@Override
				public void handleEvent(@NotNull Event e) {
					SwtAddress.this.handleEvent(e);
				}
			});
			ctrl.addListener(SWT.Selection, new Listener() {

				@Override
				public void handleEvent(@NotNull Event event) {
					SwtAddress.this.handleEvent(event);
				}
			});

			if (ctrl instanceof Text || ctrl instanceof Combo) {
				ctrl.addListener(SWT.Modify, new Listener() {

					@Override
					public void handleEvent(Event e) {
						handleEdit();
					}
				});
			} else if (ctrl instanceof Button) {
				ctrl.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event event) {
						handleEdit();
					}
				});
			}
		}

		// Selecting a country re-runs the country rules, in addition to the forwarded Selection
		// event.
		countryField.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				handleCountryChanged();
			}
		});
	}

	/**
	 * Every rule is cancelled first, and only the last matching rule is applied. Because USRule is
	 * added after NoZipCodeRule, it wins when both match. A repeated call cancels and re-applies
	 * the same rule, so USRule re-registers its context.
	 */
	private void handleCountryChanged() {
		CountryRule ruleToApply = null;
		for (CountryRule rule : countryRules) {
			rule.cancel();

			if (rule.match(countryField.getText())) {
				ruleToApply = rule;
			}
		}

		if (ruleToApply != null) {
			ruleToApply.apply();
		}
	}

	/**
	 * Suppressed while setAddress fills fields; otherwise it fires Modify with this composite as
	 * the widget.
	 */
	private void handleEdit() {
		if (programaticChange) {
			return;
		}

		Event e = new Event();
		e.widget = this;
		notifyListeners(SWT.Modify, e);
	}

	/**
	 * Re-fires the child event's type and Event object on the composite unless a programmatic fill
	 * is in progress.
	 */
	private void handleEvent(@NotNull Event e) {
		if (programaticChange) {
			return;
		}

		notifyListeners(e.type, e);
	}

	/**
	 * A null or empty array leaves any earlier list in place. Otherwise the array is replaced by a
	 * mutable copy, which the country rules later remove entries from.
	 */
	public void setIgnoreRequired(@Nullable Control[] controlsToIgnore) {
		if (controlsToIgnore != null && controlsToIgnore.length > 0) {
			this.ignoreRequiredControls = new ArrayList<Control>(Arrays.asList(controlsToIgnore));
		}
	}

	/**
	 * Example: the main fields pass but the US postal check fails, so this returns false.
	 */
	public boolean isValidAddress() {
		return isValidAddress && isValidAddressOverride;
	}

	/**
	 * programaticChange is raised so listeners and rule events stay silent while fields are
	 * filled, and finally lowers it even if a getter throws. Country rules run after that, so
	 * their events can trigger validation on the loaded country.
	 */
	public void setAddress(OrderAddress address) {
		programaticChange = true;
		try {
			this.target = address;
			companyField.setText(this.target.getCompany().toString(""));
			if (companyUrlField != null) {
				Method getCompanyUrlMethod = GeneralPropertyAccessor.getMethod(target, "getCompanyUrl");
				DBString companyUrl = null;
				try {
					// A failed reflective call is printed and leaves the website field blank; the
					// title block below does the same.
					companyUrl = (DBString) getCompanyUrlMethod.invoke(target);
				} catch (Exception e) {
					e.printStackTrace();
				}
				companyUrlField.setText(companyUrl != null ? companyUrl.toString("") : "");
			}
			if (titleField != null) {
				Method getTitleMethod = GeneralPropertyAccessor.getMethod(target, "getTitle");
				DBString title = null;
				try {
					title = (DBString) getTitleMethod.invoke(target);
				} catch (Exception e) {
					e.printStackTrace();
				}
				titleField.setText(title != null ? title.toString("") : "");
			}
			firstNameField.setText(this.target.getNameFirst().toString(""));
			lastNameField.setText(this.target.getNameLast().toString(""));
			address1Field.setText(this.target.getAddress1().toString(""));
			address2Field.setText(this.target.getAddressApt().toString(""));
			cityField.setText(this.target.getCity().toString(""));
			stateField.setText(this.target.getState().toString(""));
			postalCodeField.setText(this.target.getZip().toString(""));
			countryField.setText(this.target.getCountryString().toString(""));
			phoneField.setText(this.target.getPhone().toString(""));
			emailField.setText(this.target.getEmail().toString(""));
			if (isResidentialButton != null) {
				// Reads the value through OrderAddressService, with false passed as the fallback
				// argument.
				isResidentialButton.setSelection(OrderAddressService.getEffectiveResidential(this.target).booleanValue(false));
			}
		} finally {
			programaticChange = false;
		}
		handleCountryChanged();
	}

	/**
	 * Writes each field into target and returns that same object. Title and website use reflective
	 * setters taking a DBString; if a setter is missing or fails, that field is not written.
	 */
	@NotNull
	public OrderAddress getAddress() {
		target.setCompany(DBString.of(companyField.getText(), true));
		target.setNameFirst(DBString.of(firstNameField.getText(), true));
		target.setNameLast(DBString.of(lastNameField.getText(), true));
		target.setAddress1(DBString.of(address1Field.getText(), true));
		target.setAddressApt(DBString.of(address2Field.getText(), true));
		target.setCity(DBString.of(cityField.getText(), true));
		target.setState(DBString.of(stateField.getText(), true));
		target.setZip(DBString.of(postalCodeField.getText(), true));
		target.setCountryString(DBString.of(countryField.getText(), true));
		target.setPhone(DBString.of(phoneField.getText(), true));
		target.setEmail(DBString.of(emailField.getText(), true));

		if (isResidentialButton != null) {
			// Written only when the checkbox exists, so hideResidential leaves the target's
			// residential value untouched.
			target.setResidential(DBBoolean.of(isResidentialButton.getSelection()));
		}

		if (titleField != null) {
			try {
				Method setTitleMethod = target.getClass().getMethod("setTitle", DBString.class);
				setTitleMethod.invoke(target, DBString.of(titleField.getText()));
			} catch (Exception e) {
				// ignore
			}
		}

		if (companyUrlField != null) {
			try {
				Method setCompanyUrl = target.getClass().getMethod("setCompanyUrl", DBString.class);
				setCompanyUrl.invoke(target, DBString.of(companyUrlField.getText()));
			} catch (Exception e) {
				// ignore
			}
		}

		return target;
	}

	/**
	 * Text fields stay enabled but become read-only. All other children, labels and feedback
	 * labels included, are disabled instead.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		for (Control ctrl : contentWrapper.getChildren()) {
			if (ctrl instanceof Text) {
				((Text) ctrl).setEditable(editable);
			} else {
				ctrl.setEnabled(editable);
			}
		}
	}

	/**
	 * Returns the control's position in the wrapper's tab list, or -1 when it is not in that list.
	 */
	public int getTabIndex(Control control) {
		return ArrayUtils.indexOf(contentWrapper.getTabList(), control);
	}

	@Nullable
	public Control getFirstEmptyRequiredField() {
		return firstEmptyRequiredField;
	}

	@Nullable
	public String getSpecialRuleError() {
		return specialRuleError;
	}

	/**
	 * Drops the label's last character, normally the colon: "First Name:" gives "First Name" and
	 * "Website (optional):" gives "Website (optional)". Unlabeled controls give null.
	 */
	@Nullable
	public String getFieldName(Control control) {
		Label lbl = control2label.get(control);
		return lbl != null ? lbl.getText().substring(0, lbl.getText().length() - 1) : null;
	}

	/**
	 * Returns a new HashSet, so it has no tab order, and removing from it does not affect the
	 * form.
	 */
	@NotNull
	public Collection<Control> getInputFields() {
		Set<Control> inputFields = new HashSet<Control>(control2label.keySet());
		if (ignoreRequiredControls != null) {
			inputFields.removeAll(ignoreRequiredControls);
		}
		return inputFields;
	}

	/**
	 * Each child is set one by one as well as the composite. setEnabled(true) therefore also
	 * re-enables children that setEditable(false) had disabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		for (Control ctrl : contentWrapper.getChildren()) {
			ctrl.setEnabled(enabled);
		}
		super.setEnabled(enabled);
	}

	/************************************************
	 ******* SIMPLE ACCESSORS
	 ************************************************/
	public Text getCompanyField() {
		return companyField;
	}

	public Text getFirstNameField() {
		return firstNameField;
	}

	public Text getLastNameField() {
		return lastNameField;
	}

	public Text getAddress1Field() {
		return address1Field;
	}

	public Text getAddress2Field() {
		return address2Field;
	}

	public Text getCityField() {
		return cityField;
	}

	public Text getStateField() {
		return stateField;
	}

	public Text getPostalCodeField() {
		return postalCodeField;
	}

	public Combo getCountryField() {
		return countryField;
	}

	public Text getPhoneField() {
		return phoneField;
	}

	public Text getEmailField() {
		return emailField;
	}

	public Combo getTitleField() {
		return titleField;
	}

	/**
	 * A GridLayout column is as wide as its widest cell, so widening the company label moves all
	 * first-column labels and fields.
	 */
	public void setFirstColumnWidth(int width) {
		Label companyLabel = control2label.get(companyField);
		companyLabel.setAlignment(SWT.RIGHT);
		GridData layoutData = (GridData) companyLabel.getLayoutData();
		layoutData.widthHint = width;
		contentWrapper.layout();
	}

	/**
	 * cancel must undo what apply did; match receives the country combo's current text.
	 */
	private interface CountryRule {

		public void apply();

		public void cancel();

		public boolean match(String country);
	}

	/**
	 * Makes the postal code optional by adding it to the ignored controls. addedPostalCodeToIgnore
	 * records whether this rule added it, so cancel never removes an entry the caller set.
	 * Example: if the caller already ignores the postal code, add returns false and cancel leaves
	 * it ignored.
	 */
	private class NoZipCodeRule implements CountryRule {

		/** flag marking whether we added the zip field to ignore-required fields */
		private boolean addedPostalCodeToIgnore = false;

		@Override
		public void apply() {
			Set<Control> toIgnore = new java.util.HashSet<Control>();

			if (ignoreRequiredControls != null) {
				toIgnore.addAll(ignoreRequiredControls);
			}

			addedPostalCodeToIgnore = toIgnore.add(postalCodeField);

			// The list is replaced only when something changed, and the synthetic edit makes the
			// validators re-run under the new rule.
			if (addedPostalCodeToIgnore) {
				setIgnoreRequired(toIgnore.toArray(new Control[toIgnore.size()]));
				postEvent();
			}
		}

		@Override
		public void cancel() {
			if (addedPostalCodeToIgnore && ignoreRequiredControls != null) {
				ignoreRequiredControls.remove(postalCodeField);
				postEvent();
			}
		}

		@Override
		public boolean match(String country) {
			return ISOCountry.hasOptionalZipCode(country);
		}

		/**
		 * A synthetic Modify on the postal field so its validators re-evaluate; skipped during
		 * setAddress.
		 */
		private void postEvent() {
			if (programaticChange) {
				return;
			}

			Event e = new Event();
			e.widget = postalCodeField;
			e.text = postalCodeField.getText();
			postalCodeField.notifyListeners(SWT.Modify, e);
		}
	}

	/**
	 * The US rule takes the postal code out of the main required check and registers a second
	 * context that requires state and postal code and checks their US format. Its results go to
	 * isValidAddressOverride and specialRuleError instead of the main flags.
	 */
	private class USRule implements CountryRule {

		private boolean addedPostalCodeToIgnore = false;
		@Nullable
		private ValidationContext ctx;

		@Override
		public void apply() {
			// A non-null ctx means the rule is already applied, so a repeated apply does nothing.
			if (ctx == null) {
				Set<Control> toIgnore = new java.util.HashSet<Control>();

				if (ignoreRequiredControls != null) {
					toIgnore.addAll(ignoreRequiredControls);
				}

				addedPostalCodeToIgnore = toIgnore.add(postalCodeField);

				if (addedPostalCodeToIgnore) {
					setIgnoreRequired(toIgnore.toArray(new Control[toIgnore.size()]));
				}

				ctx = new SValidationUtil.ValidationContext(new ValidationCallback() {

					@Override
					public void validationDone(@NotNull ValidationResult result) {
						handleCallback(result);
					}
				});

				ctx.setupField(stateField,
						new IFieldValidator[] { SValidationUtil.NON_EMPTY, new USStateValidator() });
				ctx.setupField(postalCodeField,
						new IFieldValidator[] { SValidationUtil.NON_EMPTY, new USPostalCodeValidator() });
				SValidationUtil.setup(ctx);

				// Validation is triggered through the state field, which the new context watches.
				postEvent();
			}
		}

		@Override
		public void cancel() {
			// Resets the override, because US checks no longer apply, then unregisters the extra
			// context and re-validates.
			if (ctx != null) {
				isValidAddressOverride = true;

				if (addedPostalCodeToIgnore && ignoreRequiredControls != null) {
					ignoreRequiredControls.remove(postalCodeField);
				}

				SValidationUtil.removeValidation(ctx);
				ctx = null;
				postEvent();
			}
		}

		@Override
		public boolean match(String country) {
			return "United States".equals(country);
		}

		/**
		 * Ignored during setAddress. Otherwise it keeps the first non-NON_EMPTY error message,
		 * then fires Modify on the composite so callers can re-read isValidAddress.
		 */
		private void handleCallback(@NotNull ValidationResult result) {
			if (programaticChange) {
				return;
			}

			isValidAddressOverride = !ValidationResultStatus.ERROR.equals(result.getStatus());
			specialRuleError = null;
			for (ValidationResult childResult : result.getChildren()) {
				if (childResult.getValidator() != SValidationUtil.NON_EMPTY
						&& ValidationResultStatus.ERROR.equals(childResult.getStatus())) {
					specialRuleError = childResult.getMessage();
					break;
				}
			}
			Event e = new Event();
			e.widget = SwtAddress.this;
			notifyListeners(SWT.Modify, e);
		}

		/**
		 * A synthetic Modify on the state field re-runs its validators; skipped during
		 * programmatic fills.
		 */
		private void postEvent() {
			if (programaticChange) {
				return;
			}

			Event e = new Event();
			e.widget = stateField;
			e.text = stateField.getText();
			stateField.notifyListeners(SWT.Modify, e);
		}
	}

	/**
	 * Only the width is clamped; a requested width of 900 becomes 650, and x, y and height pass
	 * through unchanged.
	 */
	@Override
	public void setBounds(int x, int y, int width, int height) {
		if (width > MAX_WIDTH)
			width = MAX_WIDTH;

		super.setBounds(x, y, width, height);
	}

	/**
	 * The inner composite that holds every field, label and separator.
	 */
	public Composite getContentWrapper() {
		return contentWrapper;
	}
}
