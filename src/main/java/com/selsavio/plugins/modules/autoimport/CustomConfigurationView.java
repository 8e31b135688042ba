/*
 * Builds the auto-import settings form: a read-only import type combo, an overwrite checkbox, and
 * a nested three-column grid that holds the source and destination folder fields with their Browse
 * buttons and an FTP login button. The widgets are exposed through getters so that
 * CustomConfigurationViewController can attach listeners. This class itself only fills the widgets
 * from the Configuration model, through setInitialValues, and writes FTP credentials back from the
 * login dialog. refreshImportTypesCombo refills the combo from the registered import/export
 * modules, and it must run after the controller has hooked the combo's selection listener, or its
 * fallback selection never reaches the model.
 */
package com.selsavio.plugins.modules.autoimport;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.plugins.PluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class CustomConfigurationView extends Composite {

	// View controls
	private Text sourceFolderField;
	private Text destinationFolderField;
	private Combo importTypeCombo;
	private Button sourceFolderSelectButton;
	private Button destinationFolderSelectButton;
	public Label importTypeLabel;
	private Label sourceFolderLabel;
	private Label destinationFolderLabel;
	private Button ftpLoginButton;

	// Model
	private final Configuration model;

	private Button overwriteCheckbox;
	/**
	 * Fixed width hint for the right-aligned import type label only, so that label keeps 180
	 * pixels whatever its text.
	 */
	private final int LABEL_WIDTH = 180;

	/**
	 * Widgets are created here but left empty; the fields get their values only when
	 * setInitialValues is called.
	 */
	public CustomConfigurationView(Configuration model, Composite parent, int style) {
		super(parent, style);
		this.model = model;
		createContents();
	}

	private void createContents() {
		GridLayout gl = new GridLayout();
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.numColumns = 2;
		setLayout(gl);

		importTypeLabel = new Label(this, SWT.NONE);
		importTypeLabel.setAlignment(SWT.RIGHT);
		importTypeLabel.setText("Import type:");
		final GridData importTypeLabel_gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		importTypeLabel_gd.widthHint = LABEL_WIDTH;
		importTypeLabel.setLayoutData(importTypeLabel_gd);

		importTypeCombo = new Combo(this, SWT.READ_ONLY);
		// refreshImportTypesCombo clears these items and refills the combo, so they show only
		// until that method runs.
		importTypeCombo.setItems(new String[] { "SelsaVio XML", "CSV Sample", "Endicia Dazzle" });
		importTypeCombo.setVisibleItemCount(20);
		final GridData importType_gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		importTypeCombo.setLayoutData(importType_gd);

		// The empty label fills the left column, so the checkbox lines up under the combo in the
		// right column.
		new Label(this, SWT.NONE);

		overwriteCheckbox = new Button(this, SWT.LEFT_TO_RIGHT | SWT.CHECK);
		overwriteCheckbox.setText("Overwrite existing orders");
		final GridData overwriteCheckbox_gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		overwriteCheckbox.setLayoutData(overwriteCheckbox_gd);

		Composite composite = new Composite(this, SWT.NONE);
		// Spans both outer columns, and the folder rows use their own three-column grid so that a
		// field, Browse and FTP Login share one row.
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		GridLayout gl_composite = new GridLayout();
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		gl_composite.numColumns = 3;
		composite.setLayout(gl_composite);

		sourceFolderLabel = new Label(composite, SWT.NONE);
		sourceFolderLabel.setText("Where to import files from (E.g. C:\\Orders, ftp://corp.com/orders)?");
		final GridData sourceFolderLabel_gd = new GridData(SWT.FILL, SWT.NONE, false, false);
		// Spanning all three columns puts each folder prompt on its own row above its field.
		sourceFolderLabel_gd.horizontalSpan = 3;
		sourceFolderLabel.setLayoutData(sourceFolderLabel_gd);

		sourceFolderField = new Text(composite, SWT.BORDER);
		final GridData sourceFolderField_gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		sourceFolderField.setLayoutData(sourceFolderField_gd);

		sourceFolderSelectButton = new Button(composite, SWT.NONE);
		sourceFolderSelectButton.setText("Browse...");
		final GridData sourceFolderSelect_gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		sourceFolderSelectButton.setLayoutData(sourceFolderSelect_gd);

		ftpLoginButton = new Button(composite, SWT.NONE);
		ftpLoginButton.setText("FTP Login...");
		final GridData ftpAccountButton_gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		ftpLoginButton.setLayoutData(ftpAccountButton_gd);

		destinationFolderLabel = new Label(composite, SWT.NONE);
		destinationFolderLabel.setText("Where to put imported files (destination folder)?");
		final GridData destinationFolderLabel_gd = new GridData(SWT.FILL, SWT.NONE, false, false);
		destinationFolderLabel_gd.horizontalSpan = 3;
		destinationFolderLabel.setLayoutData(destinationFolderLabel_gd);

		// The destination row holds only the field and Browse, which leaves its third cell empty.
		destinationFolderField = new Text(composite, SWT.BORDER);
		final GridData destinationFolderField_gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		destinationFolderField.setLayoutData(destinationFolderField_gd);

		destinationFolderSelectButton = new Button(composite, SWT.NONE);
		destinationFolderSelectButton.setText("Browse...");
		final GridData destinationFolderSelect_gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		destinationFolderSelectButton.setLayoutData(destinationFolderSelect_gd);

		new Label(this, SWT.NONE);
	}

	/**
	 * Collects the combo line of each import/export module that has one and has no orders browser,
	 * sorts the lines with sortImportComboItem and adds them back. Each line equal to the model's
	 * saved import type is selected, so with duplicate lines the last match wins. An empty list
	 * disables the combo.
	 */
	public void refreshImportTypesCombo() {
		String option = model.getImportType();
		importTypeCombo.removeAll();
		Iterator<Plugin> pi = PluginManager.importExportModuleIterator();
		final ArrayList<String> itemList = new ArrayList<String>();
		while (pi.hasNext()) {
			ImportExportModule iem = (ImportExportModule) pi.next();
			if (iem.hasImporterComboLine() && !iem.hasImportOrdersBrowser()) {
				String line = iem.getParserComboLine();
				itemList.add(line);
			}
		}
		Collections.sort(itemList, new sortImportComboItem());
		for (String line : itemList) {
			importTypeCombo.add(line);
			if (option.equals(line)) {
				importTypeCombo.select(importTypeCombo.getItemCount() - 1);
			}
		}
		importTypeCombo.setEnabled(importTypeCombo.getItemCount() != 0);
		// If the saved type is not offered, the first item is shown. A programmatic select fires
		// no selection event, so one is sent explicitly to bring the model in line with the combo.
		if (importTypeCombo.getSelectionIndex() == -1) {
			importTypeCombo.select(0);
			// On an empty combo, select(0) leaves the index at -1, so no event is sent and the
			// model keeps its stored type.
			if (importTypeCombo.getSelectionIndex() == 0) {
				importTypeCombo.notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	/**
	 * The combo is refilled before the other fields are set, and both steps depend on the
	 * controller's listeners already being attached to copy the values back to the model.
	 */
	public void setInitialValues() {
		refreshImportTypesCombo();
		updateViewFromModel();
	}

	public String getSourceFolder() {
		return sourceFolderField.getText();
	}

	/**
	 * Returns the destination field text in spite of its name; the controller uses it as the start
	 * path of the destination Browse dialog.
	 */
	public String getDescriptionFolder() {
		return destinationFolderField.getText();
	}

	/**
	 * Setting the Text fields fires their Modify listeners, so each value is written straight back
	 * into the model and validated.
	 */
	private void updateViewFromModel() {
		sourceFolderField.setText(model.getSourceFolder());
		destinationFolderField.setText(model.getDestinationFolder());
		overwriteCheckbox.setSelection(model.isOverwriteExistingOrders());
	}

	public Text getSourceFolderField() {
		return sourceFolderField;
	}

	public Text getDestinationFolderField() {
		return destinationFolderField;
	}

	public Combo getImportTypeCombo() {
		return importTypeCombo;
	}

	public Button getSourceFolderSelectButton() {
		return sourceFolderSelectButton;
	}

	public Button getDestinationFolderSelectButton() {
		return destinationFolderSelectButton;
	}

	public Label getSourceFolderLabel() {
		return sourceFolderLabel;
	}

	public Label getDestinationFolderLabel() {
		return destinationFolderLabel;
	}

	public Button getFtpLoginButton() {
		return ftpLoginButton;
	}

	public Button getOverwriteCheckbox() {
		return overwriteCheckbox;
	}

	/**
	 * Opens the FTP login dialog seeded with the stored username, password and passive-mode flag.
	 * The model changes only when open returns true, so cancelling leaves the stored credentials
	 * as they were.
	 */
	public void changeFtpLogin() {
		FTPLoginDialog login = new FTPLoginDialog(MainFrame.getShell(), "Auto-Import FTP login");
		login.setUsername(model.getFtpUsername().toString());
		login.setPassword(model.getFtpPassword().toString());
		login.setPassiveMode(model.getFtpPassiveMode().isTrue());
		if (login.open()) {
			model.setFtpUsername(DBString.of(login.getUsername()));
			model.setFtpPassword(DBString.of(login.getPassword()));
			model.setFtpPassiveMode(DBBoolean.of(login.isPassiveMode()));
		}
	}

	/**
	 * Orders combo lines by their last space-separated word, descending and case-insensitive. Ties
	 * fall back to the whole line, ascending. Example: "SelsaVio XML" sorts before "CSV Sample"
	 * because "XML" > "Sample".
	 */
	public class sortImportComboItem implements Comparator<String> {

		@Override
		public int compare(final @NotNull String o1, final String o2) {
			// A line made only of spaces splits into no words, and then the whole line is compared
			// instead. A line without spaces is its own last word.
			final String last1 = o1.split(" ").length > 0 ? o1.split(" ")[o1.split(" ").length - 1] : o1;
			final String last2 = o2.split(" ").length > 0 ? o2.split(" ")[o2.split(" ").length - 1] : o2;
			// The arguments are swapped here to get the descending order.
			int ret = last2.compareToIgnoreCase(last1);
			if (ret == 0) {
				ret = o1.compareToIgnoreCase(o2);
			}
			return ret;
		}
	}
}
