/*
 * Builds the insurance settings window as an SWT shell and moves values between its widgets and a
 * settings module. createContents lays out an icon and blurb, a form with policy number, e-mail
 * and four check boxes, a rates table and Close/Save buttons. The constructor then packs the shell
 * and centres it on its parent. setModel must be called before viewFromModel, save or
 * refreshRates, because all three read the model field. viewFromModel copies module values into
 * the widgets and save writes them back, while the getters let a controller attach listeners.
 */
package com.selsavio.shipsurance.ui;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.cordage.shipsurance.ShipsuranceModule;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Subclasses Shell directly, so checkSubclass is overridden as empty; without that, SWT's subclass
 * check rejects this class at construction.
 */
public class SettingsWindow extends Shell {
	
	/**
	 * The source for viewFromModel and refreshRates and the target for save; it stays null until
	 * setModel is called.
	 */
	private ShipsuranceModule model;
	
	/**
	 * Alias of this, assigned in createContents; every top-level widget is created with it as
	 * parent.
	 */
	private Shell shell;
	private Text policyNoField;
	private Text emailField;
	private Link freeSignUp;
	private Button close;
	private Button save;
	private Button useByDefault;
	private RatesTable ratesTable;
	private Button includeSubTotalSaleAsInsuredValue;
	private Button IncludeSandH;
	private Label bannerLabel;
	private Button useItemDescriptionForBox;


	/**
	 * Create the dialog
	 */
	public SettingsWindow(Shell parent) {
		this(parent, SWT.NONE);
	}

	/**
	 * Create the dialog
	 */
	public SettingsWindow(Shell parent, int style) {
		super(parent, style);
		createContents();
		// Packing after createContents sizes the shell to its widgets' preferred size, so the
		// centring below uses the final size.
		pack();
		layout();
		SGuiUtil.centerShellRelative(this, parent);	
	}
	
	public void setModel(ShipsuranceModule model) {
		this.model = model;
	}
	
	private void createContents() {
		shell = this;
		
		shell.setText("Shipsurance Settings");
		// Two columns: row one holds the icon and the text, row two a blank filler and the form
		// pane, and row three the button bar spanning both.
		GridLayout gl = new GridLayout();
		gl.marginWidth = 15;
		gl.marginHeight = 15;
		gl.horizontalSpacing = 10;
		gl.numColumns = 2;

		shell.setLayout(gl);
		
		Label icon = new Label(shell, SWT.WRAP);
		icon.setImage(SWTResourceManager.getImage(SettingsWindow.class, "Preferences.png"));
		icon.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
			

		Label info = new Label(shell, SWT.WRAP);		
		info.setText("Save up to 90% on parcel insurance while you continue to ship with the carriers of " +
		"your choice. Shipsurance is a shipping insurance provider offering coverage on all major shipping " +
		"carriers worldwide. Sign-up today and start saving on shipping insurance.");
		GridData info_gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The wrapping label needs a width hint; without it pack would size the text as one long
		// line.
		info_gd.widthHint = 440;
		info.setLayoutData(info_gd);
				
		// This empty cell fills the first column under the icon, so formPane lands in the second
		// column, aligned with the text.
		new Label(shell, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		Composite formPane = new Composite(shell, SWT.NONE);		
		formPane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout formPane_gl = new GridLayout();
		formPane_gl.numColumns = 1;
		formPane_gl.marginWidth = 0;
		formPane_gl.marginHeight = 0;
		formPane.setLayout(formPane_gl);
		
		Group settings = new Group(formPane, SWT.NONE);
		GridData gd_settings = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd_settings.verticalIndent = 10;
		settings.setLayoutData(gd_settings);
		settings.setText("Shipsurance Settings");
		// Labels go in the first column and inputs in the second, so each check box below is
		// preceded by an empty label.
		GridLayout settings_gl = new GridLayout();
		settings_gl.horizontalSpacing = 10;
		settings_gl.numColumns = 2;
		settings_gl.marginHeight = 10;
		settings_gl.marginWidth = 10;
		settings.setLayout(settings_gl);        

		Label policyNoLabel = new Label(settings, SWT.NONE);
		policyNoLabel.setText("Policy #:");
		policyNoLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		policyNoField = new Text(settings, SWT.BORDER);
		GridData gd_policyNoField = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd_policyNoField.widthHint = 144;
		policyNoField.setLayoutData(gd_policyNoField);

		Label emailLabel = new Label(settings, SWT.NONE);
		emailLabel.setText("E-Mail:");
		emailLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		emailField = new Text(settings, SWT.BORDER);
		GridData gd_emailField = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd_emailField.widthHint = 240;
		emailField.setLayoutData(gd_emailField);

		new Label(settings, SWT.NONE);
		useByDefault = new Button(settings, SWT.CHECK);
		useByDefault.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		useByDefault.setText("Set Shipsurance as Default Shipping Insurance");

		new Label(settings, SWT.NONE);
		useItemDescriptionForBox = new Button(settings, SWT.CHECK);
		useItemDescriptionForBox.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		useItemDescriptionForBox.setText("Use item description for boxes with empty descriptions");

		new Label(settings, SWT.NONE);
		includeSubTotalSaleAsInsuredValue = new Button(settings, SWT.CHECK);
		includeSubTotalSaleAsInsuredValue.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		includeSubTotalSaleAsInsuredValue.setText("Include Subtotal as the Insured Value");

		new Label(settings, SWT.NONE);
		IncludeSandH = new Button(settings, SWT.CHECK);
		IncludeSandH.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		IncludeSandH.setText("Include Shipping and Handling in the Insurance Value");

		bannerLabel = new Label(settings, SWT.NONE);
		bannerLabel.setCursor(new Cursor(getDisplay(), SWT.CURSOR_HAND));

		bannerLabel.setImage(SWTResourceManager.getImage(ShipsuranceModule.class, "shipsurance.gif"));
		bannerLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 3, 1));

		freeSignUp = new Link(settings, SWT.NONE);
		freeSignUp.setText("<a href=\"0\">Sign up today and save up to 90% on your shipping insurance!</a>");
		freeSignUp.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, false, false, 2, 1));
				
		Group ratesTableGroup = new Group(formPane, SWT.NONE);
		ratesTableGroup.setLayout(new FillLayout());
		ratesTableGroup.setText("Rates");
		GridData ratesTableGroup_gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// A minimum height of 150 keeps the rates group from collapsing when the grabbing pane is
		// squeezed.
		ratesTableGroup_gd.minimumHeight = 150;
		ratesTableGroup.setLayoutData(ratesTableGroup_gd);

		ratesTable = new RatesTable(ratesTableGroup, SWT.NONE);
		
		// The button bar spans both shell columns and sits at the right edge.
		final Composite buttons = new Composite(shell, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.numColumns = 2;
		buttons.setLayout(gridLayout);
		buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		
		close = new Button(buttons, SWT.PUSH);
		final GridData gd_cancel = new GridData(SWT.RIGHT, SWT.BOTTOM, false, false);
		gd_cancel.widthHint = 90;
		close.setLayoutData(gd_cancel);
		close.setText("Close");
		
		save = new Button(buttons, SWT.PUSH);
		// This fixes the Save button's width at 90, the same as Close's width hint.
		final GridData gd_save  = new GridData(90, SWT.DEFAULT);
		gd_save.verticalIndent = 10;
		save.setLayoutData(gd_save);
		save.setText("Save");
	}

	/**
	 * @see org.eclipse.swt.widgets.Widget#checkSubclass()
	 */
	protected void checkSubclass() {
// Disable the check that prevents subclassing of SWT components
	}

	public Text getPolicyNoField() {
		return policyNoField;
	}
	public Text getEmailField() {
		return emailField;
	}
	public Link getFreeSignUp() {
		return freeSignUp;
	}
	public Button getClose() {
		return close;
	}
	public Button getSave() {
		return save;
	}
	
	/**
	 * Returns the subtotal check box; the controller listens to it to re-run
	 * updateIncludeShInTheInsuranceValue.
	 */
	public Button getIncludeTotalSaleAsInsuranceValue() {
		return includeSubTotalSaleAsInsuredValue;
	}
	public Button getIncludeSandH() {
		return IncludeSandH;
	}
	public Label getBannerLabel() {
		return bannerLabel;
	}

	/**
	 * Copies the text fields into the module and the four check box states into its insurance
	 * settings. The shipping and handling value written is whatever state
	 * updateIncludeShInTheInsuranceValue last left, so it is false whenever subtotal is unchecked.
	 */
	public void save() {		
		model.setPolicyNo(policyNoField.getText());
		model.setEmailId(emailField.getText());
		model.getShipsuranceInsurance().setUseByDefault(useByDefault.getSelection());
		model.getShipsuranceInsurance().setIncludeSubtotalAsInsuranceValue(includeSubTotalSaleAsInsuredValue.getSelection());
		model.getShipsuranceInsurance().setIncludeShippingAndHandlingInInsuranceValue(IncludeSandH.getSelection());
		model.getShipsuranceInsurance().setUseItemDescriptionForBox(useItemDescriptionForBox.getSelection());
	}

	public void viewFromModel() {
		policyNoField.setText(model.getPolicyNo().toString(""));
		emailField.setText(model.getEmailId().toString(""));
		useByDefault.setSelection(model.getShipsuranceInsurance().isUsedByDefault());
		includeSubTotalSaleAsInsuredValue.setSelection(model.getShipsuranceInsurance().isIncludeSubTotalSaleAsInsuredValue());
		IncludeSandH.setSelection(model.getShipsuranceInsurance().isIncludeShippingAndHandlingInInsuranceValue());
		useItemDescriptionForBox.setSelection(model.getShipsuranceInsurance().isUseItemDescriptionForBox());
		// This runs after the check boxes are set. For example, if the module holds subtotal false
		// and shipping and handling true, the S&H box ends up unchecked and disabled, and a later
		// save writes false.
		updateIncludeShInTheInsuranceValue();

		refreshRates();
	}
	
	/**
	 * Keeps the rule that shipping and handling can be selected only while subtotal is included.
	 * Unchecking subtotal both disables and clears it, but re-checking only re-enables it without
	 * restoring the old selection.
	 */
	public void updateIncludeShInTheInsuranceValue() {
		if (!getIncludeTotalSaleAsInsuranceValue().getSelection()) {
			getIncludeSandH().setEnabled(false);
			getIncludeSandH().setSelection(false);
		} else 
			getIncludeSandH().setEnabled(true);		
	}
	
	public void refreshRates() {
		// Replaces the table's contents with the module's per-carrier rates. It is called on load,
		// after a save, and by the controller when the rates change.
		ratesTable.showItems(model.getShipsuranceInsurance().getRates().getRatesPerCarrierAsync());
	}
	
	/**
	 * Standalone preview that opens the window without a model; it never calls viewFromModel or
	 * save, which would need one.
	 */
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			Shell sh = new Shell(display);
			SettingsWindow shell = new SettingsWindow(sh, SWT.SHELL_TRIM);
			shell.open();
			shell.layout();
			// Runs the SWT event loop until the window is closed.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
			shell.dispose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
