package com.selsavio.db.backup;

import com.selsavio.base.MainFrame;
import com.selsavio.util.gui.SFileDialog;
import com.selsavio.util.gui.wizard.SwtWizard;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * Wizard page that edits the backup path and skip flag on the shared DatabaseBackuper; the page
 * holds no state of its own beyond the view.
 */
public class BackupLocationWizardPage extends SwtWizardPage {

	private BackupLocationWizardPageComposite view;
	private DatabaseBackuper backuper;

	public BackupLocationWizardPage(SwtWizard wizard, DatabaseBackuper backuper) {
		super(wizard);
		this.backuper = backuper;
	}

	public Composite getView(Composite parent) {
		view = new BackupLocationWizardPageComposite(parent);

		// change the set backup location text to include the database size
		long dbSize = backuper.getDatabaseSize();
		// Swaps the {{ database_size }} placeholder (whitespace inside the braces allowed) for
		// whole megabytes, truncated: 5,767,168 bytes shows as "5 MB", and anything under 1 MB
		// shows as "0 MB".
		String rep = view.getSelectALocationLabel().getText().replaceAll("\\{\\{\\s*database_size\\s*\\}\\}", "" + (dbSize/1024/1024) + " MB");
		view.getSelectALocationLabel().setText(rep);

		// Fill the widgets before the listeners are attached, so setting the text here does not
		// fire the Modify listener and write back to the model.
		updateViewFromModel();
		refresh();

		// register the appropriate listeners
		view.getBrowseButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doBrowse();
			}
		});

		view.getSkipBackupButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateModelFromView();
			}
		});

		// Every keystroke writes the path to the model and refreshes the wizard, so the Next state
		// tracks the field as the user types.
		view.getBackupLocationText().addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				updateModelFromView();
			}
		});

		return view;
	}

	@NotNull
	public String getTitle() {
		return "Backup Location";
	}

	/**
	 * Updates the model from the data in the view.
	 */
	public void updateModelFromView() {
		// Copies both fields at once; callers from either widget rely on the path and the skip
		// flag being written together.
		backuper.setBackupPath(view.getBackupLocationText().getText());
		backuper.setSkipIt(view.getSkipBackupButton().getSelection());
		refresh();
	}

	/**
	 * Updates the view from the data in the model.
	 */
	public void updateViewFromModel() {
		view.getBackupLocationText().setText(backuper.getBackupPath());
		view.getSkipBackupButton().setSelection(backuper.isSkipIt());
	}

	/**
	 * Refreshes the wizard.
	 */
	private void refresh() {
		wizard.refresh();
	}

	/**
	 * Browse for a backup file to save to.
	 */
	private void doBrowse() {
		// show the dialog
		SFileDialog fc = new SFileDialog(MainFrame.getShell(), SWT.SAVE);
		fc.setText("Save Database Backup");
		fc.setFilterNames(new String[] { "ReadyShipper Database Backup (.rsdb.zip)", "All Files (*.*)" });
		fc.setFilterExtensions(new String[] { "*.rsdb.zip", "*.*" });
		// Returns null when the dialog is cancelled, in which case the current path is kept.
		String filename = fc.open();

		// update the model
		if (filename != null) {
			backuper.setBackupPath(filename);
		}

		// update the view, just in case
		updateViewFromModel();
		// refresh
		refresh();
	}

	protected void next() {
		// nothing to do really
	}

	/**
	 * Next is allowed when the path is non-empty or the skip box is checked.
	 */
	protected boolean isNextAllowed() {
		// this depends on the model
		return backuper.isConfiguredCorrectly();
	}

	/**
	 * Hidden once the backup has finished or the user chose to skip it.
	 */
	public boolean shouldBeSkipped() {
		return backuper.isDone() || backuper.isSkipIt();
	}

}
