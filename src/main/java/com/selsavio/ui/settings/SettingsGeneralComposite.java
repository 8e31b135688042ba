/*
 * Builds an SWT settings panel for general shipping options: a header row with an icon and a
 * wrapped description, a two-column grid of labeled text fields, unit combos and checkboxes, then
 * a four-column "Defaults" block of combos. The constructor only creates and lays out widgets. It
 * attaches no listeners and loads no stored values, so the protected widget fields are left for
 * subclasses or same-package code to fill and read. GridLayout places children row by row in
 * creation order, so reordering any widget creation or placeholder label shifts every later cell.
 */
package com.selsavio.ui.settings;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.ui.Images;
import com.selsavio.util.gui.SwtCombo;
import com.selsavio.util.gui.SwtText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SettingsGeneralComposite extends Composite {
	/**
	 * Widgets are protected so other code can load items and values into them and read user
	 * choices back; several Combo and Text fields hold SwtCombo and SwtText instances, which those
	 * types must therefore extend.
	 */
	protected Combo referenceDefaultCombo;
	protected Combo boxDescriptionOptionCombo;
	protected Combo declaredValueFillingOptionCombo;
	protected Text boxWeightText;
	protected Button boxWeightCheck;
	protected Combo weightUnitCombo;
	protected Combo lengthUnitCombo;
	protected Button importAsResidental;
	protected SwtCombo defaultContentType;
	protected Text createOrderNumber;
	protected Text createOrderPrefix;
	protected Combo reference2DefaultCombo;
	protected Button autoFillToPhone;
	protected Button showZipAutocorrections;
	protected Combo shipViaCombo;
	protected Combo shipTypeCombo;

	public SettingsGeneralComposite(Composite parent, int style) {
		super(parent, style);

		// The outer layout is a single column with 10-pixel margins on every side, holding only
		// the icon composite.
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.marginWidth = 10;
		gridLayout_1.marginHeight = 10;
		setLayout(gridLayout_1);

		// Two columns: the icon goes in column one and everything else in column two. The blank
		// label further down pads column one so the settings grid lines up under the description
		// text, not under the icon.
		Composite iconComposite = new Composite(this, SWT.NONE);
		iconComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 10;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.numColumns = 2;
		iconComposite.setLayout(gridLayout);

		Label helloLabel = new Label(iconComposite, SWT.NONE);
		helloLabel.setImage(Images.imageWithName("/com/selsavio/images/icons/switch-24.png"));

		Label description = new Label(iconComposite, SWT.WRAP);
		description.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		description.setText("Configure general ReadyShipper options here, such as order defaults.");

		// Empty cell under the icon; without it mainComposite would drop into the icon column and
		// wrap the layout.
		new Label(iconComposite, SWT.NONE);

		Composite mainComposite = new Composite(iconComposite, SWT.NONE);
		// Each row of this grid is a right-aligned label in column one and a left-aligned control
		// in column two.
		mainComposite.setLayout(new GridLayout(2, false));
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		
		Label createOrderNumberLabel = new Label(mainComposite, SWT.NONE);
		createOrderNumberLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		createOrderNumberLabel.setText("Create Order Number:");

		createOrderNumber = new SwtText(mainComposite, SWT.BORDER);
		createOrderNumber.setToolTipText("Set a starting number to automatically fill in missing order numbers.");
		GridData gd_createOrderNumber = new GridData(SWT.LEFT, SWT.CENTER, false,
				false);
		// Every input here uses the same 130-pixel width hint, so the controls form an even column
		// regardless of content.
		gd_createOrderNumber.widthHint = 130;
		createOrderNumber.setLayoutData(gd_createOrderNumber);
		
		
		Label createOrdePrefixLabel = new Label(mainComposite, SWT.NONE);
		createOrdePrefixLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		createOrdePrefixLabel.setText("Create Order Prefix:");

		createOrderPrefix = new SwtText(mainComposite, SWT.BORDER);
		createOrderPrefix.setToolTipText("Set default order prefix.");
		GridData gd_createOrderPrefix = new GridData(SWT.LEFT, SWT.CENTER, false,
				false);
		gd_createOrderPrefix.widthHint = 130;
		createOrderPrefix.setLayoutData(gd_createOrderPrefix);

		Label weightUnitLabel = new Label(mainComposite, SWT.NONE);
		weightUnitLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false));
		weightUnitLabel.setText("Weight Units:");

		// Read-only style limits the unit to items in the list, which the constructor does not
		// add.
		weightUnitCombo = new SwtCombo(mainComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		weightUnitCombo
				.setToolTipText("Set the weight unit used for entry and display.");
		weightUnitCombo.setText("pounds (lbs)");
		GridData weightUnitCombo_gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		weightUnitCombo_gd.widthHint = 130;
		weightUnitCombo.setLayoutData(weightUnitCombo_gd);

		Label lengthUnitLabel = new Label(mainComposite, SWT.NONE);
		lengthUnitLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lengthUnitLabel.setText("Length Units:");

		lengthUnitCombo = new SwtCombo(mainComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		lengthUnitCombo
				.setToolTipText("Set the length unit used for entry and display.");
		lengthUnitCombo.setText("inches (in)");
		GridData lengthUnitCombo_gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		lengthUnitCombo_gd.widthHint = 130;
		lengthUnitCombo.setLayoutData(lengthUnitCombo_gd);


		// The checkbox takes the label's place in column one, so its own text doubles as the row
		// caption for the box weight field beside it.
		boxWeightCheck = new Button(mainComposite, SWT.CHECK);
		boxWeightCheck.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false));
		boxWeightCheck.setToolTipText("Add a fixed weight to every shipment.");
		boxWeightCheck.setText("Add Box Weight (LBS):");

		boxWeightText = new SwtText(mainComposite, SWT.BORDER);
		boxWeightText.setToolTipText("A fixed weight to add to every shipment.");
		GridData gd_boxWeightText = new GridData(SWT.LEFT, SWT.CENTER, false,
				false);
		gd_boxWeightText.widthHint = 130;
		boxWeightText.setLayoutData(gd_boxWeightText);
		
		// Blank cell in column one, so the checkbox falls into column two and aligns with the
		// controls above.
		new Label(mainComposite, SWT.NONE);
		importAsResidental = new Button(mainComposite, SWT.CHECK);
		importAsResidental.setToolTipText("Set addresses to 'Residential' automatically if not otherwise specified.");
		importAsResidental.setText("Import all addresses as residental when ambiguous");

		// AUTO FILL PHONE
		new Label(mainComposite, SWT.NONE);
		// As with the residential option, the blank label before this checkbox keeps it in column
		// two.
		autoFillToPhone = new Button(mainComposite, SWT.CHECK);
		autoFillToPhone.setToolTipText("Enters your company's phone number when a number is not provided in a shipment's address.");
		autoFillToPhone.setText("Auto-Fill Phone Number");

		// AUTOCORRECT ZIPS
		new Label(mainComposite, SWT.NONE);
		// Same column-one padding as the two checkboxes above, preserving the label/control
		// alignment.
		showZipAutocorrections = new Button(mainComposite, SWT.CHECK);
		showZipAutocorrections.setToolTipText("Toggles display of the automatic zip code correction messages");
		showZipAutocorrections.setText("Show automatic zip code corrections");

		Label separator = new Label(mainComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		// A horizontal span of 2 stretches the separator across both columns, so it fills a whole
		// row by itself.
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// Blank column-one cell so the "Defaults" heading sits in column two over the controls.
		new Label(mainComposite, SWT.NONE);
		
		Label lblDefaults = new Label(mainComposite, SWT.NONE);
		// The font comes from the shared resource manager rather than being created here, so this
		// composite does not dispose it.
		lblDefaults.setFont(SWTResourceManager.getFont("Lucida Grande", 11, SWT.BOLD));
		lblDefaults.setText("Defaults");

		Composite mainComposite1 = new Composite(mainComposite, SWT.NONE);
		GridLayout mainComposite1_gridLayout = new GridLayout();
		mainComposite1_gridLayout.verticalSpacing = 10;
		mainComposite1_gridLayout.horizontalSpacing = 10;
		mainComposite1_gridLayout.marginWidth = 0;
		mainComposite1_gridLayout.marginHeight = 0;
		mainComposite1_gridLayout.numColumns = 4;
		mainComposite1.setLayout(mainComposite1_gridLayout);
		// Spans both columns and two rows of the parent. Inside, four columns hold two
		// label/control pairs per row: Reference 1 with Ship Via, Reference 2 with Ship Type, Box
		// Description with Declared Value, then Content Type.
		GridData main1gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 2);
		mainComposite1.setLayoutData(main1gd);

		//REFERENCE
		Label referenceDefaultLabel = new Label(mainComposite1, SWT.NONE);
		referenceDefaultLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		referenceDefaultLabel.setText("Reference 1:");

		// A plain Combo, not SwtCombo, read-only, so only items loaded later can be chosen.
		referenceDefaultCombo = new Combo(mainComposite1, SWT.DROP_DOWN | SWT.READ_ONLY);
		referenceDefaultCombo.setToolTipText("Default value for the Reference field on labels.");
		GridData gd_referenceDefaultCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_referenceDefaultCombo.widthHint = 130;
		referenceDefaultCombo.setLayoutData(gd_referenceDefaultCombo);
		
		Label shipViaLabel = new Label(mainComposite1, SWT.NONE);
		shipViaLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		shipViaLabel.setText("Ship Via:");
		
		// Without READ_ONLY this combo is editable, so a typed value is accepted as well as a
		// listed one; it starts with a single item.
		shipViaCombo = new SwtCombo(mainComposite1, SWT.HORIZONTAL);
		shipViaCombo.setItems(new String[] {"Short"});
		// Up to 20 entries show in the open drop-down before it scrolls.
		shipViaCombo.setVisibleItemCount(20);
		// SWT.DEFAULT vertical alignment, unlike the CENTER used on neighbouring combos.
		GridData gd_shipViaCombo = new GridData(SWT.LEFT, SWT.DEFAULT, false, false);
		gd_shipViaCombo.widthHint = 130;
		shipViaCombo.setLayoutData(gd_shipViaCombo);
		
		
		//REFERENCE 2
		Label reference2DefaultLabel = new Label(mainComposite1, SWT.NONE);
		reference2DefaultLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		reference2DefaultLabel.setText("Reference 2:");

		// Fills the first pair in the second row of the Defaults grid, aligned under Reference 1.
		reference2DefaultCombo = new Combo(mainComposite1, SWT.DROP_DOWN | SWT.READ_ONLY);
		reference2DefaultCombo.setToolTipText("Default value for the Reference 2 field on labels.");
		GridData gd_reference2DefaultCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_reference2DefaultCombo.widthHint = 130;
		reference2DefaultCombo.setLayoutData(gd_reference2DefaultCombo);
		
		Label shipTypeLabel = new Label(mainComposite1, SWT.NONE);
		shipTypeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		shipTypeLabel.setText("Ship Type:");
		
		// Same editable setup as Ship Via: one starting item and a 20-row visible list.
		shipTypeCombo = new SwtCombo(mainComposite1, SWT.HORIZONTAL);
		shipTypeCombo.setItems(new String[] {"Short"});
		shipTypeCombo.setVisibleItemCount(20);
		GridData gd_shipTypeCombo = new GridData(SWT.LEFT, SWT.DEFAULT, false, false);
		gd_shipTypeCombo.widthHint = 130;
		shipTypeCombo.setLayoutData(gd_shipTypeCombo);
		
		
		//BOX DESCRIPTION SETTING
		Label boxDescriptionOptionLabel = new Label(mainComposite1, SWT.NONE);
		boxDescriptionOptionLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		boxDescriptionOptionLabel.setText("Box Description:");
	
		// Box Description and Declared Value share the third row of the Defaults grid.
		boxDescriptionOptionCombo = new Combo(mainComposite1, SWT.DROP_DOWN | SWT.READ_ONLY);
		boxDescriptionOptionCombo.setToolTipText("Default box description for international shipments.");
		GridData gd_boxDescriptionOptionCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_boxDescriptionOptionCombo.widthHint = 130;
		boxDescriptionOptionCombo.setLayoutData(gd_boxDescriptionOptionCombo);
		
		// DECLARED VALUE
		Label declaredValueFillingOptionLabel = new Label(mainComposite1, SWT.NONE);
		declaredValueFillingOptionLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		declaredValueFillingOptionLabel.setText("Declared Value:");
	
		declaredValueFillingOptionCombo = new Combo(mainComposite1, SWT.DROP_DOWN | SWT.READ_ONLY);
		declaredValueFillingOptionCombo.setToolTipText("Default declared value for international shipments.");
		GridData gd_declaredValueFillingOptionCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_declaredValueFillingOptionCombo.widthHint = 130;
		declaredValueFillingOptionCombo.setLayoutData(gd_declaredValueFillingOptionCombo);

		
		
		// #defaultContentType
		Label defaultContentTypeLabel = new Label(mainComposite1, SWT.NONE);
		defaultContentTypeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		defaultContentTypeLabel.setText("Content Type:");
		
		// Drop-down without READ_ONLY, so users may type a content type not in the list.
		defaultContentType = new SwtCombo(mainComposite1, SWT.DROP_DOWN);
		defaultContentType
				.setToolTipText("Default Content Type for international shipments.");
		GridData gd_defaultContentType = new GridData(SWT.LEFT, SWT.DEFAULT, false, false);
		gd_defaultContentType.widthHint = 130;
		defaultContentType.setLayoutData(gd_defaultContentType);

		// DUMMY ELEMENTS
		new Label(mainComposite1, SWT.NONE);
		new Label(mainComposite1, SWT.NONE);
	}

	/**
	 * An empty body means no subclass check runs when this composite is created.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
