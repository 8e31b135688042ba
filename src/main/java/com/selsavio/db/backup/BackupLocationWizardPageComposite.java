/*
 * Builds the SWT form where the user picks the backup destination. It has a wrapping instruction
 * label, a path text field, a Browse button, a separator and a Skip Backup checkbox, all laid out
 * on a two-column grid. The composite registers no listeners and holds no backup data of its own.
 * Its protected getters let code in the same package attach handlers and move values between these
 * widgets and the shared DatabaseBackuper.
 */
package com.selsavio.db.backup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BackupLocationWizardPageComposite extends Composite {

	private Text backupLocationText;
	private Button skipBackupButton;
	private Label selectALocationLabel;
	private Button browseButton;

	public BackupLocationWizardPageComposite(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 10;
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 20;
		setLayout(gridLayout);

		selectALocationLabel = new Label(this, SWT.WRAP);
		selectALocationLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// The {{ database_size }} token stays literal here. BackupLocationWizardPage.getView later
		// replaces it with the size in whole megabytes: for example, 524288000 bytes gives
		// 524288000/1024/1024 = 500, which is shown as "500 MB".
		selectALocationLabel.setText("Select a location to backup your database to. Make sure you have at least {{ database_size }} of free space in the selected destination.");

		Label backupLocationLabel = new Label(this, SWT.NONE);
		backupLocationLabel.setText("Backup Location:");
		// GridLayout fills cells in order, so this empty label takes the second column and pushes
		// the text field onto a row of its own.
		new Label(this, SWT.NONE);

		backupLocationText = new Text(this, SWT.BORDER);
		// The field spans both columns and grabs extra horizontal space, so a long path uses the
		// full width of the page.
		GridData gd_backupLocationText = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		backupLocationText.setLayoutData(gd_backupLocationText);
		// This filler takes the first column so the Browse button lands in the second column,
		// right-aligned under the end of the text field.
		new Label(this, SWT.NONE);

		browseButton = new Button(this, SWT.NONE);
		browseButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		browseButton.setText("Browse...");

		Label label_1 = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		label_1.setText("Label");

		Label ifLosingYourLabel = new Label(this, SWT.WRAP);
		GridData gd_ifLosingYourLabel = new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1);
		gd_ifLosingYourLabel.verticalIndent = 10;
		ifLosingYourLabel.setLayoutData(gd_ifLosingYourLabel);
		ifLosingYourLabel.setText("If data loss is acceptable, you can skip the backup step.");

		// The checkbox selection is read through getSkipBackupButton and copied into the
		// backuper's skip flag, which lets the location page pass its Next check even when the
		// path is empty.
		skipBackupButton = new Button(this, SWT.CHECK);
		GridData gd_skipBackupButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		skipBackupButton.setLayoutData(gd_skipBackupButton);
		skipBackupButton.setText("Skip Backup (Not Recommended)");
	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	protected Button getBrowseButton() {
		return browseButton;
	}

	protected Label getSelectALocationLabel() {
		return selectALocationLabel;
	}

	protected Button getSkipBackupButton() {
		return skipBackupButton;
	}

	protected Text getBackupLocationText() {
		return backupLocationText;
	}
}
