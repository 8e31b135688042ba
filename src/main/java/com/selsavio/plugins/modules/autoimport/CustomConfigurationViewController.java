/*
 * Connects CustomConfigurationView widgets to the Configuration model. Each widget event copies
 * its value into the model, and folder edits also rerun validate, which colours the folder labels
 * and turns the FTP login button on or off. The constructor attaches every listener before it
 * calls setInitialValues, so the values loaded into the view flow back through the same handlers,
 * and validate then runs once on the initial state.
 */
package com.selsavio.plugins.modules.autoimport;

import com.selsavio.plugins.modules.autoimport.ftp.FTPTalk;
import com.selsavio.ui.Colors;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class CustomConfigurationViewController {

	private CustomConfigurationView view;
	private Configuration model;

	public CustomConfigurationViewController(CustomConfigurationView view, Configuration model) {
		this.view = view;
		this.model = model;
		initView();
	}

	public void initView() {
		view.getSourceFolderSelectButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doSourceFolderBrowse();
			}
		});
		view.getDestinationFolderSelectButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doDestinationFolderBrowse();
			}
		});
		view.getSourceFolderField().addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) {
				doSourceFolderChange();
			}
		});
		view.getDestinationFolderField().addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) {
				doDestinationFolderChange();
			}
		});
		view.getFtpLoginButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doChangeFtpLogin();
			}
		});
		view.getOverwriteCheckbox().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doOverwriteExistingOrdersChanged();
			}
		});
		view.getImportTypeCombo().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doImportTypeChanged();
			}
		});

		// Must come after the listeners are attached: setText on the folder fields and the
		// fallback selection event in refreshImportTypesCombo only reach the model if the handlers
		// are already in place.
		view.setInitialValues();
		validate();
	}

	private void doSourceFolderChange() {
		model.setSourceFolder(view.getSourceFolderField().getText());
		validate();
	}

	private void doDestinationFolderChange() {
		model.setDestinationFolder(view.getDestinationFolderField().getText());
		validate();
	}

	/**
	 * Marks invalid folder labels and enables FTP login only for FTP sources.
	 */
	public void validate() {
		view.getSourceFolderLabel().setForeground(isSourceFolderValid() ? Colors.getInstance().FIELD_LABEL_NORMAL : Colors.getInstance().FIELD_LABEL_ERROR);
		view.getDestinationFolderLabel().setForeground(isDestinationFolderValid() ? Colors.getInstance().FIELD_LABEL_NORMAL : Colors.getInstance().FIELD_LABEL_ERROR);
		view.getFtpLoginButton().setEnabled(isFtpUrl(view.getSourceFolderField().getText()));
	}

	private boolean isDestinationFolderValid() {
		// An empty destination counts as valid; otherwise it must be an existing directory whose
		// text differs from the source. Example: when source and destination are both C:\Orders,
		// both labels show the error colour.
		return folderEmpty(view.getDestinationFolderField().getText()) || (folderExists(view.getDestinationFolderField().getText()) && foldersAreDifferent());
	}

	private boolean isSourceFolderValid() {
		// An FTP or SFTP URL is accepted without any check, because folderExists only looks at
		// local paths.
		return folderEmpty(view.getSourceFolderField().getText()) || (isFtpUrlOrFolder(view.getSourceFolderField().getText()) && foldersAreDifferent());
	}

	private boolean isFtpUrlOrFolder(String text) {
		return isFtpUrl(text) || folderExists(text);
	}

	private boolean isFtpUrl(String text) {
		return FTPTalk.isFtpOrSFtpUrl(text);
	}

	private boolean folderEmpty(String folder) {
		return "".equals(folder);
	}

	private boolean foldersAreDifferent() {
		// Compares the exact text, so the same folder written with different case or a trailing
		// separator counts as different.
		return !view.getSourceFolderField().getText().equals(view.getDestinationFolderField().getText());
	}

	private boolean folderExists(String folder) {
		return new File(folder).exists() && new File(folder).isDirectory();
	}

	public void doSourceFolderBrowse() {
		final DirectoryDialog directoryDialog = new DirectoryDialog(view.getShell(), SWT.NONE);
		directoryDialog.setMessage("Select Auto Import Source Folder");
		// Opens at the current field text. A chosen folder goes into the field, whose Modify
		// listener then updates the model and validates.
		directoryDialog.setFilterPath(view.getSourceFolder());
		String sourceDir = directoryDialog.open();
		// open returns null when the dialog is cancelled, which leaves the field unchanged.
		if (sourceDir != null) {
			view.getSourceFolderField().setText(sourceDir);
		}
	}

	public void doDestinationFolderBrowse() {
		final DirectoryDialog directoryDialog = new DirectoryDialog(view.getShell(), SWT.NONE);
		directoryDialog.setMessage("Select Auto Import Destination Folder");
		directoryDialog.setFilterPath(view.getDescriptionFolder());
		String destinationDir = directoryDialog.open();
		if (destinationDir != null) {
			view.getDestinationFolderField().setText(destinationDir);
		}
	}

	public void doChangeFtpLogin() {
		view.changeFtpLogin();
	}

	/**
	 * The checkbox and combo handlers write to the model without calling validate, since validate
	 * checks only the folders.
	 */
	public void doOverwriteExistingOrdersChanged() {
		model.setOverwriteExistingOrders(view.getOverwriteCheckbox().getSelection());
	}

	public void doImportTypeChanged() {
		model.setImportType(view.getImportTypeCombo().getText());
	}
}
