/*
 * Moves the ReadyReturns settings between ReadyReturnsModule and a SettingsDialog under the
 * ShellController lifecycle. initView builds and registers the dialog, copies the stored values
 * into it, and wires Cancel to close and Save to doSave. doSave writes the widget values back and
 * then closes. destroyView disposes the dialog and clears the registration.
 */
package com.selsavio.plugins.modules.readyreturns;

import com.selsavio.base.MainFrame;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.jetbrains.annotations.Nullable;

public class SettingsDialogController extends ShellController{

	/**
	 * Null before initView and after destroyView, so fillInData and doSave may only run while the
	 * dialog exists.
	 */
	@Nullable
	SettingsDialog view;
	private final ReadyReturnsModule readyReturns;
	
	public SettingsDialogController(ReadyReturnsModule readyReturns) {
		super("com.selsavio.plugins.modules.readyreturns.SettingsDialog");
		this.readyReturns = readyReturns;
	}
	
	public void fillInData() {
		view.getLicenseKey().setText(readyReturns.getLicenseKey().toString(""));
		view.getStoreUrl().setText(readyReturns.getStoreUrl().toString(""));
		view.getOverwrite().setSelection(readyReturns.getOverwrite().booleanValue(false));
	}
	
	public void doSave() {
		readyReturns.setLicenseKey(DBString.of(view.getLicenseKey().getText()));
		readyReturns.setStoreUrl(DBString.of(view.getStoreUrl().getText()));
		readyReturns.setOverwrite(DBBoolean.of(view.getOverwrite().getSelection()));
		close();
	}

	@Override
	protected void destroyView() {
		view.dispose();
		view = null;
		// Passing the now-null field clears the view registered with ShellController.
		setView(view);
	}

	@Override
	protected void initView() {
		view = new SettingsDialog(MainFrame.getShell());
		setView(view);
		
		// The stored values are filled in before the listeners are attached, so setting them
		// cannot trigger a save.
		fillInData();

		view.getCancelButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				close();
			}
		});

		view.getSaveButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doSave();
			}
		});
	}

}
