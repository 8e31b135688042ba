/*
 * Builds a fixed-size SWT settings window on a two-column grid: an icon beside a wrapped
 * description, then an account group with license key and admin URL fields, an export group with
 * an overwrite checkbox, and a right-aligned Cancel/Save row spanning both columns. The shell
 * attaches no listeners and reads or stores no values. Its widgets are exposed through getters so
 * a controller can fill them, read them back and handle the buttons. The constructor builds the
 * contents before packing, so the window is sized to the finished layout.
 */
package com.selsavio.plugins.modules.readyreturns;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SettingsDialog extends Shell {

	private Text licenseKey;
	private Text storeUrl;
	private Button cancelButton;
	private Button saveButton;
	private Button overwrite;

	/**
	 * Create the shell.
	 * 
	 * @param parent
	 */
	public SettingsDialog(Shell parent) {
		// Without SWT.RESIZE or SWT.MAX, the size set by pack() is the size the user keeps.
		super(parent, SWT.CLOSE | SWT.TITLE | SWT.MIN);
		createContents();
		// pack() must follow createContents(), since packing an empty shell would compute a size
		// with no widgets in it.
		pack();
	}
	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 15;
		gridLayout.marginWidth = 15;
		setLayout(gridLayout);
		setText("ReadyReturns Account Settings");
		
		Label icon = new Label(this, SWT.NONE);
		icon.setImage(SWTResourceManager.getImage(SettingsDialog.class, "Preferences (Alt 2).png"));
		
		Label description = new Label(this, SWT.WRAP);
		description.setText("Enter your ReadyReturns License Key and URL in the fields below.");
		GridData gd_description = new GridData(SWT.LEFT, SWT.TOP, true, false);
		// The wrap width fixes how wide column two is at least, and the groups below stretch to
		// that width.
		gd_description.widthHint = 350;
		description.setLayoutData(gd_description);
		new Label(this, SWT.NONE);
		
		Group accountSettings = new Group(this, SWT.NONE);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 2;
		accountSettings.setLayout(gridLayout_1);
		accountSettings.setText("Account Settings");
		accountSettings.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		
		Label licenseKeyLabel = new Label(accountSettings, SWT.NONE);
		licenseKeyLabel.setText("ReadyReturns License Key:");
		licenseKeyLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		
		licenseKey = new Text(accountSettings, SWT.BORDER);
		licenseKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label storeUrlLabel = new Label(accountSettings, SWT.NONE);
		storeUrlLabel.setText("ReadyReturns Admin URL:");
		storeUrlLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		
		storeUrl = new Text(accountSettings, SWT.BORDER);
		storeUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		new Label(this, SWT.NONE);
		
		Group exportOptions = new Group(this, SWT.NONE);
		GridLayout exportOptionsLayout = new GridLayout();
		exportOptionsLayout.numColumns = 2;
		exportOptions.setLayout(exportOptionsLayout);
		exportOptions.setText("Export Options");
		exportOptions.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		
		overwrite = new Button(exportOptions, SWT.CHECK);
		overwrite.setText("Overwrite existing orders");
		// Spanning both columns of the group's two-column layout gives the checkbox a full row.
		overwrite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		
		Composite buttons = new Composite(this, SWT.NONE);
		// Spanning both shell columns puts the button row below the icon column as well, and
		// SWT.RIGHT pushes it to the right edge.
		buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 2, 1));
		GridLayout gridLayout_3 = new GridLayout();
		gridLayout_3.numColumns = 2;
		gridLayout_3.marginHeight = 0;
		gridLayout_3.marginWidth = 0;
		buttons.setLayout(gridLayout_3);
		
		cancelButton = new Button(buttons, SWT.NONE);
		GridData gd_cancelButton = new GridData(SWT.RIGHT, SWT.BOTTOM, true, false);
		gd_cancelButton.widthHint = 80;
		cancelButton.setLayoutData(gd_cancelButton);
		cancelButton.setText("Cancel");
		
		saveButton = new Button(buttons, SWT.NONE);
		// Width 80 matches the Cancel button's width hint, so the two buttons are the same size.
		GridData gd_saveButton = new GridData(80, SWT.DEFAULT);
		gd_saveButton.verticalIndent = 10;
		saveButton.setLayoutData(gd_saveButton);
		saveButton.setText("Save");

	}
	
	/**
	 * The getters return the live widgets, not their values, so callers read and write through
	 * getText, setText and getSelection.
	 */
	public Text getLicenseKey() {
		return licenseKey;
	}
	public Text getStoreUrl() {
		return storeUrl;
	}
	public Button getOverwrite() {
		return overwrite;
	}
	public Button getCancelButton() {
		return cancelButton;
	}
	public Button getSaveButton() {
		return saveButton;
	}

	/**
	 * SWT's Shell throws on subclasses defined outside its own package, so this empty override is
	 * what lets the constructor run.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
